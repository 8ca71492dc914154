/*
 * Filters a ComboBox's items as the user types, keeping those whose toString contains the editor
 * text, case-insensitively, from a copy of the items taken at construction. The constructor
 * installs a ComboBoxListViewSkin and wires key-released, showing and hiding handlers. Showing
 * makes the editor editable with the caret at the end, and hiding makes it read-only again.
 */
package rs.dorvenor.backoffice.gui;

import javafx.scene.control.skin.ComboBoxListViewSkin;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class ComboBoxAutoComplete<T> {

    private ComboBox<T> cmb;
    String filter = "";
    private ObservableList<T> originalItems;
    private TextField editor;
    private int caretPos;
    private boolean moveCaretToPos;
    ComboBoxListViewSkin<T> comboBoxListViewSkin;

    public ComboBoxAutoComplete(ComboBox<T> cmb) {
        this.cmb = cmb;
        // A separate copy, so filtering always starts from every item present at construction;
        // items added to the combo later are never offered.
        originalItems = FXCollections.observableArrayList(cmb.getItems());
        editor = cmb.getEditor();

        comboBoxListViewSkin = new ComboBoxListViewSkin<>(cmb);
        comboBoxListViewSkin.getPopupContent().addEventFilter(KeyEvent.ANY, event -> {
            if (event.getCode() == KeyCode.SPACE) {
            }

        });
        cmb.setSkin(comboBoxListViewSkin);

        cmb.getEditor().setOnKeyReleased(e -> handleOnKeyReleased(e));
        cmb.setOnHiding(this::handleOnHiding);
        cmb.setOnShowing(this::handleOnShow);

    }

    public void handleOnKeyReleased(KeyEvent e) {
        ObservableList<T> filteredItems = FXCollections.observableArrayList();
        KeyCode code = e.getCode();

        if (code == KeyCode.BACK_SPACE) {
            e.consume();
        }
        filter = editor.getText().toLowerCase();
        for (int i = 0; i < originalItems.size(); i++) {
            final String item = originalItems.get(i).toString();

            // An empty filter is contained in every string, so clearing the text brings back all
            // items.
            if (item.toLowerCase().contains(filter)) {
                filteredItems.add(originalItems.get(i));
            }
        }

        // On the first call this empties the list the caller supplied; originalItems is its own
        // copy, so later filters still see every item.
        cmb.getItems().clear();

        cmb.setItems(filteredItems);

        System.out.println("Pritisnuo dugme");

        System.out.println(cmb.getEditor().getText());
        System.out.println(e.getCode());

    }

    private void moveCaret(int textLength) {
    }

    public void handleOnHiding(Event e) {
        System.out.println("Zatvoren kombo");

        editor.setEditable(false);

    }

    public void handleOnShow(Event e) {
        System.out.println("Otvoren kombo");

        editor.positionCaret(cmb.getEditor().getText().length());

        // The filter is reset on show, and the combo and editor become editable again after
        // handleOnHiding made the editor read-only.
        filter = "";
        cmb.setEditable(true);
        editor.setEditable(true);

    }

}
