package rs.dorvenor.master.gui;

import javafx.scene.control.ComboBox;

/**
 * Like AutoCompleteComboBoxListener, but keeps every item whose text contains the typed text
 * anywhere, so a partner can be found by any part of its name.
 */
public class AutoCompleteComboBoxListenerNew<T> extends AutoCompleteComboBoxListener<T> {

	public AutoCompleteComboBoxListenerNew(ComboBox<T> comboBox) {
		super(comboBox);
	}

	@Override
	protected boolean matches(String itemText, String typedText) {
		// Typed "pek" keeps both "Pekara" and "Nova pekara".
		return itemText.toLowerCase().contains(typedText.toLowerCase());
	}
}
