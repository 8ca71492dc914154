package rs.dorvenor.trgovina.controller;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.AditionalFieldDetailsProduct;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.fical.FiscalPrinter;
import rs.dorvenor.trgovina.comunicators.SerialPortComunicator;
import rs.dorvenor.trgovina.sap.KWSSAPCommunicator;

public class TrgovinaController implements ControlledScreen {

	private ScreensController controller;

	private static boolean isSAPUpdateOngoing = true;

	private KWSSAPCommunicator communicator = new KWSSAPCommunicator();

	private final static Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

	@FXML
	private TableView<Product> tableProducts;

	private boolean tableDoubleClick;

	private HashMap<Long, ObservableList<Long>> hashMap;

	private String productCategoryIDS = "-1"; // prazna lista
	private String vatIDS = "-1"; // prazna lista
	private String popustDozvoljen = "-1"; // ne filtrira se nista
	private String merljiv = "-1";
	private String tezinski = "-1";

	private ObservableList<Product> currentTableList = FXCollections.observableArrayList();

	@FXML
	private BorderPane rootPane;

	@FXML
	private Label labelGuest;

	@FXML
	private TextField tfFilter;

	@FXML
	private GridPane gridPane;

	@FXML
	private Button btnPretraga;

	private double discountDisplay = 0;

	/**
	 * Sums price × discount percent / 100 × quantity over all items, e.g. 200 at 10% × 3 gives 60;
	 * the result is also kept in discountDisplay.
	 */
	private double getDiscountInRSD(ArrayList<RoundItem> ri) {
		discountDisplay = 0;
		for (int i = 0; i < ri.size(); i++) {
			double pPrice = ri.get(i).getProductDepartment().getProduct().getPrice();
			double pDiscount = ri.get(i).getProductDepartment().getProduct().getDiscount()/100.0;
			double pQuantity = (double) ri.get(i).getQuantity();
			discountDisplay = discountDisplay + (pPrice * pDiscount * pQuantity);
		}
		return (discountDisplay);
	}

	@FXML
	private void quickGroupNazad() {
	}

	@FXML
	private void detaljnaPretragaAction() {

		HashMap<String, Object> hm = new HashMap<String, Object>();

		hm.put("controller", controller);

		int res = controller.showModalDialog("Filtriraj", ScreensController.DIALOG_FILTER_PRODUCT_NEW, hm,
				rootPane.getScene().getWindow());

		// Filter settings are replaced only on OK; a cancelled dialog leaves the previous filter
		// in place.
		if (res == ScreensController.MODAL_RESULT_OK) {
			productCategoryIDS = (String) hm.get("productCategoryIDS");
			vatIDS = (String) hm.get("vatIDS");
			popustDozvoljen = (String) hm.get("popustDozvoljen");
			merljiv = (String) hm.get("merljiv");
			tezinski = (String) hm.get("tezinski");
			this.hashMap = (HashMap) hm.get("hashMap");
			fillProductTable();
		}

	}

	private void fillProductTable() {

		tableProducts.getSelectionModel().clearSelection();

		currentTableList = Product.getFilteredDetailsListNew(
				productCategoryIDS.equals("") ? "-1" : productCategoryIDS.substring(0, productCategoryIDS.length() - 1),
				vatIDS.equals("") ? "-1" : vatIDS.substring(0, vatIDS.length() - 1), popustDozvoljen, merljiv, tezinski,
				this.hashMap, controller);

		populateTable();

		tableProducts.setItems(currentTableList);

		tfFilter.requestFocus();
	}

	private void populateLableGuest() {
		try {
			// Guests without a loyalty record show only name and discount; a missing bill or
			// person is caught below and clears the label.
			if (((Bill) controller.getBillList().get(controller.getActiveBill())).getPerson()
					.getLoyality() == null)
				labelGuest.setText(" Kupac: "
						+ ((Bill) controller.getBillList().get(controller.getActiveBill())).getPerson()
								.getName()
						+ "\n Popust: "
						+ Settings.getNumberFormat(2, true)
								.format(((Bill) controller.getBillList().get(controller.getActiveBill()))
										.getPerson().getDiscount())
						+ "%");

			else {
				Person person = ((Bill) controller.getBillList().get(controller.getActiveBill())).getPerson();

				double points = 0;
				if (person.getLoyality() != null)
					points = person.getLoyality().getPoints();

				labelGuest.setText(" Kupac: "
						+ (person.getPersonTypeID() == 2 ? person.getName() : person.getFirstLastName()) + "\n"
						+ " Popust: "
						+ Settings.getNumberFormat(2, true).format(person.getDiscount()) + "% \n"
						+ (points > 0 ? " Bodovi :" + points : ""));
			}

		} catch (NullPointerException | IndexOutOfBoundsException e) {
			labelGuest.setText("");
		}
	}

	private void fillTable() {
		tableProducts.setItems(currentTableList);

		tfFilter.setText("");
	}

	private void openCashBox() {
		FiscalPrinter.openCassBox(controller);
	}

	@FXML
	private void getScaleWeight() {
		System.out.println("ajde da ga merimo");
		SerialPortComunicator communicator = new SerialPortComunicator("COM3");

	}

	private void azurirajArtikleICeneSAP() {
		// uzimanje materijala iz SAP-a
		ArrayList<Product> products = new ArrayList<Product>();
		try {
			List<Product> materials = communicator.getMaterialListFromSAP();

			if (materials != null) {
				products = Product.getList(controller.getSettings().getConnection());
				HashSet<Product> setForInsert = new HashSet<>();
				// match is set once, before the loop over materials, and never reset, so after the
				// first matched material every later one is skipped as well.
				boolean match = false;

				for (Product material : materials) {
					for (Product product : products) {
						// Codes are compared with ==, which tests reference identity for objects,
						// so equal codes held in different instances do not count as a match.
						if (material.getCode() == product.getCode())
							match = true;
					}
					if (!match)
						setForInsert.add(material);
				}
				if (!setForInsert.isEmpty())
					for (Product newProduct : setForInsert) {
						Long productId = null;
						newProduct.setActive(true);

						// Only when no existing row was updated by code is the material inserted;
						// if the update hit a row, productId stays null and falls back to
						// getProductID below.
						if (newProduct.updateByCode(this.controller) == 0)
							productId = newProduct.insert(this.controller.getUser(),
									this.controller.getSettings().getConnection());

						if (productId == null)
							productId = newProduct.getProductID();

						// Each new product gets a department row with department 1 and zero
						// limits; a failure here is logged and does not stop the barcode insert or
						// the next product.
						try {
							ProductDepartment pd = new ProductDepartment();
							pd.setDepartmentID(1);
							pd.setProductID(productId);
							pd.setSort(0);
							pd.setActive(true);
							pd.setMax(0l);
							pd.setMin(0l);
							pd.setWarehouseID(0);
							pd.setPrinterID(0);
							pd.setKitchenDisplayID(0);
							LOGGER.info("InsertProductDepartmenta");
							pd.insert(this.controller.getSettings().getConnection());
						}

						catch (Exception e) {
							LOGGER.info("Greska prilikom inserta u productDepartment" + e.getMessage());
						}

						try {
							Barcode barcode = new Barcode();
							barcode.setBarCode(newProduct.getBarcode());
							// The barcode's product ID is parsed from the barcode string itself,
							// not taken from productId; a non-numeric barcode throws here and is
							// logged by the catch below.
							barcode.setProductID(new Long(newProduct.getBarcode()));
							barcode.setIsWeight(false);
							LOGGER.info("InsertBarkoda");
							barcode.insertNewBarCode(this.controller.getSettings().getConnection());
						} catch (Exception e) {
							LOGGER.info("Greska prilikom inserta u barcode" + e.getMessage());
						}
					}
			}
		} catch (Exception e) {
			LOGGER.info("Greska prilikom popunjavanja materijala");
		}

		// The product list is read again so that materials inserted above can be found when price
		// rows are matched to product IDs.
		products = Product.getList(controller.getSettings().getConnection());

		// uzimanje cenovnika iz SAP-a
		List<PriceListDetailes> priceLists = communicator.getPricelistDetailsFromSAP();
		LOGGER.info("bosanova");
		if (priceLists != null) {
			// cenovnik se cita iz db-ja
			ObservableList<PriceListDetailes> lastPriceLists = PriceListDetailes
					.getLastPriceList(this.controller.getSettings().getConnection());

			// pomocna za record-e za update
			HashSet<PriceListDetailes> setForUpdate = new HashSet<>();

			for (PriceListDetailes lpl : lastPriceLists) {
				LOGGER.info("\nELEMENTI stare PriceListDetails:" + lpl.toString());
			}

			for (PriceListDetailes lpl : priceLists) {
				LOGGER.info("\nELEMENTI NOVE PriceListDetails:" + lpl.toString());
			}

			// poredi se da li je uneta cena zaista razlicita
			for (PriceListDetailes newPL : priceLists) {
				boolean identicalAsStoredInDB = false;
				// A price with the same code but a different price is queued using the stored
				// price list and product IDs; the loop does not break, so several stored rows with
				// that code can each set these fields.
				for (PriceListDetailes currentPL : lastPriceLists) {
					LOGGER.info("Da li su isti kodovi nove i stare" + newPL.getCode() + " " + currentPL.getCode());
					if (newPL.getCode().equals(currentPL.getCode())) {
						LOGGER.info("\nIsta je kao stara po kodu");
						if (newPL.getPrice().equals(currentPL.getPrice())) {
							LOGGER.info("\nIsta je i po ceni - ne insertujemo je");
							identicalAsStoredInDB = true;
							break;

						}
						LOGGER.info("\nNije ista po ceni - treba da je insertujemo");
						newPL.setPriceListID(currentPL.getPriceListID());
						newPL.setProductID(currentPL.getProductID());
						setForUpdate.add(newPL);

					}
				}
				// Prices not identical to a stored one are queued; when no stored code matched,
				// the product ID is looked up by code in the refreshed product list.
				if (!identicalAsStoredInDB) {
					LOGGER.info("\nPRICELISTFORINSERT" + newPL.toString());

					for (Product p : products) {
						if (newPL.getCode().equals(p.getCode())) {
							LOGGER.info("\ncode: " + newPL.getCode() + " productId: " + p.getProductID());
							newPL.setProductID(new Long(p.getProductID()));
							break;
						}
					}

					// The same object may already be in the set from the loop above; the HashSet
					// keeps it once only if PriceListDetailes equality treats it as the same
					// element.
					setForUpdate.add(newPL);

				}

			}

			if (!setForUpdate.isEmpty())
				for (PriceListDetailes priceDetails : setForUpdate) {
					try {
						LOGGER.info("\nSETFORINSERT" + priceDetails.toString());
						// Each queued price is inserted separately, so one failed insert is logged
						// and the rest still go through.
						PriceListDetailes.insertProductPrice(priceDetails.getProductID(), priceDetails.getPrice(),
								this.controller.getSettings().getConnection());
					} catch (Exception e) {
						LOGGER.info("Greska prilikom inserta u pricelistdetails" + e.getMessage());
					}
				}

		}

		// The flag is cleared only when this method returns normally; an exception thrown while
		// reading prices leaves it set.
		isSAPUpdateOngoing = false;

	}

	// ----------- HELPERS
	private static void applyProductFilter(FilteredList<Product> filteredData, ObservableValue observable,
			String oldValue, String newValue) {
		filteredData.setPredicate(product -> {

			// An empty or null filter shows all products.
			if (newValue == null || newValue.isEmpty()) {
				return true;
			}

			// Name and additional field names match anywhere in the text, barcode and code only as
			// a prefix, all ignoring case.
			String lowerCaseFilter = newValue.toLowerCase();

			if (product.getName() != null && product.getName().toLowerCase().contains(lowerCaseFilter)) {
				return true; // Filter matches product name.
			}

			if (product.getBarcode() != null && product.getBarcode().toLowerCase().startsWith(lowerCaseFilter)) {
				return true; // Filter matches barcode.
			}
			if (product.getCode() != null && product.getCode().toLowerCase().startsWith(lowerCaseFilter)) {
				return true; // Filter matches product code.
			}

			if (product.getListAditionalFieldDetailsProduct() != null) {
				for (AditionalFieldDetailsProduct aditionalFieldDetailsProduct : product
						.getListAditionalFieldDetailsProduct()) {
					if (aditionalFieldDetailsProduct.getAditionalFieldDetails().getName() != null
							&& aditionalFieldDetailsProduct.getAditionalFieldDetails().getName().toLowerCase()
									.contains(lowerCaseFilter)) {
						return true;
					}
				}
			}

			return false;
		});
	}

	private static TableCell createAdditionalFieldCell(TableColumn afColumn, TableColumn tc) {
		TableCell<Product, String> cell = new TableCell<>();
		Text textColumn = new Text();
		cell.setGraphic(textColumn);
		cell.setPrefHeight(Control.USE_COMPUTED_SIZE);
		textColumn.wrappingWidthProperty().bind(afColumn.widthProperty());
		textColumn.textProperty().bind(cell.itemProperty());
		textColumn.setStyle(
				"-fx-text-fill: #7CB72A;\r\n" + "    -fx-font-size: 15.0px;\r\n" + "    -fx-fill: #7CB72A;\r\n" + "    -fx-text-wrap: true;\r\n" + "    -fx-text-alignment:center;");

		return cell;
	}

	private TableRow createProductRow(TableView tv) {
		TableRow<Product> row = new TableRow<>();

		row.setOnMouseClicked(event -> {

			handleRowMouseClick(row, event);

		});

		return row;
	}

	private void handleRowMouseClick(TableRow row, MouseEvent event) {
		// Only a double click on a filled row adds the product; clicks on empty rows are ignored.
		if (event.getClickCount() == 2 && (!row.isEmpty())) {

			tableDoubleClick = true;
			productItemClicked();

			btnPretraga.setVisible(true);

			tfFilter.setText("");

			event.consume();

			toggleSearchTable();

			// The handler is removed before being added so that repeated double clicks do not
			// register it more than once.
			gridPane.removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);

			gridPane.addEventHandler(KeyEvent.KEY_PRESSED, eventHandler);

			gridPane.requestFocus();

		}
	}

	private void onFilterChanged(ObservableValue observable, String oldValue, String newValue) {

		// Searching starts only when the table already holds items and the new text is not empty.
		if (tableProducts.getItems() != null && tableProducts.getItems().size() > 0 && !newValue.equals("")) {

			loadProductsNew(newValue);

		}
	}
}
