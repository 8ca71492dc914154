package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.time.LocalDate;

/**
 * Opening stock (document type 11, written when a stock-take is accepted as the starting
 * state of a department).
 */
public class PocetnoStanje {

	public static final int TYPE = 11;

	/** True when some department has an opening stock dated on this day. */
	public static boolean initialStockExsistsOnDate(LocalDate date, Connection connection) {
		// Counts across all departments. The java.sql.Date carries only the day and is compared
		// with DATE(Date).
		return Prijemnica.count("select count(*) from document where DocumentTypeID = " + TYPE + " and DATE(Date) = ?", connection, java.sql.Date.valueOf(date)) > 0;
	}
}
