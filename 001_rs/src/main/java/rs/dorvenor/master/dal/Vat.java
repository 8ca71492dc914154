package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Row of the vat table: a tax rate. Value is the multiplier onto the net price (1.2 for 20%),
 * Value2 is 1 - rate and Value3 the share of the tax in a gross price (rate / (1 + rate)).
 * Code is the fiscal label of the rate (column Code). toString returns the name.
 */
public class Vat {
	private int vatID;
	private String name;
	private String code;
	/**
	 * Worked example for 20%: value 1.2, value2 0.8, value3 0.2 / 1.2 ≈ 0.1667. The three are
	 * stored as given and are never recomputed from each other here.
	 */
	private double value;
	private double value2;
	private double value3;
	private boolean active;

	public int getVatID() {
		return vatID;
	}

	public void setVatID(int vatID) {
		this.vatID = vatID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getValue2() {
		return value2;
	}

	public void setValue2(double value2) {
		this.value2 = value2;
	}

	public double getValue3() {
		return value3;
	}

	public void setValue3(double value3) {
		this.value3 = value3;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * A null param runs the query without binding anything. Callers pass either one value or none.
	 */
	private static ObservableList<Vat> list(String query, java.lang.Object param, Connection connection) {
		ObservableList<Vat> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			if (param != null)
				ps.setObject(1, param);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				Vat v = new Vat();
				v.vatID = rSet.getInt("VatID");
				v.name = rSet.getString("Name");
				v.code = rSet.getString("Code");
				v.value = rSet.getDouble("Value");
				v.value2 = rSet.getDouble("Value2");
				v.value3 = rSet.getDouble("Value3");
				v.active = rSet.getBoolean("Active");
				list.add(v);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** null when no rate has this id. */
	public static Vat getById(long vatID, Connection connection) {
		ObservableList<Vat> list = list("SELECT * FROM vat v WHERE v.VatID = ?", vatID, connection);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The rate with this fiscal label, active ones first; null when none has it. */
	public static Vat getByCode(String code, Connection connection) {
		// Active DESC puts active rates first. VatID breaks ties, so the active rate with the
		// lowest id wins.
		ObservableList<Vat> list = list("SELECT * FROM vat v WHERE v.Code = ? ORDER BY v.Active DESC, v.VatID", code, connection);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Active rates, for choosing a product's rate. */
	public static ObservableList<Vat> getObeservableList(Connection connection) {
		return list("SELECT * FROM vat v WHERE v.Active = TRUE ORDER BY v.VatID", null, connection);
	}

	/** Every rate, active or not, for the rate settings screen. */
	public static ObservableList<Vat> getVatList(Connection connection) {
		return list("SELECT * FROM vat v ORDER BY v.VatID", null, connection);
	}

	/** Every stored rate, compared against the rates the fiscal device reports. */
	public static ObservableList<Vat> getAllRates(Connection connection) {
		return getVatList(connection);
	}

	public static void deleteAllFromVat(Connection connection) {
		// Empties the whole table, active and inactive rates alike.
		SqlUpdate.execute(connection, "DELETE FROM vat");
	}

	/** Inserts with a generated id, which is kept on this object. */
	public void insertVat(Connection connection) {
		String query = "INSERT INTO vat (Name, Code, Value, Value2, Value3, Active) VALUES (?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query, java.sql.Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, name);
			ps.setString(2, code);
			ps.setDouble(3, value);
			ps.setDouble(4, value2);
			ps.setDouble(5, value3);
			ps.setBoolean(6, active);
			ps.executeUpdate();
			// When no key is returned, vatID keeps its previous value.
			ResultSet keys = ps.getGeneratedKeys();
			if (keys.next())
				vatID = keys.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Inserts with this object's own VatID (the fixed group rate row). */
	public void insertVatWithId(Connection connection) {
		// The id comes from this object. If a row with that id already exists, the insert fails
		// and is only printed.
		SqlUpdate.execute(connection, "INSERT INTO vat (VatID, Name, Code, Value, Value2, Value3, Active) VALUES (?, ?, ?, ?, ?, ?, ?)", vatID, name,
				code, value, value2, value3, active);
	}

	/** Writes this object's values onto the row with the given id. */
	public void updateVat(int vatID, Connection connection) {
		// The argument vatID picks the row. This object's vatID field is neither used nor changed.
		SqlUpdate.execute(connection, "UPDATE vat SET Name = ?, Code = ?, Value = ?, Value2 = ?, Value3 = ?, Active = ? WHERE VatID = ?", name, code,
				value, value2, value3, active, vatID);
	}

	public void delete(int vatID, Connection connection) {
		// Deletes by the argument, not by this object's vatID.
		SqlUpdate.execute(connection, "DELETE FROM vat WHERE VatID = ?", vatID);
	}
}
