package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Writes rows of the log table (Time, UserID, PointOfSaleID, Action, Description), which the
 * back office lists in LogRecordController. Errors are printed and never stop the caller.
 */
public class Log {

    /**
     * Boxed ids let a missing user or point of sale be written as SQL NULL rather than 0. The Time
     * column comes from the database server's clock.
     */
    private static void insert(Long userID, Integer pointOfSaleID, String action, String description, Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO log (`Time`, UserID, PointOfSaleID, Action, Description) VALUES (NOW(), ?, ?, ?, ?)")) {
            if (userID != null) {
                ps.setLong(1, userID);
            } else {
                ps.setNull(1, Types.BIGINT);
            }
            if (pointOfSaleID != null) {
                ps.setInt(2, pointOfSaleID);
            } else {
                ps.setNull(2, Types.INTEGER);
            }
            ps.setString(3, action);
            ps.setString(4, description);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Records an event with its text for the user (null user: no user). */
    public static void writeLog(User user, String description, Connection connection) {
        // Generic events share the action "log", and the text says what happened.
        insert(user != null ? user.getUserID() : null, null, "log", description, connection);
    }

    /** Records the user's logout at the point of sale. */
    public static void logOut(long userID, int pointOfSaleID, Connection connection) {
        // Both ids are required here, so neither column is NULL for a logout.
        insert(userID, pointOfSaleID, "logout", "Odjava korisnika", connection);
    }
}
