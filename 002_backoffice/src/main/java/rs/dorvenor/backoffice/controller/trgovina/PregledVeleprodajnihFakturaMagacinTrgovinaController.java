/*
 * Narrows the wholesale invoice list to one central warehouse chosen in cbSkladiste. The list
 * query, the keys passed to the details dialog and the new invoice all take that warehouse, while
 * the dates, table and actions come from the parent.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.util.HashMap;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.document.VeleprodajnaFaktura;

/**
 * Wholesale invoices of a central warehouse (menu DOVPFCM), opened in
 * VeleprodajnaFakturaDetailesControllerTrgovina, which takes the warehouse besides the department.
 */
public class PregledVeleprodajnihFakturaMagacinTrgovinaController extends PregledVeleprodajnihFakturaTrgovinaController {

    @FXML private ComboBox<WarehouseCentral> cbSkladiste;

    @Override
    protected String detailsScreen() {
        return ScreensController.SCREEN_BACKOFFICE_DOC_VELEPRODAJNA_FAKTURA_DETAILES_TRGOVINA;
    }

    @Override
    protected ObservableList<VeleprodajnaFaktura> documents() {
        return VeleprodajnaFaktura.getWarehouseCentralList(Settings.fromLocalDate(dpFrom.getValue()), Settings.fromLocalDate(dpTo.getValue()),
                cbSkladiste.getSelectionModel().getSelectedItem(), -1, controller);
    }

    @Override
    protected void putKeys(HashMap<String, Object> hm) {
        super.putKeys(hm);
        // Added after the parent's keys, so the dialog gets the department and the warehouse
        // together.
        hm.put("warehouseCentral", cbSkladiste.getSelectionModel().getSelectedItem());
    }

    /** An invoice made here belongs to the chosen warehouse, which is how this list finds it. */
    @Override
    protected VeleprodajnaFaktura newInvoice() {
        VeleprodajnaFaktura veleprodajnaFaktura = super.newInvoice();
        veleprodajnaFaktura.setWarehouseId(cbSkladiste.getSelectionModel().getSelectedItem().getWarehouseId());
        return veleprodajnaFaktura;
    }

    @Override
    public void init() {
        // The warehouse combo is filled and selected before super.init, whose loadDocTable then
        // already queries with a warehouse.
        cbSkladiste.getItems().addAll(WarehouseCentral.getList(controller));
        cbSkladiste.getSelectionModel().selectFirst();
        super.init();
    }

    @Override
    public void setParameter(Object parameter) {
        super.setParameter(parameter);
        // Registered after the parent's listeners, so a warehouse change reloads just like a
        // department or date change.
        cbSkladiste.valueProperty().addListener((observable, oldValue, newValue) -> loadDocTable());
    }
}
