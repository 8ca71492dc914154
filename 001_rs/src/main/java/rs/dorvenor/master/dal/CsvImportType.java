/*
 * Maps rows of the csvimporttype table to small beans holding an id, a name and an active flag.
 * Static helpers read the active types into an observable list for JavaFX, look up one type by
 * name, and insert a new name and return its generated key. Each helper gets its connection, and
 * for insert the database name, from the controller's settings. When SQL fails, the readers return
 * what they have (a list that may be empty or partly filled, or null), and insert returns 0.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class CsvImportType
{
  private long   csvimportTypeId;
  private String name;
  private boolean active;
  
  /**
   * Pairs with setCsvImportTypeId despite the different wording; both read or write
   * csvimportTypeId.
   */
  public long getImportCsvTypeId()
  {
    return csvimportTypeId;
  }

  public void setCsvImportTypeId(long csvimportTypeId)
  {
    this.csvimportTypeId = csvimportTypeId;
  }
  
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
  public boolean isActive()
  {
    return active;
  }
  public void setActive(boolean active)
  {
    this.active = active;
  }
  /**
   * Returns the bare name, so controls that show items through toString display it; a bean whose
   * name was never set gives null.
   */
  public String toString()
  {
    return name;
  }
  /**
   * The SQL filters on Active, so every item returned has active true. If the query fails, the
   * stack trace is printed and the list is returned as far as it was filled.
   */
  public static ObservableList<CsvImportType> getList(ScreensController controller)
  {
    ObservableList<CsvImportType> list = FXCollections.observableArrayList();
    try
    {
      String query = "SELECT cit.* FROM csvimporttype cit WHERE cit.Active IS TRUE";
      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
      ResultSet rSet = pStatement.executeQuery();
      while(rSet.next())
      {
        CsvImportType csvImportType = new CsvImportType();
        csvImportType.setCsvImportTypeId(rSet.getLong("CsvImportTypeID"));
        csvImportType.setName(rSet.getString("Name"));
        csvImportType.setActive(rSet.getBoolean("Active"));
        list.add(csvImportType);
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    return list;
 }
  /**
   * If several rows share the name, the loop overwrites the bean on each row and keeps the last
   * one read. No match or an SQLException gives null.
   */
  public static CsvImportType getByName(ScreensController controller, String name)
  {
    CsvImportType csvImportType = null;
    try
    {
      String query = "SELECT cit.* FROM csvimporttype cit WHERE cit.Name = ?";
      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
      pStatement.setString(1, name);
      ResultSet rSet = pStatement.executeQuery();
      while(rSet.next())
      {
        csvImportType = new CsvImportType();
        csvImportType.setCsvImportTypeId(rSet.getLong("CsvImportTypeID"));
        csvImportType.setName(rSet.getString("Name"));
        csvImportType.setActive(rSet.getBoolean("Active"));
      }
    }
    catch (SQLException e)
    {
      return null;
    }
    return csvImportType;
 }
  /**
   * name must not be null, because it is trimmed first: "  Bank  " is stored as "Bank". Active is
   * not set in the insert. The result is the generated key, or 0 if the insert or the key read
   * throws an SQLException.
   */
  public static long insert(ScreensController controller, String name)
  {
    long id = 0;
    String trimmedName = name.trim();
    String query = "INSERT INTO `" + controller.getSettings().getDatabase() + "`.`csvimporttype` (`Name`) VALUES (?);";
    try
    {
      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
      pStatement.setString(1, trimmedName);
      pStatement.executeUpdate();
      ResultSet rSet = pStatement.getGeneratedKeys();
      rSet.next();
      id = rSet.getLong(1);
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    return id;
  }
}
