package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * One row of the documentstatus table (for example "U izradi", "Overen"); shown by name in the
 * status combo boxes of the document screens.
 */
public class DocumentStatus {

	/**
	 * Rows are built only by read(), which sets both fields from the same-named columns.
	 */
	private int documentStatusID;
	private String name;

	public int getDocumentStatusID() { return documentStatusID; }
	public void setDocumentStatusID(int documentStatusID) { this.documentStatusID = documentStatusID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public String toString() { return name; }

	/** All statuses in id order; an SQL error gives the rows read so far. */
	public static ObservableList<DocumentStatus> getList(Connection connection) {
		ObservableList<DocumentStatus> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement("select DocumentStatusID, Name from documentstatus order by DocumentStatusID")) {
			// The result set is closed when the statement closes at the end of the try.
			ResultSet rs = ps.executeQuery();
			while (rs.next()) list.add(read(rs));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** The status with this exact name, or null when there is none. */
	public static DocumentStatus getStatusByName(ScreensController controller, String name) {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("select DocumentStatusID, Name from documentstatus where Name = ?")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			// Nothing here enforces unique names; with several matching rows the first one
			// returned is used.
			if (rs.next()) return read(rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The status with this id, or null. */
	public static DocumentStatus getByID(int id, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("select DocumentStatusID, Name from documentstatus where DocumentStatusID = ?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) return read(rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads by column name, so every query passed here must select DocumentStatusID and Name.
	 */
	private static DocumentStatus read(ResultSet rs) throws SQLException {
		DocumentStatus s = new DocumentStatus();
		s.documentStatusID = rs.getInt("DocumentStatusID");
		s.name = rs.getString("Name");
		return s;
	}
}
