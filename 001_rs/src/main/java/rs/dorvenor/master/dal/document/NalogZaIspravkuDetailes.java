/*
 * Represents the detail lines of a document as editable rows, keyed by their documentdetails id
 * and their parent document id. getList reads them with product code and name joined in. delete,
 * update and insert go through DocumentDetails, and the write methods fill prices from
 * Product.getCurrentPrice or from a discount formula. insert stores the generated id back into
 * this object so that later update or delete calls target the new row.
 */
package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;

public class NalogZaIspravkuDetailes {
	/**
	 * Holds the documentdetails primary key. It is 0 until insert or insertStari assigns it.
	 */
	long NalogZaIspravkuDetailesID;
	/**
	 * Holds the parent DocumentID. It must be set before insert so the row is attached to the
	 * right header.
	 */
	long NalogZaIspravkuID;
	long ProductID;
	String ProductCode;
	String ProductName;
	double Quantity;
	double Price;
	double Discount;

	public NalogZaIspravkuDetailes() {

	}

	public NalogZaIspravkuDetailes(long nalogZaIspravkuDetailesID, long nalogZaIspravkuID, long ProductID,
			String ProductCode, String ProductName, double Quantity, double Price, double Discount) {
		this.NalogZaIspravkuDetailesID = nalogZaIspravkuDetailesID;
		this.NalogZaIspravkuID = nalogZaIspravkuID;
		this.ProductID = ProductID;
		this.ProductCode = ProductCode;
		this.ProductName = ProductName;
		this.Quantity = Quantity;
		this.Price = Price;
		this.Discount = Discount;
	}

	/**
	 * Leaves Discount at 0.0.
	 */
	public NalogZaIspravkuDetailes(long nalogZaIspravkuDetailesID, long nalogZaIspravkuID, long ProductID,
			String ProductCode, String ProductName, double Quantity, double Price) {
		this.NalogZaIspravkuDetailesID = nalogZaIspravkuDetailesID;
		this.NalogZaIspravkuID = nalogZaIspravkuID;
		this.ProductID = ProductID;
		this.ProductCode = ProductCode;
		this.ProductName = ProductName;
		this.Quantity = Quantity;
		this.Price = Price;
	}

	public long getNalogZaIspravkuDetailesID() {
		return NalogZaIspravkuDetailesID;
	}

	public void setNalogZaIspravkuDetailesID(long nalogZaIspravkuDetailesID) {
		NalogZaIspravkuDetailesID = nalogZaIspravkuDetailesID;
	}

	public long getNalogZaIspravkuID() {
		return NalogZaIspravkuID;
	}

	public void setNalogZaIspravkuID(long nalogZaIspravkuID) {
		NalogZaIspravkuID = nalogZaIspravkuID;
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

	/**
	 * Returns an empty list when the parent id is 0 or negative. In that case the statement is
	 * prepared but never executed. The left join keeps details whose product is missing, with Code
	 * and Name null. On SQLException the trace is printed and the partial list is returned.
	 */
	public static ObservableList<NalogZaIspravkuDetailes> getList(NalogZaIspravku nalogZaIspravku,
			Connection connection) {
		ObservableList<NalogZaIspravkuDetailes> list = FXCollections.observableArrayList();
		String query = "select " + "	d.DocumentDetailsID," + "	d.DocumentID," + "	d.ProductID," + "	p.Code,"
				+ "	p.Name," + "	d.Quantity," + "	d.Price," + "	d.Discount "
				+ " from documentdetails d " + " left join product p on p.ProductID = d.ProductID"
				+ " where DocumentID = ? order by d.DocumentDetailsID";
		try {
			PreparedStatement ps = connection.prepareStatement(query);
			if (nalogZaIspravku.getDocumentID() > 0) {
				ps.setLong(1, nalogZaIspravku.getDocumentID());
				ResultSet rs1 = ps.executeQuery();
				while (rs1.next()) {
					list.add(new NalogZaIspravkuDetailes(rs1.getLong("DocumentDetailsID"), rs1.getLong("DocumentID"),
							rs1.getLong("ProductID"), rs1.getString("Code"), rs1.getString("Name"),
							rs1.getDouble("Quantity"), rs1.getDouble("Price"), rs1.getDouble("Discount")));
				}
				ps.close();
				rs1.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Only the id is set on the DocumentDetails, which is enough for its delete call.
	 */
	public void delete(Connection connection) {
		DocumentDetails dd = new DocumentDetails();
		dd.setDocumentDetailsID(NalogZaIspravkuDetailesID);
		dd.delete(connection);
	}

	/**
	 * Reloads the stored row and overwrites quantity and price. PriceWithDiscount is reset to the
	 * product's current price for arguments 1 and false. The stored discount is left unchanged.
	 */
	public void update(ScreensController controller) {
		DocumentDetails dd = DocumentDetails.getByID(NalogZaIspravkuDetailesID, controller.getSettings().getConnection());
		dd.setQuantity(Quantity);
		dd.setPrice(Price);
		dd.setPriceWithDiscount(Product.getCurrentPrice(dd.getProductID(), 1, false, controller.getSettings().getConnection()));
		dd.update(controller);
	}

	/**
	 * Stores Price as given, takes PriceWithDiscount from the product's current price and forces
	 * the discount to 0, so this object's Discount field is ignored. Unit and VAT come from the
	 * loaded product, and the new row id is kept in this object.
	 */
	public long insert(ScreensController controller) {
		Product p = Product.getByID(ProductID, controller);
		DocumentDetails dd = new DocumentDetails();
		dd.setDocumentID(NalogZaIspravkuID);
		dd.setProductID(ProductID);
		dd.setUnitID(p.getUnitID());
		dd.setVatID(p.getVatID());
		dd.setQuantity(Quantity);
		dd.setPriceWithDiscount(Product.getCurrentPrice(dd.getProductID(), 1, false, controller.getSettings().getConnection()));
		dd.setPrice(Price);
		dd.setDiscount(0);
		dd.setSysUserAddID(controller.getUser().getUserID());
		dd.setProduct(p);
		long result = dd.insert(controller.getSettings().getConnection());
		NalogZaIspravkuDetailesID = result;
		return result;
	}

	/**
	 * Treats Price as the already discounted price and derives the undiscounted one. For example,
	 * Price 80 with Discount 20 gives 100 * 80 / (100 - 20) = 100. A Discount of 100 makes the
	 * divisor zero, so the double result is infinite, or NaN when Price is 0.
	 */
	public long insertStari(ScreensController controller) {
		Product p = Product.getByID(ProductID, controller);
		DocumentDetails dd = new DocumentDetails();
		dd.setDocumentID(NalogZaIspravkuID);
		dd.setProductID(ProductID);
		dd.setUnitID(p.getUnitID());
		dd.setVatID(p.getVatID());

		dd.setQuantity(Quantity);
		dd.setPriceWithDiscount(Price);
		dd.setPrice(100 * Price / (100 - (Discount)));
		dd.setDiscount(Discount);
		dd.setSysUserAddID(controller.getUser().getUserID());
		long result = dd.insert(controller.getSettings().getConnection());
		NalogZaIspravkuDetailesID = result;
		return result;
	}
}
