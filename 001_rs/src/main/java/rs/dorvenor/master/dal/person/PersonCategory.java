package rs.dorvenor.master.dal.person;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the personcategory table. The constants are the stored category names the screens pass
 * around (the labels of PersonCategoryEnum); BuyerCol and SupplierCol flag the buyer and supplier
 * categories. toString returns the name for combo boxes.
 */
public class PersonCategory {

	/**
	 * These must equal the stored Name values exactly. Persons are matched to categories by these
	 * names, so renaming such a row with updateCategory breaks those lookups.
	 */
	public static final String BUYER = "Firma";
	public static final String SUPPLIER = "Dobavljač";
	public static final String INTERN_BUYER = "Interna-firma";
	public static final String LOYALTY = "Stalni kupac";

	private int personCategoryID;
	private String name;
	private boolean buyerCol;
	private boolean supplierCol;

	public PersonCategory() {}

	public PersonCategory(int personCategoryID, String name, boolean buyerCol, boolean supplierCol) {
		this.personCategoryID = personCategoryID;
		this.name = name;
		this.buyerCol = buyerCol;
		this.supplierCol = supplierCol;
	}

	public int getPersonCategoryID() { return personCategoryID; }
	public void setPersonCategoryID(int personCategoryID) { this.personCategoryID = personCategoryID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public boolean isBuyerCol() { return buyerCol; }
	public void setBuyerCol(boolean buyerCol) { this.buyerCol = buyerCol; }
	public boolean isSupplierCol() { return supplierCol; }
	public void setSupplierCol(boolean supplierCol) { this.supplierCol = supplierCol; }

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Takes at most one parameter; null binds nothing, so it only suits queries without a
	 * placeholder.
	 */
	private static ObservableList<PersonCategory> query(Connection connection, String query, Object param) {
		ObservableList<PersonCategory> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			if (param != null)
				ps.setObject(1, param);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					list.add(new PersonCategory(rs.getInt("PersonCategoryID"), rs.getString("Name"),
							rs.getBoolean("BuyerCol"), rs.getBoolean("SupplierCol")));
			}
		} catch (SQLException e) {
			// A failed query yields an empty list, so getByID and getByName return null both for a
			// missing row and for an error.
			e.printStackTrace();
		}
		return list;
	}

	/** Every category by id; empty on error. */
	public static ObservableList<PersonCategory> getList(Connection connection) {
		return query(connection, "SELECT * FROM personcategory ORDER BY PersonCategoryID", null);
	}

	/** The category with this id, or null. */
	public static PersonCategory getByID(int id, Connection connection) {
		ObservableList<PersonCategory> list = query(connection, "SELECT * FROM personcategory WHERE PersonCategoryID = ?", id);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first category with exactly this name, or null when there is none. */
	public static PersonCategory getByName(String name, Connection connection) {
		ObservableList<PersonCategory> list = query(connection,
				"SELECT * FROM personcategory WHERE Name = ? ORDER BY PersonCategoryID LIMIT 1", name);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Adds a category with the given name and buyer/supplier flags. */
	public static void insertNewCategory(String name, boolean buyerCol, boolean supplierCol, ScreensController controller) {
		// Only the statement is closed; the connection from the settings stays open.
		try (PreparedStatement ps = controller.getSettings().getConnection()
				.prepareStatement("INSERT INTO personcategory (Name, BuyerCol, SupplierCol) VALUES (?, ?, ?)")) {
			ps.setString(1, name);
			ps.setBoolean(2, buyerCol);
			ps.setBoolean(3, supplierCol);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Renames the category with this id. */
	public static void updateCategory(String name, int personCategoryID, ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection()
				.prepareStatement("UPDATE personcategory SET Name = ? WHERE PersonCategoryID = ?")) {
			ps.setString(1, name);
			ps.setInt(2, personCategoryID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
