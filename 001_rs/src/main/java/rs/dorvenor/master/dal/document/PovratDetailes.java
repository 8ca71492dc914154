/*
 * Holds one line item of a document, combining stored documentdetails values with product code and
 * name and figures derived for display. getlist reads a document's rows in id order, looks up each
 * product, and fills the derived sums, VAT multiplier, sell price and margin. The setters let
 * callers edit a loaded or new item, and the write methods copy fields into a DocumentDetails and
 * persist through it. DocumentDetailsID is what delete and the update methods act on, so a new
 * item needs insert first, which stores the generated ID back.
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
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.Product;

public class PovratDetailes {

    private long DocumentDetailsID;
    private long DocumentID;
    private long ProductID;
    private double PriceWithDiscount, Price;
    private String ProductCode;
    private String ProductName;
    /**
     * Product loaded in getlist or set by a caller; getlist reads VAT values and sell price
     * history from it.
     */
    private Product productObject;
    private double Quantity;
    private double PriceWithoutVatAndDiscount;
    private double Sum;
    private double Discount;
    private double SumWithDiscount;
    private double Vat;
    private double SumWithVat;
    private double SellPrice;
    private double Margin;
    private LocalDateTime dateEdit;
    private LocalDateTime dateCreate;
    /**
     * Starts equal to SellPrice in getlist, so a caller can change it without losing the
     * historical price; both write methods store it as the new price.
     */
    private double NewSellPrice;
    private double	PurchasePrice;
    
	public void setDateCreate(LocalDateTime dateCreate) {
		this.dateCreate = dateCreate;
	}
	public LocalDateTime getDateCreate() {
		return dateCreate;
	}
	public void setDateEdit(LocalDateTime dateEdit) {
		this.dateEdit = dateEdit;
	}
	public LocalDateTime getDateEdit() {
		return dateEdit;
	}
	public void setProduct(Product product) {
		this.productObject = product;
	}
	public Product getProduct() {
		return productObject;
	}
	public void setSellPrice(double sellPrice) {
		this.SellPrice = sellPrice;
	}
	public double getSellPrice() {
		return SellPrice;
	}
	public void setPriceWithoutVatAndDiscount(double priceWithoutVatAndDiscount) {
		PriceWithoutVatAndDiscount = priceWithoutVatAndDiscount;
	}
	public double getPriceWithoutVatAndDiscount() {
		return PriceWithoutVatAndDiscount;
	}
	public double getSumWithVat() {
		return SumWithVat;
	}
	public void setSumWithVat(double sumWithVat) {
		this.SumWithVat = sumWithVat;
	}
	public void setVat(double vat) {
		Vat = vat;
	}
	public double getVat() {
		return Vat;
	}
	public void setSumWithDiscount(double sumWithDiscount) {
		SumWithDiscount = sumWithDiscount;
	}
	public double getSumWithDiscount() {
		return SumWithDiscount;
	}
    public void setSum(double sum) {
		Sum = sum;
	}
	public double getSum() {
		return Sum;
	}
    public void setPurchasePrice(double nabavnaCenaProizvoda) {
        this.PurchasePrice = nabavnaCenaProizvoda;
    }
    public double getPurchasePrice() {
        return PurchasePrice;
    }
	public double getNewSellPrice() {
		return NewSellPrice;
	}
	public void setNewSellPrice(double sellPrice) {
		NewSellPrice = sellPrice;
	}
	public double getMargin() {
		return Margin;
	}
	public void setMargin(double margin) {
		Margin = margin;
	}
	public long getDocumentDetailsID() {
		return DocumentDetailsID;
	}
	public void setDocumentDetailsID(long documentDetailsID) {
		DocumentDetailsID = documentDetailsID;
	}
	public long getDocumentID() {
		return DocumentID;
	}
	public void setDocumentID(long DocID) {
		this.DocumentID = DocID;
	}
	public long getProductID() {
		return ProductID;
	}
	public void setProductID(long productID) {
		this.ProductID = productID;
	}

	public String getProductCode() {
		return ProductCode;
	}
	public void setProductCode(String productCode) {
		this.ProductCode = productCode;
	}
	public String getProductName() {
		return ProductName;
	}
	public void setProductName(String productName) {
		this.ProductName = productName;
	}
	public double getQuantity() {
		return Quantity;
	}
	public void setQuantity(double quantity) {
		Quantity = quantity;
	}
	public void setPrice(double price) {
		this.Price = price; 
	}
	
	public double getPrice() {
		return Price;
	}

	public double getDiscount() {
		return Discount;
	}
	public void setDiscount(double discount) {
		Discount = discount;
	}
	public double getPriceWithDiscount() {
		return PriceWithDiscount;
	}
	public void setPriceWithDiscount(double price) {
		this.PriceWithDiscount = price; 
	}


	/**
	 * departmentID is used only to pick the sell price. On SQLException the trace is printed and
	 * the rows built so far are returned, so the list may be partial or empty rather than failing.
	 */
	public static ObservableList<PovratDetailes> getlist(Povrat povrat, long departmentID, ScreensController controller){
		ObservableList<PovratDetailes> list = FXCollections.observableArrayList();

		// The left join keeps detail rows whose product no longer matches, leaving Code and Name
		// null for them.
		String query = "select "
						+ "	d.DocumentDetailsID,"
						+ "	d.DocumentID,"
						+ "	d.ProductID,"
						+ "	p.Code,"
						+ "	p.Name,"
						+ "	d.Quantity,"
						+ "    d.Price,"
						+ "    d.Discount,"
						+ "    d.PriceWithDiscount,"
						+ " d.sysDTEdit,"
						+ " d.sysDTCreated "
						+ " from documentdetails d "
						+ " left join product p on p.ProductID = d.ProductID"
						+ " where DocumentID = ?"
						+ " order by d.documentdetailsid asc";
		
						
		
				try { 
					PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
					ps.setLong(1, povrat.getDocumentID());
					ResultSet resultSet = ps.executeQuery();
			
					while (resultSet.next()) {
						PovratDetailes pd = new PovratDetailes();
						pd.DocumentDetailsID = resultSet.getLong("DocumentDetailsID");
						pd.DocumentID = resultSet.getLong("DocumentID");
						pd.ProductID = resultSet.getLong("ProductID");
						pd.ProductCode = resultSet.getString("Code");
						pd.ProductName = resultSet.getString("Name");
						pd.Quantity = resultSet.getDouble("Quantity");
						pd.Price = resultSet.getDouble("Price");
						pd.Discount = resultSet.getDouble("Discount");
						pd.PriceWithDiscount = resultSet.getDouble("PriceWithDiscount");
						// rows never edited fall back to their creation time
						try {
	                        // getTimestamp gives null for a SQL NULL, so toLocalDateTime throws
	                        // NullPointerException, which selects the creation-time branch.
	                        pd.dateEdit = resultSet.getTimestamp("sysDTEdit").toLocalDateTime();
	                    } catch (NullPointerException e) {
	                        pd.dateEdit = resultSet.getTimestamp("sysDTCreated").toLocalDateTime();
	                    }
						// One product lookup runs per row, and the figures below all depend on it.
						pd.productObject = Product.getByID(pd.ProductID, controller);
						// Price minus the product's getVatValue3 share of it; with Price 120 and
						// getVatValue3 0.2 this is 120 - 24 = 96.
						pd.PriceWithoutVatAndDiscount = pd.Price - (pd.Price * pd.productObject.getVatValue3());
						pd.Sum = pd.PriceWithoutVatAndDiscount * pd.Quantity;
						// Discount is a percentage of Sum: with 96 per unit, quantity 2 and
						// Discount 10, Sum is 192 and this gives 192 - 19.2 = 172.8.
						pd.SumWithDiscount = (pd.Sum - (pd.Sum*pd.Discount/100));
						// getVatValue is used as a multiplier on the discounted sum, and the same
						// value is kept in Vat.
						pd.SumWithVat = pd.SumWithDiscount * pd.productObject.getVatValue();
						pd.Vat = pd.productObject.getVatValue();
						// Sell price in effect before the row's last edit time, so older rows show
						// the price of their time.
						pd.setSellPrice(pd.productObject.getCurrentPriceBeforeDate(pd.dateEdit, departmentID, controller.getSettings().getConnection()));
						pd.setNewSellPrice(pd.SellPrice);
	                    // Margin in percent over the discounted price: NewSellPrice 150 and
	                    // PriceWithDiscount 120 give 30 / 120 * 100 = 25. A PriceWithDiscount of
	                    // zero gives an infinite or NaN double.
	                    pd.setMargin( (pd.getNewSellPrice() - pd.getPriceWithDiscount()) / pd.getPriceWithDiscount() * 100);

						list.add(pd);
					}
					// Reached only when no exception occurs; closing the statement also closes its
					// result set under JDBC.
					ps.close();
					resultSet.close();
					
				} catch (SQLException e) {
					e.printStackTrace();
				}

				return list;
	}
	
	/**
	 * A blank DocumentDetails carrying only the ID is enough for the delete call.
	 */
	public void delete(Connection connection) {
		DocumentDetails dd = new DocumentDetails();
		dd.setDocumentDetailsID(this.DocumentDetailsID);
		dd.delete(connection);
	}

	
	/**
	 * Loads the stored row and overwrites only price, quantity and discounted price, so its
	 * discount, purchase price and new price stay as stored.
	 */
	public void update(ScreensController controller){
		DocumentDetails dd = DocumentDetails.getByID(this.DocumentDetailsID, controller.getSettings().getConnection()); 
		dd.setPrice(Price);
		dd.setQuantity(Quantity);
		dd.setPriceWithDiscount(PriceWithDiscount);
		dd.update(controller);
	}
	
	
	/**
	 * Also writes product, discount, new price and PriceWithoutVatAndDiscount as the purchase
	 * price, rounded here to four decimals.
	 */
	public void updateWithDiscount(ScreensController controller){
		DocumentDetails dd = DocumentDetails.getByID(this.DocumentDetailsID, controller.getSettings().getConnection()); 
		dd.setProductID(ProductID);
		dd.setPrice(Price);
		dd.setQuantity(Quantity);
		dd.setPriceWithDiscount(PriceWithDiscount);
		dd.setDiscount(Discount);
		dd.setPurchacePrice(Settings.round(PriceWithoutVatAndDiscount, 4));
		dd.setNewPrice(NewSellPrice);
		dd.update(controller);
	}

	
	/**
	 * Unit and VAT IDs come from the product's current record, not from this object. Discount is
	 * not set here, unlike insertWithDiscount. The purchase price is stored unrounded.
	 */
	public long insert(ScreensController controller){
		Product p = Product.getByID(this.ProductID, controller);
		DocumentDetails dd = new DocumentDetails();
		dd.setDocumentID(this.DocumentID);
		dd.setProductID(this.ProductID);
		dd.setUnitID(p.getUnitID());
		dd.setVatID(p.getVatID());
		dd.setPrice(this.Price);
		dd.setQuantity(this.Quantity);
		dd.setPriceWithDiscount(this.PriceWithDiscount);	
		dd.setSysUserAddID(controller.getUser().getUserID());
		dd.setPurchacePrice(this.PriceWithoutVatAndDiscount);
		dd.setNewPrice(NewSellPrice);
		long result = dd.insert(controller.getSettings().getConnection());
		// Stores the generated key so later update or delete calls target the new row.
		this.DocumentDetailsID = result;
		return result;
	}

	/**
	 * Same as insert but also writes Discount.
	 */
	public long insertWithDiscount(ScreensController controller){
		Product p = Product.getByID(this.ProductID, controller);
		DocumentDetails dd = new DocumentDetails();
		dd.setDocumentID(this.DocumentID);
		dd.setProductID(this.ProductID);
		dd.setUnitID(p.getUnitID());
		dd.setVatID(p.getVatID());
		dd.setDiscount(this.Discount);
		dd.setPrice(this.Price);
		dd.setQuantity(this.Quantity);
		dd.setPriceWithDiscount(this.PriceWithDiscount);	
		dd.setPurchacePrice(this.PriceWithoutVatAndDiscount);
		dd.setNewPrice(NewSellPrice);
		dd.setSysUserAddID(controller.getUser().getUserID());
		long result = dd.insert(controller.getSettings().getConnection());
		this.DocumentDetailsID = result;
		return result;
	}
	
}
