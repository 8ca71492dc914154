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
 * Row of the paymentmethod table. Code is the fiscal payment type ("CASH", "CARD", "CHECK",
 * "WireTransfer", "Voucher", "MobileMoney", "Other") or an internal one ("F" invoice, "OTP"
 * delivery note, "PROF", "COMBINED"). A method with ParentPaymentMethodID 0 is a payment button;
 * one that has child methods is complex, so choosing it asks for the concrete child.
 * refBrojAvans only marks, for the current bill, that an advance reference number applies.
 * toString returns the name.
 */
public class PaymentMethod {
	/**
	 * Complex is computed per row by EXISTS, not stored. It therefore has no setter, and insert
	 * and update never write it. Each where clause is appended after the trailing space.
	 */
	private static final String SELECT = "SELECT pm.*, EXISTS (SELECT 1 FROM paymentmethod c WHERE c.ParentPaymentMethodID = pm.PaymentMethodID) AS Complex "
			+ "FROM paymentmethod pm ";
	private int paymentMethodID;
	private int parentPaymentMethodID;
	private String code;
	private String name;
	private int sort;
	private boolean active;
	private boolean isDefault;
	private boolean exactAmountDefault;
	private boolean complex;
	private boolean refBrojAvans;

	public int getPaymentMethodID() {
		return paymentMethodID;
	}

	public void setPaymentMethodID(int paymentMethodID) {
		this.paymentMethodID = paymentMethodID;
	}

	public int getParentPaymentMethodID() {
		return parentPaymentMethodID;
	}

	public void setParentPaymentMethodID(int parentPaymentMethodID) {
		this.parentPaymentMethodID = parentPaymentMethodID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isExactAmountDefault() {
		return exactAmountDefault;
	}

	public void setExactAmountDefault(boolean exactAmountDefault) {
		this.exactAmountDefault = exactAmountDefault;
	}

	public boolean isComplex() {
		return complex;
	}

	public boolean isRefBrojAvans() {
		return refBrojAvans;
	}

	public void setRefBrojAvans(boolean refBrojAvans) {
		this.refBrojAvans = refBrojAvans;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Generic, so the same reader fills both ArrayList and ObservableList results. refBrojAvans is
	 * never read from the database and stays false. Errors are printed and yield an empty or
	 * partial list.
	 */
	private static <L extends List<PaymentMethod>> L list(L list, String where, java.lang.Object param, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement(SELECT + where)) {
			if (param != null)
				ps.setObject(1, param);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				PaymentMethod pm = new PaymentMethod();
				pm.paymentMethodID = rSet.getInt("PaymentMethodID");
				pm.parentPaymentMethodID = rSet.getInt("ParentPaymentMethodID");
				pm.code = rSet.getString("Code");
				pm.name = rSet.getString("Name");
				pm.sort = rSet.getInt("Sort");
				pm.active = rSet.getBoolean("Active");
				pm.isDefault = rSet.getBoolean("IsDefault");
				pm.exactAmountDefault = rSet.getBoolean("ExactAmountDefault");
				pm.complex = rSet.getBoolean("Complex");
				list.add(pm);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Appends " LIMIT 1", so the where clause must not contain its own LIMIT.
	 */
	private static PaymentMethod first(String where, java.lang.Object param, Connection connection) {
		ArrayList<PaymentMethod> list = list(new ArrayList<>(), where + " LIMIT 1", param, connection);
		return list.isEmpty() ? null : list.get(0);
	}

	/** null when no method has this code. */
	public static PaymentMethod getByCode(String code, Connection connection) {
		return first("WHERE pm.Code = ?", code, connection);
	}

	/** Like getByCode, but an empty method (null name) instead of null when the code is missing. */
	public static PaymentMethod getByCodeOrEmpty(String code, Connection connection) {
		// Callers get a non-null object, but its name and code are null and its ids are 0.
		PaymentMethod pm = getByCode(code, connection);
		return pm == null ? new PaymentMethod() : pm;
	}

	/** The method whose name is shown on a payment button; null when none. */
	public static PaymentMethod getByName(String name, Connection connection) {
		// No ORDER BY is given, so with duplicate names the returned row is not defined.
		return first("WHERE pm.Name = ?", name, connection);
	}

	public static PaymentMethod getByID(long paymentMethodID, Connection connection) {
		return first("WHERE pm.PaymentMethodID = ?", paymentMethodID, connection);
	}

	/** Active payment buttons (top-level methods) in their sort order. */
	public static ArrayList<PaymentMethod> getList(Connection connection) {
		// Ties in Sort fall back to the id, so the button order is stable.
		return list(new ArrayList<>(), "WHERE pm.Active = TRUE AND COALESCE(pm.ParentPaymentMethodID, 0) = 0 ORDER BY pm.Sort, pm.PaymentMethodID",
				null, connection);
	}

	/** Every method, for the settings screen. */
	public static ObservableList<PaymentMethod> getList(ScreensController controller) {
		return list(FXCollections.observableArrayList(), "ORDER BY pm.Sort, pm.PaymentMethodID", null,
				controller.getSettings().getConnection());
	}

	/** Methods an issued invoice's payment can be changed to: the active top-level ones. */
	public static ObservableList<PaymentMethod> getFakturaPaymentList(ScreensController controller) {
		// Same filter and order as getList(Connection), returned as an observable list.
		return list(FXCollections.observableArrayList(),
				"WHERE pm.Active = TRUE AND COALESCE(pm.ParentPaymentMethodID, 0) = 0 ORDER BY pm.Sort, pm.PaymentMethodID", null,
				controller.getSettings().getConnection());
	}

	/**
	 * Payment type number of the F-Link fiscal printer for a method code: 0 cash, 1 card, 2 cheque,
	 * 3 wire transfer; any other code is paid as cash.
	 */
	public static String FLinkPaymentCode(String code) {
		// Calling equals on the literal handles a null code, which maps to "0". Matching is
		// case-sensitive, so "card" is also paid as cash.
		if ("CARD".equals(code))
			return "1";
		if ("CHECK".equals(code))
			return "2";
		if ("WireTransfer".equals(code))
			return "3";
		return "0";
	}

	/** Adds the inactive internal "OTP" method (delivery note, not a fiscal payment). */
	public static void createOtpPaymentmethod(Connection connection) {
		// Inactive and top-level, so it never appears among the payment buttons from
		// getList(Connection).
		SqlUpdate.execute(connection, "INSERT INTO paymentmethod (ParentPaymentMethodID, Code, Name, Sort, Active, IsDefault, ExactAmountDefault) "
				+ "VALUES (0, 'OTP', 'Otpremnica', 0, FALSE, FALSE, FALSE)");
	}

	/** Adds a top-level method after the existing ones. */
	public static void insertPM(ScreensController controller, String code, String name, boolean active) {
		// The next Sort is computed in the same statement. On an empty table MAX gives NULL, so
		// the first method gets 1; with a maximum of 4, the new one gets 5.
		SqlUpdate.execute(controller.getSettings().getConnection(),
				"INSERT INTO paymentmethod (ParentPaymentMethodID, Code, Name, Sort, Active, IsDefault, ExactAmountDefault) "
						+ "SELECT 0, ?, ?, COALESCE(MAX(Sort), 0) + 1, ?, FALSE, FALSE FROM paymentmethod",
				code, name, active);
	}

	/** Renames the method with this code and sets its active flag. */
	public static void updateName(ScreensController controller, String code, String name, boolean active) {
		// Keyed by Code, so every row with that code is renamed.
		SqlUpdate.execute(controller.getSettings().getConnection(), "UPDATE paymentmethod SET Name = ?, Active = ? WHERE Code = ?", name, active,
				code);
	}

	/**
	 * The generated id is not read back, so paymentMethodID stays unchanged on this instance.
	 */
	public void insert(ScreensController controller) {
		SqlUpdate.execute(controller.getSettings().getConnection(),
				"INSERT INTO paymentmethod (ParentPaymentMethodID, Code, Name, Sort, Active, IsDefault, ExactAmountDefault) VALUES (?, ?, ?, ?, ?, ?, ?)",
				parentPaymentMethodID, code, name, sort, active, isDefault, exactAmountDefault);
	}

	/**
	 * Writes every stored column. Complex and refBrojAvans are not columns.
	 */
	public void update(ScreensController controller) {
		SqlUpdate.execute(controller.getSettings().getConnection(),
				"UPDATE paymentmethod SET ParentPaymentMethodID = ?, Code = ?, Name = ?, Sort = ?, Active = ?, IsDefault = ?, ExactAmountDefault = ? "
						+ "WHERE PaymentMethodID = ?",
				parentPaymentMethodID, code, name, sort, active, isDefault, exactAmountDefault, paymentMethodID);
	}
}
