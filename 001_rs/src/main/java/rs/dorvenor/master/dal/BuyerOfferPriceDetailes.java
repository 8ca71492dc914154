/*
 * Reads and writes buyerofferpricedetails rows, each one product price inside one buyer offer
 * identified by BuyerOfferPriceID. The lookups differ in how they attach the Product. getByProduct
 * leaves it unset. getByOfferPriceID and getByBuyerOfferPriceDetailsID load a full one through
 * Product.getByID for each row. getRoundActive and getListByOfferPriceID build a partial Product
 * (code, short name, barcode) from columns joined in the same query. Some methods take a raw
 * Connection and others take one from the controller's settings, and SQL failures are printed and
 * swallowed or turned into a null return.
 */
package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;

public class BuyerOfferPriceDetailes {

	
	private long BuyerOfferPriceDetailsID;
	private long BuyerOfferPriceID;
	private long ProductID;
	private double Price;

	/**
	 * Filled only by the loaders that attach a product; insert, update and delete ignore it.
	 */
	private Product product;

	public long getBuyerOfferPriceDetailsID() {
		return BuyerOfferPriceDetailsID;
	}

	public void setBuyerOfferPriceDetailsID(long buyerOfferPriceDetailsID) {
		BuyerOfferPriceDetailsID = buyerOfferPriceDetailsID;
	}

	public long getBuyerOfferPriceID() {
		return BuyerOfferPriceID;
	}

	public void setBuyerOfferPriceID(long buyerOfferPriceID) {
		BuyerOfferPriceID = buyerOfferPriceID;
	}

	public long getProductID() {
		return ProductID;
	}

	public void setProductID(long productID) {
		ProductID = productID;
	}

	public double getPrice() {
		return Price;
	}

	public void setPrice(double price) {
		Price = price;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * Returns the detail rows for one product. The join conditions restrict them to offers that
	 * are active and whose validity window contains the current database time. Product is left
	 * unset.
	 */
	public static ObservableList<BuyerOfferPriceDetailes> getByProduct(long productID, Connection connection) {

		ObservableList<BuyerOfferPriceDetailes> list = FXCollections.observableArrayList();

		String upit = "select opd.*, op.Quantity AS Kolicina from buyerofferpricedetails opd join buyerofferprice op on op.BuyerOfferPriceID = opd.BuyerOfferPriceID "
				+ "\t\t\t\t\tand op.Active = true "
				+ "\t\t\t\t\tand op.DateFrom < now() "
				+ "\t\t\t\t\tand op.DateTo > now()" + " where opd.ProductID = ? ";

		try {
			PreparedStatement ps = connection.prepareStatement(upit);
			ps.setLong(1, productID);
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				BuyerOfferPriceDetailes opd = new BuyerOfferPriceDetailes();
				opd.setBuyerOfferPriceDetailsID(rs1.getLong("BuyerOfferPriceDetailsID"));
				opd.setProductID(rs1.getLong("ProductID"));
				opd.setPrice(rs1.getDouble("Price"));
				opd.setBuyerOfferPriceID(rs1.getLong("BuyerOfferPriceID"));

				list.add(opd);

			}

			rs1.close();
			ps.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}


	/**
	 * The inner JOIN drops detail rows whose header offer no longer exists. Each returned row
	 * costs one extra Product.getByID query.
	 */
	public static ObservableList<BuyerOfferPriceDetailes> getByOfferPriceID(long offerPriceID, ScreensController controller) {

		ObservableList<BuyerOfferPriceDetailes> list = FXCollections.observableArrayList();


		String upit = "SELECT opd.*  FROM buyerofferpricedetails opd JOIN buyerofferprice op ON op.BuyerOfferPriceID = opd.BuyerOfferPriceID WHERE opd.BuyerOfferPriceID = ?";

		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(upit);

			ps.setLong(1, offerPriceID);

			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				BuyerOfferPriceDetailes opd = new BuyerOfferPriceDetailes();
				opd.setBuyerOfferPriceDetailsID(rs1.getLong("BuyerOfferPriceDetailsID"));
				opd.setProductID(rs1.getLong("ProductID"));
				opd.setPrice(rs1.getDouble("Price"));
				opd.setBuyerOfferPriceID(rs1.getLong("BuyerOfferPriceID"));
				opd.setProduct(Product.getByID(opd.getProductID(), controller));
				list.add(opd);

			}

			rs1.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}

		return list;
	}


	/**
	 * Fetches the detail of one product within one offer. With no match it returns a fresh object
	 * with zero IDs and price, not null; only an SQLException gives null.
	 */
	public static BuyerOfferPriceDetailes getRoundActive(long productId, long buyerofferpriceId,Connection connection) {
		String upit = "SELECT opd.*, p.Code, p.ShortName, bc.BarCode FROM buyerofferpricedetails opd LEFT JOIN product p On p.ProductID = opd.ProductID LEFT JOIN barcode bc ON bc.ProductID = p.ProductID WHERE opd.ProductID = ? AND opd.BuyerOfferPriceID = ?";

	
		BuyerOfferPriceDetailes opd = new BuyerOfferPriceDetailes();
		
		

		try {
			PreparedStatement ps = connection.prepareStatement(upit);
			ps.setLong(1, productId);
			ps.setLong(2, buyerofferpriceId);

			ResultSet rs1 = ps.executeQuery();
			
			
			// The LEFT JOIN on barcode yields one row per barcode, and the loop overwrites the
			// same object each time, so the last row's barcode is kept. A product with no barcode
			// leaves BarCode null.
			while (rs1.next()) {
				
				opd.setBuyerOfferPriceDetailsID(rs1.getLong("BuyerOfferPriceDetailsID"));
				opd.setProductID(rs1.getLong("ProductID"));
				opd.setPrice(rs1.getDouble("Price"));
				opd.setBuyerOfferPriceID(rs1.getLong("BuyerOfferPriceID"));
				Product product = new Product();
				product.setCode(rs1.getString("Code"));
				product.setShortName(rs1.getString("ShortName"));
				product.setBarcode(rs1.getString("BarCode"));
				opd.setProduct(product);
				
				
				
			}

			rs1.close();
			ps.close();

		} catch (SQLException e) {
			return null;
		}
		return opd;
	}
	
	/**
	 * Lists every detail of an offer with a lightweight Product built from the joined columns, so
	 * no extra query runs per row. A product with two barcodes appears as two entries. A detail
	 * whose product row is missing gets a Product with null code and name.
	 */
	public static ObservableList<BuyerOfferPriceDetailes> getListByOfferPriceID(long offerPriceID, Connection connection) {

		ObservableList<BuyerOfferPriceDetailes> list = FXCollections.observableArrayList();
		
		
		String upit = "SELECT opd.*, p.Code, p.ShortName, bc.BarCode FROM buyerofferpricedetails opd LEFT JOIN product p On p.ProductID = opd.ProductID LEFT JOIN barcode bc ON bc.ProductID = p.ProductID WHERE opd.BuyerOfferPriceID = ?";

		try {
			PreparedStatement ps = connection.prepareStatement(upit);

			ps.setLong(1, offerPriceID);

			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				BuyerOfferPriceDetailes opd = new BuyerOfferPriceDetailes();
				opd.setBuyerOfferPriceDetailsID(rs1.getLong("BuyerOfferPriceDetailsID"));
				opd.setProductID(rs1.getLong("ProductID"));
				opd.setPrice(rs1.getDouble("Price"));
				opd.setBuyerOfferPriceID(rs1.getLong("BuyerOfferPriceID"));
				Product product = new Product();
				product.setCode(rs1.getString("Code"));
				product.setShortName(rs1.getString("ShortName"));
				product.setBarcode(rs1.getString("BarCode"));
				opd.setProduct(product);

				list.add(opd);

			}

			rs1.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}

		return list;
	}
	
	
	
	/**
	 * Returns the generated BuyerOfferPriceDetailsID, or 0 if the insert fails. Unlike
	 * BuyerOfferPrice.insert, it does not store the key in this object.
	 */
	public Long insert(Connection connection) {
		
		long result = 0;
		
		String query = "INSERT INTO `buyerofferpricedetails` (`ProductID`, `Price`, `BuyerOfferPriceID`) VALUES (?, ?, ?)";

	      try {
	  	     PreparedStatement ps = connection.prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
			
	       ps.setLong(1, this.ProductID);
	       ps.setDouble(2, this.Price);
	       ps.setLong(3, this.BuyerOfferPriceID);
	       
	       ps.executeUpdate();

	       ResultSet rs1 = ps.getGeneratedKeys();
			// A single-row insert produces exactly one generated key.
			rs1.next();
			result =  rs1.getLong(1);
			rs1.close();
	       ps.close();
	       
	      } catch (SQLException e) {
	         e.printStackTrace();
	      }

	      return result;
		
	}
	
	public void delete(ScreensController controller){
		
		String query = "DELETE FROM `buyerofferpricedetails` WHERE  `BuyerOfferPriceDetailsID` = ?";
		
		  try {
			   PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query,Statement.RETURN_GENERATED_KEYS);
			   ps.setLong(1,this.getBuyerOfferPriceDetailsID());
		       ps.executeUpdate();
		       ps.close();

		      } catch (SQLException e) {
		         e.printStackTrace();
		      }
			

	}
	
	/**
	 * Changes only Price. The WHERE also requires the stored BuyerOfferPriceID to match, so an
	 * object carrying a different header ID updates nothing.
	 */
	public void update(ScreensController controller) {
		String query = "UPDATE `buyerofferpricedetails` SET `Price` = ? WHERE `BuyerOfferPriceDetailsID` = ? AND `BuyerOfferPriceID` = ?;";
		
		try {
			PreparedStatement statement = controller.getSettings().getConnection().prepareStatement(query);
			statement.setDouble(1, this.Price);
			statement.setLong(2,this.BuyerOfferPriceDetailsID);
			statement.setLong(3,this.BuyerOfferPriceID);
			
			statement.executeUpdate();
			statement.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads one detail by its own ID together with a full Product. With no row, the getters after
	 * rs1.next() throw SQLException, and the catch turns that into a null return.
	 */
	public static BuyerOfferPriceDetailes getByBuyerOfferPriceDetailsID(long priceListDetailsId, ScreensController controller){
		String upit = "SELECT opd.* FROM buyerofferpricedetails opd WHERE opd.BuyerOfferPriceDetailsID = ?";
		
		BuyerOfferPriceDetailes opd = new BuyerOfferPriceDetailes();

		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(upit);
			ps.setLong(1, priceListDetailsId);

			ResultSet rs1 = ps.executeQuery();
			rs1.next();
			
			opd.setBuyerOfferPriceDetailsID(rs1.getLong("BuyerOfferPriceDetailsID"));
			opd.setProductID(rs1.getLong("ProductID"));
			opd.setPrice(rs1.getDouble("Price"));
			opd.setBuyerOfferPriceID(rs1.getLong("BuyerOfferPriceID"));
			opd.setProduct(Product.getByID(opd.getProductID(), controller));

			rs1.close();
			ps.close();
		} catch (SQLException e) {
			return null;
		}
		return opd;
	}
	
	/**
	 * Deletes the line whose BuyerOfferPriceDetailsID equals the product's getPriceListDetailsId
	 * value and whose header is the given offer. Nothing is deleted unless both values match the
	 * same row.
	 */
	public static void delete(Product product, BuyerOfferPrice buyerOfferPrice, ScreensController controller){
		String query = "DELETE FROM buyerofferpricedetails WHERE buyerofferpricedetails.BuyerOfferPriceDetailsID = ? AND buyerofferpricedetails.BuyerOfferPriceID = ?";
		
		try {
			PreparedStatement statement = controller.getSettings().getConnection().prepareStatement(query);
			statement.setLong(1, product.getPriceListDetailsId());
			statement.setLong(2, buyerOfferPrice.getBuyerOfferPriceID());
			statement.executeUpdate();
			statement.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
}
