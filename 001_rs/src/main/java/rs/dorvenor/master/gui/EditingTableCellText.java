package rs.dorvenor.master.gui;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Text cell that edits in a text field (Enter or leaving the field commits, Escape cancels);
 * promptText is the prompt shown in an empty editor. The grouping flag is kept for symmetry with
 * the numeric cells and does not change text.
 */
public class EditingTableCellText extends TableCell<Object, String> {

	private TextField textField;
	private String promptText;
	private boolean useGrouping;

	public EditingTableCellText(String promptText, boolean useGrouping) {
		this.promptText = promptText;
		this.useGrouping = useGrouping;
	}

	@Override
	public void startEdit() {
		super.startEdit();
		// super.startEdit refuses when editing is not allowed; the cell then stays as it is.
		if (!isEditing()) {
			return;
		}
		// Built once per cell and reused; the handlers below are added only once.
		if (textField == null) {
			textField = new TextField();
			textField.setPromptText(promptText);
			textField.setOnKeyPressed(e -> {
				if (e.getCode() == KeyCode.ENTER) {
					// The raw text is committed with no check, and the key event is not consumed.
					commitEdit(textField.getText());
				} else if (e.getCode() == KeyCode.ESCAPE) {
					cancelEdit();
				}
			});
			textField.focusedProperty().addListener((obs, oldValue, newValue) -> {
				// The isEditing check keeps Enter or Escape, followed by the loss of focus, from
				// committing twice.
				if (!newValue && isEditing()) {
					commitEdit(textField.getText());
				}
			});
		}
		textField.setText(getItem());
		setText(null);
		setGraphic(textField);
		textField.selectAll();
		textField.requestFocus();
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setText(getItem());
		setGraphic(null);
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
		} else if (isEditing() && textField != null) {
			setText(null);
			setGraphic(textField);
		} else {
			setText(item);
			setGraphic(null);
		}
	}
}
