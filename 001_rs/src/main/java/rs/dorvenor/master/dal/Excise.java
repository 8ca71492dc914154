/*
 * Keeps named excise entries with a numeric value in the excise table, offering a filtered list, a
 * lookup by id, and insert, update and delete of the current object. toString returns the name,
 * which is the text JavaFX list and combo controls show for each entry.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class Excise {
	private long exciseId;
	private String name;
	private double value;

	public long getExciseId() {
		return exciseId;
	}

	public void setExciseId(long exciseId) {
		this.exciseId = exciseId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public static ObservableList<Excise> getList(ScreensController controller, String filter) {
		ObservableList<Excise> lista = FXCollections.observableArrayList();
		// Matches the filter anywhere in the name and sorts by name. An empty filter matches every
		// row with a non-null name, while a null filter becomes the text "%null%".
		String query = "SELECT * FROM excise e WHERE e.Name LIKE ? ORDER BY e.Name";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, "%" + filter + "%");
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				Excise excise = new Excise();
				excise.setExciseId(rSet.getLong("ExciseID"));
				excise.setName(rSet.getString("Name"));
				excise.setValue(rSet.getDouble("value"));
				lista.add(excise);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return lista;
	}

	public static Excise getById(ScreensController controller, long id) {
		String query = "SELECT * FROM excise e WHERE e.ExciseID = ? ORDER BY e.Name";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, id);
			ResultSet rSet = pStatement.executeQuery();
			// When no row has this id, reading the columns fails with SQLException, which is
			// swallowed, so the caller receives null.
			rSet.next();
			Excise excise = new Excise();
			excise.setExciseId(rSet.getLong("ExciseID"));
			excise.setName(rSet.getString("Name"));
			excise.setValue(rSet.getDouble("value"));
			return excise;
		} catch (SQLException e) {
		}
		return null;
	}

	public void insert(ScreensController controller) {
		// exciseId is not set from the generated key, so after insert this object keeps its old id
		// and cannot drive update or delete until it is reloaded.
		String query = "INSERT INTO `" + controller.getSettings().getDatabase()
				+ "`.`excise` (`Name`, `Value`) VALUES (?, ?);";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, this.name);
			pStatement.setDouble(2, this.value);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites name and value of the row whose id is exciseId; with an id of 0 or an unknown id,
	 * no row changes and no error is reported.
	 */
	public void update(ScreensController controller) {
		String query = "UPDATE `" + controller.getSettings().getDatabase()
				+ "`.`excise` SET `Name` = ?, `Value` = ? WHERE  `ExciseID` = ?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, this.name);
			pStatement.setDouble(2, this.value);
			pStatement.setLong(3, this.exciseId);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete(ScreensController controller) {
		String query = "DELETE FROM `" + controller.getSettings().getDatabase() + "`.`excise` WHERE  `ExciseID` = ?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, this.exciseId);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
