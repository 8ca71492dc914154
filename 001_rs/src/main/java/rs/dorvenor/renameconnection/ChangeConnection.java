/*
 * Replaces the shared connection held in the controller's settings with a new MySQL connection
 * under one of two database accounts. Both methods build the same JDBC URL from the stored server
 * and database and differ only in the user. A new connection is opened only when one is already
 * stored; on failure, or when none is stored, the existing value, possibly null, is returned.
 */
package rs.dorvenor.renameconnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import rs.dorvenor.master.ScreensController;

public class ChangeConnection {
	
	public static Connection getConnectionUser(ScreensController controller) {
		if (controller.getSettings().getConnection() != null) {
			try {
				
				Connection connection = DriverManager.getConnection("jdbc:mysql://" + controller.getSettings().getDbserver() + "/"
						+ controller.getSettings().getDatabase() + "?user=app_user&password=DB_PASSWORD_PLACEHOLDER"
						+ "&useSSL=false"
						+ "&dontTrackOpenResources=true"
						+"&autoReconnect=true"
						+"&characterEncoding=UTF-8");
				// Storing the new connection makes every later read of
				// getSettings().getConnection() use this account.
				controller.getSettings().setConnection(connection);

				return connection;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return controller.getSettings().getConnection();
	}
	
	public static Connection getConnectionAdmin(ScreensController controller) {
		if (controller.getSettings().getConnection() != null) {
			try {
				
				Connection connection = DriverManager.getConnection("jdbc:mysql://" + controller.getSettings().getDbserver() + "/"
						+ controller.getSettings().getDatabase() + "?user=root&password=DB_PASSWORD_PLACEHOLDER"
						+ "&useSSL=false"
						+ "&dontTrackOpenResources=true"
						+"&autoReconnect=true"
						+"&characterEncoding=UTF-8");
				// Same switch as in getConnectionUser, but the stored connection now runs under
				// the root user.
				controller.getSettings().setConnection(connection);

				return connection;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return controller.getSettings().getConnection();
	}

}
