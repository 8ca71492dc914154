package rs.dorvenor.master.dal.document;

import java.util.Date;

import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * Goods receipt of the central warehouse: a type 1 receipt kept by warehouse (WarehouseID)
 * rather than by department, so its lines bring stock into that warehouse.
 */
public class PrijemnicaCentralniMagacin extends Prijemnica {

	/** Receipts of a central warehouse delivered from..to, newest first (the warehouse receipts list). */
	public static ObservableList<PrijemnicaCentralniMagacin> getList(Date from, Date to, int warehouseID, ScreensController controller) {
		// Filters on WarehouseID only, with no department or supplier condition. The range uses
		// the delivery date, or the document date when there is none.
		ObservableList<PrijemnicaCentralniMagacin> list = query(PrijemnicaCentralniMagacin::new, "where d.DocumentTypeID = ? and d.WarehouseID = ? "
				+ "and DATE(coalesce(d.DeliveryDate, d.Date)) between DATE(?) and DATE(?) order by coalesce(d.DeliveryDate, d.Date) desc",
				controller.getSettings().getConnection(), TYPE, warehouseID, ts(from), ts(to));
		// query builds the rows, and load then fills in the supplier and status of each row in
		// place.
		list.forEach(p -> load(p, controller));
		return list;
	}

	/** Writes a new central-warehouse receipt; returns its id, -1 on failure. */
	public long insert(ScreensController controller) {
		setDocumentTypeID(TYPE);
		// The date falls back to the delivery date, then to now. The delivery date itself is not
		// set here.
		if (getDate() == null) setDate(getDeliveryDate() == null ? new Date() : getDeliveryDate());
		return save(controller);
	}
}
