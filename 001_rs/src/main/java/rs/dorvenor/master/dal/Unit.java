/*
 * Maps rows of the unit table to Unit objects and writes them back. read turns one row into an
 * object, and both getList and getUnitById use it. insert, update and delete take the connection
 * from the controller's settings and go through SqlUpdate, so an SQL error is printed rather than
 * thrown. insert does not read back the new row's id.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the unit table: a unit of measure (code such as "kom" or "kg"); Measurable marks units
 * sold in fractional quantities. toString returns the name.
 */
public class Unit {
	private int unitID;
	private String code;
	private String name;
	private boolean measurable;

	public int getUnitID() {
		return unitID;
	}

	public void setUnitID(int unitID) {
		this.unitID = unitID;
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

	public boolean isMeasurable() {
		return measurable;
	}

	public void setMeasurable(boolean measurable) {
		this.measurable = measurable;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Copies the current row by column name, so the caller must already have moved the cursor onto
	 * a row with next().
	 */
	private static Unit read(ResultSet rSet) throws SQLException {
		Unit u = new Unit();
		u.unitID = rSet.getInt("UnitID");
		u.code = rSet.getString("Code");
		u.name = rSet.getString("Name");
		u.measurable = rSet.getBoolean("Measurable");
		return u;
	}

	/** Every unit, by name. */
	public static ObservableList<Unit> getList(Connection connection) {
		ObservableList<Unit> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM unit u ORDER BY u.Name")) {
			// The ResultSet is not in its own try block; closing the statement at the end of the
			// try also closes it.
			ResultSet rSet = ps.executeQuery();
			while (rSet.next())
				list.add(read(rSet));
		} catch (SQLException e) {
			// The list is still returned, holding every row read before the error, so a failure
			// partway through gives a partial list rather than an empty one.
			e.printStackTrace();
		}
		return list;
	}

	/** null when no unit has this id. */
	public static Unit getUnitById(long unitID, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM unit u WHERE u.UnitID = ?")) {
			// The id is bound as a long although the field is an int.
			ps.setLong(1, unitID);
			ResultSet rSet = ps.executeQuery();
			if (rSet.next())
				return read(rSet);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void insert(ScreensController controller) {
		// UnitID is left to the database and the generated key is not read back, so this object
		// keeps its old unitID after the insert.
		SqlUpdate.execute(controller.getSettings().getConnection(), "INSERT INTO unit (Code, Name, Measurable) VALUES (?, ?, ?)", code, name, measurable);
	}

	public void update(ScreensController controller) {
		// The row is matched by unitID; if no row has that id, nothing changes and no error is
		// reported.
		SqlUpdate.execute(controller.getSettings().getConnection(), "UPDATE unit SET Code = ?, Name = ?, Measurable = ? WHERE UnitID = ?", code, name, measurable, unitID);
	}

	/** Fails (trace printed) while products still use the unit. */
	public void delete(ScreensController controller) {
		SqlUpdate.execute(controller.getSettings().getConnection(), "DELETE FROM unit WHERE UnitID = ?", unitID);
	}
}
