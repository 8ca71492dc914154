package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * One row of the aditionalfielddetailsproduct table: the link that gives a product one detail
 * (value) of an additional field. The detail itself is loaded with the row for display.
 */
public class AditionalFieldDetailsProduct {

    private long AditionalFieldDetailsProductID;
    private long ProductID;
    private long AditionalFieldID;
    private long AditionalFieldDetailsID;
    private AditionalFieldDetails aditionalFieldDetails;

    public long getAditionalFieldDetailsProductID() {
        return AditionalFieldDetailsProductID;
    }

    public void setAditionalFieldDetailsProductID(long aditionalFieldDetailsProductID) {
        AditionalFieldDetailsProductID = aditionalFieldDetailsProductID;
    }

    public long getProductID() {
        return ProductID;
    }

    public void setProductID(long productID) {
        ProductID = productID;
    }

    public long getAditionalFieldID() {
        return AditionalFieldID;
    }

    public void setAditionalFieldID(long aditionalFieldID) {
        AditionalFieldID = aditionalFieldID;
    }

    public long getAditionalFieldDetailsID() {
        return AditionalFieldDetailsID;
    }

    public void setAditionalFieldDetailsID(long aditionalFieldDetailsID) {
        AditionalFieldDetailsID = aditionalFieldDetailsID;
    }

    public AditionalFieldDetails getAditionalFieldDetails() {
        return aditionalFieldDetails;
    }

    public void setAditionalFieldDetails(AditionalFieldDetails aditionalFieldDetails) {
        this.aditionalFieldDetails = aditionalFieldDetails;
    }

    /** Builds a link from a row that also carries the detail's Name as DetailName. */
    static AditionalFieldDetailsProduct fromRow(ResultSet rs) throws SQLException {
        // Expects the columns of SELECT. Through the LEFT JOIN, DetailName is null when the detail
        // row no longer exists; the detail object still gets the ID.
        AditionalFieldDetailsProduct a = new AditionalFieldDetailsProduct();
        a.AditionalFieldDetailsProductID = rs.getLong("AditionalFieldDetailsProductID");
        a.ProductID = rs.getLong("ProductID");
        a.AditionalFieldID = rs.getLong("AditionalFieldID");
        a.AditionalFieldDetailsID = rs.getLong("AditionalFieldDetailsID");
        a.aditionalFieldDetails = new AditionalFieldDetails(a.AditionalFieldDetailsID, rs.getString("DetailName"));
        // The detail takes its field ID from the link row, not from the detail table.
        a.aditionalFieldDetails.setAditionalFiledID(a.AditionalFieldID);
        return a;
    }

    /**
     * Ends with a space so callers can append WHERE or ORDER BY directly;
     * Product.attachAditionalFields appends only ORDER BY and reads every link.
     */
    static final String SELECT = "SELECT afdp.*, afd.Name AS DetailName FROM aditionalfielddetailsproduct afdp "
            + "LEFT JOIN aditionalfielddetails afd ON afd.AditionalFieldDetailsID = afdp.AditionalFieldDetailsID ";

    /** Every link of the product, in insert order; an SQL error gives the rows read so far. */
    public static ObservableList<AditionalFieldDetailsProduct> getListByProductID(long productID, Connection connection) {
        ObservableList<AditionalFieldDetailsProduct> list = FXCollections.observableArrayList();
        try (PreparedStatement ps = connection.prepareStatement(SELECT + "WHERE afdp.ProductID = ? ORDER BY afdp.AditionalFieldDetailsProductID")) {
            ps.setLong(1, productID);
            // The result set is closed together with the statement.
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(fromRow(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Errors are printed; the screen reloads the links afterwards. */
    public void insert(Connection connection) {
        String query = "INSERT INTO `aditionalfielddetailsproduct` (`ProductID`, `AditionalFieldID`, `AditionalFieldDetailsID`) VALUES (?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, ProductID);
            ps.setLong(2, AditionalFieldID);
            ps.setLong(3, AditionalFieldDetailsID);
            ps.executeUpdate();
            // The ID is set only when a key comes back. After an error it keeps its old value, 0
            // for a new object.
            ResultSet keys = ps.getGeneratedKeys();
            if (keys.next()) {
                AditionalFieldDetailsProductID = keys.getLong(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Points this link at another detail (and field) of the same product. */
    public void update(Connection connection) {
        // Keyed by the link ID alone. ProductID is written too, so it must still hold the product.
        String query = "UPDATE `aditionalfielddetailsproduct` SET `ProductID` = ?, `AditionalFieldID` = ?, `AditionalFieldDetailsID` = ? WHERE `AditionalFieldDetailsProductID` = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setLong(1, ProductID);
            ps.setLong(2, AditionalFieldID);
            ps.setLong(3, AditionalFieldDetailsID);
            ps.setLong(4, AditionalFieldDetailsProductID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the product's link to the detail set on this object, as when the combo box of the
     * field is cleared.
     */
    public void deleteByComboBox(Connection connection) {
        // Matches by product and detail, not by link ID, so every link of the product to that
        // detail is removed, duplicates included. The link ID need not be set.
        String query = "DELETE FROM `aditionalfielddetailsproduct` WHERE `ProductID` = ? AND `AditionalFieldDetailsID` = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setLong(1, ProductID);
            ps.setLong(2, AditionalFieldDetailsID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
