package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One row of the producttype table. Type 1 is goods kept on stock (the stock queries count only
 * type 1); other types, such as services, carry no stock.
 */
public class ProductType {

    private int ProductTypeID;
    private String Name;

    public int getProductTypeID() {
        return ProductTypeID;
    }

    public void setProductTypeID(int productTypeID) {
        ProductTypeID = productTypeID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public static ObservableList<ProductType> getList(Connection connection) {
        ObservableList<ProductType> list = FXCollections.observableArrayList();
        // Sorted by ID, so type 1, the stock type, comes before any higher ID.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM producttype ORDER BY ProductTypeID")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ProductType pt = new ProductType();
                pt.ProductTypeID = rs.getInt("ProductTypeID");
                pt.Name = rs.getString("Name");
                list.add(pt);
            }
        } catch (SQLException e) {
            // The types read before the error are still returned.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Types offered on the products screen. The screen's active/inactive product filter does not
     * narrow the types: every product, active or not, must be able to take any type.
     */
    public ObservableList<ProductType> getObeservableList(boolean active, Connection connection) {
        return getList(connection);
    }

    @Override
    public String toString() {
        return Name;
    }
}
