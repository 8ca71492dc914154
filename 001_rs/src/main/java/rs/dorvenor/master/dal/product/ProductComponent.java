package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The productcomponent table: the normative (recipe) of a product per department, one row per
 * component product with its quantity. Only the copy helpers used by the normative copy dialog.
 */
public class ProductComponent {

    /** Removes the product's normative in one department; errors are printed. */
    public static void deleteNormative(long productID, int departmentID, Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM `productcomponent` WHERE `ProductID` = ? AND `DepartmentID` = ?")) {
            ps.setLong(1, productID);
            ps.setInt(2, departmentID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the product's normative rows of fromDepartmentID into toDepartmentID (first
     * argument), as the dialog does after deleting the target's own normative.
     */
    public static void insertNormative(int toDepartmentID, int fromDepartmentID, long productID, Connection connection) {
        // Rows already in toDepartmentID are kept. Without the prior deleteNormative, the copied
        // rows are added beside them.
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO `productcomponent` (`ProductID`, `ComponentID`, `DepartmentID`, `Quantity`) "
                + "SELECT pc.ProductID, pc.ComponentID, ?, pc.Quantity FROM productcomponent pc WHERE pc.ProductID = ? AND pc.DepartmentID = ?")) {
            // The first placeholder is the DepartmentID written into each copied row, not a
            // filter.
            ps.setInt(1, toDepartmentID);
            ps.setLong(2, productID);
            ps.setInt(3, fromDepartmentID);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failure is only printed and the caller is not told. After deleteNormative, the
            // target department can be left with no normative.
            e.printStackTrace();
        }
    }
}
