/*
 * Turns an editable JavaFX ComboBox into a product search box. On each key release it re-queries
 * products for the typed text, keeps those whose code, name and barcode text contains it, removes
 * products already in an offer table, and reopens the popup. Constructors store the combo box, the
 * query context and an optional quantity field and table, then register this object as the
 * key-released handler. setFilterType picks a matching converter and cell factory pair, and
 * loadAllProduct chooses between a department-scoped and an unscoped query in getProductList. data
 * holds the last query result, while the combo box shows the filtered subset.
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
import rs.dorvenor.master.dal.OfferPriceDetailes;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.product.Product;

/**
 * The type parameter T is not used by any member; items are handled as Product.
 */
public class AutoCompleteCBWithoutProducts<T> implements EventHandler<KeyEvent> {

	private ComboBox comboBox;
	/**
	 * Last list loaded by getProductList; handle filters it and isItemSelected searches it, so it
	 * can hold more entries than the combo box currently shows.
	 */
	private ObservableList<Product> data;
	/**
	 * Set by BACK_SPACE or DELETE so the next moveCaret restores caretPos instead of jumping to
	 * the end; moveCaret clears it again.
	 */
	private boolean moveCaretToPos = false;
	private boolean loadAllProduct = false;
	/**
	 * Caret index to restore, or -1 meaning the end of the editor text.
	 */
	private int caretPos;
	private ScreensController controller; 
	private int department;
	private WarehouseCentral warehouse;
	private String filterType;
	
	/**
	 * Receives focus when ENTER is pressed in the combo box; when null, no ENTER filter is
	 * installed.
	 */
	public TextField tfQunatity;
	
	/**
	 * Offer rows whose products are removed from the suggestions; null when built by an overload
	 * without this parameter, and handle then skips the removal.
	 */
	ObservableList<OfferPriceDetailes> tableList;

	/**
	 * setFilterType runs before the handler is registered, so the converter and cell factory are
	 * in place for the first key release. This overload installs no key-pressed handler, so the
	 * popup is not hidden on key press.
	 */
	public AutoCompleteCBWithoutProducts(ComboBox comboBox, ScreensController controller, int departmentID, String filterType, TextField tfQunatity, ObservableList<OfferPriceDetailes> tableList) {
		this.comboBox = comboBox;
		this.controller = controller;
		this.department = departmentID;
		this.filterType = filterType;
		this.tfQunatity = tfQunatity;
		this.tableList = tableList;
		data = comboBox.getItems();

		setFilterType(filterType);
		
		this.comboBox.setEditable(true);
		this.comboBox.setOnKeyReleased(AutoCompleteCBWithoutProducts.this);
		if (tfQunatity != null) {
			setEventFilter();
		}
	}
	
	public AutoCompleteCBWithoutProducts(ComboBox comboBox, ScreensController controller, int departmentID, String filterType, TextField tfQunatity) {
		this.comboBox = comboBox;
		this.controller = controller;
		this.department = departmentID;
		this.filterType = filterType;
		this.tfQunatity = tfQunatity;
		data = comboBox.getItems();

		setFilterType(filterType);
		
		this.comboBox.setEditable(true);
		// Hides the popup on every key press; handle reopens it on key release when the filtered
		// list is not empty.
		this.comboBox.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				comboBox.hide();
			}
		});
		this.comboBox.setOnKeyReleased(AutoCompleteCBWithoutProducts.this);
		if (tfQunatity != null) {
			setEventFilter();
		}
	}
	
	public AutoCompleteCBWithoutProducts(ComboBox comboBox, ScreensController controller, WarehouseCentral warehouseCentral, String filterType, TextField tfQunatity, ObservableList<OfferPriceDetailes> tableList) {
		this.comboBox = comboBox;
		this.controller = controller;
		this.warehouse = warehouseCentral;
		this.filterType = filterType;
		this.tfQunatity = tfQunatity;
		this.tableList = tableList;
		data = comboBox.getItems();
		setFilterType(filterType);
		this.comboBox.setEditable(true);
		this.comboBox.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				comboBox.hide();
			}
		});
		this.comboBox.setOnKeyReleased(AutoCompleteCBWithoutProducts.this);
		if (tfQunatity != null) {
			setEventFilter();
		}
	}
	
	/**
	 * Unlike the other overloads, this one does not call setFilterType, so the combo box keeps its
	 * existing converter and cell factory until setFilterType is called.
	 */
	public AutoCompleteCBWithoutProducts(ComboBox comboBox, ScreensController controller, WarehouseCentral warehouseCentral, String filterType, TextField tfQunatity) {
		this.comboBox = comboBox;
		this.controller = controller;
		this.warehouse = warehouseCentral;
		this.filterType = filterType;
		this.tfQunatity = tfQunatity;
		data = comboBox.getItems();
		this.comboBox.setEditable(true);
		this.comboBox.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				comboBox.hide();
			}
		});
		this.comboBox.setOnKeyReleased(AutoCompleteCBWithoutProducts.this);
		if (tfQunatity != null) {
			setEventFilter();
		}
	}

	@Override
	public void handle(KeyEvent event) {

		// Captured before any items are replaced and written back after filtering, so the typed
		// text stays in the editor.
		String filterText = comboBox.getEditor().getText();

		// Only typing keys and BACK_SPACE trigger a new query; DELETE refilters the previously
		// loaded data.
		if (event.getCode().isLetterKey() || event.getCode().isDigitKey() || event.getCode().equals(KeyCode.BACK_SPACE)) {
			data = getProductList(filterText);
		}

		// UP and DOWN only move the caret to the end of the text and leave the items untouched.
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
			if (comboBox.getEditor().getText() != null) {
				moveCaret(comboBox.getEditor().getText().length());
			}
			return;

		} else if (event.getCode() == KeyCode.BACK_SPACE) {
			// Remember the caret so it stays at the edit point after the text is rewritten instead
			// of jumping to the end.
			moveCaretToPos = true;
			caretPos = comboBox.getEditor().getCaretPosition();
		} else if (event.getCode() == KeyCode.DELETE) {
			moveCaretToPos = true;
			caretPos = comboBox.getEditor().getCaretPosition();
		} else if (event.getCode() == KeyCode.ENTER) {
			return;
		}

		// Caret movement and shortcut keys end here without refiltering; UP, DOWN and ENTER have
		// already returned above.
		if (event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.LEFT || event.isControlDown() || event.getCode() == KeyCode.HOME || event.getCode() == KeyCode.END || event.getCode() == KeyCode.TAB) {
			return;
		}

		// Keeps products whose lower-cased "code name barcode" text contains the typed text.
		// Example: code 12, name Milk, barcode 3456 gives "12 milk 3456", which matches "mil" but
		// not "bread".
		ObservableList<Product> list = FXCollections.observableArrayList();
		for (int i = 0; i < data.size(); i++) {
			Product p = data.get(i);
			if ((p.getCode() + " " + p.getName() +  " " + p.getBarcode()).toLowerCase().contains(filterText.toLowerCase())) {
				list.add(data.get(i));
			}
			if(i == data.size())break;
		}

		// The combo box now holds the same list object that the removal below edits, so removed
		// products disappear from the popup too.
		comboBox.setItems(list);

		// products already in the table are not offered again
		ObservableList<Product> detailes = FXCollections.observableArrayList();
		
		// When tableList is null the for loop throws NullPointerException and the catch skips the
		// removal, leaving list unchanged.
		try {
			for (OfferPriceDetailes opd : tableList) {
				detailes.add(Product.getByID(opd.getProductID(), controller));
			}
			for (Product product : detailes) {
				if (list.contains(product)) {
					list.remove(product);
				}
			}
		} catch (NullPointerException e) {
		}
		
		comboBox.getEditor().setText(filterText);
		// Unless BACK_SPACE or DELETE saved a position on this release, the caret goes to the end
		// of the text.
		if (!moveCaretToPos) {
			caretPos = -1;
		}
		moveCaret(filterText.length());
		// The popup opens only when at least one suggestion remains.
		if (!list.isEmpty()) {
			comboBox.show();
		}
	}

	/**
	 * The filter sees KEY_PRESSED before the combo box handles it; consuming ENTER keeps the combo
	 * box from acting on it and moves focus to the quantity field. Requires tfQunatity to be
	 * non-null.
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
	 * With caretPos -1 the caret goes to textLength, otherwise to the remembered position;
	 * clearing moveCaretToPos means a remembered position is used at most once.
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
	 * Returns the index in data of the first product whose converter text equals the
	 * editor text, ignoring case. Returns -1 when nothing matches.
	 */
	public int isItemSelected() {
		String comboBoxText = comboBox.getEditor().getText().toLowerCase();
		Product p;
		// Searches data, the last query result, not the filtered items shown in the combo box.
		ObservableList<Product> products = data;
		for (int i = 0; i < products.size(); i++) {
			p = products.get(i);
			if (comboBox.getConverter().toString(p).toLowerCase().equals(comboBoxText)) {
				return products.indexOf(p);
			}
		}
		return -1;

	}

	/**
	 * Full converter: shows "code name barcode", with a null code or barcode rendered as empty.
	 * fromString scans the current combo items and returns the last one whose such text contains
	 * the string, ignoring case, or null for an empty string or no match. Example: for "milk" with
	 * items "1 Milk 11" and "2 Milk light 22" it returns the second.
	 */
	public void setStringConverter() {
		comboBox.setConverter(new StringConverter<Product>() {

			@Override
			public String toString(Product object) {
				if (object == null) {
					return "";
				}else{
					return (object.getCode() != null ? (object.getCode().equals("") ? "" : object.getCode()) : "") + " " + object.getName() + " " + (object.getBarcode() != null ? (object.getBarcode().equals("") ? "" : object.getBarcode()) : ""); 
				}
			}

			@Override
			public Product fromString(String string) {
				Product p = null;
				ArrayList<Product> productList = new ArrayList<Product>(comboBox.getItems());
				Product temp;

				for (int i = 0; i < productList.size(); i++) {
					temp = productList.get(i);
					if (!string.isEmpty() && ((temp.getCode() != null ? (temp.getCode().equals("") ? "" : temp.getCode()) : "") + " " + temp.getName()  +  " " + (temp.getBarcode() != null ? (temp.getBarcode().equals("") ? "" : temp.getBarcode()) : "") ).toLowerCase().contains(string.toLowerCase())){
						p = temp;
					}
				}
				return p;
			}
		});
	}
	
	/**
	 * Shows only "code name", but fromString still matches against code, name and barcode, like
	 * the full converter.
	 */
	public void setStringConverterCode() {
		comboBox.setConverter(new StringConverter<Product>() {

			@Override
			public String toString(Product object) {
				if (object == null) {
					return "";
				}else{
					return  (object.getCode() != null ? (object.getCode().equals("") ? "" : object.getCode()) : "") + " " + object.getName();
					
				}
			}

			@Override
			public Product fromString(String string) {
				Product p = null;
				ArrayList<Product> productList = new ArrayList<Product>(comboBox.getItems());
				Product temp;

				for (int i = 0; i < productList.size(); i++) {
					temp = productList.get(i);
					if (!string.isEmpty() && ((temp.getCode() != null ? (temp.getCode().equals("") ? "" : temp.getCode()) : "") + " " + temp.getName()  +  " " + (temp.getBarcode() != null ? (temp.getBarcode().equals("") ? "" : temp.getBarcode()) : "") ).toLowerCase().contains(string.toLowerCase())){
						p = temp;
					}
				}
				return p;
			}
		});
	}
	
	/**
	 * Shows "barcode name"; fromString matches against that same text by calling this converter's
	 * toString.
	 */
	public void setStringConverterBarCode() {
		comboBox.setConverter(new StringConverter<Product>() {

			@Override
			public String toString(Product object) {
				if (object == null) {
					return "";
				}else{
					return  (object.getBarcode() != null ? (object.getBarcode().equals("") ? "" : object.getBarcode()) : "") + " " + object.getName();
					
				}
			}

			@Override
			public Product fromString(String string) {
				Product p = null;
				ArrayList<Product> productList = new ArrayList<Product>(comboBox.getItems());
				Product temp;

				for (int i = 0; i < productList.size(); i++) {
					temp = productList.get(i);
					if (!string.isEmpty() && toString(temp).toLowerCase().contains(string.toLowerCase())){
						p = temp;
					}
				}
				return p;
			}
		});
	}
	

	/**
	 * Popup cells show "code name barcode" like the full converter; each cell's preferred width is
	 * set to 100.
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
							setText(( item.getCode() != null ? (item.getCode().equals("") ? "" : item.getCode()) : "" ) + " " + item.getName() + " " + ( item.getBarcode() != null ? (item.getBarcode().equals("") ? "" : item.getBarcode()) : "" )) ;
						} else {
							setText(null);
						}
					}
				};
				return cell;
			}
		});
	}
	
	public void setCellFactoryUpdateItemCode() {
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
							setText(( item.getCode() != null ? (item.getCode().equals("") ? "" : item.getCode()) : "" ) + " " + item.getName() + " ") ;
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
	 * Cells show getBarcodeLast rather than getBarcode, so popup text can differ from the editor
	 * text produced by setStringConverterBarCode.
	 */
	public void setCellFactoryUpdateItemBarCode() {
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
							setText(( item.getBarcodeLast() != null ? (item.getBarcodeLast().equals("") ? "" : item.getBarcodeLast()) : "" ) + " " + item.getName() + " ") ;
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
	 * Queries products for cbText with filterType, scoped to department unless loadAllProduct is
	 * set, and passes 30 as the last numeric argument. It then puts the result into the combo box
	 * and returns that same list, which handle stores in data.
	 */
	public ObservableList<Product> getProductList(String cbText) {
		
		if(!this.isLoadAllProduct()){
			comboBox.setItems(FXCollections.observableArrayList(Product.getListByDepartmentAndFilter(cbText, department, controller.getSettings().getConnection(), filterType, 30)));
		}else{
			comboBox.setItems(FXCollections.observableArrayList(Product.getList(cbText, filterType, 30, controller.getSettings().getConnection())));
		}
		
		return comboBox.getItems();
	}
	
	/**
	 * Installs the converter and cell factory matching filterType. The comparison uses ==, so
	 * filterType must be the same String instance as one of the ScreensController constants; any
	 * other value only updates the field.
	 */
	public void setFilterType(String filterType) {
		this.filterType = filterType;
		if(filterType == ScreensController.FILTER_ALL){
			setStringConverter();
			setCellFactoryUpdateItem();
		}
		if(filterType == ScreensController.FILTER_CODE){
			setStringConverterCode();
			setCellFactoryUpdateItemCode();
		}
		if(filterType == ScreensController.FILTER_BARCODE){
			setStringConverterBarCode();
			setCellFactoryUpdateItemBarCode();
		}
	}

	/**
	 * Takes effect on the next query in getProductList.
	 */
	public void setLoadAllProduct(boolean loadAllProduct) {
		this.loadAllProduct = loadAllProduct;
	}

	public boolean isLoadAllProduct() {
		return loadAllProduct;
	}
}
