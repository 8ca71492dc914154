/*
 * Turns an editable ComboBox of Product items into a type-to-filter field whose shown and matched
 * text depends on cbType. The constructor keeps the combo's item list at that moment as data. It
 * then registers this object as the key-released handler and installs a converter and a cell
 * factory that render a product by cbType. It also adds an Enter filter that moves focus to
 * tfKolicina, and a text listener. On each key release, handle rebuilds the combo's items from
 * data, restores the typed text and caret through moveCaret, and opens the popup. isItemSelected
 * and locateSelected match the editor text against the full data list, not the filtered one.
 */
package rs.dorvenor.backoffice.gui;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;

/**
 * The type parameter is never checked: every item is cast to Product, so the combo must hold only
 * Product objects or filtering throws ClassCastException.
 */
public class AutoCompleteComboBoxListenerPopis<T> implements EventHandler<KeyEvent> {

    private ComboBox comboBox;
    /**
     * Points at the item list the combo held at construction; handle later swaps filtered lists in
     * with setItems, but this field still points at the full list, so each filter pass starts
     * again from all products.
     */
    private ObservableList<T> data;
    /**
     * caretPos is the caret index to restore after filtering, with -1 meaning the end of the text;
     * moveCaretToPos records that Backspace or Delete set caretPos during the current key, and
     * moveCaret clears it.
     */
    private boolean moveCaretToPos = false;
    private int caretPos;

    /**
     * Chooses which Product fields are shown and matched: barcode, code, code plus name, or code,
     * name and barcode, the last form shared by COMBOBOX_PRODUCT_CODE_BARCODE and its WITHOUT_TF
     * variant.
     */
    private int cbType;
    private TextField tfKolicina;

    public AutoCompleteComboBoxListenerPopis(ComboBox comboBox, TextField tfKolicina, int cbType) {
        this.cbType = cbType;
        this.tfKolicina = tfKolicina;

        this.comboBox = comboBox;
        data = comboBox.getItems();


        this.comboBox.setEditable(true);
        this.comboBox.setOnKeyReleased(AutoCompleteComboBoxListenerPopis.this);
        setStringConverter();
        setCellFactoryUpdateItem();
        // The WITHOUT_TF variant gets no Enter filter, so for it Enter is neither consumed here
        // nor moves focus to tfKolicina.
        if (cbType != ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE_WITHOUT_TF)
            setEventFilter();

        setTextPropertyListener();
    }

    public void getFocus() {
        comboBox.requestFocus();
    }

    @Override
    public void handle(KeyEvent event) {
        ObservableList list = FXCollections.observableArrayList();

        // Up and Down only put the caret at the end and return before filtering, so moving through
        // the popup does not rebuild the item list; Down also opens the popup if it is closed.
        if (event.getCode() == KeyCode.UP) {
            caretPos = -1;
            moveCaret(comboBox.getEditor().getText().length());
            return;
        } else if (event.getCode() == KeyCode.DOWN) {
            if (!comboBox.isShowing()) {
                comboBox.show();
            }
            caretPos = -1;
            moveCaret(comboBox.getEditor().getText().length());
            return;
        } else if (event.getCode() == KeyCode.BACK_SPACE) {
            // Backspace and Delete remember the caret index, so after the list is rebuilt the
            // caret stays at the edit point instead of jumping to the end.
            moveCaretToPos = true;
            caretPos = comboBox.getEditor().getCaretPosition();
        } else if (event.getCode() == KeyCode.DELETE) {
            moveCaretToPos = true;
            caretPos = comboBox.getEditor().getCaretPosition();
        } else if (event.getCode() == KeyCode.ENTER) {
            return;
        }

        // Caret keys, Tab and any Control chord leave the list as it is.
        if (event.getCode() == KeyCode.RIGHT
                || event.getCode() == KeyCode.LEFT
                || event.isControlDown() || event.getCode() == KeyCode.HOME
                || event.getCode() == KeyCode.END
                || event.getCode() == KeyCode.TAB) {
            return;
        }


        // Barcode-only and code-only types need whole case-insensitive equality, the combined
        // forms only a substring. Example: typing 12 in a COMBOBOX_CODE box keeps only a product
        // whose code is exactly 12, while a COMBOBOX_PRODUCT_CODE box also keeps code 123 or any
        // name containing 12.
        for (int i = 0; i < data.size(); i++) {
            Product p = (Product) data.get(i);
            if (cbType == ScreensController.COMBOBOX_BARCODE) {
                if (p.getBarcodeLast().toLowerCase().equals(comboBox.getEditor().getText().toLowerCase())) {
                    list.add(data.get(i));
                }
            }
            if (cbType == ScreensController.COMBOBOX_CODE) {
                if (p.getCode().toLowerCase().equals(comboBox.getEditor().getText().toLowerCase())) {
                    list.add(data.get(i));
                }
            }
            if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE) {
                if ((p.getCode() + " " + p.getName()).toLowerCase().contains(comboBox.getEditor().getText().toLowerCase())) {
                    list.add(data.get(i));
                }
            }
            if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE || cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE_WITHOUT_TF) {
                if ((p.getCode() + " " + p.getName() + " " + p.getBarcodeLast()).toLowerCase().contains(comboBox.getEditor().getText().toLowerCase())) {
                    list.add(data.get(i));
                }
            }

        }

        // The text is read before setItems and written back after it, so what the user typed
        // survives the item swap.
        String t = comboBox.getEditor().getText();

        comboBox.setItems(list);
        comboBox.getEditor().setText(t);
        // Unless this key was Backspace or Delete, caretPos becomes -1 and moveCaret puts the
        // caret at the end of the text.
        if (!moveCaretToPos) {
            caretPos = -1;
        }
        moveCaret(t.length());
        // The popup is opened only when something matched; an empty result leaves the popup as it
        // was.
        if (!list.isEmpty()) {
            comboBox.show();
        }

    }


    /**
     * Selects the product from the full list that matches the editor text: barcode prefix for
     * COMBOBOX_BARCODE, substring of toString for the combined types. Each match is selected in
     * turn, so the last match in list order stays selected. For COMBOBOX_CODE no branch applies
     * and the selection is left unchanged.
     */
    public void locateSelected() {
        for (int i = 0; i < data.size(); i++) {
            if (cbType == ScreensController.COMBOBOX_BARCODE) {
                Product p = (Product) data.get(i);
                if (p.getBarcodeLast().toLowerCase().startsWith(comboBox.getEditor().getText().toLowerCase())) {
                    comboBox.getSelectionModel().select(p);
                }
            }
            if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE) {
                Product p = (Product) data.get(i);
                if (p.toString().toLowerCase().contains(comboBox.getEditor().getText().toLowerCase())) {
                    comboBox.getSelectionModel().select(p);
                }
            }
            if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE || cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE_WITHOUT_TF) {
                Product p = (Product) data.get(i);
                if (p.toString().toLowerCase().contains(comboBox.getEditor().getText().toLowerCase())) {
                    comboBox.getSelectionModel().select(p);
                }
            }
        }
    }


    /**
     * Returns the index in the full list of the first product whose rendered text equals the
     * editor text, or -1. The index refers to data, not to the filtered items on screen. Example:
     * code A1 and name Salt at position 4 with editor text "a1 salt" in a COMBOBOX_PRODUCT_CODE
     * box returns 4.
     */
    public int isItemSelected() {
        String comboBoxText = comboBox.getEditor().getText().toLowerCase();

        if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE) {
            ObservableList<Product> products = (ObservableList<Product>) data;
            for (Product p : products) {
                if ((p.getCode() + " " + p.getName()).toLowerCase().equals(comboBoxText))
                    return products.indexOf(p);
            }
            return -1;
        }

        if (cbType == ScreensController.COMBOBOX_BARCODE) {
            ObservableList<Product> products = (ObservableList<Product>) data;
            for (Product p : products) {
                if (p.getBarcodeLast().equals(comboBoxText))
                    return products.indexOf(p);
            }
        }
        if (cbType == ScreensController.COMBOBOX_CODE) {
            ObservableList<Product> products = (ObservableList<Product>) data;
            for (Product p : products) {
                if (p.getCode().toLowerCase().equals(comboBoxText))
                    return products.indexOf(p);
            }
        }
        if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE || cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE_WITHOUT_TF) {
            ObservableList<Product> products = (ObservableList<Product>) data;
            for (Product p : products) {
                if ((p.getCode() + " " + p.getName() + " " + p.getBarcodeLast()).toLowerCase().equals(comboBoxText))
                    return products.indexOf(p);
            }
        }

        return -1;
    }

    /**
     * Places the caret at textLength when caretPos is -1, otherwise at the saved index, then
     * clears moveCaretToPos so the next key starts from the end-of-text default.
     */
    private void moveCaret(int textLength) {
        if (caretPos == -1) {
            comboBox.getEditor().positionCaret(textLength);
        } else {
            comboBox.getEditor().positionCaret(caretPos);
        }
        moveCaretToPos = false;
    }

    public void loadProducts(String cbText) {
    }

    /**
     * Renders a product with the same per-type text as the list cells; a null product, such as an
     * empty selection, becomes an empty string.
     */
    public void setStringConverter() {
        comboBox.setConverter(new StringConverter<Product>() {
            @Override
            public String toString(Product object) {
                if (object == null) {
                    return "";
                }
                String text = "";
                if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE)
                    text = object.getCode() + " " + object.getName();

                if (cbType == ScreensController.COMBOBOX_BARCODE)
                    text = object.getBarcodeLast();

                if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE || cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE_WITHOUT_TF)
                    text = object.getCode() + " " + object.getName() + " " + object.getBarcodeLast();

                if (cbType == ScreensController.COMBOBOX_CODE)
                    text = object.getCode();

                return text;
            }

            @Override
            public Product fromString(String string) {
                Product p = null;

                ArrayList<Product> productList = new ArrayList<>(comboBox.getItems());
                for (int i = 0; i < productList.size(); i++) {
                    if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE) {
                        if ((productList.get(i).getCode() + " " + productList.get(i).getName()).toLowerCase().equals(string.toLowerCase()))
                            p = productList.get(i);
                    }

                    if (cbType == ScreensController.COMBOBOX_BARCODE) {
                        if ((productList.get(i).getBarcodeLast()).toLowerCase().equals(string.toLowerCase()))
                            p = productList.get(i);
                    }

                    if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE || cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE_WITHOUT_TF) {
                        if ((productList.get(i).getCode() + " " + productList.get(i).getName() + " " + productList.get(i).getBarcodeLast()).toLowerCase().equals(string.toLowerCase()))

                            p = productList.get(i);
                    }

                    if (cbType == ScreensController.COMBOBOX_CODE) {
                        if (productList.get(i).getCode().toLowerCase().equals(string.toLowerCase()))
                            p = productList.get(i);
                    }
                }
                return p;
            }
        });
    }

    public void setCellFactoryUpdateItem() {
        comboBox.setCellFactory(new Callback<ListView<Product>, ListCell<Product>>() {
            @Override
            public ListCell<Product> call(ListView<Product> param) {
                // Each popup cell shows the same per-type text as the converter, at a preferred
                // width of 100.
                final ListCell<Product> cell = new ListCell<Product>() {
                    {
                        super.setPrefWidth(100);
                    }

                    @Override
                    public void updateItem(Product item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE) {
                                setText(item.getCode() + " " + item.getName());
                            }
                            if (cbType == ScreensController.COMBOBOX_BARCODE) {
                                setText(item.getBarcodeLast());
                            }
                            if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE || cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE_WITHOUT_TF) {
                                setText(item.getCode() + " " + item.getName() + " " + item.getBarcodeLast());
                            }
                            if (cbType == ScreensController.COMBOBOX_CODE) {
                                setText(item.getCode());
                            }
                        } else {
                            // Cells are reused, so an empty cell must clear its text or it would
                            // keep a previous product's label.
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        });
    }

    /**
     * As a KEY_PRESSED event filter it runs before the combo's own key handling; consuming Enter
     * keeps the combo from acting on it and hands focus to tfKolicina.
     */
    public void setEventFilter() {
        comboBox.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                event.consume();

                tfKolicina.requestFocus();
            }
        });
    }

    /**
     * Forwards every editor text change, including the ones handle makes with setText, to
     * loadProducts.
     */
    public void setTextPropertyListener() {
        comboBox.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                loadProducts(newValue);
            }
        });
    }

}
