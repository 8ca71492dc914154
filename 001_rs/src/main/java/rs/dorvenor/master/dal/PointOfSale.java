package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the pointofsale table: a till of an object, found by its PosCode (the posCode of setup.cnf). Its department comes from the
 * pointofsaledepartment link table. selected is only a UI flag for check box trees.
 * toString returns the name.
 */
public class PointOfSale {
	/**
	 * The capitalised names mirror the table's columns. Code holds the PosCode column.
	 */
	private int PointOfSaleID;
	private int ObjectID;
	private String Code;
	private String Name;
	private boolean Active;
	private boolean selected;
	private long SysUserAddID;
	private long SysUserEditID;

	public PointOfSale() {
	}

	/** Placeholder or tree node entry, e.g. (-1, "Sva prodajna mesta"). */
	public PointOfSale(int pointOfSaleID, String name) {
		this.PointOfSaleID = pointOfSaleID;
		this.Name = name;
	}

	/** Loads the point of sale with this code (the posCode of setup.cnf); fields stay empty when none matches. */
	public PointOfSale(String code, Connection connection) {
		// When no row matches, PointOfSaleID stays 0 and Name stays null.
		load("SELECT * FROM pointofsale pos WHERE pos.PosCode = ?", code, connection);
	}

	/** Loads the point of sale with this id; fields stay empty when none matches. */
	public PointOfSale(long pointOfSaleID, Connection connection) {
		load("SELECT * FROM pointofsale pos WHERE pos.PointOfSaleID = ?", pointOfSaleID, connection);
	}

	/**
	 * The key is bound with setObject, so it may be a String code or a long id.
	 */
	private void load(String query, java.lang.Object key, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setObject(1, key);
			ResultSet rSet = ps.executeQuery();
			if (rSet.next())
				fill(this, rSet);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The SysUser ids are not read, so loaded rows keep 0 there until they are set.
	 */
	private static PointOfSale fill(PointOfSale pos, ResultSet rSet) throws SQLException {
		pos.PointOfSaleID = rSet.getInt("PointOfSaleID");
		pos.ObjectID = rSet.getInt("ObjectID");
		pos.Code = rSet.getString("PosCode");
		pos.Name = rSet.getString("Name");
		pos.Active = rSet.getBoolean("Active");
		return pos;
	}

	public int getPointOfSaleID() {
		return PointOfSaleID;
	}

	public void setPointOfSaleID(int pointOfSaleID) {
		PointOfSaleID = pointOfSaleID;
	}

	public int getObjectID() {
		return ObjectID;
	}

	public void setObjectID(int objectID) {
		ObjectID = objectID;
	}

	public String getCode() {
		return Code;
	}

	public void setCode(String code) {
		Code = code;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public boolean isActive() {
		return Active;
	}

	public void setActive(boolean active) {
		Active = active;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public long getSysUserAddID() {
		return SysUserAddID;
	}

	public void setSysUserAddID(long sysUserAddID) {
		SysUserAddID = sysUserAddID;
	}

	public long getSysUserEditID() {
		return SysUserEditID;
	}

	public void setSysUserEditID(long sysUserEditID) {
		SysUserEditID = sysUserEditID;
	}

	/**
	 * Identity is the id alone. Two unsaved rows (id 0), or two placeholders with the same id, are
	 * equal. hashCode uses the same id, so the two stay consistent for sets and maps.
	 */
	@Override
	public boolean equals(java.lang.Object o) {
		return o instanceof PointOfSale && ((PointOfSale) o).PointOfSaleID == PointOfSaleID;
	}

	@Override
	public int hashCode() {
		return PointOfSaleID;
	}

	@Override
	public String toString() {
		return Name;
	}

	private static <L extends java.util.List<PointOfSale>> L list(L list, String query, java.lang.Object param, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			if (param != null)
				ps.setObject(1, param);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next())
				list.add(fill(new PointOfSale(), rSet));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Points of sale of the object, by name; a null object gives an empty list. */
	public static ArrayList<PointOfSale> getPosList(Object object, Connection connection) {
		// A null object gives an empty list without querying.
		if (object == null)
			return new ArrayList<>();
		return list(new ArrayList<>(), "SELECT * FROM pointofsale pos WHERE pos.ObjectID = ? ORDER BY pos.Name",
				object.getObjectID(), connection);
	}

	/** Points of sale linked to the department; -1 lists every point of sale. */
	public static ObservableList<PointOfSale> getPOSList(int departmentID, Connection connection) {
		// -1 is the "all departments" placeholder. The list is then not limited to linked points
		// of sale.
		if (departmentID == -1)
			return list(FXCollections.observableArrayList(), "SELECT * FROM pointofsale pos ORDER BY pos.Name", null, connection);
		return list(FXCollections.observableArrayList(),
				"SELECT pos.* FROM pointofsale pos JOIN pointofsaledepartment posd ON posd.PointOfSaleID = pos.PointOfSaleID "
						+ "WHERE posd.DepartmentID = ? ORDER BY pos.Name", departmentID, connection);
	}

	/** Distinct points of sale linked to any of the departments in the comma separated id list. */
	public static ObservableList<PointOfSale> getPOSListByDeparments(String departmentIDs, Connection connection) {
		// DISTINCT keeps a point of sale linked to several of the listed departments from
		// appearing once per link. Spaces are removed because FIND_IN_SET needs a list without
		// them.
		return list(FXCollections.observableArrayList(),
				"SELECT DISTINCT pos.* FROM pointofsale pos JOIN pointofsaledepartment posd ON posd.PointOfSaleID = pos.PointOfSaleID "
						+ "WHERE FIND_IN_SET(posd.DepartmentID, ?) > 0 ORDER BY pos.Name", departmentIDs.replace(" ", ""), connection);
	}

	/** Active points of sale of every object, for linking groups to them. */
	public static ObservableList<PointOfSale> getPOSGroupTableList(Connection connection) {
		// Ordered by object first, so each object's tills stay together.
		return list(FXCollections.observableArrayList(),
				"SELECT * FROM pointofsale pos WHERE pos.Active = TRUE ORDER BY pos.ObjectID, pos.Name", null, connection);
	}

	/** Departments linked to this point of sale. */
	public ObservableList<Department> getDepartmentList(Connection connection) {
		ObservableList<Department> list = FXCollections.observableArrayList();
		String query = "SELECT dep.* FROM department dep JOIN pointofsaledepartment posd ON posd.DepartmentID = dep.DepartmentID "
				+ "WHERE posd.PointOfSaleID = ? ORDER BY dep.Name";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setInt(1, PointOfSaleID);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next())
				list.add(Department.read(rSet));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Inserts the row and keeps the generated id, so insertPOSDepartment can follow. */
	public void insert(ScreensController controller) {
		// If no key comes back or the insert fails, PointOfSaleID keeps its old value, and
		// insertPOSDepartment then links that id.
		String query = "INSERT INTO pointofsale (ObjectID, PosCode, Name, Active, SysUserAddID) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, ObjectID);
			ps.setString(2, Code);
			ps.setString(3, Name);
			ps.setBoolean(4, Active);
			ps.setLong(5, SysUserAddID);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			if (keys.next())
				PointOfSaleID = keys.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(ScreensController controller) {
		// ObjectID and SysUserAddID are not written, so an update never moves a point of sale to
		// another object.
		String query = "UPDATE pointofsale SET PosCode = ?, Name = ?, Active = ?, SysUserEditID = ? WHERE PointOfSaleID = ?";
		SqlUpdate.execute(controller.getSettings().getConnection(), query, Code, Name, Active, SysUserEditID, PointOfSaleID);
	}

	public void delete(ScreensController controller) {
		// Only the pointofsale row is deleted; its pointofsaledepartment rows are left as they
		// are.
		SqlUpdate.execute(controller.getSettings().getConnection(), "DELETE FROM pointofsale WHERE PointOfSaleID = ?", PointOfSaleID);
	}

	/** Links this point of sale to the department; nothing is linked for a missing or placeholder (-1) department. */
	public void insertPOSDepartment(Department department, ScreensController controller) {
		// A negative id, such as the -1 placeholder, means no department was chosen.
		if (department == null || department.getDepartmentID() < 0)
			return;
		SqlUpdate.execute(controller.getSettings().getConnection(), "INSERT INTO pointofsaledepartment (PointOfSaleID, DepartmentID) VALUES (?, ?)", PointOfSaleID,
				department.getDepartmentID());
	}

	/** Replaces the department link of this point of sale. */
	public void updatePOSDepartment(Department department, ScreensController controller) {
		// Removing first leaves at most the one new link. A null or placeholder department just
		// clears the link.
		deletePOSDepartment(controller);
		insertPOSDepartment(department, controller);
	}

	public void deletePOSDepartment(ScreensController controller) {
		// Removes every department link of this point of sale.
		SqlUpdate.execute(controller.getSettings().getConnection(), "DELETE FROM pointofsaledepartment WHERE PointOfSaleID = ?", PointOfSaleID);
	}
}
