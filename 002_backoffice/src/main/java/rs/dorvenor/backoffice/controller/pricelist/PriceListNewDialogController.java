/*
 * JavaFX dialog controller that creates or edits a price list and its rows, where each row is a
 * Product carrying the row's price, quantity (in stock), discount and stored detail ID
 * (priceListDetailsId). The FXML loader calls initialize first to set up the columns, and then the
 * caller must call setParameter, which reads the shared controller, the type and any selected
 * header, then loads the fields and rows. The type's name picks the storage path: "Akcija" uses
 * OfferPrice with its details, and any other type uses BuyerOfferPrice with its details. In
 * commit, "Redovan" instead writes PriceListDetailes rows. Rows can be added, removed, edited in
 * place or imported from CSV, and commit writes everything and closes the window.
 */
package rs.dorvenor.backoffice.controller.pricelist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.BuyerOfferPriceDetailes;
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.OfferPrice;
import rs.dorvenor.master.dal.OfferPriceDetailes;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.PriceListType;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.EditingCell;

import tornadofx.control.DateTimePicker;

public class PriceListNewDialogController implements DialogController {

	/**
	 * Set in setParameter; every database call takes its connection, settings, point of sale or
	 * object from here.
	 */
	private ScreensController controller;
	/**
	 * Only cancel assigns this (to MODAL_RESULT_CANCEL); the caller reads it through
	 * getModalResult.
	 */
	private int modalResult;
	/**
	 * Its name is compared with "Akcija" (and "Redovan" in commit) to choose which controls are
	 * shown, which rows are loaded and where commit writes.
	 */
	private PriceListType priceListType;
	/**
	 * Null means a new offer header; commit then inserts one and stores the returned ID here
	 * before writing rows that point to it.
	 */
	private OfferPrice selectedOfferPrice;
	/**
	 * Same role as selectedOfferPrice, for every type other than "Akcija".
	 */
	private BuyerOfferPrice selectedBOP;
	/**
	 * setParameter puts rbDiscount and rbPrice in this group so only one of the pair can be
	 * selected.
	 */
	private ToggleGroup rbGroup = new ToggleGroup();
	/**
	 * Holds rbAllProducts and rbOnlyNew so only one of the pair can be selected.
	 */
	private ToggleGroup rbSecendGroup = new ToggleGroup();
	/**
	 * Products removed from the table in this session; commit deletes their stored details and
	 * then clears it, and cancel just clears it.
	 */
	private ObservableList<Product> deleteProductList = FXCollections.observableArrayList();

	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfName;
	@FXML
	private TextField tfQuantity;
	@FXML
	private TextField tfValue;
	@FXML
	private CheckBox cbActive;
	@FXML
	private CheckBox cbFirstPrice;
	@FXML
	private CheckBox cbRoundActive;
	@FXML
	private DateTimePicker dpFrom;
	@FXML
	private DateTimePicker dpTo;
	@FXML
	private Label lblDatumDo;
	@FXML
	private Label lblDatumOd;
	@FXML
	private Label lblPriceListType;
	@FXML
	private RadioButton rbDiscount;
	@FXML
	private RadioButton rbPrice;
	@FXML
	private RadioButton rbOnlyNew;
	@FXML
	private RadioButton rbAllProducts;
	@FXML
	private TableView<Product> tablePriceListDetails;
	@FXML
	private TableColumn<Product, String> columnProduct;
	@FXML
	private TableColumn<Product, String> columnCode;
	@FXML
	private TableColumn<Product, String> columnBarCode;
	@FXML
	private TableColumn<Product, Double> columnQuantity;
	@FXML
	private TableColumn<Product, Double> columnDiscount;
	@FXML
	private TableColumn<Product, Double> columnPrice;
	@FXML
	private ComboBox<String> cbRoundDecimals;

	/**
	 * Sets up the columns only and loads no data, because the type and header come later through
	 * setParameter. The three numeric columns share one factory that makes an EditingCell bound to
	 * this table.
	 */
	public void initialize() {
		tablePriceListDetails.setPlaceholder(new Label("Sadržaj tabele je prazan"));
		Callback<TableColumn<Product, Double>, TableCell<Product, Double>> cellFactory = new Callback<TableColumn<Product, Double>, TableCell<Product, Double>>() {
			@Override
			public TableCell<Product, Double> call(TableColumn<Product, Double> p) {
				return new EditingCell(tablePriceListDetails);
			}
		};

		// Enter moves focus in the selected row to the first visible editable column: quantity,
		// then discount, then price. Non-"Akcija" types hide the first two, so focus lands on
		// price.
		tablePriceListDetails.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.ENTER)) {
					if (columnQuantity.isVisible()) {
						tablePriceListDetails.getFocusModel().focus(tablePriceListDetails.getSelectionModel().getSelectedIndex(), columnQuantity);
					} else if (columnDiscount.isVisible()) {
						tablePriceListDetails.getFocusModel().focus(tablePriceListDetails.getSelectionModel().getSelectedIndex(), columnDiscount);
					} else {
						tablePriceListDetails.getFocusModel().focus(tablePriceListDetails.getSelectionModel().getSelectedIndex(), columnPrice);
					}
				}
			}

		});

		// Raw PropertyValueFactory reads the named Product property by reflection, so these
		// strings must match Product's getter names.
		columnCode.setCellValueFactory(new PropertyValueFactory("code"));
		columnProduct.setCellValueFactory(new PropertyValueFactory("name"));
		columnBarCode.setCellValueFactory(new PropertyValueFactory("barcode"));
		// The quantity column is bound to stock, because this dialog stores each row's quantity in
		// the Product's stock value (see fillTableDetails and commit).
		columnQuantity.setCellValueFactory(new PropertyValueFactory<Product, Double>("stock"));
		columnQuantity.setCellFactory(cellFactory);
		columnQuantity.setOnEditCommit(new EventHandler<CellEditEvent<Product, Double>>() {
			@Override
			public void handle(CellEditEvent<Product, Double> t) {
				// The typed value is rounded with Settings.round to 4 places and written back into
				// the row's Product. Focus then moves to the next cell so entry can go on from the
				// keyboard.
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setStock(Settings.round(t.getNewValue(), 4));
				tablePriceListDetails.getFocusModel().focusNext();
			}
		});
		columnDiscount.setCellValueFactory(new PropertyValueFactory("discount"));
		columnDiscount.setCellFactory(cellFactory);
		columnDiscount.setOnEditCommit(new EventHandler<CellEditEvent<Product, Double>>() {
			@Override
			public void handle(CellEditEvent<Product, Double> t) {
				// Discounts are kept to 2 places.
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setDiscount(Settings.round(t.getNewValue(), 2));
				tablePriceListDetails.getFocusModel().focusNext();
			}
		});
		columnPrice.setCellValueFactory(new PropertyValueFactory("price"));
		columnPrice.setCellFactory(cellFactory);
		columnPrice.setOnEditCommit(new EventHandler<CellEditEvent<Product, Double>>() {
			@Override
			public void handle(CellEditEvent<Product, Double> t) {
				// Prices are kept to 2 places and written into the same Product object that commit
				// later reads.
				t.getTableView().getItems().get(t.getTablePosition().getRow()).setPrice(Settings.round(t.getNewValue(), 2));
				tablePriceListDetails.getFocusModel().focusNext();
			}
		});
	}

	/**
	 * Expects the keys "controller" and "priceListType", which must be non-null because both are
	 * dereferenced at once. It also reads "selectedOfferPrice" and "selectedBOP", either of which
	 * may be null for a new list.
	 */
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController) parameter.get("controller");
		// For the values 4, 0 and 6 of getVrstaPrograma, the pane's stylesheets are replaced by
		// the single stylesheet named here.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		priceListType = (PriceListType) parameter.get("priceListType");
		selectedOfferPrice = (OfferPrice) parameter.get("selectedOfferPrice");
		selectedBOP = (BuyerOfferPrice) parameter.get("selectedBOP");
		lblPriceListType.setText(priceListType.getName());
		cbRoundDecimals.getItems().addAll(new String[] { "2 decimale", "1 decimala", "0 decimala" });
		cbRoundDecimals.getSelectionModel().selectFirst();
		// Default quantity 1 and value 0 are filled into the text fields.
		tfQuantity.setText("1");
		tfValue.setText("0");
		// "Akcija" shows the first-price and rounding checkboxes, the quantity and discount
		// columns and the date range. Every other type hides them and loads the buyer offer header
		// instead.
		if (priceListType.getName().equals("Akcija")) {
			cbFirstPrice.setVisible(true);
			cbRoundActive.setVisible(true);
			columnQuantity.setVisible(true);
			columnDiscount.setVisible(true);
			dpFrom.setVisible(true);
			dpTo.setVisible(true);
			lblDatumOd.setVisible(true);
			lblDatumDo.setVisible(true);
			loadOfferPriceList();
		} else {
			cbFirstPrice.setVisible(false);
			cbRoundActive.setVisible(false);
			columnQuantity.setVisible(false);
			columnDiscount.setVisible(false);
			dpFrom.setVisible(false);
			dpTo.setVisible(false);
			lblDatumOd.setVisible(false);
			lblDatumDo.setVisible(false);
			loadBuyerOfferPrice();
		}
		rbDiscount.setToggleGroup(rbGroup);
		rbPrice.setToggleGroup(rbGroup);
		rbAllProducts.setToggleGroup(rbSecendGroup);
		rbOnlyNew.setToggleGroup(rbSecendGroup);
		// Only deletions made in this dialog session are kept, so commit never deletes rows picked
		// in an earlier use of the controller.
		if (!deleteProductList.isEmpty())
			deleteProductList.clear();
		// Rows load last, after selectedOfferPrice and selectedBOP are set, because
		// fillTableDetails reads them.
		fillTableDetails();

	}

	/**
	 * Turns each stored detail of the selected header into a table row. The detail's Product gets
	 * the stored price, a barcode looked up by product ID, and the detail ID as
	 * priceListDetailsId, so commit later updates that record instead of inserting. With no
	 * selected header nothing is added.
	 */
	private void fillTableDetails() {
		if (priceListType.getName().equals("Akcija")) {
			if (selectedOfferPrice != null) {
				for (OfferPriceDetailes offerPriceDetailes : OfferPriceDetailes.getByOfferPriceID(selectedOfferPrice.getOfferPriceID(), controller)) {
					offerPriceDetailes.getProduct().setPrice(offerPriceDetailes.getPrice());
					offerPriceDetailes.getProduct().setPriceListDetailsId(offerPriceDetailes.getOfferPriceDetailsID());
					offerPriceDetailes.getProduct().setBarcode(
							Barcode.getBarCode(offerPriceDetailes.getProduct().getProductID(), controller.getSettings().getConnection()));
					// Only offer details carry a quantity, which goes into stock for the quantity
					// column.
					offerPriceDetailes.getProduct().setStock(offerPriceDetailes.getQuantity());
					tablePriceListDetails.getItems().add(offerPriceDetailes.getProduct());
				}
			}
		} else {
			if (selectedBOP != null) {
				for (BuyerOfferPriceDetailes buyerOfferPriceDetailes : BuyerOfferPriceDetailes.getByOfferPriceID(selectedBOP.getBuyerOfferPriceID(), controller)) {
					buyerOfferPriceDetailes.getProduct().setPrice(buyerOfferPriceDetailes.getPrice());
					buyerOfferPriceDetailes.getProduct().setPriceListDetailsId(buyerOfferPriceDetailes.getBuyerOfferPriceDetailsID());
					buyerOfferPriceDetailes.getProduct().setBarcode(
							Barcode.getBarCode(buyerOfferPriceDetailes.getProduct().getProductID(), controller.getSettings().getConnection()));
					tablePriceListDetails.getItems().add(buyerOfferPriceDetailes.getProduct());
				}
			}
		}
	}

	@Override
	public HashMap<String, Object> getParameter() {
		return null;
	}

	@Override
	public int getModalResult() {
		return modalResult;
	}

	@Override
	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;

	}

	/**
	 * Opens the product picker modally, passing hMap, which the picker fills with the chosen
	 * product under "product". Nothing changes unless it returns MODAL_RESULT_OK.
	 */
	@FXML
	private void addDetailsAction() {
		HashMap<String, Object> hMap = new HashMap<>();
		hMap.put("controller", controller);
		int mr = controller.showModalDialog("Izbor cenovnika", ScreensController.DIALOG_SELECT_PRODUCT, hMap, rootPane.getScene().getWindow());
		if (mr == ScreensController.MODAL_RESULT_OK) {
			Product product = (Product) hMap.get("product");
			// getCurrentPrice is called with the ID of the department belonging to the current
			// point of sale and the shared connection.
			product.getCurrentPrice(Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(),
					controller.getSettings().getConnection());
			product.setStock(1D);
			product.setBarcode(Barcode.getBarCode(product.getProductID(), controller.getSettings().getConnection()));
			// -1 marks the row as never stored, so commit inserts a new detail for it. The
			// starting quantity is 1.
			product.setPriceListDetailsId(-1L);
			tablePriceListDetails.getItems().add(product);
			tablePriceListDetails.refresh();
			tablePriceListDetails.getSelectionModel().clearSelection();
		}

	}

	/**
	 * Does nothing without a selection. The product is recorded in deleteProductList before it
	 * leaves the table so commit can delete its stored detail.
	 */
	@FXML
	private void deleteDetailsAction() {
		if (tablePriceListDetails.getSelectionModel().getSelectedItem() != null) {
			deleteProductList.add(tablePriceListDetails.getSelectionModel().getSelectedItem());
			tablePriceListDetails.getItems().remove(tablePriceListDetails.getSelectionModel().getSelectedItem());
			tablePriceListDetails.refresh();
			tablePriceListDetails.getSelectionModel().clearSelection();
		}

	}

	/**
	 * Lets the user pick a .csv file, then reads it on a background Task. The first line is a
	 * header whose trimmed, lowercased names are matched against CsvImport entries of list 1 named
	 * "Bar Kod" and "Cena" to find the barcode and price columns. Every later line is split on
	 * ";", and its barcode is looked up as a Product. If found, the product becomes a row with the
	 * file's price; if not, the barcode is collected and reported at the end.
	 */
	@FXML
	private void importCsvAction() {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		nf.setGroupingUsed(false);

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Import prijemnice");
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
		fileChooser.getExtensionFilters().add(extFilter);
		File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());

		if (file != null) {
			Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku.", rootPane.getScene().getWindow());
			// Filled on the worker thread and read in onSucceeded, which runs only after call has
			// returned.
			ArrayList<String> unexistedProducts = new ArrayList<>();
			Task<Void> loadingCsvTask = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					String line = "";
					String[] colNames = null;
					int colQuantity = -1, colBarcode = -1, colPrice = -1;
					int counterRow = 0;
					// The table is emptied before parsing, so an import replaces the current rows
					// rather than adding to them. Rows removed this way are not added to
					// deleteProductList. The table is changed on the FX thread, in file order.
					Platform.runLater(() -> tablePriceListDetails.getItems().clear());
					try {
						BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
						while ((line = bf.readLine()) != null) {
							// Fields are split on semicolons, so "123;Item;12,50" gives three
							// fields, and the header line is split the same way.
							colNames = line.split(";");
							if (counterRow == 0) {
								// header row: find the barcode and price columns
								for (int i = 0; i < colNames.length; i++) {
									// The CsvImport list is fetched again for each header column;
									// the last matching column wins for each role.
									for (CsvImport csvImport : CsvImport.getList(controller, 1L)) {
										if (csvImport.getCsvName().equals("Bar Kod")) {
											if (colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue()))
												colBarcode = i;
										}
										if (csvImport.getCsvName().equals("Cena")) {
											if (colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue()))
												colPrice = i;
										}

									}
								}
							} else {
								// The barcode cell text is used as-is for the lookup.
								Product p = Product.getByBarcode(colNames[colBarcode], controller.getSettings().getConnection());
								if (p != null) {
									// A decimal comma, as local number formats write it, is read
									// as a point: "12,50" is 12.5.
									Double price = Double.parseDouble(colNames[colPrice].replace(",", "."));
									// The row shows the barcode as written in the file rather than
									// the one stored for the product.
									p.setBarcode(colNames[colBarcode]);
									p.setPrice(price);
									System.out.println(p.getName() + " " + p.getBarcode() + " " + p.getPrice());
									Platform.runLater(() -> tablePriceListDetails.getItems().add(p));
								} else {
									unexistedProducts.add(colNames[colBarcode]);
								}
							}

							counterRow++;
						}
						bf.close();

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			// Runs on the FX thread. Missing barcodes are shown in the list's toString form, e.g.
			// "[123, 456]".
			loadingCsvTask.setOnSucceeded(event -> {
				taskUpdateStage.hide();
				if (unexistedProducts.size() > 0) {
					controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
				}
			});

			loadingCsvTask.setOnFailed(event -> {
				// hide the loading info stage
				taskUpdateStage.hide();
				controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
			});
			// Prints any exception stored on the task, including ones that end in onFailed.
			loadingCsvTask.exceptionProperty().addListener((obs, old, newValue) -> {
				if (newValue != null) {
					newValue.printStackTrace();
				}
			});
			// Parsing runs on a plain background thread; the table items are changed through
			// Platform.runLater.
			new Thread(loadingCsvTask).start();
		}

	}

	@FXML
	private void applyAction() {

	}

	/**
	 * Writes the header first, because each detail needs its ID, then the rows, then the
	 * deletions. For "Akcija" the offer header is updated, or inserted with the returned value
	 * stored as its ID. A row with priceListDetailsId -1 is inserted, and any other row is
	 * reloaded by that ID, overwritten from the Product and updated. Then every product in
	 * deleteProductList is deleted from the header.
	 */
	@FXML
	public void commit(ActionEvent event) {
		if (priceListType.getName().equals("Akcija")) {
			if (selectedOfferPrice != null) {
				selectedOfferPrice.setObjectID(controller.getObject().getObjectID());
				selectedOfferPrice.setName(tfName.getText().trim());
				selectedOfferPrice.setDateFrom(Settings.DatefromLocalDateTime(dpFrom.getDateTimeValue()));
				selectedOfferPrice.setDateTo(Settings.DatefromLocalDateTime(dpTo.getDateTimeValue()));
				selectedOfferPrice.setActive(cbActive.isSelected());
				selectedOfferPrice.setFirstPrice(cbFirstPrice.isSelected());
				selectedOfferPrice.setRoundActive(cbRoundActive.isSelected());
				selectedOfferPrice.update(controller.getSettings().getConnection());
			} else {
				selectedOfferPrice = new OfferPrice();
				selectedOfferPrice.setObjectID(controller.getObject().getObjectID());
				selectedOfferPrice.setName(tfName.getText().trim());
				selectedOfferPrice.setDateFrom(Settings.DatefromLocalDateTime(dpFrom.getDateTimeValue()));
				selectedOfferPrice.setDateTo(Settings.DatefromLocalDateTime(dpTo.getDateTimeValue()));
				selectedOfferPrice.setActive(cbActive.isSelected());
				selectedOfferPrice.setFirstPrice(cbFirstPrice.isSelected());
				selectedOfferPrice.setRoundActive(cbRoundActive.isSelected());
				selectedOfferPrice.setOfferPriceID(selectedOfferPrice.insert(controller.getSettings().getConnection()));
			}
			// Each row copies the price, the quantity (from stock) and the discount from the
			// edited Product.
			for (Product product : tablePriceListDetails.getItems()) {
				if (product.getPriceListDetailsId() == -1) {
					OfferPriceDetailes offerPriceDetailes = new OfferPriceDetailes();
					offerPriceDetailes.setOfferPriceID(selectedOfferPrice.getOfferPriceID());
					offerPriceDetailes.setPrice(product.getPrice());
					offerPriceDetailes.setProductID(product.getProductID());
					offerPriceDetailes.setProduct(product);
					offerPriceDetailes.setQuantity(product.getStock());
					offerPriceDetailes.setDiscount(product.getDiscount());
					offerPriceDetailes.insert(controller.getSettings().getConnection());
				} else {
					OfferPriceDetailes offerPriceDetailes = OfferPriceDetailes.getByOfferPriceDetailsId(product.getPriceListDetailsId(),
							controller.getSettings().getConnection());
					offerPriceDetailes.setOfferPriceID(selectedOfferPrice.getOfferPriceID());
					offerPriceDetailes.setPrice(product.getPrice());
					offerPriceDetailes.setProductID(product.getProductID());
					offerPriceDetailes.setProduct(product);
					offerPriceDetailes.setQuantity(product.getStock());
					offerPriceDetailes.setDiscount(product.getDiscount());
					offerPriceDetailes.update(controller);
				}

			}
			// Deletions run after the inserts and updates, against the header just saved.
			for (Product product : deleteProductList) {
				OfferPriceDetailes.delete(product, selectedOfferPrice, controller);

			}
		} else if (priceListType.getName().equals("Redovan")) {

			// Under "Redovan" each row is inserted as a new PriceListDetailes under price list ID
			// 1, with discount 0 and the current date. No header is written and no deletions run
			// here.
			long id = 1;
			for (Product product : tablePriceListDetails.getItems()) {
				PriceListDetailes pldDetailes = new PriceListDetailes();
				pldDetailes.setPriceListID(id);
				pldDetailes.setProductID(product.getProductID());
				pldDetailes.setPrice(product.getPrice());
				pldDetailes.setDiscount(0D);
				pldDetailes.setDate(new Date());
				pldDetailes.insert(controller.getSettings().getConnection());

			}

		} else {
			// The remaining types use the buyer offer header. An existing header keeps its object
			// ID, and only its name, dates and active flag are set; a new one gets the current
			// object's ID.
			if (selectedBOP != null) {
				selectedBOP.setName(tfName.getText().trim());
				selectedBOP.setDateFrom(Settings.DatefromLocalDateTime(dpFrom.getDateTimeValue()));
				selectedBOP.setDateTo(Settings.DatefromLocalDateTime(dpTo.getDateTimeValue()));
				selectedBOP.setActive(cbActive.isSelected());
				selectedBOP.update(controller.getSettings().getConnection());
			} else {
				selectedBOP = new BuyerOfferPrice();
				selectedBOP.setObjectID(controller.getObject().getObjectID());
				selectedBOP.setName(tfName.getText().trim());
				selectedBOP.setDateFrom(Settings.DatefromLocalDateTime(dpFrom.getDateTimeValue()));
				selectedBOP.setDateTo(Settings.DatefromLocalDateTime(dpTo.getDateTimeValue()));
				selectedBOP.setActive(cbActive.isSelected());
				selectedBOP.setBuyerOfferPriceID(selectedBOP.insert(controller.getSettings().getConnection()));
			}
			// Buyer offer details store only the price and product, not quantity or discount.
			for (Product product : tablePriceListDetails.getItems()) {
				if (product.getPriceListDetailsId() == -1) {
					BuyerOfferPriceDetailes buyerOfferPriceDetailes = new BuyerOfferPriceDetailes();
					buyerOfferPriceDetailes.setBuyerOfferPriceID(selectedBOP.getBuyerOfferPriceID());
					buyerOfferPriceDetailes.setPrice(product.getPrice());
					buyerOfferPriceDetailes.setProductID(product.getProductID());
					buyerOfferPriceDetailes.setProduct(product);
					buyerOfferPriceDetailes.insert(controller.getSettings().getConnection());
				} else {
					BuyerOfferPriceDetailes buyerOfferPriceDetailes = BuyerOfferPriceDetailes
							.getByBuyerOfferPriceDetailsID(product.getPriceListDetailsId(), controller);
					buyerOfferPriceDetailes.setBuyerOfferPriceID(selectedBOP.getBuyerOfferPriceID());
					buyerOfferPriceDetailes.setPrice(product.getPrice());
					buyerOfferPriceDetailes.setProductID(product.getProductID());
					buyerOfferPriceDetailes.setProduct(product);
					buyerOfferPriceDetailes.update(controller);
				}

			}
			for (Product product : deleteProductList) {
				BuyerOfferPriceDetailes.delete(product, selectedBOP, controller);

			}

		}
		// Pending deletions are cleared once written, and the window is found through the button
		// that fired the event.
		deleteProductList.clear();
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}

	/**
	 * Writes nothing to the database. Edits already committed into table cells only changed
	 * in-memory Product objects, and pending deletions are dropped.
	 */
	@FXML
	public void cancel(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		deleteProductList.clear();
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}

	/**
	 * Copies an existing buyer offer header into the name, active and date fields. For a new one
	 * it sets an empty name, inactive, and both dates to now.
	 */
	private void loadBuyerOfferPrice() {
		if (selectedBOP != null) {
			tfName.setText(selectedBOP.getName());
			cbActive.setSelected(selectedBOP.isActive());
			dpFrom.setValue(Settings.fromDate(selectedBOP.getDateFrom()));
			dpTo.setValue(Settings.fromDate(selectedBOP.getDateTo()));
		} else {
			tfName.setText("");
			cbActive.setSelected(false);
			dpFrom.setDateTimeValue(LocalDateTime.now());
			dpTo.setDateTimeValue(LocalDateTime.now());
		}
	}

	/**
	 * Same as loadBuyerOfferPrice, plus the first-price and rounding flags, which start unchecked
	 * for a new offer.
	 */
	private void loadOfferPriceList() {
		if (selectedOfferPrice != null) {
			cbFirstPrice.setSelected(selectedOfferPrice.isFirstPrice());
			cbRoundActive.setSelected(selectedOfferPrice.isRoundActive());
			tfName.setText(selectedOfferPrice.getName());
			cbActive.setSelected(selectedOfferPrice.isActive());
			dpFrom.setValue(Settings.fromDate(selectedOfferPrice.getDateFrom()));
			dpTo.setValue(Settings.fromDate(selectedOfferPrice.getDateTo()));

		} else {
			cbFirstPrice.setSelected(false);
			cbRoundActive.setSelected(false);
			tfName.setText("");
			cbActive.setSelected(false);
			dpFrom.setDateTimeValue(LocalDateTime.now());
			dpTo.setDateTimeValue(LocalDateTime.now());
		}

	}

}
