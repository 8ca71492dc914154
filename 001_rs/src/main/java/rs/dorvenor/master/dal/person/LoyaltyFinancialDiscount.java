/*
 * Represents one row of loyaltyfinancialdiscount, which links a loyalty record to a financial
 * discount by their ids, together with the JDBC code that reads and writes such rows. Every method
 * gets its connection from the controller's settings. Loyality.doLoyalitFinancialDiscount reads
 * links with getListByLoyalty and removes them with delete.
 */
package rs.dorvenor.master.dal.person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class LoyaltyFinancialDiscount {
	/**
	 * Row key. Only the read methods fill it, because insert does not fetch the generated key.
	 */
	private long loyaltyFinancialDiscountID;
	private long financialDiscountID;
	private long loyaltyID;

	public long getLoyaltyFinancialDiscountID() {
		return loyaltyFinancialDiscountID;
	}

	public void setLoyaltyFinancialDiscountID(long loyaltyFinancialDiscountID) {
		this.loyaltyFinancialDiscountID = loyaltyFinancialDiscountID;
	}

	public long getFinancialDiscountID() {
		return financialDiscountID;
	}

	public void setFinancialDiscountID(long financialDiscountID) {
		this.financialDiscountID = financialDiscountID;
	}

	public long getLoyaltyID() {
		return loyaltyID;
	}

	public void setLoyaltyID(long loyaltyID) {
		this.loyaltyID = loyaltyID;
	}

	/**
	 * Two links are equal when their row ids match, whatever their loyalty and discount ids. Links
	 * never loaded from the database all keep id 0 and so compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof LoyaltyFinancialDiscount
				? loyaltyFinancialDiscountID == ((LoyaltyFinancialDiscount) obj).loyaltyFinancialDiscountID
				: false;
	}

	/**
	 * Adds a link row from loyaltyID and financialDiscountID. This object's own id is left as it
	 * was.
	 */
	public void insert(ScreensController controller) {
		String query = "INSERT INTO `loyaltyfinancialdiscount` (`LoyaltyID`, `FinancialDiscountID`) VALUES (?, ?);";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, loyaltyID);
			pStatement.setLong(2, financialDiscountID);
			pStatement.executeUpdate();
			pStatement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the row only when both its id and its loyaltyID match. An object whose loyaltyID was
	 * changed after loading therefore removes nothing.
	 */
	public void delete(ScreensController controller) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("DELETE FROM loyaltyfinancialdiscount WHERE LoyaltyFinancialDiscountID = ? AND LoyaltyID = ?");
			ps.setLong(1, loyaltyFinancialDiscountID);
			ps.setLong(2, loyaltyID);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Returns all links for one loyalty id. The list is empty when none exist, and holds the rows
	 * read so far if the query fails.
	 */
	public static ObservableList<LoyaltyFinancialDiscount> getListByLoyalty(long loyaltyId,
			ScreensController controller) {
		ObservableList<LoyaltyFinancialDiscount> list = FXCollections.observableArrayList();
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection()
					.prepareStatement("SELECT * FROM loyaltyfinancialdiscount lfd WHERE lfd.LoyaltyID = ?");
			pStatement.setLong(1, loyaltyId);
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				LoyaltyFinancialDiscount loyaltyFinancialDiscount = new LoyaltyFinancialDiscount();
				loyaltyFinancialDiscount.setLoyaltyFinancialDiscountID(rSet.getLong("LoyaltyFinancialDiscountID"));
				loyaltyFinancialDiscount.setLoyaltyID(rSet.getLong("LoyaltyID"));
				loyaltyFinancialDiscount.setFinancialDiscountID(rSet.getLong("FinancialDiscountID"));
				list.add(loyaltyFinancialDiscount);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Looks links up by financial discount id and returns the first match. With no match, reading
	 * a column with no current row throws SQLException, which is turned into a null result.
	 */
	public static LoyaltyFinancialDiscount getFinancialDiscountByID(long id, ScreensController controller) {
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection()
					.prepareStatement("SELECT * FROM loyaltyfinancialdiscount lfd WHERE lfd.FinancialDiscountID = ?");
			pStatement.setLong(1, id);
			ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			LoyaltyFinancialDiscount loyaltyFinancialDiscount = new LoyaltyFinancialDiscount();
			loyaltyFinancialDiscount.setLoyaltyFinancialDiscountID(rSet.getLong("LoyaltyFinancialDiscountID"));
			loyaltyFinancialDiscount.setLoyaltyID(rSet.getLong("LoyaltyID"));
			loyaltyFinancialDiscount.setFinancialDiscountID(rSet.getLong("FinancialDiscountID"));
			return loyaltyFinancialDiscount;
		} catch (SQLException e) {
			return null;
		}
	}

}
