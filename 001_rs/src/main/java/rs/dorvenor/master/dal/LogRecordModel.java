/*
 * Reads log rows whose timestamp falls in a date range and returns them as a JavaFX observable
 * list of LogRecordModel objects. An instance built with a ScreensController keeps that
 * controller's connection and runs the query. Each row becomes a new instance from the no-argument
 * constructor, so the returned records carry data only. For each row, the user ID is turned into a
 * user name through User.getUserByID on the same connection, and the timestamp is turned into
 * display text.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class LogRecordModel {

	private int logRecordId;
	private String logRecordDateTime;	
	private String userName;
	private String description;
	/**
	 * Set only by the controller constructor. With the no-argument constructor it stays null, so
	 * only controller-built instances can run the query.
	 */
	private Connection connection; 
	
	public LogRecordModel() {  
	}
		
	public LogRecordModel(ScreensController controller) {
		connection = controller.getSettings().getConnection();
	}

	public int getLogRecordId() {
		return logRecordId;
	}

	public void setLogRecordId(int logRecordId) {
		this.logRecordId = logRecordId;

	}

	public String getLogRecordDateTime() {
		return logRecordDateTime;
	}

	public void setLogRecordDateTime(String logRecordDateTime) {
		this.logRecordDateTime = logRecordDateTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns null, not an empty list, when an SQL call fails; an empty list means no row matched.
	 */
	public ObservableList<LogRecordModel> getLogRcordsBetweenDates(LocalDate dateFrom, LocalDate dateTo) {
		String logDateTime = "";
		ObservableList<LogRecordModel> listOfLogRecords = FXCollections.observableArrayList();
		// CAST drops the time of day and BETWEEN includes both ends, so 1 to 3 March returns rows
		// from 00:00 on the 1st through 23:59:59 on the 3rd.
		String query = "SELECT * FROM log l  WHERE CAST(l.Time AS DATE) BETWEEN ? AND ? ";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setDate(1, convertLocalToSqlDate(dateFrom));
			ps.setDate(2, convertLocalToSqlDate(dateTo));
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				logDateTime = formattedLocalDateTime(rs1.getTimestamp("Time").toLocalDateTime());
				LogRecordModel logRecord = new LogRecordModel();
				logRecord.setLogRecordId(rs1.getInt("LogID"));
				logRecord.setLogRecordDateTime(logDateTime);
				// Each row costs one further User lookup on the same connection before its user
				// name is copied.
				User user = User.getUserByID(rs1.getLong("UserID"), connection);
				logRecord.setUserName(user.getUserName());
				// Newlines become spaces so that each description shows on a single line.
				logRecord.setDescription(rs1.getString("Description").replace("\n", " "));
				listOfLogRecords.add(logRecord);
			}
			return listOfLogRecords;

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	private java.sql.Date convertLocalToSqlDate(LocalDate locDate) {
		return java.sql.Date.valueOf(locDate);
	}
	
	/**
	 * Uses "HH", the 24-hour clock, so 14:05:09 on 3 March 2020 prints as
	 * "03.03.2020. 14:05:09".
	 */
	private String formattedLocalDateTime(LocalDateTime dateTime) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss");
		return formatter.format(dateTime);
	}
}
