/*
 * Turns an editable ComboBox of Product items into a search box that filters as the user types.
 * The constructor keeps the combo's starting item list as the master data, then installs a
 * converter and a cell factory. Both render a product in one of three text forms picked by cbType:
 * code and name, last barcode, or code, name and barcode. The instance itself handles key
 * releases: each one rebuilds a filtered list from the master data, swaps it in as the combo's
 * items, restores the typed text and caret, and reopens the popup. isItemSelected and
 * locateSelected match the editor text against the master data, and setEventFilter must be called
 * separately for Enter to jump to the quantity field.
 */
package rs.dorvenor.master.gui.trgovina;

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
 * The Class AutoCompleteComboBoxListenerPopis.
 *
 * @param <T> the generic type
 */
public class AutoCompleteComboBoxListenerPopis<T> implements EventHandler<KeyEvent> {

	/** The combo box. */
	private ComboBox comboBox;

	/** The data. */
	private ObservableList<T> data;

	/** The move caret to pos. */
	private boolean moveCaretToPos = false;

	/** The caret pos. */
	private int caretPos;

	/** The cb type. */
	private int cbType;

	/** The tf kolicina. */
	private TextField tfKolicina;

	/**
	 * Instantiates a new auto complete combo box listener popis.
	 *
	 * @param comboBox the combo box
	 * @param tfKolicina the quantity field that Enter moves to
	 * @param cbType the cb type
	 */
	public AutoCompleteComboBoxListenerPopis(final ComboBox comboBox, TextField tfKolicina, int cbType) {
		this.cbType = cbType;
		this.tfKolicina = tfKolicina;
		this.comboBox = comboBox;
		// data keeps the list the combo held at construction; handle later replaces the combo's
		// items with filtered lists, so every search and lookup here runs against this original
		// list, not against what is currently shown.
		data = comboBox.getItems();

		this.comboBox.setEditable(true);
		// Every key press closes the popup; the key-released handler reopens it only when the new
		// filter has matches.
		this.comboBox.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent t) {
				comboBox.hide();
			}
		});
		// Filtering runs on release, so the editor text already includes the character just typed
		// when handle reads it.
		this.comboBox.setOnKeyReleased(AutoCompleteComboBoxListenerPopis.this);
		setStringConverter();
		setCellFactoryUpdateItem();
		setTextPropertyListener();
	}

	/**
	 * Requests focus for the combo box.
	 */
	public void getFocus() {
		comboBox.requestFocus();
	}

	/* (non-Javadoc)
	 * @see javafx.event.EventHandler#handle(javafx.event.Event)
	 */
	@Override
	public void handle(KeyEvent event) {
		ObservableList list = FXCollections.observableArrayList();

		// UP and DOWN return before filtering, so moving through the popup does not rebuild the
		// list; caretPos -1 sends the caret to the end of the text.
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
			// Backspace and Delete remember the current caret and set moveCaretToPos, so after the
			// text is written back the caret returns here instead of jumping to the end; these
			// keys still fall through to the filtering below.
			moveCaretToPos = true;
			caretPos = comboBox.getEditor().getCaretPosition();
		} else if (event.getCode() == KeyCode.DELETE) {
			moveCaretToPos = true;
			caretPos = comboBox.getEditor().getCaretPosition();
		}

		// Arrow, Home, End, Tab and any Ctrl combination leave items, text and caret untouched.
		if (event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.LEFT
				|| event.isControlDown() || event.getCode() == KeyCode.HOME
				|| event.getCode() == KeyCode.END || event.getCode() == KeyCode.TAB) {
			return;
		}

		// Items are cast to Product, so a non-Product item throws ClassCastException. Matching is
		// a case-insensitive substring test on the same text the converter shows; e.g. with
		// PRODUCT_CODE, code "12" and name "Mleko" give "12 mleko", which the input "2 ml"
		// matches. Empty editor text matches every item.
		for (int i = 0; i < data.size(); i++) {
			Product p = (Product) data.get(i);
			if (cbType == ScreensController.COMBOBOX_BARCODE && p.getBarcodeLast().toLowerCase().contains(
					comboBox.getEditor().getText().toLowerCase())) {
				list.add(data.get(i));
			}
			if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE && (p.getCode() + " " + p.getName()).toLowerCase().contains(
					comboBox.getEditor().getText().toLowerCase())) {
				list.add(data.get(i));
			}
			if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE && (p.getCode() + " " + p.getName() + " " + p.getBarcodeLast()).toLowerCase().contains(
					comboBox.getEditor().getText().toLowerCase())) {
				list.add(data.get(i));
			}
		}
		// The typed text is saved before setItems and written back after it, so the user's input
		// survives the item swap.
		String t = comboBox.getEditor().getText();
		comboBox.setItems(list);
		comboBox.getEditor().setText(t);
		// Unless Backspace or Delete set a position, the caret goes to the end of the restored
		// text.
		if (!moveCaretToPos) {
			caretPos = -1;
		}
		moveCaret(t.length());
		// With no matches the popup stays closed, because the key press already hid it.
		if (!list.isEmpty()) {
			comboBox.show();
		}
	}

	/**
	 * Locate selected.
	 */
	public void locateSelected() {
		// The loop does not stop at a match, so the last matching product in data ends up
		// selected. Barcode mode needs a prefix match, while the other modes test a substring of
		// Product.toString rather than the converter's text. Empty text matches all, which selects
		// the last item.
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
            if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE) {
                Product p = (Product) data.get(i);
                if (p.toString().toLowerCase().contains(comboBox.getEditor().getText().toLowerCase())) {
                    comboBox.getSelectionModel().select(p);
                }
            }
        }
	}

	/**
	 * Finds the item whose text matches the editor text.
	 *
	 * @return the index of the matching item, or -1 if none matches
	 */
	public int isItemSelected() {
		// The match must be exact, ignoring case, against the converter's text for cbType. The
		// returned index points into the master data, not into the filtered list the combo
		// currently shows.
		String comboBoxText = comboBox.getEditor().getText().toLowerCase();
		if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE) {
            ObservableList<Product> products = (ObservableList<Product>) data;
            for (Product p: products) {
                if ((p.getCode() + " " + p.getName()).toLowerCase().equals(comboBoxText)) {
                    return products.indexOf(p);
                }
            }
			return -1;
		} else if (cbType == ScreensController.COMBOBOX_BARCODE) {
            ObservableList<Product> products = (ObservableList<Product>) data;
            for (Product p: products) {
                if (p.getBarcodeLast().toLowerCase().equals(comboBoxText)) {
                    return products.indexOf(p);
                }
            }
        }
        if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE) {
            ObservableList<Product> products = (ObservableList<Product>) data;
            for (Product p: products) {
                if ((p.getCode() + " " + p.getName() + " " + p.getBarcodeLast()).toLowerCase().equals(comboBoxText)) {
                    return products.indexOf(p);
                }
            }
            return -1;
        }
        return -1;
	}

	/**
	 * Move caret.
	 *
	 * @param textLength the text length
	 */
	private void moveCaret(int textLength) {
		// caretPos -1 marks "end of text"; any other value is a position recorded by Backspace or
		// Delete.
		if (caretPos == -1) {
			comboBox.getEditor().positionCaret(textLength);
		} else {
			comboBox.getEditor().positionCaret(caretPos);
		}
		// Clearing the flag makes the next keystroke default back to the end.
		moveCaretToPos = false;
	}

	/**
	 * Sets the string converter.
	 */
	public void setStringConverter() {
		// The converter's toString gives "" for null, so an empty selection shows blank text.
		comboBox.setConverter(new StringConverter<Product>() {
			@Override
			public String toString(Product object) {
				if (object == null) return "";
				String text = "";
				if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE) {
					text = object.getCode() + " " + object.getName();
				}
				if (cbType == ScreensController.COMBOBOX_BARCODE) {
					text = object.getBarcodeLast();
				}
                if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE) {
                    text = object.getCode() + " " + object.getName() + " " + object.getBarcodeLast();
                }
				return text;
			}

			@Override
			public Product fromString(String string) {
				// fromString searches the combo's current, possibly filtered, items rather than
				// data. With no break, the last exact match wins, and it returns null when nothing
				// matches.
				Product p = null;
				ArrayList<Product> productList =
					new ArrayList<Product>(comboBox.getItems());
				for (int i = 0; i < productList.size(); i++) {
					if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE &&
							(productList.get(i).getCode() + " " + productList.get(i).getName()).toLowerCase().equals(
								string.toLowerCase())) {
						p = productList.get(i);
					}
					if (cbType == ScreensController.COMBOBOX_BARCODE &&
							productList.get(i).getBarcodeLast().toLowerCase().equals(
								string.toLowerCase())) {
						p = productList.get(i);
					}
					if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE &&
							(productList.get(i).getCode() + " " + productList.get(i).getName() + " " + productList.get(i).getBarcodeLast()).toLowerCase().equals(
								string.toLowerCase())) {
						p = productList.get(i);
					}
				}
				return p;
			}
		});
	}

	/**
	 * Sets the cell factory update item.
	 */
	public void setCellFactoryUpdateItem() {
		comboBox.setCellFactory(
				new Callback<ListView<Product>, ListCell<Product>>() {
				@Override
				public ListCell<Product> call(ListView<Product> param) {
				return new ListCell<Product>() {
					{
						// Every popup cell gets a preferred width of 100.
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
							if (cbType == ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE) {
								setText(item.getCode() + " " + item.getName()
										+ " " + item.getBarcodeLast());
							}
						}
						else {
							// Recycled cells that become empty get their text cleared, so they do
							// not keep showing a previous product.
							setText(null);
						}
					}
				};
				}});
	}

	/**
	 * Sets the event filter.
	 */
	public void setEventFilter() {
		// Enter moves focus to tfKolicina, the quantity field given to the constructor.
		comboBox.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// A filter runs before the combo's own handlers, and consuming Enter stops it from
			// reaching them.
			if (event.getCode() == KeyCode.ENTER) {
				event.consume();
				tfKolicina.requestFocus();
			}
		});
	}

	/**
	 * Load products.
	 *
	 * @param cbText the cb text
	 */
	public void loadProducts(String cbText) { }

	/**
	 * Sets the text property listener.
	 */
	public void setTextPropertyListener() {
		comboBox.getEditor().textProperty().addListener(
			new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable,
								String oldValue, String newValue) {
				// Each editor text change, including the write-back in handle, is passed to
				// loadProducts.
				loadProducts(newValue);
			}
		});
	}
}
