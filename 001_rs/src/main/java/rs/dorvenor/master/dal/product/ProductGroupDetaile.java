package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The productgroupdetails table: links of products to product groups. Only static helpers; a
 * link is identified by its ProductGroupDetailsID.
 */
public class ProductGroupDetaile {

    /**
     * Duplicate links are not checked here. The same product can be linked to one group twice.
     */
    public static void insert(int productGroupID, long productID, Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO `productgroupdetails` (`ProductGroupID`, `ProductID`) VALUES (?, ?)")) {
            ps.setInt(1, productGroupID);
            ps.setLong(2, productID);
            ps.executeUpdate();
        }
    }

    /** Errors are printed; the caller reloads the list either way. */
    public static void delete(long productGroupDetailsID, Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM `productgroupdetails` WHERE `ProductGroupDetailsID` = ?")) {
            ps.setLong(1, productGroupDetailsID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** The products of one group, read with Product's usual columns. */
    public static ArrayList<Product> getProductList(int productGroupID, Connection connection) {
        ArrayList<Product> list = new ArrayList<>();
        // Product.SELECT must end so that "WHERE" can follow it directly. The IN subquery returns
        // a product once even when it is linked to the group more than once.
        try (PreparedStatement ps = connection.prepareStatement(Product.SELECT
                + "WHERE p.ProductID IN (SELECT pgd.ProductID FROM productgroupdetails pgd WHERE pgd.ProductGroupID = ?) ORDER BY p.Name")) {
            ps.setInt(1, productGroupID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(Product.fill(rs));
            }
        } catch (SQLException e) {
            // The products read before the error are still returned.
            e.printStackTrace();
        }
        return list;
    }
}
