/*
 * Loads and stores rows of the warehouse table, taking the connection from the controller's
 * settings each time. getList maps every row to an object, insert stores a new row and keeps its
 * generated id, and update writes code, name and active back onto the row matching warehouseId.
 * SQL errors are printed and not passed on.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the warehouse table: a central warehouse, referenced from documents by
 * WarehouseID. toString returns the name.
 */
public class WarehouseCentral {
	/**
	 * Stays 0 until the object is filled by getList or by insert.
	 */
	private int warehouseId;
	private String code;
	private String name;
	private boolean active;

	public int getWarehouseId() {
		return warehouseId;
	}

	public void setWarehouseId(int warehouseId) {
		this.warehouseId = warehouseId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	/** Every warehouse, by name. */
	public static ObservableList<WarehouseCentral> getList(ScreensController controller) {
		ObservableList<WarehouseCentral> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = controller.getSettings().getConnection()
				.prepareStatement("SELECT * FROM warehouse w ORDER BY w.Name")) {
			// Closing the statement also closes this ResultSet.
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				WarehouseCentral w = new WarehouseCentral();
				w.warehouseId = rSet.getInt("WarehouseID");
				w.code = rSet.getString("Code");
				w.name = rSet.getString("Name");
				w.active = rSet.getBoolean("Active");
				list.add(w);
			}
		} catch (SQLException e) {
			// The caller gets the rows read before the error, not an empty list.
			e.printStackTrace();
		}
		return list;
	}

	public void insert(ScreensController controller) {
		String query = "INSERT INTO warehouse (Code, Name, Active) VALUES (?, ?, ?)";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query,
				java.sql.Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, code);
			ps.setString(2, name);
			ps.setBoolean(3, active);
			ps.executeUpdate();
			// The generated key becomes this object's id, so a later update on the same object
			// targets the new row. If no key comes back, warehouseId stays unchanged.
			ResultSet keys = ps.getGeneratedKeys();
			if (keys.next())
				warehouseId = keys.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(ScreensController controller) {
		String query = "UPDATE warehouse SET Code = ?, Name = ?, Active = ? WHERE WarehouseID = ?";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setString(1, code);
			ps.setString(2, name);
			ps.setBoolean(3, active);
			// The row is matched only by warehouseId, so an object with id 0 that was never loaded
			// or inserted updates no existing row.
			ps.setInt(4, warehouseId);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
