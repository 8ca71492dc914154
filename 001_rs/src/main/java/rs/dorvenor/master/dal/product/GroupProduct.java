/*
 * Reads, creates, changes and removes groupproduct rows, each through the connection held by the
 * controller's settings. A group's list is read in insert order, and each row is copied into a
 * fresh object. insert must run before update or delete, because those two find the row by the
 * generated GroupProductID. Errors in reading, inserting and deleting are only printed, while
 * update passes them to its caller.
 */
package rs.dorvenor.master.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Group;

/**
 * One row of the groupproduct table: a product placed in a till button group, with the colour of
 * its button and whether the button is enabled.
 */
public class GroupProduct {

    /**
     * Stays 0 until insert stores the generated key or the list read copies it from the row;
     * update and delete use it as their only key.
     */
    private long GroupProductID;
    private int GroupID;
    private long ProductID;
    /**
     * Defaults that a newly built button gets; a row read from the table overwrites both.
     */
    private boolean Active = true;
    private String Color = "#A0A0A0";

    public long getGroupProductID() {
        return GroupProductID;
    }

    public void setGroupProductID(long groupProductID) {
        GroupProductID = groupProductID;
    }

    public int getGroupID() {
        return GroupID;
    }

    public void setGroupID(int groupID) {
        GroupID = groupID;
    }

    public long getProductID() {
        return ProductID;
    }

    public void setProductID(long productID) {
        ProductID = productID;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean active) {
        Active = active;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }

    /** The products of the group in insert order. */
    public static ObservableList<GroupProduct> getProductListByGroup(Group group, ScreensController controller) {
        ObservableList<GroupProduct> list = FXCollections.observableArrayList();
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(
                "SELECT * FROM groupproduct WHERE GroupID = ? ORDER BY GroupProductID")) {
            // Only the group's ID is used, so any Group with the right ID finds the same rows.
            ps.setInt(1, group.getGroupID());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                GroupProduct gp = new GroupProduct();
                gp.GroupProductID = rs.getLong("GroupProductID");
                gp.GroupID = rs.getInt("GroupID");
                gp.ProductID = rs.getLong("ProductID");
                gp.Active = rs.getBoolean("Active");
                gp.Color = rs.getString("Color");
                list.add(gp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void insert(ScreensController controller) {
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(
                "INSERT INTO `groupproduct` (`GroupID`, `ProductID`, `Active`, `Color`) VALUES (?, ?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, GroupID);
            ps.setLong(2, ProductID);
            ps.setBoolean(3, Active);
            ps.setString(4, Color);
            ps.executeUpdate();
            // If the driver returns no key row, GroupProductID keeps its previous value, so a
            // later update or delete would target that value.
            ResultSet keys = ps.getGeneratedKeys();
            if (keys.next()) {
                GroupProductID = keys.getLong(1);
            }
        } catch (SQLException e) {
            // A failed insert is only printed, and the caller cannot tell it from success except
            // by GroupProductID still being 0.
            e.printStackTrace();
        }
    }

    /** Writes colour and active flag; an error reaches the caller's task as a failure. */
    public void update(ScreensController controller) throws SQLException {
        // Without a catch the SQLException reaches the caller; try-with-resources still closes the
        // statement first.
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(
                "UPDATE `groupproduct` SET `Active` = ?, `Color` = ? WHERE `GroupProductID` = ?")) {
            ps.setBoolean(1, Active);
            ps.setString(2, Color);
            ps.setLong(3, GroupProductID);
            ps.executeUpdate();
        }
    }

    /** Removes the product from its group. */
    public void delete(ScreensController controller) {
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(
                "DELETE FROM `groupproduct` WHERE `GroupProductID` = ?")) {
            // Removes just this placement; the product row and its placements in other groups are
            // untouched.
            ps.setLong(1, GroupProductID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
