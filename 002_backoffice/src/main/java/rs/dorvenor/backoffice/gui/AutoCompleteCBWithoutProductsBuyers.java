/*
 * Makes an editable JavaFX ComboBox search products for a buyer offer table. On each key release
 * it re-queries products for the typed text, keeps those whose code, name and barcode text
 * contains it, drops products already in the table and reopens the popup. Both constructors
 * register this object as the key-released handler, add an ENTER filter when a quantity field is
 * given, and install the full converter and cell factory, which show getBarcodeLast. filterType
 * and loadAllProduct only shape the query in getProductList.
 */
package rs.dorvenor.backoffice.gui;

import java.util.ArrayList;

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
import rs.dorvenor.master.dal.BuyerOfferPriceDetailes;
import rs.dorvenor.master.dal.product.Product;

public class AutoCompleteCBWithoutProductsBuyers<T> implements EventHandler<KeyEvent> {

	private ComboBox comboBox;
	/**
	 * Last query result; handle filters it and isItemSelected searches it.
	 */
	private ObservableList<Product> data;
	private boolean moveCaretToPos = false;
	private boolean loadAllProduct = false;
	private int caretPos;
	private ScreensController controller; 
	private int department;
	private String filterType;
	
	public TextField tfQunatity;
	
	/**
	 * Offer rows whose products are removed from the suggestions; null when built without it, and
	 * handle then skips the removal.
	 */
	ObservableList<BuyerOfferPriceDetailes> tableList;

	public AutoCompleteCBWithoutProductsBuyers(ComboBox comboBox, ScreensController controller, int departmentID, String filterType, TextField tfQunatity, ObservableList<BuyerOfferPriceDetailes> tableList) {
		this.comboBox = comboBox;
		this.controller = controller;
		this.department = departmentID;
		this.filterType = filterType;
		this.tfQunatity = tfQunatity;
		this.tableList = tableList;
		data = comboBox.getItems();

		this.comboBox.setEditable(true);
		this.comboBox.setOnKeyReleased(AutoCompleteCBWithoutProductsBuyers.this);
		if (tfQunatity != null) {
			setEventFilter();
		}
		
		setStringConverter();
		setCellFactoryUpdateItem();
		
	}
	
	public AutoCompleteCBWithoutProductsBuyers(ComboBox comboBox, ScreensController controller, int departmentID, String filterType, TextField tfQunatity) {
		this.comboBox = comboBox;
		this.controller = controller;
		this.department = departmentID;
		this.filterType = filterType;
		this.tfQunatity = tfQunatity;
		data = comboBox.getItems();

		this.comboBox.setEditable(true);
		this.comboBox.setOnKeyReleased(AutoCompleteCBWithoutProductsBuyers.this);
		if (tfQunatity != null) {
			setEventFilter();
		}
		
		setStringConverter();
		setCellFactoryUpdateItem();
		
	}
	
	
	@Override
	public void handle(KeyEvent event) {

		String filterText = comboBox.getEditor().getText();

		// Only letter and digit keys re-query; BACK_SPACE and DELETE refilter the previously
		// loaded data.
		if (event.getCode().isLetterKey() || event.getCode().isDigitKey()) {
			data = getProductList(filterText);
		}

		if (event.getCode() == KeyCode.UP) {
			caretPos = -1;
			moveCaret(comboBox.getEditor().getText().length());
			return;
		}

		else if (event.getCode() == KeyCode.DOWN) {
			if (!comboBox.isShowing()) {
				comboBox.show();
			}
			caretPos = -1;
			moveCaret(comboBox.getEditor().getText().length());
			return;

		} else if (event.getCode() == KeyCode.BACK_SPACE) {
			// Remember the caret so it stays at the edit point after the text is rewritten.
			moveCaretToPos = true;
			caretPos = comboBox.getEditor().getCaretPosition();
		} else if (event.getCode() == KeyCode.DELETE) {
			moveCaretToPos = true;
			caretPos = comboBox.getEditor().getCaretPosition();
		} else if (event.getCode() == KeyCode.ENTER) {
			return;
		}

		if (event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.LEFT || event.isControlDown() || event.getCode() == KeyCode.HOME || event.getCode() == KeyCode.END || event.getCode() == KeyCode.TAB) {
			return;
		}

		// Checks at most the first six loaded products, because the loop breaks after index 5
		// whether or not it matched. Example: with 10 loaded products, indices 0 to 5 are checked,
		// so a match at index 7 is not offered.
		ObservableList<Product> list = FXCollections.observableArrayList();
		for (int i = 0; i < data.size(); i++) {
			Product p = data.get(i);
			if ((p.getCode() + " " + p.getName() +  " " + p.getBarcode()).toLowerCase().contains(filterText.toLowerCase())) {
				list.add(data.get(i));
			}
			if(i == 5)break;
		}

		comboBox.setItems(list);

		// products already in the table are not offered again
		ObservableList<Product> detailes = FXCollections.observableArrayList();
		
		// A null tableList makes the loop throw NullPointerException, which the catch swallows, so
		// list keeps the products already in the table.
		try {
			for (BuyerOfferPriceDetailes opd : tableList) {
				detailes.add(Product.getByID(opd.getProductID(), controller));
			}
			for (Product product : detailes) {
				if (list.contains(product)) {
					list.remove(product);
				}
			}
		} catch (NullPointerException e) {
		}
		
		// Restores the typed text after the items were replaced, then places the caret at the end
		// unless BACK_SPACE or DELETE saved a position.
		comboBox.getEditor().setText(filterText);
		if (!moveCaretToPos) {
			caretPos = -1;
		}
		moveCaret(filterText.length());
		if (!list.isEmpty()) {
			comboBox.show();
		}
	}

	/**
	 * Consumes ENTER before the combo box sees it and moves focus to the quantity field; installed
	 * only when tfQunatity is non-null.
	 */
	public void setEventFilter() {
		comboBox.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.ENTER) {
				event.consume();
				tfQunatity.requestFocus();
			}
		});
	}
	
	/**
	 * Uses caretPos unless it is -1, which means the end of the text, then clears moveCaretToPos.
	 */
	private void moveCaret(int textLength) {
		if (caretPos == -1) {
			comboBox.getEditor().positionCaret(textLength);
		} else {
			comboBox.getEditor().positionCaret(caretPos);
		}
		moveCaretToPos = false;
	}

	/**
	 * Returns the index in data, the last query result, of the first product whose converter text
	 * equals the editor text ignoring case, or -1 when none does.
	 */
	public int isItemSelected() {
		String comboBoxText = comboBox.getEditor().getText().toLowerCase();
		Product p;
		ObservableList<Product> products = data;
		for (int i = 0; i < products.size(); i++) {
			p = products.get(i);
			// Compares the same "code name barcode" text that toString writes into the editor.
			if (comboBox.getConverter().toString(p).toLowerCase().equals(comboBoxText)) {
				return products.indexOf(p);
			}
		}
		return -1;

	}

	/**
	 * Shows "code name barcodeLast", with a null code or barcode as empty text. fromString returns
	 * the last combo item whose such text contains the string, ignoring case, and null for an
	 * empty string or no match.
	 */
	public void setStringConverter() {
		comboBox.setConverter(new StringConverter<Product>() {

			@Override
			public String toString(Product object) {
				if (object == null) {
					return "";
				}else{
					return (object.getCode() != null ? (object.getCode().equals("") ? "" : object.getCode()) : "") + " " + object.getName() +  " " + (object.getBarcodeLast() != null ? (object.getBarcodeLast().equals("") ? "" : object.getBarcodeLast()) : "");	
				}
			}

			@Override
			public Product fromString(String string) {
				Product p = null;
				ArrayList<Product> productList = new ArrayList<Product>(comboBox.getItems());
				Product temp;

				for (int i = 0; i < productList.size(); i++) {
					temp = productList.get(i);
					if (!string.isEmpty() && ((temp.getCode() != null ? (temp.getCode().equals("") ? "" : temp.getCode()) : "") + " " + temp.getName() +  " " + (temp.getBarcodeLast() != null ? (temp.getBarcodeLast().equals("") ? "" : temp.getBarcodeLast()) : "")).toLowerCase().contains(string.toLowerCase())){
						p = temp;
					}
				}
				return p;
			}
		});
	}

	/**
	 * Popup cells show the same text as the converter's toString, with a preferred width of 100.
	 */
	public void setCellFactoryUpdateItem() {
		comboBox.setCellFactory(new Callback<ListView<Product>, ListCell<Product>>() {

			@Override
			public ListCell<Product> call(ListView<Product> param) {
				ListCell<Product> cell = new ListCell<Product>() {
					{
						super.setPrefWidth(100);
					}

					@Override
					public void updateItem(Product item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null) {
							setText(( item.getCode() != null ? (item.getCode().equals("") ? "" : item.getCode()) : "" ) + " " + item.getName() + " " + ( item.getBarcodeLast() != null ? (item.getBarcodeLast().equals("") ? "" : item.getBarcodeLast()) : "" )) ;
						} else {
							setText(null);
						}
					}
				};
				return cell;
			}
		});
	}

	/**
	 * Queries by department unless loadAllProduct is set, passing filterType and 10. It then
	 * replaces the combo items with the result and returns that list, which handle stores in data.
	 */
	public ObservableList<Product> getProductList(String cbText) {
		
		if(!this.isLoadAllProduct()){
			comboBox.setItems(FXCollections.observableArrayList(Product.getListByDepartmentAndFilter(cbText, department, controller.getSettings().getConnection(), filterType,10)));
		}else{
			comboBox.setItems(FXCollections.observableArrayList(Product.getList(cbText, filterType,10, controller.getSettings().getConnection())));
		}
		
		return comboBox.getItems();
	}

	/**
	 * Changes only the query filter; the converter and cell factory stay as the constructor
	 * installed them.
	 */
	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	/**
	 * Read by the next getProductList call.
	 */
	public void setLoadAllProduct(boolean loadAllProduct) {
		this.loadAllProduct = loadAllProduct;
	}

	public boolean isLoadAllProduct() {
		return loadAllProduct;
	}
}
