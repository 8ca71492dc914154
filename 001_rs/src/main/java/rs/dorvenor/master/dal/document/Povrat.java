package rs.dorvenor.master.dal.document;

import rs.dorvenor.master.ScreensController;

/**
 * Return of goods to a supplier (document type 9): a receipt-like header whose lines take stock
 * out; written with insertPovrat.
 */
public class Povrat extends Prijemnica {

	/** True when a return with this external number already exists. */
	public static boolean exists(String externalNumber, ScreensController controller) {
		// Matches the external number across all suppliers and departments. The receipt check also
		// requires the supplier to match.
		return count("select count(*) from document where DocumentTypeID = " + TYPE_POVRAT + " and ExternalNumber = ?",
				controller.getSettings().getConnection(), externalNumber) > 0;
	}
}
