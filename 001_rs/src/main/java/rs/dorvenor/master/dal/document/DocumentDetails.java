package rs.dorvenor.master.dal.document;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.product.Product;

/**
 * One line of any document (documentdetails table): product, unit, VAT, quantity, price before
 * and after the line discount (percent), purchase price, new sell price and, for stock-takes, the
 * booked stock in Costs. Lines move stock with the sign of their document's type (documenttype
 * .Stock). Value is quantity times discounted price; ProductName is stored on the line so bills
 * keep the name they were printed with, ProductCode and Barcode are read from the product.
 */
public class DocumentDetails {

	private long documentDetailsID;
	private long documentID;
	private long productID;
	private int unitID;
	private int vatID;
	private double quantity;
	private double price;
	private double discount;
	private double priceWithDiscount;
	private double purchacePrice;
	private double newPrice;
	private double costs;
	private double value;
	private boolean closed;
	private LocalDateTime date;
	private String productName;
	private String productCode;
	private String barcode;
	private Product product;
	private long sysUserAddID;
	private long sysUserEditID;
	private Date sysDTCreated;
	private Date sysDTEdit;

	public long getDocumentDetailsID() { return documentDetailsID; }
	public void setDocumentDetailsID(long documentDetailsID) { this.documentDetailsID = documentDetailsID; }
	public long getDocumentID() { return documentID; }
	public void setDocumentID(long documentID) { this.documentID = documentID; }
	public long getProductID() { return productID; }
	public void setProductID(long productID) { this.productID = productID; }
	public int getUnitID() { return unitID; }
	public void setUnitID(int unitID) { this.unitID = unitID; }
	public int getVatID() { return vatID; }
	public void setVatID(int vatID) { this.vatID = vatID; }
	public double getQuantity() { return quantity; }
	public void setQuantity(double quantity) { this.quantity = quantity; }
	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }
	public double getDiscount() { return discount; }
	public void setDiscount(double discount) { this.discount = discount; }
	public double getPriceWithDiscount() { return priceWithDiscount; }
	public void setPriceWithDiscount(double priceWithDiscount) { this.priceWithDiscount = priceWithDiscount; }
	public double getPurchacePrice() { return purchacePrice; }
	public void setPurchacePrice(double purchacePrice) { this.purchacePrice = purchacePrice; }
	public double getNewPrice() { return newPrice; }
	public void setNewPrice(double newPrice) { this.newPrice = newPrice; }
	public double getCosts() { return costs; }
	public void setCosts(double costs) { this.costs = costs; }
	public double getValue() { return value; }
	public void setValue(double value) { this.value = value; }
	public boolean isClosed() { return closed; }
	public boolean getClosed() { return closed; }
	public void setClosed(boolean closed) { this.closed = closed; }
	public LocalDateTime getDate() { return date; }
	public void setDate(LocalDateTime date) { this.date = date; }
	public String getProductName() { return productName; }
	public void setProductName(String productName) { this.productName = productName; }
	public String getProductCode() { return productCode; }
	public void setProductCode(String productCode) { this.productCode = productCode; }
	public String getBarcode() { return barcode; }
	public void setBarcode(String barcode) { this.barcode = barcode; }
	public Product getProduct() { return product; }
	/** Also takes over the product's id, code and name. */
	public void setProduct(Product product) {
		this.product = product;
		if (product != null) {
			productID = product.getProductID();
			productCode = product.getCode();
			productName = product.getName();
		}
	}
	public long getSysUserAddID() { return sysUserAddID; }
	public void setSysUserAddID(long sysUserAddID) { this.sysUserAddID = sysUserAddID; }
	public long getSysUserEditID() { return sysUserEditID; }
	public void setSysUserEditID(long sysUserEditID) { this.sysUserEditID = sysUserEditID; }
	public Date getSysDTCreated() { return sysDTCreated; }
	public void setSysDTCreated(Date sysDTCreated) { this.sysDTCreated = sysDTCreated; }
	public Date getSysDTEdit() { return sysDTEdit; }
	public void setSysDTEdit(Date sysDTEdit) { this.sysDTEdit = sysDTEdit; }

	@Override
	public String toString() { return (productCode == null ? "" : productCode + " - ") + (productName == null ? "" : productName); }

	/** Columns read for a line: the stored row plus code, barcode and (stored or current) name of the product. */
	static final String SELECT = "select dd.*, p.Code as ProductCode, coalesce(dd.productName, p.Name) as ProductNameX, "
			+ "(select bc.BarCode from barcode bc where bc.ProductID = dd.ProductID order by bc.BarCodeID limit 1) as BarCodeX "
			+ "from documentdetails dd left join product p on p.ProductID = dd.ProductID ";

	static DocumentDetails read(ResultSet rs) throws SQLException {
		DocumentDetails d = new DocumentDetails();
		d.documentDetailsID = rs.getLong("DocumentDetailsID");
		d.documentID = rs.getLong("DocumentID");
		d.productID = rs.getLong("ProductID");
		d.unitID = rs.getInt("UnitID");
		d.vatID = rs.getInt("VatID");
		d.quantity = rs.getDouble("Quantity");
		d.price = rs.getDouble("Price");
		d.discount = rs.getDouble("Discount");
		d.priceWithDiscount = rs.getDouble("PriceWithDiscount");
		d.purchacePrice = rs.getDouble("PurchacePrice");
		d.newPrice = rs.getDouble("NewPrice");
		d.costs = rs.getDouble("Costs");
		// A closed line counts as already refunded; getListByReferentNumber leaves it out.
		d.closed = rs.getBoolean("closed");
		Timestamp t = rs.getTimestamp("Date");
		d.date = t == null ? null : t.toLocalDateTime();
		// Uses the name stored on the line and falls back to the product's current name for lines
		// stored without one.
		d.productName = rs.getString("ProductNameX");
		d.productCode = rs.getString("ProductCode");
		d.barcode = rs.getString("BarCodeX");
		d.sysUserAddID = rs.getLong("sysUserAddID");
		d.sysUserEditID = rs.getLong("sysUserEditID");
		d.sysDTCreated = rs.getTimestamp("sysDTCreated");
		d.sysDTEdit = rs.getTimestamp("sysDTEdit");
		// Value is rounded to cents, e.g. quantity 3 at 1.237 gives 3.711, times 100 is 371.1,
		// which rounds to 371 and becomes 3.71.
		d.value = Math.round(d.quantity * d.priceWithDiscount * 100) / 100.0;
		return d;
	}

	/**
	 * The where text is appended to SELECT, so it must start with "where" or with a join that
	 * extends the from clause. Params are bound in order to its placeholders. On an SQL error the
	 * lines read so far are returned, never null.
	 */
	static ObservableList<DocumentDetails> query(String where, Connection connection, Object... params) {
		ObservableList<DocumentDetails> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement(SELECT + where)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) list.add(read(rs));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** The line with this id, or null. */
	public static DocumentDetails getByID(long id, Connection connection) {
		ObservableList<DocumentDetails> l = query("where dd.DocumentDetailsID = ?", connection, id);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The document's lines in entry order. */
	public static ObservableList<DocumentDetails> getObeservableList(long documentID, Connection connection) {
		return query("where dd.DocumentID = ? order by dd.DocumentDetailsID", connection, documentID);
	}

	/** The document's lines in entry order (bills, copies, refunds and prints read them this way). */
	public static ObservableList<DocumentDetails> getList(long documentID, Connection connection) {
		return getObeservableList(documentID, connection);
	}

	/** The lines of a regular customer's bill, for the bill-details dialog. */
	public static ObservableList<DocumentDetails> getObeservableListStalniKupac(long documentID, Connection connection) {
		return getObeservableList(documentID, connection);
	}

	/** An order's lines with the quantities of the same product at the same price added together. */
	public static List<DocumentDetails> getListForOrder(long documentID, Connection connection) {
		List<DocumentDetails> list = new ArrayList<>();
		for (DocumentDetails d : getObeservableList(documentID, connection)) {
			DocumentDetails same = null;
			for (DocumentDetails o : list)
				if (o.productID == d.productID && o.priceWithDiscount == d.priceWithDiscount) same = o;
			// The first line of a product and price keeps its id; the ids of later merged lines
			// are dropped.
			if (same == null) list.add(d);
			else {
				same.quantity += d.quantity;
				// Recomputed with the same rounding as read.
				same.value = Math.round(same.quantity * same.priceWithDiscount * 100) / 100.0;
			}
		}
		return list;
	}

	/** Lines of the bill fiscalised under this referent (fiscal invoice) number not yet refunded (closed); used to build a refund. */
	public static ObservableList<DocumentDetails> getListByReferentNumber(String referentNumber, Connection connection) {
		// A null closed counts as not refunded.
		return query("join document d on d.DocumentID = dd.DocumentID where d.ReferentNumber = ? and coalesce(dd.closed, 0) = 0 order by dd.DocumentDetailsID", connection, referentNumber);
	}

	/** First line of the bill with this full (BI) number, or an empty line when there is none. */
	public static DocumentDetails getDocumentDetailsByFullNumber(int fullNumber, Connection connection) {
		// The number is bound as text. When several documents share it, the one with the highest
		// id wins. The caller gets an empty line (id 0) instead of null, so it has to check the
		// id.
		ObservableList<DocumentDetails> l = query("join document d on d.DocumentID = dd.DocumentID where d.FullNumber = ? order by d.DocumentID desc, dd.DocumentDetailsID limit 1", connection, String.valueOf(fullNumber));
		return l.isEmpty() ? new DocumentDetails() : l.get(0);
	}

	/**
	 * Product picker and line list of a delivery note / internal document. With an empty filter it
	 * gives the document's lines; with a filter, every active product whose code, name or barcode
	 * contains it: the document's line for the product when there is one, otherwise a new line
	 * (id -1, quantity 0) priced at the product's current retail price in the department.
	 */
	public static ObservableList<DocumentDetails> getFilteredList(String filter, Document document, Department department, ScreensController controller) {
		int objectID = -1;
		// -1 stands for no department, and the price look-up then only matches price lists whose
		// ObjectID is null or -1. An unknown department gives object 0.
		if (department != null) objectID = objectIdOf("select ObjectID from department where DepartmentID = ?", department.getDepartmentID(), controller);
		return filtered(filter, document, objectID, controller);
	}

	/** As getFilteredList for a central warehouse document, priced for the current object. */
	public static ObservableList<DocumentDetails> getFilteredListWarehouse(String filter, Document document, WarehouseCentral warehouse, ScreensController controller) {
		return filtered(filter, document, controller.getObject() == null ? -1 : controller.getObject().getObjectID(), controller);
	}

	/** As getFilteredList, priced for the document's own department. */
	public static ObservableList<DocumentDetails> getFilteredListInternaOtpremnica(String filter, Document document, ScreensController controller) {
		// Prices follow the department stored on the document.
		int objectID = document == null ? -1 : objectIdOf("select ObjectID from department where DepartmentID = ?", document.getDepartmentID(), controller);
		return filtered(filter, document, objectID, controller);
	}

	private static int objectIdOf(String query, int id, ScreensController controller) {
		return (int) DocumentRelationship.getLong(query, id, controller.getSettings().getConnection());
	}

	private static ObservableList<DocumentDetails> filtered(String filter, Document document, int objectID, ScreensController controller) {
		Connection connection = controller.getSettings().getConnection();
		// With no document, -1 is used as its id, and new lines carry it.
		long documentID = document == null ? -1 : document.getDocumentID();
		// A blank filter lists the document's lines rather than searching products.
		if (filter == null || filter.trim().isEmpty()) return getObeservableList(documentID, connection);
		ObservableList<DocumentDetails> list = FXCollections.observableArrayList();
		// The filter matches anywhere in code, name or barcode; % and _ typed in it act as LIKE
		// wildcards.
		String like = "%" + filter.trim() + "%";
		// CurrentPrice is the newest retail (type 1) price from an active list for this object or
		// for all objects, ignoring future dates; without one it is NULL and reads as 0. A product
		// with several lines on the document yields one row per line.
		String query = "select p.ProductID, p.Code, p.Name, p.UnitID, p.VatID, dd.DocumentDetailsID, "
				+ "(select bc.BarCode from barcode bc where bc.ProductID = p.ProductID order by bc.BarCodeID limit 1) as BarCodeX, "
				+ "(select pld.Price from pricelistdetails pld join pricelist pl on pl.PriceListID = pld.PriceListID and pl.PriceListTypeID = 1 and pl.Active = true "
				+ "   and (pl.ObjectID = ? or pl.ObjectID is null) where pld.ProductID = p.ProductID and pld.Date <= now() order by pld.Date desc limit 1) as CurrentPrice "
				+ "from product p left join documentdetails dd on dd.ProductID = p.ProductID and dd.DocumentID = ? "
				+ "where p.Active = true and (p.Code like ? or p.Name like ? or exists (select 1 from barcode b where b.ProductID = p.ProductID and b.BarCode like ?)) "
				+ "order by p.Name limit 200";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			// The order follows the placeholders: the object in the price subquery, the document
			// in the join, then the three patterns.
			ps.setInt(1, objectID);
			ps.setLong(2, documentID);
			ps.setString(3, like);
			ps.setString(4, like);
			ps.setString(5, like);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				long ddID = rs.getLong("DocumentDetailsID");
				// wasNull must follow getLong directly, because a missing line reads as 0. A line
				// found in the join is reloaded in full; if it has since gone, a new one is built.
				DocumentDetails d = rs.wasNull() ? null : getByID(ddID, connection);
				if (d == null) {
					d = new DocumentDetails();
					// Id -1 marks a line not yet stored; quantity stays 0 and the price carries no
					// discount.
					d.documentDetailsID = -1;
					d.documentID = documentID;
					d.productID = rs.getLong("ProductID");
					d.productCode = rs.getString("Code");
					d.productName = rs.getString("Name");
					d.unitID = rs.getInt("UnitID");
					d.vatID = rs.getInt("VatID");
					d.barcode = rs.getString("BarCodeX");
					d.price = rs.getDouble("CurrentPrice");
					d.priceWithDiscount = d.price;
				}
				list.add(d);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Writes the line and returns its new id (also kept in documentDetailsID); -1 when the insert
	 * fails. The product name is stored with the line.
	 */
	public long insert(Connection connection) {
		// Parameters 1 to 14 come from bind, with 14 inside the coalesce. 15 is the product id for
		// the name fallback, so a null name stores the product's current name.
		String query = "insert into documentdetails (DocumentID, ProductID, UnitID, VatID, Quantity, Price, Discount, PriceWithDiscount, PurchacePrice, NewPrice, "
				+ "Costs, Date, closed, productName, sysUserAddID, sysDTCreated) values (?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ "coalesce(?, (select p.Name from product p where p.ProductID = ?)),?,?)";
		try (PreparedStatement ps = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			bind(ps);
			ps.setLong(15, productID);
			ps.setLong(16, sysUserAddID);
			// The creation time defaults to now when unset.
			ps.setTimestamp(17, new Timestamp((sysDTCreated == null ? new Date() : sysDTCreated).getTime()));
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			// When no key comes back the previous id is kept and returned; -1 comes only from an
			// SQL error.
			if (keys.next()) documentDetailsID = keys.getLong(1);
			return documentDetailsID;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/** Sets the line's columns as parameters 1 to 14, in the order insert and update list them. */
	private void bind(PreparedStatement ps) throws SQLException {
		// The order must match the column lists of both insert and update; parameters after 14 are
		// set by those callers.
		ps.setLong(1, documentID);
		ps.setLong(2, productID);
		ps.setInt(3, unitID);
		ps.setInt(4, vatID);
		ps.setDouble(5, quantity);
		ps.setDouble(6, price);
		ps.setDouble(7, discount);
		ps.setDouble(8, priceWithDiscount);
		ps.setDouble(9, purchacePrice);
		ps.setDouble(10, newPrice);
		ps.setDouble(11, costs);
		// A null date is written as NULL, since Timestamp.valueOf cannot take null.
		if (date == null) ps.setNull(12, Types.TIMESTAMP); else ps.setTimestamp(12, Timestamp.valueOf(date));
		ps.setBoolean(13, closed);
		ps.setString(14, productName);
	}

	/** Writes every column of the line back; the current user is recorded as editor. */
	public void update(ScreensController controller) {
		String query = "update documentdetails set DocumentID = ?, ProductID = ?, UnitID = ?, VatID = ?, Quantity = ?, Price = ?, Discount = ?, PriceWithDiscount = ?, "
				+ "PurchacePrice = ?, NewPrice = ?, Costs = ?, Date = ?, closed = ?, productName = coalesce(?, productName), sysUserEditID = ?, sysDTEdit = now() "
				+ "where DocumentDetailsID = ?";
		try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query)) {
			bind(ps);
			// Without a logged-in user the previous editor id is written back.
			ps.setLong(15, controller.getUser() == null ? sysUserEditID : controller.getUser().getUserID());
			ps.setLong(16, documentDetailsID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Removes this line (only its id is needed). */
	public void delete(Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("delete from documentdetails where DocumentDetailsID = ?")) {
			ps.setLong(1, documentDetailsID);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Removes all lines of the document. */
	public static void deleteDetailes(Document document, Connection connection) throws SQLException {
		// Unlike delete, a failure here is thrown to the caller.
		try (PreparedStatement ps = connection.prepareStatement("delete from documentdetails where DocumentID = ?")) {
			ps.setLong(1, document.getDocumentID());
			ps.executeUpdate();
		}
	}

	/** Lines of documents dated after the work day. */
	public static void deleteAll(WorkDay wDay, ScreensController controller) {
		// Strictly after: documents dated exactly at the work-day time are kept.
		DocumentPayment.delete("delete dd from documentdetails dd join document d on d.DocumentID = dd.DocumentID where d.Date > ?", wDay, controller);
	}

	/** Lines of bills (types 3, 4, 17) dated before the work day. */
	public static void deleteAllBills(WorkDay wDay, ScreensController controller) {
		// Strictly before the work-day time.
		DocumentPayment.delete("delete dd from documentdetails dd join document d on d.DocumentID = dd.DocumentID where d.Date < ? and d.DocumentTypeID in (3,4,17)", wDay, controller);
	}
}
