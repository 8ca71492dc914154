/*
 * Maps rows of the printer table to Printer objects and writes them back over a JDBC connection.
 * getAllActivePrinter builds a fresh observable list of the active rows. insertPrinter adds the
 * object's fields as a new row and copies the generated key into printerID. updatePrinter
 * overwrites the row whose PrinterID equals printerID, so an object must come from a load or an
 * insert before it is updated. SQL errors are printed and swallowed, so callers see only a short
 * list or an unchanged id.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Row of the printer table: a receipt printer. ServerName is the operating system's print queue
 * the ESC/POS output goes to; NumOfCharacters is the line width for the Paperwidth (mm) roll.
 * toString returns the name.
 */
public class Printer {
	/**
	 * Key of the row; 0 until a load or insertPrinter sets it, and the WHERE key of updatePrinter.
	 */
	private int printerID;
	private String name;
	private String serverName;
	private int numOfCharacters;
	private int paperwidth;
	private int copies;
	private boolean active;

	public int getPrinterID() {
		return printerID;
	}

	public void setPrinterID(int printerID) {
		this.printerID = printerID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getNumOfCharacters() {
		return numOfCharacters;
	}

	public void setNumOfCharacters(int numOfCharacters) {
		this.numOfCharacters = numOfCharacters;
	}

	public int getPaperwidth() {
		return paperwidth;
	}

	public void setPaperwidth(int paperwidth) {
		this.paperwidth = paperwidth;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		return name;
	}

	/** Active printers by id, so get(0) is the first one configured. */
	public static ObservableList<Printer> getAllActivePrinter(Connection connection) {
		ObservableList<Printer> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM printer p WHERE p.Active = TRUE ORDER BY p.PrinterID")) {
			// The result set is closed together with the statement when the try block ends.
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				Printer p = new Printer();
				p.printerID = rSet.getInt("PrinterID");
				p.name = rSet.getString("Name");
				p.serverName = rSet.getString("ServerName");
				p.numOfCharacters = rSet.getInt("numOfCharacters");
				p.paperwidth = rSet.getInt("Paperwidth");
				p.copies = rSet.getInt("Copies");
				p.active = rSet.getBoolean("Active");
				list.add(p);
			}
		} catch (SQLException e) {
			// On failure the rows read so far are returned, possibly none; the method never
			// returns null.
			e.printStackTrace();
		}
		return list;
	}

	public void insertPrinter(Connection connection) {
		// Paperwidth comes before numOfCharacters here, so the parameter indices below follow this
		// column order, not the field order.
		String query = "INSERT INTO printer (Name, ServerName, Paperwidth, numOfCharacters, Copies, Active) VALUES (?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query, java.sql.Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, name);
			ps.setString(2, serverName);
			ps.setInt(3, paperwidth);
			ps.setInt(4, numOfCharacters);
			ps.setInt(5, copies);
			ps.setBoolean(6, active);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			// Without a generated key, printerID keeps its old value.
			if (keys.next())
				printerID = keys.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updatePrinter(Connection connection) {
		// Every column is overwritten, so all fields must hold current values, not only the one
		// that changed.
		String query = "UPDATE printer SET Name = ?, ServerName = ?, Paperwidth = ?, numOfCharacters = ?, Copies = ?, Active = ? WHERE PrinterID = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, name);
			ps.setString(2, serverName);
			ps.setInt(3, paperwidth);
			ps.setInt(4, numOfCharacters);
			ps.setInt(5, copies);
			ps.setBoolean(6, active);
			ps.setInt(7, printerID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
