package rs.dorvenor.master.dal.document;

import java.util.Date;

import rs.dorvenor.master.ScreensController;

/**
 * Goods receipt of the central warehouse: a type 1 receipt kept by warehouse (WarehouseID)
 * rather than by department, so its lines bring stock into that warehouse.
 */
public class PrijemnicaCentralniMagacin extends Prijemnica {

	/** Writes a new central-warehouse receipt; returns its id, -1 on failure. */
	public long insert(ScreensController controller) {
		setDocumentTypeID(TYPE);
		if (getDate() == null) setDate(getDeliveryDate() == null ? new Date() : getDeliveryDate());
		return save(controller);
	}
}
