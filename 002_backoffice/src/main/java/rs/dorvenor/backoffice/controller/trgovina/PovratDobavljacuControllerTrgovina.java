/*
 * Lists supplier return documents (Prijemnica rows of the return type) filtered by date range,
 * object, department and supplier, and lets the user create, edit, print, delete and export them.
 * Filters refresh in a chain: choosing an object reloads its departments, and choosing a
 * department reloads the table, through listeners registered in initialize. setParameter reads the
 * document lock state, which the table selection listener uses to block edit and delete on locked
 * rows, and it may pin the object combo to the point of sale or to the current object. New and
 * edit open a modal details dialog and reload the list on OK, printing fills a Jasper report on a
 * background thread, and deleting removes detail rows and header in one transaction.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.backoffice.controller.document.DocumentLocker;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.Object;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

/**
 * Controller za povrat robe dobavljaču
 */
public class PovratDobavljacuControllerTrgovina implements ControlledScreen {
    /**
     * Set by setScreenParent; every other method reaches the settings, database connection,
     * dialogs and program type through it.
     */
    private ScreensController controller;
    private DocumentLocker docLocker;
    
    /**
     * Read from the locker in setParameter and handed only to the new-document dialog.
     */
    private LocalDate lastDocumentLockDate;
    /**
     * Stays false until setParameter runs, so before that the selection listener never treats a
     * row as locked.
     */
    private boolean documentLockIsActive;

    /**
     * Sentinel entry with ID -1, always first in cbObject; the type is the dal Object class, which
     * is why java.lang.Object is written out in full elsewhere.
     */
    Object sviObjekti = new Object(-1, "Svi objekti");
    
    @FXML private BorderPane rootPane;
    
    @FXML private DatePicker dpDateFrom;
    @FXML private DatePicker dpDateTo;
    @FXML private ComboBox<Object> cbObject;
    @FXML private ComboBox<Department> cbDepartment;
    @FXML private ComboBox<Person> cbPerson;
    
    @FXML private TableView<Prijemnica> table;    
    @FXML private TableColumn<Prijemnica, Integer> tcBroj;
    @FXML private TableColumn<Prijemnica, Date> tcDate;
    @FXML private TableColumn<Prijemnica, Date> tcDeliveryDate;
    @FXML private TableColumn<Prijemnica, Person> tcPerson;
    @FXML private TableColumn<Prijemnica, String> tcExternalNumber;
    @FXML private TableColumn<Prijemnica, String> tcZakljucan;
    
    @FXML private Button btnNew;
    @FXML private Button btnEdit;
    @FXML private Button btnPrint;
    @FXML private Button btnDelete;
    
    @FXML private Label lblZakljucaniDokumentiUpozorenje;
    
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }
    
    public void init() {
        // Program types 4, 0 and 6 drop the inherited stylesheets and use the retail one.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        
        // Placeholder supplier with ID -1 placed first and selected, so that ID is what
        // loadDocumentList passes to getPovratList until a real supplier is chosen.
        Person p = new Person();
        p.setPersonID(-1);
        p.setName("Svi dobavljači");
        cbPerson.getItems().add(p);
        cbPerson.getItems().addAll(Person.getListByCategory(PersonCategory.SUPPLIER, true,
                controller.getSettings().getConnection()));
        cbPerson.getSelectionModel().selectFirst();
        
        cbObject.getItems().add(sviObjekti);
        for (Object o : Object.getList(controller.getSettings().getConnection()))
            cbObject.getItems().add(o);
        
        // A size of 2 means the sentinel plus exactly one real object, so that object is chosen
        // directly; either selection fires the listener, which loads departments and then the
        // list.
        if (cbObject.getItems().size() == 2)
            cbObject.getSelectionModel().select(1);
        else
            cbObject.getSelectionModel().select(sviObjekti);
        
        // The initial filter covers a single day, today.
        dpDateFrom.setValue(LocalDate.now());
        dpDateTo.setValue(LocalDate.now());
        
        // The date pickers have no listeners, so the list must be reloaded explicitly after their
        // values are set.
        loadDocumentList();
    }
    
    public void setParameter(java.lang.Object parameter) {
        // A new locker is built on every call, so the lock date and flag reflect the state when
        // the screen is opened.
        docLocker = new DocumentLocker(controller);
        lastDocumentLockDate = docLocker.getLastLockedDocumentDate();
        // parseBoolean yields false for a missing setting or any text other than "true" in any
        // case.
        documentLockIsActive = Boolean.parseBoolean(
                controller.getSettings().getActualByName("documentLock.active"));
        // Re-enabled first so a disable from an earlier call does not persist; it is disabled
        // again only when a matching object is found below.
        cbObject.setDisable(false);
        if (controller.getPointOfSale() != null)
            for (Object o : cbObject.getItems())
                if (o.getObjectID() == controller.getPointOfSale().getObjectID()) {
                    cbObject.getSelectionModel().select(o);
                    cbObject.setDisable(true);
                    break;
            }
        // In program type 0 this second match runs after the point-of-sale one and can override
        // its selection; both lock the combo.
        if (controller.getVrstaPrograma() == 0 && controller.getObject() != null){
            for (Object o : cbObject.getItems())
                if (o.getObjectID() == controller.getObject().getObjectID()) {
                    cbObject.getSelectionModel().select(o);
                    cbObject.setDisable(true);
                    break;
            }
        }
    }
    
    /**
     * The screen hands no result back.
     */
    public java.lang.Object getParameter() {
        return null;
    }
    
    /**
     * Runs after FXML injection; it only wires listeners and column factories, while the data
     * arrives later through init.
     */
    public void initialize() {
        cbObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
            @Override
            public void changed(ObservableValue<? extends Object> ov, Object oldValue, Object newValue) {
                loadDepartment();
            }
        });
        
        cbDepartment.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Department>() {
            @Override
            public void changed(ObservableValue<? extends Department> ov, Department oldValue, Department newValue) {
                loadDocumentList();
            }
        });

        table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Prijemnica>() {
            @Override
            public void changed(ObservableValue<? extends Prijemnica> ov, Prijemnica oldValue, Prijemnica newValue) {
                // Empty selection disables all three actions but leaves the lock warning label as
                // it was.
                if (newValue == null) {
                    btnDelete.setDisable(true);
                    btnPrint.setDisable(true);
                    btnEdit.setDisable(true);
                } else if (documentLockIsActive && newValue.isLocked()){
                    btnDelete.setDisable(true);
                    btnPrint.setDisable(false);
                    btnEdit.setDisable(true);
                    lblZakljucaniDokumentiUpozorenje.setVisible(true);
                } else {
                    btnDelete.setDisable(false);
                    btnPrint.setDisable(false);
                    btnEdit.setDisable(false);
                    lblZakljucaniDokumentiUpozorenje.setVisible(false);
                    
                }
            }
        });

        
        // PropertyValueFactory resolves each name by reflection against Prijemnica, so renaming a
        // getter silently blanks its column.
        tcBroj.setCellValueFactory(new PropertyValueFactory<>("Number"));
        tcDate.setCellValueFactory(new PropertyValueFactory<>("Date"));

        tcDeliveryDate.setCellValueFactory(new PropertyValueFactory<>("DeliveryDate"));
        // Cells are reused while scrolling, so empty or null rows must clear their text; both date
        // columns share the same formatter.
        tcDate.setCellFactory(column -> {
            return new TableCell<Prijemnica, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty)
                        setText(null);
                    else
                        setText(Settings.getDateTimeFromatter().format(item));
                }
            };
        });

        tcDeliveryDate.setCellFactory(column -> {
            return new TableCell<Prijemnica, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty)
                        setText(null);
                    else
                        setText(Settings.getDateTimeFromatter().format(item));
                }
            };
        });

        tcPerson.setCellValueFactory(new PropertyValueFactory<>("dobavljac"));

        tcExternalNumber.setCellValueFactory(new PropertyValueFactory<>("ExternalNumber"));
        
        // Callback for column of locked
        tcZakljucan.setCellValueFactory((TableColumn.CellDataFeatures<Prijemnica, String> cellValue) -> {
            // Computed per row from isLocked rather than bound to a property, giving DA for locked
            // and NE otherwise.
            return new ReadOnlyStringWrapper(cellValue.getValue().isLocked() ? "DA" : "NE");
        });
    }
    
    @FXML
    public void actionNew(ActionEvent event) {
        // Key names here are what the details dialog reads back.
        HashMap<String, java.lang.Object> hm = new HashMap<>();
        hm.put("controller", controller);
        
        if (cbDepartment.getSelectionModel().getSelectedItem() != null) {
            Prijemnica p = new Prijemnica();
                // ID -1 marks an unsaved document; its number is taken from getNextNumber for the
                // selected department and today's date.
                p.setDocumentID(-1);
                p.setNumber(Document.getNextNumber(Prijemnica.TYPE_POVRAT, cbDepartment.getSelectionModel().getSelectedItem(), controller, LocalDate.now()));
                p.setDobavljac(null);
                p.setDate(new java.util.Date());
                p.setDeliveryDate(new java.util.Date());
                p.setPaymentDate(new java.util.Date());
                p.setDepartmentID(cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID());
                p.setComment("");
            hm.put("prijemnica", p);
            
            hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
            hm.put("object", cbObject.getSelectionModel().getSelectedItem());
            hm.put("lastDocumentLockDate", lastDocumentLockDate);
            
            int result = controller.showModalDialog("Povrat - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_POVRAT_DOBAVLJACU_DETAILES_TRGOVINA, hm, rootPane.getScene().getWindow());
            // OK_NEW reloads and then calls actionNew again for a fresh blank document, repeating
            // for as long as the user keeps choosing it.
            if (result == ScreensController.MODAL_RESULT_OK)
                loadDocumentList();
            else if (result == ScreensController.MODAL_RESULT_OK_NEW) {
                loadDocumentList();
                actionNew(event);
            }
        } else {
            controller.alert("Obaveštenje", "Izaberite odeljenje", rootPane.getScene().getWindow());
        }
    }
    
    
    @FXML
    public void actionEdit(ActionEvent event) {
        // Unlike actionNew, no lastDocumentLockDate is put in the map here, and the existing row
        // object is handed to the dialog.
        if (table.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, java.lang.Object> hm = new HashMap<>();
            hm.put("controller", controller);
            hm.put("prijemnica", table.getSelectionModel().getSelectedItem());
            hm.put("object", cbObject.getSelectionModel().getSelectedItem());
            hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
            
            int result = controller.showModalDialog("Povrat - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_POVRAT_DOBAVLJACU_DETAILES_TRGOVINA, hm, rootPane.getScene().getWindow());
            if (result == ScreensController.MODAL_RESULT_OK)
                loadDocumentList();
            else if (result == ScreensController.MODAL_RESULT_OK_NEW) {
                loadDocumentList();
                actionNew(event);
            }
        }
    }
    
    @FXML
    public void actionPrint(ActionEvent event) {
        // Loaded from the classpath inside the task; the "prijemnica" parameter below is set to
        // false for this report.
        String reportFileName = "rs/dorvenor/backoffice/jasper/PrijemnicaTrgovinaNew.jasper";
        Map<String, java.lang.Object> hm =  new HashMap<>();
        
        Document document = Document.getByID(table.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());
        
        // With the memorandum setting off, each pass clears memorandum and sets logo from the
        // current image only if it is named logo; with it on, the loop stops at the first image
        // named memorandum, storing it and clearing logo.
        for (Images images : Images.getImagesList(controller))
            if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {
                hm.put("memorandum", null);
                if (images.getName().equals("logo"))
                    try {
                        hm.put("logo", ImageIO.read(images.getImage()));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                else
                    hm.put("logo", null);
            } else
                if (images.getName().equals("memorandum")) {
                    try {
                        hm.put("memorandum", ImageIO.read(images.getImage()));
                        hm.put("logo", null);
                        break;//ovde i samo ovde se ide iz petlje
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else
                    hm.put("memorandum", null);
                    
        hm.put("objekat", Object.get(controller.getSettings().getConnection()));
        
        // IndexOutOfBoundsException and NullPointerException are caught here, so the address entries may be missing
        // from the report parameters.
        try {
            hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
                                    
            hm.put("addressCompany",
                    Address.getByID(CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller).getAddressID(),
                    controller.getSettings().getConnection()));
        
        } catch (IndexOutOfBoundsException | NullPointerException ex) {
            ex.printStackTrace();
        }
        
        // The report receives the person whose code is "1", looked up on every print.
        hm.put("person", Person.getByCode("1", controller.getSettings().getConnection()));
        hm.put("documentId", document.getDocumentID());
        hm.put("document", document);
       
        hm.put("prijemnica", false);
        hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
        hm.put("dobavljac", Person.getById(document.getPersonID(), controller));
        
        // Hidden again by both the success and failure handlers.
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje kalkulacije u toku.", rootPane.getScene().getWindow());
        
        // Report filling runs off the FX thread so the UI stays responsive; the parameter map is
        // finished before the thread starts.
        Task<JasperPrint> creatingReport = new Task<JasperPrint>() {
            @Override 
            protected JasperPrint call() throws Exception {
                try {
                    // A max size of 0 keeps no filled pages in memory uncompressed, trading speed
                    // for memory on large reports.
                    JRAbstractLRUVirtualizer virtualizer = new JRGzipVirtualizer(0);// virtualization
                    hm.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);    

                    JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));

                    JasperPrint jprint = JasperFillManager.fillReport(report, hm,
                            controller.getSettings().getConnection());
  
                    // Marking the virtualizer read-only after filling lets the finished pages be
                    // read for preview or PDF without further changes.
                    virtualizer.setReadOnly(true);

                    return jprint;
                } catch (JRException ex) {
                    ex.printStackTrace();
                    // Rethrown so the task ends as failed and onFailed shows the alert.
                    throw ex;
                }
            }
        };
        
        // Task handlers run on the FX thread, so dialogs can be opened here directly.
        creatingReport.setOnSucceeded((WorkerStateEvent eventValue) -> {
            taskUpdateStage.hide();
            
            // The clicked button's label chooses the path: "Štampa PDF" prints a generated PDF,
            // any other label opens the preview dialog.
            if (((Button) event.getSource()).getText().equals("Štampa PDF")) {
                controller.printFileFromPDF(controller.getPdfFromJasper(creatingReport.getValue(), "Štampa kalkulacije", "Kalkulacija"));
            } else {
                JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(creatingReport.getValue());

                HashMap<String, java.lang.Object> hm2 = new HashMap<>();
                hm2.put("report", printViewPane);

                controller.showModalDialog("Prijemnica", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
            }
        });
        
        creatingReport.setOnFailed((WorkerStateEvent eventValue) -> {
            taskUpdateStage.hide();
            
            controller.alert("Obaveštenje", "Neuspešno kreiranje kalkulacije", rootPane.getScene().getWindow());
        });
        
        // Logs any failure, including exceptions other than JRException that the task body does
        // not catch.
        creatingReport.exceptionProperty().addListener((obs, old, newValue) -> {
            if (newValue != null) {
                newValue.printStackTrace();
            }
        });
        
        Thread th = new Thread(creatingReport);
        th.start();
    }
    
    @FXML
    public void actionDelete(ActionEvent event) {
        try {
            if (table.getSelectionModel().getSelectedItem() != null) {
                // Detail rows are deleted before the document header, in one transaction, so an
                // SQLException midway (a locked document) leaves every row in place.
                controller.getSettings().getConnection().setAutoCommit(false);
                // All deletes go through the same connection so they share the transaction opened
                // above.
                for (DocumentDetails dd : DocumentDetails.getList(table.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection()))
                    dd.delete(controller.getSettings().getConnection());
                table.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
                controller.getSettings().getConnection().commit();
                // The row leaves the table only after commit, so on failure the table still
                // matches the database.
                table.getItems().remove(table.getSelectionModel().getSelectedItem());
            }
        } catch (SQLException ex) {
            try {
                // Undoes any detail rows already deleted before the error, then shows the message
                // in an alert dialog.
                controller.getSettings().getConnection().rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            HashMap<String, java.lang.Object> hm = new HashMap<>();
            hm.put("title", "Brisanje prijemnice nije moguće!");
            hm.put("text", "\nPoruka o grešci:\n\n" + ex.getLocalizedMessage());
            controller.showModalDialog("Brisanje prijemnice nije moguće!", ScreensController.DIALOG_ALLERT_TRGOVINA, hm, rootPane.getScene().getWindow());
        } finally {
            try {
                // Runs on every path, including when nothing was selected, so later code on the
                // shared connection is back in autocommit mode.
                controller.getSettings().getConnection().setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void loadDepartment() {
        // Clearing the items clears the selection, firing the department listener with null;
        // loadDocumentList then empties the table, and select(0) below triggers a real reload.
        cbDepartment.getItems().clear();
        
        for (Department d : Department.getList(cbObject.getSelectionModel().getSelectedItem(), controller.getSettings().getConnection()))
            cbDepartment.getItems().add(d);
        
        if (!cbDepartment.getItems().isEmpty()) {
            cbDepartment.getSelectionModel().select(0);
        }
    }
    
    @FXML
    private void loadDocumentList() {
        // Cleared first so that a skipped or failed query leaves an empty table rather than the
        // previous results.
        table.getItems().clear();
        
        try {
            // Only positive department IDs are queried; a null department or supplier throws
            // NullPointerException, which the catch below turns into an empty list.
            if (cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID() > 0)
                table.setItems(
                        Prijemnica.getPovratList(
                                Settings.fromLocalDate(dpDateFrom.getValue()),
                                Settings.fromLocalDate(dpDateTo.getValue()),
                                cbDepartment.getSelectionModel().getSelectedItem(),
                                cbPerson.getSelectionModel().getSelectedItem().getPersonID(),
                                controller));
        } catch (NullPointerException npe) {
            // nije izabrano odeljenje ili dobavljač - lista ostaje prazna
        }
    }
    
    
    @FXML
    private void actionExport() {
        Prijemnica p = table.getSelectionModel().getSelectedItem();
        Department d = cbDepartment.getSelectionModel().getSelectedItem();
        // The department currently chosen in the combo is written onto the selected row before
        // export.
        p.setDepartmentID(d.getDepartmentID());
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Prijemnice");
        // For example, department code 01 and number 15 suggest Prijemnica-01-15.xml.
        fileChooser.setInitialFileName("Prijemnica-" + d.getCode() + "-" + p.getNumber() + ".xml");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("XML files (*.xml)", "*.xml");
        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showSaveDialog(rootPane.getScene().getWindow());
        
        if (file != null) {
            try {
                // The check ignores case, so "povrat.Xml" is kept as is, while "povrat" is saved
                // as "povrat.xml".
                if (file.getAbsolutePath().toUpperCase().endsWith(".XML"))
                    p.exportToXml(file.getAbsolutePath(), controller);
                else
                    p.exportToXml(file.getAbsolutePath()+".xml", controller);
            } catch (SQLException ex) {
                ex.printStackTrace();
            } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    }

}
