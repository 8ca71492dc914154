/*
 * Maps rows of the barcode table to Barcode objects and runs that table's reads and writes, plus
 * two exports for weighed products. getPlst and getPlu run the same join of barcode, product and
 * pricelistdetails for rows with IsWeight true. Each turns every row into a GeneratePlstFile with
 * the same constant fields, and the two differ in how they shape the code, price and name. The
 * instance writes bind the fields BarCodeID, BarCode, ProductID and isWeight as parameters, so the
 * object must be filled before calling them. Some writes pick the server or the local connection
 * from the controller's settings, and others use a Connection passed in by the caller.
 */
package rs.dorvenor.master.controller.trgovina;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.renameconnection.ChangeConnection;

public class Barcode {

	private long BarCodeID;
	private String BarCode;
	private long ProductID;
	/**
	 * Defaults to false so that objects built by the constructors still bind a non-null value in
	 * setBoolean. Only setIsWeight can make it null.
	 */
	private Boolean isWeight = false;

	/**
	 * Leaves ProductID at 0 and isWeight false. Use the three-argument form, or call setProductID,
	 * before insertNewBarCode.
	 */
	public Barcode(long barCodeID, String barCode) {
		super();
		this.BarCodeID = barCodeID;
		this.BarCode = barCode;
	}

	public Barcode(long barCodeID, String barCode, long productID) {
		super();
		this.BarCodeID = barCodeID;
		this.BarCode = barCode;
		this.ProductID = productID;
	}

	public Barcode() {
	}
	
	/**
	 * Builds the export set for weighed products. Rows arrive newest price-list entry first
	 * because of the descending PriceListDetailsID order. A row is added only if the set holds no
	 * equal GeneratePlstFile, so which duplicate survives depends on GeneratePlstFile's equals and
	 * hashCode. SQL errors are printed, and the set collected so far is returned.
	 */
	public static Set<GeneratePlstFile> getPlst(ScreensController controller) {
	    Set<GeneratePlstFile> generatePlstFileList = new HashSet<>();
	    String sql = "select * from barcode b \n" + 
	    		"inner join product p on p.ProductID = b.ProductID \n" + 
	    		"inner  join pricelistdetails p2 \n" + 
	    		"on p2.ProductID = p.ProductID \n" + 
	    		"where IsWeight = true order by p2.PriceListDetailsID desc ";
	    PreparedStatement preparedStatement;
	    try {
	      preparedStatement = controller.getSettings().getConnection().prepareStatement(sql);
	      ResultSet resultSet = preparedStatement.executeQuery();
	      while (resultSet.next()) {
	        GeneratePlstFile generatePlstFile = new GeneratePlstFile();
	        Long idProduct =resultSet.getLong("ProductID");
	        String code = resultSet.getString("BarCode");
	        
	        String price = resultSet.getString("Price");
	        // The price text is split at the decimal point. The whole part is left-padded with
	        // zeros to four digits and the decimal part is appended: "125.50" gives "0125" and
	        // then "012550", and "7.00" gives "000700". A whole part of four or more digits is
	        // kept as it is.
	        String [] priceParts= price.split("\\.");
	        
	        String basicPrice = priceParts[0];
	        String descimalPrice=priceParts[1];
	        int basicPriceLength = basicPrice.length();
	       String finishPrice ="";
	       if(basicPriceLength<4 && basicPriceLength>2) {
	        	finishPrice = "0"+basicPrice;
	        }else if(basicPriceLength<3 && basicPriceLength>1) {
	        	 finishPrice = "00"+basicPrice;
	        }else if(basicPriceLength<2 && basicPriceLength>0) {
	        	 finishPrice = "000"+basicPrice;
	        }else {
	        	finishPrice = basicPrice;
	        }
	        
	         finishPrice = finishPrice+descimalPrice;
	         
	         //barCode
	         String barCode= "028"+resultSet.getString("BarCode")+"00000";
	         
	        //Name of product
	        String productName = resultSet.getString("Name");
	        
	        // codeProduct keeps the stored code unchanged. The barCode set here is "028", the
	        // stored code and "00000" joined, so code "1234" gives "028123400000".
	        generatePlstFile.setCodeProduct(code);
	        generatePlstFile.setNameProduct(productName);
	        generatePlstFile.setPrice(finishPrice);
	        generatePlstFile.setBarCode(barCode);
	        // The expiration, group, type and package fields get the same constants for every row.
	        generatePlstFile.setExpirationDate("000");
	        generatePlstFile.setGroupDetartment("01");
	        generatePlstFile.setTypeProduct("00");
	        generatePlstFile.setNumberCountPackage("00");
	        generatePlstFile.setIdProduct(idProduct);
	        if(!generatePlstFileList.contains(generatePlstFile)) {
	        	 generatePlstFileList.add(generatePlstFile);
	        }
	      }
	      resultSet.close();
	      preparedStatement.close();
	    } catch (SQLException e) {
	      e.printStackTrace();
	    }
	    return generatePlstFileList;
	  }
	
	/**
	 * Uses the same query and duplicate handling as getPlst, but shapes the fields differently.
	 * The code loses its zeros, the price is not padded, and the name loses its tabs and spaces.
	 */
	public static  Set<GeneratePlstFile> getPlu(ScreensController controller ) {
		  Set<GeneratePlstFile> generatePlstFileList = new HashSet<>();
		    String sql = "select * from barcode b \n" + 
		    		"inner join product p on p.ProductID = b.ProductID \n" + 
		    		"inner  join pricelistdetails p2 \n" + 
		    		"on p2.ProductID = p.ProductID \n" + 
		    		"where IsWeight = true order by p2.PriceListDetailsID desc ";
		    
		    PreparedStatement preparedStatement;
		    try {
		      preparedStatement = controller.getSettings().getConnection().prepareStatement(sql);
		      ResultSet resultSet = preparedStatement.executeQuery();
		      while (resultSet.next()) {
		    	  
		        GeneratePlstFile generatePlstFile = new GeneratePlstFile();
		        Long idProduct =resultSet.getLong("ProductID");
		        
		        //PLU
		        String code = resultSet.getString("BarCode");
		        // Removes every '0' character, not only leading ones, so "00120" becomes "12".
		        char [] codeArray = code.toCharArray();
		        StringBuilder codeBuilder = new StringBuilder();
		        for (int i = 0; i < codeArray.length ; i++) {
					if(codeArray[i] != '0') {
						codeBuilder.append(codeArray[i]);
					}
				}
		        //Price 
		        String price = resultSet.getString("Price");
		        String [] priceParts= price.split("\\.");
		        String basicPrice = priceParts[0];
		        String descimalPrice=priceParts[1];
		        int basicPriceLength = basicPrice.length();
		       String finishPrice ="";
		      
		        // The whole and decimal parts are joined with no padding, so "125.50" gives
		        // "12550".
		        if(basicPriceLength>0) {
		        	finishPrice = basicPrice;
		        }
		       
		        finishPrice = finishPrice+descimalPrice;
		       //barCode
		         resultSet.getString("BarCode");
		         
		        //Name
		        String productName = resultSet.getString("Name");
		        // Strips tabs and spaces anywhere in the name, so "Red apple" becomes "Redapple".
		        productName = productName.replaceAll("[\\t ]", "");
		        
		        generatePlstFile.setCodeProduct(codeBuilder.toString());
		        generatePlstFile.setNameProduct(productName);
		        generatePlstFile.setPrice(finishPrice);
		        // Both the code field and the barcode field receive the zero-stripped code.
		        generatePlstFile.setBarCode(codeBuilder.toString());
		        generatePlstFile.setExpirationDate("000");
		        generatePlstFile.setGroupDetartment("01");
		        generatePlstFile.setTypeProduct("00");
		        generatePlstFile.setNumberCountPackage("00");
		        generatePlstFile.setIdProduct(idProduct);
		        if(!generatePlstFileList.contains(generatePlstFile)) {
		        	 generatePlstFileList.add(generatePlstFile);
		        }
		      }
		      resultSet.close();
		      preparedStatement.close();
		    } catch (SQLException e) {
		      e.printStackTrace();
		    }
		    return generatePlstFileList;
		  
	}

	public long getBarCodeID() {
		return BarCodeID;
	}

	public void setBarCodeID(long barCodeID) {
		BarCodeID = barCodeID;
	}

	public String getBarCode() {
		return BarCode;
	}

	public void setBarCode(String barCode) {
		BarCode = barCode;
	}

	public long getProductID() {
		return ProductID;
	}

	public void setProductID(long productID) {
		ProductID = productID;
	}

	public Boolean getIsWeight() {
		return isWeight;
	}

	public void setIsWeight(Boolean isWeight) {
		this.isWeight = isWeight;
	}

	@Override
	public String toString() {
		return BarCode;
	}

	private static final Logger LOGGER = Logger.getLogger("global");

	/**
	 * Returns the barcode with the lowest BarCodeID for the product. It returns an empty string
	 * when the product has none or when the query fails.
	 */
	public static String getBarCode(long productID, Connection connection) {
		String query = "select * from barcode bc where bc.ProductID = ? order by bc.BarCodeID asc limit 1";
		String bc = "";
		try {

			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1, productID);
			ResultSet rs1 = ps.executeQuery();

			while (rs1.next()) {
				bc = rs1.getString("BarCode");
			}
			rs1.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bc;
	}

	/**
	 * Returns the lowest-ID row as an object. When no row matches, next() returns false and
	 * reading a column throws SQLException, so the result is null, as it is for any other SQL
	 * error.
	 */
	public static Barcode getBarCodeObject(long productID, Connection connection) {
		String query = "select * from barcode bc where bc.ProductID = ? order by bc.BarCodeID limit 1";

		Barcode b = new Barcode();
		try {

			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1, productID);
			ResultSet rs1 = ps.executeQuery();
			rs1.next();

			b.setBarCodeID(rs1.getLong("BarCodeID"));
			b.setBarCode(rs1.getString("BarCode"));
			b.setProductID(rs1.getLong("ProductID"));
			b.setIsWeight(rs1.getBoolean("IsWeight"));

			rs1.close();
			ps.close();
			return b;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Lists the product's barcodes other than its first one. The text from getBarCode is passed as
	 * the excluded value, so every row whose text equals it is left out, even a row with a
	 * different ID.
	 */
	public static ObservableList<Barcode> getBarCodes(Product product, Connection connection) {
		ObservableList<Barcode> list = FXCollections.observableArrayList();

		String query = "select * from barcode bc where bc.ProductID = ? and bc.BarCode <> ? order by bc.BarCodeID";
		try {

			PreparedStatement ps = connection.prepareStatement(query);
			ps.setLong(1, product.getProductID());
			ps.setString(2, Barcode.getBarCode(product.getProductID(), connection));
			System.out.println(ps);
			ResultSet rs1 = ps.executeQuery();

			while (rs1.next()) {
				Barcode b = new Barcode();
				b.setBarCodeID(rs1.getLong("BarCodeID"));
				b.setBarCode(rs1.getString("BarCode"));
				b.setProductID(rs1.getLong("ProductID"));
				b.setIsWeight(rs1.getBoolean("IsWeight"));

				list.add(b);
			}
			rs1.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Writes BarCode and isWeight for this BarCodeID into the table qualified by the configured
	 * database name. It uses the server connection when isSinhorinizacija is true and the local
	 * one otherwise. SQL errors propagate to the caller.
	 */
	public void update(ScreensController controller) throws SQLException {

		String query = "UPDATE `" + controller.getSettings().getDatabase()
				+ "`.`barcode` SET `BarCode` = ?, `IsWeight` = ? WHERE  `BarCodeID` = ?";
		PreparedStatement ps;
		if (controller.getSettings().isSinhorinizacija()) {
			ps = controller.getServerConnection().prepareStatement(query);

		} else {
			ps = controller.getSettings().getConnection().prepareStatement(query);

		}
		ps.setString(1, BarCode);
		ps.setBoolean(2, isWeight);
		ps.setLong(3, BarCodeID);

		ps.executeUpdate();
		ps.close();

	}
	
	/**
	 * Runs the same update on a connection given by the caller, with an unqualified table name.
	 * Errors are printed, not thrown.
	 */
	public void updateClient(Connection connection) {
		String query = "UPDATE `barcode` SET `BarCode` = ?, `IsWeight` = ? WHERE  `BarCodeID` = ?";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setString(1, BarCode);
			ps.setBoolean(2, isWeight);
			ps.setLong(3, BarCodeID);
			
			ps.executeUpdate();
			
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Works like update but changes only the BarCode text. IsWeight stays as stored.
	 */
	public void updateById(ScreensController controller) throws SQLException {

		String query = "UPDATE `" + controller.getSettings().getDatabase() + "`.`barcode` SET `BarCode` = ?  WHERE  `BarCodeID` = ?";
		PreparedStatement ps;
		if (controller.getSettings().isSinhorinizacija()) {
			ps = controller.getServerConnection().prepareStatement(query);
		} else {
			ps = controller.getSettings().getConnection().prepareStatement(query);
		}
		ps.setString(1, BarCode);
		ps.setLong(2, BarCodeID);

		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Matches rows by this object's current BarCode text rather than its ID and sets them to
	 * barCode. Every row holding the old text changes, and this object's field keeps the old
	 * value.
	 */
	public void updateByBarCode(String barCode, Connection connection) throws SQLException {
		String query = "update barcode bc set bc.BarCode = ? where bc.BarCode = ?";

		PreparedStatement ps = connection.prepareStatement(query);
		ps.setString(1, barCode);
		ps.setString(2, BarCode);

		ps.executeUpdate();
		ps.close();
	}

	/**
	 * The statement is prepared on whatever connection settings return right after
	 * getConnectionAdmin. It runs only after getConnectionUser has been called.
	 */
	public void delete1(ScreensController controller) throws SQLException {
		ChangeConnection.getConnectionAdmin(controller);
		String query = "DELETE FROM `barcode` WHERE  `BarCodeID`=?";
		PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
		ps.setLong(1, BarCodeID);
		ChangeConnection.getConnectionUser(controller);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Deletes by BarCodeID on the given connection and does not check that a row existed.
	 */
	public void delete(Connection connection) throws SQLException {
		String query = "DELETE FROM `barcode` WHERE  `BarCodeID`=?";
		PreparedStatement ps = connection.prepareStatement(query);
		ps.setLong(1, BarCodeID);
		
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * BarCodeID is not sent, so the database assigns it, and this object's BarCodeID is left
	 * unchanged.
	 */
	public void insertNewBarCode(Connection connection) throws SQLException {
		String query = "INSERT INTO `barcode` (`BarCode`, `ProductID`, `IsWeight`) VALUES (?, ?, ?);";
		PreparedStatement ps = connection.prepareStatement(query);
		ps.setString(1, BarCode);
		ps.setLong(2, ProductID);
		ps.setBoolean(3, isWeight);
		LOGGER.info(ps.toString());
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Sends this object's BarCodeID as well, so the stored row carries the same ID as the object.
	 */
	public void insertNewBarCodeFromServer(Connection connection) throws SQLException {

		String query = "INSERT INTO `barcode` (`BarCodeID`, `BarCode`, `ProductID`, `IsWeight`) VALUES (?, ?, ?, ?);";
		PreparedStatement ps = connection.prepareStatement(query);
		ps.setLong(1, BarCodeID);
		ps.setString(2, BarCode);
		ps.setLong(3, ProductID);
		ps.setBoolean(4, isWeight);

		ps.executeUpdate();
		ps.close();
	}

	/**
	 * filter is appended as raw SQL text after the BarCode condition, so it must be a valid
	 * continuation of the WHERE clause. Only barCode is bound as a parameter. Returns true when at
	 * least one row matches.
	 */
	public static boolean barcodeExsists(String barCode, String filter, Connection connection)
			throws SQLException {

		String query = "SELECT COUNT(bc.BarCodeID) AS bcQuantity FROM barcode bc WHERE bc.BarCode = ? "
				+ filter;

		PreparedStatement ps = connection.prepareStatement(query);
		ps.setString(1, barCode);
		ResultSet rs1 = ps.executeQuery();

		rs1.next();
		int bcQuantity = rs1.getInt("bcQuantity");

		return bcQuantity > 0;
	}

}
