/*
 * Maps rows of a database table named present to a bean with getters and setters, and gives the
 * bean its own database access. Each operation takes a ScreensController, whose settings supply
 * both the JDBC connection and the database name used to qualify the table. insert, update and
 * delete write this object's current field values, while getPresent and getPresentList build new
 * objects from query results. SQL errors never propagate: writes print them and reads return null.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class Present {
	
	/**
	 * Holds the PresentID column; update and delete use it as their only row filter, so it must
	 * come from a read before either of them is called.
	 */
	private long presentId;
	/**
	 * Each field is filled from the same-named column of the present table by the two read
	 * methods, and is written back in the same parameter order by insert and update.
	 */
	private double billSumFrom;
	private double billSumTo;
	private double discountPercent;
	private double discountMonay;
	private String message;
	private boolean activePresent;
	private boolean activeDiscount;
	
	public long getPresentId() {
		return presentId;
	}

	public void setPresentId(long presentId) {
		this.presentId = presentId;
	}

	public double getBillSumFrom() {
		return billSumFrom;
	}

	public void setBillSumFrom(double billSumFrom) {
		this.billSumFrom = billSumFrom;
	}

	public double getBillSumTo() {
		return billSumTo;
	}

	public void setBillSumTo(double billSumTo) {
		this.billSumTo = billSumTo;
	}

	public double getDiscountPercent() {
		return discountPercent;
	}

	public void setDiscountPercent(double discountPercent) {
		this.discountPercent = discountPercent;
	}

	public double getDiscountMonay() {
		return discountMonay;
	}

	public void setDiscountMonay(double discountMonay) {
		this.discountMonay = discountMonay;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isActivePresent() {
		return activePresent;
	}

	public void setActivePresent(boolean activePresent) {
		this.activePresent = activePresent;
	}

	public boolean isActiveDiscount() {
		return activeDiscount;
	}

	public void setActiveDiscount(boolean activeDiscount) {
		this.activeDiscount = activeDiscount;
	}

	public void insert(ScreensController controller) {
		// The database name is concatenated rather than bound because JDBC parameters can stand
		// only for values, not for schema or table identifiers.
		String query = "INSERT INTO `" + controller.getSettings().getDatabase()
				+ "`.`present` (`BillSumFrom`, `BillSumTo`, `DiscountPercent`, `DiscountMonay`, `Message`, `ActivePresent`, `ActiveDiscount`) VALUES (?, ?, ?, ?, ?, ?, ?);";

		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query,
					Statement.RETURN_GENERATED_KEYS);
			// Parameter indexes 1 to 7 follow the column list above in order, so reordering a
			// column there without renumbering here would store values in the wrong columns.
			pStatement.setDouble(1, billSumFrom);
			pStatement.setDouble(2, billSumTo);
			pStatement.setDouble(3, discountPercent);
			pStatement.setDouble(4, discountMonay);
			pStatement.setString(5, message);
			pStatement.setBoolean(6, activePresent);
			pStatement.setBoolean(7, activeDiscount);

			// A failure is printed and swallowed, so callers cannot tell whether the row was
			// stored.
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(ScreensController controller) {
		String query = "UPDATE `" + controller.getSettings().getDatabase()
				+ "`.`present` SET `BillSumFrom` = ?, `BillSumTo` = ?, `DiscountPercent` = ?, `DiscountMonay` = ?, `Message` = ?, `ActivePresent` = ?, `ActiveDiscount` = ? WHERE  `PresentID` = ?;";

		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setDouble(1, billSumFrom);
			pStatement.setDouble(2, billSumTo);
			pStatement.setDouble(3, discountPercent);
			pStatement.setDouble(4, discountMonay);
			pStatement.setString(5, message);
			pStatement.setBoolean(6, activePresent);
			pStatement.setBoolean(7, activeDiscount);
			// Index 8 binds the WHERE clause; if presentId matches no row, executeUpdate changes
			// nothing and raises no error.
			pStatement.setLong(8, presentId);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// Reads the first row; returns null when there is none or the query fails.
	public static Present getPresent(ScreensController controller) {
		// Unlike the write statements, this query does not qualify the table with the database
		// name, so it resolves against the connection's current default schema.
		String query = "SELECT p.* FROM present p";
	
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = pStatement.executeQuery();
			// The boolean result of next is ignored; on an empty table the getLong below throws,
			// and the catch turns that into null.
			rSet.next();
			
			Present present = new Present();
			present.setPresentId(rSet.getLong("PresentID"));
			present.setBillSumFrom(rSet.getDouble("BillSumFrom"));
			present.setBillSumTo(rSet.getDouble("BillSumTo"));
			present.setDiscountPercent(rSet.getDouble("DiscountPercent"));
			present.setDiscountMonay(rSet.getDouble("DiscountMonay"));
			present.setMessage(rSet.getString("Message"));
			present.setActivePresent(rSet.getBoolean("ActivePresent"));
			present.setActiveDiscount(rSet.getBoolean("ActiveDiscount"));
			
			return present;
			
		} catch (SQLException e) {
			return null;
		}
	}

	public static ObservableList<Present> getPresentList(ScreensController controller) {
		String query = "SELECT p.* FROM present p";

		ObservableList<Present> list = FXCollections.observableArrayList();
		
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = pStatement.executeQuery();
			// Each row yields one new Present, in whatever order the database returns the rows,
			// since the query has no ORDER BY.
			while (rSet.next()) {
				Present present = new Present();
				present.setPresentId(rSet.getLong("PresentID"));
				present.setBillSumFrom(rSet.getDouble("BillSumFrom"));
				present.setBillSumTo(rSet.getDouble("BillSumTo"));
				present.setDiscountPercent(rSet.getDouble("DiscountPercent"));
				present.setDiscountMonay(rSet.getDouble("DiscountMonay"));
				present.setMessage(rSet.getString("Message"));
				present.setActivePresent(rSet.getBoolean("ActivePresent"));
				present.setActiveDiscount(rSet.getBoolean("ActiveDiscount"));
				list.add(present);
			}
			
			return list;
		} catch (SQLException e) {
			// On failure the rows gathered so far are dropped and null is returned, so callers
			// must check for null as well as for the empty list that an empty table yields.
			return null;
		}
	}

	public void delete(ScreensController controller) {
		String query = "DELETE FROM `" + controller.getSettings().getDatabase()
				+ "`.`present` WHERE  `PresentID` = ?;";
		
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			// Removes at most the row whose PresentID equals this object's presentId; the object
			// itself keeps its field values afterwards.
			pStatement.setLong(1, presentId);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			
		}
	}
	
}
