/*
 * Maps rows of the department table to Department beans and writes them back. read turns one
 * result row into a bean; the private list runs a query with at most one bound parameter and
 * collects every row, and first appends LIMIT 1 and returns the head or null. The public finders
 * only choose the SQL and the parameter for these two. insert and update write the editable
 * columns through the controller's connection. SQL errors are printed and swallowed, so finders
 * then return an empty or partial list or null, and writes leave the bean unchanged.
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
 * Row of the department table: a stock-keeping unit of an object; points of sale are linked to it
 * through pointofsaledepartment. selected is only a UI flag. toString returns the name.
 */
public class Department {
	private int departmentID;
	private int objectID;
	private String code;
	private String name;
	private String shortName;
	private boolean active;
	private boolean selected;

	public Department() {
	}

	/** Placeholder entries such as (-1, "Sva odeljenja"). */
	public Department(int departmentID, String name) {
		this.departmentID = departmentID;
		this.name = name;
	}

	public int getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(int departmentID) {
		this.departmentID = departmentID;
	}

	public int getObjectID() {
		return objectID;
	}

	public void setObjectID(int objectID) {
		this.objectID = objectID;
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

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Package-private because PointOfSale.getDepartmentList reuses it. Every column is read by
	 * name, so any joined query feeding it must select dep.* or the same column names.
	 */
	static Department read(ResultSet rSet) throws SQLException {
		Department d = new Department();
		d.departmentID = rSet.getInt("DepartmentID");
		d.objectID = rSet.getInt("ObjectID");
		d.code = rSet.getString("Code");
		d.name = rSet.getString("Name");
		d.shortName = rSet.getString("ShortName");
		d.active = rSet.getBoolean("Active");
		return d;
	}

	private static ObservableList<Department> list(String query, java.lang.Object param, Connection connection) {
		ObservableList<Department> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			// A null param means the query has no placeholder, since binding parameter 1 on such a
			// statement throws. setObject lets callers pass an int, a long or a String.
			if (param != null)
				ps.setObject(1, param);
			// The result set is not closed here; closing the statement at the end of the try block
			// closes it too.
			ResultSet rSet = ps.executeQuery();
			while (rSet.next())
				list.add(read(rSet));
		} catch (SQLException e) {
			// A failure part way through returns the rows collected before it.
			e.printStackTrace();
		}
		return list;
	}

	private static Department first(String query, java.lang.Object param, Connection connection) {
		// LIMIT is appended after any ORDER BY, so the query passed in must not already end in a
		// LIMIT. For example, getById runs "... WHERE dep.DepartmentID = ? LIMIT 1".
		ObservableList<Department> list = list(query + " LIMIT 1", param, connection);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Departments of the object by name; a null object or id -1 ("Svi objekti") lists all. */
	public static ObservableList<Department> getList(Object object, Connection connection) {
		// Both a missing object and the placeholder with id -1 drop the WHERE clause.
		if (object == null || object.getObjectID() == -1)
			return list("SELECT * FROM department dep ORDER BY dep.Name", null, connection);
		return list("SELECT * FROM department dep WHERE dep.ObjectID = ? ORDER BY dep.Name", object.getObjectID(), connection);
	}

	/** Departments of any of the objects in the comma separated id list. */
	public static ObservableList<Department> getListByObjects(String objectIDs, Connection connection) {
		// FIND_IN_SET matches only on exact comma-separated items, so spaces are stripped first:
		// "3, 7" becomes "3,7" and matches ObjectID 3 or 7. objectIDs must not be null.
		return list("SELECT * FROM department dep WHERE FIND_IN_SET(dep.ObjectID, ?) > 0 ORDER BY dep.Name",
				objectIDs.replace(" ", ""), connection);
	}

	/** null when no department has this id. */
	public static Department getById(long departmentID, Connection connection) throws SQLException {
		return first("SELECT * FROM department dep WHERE dep.DepartmentID = ?", departmentID, connection);
	}

	/** The object's main department (its first one); null when the object has none. */
	public static Department getByObjectID(Object object, Connection connection) {
		// Ordering by DepartmentID makes the lowest id the main department. object must not be
		// null.
		return first("SELECT * FROM department dep WHERE dep.ObjectID = ? ORDER BY dep.DepartmentID", object.getObjectID(), connection);
	}

	/** Id of the object's main department, 0 when it has none. */
	public static int getDepartmentID(int objectID, Connection connection) {
		Department d = first("SELECT * FROM department dep WHERE dep.ObjectID = ? ORDER BY dep.DepartmentID", objectID, connection);
		// 0 doubles as "no department", so callers cannot tell it apart from a real id 0.
		return d == null ? 0 : d.getDepartmentID();
	}

	/** The department the point of sale is linked to; null when it has no link. */
	public static Department getByPOS(PointOfSale pointOfSale, Connection connection) {
		// When the point of sale is linked to several departments, the lowest DepartmentID wins.
		return first("SELECT dep.* FROM department dep JOIN pointofsaledepartment posd ON posd.DepartmentID = dep.DepartmentID "
				+ "WHERE posd.PointOfSaleID = ? ORDER BY dep.DepartmentID", pointOfSale.getPointOfSaleID(), connection);
	}

	public void insert(ScreensController controller) {
		String query = "INSERT INTO department (ObjectID, Code, Name, ShortName, Active) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query,
				java.sql.Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, objectID);
			ps.setString(2, code);
			ps.setString(3, name);
			ps.setString(4, shortName);
			ps.setBoolean(5, active);
			ps.executeUpdate();
			// The keys are read while the statement is still open. If the driver returns no key,
			// departmentID keeps its old value.
			ResultSet keys = ps.getGeneratedKeys();
			if (keys.next())
				departmentID = keys.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(ScreensController controller) {
		String query = "UPDATE department SET ObjectID = ?, Code = ?, Name = ?, ShortName = ?, Active = ? WHERE DepartmentID = ?";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setInt(1, objectID);
			ps.setString(2, code);
			ps.setString(3, name);
			ps.setString(4, shortName);
			ps.setBoolean(5, active);
			// The row is matched on departmentID, so the bean must have come from read or insert
			// for the update to reach a row.
			ps.setInt(6, departmentID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
