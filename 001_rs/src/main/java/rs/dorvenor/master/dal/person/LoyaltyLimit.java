/*
 * Maps one row of the loyaltylimit table to a mutable bean and reads and writes it through JDBC
 * prepared statements. Most methods take the connection from the controller's settings, but the
 * static delete takes a Connection directly. Every lookup, update and delete matches on LoyaltyID,
 * not on the row's own LoyaltyLimitID, so loyaltyId must be set before update or
 * updateCurrentValue is called. The writers print SQL errors and the reader turns them into null,
 * so callers never see an SQLException.
 */
package rs.dorvenor.master.dal.person;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import rs.dorvenor.master.ScreensController;

public class LoyaltyLimit {

	/**
	 * Only getLoyaltyLimitByLoyaltyID fills this field, and no writer sends it to the database.
	 */
	private long loyaltyLimitId;
	private long loyaltyId;
	private double currentValue;
	private double limitValue;
	/**
	 * May be null, and the writers then store SQL NULL in DateTo.
	 */
	private Date dateTo;
	private int numberOfDates;
	private boolean active;

	public long getLoyaltyLimitId() {
		return loyaltyLimitId;
	}

	public void setLoyaltyLimitId(long loyaltyLimitId) {
		this.loyaltyLimitId = loyaltyLimitId;
	}

	public long getLoyaltyId() {
		return loyaltyId;
	}

	public void setLoyaltyId(long loyaltyId) {
		this.loyaltyId = loyaltyId;
	}

	public double getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(double currentValue) {
		this.currentValue = currentValue;
	}

	public double getLimitValue() {
		return limitValue;
	}

	public void setLimitValue(double limitValue) {
		this.limitValue = limitValue;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public int getNumberOfDates() {
		return numberOfDates;
	}

	public void setNumberOfDates(int numberOfDates) {
		this.numberOfDates = numberOfDates;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Inserts a new row without CurrentValue, so that column gets whatever the table assigns a new
	 * row, and the generated loyaltyLimitId is not read back.
	 */
	public void insert(ScreensController controller) {
		String query = "INSERT INTO `loyaltylimit` (`LoyaltyID`, `LimitValue`, `DateTo`, `NumberOfDates`, `Active`) VALUES (?, ?, ?, ?, ?);";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, this.loyaltyId);
			pStatement.setDouble(2, this.limitValue);
			// A null dateTo makes getTime throw NullPointerException, which is caught so that a
			// typed NULL is bound instead.
			try {
				pStatement.setTimestamp(3, new java.sql.Timestamp(this.dateTo.getTime()));
			} catch (NullPointerException e) {
				pStatement.setNull(3, Types.TIMESTAMP);
			}
			pStatement.setInt(4, this.numberOfDates);
			pStatement.setBoolean(5, this.active);
			pStatement.executeUpdate();
			pStatement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Overwrites all columns except the ids on every row with this loyaltyId, and changes nothing
	 * if no row matches.
	 */
	public void update(ScreensController controller) {
		String query = "UPDATE `loyaltylimit` SET `CurrentValue`= ?, `LimitValue`= ?, `DateTo`= ?, `NumberOfDates`= ?, `Active`= ? WHERE  `LoyaltyID`=?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setDouble(1, this.currentValue);
			pStatement.setDouble(2, this.limitValue);
			try {
				pStatement.setTimestamp(3, new java.sql.Timestamp(this.dateTo.getTime()));
			} catch (NullPointerException e) {
				pStatement.setNull(3, Types.TIMESTAMP);
			}
			pStatement.setInt(4, this.numberOfDates);
			pStatement.setBoolean(5, this.active);
			pStatement.setLong(6, this.loyaltyId);
			pStatement.executeUpdate();
			pStatement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes only CurrentValue and leaves the limit, date and flags as they are stored.
	 */
	public void updateCurrentValue(ScreensController controller) {
		String query = "UPDATE `loyaltylimit` SET `CurrentValue`= ? WHERE  `LoyaltyID`=?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setDouble(1, this.currentValue);		
			pStatement.setLong(2, this.loyaltyId);
			pStatement.executeUpdate();
			pStatement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static LoyaltyLimit getLoyaltyLimitByLoyaltyID(long loyaltyId, ScreensController controller) {
		String query = "SELECT * FROM loyaltylimit ll WHERE ll.LoyaltyID = ?";
		LoyaltyLimit loyaltyLimit = new LoyaltyLimit();
		PreparedStatement pStatement;
		try {
			pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, loyaltyId);
			ResultSet rSet = pStatement.executeQuery();
			// The result of next is not checked, so with no matching row, reading the columns
			// throws SQLException and the method returns null. With several matching rows, only
			// the first is used.
			rSet.next();
			loyaltyLimit.setLoyaltyLimitId(rSet.getLong("LoyaltyLimitID"));
			loyaltyLimit.setLoyaltyId(rSet.getLong("LoyaltyID"));
			loyaltyLimit.setCurrentValue(rSet.getDouble("CurrentValue"));
			loyaltyLimit.setLimitValue(rSet.getDouble("LimitValue"));
			Timestamp dateToTimestamp = rSet.getTimestamp("DateTo");
			// Copies the value into a plain java.util.Date, and a NULL column stays null.
			loyaltyLimit.setDateTo(dateToTimestamp == null ? null : new Date(dateToTimestamp.getTime()));
			loyaltyLimit.setNumberOfDates(rSet.getInt("NumberOfDates"));
			loyaltyLimit.setActive(rSet.getBoolean("Active"));

		} catch (SQLException e) {
			return null;
		}
		return loyaltyLimit;
	}

	/**
	 * Removes every limit row for the loyalty id, using the given connection.
	 */
	public static void delete(long loyaltyID, Connection connection) {
		try {
			PreparedStatement ps = connection.prepareStatement("DELETE FROM loyaltylimit WHERE LoyaltyID = ?");
			ps.setLong(1, loyaltyID);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

}
