/*
 * Holds financial discount tiers, each pairing a threshold value with a discount and an active
 * flag, and maps them to the financialdiscount table. Besides list, lookup, insert, update and
 * delete, getDiscountforFinancialDiscount picks the discount a loyalty entry earns for an amount.
 * It walks the tiers linked through LoyaltyFinancialDiscount and loads each one by id. All methods
 * use the controller's connection, and SQL errors are printed or silently dropped.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.LoyaltyFinancialDiscount;

public class FinancialDiscount {
	private long financialDiscountiD;
	private String name;
	/**
	 * value is the threshold an amount must reach, and discount is the figure returned once it
	 * does.
	 */
	private double value;
	private double discount;
	private boolean active;

	public long getFinancialDiscountiD() {
		return financialDiscountiD;
	}

	public void setFinancialDiscountiD(long financialDiscountiD) {
		this.financialDiscountiD = financialDiscountiD;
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

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public void insert(ScreensController controller) {
		String query = "INSERT INTO `financialdiscount` (`Name`, `Value`, `Discount`, `Active`) VALUES (?, ?, ?, ?);";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, this.name);
			pStatement.setDouble(2, this.value);
			pStatement.setDouble(3, this.discount);
			pStatement.setBoolean(4, this.active);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(ScreensController controller) {
		String query = "UPDATE `financialdiscount` SET `Name` = ?, `Value` = ?, `Discount` = ?, `Active`= ? WHERE  `FinancialDiscountID` = ?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setString(1, this.name);
			pStatement.setDouble(2, this.value);
			pStatement.setDouble(3, this.discount);
			pStatement.setBoolean(4, this.active);
			pStatement.setLong(5, this.financialDiscountiD);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete(ScreensController controller) {
		String query = "DELETE FROM `financialdiscount` WHERE  `FinancialDiscountID` = ?;";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, this.financialDiscountiD);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static ObservableList<FinancialDiscount> getFinancialDiscountsList(ScreensController controller) {
		// Returns every tier, active or not, in no set order, since the query has no ORDER BY.
		String query = "SELECT * FROM financialdiscount fd";
		ObservableList<FinancialDiscount> list = FXCollections.observableArrayList();
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = pStatement.executeQuery();
			while (rSet.next()) {
				FinancialDiscount financialDiscount = new FinancialDiscount();
				financialDiscount.setFinancialDiscountiD(rSet.getLong("FinancialDiscountiD"));
				financialDiscount.setName(rSet.getString("Name"));
				financialDiscount.setValue(rSet.getDouble("Value"));
				financialDiscount.setDiscount(rSet.getDouble("Discount"));
				financialDiscount.setActive(rSet.getBoolean("Active"));
				list.add(financialDiscount);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static FinancialDiscount getFinancialDiscountById(long id, ScreensController controller) {
		String query = "SELECT * FROM financialdiscount fd where fd.FinancialDiscountiD = ?";
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, id);
			ResultSet rSet = pStatement.executeQuery();
			// With no matching row, the column reads fail and the SQLException is swallowed, so
			// null is returned.
			rSet.next();
			FinancialDiscount financialDiscount = new FinancialDiscount();
			financialDiscount.setFinancialDiscountiD(rSet.getLong("FinancialDiscountiD"));
			financialDiscount.setName(rSet.getString("Name"));
			financialDiscount.setValue(rSet.getDouble("Value"));
			financialDiscount.setDiscount(rSet.getDouble("Discount"));
			financialDiscount.setActive(rSet.getBoolean("Active"));
			return financialDiscount;
		} catch (SQLException e) {
		}
		return null;
	}

	public static double getDiscountforFinancialDiscount(Loyality l, double value, double reservationValue,
			ScreensController controller) {
		// 0 is the result when no linked tier is reached or the loyalty has no tiers.
		double discount = 0;
		// The reservation amount counts toward the threshold; for example, value 4000 plus
		// reservationValue 1500 is compared as 5500.
		double finalValue = value + reservationValue;
		// One extra query runs for each linked tier, because each one is loaded again by id.
		for (LoyaltyFinancialDiscount lfdDiscount : LoyaltyFinancialDiscount.getListByLoyalty(l.getLoyalityID(),
				controller)) {
			FinancialDiscount financialDiscount = FinancialDiscount
					.getFinancialDiscountById(lfdDiscount.getFinancialDiscountID(), controller);
			// Each tier reached overwrites discount, so the result comes from the last reached
			// tier in list order, not the largest. With tiers 1000 giving 5 and then 5000 giving
			// 10, an amount of 5500 yields 10, but in reverse order it would yield 5. The active
			// flag is not consulted here.
			if (finalValue >= financialDiscount.getValue())
				discount = financialDiscount.getDiscount();
		}
		return discount;
	}
}
