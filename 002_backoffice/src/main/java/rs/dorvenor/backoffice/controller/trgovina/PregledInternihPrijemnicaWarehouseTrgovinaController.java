/*
 * Reuses the internal receipt list for the "IPW" type with the warehouse details dialog, but takes
 * the object from the controller's current object instead of the object combo.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;

/**
 * Internal receipts of the central warehouse ("IPW", menu DOIPRW), opened in
 * InternaPrijemnicaDetailesWarehouseController; listed like the warehouse delivery notes.
 */
public class PregledInternihPrijemnicaWarehouseTrgovinaController extends PregledInternihPrijemnicaTrgovinaController {

    @Override
    protected String documentCode() {
        return "IPW";
    }

    @Override
    protected String detailsScreen() {
        return ScreensController.SCREEN_BACKOFFICE_DOC_INTERNA_PRIJEMNICA_DETAILES_SKLADISTE;
    }

    @Override
    protected ObservableList<Document> documents(int documentTypeID) {
        // The object combo is ignored here, though changing it still reloads and loadDocTable
        // still needs a selection in it.
        return Document.getObeservableList(documentTypeID, controller.getObject().getObjectID(), Settings.fromLocalDate(dpWorkDayFrom.getValue()),
                Settings.fromLocalDate(dpWorkDayTo.getValue()), controller.getSettings().getConnection());
    }
}
