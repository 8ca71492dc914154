package rs.dorvenor.master.gui;

import java.text.NumberFormat;
import java.text.ParsePosition;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

/**
 * Builds cells for numeric columns: the value is shown with the given decimal places and grouping,
 * and an editable column edits it in a text field that opens when the cell gets focus, commits on
 * Enter or when focus leaves, and cancels on Escape.
 */
public class DoubleTableCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

	private int decimalPlaces;
	private boolean useGrouping;

	public DoubleTableCellFactory(int decimalPlaces, boolean useGrouping) {
		this.decimalPlaces = decimalPlaces;
		this.useGrouping = useGrouping;
	}

	@Override
	public TableCell<S, T> call(TableColumn<S, T> param) {
		// One new cell per call: the table creates many cells and none may be shared.
		return new EditingDoubleCell<S, T>(decimalPlaces, useGrouping);
	}

	/**
	 * Numeric cell used by the factories of this package. The column value must be a Number; an
	 * edit commits a Double.
	 */
	public static class EditingDoubleCell<S, T> extends TableCell<S, T> {
		private final NumberFormat format = NumberFormat.getNumberInstance();
		private final NumberFormat editFormat = NumberFormat.getNumberInstance();
		private TextField textField;

		public EditingDoubleCell(int decimalPlaces, boolean useGrouping) {
			format.setMinimumFractionDigits(decimalPlaces);
			format.setMaximumFractionDigits(decimalPlaces);
			format.setGroupingUsed(useGrouping);
			// The edit text has no grouping and at least four decimals, so it parses back; with 2
			// places, 1234.5678 shows as "1,234.57" in an English locale but edits as "1234.5678".
			editFormat.setMaximumFractionDigits(Math.max(decimalPlaces, 4));
			editFormat.setGroupingUsed(false);
			setAlignment(Pos.CENTER_RIGHT);
			// "Sa fokusom": the cell the table's focus model moves to goes straight into editing (the
			// cell's own focused flag is set only in cell-selection mode, which no table uses).
			tableViewProperty().addListener((obs, oldTable, table) -> {
				if (table != null) {
					// The focus model outlives the cells, hence the weak wrapper; the
					// focusListener field keeps it alive for as long as the cell lives. Each table
					// the cell is moved into adds one more listener.
					table.getFocusModel().focusedCellProperty().addListener(new WeakChangeListener<>(focusListener));
				}
			});
		}

		private final ChangeListener<Object> focusListener = (obs, oldPos, newPos) -> {
			TablePosition<?, ?> pos = (TablePosition<?, ?>) newPos;
			// Only the cell at the focused row and column reacts; the isEditing check keeps an
			// open edit from being restarted, and empty rows never open.
			if (pos != null && pos.getRow() == getIndex() && pos.getTableColumn() == getTableColumn() && !isEditing() && !isEmpty()) {
				getTableView().edit(getIndex(), getTableColumn());
			}
		};

		@Override
		public void startEdit() {
			super.startEdit();
			// super.startEdit refuses when the table, column or cell is not editable; then the
			// cell keeps showing its value.
			if (!isEditing()) {
				return;
			}
			// The field and its handlers are built once per cell and reused for every later edit.
			if (textField == null) {
				textField = new TextField();
				textField.setAlignment(Pos.CENTER_RIGHT);
				textField.setOnKeyPressed(e -> {
					if (e.getCode() == KeyCode.ENTER) {
						commit();
						e.consume();
					} else if (e.getCode() == KeyCode.ESCAPE) {
						cancelEdit();
						e.consume();
					}
				});
				textField.focusedProperty().addListener((obs, oldValue, newValue) -> {
					// The isEditing check stops a second commit after Enter or Escape has already
					// ended the edit and taken the focus away.
					if (!newValue && isEditing()) {
						commit();
					}
				});
			}
			textField.setText(getItem() == null ? "" : editFormat.format(((Number) getItem()).doubleValue()));
			setText(null);
			setGraphic(textField);
			textField.selectAll();
			textField.requestFocus();
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			showValue(getItem());
		}

		@SuppressWarnings("unchecked")
		private void commit() {
			Double value = parse(textField.getText());
			if (value == null) {
				// Text that is no number leaves the old value.
				cancelEdit();
			} else {
				// Unchecked: the column gets a Double whatever its declared T is.
				commitEdit((T) value);
			}
			// Runs after both a commit and a cancel through the field.
			afterEdit();
		}

		/** Called after an edit ends through the text field; subclasses may move the focus. */
		protected void afterEdit() {
		}

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
			} else if (isEditing() && textField != null) {
				setText(null);
				setGraphic(textField);
			} else {
				showValue(item);
			}
		}

		private void showValue(T item) {
			setGraphic(null);
			setText(item == null ? null : format.format(((Number) item).doubleValue()));
		}

		/** Reads the text in the machine's locale, or with a dot or comma as the decimal sign. */
		private Double parse(String text) {
			String t = text == null ? "" : text.trim();
			if (t.isEmpty()) {
				return null;
			}
			try {
				// The comma becomes a dot first, so "12,5" and "12.5" both read 12.5, and "1,234"
				// reads 1.234.
				return Double.valueOf(t.replace(',', '.'));
			} catch (NumberFormatException e) {
				// The whole text must be read: "12abc" is no number, not 12.
				ParsePosition pos = new ParsePosition(0);
				// Only text that Double.valueOf rejects reaches the locale format, for example
				// text with a grouping sign.
				Number n = editFormat.parse(t, pos);
				return n == null || pos.getIndex() < t.length() ? null : n.doubleValue();
			}
		}
	}
}
