/*
 * Maps rows of the buyerofferprice table to mutable objects and back through plain JDBC. It works
 * either on a caller-supplied Connection or on the one held by the controller's settings. The
 * loaders build a fresh object per row and collect them into JavaFX observable lists that UI
 * controls can bind to directly. insert, update and delete write the current field values of a
 * single object. SQL errors are printed and swallowed, so callers get an empty list, an unchanged
 * object or, in getOfferPrice, null rather than an exception.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class BuyerOfferPrice {

	
	/**
	 * Boxed, so it stays null until insert reads back the generated key or a loader sets it.
	 * update and delete unbox it and therefore need it set first.
	 */
	private Long BuyerOfferPriceID ;
	private int ObjectID;
	private String Name;
	private Date DateFrom;
	private Date DateTo;
	private boolean Active;
	private int priceListTypeID;
	
	/**
	 * Detail lines of this offer. No method in this class reads, fills or persists it, so it holds
	 * only what a caller set.
	 */
	private ArrayList<OfferPriceDetailes> offerPriceDetailsList ;
	
	
	
	public Long getBuyerOfferPriceID() {
		return BuyerOfferPriceID;
	}
	public void setBuyerOfferPriceID(Long buyerOfferPriceID) {
		BuyerOfferPriceID = buyerOfferPriceID;
	}
	public int getObjectID() {
		return ObjectID;
	}
	public void setObjectID(int objectID) {
		ObjectID = objectID;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public Date getDateFrom() {
		return DateFrom;
	}
	public void setDateFrom(Date dateFrom) {
		DateFrom = dateFrom;
	}
	public Date getDateTo() {
		return DateTo;
	}
	public void setDateTo(Date dateTo) {
		DateTo = dateTo;
	}
	public boolean isActive() {
		return Active;
	}
	public void setActive(boolean active) {
		Active = active;
	}
	public int getPriceListTypeID() {
		return priceListTypeID;
	}
	public void setPriceListTypeID(int priceListTypeID) {
		this.priceListTypeID = priceListTypeID;
	}
	
	
	public ArrayList<OfferPriceDetailes> getOfferPriceDetailsList() {
		return offerPriceDetailsList;
	}
	public void setOfferPriceDetailsList(ArrayList<OfferPriceDetailes> offerPriceDetailsList) {
		this.offerPriceDetailsList = offerPriceDetailsList;
	}

	@Override
	public String toString() {
		return Name;
	}
	
	public long insert(Connection connection){
		
		
		String query = "INSERT INTO `buyerofferprice` (`ObjectID`, `Name`, `DateFrom`, `DateTo`, `Active`, `PriceListTypeID`)  VALUES (?, ?, ?, ?, ?, ?)";

	      try {
	  	     PreparedStatement ps = connection.prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
		
	       ps.setInt(1, this.ObjectID);
	       ps.setString(2, this.Name);
	       // DateFrom is required: a null value throws NullPointerException here, outside the
	       // inner catch.
	       ps.setTimestamp(3, new java.sql.Timestamp(this.DateFrom.getTime()));
			 
			// A null DateTo makes getTime throw, and the catch binds SQL NULL instead, which gives
			// an offer with no end date.
			try{
				ps.setTimestamp(4, new java.sql.Timestamp(this.DateTo.getTime()));
			}catch(java.lang.NullPointerException e){
				ps.setNull(4, java.sql.Types.DATE);
			}
			   ps.setBoolean(5, this.Active);
			   ps.setInt(6, 5);
			   
	      ps.executeUpdate();

	      ResultSet rs1 = ps.getGeneratedKeys();
		  // Only one row is inserted, so the first generated key is the new BuyerOfferPriceID.
		  rs1.next();
	     this.setBuyerOfferPriceID(rs1.getLong(1));

	      ps.close();

	      } catch (SQLException e) {
	         e.printStackTrace();
	      }
		

		return this.getBuyerOfferPriceID();
	}
	
	public void update(Connection connection){
		
		String query = "UPDATE `buyerofferprice` SET `ObjectID` = ?, `Name` = ?, `DateFrom` = ?, `DateTo` = ?, `Active` = ?, `PriceListTypeID` = ? WHERE  `BuyerOfferPriceID` = ?;";
		
		  try {
			     PreparedStatement ps = connection.prepareStatement(query);
		     // An ObjectID of zero or below is stored as SQL NULL rather than as the number.
		     if(this.ObjectID > 0){
		    	 ps.setInt(1, this.ObjectID);
		     }else{
		    	 ps.setNull(1, java.sql.Types.INTEGER);
		     }
		     ps.setString(2, this.Name);
		     ps.setTimestamp(3, new java.sql.Timestamp(this.DateFrom.getTime()));

			 try{
						ps.setTimestamp(4, new java.sql.Timestamp(this.DateTo.getTime()));
			 }catch(java.lang.NullPointerException e){
						ps.setNull(4, java.sql.Types.DATE);
			 }
					   ps.setBoolean(5, this.Active);
					   ps.setInt(6, this.priceListTypeID);
					   // This is the WHERE key. Unboxing throws NullPointerException if the object
					   // was never inserted or loaded.
					   ps.setLong(7, this.BuyerOfferPriceID);

		      ps.executeUpdate();

		      ps.close();

		      } catch (SQLException e) {
		         e.printStackTrace();
		      }
			

			
		
		
	}
	
	/**
	 * Returns every offer in the table without filtering, using the connection from the
	 * controller's settings.
	 */
	public static ObservableList<BuyerOfferPrice> getList(ScreensController controller) {
		
		ObservableList<BuyerOfferPrice> list = FXCollections.observableArrayList();
		
		String upit = "SELECT bop.* FROM buyerofferprice bop";

		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(upit);


			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				BuyerOfferPrice op = new BuyerOfferPrice();

				op.setBuyerOfferPriceID(rs1.getLong("BuyerOfferPriceID"));
				try{
					op.setObjectID(rs1.getInt("ObjectID"));
				}catch(NullPointerException e){
					op.setObjectID(-1);
				}
				op.setName(rs1.getString("Name"));
				op.setDateFrom(new java.util.Date(rs1.getTimestamp("DateFrom").getTime()));
				op.setDateTo(new java.util.Date(rs1.getTimestamp("DateTo").getTime()));
				op.setActive(rs1.getBoolean("Active"));
				op.setPriceListTypeID(rs1.getInt("PriceListTypeID"));

				list.add(op);
				

			}

			rs1.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}

		return list;
	}
	
	/**
	 * Uses the same row mapping as the controller overload, but keeps only offers whose ObjectID
	 * equals the argument. An ObjectID stored as NULL never matches.
	 */
	public static ObservableList<BuyerOfferPrice> getList(int objectID,Connection connection) {
		
		ObservableList<BuyerOfferPrice> list = FXCollections.observableArrayList();
		
		String upit = "SELECT bop.* FROM buyerofferprice bop WHERE bop.ObjectID = ?";

		try {
			PreparedStatement ps = connection.prepareStatement(upit);
			ps.setInt(1, objectID);

			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				BuyerOfferPrice op = new BuyerOfferPrice();

				op.setBuyerOfferPriceID(rs1.getLong("BuyerOfferPriceID"));
				try{
					op.setObjectID(rs1.getInt("ObjectID"));
				}catch(NullPointerException e){
					op.setObjectID(-1);
				}
				op.setName(rs1.getString("Name"));
				op.setDateFrom(new java.util.Date(rs1.getTimestamp("DateFrom").getTime()));
				op.setDateTo(new java.util.Date(rs1.getTimestamp("DateTo").getTime()));
				op.setActive(rs1.getBoolean("Active"));
				op.setPriceListTypeID(rs1.getInt("PriceListTypeID"));

				list.add(op);
				

			}

			rs1.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}

		return list;
	}
	
	
	/**
	 * Looks up one offer by primary key. With no matching row it returns a new, empty
	 * BuyerOfferPrice whose ID is null, not null itself. Only an SQLException yields a null
	 * return.
	 */
	public static BuyerOfferPrice getOfferPrice(long buyerofferPriceId,Connection connection) {
		String upit = "SELECT * FROM buyerofferprice bop WHERE bop.BuyerOfferPriceID = ? ";
		BuyerOfferPrice op = new BuyerOfferPrice();
		try {
			PreparedStatement ps = connection.prepareStatement(upit);
			ps.setLong(1, buyerofferPriceId);
			ResultSet rs1 = ps.executeQuery();
			
			// The key is unique, so the loop runs at most once and fills op in place.
			while (rs1.next()) {
				
					op.setBuyerOfferPriceID(rs1.getLong("BuyerOfferPriceID"));
					
					try{
						op.setObjectID(rs1.getInt("ObjectID"));
					}catch(NullPointerException e){
						op.setObjectID(-1);
					}
					
					op.setName(rs1.getString("Name"));
					op.setDateFrom(new java.util.Date(rs1.getTimestamp("DateFrom").getTime()));
					op.setDateTo(new java.util.Date(rs1.getTimestamp("DateTo").getTime()));
					op.setActive(rs1.getBoolean("Active"));
					op.setPriceListTypeID(rs1.getInt("PriceListTypeID"));
				 
			}

			rs1.close();
			ps.close();

		} catch (SQLException e) {
			return null;
		}
		
		return op;
	}
	
	/**
	 * Deletes by BuyerOfferPriceID only; rows in buyerofferpricedetails are not touched here.
	 */
	public void delete(Connection connection){
		
		String query = "DELETE FROM `buyerofferprice` WHERE  `BuyerOfferPriceID` = ?;";
		
		  try {
			     PreparedStatement ps = connection.prepareStatement(query);


			     ps.setLong(1, this.getBuyerOfferPriceID());
		         ps.executeUpdate();

		         ps.close();

		      } catch (SQLException e) {
		         e.printStackTrace();
		      }
			

	}
	
}
