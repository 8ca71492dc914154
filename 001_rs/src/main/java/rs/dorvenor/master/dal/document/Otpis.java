package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import javafx.collections.ObservableList;
import rs.dorvenor.master.dal.Department;

import rs.dorvenor.master.ScreensController;

/**
 * Write-off (document type 7): its lines (OtpisDetailes) take the written-off stock out of the
 * department. The comment is the document's note.
 */
public class Otpis extends Document {

	/**
	 * Written into DocumentTypeID on insert and used to filter the list query.
	 */
	public static final int TYPE = 7;

	public String getComment() { return getNote(); }

	/** Write-offs of a department dated from..to, newest first (the write-off list). */
	public static ObservableList<Otpis> getList(Date from, Date to, Department department, Connection connection) {
		return query(Otpis::new, "where d.DocumentTypeID = ? and d.DepartmentID = ? and DATE(d.Date) between DATE(?) and DATE(?) order by d.Date desc",
				connection, TYPE, department.getDepartmentID(), ts(from), ts(to));
	}

	/** Writes a new write-off and returns its id; -1 when it could not be written (e.g. locked period). */
	@Override
	public long insert(ScreensController controller) {
		setDocumentTypeID(TYPE);
		// Status 0 means unset, so a new write-off starts with status 1.
		if (getDocumentStatusID() == 0) setDocumentStatusID(1);
		// Year follows the document date. With no date, Year keeps whatever value was set before.
		if (getDate() != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(getDate());
			setYear(c.get(Calendar.YEAR));
		}
		return super.insert(controller);
	}

	/** Writes the header back; a locked write-off is not changed. */
	@Override
	public void update(ScreensController controller) {
		try {
			// A failing write is only printed, so the caller cannot tell whether the header was
			// stored.
			super.update(controller);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
