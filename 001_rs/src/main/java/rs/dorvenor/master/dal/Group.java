/*
 * Loads and saves front-screen product groups. The private list maps each row to a Group, decoding
 * a non-empty Picture blob into a JavaFX Image, and getList and getGroupList supply only the
 * filter and ordering. createNewGroup and updateGroup bind the bean's fields and stream the
 * picture straight from a file; delete removes the row by id. SQL and file errors are printed and
 * swallowed: reads then return an empty or partial list, and createNewGroup returns 0.
 */
package rs.dorvenor.master.dal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the `group` table: a front-screen product group with a button colour and an optional
 * picture (stored as a blob). ParentID 0 (or NULL) marks a top-level group. toString returns the name.
 */
public class Group {
	private int groupID;
	private int parentGroupID;
	private String name;
	/**
	 * Starts true, so a group built with either constructor is saved active unless it is switched
	 * off.
	 */
	private boolean active = true;
	private String color;
	private Image picture;
	private Date sysDTCreated;
	private Date sysDTEdit;
	private long sysUserAddID;
	private long sysUserEditID;

	public Group() {
	}

	/** Placeholder entries such as (-1, "Sve grupe"). */
	public Group(int groupID, String name) {
		this.groupID = groupID;
		this.name = name;
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public int getParentGroupID() {
		return parentGroupID;
	}

	public void setParentGroupID(int parentGroupID) {
		this.parentGroupID = parentGroupID;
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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Image getPicture() {
		return picture;
	}

	public void setPicture(Image picture) {
		this.picture = picture;
	}

	public Date getSysDTCreated() {
		return sysDTCreated;
	}

	public void setSysDTCreated(Date sysDTCreated) {
		this.sysDTCreated = sysDTCreated;
	}

	public Date getSysDTEdit() {
		return sysDTEdit;
	}

	public void setSysDTEdit(Date sysDTEdit) {
		this.sysDTEdit = sysDTEdit;
	}

	public long getSysUserAddID() {
		return sysUserAddID;
	}

	public void setSysUserAddID(long sysUserAddID) {
		this.sysUserAddID = sysUserAddID;
	}

	public long getSysUserEditID() {
		return sysUserEditID;
	}

	public void setSysUserEditID(long sysUserEditID) {
		this.sysUserEditID = sysUserEditID;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * param fills the single placeholder as a string; null means the query has none.
	 */
	private static ObservableList<Group> list(ScreensController controller, String query, String param) {
		ObservableList<Group> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			if (param != null)
				ps.setString(1, param);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				Group g = new Group();
				g.groupID = rSet.getInt("GroupID");
				// getInt returns 0 for a NULL ParentID, so NULL and 0 both read back as top-level.
				g.parentGroupID = rSet.getInt("ParentID");
				g.name = rSet.getString("Name");
				g.active = rSet.getBoolean("Active");
				g.color = rSet.getString("Color");
				byte[] bytes = rSet.getBytes("Picture");
				// A NULL or zero-length blob leaves picture null rather than building an Image
				// from no bytes.
				if (bytes != null && bytes.length > 0)
					g.picture = new Image(new ByteArrayInputStream(bytes));
				g.sysDTCreated = rSet.getTimestamp("sysDTCreated");
				g.sysDTEdit = rSet.getTimestamp("sysDTEdit");
				// getLong yields 0 for a NULL user id.
				g.sysUserAddID = rSet.getLong("sysUserAddID");
				g.sysUserEditID = rSet.getLong("sysUserEditID");
				list.add(g);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Groups whose name contains the filter, each parent followed by its subgroups. */
	public static ObservableList<Group> getList(String filter, ScreensController controller) {
		// Sort keys: a parent sorts by its own id and a child by its parent's id, then parents
		// before children, then by name. Example: parent 3, parent 5 and child 9 with ParentID 5
		// get keys (3,0), (5,0) and (5,1), so the order is 3, 5, 9. A child that matches the
		// filter is listed even when its parent does not match.
		return list(controller, "SELECT g.* FROM `group` g WHERE g.Name LIKE ? "
				+ "ORDER BY IF(COALESCE(g.ParentID, 0) = 0, g.GroupID, g.ParentID), COALESCE(g.ParentID, 0) <> 0, g.Name", "%" + filter + "%");
	}

	/** Active top-level groups, the possible parents of a new group. */
	public static ObservableList<Group> getGroupList(ScreensController controller) {
		return list(controller, "SELECT g.* FROM `group` g WHERE g.Active = TRUE AND COALESCE(g.ParentID, 0) = 0 ORDER BY g.Name", null);
	}

	/** Inserts the group with the picture file (or none) and returns the new GroupID, 0 on error. */
	public int createNewGroup(ScreensController controller, File pictureFile) {
		String query = "INSERT INTO `group` (ParentID, Name, Active, Color, Picture, sysDTCreated, sysUserAddID) VALUES (?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				InputStream in = pictureFile == null ? null : new FileInputStream(pictureFile)) {
			// A negative parent, such as the -1 placeholder, is stored as 0, which makes the group
			// top-level.
			ps.setInt(1, parentGroupID < 0 ? 0 : parentGroupID);
			ps.setString(2, name);
			ps.setBoolean(3, active);
			// Grey is the default button colour when none is set.
			ps.setString(4, color == null ? "#A0A0A0" : color);
			ps.setBinaryStream(5, in);
			// The creation time defaults to the current time when the bean has none.
			ps.setTimestamp(6, new Timestamp((sysDTCreated == null ? new Date() : sysDTCreated).getTime()));
			ps.setLong(7, sysUserAddID);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			if (keys.next())
				groupID = keys.getInt(1);
			// If the driver returns no key, this returns whatever groupID the bean already held.
			return groupID;
		} catch (SQLException | IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Updates the group; the stored picture is replaced only when a picture file is given. */
	public void updateGroup(ScreensController controller, File pictureFile) {
		String query = "UPDATE `group` SET ParentID = ?, Name = ?, Active = ?, Color = ?, sysDTEdit = ?, sysUserEditID = ?"
				+ (pictureFile != null ? ", Picture = ?" : "") + " WHERE GroupID = ?";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
				InputStream in = pictureFile == null ? null : new FileInputStream(pictureFile)) {
			ps.setInt(1, parentGroupID < 0 ? 0 : parentGroupID);
			ps.setString(2, name);
			ps.setBoolean(3, active);
			ps.setString(4, color);
			ps.setTimestamp(5, new Timestamp((sysDTEdit == null ? new Date() : sysDTEdit).getTime()));
			ps.setLong(6, sysUserEditID);
			// i holds the next free parameter position, so GroupID always binds last.
			int i = 7;
			// in is non-null exactly when pictureFile is, so this matches the clause appended to
			// the query.
			if (in != null)
				ps.setBinaryStream(i++, in);
			ps.setInt(i, groupID);
			ps.executeUpdate();
		} catch (SQLException | IOException e) {
			e.printStackTrace();
		}
	}

	/** Fails (trace printed) while products or points of sale still refer to the group. */
	public void delete(ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("DELETE FROM `group` WHERE GroupID = ?")) {
			ps.setInt(1, groupID);
			// An id that matches no row deletes nothing and raises no error.
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
