/*
 * Holds one productcategory row as a plain bean and loads the whole table through
 * getObeservableList into an observable list. ID and name come in through the constructor, and the
 * report flag is set on the field afterwards. toString gives the name, so list and combo controls
 * show categories by name. getObeservableList leaves selected at false on every row it builds.
 */
package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One row of the productcategory table. UtrosciPrikaz marks categories shown in the consumption
 * (utrosci) part of the sold items report; selected is UI state for check lists.
 */
public class ProductCategory {

    private int ProductCategoryID;
    private String Name;
    private boolean UtrosciPrikaz;
    /**
     * Kept only in memory: no query in this class reads or writes it.
     */
    private boolean selected;

    public ProductCategory() {
    }

    public ProductCategory(int productCategoryID, String name) {
        ProductCategoryID = productCategoryID;
        Name = name;
    }

    public int getProductCategoryID() {
        return ProductCategoryID;
    }

    public void setProductCategoryID(int productCategoryID) {
        ProductCategoryID = productCategoryID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public boolean isUtrosciPrikaz() {
        return UtrosciPrikaz;
    }

    public void setUtrosciPrikaz(boolean utrosciPrikaz) {
        UtrosciPrikaz = utrosciPrikaz;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** All categories ordered by ID; an SQL error gives the rows read so far. */
    public static ObservableList<ProductCategory> getObeservableList(Connection connection) {
        ObservableList<ProductCategory> list = FXCollections.observableArrayList();
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM productcategory ORDER BY ProductCategoryID")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ProductCategory pc = new ProductCategory(rs.getInt("ProductCategoryID"), rs.getString("Name"));
                // The two-argument constructor has no slot for this flag, so it is set on the
                // field after construction; a NULL column reads as false through getBoolean.
                pc.UtrosciPrikaz = rs.getBoolean("UtrosciPrikaz");
                list.add(pc);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public String toString() {
        // Returns Name unchanged, so any control that renders items by toString shows the category
        // name.
        return Name;
    }
}
