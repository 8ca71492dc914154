package rs.dorvenor.master.dal.person;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Row of the personvattype table (VAT status of a person or object). The names the code switches
 * on are "PDV obveznik", "Nije PDV obveznik" and "Poljoprivredno gazdinstvo". toString returns
 * the name for combo boxes.
 */
public class PersonVatType {

	/**
	 * Must equal the Name stored in personvattype exactly, since lookups compare names as text.
	 */
	public static final String POLJOPRIVREDNO_GAZDINSTVO = "Poljoprivredno gazdinstvo";

	private int personVatTypeID;
	private String name;

	public int getPersonVatTypeID() { return personVatTypeID; }
	public void setPersonVatTypeID(int personVatTypeID) { this.personVatTypeID = personVatTypeID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public String toString() {
		return name;
	}

	/** Every VAT type by id; empty on error. */
	public static ObservableList<PersonVatType> getList(Connection connection) {
		ObservableList<PersonVatType> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM personvattype ORDER BY PersonVatTypeID");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				PersonVatType pvt = new PersonVatType();
				pvt.personVatTypeID = rs.getInt("PersonVatTypeID");
				pvt.name = rs.getString("Name");
				list.add(pvt);
			}
		} catch (SQLException e) {
			// Rows read before the error stay in the list, so a failure can give a partial list.
			e.printStackTrace();
		}
		return list;
	}

	/** The VAT type with this id, or null. */
	public static PersonVatType getById(Connection connection, int id) {
		// Reads the whole table on every call; null also when the query fails.
		for (PersonVatType pvt : getList(connection))
			if (pvt.personVatTypeID == id)
				return pvt;
		return null;
	}

	/** Adds a VAT type with this name unless one with the same name exists. */
	public static void checkPersonVatType(Connection connection, String name) {
		// One statement inserts only when no row has the name. The name is bound twice because it
		// fills both placeholders. A repeated call adds nothing.
		try (PreparedStatement ps = connection.prepareStatement("INSERT INTO personvattype (Name) SELECT ? FROM DUAL"
				+ " WHERE NOT EXISTS (SELECT 1 FROM personvattype WHERE Name = ?)")) {
			ps.setString(1, name);
			ps.setString(2, name);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
