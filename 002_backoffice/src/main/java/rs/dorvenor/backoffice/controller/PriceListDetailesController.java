/*
 * Edits the rows of one price list in a JavaFX table and writes changed rows to the database on a
 * background thread. Rows come from PriceListDetailes.getList for the current priceList and filter
 * text into the shared list, which is also the table's items. Rows are added from the product
 * combo, a product dialog, a copy of another price list or a CSV import; each path either updates
 * the row found by checkIfProductExist or appends a new row with ID -1. Save inserts rows with a
 * negative ID and updates the others. Either setParameter overload must run after initialize and
 * before any action, since it sets controller and priceList and loads the table.
 */
package rs.dorvenor.backoffice.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.animation.RotateTransition;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

/**
 * The items of one regular price list. Opened as a dialog it edits the "priceList" it is handed;
 * as the back office's price list screen (SCREEN_BACKOFFICE_PRICE_LIST) it edits the object's
 * regular price list and stays open after saving.
 */
public class PriceListDetailesController implements DialogController, ControlledScreen {

	/**
	 * Set by setScreenParent or setParameter; supplies the database connection, dialogs and alerts
	 * used by every action.
	 */
	ScreensController controller;
	/**
	 * True only after setScreenParent; decides whether close and save reload the table or close
	 * the dialog window.
	 */
	boolean screen;
	/**
	 * The edited price list; its ID is stamped on every row created here.
	 */
	PriceList priceList;
	int modalResult;
	ObservableList<PriceListDetailes> data;
	/**
	 * Rows loaded by loadTable and set as the table's items, so appending here shows the row at
	 * once; data is the same list read back from the table.
	 */
	ObservableList<PriceListDetailes> list;
	/**
	 * Replaced on each save and filled on the background thread with the rows being inserted.
	 */
	ObservableList<PriceListDetailes> listNivelation;
	FilteredList<PriceListDetailes> filteredData;
	ArrayList<PriceListDetailes> deletedItems = new ArrayList<PriceListDetailes>();
	ArrayList<PriceListDetailes> insertItems = new ArrayList<PriceListDetailes>();
	/**
	 * Built in setParameter; the filter type combo forwards its selection to it.
	 */
	AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
	RotateTransition rotateTransition = new RotateTransition(Duration.seconds(1), null);

	/**
	 * Installed as a filter on the root pane. Delete is ignored while a text field or combo has
	 * the event target, so it still edits text there. Insert opens the product dialog from
	 * anywhere.
	 */
	EventHandler<KeyEvent> eventHandler = new EventHandler<KeyEvent>() {

		@Override
		public void handle(KeyEvent event) {
			switch (event.getCode()) {
			case DELETE:
				if (!(event.getTarget() instanceof TextField) && !(event.getTarget() instanceof ComboBoxBase)
						&& table.getSelectionModel().getSelectedItem() != null)
					productRemove(null);
				break;
			case INSERT:
				productAdd(null);
				break;
			default:
				break;
			}
		}
	};

	@FXML
	private BorderPane rootPane;

	@FXML
	private TableView<PriceListDetailes> table;
	@FXML
	private TableColumn<PriceListDetailes, String> tcCode;
	@FXML
	private TableColumn<PriceListDetailes, String> tcName;
	@FXML
	private TableColumn<PriceListDetailes, String> tcBarCode;
	@FXML
	private TableColumn<Object, Double> tcPrice;
	@FXML
	private TableColumn<Object, Double> tcDiscount;
	@FXML
	private TableColumn<PriceListDetailes, Date> tcDate;

	@FXML
	private TextField tfFilter;
	@FXML
	private TextField tfPrice;
	@FXML
	private TextField tfDiscount;

	@FXML
	private ComboBox<Product> cbProduct;
	@FXML
	private ComboBox<String> cbFilterType;

	@FXML
	private Button btnAddPrice;
	@FXML
	private Button btnImportCsv;
	@FXML
	private DateTimePicker dpDate;

	public void initialize() {

		// This picker value becomes the date of rows added by hand or copied from another price
		// list.
		dpDate.setDateTimeValue(LocalDateTime.now());

		rootPane.addEventFilter(KeyEvent.KEY_PRESSED, eventHandler);
		// One factory instance serves both the price and discount columns.
		DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);

		tcCode.setCellValueFactory(new PropertyValueFactory<PriceListDetailes, String>("Code"));

		// Cells are rendered only after setParameter has set controller, which this lookup needs.
		tcBarCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PriceListDetailes, String>, ObservableValue<String>>() {

			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<PriceListDetailes, String> param) {
				try {
					// The BarCode property is read by JavaBean reflection from the object
					// Barcode.getBarCodeObject returns. A missing getter or a null result ends in
					// the catch, and the null value leaves the cell blank.
					return JavaBeanStringPropertyBuilder.create().bean(
							Barcode.getBarCodeObject(param.getValue().getProductID(), controller.getSettings().getConnection()))
							.name("BarCode").build();
				} catch (NoSuchMethodException | NullPointerException e) {
					return null;
				}
			}
		});
		tcName.setCellValueFactory(new PropertyValueFactory<PriceListDetailes, String>("Name"));

		tcPrice.setCellValueFactory(new PropertyValueFactory<Object, Double>("Price"));
		tcPrice.setCellFactory((Callback<TableColumn<Object, Double>, TableCell<Object, Double>>) cellFactory);
		tcPrice.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Object, Double>>() {

			@Override
			public void handle(TableColumn.CellEditEvent<Object, Double> t) {
				// The edited row is found by its row index in the table's items.
				PriceListDetailes pld = (PriceListDetailes) t.getTableView().getItems()
						.get((t.getTablePosition()).getRow());
				pld.setPrice(t.getNewValue());
				// A stored row dated now or earlier becomes a new row: it gets ID -1 and the
				// current time, so save inserts it and leaves the old database row alone. For
				// example, a row with ID 12 dated yesterday becomes ID -1 dated now. A stored row
				// dated in the future keeps its ID and date and is updated in place. A row that is
				// already new only takes the price.
				if (pld.getPriceListDetailsID() > 0 && new Date().getTime() > pld.getDate().getTime()) {
					pld.setDate(new Date());
					pld.setPriceListDetailsID(new Long(-1));
				}
				clearFields();
				table.refresh();
			}

		});

		tcDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("Discount"));
		tcDiscount.setCellFactory((Callback<TableColumn<Object, Double>, TableCell<Object, Double>>) cellFactory);
		// Discount edits change neither date nor ID, so a stored row is updated in place on save.
		tcDiscount.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Object, Double>>() {

			@Override
			public void handle(TableColumn.CellEditEvent<Object, Double> t) {
				((PriceListDetailes) t.getTableView().getItems().get((t.getTablePosition()).getRow()))
						.setDiscount(t.getNewValue());
			}
		});

		tcDate.setCellValueFactory(new PropertyValueFactory<PriceListDetailes, Date>("Date"));
		tcDate.setCellFactory(column -> {
			return new TableCell<PriceListDetailes, Date>() {
				@Override
				protected void updateItem(Date item, boolean empty) {
					super.updateItem(item, empty);
					// A missing date shows a blank cell.
					if (item == null || empty) {
						setText(null);
					} else {
						setText(Settings.getDateTimeFromatter().format(item));
					}
				}
			};
		});

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		// The map must hold a non-null "controller", or the next call throws, and it must hold
		// "priceList" before loadTable runs.
		controller = (ScreensController) parameter.get("controller");
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
		}

		priceList = (PriceList) parameter.get("priceList");

		// Reload the table after a delay whenever the filter text changes
		tfFilter.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Each text change starts its own thread that sleeps five seconds. Typing three
				// characters therefore schedules three reloads, and each one reads the filter text
				// current when it runs.
				Task<Void> sleeper = new Task<Void>() {

					@Override
					protected Void call() throws Exception {
						try {
							// An interruption is ignored, so the task still succeeds and reloads.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
						return null;
					}
				};

				// onSucceeded runs on the FX thread, so loadTable may touch the table there.
				sleeper.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

					@Override
					public void handle(WorkerStateEvent event) {
						loadTable();
					}
				});

				new Thread(sleeper).start();

			}
		});

		tfPrice.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.ENTER)) {
					event.consume();
					// Enter adds or updates the row for the selected product, then hands focus
					// back to the product combo for the next item.
					actionAddPrice(new ActionEvent());
					cbProduct.requestFocus();
				}
			}
		});
		// An event filter consumes Enter before the field itself handles it.
		tfDiscount.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.ENTER) {
				event.consume();
				actionAddPrice(new ActionEvent());
				cbProduct.getEditor().setText("");
				cbProduct.getSelectionModel().clearSelection();
				cbProduct.requestFocus();
			}
		});

		// Runs only after controller and priceList are set above.
		loadTable();

		cbFilterType.getItems().addAll(ScreensController.FILTER_ALL, ScreensController.FILTER_CODE,
				ScreensController.FILTER_BARCODE);
		// The first choice matches the FILTER_ALL that the autocomplete is built with below.
		cbFilterType.getSelectionModel().selectFirst();
		cbFilterType.setOnAction(actionEvent -> {
			cbProductAutoComplete.setFilterType(cbFilterType.getSelectionModel().getSelectedItem());
		});

		cbProductAutoComplete = new AutoCompleteCBWithoutProducts<>(cbProduct, controller, -1,
				ScreensController.FILTER_ALL, tfPrice);
		cbProductAutoComplete.setLoadAllProduct(true);

		deletedItems.clear();
		insertItems.clear();

		// Tab skips the table and moves between the entry fields.
		table.setFocusTraversable(false);

	}

	@SuppressWarnings({ "unused", "static-access" })
	private void loadTable() {
		// Replaces the whole list with a fresh query, so rows added or edited but not yet saved
		// are dropped.
		list = PriceListDetailes.getList(priceList, tfFilter.getText(), controller.getSettings().getConnection());
		table.setItems(list);
		data = table.getItems();
	}

	@Override
	public void setScreenParent(ScreensController screenParent) {
		// Only the screen path calls this, which is what makes screen true.
		controller = screenParent;
		screen = true;
	}

	@Override
	public void init() {
	}

	/** As a screen: the object's regular price list valid now. */
	@Override
	public void setParameter(Object parameter) {
		// The passed value is ignored. The map is built as a dialog caller would build it, using
		// the price list valid now for the controller's object.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("priceList", PriceList.getRegular(LocalDateTime.now(), controller.getObject().getObjectID(),
				controller.getSettings().getConnection()));
		setParameter(hm);
	}

	@Override
	public HashMap<String, Object> getParameter() {
		return null;
	}

	@Override
	public int getModalResult() {
		return modalResult;
	}

	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}

	@SuppressWarnings({ "static-access", "resource" })
	@FXML
	public void productAddFromPriceList(ActionEvent event) {
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("pricelist", priceList);
		// The selection dialog receives the current list under "pricelist" and returns its choice
		// under "pricelistID".
		int mr = controller.showModalDialog("Izbor cenovnika", ScreensController.DIALOG_SELECT_PRICELIST, hm,
				rootPane.getScene().getWindow());
		if (mr == ScreensController.MODAL_RESULT_OK) {
			PriceList pl = (PriceList) hm.get("pricelistID");
			ObservableList<PriceListDetailes> listPriceListDetails = PriceListDetailes.getList(pl, "",
					controller.getSettings().getConnection());
			Date datePickerValue = Settings.DatefromLocalDateTime(dpDate.getDateTimeValue());
			int existIndex;
			// Only the product set is copied: every copied or matched row ends with price and
			// discount 0.
			for (int i = 0; i < listPriceListDetails.size(); i++) {

				if ((existIndex = checkIfProductExist(listPriceListDetails.get(i).getProductID())) >= 0) {
					// A stored row dated in the future keeps its ID and moves its date only if the
					// picker is also in the future. A stored row dated now or earlier becomes ID
					// -1 with the picker date, so save inserts it.
					if (table.getItems().get(existIndex).getPriceListDetailsID() > 0) {
						if (table.getItems().get(existIndex).getDate().getTime() > new Date().getTime()) {
							if (datePickerValue.getTime() > new Date().getTime())
								table.getItems().get(existIndex).setDate(datePickerValue);
						} else {
							table.getItems().get(existIndex).setPriceListDetailsID(new Long(-1));
							table.getItems().get(existIndex).setDate(datePickerValue);
						}
					}
					table.getItems().get(existIndex).setPrice(0);
					table.getItems().get(existIndex).setDiscount(0);

				} else {
					// The loaded objects are reused for this list: they are moved to this price
					// list's ID and marked new.
					listPriceListDetails.get(i).setPriceListDetailsID(new Long(-1));
					listPriceListDetails.get(i).setPriceListID(priceList.getPriceListID());
					listPriceListDetails.get(i).setPrice(0);
					listPriceListDetails.get(i).setDiscount(0);
					listPriceListDetails.get(i).setDate(datePickerValue);
					list.add(listPriceListDetails.get(i));

				}
			}
			// Refreshed because matched rows were changed in place, which the list does not
			// report.
			table.refresh();
			table.requestFocus();
			clearFields();
		}
	}

	@SuppressWarnings("unused")
	@FXML
	public void actionAddPrice(ActionEvent event) {
		int existIndex;
		// Needs a selected product. The price text must parse as a double, or the outer catch
		// shows a format warning. An unparsable discount, such as empty text, falls back to 0.
		Product selectedProduct = cbProduct.getSelectionModel().getSelectedItem();
		if (selectedProduct != null) {
			Date datePickerValue = Settings.DatefromLocalDateTime(dpDate.getDateTimeValue());
			try {

				// Example: the product sits at index 3 as a stored row with ID 40 dated last week.
				// It becomes ID -1 with the picker date, and price text "12.5" sets 12.5.
				if ((existIndex = checkIfProductExist(selectedProduct.getProductID())) >= 0) {

					// proveriti ako je datum manji od trenutnog datuma da se
					// upise novi u bazu umesto promeniti postojeci
					if (table.getItems().get(existIndex).getPriceListDetailsID() > 0) {
						if (table.getItems().get(existIndex).getDate().getTime() > new Date().getTime()) {
							if (datePickerValue.getTime() > new Date().getTime())
								table.getItems().get(existIndex).setDate(datePickerValue);
						} else {
							table.getItems().get(existIndex).setPriceListDetailsID(new Long(-1));
							table.getItems().get(existIndex).setDate(datePickerValue);
						}
					}
					table.getItems().get(existIndex).setPrice(Double.parseDouble(tfPrice.getText()));
					try {
						table.getItems().get(existIndex).setDiscount(Double.parseDouble(tfDiscount.getText()));
					} catch (NumberFormatException e) {
						table.getItems().get(existIndex).setDiscount(0);
					}
					table.getSelectionModel().select(existIndex);
					table.scrollTo(existIndex);
					table.refresh();
				} else {
					// The product is not in the table yet, so a new row built from the product's
					// ID, code and name is appended.
					PriceListDetailes pld = new PriceListDetailes();
					pld.setPriceListDetailsID(new Long(-1));
					pld.setProductID(selectedProduct.getProductID());
					pld.setCode(selectedProduct.getCode());
					pld.setName(selectedProduct.getName());
					pld.setPrice(Double.parseDouble(tfPrice.getText()));
					try {
						pld.setDiscount(Double.parseDouble(tfDiscount.getText()));
					} catch (NumberFormatException e) {
						pld.setDiscount(0);
					}
					pld.setPriceListID(priceList.getPriceListID());
					pld.setDate(datePickerValue);
					list.add(pld);
					table.getSelectionModel().select(pld);
					table.scrollTo(pld);
					table.requestFocus();
				}
				// Reached only on success, so after a format error the fields keep their text for
				// correction.
				clearFields();
			} catch (NumberFormatException e) {
				e.printStackTrace();
				controller.alert("Upozorenje", "Nepravilan format cene: ", rootPane.getScene().getWindow());
			}
		} else {
			controller.alert("Upozorenje", "Morate odabrati artikal ", rootPane.getScene().getWindow());
		}

	}

	@SuppressWarnings("unused")
	@FXML
	public void actionImport(ActionEvent e) {

		// The date dialog must return MODAL_RESULT_YES and put the chosen date under
		// "datumVazenja". That date is given to every imported row.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("title", "Unesite datum od kog će važiti cene.");
		int result = controller.showModalDialogWithoutFullScreen("Unesite datum.",
				ScreensController.DIALOG_DATE_TIME_PICKER, hm, rootPane.getScene().getWindow());
		if (result == controller.MODAL_RESULT_YES) {
			LocalDateTime datePrice = (LocalDateTime) hm.get("datumVazenja");
			FileChooser fileChooser = new FileChooser();

			fileChooser.setTitle("Import cenovnika");
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
			fileChooser.getExtensionFilters().add(extFilter);
			File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());

			if (file != null) {
				Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitvanje stavki u toku.",
						rootPane.getScene().getWindow());
				// Filled on the background thread and read in onSucceeded, which runs after the
				// task has finished.
				ArrayList<String> unexistedProducts = new ArrayList<String>();
				Task<ArrayList<PriceListDetailes>> loadingCsvTask = new Task<ArrayList<PriceListDetailes>>() {

					@Override
					protected ArrayList<PriceListDetailes> call() throws Exception {
						String line = "";
						String[] colNames = null;
						int colBarcode = -1;
						int colPrice = -1;
						int colOfferPrice = -1;
						int counterRow = 0;
						ArrayList<PriceListDetailes> importedList = new ArrayList<>();
						try {
							BufferedReader bf = new BufferedReader(
									new InputStreamReader(new FileInputStream(file), "UTF-8"));
							while ((line = bf.readLine()) != null) {
								// Lines are split on semicolons, and the first line is the header.
								colNames = line.split(";");
								if (counterRow == 0) {
									// Each header name is trimmed, lowercased and compared with
									// the CsvImport entries for type 1 to find the columns mapped
									// to "Cena", "Bar Kod" and "Akcijska Cena". Columns with no
									// match stay at -1.
									for (int i = 0; i < colNames.length; i++) {
										for (CsvImport csvImport : CsvImport.getList(controller, 1)) {
											if (csvImport.getCsvName().equals("Cena")
													&& colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue()))
												colPrice = i;
											if (csvImport.getCsvName().equals("Bar Kod")
													&& colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue()))
												colBarcode = i;
											if (csvImport.getCsvName().equals("Akcijska Cena")
													&& colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue()))
												colOfferPrice = i;
										}
									}
								} else {
									// A missing barcode column, an index past the row end or an
									// unparsable price throws here. It is not caught, so the task
									// fails and the failure alert is shown.
									Product p = Product.getByBarcode(colNames[colBarcode],
											controller.getSettings().getConnection());
									if (p != null) {
										PriceListDetailes pld = new PriceListDetailes();
										pld.setPriceListDetailsID(new Long(-1));
										pld.setProductID(p.getProductID());
										pld.setCode(p.getCode());
										pld.setName(p.getName());
										// The offer price column, when present and not blank, takes
										// precedence over the regular price. A decimal comma is accepted:
										// "12,50" is read as 12.5.
										pld.setPrice(colOfferPrice > -1 && colOfferPrice < colNames.length
												&& !colNames[colOfferPrice].trim().isEmpty()
												? Double.parseDouble(colNames[colOfferPrice].replace(",", "."))
												: Double.parseDouble(colNames[colPrice].replace(",", ".")));
										pld.setDiscount(0);
										pld.setPriceListID(priceList.getPriceListID());
										pld.setDate(Settings.DatefromLocalDateTime(datePrice));
										importedList.add(pld);
									} else {
										// The same value, trimmed, is tried as a product code
										// instead. A null product throws at getProductID, which
										// records the raw value as unknown.
										try {
											p = Product.getByCode(colNames[colBarcode].trim(),
													controller.getSettings().getConnection());

											PriceListDetailes pld = new PriceListDetailes();
											pld.setPriceListDetailsID(new Long(-1));
											pld.setProductID(p.getProductID());
											pld.setCode(p.getCode());
											pld.setName(p.getName());
											pld.setPrice(colOfferPrice > -1 && colOfferPrice < colNames.length
													&& !colNames[colOfferPrice].trim().isEmpty()
													? Double.parseDouble(colNames[colOfferPrice].replace(",", "."))
													: Double.parseDouble(colNames[colPrice].replace(",", ".")));
											pld.setDiscount(0);
											pld.setPriceListID(priceList.getPriceListID());
											pld.setDate(Settings.DatefromLocalDateTime(datePrice));
											importedList.add(pld);
										} catch (NullPointerException e2) {
											unexistedProducts.add(colNames[colBarcode]);
										}
									}
								}
								counterRow++;
							}
							// Read errors are only printed, and the rows read so far are returned,
							// so the task still succeeds.
							bf.close();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						return importedList;
					}
				};
				loadingCsvTask.setOnSucceeded(workerEvent -> {

					taskUpdateStage.hide();

					int existIndex;
					// Merging runs on the FX thread. A stored row is made new with the import date
					// only when that date is later than its own. A stored row dated after the
					// import date keeps its ID and date and only takes the price. Because new rows
					// go into the table's items, a product that appears twice in the file ends up
					// as one row with the later price.
					for (PriceListDetailes pld : loadingCsvTask.getValue()) {
						if ((existIndex = checkIfProductExist(pld.getProductID())) >= 0) {
							if (table.getItems().get(existIndex).getPriceListDetailsID() > 0
									&& pld.getDate().getTime() > table.getItems().get(existIndex).getDate().getTime()) {
								table.getItems().get(existIndex).setPriceListDetailsID(new Long(-1));
								table.getItems().get(existIndex).setDate(pld.getDate());
							}
							table.getItems().get(existIndex).setPrice(pld.getPrice());
							table.getItems().get(existIndex).setDiscount(0);

						} else {
							list.add(pld);

						}
					}

					table.refresh();
					// New rows are appended, so this shows the end of the list.
					table.scrollTo(table.getItems().size() - 1);
					// The unknown barcode or code values are shown as the list's string form.
					if (unexistedProducts.size() > 0)
						controller.alert("Nepostojeći artikli", unexistedProducts.toString(),
								rootPane.getScene().getWindow());
				});
				loadingCsvTask.setOnFailed(workerEvent -> {
					taskUpdateStage.hide();
					controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
				});
				// This listener only prints the cause; onFailed handles the alert.
				loadingCsvTask.exceptionProperty().addListener((obs, old, newValue) -> {
					if (newValue != null) {
						newValue.printStackTrace();
					}
				});

				new Thread(loadingCsvTask).start();
			}
		}
	}

	@SuppressWarnings("unused")
	@FXML
	public void productAdd(ActionEvent event) {
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("priceField", true);
		// The dialog returns "product" and "cena". The cast unboxes "cena", so a missing value
		// throws.
		int mr = controller.showModalDialog("Izbor cenovnika", ScreensController.DIALOG_SELECT_PRODUCT, hm,
				rootPane.getScene().getWindow());
		if (mr == ScreensController.MODAL_RESULT_OK) {
			Product product = (Product) hm.get("product");
			double cena = (double) hm.get("cena");
			Date datePickerValue = Settings.DatefromLocalDateTime(dpDate.getDateTimeValue());

			// Unlike actionAddPrice, this path appends without calling checkIfProductExist. Its
			// discount comes from tfDiscount, or 0 if that text does not parse.
			PriceListDetailes pld = new PriceListDetailes();
			pld.setPriceListDetailsID(new Long(-1));
			pld.setPriceListID(priceList.getPriceListID());
			pld.setProductID(product.getProductID());
			pld.setPrice(cena);
			try {
				pld.setDiscount(Double.parseDouble(tfDiscount.getText()));
			} catch (NumberFormatException e) {
				pld.setDiscount(0);
			}
			pld.setDate(datePickerValue);
			pld.setName(product.getName());
			pld.setCode(product.getCode());
			list.add(pld);
			table.getSelectionModel().select(pld);
			table.scrollTo(pld);
			table.requestFocus();

		}

	}

	@FXML
	public void productRemove(ActionEvent event) {
		// Needs a selected row; the Delete key handler checks this before calling. A stored row is
		// deleted from the database at once, before any save and even if the dialog is then
		// cancelled. A new row is only dropped from the list.
		if (table.getSelectionModel().getSelectedItem().getPriceListDetailsID() != -1) {
			table.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
		}
		list.remove(table.getSelectionModel().getSelectedItem());

	}

	@FXML
	public void close(ActionEvent event) {
		// On the screen, the reload drops unsaved edits; deletions made by productRemove are
		// already in the database.
		modalResult = controller.MODAL_RESULT_CANCEL;
		if (screen) {
			loadTable();
		} else {
			((Stage) rootPane.getScene().getWindow()).close();
		}
	}

	@FXML
	public void save(ActionEvent event) {

		// Takes a snapshot of the rows so the background thread loops over a fixed list.
		ArrayList<PriceListDetailes> pldList = new ArrayList<PriceListDetailes>(table.getItems());
		listNivelation = FXCollections.observableArrayList();
		Stage taskUpdateStage = controller.getSettings().getInfoStage("Upis detalja je u toku...",
				rootPane.getScene().getWindow());
		Task<Void> savingTask = new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				for (int i = 0; i < pldList.size(); i++) {
					// A new row is inserted and takes the returned ID. If that ID is positive, the
					// check below also updates it in the same pass: for example, an insert
					// returning 57 is followed by update. Stored rows are only updated.
					if (pldList.get(i).getPriceListDetailsID() < 0) {

						listNivelation.add(pldList.get(i));

						Long id = pldList.get(i).insert(controller.getSettings().getConnection());
						pldList.get(i).setPriceListDetailsID(id);
					}

					if (pldList.get(i).getPriceListDetailsID() > 0)
						pldList.get(i).update(controller.getSettings().getConnection());
				}

				return null;

			}
		};

		// Runs on the FX thread once every row is written.
		savingTask.setOnSucceeded(workerEvent -> {
			taskUpdateStage.hide();
			modalResult = controller.MODAL_RESULT_OK;
			if (screen) {
				loadTable();
			} else {
				((Stage) rootPane.getScene().getWindow()).close();
			}

		});
		// Rows written before the failure keep their new IDs, so saving again updates them instead
		// of inserting them a second time.
		savingTask.setOnFailed(workerEvent -> {
			taskUpdateStage.hide();
			controller.alert("Obaveštenje", "Neuspešno upisivanje u bazu.", rootPane.getScene().getWindow());
		});
		savingTask.exceptionProperty().addListener((obs, old, newValue) -> {
			// Also hides the info stage, since an exception can be set before onFailed runs.
			taskUpdateStage.hide();
			if (newValue != null) {
				newValue.printStackTrace();
			}
		});
		new Thread(savingTask).start();
	}

	/**
	 * Scans the table's items in order and returns the index of the first row with this product
	 * ID, or -1. Rows appended but not yet saved are included.
	 */
	public int checkIfProductExist(long productID) {
		int i;
		for (i = 0; i < table.getItems().size(); i++) {
			if (table.getItems().get(i).getProductID() == productID)
				return i;

		}
		return -1;
	}

	public void clearFields() {
		// The filter text is copied into its prompt. The discount field is not cleared, so the
		// last discount carries over to the next add.
		tfFilter.requestFocus();
		tfFilter.setPromptText(tfFilter.getText());
		tfPrice.setText("");
		cbProduct.getSelectionModel().clearSelection();
		cbProduct.getEditor().setText("");
	}

}
