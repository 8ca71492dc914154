/*
 * Lists documents of one type for the selected object between two dates and lets the user create,
 * open, cancel or print them. init resolves the type from documentCode(), fills the object combo
 * and the dates, and loads the table. setParameter then reads the lock settings and attaches the
 * listeners that reload on every object or date change. Subclasses override documentCode,
 * detailsScreen and documents to change the type, dialog and query, while the table, buttons and
 * actions stay here. New and open both go through openDetails, which reloads only when the dialog
 * reports OK.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.property.ReadOnlyStringWrapper;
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
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.document.Faktura;

/**
 * Internal receipts ("IP") of one object for a date range (menu DOIPR): new, open, cancel and print,
 * the way the internal delivery-note list works; new and open go to InternaPrijemnicaDetailesController.
 */
public class PregledInternihPrijemnicaTrgovinaController implements ControlledScreen {
    protected ScreensController controller;
    /**
     * Resolved once in init from documentCode(); while it is null, loadDocTable loads nothing.
     */
    private DocumentType docType;
    /**
     * Read in setParameter and handed to the details dialog under "lastDocumentLockDate".
     */
    private LocalDate lastDocumentLockDate;
    /**
     * False until setParameter reads "documentLock.active"; while it is false, locked documents
     * can still be opened and cancelled.
     */
    private boolean documentLockIsActive;

    @FXML protected BorderPane rootPane;
    @FXML protected ComboBox<rs.dorvenor.master.dal.Object> cbObject;
    @FXML private TableView<Document> documentsTable;
    @FXML private TableColumn<Document, Integer> tcDocBroj;
    @FXML private TableColumn<Document, Date> tcDocDatum;
    @FXML private TableColumn<Document, String> tcZakljucan;
    @FXML private TableColumn<Document, Double> tcDocVrednost;
    @FXML private Button btnEdit, btnDelete;
    @FXML protected DatePicker dpWorkDayFrom, dpWorkDayTo;

    /** Document type code of the list. */
    protected String documentCode() {
        return "IP";
    }

    /** Details dialog of one document. */
    protected String detailsScreen() {
        return ScreensController.SCREEN_BACKOFFICE_DOC_INTERNA_PRIJEMNICA_DETAILES;
    }

    /** Documents of the type shown for the chosen object and dates. */
    protected javafx.collections.ObservableList<Document> documents(int documentTypeID) {
        // Passes the type ID resolved in init, the selected object's ID and both picker dates
        // converted by Settings.fromLocalDate. The object and both dates must be set, which
        // loadDocTable checks before calling this.
        return Document.getInternaOtpremnicaList(documentTypeID, cbObject.getSelectionModel().getSelectedItem().getObjectID(),
                Settings.fromLocalDate(dpWorkDayFrom.getValue()), Settings.fromLocalDate(dpWorkDayTo.getValue()),
                controller.getSettings().getConnection());
    }

    public void initialize() {
        tcDocBroj.setCellValueFactory(new PropertyValueFactory<>("Number"));
        tcDocDatum.setCellValueFactory(new PropertyValueFactory<>("Date"));
        tcDocDatum.setCellFactory(column -> new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows and documents without a date show blank text instead of a formatted
                // date.
                setText(item == null || empty ? null : Settings.getDateTimeFromatter().format(item));
            }
        });
        tcZakljucan.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().isLocked() ? "DA" : "NE"));
        tcDocVrednost.setCellValueFactory(new PropertyValueFactory<>("SumWithDiscount"));
        // A locked document can only be printed while document locking is on.
        documentsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // No selection disables both buttons, and a locked row disables them only when locking
            // is active. With locking off and the row locked, Edit and Delete stay enabled.
            boolean locked = newValue == null || (documentLockIsActive && newValue.isLocked());
            btnEdit.setDisable(locked);
            btnDelete.setDisable(locked);
        });
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // Only program kinds 4 and 0 swap in the two trade stylesheets; other kinds keep the
        // stylesheets set by the FXML.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        docType = DocumentType.getByCode(documentCode(), controller.getSettings().getConnection());
        cbObject.getItems().addAll(rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection()));
        cbObject.getSelectionModel().selectFirst();
        // The range starts at the start date of the last open work day and ends today.
        dpWorkDayFrom.setValue(Settings.fromDate(WorkDay.getLastOpenWD(controller).getDateFrom()));
        dpWorkDayTo.setValue(LocalDate.now());
        loadDocTable();
    }

    @Override
    public void setParameter(Object parameter) {
        lastDocumentLockDate = new DocumentLocker(controller).getLastLockedDocumentDate();
        documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
        // Each change of the object or of either date reloads through loadDocTable, which skips
        // the load while any of them is empty.
        cbObject.valueProperty().addListener((observable, oldValue, newValue) -> loadDocTable());
        dpWorkDayFrom.valueProperty().addListener((observable, oldDate, newDate) -> loadDocTable());
        dpWorkDayTo.valueProperty().addListener((observable, oldDate, newDate) -> loadDocTable());
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void actionNew() {
        // Passes null under "prijemnica" instead of a document when creating.
        openDetails(null);
    }

    @FXML
    private void actionEdit() {
        if (documentsTable.getSelectionModel().getSelectedItem() != null) {
            openDetails(documentsTable.getSelectionModel().getSelectedItem());
        }
    }

    private void openDetails(Document prijemnica) {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("prijemnica", prijemnica);
        hm.put("lastDocumentLockDate", lastDocumentLockDate);
        // The dialog reads the controller, the document (null for a new one) and the lock date
        // from the map. Any result other than MODAL_RESULT_OK, such as closing the window, leaves
        // the table as it was.
        int result = controller.showModalDialog("Interna prijemnica - Detalji", detailsScreen(), hm, rootPane.getScene().getWindow());
        if (result == ScreensController.MODAL_RESULT_OK) {
            loadDocTable();
        }
    }

    /** Cancels the chosen receipt (status "Storniran"), as the internal delivery-note list does. */
    @FXML
    private void actionDelete() {
        if (documentsTable.getSelectionModel().getSelectedItem() == null) {
            controller.alert("Obavestenje", "Odaberite dokument iz tabele koji zelite da obrisete", rootPane.getScene().getWindow());
            return;
        }
        try {
            // Only the selected document's ID is passed; what the cancel changes is decided inside
            // Document.update.
            Document.update(documentsTable.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());
        } catch (SQLException e) {
            e.printStackTrace();
            // The failure is shown, yet the table is still reloaded below.
            controller.alert("Obavestenje", e.getMessage(), rootPane.getScene().getWindow());
        }
        loadDocTable();
    }

    @FXML
    private void actionPrint() {
        if (documentsTable.getSelectionModel().getSelectedItem() == null) {
            controller.alert("Obavestenje", "Odaberite dokument iz tabele radi stampe", rootPane.getScene().getWindow());
            return;
        }
        Faktura f = new Faktura();
        // The table row itself is printed, so the print reflects the data loaded with the list.
        f.setDocument(documentsTable.getSelectionModel().getSelectedItem());
        f.printInterno(controller, rootPane.getScene().getWindow());
    }

    private void loadDocTable() {
        // All four inputs must be present; otherwise the current rows stay in the table unchanged.
        if (docType != null && cbObject.getSelectionModel().getSelectedItem() != null && dpWorkDayFrom.getValue() != null && dpWorkDayTo.getValue() != null) {
            documentsTable.setItems(documents(docType.getDocumentTypeID()));
        }
    }
}
