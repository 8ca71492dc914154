/*
 * Maps rows of the cashbuyers table to mutable beans and back. Static finders look up one buyer by
 * id or by PIB, or list buyers, optionally filtered by a substring of name or PIB. Instance
 * methods insert, update or delete a row. The finders that take a ScreensController use the
 * connection from its settings, and the others take a Connection directly. Readers that fail
 * return null or a partial list, while insert and update let SQLException reach the caller.
 */
package rs.dorvenor.master.dal.person;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class CashBuyer {
    private Long cashBuyerID;
    private String name;
    private String PIB;
    private String MB;
    private String address;
    private String city;
    private String ZIP;
    /**
     * Read with getDate, which returns a java.sql.Date, so a value loaded by the finders carries a
     * date without the time of day.
     */
    private Date sysDTCreated;
    /**
     * Boxed, but every finder fills it with getLong, which gives 0 rather than null for a SQL NULL
     * column. insert and update unbox it, so it must be non-null before either is called.
     */
    private Long sysUserAddID;

    public CashBuyer() {}

    public Long getCashBuyerID() {
        return cashBuyerID;
    }

    public void setCashBuyerID(Long cashBuyerID) {
        this.cashBuyerID = cashBuyerID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPIB() {
        return PIB;
    }

    public void setPIB(String PIB) {
        this.PIB = PIB;
    }

    public String getMB() {
        return MB;
    }

    public void setMB(String MB) {
        this.MB = MB;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZIP() {
        return ZIP;
    }

    public void setZIP(String ZIP) {
        this.ZIP = ZIP;
    }

    public Date getSysDTCreated() {
        return sysDTCreated;
    }

    public void setSysDTCreated(Date sysDTCreated) {
        this.sysDTCreated = sysDTCreated;
    }

    public Long getSysUserAddID() {
        return sysUserAddID;
    }

    public void setSysUserAddID(Long sysUserAddID) {
        this.sysUserAddID = sysUserAddID;
    }

    /**
     * Returns the name, so controls that list buyers by toString show it.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Reads the row whose cashBuyerID equals id and copies every column into a new bean. The
     * cursor is advanced once without checking for a row. Any SQLException, from preparing,
     * executing or reading, is swallowed and null is returned instead, and try-with-resources
     * closes the statement on both paths.
     */
    public static CashBuyer getById(long id,ScreensController controller){
        String query = "SELECT * FROM cashbuyers cb WHERE cb.cashBuyerID = ?";
        CashBuyer cashBuyer = new CashBuyer();
        try (PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query)) {
            pStatement.setLong(1,id);
            ResultSet resultSet = pStatement.executeQuery();
            resultSet.next();
            cashBuyer.setCashBuyerID(resultSet.getLong("cashBuyerID"));
            cashBuyer.name = resultSet.getString("name");
            cashBuyer.PIB = resultSet.getString("PIB");
            cashBuyer.MB = resultSet.getString("MB");
            cashBuyer.address = resultSet.getString("address");
            cashBuyer.city = resultSet.getString("city");
            cashBuyer.ZIP = resultSet.getString("ZIP");
            cashBuyer.sysDTCreated = resultSet.getDate("sysDTCreated");
            cashBuyer.sysUserAddID = resultSet.getLong("sysUserAddID");
            return cashBuyer;
        }catch (SQLException e){
            return  null;
        }
    }

    /**
     * Uses the same mapping as getById but matches on PIB. The argument is trimmed first, so " 123
     * " looks up "123". A null pib throws NullPointerException, which the SQLException handler
     * does not catch. If several rows share the PIB, only the first row the database returns is
     * used.
     */
    public static CashBuyer getByPib(String pib,ScreensController controller){
        String query = "SELECT * FROM cashbuyers cb WHERE cb.PIB = ?";
        CashBuyer cashBuyer = new CashBuyer();
        try (PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query)) {
            pStatement.setString(1,pib.trim());
            ResultSet resultSet = pStatement.executeQuery();
            resultSet.next();
            cashBuyer.setCashBuyerID(resultSet.getLong("cashBuyerID"));
            cashBuyer.name = resultSet.getString("name");
            cashBuyer.PIB = resultSet.getString("PIB");
            cashBuyer.MB = resultSet.getString("MB");
            cashBuyer.address = resultSet.getString("address");
            cashBuyer.city = resultSet.getString("city");
            cashBuyer.ZIP = resultSet.getString("ZIP");
            cashBuyer.sysDTCreated = resultSet.getDate("sysDTCreated");
            cashBuyer.sysUserAddID = resultSet.getLong("sysUserAddID");
            return cashBuyer;
        }catch (SQLException e){
            return null;
        }
    }

    /**
     * Matches buyers whose name or PIB contains filter anywhere. For example, filter "12" becomes
     * the pattern "%12%", which matches the name "Shop 12" as well as the PIB "101234". Any % or _
     * inside filter also acts as a wildcard, and a null filter becomes the text "%null%". Errors
     * are printed and the rows read so far are returned.
     */
    public static ObservableList<CashBuyer> getCashBuyerList(String filter, Connection connection){
        ObservableList<CashBuyer> list = FXCollections.observableArrayList();
        String query = "SELECT * FROM cashbuyers cb WHERE ((cb.name LIKE ?) OR (cb.PIB LIKE ?))";

        try {
            PreparedStatement preparedStatement = connection.prepareStatement(query);
            preparedStatement.setString(1, "%"+filter+"%");
            preparedStatement.setString(2, "%"+filter+"%");
            ResultSet resultSet = preparedStatement.executeQuery();

            while (resultSet.next()){
                CashBuyer cashBuyer = new CashBuyer();
                cashBuyer.cashBuyerID = resultSet.getLong("cashBuyerID");
                cashBuyer.name = resultSet.getString("name");
                cashBuyer.PIB = resultSet.getString("PIB");
                cashBuyer.MB = resultSet.getString("MB");
                cashBuyer.address = resultSet.getString("address");
                cashBuyer.city = resultSet.getString("city");
                cashBuyer.ZIP = resultSet.getString("ZIP");
                cashBuyer.sysDTCreated = resultSet.getDate("sysDTCreated");
                cashBuyer.sysUserAddID = resultSet.getLong("sysUserAddID");

                list.add(cashBuyer);
            }
            preparedStatement.close();
            resultSet.close();
        }catch (SQLException ex){
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * The unfiltered variant returns every row of the table, mapped the same way as the filtered
     * list.
     */
    public static ObservableList<CashBuyer> getCashBuyerList(Connection connection) {
        ObservableList<CashBuyer> list = FXCollections.observableArrayList();
        String query = "SELECT * FROM cashbuyers";

        try {
            PreparedStatement preparedStatement = connection.prepareStatement(query);

            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()){
                CashBuyer cashBuyer = new CashBuyer();
                cashBuyer.cashBuyerID = resultSet.getLong("cashBuyerID");
                cashBuyer.name = resultSet.getString("name");
                cashBuyer.PIB = resultSet.getString("PIB");
                cashBuyer.MB = resultSet.getString("MB");
                cashBuyer.address = resultSet.getString("address");
                cashBuyer.city = resultSet.getString("city");
                cashBuyer.ZIP = resultSet.getString("ZIP");
                cashBuyer.sysDTCreated = resultSet.getDate("sysDTCreated");
                cashBuyer.sysUserAddID = resultSet.getLong("sysUserAddID");

                list.add(cashBuyer);
            }
            preparedStatement.close();
            resultSet.close();

        }catch (SQLException ex){
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Inserts this buyer, leaving cashBuyerID and sysDTCreated out of the column list. It then
     * reads the generated key, stores it in cashBuyerID and returns it. sysUserAddID must be
     * non-null, because setLong unboxes it.
     */
    public long insert(Connection connection) throws SQLException{
        String query = "INSERT INTO cashbuyers (name, PIB, MB, address, city, ZIP, sysUserAddID) VALUES (?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement preparedStatement = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
        preparedStatement.setString(1, name);
        preparedStatement.setString(2, PIB);
        preparedStatement.setString(3, MB);
        preparedStatement.setString(4, address);
        preparedStatement.setString(5, city);
        preparedStatement.setString(6, ZIP);
        preparedStatement.setLong(7, sysUserAddID);
        preparedStatement.executeUpdate();
        ResultSet resultSet = preparedStatement.getGeneratedKeys();
        // The key result set has one row for the single inserted row, and column 1 holds the new
        // id.
        resultSet.next();
        cashBuyerID = resultSet.getLong(1);
        preparedStatement.close();
        resultSet.close();

        return cashBuyerID;
    }

    /**
     * Writes every field back to the row matched by cashBuyerID and sets sysDTCreated to the
     * current local date and time. Both cashBuyerID and sysUserAddID must be non-null because they
     * are unboxed, and an SQLException propagates to the caller.
     */
    public void update(Connection connection) throws SQLException{
        String query = "UPDATE cashbuyers SET name = ?, PIB = ?, MB = ?, address = ?, city = ?, ZIP=?, sysDTCreated = ?, sysUserAddID = ? WHERE cashBuyerID = ?";
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        preparedStatement.setString(1, name);
        preparedStatement.setString(2, PIB);
        preparedStatement.setString(3, MB);
        preparedStatement.setString(4, address);
        preparedStatement.setString(5, city);
        preparedStatement.setString(6, ZIP);
        preparedStatement.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
        preparedStatement.setLong(8, sysUserAddID);
        preparedStatement.setLong(9, cashBuyerID);


        preparedStatement.executeUpdate();
        preparedStatement.close();
    }

    /**
     * Deletes the row whose id is passed in, which need not be this object's cashBuyerID. The
     * fields of this object are left untouched, and failures are only printed.
     */
    public void delete(long cashBuyerId,Connection connection){
        try{
            PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM cashbuyers WHERE cashBuyerID = ?");
            preparedStatement.setLong(1,cashBuyerId);
            preparedStatement.executeUpdate();
            preparedStatement.close();
        }catch (SQLException ex){
            ex.printStackTrace();
        }
    }

}
