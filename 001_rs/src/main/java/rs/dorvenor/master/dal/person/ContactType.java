/*
 * Reads contact types from the contacttype table into a JavaFX list, each with an id, a name and
 * an active flag. Three public constants give the ids of the phone, mobile and email types.
 */
package rs.dorvenor.master.dal.person;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ContactType {
	
	private int ContactTypeID;
	private String Name;
	private boolean Active;
	/**
	 * The query in getListSpecific repeats these same ids literally, so changing a constant also
	 * means changing that query.
	 */
	public final static int PHONE = 1; 
	public final static int MOBILE = 2; 
	public final static int EMAIL = 4; 
	
	public void setContactTypeID(int contactTypeID) {
		ContactTypeID = contactTypeID;
	}
	public int getContactTypeID() {
		return ContactTypeID;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getName() {
		return Name;
	}
	/**
	 * getAddress and setAddress are aliases that read and write the Name field.
	 */
	public String getAddress() {
		return Name;
	}
	public void setAddress(String address) {
		Name = address;
	}
	public boolean isActive() {
		return Active;
	}
	public void setActive(boolean active) {
		Active = active;
	}

	/**
	 * Returns only the active types with ids 1, 2 and 4, in ascending id order. It returns null if
	 * an SQLException occurs.
	 */
	public static ObservableList<ContactType> getListSpecific(Connection connection) {
		ObservableList<ContactType> list = FXCollections.observableArrayList();
		ContactType contactType;
		String query = "select * from contacttype  where ContactTypeID in (1,2,4)  and Active = true order by ContactTypeID asc";

		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				contactType = new ContactType();
				contactType.ContactTypeID = rs1.getInt("ContactTypeID");
				contactType.Name = rs1.getString("Name");
				contactType.Active = rs1.getBoolean("Active");
				list.add(contactType);
			}
			ps.close();
			rs1.close();
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;

	}
}
