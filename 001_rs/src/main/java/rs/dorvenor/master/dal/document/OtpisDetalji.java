/*
 * Represents a document line with product code and name, a percentage discount and VAT-based
 * totals; it is loaded from documentdetails and saved through DocumentDetails. getlist reads a
 * document's lines in id order, computes the totals without rounding from the stored price and the
 * product's VAT values, and looks up the product's selling price in effect at the line's edit time
 * for a given department. Insert and update each come in two variants: the plain ones do not write
 * the Discount column and the WithDiscount ones do, and updateWithDiscount also rewrites
 * ProductID. Both inserts keep the generated id in DocumentDetailsID.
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

public class OtpisDetalji 
{	
	/**
	 * Zero until insert assigns it or getlist loads it; update, updateWithDiscount and delete all
	 * act on the row with this id.
	 */
	private  long DocumentDetailsID;
	private  long DocumentID;
	/**
	 * Both inserts and updateWithDiscount choose the product by this id rather than by the product
	 * field; getlist fills both from the same row.
	 */
	private  long ProductID;
	/**
	 * Taken as given by the caller or the row; no method here derives it from Price and Discount.
	 */
	private  double PriceWithDiscount; 
	private  double Price;
	private  String ProductCode;
	private  String ProductName;
	private  Product product;
	private  double Quantity;	
	private double PriceWithoutVatAndDiscount;
	private double Sum;
	/**
	 * Treated as a percentage: getlist divides it by 100 before applying it to Sum.
	 */
	private double Discount;
	private double SumWithDiscount;
	private double Vat;
	private double SumWithVat;
	/**
	 * The selling price in effect at the line's edit time for the department passed to getlist;
	 * NewSellPrice starts out equal to it and can then be changed separately.
	 */
	private double SellPrice;
	private LocalDateTime dateEdit;
	private LocalDateTime dateCreate;
	private double NewSellPrice;
	private double PurchasePrice;

	public void setDateCreate(LocalDateTime dateCreate) {this.dateCreate = dateCreate;}
	public LocalDateTime getDateCreate() {return dateCreate;}
	
	public void setDateEdit(LocalDateTime dateEdit){this.dateEdit = dateEdit;}
	public LocalDateTime getDateEdit(){return this.dateEdit;}

	public void setProduct(Product product){this.product = product;}
	public Product getProduct(){return this.product;}
	
	public void setSellPrice(double sellPrice){this.SellPrice = sellPrice;}
	public double getSellPrice(){return this.SellPrice;}
	
	public void setPriceWithoutVatAndDiscount(double priceWithoutVatAndDiscount){this.PriceWithoutVatAndDiscount = priceWithoutVatAndDiscount;}
	public double getPriceWithoutVatAndDiscount(){return this.PriceWithoutVatAndDiscount;}
	
	public double getSumWithVat() {return SumWithVat;}
	public void setSumWithVat(double SumWithVat) {this.SumWithVat = SumWithVat;}
	public void setVat(double vat){this.Vat = vat;}
	public double getVat(){return this.Vat;}
	
	public void setSumWithDiscount(double sumWithDiscount){this.SumWithDiscount = sumWithDiscount;}
	public double getSumWithDiscount(){return this.SumWithDiscount;}
	
	public void setSum(double sum){this.Sum = sum;}
	public double getSum(){return this.Sum;}
	
	public void setPurchasePrice(double nabavnaCenaProizvoda) {this.PurchasePrice = nabavnaCenaProizvoda;}
	public double getPurchasePrice() {return this.PurchasePrice;}

	public double getNewSellPrice(){return this.NewSellPrice;}
	public void setNewSellPrice(double sellPrice){this.NewSellPrice = sellPrice;}
	
	public  long getDocumentDetailsID(){return DocumentDetailsID;}
	public void setDocumentDetailsID(long documentDetailsID){this.DocumentDetailsID=documentDetailsID;}
	
	public  long getDocumentID(){return DocumentID;}
	public  void setDocumentID(long documentId){this.DocumentID=documentId;}
	
	public  long getProductID(){return ProductID;}
	public void setProductID(long productId){this.ProductID=productId;}
	
	public String getProductCode(){return ProductCode;}
	public void setProductCode(String productCode){this.ProductCode= productCode;}
	public String getProductName(){return ProductName;}
	public void setProductName(String productName){this.ProductName = productName;}
	
	
	public  double getQuantity(){return Quantity;}
	public void setQuantity(double quantity){this.Quantity = quantity;}
		
		public void setPrice(double price){this.Price = price;}
		public double getPrice(){return this.Price;}
		
		public  double getDiscount(){return Discount;}
		public void setDiscount(double discount) {this.Discount = discount;}
		
		public  double getPriceWithDiscount(){return PriceWithDiscount;}
		public void setPriceWithDiscount(double priceWithDiscount){this.PriceWithDiscount = priceWithDiscount;}

/**************************************************************************
 * 
 * 						get
 * 
 **************************************************************************/
public static ObservableList<OtpisDetalji> getlist(Otpis otpis, long departmentID, ScreensController controller) 
{
	// On a SQLException the trace is printed and the rows read before the failure are returned.
	ObservableList<OtpisDetalji> list = FXCollections.observableArrayList();
		String query = "select "
				+ "	d.DocumentDetailsID,"
				+ "	d.DocumentID,"
				+ "	d.ProductID,"
				+ "	p.Code,"
				+ "	p.Name,"
				+ "	d.Quantity,    d.Price,    d.Discount,    d.PriceWithDiscount, d.sysDTEdit, d.sysDTCreated "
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
		    	  OtpisDetalji pd = new OtpisDetalji();
			      pd.DocumentDetailsID =  resultSet.getLong("DocumentDetailsID");
			      pd.DocumentID =  resultSet.getLong("DocumentID");
			      pd.ProductID = resultSet.getLong("ProductID");
			      // Code and Name come from a left join, so they are null when no product row
			      // matches ProductID.
			      pd.ProductCode = resultSet.getString("Code");
			      pd.ProductName = resultSet.getString("Name");
			      pd.Quantity = resultSet.getDouble("Quantity");
			      pd.Price = resultSet.getDouble("Price");
			      pd.Discount = resultSet.getDouble("Discount");
			      pd.PriceWithDiscount = resultSet.getDouble("PriceWithDiscount");
			      // getTimestamp returns null for a SQL NULL, so the chained call throws and the
			      // catch uses the creation time; a NULL sysDTCreated as well lets the second
			      // exception leave getlist.
			      try {
			    		 pd.dateEdit = resultSet.getTimestamp("sysDTEdit").toLocalDateTime();
			    	 } catch ( NullPointerException e ) {
			    		 pd.dateEdit = resultSet.getTimestamp("sysDTCreated").toLocalDateTime();
			    	 }
			      // dateEdit has to be resolved before this point because the selling-price lookup
			      // below depends on it; the product is fetched with a separate lookup for each
			      // row.
			      pd.product = Product.getByID(pd.ProductID, controller);
			      // Nothing here is rounded; e.g. Price 120, getVatValue3 0.2, Quantity 3 and
			      // Discount 10 give a net price of 96, Sum 288 and SumWithDiscount 288 - 28.8 =
			      // 259.2.
			      pd.PriceWithoutVatAndDiscount = pd.Price - (pd.Price * pd.product.getVatValue3());
			      pd.Sum = pd.PriceWithoutVatAndDiscount * pd.Quantity;
			      pd.SumWithDiscount = pd.Sum - (pd.Sum * pd.Discount / 100);
			      // The net price above subtracts a fraction taken from getVatValue3, while this
			      // total multiplies by getVatValue; Vat keeps that same getVatValue figure.
			      pd.SumWithVat = pd.SumWithDiscount * pd.product.getVatValue();
			      pd.Vat = pd.product.getVatValue();
			      // The lookup uses the resolved edit time, the department passed in and the
			      // connection from the settings.
			      pd.setSellPrice(pd.product.getCurrentPriceBeforeDate(pd.dateEdit, departmentID, controller.getSettings().getConnection()));
			      pd.setNewSellPrice(pd.SellPrice);
		    	  list.add(pd);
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
 * 						delete SINGL
 * 
 **************************************************************************/
public void delete(Connection connection)
{
	DocumentDetails dd = new DocumentDetails();
	dd.setDocumentDetailsID(this.DocumentDetailsID);
	dd.delete(connection);
}

/**************************************************************************
 * 
 * 						update
 * 
 **************************************************************************/
public void update(ScreensController controller)
{
	// Only price, quantity and discounted price are written onto the loaded row, so the stored
	// product and discount stay as they were; updateWithDiscount writes those two as well.
	DocumentDetails dd = DocumentDetails.getByID(DocumentDetailsID,controller.getSettings().getConnection());
	dd.setPrice(this.Price);
	dd.setQuantity(this.Quantity);	
	dd.setPriceWithDiscount(this.PriceWithDiscount);
	dd.update(controller);
}

public void updateWithDiscount(ScreensController controller){
	
	DocumentDetails dd = DocumentDetails.getByID(DocumentDetailsID,controller.getSettings().getConnection());
	dd.setProductID(ProductID);
	dd.setPrice(this.Price);
	dd.setQuantity(this.Quantity);	
	dd.setPriceWithDiscount(this.PriceWithDiscount);
	dd.setDiscount(Discount);
	dd.update(controller);
	
}
/**************************************************************************
 * 
 * 						insert
 * 
 **************************************************************************/
public long insert(ScreensController controller)
{
	// Unit and VAT ids come from the product found by ProductID; Discount is not set on the new
	// row, which insertWithDiscount does set, and the generated id is kept so that later update or
	// delete calls reach this row.
	Product p = Product.getByID(ProductID, controller);
	DocumentDetails dd = new DocumentDetails();
	
	dd.setDocumentID(this.DocumentID);
    dd.setProductID(this.ProductID);
	dd.setUnitID(p.getUnitID());
	dd.setVatID(p.getVatID());
	dd.setPrice(this.Price);
	dd.setQuantity(this.Quantity);
	dd.setPriceWithDiscount(this.PriceWithDiscount);
	dd.setSysUserAddID(controller.getUser().getUserID());
	long result = dd.insert(controller.getSettings().getConnection());
	this.DocumentDetailsID = result;
	return result;
}

public long insertWithDiscount(ScreensController controller){
	
	Product p = Product.getByID(ProductID, controller);
	DocumentDetails dd = new DocumentDetails();
	dd.setDocumentID(this.DocumentID);
    dd.setProductID(this.ProductID);
	dd.setUnitID(p.getUnitID());
	dd.setVatID(p.getVatID());
	dd.setDiscount(this.Discount);
	dd.setPrice(this.Price);
	dd.setQuantity(this.Quantity);
	dd.setPriceWithDiscount(this.PriceWithDiscount);
	dd.setSysUserAddID(controller.getUser().getUserID());
	long result = dd.insert(controller.getSettings().getConnection());
	this.DocumentDetailsID = result;
	return result;
	
}
	
}
