/*
 * Lists wholesale invoices of the selected department between two dates and lets the user create,
 * open, delete or print one. init fills the departments of the current object and sets both dates
 * to today before loading. setParameter reads the lock settings and attaches the listeners that
 * reload on every change. The list query, dialog screen, dialog keys and new invoice come from
 * protected hooks that a subclass overrides, so the actions and the table here serve both lists.
 * Every dialog close reloads the table, whatever the result.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.backoffice.controller.document.DocumentLocker;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.document.Faktura;
import rs.dorvenor.master.dal.document.VeleprodajnaFaktura;

/**
 * Wholesale invoices ("VPF") of a department for a date range (menu DOVPF): new, open, delete and
 * print; new and open go to VeleprodajnaFakturaDetailesNewControllerTrgovina.
 */
public class PregledVeleprodajnihFakturaTrgovinaController implements ControlledScreen {
    protected ScreensController controller;
    /**
     * Handed to the details dialog through putKeys; set in setParameter.
     */
    private LocalDate lastDocumentLockDate;
    /**
     * Read from the "documentLock.active" setting; until then it is false, which leaves locked
     * invoices editable.
     */
    private boolean documentLockIsActive;

    @FXML protected BorderPane rootPane;
    @FXML protected ComboBox<Department> cbDepartment;
    @FXML protected DatePicker dpFrom, dpTo;
    @FXML private TableView<VeleprodajnaFaktura> documentsTable;
    @FXML private TableColumn<VeleprodajnaFaktura, Integer> tcBroj;
    @FXML private TableColumn<VeleprodajnaFaktura, Date> tcDatum;
    @FXML private TableColumn<VeleprodajnaFaktura, String> tcKupac, tcZakljucan;
    @FXML private TableColumn<VeleprodajnaFaktura, Double> tcVrednost;
    @FXML private Button btnEdit, btnDelete, btnPrint;

    /** Details dialog of one invoice. */
    protected String detailsScreen() {
        return ScreensController.SCREEN_BACKOFFICE_DOC_VELEPRODAJNA_FAKTURA_DETAILES_NEW_TRGOVINA;
    }

    protected ObservableList<VeleprodajnaFaktura> documents() {
        // The department may be null here, since loadDocTable checks only the dates.
        return VeleprodajnaFaktura.getList(Settings.fromLocalDate(dpFrom.getValue()), Settings.fromLocalDate(dpTo.getValue()),
                cbDepartment.getSelectionModel().getSelectedItem(), -1, controller);
    }

    /** The keys the details dialog reads besides the invoice itself. */
    protected void putKeys(HashMap<String, Object> hm) {
        hm.put("controller", controller);
        hm.put("object", controller.getObject());
        // Holds null when no department is selected.
        hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
        hm.put("lastDocumentLockDate", lastDocumentLockDate);
    }

    public void initialize() {
        tcBroj.setCellValueFactory(new PropertyValueFactory<>("number"));
        tcDatum.setCellValueFactory(new PropertyValueFactory<>("date"));
        tcDatum.setCellFactory(column -> new TableCell<VeleprodajnaFaktura, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                setText(item == null || empty ? null : Settings.getDateTimeFromatter().format(item));
            }
        });
        // Invoices without a buyer show an empty name instead of calling getName on null.
        tcKupac.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getBuyer() == null ? "" : cell.getValue().getBuyer().getName()));
        tcZakljucan.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().isLocked() ? "DA" : "NE"));
        tcVrednost.setCellValueFactory(new PropertyValueFactory<>("sumWithDiscount"));
        // A locked invoice can only be printed while document locking is on.
        documentsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            boolean locked = newValue == null || (documentLockIsActive && newValue.isLocked());
            btnEdit.setDisable(locked);
            btnDelete.setDisable(locked);
            // Printing stays possible for locked invoices; only an empty selection disables it.
            btnPrint.setDisable(newValue == null);
        });
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        // Departments come from the current object only, and the first one becomes the default.
        cbDepartment.getItems().addAll(Department.getList(controller.getObject(), controller.getSettings().getConnection()));
        cbDepartment.getSelectionModel().selectFirst();
        // Both dates start at today, so the first load shows only today's invoices.
        dpFrom.setValue(LocalDate.now());
        dpTo.setValue(LocalDate.now());
        loadDocTable();
    }

    @Override
    public void setParameter(Object parameter) {
        lastDocumentLockDate = new DocumentLocker(controller).getLastLockedDocumentDate();
        documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
        cbDepartment.valueProperty().addListener((observable, oldValue, newValue) -> loadDocTable());
        dpFrom.valueProperty().addListener((observable, oldDate, newDate) -> loadDocTable());
        dpTo.valueProperty().addListener((observable, oldDate, newDate) -> loadDocTable());
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void actionNew() {
        // New and existing invoices share openDetails; only the invoice passed differs.
        openDetails(newInvoice());
    }

    /** A new invoice gets the next number of its type for the department and today. */
    protected VeleprodajnaFaktura newInvoice() {
        Department department = cbDepartment.getSelectionModel().getSelectedItem();
        VeleprodajnaFaktura veleprodajnaFaktura = new VeleprodajnaFaktura();
        // -1 is the ID a new invoice carries into the details dialog.
        veleprodajnaFaktura.setDocumentID(-1);
        // The type is looked up by the "VPF" code each time, and the number below is requested for
        // that type.
        veleprodajnaFaktura.setDocumentTypeId(DocumentType.getByCode("VPF", controller.getSettings().getConnection()).getDocumentTypeID());
        veleprodajnaFaktura.setDepartmentID(department.getDepartmentID());
        // The number is requested for this type, the chosen department and today's date.
        veleprodajnaFaktura.setNumber(Document.getNextNumber(veleprodajnaFaktura.getDocumentTypeId(), department, controller, LocalDate.now()));
        // Invoice, delivery and payment dates all start as the moment of creation.
        veleprodajnaFaktura.setDate(new Date());
        veleprodajnaFaktura.setDeliveryDate(new Date());
        veleprodajnaFaktura.setPaymentDate(new Date());
        return veleprodajnaFaktura;
    }

    @FXML
    private void actionEdit() {
        if (documentsTable.getSelectionModel().getSelectedItem() != null) {
            openDetails(documentsTable.getSelectionModel().getSelectedItem());
        }
    }

    private void openDetails(VeleprodajnaFaktura veleprodajnaFaktura) {
        HashMap<String, Object> hm = new HashMap<>();
        putKeys(hm);
        // Put after putKeys, so this key holds the invoice being opened, new or existing.
        hm.put("veleprodajnaFaktura", veleprodajnaFaktura);
        // The newer dialog reports no modal result, so the list is reloaded however it closed.
        controller.showModalDialog("Veleprodajna faktura - Detalji", detailsScreen(), hm, rootPane.getScene().getWindow());
        loadDocTable();
    }

    @FXML
    private void actionDelete() {
        VeleprodajnaFaktura selected = documentsTable.getSelectionModel().getSelectedItem();
        // Nothing happens unless a row is selected and the user answers yes to the confirmation.
        if (selected == null || controller.yesNoDialog("Brisanje", "Da li ste sigurni da želite da obrišete fakturu?",
                rootPane.getScene().getWindow()) != ScreensController.MODAL_RESULT_YES) {
            return;
        }
        try {
            selected.delete(controller.getSettings().getConnection());
        } catch (java.sql.SQLException e) {
            // A failed delete is only printed to the error stream; the reload below shows whether
            // the row is gone.
            e.printStackTrace();
        }
        loadDocTable();
    }

    /** Invoices with excise lines print on the excise layout, the others on the wholesale one. */
    @FXML
    private void actionPrint() {
        VeleprodajnaFaktura selected = documentsTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        Faktura f = new Faktura();
        // The document is read again by ID rather than printed from the table row, so the print
        // uses the stored data.
        f.setDocument(Document.getByID(selected.getDocumentID(), controller.getSettings().getConnection()));
        if (selected.getWithExcise(controller)) {
            f.printVeleprodajnaFaktura(controller, rootPane.getScene().getWindow());
        } else {
            f.printVeleprodajnaFakturaBezAkciza(controller, rootPane.getScene().getWindow());
        }
    }

    protected void loadDocTable() {
        // Only the dates are checked; the department is passed through as it is.
        if (dpFrom.getValue() != null && dpTo.getValue() != null) {
            documentsTable.setItems(documents());
        }
    }
}
