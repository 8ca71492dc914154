package rs.dorvenor.master.dal;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;

/**
 * Work day (workday row) of a point of sale: Date is the calendar day, DateFrom the opening and
 * DateTo the closing time (null while open). A department's day spans the work days of its points
 * of sale (pointofsaledepartment). While a day is being closed its row has ClosingInProgress set,
 * which is the lock other tills wait on. Closing also writes the day's levelling documents
 * (nivelacija, document type 15) for prices that changed during the day.
 */
public class WorkDay {
	/**
	 * Used as DocumentTypeID both when writing and when deleting levelling documents, so both work
	 * on the same rows.
	 */
	private static final int NIVELACIJA = 15;
	private long workDayID;
	private int pointOfSaleID;
	private Date date;
	private Date dateFrom;
	private Date dateTo;
	private boolean closingInProgress;

	private static final String SELECT = "SELECT wd.* FROM workday wd ";
	/**
	 * Carries one "?" for the DepartmentID. It binds at the position where this text is
	 * concatenated into the query.
	 */
	private static final String IN_DEP = "wd.PointOfSaleID IN (SELECT posd.PointOfSaleID FROM pointofsaledepartment posd WHERE posd.DepartmentID = ?) ";

	private static WorkDay read(ResultSet rs) throws SQLException {
		WorkDay wd = new WorkDay();
		wd.workDayID = rs.getLong("WorkDayID");
		wd.pointOfSaleID = rs.getInt("PointOfSaleID");
		wd.date = rs.getTimestamp("Date");
		wd.dateFrom = rs.getTimestamp("DateFrom");
		wd.dateTo = rs.getTimestamp("DateTo");
		wd.closingInProgress = rs.getBoolean("ClosingInProgress");
		return wd;
	}

	/** Runs the query with the given parameters and returns the work days read. */
	private static ArrayList<WorkDay> list(Connection connection, String query, java.lang.Object... params) {
		// On an SQL error the list comes back empty or partial, and the error is only printed.
		// Through first, that reads as null.
		ArrayList<WorkDay> list = new ArrayList<WorkDay>();
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(read(rs));
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	private static WorkDay first(Connection connection, String query, java.lang.Object... params) {
		ArrayList<WorkDay> list = list(connection, query, params);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Single value of a query (e.g. a stored function's result), null when none. */
	private static java.lang.Object value(Connection connection, String query, java.lang.Object... params) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			// An SQL error also returns null, so callers cannot tell it apart from an empty
			// result.
			java.lang.Object v = rs.next() ? rs.getObject(1) : null;
			rs.close();
			return v;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Accepts the types getObject may return for a DATETIME or a DATE. A DATE becomes midnight of
	 * that day. null or any other type gives null.
	 */
	private static LocalDateTime dateTime(java.lang.Object v) {
		if (v instanceof LocalDateTime) {
			return (LocalDateTime) v;
		}
		if (v instanceof Timestamp) {
			return ((Timestamp) v).toLocalDateTime();
		}
		if (v instanceof java.sql.Date) {
			return ((java.sql.Date) v).toLocalDate().atStartOfDay();
		}
		return null;
	}

	/**
	 * A null date passes through, so it binds as SQL NULL.
	 */
	private static Timestamp ts(Date d) {
		return d == null ? null : new Timestamp(d.getTime());
	}

	/** Current work day of the point of sale: the latest row, open or not. */
	public static WorkDay getFromDb(PointOfSale pos, Connection connection) {
		// Latest by id, so a closed day stays current until the next one is opened.
		return first(connection, SELECT + "WHERE wd.PointOfSaleID = ? ORDER BY wd.WorkDayID DESC LIMIT 1", pos.getPointOfSaleID());
	}

	/** Open work day of the session's point of sale, or its latest one when none is open. */
	public static WorkDay getLastOpenWD(ScreensController controller) {
		// DateTo IS NULL DESC sorts open days (1) before closed ones (0). Within each group the
		// highest id comes first.
		return first(controller.getSettings().getConnection(), SELECT + "WHERE wd.PointOfSaleID = ? "
				+ "ORDER BY wd.DateTo IS NULL DESC, wd.WorkDayID DESC LIMIT 1", controller.getPointOfSale().getPointOfSaleID());
	}

	/** Last closed work day of the point of sale. */
	public static WorkDay getFromDbZatvorenDan(PointOfSale pos, Connection connection) {
		return first(connection, SELECT + "WHERE wd.PointOfSaleID = ? AND wd.DateTo IS NOT NULL ORDER BY wd.WorkDayID DESC LIMIT 1",
				pos.getPointOfSaleID());
	}

	/** First work day (of any point of sale) of the date, null when the date has none. */
	public static WorkDay getFromDbByDate(LocalDate date, Connection connection) {
		// java.sql.Date.valueOf binds only the calendar day, so wd.Date is matched by day.
		return first(connection, SELECT + "WHERE wd.Date = ? ORDER BY wd.WorkDayID LIMIT 1", java.sql.Date.valueOf(date));
	}

	/** Last work day of the date, null when the date has none. */
	public static WorkDay getDateToByDate(LocalDate date, Connection connection) {
		return first(connection, SELECT + "WHERE wd.Date = ? ORDER BY wd.WorkDayID DESC LIMIT 1", java.sql.Date.valueOf(date));
	}

	public static WorkDay getFistWarkDayEver(Connection connection) {
		return first(connection, SELECT + "ORDER BY wd.WorkDayID LIMIT 1");
	}

	/** Opening time of the first work day ever. */
	public static Date getFirstStart(Connection connection) {
		WorkDay wd = getFistWarkDayEver(connection);
		// With no work day at all this returns now, not null. A first day whose DateFrom is null
		// still returns null.
		return wd == null ? new Date() : wd.getDateFrom();
	}

	/** Latest started work day of the point of sale. */
	public static WorkDay getLastStartForPos(int pointOfSaleID, Connection connection) {
		// Ordered by opening time, not by id. Rows with the same DateFrom fall back to the higher
		// id.
		return first(connection, SELECT + "WHERE wd.PointOfSaleID = ? ORDER BY wd.DateFrom DESC, wd.WorkDayID DESC LIMIT 1", pointOfSaleID);
	}

	/** First work day of the department on the date (earliest opening), null when none. */
	public static WorkDay getStartForDepByDate(long departmentID, Date date, Connection connection) {
		// Values bind in text order: the date for wd.Date first, then the department for IN_DEP.
		return first(connection, SELECT + "WHERE wd.Date = ? AND " + IN_DEP + "ORDER BY wd.DateFrom LIMIT 1",
				new java.sql.Date(date.getTime()), departmentID);
	}

	public static WorkDay getDateFromForDep(LocalDate date, long departmentID, Connection connection) {
		return getStartForDepByDate(departmentID, java.sql.Date.valueOf(date), connection);
	}

	/** Start of the department's day of the given date (workday_start_v5). */
	public static LocalDateTime getDateFromForDep(LocalDateTime date, long departmentID, Connection connection) {
		// Passes the full date and time. getPocetakDanaZaDatum passes only the date to the same
		// function.
		return dateTime(value(connection, "SELECT workday_start_v5(?, ?)", departmentID, Timestamp.valueOf(date)));
	}

	/** End of the department's day of the given date (workday_end_v4). */
	public static LocalDateTime getDateToForDep(LocalDate date, long departmentID, Connection connection) {
		return dateTime(value(connection, "SELECT workday_end_v4(?, ?)", departmentID, java.sql.Date.valueOf(date)));
	}

	public static LocalDateTime getPocetakDanaZaDatum(Date date, long departmentID, ScreensController controller) {
		return dateTime(value(controller.getSettings().getConnection(), "SELECT workday_start_v5(?, ?)", departmentID,
				new java.sql.Date(date.getTime())));
	}

	public static LocalDateTime getKrajaDanaZaDatum(Date date, long departmentID, ScreensController controller) {
		return getDateToForDep(Settings.fromDate(date), departmentID, controller.getSettings().getConnection());
	}

	/** Time of the department's last inventory (opening balance) before the date. */
	public static LocalDateTime datumPocetnogStanja(long departmentID, Date date, Connection connection) {
		// A null date reaches the function as NULL through ts.
		return dateTime(value(connection, "SELECT poslednji_popis_department_pre_datuma_v5(?, ?)", departmentID, ts(date)));
	}

	/** Opening of the first work day of the date; midnight when the date has none. */
	public static Date start(LocalDate date, Connection connection) {
		WorkDay wd = getFromDbByDate(date, connection);
		return wd != null && wd.getDateFrom() != null ? wd.getDateFrom() : Settings.fromLocalDate(date);
	}

	/** Closing of the last work day of the date (now while open); 23:59:59 when the date has none. */
	public static Date end(LocalDate date, Connection connection) {
		WorkDay wd = getDateToByDate(date, connection);
		if (wd == null) {
			return Timestamp.valueOf(date.atTime(LocalTime.of(23, 59, 59)));
		}
		// An open last day ends at the current time, so the range grows for as long as the day
		// stays open.
		return wd.getDateTo() != null ? wd.getDateTo() : new Date();
	}

	/** Work days of the session's point of sale, oldest first. */
	public static ArrayList<WorkDay> getWorkDays(ScreensController controller) {
		return list(controller.getSettings().getConnection(), SELECT + "WHERE wd.PointOfSaleID = ? ORDER BY wd.WorkDayID",
				controller.getPointOfSale().getPointOfSaleID());
	}

	public static ArrayList<WorkDay> getFullList(ScreensController controller) {
		return list(controller.getSettings().getConnection(), SELECT + "ORDER BY wd.WorkDayID");
	}

	/** One work day (the first) per date in the range, for the KEP book. */
	public static ArrayList<WorkDay> getListByKepKnjiga(LocalDate from, LocalDate to, Connection connection) {
		// BETWEEN includes both from and to. MIN per date picks the first-created row of each date
		// across all points of sale.
		return list(connection, SELECT + "WHERE wd.WorkDayID IN (SELECT MIN(w.WorkDayID) FROM workday w WHERE w.Date BETWEEN ? AND ? "
				+ "GROUP BY w.Date) ORDER BY wd.Date", java.sql.Date.valueOf(from), java.sql.Date.valueOf(to));
	}

	/** Closed work days of the session's point of sale dated in the range. */
	public static ArrayList<WorkDay> getWorkDayFroNivelation(LocalDate from, LocalDate to, ScreensController controller) {
		return list(controller.getSettings().getConnection(), SELECT + "WHERE wd.PointOfSaleID = ? AND wd.Date BETWEEN ? AND ? "
				+ "AND wd.DateTo IS NOT NULL ORDER BY wd.WorkDayID", controller.getPointOfSale().getPointOfSaleID(),
				java.sql.Date.valueOf(from), java.sql.Date.valueOf(to));
	}

	/**
	 * Clears closed work days dated in the range that nothing refers to (no document, no daily
	 * turnover), such as days opened twice; open days and the point of sale's current day are kept.
	 */
	public static void deleteByDate(LocalDate from, LocalDate to, Connection connection, ScreensController controller) {
		WorkDay current = getFromDb(controller.getPointOfSale(), connection);
		// The IS NOT NULL filters are needed: a single NULL in a NOT IN list makes the condition
		// unknown, and then no row is deleted.
		String query = "DELETE FROM workday WHERE Date BETWEEN ? AND ? AND DateTo IS NOT NULL AND WorkDayID <> ? "
				+ "AND WorkDayID NOT IN (SELECT d.WorkDayID FROM document d WHERE d.WorkDayID IS NOT NULL) "
				+ "AND WorkDayID NOT IN (SELECT dt.DailyTurnoverWorkDayID FROM dailyturnover dt WHERE dt.DailyTurnoverWorkDayID IS NOT NULL)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setDate(1, java.sql.Date.valueOf(from));
			ps.setDate(2, java.sql.Date.valueOf(to));
			// With no current day, 0 is bound, which keeps back only a row whose id is 0.
			ps.setLong(3, current != null ? current.getWorkDayID() : 0);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks that the current day's bills all went through the fiscal device: every bill of the day
	 * must carry a fiscal (referent) number and be covered by its payments. Returns "allowed" and a
	 * "text" describing the difference.
	 */
	public static HashMap<String, java.lang.Object> allowClose(ScreensController controller) throws IOException {
		HashMap<String, java.lang.Object> hm = new HashMap<String, java.lang.Object>();
		Connection connection = controller.getSettings().getConnection();
		WorkDay wd = getFromDb(controller.getPointOfSale(), connection);
		// The payments subquery and the outer query each take the same three values (work day,
		// point of sale, type). Only bills with status 1 are counted.
		String query = "SELECT COUNT(*) AS Bills, COALESCE(SUM(d.SumWithDiscount), 0) AS Total, "
				+ "COALESCE(SUM(CASE WHEN d.ReferentNumber IS NULL OR d.ReferentNumber = '' THEN 1 ELSE 0 END), 0) AS NotFiscal, "
				+ "COALESCE(SUM(CASE WHEN d.ReferentNumber IS NULL OR d.ReferentNumber = '' THEN d.SumWithDiscount ELSE 0 END), 0) AS NotFiscalSum, "
				+ "COALESCE((SELECT SUM(dp.Paid) FROM documentpayment dp JOIN document d1 ON d1.DocumentID = dp.DocumentID "
				+ "WHERE d1.WorkDayID = ? AND d1.PointOfSaleID = ? AND d1.DocumentTypeID = ? AND d1.DocumentStatusID = 1), 0) AS Payments "
				+ "FROM document d WHERE d.WorkDayID = ? AND d.PointOfSaleID = ? AND d.DocumentTypeID = ? AND d.DocumentStatusID = 1";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			// The bill type id is looked up by code "R" on every call rather than fixed.
			long typeR = rs.dorvenor.master.dal.document.DocumentType.getByCode("R", connection).getDocumentTypeID();
			// Binds the three values twice: i = 0 fills positions 1 to 3 for the subquery, and i =
			// 1 fills positions 4 to 6 for the outer WHERE.
			for (int i = 0; i < 2; i++) {
				// With no current day, 0 is bound. No bills are then found, and the totals 0
				// against 0 allow closing.
				ps.setLong(3 * i + 1, wd != null ? wd.getWorkDayID() : 0);
				ps.setInt(3 * i + 2, controller.getPointOfSale().getPointOfSaleID());
				ps.setLong(3 * i + 3, typeR);
			}
			ResultSet rs = ps.executeQuery();
			// An aggregate without GROUP BY always returns exactly one row, so next() is not
			// checked.
			rs.next();
			double total = rs.getDouble("Total");
			double payments = rs.getDouble("Payments");
			int notFiscal = rs.getInt("NotFiscal");
			// Tolerance is 0.01: a total of 1000.00 against payments of 999.995 passes, against
			// 999.98 it does not.
			boolean allowed = notFiscal == 0 && Math.abs(total - payments) < 0.01;
			hm.put("allowed", allowed);
			hm.put("text", "Računa: " + rs.getInt("Bills") + ", iznos: " + Settings.round(total, 2) + ", plaćanja: "
					+ Settings.round(payments, 2) + "\nBez fiskalnog broja: " + notFiscal + " (" + Settings.round(rs.getDouble("NotFiscalSum"), 2) + ")");
			rs.close();
		} catch (SQLException e) {
			// SQL errors surface as IOException, so a failed check never comes back as a result
			// map.
			throw new IOException(e);
		}
		return hm;
	}

	/** True while any work day is being closed (its ClosingInProgress is set). */
	public static boolean isTableLocked(Connection connection) {
		java.lang.Object v = value(connection, "SELECT COUNT(*) FROM workday WHERE ClosingInProgress = 1");
		// The driver decides the Number type of COUNT(*), hence longValue. A null from an SQL
		// error reads as unlocked.
		return v != null && ((Number) v).longValue() > 0;
	}

	/** Opens a new work day of the point of sale, dated today, opened now. */
	public static void openWorkDay(int pointOfSaleID, long userID, Connection connection) {
		// DateTo is not set, and a null DateTo is what marks the day as open.
		String query = "INSERT INTO workday (PointOfSaleID, Date, DateFrom, sysUserAddID) VALUES (?, ?, ?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setInt(1, pointOfSaleID);
			ps.setDate(2, java.sql.Date.valueOf(LocalDate.now()));
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.setLong(4, userID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Closes this work day now. */
	public void closeWorkDay(User user, PointOfSale pos, Connection connection) throws SQLException {
		// The same instant goes to the row and to dateTo, so later levelling (to()) uses the
		// stored closing time.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try (PreparedStatement ps = connection.prepareStatement(
				"UPDATE workday SET DateTo = ?, sysUserEditID = ? WHERE WorkDayID = ? AND PointOfSaleID = ?")) {
			ps.setTimestamp(1, now);
			ps.setLong(2, user.getUserID());
			ps.setLong(3, workDayID);
			ps.setInt(4, pos.getPointOfSaleID());
			ps.executeUpdate();
		}
		dateTo = now;
	}

	/** Sets or clears this day's ClosingInProgress, the work-day table lock. */
	public void setLockTable(boolean lock, Connection connection) throws SQLException {
		// The field is set before the update, so it stays changed even if the update throws.
		closingInProgress = lock;
		try (PreparedStatement ps = connection.prepareStatement("UPDATE workday SET ClosingInProgress = ? WHERE WorkDayID = ?")) {
			ps.setBoolean(1, lock);
			ps.setLong(2, workDayID);
			ps.executeUpdate();
		}
	}

	public void updateClosingInProgress(ScreensController controller) {
		try {
			// Writes back the flag currently held, for callers that changed it with
			// setClosingInProgress.
			setLockTable(closingInProgress, controller.getSettings().getConnection());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** True when another point of sale of this one's department still has this date open. */
	public boolean isOpenInDep(Connection connection) {
		// Values bind as: the day's date, this day's id (so it does not count itself), and this
		// point of sale (to find its departments). A point of sale in several departments counts
		// the points of all of them.
		java.lang.Object v = value(connection, "SELECT COUNT(*) FROM workday wd WHERE wd.Date = ? AND wd.DateTo IS NULL "
				+ "AND wd.WorkDayID <> ? AND wd.PointOfSaleID IN (SELECT p2.PointOfSaleID FROM pointofsaledepartment p1 "
				+ "JOIN pointofsaledepartment p2 ON p2.DepartmentID = p1.DepartmentID WHERE p1.PointOfSaleID = ?)",
				new java.sql.Date(date.getTime()), workDayID, pointOfSaleID);
		return v != null && ((Number) v).longValue() > 0;
	}

	/** Writes the closed day's turnover recap (dailyturnover) once per work day. */
	public void saveRecap(ScreensController controller) {
		java.lang.Object v = value(controller.getSettings().getConnection(),
				"SELECT COUNT(*) FROM dailyturnover WHERE DailyTurnoverWorkDayID = ?", workDayID);
		// An SQL error in the count gives null, and the write is skipped.
		if (v != null && ((Number) v).longValue() == 0) {
			DailyTurnover.insertMC(controller);
		}
	}

	// ----- levelling (nivelacija) -----

	private Timestamp from() {
		return ts(dateFrom);
	}

	private Timestamp to() {
		// For an open day the end is now, taken anew on each call.
		return ts(dateTo != null ? dateTo : new Date());
	}

	/**
	 * %s takes the product column. The single "?" is the time at which the price is read: the
	 * latest price by date, with ties going to the highest detail id.
	 */
	private static final String PRICE_AT = "(SELECT pld.Price FROM pricelistdetails pld WHERE pld.ProductID = %s AND pld.Date <= ? "
			+ "ORDER BY pld.Date DESC, pld.PriceListDetailsID DESC LIMIT 1)";

	/**
	 * Levelling for offer (action) prices that started or ended during this day: at a start the
	 * regular price goes to the offer price, at an end back. Returns true when a document was made.
	 */
	public boolean createNivelation(ScreensController controller) throws SQLException {
		// The offer price is opd.Price when it is above 0. Otherwise it is the regular price
		// reduced by Discount percent: 200 at 15% gives 170.
		String offer = "IF(opd.Price > 0, opd.Price, " + String.format(PRICE_AT, "opd.ProductID") + " * (1 - opd.Discount / 100))";
		String query = "SELECT opd.ProductID, " + String.format(PRICE_AT, "opd.ProductID") + " AS OldPrice, " + offer + " AS NewPrice "
				+ "FROM offerpricedetails opd JOIN offerprice op ON op.OfferPriceID = opd.OfferPriceID "
				+ "WHERE op.Active = TRUE AND op.DateFrom > ? AND op.DateFrom <= ? "
				+ "UNION ALL SELECT opd.ProductID, " + offer + ", " + String.format(PRICE_AT, "opd.ProductID") + " "
				+ "FROM offerpricedetails opd JOIN offerprice op ON op.OfferPriceID = opd.OfferPriceID "
				+ "WHERE op.Active = TRUE AND op.DateTo > ? AND op.DateTo <= ?";
		// Eight values in text order: two price times, the start window (from, to], two price
		// times, and the end window (from, to]. All prices are read at to().
		return writeNivelation(controller, query, to(), to(), from(), to(), to(), to(), from(), to());
	}

	/** Levelling for selling prices (price list details) changed during this day: price at opening to price at closing. */
	public void createNivelationSellingChangePrice(ScreensController controller) throws SQLException {
		String query = "SELECT x.ProductID, " + String.format(PRICE_AT, "x.ProductID") + " AS OldPrice, "
				+ String.format(PRICE_AT, "x.ProductID") + " AS NewPrice FROM (SELECT DISTINCT pld.ProductID FROM pricelistdetails pld "
				+ "WHERE pld.Date > ? AND pld.Date <= ?) x";
		// The old price is read at from() (opening) and the new one at to() (closing). Every
		// product with a price row in (from, to] is checked.
		writeNivelation(controller, query, from(), to(), from(), to());
	}

	/**
	 * Levelling for price lists of the object that became valid during this day: each article's
	 * price in the other price lists at opening to its price in the new list.
	 */
	public void createNewNivelationBetweenPriceList(ScreensController controller) throws SQLException {
		String query = "SELECT pld.ProductID, (SELECT o.Price FROM pricelistdetails o WHERE o.ProductID = pld.ProductID "
				+ "AND o.PriceListID <> pl.PriceListID AND o.Date <= ? ORDER BY o.Date DESC, o.PriceListDetailsID DESC LIMIT 1) AS OldPrice, "
				+ "pld.Price AS NewPrice FROM pricelist pl JOIN pricelistdetails pld ON pld.PriceListID = pl.PriceListID "
				+ "WHERE pl.Active = TRUE AND pl.ObjectID = ? AND pl.DateFrom > ? AND pl.DateFrom <= ?";
		// Values bind as: the opening time for the old price, the object, then the window (from,
		// to] for the list's DateFrom.
		writeNivelation(controller, query, from(), controller.getObject().getObjectID(), from(), to());
	}

	/** Deletes this day's levelling documents and their details. */
	public void deleteNivelacijaForWD(ScreensController controller) throws SQLException {
		Connection connection = controller.getSettings().getConnection();
		// Details are deleted first, through a multi-table join, so no detail is left behind
		// without its document.
		try (PreparedStatement ps = connection.prepareStatement("DELETE dd FROM documentdetails dd JOIN document d ON d.DocumentID = dd.DocumentID "
				+ "WHERE d.WorkDayID = ? AND d.DocumentTypeID = ?");
				PreparedStatement ps2 = connection.prepareStatement("DELETE FROM document WHERE WorkDayID = ? AND DocumentTypeID = ?")) {
			for (PreparedStatement p : new PreparedStatement[] { ps, ps2 }) {
				p.setLong(1, workDayID);
				p.setInt(2, NIVELACIJA);
				p.executeUpdate();
			}
		}
	}

	/**
	 * Reads (ProductID, OldPrice, NewPrice) rows from the query and, for the articles whose price
	 * changed and that have stock in the department at the day's end, writes one levelling document
	 * dated at the day's closing with Quantity = stock, Price = old and NewPrice = new price.
	 */
	private boolean writeNivelation(ScreensController controller, String query, java.lang.Object... params) throws SQLException {
		Connection connection = controller.getSettings().getConnection();
		Map<Long, double[]> changes = new LinkedHashMap<Long, double[]>();
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Both prices are rounded to 2 places before comparing, so 100.004 and 100.00
				// count as equal.
				double oldPrice = Settings.round(rs.getDouble("OldPrice"), 2);
				// Read by position: in createNivelation's UNION the column names come only from
				// the first branch.
				double newPrice = Settings.round(rs.getDouble(3), 2);
				// An old price of 0 is skipped, so a product's first price never makes a levelling
				// row. A product listed twice keeps its last change, in its first position.
				if (oldPrice != newPrice && oldPrice != 0) {
					changes.put(rs.getLong(1), new double[] { oldPrice, newPrice });
				}
			}
			rs.close();
		}
		if (changes.isEmpty()) {
			return false;
		}
		PointOfSale pos = controller.getPointOfSale();
		long departmentID = Department.getByPOS(pos, connection).getDepartmentID();
		Document document = null;
		try (PreparedStatement stock = connection.prepareStatement(
				"SELECT stock_by_product(?, ?, poslednji_popis_department_pre_datuma_v5(?, ?), ?)")) {
			for (Map.Entry<Long, double[]> e : changes.entrySet()) {
				stock.setLong(1, e.getKey());
				stock.setLong(2, departmentID);
				stock.setLong(3, departmentID);
				stock.setTimestamp(4, to());
				stock.setTimestamp(5, to());
				ResultSet rs = stock.executeQuery();
				double quantity = rs.next() ? rs.getDouble(1) : 0;
				rs.close();
				// An article with no stock is skipped, since there is nothing to revalue.
				if (quantity == 0) {
					continue;
				}
				// The document is created at the first article with stock. If no article has
				// stock, nothing is written and the method returns false.
				if (document == null) {
					document = new Document();
					document.setDocumentTypeID(NIVELACIJA);
					document.setDocumentStatusID(1);
					document.setPointOfSaleID(pos.getPointOfSaleID());
					document.setDepartmentID((int) departmentID);
					document.setNumber(Document.getNextNumber(NIVELACIJA, pos.getPointOfSaleID(), controller));
					// The year comes from the current clock, not from the work day's date.
					document.setYear(Year.now().getValue());
					// Dated at the day's end (now if the day is still open), the same time used
					// for the stock.
					document.setDate(to());
					document.setNote("Nivelacija za radni dan " + Settings.fromDate(date));
					document.setWorkDayID(workDayID);
					document.setSysDTCreated(new Date());
					document.setSysUserAddID(controller.getUser().getUserID());
					// The returned id is set on the document so that each detail can refer to it.
					document.setDocumentID(document.insert(controller));
				}
				DocumentDetails dd = new DocumentDetails();
				dd.setDocumentID(document.getDocumentID());
				dd.setProductID(e.getKey());
				dd.setQuantity(quantity);
				dd.setPrice(e.getValue()[0]);
				dd.setNewPrice(e.getValue()[1]);
				// PriceWithDiscount also carries the new price.
				dd.setPriceWithDiscount(e.getValue()[1]);
				dd.setSysDTCreated(new Date());
				dd.setSysUserAddID(controller.getUser().getUserID());
				dd.insert(connection);
			}
		}
		return document != null;
	}

	public long getWorkDayID() {
		return workDayID;
	}

	public void setWorkDayID(long workDayID) {
		this.workDayID = workDayID;
	}

	public int getPointOfSaleID() {
		return pointOfSaleID;
	}

	public void setPointOfSaleID(int pointOfSaleID) {
		this.pointOfSaleID = pointOfSaleID;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public boolean isClosingInProgress() {
		return closingInProgress;
	}

	public void setClosingInProgress(boolean closingInProgress) {
		this.closingInProgress = closingInProgress;
	}
}
