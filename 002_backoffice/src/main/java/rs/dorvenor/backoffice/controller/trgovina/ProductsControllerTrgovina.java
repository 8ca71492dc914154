/*
 * Runs a JavaFX product-maintenance screen. A filterable, sortable product table drives an editor
 * made of text fields, checkboxes and combos, plus tables for barcodes, groups, departments and
 * additional fields, and an excise selector. Selecting a row loads that Product's barcode, prices
 * and additional-field links into it. showProduct then fills the editor and points selectedProduct
 * at the row's own object, so the listeners registered in init write edits straight into it.
 * commitArtikal saves that object, its main barcode and a changed price in one JDBC transaction,
 * then the excise. Many reads and writes use the server connection when synchronization is on and
 * the local settings connection otherwise, while several use the local connection in both cases.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Excise;
import rs.dorvenor.master.dal.ExciseProduct;
import rs.dorvenor.master.dal.Group;
import rs.dorvenor.master.dal.KitchenDisplay;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.NetAmountType;
import rs.dorvenor.master.dal.PointOfSaleProductDescription;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Printer;
import rs.dorvenor.master.dal.ProductToPrinter;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.AditionalFieldDetailsProduct;
import rs.dorvenor.master.dal.product.Description;
import rs.dorvenor.master.dal.product.GroupPointOfSaleProduct;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductCategory;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.dal.product.ProductGroup;
import rs.dorvenor.master.dal.product.ProductGroupDetaile;
import rs.dorvenor.master.dal.product.ProductType;

/**
 * The ScreensController handed to setScreenParent supplies the settings, connections, user, object
 * and dialogs that everything below relies on.
 */
public class ProductsControllerTrgovina implements ControlledScreen {

	/**
	 * Null until setScreenParent runs; init and nearly every handler dereference it.
	 */
	ScreensController controller;
	/**
	 * Snapshot copy that showProduct takes before binding a product, and that cancelAction
	 * restores from. It stays null until showProduct has run with a non-null product.
	 */
	Product oldValue = null;
	/**
	 * The product the editor listeners write into. showProduct sets it to the table row's own
	 * object, so typed changes alter the row in memory before anything is saved; showProduct(null)
	 * leaves the previous value here.
	 */
	Product selectedProduct = null;
	Printer selectedPrinter = null;
	ProductToPrinter selectedProductToPrinter = null;
	/**
	 * Reused by sacuvajDodatnePodatke for updateKitchenMonitor; departmentNew builds its own local
	 * instance instead.
	 */
	ProductDepartment pd = new ProductDepartment();
	Barcode selectedBarcode = null;
	PointOfSaleProductDescription selectedPointOfSaleProductDescription = null;
	Description selectedDescription = null;
	Product selectedDodatni = null;
	/**
	 * Used here only as the receiver of getObeservableList when init loads the type list.
	 */
	ProductType selectedProductType = new ProductType();
	Group selectedGroup = new Group();
	AditionalField selectedAditionalField;
	/**
	 * Overwritten by every ComboBox that the additional-field column's cell value factory builds,
	 * so it refers to the most recently built one.
	 */
	ComboBox<AditionalFieldDetails> combo;
	Department selectedDepartment;
	/**
	 * Set by cbExcise's action handler. saveExcise reads its ID when it inserts a new excise link
	 * and then resets it to null.
	 */
	Excise selectedExcise;
	rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object(-1, "Svi objekti");
	KitchenDisplay nemaDisplaya = new KitchenDisplay(-1, -1, "");

	/**
	 * Raw list from Product.getNewFilteredList; the table itself shows the sorted, filtered view
	 * that filter() wraps around it.
	 */
	ObservableList<Product> productList = null;
	ObservableList<Vat> vatList;
	ObservableList<ProductCategory> productCategoryList;
	ObservableList<ProductType> productTypeList;
	ObservableList<Unit> productUnitList;
	/**
	 * Replaced on each loadBarcode call; tableBarcode shows whichever list was loaded last.
	 */
	ObservableList<Barcode> barcodeList;
	ObservableList<PointOfSaleProductDescription> descriptionIdList;
	ObservableList<GroupPointOfSaleProduct> additionalList;
	/**
	 * Excise rows without the placeholder; loadExciseField looks for a match only when this list
	 * is not empty.
	 */
	private ObservableList<Excise> excises;

	/**
	 * Filter state set by filterAction. fillProductTable drops the last character of each ID
	 * string and sends "-1" for an empty one.
	 */
	private String departmentIDS = "";
	private String pointOfSaleIDS = "";
	private String productTypeIDS = "";
	private String productCategoryIDS = "";
	private String aditionalFiledIDS = "";
	private String aditionalFiledDetailsIDS = "";
	private String vatIDS = "";
	/**
	 * Passed to the product filter and, in init, also to the product-type list load.
	 */
	private boolean active = true;
	/**
	 * These three are passed unchanged to Product.getNewFilteredList. They start at "-1", the same
	 * value fillProductTable sends for an empty ID list.
	 */
	private String popustDozvoljen = "-1";
	private String merljiv = "-1";
	private String tezinski = "-1";

	/**
	 * Only wires controls; the handlers set here reach controller only when they fire.
	 */
	public void initialize() {
		cbFilterType.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Clearing tfFilter runs the filter listener with an empty string, which shows
				// every row again. A search typed under one filter type therefore does not stay
				// applied under another.
				tfFilter.setText("");

			}
		});

		tfJedinicaMere.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Accepts the empty string, a lone sign, a signed integer with an optional
				// trailing dot, and a signed decimal. "-2." and "+3.75" pass, while "1.2.3" or
				// "abc" put the previous text back, which runs this listener again with that text.
				if (!newValue.matches("|[-\\+]?|[-\\+]?\\d+\\.?|[-\\+]?\\d+\\.?\\d+")) {
					tfJedinicaMere.setText(oldValue);
				}
				// The quantity is multiplied by the shown excise value and passed to
				// Settings.round with 2: an excise of 12.5 and a quantity of 2 give 25.0 in
				// lblExciseValueByJM.
				if (!newValue.equals("")) {
					lblExciseValueByJM.setText(String
							.valueOf(Settings.round(Double.parseDouble(lblExciseValue.getText())
									* Double.parseDouble(newValue) / 1.0, 2)));
				}
			}
		});

		tfBarcode.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// A trimmed code of exactly five characters enables and ticks the weight checkbox;
				// any other length disables and unticks it. "12345" ticks it, while "123456" and
				// "" untick it.
				if (newValue.trim().length() == 5) {
					cbIsWeight.setDisable(false);
					cbIsWeight.setSelected(true);
				} else {
					cbIsWeight.setDisable(true);
					cbIsWeight.setSelected(false);
				}
			}
		});

		cbExcise.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The placeholder with ID -1 is stored in selectedExcise as well, but it leaves
				// lblExciseValue showing the previous excise's value.
				if (cbExcise.getSelectionModel().getSelectedItem() != null) {
					selectedExcise = cbExcise.getSelectionModel().getSelectedItem();
					if (selectedExcise.getExciseId() != -1) {
						lblExciseValue.setText(String.valueOf(cbExcise.getSelectionModel().getSelectedItem().getValue()));
					}
				}
			}
		});

		tfFilter.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				// fillProductTable clears the selection first, so the calls below find no selected
				// row. The loaders that catch NullPointerException do nothing, loadAditionalFields
				// rebuilds its table, and showProduct(null) blanks the editor.
				if (ke.getCode().equals(KeyCode.ENTER)) {
					fillProductTable();
					loadAditionalFieldDetails();
					loadBarcodeObject();
					loadCurrentPriceAndNabavnaCena();
					loadAditionalFields();
					showProduct(productTable.getSelectionModel().getSelectedItem());
					if (productTable.getSelectionModel().getSelectedItem() != null) {
						loadExciseField();
					}
				}
			}
		});

		// filter() compares the chosen item with ScreensController's FILTER_ constants; an item
		// equal to none of them makes every row fail a non-empty search.
		cbFilterType.getItems().addAll("Sve", "Naziv", "Sifra", "Barkod");
		cbFilterType.getSelectionModel().selectFirst();

	}

	/**
	 * Must run before init, which reads settings, connections and the current object through this
	 * reference.
	 */
	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;

	}

	/**
	 * This screen takes no parameter: the value passed in is ignored and getParameter returns
	 * null.
	 */
	@Override
	public void setParameter(Object parameter) {

	}

	@Override
	public Object getParameter() {
		return null;
	}

	/**
	 * Builds the screen's data and listeners on each call. The VAT, category, type and unit lists
	 * must be loaded before the combos receive them and before showProduct looks IDs up in them.
	 */
	@Override
	public void init() {

		// For getVrstaPrograma values 0, 4 and 6, every stylesheet on rootPane is replaced by the
		// single backoffice stylesheet; other values keep the ones the FXML set.
		if (controller.getVrstaPrograma() == 4
				|| controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		
		// Starts disabled; the tfBarcode listener enables it only for five-character codes.
		cbIsWeight.setDisable(true);
		// Loads excises before any row can be shown, because loadExciseField checks the excises
		// list.
		fillExciseComboBox();
		tfFilter.setText("");
		fillProductTable();

		// With synchronization on, categories, types and units come from the server connection;
		// VAT comes from the local settings connection in both branches.
		if (controller.getSettings().isSinhorinizacija()) {
			vatList = Vat.getObeservableList(controller.getSettings().getConnection());
			productCategoryList = ProductCategory.getObeservableList(controller.getServerConnection());
			productTypeList = selectedProductType.getObeservableList(active, controller.getServerConnection());
			productUnitList = Unit.getList(controller.getServerConnection());

		} else {
			vatList = Vat.getObeservableList(controller.getSettings().getConnection());
			productCategoryList = ProductCategory.getObeservableList(controller.getSettings().getConnection());
			productTypeList = selectedProductType.getObeservableList(active, controller.getSettings().getConnection());
			productUnitList = Unit.getList(controller.getSettings().getConnection());
		}

		codeCol.setCellValueFactory(new PropertyValueFactory<Product, String>("code"));
		nameCol.setCellValueFactory(new PropertyValueFactory<Product, String>("name"));
		colBarCode.setCellValueFactory(new PropertyValueFactory<Product, String>("barcode"));
		jedinicaMereCol.setCellValueFactory(new PropertyValueFactory<Product, String>("UnitName"));
		cenaCol.setCellValueFactory(new PropertyValueFactory<Product, Double>("price"));
		// The barcode object, additional-field links and prices are loaded into the row's Product
		// before showProduct reads them through getBarcodeObject, getPrice and getNabavnaCena.
		productTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Product>() {

			@Override
			public void changed(ObservableValue<? extends Product> observable, Product before, Product after) {
				try {
					// Clears any group row chosen for the previous product; the catch covers
					// tableGroup being null.
					tableGroup.getSelectionModel().clearSelection();
				} catch (NullPointerException e) {
				}

				loadAditionalFieldDetails();
				loadBarcodeObject();
				loadCurrentPriceAndNabavnaCena();
				loadAditionalFields();
				showProduct(productTable.getSelectionModel().getSelectedItem());
				// showProduct(null) keeps selectedProduct on the previous product, so without this
				// check a cleared selection would reload that product's excise.
				if (productTable.getSelectionModel().getSelectedItem() != null) {
					loadExciseField();
				}
			}

		});
		tableAditionalFields.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<AditionalField>() {

					@Override
					public void changed(ObservableValue<? extends AditionalField> observable, AditionalField before, AditionalField after) {
						// Keeps selectedAditionalField equal to the additional-fields table's
						// current row.
						selectedAditionalField = tableAditionalFields.getSelectionModel().getSelectedItem();

					}
				});

		tfCode.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Text edits go straight into selectedProduct; showProduct's own setText calls run
				// these listeners too, writing the shown values back unchanged.
				selectedProduct.setCode(newValue);

			}

		});

		tfPLUcode.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				selectedProduct.setPlucode(newValue);

			}
		});

		tfNetAmount.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				try {
					// Text that is not a number, including "" while the field is being cleared,
					// throws NumberFormatException and is ignored, so the product keeps the last
					// parsed amount.
					selectedProduct.setNetAmount(Double.parseDouble(newValue));

				} catch (NumberFormatException e) {

				}
			}
		});

		tfName.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				selectedProduct.setName(newValue);
			}
		});

		tfShortName.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				selectedProduct.setShortName(newValue);
			}
		});

		tfWriteOff.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				try {
					// Works like the net amount listener, except that a null selectedProduct is
					// ignored as well.
					selectedProduct.setWriteOff(Double.parseDouble(newValue));

				} catch (NumberFormatException | NullPointerException e) {

				}
			}
		});

		// Picking a VAT writes its ID. A null value, as when getVatById finds no match, throws
		// NullPointerException inside the listener, which is caught, so the product keeps its
		// previous VAT ID. The category, type, unit and net amount type listeners below work the
		// same way.
		cbVat.setItems(vatList);
		cbVat.valueProperty().addListener(new ChangeListener<Vat>() {
			@Override
			public void changed(ObservableValue<? extends Vat> observable, Vat oldValue, Vat newValue) {
				try {
					selectedProduct.setVatID(newValue.getVatID());
				} catch (NullPointerException e) {

				}
			}
		});

		cbCategory.setItems(productCategoryList);
		cbCategory.valueProperty().addListener(new ChangeListener<ProductCategory>() {
			@Override
			public void changed(ObservableValue<? extends ProductCategory> observable, ProductCategory oldValue,
					ProductCategory newValue) {
				try {
					selectedProduct.setProductCategoryID(newValue.getProductCategoryID());
				} catch (NullPointerException e) {

				}
			}
		});
		cbType.setItems(productTypeList);
		cbType.valueProperty().addListener(new ChangeListener<ProductType>() {
			@Override
			public void changed(ObservableValue<? extends ProductType> observable, ProductType oldValue,
					ProductType newValue) {
				try {
					selectedProduct.setProductTypeID(newValue.getProductTypeID());
				} catch (NullPointerException e) {

				}

			}
		});

		cbUnit.setItems(productUnitList);
		cbUnit.valueProperty().addListener(new ChangeListener<Unit>() {
			@Override
			public void changed(ObservableValue<? extends Unit> observable, Unit oldValue, Unit newValue) {
				try {
					selectedProduct.setUnitID(newValue.getUnitID());
				} catch (NullPointerException e) {

				}
			}
		});

		// Net amount types are read from the local settings connection whatever the
		// synchronization flag.
		cbNetAmountType.setItems(NetAmountType.getList(controller.getSettings().getConnection()));

		cbNetAmountType.valueProperty().addListener(new ChangeListener<NetAmountType>() {
			@Override
			public void changed(ObservableValue<? extends NetAmountType> observable, NetAmountType oldValue,
					NetAmountType newValue) {
				try {
					selectedProduct.setNetAmountTypeID(newValue.getNetAmountTypeID());
				} catch (NullPointerException e) {

				}

			}
		});

		// Checkbox state is written at once; commitArtikal also passes cbMeasurable and
		// cbDiscountAllowed separately to Product.update.
		cbActive.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				selectedProduct.setActive(newValue);
			}
		});

		cbMeasurable.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				selectedProduct.setMeasurable(newValue);
			}
		});

		cbDiscountAllowed.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				selectedProduct.setDiscountAllowed(newValue);
			}
		});

		colId.setCellValueFactory(new PropertyValueFactory<Barcode, Long>("BarCodeID"));
		colBarcode.setCellValueFactory(new PropertyValueFactory<Barcode, String>("BarCode"));
		tableBarcode.setItems(barcodeList);
		// Selecting a barcode row sets selectedBarcode, which barcodeSave and barcodeDelete act
		// on, and fills tfBarcode and the weight checkbox through showBarcode.
		tableBarcode.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Barcode>() {
			@Override
			public void changed(ObservableValue<? extends Barcode> observable, Barcode before, Barcode after) {
				selectedBarcode = tableBarcode.getSelectionModel().getSelectedItem();
				showBarcode();

			}
		});

		colDepartmentName.setCellValueFactory(new PropertyValueFactory<Department, String>("Name"));

	}

	/**
	 * Takes the snapshot first, so cancelAction can restore it, then binds p and fills every
	 * editor control from it. A null p makes getCopy throw, which jumps straight to the catch
	 * block that blanks the editor while oldValue keeps its earlier snapshot.
	 */
	private void showProduct(Product p) {

		try {
			oldValue = p.getCopy();
			selectedProduct = p;
			// A weight barcode is shown left-padded with zeros to five characters in
			// tfTezinskiKod, and the plain barcode field is emptied and disabled. For example,
			// "123" becomes "00000123".substring(3), which is "00123". A longer code raises an
			// alert and leaves both fields as they were.
			if (selectedProduct.getBarcodeObject().getIsWeight() == true) {
				tfTezinskiKod.setDisable(false);
				// The inner catches let a null barcode string skip only the barcode fields; a null
				// barcode object fails on the getIsWeight line above and reaches the outer catch.
				try {
					if (selectedProduct.getBarcodeObject().getBarCode().length() <= 5) {
						tfTezinskiKod
								.setText(("00000" + selectedProduct.getBarcodeObject().getBarCode()).substring(selectedProduct.getBarcodeObject().getBarCode().length()));
						tfBarcodeOsnovni.setText("");
						tfBarcodeOsnovni.setDisable(true);
					} else {
						controller.alert("Tezinski kod",
								"Tezinski kod ne moze imati vise od 5 karaktera, proverite artikal ciji je ID: "
										+ selectedProduct.getProductID(),
								rootPane.getScene().getWindow());
					}
				} catch (NullPointerException e) {

				}
			} else {
				// A plain barcode goes to tfBarcodeOsnovni, while the weight field is emptied and
				// disabled.
				tfBarcodeOsnovni.setDisable(false);
				try {
					tfBarcodeOsnovni.setText(selectedProduct.getBarcodeObject().getBarCode());
					tfTezinskiKod.setText("");
					tfTezinskiKod.setDisable(true);
				} catch (NullPointerException e) {

				}

			}
			tfCode.setText(selectedProduct.getCode());
			tfPLUcode.setText(selectedProduct.getPlucode());
			tfCena.setText(selectedProduct.getPrice() + "");
			tfNabavnaCena.setText(String.valueOf(selectedProduct.getNabavnaCena()));
			tfName.setText(selectedProduct.getName());
			tfShortName.setText(selectedProduct.getShortName());
			cbActive.setSelected(selectedProduct.isActive());
			cbMeasurable.setSelected(selectedProduct.isMeasurable());
			cbDiscountAllowed.setSelected(selectedProduct.isDiscountAllowed());
			// Each lookup returns null for an ID that is not in the loaded list. That clears the
			// combo, and its listener then keeps the product's ID unchanged.
			cbVat.setValue(getVatById(selectedProduct.getVatID()));
			cbUnit.setValue(getProductUnitById(selectedProduct.getUnitID()));
			cbCategory.setValue(getProductCategoryById(selectedProduct.getProductCategoryID()));
			cbType.setValue(getProductTypeById(selectedProduct.getProductTypeID()));
			// The net amount type is fetched from the local connection on every call rather than
			// taken from the combo's loaded list.
			cbNetAmountType.getSelectionModel().select(NetAmountType.getNetTypById(selectedProduct.getNetAmountTypeID(),
					controller.getSettings().getConnection()));
			tfNetAmount.setText(selectedProduct.getNetAmount() + "");
			tfWriteOff.setText(String.valueOf(selectedProduct.getWriteOff()));
			// Barcodes and departments load for p, while loadGroup reads the table's selected row
			// instead.
			loadBarcode(p);
			loadGroup();
			loadDepartment(p);

		} catch (NullPointerException e) {
			// With no product to show, the blanked fields write into a detached copy.
			Product shown = selectedProduct;
			if (p == null && shown != null) {
				selectedProduct = shown.getCopy();
			}
			tfCode.setText("");
			tfPLUcode.setText("");
			tfBarcodeOsnovni.setText("");
			tfTezinskiKod.setText("");
			tfCena.setText("");
			tfName.setText("");
			tfShortName.setText("");
			cbActive.setSelected(false);
			cbMeasurable.setSelected(false);
			cbDiscountAllowed.setSelected(false);
			cbVat.getSelectionModel().select(0);
			cbCategory.getSelectionModel().select(0);
			cbType.getSelectionModel().select(0);
			tfWriteOff.setText("0");
			tfNabavnaCena.setText("0");
			// Puts back the product that was shown before the blanking, so a save or cancel after
			// a cleared selection still acts on it.
			if (p == null) {
				selectedProduct = shown;
			}
		}

	}

	/**
	 * Linear search by ID; returns null when no entry matches, which clears the
	 * combo value.
	 */
	private Vat getVatById(int id) {

		for (Vat v : vatList) {
			if (v.getVatID() == id) {
				return v;
			}
		}

		return null;
	}

	private ProductCategory getProductCategoryById(int id) {

		for (ProductCategory pc : productCategoryList) {
			if (pc.getProductCategoryID() == id) {
				return pc;
			}
		}

		return null;
	}

	private ProductType getProductTypeById(int id) {

		for (ProductType pt : productTypeList) {
			if (pt.getProductTypeID() == id) {
				return pt;
			}
		}

		return null;
	}

	private Unit getProductUnitById(int id) {

		for (Unit u : productUnitList) {
			if (u.getUnitID() == id) {
				return u;
			}
		}

		return null;
	}

	/**
	 * Saves the shown product in one transaction, on the server connection when synchronization is
	 * on and on the local settings connection otherwise. Both branches run the same steps: update
	 * or insert, main barcode, price, table reload, commit, then saveExcise. The excise is written
	 * after the commit but before finally turns auto-commit back on.
	 */
	@FXML
	private void commitArtikal() {
		if (controller.getSettings().isSinhorinizacija()) {
			try {
				try {
					// Auto-commit is off so the product update, barcode change and price entry
					// commit or roll back together.
					controller.getServerConnection().setAutoCommit(false);
					// The selected row's ID picks between updating the existing product and
					// inserting it. With no row selected this line throws NullPointerException,
					// which is rolled back, rethrown and reported by the outer catch as a request
					// to choose a product.
					if (productTable.getSelectionModel().getSelectedItem().getProductID() != new Long(0)) {
						selectedProduct.update(controller.getUser(), cbMeasurable.isSelected(),
								cbDiscountAllowed.isSelected(), controller.getServerConnection());
						// No stored barcode here means an ID of zero or less and an empty code. In
						// that case a non-empty plain barcode field creates a new barcode row for
						// the product, and an empty one adds nothing.
						if (selectedProduct.getBarcodeObject().getBarCodeID() <= 0
								&& selectedProduct.getBarcodeObject().getBarCode().equals("")) {
							if (!tfBarcodeOsnovni.getText().equals("")) {

								Barcode b = new Barcode();
								b.setBarCode(tfBarcodeOsnovni.getText());
								b.setProductID(selectedProduct.getProductID());
								b.insertNewBarCode(controller.getServerConnection());

							}

						} else {
							// A weight code of up to five characters is written only when it
							// differs from the stored one. Because showProduct padded it, a stored
							// "123" is shown as "00123" and saved back as "00123". A longer code
							// only raises an alert, and the rest of the save still commits.
							if (selectedProduct.getBarcodeObject().getIsWeight()) {
								if (tfTezinskiKod.getText().length() <= 5) {
									if (!selectedProduct.getBarcodeObject().getBarCode().equals(tfTezinskiKod.getText())) {
										selectedProduct.getBarcodeObject().setBarCode(tfTezinskiKod.getText());
										selectedProduct.getBarcodeObject().updateById(controller);
									}
								} else {
									controller.alert("Greška prilikom snimanja izmena",
											"Tezinski kod ne moze imati vise 5 od karaktera, molim Vas ispravite",
											rootPane.getScene().getWindow());
								}
							} else {
								// A changed plain barcode is updated, or deleted when the field
								// was emptied.
								if (selectedProduct.getBarcodeObject().getBarCode() != null) {
									if (!selectedProduct.getBarcodeObject().getBarCode()
											.equals(tfBarcodeOsnovni.getText())) {
										if (tfBarcodeOsnovni.getText().equals("")) {
											selectedProduct.getBarcodeObject().delete(controller.getServerConnection());
										} else {
											selectedProduct.getBarcodeObject().setBarCode(tfBarcodeOsnovni.getText());
											selectedProduct.getBarcodeObject().updateById(controller);
										}
									}

								}
							}
						}

						// A changed price is written to the price list active now for this object
						// instead of to the product. A non-numeric price field throws
						// NumberFormatException, which rolls the transaction back.
						if (selectedProduct.getPrice() != Double.parseDouble(tfCena.getText())) {
							// For example, a product priced 100.0 with "120" in the field gets a
							// 120.0 entry, while "100" or "100.0" writes nothing.
							PriceListDetailes.insertProductPriceTrgovina(
									PriceList.getActive(LocalDateTime.now(), controller.getObject().getObjectID(),
											controller.getServerConnection()),
									selectedProduct.getProductID(), Double.parseDouble(tfCena.getText()),
									controller.getServerConnection());
						}
					} else {
						selectedProduct.insert(controller.getUser(), controller.getServerConnection());
					}
					// fillProductTable clears the table selection, which runs showProduct(null).
					// selectedProduct survives that and the excise controls are untouched, so
					// saveExcise below still gets this product and the excise entered for it.
					fillProductTable();
					controller.getServerConnection().commit();
					saveExcise(selectedProduct);

				} catch (SQLException e) {
					e.printStackTrace();
					controller.alert("Greška prilikom snimanja izmena",
							"Tezinski kod ili barkod vec postoji u bazi podataka i jedinstven je, molim Vas unestite drugi",
							rootPane.getScene().getWindow());
					try {
						controller.getServerConnection().rollback();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				} catch (RuntimeException e) {
					try {
						controller.getServerConnection().rollback();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					throw e;
				} finally {
					try {
						// Under JDBC, switching auto-commit back on also commits what saveExcise
						// wrote on this connection after the commit above.
						controller.getServerConnection().setAutoCommit(true);
					} catch (SQLException e) {

						e.printStackTrace();
					}
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
				Log.writeLog(controller.getUser(), e.getMessage(), controller.getSettings().getConnection());
				controller.alert("Obavestenje", "Odaberite artikal iz tabele", rootPane.getScene().getWindow());
			}
		} else {
			try {
				try {

					// Same steps as the branch above, on the local settings connection.
					controller.getSettings().getConnection().setAutoCommit(false);
					if (productTable.getSelectionModel().getSelectedItem().getProductID() != new Long(0)) {
						selectedProduct.update(controller.getUser(), cbMeasurable.isSelected(),
								cbDiscountAllowed.isSelected(), controller.getSettings().getConnection());
						if (selectedProduct.getBarcodeObject().getBarCodeID() <= 0
								&& selectedProduct.getBarcodeObject().getBarCode().equals("")) {
							if (!tfBarcodeOsnovni.getText().equals("")) {
								Barcode b = new Barcode();
								b.setBarCode(tfBarcodeOsnovni.getText());
								b.setProductID(selectedProduct.getProductID());
								b.insertNewBarCode(controller.getSettings().getConnection());

							}

						} else {
							if (selectedProduct.getBarcodeObject().getIsWeight()) {
								if (tfTezinskiKod.getText().length() <= 5) {
									if (!selectedProduct.getBarcodeObject().getBarCode().equals(tfTezinskiKod.getText())) {
										selectedProduct.getBarcodeObject().setBarCode(tfTezinskiKod.getText());
										selectedProduct.getBarcodeObject().updateById(controller);
									}
								} else {
									controller.alert("Greška prilikom snimanja izmena",
											"Tezinski kod ne moze imati vise 5 od karaktera, molim Vas ispravite",
											rootPane.getScene().getWindow());
								}
							} else {
								if (selectedProduct.getBarcodeObject().getBarCode() != null) {
									if (!selectedProduct.getBarcodeObject().getBarCode()
											.equals(tfBarcodeOsnovni.getText())) {
										if (tfBarcodeOsnovni.getText().equals("")) {
											selectedProduct.getBarcodeObject().delete(controller.getSettings().getConnection());
										} else {
											selectedProduct.getBarcodeObject().setBarCode(tfBarcodeOsnovni.getText());
											selectedProduct.getBarcodeObject().updateById(controller);
										}
									}

								}
							}
						}

						if (selectedProduct.getPrice() != Double.parseDouble(tfCena.getText())) {
							PriceListDetailes.insertProductPriceTrgovina(
									PriceList.getActive(LocalDateTime.now(), controller.getObject().getObjectID(),
											controller.getSettings().getConnection()),
									selectedProduct.getProductID(), Double.parseDouble(tfCena.getText()),
									controller.getSettings().getConnection());
						}
					} else {
						selectedProduct.insert(controller.getUser(), controller.getSettings().getConnection());
					}
					fillProductTable();
					controller.getSettings().getConnection().commit();
					saveExcise(selectedProduct);
				} catch (SQLException e) {
					e.printStackTrace();
					controller.alert("Greška prilikom snimanja izmena",
							"Tezinski kod ili barkod vec postoji u bazi podataka i jedinstven je, molim Vas unestite drugi",
							rootPane.getScene().getWindow());
					try {
						controller.getSettings().getConnection().rollback();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				} catch (RuntimeException e) {
					try {
						controller.getSettings().getConnection().rollback();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					throw e;
				} finally {
					try {
						controller.getSettings().getConnection().setAutoCommit(true);
					} catch (SQLException e) {

						e.printStackTrace();
					}
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
				Log.writeLog(controller.getUser(), e.getMessage(), controller.getSettings().getConnection());
				controller.alert("Obavestenje", "Odaberite artikal iz tabele", rootPane.getScene().getWindow());
			}
		}

	}

	/**
	 * Needs a product to have been shown, since oldValue is null before that. selectedProduct
	 * becomes a fresh copy of the snapshot and showProduct snapshots it again, so repeated cancels
	 * return to the same values. From then on, edits go into that copy rather than into the table
	 * row's object.
	 */
	@FXML
	private void cancelAction() {

		selectedProduct = oldValue.getCopy();

		showProduct(selectedProduct);
	}

	/**
	 * Saves the product fields on the local settings connection, without a transaction and
	 * whatever the synchronization flag. It then calls updateKitchenMonitor with the row's product
	 * and product-department IDs and reloads the table. With no product shown, the
	 * NullPointerException is ignored and nothing happens.
	 */
	@FXML
	private void sacuvajDodatnePodatke() {
		try {
			if (selectedProduct.getProductID() != new Long(0)) {
				try {
					selectedProduct.update(controller.getUser(), cbMeasurable.isSelected(),
							cbDiscountAllowed.isSelected(), controller.getSettings().getConnection());
					pd.updateKitchenMonitor(productTable.getSelectionModel().getSelectedItem().getProductID(),
							productTable.getSelectionModel().getSelectedItem().getProductDepartmentID(),
							controller.getSettings().getConnection());
					fillProductTable();
				} catch (SQLException e) {
					controller.alert("Greška prilikom snimanja izmena", e.getMessage(),
							rootPane.getScene().getWindow());
					e.printStackTrace();
				}
			}

		} catch (NullPointerException e) {

		}

	}

	@FXML
	private void newAction() {
		HashMap<String, Object> hm2 = new HashMap<>();
		hm2.put("controller", controller);
		// The add-product dialog receives the controller through this map; the table is reloaded
		// only when the dialog returns MODAL_RESULT_OK.
		int result = controller.showModalDialog("Dodavanje artikla", ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT, hm2,
				rootPane.getScene().getWindow());

		if (result == ScreensController.MODAL_RESULT_OK) {
			fillProductTable();
		}

	}

	/**
	 * Controls injected by FXMLLoader by fx:id. tfBarcode edits rows of the barcode table, while
	 * tfBarcodeOsnovni and tfTezinskiKod hold the product's main barcode, with only the one that
	 * matches its weight flag enabled.
	 */
	@FXML
	TextField tfCode, tfBarcode, tfTezinskiKod, tfPLUcode, tfBarcodeOsnovni, tfCena, tfNabavnaCena, tfName,
			tfShortName, tfNetAmount, tfWriteOff, tfJedinicaMere;
	@FXML
	ComboBox<Vat> cbVat;
	@FXML
	ComboBox<ProductCategory> cbCategory;
	@FXML
	ComboBox<ProductType> cbType;
	@FXML
	ComboBox<Unit> cbUnit;
	@FXML
	ComboBox<NetAmountType> cbNetAmountType;
	@FXML
	ComboBox<AditionalFieldDetails> cbAditionalFieldDetails;

	@FXML
	BorderPane rootPane;
	@FXML
	CheckBox cbActive, cbMeasurable, cbDiscountAllowed, cbIsWeight;
	@FXML
	TableView<Product> productTable;
	@FXML
	TableColumn<Product, String> codeCol, nameCol, colBarCode, jedinicaMereCol;
	@FXML
	TableColumn<Product, Double> cenaCol;
	@FXML
	ComboBox<String> cbFilterType;

	@FXML
	Tab tabGrupe;
	@FXML
	Tab tabBarkod;
	@FXML
	Tab tabPOSPriner;
	@FXML
	Tab tabDepartment;
	@FXML
	TextField tfFilter;
	/**
	 * The listener currently on tfFilter, kept so filter() can remove it before adding one for the
	 * next list.
	 */
	private ChangeListener<String> filterListener;

	@FXML
	TableColumn<Barcode, Long> colId;
	@FXML
	TableColumn<Barcode, String> colBarcode;
	@FXML
	TableView<Barcode> tableBarcode;
	@FXML
	TableView<ProductGroup> tableGroup;
	@FXML
	TableView<Department> tableDepartment;
	@FXML
	TableColumn<Department, String> colDepartmentName;

	/**
	 * Read by getProductDepartment.
	 */
	ArrayList<ProductDepartment> productDepartments = null;
	ArrayList<Product> aditionalProducts = null;
	@FXML
	AnchorPane apGrupe;

	@FXML
	AnchorPane apNormativ;

	@FXML
	HBox hbGrupeNormativ;

	@FXML
	private TableView<AditionalField> tableAditionalFields;
	@FXML
	private TableColumn<AditionalField, Long> tcAditionalFieldID;
	@FXML
	private TableColumn<AditionalField, String> tcNameAditionalField;
	@FXML
	private TableColumn<AditionalField, ComboBox<AditionalFieldDetails>> tcDetailsAditionalField;
	@FXML
	private Label labelInfoAditionalField;
	@FXML
	Label lblExciseValue, lblExciseValueByJM;
	@FXML
	ComboBox<Excise> cbExcise;

	/**
	 * The group dialog gets the local connection, the selected product and a copy of the current
	 * group rows, and reports its choice under "group" in the same map. On OK the product is
	 * linked to that group on the local connection and the group table is reloaded; an
	 * SQLException is only printed.
	 */
	@FXML
	private void groupNew() {
		if (productTable.getSelectionModel().getSelectedItem() != null) {
			HashMap<String, Object> hm;
			try {
				hm = new HashMap<>();
				hm.put("connection", controller.getSettings().getConnection());
				hm.put("product", productTable.getSelectionModel().getSelectedItem());
				hm.put("groups", new ArrayList<ProductGroup>(tableGroup.getItems()));
				int result = controller.showModalDialog("Izbor grupe", ScreensController.DIALOG_SELECT_GROUP_BACKOFFICE,
						hm, rootPane.getScene().getWindow());

				if (result == ScreensController.MODAL_RESULT_OK) {
					long productID = productTable.getSelectionModel().getSelectedItem().getProductID();
					ProductGroupDetaile.insert(((ProductGroup) hm.get("group")).getProductGroupID(), productID,
							controller.getSettings().getConnection());
					loadGroup();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			controller.alert("Obaveštenje", "Izaberite proizvod. ", rootPane.getScene().getWindow());
		}
	}

	/**
	 * The dialog receives the department table's own item list, not a copy. On OK, a link with
	 * sort 0, active and not favourite is inserted for the chosen department, and the table is
	 * reloaded even when the insert failed.
	 */
	@FXML
	private void departmentNew() {
		if (productTable.getSelectionModel().getSelectedItem() != null) {
			HashMap<String, Object> hm = new HashMap<>();
			hm.put("controller", controller);
			hm.put("product", productTable.getSelectionModel().getSelectedItem());
			hm.put("departments", tableDepartment.getItems());
			int result = controller.showModalDialog("Izbor odeljenja",
					ScreensController.DIALOG_SELECT_DEPARTMENT_BACKOFFICE, hm, rootPane.getScene().getWindow());
			if (result == ScreensController.MODAL_RESULT_OK) {
				try {
					ProductDepartment pd = new ProductDepartment();
					pd.setProductID(productTable.getSelectionModel().getSelectedItem().getProductID());
					pd.setSort(0);
					pd.setActive(true);
					pd.setFavorite(false);
					pd.setDepartmentID(((Department) hm.get("department")).getDepartmentID());
					pd.insert(controller.getSettings().getConnection());

				} catch (SQLException e) {
					e.printStackTrace();
				}
				loadDepartment(productTable.getSelectionModel().getSelectedItem());
			}
		} else {
			controller.alert("Obaveštenje", "Izaberite proizvod. ", rootPane.getScene().getWindow());
		}

	}

	/**
	 * Deletes the link between the selected product and the selected department row by both IDs on
	 * the local connection, then reloads the department table.
	 */
	@FXML
	private void departmentDelete() {
		if (productTable.getSelectionModel().getSelectedItem() != null) {
			ProductDepartment productDepartment = new ProductDepartment();
			try {
				productDepartment.setProductID(productTable.getSelectionModel().getSelectedItem().getProductID());
				productDepartment
						.setDepartmentID(tableDepartment.getSelectionModel().getSelectedItem().getDepartmentID());
				productDepartment.deleteByDepartmentID(controller.getSettings().getConnection());
				loadDepartment(productTable.getSelectionModel().getSelectedItem());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			controller.alert("Obaveštenje", "Izaberite proizvod. ", rootPane.getScene().getWindow());
		}

	}

	/**
	 * Removes the selected group link on the server connection when synchronization is on, and
	 * locally otherwise; groupNew and loadGroup use the local connection in both cases. With no
	 * group row selected, the NullPointerException becomes an alert.
	 */
	@FXML
	private void groupDelete() {
		try {
			if (controller.getSettings().isSinhorinizacija()) {
				ProductGroupDetaile.delete(tableGroup.getSelectionModel().getSelectedItem().getProductGroupDetailsID(),
						controller.getServerConnection());
			} else {
				ProductGroupDetaile.delete(tableGroup.getSelectionModel().getSelectedItem().getProductGroupDetailsID(),
						controller.getSettings().getConnection());
			}
			loadGroup();
		} catch (NullPointerException e) {
			controller.alert("Obaveštenje", "Izaberite grupu za brisanje. ", rootPane.getScene().getWindow());
			e.printStackTrace();
		}
	}

	/**
	 * Scales each channel from the 0 to 1 range by 255, truncates it and prints it as two
	 * upper-case hex digits. Red 1.0, green 0.5 and blue 0.0 give 255, 127 and 0, which is
	 * "#FF7F00"; opacity is left out.
	 */
	public String toRGBCode(Color color) {
		return String.format("#%02X%02X%02X", (int) (color.getRed() * 255), (int) (color.getGreen() * 255),
				(int) (color.getBlue() * 255));
	}

	/**
	 * Scans every entry and keeps the last one with a matching product ID, so with duplicates the
	 * later entry wins; returns null when none match.
	 */
	public ProductDepartment getProductDepartment(long productID) {
		ProductDepartment pDepartment = null;
		for (ProductDepartment productDepartment : productDepartments) {
			if (productDepartment.getProduct().getProductID() == productID) {
				pDepartment = productDepartment;
			}
		}
		return pDepartment;
	}

	private void loadBarcode(Product product) {

		try {

			// Barcodes come from the local connection; a NullPointerException during the load
			// leaves the table showing the previous list.
			barcodeList = Barcode.getBarCodes(product, controller.getSettings().getConnection());
			tableBarcode.setItems(barcodeList);
		} catch (NullPointerException e) {

		}
	}

	private void loadGroup() {

		try {

			// Uses the table's selected row, not selectedProduct; with no row selected, the catch
			// leaves the previous product's groups shown.
			tableGroup.setItems(ProductGroup.getListByProductID(
					productTable.getSelectionModel().getSelectedItem().getProductID(), controller.getSettings().getConnection()));
		} catch (NullPointerException e) {

		}
	}

	private void loadDepartment(Product product) {
		// Cleared first so a null product leaves the table empty; each link adds its Department
		// object.
		tableDepartment.getItems().clear();
		if (product != null) {
			ObservableList<ProductDepartment> list = ProductDepartment.getListByProductId(product,
					controller.getSettings().getConnection());
			for (ProductDepartment productDepartment : list) {
				tableDepartment.getItems().add(productDepartment.getDepartment());
			}
		}

	}

	private void showBarcode() {
		try {
			// A change of text runs the tfBarcode listener first, which ticks the checkbox for
			// five characters, and the stored flag then overrides it. A stored "12345" without the
			// flag therefore ends up enabled but unticked.
			tfBarcode.setText(selectedBarcode.getBarCode());
			cbIsWeight.setSelected(selectedBarcode.getIsWeight());
		} catch (NullPointerException e) {
			tfBarcode.setText("");
		}
	}

	@FXML
	private void barcodeSave() {
		if (selectedBarcode != null) {
			try {
				selectedBarcode.setBarCode(tfBarcode.getText());
				// The weight flag survives only for a code of exactly five characters after
				// trimming with the box ticked. " 12345 " keeps it, "1234" clears it, and the
				// stored text stays untrimmed.
				if (selectedBarcode.getBarCode().trim().length() == 5 && cbIsWeight.isSelected()) {
					selectedBarcode.setIsWeight(cbIsWeight.isSelected());
				} else {
					selectedBarcode.setIsWeight(false);
				}
				selectedBarcode.update(controller);
				loadBarcode(selectedProduct);

			} catch (SQLException e) {
				controller.alert("Obaveštenje", "Neuspešna izmena: " + e.getMessage(),
						rootPane.getScene().getWindow());
			}
		}
		// Cleared whether or not a barcode was saved.
		selectedBarcode = null;

	}

	@FXML
	private void barcodeNew() {
		// A new barcode needs a shown product, non-empty text and no selected barcode row, so
		// editing an existing row is not taken for adding a new one.
		if (selectedProduct != null) {
			if (tfBarcode.getText() == null || tfBarcode.getText().equals("")) {
				controller.alert("Obaveštenje", "Morate popuniti text polje", rootPane.getScene().getWindow());
			} else {

				if (selectedBarcode != null) {
					controller.alert("Obaveštenje", "Morate odselektovati barkod", rootPane.getScene().getWindow());
				} else {
					try {
						Barcode bc = new Barcode();
						bc.setBarCode(tfBarcode.getText());
						bc.setProductID(selectedProduct.getProductID());
						// The flag is taken from the checkbox as it is; the tfBarcode listener
						// enables and ticks it only for five-character text.
						bc.setIsWeight(cbIsWeight.isSelected());
						bc.insertNewBarCode(controller.getSettings().getConnection());
						loadBarcode(selectedProduct);
					} catch (SQLException e) {
						controller.alert("Obaveštenje", "Neuspešna dodavanje: " + e.getMessage(),
								rootPane.getScene().getWindow());
					}
				}
			}
		} else {
			controller.alert("Obaveštenje", "Selektujte proizvod", rootPane.getScene().getWindow());
		}
		selectedBarcode = null;

	}

	@FXML
	private void barcodeDelete() {
		if (selectedBarcode != null) {
			try {
				// The table is reloaded even when the delete failed.
				selectedBarcode.delete(controller.getSettings().getConnection());
			} catch (SQLException e) {
				controller.alert("Obaveštenje", "Neuspešno brisanje: " + e.getMessage(),
						rootPane.getScene().getWindow());
			}
			loadBarcode(selectedProduct);
		}

	}

	/**
	 * Resets the three column factories and reloads the field rows from the local connection. For
	 * each row, the cell value factory builds a new ComboBox holding a placeholder with ID -1 and
	 * an empty name, then that field's details, with the detail linked to selectedProduct
	 * preselected. The selection listener is attached only after preselection, so showing a
	 * product writes nothing, while a user's choice is saved at once.
	 */
	private void loadAditionalFields() {
		tableAditionalFields.getItems().clear();
		tcAditionalFieldID.setCellValueFactory(new PropertyValueFactory<AditionalField, Long>("AditionalFieldID"));
		tcNameAditionalField.setCellValueFactory(new PropertyValueFactory<AditionalField, String>("Name"));
		tcDetailsAditionalField
				.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<AditionalField, ComboBox<AditionalFieldDetails>>, ObservableValue<ComboBox<AditionalFieldDetails>>>() {
					@Override
					public ObservableValue<ComboBox<AditionalFieldDetails>> call(
							TableColumn.CellDataFeatures<AditionalField, ComboBox<AditionalFieldDetails>> param) {

						combo = new ComboBox<AditionalFieldDetails>();
						AditionalFieldDetails adi = new AditionalFieldDetails();
						adi.setAditionalFieldDetailsID(-1);
						adi.setName("");
						combo.getItems().add(adi);
						// Details follow the synchronization flag, while the field rows themselves
						// come from the local connection.
						if (controller.getSettings().isSinhorinizacija()) {
							combo.getItems().addAll(
									AditionalFieldDetails.getListByAditionalFieldID(param.getValue().getAditionalFieldID(),
											controller.getServerConnection()));
						} else {
							combo.getItems().addAll(
									AditionalFieldDetails.getListByAditionalFieldID(param.getValue().getAditionalFieldID(),
											controller.getSettings().getConnection()));
						}
						// When several links match items of this combo, the last match stays
						// selected.
						for (AditionalFieldDetailsProduct afp : selectedProduct.getListAditionalFieldDetailsProduct()) {
							for (AditionalFieldDetails adf : combo.getItems()) {
								if (afp.getAditionalFieldDetailsID() == adf.getAditionalFieldDetailsID()) {
									combo.getSelectionModel().select(adf);
								}
							}
						}
						combo.getStyleClass().clear();
						combo.setStyle(
								"-fx-border-color: #7CB72A; -fx-border-width: 1px; -fx-border-style: solid;-fx-border-radius: 3px;-fx-text-fill: black;-fx-font-size: 14px;");
						combo.setPrefWidth(tcDetailsAditionalField.getPrefWidth() - 10);
						combo.getSelectionModel().selectedItemProperty()
								.addListener(new ChangeListener<AditionalFieldDetails>() {

									@Override
									public void changed(ObservableValue<? extends AditionalFieldDetails> observable,
											AditionalFieldDetails oldValue, AditionalFieldDetails newValue) {
										if (productTable.getSelectionModel().getSelectedItem() != null) {
											// oldValue is null only when no detail was
											// preselected, because the preselection above ran
											// before this listener was attached.
											if (oldValue == null) {
												if (controller.getSettings().isSinhorinizacija()) {
													// In this branch the links are read from the local
													// connection but written to the server connection.
													ObservableList list = AditionalFieldDetailsProduct.getListByProductID(
															productTable.getSelectionModel().getSelectedItem().getProductID(),
															controller.getSettings().getConnection());
													// When the product already has links, the first one
													// belonging to a different field is reused: its
													// product, field and detail are overwritten and
													// inserted, and the loop stops. If all its links
													// belong to this field, nothing is inserted.
													if (!list.isEmpty()) {

														for (AditionalFieldDetailsProduct afp : (ObservableList<AditionalFieldDetailsProduct>) list) {
															if (afp.getAditionalFieldID() != param.getValue()
																	.getAditionalFieldID()) {
																afp.setProductID(productTable.getSelectionModel()
																		.getSelectedItem().getProductID());
																afp.setAditionalFieldID(
																		param.getValue().getAditionalFieldID());
																afp.setAditionalFieldDetailsID(
																		newValue.getAditionalFieldDetailsID());
																afp.insert(controller.getServerConnection());
																break;
															}
														}
													} else {
														// With no links at all, a new one for this field and
														// detail is inserted and updateProductBySysDTEdit is
														// called on the row's product.
														AditionalFieldDetailsProduct afp = new AditionalFieldDetailsProduct();
														afp.setProductID(productTable.getSelectionModel()
																.getSelectedItem().getProductID());
														afp.setAditionalFieldID(
																param.getValue().getAditionalFieldID());
														afp.setAditionalFieldDetailsID(
																newValue.getAditionalFieldDetailsID());
														afp.insert(controller.getServerConnection());
														if (controller.getSettings().isSinhorinizacija()) {
															productTable.getSelectionModel().getSelectedItem()
																	.updateProductBySysDTEdit(
																			controller.getServerConnection());
														} else {
															productTable.getSelectionModel().getSelectedItem()
																	.updateProductBySysDTEdit(
																			controller.getSettings().getConnection());
														}

													}
												} else {

													ObservableList list = AditionalFieldDetailsProduct.getListByProductID(
															productTable.getSelectionModel().getSelectedItem().getProductID(),
															controller.getSettings().getConnection());
													if (!list.isEmpty()) {

														for (AditionalFieldDetailsProduct afp : (ObservableList<AditionalFieldDetailsProduct>) list) {
															if (afp.getAditionalFieldID() != param.getValue()
																	.getAditionalFieldID()) {
																afp.setProductID(productTable.getSelectionModel()
																		.getSelectedItem().getProductID());
																afp.setAditionalFieldID(
																		param.getValue().getAditionalFieldID());
																afp.setAditionalFieldDetailsID(
																		newValue.getAditionalFieldDetailsID());
																afp.insert(controller.getSettings().getConnection());
																if (controller.getSettings().isSinhorinizacija()) {
																	productTable.getSelectionModel().getSelectedItem()
																			.updateProductBySysDTEdit(
																					controller.getServerConnection());
																} else {
																	productTable.getSelectionModel().getSelectedItem()
																			.updateProductBySysDTEdit(controller
																					.getSettings().getConnection());
																}
																break;
															}
														}
													} else {
														AditionalFieldDetailsProduct afp = new AditionalFieldDetailsProduct();
														afp.setProductID(productTable.getSelectionModel()
																.getSelectedItem().getProductID());
														afp.setAditionalFieldID(
																param.getValue().getAditionalFieldID());
														afp.setAditionalFieldDetailsID(
																newValue.getAditionalFieldDetailsID());
														afp.insert(controller.getSettings().getConnection());
														if (controller.getSettings().isSinhorinizacija()) {
															productTable.getSelectionModel().getSelectedItem()
																	.updateProductBySysDTEdit(
																			controller.getServerConnection());
														} else {
															productTable.getSelectionModel().getSelectedItem()
																	.updateProductBySysDTEdit(
																			controller.getSettings().getConnection());
														}

													}
												}
											} else {
												// With a previous choice, each of the product's
												// links for this row's field is handled. Picking the
												// empty placeholder deletes the link that holds the
												// old detail, and any other pick rewrites the link
												// to the new detail. For example, a link to detail 7
												// becomes 9 when 9 is picked, and is deleted when
												// the empty entry is picked.
												for (AditionalFieldDetailsProduct afp : AditionalFieldDetailsProduct
														.getListByProductID(productTable.getSelectionModel()
																.getSelectedItem().getProductID(),
																controller.getSettings().isSinhorinizacija()
																		? controller.getServerConnection()
																		: controller.getSettings().getConnection())) {
													if (afp.getAditionalFieldID() == param.getValue()
															.getAditionalFieldID()) {
														if (oldValue != null) {
															if (newValue.getAditionalFieldDetailsID() == -1) {
																if (oldValue.getAditionalFieldDetailsID() == afp
																		.getAditionalFieldDetailsID()) {
																	afp.setAditionalFieldDetailsID(
																			oldValue.getAditionalFieldDetailsID());
																	afp.setProductID(productTable.getSelectionModel()
																			.getSelectedItem().getProductID());
																	afp.deleteByComboBox(
																			controller.getSettings().isSinhorinizacija()
																					? controller.getServerConnection()
																					: controller.getSettings().getConnection());
																}

															} else {
																afp.setAditionalFieldDetailsID(
																		newValue.getAditionalFieldDetailsID());
																afp.setAditionalFieldDetailsProductID(
																		afp.getAditionalFieldDetailsProductID());
																afp.update(controller.getSettings().isSinhorinizacija()
																		? controller.getServerConnection()
																		: controller.getSettings().getConnection());
															}

														}
													}
												}
											}
											// Shown after every handled change while a row is
											// selected, including changes that wrote nothing.
											Settings.startInfoAnimation("Sačuvana izmena", labelInfoAditionalField, 3, 14);
										}
									}
								});

						// The default cell shows a Node value as its graphic, so the ComboBox
						// itself appears in the cell.
						return new SimpleObjectProperty<ComboBox<AditionalFieldDetails>>(
								combo);

					}
				});

		try {
			// A NullPointerException during the load leaves the table empty, since it was cleared
			// above.
			tableAditionalFields.setItems(AditionalField.getList(controller.getSettings().getConnection()));

		} catch (NullPointerException e) {
		}
	}

	/**
	 * The -1 placeholder is added first and selected, so index 0 is the placeholder, which
	 * clearExciseField relies on; excises keeps the loaded rows without it.
	 */
	private void fillExciseComboBox() {
		cbExcise.getItems().clear();
		excises = Excise.getList(controller, "");
		Excise excise = new Excise();
		excise.setExciseId(-1);
		excise.setName("Bez akcize");
		cbExcise.getItems().add(excise);
		for (Excise exc : excises) {
			cbExcise.getItems().add(exc);
		}
		cbExcise.getSelectionModel().select(excise);
	}

	/**
	 * Clears the excise controls, then selects the excise linked to selectedProduct and shows its
	 * value, the stored quantity and their product: a value of 12.5 and a quantity of 2 give 25.0.
	 * No link, or an excise that is not among the combo items, leaves the placeholder selected and
	 * the fields empty.
	 */
	private void loadExciseField() {
		clearExciseField();
		if (selectedProduct != null) {
			ExciseProduct exciseProduct;
			if (controller.getSettings().isSinhorinizacija()) {
				exciseProduct = ExciseProduct.getByProductId(controller.getServerConnection(),
						selectedProduct.getProductID());
			} else {
				exciseProduct = ExciseProduct.getByProductId(controller.getSettings().getConnection(),
						selectedProduct.getProductID());
			}

			// The link's excise is matched by ID against the combo items; setting tfJedinicaMere
			// already triggers the same calculation through its listener.
			if (exciseProduct != null && !excises.isEmpty()) {
				for (Excise excise : cbExcise.getItems()) {
					if (exciseProduct.getExciseId() == excise.getExciseId()) {
						cbExcise.getSelectionModel().select(excise);
						lblExciseValue.setText(String.valueOf(excise.getValue()));
						tfJedinicaMere.setText(String.valueOf(exciseProduct.getValue()));
						lblExciseValueByJM.setText(
								String.valueOf(Settings.round(excise.getValue() * exciseProduct.getValue() / 1.0, 2)));
					}
				}
			}
		} else {
			// With no product, the combo is rebuilt from the database.
			fillExciseComboBox();
		}

	}

	private void clearExciseField() {
		// Index 0 is the "Bez akcize" placeholder added by fillExciseComboBox.
		cbExcise.getSelectionModel().select(0);
		lblExciseValue.setText("");
		tfJedinicaMere.setText("");
		lblExciseValueByJM.setText("");

	}

	/**
	 * With "Bez akcize" selected it deletes the product's excise row, if there is one. Otherwise
	 * it updates or inserts the row. An empty quantity shows an alert and saves no excise.
	 */
	private void saveExcise(Product product) {
		// Returns before anything is saved or cleared, so the chosen excise and the empty quantity
		// stay on screen; by then commitArtikal has already committed the product.
		if (cbExcise.getSelectionModel().getSelectedItem() != null
				&& cbExcise.getSelectionModel().getSelectedItem().getExciseId() != -1
				&& tfJedinicaMere.getText().trim().isEmpty()) {
			controller.alert("Akciza", "Unesite kolicinu za akcizu", rootPane.getScene().getWindow());
			return;
		}
		// The two branches differ only in the connection they use.
		if (controller.getSettings().isSinhorinizacija()) {
			if (cbExcise.getSelectionModel().getSelectedItem() != null) {
				if (product != null) {
					ExciseProduct exciseProduct = ExciseProduct.getByProductId(controller.getServerConnection(),
							product.getProductID());
					if (exciseProduct != null) {
						// The selected combo entry decides between deleting and updating.
						if (cbExcise.getSelectionModel().getSelectedItem().getExciseId() == -1) {
							exciseProduct.delete(controller.getServerConnection());
						} else {
							exciseProduct.setExciseId(cbExcise.getSelectionModel().getSelectedItem().getExciseId());
							// A quantity that is not a number throws NumberFormatException here,
							// which commitArtikal's RuntimeException catch rolls back and
							// rethrows.
							exciseProduct.setValue(Double.parseDouble(tfJedinicaMere.getText().trim()));
							exciseProduct.update(controller.getServerConnection());
						}
					} else if (cbExcise.getSelectionModel().getSelectedItem().getExciseId() != -1) {
						exciseProduct = new ExciseProduct();
						// The new link's excise ID is read from selectedExcise, which cbExcise's
						// action handler sets, not from the combo selection used in the checks
						// above.
						exciseProduct.setExciseId(selectedExcise.getExciseId());
						exciseProduct.setValue(Double.parseDouble(tfJedinicaMere.getText().trim()));
						exciseProduct.setProductId(product.getProductID());
						exciseProduct.insert(controller.getServerConnection());
					}
				}
				// Reset only when the combo had a selection; this also clears the on-screen excise
				// fields after saving.
				selectedExcise = null;
				clearExciseField();
			}
		} else {
			if (cbExcise.getSelectionModel().getSelectedItem() != null) {
				if (product != null) {
					ExciseProduct exciseProduct = ExciseProduct.getByProductId(controller.getSettings().getConnection(),
							product.getProductID());
					if (exciseProduct != null) {
						if (cbExcise.getSelectionModel().getSelectedItem().getExciseId() == -1) {
							exciseProduct.delete(controller.getSettings().getConnection());
						} else {
							exciseProduct.setExciseId(cbExcise.getSelectionModel().getSelectedItem().getExciseId());
							exciseProduct.setValue(Double.parseDouble(tfJedinicaMere.getText().trim()));
							exciseProduct.update(controller.getSettings().getConnection());
						}
					} else if (cbExcise.getSelectionModel().getSelectedItem().getExciseId() != -1) {
						exciseProduct = new ExciseProduct();
						exciseProduct.setExciseId(selectedExcise.getExciseId());
						exciseProduct.setValue(Double.parseDouble(tfJedinicaMere.getText().trim()));
						exciseProduct.setProductId(product.getProductID());
						exciseProduct.insert(controller.getSettings().getConnection());
					}
				}
				selectedExcise = null;
				clearExciseField();
			}
		}
	}

	/**
	 * Both handlers only reload the table with the current filter state.
	 */
	@FXML
	private void cbTipArtiklaChange() {
		fillProductTable();
	}

	@FXML
	private void cbGrupaArtiklaChange() {
		fillProductTable();
	}

	/**
	 * Stores the row's barcode record on its Product, where showProduct and commitArtikal read it
	 * through getBarcodeObject; with no row selected nothing happens.
	 */
	private void loadBarcodeObject() {
		if (controller.getSettings().isSinhorinizacija()) {
			try {
				productTable.getSelectionModel().getSelectedItem()
						.setBarcodeObject(productTable.getSelectionModel().getSelectedItem()
								.getBarcodeByProductID(controller.getServerConnection()));

			} catch (NullPointerException e) {

			}
		} else {
			try {

				productTable.getSelectionModel().getSelectedItem()
						.setBarcodeObject(productTable.getSelectionModel().getSelectedItem()
								.getBarcodeByProductID(controller.getSettings().getConnection()));

			} catch (NullPointerException e) {

			}
		}
	}

	/**
	 * Stores the product's additional-field detail links on the row's Product; the
	 * additional-field combos read them through selectedProduct to preselect a detail.
	 */
	private void loadAditionalFieldDetails() {

		if (controller.getSettings().isSinhorinizacija()) {
			try {
				productTable.getSelectionModel().getSelectedItem()
						.setListAditionalFieldDetailsProduct(AditionalFieldDetailsProduct.getListByProductID(
								productTable.getSelectionModel().getSelectedItem().getProductID(),
								controller.getServerConnection()));
			} catch (NullPointerException e) {

			}
		} else {

			try {
				productTable.getSelectionModel().getSelectedItem()
						.setListAditionalFieldDetailsProduct(AditionalFieldDetailsProduct.getListByProductID(
								productTable.getSelectionModel().getSelectedItem().getProductID(),
								controller.getSettings().getConnection()));
			} catch (NullPointerException e) {

			}
		}

	}

	/**
	 * Both calls go to the row's Product, for the department of the controller's object. Their
	 * return values are not used here, and showProduct afterwards reads getPrice and
	 * getNabavnaCena. A null anywhere in the chain, including no selected row, is ignored.
	 */
	private void loadCurrentPriceAndNabavnaCena() {
		if (controller.getSettings().isSinhorinizacija()) {
			try {

				productTable.getSelectionModel().getSelectedItem()
						.getCurrentPrice(controller.getObject()
								.getDepartment(controller.getObject().getObjectID(), controller.getServerConnection())
								.getDepartmentID(), controller.getServerConnection());
				productTable.getSelectionModel().getSelectedItem().getNabavnaCena(controller.getServerConnection());

			} catch (NullPointerException e) {

			}
		} else {
			try {

				productTable.getSelectionModel().getSelectedItem()
						.getCurrentPrice(
								controller.getObject().getDepartment(controller.getObject().getObjectID(),
										controller.getSettings().getConnection()).getDepartmentID(),
								controller.getSettings().getConnection());
				productTable.getSelectionModel().getSelectedItem().getNabavnaCena(controller.getSettings().getConnection());

			} catch (NullPointerException e) {

			}
		}
	}

	@FXML
	private void filterAction() {
		// The filter dialog writes its choices into this map; they replace the filter state and
		// reload the table only on OK. active is unboxed, so the dialog must leave a Boolean under
		// that key.
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		int res = controller.showModalDialog("Filtriraj", ScreensController.DIALOG_FILTER_PRODUCT, hm,
				rootPane.getScene().getWindow());

		if (res == ScreensController.MODAL_RESULT_OK) {
			departmentIDS = (String) hm.get("departmentIDS");
			pointOfSaleIDS = (String) hm.get("pointOfSaleIDS");
			productTypeIDS = (String) hm.get("productTypeIDS");
			productCategoryIDS = (String) hm.get("productCategoryIDS");
			aditionalFiledIDS = (String) hm.get("aditionalFiledIDS");
			aditionalFiledDetailsIDS = (String) hm.get("aditionalFiledDetailsIDS");
			vatIDS = (String) hm.get("vatIDS");

			active = (Boolean) hm.get("active");
			popustDozvoljen = (String) hm.get("popustDozvoljen");
			merljiv = (String) hm.get("merljiv");
			tezinski = (String) hm.get("tezinski");

			fillProductTable();
		}
	}

	private void fillProductTable() {
		// Clearing the selection runs the selection listener with no row, which blanks the editor.
		productTable.getSelectionModel().clearSelection();
		// Each non-empty ID string loses its last character, so "3,7," becomes "3,7"; an empty one
		// sends "-1".
		productList = Product.getNewFilteredList(
				departmentIDS.equals("") ? "-1" : departmentIDS.substring(0, departmentIDS.length() - 1),
				pointOfSaleIDS.equals("") ? "-1" : pointOfSaleIDS.substring(0, pointOfSaleIDS.length() - 1),
				productTypeIDS.equals("") ? "-1" : productTypeIDS.substring(0, productTypeIDS.length() - 1),
				productCategoryIDS.equals("") ? "-1" : productCategoryIDS.substring(0, productCategoryIDS.length() - 1),
				aditionalFiledIDS.equals("") ? "-1" : aditionalFiledIDS.substring(0, aditionalFiledIDS.length() - 1),
				aditionalFiledDetailsIDS.equals("") ? "-1"
						: aditionalFiledDetailsIDS.substring(0, aditionalFiledDetailsIDS.length() - 1),
				vatIDS.equals("") ? "-1" : vatIDS.substring(0, vatIDS.length() - 1), active, popustDozvoljen, merljiv,
				tezinski, controller);
		// filter() wraps whatever the table holds, so this setItems must come first.
		productTable.setItems(productList);
		filter();
	}

	private void filter() {
		// The new list starts with every row visible; its predicate is set on the next change of
		// tfFilter.
		FilteredList<Product> filteredData = new FilteredList<>(productTable.getItems(), p -> true);
		// On every table refresh the previous tfFilter listener is removed and replaced by one
		// that drives the new FilteredList.
		if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
		// The predicate reads the filter type on each keystroke and compares case-insensitively.
		// FILTER_ALL matches a substring of name, barcode or code, FILTER_NAZIV a substring of the
		// name, and FILTER_BARCODE and FILTER_CODE a prefix. Typing "ab" keeps code "AB12" under
		// FILTER_CODE but not "XAB1", which FILTER_ALL would keep.
		filterListener = (observable, oldValue, newValue) -> {
			filteredData.setPredicate(product -> {
				if (newValue == null || newValue.isEmpty())
					return true;

				String lowerCaseFilter = newValue.toLowerCase();
				if (cbFilterType.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_ALL)) {

					if (product.getName() != null && product.getName().toLowerCase().contains(lowerCaseFilter)) {
						return true;
					} else if (product.getBarcode() != null
							&& product.getBarcode().toLowerCase().contains(lowerCaseFilter)) {
						return true;
					} else if (product.getCode() != null && product.getCode().toLowerCase().contains(lowerCaseFilter)) {
						return true;
					}
				} else if (cbFilterType.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_NAZIV)) {
					if (product.getName() != null && product.getName().toLowerCase().contains(lowerCaseFilter)) {
						return true;
					}
				} else if (cbFilterType.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_BARCODE)) {
					if (product.getBarcode() != null
							&& product.getBarcode().toLowerCase().startsWith(lowerCaseFilter)) {
						return true;
					}
				} else if (cbFilterType.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_CODE)) {
					if (product.getCode() != null && product.getCode().toLowerCase().startsWith(lowerCaseFilter)) {
						return true;
					}
				}

				return false;
			});
		};
		tfFilter.textProperty().addListener(filterListener);

		SortedList<Product> sortedData = new SortedList<>(filteredData);

		// Binding to the table's comparator keeps header-click sorting working on the filtered
		// view. After setItems the table shows this view, while productList still holds the
		// unfiltered list.
		sortedData.comparatorProperty().bind(productTable.comparatorProperty());
		productTable.setItems(sortedData);
	}

}
