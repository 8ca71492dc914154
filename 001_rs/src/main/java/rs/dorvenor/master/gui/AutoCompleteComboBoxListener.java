package rs.dorvenor.master.gui;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * Makes a combo box editable and narrows its list, while typing, to the items whose text starts
 * with the typed text (case-insensitive). The editor text is turned back into an item of the full
 * list by its text, so the value stays an item (null when nothing matches).
 *
 * @param <T> item type; its toString is the text shown and searched
 */
public class AutoCompleteComboBoxListener<T> implements EventHandler<KeyEvent> {

	private ComboBox<T> comboBox;
	/** Full item list; the filtered lists are set on the combo box, never stored here. */
	private ObservableList<T> data;
	/**
	 * Set while handle replaces the items, so the items listener does not take a filtered list as
	 * the full one.
	 */
	private boolean filtering;
	private boolean moveCaretToPos = false;
	/**
	 * -1 puts the caret at the end of the text; otherwise it goes back here after Backspace or
	 * Delete.
	 */
	private int caretPos;

	public AutoCompleteComboBoxListener(final ComboBox<T> comboBox) {
		this.comboBox = comboBox;
		this.data = comboBox.getItems();
		// A list the caller sets later becomes the new full list; the filter's own lists do not.
		comboBox.itemsProperty().addListener((obs, oldValue, newValue) -> {
			if (!filtering) {
				data = newValue;
			}
		});
		comboBox.setEditable(true);
		comboBox.setConverter(new StringConverter<T>() {
			@Override
			public String toString(T object) {
				return object == null ? "" : object.toString();
			}

			@Override
			public T fromString(String string) {
				if (string == null || data == null) {
					return null;
				}
				for (T item : data) {
					// Compared trimmed and ignoring case; with duplicate texts the first item
					// wins.
					if (item != null && item.toString().trim().equalsIgnoreCase(string.trim())) {
						return item;
					}
				}
				return null;
			}
		});
		// Closing the popup on key press keeps it from acting on the keys before the release
		// handler filters and reopens it.
		comboBox.setOnKeyPressed(t -> comboBox.hide());
		comboBox.setOnKeyReleased(this);
	}

	/** True when the item is kept in the list for the typed text. */
	protected boolean matches(String itemText, String typedText) {
		return itemText.toLowerCase().startsWith(typedText.toLowerCase());
	}

	@Override
	public void handle(KeyEvent event) {
		// Arrows move through the shown list without filtering; DOWN also opens it.
		if (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) {
			if (event.getCode() == KeyCode.DOWN && !comboBox.isShowing()) {
				comboBox.show();
			}
			caretPos = -1;
			moveCaret(comboBox.getEditor().getText().length());
			return;
		} else if (event.getCode() == KeyCode.BACK_SPACE || event.getCode() == KeyCode.DELETE) {
			moveCaretToPos = true;
			caretPos = comboBox.getEditor().getCaretPosition();
		}
		// Caret moves, Enter, Tab, Escape and Ctrl combinations leave the list as it is.
		if (event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.LEFT || event.getCode() == KeyCode.ENTER
				|| event.isControlDown() || event.getCode() == KeyCode.HOME || event.getCode() == KeyCode.END
				|| event.getCode() == KeyCode.TAB || event.getCode() == KeyCode.ESCAPE) {
			return;
		}
		String t = comboBox.getEditor().getText();
		ObservableList<T> list = FXCollections.observableArrayList();
		// Always filters the full list, so deleting characters widens it again; empty text keeps
		// every item.
		for (T item : data) {
			if (item != null && matches(item.toString(), t)) {
				list.add(item);
			}
		}
		filtering = true;
		comboBox.setItems(list);
		filtering = false;
		// Replacing the items can reset the editor text, so it is written back.
		comboBox.getEditor().setText(t);
		if (!moveCaretToPos) {
			caretPos = -1;
		}
		moveCaret(t.length());
		// The popup stays closed when nothing matches.
		if (!list.isEmpty()) {
			comboBox.show();
		}
	}

	private void moveCaret(int textLength) {
		if (caretPos == -1) {
			comboBox.getEditor().positionCaret(textLength);
		} else {
			comboBox.getEditor().positionCaret(caretPos);
		}
		// Reset after each move, so a kept caret position applies to one key only.
		moveCaretToPos = false;
	}
}
