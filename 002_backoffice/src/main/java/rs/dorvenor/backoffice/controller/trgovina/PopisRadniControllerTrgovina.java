/*
 * Lists the working stock-takes of a department for a date range, opens their details dialog for
 * new and edited documents, and deletes them here. The object and department combos feed each
 * other through listeners set in initialize, and every department change reloads the table. Before
 * a new count, the temporary table is created and checked for rows the department's interrupted
 * count left behind. The user can carry those rows into the dialog or discard them.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.Object;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.Popis;
import rs.dorvenor.master.dal.document.PopisDetailes;

/**
 * List of working stock-takes (DORPOP, SCREEN_BACKOFFICE_DOC_RADNI_POPIS, document type 21) of one
 * department: new, edit and delete through PopisRadniDetailesControllerTrgovina. A new count first
 * offers the rows an interrupted count left in the temporary table, as the stock-take list does.
 */
public class PopisRadniControllerTrgovina implements ControlledScreen {
    static final String DETAILES = "rs/dorvenor/backoffice/fxml/PopisRadniDetailesControllerTrgovina.fxml";
    /**
     * The same type is used for numbering, listing and clearing the temporary table, so all three
     * address the same documents.
     */
    static final int TYPE = 21;

    private ScreensController controller;
    /**
     * Always the first item of cbObject; it is preselected unless exactly one real object follows
     * it.
     */
    Object sviObjekti = new Object(-1, "Svi objekti");

    @FXML private BorderPane rootPane;
    @FXML private DatePicker dpDateFrom;
    @FXML private DatePicker dpDateTo;
    @FXML private ComboBox<Object> cbObject;
    @FXML private ComboBox<Department> cbDepartment;
    @FXML private TableView<Popis> table;
    @FXML private TableColumn<Popis, Integer> tcBroj;
    @FXML private TableColumn<Popis, Date> tcDate;
    @FXML private TableColumn<Popis, String> tcNapomena;
    @FXML private Button btnEdit;
    @FXML private Button btnDelete;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        cbObject.getItems().add(sviObjekti);
        cbObject.getItems().addAll(Object.getList(controller.getSettings().getConnection()));
        // Index 1 is chosen only when a single real object follows the placeholder.
        cbObject.getSelectionModel().select(cbObject.getItems().size() == 2 ? 1 : 0);
        dpDateFrom.setValue(LocalDate.now());
        dpDateTo.setValue(LocalDate.now());
        loadDocumentList();
    }

    @Override
    public void setParameter(java.lang.Object parameter) {
        if (controller.getObject() != null) {
            for (Object o : cbObject.getItems()) {
                if (o.getObjectID() == controller.getObject().getObjectID()) {
                    // Selecting here fires the object listener and reloads the departments.
                    // Disabling the combo keeps the screen on the session's object.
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
            // Replaces the departments for the new object and selects the first one, which fires
            // the department listener and reloads the table.
            cbDepartment.getItems().setAll(Department.getList(newValue, controller.getSettings().getConnection()));
            cbDepartment.getSelectionModel().selectFirst();
        });
        cbDepartment.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> loadDocumentList());
        table.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {
            // Edit and delete are usable only while a document is selected.
            btnEdit.setDisable(newValue == null);
            btnDelete.setDisable(newValue == null);
        });
        tcBroj.setCellValueFactory(new PropertyValueFactory<>("Number"));
        tcDate.setCellValueFactory(new PropertyValueFactory<>("Date"));
        tcDate.setCellFactory(column -> new TableCell<Popis, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                setText(item == null || empty ? null : Settings.getDateTimeFromatter().format(item));
            }
        });
        tcNapomena.setCellValueFactory(new PropertyValueFactory<>("Note"));
    }

    @FXML
    public void actionNew(ActionEvent event) {
        Department department = cbDepartment.getSelectionModel().getSelectedItem();
        if (department == null) {
            controller.alert("Obaveštenje", "Izaberite odeljenje", rootPane.getScene().getWindow());
            return;
        }
        HashMap<String, java.lang.Object> hm = new HashMap<>();
        // The temporary table is created before it is read, each time a new count starts.
        PopisDetailes.createTempTable(controller.getSettings().getConnection());
        try {
            // By the prompt below, any rows found here belong to this department's interrupted
            // count.
            ObservableList<PopisDetailes> prethodni = PopisDetailes.getListFromTempTable(department.getDepartmentID(), false, controller);
            if (!prethodni.isEmpty()) {
                if (controller.yesNoDialog("Prethodni popis naglo prekinut.", "Da li želite da nastavite od prethodnog puta?",
                        rootPane.getScene().getWindow()) == ScreensController.MODAL_RESULT_YES) {
                    // Yes passes the old rows to the dialog under "listaPrethodnihPopisa". No
                    // empties them for this department and TYPE, so the new count starts without
                    // them.
                    hm.put("listaPrethodnihPopisa", prethodni);
                } else {
                    PopisDetailes.emptyTempTable(department.getDepartmentID(), TYPE, controller.getSettings().getConnection());
                }
            }
        } catch (SQLException e) {
            // A failed read is printed, and the new count still opens without previous rows.
            e.printStackTrace();
        }
        Popis p = new Popis();
        // ID -1 marks an unsaved document; its number is taken for today's date.
        p.setDocumentID(-1);
        p.setNumber(Document.getNextNumber(TYPE, department, controller, LocalDate.now()));
        p.setDepartmentID(department.getDepartmentID());
        openDetails(p, hm, "Unos radnog popisa");
    }

    @FXML
    public void actionEdit(ActionEvent event) {
        if (table.getSelectionModel().getSelectedItem() != null) {
            // An edit gets a fresh map, because it carries no previous rows.
            openDetails(table.getSelectionModel().getSelectedItem(), new HashMap<>(), "Izmena radnog popisa");
        }
    }

    /**
     * Adds the common keys to the given map, so extra entries such as the previous rows travel
     * along. Only an OK result is logged, and the list is reloaded after any result.
     */
    private void openDetails(Popis p, HashMap<String, java.lang.Object> hm, String log) {
        hm.put("controller", controller);
        hm.put("popis", p);
        hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
        if (controller.showModalDialog("Radni popis - Detalji", DETAILES, hm, rootPane.getScene().getWindow()) == ScreensController.MODAL_RESULT_OK) {
            Log.writeLog(controller.getUser(), log, controller.getSettings().getConnection());
        }
        loadDocumentList();
    }

    @FXML
    public void actionDelete(ActionEvent event) {
        if (table.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        try {
            // The list is reloaded only on success. A database error shows its message and leaves
            // the list as it is.
            table.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
            Log.writeLog(controller.getUser(), "Brisanje radnog popisa", controller.getSettings().getConnection());
            loadDocumentList();
        } catch (SQLException e) {
            controller.alert("Brisanje popisa nije moguće!", e.getLocalizedMessage(), rootPane.getScene().getWindow());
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
        table.setItems(Popis.getList(Settings.fromLocalDate(dpDateFrom.getValue()), Settings.fromLocalDate(dpDateTo.getValue()), department, TYPE,
                controller.getSettings().getConnection()));
    }
}
