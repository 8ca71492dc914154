package rs.dorvenor.master.dal.person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the persontype table: 1 "Fizičko lice" (natural person), 2 "Pravno lice" (legal person).
 */
public class PersonType {

	private int personTypeID;
	private String name;

	public int getPersonTypeID() { return personTypeID; }
	public void setPersonTypeID(int personTypeID) { this.personTypeID = personTypeID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public String toString() {
		return name;
	}

	/** The type with exactly this name, or null when there is none or the query fails. */
	public static PersonType getByName(String name, ScreensController controller) {
		// When names repeat, the lowest PersonTypeID wins. Only the statement is closed here; the
		// connection stays with the controller's settings.
		try (PreparedStatement ps = controller.getSettings().getConnection()
				.prepareStatement("SELECT * FROM persontype WHERE Name = ? ORDER BY PersonTypeID LIMIT 1")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				PersonType pt = new PersonType();
				pt.personTypeID = rs.getInt("PersonTypeID");
				pt.name = rs.getString("Name");
				return pt;
			}
		} catch (SQLException e) {
			// A query error gives null just like an unknown name, so callers cannot tell the two
			// apart.
			e.printStackTrace();
			return null;
		}
	}
}
