/*
 * Shows the canceled documents whose dates fall between two date pickers, with a detail table for
 * the selected document, and lets the user reverse a cancellation or print the selected document.
 * setParameter must run first: it needs the ScreensController set by setScreenParent, fills the
 * pickers, wires the cell factories and listeners, and ends with the first load. Changing either
 * date calls populateDocumentTable, which replaces the document list and updates the count and
 * total labels. Changing the selection calls loadDocDetTable, which fills the detail table.
 * printCanceled reads those detail rows, so the printed items are the ones currently shown.
 */
package rs.dorvenor.backoffice.controller;

import java.io.File;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;

import rs.dorvenor.backoffice.controller.reports.ReportMapModel;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.person.Person;

/**
 * Screen controller driven by ScreensController; init does nothing, so all setup happens in
 * setParameter.
 */
public class InactiveDocumentsController implements ControlledScreen {

    /**
     * Set by setScreenParent; every database lookup, dialog and alert here goes through it, so it
     * must be set before setParameter runs.
     */
    ScreensController controller;
    @FXML
    private TableView<DocumentDetails> docDetailesTable;

    @FXML
    private TableColumn<DocumentDetails, String> tcDocDetProduct;

    @FXML
    private TableColumn<DocumentDetails, String> tcBarCode;

    @FXML
    private TableColumn<DocumentDetails, Double> tcDocDetValue;

    @FXML
    private TableColumn<DocumentDetails, Double> tcDocDetQuantity;

    @FXML
    private TableColumn<DocumentDetails, Double>  tcDocDetPrice;

    @FXML
    private TableColumn<DocumentDetails, Double>  tcDocDetDiscount;


    @FXML
    private BorderPane rootPane;

    @FXML
    private TableView<Document> tableDocument;


    @FXML
    private TableColumn<Document, Date> tcDocumentDate;

    @FXML
    private TableColumn<Document, Integer> tcDocumentNumber;

    @FXML
    private TableColumn<Document, Double> tcDocumentValue;
    
    @FXML
    private TableColumn<Document, String> tcDocumentPaymentMethod;

    @FXML
    private TableColumn<Document, String> tcDocumentPerson;

    @FXML
    private TableColumn<Document, String> tcDocumentBI;
    
    @FXML
    private Label title;

    @FXML
    private Label lDocCount;

    @FXML
    private Label lDocValue;

    @FXML
    private DatePicker dpDateTo;

    @FXML
    private DatePicker dpDateFrom;

    @FXML
    private GridPane gridPane;


    public void setScreenParent(ScreensController screenPage){
        controller = screenPage;
    }

    @Override
    public void init(){

    }

    /**
     * The passed parameter is ignored; the screen's state comes from the last open work day, the
     * current time and the two pickers.
     */
    @Override
    public void setParameter(Object parameter) {
        // For program kinds 4, 0 and 6 the stylesheet list is emptied and only the trgovina sheet
        // is applied.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // pocetni datum je pocetak poslednjeg otvorenog radnog dana
        dpDateFrom.setValue(Settings.fromDate(WorkDay.getLastOpenWD((controller)).getDateFrom()));
        // Both pickers get their values before their listeners are attached, so these two
        // assignments do not trigger a reload; the first load is the explicit call at the end of
        // this method.
        dpDateTo.setValue(Settings.fromDate(new Date()));

        // Each change of either bound rereads the list from the database using both current picker
        // values.
        dpDateFrom.valueProperty().addListener((observable, oldValue, newValue) -> {

            populateDocumentTable();

        });

        dpDateTo.valueProperty().addListener((observable, oldValue, newValue) -> {

            populateDocumentTable();

        });

        // Fires on every change of the selected document, including when the list is cleared
        // during a reload; loadDocDetTable then shows an empty detail table. (The selected-items
        // list fires before the selected item is updated, so it would show the previous one.)
        tableDocument.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> loadDocDetTable());

        tcDocumentNumber.setCellValueFactory(new PropertyValueFactory<Document, Integer>("Number"));

        tcDocumentDate.setCellValueFactory(new PropertyValueFactory<Document, Date>("Date"));
        // Dates are shown through the shared Settings date-time formatter; empty rows and null
        // dates get null text, so reused cells do not keep stale values.
        tcDocumentDate.setCellFactory(column -> {
            return new TableCell<Document, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setText(Settings.getDateTimeFromatter().format(item));

                    }
                }
            };
        });

        // Looks up the document's person once for every cell it renders, one Person.getById call
        // per row, and exposes the name through a JavaBean adapter property.
        tcDocumentPerson.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Document, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Document, String> param) {
                try {
                    Person p = Person.getById(param.getValue().getPersonID(), controller);
                    // A bill without a buyer has no person: its cell stays empty.
                    if (p == null) {
                        return null;
                    }
                    // Person type 2 shows the Name bean property and type 1 shows the names1
                    // property; any other type falls through and leaves the cell empty.
                    if(2 == p.getPersonTypeID()) {
                        return JavaBeanStringPropertyBuilder.create().bean(p).name("Name").build();
                    } else if(1 == p.getPersonTypeID()) {
                        return JavaBeanStringPropertyBuilder.create().bean(p).name("names1").build();
                    }

                } catch (NoSuchMethodException e) {
                    // The adapter builder throws NoSuchMethodException when the bean has no
                    // matching getter; the trace is printed and the cell stays empty.
                    e.printStackTrace();
                }
                return null;
            }

        });

        tcDocumentBI.setCellValueFactory(new PropertyValueFactory<Document, String>("FullNumber"));

        tcDocumentPaymentMethod.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Document, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Document, String> param) {
                try {
                    // The payment method is resolved per row through the settings connection, and
                    // its Name is exposed the same way as the person name.
                    PaymentMethod p = PaymentMethod.getByID(param.getValue().getPaymentMethodID(), controller.getSettings().getConnection());
                    return JavaBeanStringPropertyBuilder.create().bean(p).name("Name").build();

                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        // Shows the total after discount, the same value that populateDocumentTable adds into the
        // total label.
        tcDocumentValue.setCellValueFactory(new PropertyValueFactory<Document, Double>("SumWithDiscount"));
        tcDocumentValue.setCellFactory(column -> {
            return new TableCell<Document, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText(null);
                    } else {
                        // Money columns use the Settings format built with 2; the quantity column
                        // uses the one built with 4.
                        setText(Settings.getNumberFormat(2, true).format(item));
                    }
                }
            };
        });



        tcBarCode.setCellValueFactory(new PropertyValueFactory<DocumentDetails, String>("Barcode"));
        tcDocDetProduct.setCellValueFactory(new PropertyValueFactory<DocumentDetails, String>("ProductName"));

        tcDocDetQuantity.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Double>("Quantity"));
        tcDocDetQuantity.setCellFactory(column -> {
            return new TableCell<DocumentDetails, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText(null);
                    } else {
                        // Quantities use the format built with 4, unlike the price, discount and
                        // value columns, which use 2.
                        setText(Settings.getNumberFormat(4, true).format(item));
                    }
                }
            };
        });

        tcDocDetPrice.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Double>("Price"));
        tcDocDetPrice.setCellFactory(column -> {
            return new TableCell<DocumentDetails, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setText(Settings.getNumberFormat(2, true).format(item));
                    }
                }
            };
        });

        tcDocDetDiscount.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Double>("Discount"));
        tcDocDetDiscount.setCellFactory(column -> {
            return new TableCell<DocumentDetails, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setText(Settings.getNumberFormat(2, true).format(item));
                    }
                }
            };
        });
        tcDocDetValue.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Double>("Value"));
        tcDocDetValue.setCellFactory(column -> {
            return new TableCell<DocumentDetails, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setText(Settings.getNumberFormat(2, true).format(item));
                    }
                }
            };
        });

        // The initial load runs after every column is configured, so the first rows render with
        // their formatters.
        populateDocumentTable();
    }

    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * Converts both picker values to Date, fetches the canceled documents in that range and
     * installs them as the table's items. It runs on each picker change and after a cancellation
     * is reversed.
     */
    public void populateDocumentTable(){
        double documentsValue = 0;
        int numberOfDocuments = 0;

        Date from = Settings.fromLocalDate((dpDateFrom.getValue()));
        Date to = Settings.fromLocalDate((dpDateTo.getValue()));

        ObservableList<Document> canceleddDocuments = Document.getCanceledDocuments(controller, from, to);

        // Empties the list the table currently holds before the fresh list is installed.
        tableDocument.getItems().clear();
        tableDocument.setItems(canceleddDocuments);

        // The total is the sum of SumWithDiscount over the loaded documents: two documents of
        // 120.50 and 79.50 give 200.0, which is written with String.valueOf and no number
        // formatting.
        for(Document document : canceleddDocuments){
            documentsValue += document.getSumWithDiscount();
        }

        numberOfDocuments = canceleddDocuments.size();

        lDocCount.setText(String.valueOf(numberOfDocuments));
        lDocValue.setText(String.valueOf(documentsValue));



    }

    /**
     * Fills the detail table for the document currently selected in tableDocument.
     */
    private void loadDocDetTable() {
        ObservableList<DocumentDetails> detailesList;
        try {
            // With no selection, getSelectedItem returns null and calling getDocumentID on it
            // throws NullPointerException, which sends control to the fallback below.
            detailesList = DocumentDetails.getObeservableList(tableDocument.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());

        } catch (NullPointerException nullPointerException) {
            // The fallback list is empty, so the detail table is cleared instead of keeping the
            // previous document's rows.
            detailesList = FXCollections.observableArrayList();
        }
        docDetailesTable.setItems(detailesList);
    }

    /**
     * Asks for a yes/no confirmation, then calls cancelDocument on the selected canceled document
     * and reloads the list; with no selection it only shows an alert.
     */
    @FXML
    void returnCanceld(ActionEvent event) {

        Document document = tableDocument.getSelectionModel().getSelectedItem();
        if(document != null){
            HashMap<String,Object> paramererMap = new HashMap<>();
            paramererMap.put("title", "Poništenje storna");
            paramererMap.put("text", "Da li ste sigurni da želite da poništite storo izabranog računa");
            // The modal dialog is owned by this screen's window; only MODAL_RESULT_YES goes on,
            // and any other result leaves the document unchanged.
            int resultYesNo = controller.showModalDialog("", ScreensController.DIALOG_YES_NO, paramererMap, rootPane.getScene().getWindow());

            if (resultYesNo == ScreensController.MODAL_RESULT_YES) {
                document.cancelDocument(controller, document.getDocumentID());

                // Reloading applies the current date range again, so the list, count and total
                // reflect the changed document.
                populateDocumentTable();
            }
        } else controller.alert("Obavestenje", "Morate odabrati dokument iz tabele kako bi poništili storno", rootPane.getScene().getWindow());



    }

    /**
     * Prints the selected document together with the rows currently in the detail table; these
     * match because the selection listener reloads the details on every change.
     */
    @FXML
    void printCanceled(ActionEvent event) {



        // Classpath location of the compiled report, which is read through
        // JRLoader.getResourceInputStream.
        String source = "rs/dorvenor/backoffice/jasper/canceledDocuments.jasper";
        ObservableList<DocumentDetails> list  = docDetailesTable.getItems();
        Document document = tableDocument.getSelectionModel().getSelectedItem();

        if(document != null) {

            File file = new File(source);
            // The same bean data source goes into the parameter map under datasource and is also
            // passed to fillReport as the main data source.
            JRBeanCollectionDataSource datasource = new JRBeanCollectionDataSource(list);

            // Starts from the shared report map built from the controller and adds this document
            // under the key document.
            Map<String, Object> parametersMap = ReportMapModel.getReportMap(controller);
            parametersMap.put("datasource", datasource);
            parametersMap.put("document", document);


            try {
                JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(source));
                JasperPrint jp = JasperFillManager.fillReport(report, parametersMap, datasource);
                // Passing false keeps the application running when the viewer window is closed.
                JasperViewer.viewReport(jp, false);
            } catch (JRException e) {
                // If loading or filling fails, the trace is printed and no viewer opens.
                e.printStackTrace();
            }
        } else controller.alert("Obavestenje", "Morate odabrati dokument iz tabele kako bi se štampa pokrenula", rootPane.getScene().getWindow());

    }


}
