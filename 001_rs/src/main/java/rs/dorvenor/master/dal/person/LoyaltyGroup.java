/*
 * Represents a loyalty group with a name and a default discount, plus JDBC methods that insert,
 * update and read loyaltygroup rows through the controller's connection. Loyality stores only the
 * group id and turns it into an instance with getById each time it reads a loyalty row.
 */
package rs.dorvenor.master.dal.person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class LoyaltyGroup {

	/**
	 * 0 until insert or a read method sets it.
	 */
	private long loyaltyGroupId;
	private String name;
	private double defaultDiscount;

	public long getLoyaltyGroupId() {
		return loyaltyGroupId;
	}

	public void setLoyaltyGroupId(long loyaltyGroupId) {
		this.loyaltyGroupId = loyaltyGroupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the name alone, so controls that render items through toString, such as a default
	 * JavaFX ComboBox, show the group name.
	 */
	@Override
	public String toString() {
		return name;
	}

	public double getDefaultDiscount() {
		return defaultDiscount;
	}

	public void setDefaultDiscount(double defaultDiscount) {
		this.defaultDiscount = defaultDiscount;
	}

	/**
	 * Inserts the name and default discount, adopts the generated key and returns it. If the
	 * insert fails, the previous id is returned: 0 for a new object.
	 */
	public long insert(ScreensController controller) {
		String query = "INSERT INTO `loyaltygroup` (`Name`, `DefaultDiscount`) VALUES (?, ?);";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query,
					PreparedStatement.RETURN_GENERATED_KEYS);
			pStatement.setString(1, name);
			pStatement.setDouble(2, defaultDiscount);
			pStatement.executeUpdate();

			ResultSet rs1 = pStatement.getGeneratedKeys();
			rs1.next();
			loyaltyGroupId = rs1.getLong(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return loyaltyGroupId;
	}

	/**
	 * Rewrites the name and default discount of the row with this id. If no row has that id,
	 * nothing changes.
	 */
	public void update(ScreensController controller) {
		String query = "UPDATE `loyaltygroup` SET `Name` = ?, `DefaultDiscount` = ? WHERE  `LoyaltyGroupID` = ?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, name);
			pStatement.setDouble(2, defaultDiscount);
			pStatement.setLong(3, loyaltyGroupId);
			
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads every group into a new ObservableList. On SQLException, the groups read so far are
	 * returned.
	 */
	public static ObservableList<LoyaltyGroup> getLoyaltyGroupList(ScreensController controller) {
		ObservableList<LoyaltyGroup> list = FXCollections.observableArrayList();
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection()
					.prepareStatement("SELECT * FROM loyaltygroup");
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				LoyaltyGroup loyaltyGroup = new LoyaltyGroup();
				loyaltyGroup.setLoyaltyGroupId(rSet.getLong("LoyaltyGroupID"));
				loyaltyGroup.setName(rSet.getString("Name"));
				loyaltyGroup.setDefaultDiscount(rSet.getDouble("DefaultDiscount"));
				list.add(loyaltyGroup);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns the group with this id, or null when none exists or the query fails. With no row,
	 * reading a column throws SQLException, which becomes null. Loyality's read methods therefore
	 * can get a null loyaltyGroup.
	 */
	public static LoyaltyGroup getById(long id, ScreensController controller) {
		LoyaltyGroup loyaltyGroup = new LoyaltyGroup();
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection()
					.prepareStatement("SELECT * FROM loyaltygroup lg where lg.LoyaltyGroupID = ?");
			pStatement.setLong(1, id);
			ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			loyaltyGroup.setLoyaltyGroupId(rSet.getLong("LoyaltyGroupID"));
			loyaltyGroup.setName(rSet.getString("Name"));
			loyaltyGroup.setDefaultDiscount(rSet.getDouble("DefaultDiscount"));
			return loyaltyGroup;
		} catch (SQLException e) {
			return null;
		}
	}

}
