/*
 * Holds one row of the synchronization table: a database name, an IP address and an active flag.
 * Rows are read and written through the connection taken from the controller's settings. getList
 * loads every row into a JavaFX observable list. insert adds this object's values as a new row,
 * and update writes them over the row whose SynchronizationID equals synchronizationId. SQL errors
 * are printed and not rethrown, so callers get no signal that a write failed.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class Synchronization {
    private long synchronizationId;
    private String databaseName;
    private String ipAddress;
    private boolean active;

    /**
     * Returns the database name, so any control that shows items through toString displays it.
     */
    @Override
    public String toString() {
        return databaseName;
    }

    public long getSynchronizationId() {
        return synchronizationId;
    }

    public void setSynchronizationId(long synchronizationId) {
        this.synchronizationId = synchronizationId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * On an SQL error, the rows read before the failure are still returned.
     */
    public static ObservableList<Synchronization> getList(ScreensController controller) {
        String query = "SELECT s.* FROM synchronization s ";

        ObservableList<Synchronization> list = FXCollections.observableArrayList();

        try {
            PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
            ResultSet rSet = pStatement.executeQuery();

            while (rSet.next()) {
                Synchronization synchronization = new Synchronization();
                synchronization.setSynchronizationId(rSet.getLong("SynchronizationID"));
                synchronization.setDatabaseName(rSet.getString("DatabaseName"));
                synchronization.setIpAddress(rSet.getString("IpAddress"));
                synchronization.setActive(rSet.getBoolean("Active"));
                list.add(synchronization);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void insert(ScreensController controller) {
        // The schema name from settings is placed between backticks in the query text, while the
        // three values go in as parameters. SynchronizationID is not supplied here.
        String query = "INSERT INTO `" + controller.getSettings().getDatabase()
                + "`.`synchronization` (`DatabaseName`, `IpAddress`, `Active`) VALUES (?, ?, ?);";

        try {
            PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
            pStatement.setString(1, databaseName);
            pStatement.setString(2, ipAddress);
            pStatement.setBoolean(3, active);

            pStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(ScreensController controller) {
        // Matches on synchronizationId, so that field must hold the ID of an existing row, as
        // filled in by getList. Otherwise no row changes.
        String query = "UPDATE `" + controller.getSettings().getDatabase()
                + "`.`synchronization` SET `DatabaseName` = ?, `IpAddress` = ?, `Active` = ? WHERE  `SynchronizationID` = ?;";

        try {
            PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
            pStatement.setString(1, databaseName);
            pStatement.setString(2, ipAddress);
            pStatement.setBoolean(3, active);
            pStatement.setLong(4, synchronizationId);

            pStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
