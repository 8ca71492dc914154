/*
 * Drives a JavaFX screen that lists, for one product, department and date range, the documents
 * returned by Document.CALL_productCard_get, totals their Ulaz and Izlaz values and opens Jasper
 * print previews. init fills the department box and the default dates, and it has to run before
 * setParameter, which reads the selected department to build the product autocomplete. Picking a
 * product stores it in filteredProduct. Pressing Enter in the product box or running the
 * prikaziRobnuKarticu action then reloads the table through popuniTableRobnaKartica.
 * Double-clicking a row reloads that document and previews it according to its type, and
 * excelAction previews the whole card as a report.
 */
package rs.dorvenor.backoffice.controller.document;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ObservableValue;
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
import net.sf.jasperreports.engine.JRParameter;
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
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.Faktura;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

/**
 * Of the ControlledScreen callbacks, getParameter always returns null; setScreenParent, init and
 * setParameter set up the screen's state.
 */
public class RobnaKarticaController implements ControlledScreen {

    /**
     * Set by setScreenParent and used for settings, the database connection and dialogs; init
     * dereferences it at once, so it must be set before init runs.
     */
    private ScreensController controller;
    /**
     * Holds the last non-null product chosen in cbProduct. It survives the selection being cleared
     * after each load, so the same product can be shown again with other dates or another
     * department.
     */
    private Product filteredProduct;
    private ArrayList<Product> productList;
    private ComboBoxCellFactory cbCellFactory;
    private AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;

    String pathWithoutName = null;

    @FXML
    private BorderPane rootPane;
    @FXML
    private GridPane gridPane;
    @FXML
    private ComboBox<Department> cbDepartment;
    @FXML
    private TableView<Document> robnaKarticaTable;
    @FXML
    private TableColumn<Document, String> datumColumnRK, nazivDokumentaColumnRK;
    @FXML
    private TableColumn<Document, Double> ulazColumnRK, izlazColumnRK, stanjeColumnRK, nabavnaCenaColumnRK, nabavnaVrednostColumnRK, prodajnaCenaColumnRK, prodajnaVrednostColumnRK;
    @FXML
    private ComboBox<Product> cbProduct;
    @FXML
    private Label lblProduct, lblUlaz, lblIzlaz, lblStanje;

    @FXML
    private DatePicker datePickerOdRobnaKartica, datePickerDoRobnaKartica;

    /**
     * Registered on gridPane in init, so it receives key presses from the grid's children, but it
     * acts only while cbProduct has focus. ENTER is consumed even when nothing is selected, which
     * stops its further propagation. With a selection, it reloads the table for the product that
     * the value listener stored in filteredProduct.
     */
    EventHandler<KeyEvent> eventHandler = new EventHandler<KeyEvent>() {
        @Override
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

    @Override
    public void setScreenParent(ScreensController screenPage) {
        this.controller = screenPage;
    }

    @FXML
    public void initialize() {

        // Each row gets its own click handler. A double click on a non-empty row re-reads the
        // document by ID and branches on its type; types without a case here do nothing.
        robnaKarticaTable.setRowFactory(tv -> { // dvostruki klik otvara stampu dokumenta

            TableRow<Document> row = new TableRow<>();

            row.setOnMouseClicked(event -> {

                if (event.getClickCount() == 2 && (!row.isEmpty())) {

                    // The record is fetched from the database by ID instead of using the row item,
                    // so the report receives the stored document.
                    Document document = Document.getByID(row.getItem().getDocumentID(), controller.getSettings().getConnection());

                    switch (document.getDocumentTypeID()) {
                        case Prijemnica.TYPE: {
                            String reportFileName = "rs/dorvenor/backoffice/jasper/PrijemnicaTrgovina.jasper";
                            Map<String, Object> hm = new HashMap<>();

                            // The memorandum setting is passed to the report only when it names an
                            // existing regular file; otherwise the parameter is an empty string.
                            File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
                            if (file.exists() && file.isFile()) {
                                hm.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
                            } else {
                                hm.put("memorandum", "");
                            }

                            hm.put("person", Person.getByCode("1", controller.getSettings().getConnection()));
                            hm.put("documentId", document.getDocumentID());
                            hm.put("document", document);
                            hm.put("prijemnica", true);
                            hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
                            hm.put("dobavljac", Person.getById(document.getPersonID(), controller));

                            // The info stage stays visible while the report fills off the FX
                            // thread; the success handler and the failure handler both hide it.
                            Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje kalkulacije u toku.", rootPane.getScene().getWindow());

                            // Loading and filling run in call() on a new thread so the UI stays
                            // responsive. The succeeded and failed handlers run on the JavaFX
                            // application thread, where building the preview and showing dialogs
                            // is allowed.
                            Task<JasperPrint> creatingReport = new Task<JasperPrint>() {

                                @Override
                                protected JasperPrint call() throws Exception {

                                    try {
                                        // The virtualizer goes into the parameter map under
                                        // REPORT_VIRTUALIZER so the fill can keep pages
                                        // gzip-compressed. It is set read-only once filling is
                                        // finished.
                                        JRAbstractLRUVirtualizer virtualizer = new JRGzipVirtualizer(0);

                                        hm.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
                                        JasperReport report = null;
                                        report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
                                        JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
                                        virtualizer.setReadOnly(true);

                                        return jprint;

                                    } catch (JRException e) {
                                        // A JRException is logged and rethrown, so the task fails
                                        // and setOnFailed shows the alert.
                                        e.printStackTrace();
                                        throw e;
                                    }
                                }
                            };

                            // On success, the filled JasperPrint from getValue() is wrapped in a
                            // preview pane and passed to the print-preview dialog under the key
                            // report.
                            creatingReport.setOnSucceeded(succeeded -> {
                                taskUpdateStage.hide();
                                JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(creatingReport.getValue());
                                HashMap<String, Object> hm2 = new HashMap<>();
                                hm2.put("report", printViewPane);
                                controller.showModalDialog("Prijemnica", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
                            });

                            creatingReport.setOnFailed(failed -> {
                                taskUpdateStage.hide();
                                controller.alert("Obaveštenje", "Neuspešno kreiranje kalkulacije", rootPane.getScene().getWindow());
                            });

                            // Prints the stack trace of any exception the task ends with. A
                            // JRException is therefore printed twice, once here and once in
                            // call().
                            creatingReport.exceptionProperty().addListener((ObservableValue<? extends Throwable> obs, Throwable old, Throwable newValue) -> {
                                if (newValue != null) {
                                    newValue.printStackTrace();
                                }
                            });
                            //pokreni thread
                            Thread thread = new Thread(creatingReport);
                            thread.start();

                        }
                        break;

                        // Attaches the reloaded document to a new Faktura and leaves the whole
                        // print to printProfaktura.
                        case 6: {

                            Faktura f = new Faktura();
                            f.setDocument(document);

                            f.printProfaktura(controller, rootPane.getScene().getWindow());

                        }
                        break;

                        // Unlike the Prijemnica.TYPE branch, this report is loaded and filled
                        // synchronously on the FX thread. A JRException is only printed, with no
                        // info stage and no alert.
                        case 22: {

                            String reportFileName = "rs/dorvenor/backoffice/jasper/NalogZaIspravku.jasper";

                            Map<String, Object> hm = new HashMap<>();

                            // The address and the company come from controller.getObject(), not
                            // from the clicked document.
                            Address address = Address.getByID((controller.getObject()).getAddressID(), controller.getSettings().getConnection());

                            try {
                                File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
                                if (file.exists() && file.isFile()) {
                                    hm.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
                                } else {
                                    hm.put("memorandum", "");
                                }

                                hm.put("person", Person.getByCode("1", controller.getSettings().getConnection()));
                                hm.put("documentId", document.getDocumentID());
                                hm.put("document", document);
                                hm.put("object", controller.getObject());
                                hm.put("company", CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller));
                                hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
                                hm.put("address", address);
                                // documentId and parentDocumentId both receive the clicked
                                // document's ID.
                                hm.put("parentDocumentId", document.getDocumentID());
                                hm.put("ImePrezime", document.getName());
                                hm.put("JMBG", document.getJmbg());
                                hm.put("BI", document.getFullNumber());
                                hm.put("documentNI", true);
                                hm.put("datumNaloga", document.getDate());

                                JasperReport report = null;

                                report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
                                JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
                                JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
                                HashMap<String, Object> hm2 = new HashMap<>();
                                hm2.put("report", printViewPane);
                                controller.showModalDialog("Početno stanje", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
                            } catch (JRException e) {
                                e.printStackTrace();
                            }

                        }
                        break;

                    }

                }
            });

            return row;

        });

    }

    @Override
    public void init() {

        // For these three program-type values the stylesheet list is replaced by the single
        // trgovina stylesheet; for any other value the FXML stylesheets stay.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

        }

        // Departments must be loaded here, because setParameter dereferences the selected
        // department.
        fillDepartment();

        // The start date defaults to the date that
        // Document.Poslednji_popis_department_pre_datuma_v4 returns for argument 1 and today. If
        // that lookup or the conversion throws a NullPointerException, the range starts today
        // instead.
        try {
            datePickerOdRobnaKartica.setValue(Settings.fromDate(Document.Poslednji_popis_department_pre_datuma_v4(1, new Date(), controller.getSettings().getConnection())));
        } catch (NullPointerException e) {
            datePickerOdRobnaKartica.setValue(Settings.fromDate(new Date()));
        }
        datePickerDoRobnaKartica.setValue(Settings.fromDate(new Date()));

        gridPane.addEventHandler(KeyEvent.KEY_PRESSED, eventHandler);

    }

    /**
     * Requires a selected department, so it depends on init having filled cbDepartment with at
     * least one entry; otherwise getDepartmentID throws.
     */
    @Override
    public void setParameter(Object parameter) {

        productList = new ArrayList<>();

        cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList), controller, cbDepartment.getSelectionModel().getSelectedItem(), ScreensController.FILTER_ALL);

        // Only non-null selections are copied, so clearing the selection after a load keeps the
        // last product in filteredProduct.
        cbProduct.valueProperty().addListener(
                (ObservableValue<? extends Object> ov, Object oldValue, Object newValue) -> {
                    if (cbProduct.getSelectionModel().getSelectedItem() != null) {
                        filteredProduct = cbProduct.getSelectionModel().getSelectedItem();
                    }
                });

        // The autocomplete is built with the department ID selected at this moment. Changing
        // cbDepartment later does not rebuild it here, whereas popuniTableRobnaKartica reads the
        // department that is selected when it runs.
        cbProductAutoComplete = new AutoCompleteCBWithoutProducts<>(cbProduct, controller, cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(), ScreensController.FILTER_ALL, new TextField());
        cbProductAutoComplete.setFilterType(ScreensController.FILTER_ALL);
        cbCellFactory.setFilterType(ScreensController.FILTER_ALL);
        cbProduct.valueProperty().addListener(
                (ObservableValue<? extends Object> ov, Object oldValue, Object newValue) -> {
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
        // Does nothing until a product has been picked at least once.
        if (filteredProduct == null) {
            return;
        }

        robnaKarticaTable.setVisible(true);
        robnaKarticaTable.getItems().clear();
        popuniTableRobnaKartica();
    }

    /**
     * Precondition: filteredProduct is not null, because its name is read before the try. Loads
     * the rows for the product, the two picker dates and the current department, binds the
     * columns, recomputes the totals and finally clears the product selection.
     */
    private void popuniTableRobnaKartica() {

        lblProduct.setText(filteredProduct.getName());

        try {

            Date dateOd = Settings.fromLocalDate(datePickerOdRobnaKartica.getValue());

            Date dateDo = Settings.fromLocalDate(datePickerDoRobnaKartica.getValue());

            // The java.util.Date values are converted to java.sql.Date for the stored call. If
            // anything here throws, for example an empty date picker, the table keeps the empty
            // list the callers just cleared, so the totals below show 0.0.
            robnaKarticaTable.setItems(Document.CALL_productCard_get(filteredProduct.getProductID(), new java.sql.Date(dateOd.getTime()), new java.sql.Date(dateDo.getTime()), cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(), controller.getSettings().getConnection()));

            // Column bindings and header graphics are set again on every load; each
            // makeHeaderWrappable call replaces the graphic set before.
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

//        Za filtrirane dokumente
        ulazIzlazStanje();

        // Clearing the selection empties the combo box but leaves filteredProduct unchanged,
        // because both value listeners ignore null.
        cbProduct.getSelectionModel().clearSelection();
    }

    private void fillDepartment() {

        cbDepartment.getItems().clear();

        for (Department d : Department.getList(controller.getObject(), controller.getSettings().getConnection())) {
            cbDepartment.getItems().add(d);
        }

        // When the list is empty nothing is selected, and later reads of the selected department
        // return null.
        if (cbDepartment.getItems().size() > 0) {
            cbDepartment.getSelectionModel().selectFirst();
        }

    }

    /**
     * Replaces the column header with a centered, wrapping label. The label's width follows the
     * column width minus one pixel, so the text rewraps whenever the column is resized.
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

    /**
     * Sums Ulaz and Izlaz over all rows now in the table and shows stanje as their difference, not
     * the Stanje value of any row. Example: rows with Ulaz 10 and 0 and Izlaz 0 and 4 give the
     * labels 10.0, 4.0 and 6.0. An empty table shows 0.0 in all three labels.
     */
    private void ulazIzlazStanje() {

        double ulaz = 0;
        double izlaz = 0;
        double stanje = 0;

        for (Document document : robnaKarticaTable.getItems()) {

            ulaz += document.getUlaz();
            izlaz += document.getIzlaz();
        }
        stanje = ulaz - izlaz;

        lblUlaz.setText(String.valueOf(ulaz));
        lblIzlaz.setText(String.valueOf(izlaz));
        lblStanje.setText(String.valueOf(stanje));

    }

    /**
     * Bound from FXML; it opens the Jasper print preview of the card through printJasper.
     */
    @FXML
    private void excelAction() {

        printJasper();
    }

    /**
     * Fills the report with the same inputs as the table: filteredProduct, the selected department
     * ID and the two picker dates as java.sql.Date. It needs a product picked beforehand, because
     * filteredProduct is read without a null check. It runs synchronously on the FX thread, and a
     * JRException is only printed.
     */
    private void printJasper() {

        String reportFileName = "rs/dorvenor/backoffice/jasper/RobnaKaricaDetaljiArtikla.jasper";

        Map<String, Object> hm = new HashMap<>();

        hm.put("productName", filteredProduct.getName());
        hm.put("productID", filteredProduct.getProductID());
        hm.put("department", cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID());

        hm.put("dateOd", new java.sql.Date((Settings.fromLocalDate(datePickerOdRobnaKartica.getValue())).getTime()));
        hm.put("dateDo", new java.sql.Date((Settings.fromLocalDate(datePickerDoRobnaKartica.getValue())).getTime()));

        try {

            JasperReport report = null;
            report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection()
            );

            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            controller.showModalDialog("Robna kartica artikla", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene()
                    .getWindow());
        } catch (JRException e) {
            e.printStackTrace();
        }

    }

}
