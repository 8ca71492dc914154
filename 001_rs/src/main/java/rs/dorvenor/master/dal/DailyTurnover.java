/*
 * Models a row of the dailyturnover table: a turnover record for one point of sale, with a date, a
 * value, a running number and a work day id. A bean is either built by the two readers from one
 * fetched row, or written by insert, which stores its fields and copies the generated key back
 * into the bean. insertMC builds a row without a bean. It takes the work day that
 * WorkDay.getFromDbZatvorenDan returns for the controller's point of sale, sums that day's
 * document totals, and continues the numbering from the newest row of the same point of sale.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;

public class DailyTurnover
{
  private long dailyTurnoverId;
  private Date dailyTurnoverDate;
  private double dailyTurnoverValue;
  private int dailyTurnoverNumber;
  private int dailyTurnoverPos;
  private long dailyTurnoverWorkDayId;

  public long getDailyTurnoverId()
  {
    return dailyTurnoverId;
  }

  public void setDailyTurnoverId(long dailyTurnoverId)
  {
    this.dailyTurnoverId = dailyTurnoverId;
  }

  public Date getDailyTurnoverDate()
  {
    return dailyTurnoverDate;
  }

  public void setDailyTurnoverDate(Date dailyTurnoverDate)
  {
    this.dailyTurnoverDate = dailyTurnoverDate;
  }

  public double getDailyTurnoverValue()
  {
    return dailyTurnoverValue;
  }

  public void setDailyTurnoverValue(double dailyTurnoverValue)
  {
    this.dailyTurnoverValue = dailyTurnoverValue;
  }

  public int getDailyTurnoverNumber()
  {
    return dailyTurnoverNumber;
  }

  public void setDailyTurnoverNumber(int dailyTurnoverNumber)
  {
    this.dailyTurnoverNumber = dailyTurnoverNumber;
  }

  public int getDailyTurnoverPos()
  {
    return dailyTurnoverPos;
  }

  public void setDailyTurnoverPos(int dailyTurnoverPos)
  {
    this.dailyTurnoverPos = dailyTurnoverPos;
  }

  public long getDailyTurnoverWorkDayId()
  {
    return dailyTurnoverWorkDayId;
  }

  public void setDailyTurnoverWorkDayId(long dailyTurnoverWorkDayId)
  {
    this.dailyTurnoverWorkDayId = dailyTurnoverWorkDayId;
  }

  /**
   * dailyTurnoverDate must be set, since its milliseconds are turned into a Timestamp. On success
   * the generated key is stored in dailyTurnoverId and also returned. Any SQLException gives -1.
   */
  public long insert(ScreensController controller)
  {
    String query = "INSERT INTO `"
        + controller.getSettings().getDatabase()
        + "`.`dailyturnover` (`DailyTurnoverDate`, `DailyTurnoverWorkDayID`, `DailyTurnoverValue`, `DailyTurnoverNumber`, `DailyTurnoverPos`)  VALUES (?, ?, ?, ?, ?);";
    try
    {
      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
      pStatement.setTimestamp(1, new Timestamp(this.dailyTurnoverDate.getTime()));
      pStatement.setLong(2, this.dailyTurnoverWorkDayId);
      pStatement.setDouble(3, this.dailyTurnoverValue);
      pStatement.setInt(4, this.dailyTurnoverNumber);
      pStatement.setInt(5, this.dailyTurnoverPos);
      pStatement.executeUpdate();
      ResultSet rs1 = pStatement.getGeneratedKeys();
      rs1.next();
      this.dailyTurnoverId = rs1.getLong(1);
      rs1.close();
      pStatement.close();
      return this.dailyTurnoverId;
    }
    catch (SQLException e)
    {
      return -1;
    }
  }

  /**
   * Picks the newest row, by highest DailyTurnoverID, for the document's point of sale, and skips
   * rows with no work day. Only the cursor's first row is read; an SQLException while querying or
   * reading gives null.
   */
  public static DailyTurnover getLast(ScreensController controller, Document document)
  {
    String query = "SELECT * FROM dailyturnover dt WHERE dt.DailyTurnoverPos = ? AND dt.DailyTurnoverWorkDayID IS NOT NULL ORDER BY dt.DailyTurnoverID DESC LIMIT 1";
    try
    {

      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
      pStatement.setInt(1, document.getPointOfSaleID());
      ResultSet rSet = pStatement.executeQuery();
      rSet.next();
      DailyTurnover dailyTurnover = new DailyTurnover();
      dailyTurnover.setDailyTurnoverId(rSet.getLong("DailyTurnoverID"));
      dailyTurnover.setDailyTurnoverDate(rSet.getTimestamp("DailyTurnoverDate"));
      dailyTurnover.setDailyTurnoverNumber(rSet.getInt("DailyTurnoverNumber"));
      dailyTurnover.setDailyTurnoverPos(rSet.getInt("DailyTurnoverPos"));
      dailyTurnover.setDailyTurnoverValue(rSet.getDouble("DailyTurnoverValue"));
      dailyTurnover.setDailyTurnoverWorkDayId(rSet.getLong("DailyTurnoverWorkDayID"));
      return dailyTurnover;
    }
    catch (SQLException e)
    {
      return null;
    }
  }
  /**
   * Uses the same column mapping as getLast but is keyed by the primary id. An SQLException while
   * querying or reading the row gives null.
   */
  public static DailyTurnover getByID(ScreensController controller, long id)
  {
    String query = "SELECT * FROM dailyturnover dt WHERE dt.DailyTurnoverID = ?";
    try
    {

      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
      pStatement.setLong(1, id);
      ResultSet rSet = pStatement.executeQuery();
      rSet.next();
      DailyTurnover dailyTurnover = new DailyTurnover();
      dailyTurnover.setDailyTurnoverId(rSet.getLong("DailyTurnoverID"));
      dailyTurnover.setDailyTurnoverDate(rSet.getTimestamp("DailyTurnoverDate"));
      dailyTurnover.setDailyTurnoverNumber(rSet.getInt("DailyTurnoverNumber"));
      dailyTurnover.setDailyTurnoverPos(rSet.getInt("DailyTurnoverPos"));
      dailyTurnover.setDailyTurnoverValue(rSet.getDouble("DailyTurnoverValue"));
      dailyTurnover.setDailyTurnoverWorkDayId(rSet.getLong("DailyTurnoverWorkDayID"));
      return dailyTurnover;
    }
    catch (SQLException e)
    {
      return null;
    }
  }


  /**
   * Takes the point of sale from the controller, not from a document. Unlike getLast, it does not
   * skip rows without a work day. Only DailyTurnoverNumber of the newest row is returned; on error
   * a trace is printed and 0 is returned.
   */
  private static int getLastDaileyTurnoverNumber(ScreensController controller)
  {
    String query = "SELECT * FROM dailyturnover dto WHERE dto.DailyTurnoverPos=? order BY dto.DailyTurnoverID desc LIMIT 1";
    try
    {
      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
      pStatement.setInt(1, controller.getPointOfSale().getPointOfSaleID());
      ResultSet resultSet = pStatement.executeQuery();
      resultSet.next();
      return resultSet.getInt("DailyTurnoverNumber");
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      return 0;
    }
  }
  /**
   * Sums SumWithDiscount over the documents of the controller's point of sale for the work day
   * from WorkDay.getFromDbZatvorenDan. With no matching documents SUM yields SQL NULL, which
   * getDouble reads as 0; errors also give 0.
   */
  private static double getDaileyTurnoverValue(ScreensController controller)
  {
    String query = "SELECT SUM(d.SumWithDiscount) AS DaileyTurnoverValue  FROM document d WHERE d.WorkDayID=? AND d.PointOfSaleID=? ";
    try
    {
      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
      pStatement.setLong(1, WorkDay.getFromDbZatvorenDan(controller.getPointOfSale(), controller.getSettings().getConnection()).getWorkDayID());
      pStatement.setInt(2, controller.getPointOfSale().getPointOfSaleID());
      ResultSet rSet = pStatement.executeQuery();
      rSet.next();
      return rSet.getDouble("DaileyTurnoverValue");
    } catch (SQLException e)
    {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Binds no DailyTurnoverDate value. The work day lookup runs twice, once for the first parameter
   * and again inside getDaileyTurnoverValue, so both must resolve to the same day for the row to
   * be consistent.
   */
  public static long insertMC(ScreensController controller)
  {
    String query = "INSERT INTO `"
        + controller.getSettings().getDatabase()
        + "`.`dailyturnover` ( `DailyTurnoverWorkDayID`, `DailyTurnoverValue`, `DailyTurnoverNumber`, `DailyTurnoverPos`)  VALUES ( ?, ?, ?, ?)";
    try
    {
      PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
      pStatement.setLong(1, WorkDay.getFromDbZatvorenDan(controller.getPointOfSale(), controller.getSettings().getConnection()).getWorkDayID());
      pStatement.setDouble(2, getDaileyTurnoverValue(controller));
      // Continues the sequence per point of sale. A last number of 41 gives 42, and if reading the
      // last number fails the helper returns 0, so the row gets 1.
      pStatement.setInt(3, getLastDaileyTurnoverNumber(controller) + 1);
      pStatement.setInt(4, controller.getPointOfSale().getPointOfSaleID());
      pStatement.executeUpdate();
      ResultSet rSet = pStatement.getGeneratedKeys();
      rSet.next();
      long id = rSet.getLong(1);
      rSet.close();
      pStatement.close();
      return id;
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    // Reached only after an SQLException, so 0 signals failure here, while insert signals failure
    // with -1.
    return 0;
  }
}
