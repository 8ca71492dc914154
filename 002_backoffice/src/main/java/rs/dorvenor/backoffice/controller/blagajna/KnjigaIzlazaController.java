/*
 * JavaFX screen controller that lists invoice documents of the "F" and "VPF" document types for
 * buyers, shows the payment records of the selected document, opens a dialog to add a payment, and
 * prints Jasper reports. Every filter control (buyer combo box, date pickers, text filter, paid
 * and cbUValuti/cbVanValute check boxes, day-count fields) ends in loadTableDocuments, which
 * re-queries Document.getKnjigaList and recomputes the total label. Selecting a row calls
 * loadTablePR, which fills the lower table and its total. The ScreensController from
 * setScreenParent must be set before init or any handler runs, because every query, dialog and
 * alert goes through it. Report filling runs on a background Task, and its result is shown in a
 * modal preview back on the FX thread.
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
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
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

public class KnjigaIzlazaController implements ControlledScreen{

    /**
     * Shared owner screen that provides the settings, connection, current object and point of
     * sale, dialogs and alerts; stays null until setScreenParent is called.
     */
    private ScreensController controller;
        
    /**
     * One factory instance serves all three Double columns (document value, paid value and payment
     * amount), built with 2 decimals and the flag true.
     */
    private final DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);
    /**
     * Day count passed to Document.getKnjigaList; it holds the number parsed from whichever day
     * field belongs to the checked prikazi box, and is reset to 0 in init or when that box is
     * unchecked.
     */
    private int interval; 
    
    @FXML
    private BorderPane rootPane;
    @FXML
    private ComboBox<Person> cbPerson;
    @FXML
    private DatePicker dpFrom, dpTo;
    @FXML
    private TableView<Document> table;
    @FXML
    private TableColumn<Document, Integer> columnNumber;    
    @FXML
    private TableColumn<Document, Date> columnDocDate, columnDate;
    @FXML
    private TableColumn<Document, String> columnPerson;
    @FXML
    private TableColumn<Object, Double> columnValue, columnValuePaid;
    @FXML
    private TableView<PaymentRecord> tablePR;
    @FXML
    private TableColumn<PaymentRecord, Date> columnPRDate;
    @FXML
    private TableColumn<Object, Double>  columnPRPaidAmount;
    @FXML
    private TableColumn<PaymentRecord, String> columnPRNote;
    @FXML
    private TextField tfFilter, tfDaysUValuti, tfDaysVanValute;
    @FXML
    private CheckBox cbPaid, cbUValuti,cbVanValute, prikaziUValuti, prikaziVanValute;
    @FXML
    private Button btnPaid, btnPrint, btnPrintAll;
    @FXML
    private Label lblAllDocValue, lblByDocValue;
    
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @FXML
    public void initialize() {
        
        // Reloads on every text change, so each keystroke in the filter field runs a fresh query.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                loadTableDocuments();
            }
        });
        // Enables prikaziUValuti only while the field has any text; it does not check that the
        // text is a number.
        tfDaysUValuti.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                
                // Emptying the field, including the setText("") done in the prikaziUValuti
                // handler, disables the check box again.
                if(!newValue.equals("")){
                    prikaziUValuti.setDisable(false);
                }else{
                    prikaziUValuti.setDisable(true);
                }
            }
        });
        // Same enabling rule as above, for the cbVanValute side.
        tfDaysVanValute.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                
                if(!newValue.equals("")){
                    prikaziVanValute.setDisable(false);
                }else{
                    prikaziVanValute.setDisable(true);
                }
            }
        });
        // DatePicker fires onAction when a new date is committed, so the list follows both ends of
        // the range.
        dpFrom.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadTableDocuments();
            }
        });
        dpTo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadTableDocuments();
            }
        });
        cbPerson.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadTableDocuments();
            }
        });
        // Keeps cbPaid opposite to the other two boxes: checking it clears cbUValuti and
        // cbVanValute, and unchecking it checks both.
        cbPaid.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(cbPaid.isSelected()){
                    cbUValuti.setSelected(false);
                    cbVanValute.setSelected(false);
                }else {
                    cbUValuti.setSelected(true);
                    cbVanValute.setSelected(true);
                }
                loadTableDocuments();
            }
        });
        // Runs on every click, checked or unchecked, and always switches the day-count field and
        // prikazi box to the cbUValuti side; interval keeps its current value.
        cbUValuti.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                prikaziUValuti.setDisable(false);
                prikaziVanValute.setDisable(true);
                cbPaid.setSelected(false);
                tfDaysUValuti.setDisable(false);
                tfDaysVanValute.setDisable(true);
                loadTableDocuments();
            }
        });
        // Mirror of the cbUValuti handler: gives the day-count controls to the cbVanValute side
        // and clears cbPaid before reloading.
        cbVanValute.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                prikaziUValuti.setDisable(true);
                prikaziVanValute.setDisable(false);
                cbPaid.setSelected(false);
                tfDaysUValuti.setDisable(true);
                tfDaysVanValute.setDisable(false);
                loadTableDocuments();
            }
        });
        // When checked, the trimmed field text must parse as an int, for example "15" gives
        // interval 15 before reloading; an empty field shows an alert and unchecks the box again
        // instead.
        prikaziUValuti.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(prikaziUValuti.isSelected()){
                    if(!tfDaysUValuti.getText().equals("")){
                        interval = Integer.parseInt(tfDaysUValuti.getText().trim());
                        loadTableDocuments();
                    }else{
                        controller.alert("Obavestenje", "Morate upasati BROJ dana u tekstualnom polju", rootPane.getScene().getWindow());
                        prikaziUValuti.setSelected(false);
                    }
                }else{
                    // On uncheck, interval goes back to 0 and the list reloads without the day
                    // condition before the field is cleared.
                    interval = 0;
                    loadTableDocuments();
                    tfDaysUValuti.setText("");
                    // Clearing the text just above fires the text listener, which disables this
                    // box; this line turns it back on.
                    prikaziUValuti.setDisable(false);
                }
            }
        });
        
        // Same flow as the prikaziUValuti handler, reading the day count from tfDaysVanValute.
        prikaziVanValute.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(prikaziVanValute.isSelected()){
                    if(!tfDaysVanValute.getText().equals("")){
                        interval = Integer.parseInt(tfDaysVanValute.getText().trim());
                        loadTableDocuments();
                    }else{
                        controller.alert("Obavestenje", "Morate upasati BROJ dana u tekstualnom polju", rootPane.getScene().getWindow());
                        prikaziVanValute.setSelected(false);
                    }
                }else{
                    interval = 0;
                    loadTableDocuments();
                    tfDaysVanValute.setText("");
                    prikaziVanValute.setDisable(false);
                }
            }
        });
        
        // When the selection changes, the payments of the new document are loaded first, so
        // btnPrint is enabled only if that document already has at least one payment record.
        table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Document>() {
            @Override
            public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue) {
                if(newValue != null){
                    btnPaid.setDisable(false);
                    loadTablePR(newValue.getDocumentID());
                    if(!tablePR.getItems().isEmpty()){
                        btnPrint.setDisable(false);
                    }
                }else{
                    // With no selection, for example after the item list is replaced, both action
                    // buttons are disabled.
                    btnPaid.setDisable(true);
                    btnPrint.setDisable(true);
                }
            }
        });
        // Each row gets a click handler, so a double-click on a filled row opens the payment
        // dialog; the first click of the pair has already selected that row, which paidAction
        // needs.
        table.setRowFactory( tv -> {
            TableRow<Document> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    paidAction();//default metoda                    
                }
            });
            return row ;
        });
    }

    @Override
    public void init() {
        
        // The range starts at the start date of the last open work day and ends today.
        dpFrom.setValue(Settings.fromDate(WorkDay.getLastOpenWD(controller).getDateFrom()));
        dpTo.setValue(LocalDate.now());
        interval = 0; //nula oznacava da je prikaz da se to dane ne racuna
        
        // Placeholder entry with ID -1, added first and selected, so the list starts with "Svi
        // kupci" ahead of the real buyers.
        Person p = new Person();
        p.setPersonID(-1L);
        p.setName("Svi kupci");
        
        cbPerson.getItems().add(p);
        // Real buyers come from Person.getListByCategory with the BUYER category, read over the
        // settings connection.
        cbPerson.getItems().addAll(Person.getListByCategory(PersonCategory.BUYER, true, controller.getSettings().getConnection()));
        cbPerson.getSelectionModel().selectFirst();
        
        // Only the case where the FXML leaves cbUValuti checked is set up here; otherwise the
        // day-count controls keep their FXML state.
        if(cbUValuti.isSelected()){
            prikaziUValuti.setDisable(false);
            prikaziVanValute.setDisable(true);
            tfDaysUValuti.setDisable(false);
            tfDaysVanValute.setDisable(true);            
        }
        // Runs after the dates, interval and buyer are set, because the query reads all of them.
        loadTableDocuments();        
    }

    @Override
    public void setParameter(Object parameter) {
        // For program types 4, 0 and 6 the stylesheets are cleared first and then replaced with
        // the five trgovina sheets, so earlier sheets are not mixed in; the parameter argument is
        // not read.
        if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma() ==6){//ako je trgovina onda se ucitava novi stil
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
        // This screen returns no result to its caller.
        return null;
    }

    /**
     * Cell factories are reinstalled on every call, then all the current filter values are read in
     * one query; the table either gets the new list or has its current list cleared.
     */
    private void loadTableDocuments() {
        columnNumber.setCellValueFactory(new PropertyValueFactory<>("Number"));
        columnDocDate.setCellValueFactory(new PropertyValueFactory<>("Date"));
        // Dates are formatted with the shared Settings formatter, and empty or null cells show no
        // text so reused cells hold no stale values.
        columnDocDate.setCellFactory(column -> {
            return new TableCell<Document, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty) ;

                    if (item == null || empty ) {
                        setText(null);
                    } else {
                        setText(Settings.getDateTimeFromatter().format(item));
                    }
                }
            };
        });
        columnDate.setCellValueFactory(new PropertyValueFactory<>("CurrencyDate"));
        columnDate.setCellFactory(column -> {
            return new TableCell<Document, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty) ;

                    if (item == null || empty ) {
                        setText(null);
                    } else {
                        setText(Settings.getDateTimeFromatter().format(item));
                    }
                }
            };
        });
        // Each person cell looks up the Person by the document's person ID and binds a read-only
        // JavaBean property to its Name getter.
        columnPerson.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Document, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Document, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create()
                            .bean(Person.getById(param.getValue().getPersonID(), controller))
                            .name("Name")
                            .build();
                } catch (NoSuchMethodException | NullPointerException ex) {
                    // A missing Name accessor or a null bean or ID gives a null value, so the cell
                    // stays blank instead of throwing.
                    return null;
                }
            }
        });
        columnValue.setCellValueFactory(new PropertyValueFactory<>("SumWithDiscount"));
        columnValue.setCellFactory(cellFactory);
        columnValuePaid.setCellValueFactory(new PropertyValueFactory<>("Paid"));
        columnValuePaid.setCellFactory(cellFactory);
        
        // Builds a comma-separated list of the two document type IDs; if "F" has ID 3 and "VPF"
        // has ID 7, the string is "3,7".
        String type = DocumentType.getByCode("F", controller.getSettings().getConnection()).getDocumentTypeID() + ","
                + DocumentType.getByCode("VPF", controller.getSettings().getConnection()).getDocumentTypeID();
        
        ObservableList<Document> tableList =  Document.getKnjigaList(cbPerson.getSelectionModel().getSelectedItem(), type,
                Settings.fromLocalDate(dpFrom.getValue()), Settings.fromLocalDate(dpTo.getValue()), tfFilter.getText(), 
                cbPaid.isSelected(), cbUValuti.isSelected(), cbVanValute.isSelected(),
                interval, controller);
        // An empty result clears the list the table currently shows, so the previous rows
        // disappear.
        if(!tableList.isEmpty()){
            table.setItems(tableList);
        }else{
            table.getItems().clear();
        }
        // btnPaid is disabled after each reload until a row is selected again; the totals label is
        // then recomputed from the rows now shown.
        btnPaid.setDisable(true);
        allDocValue();
    }
    /**
     * Fills the payment table for one document ID and updates the per-document total; the
     * selection listener calls it.
     */
    private void loadTablePR(long documentID){
        // The payment columns use lower-case property names, unlike the capitalised names used for
        // Document columns.
        columnPRNote.setCellValueFactory(new PropertyValueFactory<>("note"));       
        columnPRDate.setCellValueFactory(new PropertyValueFactory<>("sysCreateDate"));
        columnPRDate.setCellFactory(column -> {
            return new TableCell<PaymentRecord, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty) ;

                    if (item == null || empty ) {
                        setText(null);
                    } else {
                        setText(Settings.getDateTimeFromatter().format(item));
                    }
                }
            };
        });       
        columnPRPaidAmount.setCellValueFactory(new PropertyValueFactory<>("paidAmount"));
        columnPRPaidAmount.setCellFactory(cellFactory);
        
        // The list replaces the table's items, then byDocValue sums exactly these records.
        tablePR.setItems(PaymentRecord.getListByDocumentId(controller, documentID));
        byDocValue();
    }
    
    /**
     * Prints every document now in the table; with an empty table it only shows an alert.
     */
    @FXML
    private void printActionAll(){
        if(!table.getItems().isEmpty()){
            
            String reportFileName = "rs/dorvenor/backoffice/jasper/blagajna/KnjigaIzlazaAll.jasper";
            
            Map<String, Object> hm = new HashMap<>();
            StringBuilder stringBuilder = new StringBuilder();
            //ID-jevi svih dokumenata iz tabele, odvojeni zarezom
            for (int i = 0; i < table.getItems().size(); i++) {
                stringBuilder.append(String.valueOf(table.getItems().get(i).getDocumentID()));
                if( table.getItems().size() != i+1 ){
                    stringBuilder.append(",");
                }
            }

            CompanyConfig company = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(),
                    controller);

            hm.put("objekat", controller.getObject());

            hm.put("company", company);

            // The memorandum setting is passed only if it names an existing regular file;
            // otherwise the report gets an empty string.
            File file = new File(controller.getSettings().getSetting("company.memorandum",
                        controller.getPointOfSale()));
            if (file.exists() && file.isFile()) {
                hm.put("memorandum", controller.getSettings().getSetting("company.memorandum",
                        controller.getPointOfSale()));
            } else {
                hm.put("memorandum", "");
            }

            // The person with code "1" is passed to the report as "person".
            hm.put("person", Person.getByCode("1", controller.getSettings().getConnection()));
            hm.put("All_Id", stringBuilder.toString());
            
            // The info stage is hidden by both the success and the failure handler, so it never
            // outlives the task.
            Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje stampe placanja u toku.", rootPane.getScene().getWindow());
            Task<JasperPrint> creatingReport = new Task<JasperPrint>() {
                @Override
                protected JasperPrint call() throws Exception {

                    try {
                        // The gzip virtualizer is created and added to the parameters on the
                        // worker thread, and made read-only only after fill, once no more pages
                        // are written.
                        JRAbstractLRUVirtualizer virtualizer = new JRGzipVirtualizer(0);

                        hm.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);

                        JasperReport report = (JasperReport) JRLoader
                                .loadObject(JRLoader.getResourceInputStream(reportFileName));
                        // Fill runs against the live settings connection on this worker thread,
                        // not on the FX thread.
                        JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
                        virtualizer.setReadOnly(true);
                        
                        return jprint;
                    } catch (JRException ex) {
                        ex.printStackTrace();
                        throw ex;
                    }
                }
            };
            // Task runs onSucceeded on the FX thread, so building the preview pane and opening the
            // modal dialog here is allowed.
            creatingReport.setOnSucceeded(event -> {
                taskUpdateStage.hide();
                JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(creatingReport.getValue());
                HashMap<String, Object> hm2 = new HashMap<>();
                hm2.put("report", printViewPane);
                controller.showModalDialog("Knjiga ulaza",
                        ScreensController.DIALOG_PRINT_PREVIEW, hm2,
                        rootPane.getScene().getWindow());
            });
            creatingReport.setOnFailed(event -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno kreiranje kalkulacije", rootPane.getScene().getWindow());
            });
            // Prints any exception the task ends with, including ones other than JRException that
            // the catch does not handle.
            creatingReport.exceptionProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });
            // A plain new thread runs the task, so a new thread is started for each print request.
            new Thread(creatingReport).start();
        }else{
            controller.alert("Obavestenje", "Mora postojati bar jedan dokument u tabeli", rootPane.getScene().getWindow());
        }
    }
    /**
     * Handles both the button and the row double-click, passing the controller and the selected
     * document to the payment dialog.
     */
    @FXML
    private void paidAction(){
        if(table.getSelectionModel().getSelectedItem() != null){
            HashMap<String, Object> hMap = new HashMap<>();
            hMap.put("controller", controller);
            hMap.put("document", table.getSelectionModel().getSelectedItem());
            int result = controller.showModalDialog("Dodavanje placanja", ScreensController.DIALOG_BACKOFFICE_PAID_AMOUNT, hMap, rootPane.getScene().getWindow());
            // Only an OK result reloads the list, so the new payment shows in the paid column;
            // cancelling leaves the table as it is.
            if(result == ScreensController.MODAL_RESULT_OK){
                loadTableDocuments();
            }
        }else{
            controller.alert("Obavestenje", "Morate odabrati dokument iz tabele za koji zelite da odradite placanje", rootPane.getScene().getWindow());
        }
    }
    
    /**
     * Single-document variant of printActionAll, with the same memorandum rule and background
     * filling, for the selected row only.
     */
    @FXML
    private void printAction(){
        if(table.getSelectionModel().getSelectedItem() != null){
            String reportFileName = "rs/dorvenor/backoffice/jasper/blagajna/KnjigaIzlaza.jasper";
            
            Map<String, Object> hm = new HashMap<>();
            
            Document document = table.getSelectionModel().getSelectedItem();
           
            CompanyConfig company = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(),
                    controller);

            hm.put("objekat", controller.getObject());

            hm.put("company", company);

            File file = new File(controller.getSettings().getSetting("company.memorandum",
                        controller.getPointOfSale()));
            if (file.exists() && file.isFile()) {
                hm.put("memorandum", controller.getSettings().getSetting("company.memorandum",
                        controller.getPointOfSale()));
            } else {
                hm.put("memorandum", "");
            }

            hm.put("person", Person.getByCode("1", controller.getSettings().getConnection()));
            // Besides the shared parameters, the report gets the document ID, the document itself,
            // and the document's person as "dobavljac".
            hm.put("documentId",document.getDocumentID());
            hm.put("document", document);
            hm.put("dobavljac", Person.getById(document.getPersonID(), controller));
            
            Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje stampe placanja u toku.", rootPane.getScene().getWindow());
            Task<JasperPrint> creatingReport = new Task<JasperPrint>() {
                @Override
                protected JasperPrint call() throws Exception {

                    try {
                        JRAbstractLRUVirtualizer virtualizer = new JRGzipVirtualizer(0);

                        hm.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);

                        JasperReport report = (JasperReport) JRLoader
                                .loadObject(JRLoader.getResourceInputStream(reportFileName));
                        JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
                        virtualizer.setReadOnly(true);
                        
                        return jprint;
                    } catch (JRException ex) {
                        ex.printStackTrace();
                        throw ex;
                    }
                }
            };
            creatingReport.setOnSucceeded(event -> {
                taskUpdateStage.hide();
                JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(creatingReport.getValue());
                HashMap<String, Object> hm2 = new HashMap<>();
                hm2.put("report", printViewPane);
                controller.showModalDialog("Knjiga ulaza",
                        ScreensController.DIALOG_PRINT_PREVIEW, hm2,
                        rootPane.getScene().getWindow());
            });
            creatingReport.setOnFailed(event -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno kreiranje kalkulacije", rootPane.getScene().getWindow());
            });
            creatingReport.exceptionProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });
            new Thread(creatingReport).start();
            
            
        }else{
            controller.alert("Obavestenje", "Morate odabrati dokument iz tabele za koji zelite da stampate placanja", rootPane.getScene().getWindow());

        }
       
    }
    /**
     * Adds SumWithDiscount over the rows now shown, so it follows every filter; for rows of 100.5
     * and 20.25 the label shows 120.75.
     */
    void allDocValue(){
        double sum = 0;
        for (Document document : table.getItems()) {
            sum+=document.getSumWithDiscount();
        }
        lblAllDocValue.setText(String.valueOf(Settings.round(sum, 2)));
    }
    /**
     * Adds paidAmount over the payment records of the selected document and shows the total
     * rounded with Settings.round to two decimals.
     */
    void byDocValue(){
        double sum = 0;
        for (PaymentRecord paymentRecord : tablePR.getItems()) {
            sum+=paymentRecord.getPaidAmount();
        }
        lblByDocValue.setText(String.valueOf(Settings.round(sum, 2)));
    }
    
}
