package rs.dorvenor.master.dal.document;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.person.Person;

/**
 * Goods receipt from a supplier (document type 1, "PR"): its lines bring stock in. The same
 * header also serves the return to the supplier (type 9), which takes stock out. The supplier is
 * the document's person, the comment its note, the payment date its currency date; realized means
 * paid.
 */
public class Prijemnica extends Document {

	public static final int TYPE = 1;
	/**
	 * Returns share this class and its supplier fields; only the type id differs.
	 */
	public static final int TYPE_POVRAT = 9;

	/**
	 * Filled by load(), not by query(), so both stay null on a row that was never passed through
	 * load().
	 */
	private Person dobavljac;
	private DocumentStatus documentStatus;

	public Person getDobavljac() { return dobavljac; }
	@Override
	public void setDobavljac(Person dobavljac) {
		this.dobavljac = dobavljac;
		// Stored here as the object and also passed on to the Document setter.
		super.setDobavljac(dobavljac);
	}
	public DocumentStatus getDocumentStatus() { return documentStatus; }
	public void setDocumentStatus(DocumentStatus documentStatus) {
		this.documentStatus = documentStatus;
		// A null status clears the object but leaves the previous DocumentStatusID.
		if (documentStatus != null) setDocumentStatusID(documentStatus.getDocumentStatusID());
	}
	public String getComment() { return getNote(); }
	public Date getPaymentDate() { return getCurrencyDate(); }

	/** Writes a new receipt delivered on deliveryDate (also its date when none is set); returns its id, -1 on failure. */
	public long insert(ScreensController controller, Date deliveryDate) {
		setDocumentTypeID(TYPE);
		setDeliveryDate(deliveryDate);
		// The delivery date is used only when no date is set; an existing date is kept.
		if (getDate() == null) setDate(deliveryDate);
		return save(controller);
	}

	/** Writes a new return to the supplier (type 9); returns its id, -1 on failure. */
	public long insertPovrat(ScreensController controller) {
		setDocumentTypeID(TYPE_POVRAT);
		if (getDate() == null) setDate(new Date());
		return save(controller);
	}

	long save(ScreensController controller) {
		if (getDocumentStatusID() == 0) setDocumentStatusID(1);
		// The adding user is set only when none is set yet and someone is logged in.
		if (getSysUserAddID() == 0 && controller.getUser() != null) setSysUserAddID(controller.getUser().getUserID());
		// Year is the four-digit year of the date in the default time zone. With no date, Year is
		// left unchanged.
		if (getDate() != null) setYear(Integer.parseInt(new SimpleDateFormat("yyyy").format(getDate())));
		return super.insert(controller);
	}

	/** Writes the header back; a locked document is not changed (the user is told). */
	@Override
	public void update(ScreensController controller) {
		try {
			// A failing write is only printed and is not passed to the caller.
			super.update(controller);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** True when a receipt with this external (supplier's) number already exists from the supplier. */
	public static boolean exists(String externalNumber, Person person, Connection connection) {
		// A null supplier binds NULL, and PersonID = NULL is never true in SQL, so the result is
		// then false.
		return count("select count(*) from document where DocumentTypeID = " + TYPE + " and ExternalNumber = ? and PersonID = ?", connection,
				externalNumber, person == null ? null : person.getPersonID()) > 0;
	}

	/** True when the number is already used by a receipt of the same department in the year of the date (numbers run per department). */
	public boolean existsNumber(String number, Date date, Connection connection) {
		// A type of 0 (not set yet) is checked as a receipt. coalesce maps a NULL department to 0
		// so it can be compared with an unset department id. DocumentID <> ? leaves this document
		// out, so a saved receipt keeping its own number is not counted as a duplicate. The year
		// is that of the date, or of today when the date is null.
		return count("select count(*) from document where DocumentTypeID = ? and Number = ? and Year = ? and coalesce(DepartmentID, 0) = ? and DocumentID <> ?", connection,
				getDocumentTypeID() == 0 ? TYPE : getDocumentTypeID(), number, Integer.parseInt(new SimpleDateFormat("yyyy").format(date == null ? new Date() : date)),
				getDepartmentID(), getDocumentID()) > 0;
	}

	/**
	 * Returns 0 both for no row and for an SQL error, so callers treat an error as "does not
	 * exist". Parameters are bound in order, starting at 1.
	 */
	static long count(String query, Connection connection, Object... params) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			java.sql.ResultSet rs = ps.executeQuery();
			if (rs.next()) return rs.getLong(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Receipts of a department delivered from..to, of one supplier (-1 all), newest first. */
	public static ObservableList<Prijemnica> getList(Date from, Date to, Department department, long personID, ScreensController controller) {
		return list(TYPE, from, to, department, personID, controller);
	}

	/** Returns to suppliers of a department dated from..to, of one supplier (-1 all). */
	public static ObservableList<Prijemnica> getPovratList(Date from, Date to, Department department, long personID, ScreensController controller) {
		return list(TYPE_POVRAT, from, to, department, personID, controller);
	}

	static ObservableList<Prijemnica> list(int type, Date from, Date to, Department department, long personID, ScreensController controller) {
		ObservableList<Prijemnica> list = FXCollections.observableArrayList();
		Connection connection = controller.getSettings().getConnection();
		// personID is bound twice, and -1 turns off the supplier filter. The range uses the
		// delivery date, or the document date when there is none, compared by day only.
		for (Prijemnica p : query(Prijemnica::new, "where d.DocumentTypeID = ? and d.DepartmentID = ? and (? = -1 or d.PersonID = ?) and DATE(coalesce(d.DeliveryDate, d.Date)) between DATE(?) and DATE(?) "
				+ "order by coalesce(d.DeliveryDate, d.Date) desc", connection, type, department.getDepartmentID(), personID, personID, ts(from), ts(to)))
			list.add(load(p, controller));
		return list;
	}

	/** Loads the supplier and status of a read receipt. */
	static <T extends Prijemnica> T load(T p, ScreensController controller) {
		// Private fields of Prijemnica cannot be reached through the type variable T, so they are
		// set through this Prijemnica reference.
		Prijemnica r = p;
		// A PersonID of 0 or less means no supplier.
		r.dobavljac = p.getPersonID() > 0 ? Person.getById(p.getPersonID(), controller) : null;
		r.documentStatus = DocumentStatus.getByID(p.getDocumentStatusID(), controller.getSettings().getConnection());
		return p;
	}

	/** Writes the receipt with its lines to an XML file. */
	public void exportToXml(String path, ScreensController controller) throws SQLException, FileNotFoundException, UnsupportedEncodingException {
		// Dates are written as local time without a time zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Document>\n");
		tag(sb, "  ", "Type", getDocumentTypeID());
		tag(sb, "  ", "Number", getNumber());
		tag(sb, "  ", "ExternalNumber", getExternalNumber());
		tag(sb, "  ", "Date", getDate() == null ? "" : f.format(getDate()));
		tag(sb, "  ", "DeliveryDate", getDeliveryDate() == null ? "" : f.format(getDeliveryDate()));
		tag(sb, "  ", "PaymentDate", getPaymentDate() == null ? "" : f.format(getPaymentDate()));
		tag(sb, "  ", "SupplierID", getPersonID());
		tag(sb, "  ", "Supplier", dobavljac == null ? "" : dobavljac.getName());
		tag(sb, "  ", "Note", getNote());
		tag(sb, "  ", "Sum", getSum());
		tag(sb, "  ", "SumWithDiscount", getSumWithDiscount());
		sb.append("  <Items>\n");
		for (DocumentDetails dd : DocumentDetails.getObeservableList(getDocumentID(), controller.getSettings().getConnection())) {
			sb.append("    <Item>\n");
			tag(sb, "      ", "Code", dd.getProductCode());
			tag(sb, "      ", "Name", dd.getProductName());
			tag(sb, "      ", "Quantity", dd.getQuantity());
			tag(sb, "      ", "Price", dd.getPrice());
			tag(sb, "      ", "Discount", dd.getDiscount());
			tag(sb, "      ", "PriceWithDiscount", dd.getPriceWithDiscount());
			tag(sb, "      ", "PurchasePrice", dd.getPurchacePrice());
			tag(sb, "      ", "SellPrice", dd.getNewPrice());
			sb.append("    </Item>\n");
		}
		sb.append("  </Items>\n</Document>\n");
		// PrintWriter creates or overwrites the file. Write errors are not thrown; the writer
		// records them instead.
		try (PrintWriter w = new PrintWriter(path, "UTF-8")) {
			w.write(sb.toString());
		}
	}

	private static void tag(StringBuilder sb, String indent, String name, Object value) {
		// & is replaced first, so the entities added after it are not escaped again. Element text
		// needs only these three characters escaped. A null value gives an empty element.
		String v = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		sb.append(indent).append('<').append(name).append('>').append(v).append("</").append(name).append(">\n");
	}
}
