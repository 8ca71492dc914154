/*
 * Shows one product's movement rows for a selected warehouse over a date range, and opens a
 * printable report when a row is double-clicked. setScreenParent stores the ScreensController
 * first. init then fills the warehouse combo, sets the date range and registers the Enter-key
 * handler. setParameter builds the product autocomplete, and selecting a product stores it in
 * filteredProduct. The button action or Enter in the product combo fills the table from
 * Document.CALL_productCard_getWarehouse. A double-click dispatches on the document's type: one
 * report is filled on a background Task, one on the FX thread, and invoices are printed through
 * Faktura.
 */
package rs.dorvenor.backoffice.controller.document;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.backoffice.gui.ComboBoxCellFactory;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.Faktura;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class RobnaKarticaControllerWarehouse implements ControlledScreen {
	/**
	 * Set by setScreenParent and used for settings, the database connection, dialogs and alerts,
	 * so every other method needs it set first.
	 */
	private ScreensController controller;

	// za autocomplete
	private Product filteredProduct;
	/**
	 * Stays empty; it is only the initial item list handed to the cell factory, and products come
	 * from the autocomplete.
	 */
	private ArrayList<Product> productList;
	private ComboBoxCellFactory cbCellFactory;
	/**
	 * Fills cbProduct from the typed text, filtered against the warehouse that was selected when
	 * setParameter ran.
	 */
	private AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;

	@FXML
	private BorderPane rootPane;
	@FXML
	private GridPane gridPane;
	@FXML
	private ComboBox<WarehouseCentral> cbWarehouse;
	@FXML
	private TableView<Document> robnaKarticaTable;
	@FXML
	private TableColumn<Document, String> datumColumnRK;
	@FXML
	private TableColumn<Document, String> nazivDokumentaColumnRK;
	@FXML
	private TableColumn<Document, Double> ulazColumnRK;
	@FXML
	private TableColumn<Document, Double> izlazColumnRK;
	@FXML
	private TableColumn<Document, Double> stanjeColumnRK;
	@FXML
	private TableColumn<Document, Double> nabavnaCenaColumnRK;
	@FXML
	private TableColumn<Document, Double> nabavnaVrednostColumnRK;
	@FXML
	private TableColumn<Document, Double> prodajnaCenaColumnRK;
	@FXML
	private TableColumn<Document, Double> prodajnaVrednostColumnRK;
	@FXML
	private ComboBox<Product> cbProduct;
	@FXML
	private Label lblProduct;
	@FXML
	private DatePicker datePickerOdRobnaKartica;
	@FXML
	private DatePicker datePickerDoRobnaKartica;

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	@FXML
	public void initialize() {
		// A custom row factory is needed so that each row gets its own click handler with access
		// to the row's item.
		robnaKarticaTable.setRowFactory(tv -> {
			TableRow<Document> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				// Needs a double click on a non-empty row; the padding rows below the data have no
				// item and would fail on getItem().
				if (event.getClickCount() == 2 && (!row.isEmpty())) {
					// Reloads the full Document by the row's ID, so the type switch and the report
					// parameters use the stored record rather than the table row.
					Document document = Document.getByID(row.getItem().getDocumentID(),
							controller.getSettings().getConnection());
					switch (document.getDocumentTypeID()) {
					case Prijemnica.TYPE: {
						// kalkulacija
						String reportFileName = "rs/dorvenor/backoffice/jasper/PrijemnicaTrgovina.jasper";
						Map<String, Object> hm = new HashMap<>();

						// The memorandum setting is treated as a file path and passed on only if
						// it names an existing regular file; otherwise the report gets an empty
						// string instead of a broken path.
						File file = new File(controller.getSettings().getSetting("company.memorandum",
								controller.getPointOfSale()));
						if (file.exists() && file.isFile()) {
							hm.put("memorandum",
									controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
						} else {
							hm.put("memorandum", "");
						}

						hm.put("person", Person.getByCode("1", controller.getSettings().getConnection()));
						hm.put("documentId", document.getDocumentID());
						hm.put("document", document);
						hm.put("prijemnica", true);
						// Uses the warehouse selected now, which can differ from the one used to
						// fill the table if the combo was changed afterwards.
						hm.put("department",
								cbWarehouse.getSelectionModel().getSelectedItem());
						hm.put("dobavljac", Person.getById(document.getPersonID(), controller));

						// This info window stays up while the fill runs and is hidden in both the
						// success and the failure handler.
						Stage taskUpdateStage = controller.getSettings().getInfoStage(
								"Kreiranje kalkulacije u toku.", rootPane.getScene().getWindow());
						Task<JasperPrint> creatingReport = new Task<JasperPrint>() {
							@Override
							protected JasperPrint call() throws Exception {
								try {
									// The virtualizer lets the filler keep pages gzip-compressed
									// in memory; it only takes effect because it is passed under
									// the REPORT_VIRTUALIZER key.
									JRAbstractLRUVirtualizer virtualizer = new JRGzipVirtualizer(0);
									// Postavljamo Virtualizer za parametar REPORT_VIRTUALIZER
									hm.put("REPORT_VIRTUALIZER", virtualizer);

									// Loads an already compiled .jasper file from the classpath,
									// so no report compilation happens at runtime.
									JasperReport report = (JasperReport) JRLoader
											.loadObject(JRLoader.getResourceInputStream(reportFileName));

									JasperPrint jprint = JasperFillManager.fillReport(report, hm,
											controller.getSettings().getConnection());

									// Marks the virtualizer read-only once filling is finished,
									// before the print is handed to the preview.
									virtualizer.setReadOnly(true);

									return jprint;
								} catch (JRException e) {
									e.printStackTrace();
									// Rethrowing makes the Task end in FAILED state, which
									// triggers setOnFailed below instead of leaving the info
									// window open.
									throw e;
								}
							};
						};
						// Runs on the FX thread after call() returns; the print is wrapped in a
						// preview pane and passed under the "report" key to the print preview
						// dialog.
						creatingReport.setOnSucceeded(eventValue -> {
							taskUpdateStage.hide();
							JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(
									creatingReport.getValue());

							HashMap<String, Object> hm2 = new HashMap<>();
							hm2.put("report", printViewPane);

							controller.showModalDialog("Prijemnica", ScreensController.DIALOG_PRINT_PREVIEW, hm2,
									rootPane.getScene().getWindow());
						});

						creatingReport.setOnFailed(eventValue -> {
							taskUpdateStage.hide();
							controller.alert("Obaveštenje", "Neuspešno kreiranje kalkulacije",
									rootPane.getScene().getWindow());
						});

						// Prints any failure of the task, including exceptions other than
						// JRException that the catch above does not log.
						creatingReport.exceptionProperty().addListener((ov, oldValue, newValue) -> {
							if (newValue != null) {
								newValue.printStackTrace();
							}
						});

						// A plain thread runs the fill so the UI stays responsive; the handlers
						// above come back on the FX thread.
						new Thread(creatingReport).start();
						break;
					}

					// Printing of this type is left entirely to Faktura.printProfaktura.
					case 6:
						// faktura
						Faktura f = new Faktura();
						f.setDocument(document);
						f.printProfaktura(controller, rootPane.getScene().getWindow());
						break;

					// Unlike the case above, this report is filled synchronously on the FX thread
					// with no info window, so the UI waits until the preview opens.
					case 22: {
						// Nalog za ispravku
						String reportFileName = "rs/dorvenor/backoffice/jasper/NalogZaIspravku.jasper";

						Map<String, Object> hm = new HashMap<>();

						// Uses the address of the controller's current object, not of the
						// document's person.
						Address address = Address.getByID(controller.getObject().getAddressID(),
								controller.getSettings().getConnection());
						try {
							File file1 = new File(controller.getSettings().getSetting("company.memorandum",
									controller.getPointOfSale()));
							if (file1.exists() && file1.isFile()) {
								hm.put("memorandum",
										controller.getSettings().getSetting("company.memorandum", controller
												.getPointOfSale()));
							} else {
								hm.put("memorandum", "");
							}
							hm.put("person", Person.getByCode("1", controller.getSettings().getConnection()));
							hm.put("documentId", document.getDocumentID());
							hm.put("document", document);
							hm.put("object", controller.getObject());
							hm.put("company",
									CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller));
							hm.put("department",
									cbWarehouse.getSelectionModel().getSelectedItem());
							hm.put("address", address);
							// Gets the same ID as documentId; the report receives both keys.
							hm.put("parentDocumentId", document.getDocumentID());
							hm.put("ImePrezime", document.getName());
							hm.put("JMBG", document.getJmbg());
							hm.put("BI", document.getFullNumber());
							hm.put("documentNI", true);
							hm.put("datumNaloga", document.getDate());

							JasperReport report = (JasperReport) JRLoader
									.loadObject(JRLoader.getResourceInputStream(reportFileName));

							JasperPrint jprint = JasperFillManager.fillReport(report, hm,
									controller.getSettings().getConnection());

							JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);

							HashMap<String, Object> hm2 = new HashMap<>();
							hm2.put("report", printViewPane);

							controller.showModalDialog("Početno stanje", ScreensController.DIALOG_PRINT_PREVIEW, hm2,
									rootPane.getScene().getWindow());
						} catch (JRException e) {
							e.printStackTrace();
						}
						break;
					}

					// Double-clicking any other document type does nothing.
					default:
						break;
					}
				}
			});
			return row;
		});
	}

	/**
	 * Must run after setScreenParent, because every step reads the controller.
	 */
	public void init() {
		// For these three program kinds the default stylesheets are replaced by the store
		// stylesheet.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		fillWarehouses();

		// The start date comes from Document.Poslednji_popis_department_pre_datuma_v4 called with
		// 1 and today; the end date is today.
		datePickerOdRobnaKartica.setValue(Settings
				.fromDate(Document.Poslednji_popis_department_pre_datuma_v4(1, new Date(), controller.getSettings().getConnection())));
		datePickerDoRobnaKartica.setValue(Settings.fromDate(new Date()));

		// The handler sits on the grid, so Enter pressed in cbProduct reaches it before any other
		// use of the key.
		gridPane.addEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
	}

	/**
	 * The parameter is ignored; this only builds the product autocomplete around the warehouse
	 * that is selected at this moment.
	 */
	@Override
	public void setParameter(Object parameter) {
		// autocomplete
		productList = new ArrayList<>();
		cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList), controller,
				cbWarehouse.getSelectionModel().getSelectedItem(), ScreensController.FILTER_ALL);
		// filteredProduct is only overwritten with a non-null selection, so clearing the selection
		// after a search keeps the last product.
		cbProduct.valueProperty().addListener((ov, oldValue, newValue) -> {
			if (cbProduct.getSelectionModel().getSelectedItem() != null) {
				filteredProduct = cbProduct.getSelectionModel().getSelectedItem();
			}
		});
		cbProductAutoComplete = new AutoCompleteCBWithoutProducts<Product>(cbProduct, controller,
				cbWarehouse.getSelectionModel().getSelectedItem(), ScreensController.FILTER_ALL, new TextField());
		cbProductAutoComplete.setFilterType(ScreensController.FILTER_ALL);
		cbCellFactory.setFilterType(ScreensController.FILTER_ALL);
		cbProduct.valueProperty().addListener((ov, oldValue, newValue) -> {
			if (cbProduct.getSelectionModel().getSelectedItem() != null) {
				filteredProduct = cbProduct.getSelectionModel().getSelectedItem();
			}
		});


	}

	@Override
	public Object getParameter() {
		return null;
	}

	@FXML
	private void prikaziRobnuKarticu() {
		if (filteredProduct == null) {
			return;
		}
		robnaKarticaTable.setVisible(true);
		robnaKarticaTable.getItems().clear();
		popuniTableRobnaKartica();
	}

	private void popuniTableRobnaKartica() {
		// The label is set before the query, so it shows the product name even if loading fails.
		lblProduct.setText(filteredProduct.getName());
		
		try {
			// Converts the picker values to java.util.Date, then to java.sql.Date for the
			// stored-procedure call.
			Date dateOd = Settings.fromLocalDate(datePickerOdRobnaKartica.getValue());
			Date dateDo = Settings.fromLocalDate(datePickerDoRobnaKartica.getValue());
			// If no warehouse is selected, getWarehouseId throws a NullPointerException that the
			// catch below only prints, leaving the table empty.
			robnaKarticaTable.setItems(Document.CALL_productCard_getWarehouse(filteredProduct.getProductID(),
					new java.sql.Date(dateOd.getTime()), new java.sql.Date(dateDo.getTime()),
					cbWarehouse.getSelectionModel().getSelectedItem().getWarehouseId(), controller.getSettings().getConnection()));

			// PropertyValueFactory looks up properties on Document by these names (for example
			// "Date" resolves to a DateProperty() or getDate() method), so they must match
			// Document's accessors.
			datumColumnRK.setCellValueFactory(new PropertyValueFactory<>("Date"));
			makeHeaderWrappable(datumColumnRK);

			ulazColumnRK.setCellValueFactory(new PropertyValueFactory<>("Ulaz"));
			makeHeaderWrappable(ulazColumnRK);

			izlazColumnRK.setCellValueFactory(new PropertyValueFactory<>("Izlaz"));
			makeHeaderWrappable(izlazColumnRK);

			stanjeColumnRK.setCellValueFactory(new PropertyValueFactory<>("Stanje"));
			makeHeaderWrappable(stanjeColumnRK);

			nabavnaCenaColumnRK.setCellValueFactory(new PropertyValueFactory<>("NabavnaCena"));
			makeHeaderWrappable(nabavnaCenaColumnRK);

			nabavnaVrednostColumnRK.setCellValueFactory(new PropertyValueFactory<>("NabavnaVrednost"));
			makeHeaderWrappable(nabavnaVrednostColumnRK);

			prodajnaCenaColumnRK.setCellValueFactory(new PropertyValueFactory<>("ProdajnaCena"));
			makeHeaderWrappable(prodajnaCenaColumnRK);

			prodajnaVrednostColumnRK.setCellValueFactory(new PropertyValueFactory<>("ProdajnaVrednost"));
			makeHeaderWrappable(prodajnaVrednostColumnRK);

			nazivDokumentaColumnRK.setCellValueFactory(new PropertyValueFactory<>("NazivDokumenta"));
			makeHeaderWrappable(nazivDokumentaColumnRK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the combo for the next search; filteredProduct still holds the product just
		// shown.
		cbProduct.getSelectionModel().clearSelection();
	}

	/**
	 * Rebuilds the combo from WarehouseCentral.getList and leaves the first warehouse selected
	 * whenever the list is not empty.
	 */
	private void fillWarehouses() {
		cbWarehouse.getItems().clear();
		for (WarehouseCentral warehouse : WarehouseCentral.getList(controller)) {
			cbWarehouse.getItems().add(warehouse);
			if (!cbWarehouse.getItems().isEmpty()) {
				cbWarehouse.getSelectionModel().select(0);
			}
		}

		if (cbWarehouse.getItems().size() > 0) {
			cbWarehouse.getSelectionModel().selectFirst();
		}
	}

	/**
	 * Replaces the header with a wrapping, centred label; its width is bound to the column width
	 * minus 1, so the text rewraps when the column is resized.
	 */
	private void makeHeaderWrappable(TableColumn<?, ?> col) {
		Label label = new Label(col.getText());
		label.setWrapText(true);
		label.setAlignment(Pos.CENTER);
		label.setTextAlignment(TextAlignment.CENTER);

		StackPane stack = new StackPane();
		stack.getChildren().add(label);
		stack.prefWidthProperty().bind(col.widthProperty().subtract(1));
		label.prefWidthProperty().bind(stack.prefWidthProperty());
		col.setGraphic(stack);
	}

	// Autocomplete
	EventHandler<KeyEvent> eventHandler = new EventHandler<KeyEvent>() {
		// Acts only when cbProduct has focus and Enter is pressed; consuming the event keeps Enter
		// from reaching other handlers, and the table is filled from filteredProduct, which the
		// selection listener has already set.
		public void handle(KeyEvent event) {
			if (cbProduct.isFocused()) {
				switch (event.getCode()) {
				case ENTER:
					event.consume();
					if (cbProduct.getSelectionModel().getSelectedItem() != null) {
						robnaKarticaTable.setVisible(true);
						robnaKarticaTable.getItems().clear();
						popuniTableRobnaKartica();
					}
					break;
				default:
					break;
				}
			}

		}
	};
}
