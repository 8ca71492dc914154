/*
 * Backoffice screen that lists correction orders (NalogZaIspravku) and lets the user add, edit,
 * print and delete them. The table is filtered by the department, user and from/to date chosen
 * above it. FXMLLoader calls initialize first, which wires change listeners so that any filter
 * change reloads the table through loadDocumentList. After that, setScreenParent must set the
 * controller before init and setParameter, because every later step reads settings, the connection
 * and the current object through it. Row selection enables or disables the action buttons based on
 * the document-lock setting and each row's locked flag.
 */
package rs.dorvenor.backoffice.controller.document;

import java.io.File;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.NalogZaIspravku;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class NalogZaIspravkuController implements ControlledScreen
{
    /**
     * Shared navigation and session context, set by setScreenParent; a null value here makes init,
     * setParameter and every action fail.
     */
    ScreensController controller;
    
    /**
     * Lock state is read once in setParameter; until then documentLockIsActive stays false, so no
     * row counts as locked.
     */
    private DocumentLocker docLocker;
    private LocalDate lastDocumentLockDate;
    private boolean documentLockIsActive;
    
    @FXML
    private BorderPane rootPane;

    @Override
    public void setScreenParent(ScreensController screenPage)
    {
        this.controller = screenPage;
    }

    @Override
    public void init()
    {
        // Program types 4, 0 and 6 use the retail stylesheet
        if (controller.getVrstaPrograma() == 4
                || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            // Clearing first leaves the retail stylesheet as the only sheet on the root pane.
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
    }

    @Override
    public void setParameter(Object parameter)
    {
        // Departments load before users, and select(0) fires the department listener while the
        // user combo is still empty; that reload hits a null user and is silently skipped by the
        // catch in loadDocumentList. loadUser then triggers the real first load.
        loadDepartment();
        loadUser();
        
        this.docLocker = new DocumentLocker(controller);
        this.lastDocumentLockDate = this.docLocker.getLastLockedDocumentDate();
        // parseBoolean yields false for a missing setting or any text other than "true" (case
        // ignored), which turns lock enforcement off.
        this.documentLockIsActive = Boolean
                .parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
        
        // A DatePicker starts out null, so each setValue here fires its listener and runs one more
        // reload, now limited to today.
        dpFrom.setValue(LocalDate.now());
        dpTo.setValue(LocalDate.now());
        
        // The refund-type combo stays hidden, and its action handler RefundationTypeChanged does
        // nothing.
        cbRefundationType.setVisible(false);
        
    }

    @Override
    public Object getParameter()
    {
        // The screen hands no result back to its caller.
        return null;
    }

    @FXML
    private ComboBox<Department> cbDepartment;
    
    @FXML
    private ComboBox<User> cbUser;
    
    @FXML
    private ComboBox<String> cbRefundationType;

    
    @FXML
    private DatePicker dpFrom;

    @FXML
    private DatePicker dpTo;

    
    @FXML
    private TableView<NalogZaIspravku> table;
    
    @FXML
    private TableColumn<NalogZaIspravku, Integer> tcBroj;

    @FXML
    private TableColumn<NalogZaIspravku,Date> tcDate;
    
    @FXML
    private TableColumn<NalogZaIspravku,String> tcNapomena;

    @FXML
    private TableColumn<NalogZaIspravku,String> tcUser;
    
    @FXML
    private TableColumn<NalogZaIspravku,String> tcZakljucan;
    
    @FXML
    private Button btnNew;

    @FXML
    private Button btnEdit;
    
    @FXML
    private Button btnPrint;
 
    @FXML
    private Button btnDelete;
    
    @FXML
    private Label lblZakljucaniDokumentiUpozorenje;
            
    public void initialize()
    {
        cbDepartment.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Department>() {
                    @Override
                    public void changed(ObservableValue<? extends Department> observable, Department oldValue, Department newValue)
                    {
                        loadDocumentList();
                    }
                }
        );
        
        cbUser.getSelectionModel().selectedItemProperty().addListener( new ChangeListener<User>() {
            @Override
            public void changed(ObservableValue<? extends User> observable, User oldValue, User newValue)
            {
                loadDocumentList();
            }
        });

        dpFrom.valueProperty().addListener((observable, oldDate, newDate) -> {
            loadDocumentList();
        });

        dpTo.valueProperty().addListener((observable, oldDate, newDate) -> {
            loadDocumentList();
        });
        
        table.getSelectionModel().selectedItemProperty().addListener( new ChangeListener<NalogZaIspravku>() {

            @Override
            public void changed(ObservableValue<? extends NalogZaIspravku> observable, NalogZaIspravku oldValue, NalogZaIspravku newValue)
            {
                // Selection becomes null when loadDocumentList clears the items, so every row
                // action is disabled until a row is picked again.
                if (newValue == null) {
                    btnDelete.setDisable(true);
                    btnPrint.setDisable(true);
                    btnEdit.setDisable(true);                    
                } else {
                    // Locked rows block only edit and delete, and only when the lock feature is
                    // on; printing stays allowed.
                    if (documentLockIsActive == true && newValue.isLocked() == true) {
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
            }
        });
        
        // PropertyValueFactory finds the value by reflection on the bean's matching property or
        // getter, so these strings must match NalogZaIspravku member names.
        tcBroj.setCellValueFactory(new PropertyValueFactory<NalogZaIspravku, Integer>("Number"));
        tcDate.setCellValueFactory(new PropertyValueFactory<NalogZaIspravku, Date>("Date"));
        
        tcDate.setCellFactory(column -> {
            return new TableCell<NalogZaIspravku, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty)
                {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        // Dates are shown with the shared Settings date-time formatter; empty or
                        // reused cells are blanked so stale text never remains.
                        setText(Settings.getDateTimeFromatter().format(item));
                    }
                }
            };
        });
        
        tcUser.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<NalogZaIspravku,String>, ObservableValue<String>>()
        {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<NalogZaIspravku, String> param)
            {
                try
                {
                    // Binds to the row user's "username" bean property. If that accessor is
                    // missing, the exception is swallowed and the cell stays empty.
                    return JavaBeanStringPropertyBuilder.create().bean(param.getValue().getUser()).name("username").build();
                }
                catch (NoSuchMethodException e)
                {
                }
                return null;
            }
        });
        
        tcNapomena.setCellValueFactory(new PropertyValueFactory<NalogZaIspravku, String>("Note"));
        tcZakljucan.setCellValueFactory(cellData -> {
            boolean isLocked = cellData.getValue().isLocked();
            // Locked flag shown as "DA" or "NE" text.
            String locked = (isLocked) ? "DA" : "NE"; 
            return new ReadOnlyStringWrapper(locked);
        });
        
    }

    @FXML
    void RefundationTypeChanged(ActionEvent event) {    
    }
    @FXML
    private void actionExport()
    {}
    
    @FXML
    public void actionNew(ActionEvent event)
    {
        // A new order needs a selected department with a positive ID; otherwise only an alert is
        // shown.
        if (cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID() > 0) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("controller", controller);
            hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
            
            // The dialog receives a fresh NalogZaIspravku built with -1 identifiers, the current
            // date for both date arguments, empty strings and false as its last flag.
            hm.put("nalogZaIspravku", new NalogZaIspravku(-1L, -1, new java.util.Date(), 1, "", "", "", new java.util.Date(), "", "", null, false ));
            // Only the new-entry path passes the last lock date to the detail dialog.
            hm.put("lastDocumentLockDate", lastDocumentLockDate);
            int result = controller.showModalDialog("Nalog za ispravku - Detalji",
                    ScreensController.SCREEN_BACKOFFICE_DOC_NALOG_ZA_ISPRAVKU_DETAILES,
                    hm, rootPane.getScene().getWindow());
            // The list reloads and the log entry is written only when the dialog closes with OK.
            if (result == ScreensController.MODAL_RESULT_OK) {
                loadDocumentList();
                Log.writeLog(controller.getUser(), "Unos naloga za ispravku", controller.getSettings().getConnection());
            }
        } else {
            controller.alert("Odaberite odeljenje", "Izaberite odeljenje", rootPane.getScene().getWindow());
        }
    }
    
    @FXML
    public void actionEdit(ActionEvent event)
    {
        if (table.getSelectionModel().getSelectedItem() != null && cbDepartment.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("controller", controller);
            hm.put("nalogZaIspravku", table.getSelectionModel().getSelectedItem() );
            hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
            // The dialog result is ignored here, so the table is not reloaded after an edit.
            controller.showModalDialog("Nalog za ispravku - Detalji",
                                                ScreensController.SCREEN_BACKOFFICE_DOC_NALOG_ZA_ISPRAVKU_DETAILES,
                                                hm, rootPane.getScene().getWindow());
        }
        // This log line is written even when the guard above fails and no dialog opens.
        Log.writeLog(controller.getUser(), "Izmena naloga za ispravku", controller.getSettings().getConnection());
    }
    
    @FXML
    public void actionPrint(ActionEvent event)
    {
        String reportFileName = "rs/dorvenor/backoffice/jasper/NalogZaIspravku.jasper";
        Map<String, Object> hm = new HashMap<>();
        
        // Requires a selected row, which the selection listener guarantees by keeping Print
        // disabled otherwise. The full Document is loaded again by the row's document ID.
        Document document = Document.getByID(table.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());

        // The address belongs to the current object, not to the document.
        Address address = Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection());
        
        try {
            // The memorandum path setting is looked up per point of sale and passed on only if it
            // names an existing regular file; otherwise the report gets an empty string.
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
            
            // parentDocumentId and documentId both carry the same ID of the loaded document.
            hm.put("parentDocumentId", document.getDocumentID());
            hm.put("ImePrezime", document.getName());
            hm.put("JMBG", document.getJmbg());
            hm.put("BI", document.getFullNumber());  
            hm.put("documentNI",true);
            hm.put("datumNaloga", table.getSelectionModel().getSelectedItem().getDate());
            
            // Loads the compiled report from the classpath. fillReport then runs its query on the
            // shared connection, using hm as report parameters.
            final JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName) );
            
            final JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
            
            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
            
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            controller.showModalDialog("Početno stanje", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
            
        } catch (JRException e) {
            e.printStackTrace();
        }
    }
    
    @FXML
    public void actionDelete(ActionEvent event)
    {
        try {
            // The row is deleted from the database first and removed from the table only if that
            // succeeds. On SQLException the row stays and an alert shows the driver message.
            table.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
            table.getItems().remove(table.getSelectionModel().getSelectedItem());
        } catch (SQLException e) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("title", "Brisanje naloga za ispravku nije moguće!");
            hm.put("text", "\nPoruka o grešci:\n\n" + e.getLocalizedMessage());
            controller.showModalDialog("Brisanje početnog stanja nije moguće!", ScreensController.DIALOG_ALLERT_TRGOVINA, hm, rootPane.getScene().getWindow());
        }
        // This log line is written whether or not the delete succeeded.
        Log.writeLog(controller.getUser(), "Brisanje naloga za ispravku", controller.getSettings().getConnection());
    }

    private void loadDepartment()
    {
        // select(0) below fires the department listener, so rebuilding this list also reloads the
        // table.
        cbDepartment.getItems().clear();
        for (Department d : Department.getList(controller.getObject(), controller.getSettings().getConnection()) ) {
            cbDepartment.getItems().add(d);
        }
        cbDepartment.getSelectionModel().select(0);
    }
    
    private void loadUser()
    {
        cbUser.getItems().clear();
        // A synthetic user with ID -1 is placed first and selected by default, so -1 is the user
        // filter passed to getlist until another user is chosen.
        User sviOperateri = new User();
        sviOperateri.setUserID(-1L);
        sviOperateri.setUserName("Operateri");
        cbUser.getItems().add(sviOperateri);
        for (User user : User.getUserList(controller.getSettings().getConnection()) ) {
            cbUser.getItems().add(user);
        }
        cbUser.getSelectionModel().select(sviOperateri);        
    }
    
    private void loadDocumentList()
    {
        // Clearing first means a skipped or failed load leaves an empty table instead of stale
        // rows. setItems then replaces the backing list with the query result.
        table.getItems().clear();

        try {
            // Departments with ID 0 or less load nothing. A null department or user selection,
            // which happens during startup, throws NullPointerException, and the empty catch below
            // swallows it.
            if ( cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID() > 0 ) {
                table.setItems(NalogZaIspravku.getlist(
                        cbDepartment.getSelectionModel().getSelectedItem(),
                        Settings.fromLocalDate(dpFrom.getValue()),
                        Settings.fromLocalDate(dpTo.getValue()),
                        cbUser.getSelectionModel().getSelectedItem().getUserID(),
                        controller.getSettings().getConnection()
                ));
            }
        } catch (NullPointerException e) {
        }
    }
}
