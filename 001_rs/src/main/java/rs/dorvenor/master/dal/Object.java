package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Address;

/**
 * Row of the object table: one shop (premises) of the company, with its tax numbers, bank data and
 * the keys used for the fiscal and e-invoice services. The name shadows java.lang.Object in this
 * package. toString returns the name so it can be shown in list controls.
 */
public class Object {
	private int objectID;
	private String name;
	private String code;
	private int regionID;
	private int objectVatTypeID;
	private long addressID;
	private long companyConfigID;
	private String PIB;
	private String MB;
	private String bank;
	private String bankAccount;
	private boolean active;
	private String apiKey;
	private String idCompany;
	private Address address;

	public Object() {
	}

	/** Placeholder entries such as "Svi objekti" (-1) in combo boxes. */
	public Object(int objectID, String name) {
		this.objectID = objectID;
		this.name = name;
	}

	public int getObjectID() {
		return objectID;
	}

	public void setObjectID(int objectID) {
		this.objectID = objectID;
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

	public int getRegionID() {
		return regionID;
	}

	public void setRegionID(int regionID) {
		this.regionID = regionID;
	}

	public int getObjectVatTypeID() {
		return objectVatTypeID;
	}

	public void setObjectVatTypeID(int objectVatTypeID) {
		this.objectVatTypeID = objectVatTypeID;
	}

	public long getAddressID() {
		return addressID;
	}

	public void setAddressID(long addressID) {
		this.addressID = addressID;
	}

	public long getCompanyConfigID() {
		return companyConfigID;
	}

	public void setCompanyConfigID(long companyConfigID) {
		this.companyConfigID = companyConfigID;
	}

	public String getPIB() {
		return PIB;
	}

	public void setPIB(String pIB) {
		PIB = pIB;
	}

	public String getMB() {
		return MB;
	}

	public void setMB(String mB) {
		MB = mB;
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getBankAccount() {
		return bankAccount;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getIdCompany() {
		return idCompany;
	}

	public void setIdCompany(String idCompany) {
		this.idCompany = idCompany;
	}

	/** The object's postal address, read with the object. */
	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	/** Id of the main department of the object with this id, 0 when it has none. */
	public int getDepartmentID(int objectID, Connection connection) {
		return Department.getDepartmentID(objectID, connection);
	}

	/** Main department of the object with this id, null when it has none. */
	public Department getDepartment(int objectID, Connection connection) {
		return Department.getByObjectID(new Object(objectID, null), connection);
	}

	@Override
	public String toString() {
		return name;
	}

	private static Object read(ResultSet rSet, Connection connection) throws SQLException {
		Object o = new Object();
		o.objectID = rSet.getInt("ObjectID");
		o.name = rSet.getString("Name");
		o.code = rSet.getString("Code");
		o.regionID = rSet.getInt("RegionID");
		o.objectVatTypeID = rSet.getInt("ObjectVatTypeID");
		o.addressID = rSet.getLong("AddressID");
		o.companyConfigID = rSet.getLong("CompanyConfigID");
		o.PIB = rSet.getString("PIB");
		o.MB = rSet.getString("MB");
		o.bank = rSet.getString("bank");
		o.bankAccount = rSet.getString("bankAccount");
		o.active = rSet.getBoolean("Active");
		o.apiKey = rSet.getString("apiKey");
		o.idCompany = rSet.getString("idCompany");
		o.address = Address.getByID(o.addressID, connection);
		return o;
	}

	/**
	 * The company's own object: the active object with the lowest id (the first one created), or
	 * the lowest id of all when none is active; null when the table is empty or on error.
	 */
	public static Object get(Connection connection) {
		String query = "SELECT * FROM object o ORDER BY o.Active DESC, o.ObjectID LIMIT 1";
		try (PreparedStatement ps = connection.prepareStatement(query); ResultSet rSet = ps.executeQuery()) {
			if (rSet.next())
				return read(rSet, connection);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The object with this id; null when none has it. */
	public static Object get(int objectID, Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM object o WHERE o.ObjectID = ?")) {
			ps.setInt(1, objectID);
			ResultSet rSet = ps.executeQuery();
			if (rSet.next())
				return read(rSet, connection);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Every object, ordered by id. */
	public static ObservableList<Object> getList(Connection connection) {
		ObservableList<Object> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM object o ORDER BY o.ObjectID");
				ResultSet rSet = ps.executeQuery()) {
			while (rSet.next())
				list.add(read(rSet, connection));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Binds the columns insert and update write, in their order, to parameters 1 to 13. */
	private void bind(PreparedStatement ps) throws SQLException {
		ps.setString(1, name);
		ps.setString(2, code);
		ps.setInt(3, regionID);
		ps.setInt(4, objectVatTypeID);
		ps.setLong(5, addressID);
		ps.setLong(6, companyConfigID);
		ps.setString(7, PIB);
		ps.setString(8, MB);
		ps.setString(9, bank);
		ps.setString(10, bankAccount);
		ps.setBoolean(11, active);
		ps.setString(12, apiKey);
		ps.setString(13, idCompany);
	}

	public void insert(ScreensController controller) {
		String query = "INSERT INTO object (Name, Code, RegionID, ObjectVatTypeID, AddressID, CompanyConfigID, "
				+ "PIB, MB, bank, bankAccount, Active, apiKey, idCompany) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			bind(ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(ScreensController controller) {
		String query = "UPDATE object SET Name = ?, Code = ?, RegionID = ?, ObjectVatTypeID = ?, AddressID = ?, CompanyConfigID = ?, "
				+ "PIB = ?, MB = ?, bank = ?, bankAccount = ?, Active = ?, apiKey = ?, idCompany = ? WHERE ObjectID = ?";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			bind(ps);
			ps.setInt(14, objectID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
