/*
 * Holds one product-at-a-price line of sales. getSaleReportDatas builds it from documents of type
 * 3 whose work day IDs fall in an inclusive range. The query groups by product and discounted
 * price, so a product sold at 100 and at 90 yields two rows. Two sales of 2 and 3 units at 100
 * merge into one row: quantity 5, val 500.00. The method returns null on SQLException and an empty
 * list when nothing matches.
 */
package rs.dorvenor.backoffice.reports.models;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SalesOfArticleReportModel {
	private String barcode;
	private String code;
	private String articleName;
	
	private double quantity;
	private double price;
	private double value;
	
	

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getArticleName() {
		return articleName;
	}

	public void setArticleName(String articleName) {
		this.articleName = articleName;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	

	

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * pointsOfSale and productCategories are pasted into the SQL text inside IN (...), and
	 * sortParameter after ORDER BY. They must already be valid SQL fragments, such as
	 * comma-separated ID lists and a column expression. Only the two work day IDs are bound as
	 * parameters.
	 */
	public static ObservableList<SalesOfArticleReportModel> getSaleReportDatas(Connection connection, long wdFromId, long wdToId, String pointsOfSale, String productCategories, String sortParameter){
		ObservableList<SalesOfArticleReportModel> salesList = FXCollections.observableArrayList();
		// The barcode subquery takes one barcode of the product through LIMIT 1. A product with no
		// barcode gives NULL, which getString returns as null.
		String query = "SELECT \r\n"+
		"(SELECT b.BarCode FROM barcode b WHERE b.ProductID = p.ProductID order BY b.ProductID DESC LIMIT 1) AS bCode,\r\n" + 
		"p.Name AS articleName, p.code, SUM(dd.Quantity) AS quantity, dd.PriceWithDiscount AS price, \r\n"
				+ "ROUND((SUM(dd.Quantity) * dd.PriceWithDiscount),2) AS val,  d.PointOfSaleID FROM documentdetails dd\r\n"
				+ "JOIN document d ON dd.DocumentID = d.DocumentID\r\n"
				+ "JOIN product p ON dd.ProductID = p.ProductID\r\n"
				+ "WHERE d.WorkDayID BETWEEN ? AND ?  AND d.DocumentTypeID =3 AND d.PointOfSaleID IN ("+pointsOfSale+") \r\n"
				+ "AND p.ProductCategoryID IN ("+productCategories+")"
				+ "group BY p.ProductID, dd.PriceWithDiscount \r\n" + "order BY " + sortParameter;
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1, wdFromId);
			ps.setLong(2, wdToId);
			
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				SalesOfArticleReportModel model = new SalesOfArticleReportModel();
				model.setBarcode(rs.getString("bCode"));
				model.setCode(rs.getString("code"));
				model.setArticleName(rs.getString("articleName"));
				model.setQuantity(rs.getDouble("quantity"));
				model.setPrice(rs.getDouble("price"));
				model.setValue(rs.getDouble("val"));				
				salesList.add(model);
			}
			return  salesList;
			
		} catch (SQLException e) {
			
			e.printStackTrace();
			return null;
		}
	}
}
