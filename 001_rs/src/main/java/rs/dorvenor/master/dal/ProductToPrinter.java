/*
 * Holds one product-to-printer link, writes such links into the producttoprinter table and removes
 * them per printer.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ProductToPrinter {
	
	private int ProductToPrinterID;
	private long ProductID;
	private int PrinterID;
	
	public int getProductToPrinterID() {
		return ProductToPrinterID;
	}
	public void setProductToPrinterID(int productToPrinterID) {
		ProductToPrinterID = productToPrinterID;
	}
	public long getProductID() {
		return ProductID;
	}
	public void setProductID(long productID) {
		ProductID = productID;
	}
	public int getPrinterID() {
		return PrinterID;
	}
	public void setPrinterID(int printerID) {
		PrinterID = printerID;
	}
	
	/**
	 * Inserts this object's ProductID and PrinterID. ProductToPrinterID is neither read nor set
	 * here, and SQL errors are only printed.
	 */
	public void insertProductToPrinter(Connection connection) {
		
		String query = "INSERT INTO producttoprinter (`ProductID`, `PrinterID`) VALUES (?, ?)";
    	
    	try{
    		PreparedStatement ps = connection.prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
			ps.setLong(1, this.ProductID);
			ps.setInt(2, this.PrinterID);
			ps.executeUpdate();
			ResultSet rs1 = ps.getGeneratedKeys();
    	   	rs1.next();
			rs1.close();
			ps.close();
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Deletes every link of the given printer, whatever products they point to. This object's own
	 * fields are not used.
	 */
	public void deleteProductToPrinter(int printerID, Connection connection) {
		String query = "DELETE FROM producttoprinter WHERE PrinterID = ?";
    	
    	try{
    		PreparedStatement ps = connection.prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, printerID);
			ps.executeUpdate();
			ps.close();
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
	}

}
