/*
 * Maps rows of the aditionalfield table to bean objects and writes them back over JDBC. Instance
 * methods write this object's fields to the table. Static finders read rows into new instances.
 * Each finder copies only four columns: AditionalFieldID, Name, Front and Backoffice. The detail
 * list, detail fields, selection flag and check box are filled only through setters by calling
 * code. Every method uses a caller-supplied Connection and leaves it open. Set the ID before
 * calling delete, update or insertServer, since they use the field as it stands.
 */
package rs.dorvenor.master.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

public class AditionalField {

    private long AditionalFieldID;
    private String Name;
    private boolean Front;
    private boolean Backoffice;
    private boolean selected;
    /**
     * Not filled by any method here; holds whatever list reference the caller passes to the
     * setter.
     */
    private ObservableList<AditionalFieldDetails> listAditionalFieldDetails;
    private AditionalFieldDetails aditionalFieldDetails;
    private String aditionalFieldDetail;
    /**
     * UI check box carried with the row; the setters here do not link it to the selected flag, so
     * callers must keep the two in step themselves.
     */
    private CheckBox selectBox;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public void setListAditionalFieldDetails(ObservableList<AditionalFieldDetails> listAditionalFieldDetails) {
        this.listAditionalFieldDetails = listAditionalFieldDetails;

    }

    public ObservableList<AditionalFieldDetails> getListAditionalFieldDetails() {
        return listAditionalFieldDetails;
    }

    public long getAditionalFieldID() {
        return AditionalFieldID;
    }

    public void setAditionalFieldID(long aditionalFieldID) {
        AditionalFieldID = aditionalFieldID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public boolean isFront() {
        return Front;
    }

    public void setFront(boolean front) {
        Front = front;
    }

    public boolean isBackoffice() {
        return Backoffice;
    }

    public void setBackoffice(boolean backoffice) {
        Backoffice = backoffice;
    }

    public AditionalFieldDetails getAditionalFieldDetails() {
        return aditionalFieldDetails;
    }

    public void setAditionalFieldDetails(AditionalFieldDetails aditionalFieldDetails) {
        this.aditionalFieldDetails = aditionalFieldDetails;

    }

    public String getAditionalFieldDetail() {
        return aditionalFieldDetail;
    }

    public void setAditionalFieldDetail(String aditionalFieldDetail) {
        this.aditionalFieldDetail = aditionalFieldDetail;
    }

    public CheckBox getSelectBox() {
        return selectBox;
    }

    public void setSelectBox(CheckBox selectBox) {
        this.selectBox = selectBox;
    }

    /**
     * Leaves ID 0, Name null and both flags false; the finders use this and then assign the fields
     * directly.
     */
    public AditionalField() {

    }

    /**
     * Sets only ID and name, so Front and Backoffice start false.
     */
    public AditionalField(long aditionalFieldID, String name) {
        AditionalFieldID = aditionalFieldID;
        Name = name;
    }

    /**
     * Removes the row whose ID equals this object's ID. No match simply affects nothing, and any
     * SQLException goes to the caller.
     */
    public void delete(Connection connection) throws SQLException {

        String query = "DELETE FROM `aditionalfield` WHERE  `AditionalFieldID`=?;";
        PreparedStatement ps = connection.prepareStatement(query);
        ps.setLong(1, AditionalFieldID);
        ps.executeUpdate();
        ps.close();
    }


    /**
     * The ID column is left out so the database assigns it, but the generated key is not read
     * back, so this object's ID is unchanged afterwards. An SQLException is printed and swallowed,
     * so the caller gets no signal of failure.
     */
    public void insert(Connection connection) {
        String query = "INSERT INTO `aditionalfield` (`Name`, `Front`, `Backoffice`) VALUES (?, ?, ?);";
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, Name);
            ps.setBoolean(2, Front);
            ps.setBoolean(3, Backoffice);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike insert, this writes the object's own ID into the row and lets any SQLException (for
     * example, one raised by a duplicate ID) reach the caller.
     */
    public void insertServer(Connection connection) throws SQLException {
        String query = "INSERT INTO `aditionalfield` (`AditionalFieldID`, `Name`, `Front`, `Backoffice`) VALUES (?, ?, ?, ?);";
        PreparedStatement ps = connection.prepareStatement(query);
        ps.setLong(1, AditionalFieldID);
        ps.setString(2, Name);
        ps.setBoolean(3, Front);
        ps.setBoolean(4, Backoffice);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Overwrites Name, Front and Backoffice of the row matching this ID. If no row matches,
     * nothing changes; errors are only printed.
     */
    public void update(Connection connection) {
        String query = "UPDATE `aditionalfield` SET `Name`=?, `Front`=?, `Backoffice`=? WHERE  `AditionalFieldID`=?;";
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, Name);
            ps.setBoolean(2, Front);
            ps.setBoolean(3, Backoffice);
            ps.setLong(4, AditionalFieldID);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every row in whatever order the database yields, since there is no ORDER BY. On an
     * SQLException it returns the rows read before the failure, which may be none.
     */
    public static ObservableList<AditionalField> getList(Connection connection) {
        ObservableList<AditionalField> list = FXCollections.observableArrayList();
        String query = "select * from aditionalfield";
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                AditionalField aditionalField = new AditionalField();
                aditionalField.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalField.Front = rs1.getBoolean("Front");
                aditionalField.Backoffice = rs1.getBoolean("Backoffice");
                aditionalField.Name = rs1.getString("Name");
                list.add(aditionalField);
            }
            ps.close();
            rs1.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        return list;
    }

    /**
     * Takes IDs as one comma-separated string and binds one placeholder per piece. Example: "3,
     * 7,9" splits to "3", " 7", "9" and builds IN (?,?,?) with "3", "7" and "9" bound after
     * trimming. "3," yields just "3", because split drops trailing empty pieces. A null argument
     * throws NullPointerException at equals.
     */
    public static ObservableList<AditionalField> getListWithFilter(String aditionalFieldIDs, Connection connection) {
        ObservableList<AditionalField> list = FXCollections.observableArrayList();
        String query = "select * from aditionalfield af ";
        // An empty string adds no WHERE clause, so the call returns all rows, just as getList
        // does.
        String[] ids = aditionalFieldIDs.equals("") ? new String[0] : aditionalFieldIDs.split(",");
        if (!aditionalFieldIDs.equals("")) {
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                placeholders.append(i > 0 ? ",?" : "?");
            }
            // The trailing space in the base query separates the alias from this WHERE.
            query += "where af.AditionalFieldID IN (" + placeholders + ")";
        }
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            for (int i = 0; i < ids.length; i++) {
                // Bound with setString, so conversion to the ID column's type is left to the
                // driver or database.
                ps.setString(i + 1, ids[i].trim());
            }
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                AditionalField aditionalField = new AditionalField();
                aditionalField.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalField.Front = rs1.getBoolean("Front");
                aditionalField.Backoffice = rs1.getBoolean("Backoffice");
                aditionalField.Name = rs1.getString("Name");
                list.add(aditionalField);
            }
            ps.close();
            rs1.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        return list;
    }

    /**
     * true selects rows with Front=1, false selects rows with Backoffice=1. A row flagged both
     * ways appears in either result. Returns a plain ArrayList rather than an ObservableList.
     */
    public static ArrayList<AditionalField> getFrontBack(boolean front, Connection connection) {
        ArrayList<AditionalField> list = new ArrayList<AditionalField>();
        String query = "select * from aditionalfield where " + (front ? "Front=1" : "Backoffice=1");
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                AditionalField aditionalField = new AditionalField();
                aditionalField.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalField.Front = rs1.getBoolean("Front");
                aditionalField.Backoffice = rs1.getBoolean("Backoffice");
                aditionalField.Name = rs1.getString("Name");
                list.add(aditionalField);
            }
            ps.close();
            rs1.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        return list;
    }

    /**
     * Produces one entry per matching link row in aditionalfielddetailsproduct. A field linked to
     * the product through several rows therefore appears several times.
     */
    public static ObservableList<AditionalField> getListByProduct(long productID, Connection connection) {
        ObservableList<AditionalField> list = FXCollections.observableArrayList();
        String query = "select af.* from aditionalfield af join aditionalfielddetailsproduct afdp on afdp.AditionalFieldID = af.AditionalFieldID where afdp.ProductID = ?";
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setLong(1, productID);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                AditionalField aditionalField = new AditionalField();
                aditionalField.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalField.Front = rs1.getBoolean("Front");
                aditionalField.Backoffice = rs1.getBoolean("Backoffice");
                aditionalField.Name = rs1.getString("Name");
                list.add(aditionalField);
            }
            ps.close();
            rs1.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        return list;
    }


    /**
     * The loop keeps the last matching row when names repeat. It returns null both when nothing
     * matches and on an SQLException, so null does not tell the two cases apart.
     */
    public static AditionalField getByName(String name, Connection connection) {
        String query = "SELECT * FROM aditionalfield af WHERE af.Name = ?";
        AditionalField aditionalField = null;
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ps.setString(1, name);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                aditionalField = new AditionalField();
                aditionalField.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalField.Front = rs1.getBoolean("Front");
                aditionalField.Backoffice = rs1.getBoolean("Backoffice");
                aditionalField.Name = rs1.getString("Name");
            }
            ps.close();
            rs1.close();

            return aditionalField;
        } catch (SQLException e2) {

            return null;
        }
    }


    public static AditionalField getById(long id, Connection connection) {
        // The ID is written into the SQL text rather than bound as a parameter. The result rules
        // are the same as getByName: last row, or null.
        String query = "SELECT * FROM aditionalfield af WHERE af.AditionalFieldID = " + id + "";
        AditionalField aditionalField = null;
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                aditionalField = new AditionalField();
                aditionalField.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalField.Front = rs1.getBoolean("Front");
                aditionalField.Backoffice = rs1.getBoolean("Backoffice");
                aditionalField.Name = rs1.getString("Name");
            }
            ps.close();
            rs1.close();

            return aditionalField;
        } catch (SQLException e2) {

            return null;
        }
    }


    /**
     * Joins the product's link rows to their detail rows for one field and maps the selected afd.*
     * columns by the same names the other finders use. Several matches keep the last row; no match
     * or an SQLException gives null.
     */
    public static AditionalField getByProductID(long productID, long aditionalfieldid, Connection connection) {

        String query = "select afd.* from aditionalfielddetailsproduct afdp " +
                " join aditionalfielddetails afd on afd.AditionalFieldDetailsID = afdp.AditionalFieldDetailsID " +
                " where afdp.ProductID = " + productID + " and afd.AditionalFieldID = " + aditionalfieldid;
        AditionalField aditionalField = null;
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            ResultSet rs1 = ps.executeQuery();
            while (rs1.next()) {
                aditionalField = new AditionalField();
                aditionalField.AditionalFieldID = rs1.getLong("AditionalFieldID");
                aditionalField.Front = rs1.getBoolean("Front");
                aditionalField.Backoffice = rs1.getBoolean("Backoffice");
                aditionalField.Name = rs1.getString("Name");
            }
            ps.close();
            rs1.close();
            return aditionalField;
        } catch (SQLException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // JavaFX list and combo controls call toString for their labels, so the Name is what they
        // display; a null Name shows nothing.
        return this.Name;
    }

    @Override
    public boolean equals(Object obj) {

        // Equality depends only on the ID. Two instances with the same ID but different names or
        // flags compare equal.
        return obj instanceof AditionalField ? this.AditionalFieldID == ((AditionalField) obj).AditionalFieldID : false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
