package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the posmenu table: a back-office menu entry. Entries with IsCommand false are top-level
 * groups (accordion panes), commands sit under a group through ParentPosMenuID and carry the Code the
 * back office dispatches on. posmenuuser grants entries to users; the menu shows only granted,
 * Active entries. Two entries are equal when their
 * ids are; selected is only a UI flag.
 */
public class PosMenu {
	int PosMenuID;
	private int ParentPosMenuID;
	private String Code;
	private String Title;
	private boolean IsCommand;
	private boolean selected;

	public int getPosMenuID() {
		return PosMenuID;
	}

	public void setPosMenuID(int posMenuID) {
		PosMenuID = posMenuID;
	}

	public int getParentPosMenuID() {
		return ParentPosMenuID;
	}

	public void setParentPosMenuID(int parentPosMenuID) {
		ParentPosMenuID = parentPosMenuID;
	}

	public String getCode() {
		return Code;
	}

	public void setCode(String code) {
		Code = code;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public boolean isIsCommand() {
		return IsCommand;
	}

	public void setIsCommand(boolean isCommand) {
		IsCommand = isCommand;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		// Identity is the id alone, matching hashCode. Two unsaved entries, both with id 0, count
		// as equal.
		return o instanceof PosMenu && ((PosMenu) o).PosMenuID == PosMenuID;
	}

	@Override
	public int hashCode() {
		return PosMenuID;
	}

	@Override
	public String toString() {
		// List and combo controls show this text; it is null when the row has no title.
		return Title;
	}

	/**
	 * Parameters bind in order to placeholders 1, 2 and so on. On a database error the stack trace
	 * is printed and the rows read so far are returned, possibly none.
	 */
	private static <L extends List<PosMenu>> L list(L list, String query, Connection connection, java.lang.Object... params) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				PosMenu pm = new PosMenu();
				pm.PosMenuID = rSet.getInt("PosMenuID");
				// JDBC getInt returns 0 for SQL NULL, so top-level groups, stored with a NULL
				// parent, read back with parent 0.
				pm.ParentPosMenuID = rSet.getInt("ParentPosMenuID");
				pm.Code = rSet.getString("Code");
				pm.Title = rSet.getString("Title");
				pm.IsCommand = rSet.getBoolean("IsCommand");
				list.add(pm);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	private static PosMenu first(String query, Connection connection, java.lang.Object param) {
		// LIMIT 1 is appended, so the query must end with its WHERE clause. When several rows
		// match, whichever the database returns first wins.
		ArrayList<PosMenu> list = list(new ArrayList<>(), query + " LIMIT 1", connection, param);
		return list.isEmpty() ? null : list.get(0);
	}

	/** null when no entry has this code. */
	public static PosMenu getByPosMenuCode(String code, Connection connection) {
		return first("SELECT * FROM posmenu pm WHERE pm.Code = ?", connection, code);
	}

	/** null when no entry has exactly this title. */
	public static PosMenu getByPosMenuName(String title, Connection connection) {
		return first("SELECT * FROM posmenu pm WHERE pm.Title = ?", connection, title);
	}

	/** Every entry, by id. */
	public static ObservableList<PosMenu> getFullPosMenuList(Connection connection) {
		return list(FXCollections.observableArrayList(), "SELECT * FROM posmenu pm ORDER BY pm.PosMenuID", connection);
	}

	/** Entries matching the caller's WHERE clause (written by the code, never user input), by id. */
	public static ObservableList<PosMenu> getFullList(Connection connection, String where) {
		// where is pasted verbatim between the table name and ORDER BY. It must be empty or a
		// complete clause starting with WHERE, and must not carry its own ORDER BY.
		return list(FXCollections.observableArrayList(), "SELECT * FROM posmenu " + where + " ORDER BY PosMenuID", connection);
	}

	/** Entries granted to the user, by id. */
	public static ObservableList<PosMenu> getFullListID(long userID, Connection connection) {
		return list(FXCollections.observableArrayList(),
				"SELECT pm.* FROM posmenu pm JOIN posmenuuser pmu ON pmu.PosMenuID = pm.PosMenuID WHERE pmu.UserID = ? ORDER BY pm.PosMenuID",
				connection, userID);
	}

	/** Groups granted to the user: the panes of the back-office menu. */
	public static ArrayList<PosMenu> getLightList(long userID, Connection connection) {
		return list(new ArrayList<>(), "SELECT pm.* FROM posmenu pm JOIN posmenuuser pmu ON pmu.PosMenuID = pm.PosMenuID "
				+ "WHERE pmu.UserID = ? AND pm.IsCommand = FALSE AND pm.Active = TRUE ORDER BY pm.PosMenuID", connection, userID);
	}

	/** Entries of the group granted to the user: the buttons of one pane. */
	public static ArrayList<PosMenu> getListLight(int parentPosMenuID, long userID, Connection connection) {
		// Filters on parent, grant and Active but not on IsCommand. Any granted active child of
		// the group is returned, whatever its kind.
		return list(new ArrayList<>(), "SELECT pm.* FROM posmenu pm JOIN posmenuuser pmu ON pmu.PosMenuID = pm.PosMenuID "
				+ "WHERE pm.ParentPosMenuID = ? AND pmu.UserID = ? AND pm.Active = TRUE ORDER BY pm.PosMenuID", connection, parentPosMenuID, userID);
	}

	/** Adds an active command entry under the parent entry. */
	public static void insert(ScreensController controller, String code, String title, int parentPosMenuID) {
		SqlUpdate.execute(controller.getSettings().getConnection(),
				"INSERT INTO posmenu (ParentPosMenuID, Code, Title, IsCommand, Active) VALUES (?, ?, ?, TRUE, TRUE)", parentPosMenuID, code, title);
	}

	/** Adds a top-level group entry; active 1 shows it, 0 keeps it hidden. */
	public static void insertMenu(ScreensController controller, String code, String title, int active) {
		SqlUpdate.execute(controller.getSettings().getConnection(),
				"INSERT INTO posmenu (ParentPosMenuID, Code, Title, IsCommand, Active) VALUES (NULL, ?, ?, FALSE, ?)", code, title, active == 1);
	}

	public static void updateTitle(String code, String title, Connection connection) {
		SqlUpdate.execute(connection, "UPDATE posmenu SET Title = ? WHERE Code = ?", title, code);
	}

	public static void edit(ScreensController controller, String code, String title) {
		updateTitle(code, title, controller.getSettings().getConnection());
	}

	/** Removes the entry with this code and its grants. */
	public static void delete(String code, ScreensController controller) {
		Connection connection = controller.getSettings().getConnection();
		// Grants go first because their subquery finds the ids through posmenu. If the entry were
		// deleted first, the subquery would match nothing and the grants would stay behind.
		SqlUpdate.execute(connection, "DELETE FROM posmenuuser WHERE PosMenuID IN (SELECT PosMenuID FROM posmenu WHERE Code = ?)", code);
		SqlUpdate.execute(connection, "DELETE FROM posmenu WHERE Code = ?", code);
	}

	public void update(ScreensController controller) {
		// Active is not written, so the update keeps the stored visibility.
		SqlUpdate.execute(controller.getSettings().getConnection(),
				"UPDATE posmenu SET ParentPosMenuID = ?, Code = ?, Title = ?, IsCommand = ? WHERE PosMenuID = ?", ParentPosMenuID, Code, Title,
				IsCommand, PosMenuID);
	}

	public static void deleteAllPosMenuUserByUserID(long userID, ScreensController controller) {
		SqlUpdate.execute(controller.getSettings().getConnection(), "DELETE FROM posmenuuser WHERE UserID = ?", userID);
	}

	public static void insertUserIntoPosMenuUser(long userID, int posMenuID, Connection connection) {
		SqlUpdate.execute(connection, "INSERT INTO posmenuuser (UserID, PosMenuID) VALUES (?, ?)", userID, posMenuID);
	}
}
