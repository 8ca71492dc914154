/*
 * Maps one row of the loyality table to a mutable bean and holds the JDBC code that reads and
 * writes it. getList and getByPerson build instances from query rows, and each also loads the
 * row's LoyaltyGroup through LoyaltyGroup.getById. Writes go through insert and update, and
 * through updatePoints and updateCurrentNumberEntry, which each change a single column. Methods
 * that take a ScreensController use the connection from its settings, while those that take a
 * Connection run on whatever the caller passes. addLoyaliti ties these together: it builds a
 * record from a Person, inserts it, then creates a LoyaltyLimit keyed by the new id. Every
 * data-access method catches SQLException itself, so a database failure is never thrown to the
 * caller.
 */
package rs.dorvenor.master.dal.person;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.LoyalitySettings;
import rs.dorvenor.master.dal.Settings;

public class Loyality {

	/**
	 * Database key. It is null until insert stores the generated key or a read method fills it.
	 */
	private Long LoyalityID;
	private Long PersonID;
	private String CardNumber;
	private double Discount;
	/**
	 * Boxed, so a null value makes insert and update throw NullPointerException when it is unboxed
	 * for setBoolean.
	 */
	private Boolean Active;
	private Date sysDTCreated;
	private Date sysDTEdit;
	private Long sysUserAddID;
	private Long sysUserEditID;
	/**
	 * Persisted only by updatePoints. getByPerson rounds it to two decimals through
	 * Settings.round; getList does not.
	 */
	private double Points;
	private double BuyingPointsValue;
	private double SellingPointsValue;
	/**
	 * insert fills this column from the bill.no.discount.numbers setting, not from this field;
	 * update writes the field.
	 */
	private int NumberEntry;
	/**
	 * Neither insert nor update writes this column; only updateCurrentNumberEntry persists it.
	 */
	private int CurrentNumberEntry;
	/**
	 * insert fills this column from the bill.no.discount.percent setting, not from this field;
	 * update writes the field.
	 */
	private double DiscountEntry;
	private boolean vipLoyaltyPrice;
	private String note;
	/**
	 * This id is the persisted column. loyaltyGroup below is a looked-up object that only the read
	 * methods fill, and it is never written back.
	 */
	private long loyaltyGroupId;
	private LoyaltyGroup loyaltyGroup;
	/**
	 * Stored as text; addLoyaliti sets it to YEAR.
	 */
	private String periodDays;

	/**
	 * Not a column. Only getByPerson sets it, to the Person it was given.
	 */
	private Person person;

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public Long getLoyalityID() {
		return LoyalityID;
	}

	public void setLoyalityID(Long loyalityID) {
		LoyalityID = loyalityID;
	}

	public Long getPersonID() {
		return PersonID;
	}

	public void setPersonID(Long personID) {
		PersonID = personID;
	}

	public String getCardNumber() {
		return CardNumber;
	}

	public void setCardNumber(String cardNumber) {
		CardNumber = cardNumber;
	}

	public double getDiscount() {
		return Discount;
	}

	public void setDiscount(double discount) {
		Discount = discount;
	}

	public Boolean getActive() {
		return Active;
	}

	public void setActive(Boolean active) {
		Active = active;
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

	public Long getSysUserAddID() {
		return sysUserAddID;
	}

	public void setSysUserAddID(Long sysUserAddID) {
		this.sysUserAddID = sysUserAddID;
	}

	public Long getSysUserEditID() {
		return sysUserEditID;
	}

	public void setSysUserEditID(Long sysUserEditID) {
		this.sysUserEditID = sysUserEditID;
	}

	public double getPoints() {
		return Points;
	}

	public void setPoints(double points) {
		Points = points;
	}

	public double getBuyingPointsValue() {
		return BuyingPointsValue;
	}

	public void setBuyingPointsValue(double buyingPointsValue) {
		BuyingPointsValue = buyingPointsValue;
	}

	public double getSellingPointsValue() {
		return SellingPointsValue;
	}

	public void setSellingPointsValue(double sellingPointsValue) {
		SellingPointsValue = sellingPointsValue;
	}

	public int getNumberEntry() {
		return NumberEntry;
	}

	public void setNumberEntry(int numberEntry) {
		NumberEntry = numberEntry;
	}

	public int getCurrentNumberEntry() {
		return CurrentNumberEntry;
	}

	public void setCurrentNumberEntry(int currentNumberEntry) {
		CurrentNumberEntry = currentNumberEntry;
	}

	public double getDiscountEntry() {
		return DiscountEntry;
	}

	public void setDiscountEntry(double discountEntry) {
		DiscountEntry = discountEntry;
	}

	public boolean isVipLoyaltyPrice() {
		return vipLoyaltyPrice;
	}

	public void setVipLoyaltyPrice(boolean vipLoyaltyPrice) {
		this.vipLoyaltyPrice = vipLoyaltyPrice;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getLoyaltyGroupId() {
		return loyaltyGroupId;
	}

	public void setLoyaltyGroupId(long loyaltyGroupId) {
		this.loyaltyGroupId = loyaltyGroupId;
	}

	public LoyaltyGroup getLoyaltyGroup() {
		return loyaltyGroup;
	}

	public void setLoyaltyGroup(LoyaltyGroup loyaltyGroup) {
		this.loyaltyGroup = loyaltyGroup;
	}

	public String getPeriodDays() {
		return periodDays;
	}

	public void setPeriodDays(String periodDays) {
		this.periodDays = periodDays;
	}

	/**
	 * Inserts a new row and stores the generated key in LoyalityID, which is also returned.
	 * PersonID, Active and sysUserAddID must be non-null because they are unboxed. The two point
	 * values, the entry count and the entry discount come from the current loyalty settings, not
	 * from this object's fields, and VIPLoyaltyPrice is always written as false. Points,
	 * CurrentNumberEntry and the sysDT columns are not part of the statement.
	 */
	public long insert(ScreensController controller) {
		String query = "INSERT INTO loyality (`PersonID`, CardNumber, Discount, Active, `sysUserAddID`,"
				+ " `BuyingPointsValue`, `SellingPointsValue`, `NumberEntry`, `DiscountEntry`, `VIPLoyaltyPrice`, `Note`,"
				+ " `LoyaltyGroupID`, `PeriodDays`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query,
					PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setLong(1, PersonID);
			ps.setString(2, CardNumber);
			ps.setDouble(3, Discount);
			ps.setBoolean(4, Active);
			ps.setLong(5, sysUserAddID);
			// A setting that is not numeric throws NumberFormatException. The catch below does not
			// handle it, so the statement never runs and no row is written.
			ps.setDouble(6, Double.parseDouble(
					controller.getLoyalitySettings().getActualByName(controller, "value.loyality.buying.point")));
			ps.setDouble(7, Double.parseDouble(
					controller.getLoyalitySettings().getActualByName(controller, "value.loyality.sales.point")));
			ps.setInt(8, Integer.parseInt(
					controller.getLoyalitySettings().getActualByName(controller, "bill.no.discount.numbers")));
			ps.setDouble(9, Double.parseDouble(
					controller.getLoyalitySettings().getActualByName(controller, "bill.no.discount.percent")));
			ps.setBoolean(10, false);
			ps.setString(11, note);
			ps.setLong(12, loyaltyGroupId);
			ps.setString(13, periodDays);

			System.out.println(ps);
			ps.executeUpdate();
			// The key returned through RETURN_GENERATED_KEYS becomes this object's id; addLoyaliti
			// relies on it to link the LoyaltyLimit.
			ResultSet rs1 = ps.getGeneratedKeys();
			rs1.next();
			LoyalityID = rs1.getLong(1);
			ps.close();
			rs1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return LoyalityID;
	}

	/**
	 * Loads every loyalty row, running one extra LoyaltyGroup query per row. Values are kept
	 * unrounded. Following the JDBC getters, NULL numeric columns read as 0 and NULL booleans as
	 * false. On SQLException, the rows read so far are returned.
	 */
	public static ArrayList<Loyality> getList(ScreensController controller) {
		ArrayList<Loyality> list = new ArrayList<Loyality>();
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("select l.* from loyality l ");
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				Loyality l = new Loyality();
				l.LoyalityID = rs1.getLong("LoyalityID");
				l.PersonID = rs1.getLong("PersonID");
				l.CardNumber = rs1.getString("CardNumber");
				l.Discount = rs1.getDouble("Discount");
				l.Active = rs1.getBoolean("Active");
				l.sysDTCreated = rs1.getDate("sysDTCreated");
				l.sysDTEdit = rs1.getDate("sysDTEdit");
				l.sysUserAddID = rs1.getLong("sysUserAddID");
				l.sysUserEditID = rs1.getLong("sysUserEditID");
				l.BuyingPointsValue = rs1.getDouble("BuyingPointsValue");
				l.SellingPointsValue = rs1.getDouble("SellingPointsValue");
				l.Points = rs1.getDouble("Points");
				l.NumberEntry = rs1.getInt("NumberEntry");
				l.CurrentNumberEntry = rs1.getInt("CurrentNumberEntry");
				l.DiscountEntry = rs1.getDouble("DiscountEntry");
				l.vipLoyaltyPrice = rs1.getBoolean("VIPLoyaltyPrice");
				l.note = rs1.getString("Note");
				l.loyaltyGroupId = rs1.getLong("LoyaltyGroupID");
				// When no group has this id, getById returns null, so loyaltyGroup ends up null.
				l.loyaltyGroup = LoyaltyGroup.getById(l.getLoyaltyGroupId(), controller);
				l.periodDays = rs1.getString("PeriodDays");
				list.add(l);
			}
			ps.close();
			rs1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns the first row whose PersonID matches, or null when there is none or the query fails.
	 * Unlike getList, it rounds the three point values to two decimals through Settings.round.
	 */
	public static Loyality getByPerson(Person person, ScreensController controller) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("select l.* from loyality l where l.PersonID = ?");
			// person and its id must be non-null, because the id is unboxed here.
			ps.setLong(1, person.getPersonID());
			ResultSet rs1 = ps.executeQuery();
			if (rs1.next()) {
				Loyality l = new Loyality();
				l.LoyalityID = rs1.getLong("LoyalityID");
				l.PersonID = rs1.getLong("PersonID");
				l.CardNumber = rs1.getString("CardNumber");
				l.Discount = rs1.getDouble("Discount");
				l.Active = rs1.getBoolean("Active");
				l.sysDTCreated = rs1.getDate("sysDTCreated");
				l.sysDTEdit = rs1.getDate("sysDTEdit");
				l.sysUserAddID = rs1.getLong("sysUserAddID");
				l.sysUserEditID = rs1.getLong("sysUserEditID");
				l.BuyingPointsValue = Settings.round(rs1.getDouble("BuyingPointsValue"), 2);
				l.SellingPointsValue = Settings.round(rs1.getDouble("SellingPointsValue"), 2);
				l.Points = Settings.round(rs1.getDouble("Points"), 2);
				l.NumberEntry = rs1.getInt("NumberEntry");
				l.CurrentNumberEntry = rs1.getInt("CurrentNumberEntry");
				l.DiscountEntry = rs1.getDouble("DiscountEntry");
				l.vipLoyaltyPrice = rs1.getBoolean("VIPLoyaltyPrice");
				l.note = rs1.getString("Note");
				l.loyaltyGroupId = rs1.getLong("LoyaltyGroupID");
				l.loyaltyGroup = LoyaltyGroup.getById(l.getLoyaltyGroupId(), controller);
				l.periodDays = rs1.getString("PeriodDays");
				// Links the result back to the caller's Person object, so getPerson returns that
				// same instance.
				l.setPerson(person);
				return l;
			}
			ps.close();
			rs1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Removes every loyalty row for the person id; zero matching rows is not an error. It runs on
	 * the connection the caller passes, not on the controller's.
	 */
	public static void delete(long personID, Connection connection) {
		try {
			PreparedStatement ps = connection.prepareStatement("DELETE FROM loyality WHERE PersonID = ?");
			ps.setLong(1, personID);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies getList into an ObservableList for JavaFX controls. The list is new on each call and
	 * does not follow later database changes.
	 */
	public static ObservableList<Loyality> getLoyList(ScreensController controller) {
		ObservableList<Loyality> list = FXCollections.observableArrayList();
		for (Loyality l : getList(controller))
			list.add(l);
		return list;
	}

	/**
	 * Re-reads BuyingPointsValue for this LoyalityID, stores it in the field and returns it.
	 * LoyalityID must be set. If the row is missing, reading from the empty result throws
	 * SQLException; that exception is swallowed and the field's previous value is returned
	 * unchanged.
	 */
	public double getBuyingPointsValueByID(Connection connection) {
		try {
			PreparedStatement ps = connection
					.prepareStatement("SELECT l.BuyingPointsValue FROM loyality l WHERE l.LoyalityID = ?");
			ps.setLong(1, LoyalityID);
			ResultSet rs1 = ps.executeQuery();
			rs1.next();
			BuyingPointsValue = rs1.getDouble(1);
			ps.close();
			rs1.close();
		} catch (SQLException e) {
		}
		return BuyingPointsValue;
	}

	/**
	 * Overwrites the editable columns of the row with this LoyalityID from the fields. Points,
	 * CurrentNumberEntry and the sys audit columns stay as they are. If no row matches, nothing
	 * changes.
	 */
	public void update(Connection connection) {
		try {
			PreparedStatement ps = connection
					.prepareStatement(" UPDATE loyality SET " + " 		`PersonID` = ?,"
							+ "		`CardNumber` = ?," + "		`Discount` = ?," + "		`Active` = ?,"
							+ "		`BuyingPointsValue` = ?," + "		`SellingPointsValue` = ?,"
							+ "		`NumberEntry` = ?," + "		`DiscountEntry` = ?,"
							+ "		`VIPLoyaltyPrice` = ?, " + "		`Note` = ?,"
							+ "		`LoyaltyGroupID` = ?," + "		`PeriodDays` = ?   "
							+ " WHERE `LoyalityID` = ?");

			ps.setLong(1, PersonID);
			ps.setString(2, CardNumber);
			ps.setDouble(3, Discount);
			ps.setBoolean(4, Active);
			ps.setDouble(5, BuyingPointsValue);
			ps.setDouble(6, SellingPointsValue);
			ps.setInt(7, NumberEntry);
			ps.setDouble(8, DiscountEntry);
			ps.setBoolean(9, vipLoyaltyPrice);
			ps.setString(10, note);
			ps.setLong(11, loyaltyGroupId);
			ps.setString(12, periodDays);
			ps.setLong(13, LoyalityID);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only Points, so other columns stay untouched. Any SQLException is dropped silently.
	 */
	public void updatePoints(Connection connection) {
		try {
			PreparedStatement ps = connection.prepareStatement(" UPDATE loyality SET `Points` = ? WHERE `LoyalityID` = ?");
			ps.setDouble(1, Points);
			ps.setLong(2, LoyalityID);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * Writes only CurrentNumberEntry for this row. Any SQLException is dropped silently.
	 */
	public void updateCurrentNumberEntry(Connection connection) {
		try {
			PreparedStatement ps = connection
					.prepareStatement(" UPDATE loyality SET `CurrentNumberEntry` = ? WHERE `LoyalityID` = ?");
			ps.setDouble(1, CurrentNumberEntry);
			ps.setLong(2, LoyalityID);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * Creates a loyalty record for the person. The person's code becomes the card number, and its
	 * active flag and discount are copied. The record goes into group 1 with period YEAR, is
	 * inserted and is attached to the person. A LoyaltyLimit is then inserted for the new id:
	 * dated today, one date, inactive, with its limit value taken from the loyalty.limit.value
	 * setting.
	 */
	public static void addLoyaliti(Person selectedPerson, ScreensController controller) {
		Loyality l = new Loyality();
		l.setPersonID(selectedPerson.getPersonID());
		l.setCardNumber(selectedPerson.getCode());
		l.setActive(selectedPerson.isActive());
		l.setDiscount(selectedPerson.getDiscount());
		// The audit dates and the editor id are only copied onto the object; insert writes
		// sysUserAddID but not these.
		l.setSysDTCreated(selectedPerson.getSysDTCreated());
		l.setSysDTEdit(selectedPerson.getSysDTEdit());
		l.setSysUserAddID(selectedPerson.getSysUserAddID());
		l.setSysUserEditID(selectedPerson.getSysUserEditID());
		l.setVipLoyaltyPrice(false);
		l.setNote("");
		l.setPeriodDays("YEAR");
		l.setLoyaltyGroupId(1L);
		// This must run before the limit is built, because insert fills in the LoyalityID used
		// below.
		l.insert(controller);
		selectedPerson.setLoyality(l);

		LoyaltyLimit loyaltyLimit = new LoyaltyLimit();
		loyaltyLimit.setLoyaltyId(l.getLoyalityID());
		loyaltyLimit.setDateTo(java.sql.Date.valueOf(LocalDate.now()));
		// The limit setting is read through a new LoyalitySettings instance, not through the
		// controller's instance that insert uses.
		LoyalitySettings lSettings = new LoyalitySettings();
		loyaltyLimit.setLimitValue(Double
				.parseDouble(lSettings.getActualByName(controller, "loyalty.limit.value")));
		loyaltyLimit.setNumberOfDates(1);
		loyaltyLimit.setActive(false);
		loyaltyLimit.insert(controller);
	}

	/**
	 * The person must have a loyalty record attached, because its id selects the rows in both
	 * loops.
	 */
	public static void doLoyalitFinancialDiscount(Person selectedPerson, ScreensController controller) {
		// Deletes every financial-discount link currently stored for this loyalty id.
		for (LoyaltyFinancialDiscount loyaltyFinancialDiscount : LoyaltyFinancialDiscount
				.getListByLoyalty(selectedPerson.getLoyality().getLoyalityID(), controller)) {
			loyaltyFinancialDiscount.delete(controller);
		}
		for (LoyaltyFinancialDiscount loyaltyFinancialDiscount : LoyaltyFinancialDiscount
				.getListByLoyalty(selectedPerson.getLoyality().getLoyalityID(), controller)) {
			loyaltyFinancialDiscount.setLoyaltyID(selectedPerson.getLoyality().getLoyalityID());
			loyaltyFinancialDiscount.insert(controller);
		}
	}
}
