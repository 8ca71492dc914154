package rs.dorvenor.backoffice.controller.document;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.renameconnection.ChangeConnection;

public class DocumentLocker {
	
	ScreensController controller;
	Connection connection;

	public DocumentLocker(ScreensController controller) {
		this.controller = controller;
		this.connection = this.controller.getSettings().getConnection();
	}

	/** Locks the documents of the period and rebuilds its nivelations; false when either fails. */
	public boolean lockDocumntsForPeriod(LocalDate dateFrom, LocalDate dateTo) {
		java.sql.Date from = Settings.sqlDateFromLocalDate(dateFrom);

		java.sql.Date to = Settings.sqlDateFromLocalDate(dateTo);
		
		// Document dates are cast to DATE, so BETWEEN covers both end days in full, including
		// times later in dateTo.
		String query = "UPDATE document d SET d.documentLocked = 1 \r\n" + 
				"WHERE CAST(d.Date AS DATE) BETWEEN ? AND ? ";
		try {
			// The lock update runs in its own transaction. On SQLException it is rolled back and
			// auto-commit is turned back on.
			this.connection.setAutoCommit(false);
			PreparedStatement ps = this.connection.prepareStatement(query);
			System.out.println("Od " + from);
			System.out.println("Do " + to);
			ps.setDate(1, from);
			ps.setDate(2, to);
			
			ps.executeUpdate();
			this.connection.commit();
			this.connection.setAutoCommit(true);
			//creation of daily nivelation here
			
			return createNivelationForLockedDocuments(dateFrom.plusDays(1), dateTo);

			
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				connection.rollback();
				connection.setAutoCommit(true);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * Runs with the admin connection and always switches back to the user connection in finally,
	 * also when an exception ends it. False when a day's nivelation was not rebuilt.
	 */
	public boolean createNivelationForLockedDocuments(LocalDate dateFrom, LocalDate dateTo) {
		boolean created = true;
		try {
			ChangeConnection.getConnectionAdmin(this.controller);

			for (WorkDay wd : WorkDay.getWorkDayFroNivelation(dateFrom, dateTo, this.controller)) {
				wd.deleteNivelacijaForWD(this.controller);
			}

			// Each work day in the range has its nivelation deleted in the loop above before any
			// is rebuilt here. A failure on one day is printed and the loop goes on with the next
			// day; the caller is told at the end.
			for (WorkDay wd : WorkDay.getWorkDayFroNivelation(dateFrom, dateTo, this.controller)) {
				try {
					wd.createNivelation(this.controller);
					wd.createNivelationSellingChangePrice(this.controller);
				} catch (SQLException e) {
					e.printStackTrace();
					created = false;
				}
			}
			ChangeConnection.getConnectionUser(this.controller);
		} catch (Exception e) {
			return false;
		} finally {
			ChangeConnection.getConnectionUser(this.controller);
		}
		return created;
	}

	public LocalDate getLastLockedDocumentDate() {
		// If no document is locked, this falls back to the day before the date of the lowest
		// WorkDayID, so a first lock can start from that day.
		String query = "SELECT COALESCE(\r\n" + 
				"\r\n" + 
				"(SELECT CAST(d.Date AS DATE)  FROM document d \r\n" + 
				"WHERE d.documentLocked = 1 order BY d.Date DESC LIMIT 1),\r\n" + 
				"\r\n" + 
				"(SELECT DATE_SUB(wd.Date,INTERVAL 1 DAY)  FROM workday wd\r\n" + 
				"order BY wd.WorkDayID LIMIT 1)\r\n" + 
				") as lastLockDate\r\n" + 
				"";
		try {
			PreparedStatement ps = this.connection.prepareStatement(query);
			ResultSet rs1 = ps.executeQuery();
			rs1.next();
			// Returns null on SQLException. A null lastLockDate from COALESCE makes toLocalDate
			// throw.
			return rs1.getDate("lastLockDate").toLocalDate();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public LocalDate getLastLockedDocumentDateRecalculation() {
		/*
		 * this function gives most outdated DATE with unlocked document
		 */
		String query = "select d.Date as lastLockDate from document d where d.documentLocked = 0 order by d.Date asc limit 1";
		try {
			PreparedStatement ps = this.connection.prepareStatement(query);
			ResultSet rs1 = ps.executeQuery();
			rs1.next();
			return rs1.getDate("lastLockDate").toLocalDate();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
		
	}

	private int numberOfUnlockDocumentsForPeriod(LocalDate dateFrom, LocalDate dateTo) {
		java.sql.Date from = Settings.sqlDateFromLocalDate(dateFrom);

		java.sql.Date to = Settings.sqlDateFromLocalDate(dateTo);
		
		String query = "SELECT COUNT(d.DocumentID) AS unlockDocumentsNum FROM document d\r\n" + 
				"WHERE d.documentLocked = 0 AND\r\n" + 
				"CAST(d.Date AS DATE) BETWEEN ? AND ?";
		try {
			PreparedStatement ps = this.connection.prepareStatement(query);
			ps.setDate(1, from);
			ps.setDate(2, to);
			
			ResultSet rs1 = ps.executeQuery();
			rs1.next();
			
			return rs1.getInt("unlockDocumentsNum");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// A failed count returns 0, so unlockDocumentsExsistsForPeriod then reports false.
		return 0;
	}
	
	public boolean unlockDocumentsExsistsForPeriod(LocalDate dateFrom, LocalDate dateTo) {
		return (this.numberOfUnlockDocumentsForPeriod(dateFrom, dateTo) > 0);
	}
}
