package rs.dorvenor.master.utility;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import rs.dorvenor.master.dal.Settings;

/**
 * An "Immutable Utility Object" design class for math used to get purchase price.
 */
public final class PurchasePrice {
	

	/**
	 * Returns last purchase price for some product up to the given date.
	 * @param connection - current connection to the database.
	 * @param dateTo - the date up to which last purchase price is searched for.
	 * @param productId - id of the product.
	 * @return purchasepPrice - double value of purchase price, 0 if none found.
	 */
	public static double lastPurchasePriceForTheDate(Connection connection, LocalDate dateTo, long productId) {
		
		double purchasePrice = 0;
		Date to = Settings.sqlDateFromLocalDate(dateTo);
		
		String query = "SELECT dd.PriceWithDiscount AS PurchasePrice "
				+ "FROM documentdetails dd "
				+ " JOIN document d ON dd.DocumentID = d.DocumentID "
				+ "WHERE d.DocumentTypeID = 1 "
				+ "AND CAST(d.Date AS DATE) <= ? AND dd.ProductID = ? ORDER BY dd.DocumentID DESC LIMIT 1  ";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setDate(1, to);
			ps.setLong(2, productId);
			ResultSet rs1 = ps.executeQuery();
			if(rs1.next()) {
				purchasePrice = rs1.getDouble("PurchasePrice");
			}
			ps.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return purchasePrice;
	}

	/**
	 * Returns average purchase price for some product for the given period. <br>
	 * If the average is 0, the last purchase price up to dateFrom is returned.
	 * @param connection - current connection to the database.
	 * @param dateFrom - date from when the period for needed actual purchase price  gets defined.
	 * @param dateTo - the date to which the period lasts.
	 * @param productId - id of the product.
	 * @return purchasepPrice - double value of purchase price.
	 */
	public static double averagePurchesPriceForPeriod(Connection connection, LocalDate dateFrom, 
			LocalDate dateTo, long productId) 
	{
		double purchasePrice = 0;
		Date from = Settings.sqlDateFromLocalDate(dateFrom);
		Date to = Settings.sqlDateFromLocalDate(dateTo);
		
		// AVG counts each detail line equally, with no weighting by quantity. It is rounded to 2
		// decimals, so no purchases gives 0.
		String query = "SELECT ROUND(COALESCE(AVG(dd.PriceWithDiscount),0),2)  AS PurchasePrice "
				+ "FROM documentdetails dd "
				+ "JOIN document d ON dd.DocumentID = d.DocumentID "
				+ "WHERE d.DocumentTypeID = 1 "
				+ "AND CAST(d.Date AS DATE) BETWEEN ? AND ? "
				+ "AND dd.ProductID = ?";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setDate(1, from);
			ps.setDate(2, to);
			ps.setLong(3, productId);
			ResultSet rs1 = ps.executeQuery();
			if(rs1.next()) {
				purchasePrice = rs1.getDouble("PurchasePrice");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// The fallback to the last price also runs when the query fails or when the average is
		// really 0. It searches up to dateFrom, not dateTo.
		if(purchasePrice == 0) {
			purchasePrice = lastPurchasePriceForTheDate(connection, dateFrom, productId);
		}
		
		return purchasePrice;
	}

}
