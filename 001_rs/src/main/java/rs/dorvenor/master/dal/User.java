/*
 * Maps rows of the user table to User objects, together with their role, point-of-sale and id-card
 * data. Every read goes through fill, either from getFromDb or from the shared list helper, and
 * fill runs three more lookups for each user, so loading N users runs 3N extra queries. Writes go
 * through SqlUpdate, except newUser, which reads back the generated key. The link tables userpos,
 * userrole and posmenuuser are each changed by separate calls, so replacing a user's links takes a
 * delete call and then one insert for each link.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Row of the user table (operator or back-office user) with its active roles (userrole), its
 * points of sale (userpos) and its id card. Login finds the user by password.
 */
public class User {

    /**
     * Stays 0 until the object is loaded or newUser reads the generated key; equals and hashCode
     * use it, so two unsaved users are equal to each other.
     */
    private long UserID;
    private String UserName;
    private String Password;
    private String FirstName;
    private String LastName;
    private boolean Active;
    private Date sysDTCreated;
    private long sysUserAddID;

    /**
     * fill replaces both lists with freshly loaded ones; the getters return these live lists, so a
     * caller's changes alter the object but not the database.
     */
    private List<Role> userRole = new ArrayList<>();
    private List<PointOfSale> pointsOfSale = new ArrayList<>();
    /**
     * Stays null for a user made with new and not loaded through fill.
     */
    private IdCard idCard;

    public long getUserID() {
        return UserID;
    }

    public void setUserID(long userID) {
        UserID = userID;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    /** The user name as the bean property "username" (the operator column of the correction-order lists). */
    public String getUsername() {
        return UserName;
    }

    public void setUsername(String username) {
        UserName = username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean active) {
        Active = active;
    }

    public Date getSysDTCreated() {
        return sysDTCreated;
    }

    public void setSysDTCreated(Date sysDTCreated) {
        this.sysDTCreated = sysDTCreated;
    }

    public long getSysUserAddID() {
        return sysUserAddID;
    }

    public void setSysUserAddID(long sysUserAddID) {
        this.sysUserAddID = sysUserAddID;
    }

    /** Active roles of the user, loaded with the user. */
    public List<Role> getUserRole() {
        return userRole;
    }

    public List<PointOfSale> getPointsOfSale() {
        return pointsOfSale;
    }

    public IdCard getIdCard() {
        return idCard;
    }

    /** True when one of the user's active roles has this code (e.g. "storno", "discount", "manager"). */
    public boolean hasRole(String code) {
        // A role whose code is null is skipped; a null argument never matches, because
        // equals(null) is false.
        for (Role role : userRole) {
            if (role.getCode() != null && role.getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return UserName;
    }

    /** Equal by UserID, so users loaded by different queries match in lists. */
    @Override
    public boolean equals(java.lang.Object obj) {
        return obj instanceof User && ((User) obj).UserID == UserID;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so users that are equal land in the same hash
        // bucket.
        return Long.hashCode(UserID);
    }

    /**
     * Reads the user's own columns first, because the three lookups below need UserID. They run on
     * the same connection while the caller's ResultSet is still open.
     */
    private static User fill(ResultSet rs, Connection connection) throws SQLException {
        User user = new User();
        user.UserID = rs.getLong("UserID");
        user.UserName = rs.getString("UserName");
        user.Password = rs.getString("Password");
        user.FirstName = rs.getString("FirstName");
        user.LastName = rs.getString("LastName");
        user.Active = rs.getBoolean("Active");
        user.sysDTCreated = rs.getDate("sysDTCreated");
        user.sysUserAddID = rs.getLong("sysUserAddID");
        user.userRole = Role.getList(user.UserID, connection);
        user.pointsOfSale = getPointsOfSaleFromDb(user.UserID, connection);
        user.idCard = IdCard.getByUserID(user.UserID, connection);
        return user;
    }

    /**
     * A null param means the query has no placeholder; otherwise the value is bound to the first
     * one.
     */
    private static ObservableList<User> list(String query, Long param, Connection connection) {
        ObservableList<User> list = FXCollections.observableArrayList();
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            if (param != null) {
                ps.setLong(1, param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(fill(rs, connection));
                }
            }
        } catch (SQLException e) {
            // Returns whatever users were read before the error.
            e.printStackTrace();
        }
        return list;
    }

    /** Active user with this password (the login code), or null. */
    public static User getFromDb(String password, Connection connection) {
        // If several active users share a password, LIMIT 1 returns one of them, and the query
        // does not fix which.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM user WHERE Password = ? AND Active = true LIMIT 1")) {
            ps.setString(1, password);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? fill(rs, connection) : null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // An SQL error also gives null, so the caller sees the same result as for a password
            // with no match.
            return null;
        }
    }

    /** User by id, or null. */
    public static User getUserByID(long userID, Connection connection) {
        ObservableList<User> list = list("SELECT * FROM user WHERE UserID = ?", userID, connection);
        // Takes the first row of the result, or null if it is empty.
        return list.isEmpty() ? null : list.get(0);
    }

    /** All users by name. */
    public static ObservableList<User> getUserList(Connection connection) {
        return list("SELECT * FROM user ORDER BY UserName", null, connection);
    }

    /** Users linked (userpos) to any point of sale of the object. */
    public static ObservableList<User> getUsersListByObjectId(Connection connection, long objectID) {
        // The IN subquery makes a user linked to several points of sale of the object appear only
        // once.
        return list("SELECT * FROM user u WHERE u.UserID IN (SELECT up.UserID FROM userpos up "
                + "JOIN pointofsale pos ON pos.PointOfSaleID = up.PointOfSaleID WHERE pos.ObjectID = ?) ORDER BY u.UserName", objectID, connection);
    }

    /** Points of sale linked to the user, each with the link's Active flag. */
    public static List<PointOfSale> getPointsOfSaleFromDb(long userID, Connection connection) {
        List<PointOfSale> list = new ArrayList<>();
        // Active comes from the userpos link, not from the point of sale. Each PointOfSale gets
        // only its id and name.
        try (PreparedStatement ps = connection.prepareStatement("SELECT pos.PointOfSaleID, pos.Name, up.Active FROM userpos up "
                + "JOIN pointofsale pos ON pos.PointOfSaleID = up.PointOfSaleID WHERE up.UserID = ?")) {
            ps.setLong(1, userID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PointOfSale pos = new PointOfSale(rs.getInt("PointOfSaleID"), rs.getString("Name"));
                    pos.setActive(rs.getBoolean("Active"));
                    list.add(pos);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Inserts this user and returns the new UserID (0 on error). */
    public long newUser(Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO user (UserName, Password, FirstName, LastName, Active, sysDTCreated, sysUserAddID) VALUES (?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, UserName);
            ps.setString(2, Password);
            ps.setString(3, FirstName);
            ps.setString(4, LastName);
            ps.setBoolean(5, Active);
            // With no creation date, the current time is used. Either way it is stored as a
            // timestamp, so the time of day is kept even though the field is a java.sql.Date.
            ps.setTimestamp(6, new java.sql.Timestamp(sysDTCreated != null ? sysDTCreated.getTime() : System.currentTimeMillis()));
            // An adding-user id of 0 or less is written as SQL NULL. For example, 0 gives NULL and
            // 7 gives 7.
            if (sysUserAddID > 0) {
                ps.setLong(7, sysUserAddID);
            } else {
                ps.setNull(7, java.sql.Types.BIGINT);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    // If no key comes back, UserID keeps its earlier value.
                    UserID = rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return UserID;
    }

    /**
     * Writes the arguments, not this object's fields. FirstName, LastName and the creation data
     * stay unchanged.
     */
    public void updateUser(Connection connection, String userName, String password, boolean active, long userID) {
        SqlUpdate.execute(connection, "UPDATE user SET UserName = ?, Password = ?, Active = ? WHERE UserID = ?", userName, password, active, userID);
    }

    public void deleteUser(Connection connection) {
        // Removes only the user row, by this object's UserID; rows in userpos, userrole and
        // posmenuuser are left to their own delete methods.
        SqlUpdate.execute(connection, "DELETE FROM user WHERE UserID = ?", UserID);
    }

    public static void insertUserIntoUserPOS(long userID, int pointOfSaleID, boolean active, Connection connection) {
        // Adds a single link row; the Active value is stored as given.
        SqlUpdate.execute(connection, "INSERT INTO userpos (UserID, PointOfSaleID, Active) VALUES (?, ?, ?)", userID, pointOfSaleID, active);
    }

    /** Sets the Active flag of the user's link to that point of sale from pos.isActive(). */
    public static void updateUserPos(long userID, PointOfSale pos, Connection connection) {
        // The row is matched by the user and point-of-sale pair; if no such link exists, nothing
        // changes.
        SqlUpdate.execute(connection, "UPDATE userpos SET Active = ? WHERE UserID = ? AND PointOfSaleID = ?", pos.isActive(), userID, pos.getPointOfSaleID());
    }

    public void deleteUserPOS(long userID, Connection connection) {
        // Removes every point-of-sale link of the user, active or not.
        SqlUpdate.execute(connection, "DELETE FROM userpos WHERE UserID = ?", userID);
    }

    public static void insertUserRole(long userID, int roleID, Connection connection) {
        // The new role link is always stored as active.
        SqlUpdate.execute(connection, "INSERT INTO userrole (UserID, RoleID, Active) VALUES (?, ?, true)", userID, roleID);
    }

    public void deleteUserRole(long userID, int roleID, Connection connection) {
        // Removes only the link for this one role.
        SqlUpdate.execute(connection, "DELETE FROM userrole WHERE UserID = ? AND RoleID = ?", userID, roleID);
    }

    public void deleteUserRoles(long userID, Connection connection) {
        // Removes all of the user's role links in one statement.
        SqlUpdate.execute(connection, "DELETE FROM userrole WHERE UserID = ?", userID);
    }

    public void insertUserIntoPosMenu(long userID, int posMenuID, Connection connection) {
        // Adds one link between the user and a POS menu.
        SqlUpdate.execute(connection, "INSERT INTO posmenuuser (UserID, PosMenuID) VALUES (?, ?)", userID, posMenuID);
    }

    public void deleteAllUserPosMenu(long userID, Connection connection) {
        // Removes every POS menu link of the user.
        SqlUpdate.execute(connection, "DELETE FROM posmenuuser WHERE UserID = ?", userID);
    }
}
