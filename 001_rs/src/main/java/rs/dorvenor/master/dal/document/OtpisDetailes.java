/*
 * Holds one document line with purchase prices, a current price and totals derived from them, and
 * moves it to and from the documentdetails table. getlist reads every line of a given document in
 * ascending id order, looks up each line's Product, rounds the stored prices to two decimals and
 * computes the quantity totals in memory; insert and update do not write those totals. insert,
 * update and delete all go through DocumentDetails, and insert keeps the generated row id in this
 * object so that a later update or delete on the same object reaches that row.
 */
package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;

public class OtpisDetailes
{	
	/**
	 * Primary key of the documentdetails row; it stays zero until insert assigns it or getlist
	 * loads it, and update and delete act on the row with this id.
	 */
	private  long documentDetailsID;
	private  long documentID;
		
	/**
	 * Stored in the PurchacePrice column, while purchasePriceWithVat is stored in both Price and
	 * PriceWithDiscount.
	 */
	private  double purchasePriceWithoutVat; 
	private  double purchasePriceWithVat; 
	private  Product product;
	private  double quantity;
	/**
	 * These four totals are set only by getlist, from price times quantity rounded to two
	 * decimals; the setters for prices and quantity do not recompute them.
	 */
	private double purchasePriceWithoutVatSum;
	private double purchasePriceWithVatSum;
	private double currentPriceSumWithoutPDV;
	private double currentPriceSumWithPDV;
	private double currentPrice;
	private double vat;
	private LocalDateTime dateEdit;
	private LocalDateTime dateCreate;
	
	public  long getDocumentDetailsID(){return documentDetailsID;}
	public void setDocumentDetailsID(long documentDetailsID){this.documentDetailsID=documentDetailsID;}
	
	public  long getDocumentID(){return documentID;}
	public  void setDocumentID(long documentID){this.documentID=documentID;}
		
	
	public double getPurchasePriceWithoutVat() {
		return purchasePriceWithoutVat;
	}
	public void setPurchasePriceWithoutVat(double purchasePriceWithoutVat) {
		this.purchasePriceWithoutVat = purchasePriceWithoutVat;
	}
	public double getPurchasePriceWithVat() {
		return purchasePriceWithVat;
	}
	public void setPurchasePriceWithVat(double purchasePriceWithVat) {
		this.purchasePriceWithVat = purchasePriceWithVat;
	}
	
	public  Product getProduct(){return product;}
	public void setProduct(Product product){this.product= product;}
	public  double getQuantity(){return quantity;}
	public void setQuantity(double quantity){this.quantity = quantity;}
	
	public double getPurchasePriceWithoutVatSum() {
		return purchasePriceWithoutVatSum;
	}
	public void setPurchasePriceWithoutVatSum(double purchasePriceWithoutVatSum) {
		this.purchasePriceWithoutVatSum = purchasePriceWithoutVatSum;
	}
	public double getPurchasePriceWithVatSum() {
		return purchasePriceWithVatSum;
	}
	public void setPurchasePriceWithVatSum(double purchasePriceWithVatSum) {
		this.purchasePriceWithVatSum = purchasePriceWithVatSum;
	}
	public double getCurrentPriceSumWithoutPDV() {
		return currentPriceSumWithoutPDV;
	}
	public void setCurrentPriceSumWithoutPDV(double currentPriceSumWithoutPDV) {
		this.currentPriceSumWithoutPDV = currentPriceSumWithoutPDV;
	}
	public double getCurrentPriceSumWithPDV() {
		return currentPriceSumWithPDV;
	}
	public void setCurrentPriceSumWithPDV(double currentPriceSumWithPDV) {
		this.currentPriceSumWithPDV = currentPriceSumWithPDV;
	}
	public double getVat() {
		return vat;
	}
	public void setVat(double vat) {
		this.vat = vat;
	}
	public LocalDateTime getDateEdit() {
		return dateEdit;
	}
	public void setDateEdit(LocalDateTime dateEdit) {
		this.dateEdit = dateEdit;
	}
	public LocalDateTime getDateCreate() {
		return dateCreate;
	}
	public void setDateCreate(LocalDateTime dateCreate) {
		this.dateCreate = dateCreate;
	}
	public  double getCurrentPrice(){return currentPrice;}
	public void setCurrentPrice(double currentPrice){this.currentPrice = currentPrice;}
	


/**************************************************************************
 * 
 * 						get
 * 
 **************************************************************************/
public static ObservableList<OtpisDetailes> getlist(Otpis otpis, ScreensController controller) 
{
	// On a SQLException the trace is printed and the rows read before the failure are returned, so
	// an empty list can mean either a document with no lines or a failed query.
	ObservableList<OtpisDetailes> list = FXCollections.observableArrayList();
		String query = "select "
				+ "	d.DocumentDetailsID,"
				+ "	d.DocumentID,"
				+ "	d.ProductID,"
				+ "	p.Code,"
				+ "	p.Name,"
				+ "	d.Quantity,    d.Price,   d.PurchacePrice , d.Discount,    d.PriceWithDiscount, d.sysDTEdit, d.sysDTCreated, d.NewPrice "
				+ " from documentdetails d "
				+ " left join product p on p.ProductID = d.ProductID"
				+ " where DocumentID = ? order by d.documentdetailsid asc";			
		
		try 
		{
		      PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
		      ps.setLong(1, otpis.getDocumentID());
		      ResultSet resultSet = ps.executeQuery();
		      		        
		      while (resultSet.next()) 
		      {    	
		    	  OtpisDetailes otpisDetailes = new OtpisDetailes();
		    	  otpisDetailes.setDocumentDetailsID(resultSet.getLong("DocumentDetailsID"));
		    	  otpisDetailes.setDocumentID(resultSet.getLong("DocumentID"));
		    	  // The product is fetched by a separate lookup for each row, and the total
		    	  // without VAT below reads getVatValue3 from it.
		    	  Product product = Product.getByID(resultSet.getLong("ProductID"), controller);
		    	  otpisDetailes.setProduct(product);
		    	  // All three prices are rounded before any total is computed from them, so each
		    	  // total is the product of already rounded values, rounded again.
		    	  otpisDetailes.setPurchasePriceWithoutVat(round2Decimals(resultSet.getDouble("PurchacePrice")));
		    	  otpisDetailes.setPurchasePriceWithVat(round2Decimals(resultSet.getDouble("Price")));
		    	  otpisDetailes.setCurrentPrice(round2Decimals(resultSet.getDouble("NewPrice")));
		    	  otpisDetailes.setQuantity(resultSet.getDouble("Quantity"));
		    	  otpisDetailes.setPurchasePriceWithoutVatSum(round2Decimals(otpisDetailes.getPurchasePriceWithoutVat() * otpisDetailes.getQuantity()));
		    	  otpisDetailes.setPurchasePriceWithVatSum(round2Decimals(otpisDetailes.getPurchasePriceWithVat() * otpisDetailes.getQuantity()));
		    	  // The current price is reduced by the fraction given by the product's
		    	  // getVatValue3 and then multiplied by quantity; e.g. current price 120,
		    	  // getVatValue3 0.2 and quantity 2 give (120 - 24) * 2 = 192.
		    	  otpisDetailes.setCurrentPriceSumWithoutPDV(round2Decimals((otpisDetailes.getCurrentPrice() - otpisDetailes.getCurrentPrice() * otpisDetailes.getProduct().getVatValue3()) * otpisDetailes.getQuantity()));
		    	  otpisDetailes.setCurrentPriceSumWithPDV(round2Decimals(otpisDetailes.getCurrentPrice() * otpisDetailes.getQuantity()));
			      // getTimestamp returns null for a SQL NULL, so toLocalDateTime throws
			      // NullPointerException and the catch falls back to the creation time; if
			      // sysDTCreated is also NULL, that second exception is not caught and leaves
			      // getlist.
			      try {
			    		 otpisDetailes.setDateEdit(resultSet.getTimestamp("sysDTEdit").toLocalDateTime());
			    	 } catch ( NullPointerException e ) {
			    		 otpisDetailes.setDateEdit(resultSet.getTimestamp("sysDTCreated").toLocalDateTime());
			    		 
			    	 }
		    	  list.add(otpisDetailes);
		      }
		      ps.close();
		      resultSet.close();

		  } catch (SQLException e) 
		  {
			 e.printStackTrace();
		  }
	  
	return list;	
}
/**************************************************************************
 * 
 * 						insert
 * 
 **************************************************************************/
public long insert(ScreensController controller)
{
	// The product is looked up again by id so that the unit and VAT ids written to the row come
	// from the lookup result; the product field must be set before calling.
	Product p = Product.getByID(product.getProductID(), controller);
	DocumentDetails dd = new DocumentDetails();
	
	dd.setDocumentID(documentID);
    dd.setProductID(p.getProductID());
	dd.setUnitID(p.getUnitID());
	dd.setVatID(p.getVatID());
	// Price and PriceWithDiscount both receive the price with VAT, so the stored line carries no
	// reduction between the two.
	dd.setPrice(purchasePriceWithVat);
	dd.setQuantity(quantity);
	dd.setPriceWithDiscount(purchasePriceWithVat);
	dd.setNewPrice(currentPrice);
	dd.setPurchacePrice(purchasePriceWithoutVat);
	dd.setSysUserAddID(controller.getUser().getUserID());
	long result = dd.insert(controller.getSettings().getConnection());
	// Keeping the generated id lets update and delete on this same object address the new row.
	this.documentDetailsID = result;
	return result;
}

/**************************************************************************
 * 
 * 						update
 * 
 **************************************************************************/
public void update(ScreensController controller)
{
	// The stored row is loaded first, and only the product, the prices and the quantity are
	// replaced on it before it is saved.
	DocumentDetails dd = DocumentDetails.getByID(documentDetailsID,controller.getSettings().getConnection());
	dd.setProductID(product.getProductID());
	dd.setPrice(purchasePriceWithVat);
	dd.setQuantity(quantity);
	dd.setPriceWithDiscount(purchasePriceWithVat);
	dd.setPurchacePrice(purchasePriceWithoutVat);
	dd.setNewPrice(currentPrice);
	dd.update(controller);
}
/**************************************************************************
 * 
 * 						delete
 * 
 **************************************************************************/
public void delete(Connection connection)
{
	// A fresh DocumentDetails that carries only this line's id is passed to delete together with
	// the caller's connection.
	DocumentDetails dd = new DocumentDetails();
	dd.setDocumentDetailsID(this.documentDetailsID);
	dd.delete(connection);
}

/**
 * Math.round returns a long, so the cast to double before dividing keeps the cents; e.g. 12.346
 * becomes 1234.6, rounds to 1235 and divides to 12.35.
 */
private static double round2Decimals(double x) {
	return (double) Math.round(x * 100) / 100;
	}
}
