package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the pricelist table. Type 1 is the regular price list whose pricelistdetails rows give
 * the selling prices: a list applies to its object (or to all when ObjectID is NULL) from DateFrom
 * until DateTo (open when NULL). getNewList also shows offer prices and buyer offer prices as
 * price lists, carrying their own ids in offerPriceID / buyerOfferPriceID. toString returns the
 * title.
 */
public class PriceList {
	private long priceListID;
	private int priceListTypeID;
	private int objectID;
	private String title;
	private Date dateFrom;
	private Date dateTo;
	private boolean active;
	private long offerPriceID;
	private long buyerOfferPriceID;

	public long getPriceListID() {
		return priceListID;
	}

	public void setPriceListID(long priceListID) {
		this.priceListID = priceListID;
	}

	public int getPriceListTypeID() {
		return priceListTypeID;
	}

	public void setPriceListTypeID(int priceListTypeID) {
		this.priceListTypeID = priceListTypeID;
	}

	public int getObjectID() {
		return objectID;
	}

	public void setObjectID(int objectID) {
		this.objectID = objectID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getOfferPriceID() {
		return offerPriceID;
	}

	public long getBuyerOfferPriceID() {
		return buyerOfferPriceID;
	}

	@Override
	public String toString() {
		return title;
	}

	private static <L extends List<PriceList>> L list(L list, String query, Connection connection, java.lang.Object... params) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				PriceList pl = new PriceList();
				pl.priceListID = rSet.getLong("PriceListID");
				pl.priceListTypeID = rSet.getInt("PriceListTypeID");
				// getInt gives 0 for a NULL ObjectID, so lists for all objects read back with
				// object 0.
				pl.objectID = rSet.getInt("ObjectID");
				pl.title = rSet.getString("Title");
				pl.dateFrom = rSet.getTimestamp("DateFrom");
				pl.dateTo = rSet.getTimestamp("DateTo");
				pl.active = rSet.getBoolean("Active");
				pl.offerPriceID = rSet.getLong("OfferPriceID");
				pl.buyerOfferPriceID = rSet.getLong("BuyerOfferPriceID");
				list.add(pl);
			}
		} catch (SQLException e) {
			// Unlike the other readers in this package, a database error here is rethrown
			// unchecked rather than printed.
			throw new IllegalStateException(e);
		}
		return list;
	}

	/**
	 * The constant 0 offer ids give these rows the same columns as the offer rows in getNewList,
	 * so one reader serves both. Name is read as Title.
	 */
	private static final String SELECT = "SELECT pl.PriceListID, pl.PriceListTypeID, pl.ObjectID, pl.Name AS Title, pl.DateFrom, pl.DateTo, pl.Active, "
			+ "0 AS OfferPriceID, 0 AS BuyerOfferPriceID FROM pricelist pl ";

	/** Condition for the regular lists of object ? valid at time ? (same rule as the price functions). */
	private static final String VALID = "WHERE pl.PriceListTypeID = 1 AND (pl.ObjectID = ? OR pl.ObjectID IS NULL) AND pl.DateFrom <= ? "
			+ "AND (pl.DateTo IS NULL OR pl.DateTo >= ?) ";

	/** The active regular price list of the object at that time; null when none applies. */
	public static PriceList getActive(LocalDateTime time, int objectID, Connection connection) {
		Timestamp t = Timestamp.valueOf(time);
		// When several lists are valid, the one that started latest wins. At a given moment, a
		// list starting on the 10th beats one starting on the 1st.
		ArrayList<PriceList> list = list(new ArrayList<>(), SELECT + VALID + "AND pl.Active = TRUE ORDER BY pl.DateFrom DESC LIMIT 1",
				connection, objectID, t, t);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The object's regular price list: the active one valid at that time, else the latest regular
	 * list of the object; null when it has none.
	 */
	public static PriceList getRegular(LocalDateTime time, int objectID, Connection connection) {
		PriceList pl = getActive(time, objectID, connection);
		if (pl != null)
			return pl;
		// The fallback ignores dates. It prefers active lists, then the latest DateFrom, so it may
		// return a list that is expired or not yet started.
		ArrayList<PriceList> list = list(new ArrayList<>(), SELECT + "WHERE pl.PriceListTypeID = 1 AND (pl.ObjectID = ? OR pl.ObjectID IS NULL) "
				+ "ORDER BY pl.Active DESC, pl.DateFrom DESC LIMIT 1", connection, objectID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Regular price lists of the object (and those for all objects) with the given active flag. */
	public static ArrayList<PriceList> getList(Object object, boolean active, Connection connection) {
		// object must not be null.
		return list(new ArrayList<>(), SELECT + "WHERE pl.PriceListTypeID = 1 AND (pl.ObjectID = ? OR pl.ObjectID IS NULL) AND pl.Active = ? "
				+ "ORDER BY pl.DateFrom", connection, object.getObjectID(), active);
	}

	/** Price lists of any type for the object (and for all objects) with the given active flag, by title. */
	public static ObservableList<PriceList> getObeservableList(boolean active, Object object, Connection connection) {
		return list(FXCollections.observableArrayList(), SELECT + "WHERE (pl.ObjectID = ? OR pl.ObjectID IS NULL) AND pl.Active = ? "
				+ "ORDER BY pl.Name", connection, object.getObjectID(), active);
	}

	/** Price lists of the current object together with its offer prices and buyer offer prices. */
	public static ObservableList<PriceList> getNewList(ScreensController controller) {
		int objectID = controller.getObject().getObjectID();
		// Offer and buyer offer rows carry PriceListID 0 and are told apart by a nonzero
		// offerPriceID or buyerOfferPriceID. The column names come from the first SELECT. The
		// ORDER BY sorts the whole union, and each of the three placeholders takes the object id.
		return list(FXCollections.observableArrayList(), SELECT + "WHERE pl.ObjectID = ? OR pl.ObjectID IS NULL "
				+ "UNION ALL SELECT 0, op.PriceListTypeID, op.ObjectID, op.Name, op.DateFrom, op.DateTo, op.Active, op.OfferPriceID, 0 "
				+ "FROM offerprice op WHERE op.ObjectID = ? OR op.ObjectID IS NULL "
				+ "UNION ALL SELECT 0, bop.PriceListTypeID, bop.ObjectID, bop.Name, bop.DateFrom, bop.DateTo, bop.Active, 0, bop.BuyerOfferPriceID "
				+ "FROM buyerofferprice bop WHERE bop.ObjectID = ? OR bop.ObjectID IS NULL ORDER BY DateFrom DESC", controller.getSettings()
						.getConnection(), objectID, objectID, objectID);
	}

	/**
	 * Tidies the price details: of several rows for the same price list, product and moment only
	 * the last entered one is kept.
	 */
	public static void srediPricelist(Connection connection) {
		// This uses the MySQL multi-table DELETE. Per price list, product and Date, only the row
		// with the highest id survives. For example, with ids 5, 8 and 9 on the same key, 5 and 8
		// are deleted.
		String query = "DELETE pld FROM pricelistdetails pld JOIN pricelistdetails newer ON newer.PriceListID = pld.PriceListID "
				+ "AND newer.ProductID = pld.ProductID AND newer.Date = pld.Date AND newer.PriceListDetailsID > pld.PriceListDetailsID";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
