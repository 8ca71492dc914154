/*
 * Maps rows of the paymentrecord table to PaymentRecord beans and runs the queries that list,
 * total, insert and delete them, either by document or by the document's date relative to a work
 * day. Each query gets its connection from the controller's settings. Reads and deletes print SQL
 * errors and carry on, while insert rethrows them.
 */
package rs.dorvenor.master.dal;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class PaymentRecord {

	private long paymentRecordID;
	private long documentID;
	private Date sysCreateDate;
	private String note;
	private double paidAmount;

	public long getPaymentRecordID() {
		return paymentRecordID;
	}

	public void setPaymentRecordID(long paymentRecordID) {
		this.paymentRecordID = paymentRecordID;
	}

	public long getDocumentID() {
		return documentID;
	}

	public void setDocumentID(long documentID) {
		this.documentID = documentID;
	}

	public Date getSysCreateDate() {
		return sysCreateDate;
	}

	public void setSysCreateDate(Date sysCreateDate) {
		this.sysCreateDate = sysCreateDate;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public double getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(double paidAmount) {
		this.paidAmount = paidAmount;
	}

	/**
	 * Builds one bean per record of the given document, with the creation timestamp turned into a
	 * java.sql.Date from its milliseconds. On an SQL error it prints the trace and returns the
	 * rows read so far, which may be none.
	 */
	public static ObservableList<PaymentRecord> getListByDocumentId(ScreensController controller, long documentId) {
		ObservableList<PaymentRecord> list = FXCollections.observableArrayList();
		String query = "SELECT pr.* FROM paymentrecord pr WHERE pr.DocumentID = ?";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, documentId);
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				PaymentRecord paymentRecord = new PaymentRecord();
				paymentRecord.setDocumentID(rSet.getLong("DocumentID"));
				paymentRecord.setSysCreateDate(new java.sql.Date(rSet.getTimestamp("SysCreateDate").getTime()));
				paymentRecord.setNote(rSet.getString("Note"));
				paymentRecord.setPaidAmount(rSet.getDouble("PaidAmount"));
				list.add(paymentRecord);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Totals only records not yet marked Realized. With no such rows SUM yields SQL NULL, which
	 * getDouble reads as 0, so unrealized payments of 150.00 and 50.00 give 200.00 and none gives
	 * 0.0. An SQL error also leaves 0.0.
	 */
	public static double getPaidAmountSum(long documentID, ScreensController controller) {
		double suma = 0.00;
		String query = "SELECT SUM(pr.PaidAmount) AS 'PaidAmount' FROM paymentrecord pr WHERE pr.DocumentID = ? AND pr.Realized IS FALSE";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, documentID);
			ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			suma = rSet.getDouble("PaidAmount");
			pStatement.close();
			rSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return suma;
	}

	/**
	 * Sends only the document, note and amount, so the ID and creation date come from the table
	 * itself. The schema name from settings is quoted into the table name. A failure is rethrown
	 * unchecked, unlike the other methods.
	 */
	public void insert(ScreensController controller) {
		String query = "INSERT INTO `" + controller.getSettings().getDatabase()
				+ "`.`paymentrecord` (`DocumentID`, `Note`, `PaidAmount`) VALUES (?, ?, ?);";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, documentID);
			pStatement.setString(2, note);
			pStatement.setDouble(3, paidAmount);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes records of documents dated strictly after the work day's date, so a document on
	 * exactly that timestamp keeps its records.
	 */
	public static void deleteAll(WorkDay wDay, ScreensController controller) {
		String query = "DELETE pr FROM paymentrecord pr LEFT JOIN document d ON d.DocumentID = pr.DocumentID WHERE d.Date > ?";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setTimestamp(1, new java.sql.Timestamp(wDay.getDate().getTime()));
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every record of the document, realized or not.
	 */
	public static void deleteByDocumentID(long documentID, ScreensController controller) {
		String query = "DELETE pr FROM paymentrecord pr WHERE pr.DocumentID = ?";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, documentID);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works the other way from deleteAll: it removes records of documents dated strictly before
	 * the work day, and only for document types 3, 4 and 17.
	 */
	public static void deleteAllBills(WorkDay wDay, ScreensController controller) {
		String query = "DELETE pr FROM paymentrecord pr LEFT JOIN document d ON d.DocumentID = pr.DocumentID WHERE d.Date < ? AND d.DocumentTypeID IN (3,4,17)";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setTimestamp(1, new java.sql.Timestamp(wDay.getDate().getTime()));
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
