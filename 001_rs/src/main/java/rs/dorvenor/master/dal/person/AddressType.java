/*
 * Loads address types from the database into a JavaFX observable list of plain beans, each holding
 * an id, a name and an active flag. The static loader reads every row of the addresstype table
 * through the connection held by the controller's settings. It does not filter on the active flag.
 */
package rs.dorvenor.master.dal.person;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class AddressType {

	private int addressTypeID;
	private String name;
	private boolean active;

	public int getAddressTypeID() {
		return addressTypeID;
	}

	public void setAddressTypeID(int addressTypeID) {
		this.addressTypeID = addressTypeID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns only the name, so a list or combo box that renders its items by toString shows the
	 * type name; a null name yields null.
	 */
	@Override
	public String toString() {

		return name;
	}

    public static ObservableList<AddressType> getList(ScreensController controller) {
        String query = "SELECT * FROM addresstype at";
        AddressType addressType;
        ObservableList<AddressType> list = FXCollections.observableArrayList();

        // On an SQLException the trace is printed and the list built so far is returned, which may
        // be empty or partial.
        try {
            PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
            ResultSet rSet = pStatement.executeQuery();
            while (rSet.next()) {
                addressType = new AddressType();
                addressType.setAddressTypeID(rSet.getInt("AddressTypeID"));
                addressType.setName(rSet.getString("Name"));
                addressType.setActive(rSet.getBoolean("Active"));
                list.add(addressType);
            }
            pStatement.close();
            rSet.close();
        }catch (SQLException e){
            e.printStackTrace();
        }
        return list;
    }
}
