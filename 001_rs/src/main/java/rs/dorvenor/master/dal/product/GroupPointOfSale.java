package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One row of the grouppointofsale table: where a till button group sits on one point of sale.
 * Sort is its position; ParentGroupID is 0 for a top-level group, otherwise the group it is a
 * subgroup of. Positions are counted per point of sale and, for subgroups, per parent.
 */
public class GroupPointOfSale {

    private long GroupPointOfSaleID;
    private int GroupID;
    private int PointOfSaleID;
    private int Sort;
    private int ParentGroupID;

    public long getGroupPointOfSaleID() {
        return GroupPointOfSaleID;
    }

    public int getGroupID() {
        return GroupID;
    }

    public int getPointOfSaleID() {
        return PointOfSaleID;
    }

    public int getSort() {
        return Sort;
    }

    public void setSort(int sort) {
        Sort = sort;
    }

    public int getParentGroupID() {
        return ParentGroupID;
    }

    /**
     * The where text goes into the SQL as is. params bind to its placeholders in the order given,
     * so both must list them alike.
     */
    private static ObservableList<GroupPointOfSale> list(String where, Connection connection, int... params) {
        ObservableList<GroupPointOfSale> list = FXCollections.observableArrayList();
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM grouppointofsale WHERE " + where + " ORDER BY Sort")) {
            for (int i = 0; i < params.length; i++) {
                ps.setInt(i + 1, params[i]);
            }
            // Closed with the statement. An error returns the rows read so far.
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                GroupPointOfSale g = new GroupPointOfSale();
                g.GroupPointOfSaleID = rs.getLong("GroupPointOfSaleID");
                g.GroupID = rs.getInt("GroupID");
                g.PointOfSaleID = rs.getInt("PointOfSaleID");
                g.Sort = rs.getInt("Sort");
                g.ParentGroupID = rs.getInt("ParentGroupID");
                list.add(g);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static int max(String where, Connection connection, int... params) {
        // MAX over no rows is NULL; COALESCE turns that into 0.
        try (PreparedStatement ps = connection.prepareStatement("SELECT COALESCE(MAX(Sort), 0) FROM grouppointofsale WHERE " + where)) {
            for (int i = 0; i < params.length; i++) {
                ps.setInt(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            e.printStackTrace();
            // An error also gives 0, the same as no groups.
            return 0;
        }
    }

    /** Top-level groups of the point of sale. */
    public static ObservableList<GroupPointOfSale> getListSortForPOS(int pointOfSaleID, Connection connection) {
        return list("PointOfSaleID = ? AND ParentGroupID = 0", connection, pointOfSaleID);
    }

    /** Subgroups of one parent on the point of sale. */
    public static ObservableList<GroupPointOfSale> getListSortForPOSParent(int pointOfSaleID, int parentGroupID, Connection connection) {
        return list("PointOfSaleID = ? AND ParentGroupID = ?", connection, pointOfSaleID, parentGroupID);
    }

    /** Highest position of the top-level groups, 0 when there are none. */
    public static int getMaxPositionGrupe(int pointOfSaleID, Connection connection) {
        return max("PointOfSaleID = ? AND ParentGroupID = 0", connection, pointOfSaleID);
    }

    /** Highest position among the parent's subgroups, 0 when there are none. */
    public static int getMaxPositionPodgrupe(int parentGroupID, int pointOfSaleID, Connection connection) {
        // The arguments arrive as parent, then point of sale, but bind as point of sale, then
        // parent, matching the where text.
        return max("PointOfSaleID = ? AND ParentGroupID = ?", connection, pointOfSaleID, parentGroupID);
    }

    /**
     * No generated key is read, and the position is stored as given; nothing checks whether
     * another group already holds it.
     */
    public static void insert(int groupID, int pointOfSaleID, int sort, int parentGroupID, Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO `grouppointofsale` (`GroupID`, `PointOfSaleID`, `Sort`, `ParentGroupID`) VALUES (?, ?, ?, ?)")) {
            ps.setInt(1, groupID);
            ps.setInt(2, pointOfSaleID);
            ps.setInt(3, sort);
            ps.setInt(4, parentGroupID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
