/*
 * Builds a per-product margin report for documents of type 3 with status 1 or 2 in a date range.
 * It compares their discounted sell price with a purchase price taken from type 1 documents and
 * multiplied by the product's vat Value. getRazlikaUceniListByDateLAST uses the latest such
 * purchase on or before each document's date. getRazlikaUceniListByDateAVG uses the average
 * purchase inside the range and falls back to the latest one on or before dateFrom. In both,
 * makeRUC turns each result row into a report object, addRucSumary passes its values to one
 * RazlikaUCenuSummary, and after the loop that summary is stored in rucSummaryList.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.summary.RazlikaUCenuSummary;

public class RazlikaUCeni {
	
	/**
	 * Only the one-argument constructor sets these two fields, and the query methods need them.
	 * Report rows made by makeRUC use the empty constructor and leave them null.
	 */
	private ScreensController controller;
	private Connection connection;
	
	private Product product;
	private double quantity;
	private double purchacePrice;
	private double sellPrice;
	private double differencePrice;
	private double purchaceValue;
	private double sellValue;
	private double differenceValue;
	/**
	 * Holds the single summary of the last successful query. It stays null until one has run and
	 * is left unchanged when a query fails.
	 */
	private ObservableList<RazlikaUCenuSummary> rucSummaryList;
	
	public RazlikaUCeni() {}
	
	public RazlikaUCeni(ScreensController controller) {
		this.controller = controller;
		this.connection = controller.getSettings().getConnection();
	}
	

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getPurchacePrice() {
		return purchacePrice;
	}

	public void setPurchacePrice(double purchacePrice) {
		this.purchacePrice = purchacePrice;
	}

	public double getSellPrice() {
		return sellPrice;
	}

	public void setSellPrice(double sellPrice) {
		this.sellPrice = sellPrice;
	}

	public double getDifferencePrice() {
		return differencePrice;
	}

	public void setDifferencePrice(double differencePrice) {
		this.differencePrice = differencePrice;
	}

	public double getPurchaceValue() {
		return purchaceValue;
	}

	public void setPurchaceValue(double purchaceValue) {
		this.purchaceValue = purchaceValue;
	}

	public double getSellValue() {
		return sellValue;
	}

	public void setSellValue(double sellValue) {
		this.sellValue = sellValue;
	}

	public double getDifferenceValue() {
		return differenceValue;
	}

	public void setDifferenceValue(double differenceValue) {
		this.differenceValue = differenceValue;
	}
	
	public ObservableList<RazlikaUCenuSummary> getRucSummaryList() {
		return rucSummaryList;
	}
	
	/**
	 * Rows are grouped by product, purchase price and sell price, so one product sold at one price
	 * against two different purchase prices gives two rows. A product with no earlier purchase
	 * gets purchase price 0 through COALESCE. Returns null on a SQL error.
	 */
	public ObservableList<RazlikaUCeni> getRazlikaUceniListByDateLAST(LocalDate dateFrom, LocalDate dateTo) {
		RazlikaUCenuSummary rucSummary = new RazlikaUCenuSummary();
		Date from = Settings.sqlDateFromLocalDate(dateFrom);
		Date to = Settings.sqlDateFromLocalDate(dateTo);
		String query = 
		"SELECT ProductId, PriceWithDiscount, SUM(Quantity) AS Quantity, COALESCE(PPrice,0) AS PurchasePrice FROM \r\n" + 
				"	(SELECT dd.ProductID, dd.PriceWithDiscount, \r\n" + 
				"	ROUND((SELECT (dd1.PurchacePrice * v.Value)  FROM documentdetails dd1 \r\n" + 
				"		JOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n" + 
				"		JOIN product p1 ON dd1.ProductID = p1.ProductID\r\n" + 
				"		JOIN vat v ON p1.VatID = v.VatID \r\n" + 
				"		WHERE d1.DocumentTypeID = 1 AND dd1.ProductID = dd.ProductID\r\n" + 
				"		AND CAST(d1.Date AS DATE) <= CAST(d.Date AS DATE)\r\n" + 
				"		ORDER BY d1.date desc LIMIT 1), 2) AS PPrice, \r\n" + 
				"	dd.Quantity FROM documentdetails dd \r\n" + 
				"		LEFT JOIN document d ON d.DocumentID = dd.DocumentID \r\n" + 
				"		WHERE d.DocumentTypeID = 3  AND d.DocumentStatusID IN (1,2) \r\n" + 
				"		AND CAST(d.Date AS DATE)BETWEEN CAST(? AS DATE) AND CAST(? AS DATE) \r\n" + 
				"		order BY dd.ProductId) AS trt \r\n" + 
				"group BY ProductId, PPrice, PriceWithDiscount";
		ObservableList<RazlikaUCeni> list = FXCollections.observableArrayList();
		
		try {
			PreparedStatement pStatement = this.connection.prepareStatement(query);
			pStatement.setDate(1, from);
			pStatement.setDate(2, to);
			ResultSet rSet = pStatement.executeQuery();
			while(rSet.next()) {
				long productId = rSet.getLong("ProductID");
				// Each result row needs a separate product lookup through the controller.
				Product product = Product.getByID(productId, controller);
				RazlikaUCeni razlikaUCeni = makeRUC(rSet, product);
				addRucSumary(razlikaUCeni, rucSummary);
				list.add(razlikaUCeni);
			}
			setRucSummaryList(rucSummary);
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Groups by product and sell price only, giving one row per product and price. When no
	 * purchase falls inside the range, the inner COALESCE takes the latest one on or before
	 * dateFrom. When neither exists, the outer COALESCE gives 0. Returns null on a SQL error.
	 */
	public ObservableList<RazlikaUCeni> getRazlikaUceniListByDateAVG(LocalDate dateFrom, LocalDate dateTo) {
		RazlikaUCenuSummary rucSummary = new RazlikaUCenuSummary();
		Date from = Settings.sqlDateFromLocalDate(dateFrom);
		Date to = Settings.sqlDateFromLocalDate(dateTo);
	
		// session variables are set first so the query can reuse the dates several times
		String params = "SET @dateFrom = ?, @dateTo = ?";
		String query =
				"SELECT ProductId, PriceWithDiscount, SUM(Quantity) AS Quantity, COALESCE(PPrice,0) AS PurchasePrice FROM \r\n" + 
				"	(SELECT dd.ProductID, dd.PriceWithDiscount, \r\n" +  
				"	(SELECT coalesce(\r\n" + 
				"		(SELECT round(AVG(dd1.PurchacePrice * v.Value),2) AS PPrice FROM documentdetails dd1 \r\n" + 
				"		JOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n" + 
				"		JOIN product p1 ON dd1.ProductID = p1.ProductID\r\n" + 
				"		JOIN vat v ON p1.VatID = v.VatID \r\n" + 
				"		WHERE d1.DocumentTypeID = 1 AND dd1.ProductID = dd.ProductID\r\n" + 
				"		AND CAST(d1.Date AS DATE) BETWEEN @dateFrom AND @dateTo\r\n" + 
				"		ORDER BY d1.date ),\r\n" +
				"		(SELECT ROUND((SELECT (dd1.PurchacePrice * v.Value)  FROM documentdetails dd1 \r\n" + 
				"		JOIN document d1 ON d1.DocumentID = dd1.DocumentID\r\n" + 
				"		JOIN product p1 ON dd1.ProductID = p1.ProductID\r\n" + 
				"		JOIN vat v ON p1.VatID = v.VatID \r\n" + 
				"		WHERE d1.DocumentTypeID = 1 AND dd1.ProductID = dd.ProductID\r\n" + 
				"		AND CAST(d1.Date AS DATE) <= @dateFrom\r\n" + 
				"		ORDER BY d1.date desc LIMIT 1), 2)))) AS PPrice, dd.Quantity \r\n" + 
				"	   FROM documentdetails dd \r\n" + 
				"		LEFT JOIN document d ON d.DocumentID = dd.DocumentID \r\n" + 
				"		WHERE d.DocumentTypeID = 3  AND d.DocumentStatusID IN (1,2) \r\n" + 
				"		AND CAST(d.Date AS DATE)BETWEEN CAST(@dateFrom AS DATE) AND CAST(@dateTo AS DATE) \r\n" + 
				"		order BY dd.ProductId) AS trt \r\n" + 
				"group BY ProductId, PriceWithDiscount";
		ObservableList<RazlikaUCeni> list = FXCollections.observableArrayList();
		
		try {
			// The SET and the query must run on this same connection, SET first, because user
			// variables belong to the session. The second statement has no parameters of its own.
			PreparedStatement pStatement = this.connection.prepareStatement(params);
			pStatement.setDate(1, from);
			pStatement.setDate(2, to);
			pStatement.execute();
			pStatement = this.connection.prepareStatement(query);

			ResultSet rSet = pStatement.executeQuery();
			while(rSet.next()) {
				long productId = rSet.getLong("ProductID");
				Product product = Product.getByID(productId, controller);
				RazlikaUCeni razlikaUCeni = makeRUC(rSet, product);
				addRucSumary(razlikaUCeni, rucSummary);
				list.add(razlikaUCeni);
			}
			setRucSummaryList(rucSummary);
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Builds one report row from the current result row. Each derived value is passed through
	 * Settings.round with 2 and uses the already rounded inputs. For example, quantity 3, purchase
	 * 80 and sell 100 give difference price 20, purchase value 240, sell value 300 and difference
	 * value 300 - 240 = 60.
	 */
	private RazlikaUCeni makeRUC(ResultSet rSet, Product product) throws SQLException {
		RazlikaUCeni razlikaUCeni = new RazlikaUCeni();
		razlikaUCeni.setProduct(product);
		razlikaUCeni.setQuantity(rSet.getDouble("Quantity"));
		razlikaUCeni.setPurchacePrice(rSet.getDouble("PurchasePrice"));
		razlikaUCeni.setSellPrice(rSet.getDouble("PriceWithDiscount"));
		razlikaUCeni.setDifferencePrice(Settings.round((razlikaUCeni.getSellPrice() - razlikaUCeni.getPurchacePrice()), 2));
		razlikaUCeni.setPurchaceValue(Settings.round(razlikaUCeni.getQuantity() * razlikaUCeni.getPurchacePrice(), 2));
		razlikaUCeni.setSellValue(Settings.round(razlikaUCeni.getQuantity() * razlikaUCeni.getSellPrice(), 2));
		razlikaUCeni.setDifferenceValue(Settings.round((razlikaUCeni.getSellValue() - razlikaUCeni.getPurchaceValue()), 2));
		return razlikaUCeni;
	}
	
	/**
	 * Hands the row's purchase, sell and difference values to the summary's setters. How they
	 * combine into totals is decided inside RazlikaUCenuSummary.
	 */
	private void addRucSumary(RazlikaUCeni ruc, RazlikaUCenuSummary rucSummary) {
		rucSummary.setPurchaceValueTotal(ruc.getPurchaceValue());
		rucSummary.setSellValueTotal(ruc.getSellValue());
		rucSummary.setDiffereneceValueTotal(ruc.getDifferenceValue());
	}
	
	/**
	 * Replaces rucSummaryList with a fresh one-element list after calling roundOnTwo on the
	 * summary. Callers ignore the return value and read the list through getRucSummaryList.
	 */
	private ObservableList<RazlikaUCenuSummary> setRucSummaryList(RazlikaUCenuSummary rucSummary) {
		rucSummaryList = FXCollections.observableArrayList();
		rucSummary.roundOnTwo();
		rucSummaryList.add(rucSummary);
		return rucSummaryList;
	}
	
}
