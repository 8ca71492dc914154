/*
 * Reacts to changes of a Person value in an editable combo box by narrowing a FilteredList of
 * persons to those whose names contain the new name. Before filtering, the new name can be
 * converted to upper case, cut back to the old name when it is too long, or cut back when it fails
 * a regex restriction. The popup is opened or closed to match the result, and the editor text is
 * set to the final string. The combo box and filtered list passed in are used directly, so the
 * predicate set here changes what the combo box shows.
 */
package rs.dorvenor.backoffice.gui;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;

import rs.dorvenor.master.dal.person.Person;

public class InputFilterPerson implements ChangeListener<Person> {

    private ComboBox<Person> box;
    private FilteredList<Person> items;
    private boolean upperCase;
    /**
     * A negative value turns the length check off; the three- and two-argument constructors pass
     * -1.
     */
    private int maxLength;
    /**
     * A regular expression; null turns the check off.
     */
    private String restriction;

    public InputFilterPerson(ComboBox<Person> box, FilteredList<Person> items, boolean upperCase, int maxLength, String restriction) {
        this.box = box;
        this.items = items;
        this.upperCase = upperCase;
        this.maxLength = maxLength;
        this.restriction = restriction;
    }

    public InputFilterPerson(ComboBox<Person> box, FilteredList<Person> items, boolean upperCase, int maxLength) {
        this(box, items, upperCase, maxLength, null);
    }

    public InputFilterPerson(ComboBox<Person> box, FilteredList<Person> items, boolean upperCase) {
        this(box, items, upperCase, -1, null);
    }

    public InputFilterPerson(ComboBox<Person> box, FilteredList<Person> items) {
        this(box, items, false);
    }

    @Override
    public void changed(ObservableValue<? extends Person> observable, Person oldValue, Person newValue) {
        // A null new value leaves the filter, popup and editor text unchanged.
        if (newValue == null) {
            return;
        }
        // Holds the working name; the checks below may replace it, and the predicate reads its
        // final value.
        StringProperty property = new SimpleStringProperty(newValue.getName());
        // The name of the currently selected person, used to tell re-selecting the same name apart
        // from typing a new one.
        String selected = box.getSelectionModel().getSelectedItem() != null ? box.getSelectionModel().getSelectedItem().getName() : null;
        String selectedString = null;
        if (selected != null) {
            selectedString = "" + selected;
        }
        if (upperCase) {
            property.set(property.get().toUpperCase());
        }
        if (maxLength >= 0) {
            if (property.get().length() > maxLength) {
                // Example: with maxLength 5 and a new name "Marko P" (7 characters), the text
                // reverts to the old person's name, or to "" when there is no old value.
                property.set(oldValue != null ? oldValue.getName() : "");
            }
        }
        if (restriction != null) {
            // The restriction gets "*" appended and must match the whole name, so "[A-Z]" becomes
            // "[A-Z]*", which any run of capital letters matches.
            if (!property.get().matches(restriction + "*")) {
                property.set(oldValue != null ? oldValue.getName() : "");
            }
        }
        // When the text equals the selected name, the filter is left as it is and the caret is
        // moved to the end on a later pulse.
        if (selected != null && property.get().equals(selectedString)) {
            Platform.runLater(() -> box.getEditor().end());
        } else {
            // Case-insensitive substring match: "ar" keeps "Marko" and "DARKO" but drops "Ivan".
            items.setPredicate(candidate -> {
                String itemString = candidate.getName();
                    if (itemString.toUpperCase().contains(property.get().toUpperCase())) {
                        return true;
                    }
                return false;
            });
        }
        if (!box.isShowing()) {
            // The popup opens only for a non-empty new name while the combo box has focus.
            if (!newValue.getName().equals("") && box.isFocused()) {
                box.show();
            }
        } else if (items.size() == 1) {
            String item = items.get(0).getName();
            if (property.get().equals(item)) {
                Platform.runLater(() -> box.hide());
            }
        }
        // Writes the final, possibly reverted or upper-cased, text back into the editor.
        box.getEditor().setText(property.get());
    }
}
