package rs.dorvenor.master.dal.person;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.User;

/**
 * Row of the person table: companies, cash buyers, loyalty members and suppliers, told apart by
 * PersonCategoryID (ids as in PersonCategoryEnum) and PersonTypeID (1 natural person, 2 legal
 * person). A BuyerOfferPriceID of 0 or less means the regular price list and is stored as NULL;
 * a NULL reads back as 0. tfJBKJ is the JBKJS column, eFaktura the efaktura column.
 */
public class Person {

	private long PersonID;
	private int PersonTypeID;
	private int PersonCategoryID;
	private int PersonVatTypeID;
	private String Name;
	private String FirstName;
	private String LastName;
	private String Address;
	private String City;
	private String ZIP;
	private String PIB;
	private String MB;
	private String Code;
	private double Discount;
	private int CurrencyPaymentDays;
	private long BuyerOfferPriceID;
	private int DetailsPrintNumber;
	private String Phone;
	private String eMail;
	private boolean TaxExempt;
	private Boolean eFaktura;
	private String tfJBKJ;
	private String Note;
	private boolean Active;
	private Date sysDTCreated;
	private Date sysDTEdit;
	private long sysUserAddID;
	private long sysUserEditID;
	private Loyality loyality;
	private double sumByBill;
	private double discountByBill;
	private double sumByBillWithDiscount;

	public long getPersonID() { return PersonID; }
	public void setPersonID(long personID) { PersonID = personID; }
	public int getPersonTypeID() { return PersonTypeID; }
	public void setPersonTypeID(int personTypeID) { PersonTypeID = personTypeID; }
	public int getPersonCategoryID() { return PersonCategoryID; }
	public void setPersonCategoryID(int personCategoryID) { PersonCategoryID = personCategoryID; }
	public int getPersonVatTypeID() { return PersonVatTypeID; }
	public void setPersonVatTypeID(int personVatTypeID) { PersonVatTypeID = personVatTypeID; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	public String getFirstName() { return FirstName; }
	public void setFirstName(String firstName) { FirstName = firstName; }
	public String getLastName() { return LastName; }
	public void setLastName(String lastName) { LastName = lastName; }
	public String getAddress() { return Address; }
	public void setAddress(String address) { Address = address; }
	public String getCity() { return City; }
	public void setCity(String city) { City = city; }
	public String getZIP() { return ZIP; }
	public void setZIP(String zIP) { ZIP = zIP; }
	public String getPIB() { return PIB; }
	public void setPIB(String pIB) { PIB = pIB; }
	public String getMB() { return MB; }
	public void setMB(String mB) { MB = mB; }
	public String getCode() { return Code; }
	public void setCode(String code) { Code = code; }
	public double getDiscount() { return Discount; }
	public void setDiscount(double discount) { Discount = discount; }
	public int getCurrencyPaymentDays() { return CurrencyPaymentDays; }
	public void setCurrencyPaymentDays(int currencyPaymentDays) { CurrencyPaymentDays = currencyPaymentDays; }
	public long getBuyerOfferPriceID() { return BuyerOfferPriceID; }
	public void setBuyerOfferPriceID(long buyerOfferPriceID) { BuyerOfferPriceID = buyerOfferPriceID; }
	public int getDetailsPrintNumber() { return DetailsPrintNumber; }
	public void setDetailsPrintNumber(int detailsPrintNumber) { DetailsPrintNumber = detailsPrintNumber; }
	public String getPhone() { return Phone; }
	public void setPhone(String phone) { Phone = phone; }
	public String geteMail() { return eMail; }
	public void seteMail(String eMail) { this.eMail = eMail; }
	/** Same as geteMail, for table columns bound to the "Mail" property. */
	public String getMail() { return eMail; }
	public boolean isTaxExempt() { return TaxExempt; }
	public void setTaxExempt(boolean taxExempt) { TaxExempt = taxExempt; }
	public Boolean geteFaktura() { return eFaktura; }
	public void seteFaktura(Boolean eFaktura) { this.eFaktura = eFaktura; }
	public String getTfJBKJ() { return tfJBKJ; }
	public void setTfJBKJ(String tfJBKJ) { this.tfJBKJ = tfJBKJ; }
	public String getNote() { return Note; }
	public void setNote(String note) { Note = note; }
	public boolean isActive() { return Active; }
	public void setActive(boolean active) { Active = active; }
	public Date getSysDTCreated() { return sysDTCreated; }
	public void setSysDTCreated(Date sysDTCreated) { this.sysDTCreated = sysDTCreated; }
	public Date getSysDTEdit() { return sysDTEdit; }
	public void setSysDTEdit(Date sysDTEdit) { this.sysDTEdit = sysDTEdit; }
	public long getSysUserAddID() { return sysUserAddID; }
	public void setSysUserAddID(long sysUserAddID) { this.sysUserAddID = sysUserAddID; }
	public long getSysUserEditID() { return sysUserEditID; }
	public void setSysUserEditID(long sysUserEditID) { this.sysUserEditID = sysUserEditID; }
	public Loyality getLoyality() { return loyality; }
	public void setLoyality(Loyality loyality) { this.loyality = loyality; }
	/** Id of the attached loyalty record, null when none is attached. */
	public Long getLoyalityID() { return loyality != null ? loyality.getLoyalityID() : null; }
	/** Card number of the attached loyalty record, null when none is attached. */
	public String getLoyalityCard() { return loyality != null ? loyality.getCardNumber() : null; }
	/** Bill totals for the period, filled only by getLoyalityBillList. */
	public double getSumByBill() { return sumByBill; }
	public double getDiscountByBill() { return discountByBill; }
	public double getSumByBillWithDiscount() { return sumByBillWithDiscount; }

	/** First and last name with one space between; a missing part counts as empty. */
	public String getFirstLastName() {
		return ((FirstName != null ? FirstName : "") + " " + (LastName != null ? LastName : "")).trim();
	}

	/** Bean property "names1" (first and last name) used by table cells of natural persons. */
	public String getNames1() { return getFirstLastName(); }

	/** Splits at the first space: the first word is the first name, the rest the last name. */
	public void setNames1(String names) {
		String[] parts = names == null ? new String[] { "" } : names.trim().split(" ", 2);
		FirstName = parts[0];
		LastName = parts.length > 1 ? parts[1].trim() : "";
	}

	/** Company name, or first and last name when the name is empty. */
	@Override
	public String toString() {
		return Name != null && !Name.isEmpty() ? Name : getFirstLastName();
	}

	/** True when the person's category is the company buyer category ("Firma"). */
	public boolean isBuyer(Connection connection) {
		PersonCategory pc = PersonCategory.getByID(PersonCategoryID, connection);
		return pc != null && PersonCategory.BUYER.equals(pc.getName());
	}

	private static Person read(ResultSet rs) throws SQLException {
		Person p = new Person();
		p.PersonID = rs.getLong("PersonID");
		p.PersonTypeID = rs.getInt("PersonTypeID");
		p.PersonCategoryID = rs.getInt("PersonCategoryID");
		p.PersonVatTypeID = rs.getInt("PersonVatTypeID");
		p.Name = rs.getString("Name");
		p.FirstName = rs.getString("FirstName");
		p.LastName = rs.getString("LastName");
		p.Address = rs.getString("Address");
		p.City = rs.getString("City");
		p.ZIP = rs.getString("ZIP");
		p.PIB = rs.getString("PIB");
		p.MB = rs.getString("MB");
		p.Code = rs.getString("Code");
		p.Discount = rs.getDouble("Discount");
		p.CurrencyPaymentDays = rs.getInt("CurrencyPaymentDays");
		p.BuyerOfferPriceID = rs.getLong("BuyerOfferPriceID");
		p.DetailsPrintNumber = rs.getInt("DetailsPrintNumber");
		p.Phone = rs.getString("Phone");
		p.eMail = rs.getString("Email");
		p.TaxExempt = rs.getBoolean("TaxExempt");
		boolean ef = rs.getBoolean("efaktura");
		p.eFaktura = rs.wasNull() ? null : ef;
		p.tfJBKJ = rs.getString("JBKJS");
		p.Note = rs.getString("Note");
		p.Active = rs.getBoolean("Active");
		p.sysDTCreated = rs.getTimestamp("sysDTCreated");
		p.sysDTEdit = rs.getTimestamp("sysDTEdit");
		p.sysUserAddID = rs.getLong("sysUserAddID");
		p.sysUserEditID = rs.getLong("sysUserEditID");
		return p;
	}

	/**
	 * Runs the query with the given parameters and returns the rows; on SQLException the trace
	 * is printed and the rows read so far are returned.
	 */
	private static ObservableList<Person> query(Connection connection, String query, Object... params) {
		ObservableList<Person> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					list.add(read(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	private static Person first(Connection connection, String query, Object param) {
		ObservableList<Person> list = query(connection, query + " LIMIT 1", param);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The person with its loyalty record attached, or null when the id has no row. */
	public static Person getById(long id, ScreensController controller) {
		Person p = first(controller.getSettings().getConnection(), "SELECT p.* FROM person p WHERE p.PersonID = ?", id);
		if (p != null)
			p.loyality = Loyality.getByPerson(p, controller);
		return p;
	}

	/** First person with exactly this PIB (not trimmed), or null. */
	public static Person getByPIB(String pib, Connection connection) {
		return pib == null ? null : first(connection, "SELECT p.* FROM person p WHERE p.PIB = ? ORDER BY p.PersonID", pib);
	}

	/** First person with this code (loyalty card number), or null. */
	public static Person getByCode(String code, Connection connection) {
		return first(connection, "SELECT p.* FROM person p WHERE p.Code = ? ORDER BY p.PersonID", code);
	}

	/** Persons of the category with this name (e.g. PersonCategory.SUPPLIER) and active flag. */
	public static ObservableList<Person> getListByCategory(String categoryName, boolean active, Connection connection) {
		return query(connection, "SELECT p.* FROM person p JOIN personcategory pc ON pc.PersonCategoryID = p.PersonCategoryID"
				+ " WHERE pc.Name = ? AND p.Active = ? ORDER BY p.Name, p.LastName, p.FirstName", categoryName, active);
	}

	/** Persons of every category with the given active flag. */
	public static ObservableList<Person> getListByCategory(boolean active, Connection connection) {
		return query(connection, "SELECT p.* FROM person p WHERE p.Active = ? ORDER BY p.Name, p.LastName, p.FirstName", active);
	}

	/**
	 * Persons with the active flag whose category id is in the comma separated list (e.g.
	 * "2,4,7"), and whose name, first or last name, PIB, MB, address, city or code contains the
	 * filter text (an empty filter matches all).
	 */
	public static ObservableList<Person> getList(boolean active, String filter, String categoryIds, Connection connection) {
		String f = "%" + (filter == null ? "" : filter.trim()) + "%";
		return query(connection, "SELECT p.* FROM person p WHERE p.Active = ? AND FIND_IN_SET(p.PersonCategoryID, ?) > 0"
				+ " AND (p.Name LIKE ? OR p.FirstName LIKE ? OR p.LastName LIKE ? OR p.PIB LIKE ? OR p.MB LIKE ?"
				+ " OR p.Address LIKE ? OR p.City LIKE ? OR p.Code LIKE ?) ORDER BY p.Name, p.LastName, p.FirstName",
				active, categoryIds.replace(" ", ""), f, f, f, f, f, f, f, f);
	}

	/** As getList, with each person's loyalty record attached where one exists. */
	public static ObservableList<Person> getAllPersonsList(boolean active, String filter, String categoryIds, Connection connection) {
		ObservableList<Person> list = getList(active, filter, categoryIds, connection);
		for (Person p : list)
			p.loyality = loadLoyality(p, connection);
		return list;
	}

	/** Loyalty row of the person read through a plain connection (group left unloaded), or null. */
	private static Loyality loadLoyality(Person p, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("SELECT l.* FROM loyality l WHERE l.PersonID = ? LIMIT 1")) {
			ps.setLong(1, p.PersonID);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				Loyality l = new Loyality();
				l.setLoyalityID(rs.getLong("LoyalityID"));
				l.setPersonID(p.PersonID);
				l.setCardNumber(rs.getString("CardNumber"));
				l.setDiscount(rs.getDouble("Discount"));
				l.setActive(rs.getBoolean("Active"));
				l.setPoints(rs.getDouble("Points"));
				l.setBuyingPointsValue(rs.getDouble("BuyingPointsValue"));
				l.setSellingPointsValue(rs.getDouble("SellingPointsValue"));
				l.setNumberEntry(rs.getInt("NumberEntry"));
				l.setCurrentNumberEntry(rs.getInt("CurrentNumberEntry"));
				l.setDiscountEntry(rs.getDouble("DiscountEntry"));
				l.setVipLoyaltyPrice(rs.getBoolean("VIPLoyaltyPrice"));
				l.setNote(rs.getString("Note"));
				l.setLoyaltyGroupId(rs.getLong("LoyaltyGroupID"));
				l.setPeriodDays(rs.getString("PeriodDays"));
				l.setPerson(p);
				return l;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Active legal persons that buy on invoice: categories "Firma" and "Stalni kupac". */
	public static ObservableList<Person> getPersonsByersList(ScreensController controller) {
		return query(controller.getSettings().getConnection(), "SELECT p.* FROM person p JOIN personcategory pc"
				+ " ON pc.PersonCategoryID = p.PersonCategoryID WHERE p.Active = TRUE AND p.PersonTypeID = 2"
				+ " AND pc.Name IN (?, ?) ORDER BY p.Name", PersonCategory.BUYER, PersonCategory.LOYALTY);
	}

	/** Active cash buyers (category "Kupac"). */
	public static ObservableList<Person> getPersonsForCashbuyersList(ScreensController controller) {
		return getListByCategory(PersonCategoryEnum.FIZICKO_LICE.getName(), true, controller.getSettings().getConnection());
	}

	/**
	 * Active persons of the given person type (1 natural, 2 legal) in the loyalty ("Stalni kupac")
	 * and company ("Firma") categories, each with its loyalty record attached where one exists.
	 */
	public static ObservableList<Person> getPersonForLoyaliti(int personTypeId, ScreensController controller) {
		ObservableList<Person> list = query(controller.getSettings().getConnection(), "SELECT p.* FROM person p JOIN personcategory pc"
				+ " ON pc.PersonCategoryID = p.PersonCategoryID WHERE p.Active = TRUE AND p.PersonTypeID = ?"
				+ " AND pc.Name IN (?, ?) ORDER BY p.Name, p.LastName, p.FirstName", personTypeId, PersonCategory.LOYALTY, PersonCategory.BUYER);
		for (Person p : list)
			p.loyality = Loyality.getByPerson(p, controller);
		return list;
	}

	/** Active persons that hold an active loyalty card with a number, loyalty record attached. */
	public static ObservableList<Person> getPersonForLoyalitiWithCode(ScreensController controller) {
		ObservableList<Person> list = query(controller.getSettings().getConnection(), "SELECT p.* FROM person p WHERE p.Active = TRUE"
				+ " AND EXISTS (SELECT 1 FROM loyality l WHERE l.PersonID = p.PersonID AND l.Active = TRUE AND l.CardNumber <> ?)", "");
		for (Person p : list)
			p.loyality = Loyality.getByPerson(p, controller);
		list.removeIf(p -> p.getLoyalityCard() == null);
		return list;
	}

	/** Active persons of the category; the pseudo category -1 means both "Firma" and "Kupac". */
	public static ObservableList<Person> getPersonListByCategories(ScreensController controller, PersonCategory category) {
		Connection connection = controller.getSettings().getConnection();
		if (category == null || category.getPersonCategoryID() == -1)
			return query(connection, "SELECT p.* FROM person p JOIN personcategory pc ON pc.PersonCategoryID = p.PersonCategoryID"
					+ " WHERE p.Active = TRUE AND pc.Name IN (?, ?) ORDER BY p.Name, p.LastName, p.FirstName",
					PersonCategory.BUYER, PersonCategoryEnum.FIZICKO_LICE.getName());
		return query(connection, "SELECT p.* FROM person p WHERE p.Active = TRUE AND p.PersonCategoryID = ?"
				+ " ORDER BY p.Name, p.LastName, p.FirstName", category.getPersonCategoryID());
	}

	/** All persons of the category id, active or not, by last and first name. */
	public static ObservableList<Person> getLoyalityList(Connection connection, int personCategoryId) {
		return query(connection, "SELECT p.* FROM person p WHERE p.PersonCategoryID = ? ORDER BY p.LastName, p.FirstName, p.Name", personCategoryId);
	}

	/**
	 * Persons of the category and person type; a group with id 0 or less (or none) means every
	 * group, otherwise only persons whose loyalty record is in that group.
	 */
	public static ObservableList<Person> getLoyalityListWithFilter(Connection connection, int personCategoryId, int personTypeId, LoyaltyGroup group) {
		long groupId = group != null ? group.getLoyaltyGroupId() : -1;
		return query(connection, "SELECT p.* FROM person p WHERE p.PersonCategoryID = ? AND p.PersonTypeID = ?"
				+ " AND (? <= 0 OR EXISTS (SELECT 1 FROM loyality l WHERE l.PersonID = p.PersonID AND l.LoyaltyGroupID = ?))"
				+ " ORDER BY p.Name, p.LastName, p.FirstName", personCategoryId, personTypeId, groupId, groupId);
	}

	/**
	 * Persons of the category with the totals of their active bills (document type 3, status 1)
	 * dated from..to: sum, discount amount (sum less sum with discount) and sum with discount.
	 * The filter text matches code, first, last or company name; persons without bills are left
	 * out. A payment method other than -1 keeps only the bills paid, in part or in full, that way.
	 */
	public static ObservableList<Person> getLoyalityBillList(Connection connection, int personCategoryId, Date from, Date to, String filter, int paymentMethodId) {
		ObservableList<Person> list = FXCollections.observableArrayList();
		String f = "%" + (filter == null ? "" : filter.trim()) + "%";
		String query = "SELECT p.*, SUM(d.Sum) AS sumByBill, SUM(d.SumWithDiscount) AS sumByBillWithDiscount FROM person p"
				+ " JOIN document d ON d.PersonID = p.PersonID AND d.DocumentTypeID = 3 AND d.DocumentStatusID = 1"
				+ " AND d.Date >= ? AND d.Date <= ? AND (? = -1 OR EXISTS (SELECT 1 FROM documentpayment dp WHERE dp.DocumentID = d.DocumentID AND dp.PaymentMethodID = ?))"
				+ " WHERE p.PersonCategoryID = ?"
				+ " AND (p.Code LIKE ? OR p.FirstName LIKE ? OR p.LastName LIKE ? OR p.Name LIKE ?)"
				+ " GROUP BY p.PersonID ORDER BY p.LastName, p.FirstName, p.Name";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setTimestamp(1, new Timestamp(from.getTime()));
			ps.setTimestamp(2, new Timestamp(to.getTime()));
			ps.setInt(3, paymentMethodId);
			ps.setInt(4, paymentMethodId);
			ps.setInt(5, personCategoryId);
			for (int i = 6; i <= 9; i++)
				ps.setString(i, f);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Person p = read(rs);
					p.sumByBill = rs.getDouble("sumByBill");
					p.sumByBillWithDiscount = rs.getDouble("sumByBillWithDiscount");
					p.discountByBill = p.sumByBill - p.sumByBillWithDiscount;
					list.add(p);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	private static final String[] EXPORT_HEADER = { "Broj kartice", "Ime", "Prezime", "Naziv", "PIB", "Matični broj", "Adresa", "Grad",
			"Poštanski broj", "Telefon", "E-mail", "Popust" };

	/**
	 * Writes the persons to path/name.xlsx, one row each under a header: card code, first and
	 * last name, company name, PIB, MB, address, city, ZIP, phone, e-mail and discount.
	 */
	public static void getPersonToExcel(ScreensController controller, ObservableList<Person> persons, String name, String path) {
		try (XSSFWorkbook wb = new XSSFWorkbook();
				FileOutputStream out = new FileOutputStream(path + File.separator + name + ".xlsx")) {
			XSSFSheet sheet = wb.createSheet(name);
			XSSFRow row = sheet.createRow(0);
			for (int i = 0; i < EXPORT_HEADER.length; i++) {
				row.createCell(i).setCellValue(EXPORT_HEADER[i]);
				sheet.setColumnWidth(i, 4100);
			}
			int index = 1;
			for (Person p : persons) {
				if (p == null)
					continue;
				row = sheet.createRow(index++);
				String[] values = { p.Code, p.FirstName, p.LastName, p.Name, p.PIB, p.MB, p.Address, p.City, p.ZIP, p.Phone, p.eMail };
				for (int i = 0; i < values.length; i++)
					row.createCell(i).setCellValue(values[i] != null ? values[i] : "");
				row.createCell(values.length).setCellValue(p.Discount);
			}
			wb.write(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the persons to path/name.csv (UTF-8, fields separated by ';' as the CSV imports read
	 * them), one line each under the header of getPersonToExcel.
	 */
	public static void getPersonToCsv(ObservableList<Person> persons, String name, String path) {
		try (PrintWriter w = new PrintWriter(path + File.separator + name + ".csv", "UTF-8")) {
			w.println(String.join(";", EXPORT_HEADER));
			for (Person p : persons) {
				if (p == null)
					continue;
				String[] values = { p.Code, p.FirstName, p.LastName, p.Name, p.PIB, p.MB, p.Address, p.City, p.ZIP, p.Phone, p.eMail };
				for (String value : values)
					w.print((value != null ? value : "") + ";");
				w.println(p.Discount);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the VAT type is "Poljoprivredno gazdinstvo": such a buyer is identified on the
	 * fiscal receipt by JMBG (MB) rather than by PIB.
	 */
	public static Boolean isPoljoprivrednoGazdinstvo(int personVatTypeId, ScreensController controller) {
		PersonVatType pvt = PersonVatType.getById(controller.getSettings().getConnection(), personVatTypeId);
		return pvt != null && PersonVatType.POLJOPRIVREDNO_GAZDINSTVO.equals(pvt.getName());
	}

	/** Adds the Note column to person when it is missing (MariaDB IF NOT EXISTS). */
	public static void addNoteColumnToPerson(Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement(
				"ALTER TABLE `person` ADD COLUMN IF NOT EXISTS `Note` VARCHAR(1024) NULL DEFAULT NULL")) {
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private int bind(PreparedStatement ps) throws SQLException {
		ps.setInt(1, PersonTypeID);
		ps.setInt(2, PersonCategoryID);
		ps.setInt(3, PersonVatTypeID);
		ps.setString(4, Name);
		ps.setString(5, FirstName);
		ps.setString(6, LastName);
		ps.setString(7, Address);
		ps.setString(8, City);
		ps.setString(9, ZIP);
		ps.setString(10, PIB);
		ps.setString(11, MB);
		ps.setString(12, Code);
		ps.setDouble(13, Discount);
		ps.setInt(14, CurrencyPaymentDays);
		if (BuyerOfferPriceID > 0)
			ps.setLong(15, BuyerOfferPriceID);
		else
			ps.setNull(15, Types.BIGINT);
		ps.setString(16, Phone);
		ps.setString(17, eMail);
		ps.setBoolean(18, TaxExempt);
		ps.setBoolean(19, Active);
		return 19;
	}

	private static final String COLUMNS = "`PersonTypeID` = ?, `PersonCategoryID` = ?, `PersonVatTypeID` = ?, `Name` = ?,"
			+ " `FirstName` = ?, `LastName` = ?, `Address` = ?, `City` = ?, `ZIP` = ?, `PIB` = ?, `MB` = ?, `Code` = ?,"
			+ " `Discount` = ?, `CurrencyPaymentDays` = ?, `BuyerOfferPriceID` = ?, `Phone` = ?, `Email` = ?,"
			+ " `TaxExempt` = ?, `Active` = ?";

	/**
	 * Inserts the person with the given user as creator and stores the generated key in PersonID,
	 * which is also returned. On SQLException the trace is printed and PersonID stays as it was.
	 */
	public long insert(User user, Connection connection) {
		String query = "INSERT INTO person SET " + COLUMNS
				+ ", `DetailsPrintNumber` = ?, `efaktura` = ?, `JBKJS` = ?, `Note` = ?, `sysUserAddID` = ?";
		try (PreparedStatement ps = connection.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
			int i = bind(ps);
			ps.setInt(++i, DetailsPrintNumber);
			ps.setObject(++i, eFaktura, Types.BIT);
			ps.setString(++i, tfJBKJ);
			ps.setString(++i, Note);
			if (user != null)
				sysUserAddID = user.getUserID();
			ps.setLong(++i, sysUserAddID);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				if (rs.next())
					PersonID = rs.getLong(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return PersonID;
	}

	/** Writes back every column of the row PersonID, stamping the edit time and user. */
	public void update(User user, Connection connection) {
		write(user, connection, ", `DetailsPrintNumber` = ?, `efaktura` = ?, `JBKJS` = ?, `Note` = ?");
	}

	/**
	 * Update for the supplier and company dialog: writes the same columns as update except those
	 * that dialog does not edit (DetailsPrintNumber, efaktura, JBKJS and Note).
	 */
	public void updateDobavljaci(User user, Connection connection) {
		write(user, connection, "");
	}

	private void write(User user, Connection connection, String extra) {
		String query = "UPDATE person SET " + COLUMNS + extra + ", `sysDTEdit` = ?, `sysUserEditID` = ? WHERE `PersonID` = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			int i = bind(ps);
			if (!extra.isEmpty()) {
				ps.setInt(++i, DetailsPrintNumber);
				ps.setObject(++i, eFaktura, Types.BIT);
				ps.setString(++i, tfJBKJ);
				ps.setString(++i, Note);
			}
			sysDTEdit = Timestamp.valueOf(LocalDateTime.now());
			if (user != null)
				sysUserEditID = user.getUserID();
			ps.setTimestamp(++i, (Timestamp) sysDTEdit);
			ps.setLong(++i, sysUserEditID);
			ps.setLong(++i, PersonID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the person with the given id (not this object's id) together with its contacts.
	 * Loyalty rows are left to the caller; while they exist the foreign key keeps the person and
	 * the error is only printed.
	 */
	public void delete(long personID, Connection connection) {
		Contact.delete(personID, connection);
		try (PreparedStatement ps = connection.prepareStatement("DELETE FROM person WHERE PersonID = ?")) {
			ps.setLong(1, personID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
