/*
 * Reads and writes one kind of document header (type 22 by default) through the shared document
 * table and exposes each row as an object for JavaFX lists. Both getlist overloads select headers
 * by department, an inclusive day range and an optional creator filter, and build one object per
 * row, with an extra user lookup per row. insert and update copy the form fields into a Document
 * and let Document persist them. insertRefund builds a refund header from a fiscal invoice body
 * and response, then inserts the given detail rows under the new id. delete removes the detail
 * rows before the header.
 */
package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.newFiscalization.invoice.Item;

public class NalogZaIspravku {
	private long DocumentID;
	private int Number;
	private Date Date;
	private Date DateFrom;
	private int DepartmentID;
	private User user;
	/**
	 * Persisted in the FullNumber column.
	 */
	private String bi;
	/**
	 * Persisted in the AlternativeFullNumber column.
	 */
	private String ibfm;
	/**
	 * Persisted in the Name column.
	 */
	private String firstLastName;
	private String jmbg;
	private String Note;
	/**
	 * Loaded from documentLocked; no method in this class writes it back.
	 */
	private boolean locked;

	/**
	 * The parameter order differs from the field order: ibfm and firstLastName come before jmbg,
	 * and DateFrom comes before bi, so callers must follow this signature rather than the field
	 * list.
	 */
	public NalogZaIspravku(long DocumentID, int Number, Date Date, int DepartmentID, String ibfm, String firstLastName,
			String jmbg, Date DateFrom, String bi, String Note, User user, boolean locked) {
		this.DocumentID = DocumentID;
		this.Number = Number;
		this.Date = Date;
		this.DepartmentID = DepartmentID;
		this.ibfm = ibfm;
		this.firstLastName = firstLastName;
		this.jmbg = jmbg;
		this.DateFrom = DateFrom;
		this.bi = bi;
		this.Note = Note;
		this.user = user;
		this.locked = locked;
	}

	/**
	 * Leaves every field at its default, so DocumentID is 0 until insert assigns one.
	 */
	public NalogZaIspravku() {

	}

	public void setNote(String note) {
		Note = note;
	}

	public String getNote() {
		return Note;
	}

	public void setBi(String bi) {
		this.bi = bi;
	}

	public String getBi() {
		return bi;
	}

	public long getDocumentID() {
		return DocumentID;
	}

	public void setDocumentID(long documentID) {
		DocumentID = documentID;
	}

	public int getNumber() {
		return Number;
	}

	public void setNumber(int number) {
		Number = number;
	}

	public Date getDate() {
		return Date;
	}

	public void setDate(Date date) {
		Date = date;
	}

	public int getDepartmentID() {
		return DepartmentID;
	}

	public void setDepartmentID(int departmentID) {
		DepartmentID = departmentID;
	}

	public Date getDateFrom() {
		return DateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		DateFrom = dateFrom;
	}

	public String getIbfm() {
		return ibfm;
	}

	public void setIbfm(String ibfm) {
		this.ibfm = ibfm;
	}

	public String getFirstLastName() {
		return firstLastName;
	}

	public void setFirstLastName(String firstLastName) {
		this.firstLastName = firstLastName;
	}

	public String getJmbg() {
		return jmbg;
	}

	public void setJmbg(String jmbg) {
		this.jmbg = jmbg;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Returns type-22 headers of the department whose calendar day lies between dateFrom and
	 * dateTo, both inclusive, sorted by Number descending. A userID of -1 matches every creator
	 * because it is bound to both of the last two placeholders: "-1 = -1" is then true. On
	 * SQLException the trace is printed and the rows collected so far are returned, possibly none.
	 */
	public static ObservableList<NalogZaIspravku> getlist(Department department, Date dateFrom, Date dateTo,
			long userID, Connection connection) {
		ObservableList<NalogZaIspravku> list = FXCollections.observableArrayList();
		String query = "select d.DocumentID,"
				+ "d.Date,"
				+ "d.Number,"
				+ "d.DepartmentID, "
				+ "d.Note, "
				+ "d.Name, "
				+ "d.FullNumber, "
				+ "d.AlternativeFullNumber, "
				+ "d.JMBG, "
				+ "d.DateFrom, "
				+ "d.sysUserAddID, "
				+ "d.documentLocked "
				+ " from document d "
				+ " where d.DocumentTypeID = 22 "
				+ "  and d.DepartmentID = ? and DATE(d.Date) BETWEEN ? and ? and (-1 = ? OR d.sysUserAddID = ?) order by d.Number desc";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setInt(1, department.getDepartmentID());
			// The bounds are compared against DATE(d.Date), so any time of day on dateTo still
			// matches.
			ps.setDate(2, new java.sql.Date(dateFrom.getTime()));
			ps.setDate(3, new java.sql.Date(dateTo.getTime()));
			ps.setLong(4, userID);
			ps.setLong(5, userID);
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				// Date and DateFrom must be non-null in the row, because getTimestamp yields null
				// for SQL NULL and getTime is called on it directly. Each row also triggers one
				// User.getUserByID query on the same connection.
				list.add(new NalogZaIspravku(
						rs1.getLong("DocumentID"),
						rs1.getInt("Number"),
						new Date(rs1.getTimestamp("Date").getTime()),
						rs1.getInt("DepartmentID"),
						rs1.getString("AlternativeFullNumber"),
						rs1.getString("Name"),
						rs1.getString("JMBG"),
						new Date(rs1.getTimestamp("DateFrom").getTime()),
						rs1.getString("FullNumber"),
						rs1.getString("Note"), 
						User.getUserByID(rs1.getLong("sysUserAddID"), connection),
						rs1.getBoolean("documentLocked")));
			}
			ps.close();
			rs1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Same query and mapping as the other overload, but the document type is a parameter, so every
	 * other placeholder index moves up by one.
	 */
	public static ObservableList<NalogZaIspravku> getlist(int docTypeId,Department department, Date dateFrom, Date dateTo,
			long userID, Connection connection) {
		ObservableList<NalogZaIspravku> list = FXCollections.observableArrayList();
		String query = "select d.DocumentID,"
				+ "d.Date,"
				+ "d.Number,"
				+ "d.DepartmentID, "
				+ "d.Note, "
				+ "d.Name, "
				+ "d.FullNumber, "
				+ "d.AlternativeFullNumber, "
				+ "d.JMBG, "
				+ "d.DateFrom, "
				+ "d.sysUserAddID, "
				+ "d.documentLocked "
				+ " from document d "
				+ " where d.DocumentTypeID = ? "
				+ "  and d.DepartmentID = ? and DATE(d.Date) BETWEEN ? and ? and (-1 = ? OR d.sysUserAddID = ?) order by d.Number desc";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setInt(1, docTypeId);
			ps.setInt(2, department.getDepartmentID());
			ps.setDate(3, new java.sql.Date(dateFrom.getTime()));
			ps.setDate(4, new java.sql.Date(dateTo.getTime()));
			ps.setLong(5, userID);
			ps.setLong(6, userID);
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				list.add(new NalogZaIspravku(
						rs1.getLong("DocumentID"),
						rs1.getInt("Number"),
						new Date(rs1.getTimestamp("Date").getTime()),
						rs1.getInt("DepartmentID"),
						rs1.getString("AlternativeFullNumber"),
						rs1.getString("Name"),
						rs1.getString("JMBG"),
						new Date(rs1.getTimestamp("DateFrom").getTime()),
						rs1.getString("FullNumber"),
						rs1.getString("Note"), 
						User.getUserByID(rs1.getLong("sysUserAddID"), connection),
						rs1.getBoolean("documentLocked")));
			}
			ps.close();
			rs1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Creates a new header with type 22 and status 1 from this object's fields. The department is
	 * loaded by DepartmentID only to number the document, and Document.getNextNumber is called
	 * with today's date. The value returned by Document.insert is stored in DocumentID before the
	 * document's own id is returned.
	 */
	public long insert(ScreensController controller) throws SQLException {
		Department department = Department.getById(getDepartmentID(), controller.getSettings().getConnection());
		Document document = new Document();
		document.setDocumentTypeID(22);
		document.setDocumentStatusID(1);

		// The year comes from the current clock, not from the Date field. For example, a Date in
		// December saved the following January gets the January year.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		document.setYear(cal.get(Calendar.YEAR));
		document.setDate(Date);
		document.setNumber(Document.getNextNumber(22, department, controller, LocalDate.now()));
		document.setSysUserAddID(controller.getUser().getUserID());
		document.setDepartmentID(DepartmentID);
		document.setNote(Note);
		document.setName(firstLastName);
		document.setJmbg(jmbg);
		document.setFullNumber(bi);
		document.setAlternativeFullNumber(ibfm);
		document.setDateFrom(DateFrom);
		DocumentID = document.insert(controller);
		return document.getDocumentID();
	}

	/**
	 * Builds a refund header for department 1 regardless of DepartmentID. Training mode takes
	 * precedence and gives type 34 even for a proforma refund. Otherwise REFUND_PROFORMA gives 35
	 * and any other type gives 22. Each branch numbers the document within its own type.
	 */
	public long insertRefund(ScreensController controller, InvoiceBody body, InvoiceResponse response, ObservableList<DocumentDetails> refundItems, PaymentMethod payment, InvoiceType invoiceType)
			throws SQLException {
		Department department = Department.getById(1, controller.getSettings().getConnection());
		Document document = new Document();
		if (controller.getSettings().isTrainingMode()){
			document.setDocumentTypeID(34);
			document.setNumber(Document.getNextNumber(34, department, controller, LocalDate.now()));
		}
		else if (invoiceType == InvoiceType.REFUND_PROFORMA){
			document.setDocumentTypeID(35);
			document.setNumber(Document.getNextNumber(35, department, controller, LocalDate.now()));
		}
		else{
		document.setDocumentTypeID(22);
			document.setNumber(Document.getNextNumber(22, department, controller, LocalDate.now()));
		}
		document.setDocumentStatusID(1);

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		document.setYear(cal.get(Calendar.YEAR));
		document.setDate(Date);
		document.setSysUserAddID(controller.getUser().getUserID());
		document.setDepartmentID(department.getDepartmentID());
		document.setNote("");
		// The header total is the sum of the fiscal items' getTotalAmount values. For example,
		// items of 120.0 and 30.5 give 150.5.
		double sumWithDiscount = 0;
		for (Item item : body.getItems()){
			sumWithDiscount += item.getTotalAmount();
		}
		document.setSumWithDiscount(sumWithDiscount);
		document.setName("");
		document.setJmbg("");
		document.setFullNumber("");
		document.setAlternativeFullNumber("");
		document.setDateFrom(new Date());
		// Links the header to the fiscal response's invoice number and timestamp.
		document.setReferentNumber(response.getInvoiceNumber());
		document.setReferentDateTime(response.getSdcDateTime());
		document.setBuyerIdentification(body.getBuyerId());
		document.setPaymentMethodID(payment.getPaymentMethodID());
		document.setCurrencyDate(new Date());
		// A missing point of sale, or one with id 0, leaves the point-of-sale field unset.
		if (controller.getPointOfSale() != null && controller.getPointOfSale().getPointOfSaleID() != 0)
			document.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());

		// The header is inserted first so that its id exists before the detail rows are tied to
		// it.
		DocumentID = document.insert(controller);

		// A detail is marked closed when any body item has the same name and a quantity equal by
		// ==. Every detail is inserted either way, with the new header id.
		for (DocumentDetails detail : refundItems) {
			for (Item item : body.getItems()){
				if (item.getName().equals(detail.getProductName()) && item.getQuantity() == detail.getQuantity()){
					detail.setClosed(true);
				}
			}
			detail.setDocumentID(DocumentID);
			detail.insert(controller.getSettings().getConnection());

		}

		return document.getDocumentID();
	}

	/**
	 * Reloads the stored document and overwrites its type, status and form fields. An SQLException
	 * reaches the caller.
	 */
	public void update(ScreensController controller) throws SQLException {
		// Only the fields set below are overwritten. Number, year and creator keep the values
		// already stored.
		Document document = Document.getByID(DocumentID, controller.getSettings().getConnection());
		document.setDocumentTypeID(22);
		document.setDocumentStatusID(1);
		document.setDate(Date);
		document.setDepartmentID(DepartmentID);
		document.setNote(Note);
		document.setName(firstLastName);
		document.setJmbg(jmbg);
		document.setFullNumber(bi);
		document.setAlternativeFullNumber(ibfm);
		document.setDateFrom(DateFrom);
		document.update(controller);
	}

	/**
	 * Loads the header only to pass it to deleteDetailes, then removes the header row by id.
	 */
	public void delete(Connection connection) throws SQLException {
		Document d = Document.getByID(DocumentID, connection);
		DocumentDetails.deleteDetailes(d, connection);
		Document.delete(DocumentID, connection);
	}

	/**
	 * Marks every detail row of the given document as closed. It uses the argument rather than
	 * this object's DocumentID, and SQL errors are printed and swallowed.
	 */
	public void updateDocument(ScreensController controller, long documentID) {
		String query = "update documentdetails set closed=true where DocumentID= ?";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
			ps.setLong(1, documentID);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
