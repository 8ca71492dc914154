/*
 * Maps productdepartment rows to objects and writes them back. fromRow turns the table's own
 * columns into an object. readOne runs a fixed WHERE fragment, keeps the first match by ID and
 * then loads the product for that department. get, getByProductAndDepartment and getFromDB all go
 * through readOne and differ only in where the connection comes from and whether an SQL error
 * becomes null or is thrown. getListByProductId adds the department name through a join and reuses
 * the caller's product. A KitchenDisplayID of 0 or less means "no display" and is stored as NULL.
 */
package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;

/**
 * One row of the productdepartment table: a product offered in one department (sold there, kept
 * on its stock), with its sort order, favourite flag, average purchase value and kitchen
 * display. The product is loaded with the row, priced for that department.
 */
public class ProductDepartment {

    private long ProductDepartmentID;
    private long ProductID;
    private int DepartmentID;
    private boolean Active;
    private boolean Favorite;
    private int Sort;
    /**
     * Read by fromRow but left out of insert; only updateAverageValue writes it.
     */
    private double AverageValue;
    /**
     * -1 is the in-memory "no display" value; fromRow turns a NULL column into -1, and insert and
     * updateKitchenMonitor write NULL for any value of 0 or less, so 0 and -1 are stored the same
     * way.
     */
    private long KitchenDisplayID = -1;
    private long Max;
    private long Min;
    private int WarehouseID;
    private int PrinterID;
    /**
     * Filled by readOne with the product loaded for DepartmentID, or set to the caller's object by
     * getListByProductId; department is filled only by getListByProductId, with just ID and name.
     */
    private Product product;
    private Department department;

    public long getProductDepartmentID() {
        return ProductDepartmentID;
    }

    public void setProductDepartmentID(long productDepartmentID) {
        ProductDepartmentID = productDepartmentID;
    }

    public long getProductID() {
        return ProductID;
    }

    public void setProductID(long productID) {
        ProductID = productID;
    }

    public int getDepartmentID() {
        return DepartmentID;
    }

    public void setDepartmentID(int departmentID) {
        DepartmentID = departmentID;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean active) {
        Active = active;
    }

    public boolean isFavorite() {
        return Favorite;
    }

    public void setFavorite(boolean favorite) {
        Favorite = favorite;
    }

    public int getSort() {
        return Sort;
    }

    public void setSort(int sort) {
        Sort = sort;
    }

    public double getAverageValue() {
        return AverageValue;
    }

    public void setAverageValue(double averageValue) {
        AverageValue = averageValue;
    }

    public long getKitchenDisplayID() {
        return KitchenDisplayID;
    }

    public void setKitchenDisplayID(long kitchenDisplayID) {
        KitchenDisplayID = kitchenDisplayID;
    }

    /** Stock limits of the product in the department. */
    public long getMax() {
        return Max;
    }

    public void setMax(long max) {
        Max = max;
    }

    public long getMin() {
        return Min;
    }

    public void setMin(long min) {
        Min = min;
    }

    public int getWarehouseID() {
        return WarehouseID;
    }

    public void setWarehouseID(int warehouseID) {
        WarehouseID = warehouseID;
    }

    /** Printer (e.g. kitchen) that gets the product's orders; 0 for none. */
    public int getPrinterID() {
        return PrinterID;
    }

    public void setPrinterID(int printerID) {
        PrinterID = printerID;
    }

    /** Setting the product also takes its ID. */
    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
        // A null product keeps the ProductID already set, so clearing the reference does not clear
        // the key used by insert and the deletes.
        if (product != null) {
            ProductID = product.getProductID();
        }
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    /**
     * Reads only the table's own columns, so it also works on the joined query that adds
     * DepartmentName; product and department are left for the caller to fill.
     */
    private static ProductDepartment fromRow(ResultSet rs) throws SQLException {
        ProductDepartment pd = new ProductDepartment();
        pd.ProductDepartmentID = rs.getLong("ProductDepartmentID");
        pd.ProductID = rs.getLong("ProductID");
        pd.DepartmentID = rs.getInt("DepartmentID");
        pd.Active = rs.getBoolean("Active");
        pd.Favorite = rs.getBoolean("Favorite");
        pd.Sort = rs.getInt("Sort");
        pd.AverageValue = rs.getDouble("AverageValue");
        // getLong returns 0 for SQL NULL, so the column is checked with getObject first; this
        // keeps a NULL (-1) apart from a stored 0.
        pd.KitchenDisplayID = rs.getObject("KitchenDisplayID") == null ? -1 : rs.getLong("KitchenDisplayID");
        pd.Max = rs.getLong("Max");
        pd.Min = rs.getLong("Min");
        pd.WarehouseID = rs.getInt("WarehouseID");
        pd.PrinterID = rs.getInt("PrinterID");
        return pd;
    }

    /** The row matched by the query's one long/int parameters, with its product, or null. */
    private static ProductDepartment readOne(String where, Connection connection, long... params) throws SQLException {
        ProductDepartment pd = null;
        // where is pasted into the SQL text as is, so callers pass fixed fragments whose ? marks
        // are bound in order from params. ORDER BY with LIMIT 1 returns the lowest
        // ProductDepartmentID when a product has several rows in one department.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM productdepartment pd WHERE " + where + " ORDER BY pd.ProductDepartmentID LIMIT 1")) {
            for (int i = 0; i < params.length; i++) {
                ps.setLong(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                pd = fromRow(rs);
            }
        }
        // The product is loaded only after the try block has closed the statement and result set,
        // and only when a row was found.
        if (pd != null) {
            pd.product = Product.load(pd.ProductID, pd.DepartmentID, connection);
        }
        return pd;
    }

    /** The row by its ID, as picked in the till's product table; null when it is gone. */
    public static ProductDepartment get(long productDepartmentID, ScreensController controller) {
        try {
            // An SQL error is printed and gives null, the same result as a missing row.
            return readOne("pd.ProductDepartmentID = ?", controller.getSettings().getConnection(), productDepartmentID);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ProductDepartment getByProductAndDepartment(long productID, int departmentID, Connection connection) {
        try {
            // departmentID is widened to long for the varargs, and readOne binds it with setLong.
            return readOne("pd.ProductID = ? AND pd.DepartmentID = ?", connection, productID, departmentID);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ProductDepartment getByProductAndDepartment(long productID, int departmentID, ScreensController controller) {
        return getByProductAndDepartment(productID, departmentID, controller.getSettings().getConnection());
    }

    /** Like getByProductAndDepartment but passes database errors to the caller. */
    public static ProductDepartment getFromDB(long productID, int departmentID, ScreensController controller) throws SQLException {
        return readOne("pd.ProductID = ? AND pd.DepartmentID = ?", controller.getSettings().getConnection(), productID, departmentID);
    }

    /** The departments that offer the product, each row with its Department (ID and name). */
    public static ObservableList<ProductDepartment> getListByProductId(Product product, Connection connection) {
        ObservableList<ProductDepartment> list = FXCollections.observableArrayList();
        // The LEFT JOIN keeps rows whose department no longer exists; for those, DepartmentName
        // and so the department name are null.
        try (PreparedStatement ps = connection.prepareStatement("SELECT pd.*, dep.Name AS DepartmentName FROM productdepartment pd "
                + "LEFT JOIN department dep ON dep.DepartmentID = pd.DepartmentID WHERE pd.ProductID = ? ORDER BY pd.DepartmentID")) {
            ps.setLong(1, product.getProductID());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ProductDepartment pd = fromRow(rs);
                // Every row shares the caller's product object; it is not reloaded per department
                // the way readOne loads it.
                pd.product = product;
                pd.department = new Department();
                pd.department.setDepartmentID(pd.DepartmentID);
                pd.department.setName(rs.getString("DepartmentName"));
                list.add(pd);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void insert(Connection connection) throws SQLException {
        String query = "INSERT INTO `productdepartment` (`ProductID`, `DepartmentID`, `Active`, `Favorite`, `Sort`, `Max`, `Min`, `WarehouseID`, `PrinterID`, `KitchenDisplayID`) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // RETURN_GENERATED_KEYS lets the new auto-increment ID be read back into
        // ProductDepartmentID after the insert.
        try (PreparedStatement ps = connection.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, ProductID);
            ps.setInt(2, DepartmentID);
            ps.setBoolean(3, Active);
            ps.setBoolean(4, Favorite);
            ps.setInt(5, Sort);
            ps.setLong(6, Max);
            ps.setLong(7, Min);
            ps.setInt(8, WarehouseID);
            ps.setInt(9, PrinterID);
            // Same rule as updateKitchenMonitor: for example -1 or 0 goes to the database as NULL,
            // and 5 goes as 5.
            if (KitchenDisplayID > 0) {
                ps.setLong(10, KitchenDisplayID);
            } else {
                ps.setNull(10, java.sql.Types.BIGINT);
            }
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            if (keys.next()) {
                ProductDepartmentID = keys.getLong(1);
            }
        }
    }

    /** Takes the product out of the department set on this object. */
    public void deleteByDepartmentID(Connection connection) throws SQLException {
        // Matches on the product and department pair, not on ProductDepartmentID, so every row for
        // that pair is removed.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM `productdepartment` WHERE `ProductID` = ? AND `DepartmentID` = ?")) {
            ps.setLong(1, ProductID);
            ps.setInt(2, DepartmentID);
            ps.executeUpdate();
        }
    }

    /** Stores AverageValue (the average purchase price computed by the caller) on this row. */
    public void updateAverageValue(ScreensController controller) {
        // Matched by product and department, so duplicate rows for the pair all get the same
        // value.
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(
                "UPDATE `productdepartment` SET `AverageValue` = ? WHERE `ProductID` = ? AND `DepartmentID` = ?")) {
            ps.setDouble(1, AverageValue);
            ps.setLong(2, ProductID);
            ps.setInt(3, DepartmentID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigns the kitchen display held by this object to the product's department row; an ID of
     * 0 or less (no display) stores NULL.
     */
    public void updateKitchenMonitor(long productID, long productDepartmentID, Connection connection) throws SQLException {
        // The row is chosen by the productID and productDepartmentID arguments, not by this
        // object's fields. If the two arguments do not belong to the same row, nothing is updated.
        // Only the display ID is taken from this object.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE `productdepartment` SET `KitchenDisplayID` = ? WHERE `ProductDepartmentID` = ? AND `ProductID` = ?")) {
            if (KitchenDisplayID > 0) {
                ps.setLong(1, KitchenDisplayID);
            } else {
                ps.setNull(1, java.sql.Types.BIGINT);
            }
            ps.setLong(2, productDepartmentID);
            ps.setLong(3, productID);
            ps.executeUpdate();
        }
    }
}
