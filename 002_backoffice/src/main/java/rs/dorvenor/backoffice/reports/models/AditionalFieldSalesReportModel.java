/*
 * Loads rows for a sales report that groups products by the values ("details") of one named
 * additional field, and doubles as the row bean those rows are stored in. Both loaders join
 * document lines to products and to the product's detail values, keep only documents with
 * DocumentTypeID 3 and DocumentStatusID 1, and limit work days to the range between the first work
 * day on or after the start date and the last one on or before the end date. getAfdSumary returns
 * one total per detail name, while getAfdReportData returns one row per product and discounted
 * price. Each call builds new model instances into a fresh JavaFX observable list, and on an
 * SQLException prints the stack trace and returns null.
 */
package rs.dorvenor.backoffice.reports.models;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AditionalFieldSalesReportModel {

	private String barcode;
	private String productName;
	private String aditionalField;
	private String aditionalFieldDetailName;
	private double quantity;
	private double price;
	private double value;
	/**
	 * Set from the query only by getAfdSumary; rows built by getAfdReportData hold 0 here.
	 */
	private double valuePerAditionalFieldDetail;
	XSSFWorkbook articleWb;
	XSSFCellStyle style;

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getAditionalFieldDetailName() {
		return aditionalFieldDetailName;
	}

	public void setAditionalFieldDetailName(String aditionalFieldDetailName) {
		this.aditionalFieldDetailName = aditionalFieldDetailName;
	}

	public String getAditionalField() {
		return aditionalField;
	}

	public void setAditionalField(String aditionalField) {
		this.aditionalField = aditionalField;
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

	public double getValuePerAditionalFieldDetail() {
		return valuePerAditionalFieldDetail;
	}

	public void setValuePerAditionalFieldDetail(double valuePerAditionalFieldDetail) {
		this.valuePerAditionalFieldDetail = valuePerAditionalFieldDetail;
	}

	/**
	 * Returns one row per detail name of field afName that appears in afdNames, holding only the
	 * name and its sales total; an empty afdNames produces "IN ()" with no placeholders.
	 */
	public ObservableList<AditionalFieldSalesReportModel> getAfdSumary(Connection connection, Date dateFrom,
			Date dateTo, String afName, List<String> afdNames) {
		ObservableList<AditionalFieldSalesReportModel> sumary = FXCollections.observableArrayList();
		// The java.util dates are converted so they can be bound with setDate against
		// workday.Date.
		java.sql.Date from = new java.sql.Date(dateFrom.getTime());
		java.sql.Date to = new java.sql.Date(dateTo.getTime());

		// Each document line is rounded to two decimals before summing, so quantity 3 at price
		// 1.333 contributes ROUND(3.999, 2) = 4.00 to its detail's total.
		String query = "SELECT afd.Name  AS afdName, \r\n"
				+ "sum(ROUND((dd.Quantity * dd.PriceWithDiscount),2)) AS valuePerAfd \r\n" + "FROM  documentdetails dd \r\n"
				+ "JOIN document d ON dd.DocumentID = d.DocumentID \r\n"
				+ "JOIN product p ON dd.ProductID = p.ProductID \r\n"
				+ "JOIN aditionalfielddetailsproduct afdp ON dd.ProductID = afdp.ProductID \r\n"
				+ "JOIN aditionalfielddetails afd ON afdp.AditionalFieldDetailsID = afd.AditionalFieldDetailsID \r\n"
				+ "JOIN aditionalfield af ON afd.AditionalFieldID = af.AditionalFieldID WHERE d.DocumentTypeID = 3 and d.DocumentStatusID=1 \r\n"
				+ "AND af.Name = ?\r\n" + "AND afd.Name IN (" + String.join(",", Collections.nCopies(afdNames.size(), "?")) + ")\r\n" + "AND  d.WorkDayID BETWEEN \r\n"
				+ "(SELECT wd.WorkDayID FROM workday wd WHERE wd.Date >= ? order by wd.WorkDayID LIMIT 1) \r\n"
				+ "AND (SELECT wd.WorkDayID FROM workday wd WHERE wd.Date <= ? order BY wd.WorkDayID DESC LIMIT 1)\r\n"+
	 "group BY"
			+ "\tafd.Name ";

		
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setString(1, afName);
			// Placeholder order is the field name first, then one per detail name, then the two
			// dates; with three names they sit at indexes 2, 3 and 4, and the dates at 5 and 6.
			for (int i = 0; i < afdNames.size(); i++)
				ps.setString(i + 2, afdNames.get(i));
			ps.setDate(afdNames.size() + 2, from);
			ps.setDate(afdNames.size() + 3, to);
			
			System.out.println(ps);
			
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				
				// Only the detail name and total are filled, so the other fields keep null or 0.
				AditionalFieldSalesReportModel model = new AditionalFieldSalesReportModel();			
				model.setAditionalFieldDetailName(rs.getString("afdName"));
				model.setValuePerAditionalFieldDetail(rs.getDouble("valuePerAfd"));
				sumary.add(model);
			}
			return sumary;

		} catch (SQLException e) {

			e.printStackTrace();
			// Callers get null rather than a partial list and must check for it.
			return null;
		}
	
	}
	/**
	 * Returns every product sold under field afName, one row per product and discounted price,
	 * sorted by detail name.
	 */
	public ObservableList<AditionalFieldSalesReportModel> getAfdReportData(Connection connection, Date dateFrom,
			Date dateTo, String afName) {
		ObservableList<AditionalFieldSalesReportModel> reportData = FXCollections.observableArrayList();
		java.sql.Date from = new java.sql.Date(dateFrom.getTime());
		java.sql.Date to = new java.sql.Date(dateTo.getTime());

		// The barcode is the product's barcode with the lowest BarCodeID, and because grouping
		// includes the price, a product sold at two discounted prices yields two rows; sellValue
		// multiplies the summed quantity by the price and rounds once, so 2.5 and 1.5 units at
		// 4.10 give quantity 4 and value 16.40.
		String query = "SELECT \r\n" + "(SELECT bc.BarCode FROM barcode bc WHERE bc.ProductID = dd.productId order BY bc.BarCodeID LIMIT 1) AS barcode,\r\n"
				+ "p.Name AS productName, afd.Name AS afdName, af.Name afName, sum(dd.Quantity) AS Quantity, ROUND(dd.PriceWithDiscount,2) AS price,\r\n"
				+ "ROUND((sum(dd.Quantity) * dd.PriceWithDiscount),2) AS sellValue \r\n"
				+ "FROM  documentdetails dd JOIN document d ON dd.DocumentID = d.DocumentID \r\n"
				+ "JOIN product p ON dd.ProductID = p.ProductID \r\n"
				+ "JOIN aditionalfielddetailsproduct afdp ON dd.ProductID = afdp.ProductID \r\n"
				+ "JOIN aditionalfielddetails afd ON afdp.AditionalFieldDetailsID = afd.AditionalFieldDetailsID \r\n"
				+ "JOIN aditionalfield af ON afd.AditionalFieldID = af.AditionalFieldID WHERE d.DocumentTypeID = 3 and d.DocumentStatusID=1 and \r\n"
				+ "af.Name =? AND  d.WorkDayID BETWEEN \r\n"
				+ "(SELECT wd.WorkDayID FROM workday wd WHERE wd.Date >= ? order by wd.WorkDayID LIMIT 1) AND \r\n"
				+ "(SELECT wd.WorkDayID FROM workday wd WHERE wd.Date <= ? order BY wd.WorkDayID DESC LIMIT 1)\r\n"
				+ "group BY dd.productId, dd.PriceWithDiscount\r\n" + "order BY afd.Name";

		try {
			PreparedStatement ps = connection.prepareStatement(query);			
			// The three placeholders are bound in query order: field name, start date, end date.
			ps.setString(1, afName);
			ps.setDate(2, from);
			ps.setDate(3, to);
			System.out.println(ps);
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				
				AditionalFieldSalesReportModel model = new AditionalFieldSalesReportModel();			
				model.setBarcode(rs.getString("barcode"));
				model.setProductName(rs.getString("productName"));
				model.setAditionalFieldDetailName(rs.getString("afdName"));
				model.setAditionalField(rs.getString("afName"));
				model.setPrice(rs.getDouble("price"));
				model.setQuantity(rs.getDouble("Quantity"));
				model.setValue(rs.getDouble("sellValue"));
				// The per-detail total is not part of this query, so it is zeroed explicitly.
				model.setValuePerAditionalFieldDetail(0);				
				reportData.add(model);
			}
			return reportData;

		} catch (SQLException e) {

			e.printStackTrace();
			// As in getAfdSumary, a database error yields null instead of a list.
			return null;
		}
	}
	

}
