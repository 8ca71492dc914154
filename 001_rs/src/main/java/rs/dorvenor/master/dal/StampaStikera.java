/*
 * Loads the detail lines of one document from the database as sticker rows. Each row carries the
 * document's person name, the product name and code, the product's first barcode, the unit code,
 * and the price split into whole and fractional parts for printing. Both static loaders run the
 * same query and fill rows the same way. getList repeats each row once per unit of rounded
 * quantity, while getListOnePeace adds one row per document line. Results go into JavaFX
 * observable lists; on an SQL error the error is printed and the rows read so far are returned.
 */
package rs.dorvenor.master.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class StampaStikera {
	private String personName;
	private String productName;
	private String code;
	private String barCode;
	private String unitCode;
	
	/**
	 * Whole part of the line's NewPrice, taken with TRUNCATE(..., 0) in SQL, so 149.5 gives 149.
	 */
	private int priceInt;
	
	/**
	 * Fractional remainder, NewPrice minus its truncated part, so 149.5 gives 0.5.
	 */
	private Double priceDecimal;
	/**
	 * Line quantity rounded to a whole number in SQL; getList uses it as the number of copies of
	 * the row.
	 */
	private int quantity;
	/**
	 * Fractional price as two-digit text built by the loaders, such as "50" or "05".
	 */
	private String priceDec;
	private String netAmount;
	
	

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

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

	public String getUnitCode() {
		return unitCode;
	}

	public void setUnitCode(String unitCode) {
		this.unitCode = unitCode;
	}

	public int getPriceInt() {
		return priceInt;
	}

	public void setPriceInt(int priceInt) {
		this.priceInt = priceInt;
	}

	public Double getPriceDecimal() {
		return priceDecimal;
	}

	public void setPriceDecimal(Double priceDecimal) {
		this.priceDecimal = priceDecimal;
	}

	
	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getPriceDec() {
		return priceDec;
	}

	public void setPriceDec(String priceDec) {
		this.priceDec = priceDec;
	}
	
	

	public String getNetAmount() {
		return netAmount;
	}

	public void setNetAmount(String netAmount) {
		this.netAmount = netAmount;
	}

	/**
	 * Builds one list entry per piece, so a line with quantity 3 yields three entries.
	 */
	public static ObservableList<StampaStikera> getList(ScreensController controller, long documentId) {
		
		
		// The left joins keep every detail line of the document even when no product, person or
		// unit matches, and those columns then come back null. The barcode subquery takes the
		// product's lowest BarCodeID and falls back to '0' when the product has none.
		String query = 
				"select pe.Name as PersonName, p.Name as ProductName, p.Code, "
				+ "COALESCE((select b1.BarCode from barcode b1 where b1.ProductID = p.ProductID order BY b1.BarCodeID LIMIT 1), '0') "
				+ "AS BarCode, u.Code as UnitCode, TRUNCATE(dd.NewPrice, 0) as PriceInt, "
				+ "(dd.NewPrice - TRUNCATE(dd.NewPrice, 0)) as PriceDecimal, ROUND(dd.Quantity, 0) AS Quantity\r\n" + 
				"from documentdetails dd\r\n" + 
				"left join product p on p.ProductID = dd.ProductID\r\n" + 
				"left join document d on d.DocumentID = dd.DocumentID \r\n" + 
				"left join person pe on pe.PersonID = d.PersonID\r\n" + 
				"left join netamounttype nat on nat.NetAmountTypeID = p.NetAmountTypeID\r\n" + 
				"left join unit u on u.UnitID = p.UnitID\r\n" + 
				"where dd.DocumentID = ?";
		
		
		
		ObservableList<StampaStikera> list = FXCollections.observableArrayList();

		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, documentId);
			System.out.println(pStatement);

			ResultSet rSet = pStatement.executeQuery(); // Izvrsavamo upit ka bazi.

			while (rSet.next()) {
				
				// Scales the fraction to cents, for example 0.5 * 100 = 50. The value goes through
				// Settings.roundOnTwo and the int cast drops anything after the point.
				int mod = (int) ((Settings.roundOnTwo(rSet.getDouble("PriceDecimal") * 100)));
				String priceDec = "";
				// Zero gives "00". Other values are zero-padded to two digits, so 5 becomes "05"
				// and 50 stays "50".
				if (mod == 0) {
					priceDec = ("00");
				}else {
					
					priceDec = String.format("%02d", mod);
				}
				
				StampaStikera stampaStikera = new StampaStikera();
				stampaStikera.setPersonName(rSet.getString("PersonName"));
				stampaStikera.setProductName(rSet.getString("ProductName"));
				stampaStikera.setCode(rSet.getString("Code"));
				stampaStikera.setBarCode(rSet.getString("BarCode"));
				stampaStikera.setUnitCode(rSet.getString("UnitCode"));
				stampaStikera.setPriceDec(priceDec);
				stampaStikera.setPriceInt(rSet.getInt("PriceInt"));
				stampaStikera.setPriceDecimal(rSet.getDouble("PriceDecimal"));
				stampaStikera.setQuantity(rSet.getInt("Quantity"));
				
				// One sticker per piece
				for(int i = 0; i < stampaStikera.getQuantity(); i++) {
					// The same object is added on every pass, so all copies of a line share one
					// instance and a change to one shows in all. A quantity of zero or less adds
					// nothing.
					list.add(stampaStikera);
					
				}
				
			}

		} catch (SQLException e) {
			e.printStackTrace();
			
		}

		
		

		return list;
	}
	
	
	/**
	 * Uses the same query and row mapping as getList, but each document line appears once whatever
	 * its quantity.
	 */
	public static ObservableList<StampaStikera> getListOnePeace(ScreensController controller, long documentId) {
		
		
		String query = 
				"select pe.Name as PersonName, p.Name as ProductName, p.Code, "
				+ "COALESCE((select b1.BarCode from barcode b1 where b1.ProductID = p.ProductID order BY b1.BarCodeID LIMIT 1), '0') "
				+ "AS BarCode, u.Code as UnitCode, TRUNCATE(dd.NewPrice, 0) as PriceInt, "
				+ "(dd.NewPrice - TRUNCATE(dd.NewPrice, 0)) as PriceDecimal, ROUND(dd.Quantity, 0) AS Quantity\r\n" + 
				"from documentdetails dd\r\n" + 
				"left join product p on p.ProductID = dd.ProductID\r\n" + 
				"left join document d on d.DocumentID = dd.DocumentID \r\n" + 
				"left join person pe on pe.PersonID = d.PersonID\r\n" + 
				"left join netamounttype nat on nat.NetAmountTypeID = p.NetAmountTypeID\r\n" + 
				"left join unit u on u.UnitID = p.UnitID\r\n" + 
				"where dd.DocumentID = ?";
		
		
		
		ObservableList<StampaStikera> list = FXCollections.observableArrayList();

		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			pStatement.setLong(1, documentId);
			System.out.println(pStatement);

			ResultSet rSet = pStatement.executeQuery(); // Izvrsavamo upit ka bazi.

			while (rSet.next()) {
				
				int mod = (int) ((Settings.roundOnTwo(rSet.getDouble("PriceDecimal") * 100)));
				String priceDec = "";
				if (mod == 0) {
					priceDec = ("00");
				}else {
					
					priceDec = String.format("%02d", mod);
				}
				
				StampaStikera stampaStikera = new StampaStikera();
				stampaStikera.setPersonName(rSet.getString("PersonName"));
				stampaStikera.setProductName(rSet.getString("ProductName"));
				stampaStikera.setCode(rSet.getString("Code"));
				stampaStikera.setBarCode(rSet.getString("BarCode"));
				stampaStikera.setUnitCode(rSet.getString("UnitCode"));
				stampaStikera.setPriceDec(priceDec);
				stampaStikera.setPriceInt(rSet.getInt("PriceInt"));
				stampaStikera.setPriceDecimal(rSet.getDouble("PriceDecimal"));
				stampaStikera.setQuantity(rSet.getInt("Quantity"));
				
				list.add(stampaStikera);
				
				
				
			}

		} catch (SQLException e) {
			e.printStackTrace();
			
		}

		
		

		return list;
	}

}
