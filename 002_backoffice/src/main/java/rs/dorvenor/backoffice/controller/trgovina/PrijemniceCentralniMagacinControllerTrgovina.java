/*
 * Lists goods receipts of one central warehouse within a date range and opens the details dialog
 * to enter, edit or delete them, writing a log entry for each saved or deleted receipt. The
 * listener on the warehouse combo, attached in initialize, reloads on each warehouse change. init
 * fills the combo, sets both dates to today and loads once more. openDetails is shared by new and
 * edit, and a MODAL_RESULT_OK_NEW result from the dialog starts another new receipt, so entry can
 * go on without returning to the list.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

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
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.document.PrijemnicaCentralniMagacin;
import rs.dorvenor.master.dal.person.Person;

/**
 * List of the central warehouse's goods receipts (DOPRIJTCM,
 * SCREEN_BACKOFFICE_DOC_PRIJEMNCIE_CENTRALNI_MAGACIN_TRGOVINA) of one warehouse: new, edit and
 * delete through PrijemnicaCentralniMagacinDetailesControllerTrgovina, which gets the warehouse as
 * its "department".
 */
public class PrijemniceCentralniMagacinControllerTrgovina implements ControlledScreen {
    /**
     * FXML path handed to showModalDialog as the screen of the details dialog.
     */
    static final String DETAILES = "rs/dorvenor/backoffice/fxml/PrijemnicaCentralniMagacinDetailesControllerTrgovina.fxml";

    private ScreensController controller;

    @FXML private BorderPane rootPane;
    @FXML private DatePicker dpDateFrom;
    @FXML private DatePicker dpDateTo;
    @FXML private ComboBox<WarehouseCentral> cbWarehouse;
    @FXML private TableView<PrijemnicaCentralniMagacin> table;
    @FXML private TableColumn<Prijemnica, Integer> tcBroj;
    @FXML private TableColumn<Prijemnica, Date> tcDeliveryDate;
    @FXML private TableColumn<Prijemnica, Person> tcPerson;
    @FXML private TableColumn<Prijemnica, String> tcExternalNumber;
    @FXML private Button btnEdit;
    @FXML private Button btnDelete;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // The trade stylesheet is added on top of those from the FXML, without clearing them.
        rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        cbWarehouse.getItems().setAll(WarehouseCentral.getList(controller));
        // The listener from initialize fires here while the dates are still empty, so that load
        // clears the table; the explicit load below is the one that fills it.
        cbWarehouse.getSelectionModel().selectFirst();
        dpDateFrom.setValue(LocalDate.now());
        dpDateTo.setValue(LocalDate.now());
        loadDocumentList();
    }

    @Override
    public void setParameter(java.lang.Object parameter) {
    }

    @Override
    public java.lang.Object getParameter() {
        return null;
    }

    public void initialize() {
        // Only the warehouse reloads the list by itself; the date pickers get no listener here.
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> loadDocumentList());
        table.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {
            btnEdit.setDisable(newValue == null);
            btnDelete.setDisable(newValue == null);
        });
        tcBroj.setCellValueFactory(new PropertyValueFactory<>("Number"));
        tcDeliveryDate.setCellValueFactory(new PropertyValueFactory<>("DeliveryDate"));
        tcDeliveryDate.setCellFactory(column -> new TableCell<Prijemnica, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                setText(item == null || empty ? null : Settings.getDateTimeFromatter().format(item));
            }
        });
        // The supplier Person is shown through the default cell, which displays its toString.
        tcPerson.setCellValueFactory(new PropertyValueFactory<>("dobavljac"));
        tcExternalNumber.setCellValueFactory(new PropertyValueFactory<>("ExternalNumber"));
    }

    @FXML
    public void actionNew(ActionEvent event) {
        WarehouseCentral warehouse = cbWarehouse.getSelectionModel().getSelectedItem();
        if (warehouse == null) {
            controller.alert("Obaveštenje", "Izaberite skladište", rootPane.getScene().getWindow());
            return;
        }
        PrijemnicaCentralniMagacin p = new PrijemnicaCentralniMagacin();
        // ID -1 makes openDetails log this as an entry, not a change.
        p.setDocumentID(-1);
        p.setNumber(Document.getNextNumberForType(Prijemnica.TYPE, controller));
        p.setWarehouseID(warehouse.getWarehouseId());
        p.setDate(new Date());
        p.setDeliveryDate(new Date());
        p.setPaymentDate(new Date());
        p.setComment("");
        // OK_NEW asks for another receipt, so actionNew calls itself with the same event, and each
        // new receipt re-reads the selected warehouse.
        if (openDetails(p) == ScreensController.MODAL_RESULT_OK_NEW) {
            actionNew(event);
        }
    }

    @FXML
    public void actionEdit(ActionEvent event) {
        // Saving an edited receipt with OK_NEW also continues into a new one.
        if (table.getSelectionModel().getSelectedItem() != null && openDetails(table.getSelectionModel().getSelectedItem()) == ScreensController.MODAL_RESULT_OK_NEW) {
            actionNew(event);
        }
    }

    private int openDetails(PrijemnicaCentralniMagacin p) {
        // Stored receipts have a positive ID and are logged as a change; a new one with ID -1 is
        // logged as an entry.
        String log = p.getDocumentID() > 0 ? "Izmena prijemnice skladišta" : "Unos prijemnice skladišta";
        HashMap<String, java.lang.Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("prijemnica", p);
        hm.put("object", controller.getObject());
        hm.put("department", cbWarehouse.getSelectionModel().getSelectedItem());
        int result = controller.showModalDialog("Prijemnica skladišta - Detalji", DETAILES, hm, rootPane.getScene().getWindow());
        // Only OK and OK_NEW count as saved and get logged; the list is reloaded for every result.
        if (result == ScreensController.MODAL_RESULT_OK || result == ScreensController.MODAL_RESULT_OK_NEW) {
            Log.writeLog(controller.getUser(), log, controller.getSettings().getConnection());
        }
        loadDocumentList();
        return result;
    }

    @FXML
    public void actionDelete(ActionEvent event) {
        if (table.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        try {
            table.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
            // The log entry is written only after delete returns without an exception.
            Log.writeLog(controller.getUser(), "Brisanje prijemnice skladišta", controller.getSettings().getConnection());
            loadDocumentList();
        } catch (SQLException e) {
            // On failure the list is not reloaded, and the database message is shown.
            controller.alert("Brisanje prijemnice nije moguće!", e.getLocalizedMessage(), rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void loadDocumentList() {
        WarehouseCentral warehouse = cbWarehouse.getSelectionModel().getSelectedItem();
        if (warehouse == null || dpDateFrom.getValue() == null || dpDateTo.getValue() == null) {
            // A missing warehouse or date empties the table instead of keeping stale rows.
            table.getItems().clear();
            return;
        }
        table.setItems(PrijemnicaCentralniMagacin.getList(Settings.fromLocalDate(dpDateFrom.getValue()), Settings.fromLocalDate(dpDateTo.getValue()),
                warehouse.getWarehouseId(), controller));
    }
}
