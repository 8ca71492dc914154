/*
 * Maps rows of the deferred table to objects and writes them back. Two public finders share one
 * private loader that runs a query, binds the filter to both name and surname, and builds a JavaFX
 * ObservableList; the finders differ only in how they fill the AmountRecord column. insert, update
 * and delete pass the fields positionally to SqlUpdate.execute on the settings connection.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * Row of the deferred table: a customer allowed to pay later, up to MaxAmount and within
 * MaxDaysDeferred days; CurrentAmount is what they owe. amountRecord is the sum of their
 * deferredrecord payments, filled by getDeferredsReciveList.
 */
public class Deferred {
	private long deferredId;
	private String name;
	private String surname;
	private String address;
	private String city;
	private String phoneNumber;
	private String eMail;
	private double currentAmount;
	private double maxAmount;
	/**
	 * A new object starts at one day; objects built by the loader take the column's value instead.
	 */
	private int maxDaysDeferred = 1;
	private boolean blocked;
	/**
	 * No setter: only the loader sets it, and it is 0 for objects from getDeferredsList or created
	 * by hand.
	 */
	private double amountRecord;

	public long getDeferredId() {
		return deferredId;
	}

	public void setDeferredId(long deferredId) {
		this.deferredId = deferredId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String geteMail() {
		return eMail;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	public double getCurrentAmount() {
		return currentAmount;
	}

	public void setCurrentAmount(double currentAmount) {
		this.currentAmount = currentAmount;
	}

	public double getMaxAmount() {
		return maxAmount;
	}

	public void setMaxAmount(double maxAmount) {
		this.maxAmount = maxAmount;
	}

	public int getMaxDaysDeferred() {
		return maxDaysDeferred;
	}

	public void setMaxDaysDeferred(int maxDaysDeferred) {
		this.maxDaysDeferred = maxDaysDeferred;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public double getAmountRecord() {
		return amountRecord;
	}

	@Override
	public String toString() {
		// A null name or surname prints as "null" in this text.
		return name + " " + surname;
	}

	/**
	 * The query must have exactly two placeholders, name first and surname second, and must return
	 * an AmountRecord column. For example, filter "an" is bound as "%an%" to both. On an
	 * SQLException the error is printed and the rows read so far are returned, so the caller gets
	 * a list, never null.
	 */
	private static ObservableList<Deferred> list(ScreensController controller, String query, String filter) {
		ObservableList<Deferred> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setString(1, "%" + filter + "%");
			ps.setString(2, "%" + filter + "%");
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				Deferred d = new Deferred();
				d.deferredId = rSet.getLong("DeferredID");
				d.name = rSet.getString("Name");
				d.surname = rSet.getString("Surname");
				d.address = rSet.getString("Address");
				d.city = rSet.getString("City");
				d.phoneNumber = rSet.getString("PhoneNumber");
				d.eMail = rSet.getString("Email");
				d.currentAmount = rSet.getDouble("CurrentAmount");
				d.maxAmount = rSet.getDouble("MaxAmount");
				d.maxDaysDeferred = rSet.getInt("MaxDaysDeferred");
				d.blocked = rSet.getBoolean("Blocked");
				d.amountRecord = rSet.getDouble("AmountRecord");
				list.add(d);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Customers whose name or surname contains the filter. */
	public static ObservableList<Deferred> getDeferredsList(ScreensController controller, String filter) {
		// AmountRecord is the constant 0 so the shared loader finds the column.
		return list(controller, "SELECT d.*, 0 AS AmountRecord FROM deferred d WHERE d.Name LIKE ? OR d.Surname LIKE ? ORDER BY d.Surname, d.Name",
				filter);
	}

	/** Same customers, each with the sum of the payments received from them. */
	public static ObservableList<Deferred> getDeferredsReciveList(ScreensController controller, String filter) {
		// The correlated subquery sums each customer's records; COALESCE turns the NULL sum of a
		// customer with no records into 0.
		return list(controller, "SELECT d.*, (SELECT COALESCE(SUM(dr.Amount), 0) FROM deferredrecord dr WHERE dr.DeferredID = d.DeferredID) "
				+ "AS AmountRecord FROM deferred d WHERE d.Name LIKE ? OR d.Surname LIKE ? ORDER BY d.Surname, d.Name", filter);
	}

	public void insert(ScreensController controller) {
		// Values follow the column list in order. The generated key is not read back, so
		// deferredId on this object keeps its old value.
		SqlUpdate.execute(controller.getSettings().getConnection(), "INSERT INTO deferred (Name, Surname, Address, City, PhoneNumber, Email, CurrentAmount, MaxAmount, MaxDaysDeferred, Blocked) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", name, surname, address, city, phoneNumber, eMail, currentAmount, maxAmount,
				maxDaysDeferred, blocked);
	}

	public void update(ScreensController controller) {
		// deferredId is bound last, to the WHERE placeholder; the other values follow the SET
		// order.
		SqlUpdate.execute(controller.getSettings().getConnection(), "UPDATE deferred SET Name = ?, Surname = ?, Address = ?, City = ?, PhoneNumber = ?, Email = ?, CurrentAmount = ?, "
				+ "MaxAmount = ?, MaxDaysDeferred = ?, Blocked = ? WHERE DeferredID = ?", name, surname, address, city, phoneNumber, eMail,
				currentAmount, maxAmount, maxDaysDeferred, blocked, deferredId);
	}

	/** Deletes the customer; its deferredrecord rows go with it (ON DELETE CASCADE). */
	public void delete(long deferredId, ScreensController controller) {
		// Deletes the row whose id is passed in; this object's own deferredId field is not used.
		SqlUpdate.execute(controller.getSettings().getConnection(), "DELETE FROM deferred WHERE DeferredID = ?", deferredId);
	}
}
