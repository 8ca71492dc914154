/*
 * Reads the sale and reservation lines of a range of days from the database and writes them to a
 * spreadsheet. getListOfSaleDatas runs one joined query, turns each row into a model, numbers it
 * by read order and derives the three money values from quantity and prices, rounded to two
 * decimals by round. listOfsaleToExcel takes such a list and writes one header row and one row per
 * model in the same column order. The getters and setters only expose the fields, so values set by
 * hand are not recomputed against each other.
 */
package rs.dorvenor.backoffice.reports.models;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ScreensController;

/**
 * One line of the list of sales and reservations: an item of a sale bill (document type 3) or of a
 * reservation (type code RE) dated in the chosen days, not storned. Values: priceWithvat is the
 * retail price, discount the percent, selValue quantity x price, selValueWithRabat quantity x
 * discounted price, rabat their difference.
 */
public class ListOfSaleAndReservationsModel {

	/**
	 * Position of the line in the list, given by getListOfSaleDatas in query order starting at 1,
	 * not a database key.
	 */
	private int number;
	private String docNumber;
	private String person;
	private String barcode;
	private String productName;
	private double quantity;
	private double priceWithvat;
	private double discount;
	private double rabat;
	private double selValue;
	/**
	 * Stored already rounded to two decimals by getListOfSaleDatas, so rabat is exactly selValue
	 * minus this value at that precision.
	 */
	private double selValueWithRabat;

	public int getNumber() { return number; }
	public void setNumber(int number) { this.number = number; }
	public String getDocNumber() { return docNumber; }
	public void setDocNumber(String docNumber) { this.docNumber = docNumber; }
	public String getPerson() { return person; }
	public void setPerson(String person) { this.person = person; }
	public String getBarcode() { return barcode; }
	public void setBarcode(String barcode) { this.barcode = barcode; }
	public String getProductName() { return productName; }
	public void setProductName(String productName) { this.productName = productName; }
	public double getQuantity() { return quantity; }
	public void setQuantity(double quantity) { this.quantity = quantity; }
	public double getPriceWithvat() { return priceWithvat; }
	public void setPriceWithvat(double priceWithvat) { this.priceWithvat = priceWithvat; }
	public double getDiscount() { return discount; }
	public void setDiscount(double discount) { this.discount = discount; }
	public double getRabat() { return rabat; }
	public void setRabat(double rabat) { this.rabat = rabat; }
	public double getSelValue() { return selValue; }
	public void setSelValue(double selValue) { this.selValue = selValue; }
	public double getSelValueWithRabat() { return selValueWithRabat; }
	public void setSelValueWithRabat(double selValueWithRabat) { this.selValueWithRabat = selValueWithRabat; }

	/** Lines of sales and reservations from the day of from to the day of to, numbered from 1. */
	public static ObservableList<ListOfSaleAndReservationsModel> getListOfSaleDatas(ScreensController controller, Date from, Date to) {
		// Stays empty when no row matches or the query fails at once, so callers always get a list
		// and never null.
		ObservableList<ListOfSaleAndReservationsModel> list = FXCollections.observableArrayList();
		// The document number falls back to the plain Number when FullNumber is empty or null. The
		// barcode is the product's one with the highest BarCodeID, or null when it has none. The
		// person join is a left join, so documents without a person still appear. Document status
		// is excluded by name, and ordering by date, document and detail id keeps the lines of one
		// document together in entry order.
		String query = "SELECT COALESCE(NULLIF(d.FullNumber, ''), CAST(d.Number AS CHAR)) AS DocNumber, per.Name AS PersonName, "
				+ "(SELECT b.BarCode FROM barcode b WHERE b.ProductID = p.ProductID ORDER BY b.BarCodeID DESC LIMIT 1) AS BarCode, "
				+ "p.Name AS ProductName, dd.Quantity, dd.Price, dd.Discount, dd.PriceWithDiscount "
				+ "FROM documentdetails dd JOIN document d ON d.DocumentID = dd.DocumentID "
				+ "JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
				+ "JOIN product p ON p.ProductID = dd.ProductID LEFT JOIN person per ON per.PersonID = d.PersonID "
				+ "WHERE (d.DocumentTypeID = 3 OR dt.Code = 'RE') AND DATE(d.Date) BETWEEN ? AND ? "
				+ "AND d.DocumentStatusID NOT IN (SELECT ds.DocumentStatusID FROM documentstatus ds WHERE ds.Name = 'Storniran') "
				+ "ORDER BY d.Date, d.DocumentID, dd.DocumentDetailsID";
		// Both parameters go through DATE(d.Date) BETWEEN, so the whole first and last day are
		// included; from after to gives no rows.
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			ps.setDate(1, new java.sql.Date(from.getTime()));
			ps.setDate(2, new java.sql.Date(to.getTime()));
			ResultSet rs = ps.executeQuery();
			// Counter for the number field, raised once per row read.
			int number = 1;
			while (rs.next()) {
				ListOfSaleAndReservationsModel m = new ListOfSaleAndReservationsModel();
				m.number = number++;
				m.docNumber = rs.getString("DocNumber");
				// Null from the left join or an empty column becomes an empty string, which keeps
				// table cells and the spreadsheet free of nulls.
				m.person = rs.getString("PersonName") == null ? "" : rs.getString("PersonName");
				m.barcode = rs.getString("BarCode") == null ? "" : rs.getString("BarCode");
				m.productName = rs.getString("ProductName");
				m.quantity = rs.getDouble("Quantity");
				m.priceWithvat = rs.getDouble("Price");
				m.discount = rs.getDouble("Discount");
				// Example: quantity 2, Price 100 and PriceWithDiscount 90 give selValue 200,
				// selValueWithRabat 180 and rabat 20; the discount percent itself takes no part in
				// these sums.
				m.selValue = round(m.quantity * m.priceWithvat);
				m.selValueWithRabat = round(m.quantity * rs.getDouble("PriceWithDiscount"));
				m.rabat = round(m.selValue - m.selValueWithRabat);
				list.add(m);
			}
		} catch (SQLException e) {
			// The error is only printed: the lines read before it, possibly none, are returned as
			// a normal result.
			e.printStackTrace();
		}
		return list;
	}

	private static double round(double value) {
		// Rounds to hundredths half up, e.g. 0.125 becomes 12.5 hundredths, rounded to 13, giving
		// 0.13.
		return Math.round(value * 100) / 100.0;
	}

	/** Writes the lines to an Excel (xlsx) file, ".xlsx" added to a name without it. */
	public static void listOfsaleToExcel(File file, ObservableList<ListOfSaleAndReservationsModel> list) throws IOException {
		// The check ignores case, so "prodaja.XLSX" is kept as it is and "prodaja" becomes
		// "prodaja.xlsx".
		if (!file.getName().toLowerCase().endsWith(".xlsx")) {
			file = new File(file.getPath() + ".xlsx");
		}
		// Both the workbook and the file stream are closed when the block ends, also when writing
		// throws; the IOException reaches the caller.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("Prodaja i rezervacije");
			String[] header = { "Rb.", "Broj dokumenta", "Kupac", "Barkod", "Artikal", "Količina", "Cena sa PDV",
					"Popust %", "Vrednost", "Rabat", "Vrednost sa rabatom" };
			Row row = sheet.createRow(0);
			for (int i = 0; i < header.length; i++) {
				row.createCell(i).setCellValue(header[i]);
			}
			// Row 0 holds the header, so data rows start at 1 in list order.
			int r = 1;
			for (ListOfSaleAndReservationsModel m : list) {
				row = sheet.createRow(r++);
				row.createCell(0).setCellValue(m.number);
				row.createCell(1).setCellValue(m.docNumber);
				row.createCell(2).setCellValue(m.person);
				row.createCell(3).setCellValue(m.barcode);
				row.createCell(4).setCellValue(m.productName);
				row.createCell(5).setCellValue(m.quantity);
				row.createCell(6).setCellValue(m.priceWithvat);
				row.createCell(7).setCellValue(m.discount);
				row.createCell(8).setCellValue(m.selValue);
				row.createCell(9).setCellValue(m.rabat);
				row.createCell(10).setCellValue(m.selValueWithRabat);
			}
			// Sizing runs after all rows are filled, so each column fits its longest value and not
			// only the header.
			for (int i = 0; i < header.length; i++) {
				sheet.autoSizeColumn(i);
			}
			workbook.write(out);
		}
	}
}
