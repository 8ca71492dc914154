/*
 * Stores a code for a user in the idcard table. Static helpers insert, read, change and delete it
 * by user id rather than by the card's own id. All of them take the caller's Connection, and read
 * errors are printed or swallowed.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IdCard {
	private int idCardID;
	private long userID;
	private String code;
	private boolean active;

	public int getIdCardID() {
		return idCardID;
	}

	public void setIdCardID(int idCardID) {
		this.idCardID = idCardID;
	}

	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public static void insertUserIdCard(long userID, String code, Connection connection) {
		// Only UserID and Code are written; Active and IdCardID are not set by this statement.
		String query = "INSERT INTO idcard (UserID, Code) VALUES (?, ?)";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1, userID);
			ps.setString(2, code);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static String getCode(long userID, Connection connection) {
		String query = "SELECT ic.Code FROM idcard ic WHERE ic.UserID = ?";
		IdCard ic = new IdCard();
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1, userID);
			ResultSet rs1 = ps.executeQuery();
			// The IdCard object only carries the code. If the user has no card, the failed read is
			// printed and null is returned; with several cards, the first row's code is returned.
			rs1.next();
			ic.code = rs1.getString("Code");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ic.code;

	}

	public static void updateCode(long userID, String code, Connection connection) {
		// Changes the code on every card row of the user, not on a single card.
		String query = "UPDATE idcard SET Code = ? WHERE UserID = ?";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setString(1, code);
			ps.setLong(2, userID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void deleteIdCardByUserId(long userID, Connection connection) {
		String query = "DELETE FROM idcard WHERE UserID = ?";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1, userID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public static IdCard getByUserID(long userID, Connection connection) {
		String query = "SELECT * FROM idcard ic WHERE ic.UserID = ?";
		IdCard ic = new IdCard();
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1, userID);
			ResultSet rs1 = ps.executeQuery();
			// Returns the first row as a card, or null when there is none, without printing the
			// error.
			rs1.next();
			ic.idCardID = rs1.getInt("IdCardID");
			ic.userID = rs1.getLong("UserID");
			ic.code = rs1.getString("Code");
			ic.active = rs1.getBoolean("Active");
			return ic;
		} catch (SQLException e) {
		}
		return null;
	}

}
