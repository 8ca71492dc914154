/*
 * Holds one row of the companyconfig table and moves it to and from the database over the
 * connection that the ScreensController's settings provide. The static getByID and getList read
 * rows into new instances. update and insert write an instance's name and address ID, and
 * updateCompanyConfig writes a date to the table directly, with no instance. Each method catches
 * SQLException itself. On failure getByID returns null, getList returns the rows read so far, and
 * the writing methods only print the trace.
 */
package rs.dorvenor.master.company;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

/**
 * One instance mirrors one companyconfig row, keyed by companyConfigID.
 */
public class CompanyConfig {

	private long companyConfigID;
	
	private String name;
	
	private int minWorkHours;
	
	private String imagePath;
	
	private long addressID;

	/**
	 * Date kept as text. Only getList and updateCompanyConfig touch the datum column, so an object
	 * from getByID has it null.
	 */
	private String datum;

    /**
     * No method here reads or writes this value in the database; only setLicenca fills it.
     */
    private String licenca;

    public String getDatum() {
        return datum;
    }

    public void setDatum(String datum) {
        this.datum = datum;
    }

    public String getLicenca() {
        return licenca;
    }

    public void setLicenca(String licenca) {
        this.licenca = licenca;
    }


    public long getCompanyConfigID() {
		return companyConfigID;
	}

	public void setCompanyConfigID(long companyConfigID) {
		this.companyConfigID = companyConfigID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMinWorkHours() {
		return minWorkHours;
	}

	public void setMinWorkHours(int minWorkHours) {
		this.minWorkHours = minWorkHours;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public long getAddressID() {
		return addressID;
	}

	public void setAddressID(long addressID) {
		this.addressID = addressID;
	}
	
	/**
	 * Reads only the first matching row. If no row matches, rSet.next() returns false, the
	 * following getLong throws SQLException, and the method returns null rather than an empty
	 * object. datum and licenca are not read here.
	 */
	public static CompanyConfig getByID(long companyID, ScreensController controller) {
		String query = "SELECT * FROM companyconfig cc WHERE cc.CompanyConfigID = ?";
		CompanyConfig companyConfig = new CompanyConfig();
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, companyID);
			ResultSet rSet = pStatement.executeQuery();
			rSet.next();
			companyConfig.companyConfigID = rSet.getLong("CompanyConfigID");
			companyConfig.name = rSet.getString("Name");
			companyConfig.minWorkHours = rSet.getInt("MinWorkHours");
			companyConfig.imagePath = rSet.getString("ImagePath");
			companyConfig.addressID = rSet.getLong("AddressID");
			rSet.close();
		} catch (SQLException e) {
			return null;
		}
		return companyConfig;
	}

	/**
	 * Builds one new instance per row, in result order, and fills datum as well. An empty table
	 * gives an empty list. An SQLException partway through returns the instances added before it.
	 */
	public static ObservableList<CompanyConfig> getList(ScreensController controller) {
		String query = "SELECT * FROM companyconfig";
		ObservableList<CompanyConfig> list = FXCollections.observableArrayList();
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				CompanyConfig companyConfig = new CompanyConfig();
				companyConfig.companyConfigID = rSet.getLong("CompanyConfigID");
				companyConfig.name = rSet.getString("Name");
				companyConfig.minWorkHours = rSet.getInt("MinWorkHours");
				companyConfig.imagePath = rSet.getString("ImagePath");
				companyConfig.addressID = rSet.getLong("AddressID");
				companyConfig.datum = rSet.getString("datum");
				list.add(companyConfig);
			}
			pStatement.close();
			rSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Writes Name and AddressID to the row of companyconfig matching companyConfigID.
	 */
	public void update(ScreensController controller) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement(
							"UPDATE companyconfig SET "
									+ " \t\t`Name` = ?,"
									+ "\t\t`AddressID` = ?"
									+ " WHERE `CompanyConfigID` = ?");
			ps.setString(1, name);
			ps.setLong(2, addressID);
			ps.setLong(3, companyConfigID);
			ps.executeUpdate();
			ps.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
	}

    /**
     * Static and without a WHERE clause, so the given date is written to the datum column of every
     * row in companyconfig.
     */
    public static void updateCompanyConfig(String date, ScreensController controller) {
        try {
            PreparedStatement ps = controller.getSettings().getConnection()
                    .prepareStatement(
                            "UPDATE companyconfig SET "
                                    + " \t\tdatum = ?");
            ps.setString(1, date);
            ps.executeUpdate();
            ps.close();
        }catch (SQLException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Only Name and AddressID are inserted. The generated CompanyConfigID is not read back, so
	 * this instance keeps whatever ID it had, and a later update targets that ID.
	 */
	public void insert(ScreensController controller) {
		String query;
		query = "INSERT INTO `companyconfig` (`Name`, `AddressID`) VALUES (?, ?);";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, name);
			pStatement.setLong(2, addressID);
			pStatement.executeUpdate();
			pStatement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
}
