package rs.dorvenor.master.dal.document;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.layout.Pane;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.Person;

/**
 * Header of any document (document table): bills, invoices, proformas, delivery notes, goods
 * receipts, returns, write-offs, stock-takes, orders, reservations, refunds, internal transfers.
 * The kind is DocumentTypeID (documenttype; its Stock sign says how the lines move stock), the
 * number runs per kind and year (getNextNumber). Lines are DocumentDetails, payments
 * DocumentPayment, links to other documents DocumentRelationship. A document in a locked period
 * (documentLocked, set by DocumentLocker) can no longer be changed or deleted. A cancelled
 * document has the status named "Storniran".
 */
public class Document {

	private long documentID;
	private int documentTypeID;
	private int documentStatusID;
	private int year;
	private int number;
	private String fullNumber;
	private String alternativeFullNumber;
	private String externalNumber;
	private Date date;
	private Date deliveryDate;
	private Date currencyDate;
	private Date dateFrom;
	private long personID;
	private long cashBuyersID;
	private int departmentID;
	private int warehouseID;
	private int pointOfSaleID;
	private long workDayID;
	private int paymentMethodID;
	private String note;
	private String note2;
	private String name;
	private String jmbg;
	private String place;
	private double sum;
	private double sumWithDiscount;
	private double discount;
	private double paid;
	private double dependentExpenses;
	private boolean realized;
	private boolean reservated;
	private String payCardSlipNumber;
	private String referentNumber;
	private String referentDateTime;
	private String refExternalNumber;
	private String buyerIdentification;
	private String buyerCostCenterId;
	private boolean locked;
	private long sysUserAddID;
	private long sysUserEditID;
	private Date sysDTCreated;
	private Date sysDTEdit;
	// read-only values filled by the lists
	private String statusName;
	private String personName;
	private String paymentMethodName;
	private String order;
	private String nazivDokumenta;
	private double ulaz, izlaz, stanje, nabavnaCena, nabavnaVrednost, prodajnaCena, prodajnaVrednost;

	public long getDocumentID() { return documentID; }
	public void setDocumentID(long documentID) { this.documentID = documentID; }
	public int getDocumentTypeID() { return documentTypeID; }
	public void setDocumentTypeID(int documentTypeID) { this.documentTypeID = documentTypeID; }
	public int getDocumentStatusID() { return documentStatusID; }
	public void setDocumentStatusID(int documentStatusID) { this.documentStatusID = documentStatusID; }
	public int getYear() { return year; }
	public void setYear(int year) { this.year = year; }
	public int getNumber() { return number; }
	public void setNumber(int number) { this.number = number; }
	public String getFullNumber() { return fullNumber; }
	public void setFullNumber(String fullNumber) { this.fullNumber = fullNumber; }
	/** The fiscal bill number (BI) is kept in FullNumber. */
	public String getBi() { return fullNumber; }
	public String getAlternativeFullNumber() { return alternativeFullNumber; }
	public void setAlternativeFullNumber(String alternativeFullNumber) { this.alternativeFullNumber = alternativeFullNumber; }
	public String getExternalNumber() { return externalNumber; }
	public void setExternalNumber(String externalNumber) { this.externalNumber = externalNumber; }
	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public Date getDeliveryDate() { return deliveryDate; }
	public void setDeliveryDate(Date deliveryDate) { this.deliveryDate = deliveryDate; }
	public Date getCurrencyDate() { return currencyDate; }
	public void setCurrencyDate(Date currencyDate) { this.currencyDate = currencyDate; }
	/** The payment date is stored as CurrencyDate. */
	public void setPaymentDate(Date paymentDate) { this.currencyDate = paymentDate; }
	public Date getDateFrom() { return dateFrom; }
	public void setDateFrom(Date dateFrom) { this.dateFrom = dateFrom; }
	public long getPersonID() { return personID; }
	public void setPersonID(long personID) { this.personID = personID; }
	public void setPersonName(String personName) { this.personName = personName; }
	/** Sets the person (supplier or buyer) of the document. */
	public void setPerson(Person person) { this.personID = person == null ? 0 : person.getPersonID(); }
	public void setDobavljac(Person person) { setPerson(person); }
	public long getCashBuyersID() { return cashBuyersID; }
	public void setCashBuyersID(long cashBuyersID) { this.cashBuyersID = cashBuyersID; }
	public int getDepartmentID() { return departmentID; }
	public void setDepartmentID(int departmentID) { this.departmentID = departmentID; }
	public int getWarehouseID() { return warehouseID; }
	public void setWarehouseID(int warehouseID) { this.warehouseID = warehouseID; }
	public int getPointOfSaleID() { return pointOfSaleID; }
	public void setPointOfSaleID(int pointOfSaleID) { this.pointOfSaleID = pointOfSaleID; }
	public long getWorkDayID() { return workDayID; }
	public void setWorkDayID(long workDayID) { this.workDayID = workDayID; }
	public int getPaymentMethodID() { return paymentMethodID; }
	public void setPaymentMethodID(int paymentMethodID) { this.paymentMethodID = paymentMethodID; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	/** The comment of a receipt/return is its note. */
	public void setComment(String comment) { this.note = comment; }
	public String getNote2() { return note2; }
	public void setNote2(String note2) { this.note2 = note2; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getJmbg() { return jmbg; }
	public void setJmbg(String jmbg) { this.jmbg = jmbg; }
	public String getPlace() { return place; }
	public void setPlace(String place) { this.place = place; }
	public double getSum() { return sum; }
	public void setSum(double sum) { this.sum = sum; }
	public double getSumWithDiscount() { return sumWithDiscount; }
	public void setSumWithDiscount(double sumWithDiscount) { this.sumWithDiscount = sumWithDiscount; }
	public double getDiscount() { return discount; }
	public void setDiscount(double discount) { this.discount = discount; }
	public double getPaid() { return paid; }
	public void setPaid(double paid) { this.paid = paid; }
	public double getDependentExpenses() { return dependentExpenses; }
	public void setDependentExpenses(double dependentExpenses) { this.dependentExpenses = dependentExpenses; }
	public boolean isRealized() { return realized; }
	public void setRealized(boolean realized) { this.realized = realized; }
	public boolean isReservated() { return reservated; }
	public void setReservated(boolean reservated) { this.reservated = reservated; }
	public String getPayCardSlipNumber() { return payCardSlipNumber; }
	public void setPayCardSlipNumber(String payCardSlipNumber) { this.payCardSlipNumber = payCardSlipNumber; }
	public String getReferentNumber() { return referentNumber; }
	public void setReferentNumber(String referentNumber) { this.referentNumber = referentNumber; }
	public String getReferentDateTime() { return referentDateTime; }
	public void setReferentDateTime(String referentDateTime) { this.referentDateTime = referentDateTime; }
	public String getRefExternalNumber() { return refExternalNumber; }
	public void setRefExternalNumber(String refExternalNumber) { this.refExternalNumber = refExternalNumber; }
	public String getBuyerIdentification() { return buyerIdentification; }
	public void setBuyerIdentification(String buyerIdentification) { this.buyerIdentification = buyerIdentification; }
	public String getBuyerCostCenterId() { return buyerCostCenterId; }
	public void setBuyerCostCenterId(String buyerCostCenterId) { this.buyerCostCenterId = buyerCostCenterId; }
	public boolean isLocked() { return locked; }
	public void setLocked(boolean locked) { this.locked = locked; }
	public long getSysUserAddID() { return sysUserAddID; }
	public void setSysUserAddID(long sysUserAddID) { this.sysUserAddID = sysUserAddID; }
	public long getSysUserEditID() { return sysUserEditID; }
	public void setSysUserEditID(long sysUserEditID) { this.sysUserEditID = sysUserEditID; }
	public Date getSysDTCreated() { return sysDTCreated; }
	public void setSysDTCreated(Date sysDTCreated) { this.sysDTCreated = sysDTCreated; }
	public Date getSysDTEdit() { return sysDTEdit; }
	public void setSysDTEdit(Date sysDTEdit) { this.sysDTEdit = sysDTEdit; }
	public String getStatusName() { return statusName; }
	public String getPersonName() { return personName; }
	public String getPaymentMethodName() { return paymentMethodName; }
	public String getOrder() { return order; }
	public String getNazivDokumenta() { return nazivDokumenta; }
	public double getUlaz() { return ulaz; }
	public double getIzlaz() { return izlaz; }
	public double getStanje() { return stanje; }
	public double getNabavnaCena() { return nabavnaCena; }
	public double getNabavnaVrednost() { return nabavnaVrednost; }
	public double getProdajnaCena() { return prodajnaCena; }
	public double getProdajnaVrednost() { return prodajnaVrednost; }

	/**************************************************************************
	 * 						read
	 **************************************************************************/
	/** Header columns plus status, person and type names for the lists. */
	static final String SELECT = "select d.*, ds.Name as StatusNameX, pe.Name as PersonNameX, dt.Name as TypeNameX "
			+ "from document d left join documentstatus ds on ds.DocumentStatusID = d.DocumentStatusID "
			+ "left join person pe on pe.PersonID = d.PersonID left join documenttype dt on dt.DocumentTypeID = d.DocumentTypeID ";
	/** Condition that leaves cancelled documents out. */
	static final String NOT_CANCELLED = " coalesce(ds.Name,'') <> 'Storniran' ";

	static Document read(ResultSet rs) throws SQLException {
		return read(rs, new Document());
	}

	static <T extends Document> T read(ResultSet rs, T t) throws SQLException {
		Document d = t;
		d.documentID = rs.getLong("DocumentID");
		d.documentTypeID = rs.getInt("DocumentTypeID");
		d.documentStatusID = rs.getInt("DocumentStatusID");
		d.year = rs.getInt("Year");
		d.number = rs.getInt("Number");
		d.fullNumber = rs.getString("FullNumber");
		d.alternativeFullNumber = rs.getString("AlternativeFullNumber");
		d.externalNumber = rs.getString("ExternalNumber");
		d.date = rs.getTimestamp("Date");
		d.deliveryDate = rs.getTimestamp("DeliveryDate");
		d.currencyDate = rs.getTimestamp("CurrencyDate");
		d.dateFrom = rs.getTimestamp("DateFrom");
		d.personID = rs.getLong("PersonID");
		d.cashBuyersID = rs.getLong("CashBuyersID");
		d.departmentID = rs.getInt("DepartmentID");
		d.warehouseID = rs.getInt("WarehouseID");
		d.pointOfSaleID = rs.getInt("PointOfSaleID");
		d.workDayID = rs.getLong("WorkDayID");
		d.paymentMethodID = rs.getInt("PaymentMethodID");
		d.note = rs.getString("Note");
		d.note2 = rs.getString("Note2");
		d.name = rs.getString("Name");
		d.jmbg = rs.getString("JMBG");
		d.place = rs.getString("Place");
		d.sum = rs.getDouble("Sum");
		d.sumWithDiscount = rs.getDouble("SumWithDiscount");
		d.discount = rs.getDouble("Discount");
		d.paid = rs.getDouble("Paid");
		d.dependentExpenses = rs.getDouble("DependentExpenses");
		d.realized = rs.getBoolean("Realized");
		d.reservated = rs.getBoolean("Reservated");
		d.payCardSlipNumber = rs.getString("PayCardSlipNumber");
		d.referentNumber = rs.getString("ReferentNumber");
		d.referentDateTime = rs.getString("ReferentDateTime");
		d.refExternalNumber = rs.getString("RefExternalNumber");
		d.buyerIdentification = rs.getString("BuyerIdentification");
		d.buyerCostCenterId = rs.getString("buyerCostCenterId");
		d.locked = rs.getBoolean("documentLocked");
		d.sysUserAddID = rs.getLong("sysUserAddID");
		d.sysUserEditID = rs.getLong("sysUserEditID");
		d.sysDTCreated = rs.getTimestamp("sysDTCreated");
		d.sysDTEdit = rs.getTimestamp("sysDTEdit");
		d.statusName = rs.getString("StatusNameX");
		d.personName = rs.getString("PersonNameX");
		d.nazivDokumenta = rs.getString("TypeNameX") + " br. " + d.number;
		return t;
	}

	static ObservableList<Document> query(String where, Connection connection, Object... params) {
		return query(Document::new, where, connection, params);
	}

	/** Headers matching the condition, read into objects made by the factory (Document or a kind of it). */
	static <T extends Document> ObservableList<T> query(Supplier<T> factory, String where, Connection connection, Object... params) {
		ObservableList<T> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement(SELECT + where)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) list.add(read(rs, factory.get()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	static Timestamp ts(Date date) { return date == null ? null : new Timestamp(date.getTime()); }

	/** The document with this id, or an empty document (id 0) when there is none: the callers read it unchecked. */
	public static Document getByID(long documentID, Connection connection) {
		ObservableList<Document> l = query("where d.DocumentID = ?", connection, documentID);
		return l.isEmpty() ? new Document() : l.get(0);
	}

	/**************************************************************************
	 * 						numbering
	 **************************************************************************/
	/**
	 * Next number of a kind in one department for the year of the given date: one more than the
	 * highest number used, but at least the kind's FirstNumber when that was set for this year.
	 */
	public static int getNextNumber(int documentTypeID, Department department, ScreensController controller, LocalDate date) {
		int y = (date == null ? LocalDate.now() : date).getYear();
		return nextNumber(department == null ? "d.DepartmentID is null" : "d.DepartmentID = ?", documentTypeID, y, department == null ? null : department.getDepartmentID(), controller.getSettings().getConnection());
	}

	/** Next number of a kind at one point of sale in the current year. */
	public static int getNextNumber(int documentTypeID, int pointOfSaleID, ScreensController controller) {
		return nextNumber("d.PointOfSaleID = ?", documentTypeID, LocalDate.now().getYear(), pointOfSaleID, controller.getSettings().getConnection());
	}

	/** Next number of a kind over all departments in the current year. */
	public static int getNextNumberForType(int documentTypeID, ScreensController controller) {
		return nextNumber("1 = 1", documentTypeID, LocalDate.now().getYear(), null, controller.getSettings().getConnection());
	}

	private static int nextNumber(String scope, int documentTypeID, int year, Integer scopeID, Connection connection) {
		String query = "select greatest(coalesce((select max(d.Number) from document d where d.DocumentTypeID = ? and d.Year = ? and " + scope + "), 0) + 1, "
				+ "coalesce((select dt.FirstNumber from documenttype dt where dt.DocumentTypeID = ? and dt.Year = ?), 1))";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			int i = 1;
			ps.setInt(i++, documentTypeID);
			ps.setInt(i++, year);
			if (scopeID != null) ps.setInt(i++, scopeID);
			ps.setInt(i++, documentTypeID);
			ps.setInt(i, year);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 1;
	}

	/** Highest numeric full (BI) number among documents of the same kind; 0 when there is none. */
	public static int getMaxFullNumber(ScreensController controller, Document document) {
		String query = "select coalesce(max(cast(FullNumber as unsigned)),0) from document where DocumentTypeID = ? and FullNumber regexp '^[0-9]+$'";
		return (int) DocumentRelationship.getLong(query, document.getDocumentTypeID(), controller.getSettings().getConnection());
	}

	/**************************************************************************
	 * 						insert / update / delete
	 **************************************************************************/
	private static final String COLUMNS = "DocumentTypeID, DocumentStatusID, Year, Number, FullNumber, AlternativeFullNumber, ExternalNumber, Date, DeliveryDate, "
			+ "CurrencyDate, DateFrom, PersonID, CashBuyersID, DepartmentID, WarehouseID, PointOfSaleID, WorkDayID, PaymentMethodID, Note, Note2, Name, JMBG, "
			+ "Place, Sum, SumWithDiscount, Discount, Paid, DependentExpenses, Realized, Reservated, PayCardSlipNumber, ReferentNumber, ReferentDateTime, "
			+ "RefExternalNumber, BuyerIdentification, buyerCostCenterId";

	private int bind(PreparedStatement ps) throws SQLException {
		Object[] v = { documentTypeID, documentStatusID, year, number, fullNumber, alternativeFullNumber, externalNumber, ts(date), ts(deliveryDate),
				ts(currencyDate), ts(dateFrom), personID <= 0 ? null : personID, cashBuyersID <= 0 ? null : cashBuyersID, departmentID <= 0 ? null : departmentID,
				warehouseID <= 0 ? null : warehouseID, pointOfSaleID <= 0 ? null : pointOfSaleID, workDayID <= 0 ? null : workDayID,
				paymentMethodID <= 0 ? null : paymentMethodID, note, note2 == null ? "" : note2, name, jmbg, place, sum, sumWithDiscount, discount, paid, dependentExpenses,
				realized, reservated, payCardSlipNumber, referentNumber, referentDateTime, refExternalNumber, buyerIdentification, buyerCostCenterId };
		for (int i = 0; i < v.length; i++) {
			if (v[i] == null) ps.setNull(i + 1, Types.NULL); else ps.setObject(i + 1, v[i]);
		}
		return v.length;
	}

	/**
	 * Writes the header and returns the new id (also kept in documentID); -1 when it was not
	 * written. When document locking is on, a document dated on or before the last locked day is
	 * refused. The year defaults to the current year, the date to now.
	 */
	public long insert(ScreensController controller) {
		Connection connection = controller.getSettings().getConnection();
		if (date == null) date = new Date();
		// Kinds whose dialogs set no payment date (reservations, orders) fall due on their own date; their printouts show it.
		if (currencyDate == null) currencyDate = date;
		if (year == 0) year = LocalDate.now().getYear();
		if (sysUserAddID == 0 && controller.getUser() != null) sysUserAddID = controller.getUser().getUserID();
		try {
			if (Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"))) {
				try (PreparedStatement ps = connection.prepareStatement("select 1 from document where documentLocked = 1 and CAST(Date AS DATE) >= CAST(? AS DATE) limit 1")) {
					ps.setTimestamp(1, ts(date));
					if (ps.executeQuery().next()) throw new SQLException("Dokumenti za izabrani datum su zaključani.");
				}
			}
			String query = "insert into document (" + COLUMNS + ", documentLocked, sysUserAddID, sysDTCreated) values ("
					+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, 0, ?, ?)";
			try (PreparedStatement ps = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
				int n = bind(ps);
				ps.setLong(n + 1, sysUserAddID);
				ps.setTimestamp(n + 2, ts(sysDTCreated == null ? new Date() : sysDTCreated));
				ps.executeUpdate();
				ResultSet keys = ps.getGeneratedKeys();
				if (keys.next()) documentID = keys.getLong(1);
			}
			return documentID;
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Writes the header back; a locked document is refused with an SQLException. */
	public void update(ScreensController controller) throws SQLException {
		Connection connection = controller.getSettings().getConnection();
		checkNotLocked(documentID, connection);
		String set = COLUMNS.replace(", ", " = ?, ") + " = ?";
		try (PreparedStatement ps = connection.prepareStatement("update document set " + set + ", sysUserEditID = ?, sysDTEdit = now() where DocumentID = ?")) {
			int n = bind(ps);
			ps.setLong(n + 1, controller.getUser() == null ? sysUserEditID : controller.getUser().getUserID());
			ps.setLong(n + 2, documentID);
			ps.executeUpdate();
		}
	}

	/** Marks a fully paid document as realized (paid). */
	public void updateRealized(ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("update document set Realized = ? where DocumentID = ?")) {
			realized = true;
			ps.setBoolean(1, true);
			ps.setLong(2, documentID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Cancels (storno) a document: it gets the status "Storniran" and drops out of the lists. */
	public static void update(long documentID, Connection connection) throws SQLException {
		checkNotLocked(documentID, connection);
		try (PreparedStatement ps = connection.prepareStatement("update document set DocumentStatusID = (select DocumentStatusID from documentstatus where Name = 'Storniran') where DocumentID = ?")) {
			ps.setLong(1, documentID);
			ps.executeUpdate();
		}
	}

	/** Undoes the cancellation of a document: its status goes back to the first (working) status. */
	public void cancelDocument(ScreensController controller, long documentID) {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(
				"update document set DocumentStatusID = (select min(DocumentStatusID) from documentstatus where Name <> 'Storniran') where DocumentID = ?")) {
			ps.setLong(1, documentID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	static void checkNotLocked(long documentID, Connection connection) throws SQLException {
		if (DocumentRelationship.getLong("select documentLocked from document where DocumentID = ?", documentID, connection) == 1)
			throw new SQLException("Dokument je zaključan i ne može se menjati.");
	}

	/** Deletes the document with its lines, payments and links; a locked document is refused. */
	public static void delete(long documentID, Connection connection) throws SQLException {
		checkNotLocked(documentID, connection);
		try (PreparedStatement ps = connection.prepareStatement("delete from documentdetails where DocumentID = ?")) {
			ps.setLong(1, documentID);
			ps.executeUpdate();
		}
		DocumentPayment.deleteByDocumentID(documentID, connection);
		DocumentRelationship.deleteByDocumentID(documentID, connection);
		try (PreparedStatement ps = connection.prepareStatement("delete from document where DocumentID = ?")) {
			ps.setLong(1, documentID);
			ps.executeUpdate();
		}
	}

	public void delete(ScreensController controller) throws SQLException {
		delete(documentID, controller.getSettings().getConnection());
	}

	public void delete(Connection connection) throws SQLException {
		delete(documentID, connection);
	}

	/** Deletes the document with everything that belongs to it (the receipt list's delete). */
	public void updateDocument(Connection connection) throws SQLException {
		delete(documentID, connection);
	}

	/** Clears the pay card slip number (the card it belonged to is being deleted). */
	public void updatePayCardSlipNumber(ScreensController controller) {
		payCardSlipNumber = null;
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("update document set PayCardSlipNumber = null where DocumentID = ?")) {
			ps.setLong(1, documentID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Documents dated after the work day (their lines, payments and links go first, see DataDeleteController). */
	public static void deleteAll(WorkDay wDay, ScreensController controller) {
		DocumentPayment.delete("delete from document where Date > ?", wDay, controller);
	}

	/** Bills (types 3, 4, 17) dated before the work day. */
	public static void deleteAllBills(WorkDay wDay, ScreensController controller) {
		DocumentPayment.delete("delete from document where Date < ? and DocumentTypeID in (3,4,17)", wDay, controller);
	}

	/** Links this document as parent of the child document. */
	public void insertParent(int relationshipTypeID, long childID, Connection connection) {
		DocumentRelationship r = new DocumentRelationship();
		r.setDocumentParentID(documentID);
		r.setDocumentChildID(childID);
		r.setRelationshipTypeID(relationshipTypeID);
		r.setActive(true);
		r.setSysUserAddID(sysUserAddID);
		r.setSysDTCreated(new Date());
		r.insert(connection);
	}

	/** Type of the link in which this document is the child; 0 when it has none. */
	public int getRelationShipType(ScreensController controller) {
		return (int) DocumentRelationship.getLong("select RelationshipTypeID from documentrelationship where DocumentChildID = ? order by DocumentParentID desc limit 1",
				documentID, controller.getSettings().getConnection());
	}

	/** Removes the proforma link (type 7) of this reservation and marks the proforma not reserved again. */
	public void deleteDocumentRelationShipProfaktura(ScreensController controller) throws SQLException {
		Connection connection = controller.getSettings().getConnection();
		try (PreparedStatement ps = connection.prepareStatement("update document set Reservated = 0 where DocumentID in "
				+ "(select DocumentParentID from documentrelationship where DocumentChildID = ? and RelationshipTypeID = 7)")) {
			ps.setLong(1, documentID);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = connection.prepareStatement("delete from documentrelationship where DocumentChildID = ? and RelationshipTypeID = 7")) {
			ps.setLong(1, documentID);
			ps.executeUpdate();
		}
	}

	/** True when one of the document's lines is an excise product. */
	public boolean getExciseExists(ScreensController controller) {
		return DocumentRelationship.getLong("select count(*) from documentdetails dd join exciseproduct ep on ep.ProductID = dd.ProductID where dd.DocumentID = ?",
				documentID, controller.getSettings().getConnection()) > 0;
	}

	/**************************************************************************
	 * 						lists
	 **************************************************************************/
	/** Documents of one kind (proformas, delivery notes...) dated from..to (yyyy-MM-dd), newest first; realized/reserved ones only when asked for. */
	public static ObservableList<Document> getProfakturaList(int documentTypeID, String from, String to, boolean realized, boolean reservated, ScreensController controller) {
		return query("where d.DocumentTypeID = ? and DATE(d.Date) between ? and ? and (? or coalesce(d.Realized,0) = 0) and (? or coalesce(d.Reservated,0) = 0) and"
				+ NOT_CANCELLED + "order by d.Date desc", controller.getSettings().getConnection(), documentTypeID, from, to, realized, reservated);
	}

	/**
	 * Reservations delivered from..to: all, the realized ones, the expired ones (delivery date
	 * passed, not realized) or the active ones; with the number of the order made from each.
	 */
	public static ObservableList<Document> getReservationObservableList(boolean all, boolean realized, boolean timeout, LocalDate from, LocalDate to, ScreensController controller) {
		String state = all ? "" : realized ? " and d.Realized = 1" : timeout ? " and coalesce(d.Realized,0) = 0 and d.DeliveryDate < now()" : " and coalesce(d.Realized,0) = 0 and d.DeliveryDate >= CURDATE()";
		ObservableList<Document> list = query("where dt.Code = 'RE' and DATE(d.DeliveryDate) between ? and ?" + state + " and" + NOT_CANCELLED + "order by d.DeliveryDate",
				controller.getSettings().getConnection(), Timestamp.valueOf(from.atStartOfDay()), Timestamp.valueOf(to.atStartOfDay()));
		for (Document d : list) {
			long orderID = DocumentRelationship.getChildID(d.documentID, controller);
			Document o = orderID == 0 ? null : getByID(orderID, controller.getSettings().getConnection());
			d.order = o == null ? "" : String.valueOf(o.number);
		}
		return list;
	}

	/** Delivery date of the earliest active (not realized, not expired) reservation; today when there is none. */
	public static Date getDateFromFirstActiveReservation(ScreensController controller) {
		ObservableList<Document> l = query("where dt.Code = 'RE' and coalesce(d.Realized,0) = 0 and d.DeliveryDate >= CURDATE() and" + NOT_CANCELLED + "order by d.DeliveryDate limit 1",
				controller.getSettings().getConnection());
		return l.isEmpty() || l.get(0).deliveryDate == null ? new Date() : new Date(l.get(0).deliveryDate.getTime());
	}

	/** Orders ("POR") dated from..to, newest first. */
	public static ObservableList<Document> getOrdersObservableList(LocalDate from, LocalDate to, ScreensController controller) {
		return query("where dt.Code = 'POR' and DATE(d.Date) between ? and ? and" + NOT_CANCELLED + "order by d.Date desc", controller.getSettings().getConnection(),
				Timestamp.valueOf(from.atStartOfDay()), Timestamp.valueOf(to.atStartOfDay()));
	}

	/** Cancelled documents dated from..to. */
	public static ObservableList<Document> getCanceledDocuments(ScreensController controller, Date from, Date to) {
		return query("where ds.Name = 'Storniran' and DATE(d.Date) between DATE(?) and DATE(?) order by d.Date desc", controller.getSettings().getConnection(), ts(from), ts(to));
	}

	/** Internal dispatches/receipts of one kind in the departments of an object, dated from..to. */
	public static ObservableList<Document> getInternaOtpremnicaList(int documentTypeID, int objectID, Date from, Date to, Connection connection) {
		return query("where d.DocumentTypeID = ? and (d.DepartmentID in (select dep.DepartmentID from department dep where dep.ObjectID = ?) or d.DepartmentID is null) "
				+ "and DATE(d.Date) between DATE(?) and DATE(?) and" + NOT_CANCELLED + "order by d.Date desc", connection, documentTypeID, objectID, ts(from), ts(to));
	}

	/** Documents of one kind dated from..to made at the object's points of sale or held in its departments or warehouses. */
	public static ObservableList<Document> getObeservableList(int documentTypeID, int objectID, Date from, Date to, Connection connection) {
		return query("where d.DocumentTypeID = ? and (d.PointOfSaleID in (select p.PointOfSaleID from pointofsale p where p.ObjectID = ?) "
				+ "or d.DepartmentID in (select dep.DepartmentID from department dep where dep.ObjectID = ?) or d.WarehouseID in (select w.WarehouseID from warehouse w where w.ObjectID = ?)) "
				+ "and DATE(d.Date) between DATE(?) and DATE(?) and" + NOT_CANCELLED + "order by d.Date desc", connection, documentTypeID, objectID, objectID, objectID, ts(from), ts(to));
	}

	/**
	 * Book of incoming/outgoing invoices: documents of the kinds in the comma separated id list, of
	 * one person (all for null or id -1), dated from..to, matching the filter on number, external
	 * number or note. Paid is the sum of the document's payment records. paid / inCurrency /
	 * overdue select fully paid, unpaid not yet due (within interval days when interval > 0) and
	 * unpaid overdue documents.
	 */
	public static ObservableList<Document> getKnjigaList(Person person, String types, Date from, Date to, String filter, boolean paid, boolean inCurrency,
			boolean overdue, int interval, ScreensController controller) {
		String f = "%" + (filter == null ? "" : filter.trim()) + "%";
		ObservableList<Document> list = query("where FIND_IN_SET(d.DocumentTypeID, ?) > 0 and (? = -1 or d.PersonID = ?) and DATE(d.Date) between DATE(?) and DATE(?) "
				+ "and (cast(d.Number as char) like ? or coalesce(d.ExternalNumber,'') like ? or coalesce(d.Note,'') like ?) and" + NOT_CANCELLED + "order by d.Date",
				controller.getSettings().getConnection(), types, personId(person), personId(person), ts(from), ts(to), f, f, f);
		return byPayment(list, paid, inCurrency, overdue, interval, controller);
	}

	/** Unpaid documents of the kinds in the list that are still due within days days, or overdue. */
	public static ObservableList<Document> getKnjigaListPrikazi(Person person, String types, boolean inCurrency, boolean overdue, int days, ScreensController controller) {
		ObservableList<Document> list = query("where FIND_IN_SET(d.DocumentTypeID, ?) > 0 and (? = -1 or d.PersonID = ?) and" + NOT_CANCELLED + "order by d.CurrencyDate",
				controller.getSettings().getConnection(), types, personId(person), personId(person));
		return byPayment(list, false, inCurrency, overdue, days, controller);
	}

	private static long personId(Person person) {
		return person == null ? -1 : person.getPersonID();
	}

	private static ObservableList<Document> byPayment(ObservableList<Document> list, boolean paid, boolean inCurrency, boolean overdue, int days, ScreensController controller) {
		ObservableList<Document> out = FXCollections.observableArrayList();
		Date now = new Date();
		Date limit = new Date(now.getTime() + days * 86400000L);
		for (Document d : list) {
			d.paid = paidAmount(d.documentID, controller.getSettings().getConnection());
			boolean isPaid = d.paid >= d.sumWithDiscount - 0.005;
			boolean due = d.currencyDate == null || !d.currencyDate.before(now);
			if ((paid && isPaid) || (!isPaid && inCurrency && due && (days <= 0 || d.currencyDate == null || !d.currencyDate.after(limit)))
					|| (!isPaid && overdue && !due))
				out.add(d);
		}
		return out;
	}

	private static double paidAmount(long documentID, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("select coalesce(sum(PaidAmount),0) from paymentrecord where DocumentID = ?")) {
			ps.setLong(1, documentID);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) return rs.getDouble(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Ledger of one business partner: receipts ("PR") and invoices ("F", "VPF") of the person dated
	 * from..to, matching the filter; sum is the document value, paid the sum of its payment
	 * records, deliveryDate the date of the last payment.
	 */
	public static ObservableList<Document> getKnjigaKomitenataList(LocalDate from, LocalDate to, Person person, String filter, ScreensController controller) {
		String f = "%" + (filter == null ? "" : filter.trim()) + "%";
		Connection connection = controller.getSettings().getConnection();
		ObservableList<Document> list = query("where dt.Code in ('PR','F','VPF') and (? = -1 or d.PersonID = ?) and DATE(d.Date) between ? and ? "
				+ "and (cast(d.Number as char) like ? or coalesce(d.ExternalNumber,'') like ? or coalesce(d.Note,'') like ?) and" + NOT_CANCELLED + "order by d.Date",
				connection, personId(person), personId(person), java.sql.Date.valueOf(from), java.sql.Date.valueOf(to), f, f, f);
		for (Document d : list) {
			d.sum = d.sumWithDiscount;
			d.paid = paidAmount(d.documentID, connection);
			d.deliveryDate = null;
			try (PreparedStatement ps = connection.prepareStatement("select max(SysCreateDate) from paymentrecord where DocumentID = ?")) {
				ps.setLong(1, d.documentID);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) d.deliveryDate = rs.getTimestamp(1);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/** Bills of a regular (loyalty) customer at the object's points of sale, days from..to, with one payment method (-1 all). */
	public static ObservableList<Document> getStalniGostRacun(int objectID, Date from, Date to, int paymentMethodID, long personID, Connection connection) {
		ObservableList<Document> list = query("where d.DocumentTypeID in (3,18) and d.PersonID = ? and (? = -1 or d.PaymentMethodID = ?) "
				+ "and (select pos.ObjectID from pointofsale pos where pos.PointOfSaleID = d.PointOfSaleID) = ? and DATE(d.Date) between DATE(?) and DATE(?) and" + NOT_CANCELLED + "order by d.Date",
				connection, personID, paymentMethodID, paymentMethodID, objectID, ts(from), ts(to));
		for (Document d : list) {
			PaymentMethod pm = d.paymentMethodID == 0 ? null : PaymentMethod.getByID(d.paymentMethodID, connection);
			d.paymentMethodName = pm == null ? "" : pm.getName();
			if (d.fullNumber == null || d.fullNumber.isEmpty()) d.fullNumber = String.valueOf(d.number);
		}
		return list;
	}

	/** Bills of all persons of a category between two moments, matching the filter on the person's name. */
	public static ObservableList<Document> getByPersonID(Connection connection, int personCategoryID, Date from, Date to, String filter) {
		return query("where d.DocumentTypeID in (3,18) and pe.PersonCategoryID = ? and d.Date between ? and ? and coalesce(pe.Name,'') like ? and" + NOT_CANCELLED + "order by pe.Name, d.Date",
				connection, personCategoryID, ts(from), ts(to), "%" + (filter == null ? "" : filter) + "%");
	}

	/** Total of a loyalty customer's bills over the loyalty period (last PeriodDays days, all when not set). */
	public static double getSumBillForPeriodByLoyaltyID(Loyality loyality, ScreensController controller) {
		return loyaltySum("d.DocumentTypeID in (3,18)", loyality, controller);
	}

	/** Total of a loyalty customer's active (not realized) reservations over the loyalty period. */
	public static double getActiveReservationsSumForPeriod(Loyality loyality, ScreensController controller) {
		return loyaltySum("dt.Code = 'RE' and coalesce(d.Realized,0) = 0", loyality, controller);
	}

	private static double loyaltySum(String kind, Loyality loyality, ScreensController controller) {
		if (loyality == null) return 0;
		int days;
		try {
			days = Integer.parseInt(loyality.getPeriodDays().trim());
		} catch (RuntimeException e) {
			days = 0;
		}
		String query = "select coalesce(sum(d.SumWithDiscount),0) from document d join documenttype dt on dt.DocumentTypeID = d.DocumentTypeID "
				+ "left join documentstatus ds on ds.DocumentStatusID = d.DocumentStatusID where " + kind + " and d.PersonID = ? and (? <= 0 or d.Date >= DATE_SUB(CURDATE(), INTERVAL ? DAY)) and" + NOT_CANCELLED;
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setLong(1, loyality.getPersonID());
			ps.setInt(2, days);
			ps.setInt(3, days);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) return rs.getDouble(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**************************************************************************
	 * 						advance bills (referent numbers)
	 **************************************************************************/
	/** Documents belonging to a referent (fiscal invoice) number: the one fiscalised under it and the ones referring to it. */
	private static final String UNDER_REF = "from document d left join documenttype dt on dt.DocumentTypeID = d.DocumentTypeID where (d.ReferentNumber = ? or d.RefExternalNumber = ?) ";
	/** Paid amount counted negative for refunds. */
	private static final String SIGNED_PAID = "coalesce(sum(case when dt.Code = 'avans-refundacija' or d.DocumentTypeID in (22,33,34,35) then -d.Paid else d.Paid end),0)";

	private static ResultSet refQuery(PreparedStatement ps, String refNumber) throws SQLException {
		ps.setString(1, refNumber);
		ps.setString(2, refNumber);
		return ps.executeQuery();
	}

	private static double refDouble(String select, String refNumber, ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("select " + select + " " + UNDER_REF)) {
			ResultSet rs = refQuery(ps, refNumber);
			if (rs.next()) return rs.getDouble(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private static String refString(String select, String refNumber, ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("select " + select + " " + UNDER_REF + "order by d.DocumentID desc limit 1")) {
			ResultSet rs = refQuery(ps, refNumber);
			if (rs.next()) return rs.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	/** True when some document was fiscalised under or refers to this referent number. */
	public static boolean findByRefNumber(String avanstin, String refNumber, ScreensController controller) {
		return refDouble("count(*)", refNumber, controller) > 0;
	}

	/** Amount paid so far under the referent number (advances minus refunds). */
	public static double findByRefNumberSumFull(String avanstin, String refNumber, ScreensController controller) {
		return refDouble(SIGNED_PAID, refNumber, controller);
	}

	/** Total of the bill the advances are paid against (the first document under the number). */
	public static double findByRefNumberSumFullWithDiscount(String avanstin, String refNumber, ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("select d.SumWithDiscount " + UNDER_REF + "order by d.DocumentID limit 1")) {
			ResultSet rs = refQuery(ps, refNumber);
			if (rs.next()) return rs.getDouble(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Message for the cashier about what was paid under the number; empty when nothing was. */
	public static String findByRefNumberSumFullText(String avanstin, String refNumber, ScreensController controller) {
		double paid = findByRefNumberSumFull(avanstin, refNumber, controller);
		if (!findByRefNumber(avanstin, refNumber, controller)) return "";
		return "Po referentnom broju " + refNumber + " do sada je uplaćeno " + String.format("%.2f", paid) + " od ukupno "
				+ String.format("%.2f", findByRefNumberSumFullWithDiscount(avanstin, refNumber, controller)) + ".";
	}

	/** Amount paid in advance under the number, which a final bill closes. */
	public static double findByRefNumberSum(String refNumber, ScreensController controller) {
		return refDouble(SIGNED_PAID, refNumber, controller);
	}

	/** Amount already paid by advance under the number (printed on the final bill). */
	public static double findByAvans(String refNumber, ScreensController controller) {
		return refDouble(SIGNED_PAID, refNumber, controller);
	}

	/** Fiscal time (as the fiscal device gave it) of the last document under the number. */
	public static String findByRefTime(String refNumber, ScreensController controller) {
		return refString("d.ReferentDateTime", refNumber, controller);
	}

	/** Date of the last document under the number, as dd.MM.yyyy. HH:mm:ss for printing. */
	public static String findByRefTime1(String refNumber, ScreensController controller) {
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement("select d.Date " + UNDER_REF + "order by d.DocumentID desc limit 1")) {
			ResultSet rs = refQuery(ps, refNumber);
			if (rs.next() && rs.getTimestamp(1) != null) return new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss").format(rs.getTimestamp(1));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	/** Fiscal number of the last advance bill under the number. */
	public static String findByRefNumberExternal(String refNumber, ScreensController controller) {
		return refString("d.ReferentNumber", refNumber, controller);
	}

	/**************************************************************************
	 * 						stock card / inventory dates
	 **************************************************************************/
	/** Stock card of a product in a department (stored procedure productCard_get): in, out, running stock and values per document. */
	public static ObservableList<Document> CALL_productCard_get(long productID, java.sql.Date from, Date to, int departmentID, Connection connection) {
		return productCard("{call productCard_get(?,?,?,?)}", productID, from, to, departmentID, connection);
	}

	/** Stock card of a product in a central warehouse (stored procedure productCard_getWarehouse). */
	public static ObservableList<Document> CALL_productCard_getWarehouse(long productID, java.sql.Date from, java.sql.Date to, int warehouseID, Connection connection) {
		return productCard("{call productCard_getWarehouse(?,?,?,?)}", productID, from, to, warehouseID, connection);
	}

	private static ObservableList<Document> productCard(String call, long productID, Date from, Date to, int id, Connection connection) {
		ObservableList<Document> list = FXCollections.observableArrayList();
		try (CallableStatement cs = connection.prepareCall(call)) {
			cs.setLong(1, productID);
			cs.setDate(2, new java.sql.Date(from.getTime()));
			cs.setDate(3, new java.sql.Date(to.getTime()));
			cs.setInt(4, id);
			ResultSet rs = cs.executeQuery();
			while (rs.next()) {
				Document d = new Document();
				d.documentID = rs.getLong("Tip");
				d.date = rs.getTimestamp("Datum");
				d.ulaz = rs.getDouble("Ulaz");
				d.izlaz = rs.getDouble("Izlaz");
				d.stanje = rs.getDouble("Stanje");
				d.nabavnaCena = rs.getDouble("NabavnaCena");
				d.nabavnaVrednost = rs.getDouble("NabavnaVrednost");
				d.prodajnaCena = rs.getDouble("ProdajnaCena");
				d.prodajnaVrednost = rs.getDouble("ProdajnaVrednost");
				d.nazivDokumenta = rs.getString("NazivDokumenta");
				list.add(d);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Time of the department's last stock-take before the date (database function poslednji_popis_department_pre_datuma_v4). */
	public static Date Poslednji_popis_department_pre_datuma_v4(int departmentID, Date date, Connection connection) {
		return lastInventory("select poslednji_popis_department_pre_datuma_v4(?, ?)", departmentID, date, connection);
	}

	/** As _v4, through poslednji_popis_department_pre_datuma_v5. */
	public static Date Poslednji_popis_department_pre_datuma_v5(int departmentID, Date date, Connection connection) {
		return lastInventory("select poslednji_popis_department_pre_datuma_v5(?, ?)", departmentID, date, connection);
	}

	private static Date lastInventory(String query, int departmentID, Date date, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setInt(1, departmentID);
			ps.setTimestamp(2, ts(date));
			ResultSet rs = ps.executeQuery();
			if (rs.next() && rs.getTimestamp(1) != null) return new Date(rs.getTimestamp(1).getTime());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**************************************************************************
	 * 						excel exports
	 **************************************************************************/
	/** Writes an order's lines (code, name, quantity, price, value) to an .xlsx file. */
	public static void getPorudzbenicaToExcel(ScreensController controller, List<DocumentDetails> details, String path, Document document, Pane rootPane) {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { "Porudžbenica br. " + document.getNumber(), document.getNote() });
		rows.add(new Object[] { "Šifra", "Naziv", "Količina", "Cena", "Vrednost" });
		for (DocumentDetails d : details)
			rows.add(new Object[] { d.getProductCode(), d.getProductName(), d.getQuantity(), d.getPriceWithDiscount(), d.getValue() });
		if (!path.toLowerCase().endsWith(".xlsx")) path = path + ".xlsx";
		if (writeExcel(path, rows)) controller.alert("Obaveštenje", "Porudžbenica je izvezena u " + path, rootPane.getScene().getWindow());
	}

	/** Writes the listed bills (person, date, number, value, discount) to dir/name. */
	public static void getReceivingReportToExcel(ScreensController controller, ObservableList<Document> list, String dir, String name) {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { "Kupac", "Datum", "Broj", "Iznos", "Iznos sa popustom", "Popust" });
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy. HH:mm");
		for (Document d : list)
			rows.add(new Object[] { d.getPersonName(), d.getDate() == null ? "" : f.format(d.getDate()), d.getNumber(), d.getSum(), d.getSumWithDiscount(), d.getDiscount() });
		writeExcel(dir + java.io.File.separator + name, rows);
	}

	private static boolean writeExcel(String path, List<Object[]> rows) {
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(path)) {
			Sheet sheet = wb.createSheet("Dokument");
			for (int r = 0; r < rows.size(); r++) {
				Row row = sheet.createRow(r);
				Object[] v = rows.get(r);
				for (int c = 0; c < v.length; c++) {
					if (v[c] instanceof Number) row.createCell(c).setCellValue(((Number) v[c]).doubleValue());
					else row.createCell(c).setCellValue(v[c] == null ? "" : v[c].toString());
				}
			}
			wb.write(out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
