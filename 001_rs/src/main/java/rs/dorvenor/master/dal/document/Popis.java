package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;

/**
 * Stock-take of a department: type 5 (popis), 21 (working count) or, once accepted as the new
 * opening stock, 11 (početno stanje). Its lines (PopisDetailes) hold the counted quantity and, in
 * Costs, the booked stock.
 */
public class Popis extends Document {

	/** Stock-takes of one kind in a department dated from..to, newest first. */
	public static ObservableList<Popis> getList(Date from, Date to, Department department, int documentTypeID, Connection connection) {
		// documentTypeID is bound as given, so the same list serves types 5, 21 and 11.
		return query(Popis::new, "where d.DocumentTypeID = ? and d.DepartmentID = ? and DATE(d.Date) between DATE(?) and DATE(?) order by d.Date desc",
				connection, documentTypeID, department.getDepartmentID(), ts(from), ts(to));
	}

	/** Writes a new stock-take of the given kind and returns its id; SQLException when it was not written. */
	public long insert(int documentTypeID, ScreensController controller) throws SQLException {
		setDocumentTypeID(documentTypeID);
		if (getDocumentStatusID() == 0) setDocumentStatusID(1);
		// A stock-take always gets a date, so Year below is always set from it.
		if (getDate() == null) setDate(new Date());
		Calendar c = Calendar.getInstance();
		c.setTime(getDate());
		setYear(c.get(Calendar.YEAR));
		long id = super.insert(controller);
		// super.insert reports failure as an id of 0 or below. Here that becomes an exception, so
		// callers cannot mistake a failed write for a saved one.
		if (id <= 0) throw new SQLException("Popis nije snimljen.");
		return id;
	}

	/** Writes the header back as the given kind (e.g. 11 when a count becomes the opening stock). */
	public void update(int documentTypeID, ScreensController controller) {
		// The kind is set before the write, so the object keeps the new kind even when the update
		// fails.
		setDocumentTypeID(documentTypeID);
		try {
			super.update(controller);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
