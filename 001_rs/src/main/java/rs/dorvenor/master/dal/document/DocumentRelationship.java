package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.WorkDay;

/**
 * Link between two documents (documentrelationship table): a parent and the child made from it,
 * e.g. an invoice and its bill, an internal dispatch and its internal receipt, a proforma and its
 * reservation. RelationshipTypeID names the kind of link (relationshiptype table).
 */
public class DocumentRelationship {

	private long documentParentID;
	private long documentChildID;
	private int relationshipTypeID;
	private boolean active;
	private long sysUserAddID;
	private Date sysDTCreated;

	public long getDocumentParentID() { return documentParentID; }
	public void setDocumentParentID(long documentParentID) { this.documentParentID = documentParentID; }
	public long getDocumentChildID() { return documentChildID; }
	public void setDocumentChildID(long documentChildID) { this.documentChildID = documentChildID; }
	public int getRelationshipTypeID() { return relationshipTypeID; }
	public void setRelationshipTypeID(int relationshipTypeID) { this.relationshipTypeID = relationshipTypeID; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public long getSysUserAddID() { return sysUserAddID; }
	public void setSysUserAddID(long sysUserAddID) { this.sysUserAddID = sysUserAddID; }
	public Date getSysDTCreated() { return sysDTCreated; }
	public void setSysDTCreated(Date sysDTCreated) { this.sysDTCreated = sysDTCreated; }

	public void insert(Connection connection) {
		String query = "insert into documentrelationship (DocumentParentID, DocumentChildID, RelationshipTypeID, Active, sysUserAddID, sysDTCreated) values (?,?,?,?,?,?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setLong(1, documentParentID);
			ps.setLong(2, documentChildID);
			ps.setInt(3, relationshipTypeID);
			ps.setBoolean(4, active);
			ps.setLong(5, sysUserAddID);
			// The creation time defaults to now when unset; insert errors are printed, not thrown.
			ps.setTimestamp(6, new Timestamp((sysDTCreated == null ? new Date() : sysDTCreated).getTime()));
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** The (latest) child of the parent document, or 0 when it has none. */
	public static long getChildID(long parentID, ScreensController controller) {
		// With several children, the one with the highest id is returned.
		return getLong("select DocumentChildID from documentrelationship where DocumentParentID = ? order by DocumentChildID desc limit 1", parentID, controller.getSettings().getConnection());
	}

	/** The (latest) parent of the child document, or 0 when it has none. */
	public static long getParentID(long childID, ScreensController controller) {
		// With several parents, the highest id is returned.
		return getLong("select DocumentParentID from documentrelationship where DocumentChildID = ? order by DocumentParentID desc limit 1", childID, controller.getSettings().getConnection());
	}

	/** Removes every link in which the document is the child. */
	public static void deleteByChildID(Document document, ScreensController controller) throws SQLException {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("delete from documentrelationship where DocumentChildID = ?")) {
			ps.setLong(1, document.getDocumentID());
			ps.executeUpdate();
		}
	}

	/** Removes every link in which the document takes part, as parent or child. */
	public static void deleteByDocumentID(long documentID, Connection connection) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("delete from documentrelationship where DocumentChildID = ? or DocumentParentID = ?")) {
			ps.setLong(1, documentID);
			ps.setLong(2, documentID);
			ps.executeUpdate();
		}
	}

	/** Links whose child or parent is dated after the work day. */
	public static void deleteAll(WorkDay wDay, ScreensController controller) {
		// The join matches either end, so a link is removed when its parent or its child is dated
		// after the work day.
		DocumentPayment.delete("delete dr from documentrelationship dr join document d on d.DocumentID = dr.DocumentChildID or d.DocumentID = dr.DocumentParentID where d.Date > ?", wDay, controller);
	}

	/** Links of bills (types 3, 4, 17) dated before the work day. */
	public static void deleteAllBills(WorkDay wDay, ScreensController controller) {
		// Removed when either end is a bill dated before the work day.
		DocumentPayment.delete("delete dr from documentrelationship dr join document d on d.DocumentID = dr.DocumentChildID or d.DocumentID = dr.DocumentParentID where d.Date < ? and d.DocumentTypeID in (3,4,17)", wDay, controller);
	}

	/**
	 * Reads the first column of the first row for one long parameter. A missing row, a NULL value
	 * and an SQL error all give 0, so callers cannot tell them apart.
	 */
	static long getLong(String query, long key, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setLong(1, key);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) return rs.getLong(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
