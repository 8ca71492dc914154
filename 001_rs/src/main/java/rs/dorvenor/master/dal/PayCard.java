/*
 * Holds one payment card row (name, percent, active flag) and reads and writes the paycard table
 * through the connection held by the controller's settings. Finders copy each result row into a
 * new instance, while the write methods bind the current field values and qualify their table with
 * the database name from the settings. Errors are printed and swallowed, except in insert, which
 * lets SQLException reach the caller.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class PayCard {
	private long payCardId;
	private String name;
	private double percent;
	private boolean active;

	/**
	 * @return the payCardId
	 */
	public long getPayCardId() {
		return payCardId;
	}

	/**
	 * @param payCardId the payCardId to set
	 */
	public void setPayCardId(long payCardId) {
		this.payCardId = payCardId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the percent
	 */
	public double getPercent() {
		return percent;
	}

	/**
	 * @param percent the percent to set
	 */
	public void setPercent(double percent) {
		this.percent = percent;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns the cards whose name contains filter anywhere; an empty filter matches every card
	 * with a non-null name. Errors give an empty list.
	 */
	public static ObservableList<PayCard> getList(ScreensController controller, String filter) {
		ObservableList<PayCard> list = FXCollections.observableArrayList();

		String query = "SELECT * FROM paycard pc WHERE pc.Name LIKE ?";

		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			// The % wildcards on both sides make LIKE a substring match, so the filter "ard"
			// matches a card named "Card 1".
			pStatement.setString(1, "%" + filter + "%");

			ResultSet rSet = pStatement.executeQuery();

			while (rSet.next()) {
				PayCard payCard = new PayCard();
				payCard.setPayCardId(rSet.getLong("payCardID"));
				payCard.setName(rSet.getString("Name"));
				payCard.setPercent(rSet.getDouble("Percent"));
				payCard.setActive(rSet.getBoolean("Active"));

				list.add(payCard);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Returns only the cards whose Active flag is true, with no name filter.
	 */
	public static ObservableList<PayCard> getListActive(ScreensController controller) {
		ObservableList<PayCard> list = FXCollections.observableArrayList();

		String query = "SELECT * FROM paycard pc WHERE pc.Active IS TRUE";

		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);

			ResultSet rSet = pStatement.executeQuery();

			while (rSet.next()) {
				PayCard payCard = new PayCard();
				payCard.setPayCardId(rSet.getLong("payCardID"));
				payCard.setName(rSet.getString("Name"));
				payCard.setPercent(rSet.getDouble("Percent"));
				payCard.setActive(rSet.getBoolean("Active"));

				list.add(payCard);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	public void delete(ScreensController controller) {
		// The table is qualified with the database name from the settings, so the delete targets
		// that schema whatever the connection's default is.
		String query = "DELETE FROM `" + controller.getSettings().getDatabase() + "`.`paycard` WHERE  `PayCardID` = ?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, payCardId);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the documentpaycard rows that refer to this card's ID.
	 */
	public void deleteDocumentPayCard(ScreensController controller) {
		String query = "DELETE FROM `" + controller.getSettings().getDatabase()
				+ "`.`documentpaycard` WHERE  `PayCardID`=?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, payCardId);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes name, percent and active to the row with this payCardId.
	 */
	public void update(ScreensController controller) {
		String query = "UPDATE `" + controller.getSettings().getDatabase() + "`.`paycard` SET `Name` = ?, `Percent` = ?, `Active` = ?  WHERE  `PayCardID` = ?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, name);
			pStatement.setDouble(2, percent);
			pStatement.setBoolean(3, active);
			pStatement.setLong(4, payCardId);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * PayCardID is not bound, so the database assigns it and this object's payCardId is left
	 * unchanged; SQLException goes to the caller.
	 */
	public void insert(ScreensController controller) throws SQLException {
		String query = "INSERT INTO `" + controller.getSettings().getDatabase()
				+ "`.`paycard` (`Name`, `Percent`, `Active`) " + "VALUES (?, ?, ?)";
		PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
		pStatement.setString(1, name);
		pStatement.setDouble(2, percent);
		pStatement.setBoolean(3, active);
		pStatement.executeUpdate();
	}

	/**
	 * Returns the first card whose name contains filter, in whatever order the database returns
	 * the matches.
	 */
	public static PayCard getByName(ScreensController controller, String filter) {
		String query = "SELECT * FROM paycard pc WHERE pc.Name LIKE ?";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, "%" + filter + "%");

			ResultSet rSet = pStatement.executeQuery();
			// The cursor is moved once without checking the result, so only the first matching row
			// is used.
			rSet.next();

			PayCard payCard = new PayCard();
			payCard.setPayCardId(rSet.getLong("payCardID"));
			payCard.setName(rSet.getString("Name"));
			payCard.setPercent(rSet.getDouble("Percent"));
			payCard.setActive(rSet.getBoolean("Active"));

			return payCard;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads the card with this ID, or returns null when the query fails.
	 */
	public static PayCard getById(long id, ScreensController controller) {
		String query = "SELECT * FROM paycard pc WHERE pc.PayCardID = ?";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, id);

			ResultSet rSet = pStatement.executeQuery();
			// With no row the cursor is past the end, so the column reads throw SQLException and
			// the catch returns null.
			rSet.next();

			PayCard payCard = new PayCard();
			payCard.setPayCardId(rSet.getLong("payCardID"));
			payCard.setName(rSet.getString("Name"));
			payCard.setPercent(rSet.getDouble("Percent"));
			payCard.setActive(rSet.getBoolean("Active"));

			return payCard;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
