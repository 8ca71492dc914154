package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs one INSERT, UPDATE or DELETE with its values as parameters, for the data classes of this
 * package; an SQL error is printed and the statement has no effect.
 */
final class SqlUpdate {

	private SqlUpdate() {
	}

	/**
	 * Values bind in order, params[0] to the first "?". Too few or too many values end as a
	 * printed SQL error, and nothing is written.
	 */
	static void execute(Connection connection, String query, java.lang.Object... params) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
