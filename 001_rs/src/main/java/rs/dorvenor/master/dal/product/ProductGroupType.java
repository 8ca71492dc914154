/*
 * Maps productgrouptype rows to ProductGroupType objects and back. getList reads every type
 * ordered by ID, and toString gives the name for JavaFX controls. insert writes only the name and
 * never reads back an ID, so the object keeps the ProductGroupTypeID it had. delete removes the
 * row by ID, and both insert and delete pass an SQLException to the caller.
 */
package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One row of the productgrouptype table: a kind of product grouping (for example groups for the
 * sales reports, or groups used to reconcile an inventory count).
 */
public class ProductGroupType {

    private int ProductGroupTypeID;
    private String Name;

    public int getProductGroupTypeID() {
        return ProductGroupTypeID;
    }

    public void setProductGroupTypeID(int productGroupTypeID) {
        ProductGroupTypeID = productGroupTypeID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public static ObservableList<ProductGroupType> getList(Connection connection) {
        ObservableList<ProductGroupType> list = FXCollections.observableArrayList();
        // Rows come back in ascending ProductGroupTypeID order, not by name.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM productgrouptype ORDER BY ProductGroupTypeID")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ProductGroupType t = new ProductGroupType();
                t.ProductGroupTypeID = rs.getInt("ProductGroupTypeID");
                t.Name = rs.getString("Name");
                list.add(t);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void insert(Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO `productgrouptype` (`Name`) VALUES (?)")) {
            ps.setString(1, Name);
            ps.executeUpdate();
        }
    }

    /** Fails with an SQLException while groups of this type still exist. */
    public void delete(Connection connection) throws SQLException {
        // An ID with no matching row deletes nothing and raises no error.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM `productgrouptype` WHERE `ProductGroupTypeID` = ?")) {
            ps.setInt(1, ProductGroupTypeID);
            ps.executeUpdate();
        }
    }

    @Override
    public String toString() {
        // JavaFX controls show this name for the type.
        return Name;
    }
}
