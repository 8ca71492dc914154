/*
 * Maps rows of the mailinglist table to MailingList objects; each row pairs a name and e-mail
 * address with a report value and a stored report file. insert writes the current fields as a new
 * row. The static readers return JavaFX observable lists: every row, the rows for one address, one
 * object per distinct address, or one object per distinct report. Readers that select a single
 * column fill only that field and leave the rest at their defaults. SQL failures are printed,
 * never rethrown, so a reader then returns the rows collected so far.
 */
package rs.dorvenor.master.dal;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class MailingList {

	private long mailingListID;
	private String name;
	private String eMail;
	private String report;
	/**
	 * On insert, setBlob reads this stream into the ReportFile column; the readers fill it from
	 * getBinaryStream on that column.
	 */
	private InputStream reportFileInput;
	private long mailingListTypeID;

	public long getMailingListID() {
		return mailingListID;
	}

	public void setMailingListID(long mailingListID) {
		this.mailingListID = mailingListID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String geteMail() {
		return eMail;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public InputStream getReportFileInput() {
		return reportFileInput;
	}

	public void setReportFileInput(InputStream reportFileInput) {
		this.reportFileInput = reportFileInput;
	}

	public long getMailingListTypeID() {
		return mailingListTypeID;
	}

	public void setMailingListTypeID(long mailingListTypeID) {
		this.mailingListTypeID = mailingListTypeID;
	}

	/**
	 * MailingListID is not among the written columns. A failure is only printed, so the caller
	 * cannot tell whether a row was added.
	 */
	public void insert(ScreensController controller) {
		String query = "INSERT INTO `mailinglist` (`Name`, `Email`, `Report`, `ReportFile`, `MailingListTypeID`)"
				+ " VALUES (?, ?, ?, ?, ?)";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, name);
			pStatement.setString(2, eMail);
			pStatement.setString(3, report);
			pStatement.setBlob(4, reportFileInput);
			pStatement.setLong(5, 1L);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * DISTINCT gives one object per address, even when an address has several rows; only eMail is
	 * set.
	 */
	public static ObservableList<MailingList> getListByEmail(ScreensController controller) {
		ObservableList<MailingList> list = FXCollections.observableArrayList();
		String query = "SELECT DISTINCT m.Email FROM mailinglist m";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				MailingList mList = new MailingList();
				mList.seteMail(rSet.getString("Email"));
				list.add(mList);
			}
			ps.close();
			rSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The parameter is compared with the Email column, so this returns every row for one address,
	 * each with all five read fields.
	 */
	public static ObservableList<MailingList> getListByName(ScreensController controller, String name) {
		ObservableList<MailingList> list = FXCollections.observableArrayList();
		String query = "SELECT * FROM mailinglist m WHERE m.Email = ?";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
			ps.setString(1, name);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				MailingList mList = new MailingList();
				mList.setMailingListID(rSet.getLong("MailingListID"));
				mList.setName(rSet.getString("Name"));
				mList.seteMail(rSet.getString("Email"));
				mList.setReport(rSet.getString("Report"));
				mList.setReportFileInput(rSet.getBinaryStream("ReportFile"));
				list.add(mList);

			}
			ps.close();
			rSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Same mapping as getListByName but with no filter, so every row is returned.
	 */
	public static ObservableList<MailingList> getList(ScreensController controller) {
		ObservableList<MailingList> list = FXCollections.observableArrayList();
		String query = "SELECT * FROM mailinglist m";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				MailingList mList = new MailingList();
				mList.setMailingListID(rSet.getLong("MailingListID"));
				mList.setName(rSet.getString("Name"));
				mList.seteMail(rSet.getString("Email"));
				mList.setReport(rSet.getString("Report"));
				mList.setReportFileInput(rSet.getBinaryStream("ReportFile"));
				list.add(mList);
			}
			ps.close();
			rSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * GROUP BY yields one object per distinct Report value, and rows whose Report is NULL collapse
	 * into a single object; only report is set.
	 */
	public static ObservableList<MailingList> getReportNumber(ScreensController controller) {
		ObservableList<MailingList> list = FXCollections.observableArrayList();
		String query = "SELECT m.Report FROM mailinglist m GROUP BY m.Report";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				MailingList mList = new MailingList();
				mList.setReport(rSet.getString("Report"));
				list.add(mList);
			}
			ps.close();
			rSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

}
