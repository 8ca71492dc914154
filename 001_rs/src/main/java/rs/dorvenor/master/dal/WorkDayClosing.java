/*
 * Writes work-day rows for one point of sale into the workday table through the JDBC connection
 * taken from the controller's settings, stamping each row with the current user. The point of sale
 * and user are captured once, at construction. checkClosedDays fills each missed day after the
 * given work day with a closed row, then inserts one open row. closeWorkDay sets the end time of
 * the given work day. Each write runs in its own transaction and is rolled back on SQLException.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import rs.dorvenor.master.ScreensController;

/**
 * Klasa koja zatvara radni dan i za propustene dane upisuje otvorene i
 * zatvorene radne dane, nakon cega otvara naredni radni dan.
 */

public class WorkDayClosing {
	private Connection connection;
	private WorkDay wd;
	private User user;
	private PointOfSale pos;
	
	public WorkDayClosing(ScreensController controller,WorkDay wd)
	{
		this.connection=controller.getSettings().getConnection();
		this.user = controller.getUser();
		this.pos = controller.getPointOfSale();
		this.wd=wd;
	}
	
	/**
	 * Za svaki dan posle zadatog radnog dana, a pre danasnjeg dana, upisuje
	 * otvoren i zatvoren radni dan, a zatim otvara prvi naredni radni dan.
	 */
	public void checkClosedDays()
	{
		
		Date wdDate = wd.getDate();
		Date openDate = getOpeningDate(wdDate,false);
		Date closeDate = getClosingDate(openDate);
	    // Today's midnight is the upper bound, so today itself is never written as a closed day.
	    Date refDate = getOpeningDate(new Date(), true);
		
	    // Example: the work day is on day D and today is D+3. The loop starts at midnight of D+1
	    // and writes D+1 and D+2. It stops at D+3, which then gets the open row. If the work day
	    // is today, the loop is skipped and the following day is opened.
	    while (openDate.before(refDate))
	    {
			openAndCloseWorkDay(openDate,closeDate);
			// Adding one day to 23:59:59 and truncating gives the next midnight.
			openDate = getOpeningDate(closeDate,false);
			closeDate= getClosingDate(openDate);
	    }
	    openWorkDay(openDate);
	    
	}
	
	public void closeWorkDay()
	{
		/* dohvatanje najkasnijeg vremena */
		Date closingDate = getClosingDate(wd.getDate());
		Timestamp closing = new Timestamp(closingDate.getTime());
		
		// The match also requires the point of sale, so a WorkDayID belonging to another point of
		// sale updates nothing.
		String query = "UPDATE workday wd SET wd.DateTo = ?, wd.sysUserEditID = ? WHERE\r\n" + 
		"wd.WorkDayID = ? AND wd.PointOfSaleID = ?";
		
		try {
			// Autocommit is switched off so that the commit or rollback below governs this
			// statement. It is switched back on in both paths.
			connection.setAutoCommit(false);
			PreparedStatement ps = connection.prepareStatement(query);
			
			ps.setTimestamp(1,closing);
			ps.setLong(2, user.getUserID());
			ps.setLong(3, wd.getWorkDayID());
			ps.setInt(4,pos.getPointOfSaleID());
			ps.execute();
			connection.commit();
			connection.setAutoCommit(true);
			ps.close();
		} catch (SQLException e) {
			try {
				connection.rollback();
				connection.setAutoCommit(true);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			
			e.printStackTrace();
		}
		
	}
	
	public void openAndCloseWorkDay(Date openDate, Date closeDate)
	{
		java.sql.Date openingDateSql = new java.sql.Date(openDate.getTime());
		Timestamp opDate = new Timestamp(openDate.getTime());
		Timestamp clDate = new Timestamp(closeDate.getTime());
		
		String query = "insert into workday(PointOfSaleId,Date,DateFrom,DateTo,sysUserAddID,sysUserEditId) " + 
				" values(?,?,?,?,?,?)";
		
		try {
			connection.setAutoCommit(false);
			PreparedStatement ps = connection.prepareStatement(query);
			
			ps.setInt(1,pos.getPointOfSaleID());
			// The Date column takes only the day. DateFrom takes the full midnight timestamp.
			ps.setDate(2,openingDateSql);
			ps.setTimestamp(3, opDate);
			ps.setTimestamp(4, clDate);
			ps.setLong(5,user.getUserID());
			ps.setLong(6,user.getUserID());
			ps.execute();
			connection.commit();
			connection.setAutoCommit(true);
			ps.close();
		} catch (SQLException e) {
			try {
				connection.rollback();
				connection.setAutoCommit(true);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		
		
	}
	
	private void openWorkDay(Date openDate)
	{

		
		java.sql.Date openingDateSql = new java.sql.Date(openDate.getTime());
		Timestamp openingDateFrom = new Timestamp(openDate.getTime());
		
		// DateTo is omitted, which leaves the inserted row open until closeWorkDay sets it.
		String query = "insert into workday(PointOfSaleId,Date,DateFrom,sysUserAddID)  " + 
				"values(?,?,?,?)";
		try {
			connection.setAutoCommit(false);
			PreparedStatement ps = connection.prepareStatement(query);
			
			ps.setInt(1,pos.getPointOfSaleID());
			ps.setDate(2,openingDateSql);
			ps.setTimestamp(3, openingDateFrom);
			ps.setLong(4,user.getUserID());
			
			ps.execute();
			connection.commit();
			connection.setAutoCommit(true);
			ps.close();
		} catch (SQLException e) {
			try {
				connection.rollback();
				connection.setAutoCommit(true);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}
	
	private Date getClosingDate(Date closingDate)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(closingDate);
		// The date keeps its calendar day in the default time zone. Only the time-of-day fields
		// are forced to 23:59:59.000.
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND,59);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		return calendar.getTime();
	}
	
	/**
	 * Returns midnight of the given day, or of the following day when sameDay is false.
	 */
	private Date getOpeningDate(Date openingDate, boolean sameDay)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(openingDate);
		// Calendar.add rolls over month and year ends, so the last day of a month moves to the
		// first of the next.
		if (sameDay==false) {calendar.add(Calendar.DATE, 1);}
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar.getTime();
		
	}
	
}
