/*
 * Maps productgroup rows to ProductGroup objects and back. Both list queries build their objects
 * through the private read helper. getList returns the groups of one type ordered by name, and
 * getListByProductID joins productgroupdetails to return the groups of one product, each carrying
 * the ID of its link row. insert writes only the name and type and never reads back an ID, so the
 * object keeps the ProductGroupID it had. The list queries print an SQLException and return an
 * empty list, while insert and delete pass the exception to the caller.
 */
package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One row of the productgroup table, a named group of one ProductGroupType. When read for one
 * product, ProductGroupDetailsID holds the productgroupdetails row that links that product.
 * selected is UI state of the report check trees.
 */
public class ProductGroup {

    private int ProductGroupID;
    private String Name;
    private int ProductGroupTypeID;
    /**
     * Stays 0 for groups loaded by getList; only getListByProductID fills it.
     */
    private long ProductGroupDetailsID;
    /**
     * Never read or written by the SQL code here, so a reload resets it to false.
     */
    private boolean selected;

    public ProductGroup() {
    }

    public ProductGroup(int productGroupID, String name, int productGroupTypeID) {
        ProductGroupID = productGroupID;
        Name = name;
        ProductGroupTypeID = productGroupTypeID;
    }

    public int getProductGroupID() {
        return ProductGroupID;
    }

    public void setProductGroupID(int productGroupID) {
        ProductGroupID = productGroupID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getProductGroupTypeID() {
        return ProductGroupTypeID;
    }

    public void setProductGroupTypeID(int productGroupTypeID) {
        ProductGroupTypeID = productGroupTypeID;
    }

    public long getProductGroupDetailsID() {
        return ProductGroupDetailsID;
    }

    public void setProductGroupDetailsID(long productGroupDetailsID) {
        ProductGroupDetailsID = productGroupDetailsID;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The details flag tells read whether the statement returns a ProductGroupDetailsID column;
     * passing true for a query without that column makes getLong throw SQLException.
     */
    private static ObservableList<ProductGroup> read(PreparedStatement ps, boolean details) throws SQLException {
        ObservableList<ProductGroup> list = FXCollections.observableArrayList();
        // Closing the statement in the caller's try-with-resources also closes this ResultSet, as
        // JDBC requires.
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            ProductGroup g = new ProductGroup(rs.getInt("ProductGroupID"), rs.getString("Name"), rs.getInt("ProductGroupTypeID"));
            if (details) {
                g.ProductGroupDetailsID = rs.getLong("ProductGroupDetailsID");
            }
            list.add(g);
        }
        return list;
    }

    /** Groups of one type, by name. */
    public static ObservableList<ProductGroup> getList(int productGroupTypeID, Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM productgroup WHERE ProductGroupTypeID = ? ORDER BY Name")) {
            ps.setInt(1, productGroupTypeID);
            return read(ps, false);
        } catch (SQLException e) {
            e.printStackTrace();
            // A fresh empty list is returned on error, so callers see the same result as a type
            // with no groups.
            return FXCollections.observableArrayList();
        }
    }

    /**
     * Same query and result as getList, kept under a second name.
     */
    public static ObservableList<ProductGroup> getListByProductGroupTypeID(int productGroupTypeID, Connection connection) {
        return getList(productGroupTypeID, connection);
    }

    /** The groups a product belongs to, each with the ID of its link row. */
    public static ObservableList<ProductGroup> getListByProductID(long productID, Connection connection) {
        // A product linked twice to the same group yields that group twice, once for each link
        // row.
        try (PreparedStatement ps = connection.prepareStatement("SELECT pg.*, pgd.ProductGroupDetailsID FROM productgroupdetails pgd "
                + "JOIN productgroup pg ON pg.ProductGroupID = pgd.ProductGroupID WHERE pgd.ProductID = ? ORDER BY pg.Name")) {
            ps.setLong(1, productID);
            return read(ps, true);
        } catch (SQLException e) {
            e.printStackTrace();
            return FXCollections.observableArrayList();
        }
    }

    public void insert(Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO `productgroup` (`Name`, `ProductGroupTypeID`) VALUES (?, ?)")) {
            ps.setString(1, Name);
            ps.setInt(2, ProductGroupTypeID);
            ps.executeUpdate();
        }
    }

    /** Removes the group and its product links. */
    public void delete(Connection connection) throws SQLException {
        // The links are deleted before the group row, so no productgroupdetails row keeps pointing
        // at the removed group; both deletes run in the connection's current commit mode.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM `productgroupdetails` WHERE `ProductGroupID` = ?");
             PreparedStatement ps2 = connection.prepareStatement("DELETE FROM `productgroup` WHERE `ProductGroupID` = ?")) {
            ps.setInt(1, ProductGroupID);
            ps.executeUpdate();
            ps2.setInt(1, ProductGroupID);
            ps2.executeUpdate();
        }
    }

    @Override
    public String toString() {
        // JavaFX list and combo cells show this text, so a group with a null name shows as "null".
        return Name;
    }
}
