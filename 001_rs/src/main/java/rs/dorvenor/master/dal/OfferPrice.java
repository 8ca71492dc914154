/*
 * Maps rows of the offerprice table to OfferPrice objects and back over JDBC. The two getList
 * variants and getOfferPrice read rows into new instances. Insert, update and delete each work on
 * one instance. Insert stores the generated key into OfferPriceID so that later update and delete
 * calls can target that row. A null DateTo is written and read as SQL NULL, and a failed list
 * query leads to an attempt to add the Active column before returning the rows gathered so far.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class OfferPrice {
	
	
	
	/**
	 * Database key: null until insert stores the generated key or a read sets it. Update and
	 * delete bind it, so they need it set first.
	 */
	private Long OfferPriceID;
	/**
	 * Update writes SQL NULL when this is zero or negative; insert binds it as it is.
	 */
	private int ObjectID; //can be null
	private String Name;
	/**
	 * DateFrom must be non-null for insert and update, which call getTime on it directly; DateTo
	 * may be null.
	 */
	private Date DateFrom;
	private Date DateTo;
	private boolean Active;
	private boolean FirstPrice;
	private boolean roundActive;
	private boolean activeTest;
	/**
	 * Written by update and filled by every read; insert ignores this field.
	 */
	private int priceListTypeID;
	
	
	public int getPriceListTypeID() {
		return priceListTypeID;
	}


	public void setPriceListTypeID(final int priceListTypeID) {
		this.priceListTypeID = priceListTypeID;
	}


	/**
	 * No SQL in this class reads or writes the details; they are set and read only through these
	 * accessors.
	 */
	private ArrayList<OfferPriceDetailes> offerPriceDetailsList;
	
	
	
	
	
	


	public void setOfferPriceDetailsList(
			final ArrayList<OfferPriceDetailes> offerPriceDetailsList) {
		this.offerPriceDetailsList = offerPriceDetailsList;
	}
	public ArrayList<OfferPriceDetailes> getOfferPriceDetailsList() {
		return offerPriceDetailsList;
	}
	public Long getOfferPriceID() {
		return OfferPriceID;
	}
	public void setOfferPriceID(final Long offerPriceID) {
		OfferPriceID = offerPriceID;
	}
	public int getObjectID() {
		return ObjectID;
	}
	public void setObjectID(final int objectID) {
		ObjectID = objectID;
	}
	public String getName() {
		return Name;
	}
	public void setName(final String name) {
		Name = name;
	}
	public Date getDateFrom() {
		return DateFrom;
	}
	public void setDateFrom(final Date dateFrom) {
		DateFrom = dateFrom;
	}
	public Date getDateTo() {
		return DateTo;
	}
	public void setDateTo(final Date dateTo) {
		DateTo = dateTo;
	}
	public boolean isActive() {
		return Active;
	}
	public void setActive(final boolean active) {
		Active = active;
	}
	public boolean isFirstPrice() {
		return FirstPrice;
	}
	public void setFirstPrice(final boolean firstPrice) {
		FirstPrice = firstPrice;
	}
	public boolean isRoundActive() {
		return roundActive;
	}
	public void setRoundActive(final boolean roundActive) {
		this.roundActive = roundActive;
	}
	public boolean isActiveTest() {
		return activeTest;
	}
	public void setActiveTest(final boolean activeTest) {
		this.activeTest = activeTest;
	}
	/**
	 * Returns the generated key: a new row given key 42 leaves OfferPriceID at 42 and returns 42.
	 * On SQLException the trace is printed and the ID the object already held is returned.
	 */
	public long insert(final Connection connection) {		
		final String query = "INSERT INTO `offerprice` (`ObjectID`, `Name`, `DateFrom`, `DateTo`, `Active`, `FirstPrice`, `RoundActive`, `PriceListTypeID`)  VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		
		try {
			PreparedStatement ps = connection.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setInt(1, ObjectID);
			ps.setString(2, Name);
			ps.setTimestamp(3, new Timestamp(DateFrom.getTime()));
			// A null DateTo makes getTime throw NullPointerException, which is caught so that SQL
			// NULL is bound instead.
			try {ps.setTimestamp(4, new Timestamp(DateTo.getTime()));} catch(NullPointerException e) {ps.setNull(4, Types.DATE);}
			ps.setBoolean(5, Active);
			ps.setBoolean(6, FirstPrice);			
			ps.setBoolean(7, roundActive);
			// Always binds 6 as the price list type, whatever the priceListTypeID field holds.
			ps.setInt(8, 6);
			ps.executeUpdate();
			// The key can be read here only because the statement was prepared with
			// RETURN_GENERATED_KEYS; the first generated column is taken as the ID.
			ResultSet rs1 = ps.getGeneratedKeys();
			rs1.next();
			setOfferPriceID(rs1.getLong(1)); 
			ps.close();

			
		} catch (SQLException e) {

			e.printStackTrace();
		}
		return getOfferPriceID();

	}
	
	
	/**
	 * Rewrites every column of the row keyed by OfferPriceID. SQLException is printed, not thrown,
	 * so callers cannot tell whether the row changed.
	 */
	public void update(final Connection connection) {
		
		final String query = "UPDATE `offerprice` SET `ObjectID`=?, `Name`=?, `DateFrom`=?, `DateTo`=?, `Active`=?, `FirstPrice`=?, `RoundActive`=?, `PriceListTypeID`=? WHERE  `OfferPriceID`=?;";
		
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			// Example: ObjectID 0 or -1 stores NULL, while ObjectID 5 stores 5.
			if(ObjectID>0)ps.setInt(1, ObjectID);
			else ps.setNull(1, Types.INTEGER);
			ps.setString(2, Name);
			ps.setTimestamp(3, new Timestamp(DateFrom.getTime()));
			try {ps.setTimestamp(4, new Timestamp(DateTo.getTime()));} catch(NullPointerException e) {ps.setNull(4, Types.DATE);}
			ps.setBoolean(5, Active);
			ps.setBoolean(6, FirstPrice);			
			ps.setBoolean(7, roundActive);
			ps.setInt(8, priceListTypeID);
			ps.setLong(9, OfferPriceID);
			
			ps.executeUpdate();
			
			ps.close();

			
		} catch (SQLException e) {

			e.printStackTrace();
		}
		

	}
	
	/**
	 * Returns the rows whose ObjectID equals the argument, in the order the database yields them.
	 * On SQLException it returns the rows read so far, possibly none, after trying
	 * createColumnActive.
	 */
	public static ObservableList<OfferPrice> getList(final int objectID, final Connection connection) {
		
		ObservableList<OfferPrice> list = FXCollections.observableArrayList();
		final String upit = "SELECT op.* FROM offerprice op WHERE op.ObjectID = ?";

		try {
			PreparedStatement ps = connection.prepareStatement(upit);
			ps.setInt(1, objectID);
			
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next())  {
				OfferPrice op = new OfferPrice();
				op.setOfferPriceID(rs1.getLong("OfferPriceID"));
				try {
					op.setObjectID(rs1.getInt("ObjectID"));
				} catch(NullPointerException e) {op.setObjectID(-1);}
				op.setName(rs1.getString("Name"));
				op.setDateFrom(new Date(rs1.getTimestamp("DateFrom").getTime()));
				Timestamp dateTo = rs1.getTimestamp("DateTo");
				// A NULL DateTo becomes a null Date, which matches how insert and update write a
				// missing end date.
				op.setDateTo(dateTo != null ? new Date(dateTo.getTime()) : null);
				op.setActive(rs1.getBoolean("Active"));
				op.setFirstPrice(rs1.getBoolean("FirstPrice"));
				op.setRoundActive(rs1.getBoolean("RoundActive"));
				op.setPriceListTypeID(rs1.getInt("PriceListTypeID"));				
				list.add(op);
			}
			

			rs1.close();
			ps.close();

		} catch (SQLException e) {
			// Any failure of the query, whatever its cause, triggers the attempt to add the Active
			// column before the trace is printed.
			createColumnActive(connection);
			e.printStackTrace();
		}

		return list;
	}
	
	
	
/**
 * Uses the same row mapping as the variant above, but with no filter, and takes the connection
 * from the controller's settings for both the query and the fallback.
 */
public static ObservableList<OfferPrice> getList(final ScreensController controller) {
		
		ObservableList<OfferPrice> list = FXCollections.observableArrayList();
		final String upit = "SELECT op.* FROM offerprice op";

		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(upit);			
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next())  {
				OfferPrice op = new OfferPrice();
				op.setOfferPriceID(rs1.getLong("OfferPriceID"));
				try {
					op.setObjectID(rs1.getInt("ObjectID"));
				} catch(NullPointerException e) {op.setObjectID(-1);}
				op.setName(rs1.getString("Name"));
				op.setDateFrom(new Date(rs1.getTimestamp("DateFrom").getTime()));
				Timestamp dateTo = rs1.getTimestamp("DateTo");
				op.setDateTo(dateTo != null ? new Date(dateTo.getTime()) : null);
				op.setActive(rs1.getBoolean("Active"));
				op.setFirstPrice(rs1.getBoolean("FirstPrice"));
				op.setRoundActive(rs1.getBoolean("RoundActive"));
				op.setPriceListTypeID(rs1.getInt("PriceListTypeID"));				
				list.add(op);
			}
			

			rs1.close();
			ps.close();

		} catch (SQLException e) {
			createColumnActive(controller.getSettings().getConnection());
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Returns a new OfferPrice filled from the matching row. If no row matches, its fields keep
	 * their defaults, with OfferPriceID and Name null, and it is still returned. On SQLException
	 * it returns null.
	 */
	public static OfferPrice getOfferPrice(long offerPriceId, final Connection connection) {
	final String upit = "SELECT * FROM offerprice op WHERE op.OfferPriceID = ? ";
		
		
		final OfferPrice op = new OfferPrice();
		try {			 
			PreparedStatement ps  = connection.prepareStatement(upit);
			ps.setLong(1, offerPriceId);
					
			final ResultSet rs1 = ps.executeQuery();				
			
			// Every matching row is written into the same object, so if several matched, the last
			// one read would win.
			while (rs1.next()) {				

				op.setOfferPriceID(rs1.getLong("OfferPriceID"));
				try {
					op.setObjectID(rs1.getInt("ObjectID"));
				} catch(NullPointerException e) {op.setObjectID(-1);}
				op.setName(rs1.getString("Name"));
				op.setDateFrom(new Date(rs1.getTimestamp("DateFrom").getTime()));
				Timestamp dateTo = rs1.getTimestamp("DateTo");
				op.setDateTo(dateTo != null ? new Date(dateTo.getTime()) : null);
				op.setActive(rs1.getBoolean("Active"));
				op.setFirstPrice(rs1.getBoolean("FirstPrice"));
				op.setRoundActive(rs1.getBoolean("RoundActive"));
				op.setPriceListTypeID(rs1.getInt("PriceListTypeID"));	
				
			}		
			rs1.close();
			ps.close();
			return op;

		} catch (SQLException e) {			
			return null;
		}
		
	}
	
	/**
	 * Unlike the other writers, this passes SQLException on to the caller. OfferPriceID must be
	 * set, since it is unboxed for the bind.
	 */
	public void delete(Connection connection) throws SQLException {
		final String query = "DELETE FROM `offerprice` WHERE  `OfferPriceID`=?;";
		PreparedStatement ps = connection.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
		ps.setLong(1, getOfferPriceID());
		ps.executeUpdate();
		ps.close();		
	}
	
	// Fallback for older databases whose offerprice table lacks the Active column
	private static void createColumnActive(Connection connection) {
		try {
			PreparedStatement pStatement = connection.prepareStatement("ALTER TABLE `offerprice` ADD COLUMN `Active` INT NULL DEFAULT '0';");
			pStatement.executeUpdate();
			pStatement.close();
		} catch (SQLException e) {			
			e.printStackTrace();
		}
		
	}
	

}
