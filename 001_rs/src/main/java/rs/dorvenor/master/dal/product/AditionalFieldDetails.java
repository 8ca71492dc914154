/*
 * Maps rows of the aditionalfielddetails table, each an option value tied to a parent additional
 * field through AditionalFieldID. Static finders read those rows directly, or through the
 * aditionalfielddetailsproduct link table when filtering by product. Two of the finders also
 * attach a JavaFX CheckBox for list display. Instance methods insert, update and delete by
 * AditionalFieldDetailsID. insert stores the generated key back into the object, so a later update
 * or delete on that same object targets the new row. Error handling varies by method: some throw
 * SQLException, some print it, some return null.
 */
package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

public class AditionalFieldDetails {
    private long AditionalFieldDetailsID;
    /**
     * ID of the parent additional field. It is exposed through the getAditionalFiledID and
     * setAditionalFiledID accessors.
     */
    private long AditionalFieldID;
    private String Name;
    private boolean selected;
    /**
     * Created only by getListByAditionalFieldID (enabled) and getByID (disabled); other finders
     * leave it null.
     */
    private CheckBox ddCheckBox;

    public long getAditionalFieldDetailsID() {
        return AditionalFieldDetailsID;
    }

    public void setAditionalFieldDetailsID(long aditionalFieldDetailsID) {
        AditionalFieldDetailsID = aditionalFieldDetailsID;
    }

    public long getAditionalFiledID() {
        return AditionalFieldID;
    }

    /**
     * Changing this and then calling update moves the detail to another parent field.
     */
    public void setAditionalFiledID(long aditionalFiledID) {
        AditionalFieldID = aditionalFiledID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public AditionalFieldDetails() {
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public CheckBox getDdCheckBox() {
        return ddCheckBox;
    }

    public void setDdCheckBox(CheckBox ddCheckBox) {
        this.ddCheckBox = ddCheckBox;
    }

    /**
     * Sets only the detail ID and name; the parent field ID stays 0 until set.
     */
    public AditionalFieldDetails(long afdID, String name) {
        AditionalFieldDetailsID = afdID;
        Name = name;
    }

    /**
     * Returns every detail of every field. On an SQLException it returns the rows read so far,
     * possibly none.
     */
    public static ObservableList<AditionalFieldDetails> getList(Connection connection) {
        ObservableList<AditionalFieldDetails> list = FXCollections.observableArrayList();
        String query = "select * from aditionalfielddetails";
        try {

            PreparedStatement ps = connection.prepareStatement(query);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                AditionalFieldDetails aditionalFieldDetaile = new AditionalFieldDetails();
                aditionalFieldDetaile.AditionalFieldDetailsID = rs1.getLong("AditionalFieldDetailsID");
                aditionalFieldDetaile.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalFieldDetaile.Name = rs1.getString("Name");
                list.add(aditionalFieldDetaile);
            }
            ps.close();
            rs1.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        return list;
    }

    /**
     * Returns one entry per link row of the product, across all fields. Unlike getList, an
     * SQLException yields null rather than a list, so callers must check for null.
     */
    public static ObservableList<AditionalFieldDetails> getListByProductID(long productID, Connection connection) {

        String query = "select afd.* from aditionalfielddetailsproduct afdp " +
                " join aditionalfielddetails afd on afd.AditionalFieldDetailsID = afdp.AditionalFieldDetailsID " +
                " where afdp.ProductID = " + productID;
        ObservableList<AditionalFieldDetails> list = FXCollections.observableArrayList();
        AditionalFieldDetails aditionalFieldDetaile = null;
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                aditionalFieldDetaile = new AditionalFieldDetails();
                aditionalFieldDetaile.AditionalFieldDetailsID = rs1.getLong("AditionalFieldDetailsID");
                aditionalFieldDetaile.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalFieldDetaile.Name = rs1.getString("Name");
                list.add(aditionalFieldDetaile);
            }
            ps.close();
            rs1.close();
            return list;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * The join keeps only details whose parent row exists in aditionalfield. Each detail gets a
     * fresh enabled check box, so its state starts unchecked and does not come from the selected
     * flag.
     */
    public static ObservableList<AditionalFieldDetails> getListByAditionalFieldID(long aditionalFieldID, Connection connection) {
        ObservableList<AditionalFieldDetails> list = FXCollections.observableArrayList();
        String query = "select afd.* from aditionalfielddetails afd join aditionalfield af on af.AditionalFieldID = afd.AditionalFieldID where af.AditionalFieldID = ?" +
                " order by af.AditionalFieldID";
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setLong(1, aditionalFieldID);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                AditionalFieldDetails aditionalFieldDetaile = new AditionalFieldDetails();
                aditionalFieldDetaile.AditionalFieldDetailsID = rs1.getLong("AditionalFieldDetailsID");
                aditionalFieldDetaile.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalFieldDetaile.Name = rs1.getString("Name");
                aditionalFieldDetaile.ddCheckBox = new CheckBox();
                aditionalFieldDetaile.ddCheckBox.setDisable(false);
                // JavaFX dims disabled controls by default; full opacity keeps the box looking
                // normal, which matters when getByID disables it.
                aditionalFieldDetaile.ddCheckBox.setStyle("-fx-opacity: 1");
                list.add(aditionalFieldDetaile);
            }
            ps.close();
            rs1.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        return list;
    }

    /**
     * Reads at most the first row. It returns null when the ID is absent and also when an
     * SQLException is printed.
     */
    public static AditionalFieldDetails getByID(long aditionalFieldDetailID, Connection connection) {
        String query = "select afd.* from aditionalfielddetails afd where afd.AditionalFieldDetailsID = ?";
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setLong(1, aditionalFieldDetailID);
            ResultSet rs1 = ps.executeQuery();
            if (rs1.next()) {
                AditionalFieldDetails aditionalFieldDetaile = new AditionalFieldDetails();
                aditionalFieldDetaile.AditionalFieldDetailsID = rs1.getLong("AditionalFieldDetailsID");
                aditionalFieldDetaile.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalFieldDetaile.Name = rs1.getString("Name");
                aditionalFieldDetaile.ddCheckBox = new CheckBox();
                // Disabled, so the box shows state but the user cannot toggle it.
                aditionalFieldDetaile.ddCheckBox.setDisable(true);
                aditionalFieldDetaile.ddCheckBox.setStyle("-fx-opacity: 1");


                return aditionalFieldDetaile;
            }
            ps.close();
            rs1.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        return null;

    }


    /**
     * Matches on name alone, across all fields. If two fields share a value such as "Red", the
     * first row the database returns wins. No match gives null; errors are thrown to the caller.
     */
    public static AditionalFieldDetails getByName(String name, Connection connection) throws SQLException {
        String query = "select afd.* from aditionalfielddetails afd where afd.Name = ?";
        PreparedStatement ps = connection.prepareStatement(query);
        ps.setString(1, name);
        ResultSet rs1 = ps.executeQuery();
        if (rs1.next()) {
            AditionalFieldDetails aditionalFieldDetaile = new AditionalFieldDetails();
            aditionalFieldDetaile.AditionalFieldDetailsID = rs1.getLong("AditionalFieldDetailsID");
            aditionalFieldDetaile.AditionalFieldID = rs1.getLong("AditionalFieldID");
            aditionalFieldDetaile.Name = rs1.getString("Name");
            return aditionalFieldDetaile;
        }
        ps.close();
        rs1.close();
        return null;

    }

    /**
     * Same as getByName, but limited to one parent field, so a shared name resolves to that
     * field's detail. A null aditionalField throws NullPointerException before the query runs.
     */
    public static AditionalFieldDetails getByNameAndAfId(String name, AditionalField aditionalField, Connection connection) throws SQLException {
        String query = "select afd.* from aditionalfielddetails afd where afd.Name = ? " +
                "AND afd.AditionalFieldID = ?";
        PreparedStatement ps = connection.prepareStatement(query);
        ps.setString(1, name);
        ps.setLong(2, aditionalField.getAditionalFieldID());
        ResultSet rs1 = ps.executeQuery();
        if (rs1.next()) {
            AditionalFieldDetails aditionalFieldDetaile = new AditionalFieldDetails();
            aditionalFieldDetaile.AditionalFieldDetailsID = rs1.getLong("AditionalFieldDetailsID");
            aditionalFieldDetaile.AditionalFieldID = rs1.getLong("AditionalFieldID");
            aditionalFieldDetaile.Name = rs1.getString("Name");
            return aditionalFieldDetaile;
        }
        ps.close();
        rs1.close();
        return null;
    }

    public static AditionalFieldDetails getByProductID(long productID, Connection connection) {

        // Looks across all fields of the product; several matches keep the last row, and an
        // SQLException gives null.
        String query = "select afd.* from aditionalfielddetailsproduct afdp " +
                " join aditionalfielddetails afd on afd.AditionalFieldDetailsID = afdp.AditionalFieldDetailsID " +
                " where afdp.ProductID = " + productID;
        AditionalFieldDetails aditionalFieldDetaile = null;
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            // Prints the statement's toString on every call; what that text contains depends on
            // the driver.
            System.out.println(ps);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                aditionalFieldDetaile = new AditionalFieldDetails();
                aditionalFieldDetaile.AditionalFieldDetailsID = rs1.getLong("AditionalFieldDetailsID");
                aditionalFieldDetaile.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalFieldDetaile.Name = rs1.getString("Name");
            }
            ps.close();
            rs1.close();
            return aditionalFieldDetaile;
        } catch (SQLException e) {
            return null;
        }
    }


    /**
     * Narrows the product's link rows to one field's details. If several rows match, the last one
     * is kept; no match or an SQLException gives null.
     */
    public static AditionalFieldDetails getByProductID(long productID, long aditionalfieldid, Connection connection) {

        String query = "select afd.* from aditionalfielddetailsproduct afdp " +
                " join aditionalfielddetails afd on afd.AditionalFieldDetailsID = afdp.AditionalFieldDetailsID " +
                " where afdp.ProductID = " + productID + " and afd.AditionalFieldID = " + aditionalfieldid;
        AditionalFieldDetails aditionalFieldDetaile = null;
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                aditionalFieldDetaile = new AditionalFieldDetails();
                aditionalFieldDetaile.AditionalFieldDetailsID = rs1.getLong("AditionalFieldDetailsID");
                aditionalFieldDetaile.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalFieldDetaile.Name = rs1.getString("Name");
            }
            ps.close();
            rs1.close();
            return aditionalFieldDetaile;
        } catch (SQLException e) {
            return null;
        }
    }


    /**
     * Writes the parent ID and name and lets the database create the key. It then reads that key
     * back into AditionalFieldDetailsID. If the driver returns no key, next() is false and getLong
     * throws SQLException to the caller.
     */
    public void insert(Connection connection) throws SQLException {

        String query = "INSERT INTO `aditionalfielddetails` (`AditionalFieldID`,`Name`) VALUES (?, ?);";
        PreparedStatement ps = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
        ps.setLong(1, AditionalFieldID);
        ps.setString(2, Name);
        ps.executeUpdate();
        ResultSet rs1 = ps.getGeneratedKeys();
        rs1.next();
        this.setAditionalFieldDetailsID(rs1.getLong(1));
        ps.close();
        rs1.close();
    }

    /**
     * Writes the object's own detail ID instead of a generated one. Errors are printed, not
     * thrown.
     */
    public void insertServer(Connection connection) {
        String query = "INSERT INTO `aditionalfielddetails` (`AditionalFieldDetailsID`,`AditionalFieldID`,`Name`) VALUES (?, ?, ?);";
        try {
            PreparedStatement ps = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            ps.setLong(1, AditionalFieldDetailsID);
            ps.setLong(2, AditionalFieldID);
            ps.setString(3, Name);
            ps.executeUpdate();
        } catch (SQLException e) {

            e.printStackTrace();
        }

    }

    /**
     * Deletes only the detail row by its ID; this method issues no statement against
     * aditionalfielddetailsproduct.
     */
    public void delete(Connection connection) throws SQLException {

        String query = "DELETE FROM `aditionalfielddetails` WHERE  `AditionalFieldDetailsID`=?;";
        PreparedStatement ps = connection.prepareStatement(query);
        ps.setLong(1, AditionalFieldDetailsID);
        ps.executeUpdate();
        ps.close();

    }

    @Override
    public String toString() {
        return this.Name;
    }

    @Override
    public boolean equals(Object obj) {

        // Compares only the detail ID; the name and parent field are ignored.
        return obj instanceof AditionalFieldDetails ? this.AditionalFieldDetailsID == ((AditionalFieldDetails) obj).AditionalFieldDetailsID : false;
    }

    public void update(Connection connection) {
        // Overwrites both the parent field ID and the name of the row with this detail ID. No
        // match changes nothing; errors are only printed.
        String query = "UPDATE aditionalfielddetails SET `AditionalFieldID` = ?, `Name` = ? WHERE  `AditionalFieldDetailsID` = ?";
        try {
            PreparedStatement pStatement = connection.prepareStatement(query);
            pStatement.setLong(1, this.AditionalFieldID);
            pStatement.setString(2, this.Name);
            pStatement.setLong(3, this.AditionalFieldDetailsID);
            pStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
