/*
 * Links a product to an excise with its own value, and maps that exciseproduct row to and from
 * this object. Each method takes a plain JDBC Connection rather than the screens controller, so
 * callers can pass whatever connection they already hold.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ExciseProduct {
	private long exciseProductId;
	private long exciseId;
	private long productId;
	private double value;

	public long getExciseProductId() {
		return exciseProductId;
	}

	public void setExciseProductId(long exciseProductId) {
		this.exciseProductId = exciseProductId;
	}

	public long getExciseId() {
		return exciseId;
	}

	public void setExciseId(long exciseId) {
		this.exciseId = exciseId;
	}

	public long getProductId() {
		return productId;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public static ExciseProduct getByProductId(Connection connection, long productId) {
		String query = "SELECT ep.* FROM exciseproduct ep WHERE ep.ProductID = ?";
		try {
			PreparedStatement pStatement = connection.prepareStatement(query);
			pStatement.setLong(1, productId);
			ResultSet rSet = pStatement.executeQuery();
			// Only the first row for the product is read; with no row, the failed column read
			// lands in the catch and null is returned.
			rSet.next();
			ExciseProduct exciseProduct = new ExciseProduct();
			exciseProduct.setExciseProductId(rSet.getLong("ExciseProductID"));
			exciseProduct.setExciseId(rSet.getLong("ExciseID"));
			exciseProduct.setProductId(rSet.getLong("ProductID"));
			exciseProduct.setValue(rSet.getDouble("Value"));
			return exciseProduct;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * exciseProductId is left unchanged after the insert, so update and delete need an object
	 * loaded through getByProductId.
	 */
	public void insert(Connection connection) {
		String query = "INSERT INTO `exciseproduct` (`ExciseID`, `ProductID`, `Value`) VALUES (?, ?, ?);";
		try {
			PreparedStatement pStatement = connection.prepareStatement(query);
			pStatement.setLong(1, this.exciseId);
			pStatement.setLong(2, this.productId);
			pStatement.setDouble(3, this.value);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(Connection connection) {
		// Every column is rewritten from the fields, so all of them must hold current values, not
		// just the one being changed.
		String query = "UPDATE `exciseproduct` SET `ExciseID` = ?, `ProductID` = ?, `Value` = ? WHERE  `ExciseProductID` = ?;";
		try {
			PreparedStatement pStatement = connection.prepareStatement(query);
			pStatement.setLong(1, this.exciseId);
			pStatement.setLong(2, this.productId);
			pStatement.setDouble(3, this.value);
			pStatement.setLong(4, this.exciseProductId);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete(Connection connection) {
		String query = "DELETE FROM `exciseproduct` WHERE  `ExciseProductID` = ?;";
		try {
			PreparedStatement pStatement = connection.prepareStatement(query);
			pStatement.setLong(1, this.exciseProductId);
			pStatement.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
