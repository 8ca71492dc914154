/*
 * Represents one amount received against a deferred entry, stored in the deferredrecord table and
 * linked to it by DeferredID. getDeferredsRecordList loads every row for a given Deferred into an
 * observable list for the JavaFX side. insert writes this object's fields as a new row. Both
 * methods take the connection from the controller's settings and print SQL errors instead of
 * throwing them.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class DeferredRecord
{
  private long deferredRecordId;
  private long deferredId;
  private Date dateRecive;
  private double amount;
  
  public long getDeferredRecordId()
  {
    return deferredRecordId;
  }

  public void setDeferredRecordId(long deferredRecordId)
  {
    this.deferredRecordId = deferredRecordId;
  }
  
  public long getDeferredId()
  {
    return deferredId;
  }

  public void setDeferredId(long deferredId)
  {
    this.deferredId = deferredId;
  }

  public Date getDateRecive()
  {
    return dateRecive;
  }

  public void setDateRecive(Date dateRecive)
  {
    this.dateRecive = dateRecive;
  }
  public double getAmount()
  {
    return amount;
  }

  public void setAmount(double amount)
  {
    this.amount = amount;
  }
  /**
   * deferred must not be null, since its id is read to bind the query. No ORDER BY is given, so
   * rows come back in whatever order the database returns them. On an SQLException the list is
   * still returned, empty or partly filled.
   */
  public static ObservableList<DeferredRecord> getDeferredsRecordList(ScreensController controller, Deferred deferred)
  {

    ObservableList<DeferredRecord> list = FXCollections.observableArrayList();
    String query = "SELECT * from deferredrecord dr WHERE dr.DeferredID = ?";
    try {
      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
      pStatement.setLong(1, deferred.getDeferredId());
      ResultSet rSet = pStatement.executeQuery();
      while (rSet.next()) {
        DeferredRecord deferredRecord = new DeferredRecord();
        deferredRecord.setDeferredRecordId(rSet.getLong("DeferredRecordID"));
        deferredRecord.setDeferredId(rSet.getLong("DeferredID"));
        deferredRecord.setDateRecive(rSet.getTimestamp("DateRecive"));
        deferredRecord.setAmount(rSet.getDouble("Amount"));
        list.add(deferredRecord);
      }
    } catch (SQLException e)
    {
      e.printStackTrace();
    }
    return list;
  }
  /**
   * deferredId and dateRecive must be set first; a null dateRecive fails before the query runs.
   * The table name has no database prefix, so it resolves against the connection's current schema,
   * unlike the other inserts, which prefix it with the configured database.
   */
  public void insert(ScreensController controller)
  {
    // The generated key is not read back, so deferredRecordId stays unset.
    String query = "INSERT INTO `deferredrecord` (`DeferredID`, `DateRecive`, `Amount`) VALUES (?, ?, ?);";
    try {
      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
      pStatement.setLong(1, this.deferredId);
      pStatement.setTimestamp(2, new java.sql.Timestamp(this.dateRecive.getTime()));
      pStatement.setDouble(3,this.amount);
      pStatement.executeUpdate();

    } catch (SQLException e)
    {
      e.printStackTrace();
    }
  }
}
