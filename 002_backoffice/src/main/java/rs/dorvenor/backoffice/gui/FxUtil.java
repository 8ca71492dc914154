package rs.dorvenor.backoffice.gui;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * Combo box helpers: typing in an editable combo box narrows its list with a comparator, and the
 * typed text is read back as an item of the list.
 */
public class FxUtil {

	/** Tells whether an item stays in the list for the typed text. */
	public interface AutoCompleteComparator<T> {
		boolean matches(String typedText, T objectToCompare);
	}

	/**
	 * Makes the combo box editable and, on each typed key, shows only the items the comparator
	 * accepts for the editor text (all items for empty text).
	 */
	public static <T> void autoCompleteComboBoxPlus(ComboBox<T> comboBox, AutoCompleteComparator<T> comparatorMethod) {
		ObservableList<T> data = comboBox.getItems();
		// data keeps every item. fromString searches it, so text naming an item hidden by the
		// filter still resolves to that item.
		FilteredList<T> filtered = new FilteredList<>(data, item -> true);
		comboBox.setEditable(true);
		comboBox.setItems(filtered);
		comboBox.setConverter(new StringConverter<T>() {
			@Override
			public String toString(T object) {
				return object == null ? "" : object.toString();
			}

			@Override
			public T fromString(String string) {
				return findItem(data, string);
			}
		});
		comboBox.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
			KeyCode code = event.getCode();
			// Navigation, Enter, Tab, Escape and control shortcuts leave the filter as it is. That
			// way the arrows move through the shown items and Enter picks one.
			if (code == KeyCode.UP || code == KeyCode.DOWN || code == KeyCode.LEFT || code == KeyCode.RIGHT
					|| code == KeyCode.ENTER || code == KeyCode.TAB || code == KeyCode.HOME || code == KeyCode.END
					|| code == KeyCode.ESCAPE || event.isControlDown()) {
				return;
			}
			String text = comboBox.getEditor().getText();
			filtered.setPredicate(item -> text == null || text.isEmpty() || comparatorMethod.matches(text, item));
			// Narrowing the list can reset the editor, so the typed text and caret are restored.
			comboBox.getEditor().setText(text);
			comboBox.getEditor().positionCaret(text == null ? 0 : text.length());
			// The popup shows only when something matches, so an empty list never drops down.
			if (!filtered.isEmpty()) {
				comboBox.show();
			} else {
				comboBox.hide();
			}
		});
	}

	/**
	 * Value of an auto-complete combo box: the item whose text is the editor's text (which is then
	 * selected), else the selected item; null when neither is.
	 */
	public static <T> T getComboBoxValue(ComboBox<T> comboBox) {
		if (comboBox.isEditable() && comboBox.getEditor().getText() != null) {
			T item = findItem(comboBox.getItems(), comboBox.getEditor().getText());
			if (item != null) {
				comboBox.getSelectionModel().select(item);
				return item;
			}
		}
		return comboBox.getSelectionModel().getSelectedItem();
	}

	private static <T> T findItem(ObservableList<T> items, String text) {
		if (text == null) {
			return null;
		}
		for (T item : items) {
			// Case and the typed text's outer spaces are ignored, while the item's text is
			// compared as it is. When two items have equal texts, the first wins.
			if (item != null && item.toString().equalsIgnoreCase(text.trim())) {
				return item;
			}
		}
		return null;
	}
}
