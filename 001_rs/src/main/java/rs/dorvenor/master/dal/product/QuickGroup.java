package rs.dorvenor.master.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import rs.dorvenor.master.ScreensController;

/**
 * One row of the quickgroup table. A row with no ParentID is a quick group shown on the till's
 * quick buttons; a row with ParentID is a product entry of that group (Name is its button text,
 * ProductID the product). brojArtikalaGrupe is the number of product entries of a group.
 */
public class QuickGroup {

    private long quickGroupId;
    private String name;
    /**
     * -1 means no product. read maps a NULL ProductID to -1 as well.
     */
    private long productId = -1;
    /**
     * 0 means a group. getLong turns a NULL ParentID into 0, so both NULL and 0 rows read as
     * groups.
     */
    private long parentId;
    private int brojArtikalaGrupe;
    private Product product;

    public long getQuickGroupId() {
        return quickGroupId;
    }

    public void setQuickGroupId(long quickGroupId) {
        this.quickGroupId = quickGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** -1 for a group, which has no product. */
    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    /** 0 for a group. */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getBrojArtikalaGrupe() {
        return brojArtikalaGrupe;
    }

    public void setBrojArtikalaGrupe(int brojArtikalaGrupe) {
        this.brojArtikalaGrupe = brojArtikalaGrupe;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * params are bound as longs in order, from index 1. Every query must select QuickGroupID,
     * Name, ProductID, ParentID and a Broj column.
     */
    private static ObservableList<QuickGroup> read(ScreensController controller, String query, long... params) {
        ObservableList<QuickGroup> list = FXCollections.observableArrayList();
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setLong(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                QuickGroup q = new QuickGroup();
                q.quickGroupId = rs.getLong("QuickGroupID");
                q.name = rs.getString("Name");
                // Checked with getObject first because getLong gives 0 for NULL, and 0 would look
                // like a real product ID.
                q.productId = rs.getObject("ProductID") == null ? -1 : rs.getLong("ProductID");
                q.parentId = rs.getLong("ParentID");
                q.brojArtikalaGrupe = rs.getInt("Broj");
                list.add(q);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Broj counts the child rows of each group. A group with three rows whose ParentID is its ID
     * gets Broj 3. ParentID NULL and 0 both count as top level.
     */
    private static final String GROUPS = "SELECT qg.*, (SELECT COUNT(*) FROM quickgroup q2 WHERE q2.ParentID = qg.QuickGroupID) AS Broj "
            + "FROM quickgroup qg WHERE qg.ParentID IS NULL OR qg.ParentID = 0 ORDER BY qg.QuickGroupID";

    /** The quick groups, in the order they were made, for the till's buttons. */
    public static ObservableList<QuickGroup> getList(ScreensController controller) {
        return read(controller, GROUPS);
    }

    /** The same groups for the back-office table, each with its number of products. */
    public static ObservableList<QuickGroup> getTableList(ScreensController controller) {
        // Same query and result as getList.
        return read(controller, GROUPS);
    }

    /** The group's product entries, each with its product priced for the session's department. */
    public static ObservableList<QuickGroup> getProductList(ScreensController controller, long quickGroupId) {
        // Entries have no children, so the query supplies 0 AS Broj to satisfy read. Then each
        // entry makes its own product lookup.
        ObservableList<QuickGroup> list = read(controller, "SELECT qg.*, 0 AS Broj FROM quickgroup qg WHERE qg.ParentID = ? ORDER BY qg.QuickGroupID", quickGroupId);
        for (QuickGroup q : list) {
            q.product = Product.getByID(q.productId, controller);
        }
        return list;
    }

    /** Adds a new group (no parent, no product). */
    public void insert(ScreensController controller) {
        // ProductID and ParentID take their column defaults. quickGroupId is not read back, and
        // errors are only printed.
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("INSERT INTO `quickgroup` (`Name`) VALUES (?)")) {
            ps.setString(1, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Adds a product entry under parentId; the name is unique across the table. */
    public void insertProduct(ScreensController controller) throws SQLException {
        // productId is bound as it stands, so an entry made without setProductId stores -1. Unlike
        // insert, errors reach the caller.
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(
                "INSERT INTO `quickgroup` (`Name`, `ProductID`, `ParentID`) VALUES (?, ?, ?)")) {
            ps.setString(1, name);
            ps.setLong(2, productId);
            ps.setLong(3, parentId);
            ps.executeUpdate();
        }
    }

    /** Removes the group's product entries. */
    public void deleteProducts(ScreensController controller) {
        // Run this before delete when removing a group. delete removes only the group's own row,
        // so its entries would otherwise stay behind.
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("DELETE FROM `quickgroup` WHERE `ParentID` = ?")) {
            ps.setLong(1, quickGroupId);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete(ScreensController controller) {
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("DELETE FROM `quickgroup` WHERE `QuickGroupID` = ?")) {
            ps.setLong(1, quickGroupId);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
