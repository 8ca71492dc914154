/*
 * Stores a person's contact entries in the contact table: a contact type id, a person id, the
 * contact text and an active flag, plus audit columns. insert and update take the acting user from
 * the controller and the connection from its settings. The static readers and delete take a
 * Connection instead. Readers return null on error, and the write methods print SQLExceptions
 * instead of throwing them.
 */
package rs.dorvenor.master.dal.person;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class Contact {
	private long ContactID;
	private int ContactTypeID;
	private long PersonID;
	private String Contact;
	private boolean Active;
	/**
	 * The readers fill the audit dates with getTimestamp, so the values keep the time of day, and
	 * a SQL NULL leaves them null.
	 */
	private java.util.Date  sysDTCreated;
	private java.util.Date  sysDTEdit;
	private long sysUserAddID;
	private long sysUserEditID;
	public void setContactTypeID(int contactTypeID) {
		ContactTypeID = contactTypeID;
	}
	public int getContactTypeID() {
		return ContactTypeID;
	}
	public void setContact(String contact) {
		Contact = contact;
	}
	public String getContact() {
		return Contact;
	}
	public void setContactID(long contactID) {
		ContactID = contactID;
	}
	public long getContactID() {
		return ContactID;
	}
	/**
	 * Alias of getContactID: it reads the same ContactID field that setAddressID writes.
	 */
	public long getAddressID() {
		return ContactID;
	}
	public void setAddressID(long addressID) {
		ContactID = addressID;
	}
	public long getPersonID() {
		return PersonID;
	}
	public void setPersonID(long personID) {
		PersonID = personID;
	}
	/**
	 * getAddress and setAddress read and write the Contact text field, the same value that
	 * getContact and setContact use.
	 */
	public String getAddress() {
		return Contact;
	}
	public void setAddress(String address) {
		Contact = address;
	}
	public boolean isActive() {
		return Active;
	}
	public void setActive(boolean active) {
		Active = active;
	}
	public java.util.Date  getSysDTCreated() {
		return sysDTCreated;
	}
	public void setSysDTCreated(java.util.Date  sysDTCreated) {
		this.sysDTCreated = sysDTCreated;
	}
	public java.util.Date  getSysDTEdit() {
		return sysDTEdit;
	}
	public void setSysDTEdit(java.util.Date  sysDTEdit) {
		this.sysDTEdit = sysDTEdit;
	}
	public long getSysUserAddID() {
		return sysUserAddID;
	}
	public void setSysUserAddID(long sysUserAddID) {
		this.sysUserAddID = sysUserAddID;
	}
	public long  getSysUserEditID() {
		return sysUserEditID;
	}
	public void setSysUserEditID(long sysUserEditID) {
		this.sysUserEditID = sysUserEditID;
	}

	/**
	 * Inserts a row, recording the controller's current user as sysUserAddID instead of this
	 * object's sysUserAddID field, and stores the generated key in ContactID. The creation time
	 * and edit columns are not sent. On an SQLException the trace is printed and the previous
	 * ContactID is returned, which is 0 for a fresh object.
	 */
	public long insert(ScreensController controller) {
		String query = "insert into contact (ContactTypeID,PersonID,Contact,Active,sysUserAddID) values (?,?,?,?,?)";
		try{
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setInt(1, this.ContactTypeID);
			ps.setLong(2, this.PersonID);
			ps.setString(3, this.Contact);
			ps.setBoolean(4, this.Active);
			ps.setLong(5, controller.getUser().getUserID());
			ps.executeUpdate();
			ResultSet rs1 = ps.getGeneratedKeys();
			rs1.next();
			this.ContactID = rs1.getLong(1);
			ps.close();
			rs1.close();
		}catch(SQLException e)
		{
			e.printStackTrace();
		}
		return ContactID;
	}
	/**
	 * Overwrites the editable columns of the row matched by ContactID, setting sysDTEdit to the
	 * current local time and sysUserEditID to the controller's user. The object's own sysDTEdit
	 * and sysUserEditID fields are not changed.
	 */
	public void update(ScreensController controller) {
		String query =" UPDATE contact SET  "
				+ "		`ContactTypeID` = ?,"
				+ "		`PersonID` = ?,"
				+ "		`Contact` = ?,"
				+ "		`Active` = ?,"
				+ "		`sysDTEdit` = ?,"
				+ "		`sysUserEditID` = ? WHERE `ContactID` = ?";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setInt(1, this.ContactTypeID);
			ps.setLong(2, this.PersonID);
			ps.setString(3, this.Contact);
			ps.setBoolean(4, this.Active);
			ps.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
			ps.setLong(6, controller.getUser().getUserID());
			ps.setLong(7, this.ContactID);
			ps.executeUpdate();
			ps.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Lists a person's active contacts in type-id order. GROUP BY ContactTypeID keeps at most one
	 * row per type, so a person with two active mobile numbers gets only one of them. A null
	 * person binds SQL NULL, and PersonID = NULL matches no row, so the result is an empty list.
	 * An SQLException returns null rather than an empty list.
	 */
	public static ObservableList<Contact> getListByPerson(Person person, Connection connection) {
		ObservableList<Contact> list = FXCollections.observableArrayList();
		Contact contact;
		String query = "select * from contact  where PersonID = ?    and Active = true group by ContactTypeID order by ContactTypeID asc";

			try {
				PreparedStatement ps = connection.prepareStatement(query);
				if(person!=null)
					ps.setLong(1,person.getPersonID());
				else
					ps.setNull(1,java.sql.Types.BIGINT);
				ResultSet rs1 = ps.executeQuery();
				while (rs1.next()) {
					contact=new Contact();
					contact.ContactID = rs1.getLong("ContactID");
					contact.ContactTypeID = rs1.getInt("ContactTypeID");
					contact.PersonID = rs1.getLong("PersonID");
					contact.Contact = rs1.getString("Contact");
					contact.Active = rs1.getBoolean("Active");
					contact.sysDTCreated = rs1.getTimestamp("sysDTCreated");
					contact.sysDTEdit = rs1.getTimestamp("sysDTEdit");
					contact.sysUserAddID =rs1.getLong("sysUserAddID");
					contact.sysUserEditID =rs1.getLong("sysUserEditID");
					list.add(contact);
				}
				ps.close();
				rs1.close();
				return list;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		    return null;

	}

	/**
	 * Loads the contact with this ContactID. The cursor is moved once without checking for a row,
	 * and any SQLException is printed and turned into null.
	 */
	public static Contact getByID(long id, Connection connection) {
		String query = "select * from contact where ContactID = ? ";

		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1,id);
	        ResultSet rs1 = ps.executeQuery();
	        rs1.next();
	        Contact  contact = new Contact();
	        	contact.ContactID = rs1.getLong("ContactID");
	        	contact.ContactTypeID = rs1.getInt("ContactTypeID");
	        	contact.PersonID = rs1.getLong("PersonID");
	        	contact.Contact = rs1.getString("Contact");
	        	contact.Active = rs1.getBoolean("Active");
	        	contact.sysDTCreated = rs1.getTimestamp("sysDTCreated");
	        	contact.sysDTEdit = rs1.getTimestamp("sysDTEdit");
	        	contact.sysUserAddID =rs1.getLong("sysUserAddID");
	        	contact.sysUserEditID =rs1.getLong("sysUserEditID");

	        ps.close();
	        rs1.close();
	        return  contact;
		     }catch (SQLException e) {
					e.printStackTrace();
					 }

		    return null;

	}
	/**
	 * Returns the first contact of this person and type, active or not, or null when there is none
	 * or an error occurs. On a match the statement and result set are closed before returning.
	 */
	public static Contact getByPersonAndType(long personID,int contactType, Connection connection) {
		String query = "select * from contact where PersonID = ? and ContactTypeID = ?";

		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1,personID);
			ps.setInt(2, contactType);
	        ResultSet rs1 = ps.executeQuery();
			// The query has no ORDER BY, so which matching row comes first is up to the database.
			if(rs1.next()) {
				Contact contact = new Contact();
	        	contact.ContactID = rs1.getLong("ContactID");
	        	contact.ContactTypeID = rs1.getInt("ContactTypeID");
	        	contact.PersonID = rs1.getLong("PersonID");
	        	contact.Contact = rs1.getString("Contact");
	        	contact.Active = rs1.getBoolean("Active");
	        	contact.sysDTCreated = rs1.getTimestamp("sysDTCreated");
	        	contact.sysDTEdit = rs1.getTimestamp("sysDTEdit");
	        	contact.sysUserAddID =rs1.getLong("sysUserAddID");
	        	contact.sysUserEditID =rs1.getLong("sysUserEditID");

				ps.close();
				rs1.close();
				return  contact;
			}

	        ps.close();
	        rs1.close();
		     }catch (SQLException e) {
					e.printStackTrace();
					 }

		    return null;

	}

	/**
	 * Static and keyed by person rather than by contact id, it removes every contact row of that
	 * person, active or not.
	 */
	public static void delete(long personID,Connection connection){
		try{
			PreparedStatement ps = connection.prepareStatement("DELETE FROM contact WHERE PersonID = ?");
			ps.setLong(1,personID);
			ps.executeUpdate();
            ps.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
	}


}
