/*
 * Builds Role objects from the role and userrole tables. Each static loader prepares a query on
 * either a passed Connection or the controller's settings connection. It reads every row into a
 * fresh Role, filling only the columns that query provides, and returns an ArrayList, an
 * ObservableList or a single Role. On SQLException the list loaders print the trace and return
 * whatever rows were read so far, while the single lookup returns null. The two insert methods
 * write new role rows into the database named in the settings.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class Role {

    /**
     * These four fields mirror the role columns of the same names. Loaders that read fewer columns
     * leave the rest at 0, null or false.
     */
    private int RoleID;
    private String Code;
    private String Name;
    private boolean Active;

    /**
     * No query here reads or writes this flag; it starts false and changes only through
     * setSelected.
     */
    private boolean selected;

    public boolean isSelected() {

        return selected;
    }

    public void setSelected(boolean selected) {

        this.selected = selected;
    }

    public int getRoleID() {
        return RoleID;
    }

    public void setRoleID(int roleID) {
        RoleID = roleID;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean active) {
        Active = active;
    }

    @Override
    public String toString() {
        // Roles built by getRoleId never get a Name, so toString returns null for them.
        return Name;

    }

    /**
     * Returns one Role per active userrole row of the given user whose role is also active. An
     * empty list means either no such rows or a caught SQLException.
     */
    public static ArrayList<Role> getList(long userId, Connection connection) {

        ArrayList<Role> list = new ArrayList<>();

        try {
            PreparedStatement ps = connection.prepareStatement(
                "select * " +
                    "  from userrole ur " +
                    "  left join role r on ur.RoleID = r.RoleID " +
                    " where (ur.UserID =  ?) and (ur.Active = true) and (r.Active = true)"
            );

            ps.setLong(1, userId);

            ResultSet rs1 = ps.executeQuery();

            while (rs1.next()) {
                Role role = new Role();

                // The join makes ur.RoleID equal r.RoleID, and the WHERE clause forces both Active
                // columns to true. So these reads give the same values whichever table's duplicate
                // column the driver returns.
                role.RoleID = rs1.getInt("RoleID");
                role.Code = rs1.getString("Code");
                role.Name = rs1.getString("Name");
                role.Active = rs1.getBoolean("Active");

                list.add(role);
            }

            rs1.close();

            ps.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Fills only Name, one entry per userrole row of the user. Unlike getList, this query does not
     * filter on either Active column, so inactive assignments and inactive roles are included.
     */
    public static ObservableList<Role> getRole(long userID, Connection connection) {

        ObservableList<Role> list = FXCollections.observableArrayList();

        String query =
            "SELECT r.Name " +
                "FROM role r " +
                "JOIN userrole ur ON ur.RoleID = r.RoleID " +
                "JOIN user u ON u.UserID = ur.UserID " +
                "WHERE u.UserID = ?";

        try {
            PreparedStatement ps = connection.prepareStatement(query);

            ps.setLong(1, userID);

            ResultSet rs1 = ps.executeQuery();

            while (rs1.next()) {

                Role role = new Role();
                role.Name = rs1.getString("Name");

                list.add(role);
            }

            rs1.close();

            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Looks up a single role by its Code. The result is null when no row matches, because the
     * reads after a false next() throw SQLException. It is also null on any other SQL failure.
     */
    public static Role getRole(String code, ScreensController controller) {

        String query =
            "SELECT r.* " +
                "FROM role r " +
                "WHERE r.Code = ?";

        Role role = new Role();

        try {
            PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);

            ps.setString(1, code);

            ResultSet rs1 = ps.executeQuery();

            rs1.next();

            role.RoleID = rs1.getInt("RoleID");
            role.Code = rs1.getString("Code");
            role.Name = rs1.getString("Name");
            role.Active = rs1.getBoolean("Active");

            rs1.close();

            ps.close();
        } catch (SQLException e) {
            role = null;
        }

        return role;
    }

    /**
     * Loads every role row, active or not, with all four columns filled.
     */
    public static ObservableList<Role> getRoleList(Connection connection) {

        ObservableList<Role> list = FXCollections.observableArrayList();

        String query =
            "SELECT * FROM role ";

        try {
            PreparedStatement ps = connection.prepareStatement(query);

            ResultSet rs1 = ps.executeQuery();

            while (rs1.next()) {

                Role role = new Role();

                role.RoleID = rs1.getInt("RoleID");
                role.Code = rs1.getString("Code");
                role.Name = rs1.getString("Name");
                role.Active = rs1.getBoolean("Active");

                list.add(role);
            }

            rs1.close();

            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }
    /**
     * Same mapping as getRoleList but limited to the six RoleID values listed in the query, so the
     * result has at most six entries.
     */
    public static ObservableList<Role> getRoleLightList(Connection connection) {

        ObservableList<Role> list = FXCollections.observableArrayList();

        String query =
            "SELECT * FROM role where RoleID IN(2,4,5,8,9,11)";

        try {
            PreparedStatement ps = connection.prepareStatement(query);

            ResultSet rs1 = ps.executeQuery();

            while (rs1.next()) {

                Role role = new Role();

                role.RoleID = rs1.getInt("RoleID");
                role.Code = rs1.getString("Code");
                role.Name = rs1.getString("Name");
                role.Active = rs1.getBoolean("Active");

                list.add(role);
            }

            rs1.close();

            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Builds one Role per userrole row of the user with only RoleID set, regardless of either
     * Active flag. A role assigned twice appears twice.
     */
    public static ObservableList<Role> getRoleId(long userID, Connection connection) {

        ObservableList<Role> list = FXCollections.observableArrayList();

        String query =
            "SELECT upos.* " +
                "FROM userrole upos " +
                "WHERE upos.UserID = ?";

        try {
            PreparedStatement ps = connection.prepareStatement(query);

            ps.setLong(1, userID);

            ResultSet rs1 = ps.executeQuery();

            while (rs1.next()) {
                Role role = new Role();
                role.RoleID = rs1.getInt("RoleID");

                list.add(role);
            }

            rs1.close();

            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    @java.lang.Override
    public boolean equals(java.lang.Object obj) {

        // Equality rests on RoleID alone. So two Role objects loaded by different queries match
        // when their IDs match, and any non-Role argument, null included, gives false.
        return (obj instanceof Role) ? ((Role)obj).getRoleID() == this.RoleID : false;

    }
    @Override
    public int hashCode() {
        return super.hashCode();
    }
    /**
     * Inserts one fixed Code and Name pair. The database name from the settings is placed between
     * backquotes to qualify the role table. An SQLException, for example from a repeated insert
     * that the table rejects, is only printed.
     */
    public static void insertRoleMasterDB(ScreensController controller){
        String query = "INSERT INTO `"+controller.getSettings().getDatabase()+"`.`role` (`Code`, `Name`) VALUES ('vise.racuna', 'Više računa');";
        try {
            PreparedStatement statement =  controller.getSettings().getConnection().prepareStatement(query);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same target table as the fixed-value overload, but Code and Name are bound from the role and
     * roleName arguments. RoleID and Active are left to the database.
     */
    public static void insertRoleMasterDB(ScreensController controller, String role, String roleName){
        String query = "INSERT INTO `"+ controller.getSettings().getDatabase() +"`.`role` (`Code`, `Name`) VALUES (?, ?);";
        try {
            PreparedStatement statement =  controller.getSettings().getConnection().prepareStatement(query);
            statement.setString(1,role);
            statement.setString(2,roleName);
            statement.executeUpdate();
            statement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
