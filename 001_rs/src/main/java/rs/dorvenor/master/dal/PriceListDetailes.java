package rs.dorvenor.master.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;

/**
 * Row of the pricelistdetails table: the price of a product in a price list from Date on; the
 * price valid at a moment is the row with the latest Date not after it. documentID links a price
 * set by an incoming document. Code, name and barcode are the product's, read along for display.
 * An id of -1 marks a row not yet stored.
 */
public class PriceListDetailes {
	/**
	 * The barcode subquery returns just one of a product's barcodes, with no set order. The LEFT
	 * JOIN keeps price rows whose product row is missing, giving them a null code and name.
	 */
	private static final String SELECT = "SELECT pld.*, p.Code, p.Name, "
			+ "(SELECT bc.BarCode FROM barcode bc WHERE bc.ProductID = pld.ProductID LIMIT 1) AS BarCode "
			+ "FROM pricelistdetails pld LEFT JOIN product p ON p.ProductID = pld.ProductID ";
	/**
	 * -1 until insert stores the row. update and delete use this id as it is.
	 */
	private Long priceListDetailsID = -1L;
	private long priceListID;
	private Long productID;
	private Double price = 0d;
	private double discount;
	private Date date;
	private Long documentID;
	private String code;
	private String name;
	private String barcode;

	public Long getPriceListDetailsID() {
		return priceListDetailsID;
	}

	public void setPriceListDetailsID(Long priceListDetailsID) {
		this.priceListDetailsID = priceListDetailsID;
	}

	public long getPriceListID() {
		return priceListID;
	}

	public void setPriceListID(long priceListID) {
		this.priceListID = priceListID;
	}

	public Long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Long getDocumentID() {
		return documentID;
	}

	public void setDocumentID(Long documentID) {
		this.documentID = documentID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	/** The product this price belongs to, with the price, its date and this row's id filled in. */
	public Product getProduct() {
		// The discount and documentID are not carried over to the product.
		Product product = new Product();
		product.setProductID(productID);
		product.setCode(code);
		product.setName(name);
		product.setBarcode(barcode);
		product.setPrice(price);
		product.setPriceListDate(date);
		product.setPriceListDetailsId(priceListDetailsID);
		return product;
	}

	@Override
	public String toString() {
		return "PriceListDetailes [priceListID=" + priceListID + ", productID=" + productID + ", price=" + price + ", date=" + date + "]";
	}

	private static ObservableList<PriceListDetailes> list(String query, Connection connection, java.lang.Object... params) {
		ObservableList<PriceListDetailes> list = FXCollections.observableArrayList();
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rSet = ps.executeQuery();
			while (rSet.next()) {
				PriceListDetailes pld = new PriceListDetailes();
				pld.priceListDetailsID = rSet.getLong("PriceListDetailsID");
				pld.priceListID = rSet.getLong("PriceListID");
				// getLong turns a NULL ProductID into 0.
				pld.productID = rSet.getLong("ProductID");
				pld.price = rSet.getDouble("Price");
				pld.discount = rSet.getDouble("Discount");
				pld.date = rSet.getTimestamp("Date");
				// Reading through getObject keeps a NULL documentID as null; getLong would turn it
				// into 0.
				pld.documentID = rSet.getObject("documentID", Long.class);
				pld.code = rSet.getString("Code");
				pld.name = rSet.getString("Name");
				pld.barcode = rSet.getString("BarCode");
				list.add(pld);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** Rows of the price list whose product code or name contains the filter, by date. */
	public static ObservableList<PriceListDetailes> getList(PriceList priceList, String filter, Connection connection) {
		// The filter is not escaped, so % and _ in it act as wildcards. A null filter searches for
		// the text "null".
		return list(SELECT + "WHERE pld.PriceListID = ? AND (p.Code LIKE ? OR p.Name LIKE ?) ORDER BY pld.Date, p.Name", connection,
				priceList.getPriceListID(), "%" + filter + "%", "%" + filter + "%");
	}

	/** The price now valid for each product of the price list: per product its latest row dated up to now. */
	public static ObservableList<PriceListDetailes> getRedovanList(PriceList priceList, ScreensController controller) {
		// For each product, takes the row with the latest Date not after now; on equal dates the
		// higher id wins. Rows dated in the future stay hidden until their time comes.
		return list(SELECT + "WHERE pld.PriceListID = ? AND pld.PriceListDetailsID = (SELECT pld2.PriceListDetailsID FROM pricelistdetails pld2 "
				+ "WHERE pld2.PriceListID = pld.PriceListID AND pld2.ProductID = pld.ProductID AND pld2.Date <= NOW() "
				+ "ORDER BY pld2.Date DESC, pld2.PriceListDetailsID DESC LIMIT 1) ORDER BY p.Name", controller.getSettings().getConnection(),
				priceList.getPriceListID());
	}

	/** The last entered price of every product in the regular price list 1. */
	public static ObservableList<PriceListDetailes> getLastPriceList(Connection connection) {
		// This picks the highest id rather than the latest date, so the last entered row wins even
		// when it is dated in the future. Price list 1 is fixed.
		return list(SELECT + "WHERE pld.PriceListID = 1 AND pld.PriceListDetailsID = (SELECT MAX(pld2.PriceListDetailsID) FROM pricelistdetails pld2 "
				+ "WHERE pld2.PriceListID = 1 AND pld2.ProductID = pld.ProductID)", connection);
	}

	/** null when no row has this id. */
	public static PriceListDetailes getByID(long priceListDetailsID, Connection connection) {
		ObservableList<PriceListDetailes> list = list(SELECT + "WHERE pld.PriceListDetailsID = ?", connection, priceListDetailsID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The product's price in the price list valid at the date; 0 when it had none. */
	public static double getPreviousPrice(long priceListID, long productID, Date date, Connection connection) {
		String query = "SELECT pld.Price FROM pricelistdetails pld WHERE pld.PriceListID = ? AND pld.ProductID = ? AND pld.Date <= ? "
				+ "ORDER BY pld.Date DESC, pld.PriceListDetailsID DESC LIMIT 1";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setLong(1, priceListID);
			ps.setLong(2, productID);
			// date must not be null. The method returns 0 both when no price exists and on a
			// database error.
			ps.setTimestamp(3, new Timestamp(date.getTime()));
			ResultSet rSet = ps.executeQuery();
			if (rSet.next())
				return rSet.getDouble(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private static void insertPrice(long priceListID, long productID, double price, Date date, Long documentID, Connection connection)
			throws SQLException {
		PriceListDetailes pld = new PriceListDetailes();
		pld.priceListID = priceListID;
		pld.productID = productID;
		pld.price = price;
		pld.date = date;
		pld.documentID = documentID;
		pld.insertRow(connection);
	}

	/** New selling price from now on, set by the incoming document, in the current object's regular price list. */
	public static void insertProductPrice(long productID, double price, long documentID, ScreensController controller) {
		try {
			PriceList pl = PriceList.getRegular(LocalDateTime.now(), controller.getObject().getObjectID(), controller.getSettings().getConnection());
			// When the object has no regular list at all, price list 1 is used.
			insertPrice(pl == null ? 1 : pl.getPriceListID(), productID, price, new Date(), documentID, controller.getSettings().getConnection());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** New selling price from now on in the regular price list 1. */
	public static void insertProductPrice(long productID, double price, Connection connection) {
		try {
			insertPrice(1, productID, price, new Date(), null, connection);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** New selling price from now on in the given price list; errors reach the caller's transaction. */
	public static void insertProductPriceTrgovina(PriceList priceList, long productID, double price, Connection connection) throws SQLException {
		insertPrice(priceList.getPriceListID(), productID, price, new Date(), null, connection);
	}

	/** Like insertProductPriceTrgovina, but dated a day back so that it already applies to today's documents. */
	public static void insertProductPriceTrgovinaYesterday(PriceList priceList, long productID, double price, Connection connection)
			throws SQLException {
		// The row is dated exactly 24 hours before now. Saved at 10:00, it is dated 10:00 the
		// previous day, so lookups using Date <= moment already see it for earlier times today.
		insertPrice(priceList.getPriceListID(), productID, price, new Date(System.currentTimeMillis() - 24L * 3600 * 1000), null,
				connection);
	}

	private long insertRow(Connection connection) throws SQLException {
		String query = "INSERT INTO pricelistdetails (PriceListID, ProductID, Price, Discount, Date, documentID) VALUES (?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			ps.setLong(1, priceListID);
			ps.setLong(2, productID);
			ps.setDouble(3, price);
			ps.setDouble(4, discount);
			// A missing date is stored as the current time. update does the same.
			ps.setTimestamp(5, new Timestamp((date == null ? new Date() : date).getTime()));
			ps.setObject(6, documentID);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			// Also writes the new id into this row; it becomes -1 when the driver returns no
			// generated key.
			priceListDetailsID = keys.next() ? keys.getLong(1) : -1L;
			return priceListDetailsID;
		}
	}

	/** Stores this row and returns its new id, -1 on error. */
	public Long insert(Connection connection) {
		try {
			return insertRow(connection);
		} catch (SQLException e) {
			e.printStackTrace();
			return -1L;
		}
	}

	public void update(Connection connection) {
		// documentID is not written, so the stored document link stays as it was.
		SqlUpdate.execute(connection, "UPDATE pricelistdetails SET PriceListID = ?, ProductID = ?, Price = ?, Discount = ?, Date = ? WHERE PriceListDetailsID = ?",
				priceListID, productID, price, discount, new Timestamp((date == null ? new Date() : date).getTime()), priceListDetailsID);
	}

	public void delete(Connection connection) {
		SqlUpdate.execute(connection, "DELETE FROM pricelistdetails WHERE PriceListDetailsID = ?", priceListDetailsID);
	}
}
