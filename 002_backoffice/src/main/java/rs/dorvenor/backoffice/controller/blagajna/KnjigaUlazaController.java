/*
 * Lists incoming documents of the type with code "PR", filtered by supplier, date range, search
 * text and paid or currency-date flags. It also shows the payment records of the selected document
 * in a second table, with totals for both tables in two labels. initialize wires the listeners
 * that reload the main table on every filter change. setScreenParent must run before init and
 * before any reload, since every database call goes through the stored controller. Payments are
 * added through a modal dialog. The two print actions fill JasperReports reports on a background
 * Task and show the result in a preview dialog.
 */
package rs.dorvenor.backoffice.controller.blagajna;

import java.io.File;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.PaymentRecord;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.gui.DoubleTableCellFactory;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

/**
 * Screen controller plugged into ScreensController through the ControlledScreen interface; each
 * loader and action reads connection, settings and dialogs from the stored controller.
 */
public class KnjigaUlazaController implements ControlledScreen{
    /**
     * Set by setScreenParent; stays null until then, so init and every loader depend on that call
     * having happened first.
     */
    private ScreensController controller;
    /**
     * One shared factory renders all three Double columns: document value, paid value and payment
     * amount.
     */
    private final DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(4,true);
    /**
     * Reset to 0 in init and passed unchanged to Document.getKnjigaList; nothing else in this
     * class changes it.
     */
    private int interval;
    /**
     * Joining both radio buttons to this group lets only one of them be selected at a time, and
     * that choice reaches getKnjigaListPrikazi.
     */
    private ToggleGroup tGroup = new ToggleGroup();


    @FXML private BorderPane rootPane;
    @FXML private ComboBox<Person> cbPerson;
    @FXML private DatePicker dpFrom;
    @FXML private DatePicker dpTo;
    @FXML private TableView<Document> table;
    @FXML private TableColumn<Document, Integer> columnNumber;
    @FXML private TableColumn<Document, Date> columnDocDate;
    @FXML private TableColumn<Document, Date> columnDate;
    @FXML private TableColumn<Document, String> columnPerson;
    /**
     * Declared with Object as row type, like the other two Double columns, to match the
     * PropertyValueFactory<Object,Double> and the shared cellFactory set on them.
     */
    @FXML private TableColumn<Object, Double> columnValue;
    @FXML private TableColumn<Object, Double> columnValuePaid;
    @FXML private TableView<PaymentRecord> tablePR;
    @FXML private TableColumn<PaymentRecord, Date> columnPRDate;
    @FXML private TableColumn<Object, Double> columnPRPaidAmount;
    @FXML private TableColumn<PaymentRecord, String> columnPRNote;
    @FXML private TextField tfFilter;
    @FXML private TextField tfDaysUValuti;
    @FXML private CheckBox cbPaid;
    @FXML private CheckBox cbUValuti;
    @FXML private CheckBox cbVanValute;
    @FXML private RadioButton prikaziUValuti;
    @FXML private RadioButton prikaziVanValute;
    @FXML private Button btnPaid;
    @FXML private Button btnPrint;
    @FXML private Button btnPrintAll;
    @FXML private Label lblAllDocValue;
    @FXML private Label lblByDocValue;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @FXML
    public void initialize(){

        // Every edit to the search text, keystroke by keystroke, reloads the whole document list
        // from the database.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                loadTableDocuments();
            }
        });

        // Keeps the day count digits-only so that Integer.parseInt in loadTableDocumentsPrikazi
        // receives no letters.
        tfDaysUValuti.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The pattern \d* also matches an empty string, so clearing the field is allowed.
                // Typing "1a2" is rewritten to "12", which fires this listener again and then
                // passes the check, so the rewrite does not loop.
                if (!newValue.matches("\\d*")) {
                    tfDaysUValuti.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });


        dpFrom.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                loadTableDocuments();
            }
        });
        dpTo.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                loadTableDocuments();
            }
        });
        cbPerson.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                loadTableDocuments();
            }
        });
        // Checking the paid box clears both currency boxes, and unchecking it selects both, so
        // this handler never leaves paid and a currency filter selected together.
        cbPaid.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                if (cbPaid.isSelected()) {
                    cbUValuti.setSelected(false);
                    cbVanValute.setSelected(false);

                } else {
                    cbUValuti.setSelected(true);
                    cbVanValute.setSelected(true);

                }
                loadTableDocuments();
            }
        });
        // Runs on both checking and unchecking; it always clears the paid box and re-enables the
        // day field before reloading.
        cbUValuti.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                cbPaid.setSelected(false);
                tfDaysUValuti.setDisable(false);
                loadTableDocuments();
            }
        });
        // Unlike the handler above, this one disables the day count field; whichever of the two
        // boxes was clicked last decides that field's state.
        cbVanValute.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent t) {
                cbPaid.setSelected(false);
                tfDaysUValuti.setDisable(true);
                loadTableDocuments();

            }
        });

        // grupisanje radio dugmica za prikazi fakture u valuti ili van valute
        prikaziUValuti.setToggleGroup(tGroup);
        prikaziVanValute.setToggleGroup(tGroup);

        // A new selection enables the payment button and loads that document's payment records.
        // Printing is enabled only when at least one record was found; an empty selection disables
        // both buttons.
        table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Document>() {
            @Override
            public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue) {
                if(newValue != null){
                    btnPaid.setDisable(false);
                    loadTablePR(newValue.getDocumentID());
                    // This check reads tablePR right after loadTablePR replaced its items, so it
                    // reflects the newly selected document.
                    if(!tablePR.getItems().isEmpty()){
                        btnPrint.setDisable(false);
                    }
                }else{
                    btnPaid.setDisable(true);
                    btnPrint.setDisable(true);
                }
            }
        });
        // A double-click on a row holding a document opens the same payment dialog as the button.
        // The isEmpty check skips the blank filler rows below the data.
        table.setRowFactory(tv -> {
            TableRow<Document> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    paidAction();
                }
            });
            return row;
        });

    }
    /**
     * Does nothing while the day field is empty, which keeps parseInt from receiving "". Clearing
     * the field after the load means a second press needs a new number first.
     */
    @FXML
    private void prikaziAction() {
        if (!tfDaysUValuti.getText().equals("")) {
            loadTableDocumentsPrikazi();
            tfDaysUValuti.setText("");
        }
    }


    /**
     * Must be called after setScreenParent. It sets the range from the start of the last open work
     * day to today and fills the supplier box.
     */
    public void init() {
        dpFrom.setValue(Settings.fromDate(WorkDay.getLastOpenWD(controller).getDateFrom()));
        dpTo.setValue(LocalDate.now());
        interval=0;

        // Placeholder entry with ID -1, put ahead of the suppliers and selected first, so the
        // screen opens on it.
        Person p = new Person();
        p.setPersonID(-1);
        p.setName("Svi dobavljači");

        cbPerson.getItems().add(p);
        cbPerson.getItems().addAll(Person.getListByCategory(
                PersonCategory.SUPPLIER, true,controller.getSettings().getConnection()));
        cbPerson.getSelectionModel().selectFirst();

        // The day field is enabled here only if the currency-date box already starts selected;
        // otherwise it keeps the state it started with.
        if (cbUValuti.isSelected()) {
            tfDaysUValuti.setDisable(false);
        }
        loadTableDocuments();
    }

    /**
     * The parameter itself is ignored. Only for program kinds 4, 0 and 6 is the stylesheet list
     * cleared and replaced with the five sheets below; other kinds keep the sheets they already
     * have.
     */
    @Override
    public void setParameter(Object parameter) {

        if (controller.getVrstaPrograma() == 4 ||
                controller.getVrstaPrograma() == 0 ||
                controller.getVrstaPrograma() == 6) {
            // Clearing first keeps the default sheets from mixing with the replacement set.
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
        }
    }

    @Override
    public Object getParameter() {
        // Nothing is passed back to the caller of this screen.
        return null;
    }

    /**
     * Same column setup as loadTableDocuments, but the rows come from getKnjigaListPrikazi. That
     * call uses the chosen radio button and the day count in place of the date range, search text
     * and checkboxes. The caller guarantees the day field is non-empty.
     */
    private void loadTableDocumentsPrikazi(){
        columnNumber.setCellValueFactory(new PropertyValueFactory<>("Number"));
        columnDocDate.setCellValueFactory(new PropertyValueFactory<>("Date"));
        columnDocDate.setCellFactory(column -> {return new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(Settings.getDateTimeFromatter().format(item));
                } else {
                    setText(null);
                }
            }
        };});
        columnDate.setCellValueFactory(new PropertyValueFactory<>("CurrencyDate"));
        columnDate.setCellFactory(column -> {return new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(Settings.getDateTimeFromatter().format(item));
                } else {
                    setText(null);
                }
            }
        };});
        // Looks up the person for each cell and binds the cell to that bean's Name property. If
        // building the binding throws NoSuchMethodException or NullPointerException, null is
        // returned and the cell stays blank.
        columnPerson.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Document, String>, ObservableValue<String>>(){
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Document, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(
                            Person.getById(param.getValue().getPersonID(), controller)
                    ).name("Name").build();
                } catch (NoSuchMethodException | NullPointerException e) {
                    return null;
                }
            }
        });

        columnValue.setCellValueFactory(new PropertyValueFactory<Object,Double>("SumWithDiscount"));
        columnValue.setCellFactory(cellFactory);
        columnValuePaid.setCellValueFactory(new PropertyValueFactory<Object,Double>("Paid"));
        columnValuePaid.setCellFactory(cellFactory);

        // The type ID for code "PR" is looked up again on each reload and passed on as a string.
        String type = String.valueOf(DocumentType.getByCode("PR", controller.getSettings().getConnection()).getDocumentTypeID());
        table.setItems(Document.getKnjigaListPrikazi(cbPerson.getSelectionModel().getSelectedItem(),type,
                prikaziUValuti.isSelected(),prikaziVanValute.isSelected(),
                Integer.parseInt(tfDaysUValuti.getText().trim()),controller));

        // After new rows arrive, the payment button is disabled, the total is recomputed, and the
        // payment table is emptied so it no longer shows records of a document from the earlier
        // list.
        btnPaid.setDisable(true);
        allDocValue();
        tablePR.getItems().clear();
    }
    /**
     * Main reload, called by every filter control, by init and after a confirmed payment. Cell
     * value and cell factories are reinstalled on each call before the new items are set.
     */
    private void loadTableDocuments(){
        columnNumber.setCellValueFactory(new PropertyValueFactory<>("Number"));
        columnDocDate.setCellValueFactory(new PropertyValueFactory<>("Date"));
        columnDocDate.setCellFactory(column -> {return new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(Settings.getDateTimeFromatter().format(item));
                } else {
                    setText(null);
                }
            }
        };});
        columnDate.setCellValueFactory(new PropertyValueFactory<>("CurrencyDate"));
        columnDate.setCellFactory(column -> {return new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(Settings.getDateTimeFromatter().format(item));
                } else {
                    setText(null);
                }
            }
        };});
        columnPerson.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Document, String>, ObservableValue<String>>(){
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Document, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(
                            Person.getById(param.getValue().getPersonID(), controller)
                    ).name("Name").build();
                } catch (NoSuchMethodException | NullPointerException e) {
                    return null;
                }
            }
        });
        columnValue.setCellValueFactory(new PropertyValueFactory<Object,Double>("SumWithDiscount"));
        columnValue.setCellFactory(cellFactory);
        columnValuePaid.setCellValueFactory(new PropertyValueFactory<Object,Double>("Paid"));
        columnValuePaid.setCellFactory(cellFactory);

        String type = String.valueOf(DocumentType.getByCode("PR", controller.getSettings().getConnection()).getDocumentTypeID());
        // The date pickers are converted with Settings.fromLocalDate. The supplier may be the -1
        // placeholder, which is passed along like any other person.
        table.setItems(Document.getKnjigaList(cbPerson.getSelectionModel().getSelectedItem(),type,
                Settings.fromLocalDate(dpFrom.getValue()),Settings.fromLocalDate(dpTo.getValue()),
                tfFilter.getText(),cbPaid.isSelected(),cbUValuti.isSelected(),cbVanValute.isSelected(),
                interval,controller));

        // Same clean-up as in loadTableDocumentsPrikazi: button disabled, document total
        // refreshed, payment table emptied.
        btnPaid.setDisable(true);
        allDocValue();
        tablePR.getItems().clear();
    }
    /**
     * Fills the payment table for one document ID, then refreshes the payment total from the rows
     * just loaded. It is called from the main table's selection listener.
     */
    private void loadTablePR(long documentID){

        columnPRNote.setCellValueFactory(new PropertyValueFactory<>("note"));
        // The date column shows each record's creation timestamp, formatted with the same
        // formatter as the document dates.
        columnPRDate.setCellValueFactory(new PropertyValueFactory<>("sysCreateDate"));
        columnPRDate.setCellFactory(column -> {return new TableCell<PaymentRecord, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(Settings.getDateTimeFromatter().format(item));
                } else {
                    setText(null);
                }
            }
        };});
        columnPRPaidAmount.setCellValueFactory(new PropertyValueFactory<Object,Double>("paidAmount"));
        columnPRPaidAmount.setCellFactory(cellFactory);

        tablePR.setItems(PaymentRecord.getListByDocumentId(controller,documentID));

        byDocValue();
    }

    /**
     * Passes the controller and the selected document to the payment dialog. The list is reloaded
     * only when the dialog returns MODAL_RESULT_OK, so cancelling leaves the table and its
     * selection as they were.
     */
    @FXML
    private void paidAction() {
        if(table.getSelectionModel().getSelectedItem() != null){
            HashMap<String, Object> hMap = new HashMap<String, Object>();
            hMap.put("controller", controller);
            hMap.put("document", table.getSelectionModel().getSelectedItem());
            int result = controller.showModalDialog("Dodavanje placanja",
                    ScreensController.DIALOG_BACKOFFICE_PAID_AMOUNT, hMap,
                    rootPane.getScene().getWindow());
            if (result == ScreensController.MODAL_RESULT_OK) {
                loadTableDocuments();
            }
        }else{
            controller.alert("Obavestenje", "Morate odabrati dokument iz tabele za koji zelite da odradite placanje",
                    rootPane.getScene().getWindow());
        }
    }
    /**
     * Builds report parameters on the FX thread, then fills the report in a Task so the window
     * stays responsive while the report is built.
     */
    @FXML
    private void printAction() {
        if (table.getSelectionModel().getSelectedItem() != null) {
            String reportFileName = "rs/dorvenor/backoffice/jasper/blagajna/KnjigaUlaza.jasper";
            Map<String, Object> hm = new HashMap<String, Object>();
            Document document = table.getSelectionModel().getSelectedItem();
            CompanyConfig company = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(),controller);
            hm.put("objekat", controller.getObject());
            hm.put("company", company);
            // The memorandum setting is passed on only when it names an existing regular file;
            // otherwise the report gets an empty string.
            File file = new File(controller.getSettings().getSetting("company.memorandum",controller.getPointOfSale()));
            if (file.exists() && file.isFile()) {
                hm.put("memorandum", controller.getSettings().getSetting("company.memorandum",controller.getPointOfSale()));
            } else {
                hm.put("memorandum", "");
            }
            // The report also receives the person with code "1", the document, its ID and the
            // supplier looked up from the document.
            hm.put("person", Person.getByCode("1",controller.getSettings().getConnection()));
            hm.put("documentId", document.getDocumentID());
            hm.put("document", document);
            hm.put("dobavljac", Person.getById(document.getPersonID(), controller));
            Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje stampe placanja u toku.", rootPane.getScene().getWindow());
            Task<JasperPrint> creatingReport = new Task<JasperPrint>() {
                @Override
                protected JasperPrint call() throws Exception {
                    try {
                        // A gzip virtualizer is put into the parameter map so the filled pages are
                        // held compressed. The map is filled here, inside the task, before
                        // fillReport reads it.
                        JRAbstractLRUVirtualizer virtualizer = new JRGzipVirtualizer(0);
                        hm.put("REPORT_VIRTUALIZER", virtualizer);
                        JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
                        JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
                        // The virtualizer is made read-only once filling ends, as JasperReports
                        // expects before the filled pages are viewed.
                        virtualizer.setReadOnly(true);
                        return jprint;
                    } catch (JRException e) {
                        e.printStackTrace();
                        // Rethrowing after printing the trace makes the task fail, so the failure
                        // handler runs.
                        throw e;
                    }
                }
            };
            // Task handlers run on the FX thread. This one hides the progress stage and opens the
            // filled report in a modal preview.
            creatingReport.setOnSucceeded(event -> {
                taskUpdateStage.hide();
                JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(creatingReport.getValue());
                HashMap<String, Object> hm2 = new HashMap<String, Object>();
                hm2.put("report", printViewPane);
                controller.showModalDialog("Knjiga ulaza", ScreensController.DIALOG_PRINT_PREVIEW,
                        hm2, rootPane.getScene().getWindow());
            });
            // On any failure the progress stage is hidden and an alert is shown. The exception
            // listener below prints the cause, since the alert text does not include it.
            creatingReport.setOnFailed(event -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno kreiranje kalkulacije",
                        rootPane.getScene().getWindow());
            });
            creatingReport.exceptionProperty().addListener((obs, old, newValue) -> {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });
            // A plain new thread runs the task; no executor is shared between the two print
            // actions.
            new Thread(creatingReport).start();
        }else{
            controller.alert("Obavestenje", "Morate odabrati dokument iz tabele za koji zelite da stampate placanja",
                    rootPane.getScene().getWindow());
        }
    }
    /**
     * Prints every row currently in the table, so it follows whatever filters produced the list.
     * It needs at least one row.
     */
    @FXML
    private void printActionAll(){
        if (!table.getItems().isEmpty()) {
            String reportFileName = "rs/dorvenor/backoffice/jasper/blagajna/KnjigaUlazaAll.jasper";
            Map<String, Object> hm = new HashMap<String, Object>();

            StringBuilder stringBuilder = new StringBuilder();
            // Joins the document IDs with commas and no trailing separator. For IDs 5, 8 and 13:
            // the separator is added while i+1 is less than 3, giving "5,8,13".
            for (int i=0; i<table.getItems().size(); i++){
                stringBuilder.append(String.valueOf(table.getItems().get(i).getDocumentID()));
                if(table.getItems().size() != i + 1){
                    stringBuilder.append(",");
                }
            }

            CompanyConfig company = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(),controller);
            hm.put("objekat", controller.getObject());
            hm.put("company", company);
            File file = new File(controller.getSettings().getSetting("company.memorandum",controller.getPointOfSale()));
            if (file.exists() && file.isFile()) {
                hm.put("memorandum", controller.getSettings().getSetting("company.memorandum",controller.getPointOfSale()));
            } else {
                hm.put("memorandum", "");
            }
            hm.put("person", Person.getByCode("1",controller.getSettings().getConnection()));
            // Unlike the single-document print, only the joined ID string identifies the
            // documents; no document object or supplier is passed.
            hm.put("All_Id", stringBuilder.toString());

            Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje stampe placanja u toku.", rootPane.getScene().getWindow());
            Task<JasperPrint> creatingReport = new Task<JasperPrint>() {
                @Override
                protected JasperPrint call() throws Exception {
                    try {
                        JRAbstractLRUVirtualizer virtualizer = new JRGzipVirtualizer(0);
                        hm.put("REPORT_VIRTUALIZER", virtualizer);
                        JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
                        JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
                        virtualizer.setReadOnly(true);
                        return jprint;
                    } catch (JRException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            };
            creatingReport.setOnSucceeded(event -> {
                taskUpdateStage.hide();
                JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(creatingReport.getValue());
                HashMap<String, Object> hm2 = new HashMap<String, Object>();
                hm2.put("report", printViewPane);
                controller.showModalDialog("Knjiga ulaza", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
            });
            creatingReport.setOnFailed(event -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno kreiranje kalkulacije",
                        rootPane.getScene().getWindow());
            });
            creatingReport.exceptionProperty().addListener((obs, old, newValue) -> {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });
            new Thread(creatingReport).start();
        }else{
            controller.alert("Obavestenje", "Mora postojati bar jedan dokument u tabeli",
                    rootPane.getScene().getWindow());
        }
    }

    /**
     * Sums the discounted value of every row and shows it rounded to two decimals; an empty table
     * sums to zero.
     */
    void allDocValue() {
        double sum = 0;
        for(Document document: table.getItems()) {
            sum += document.getSumWithDiscount();
        }
        lblAllDocValue.setText(String.valueOf(Settings.round(sum,2)));
    }
    /**
     * Sums the paid amount of every payment record shown and displays it rounded to two decimals.
     * It is called right after loadTablePR sets the records.
     */
    void byDocValue() {
        double sum = 0;
        for(PaymentRecord paymentRecord: tablePR.getItems()) {
            sum += paymentRecord.getPaidAmount();
        }
        lblByDocValue.setText(String.valueOf(Settings.round(sum,2)));
    }
}
