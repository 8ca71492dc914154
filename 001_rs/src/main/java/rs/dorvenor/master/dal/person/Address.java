package rs.dorvenor.master.dal.person;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the address table, the postal address of an object or company (their AddressID). The
 * type comes from addresstype; isPrimary marks the main address.
 */
public class Address {

	private long addressID;
	private int addressTypeID;
	private String address;
	private String city;
	private String zip;
	private String state;
	private String municipality;
	private boolean isPrimary;
	private boolean active;

	public long getAddressID() { return addressID; }
	public void setAddressID(long addressID) { this.addressID = addressID; }
	public int getAddressTypeID() { return addressTypeID; }
	public void setAddressTypeID(int addressTypeID) { this.addressTypeID = addressTypeID; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getZip() { return zip; }
	public void setZip(String zip) { this.zip = zip; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getMunicipality() { return municipality; }
	public void setMunicipality(String municipality) { this.municipality = municipality; }
	public boolean getIsPrimary() { return isPrimary; }
	public void setIsPrimary(boolean isPrimary) { this.isPrimary = isPrimary; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }

	@Override
	public String toString() {
		// Shows only the street line. It is null when the Address column is NULL.
		return address;
	}

	/** The address with this id, or null when there is none or the query fails. */
	public static Address getByID(long id, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM address WHERE AddressID = ?")) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first row is read, and no row gives null.
				if (!rs.next())
					return null;
				Address a = new Address();
				a.addressID = rs.getLong("AddressID");
				a.addressTypeID = rs.getInt("AddressTypeID");
				a.address = rs.getString("Address");
				a.city = rs.getString("City");
				a.zip = rs.getString("Zip");
				a.state = rs.getString("State");
				a.municipality = rs.getString("Municipality");
				a.isPrimary = rs.getBoolean("IsPrimary");
				a.active = rs.getBoolean("Active");
				return a;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// To the caller, an SQL error looks the same as a missing row.
			return null;
		}
	}

	/**
	 * Binds parameters 1 to 8 in the order of COLUMNS. update adds the id as parameter 9, so the
	 * two must change together.
	 */
	private void bind(PreparedStatement ps) throws SQLException {
		ps.setInt(1, addressTypeID);
		ps.setString(2, address);
		ps.setString(3, city);
		ps.setString(4, zip);
		ps.setString(5, state);
		ps.setString(6, municipality);
		ps.setBoolean(7, isPrimary);
		ps.setBoolean(8, active);
	}

	/**
	 * The MySQL INSERT ... SET form lets insert and update share this one column list.
	 */
	private static final String COLUMNS = "`AddressTypeID` = ?, `Address` = ?, `City` = ?, `Zip` = ?, `State` = ?,"
			+ " `Municipality` = ?, `IsPrimary` = ?, `Active` = ?";

	/**
	 * Inserts the address, stores the generated key in addressID and returns it; on SQLException
	 * the trace is printed and the previous addressID (0 for a new object) is returned.
	 */
	public long insert(ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection()
				.prepareStatement("INSERT INTO address SET " + COLUMNS, PreparedStatement.RETURN_GENERATED_KEYS)) {
			bind(ps);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				// When no key comes back, addressID keeps its earlier value.
				if (rs.next())
					addressID = rs.getLong(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return addressID;
	}

	/** Writes every column of the row addressID. */
	public void update(ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection()
				.prepareStatement("UPDATE address SET " + COLUMNS + " WHERE `AddressID` = ?")) {
			bind(ps);
			// Parameter 9 comes after the eight set by bind.
			ps.setLong(9, addressID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
