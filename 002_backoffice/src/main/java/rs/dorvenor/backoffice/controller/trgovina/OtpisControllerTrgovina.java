/*
 * Shows the write-off documents of a chosen department and date range, and opens the details
 * dialog to create or change them. initialize, which FXMLLoader calls once the fields are
 * injected, wires the listeners: choosing an object refills the department combo, and choosing a
 * department reloads the table. init then fills the object combo, and its first selection sets off
 * that chain. setParameter can afterwards pin the session's object. Edit and delete are blocked
 * for locked documents while document locking is switched on in the settings.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.property.ReadOnlyStringWrapper;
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

import rs.dorvenor.backoffice.controller.document.DocumentLocker;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.CsvImportType;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.Object;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.Otpis;

/**
 * List of write-offs (OTPIS, SCREEN_BACKOFFICE_DOC_OTPIS) of one department: new, edit and delete
 * through the write-off details dialog (OtpisDetailesControllerTrgovina), the way the receipts and
 * returns lists do it for theirs.
 */
public class OtpisControllerTrgovina implements ControlledScreen {
    /** The details dialog, which no screen constant names. */
    static final String DETAILES = "rs/dorvenor/backoffice/fxml/OtpisDetailesControllerTrgovina.fxml";

    private ScreensController controller;
    /**
     * Date of the latest locked document. It is read once in init and passed on to the details
     * dialog.
     */
    private LocalDate lastDocumentLockDate;
    /**
     * Read from the "documentLock.active" setting. Boolean.parseBoolean makes a missing value or
     * anything but "true" false, which leaves locked documents editable.
     */
    private boolean documentLockIsActive;

    /** Placeholder with ID -1 for all objects, always the first item of cbObject. */
    Object sviObjekti = new Object(-1, "Svi objekti");

    @FXML private BorderPane rootPane;
    @FXML private DatePicker dpDateFrom;
    @FXML private DatePicker dpDateTo;
    @FXML private ComboBox<Object> cbObject;
    @FXML private ComboBox<Department> cbDepartment;
    @FXML private TableView<Otpis> table;
    @FXML private TableColumn<Otpis, Integer> tcBroj;
    @FXML private TableColumn<Otpis, Date> tcDate;
    @FXML private TableColumn<Otpis, String> tcNapomena;
    @FXML private TableColumn<Otpis, String> tcZakljucan;
    @FXML private Button btnNew;
    @FXML private Button btnEdit;
    @FXML private Button btnDelete;
    @FXML private Label lblZakljucaniDokumentiUpozorenje;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        lastDocumentLockDate = new DocumentLocker(controller).getLastLockedDocumentDate();
        documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
        cbObject.getItems().add(sviObjekti);
        cbObject.getItems().addAll(Object.getList(controller.getSettings().getConnection()));
        // With exactly one real object after the placeholder, that object is preselected;
        // otherwise the placeholder is.
        cbObject.getSelectionModel().select(cbObject.getItems().size() == 2 ? 1 : 0);
        dpDateFrom.setValue(LocalDate.now());
        dpDateTo.setValue(LocalDate.now());
        // Reloads with today's range, because the load set off by the department listener ran
        // before these dates were set.
        loadDocumentList();
    }

    /** The object of the session (back office started for one object) is preselected and locked. */
    @Override
    public void setParameter(java.lang.Object parameter) {
        if (controller.getObject() != null) {
            for (Object o : cbObject.getItems()) {
                // Matches by ID. Disabling the combo keeps the list on the session's object.
                if (o.getObjectID() == controller.getObject().getObjectID()) {
                    cbObject.getSelectionModel().select(o);
                    cbObject.setDisable(true);
                }
            }
        }
    }

    @Override
    public java.lang.Object getParameter() {
        return null;
    }

    public void initialize() {
        cbObject.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {
            // Every object change replaces the departments and selects the first one, which fires
            // the department listener and reloads the table.
            cbDepartment.getItems().setAll(Department.getList(newValue, controller.getSettings().getConnection()));
            cbDepartment.getSelectionModel().selectFirst();
        });
        cbDepartment.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> loadDocumentList());
        table.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {
            // locked is true only when a document is selected, locking is active and that document
            // is flagged locked. The warning label is shown exactly in that case.
            boolean locked = newValue != null && documentLockIsActive && newValue.isLocked();
            btnEdit.setDisable(newValue == null || locked);
            btnDelete.setDisable(newValue == null || locked);
            lblZakljucaniDokumentiUpozorenje.setVisible(locked);
        });
        tcBroj.setCellValueFactory(new PropertyValueFactory<>("Number"));
        tcDate.setCellValueFactory(new PropertyValueFactory<>("Date"));
        tcDate.setCellFactory(column -> new TableCell<Otpis, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows and null dates show no text.
                setText(item == null || empty ? null : Settings.getDateTimeFromatter().format(item));
            }
        });
        tcNapomena.setCellValueFactory(new PropertyValueFactory<>("Comment"));
        tcZakljucan.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().isLocked() ? "DA" : "NE"));
    }

    @FXML
    public void actionNew(ActionEvent event) {
        Department department = cbDepartment.getSelectionModel().getSelectedItem();
        if (department == null) {
            controller.alert("Obaveštenje", "Izaberite odeljenje", rootPane.getScene().getWindow());
            return;
        }
        Otpis otpis = new Otpis();
        // ID -1 marks a document not yet stored, which openDetails logs as a new entry.
        otpis.setDocumentID(-1);
        // The number comes from Document.getNextNumber for this type, this department and today's
        // date.
        otpis.setNumber(Document.getNextNumber(Otpis.TYPE, department, controller, LocalDate.now()));
        otpis.setDepartmentID(department.getDepartmentID());
        otpis.setDate(new Date());
        otpis.setComment("");
        // MODAL_RESULT_OK_NEW asks for another new write-off, so the method calls itself. Each
        // repeat reads the department and the number again.
        if (openDetails(otpis) == ScreensController.MODAL_RESULT_OK_NEW) {
            actionNew(event);
        }
    }

    @FXML
    public void actionEdit(ActionEvent event) {
        // Finishing an edit with OK_NEW also opens a new write-off afterwards.
        if (table.getSelectionModel().getSelectedItem() != null && openDetails(table.getSelectionModel().getSelectedItem()) == ScreensController.MODAL_RESULT_OK_NEW) {
            actionNew(event);
        }
    }

    /** Opens the details dialog for the write-off and reloads the list; returns the dialog's result. */
    private int openDetails(Otpis otpis) {
        String log = otpis.getDocumentID() > 0 ? "Izmena otpisa" : "Unos otpisa";
        HashMap<String, java.lang.Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("otpis", otpis);
        hm.put("object", cbObject.getSelectionModel().getSelectedItem());
        hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
        hm.put("lastDocumentLockDate", lastDocumentLockDate);
        hm.put("csvImportType", CsvImportType.getByName(controller, "Otpis"));
        int result = controller.showModalDialog("Otpis - Detalji", DETAILES, hm, rootPane.getScene().getWindow());
        // Both OK results are logged and a cancel is not. The list is reloaded after every result.
        if (result == ScreensController.MODAL_RESULT_OK || result == ScreensController.MODAL_RESULT_OK_NEW) {
            Log.writeLog(controller.getUser(), log, controller.getSettings().getConnection());
        }
        loadDocumentList();
        return result;
    }

    @FXML
    public void actionDelete(ActionEvent event) {
        Otpis otpis = table.getSelectionModel().getSelectedItem();
        if (otpis == null) {
            return;
        }
        try {
            // The list is reloaded only when the delete succeeds. On failure the database message
            // is shown and the row stays.
            otpis.delete(controller.getSettings().getConnection());
            Log.writeLog(controller.getUser(), "Brisanje otpisa", controller.getSettings().getConnection());
            loadDocumentList();
        } catch (SQLException e) {
            controller.alert("Brisanje otpisa nije moguće!", e.getLocalizedMessage(), rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void loadDocumentList() {
        Department department = cbDepartment.getSelectionModel().getSelectedItem();
        // The placeholder department or a missing date clears the table instead of querying.
        if (department == null || department.getDepartmentID() <= 0 || dpDateFrom.getValue() == null || dpDateTo.getValue() == null) {
            table.getItems().clear();
            return;
        }
        table.setItems(Otpis.getList(Settings.fromLocalDate(dpDateFrom.getValue()), Settings.fromLocalDate(dpDateTo.getValue()), department,
                controller.getSettings().getConnection()));
    }
}
