/*
 * Reads and updates rows of the loyalitysettings table, each holding an ID, a name, an actual
 * value, a parent ID and a point-of-sale ID. getList builds one object per row, and the controller
 * constructor keeps that list on the instance. The lookup methods each run a one- or two-parameter
 * query, copy the first result into a field of the instance they are called on and return that
 * field, so an instance's state changes with every lookup. updateActualByName writes the
 * instance's actual value back, keyed by its name and ID, which therefore must be set first.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class LoyalitySettings {

	/**
	 * These are package-private and named like the table columns; the lookup methods below
	 * overwrite them on the calling instance.
	 */
	long LoyalitySettingsID;
	String LoyalitySettingsActual;
	String LoyalitySettingsName;
	long ParentLoyalitySettingsID;
	int PointOfSaleID;
	/**
	 * Filled only by the controller constructor; the other constructors leave it null.
	 */
	ObservableList<LoyalitySettings> listLoyalitySettings;

	public LoyalitySettings(long loyalitySettingsID, String loyalitySettingsActual, String loyalitySettingsName,
			long parentLoyalitySettingsID, int pointOfSaleID) {
		super();
		LoyalitySettingsID = loyalitySettingsID;
		LoyalitySettingsActual = loyalitySettingsActual;
		LoyalitySettingsName = loyalitySettingsName;
		ParentLoyalitySettingsID = parentLoyalitySettingsID;
		PointOfSaleID = pointOfSaleID;
	}
		
	public LoyalitySettings() {}

	public LoyalitySettings(ScreensController controller) {
		listLoyalitySettings = getList(controller);
	}

	public long getLoyalitySettingsID() {
		return LoyalitySettingsID;
	}

	public void setLoyalitySettingsID(long loyalitySettingsID) {
		LoyalitySettingsID = loyalitySettingsID;
	}

	public String getLoyalitySettingsActual() {
		return LoyalitySettingsActual;
	}

	public void setLoyalitySettingsActual(String loyalitySettingsActual) {
		LoyalitySettingsActual = loyalitySettingsActual;
	}

	public String getLoyalitySettingsName() {
		return LoyalitySettingsName;
	}

	public void setLoyalitySettingsName(String loyalitySettingsName) {
		LoyalitySettingsName = loyalitySettingsName;
	}

	public long getParentLoyalitySettingsID() {
		return ParentLoyalitySettingsID;
	}

	public void setParentLoyalitySettingsID(long parentLoyalitySettingsID) {
		ParentLoyalitySettingsID = parentLoyalitySettingsID;
	}

	public int getPointOfSaleID() {
		return PointOfSaleID;
	}

	public void setPointOfSaleID(int pointOfSaleID) {
		PointOfSaleID = pointOfSaleID;
	}
	
	public ObservableList<LoyalitySettings> getListLoyalitySettings() {
		return listLoyalitySettings;
	}

	public void setListLoyalitySettings(ObservableList<LoyalitySettings> listLoyalitySettings) {
		this.listLoyalitySettings = listLoyalitySettings;
	}

	/**
	 * A failed query is printed, and the list then holds whatever rows were read before it,
	 * possibly none, so the result is never null.
	 */
	public static ObservableList<LoyalitySettings> getList(ScreensController controller) {
		String query = "SELECT * FROM loyalitysettings";
		ObservableList<LoyalitySettings> listLoyalitySettings = FXCollections.observableArrayList();
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				// JDBC column labels are case-insensitive, so the lower-case label still reads
				// LoyalitySettingsName.
				LoyalitySettings loyalitySettings = new LoyalitySettings(rSet.getLong("LoyalitySettingsID"),
						rSet.getString("LoyalitySettingsActual"), rSet.getString("loyalitySettingsName"),
						rSet.getLong("ParentLoyalitySettingsID"), rSet.getInt("PointOfSaleID"));
				listLoyalitySettings.add(loyalitySettings);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return listLoyalitySettings;
	}
	
	
	/**
	 * Only the first row with this name is read. If none matches, reading from the empty result
	 * throws SQLException, which is printed, and the field's earlier value is returned unchanged.
	 */
	public String getActualByName(ScreensController controller, String name) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("SELECT ls.LoyalitySettingsActual FROM loyalitysettings ls "
							+ "WHERE ls.LoyalitySettingsName =  ?");
			ps.setString(1, name);
			ResultSet rs1 = ps.executeQuery();
			rs1.next();
			LoyalitySettingsActual = rs1.getString(1);
			ps.close();
			rs1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return LoyalitySettingsActual;
	}	
	
	/**
	 * Matches on both the actual value and the parent ID, so the same actual value under different
	 * parents resolves to different names; the first matching row's name is returned.
	 */
	public String getNameByActual(ScreensController controller, String actual, long parentID) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("SELECT ls.LoyalitySettingsName FROM loyalitysettings ls "
							+ "WHERE ls.LoyalitySettingsActual =  ? AND " + "ls.ParentLoyalitySettingsID = ?");
			ps.setString(1, actual);
			ps.setLong(2, parentID);
			ResultSet rs1 = ps.executeQuery();
			rs1.next();
			LoyalitySettingsActual = rs1.getString(1);
			ps.close();
			rs1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return LoyalitySettingsActual;
	}	
	
	/**
	 * Runs the same query as getIDByName and also stores the result in LoyalitySettingsID. The
	 * value returned is the named row's own ID, which is what getNameByActual compares with
	 * ParentLoyalitySettingsID when it is passed as parentID.
	 */
	public long getParentIDByName(ScreensController controller, String name) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("SELECT ls.LoyalitySettingsID FROM loyalitysettings ls "
							+ "WHERE ls.LoyalitySettingsName =  ?");
			ps.setString(1, name);
			ResultSet rs1 = ps.executeQuery();
			rs1.next();
			LoyalitySettingsID = rs1.getLong(1);
			ps.close();
			rs1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return LoyalitySettingsID;
	}	
				
	public long getIDByName(ScreensController controller, String name) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("SELECT ls.LoyalitySettingsID FROM loyalitysettings ls "
							+ "WHERE ls.LoyalitySettingsName =  ?");
			ps.setString(1, name);
			ResultSet rs1 = ps.executeQuery();
			rs1.next();
			LoyalitySettingsID = rs1.getLong(1);
			ps.close();
			rs1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return LoyalitySettingsID;
	}
	
	
	/**
	 * Needs LoyalitySettingsActual, LoyalitySettingsName and LoyalitySettingsID set on this
	 * instance. A row changes only when name and ID both match; zero matches or a failure leave
	 * the table as it was, with only a printed trace.
	 */
	public void updateActualByName(ScreensController controller) {
			String query = "UPDATE `loyalitysettings` SET `LoyalitySettingsActual` = ?"
					+ " WHERE  `LoyalitySettingsName` = ? AND `LoyalitySettingsID` = ?";
			try {
				PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
					pStatement.setString(1, LoyalitySettingsActual);
					pStatement.setString(2, LoyalitySettingsName);
					pStatement.setLong(3, LoyalitySettingsID);
					pStatement.executeUpdate();
					pStatement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}

}
