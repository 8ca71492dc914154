/*
 * Loads sold-article rows for a report table. getTableList resolves a start and end time from
 * work-day records, builds a grouped sales query over document details, binds the filters, and
 * copies each result row into a ProdatiArtikli bean. The beans only carry values taken from the
 * query; nothing is recomputed in Java. A database error yields null rather than an empty list, so
 * callers must check for both.
 */
package rs.dorvenor.master.dal.document;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;

/**
 * 
 * Kartica prodati artikli
 *
 */
public class ProdatiArtikli {
	
	private String code;
	private String barCode;
	private String name;
	private double quantity;
	private double price;
	private double discount;
	private double priceWithDiscount;
	/**
	 * Total for the row: the query sums PriceWithDiscount times Quantity over every grouped detail
	 * line, e.g. 2 at 100 plus 3 at 100 gives 500.
	 */
	private double value;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getBarCode() {
		return barCode;
	}
	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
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
	public double getDiscount() {
		return discount;
	}
	public void setDiscount(double discount) {
		this.discount = discount;
	}
	public double getPriceWithDiscount() {
		return priceWithDiscount;
	}
	public void setPriceWithDiscount(double priceWithDiscount) {
		this.priceWithDiscount = priceWithDiscount;
	}
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	
	/**
	 * objectId and posID use -1 to mean no filter. When vremeUkljucueno is true, vremeOd and
	 * vremeDo bound the time of day separately from the date range, so each day in the range
	 * contributes only the sales inside that window.
	 */
	public static ObservableList<ProdatiArtikli> getTableList(ScreensController controller,int objectId,int posID,LocalDate dateFrom,LocalDate dateTo,String vremeOd,String vremeDo,boolean vremeUkljucueno){
		
		ObservableList<ProdatiArtikli>list =  FXCollections.observableArrayList();
		
		try {
			// The range starts at the start of the work day found for dateFrom and ends at the end
			// time WorkDay reports for dateTo in the department of the controller's current point
			// of sale.
			LocalDateTime pocetakdana = Settings.LocalDateTimefromDate(WorkDay.getFromDbByDate(dateFrom,controller.getSettings().getConnection()).getDateFrom());
			LocalDateTime krajDana = WorkDay.getDateToForDep(dateTo, Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(), controller.getSettings().getConnection());
			
			// The default filter compares full timestamps against the two bounds bound as
			// parameters 5 and 6.
			String datumVreme = "AND d.Date BETWEEN ? AND ? ";
			
			
			if(vremeUkljucueno) {
				// With a time window, only the calendar dates of the two bounds are compared, and
				// TIME(d.Date) is checked against parameters 7 and 8, e.g. 08:00 to 12:00 on every
				// day of the range.
				datumVreme = "AND DATE(d.Date) BETWEEN DATE(?) AND DATE(?)\r\n" + 
						"AND TIME(d.Date) BETWEEN ? AND ? ";
				}
			
			// Type 3 documents whose status is not named Storniran are grouped per product and
			// discounted price, so one product sold at two prices gives two rows, each with its
			// own summed quantity and value. objectId and posID are each used twice, once against
			// -1 and once as the filter, hence parameters 1 to 4. The LIKE '%%' test keeps only
			// rows whose code or bar code is not null.
			String query = 
					"SELECT \r\n" + 
					"p.ProductID,\r\n" + 
					"p.Code, \r\n" + 
					"bc.BarCode, \r\n" + 
					"p.ShortName, \r\n" + 
					"SUM(dd.Quantity) AS Quantity, \r\n" + 
					"dd.Price,\r\n" + 
					"dd.Discount,\r\n" + 
					"dd.PriceWithDiscount,\r\n" + 
					"SUM(dd.PriceWithDiscount * dd.Quantity) AS Value,\r\n" + 
					"dd.sysDTCreated\r\n" + 
					"FROM documentdetails dd\r\n" + 
					"LEFT JOIN document d ON d.DocumentID = dd.DocumentID\r\n" + 
					"LEFT JOIN product p ON p.ProductID = dd.ProductID\r\n" + 
					"LEFT JOIN barcode bc ON bc.ProductID = p.ProductID\r\n" + 
					"WHERE d.DocumentTypeID = 3 \r\n" + 
					"AND d.DocumentStatusID NOT IN (SELECT ds.DocumentStatusID FROM documentstatus ds WHERE ds.Name = 'Storniran')\r\n" + 
					"AND ((  ? = -1 ) OR ((SELECT ps.ObjectID FROM pointofsale ps WHERE ps.PointOfSaleID = d.PointOfSaleID) =  ? )) \r\n" + 
					"AND ((  ?  = -1 ) OR (d.PointOfSaleID =  ?  ))\r\n"
					+ datumVreme +
					"AND (p.Code LIKE  '%%'  OR bc.BarCode LIKE  '%%' )\r\n" + 
					"GROUP BY p.ProductID, dd.PriceWithDiscount\r\n" + 
					"ORDER BY p.ProductID ASC";
			
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setInt(1, objectId);
			pStatement.setInt(2, objectId);
			pStatement.setInt(3, posID);
			pStatement.setInt(4, posID);
			
			// Both branches bind the same two bounds; only the time-of-day strings are added.
			if(vremeUkljucueno) {
				pStatement.setTimestamp(5, java.sql.Timestamp.valueOf(pocetakdana));
				pStatement.setTimestamp(6, java.sql.Timestamp.valueOf(krajDana));
				pStatement.setString(7, vremeOd);
				pStatement.setString(8, vremeDo);
			} else {
				pStatement.setTimestamp(5, java.sql.Timestamp.valueOf(pocetakdana));
				pStatement.setTimestamp(6, java.sql.Timestamp.valueOf(krajDana));
			}
			System.out.println(pStatement);
			ResultSet rSet = pStatement.executeQuery();
			
			// Code, bar code, name, quantity, prices, discount and value are copied into each item.
			while(rSet.next()) {
				
				ProdatiArtikli pArtikli = new ProdatiArtikli();
				
				pArtikli.setCode(rSet.getString("Code"));
				pArtikli.setBarCode(rSet.getString("BarCode"));				
				pArtikli.setName(rSet.getString("ShortName"));
				pArtikli.setQuantity(rSet.getDouble("Quantity"));
				pArtikli.setPrice(rSet.getDouble("Price"));
				pArtikli.setDiscount(rSet.getDouble("Discount"));
				pArtikli.setPriceWithDiscount(rSet.getDouble("PriceWithDiscount"));
				pArtikli.setValue(rSet.getDouble("Value"));
				
				list.add(pArtikli);
			}
			
			return list;
		} catch (SQLException e) {
			return null;
		}
	}
}
