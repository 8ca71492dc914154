/*
 * Represents one line item of a PrijemnicaCentralniMagacin document: its product, quantity,
 * prices, derived sums, VAT, sell prices and margin. The static getlist reads all lines of one
 * document from the database, joining the product and document tables, and computes the derived
 * fields row by row. The instance methods insert, insertWithDiscount, update, updateWithDiscount
 * and delete copy chosen fields into a DocumentDetails object and let it write the row. The
 * setters must be called first, because those writes read only the fields.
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
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.product.Product;

public class PrijemnicaCentralniMagacinDetailes {
	
	
	/**
	 * Primary key of the stored row; insert and insertWithDiscount fill it with the generated key,
	 * and update, updateWithDiscount and delete use it to find the row.
	 */
	private long DocumentDetailsID;
	private long DocumentID;
	private long ProductID;
	private double PriceWithDiscount;
	private double Price;
	private String ProductCode;
	private String ProductName;
	/**
	 * Filled by getlist through Product.getByID; the VAT value and both sell price lookups in
	 * getlist read it.
	 */
	private Product product;
	private double Quantity;
	private double PriceWithoutVatAndDiscount;
	private double Sum;
	private double Discount;
	private double SumWithDiscount;
	private double Vat;
	private double SumWithVat;
	private double SellPrice;
	private double Margin;
	/**
	 * getlist sets this from the document's DeliveryDate, or from sysDTCreated when that date is
	 * null; it is the reference date for the sell price lookups.
	 */
	private LocalDateTime dateEdit;
	private LocalDateTime dateCreate;
	private double NewSellPrice;
	private double PurchasePrice;
	private double sumPurchasePrice;
	/**
	 * Derived in getlist by reversing the percent discount on PurchasePrice; it is never read from
	 * a column.
	 */
	private double PurchasePriceWithoutRabat;
	private String jedinicaMere;
	
	
	
	public void setDateCreate(LocalDateTime dateCreate){
		this.dateCreate=dateCreate;	
	}
	public LocalDateTime getDateCreate(){
		return dateCreate;	
	}
	
	public void setDateEdit(LocalDateTime dateEdit){
		this.dateEdit=dateEdit;	
	}
	public LocalDateTime getDateEdit(){
		return dateEdit;
	}
	
	public void setProduct(rs.dorvenor.master.dal.product.Product product) {
		this.product = product;
	}

	public rs.dorvenor.master.dal.product.Product getProduct() {
		return product;
	}

	
	
	
	public void setSellPrice(double sellPrice) {
		SellPrice = sellPrice;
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
		SumWithVat = sumWithVat;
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
		this.PurchasePrice=nabavnaCenaProizvoda;
		
	}
	public double getPurchasePrice() {
		return PurchasePrice;
	}

	public double getPurchasePriceWithoutRabat() {
		return PurchasePriceWithoutRabat;
	}
	public void setPurchasePriceWithoutRabat(double purchasePriceWithoutRabat) {
		PurchasePriceWithoutRabat = purchasePriceWithoutRabat;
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
	public void setDocumentID(long documentID) {
		DocumentID = documentID;
	}
	public long getProductID() {
		return ProductID;
	}
	public void setProductID(long productID) {
		ProductID = productID;
	}
	public String getProductCode() {
		return ProductCode;
	}
	public void setProductCode(String productCode) {
		ProductCode = productCode;
	}
	public String getProductName() {
		return ProductName;
	}
	public void setProductName(String productName) {
		ProductName = productName;
	}
	public double getQuantity() {
		return Quantity;
	}
	public void setQuantity(double quantity) {
		Quantity = quantity;
	}
	public void setPrice(double price) {
		Price = price;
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
	public void setPriceWithDiscount(double priceWithDiscount) {
		PriceWithDiscount = priceWithDiscount;
	}
	
	public double getSumPurchasePrice() {
		return sumPurchasePrice;
	}
	public void setSumPurchasePrice(double sumPurchasePrice) {
		this.sumPurchasePrice = sumPurchasePrice;
	}
	
	public String getJedinicaMere() {
		return jedinicaMere;
	}
	public void setJedinicaMere(String jedinicaMere) {
		this.jedinicaMere = jedinicaMere;
	}
	/**
	 * Returns an empty list when the document has no lines. On an SQLException it returns the rows
	 * read before the failure. objectID is passed unchanged to both sell price lookups.
	 */
	public static ObservableList<PrijemnicaCentralniMagacinDetailes> getlist(PrijemnicaCentralniMagacin prijemnica, int objectID, ScreensController controller){
		
		ObservableList<PrijemnicaCentralniMagacinDetailes> list = FXCollections.observableArrayList();
		// The LEFT JOINs keep detail rows whose product or document row is missing. Rows are
		// ordered by detail id, and Code and Name come from the product table.
		String query = "SELECT d.*, p.*, doc.DeliveryDate FROM documentdetails d LEFT JOIN document doc ON doc.DocumentID = d.DocumentID LEFT JOIN product p ON p.ProductID = d.ProductID WHERE d.DocumentID = ? ORDER BY d.documentdetailsid ASC";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
			ps.setLong(1, prijemnica.getDocumentID());
			ResultSet resultSet = ps.executeQuery();
			while(resultSet.next()){
				PrijemnicaCentralniMagacinDetailes pd = new PrijemnicaCentralniMagacinDetailes();
				pd.DocumentDetailsID = resultSet.getLong("DocumentDetailsID");
				pd.DocumentID = resultSet.getLong("DocumentID");
				pd.ProductID = resultSet.getLong("ProductID");
				pd.ProductCode = resultSet.getString("Code");
				pd.ProductName = resultSet.getString("Name");
				pd.Quantity = resultSet.getDouble("Quantity");
				pd.Price = resultSet.getDouble("Price");
				pd.Discount = resultSet.getDouble("Discount");
				pd.PriceWithDiscount = resultSet.getDouble("PriceWithDiscount");
				pd.PurchasePrice = resultSet.getDouble("PurchacePrice");
				// Adds back the discount removed from the purchase price: PurchasePrice 90 with
				// Discount 10 gives 90 + 90*10/90 = 100. A Discount of 100 makes the divisor zero,
				// so the double result becomes infinite or NaN.
				pd.PurchasePriceWithoutRabat=pd.getPurchasePrice()+(pd.getPurchasePrice()*pd.getDiscount()/(100-pd.getDiscount()));
				try{
				// getTimestamp returns null for a null DeliveryDate, so toLocalDateTime throws.
				// The catch then falls back to sysDTCreated, and a null there too throws out of
				// getlist.
				pd.dateEdit=resultSet.getTimestamp("DeliveryDate").toLocalDateTime();	
				}catch(NullPointerException e){
					e.printStackTrace();
					pd.dateEdit = resultSet.getTimestamp("sysDTCreated").toLocalDateTime();
				}
				// Each row triggers its own product query, and the VAT value is taken from that
				// product, not from the detail row.
				pd.product = Product.getByID(pd.ProductID, controller);
				pd.Vat=pd.product.getVatValue();
				// The unit name is looked up from the detail row's UnitID through a separate
				// query.
				pd.setJedinicaMere(Unit.getUnitById(resultSet.getInt("UnitID"), controller.getSettings().getConnection()).getName());
				// Sum uses the pre-discount price and SumWithDiscount uses the stored purchase
				// price. For example, price 90, discount 10 and quantity 3 give Sum 300 and
				// SumWithDiscount 270.
				pd.Sum=pd.getPurchasePriceWithoutRabat()*pd.Quantity;
				pd.SumWithDiscount=pd.getPurchasePrice()*pd.Quantity;
				pd.SumWithVat=(pd.Sum)*pd.Vat;
				// The current sell price is looked up with the full edit timestamp.
				pd.setSellPrice(pd.product.getCurrentPriceBeforeDatePrijemnicaCentralniMagacin(Settings.DatefromLocalDateTime(pd.dateEdit),
						objectID, controller.getSettings().getConnection()));
				// A stored NewPrice of 0 means none was saved. The same lookup is then used again,
				// with only the date part of dateEdit.
				if(resultSet.getDouble("NewPrice")==0){
					pd.setNewSellPrice(pd.product.getCurrentPriceBeforeDatePrijemnicaCentralniMagacin(Settings.fromLocalDate(pd.dateEdit.toLocalDate()),
							objectID, controller.getSettings().getConnection()));
				}else{
					pd.setNewSellPrice(resultSet.getDouble("NewPrice"));
				}
				
				
				////************** margina = ((nova prodajna cena-nabavna cena)/nabavna cena)*100 ********************
				pd.setMargin(((pd.getNewSellPrice()-pd.getPriceWithDiscount())/pd.getPriceWithDiscount())*100);
				// The margin set just above is based on PriceWithDiscount: NewSellPrice 120
				// against 100 gives 20. A PriceWithDiscount of 0 gives an infinite or NaN margin.
				list.add(pd);
			}
			// Closing the statement also closes its result set under JDBC rules, so the second
			// close has nothing left to release.
			ps.close();
			resultSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	/**
	 * Only the id is set on the DocumentDetails, so the delete is keyed on DocumentDetailsID
	 * alone.
	 */
	public void delete(Connection connection){
		DocumentDetails dd = new DocumentDetails();
		dd.setDocumentDetailsID(DocumentDetailsID);
		dd.delete(connection);
	}
	/**
	 * Loads the stored row and overwrites only price, quantity and discounted price, so every
	 * other column keeps its stored value.
	 */
	public void update(ScreensController controller){
		DocumentDetails dd = DocumentDetails.getByID(this.DocumentDetailsID, controller.getSettings().getConnection());
		dd.setPrice(Price);
		dd.setQuantity(Quantity);
		dd.setPriceWithDiscount(PriceWithDiscount);
		dd.update(controller);
	}
	/**
	 * Also writes product, discount and purchase price. NewPrice is taken from SellPrice here, not
	 * from NewSellPrice.
	 */
	public void updateWithDiscount(ScreensController controller){
		DocumentDetails dd = DocumentDetails.getByID(this.DocumentDetailsID, controller.getSettings().getConnection());
		dd.setProductID(this.ProductID);
		dd.setPrice(Price);
		dd.setQuantity(Quantity);
		dd.setPriceWithDiscount(PriceWithDiscount);
		dd.setDiscount(Discount);
		dd.setNewPrice(SellPrice);
		dd.setPurchacePrice(PurchasePrice);
		dd.update(controller);
	}
	
	
	
	/**
	 * Unit and VAT come from the current product record, not from fields of this object. Discount
	 * and purchase price are left unset, and NewPrice is taken from SellPrice.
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
		dd.setNewPrice(SellPrice);
		long result = dd.insert(controller.getSettings().getConnection());
		// Keeps the generated key so that later update or delete calls address the new row.
		DocumentDetailsID = result;
		return result;
	}
	
	/**
	 * Like insert, but it also writes Discount and PurchasePrice, and NewPrice comes from
	 * NewSellPrice.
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
		dd.setSysUserAddID(controller.getUser().getUserID());
		dd.setNewPrice(NewSellPrice);
		dd.setPurchacePrice(PurchasePrice);
		long result = dd.insert(controller.getSettings().getConnection());
		DocumentDetailsID = result;
		return result;
	}

	
	/**
	 * Keeps Object identity, so two instances for the same row are not equal; collections match
	 * only the same instance.
	 */
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
	public int hashCode() {
		return super.hashCode();
	}
}
