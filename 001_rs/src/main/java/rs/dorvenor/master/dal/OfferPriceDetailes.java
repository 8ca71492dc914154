/*
 * Maps offer price detail rows from offerpricedetails to objects and back, and also reads and
 * empties the billcancellation table. Static finders run a prepared query, copy each row into a
 * new instance, and return either one object or a JavaFX ObservableList for tables; some also
 * attach a Product, either built from joined columns or loaded by ID. Instance methods insert,
 * update and delete a row by its IDs, and the Excel export writes a list whose products are set
 * into a four-column sheet. Most SQL errors are printed, and the caller gets an empty list, 0,
 * null or a partly filled object instead of an exception.
 */
package rs.dorvenor.master.dal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.renameconnection.ChangeConnection;

public class OfferPriceDetailes {

	/**
	 * Primary key of the detail row; update and the instance delete match rows on it.
	 */
	private long OfferPriceDetailsID;
	/**
	 * Key of the owning offer; insert stores it, and update requires it to match as well.
	 */
	private long OfferPriceID;
	private long ProductID;
	/**
	 * Holds the stored Price column in the offerpricedetails finders, but in getObeservableList it
	 * holds the line amount, quantity times unit price.
	 */
	private double Price;
	private double Discount;
	/**
	 * Set only by getByProduct, from the Quantity column read as an int; the other finders leave
	 * it 0.
	 */
	private int offerPriceQuantity;
	/**
	 * Written to and read from the Quantity column; in getObeservableList it is the
	 * billcancellation quantity, summed per code in the compressed query.
	 */
	private double quantity;
	private Product product;
	private String nameProduct;
	private String code;
	private Double totalAmount;
	private String label;
	/**
	 * Package-visible; set only on the first element of a getObeservableList result, to the total
	 * of all rows, and left at 0 on every other instance.
	 */
	double sum = 0;
	/**
	 * Text form of the row's datetimesys timestamp, filled only by getObeservableList.
	 */
	private String vreme;


	public void setVreme(String vreme) {
		this.vreme = vreme;
	}


	public String getVreme() {
		return vreme;
	}


	/**
	 * Reads billcancellation rows up to the given day into display objects; check selects the
	 * per-code compressed query instead of one item per row. Returns an empty list if the query
	 * fails.
	 */
	public static ObservableList<OfferPriceDetailes> getObeservableList(Date fromLocalDate,
			Connection connection, boolean check) {
		// Both queries bind a java.sql.Date and compare it with each row's day, so the rows of the
		// chosen day itself are included.
		String sqlAll = "select * from billcancellation b where CAST(b.datetimesys  AS Date) <= ?";
		// The compressed form sums quantity per code, so quantity times price later gives the
		// amount for the whole group; rows of 1 and 3 units of one code become a single item of 4
		// units.
		String sqlCompressed = "select sum(quantity)as quantity, price,nameProduct,code,datetimesys  from billcancellation b where CAST(b.datetimesys  AS Date) <= ? group by b.code";

		String sql = sqlAll;
		if (check) {
			sql = sqlCompressed;
		}

		
		PreparedStatement preparedStatementp = null;
		ObservableList<OfferPriceDetailes> list = FXCollections.observableArrayList();
		try {
			preparedStatementp = connection.prepareStatement(sql);
			preparedStatementp.setDate(1, new java.sql.Date(fromLocalDate.getTime()));
			ResultSet resultSet = preparedStatementp.executeQuery();
			// Local total, separate from the field of the same name.
			double sum = 0;

			while (resultSet.next()) {
				OfferPriceDetailes offerPriceDetailes = new OfferPriceDetailes();
				// Price becomes the line amount: 2 units at 150 give 300.
				offerPriceDetailes.setPrice(resultSet.getDouble("quantity") * resultSet.getDouble("price"));
				offerPriceDetailes.setQuantity(resultSet.getDouble("quantity"));
				offerPriceDetailes.setNameProduct(resultSet.getString("nameProduct"));
				offerPriceDetailes.setCode(resultSet.getString("code"));
				offerPriceDetailes.setVreme(resultSet.getTimestamp("datetimesys").toString());
				// The total amount copies that line amount, so the summing loop below adds 300 for
				// such a row.
				offerPriceDetailes.setTotalAmount(offerPriceDetailes.getPrice());
				offerPriceDetailes.label = "aaa";
				list.add(offerPriceDetailes);
			}
			// Summed after the read loop so every row is counted before the total is placed.
			for (OfferPriceDetailes offerPriceDetailes2 : list) {
				sum = sum + offerPriceDetailes2.getTotalAmount();
			}

			// the grand total is carried by the first element of the list
			if (list != null && !list.isEmpty() && list.size() > 0) {
				// For items of 300 and 120, the first item's sum becomes 420, and getSum on the
				// others stays 0.
				list.get(0).sum = sum;
			}
			resultSet.close();
			preparedStatementp.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;

	}

	/**
	 * Empties billcancellation on the admin connection, then returns to the user connection,
	 * whether the delete succeeds or fails.
	 */
	public static void deleteBiillCancilation(ScreensController controller) {
		String sql = "delete  from billcancellation";
		PreparedStatement preparedStatementp = null;
		try {
			// The delete needs the admin connection, so the switch happens before the statement is
			// prepared from the settings' current connection.
			ChangeConnection.getConnectionAdmin(controller);
			preparedStatementp = controller.getSettings().getConnection().prepareStatement(sql);
			preparedStatementp.executeUpdate();
			// Switched back so that later calls use the user connection again.
			ChangeConnection.getConnectionUser(controller);
			preparedStatementp.close();

		} catch (Exception e) {
			// Restores the user connection even when the switch to admin or the delete itself
			// threw, then tells the user the list was not cleared.
			ChangeConnection.getConnectionUser(controller);
			controller.alert("Doslo je do greske!", "Pregled storniranih artikala nije obrisan. \n",
					controller.getRoot().getScene().getWindow());
			e.printStackTrace();
		}
	}

	public Double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(Double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getNameProduct() {
		return nameProduct;
	}

	public void setNameProduct(String nameProduct) {
		this.nameProduct = nameProduct;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setOfferPriceQuantity(int offerPriceQuantity) {
		this.offerPriceQuantity = offerPriceQuantity;
	}

	public int getOfferPriceQuantity() {
		return offerPriceQuantity;
	}

	public double getSum() {
		return sum;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getQuantity() {
		return quantity;
	}

	public long getOfferPriceDetailsID() {
		return OfferPriceDetailsID;
	}

	public void setOfferPriceDetailsID(long offerPriceDetailsID) {
		OfferPriceDetailsID = offerPriceDetailsID;
	}

	public long getOfferPriceID() {
		return OfferPriceID;
	}

	public void setOfferPriceID(long offerPriceID) {
		OfferPriceID = offerPriceID;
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

	public double getDiscount() {
		return Discount;
	}

	public void setDiscount(double discount) {
		Discount = discount;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * Returns this product's details that belong to an offer marked active whose period contains
	 * the current time; both bounds are strict, so an offer ending exactly now is excluded.
	 */
	public static ObservableList<OfferPriceDetailes> getByProduct(long productID, Connection connection) {
		ObservableList<OfferPriceDetailes> list = FXCollections.observableArrayList();
		// Quantity is selected a second time as Kolicina so it can also be read into
		// offerPriceQuantity.
		String upit = "" + "select opd.*, opd.Quantity AS Kolicina from offerpricedetails opd " +
				"join offerprice op on op.OfferPriceID = opd.OfferPriceID" + " "
				+ "\t\t\t\t\tand op.Active = true" + " " + "\t\t\t\t\tand op.DateFrom < now()" + " "
				+ "\t\t\t\t\tand op.DateTo > now() " + "where opd.ProductID = ? ";

		try {
			PreparedStatement ps = connection.prepareStatement(upit);
			ps.setLong(1, productID);
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				OfferPriceDetailes opd = new OfferPriceDetailes();
				opd.setOfferPriceDetailsID(rs1.getLong("OfferPriceDetailsID"));
				opd.setProductID(rs1.getLong("ProductID"));
				opd.setPrice(rs1.getDouble("Price"));
				opd.setDiscount(rs1.getDouble("Discount"));
				opd.setOfferPriceID(rs1.getLong("OfferPriceID"));
				// Only this finder fills offerPriceQuantity.
				opd.setOfferPriceQuantity(rs1.getInt("Kolicina"));
				opd.setQuantity(rs1.getDouble("Quantity"));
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
	 * Lists the details of one offer on the controller's connection and loads each one's full
	 * Product by its ID, one extra lookup per row.
	 */
	public static ObservableList<OfferPriceDetailes> getByOfferPriceID(long offerPriceID, ScreensController controller) {
		ObservableList<OfferPriceDetailes> list = FXCollections.observableArrayList();
		// The join keeps only details whose offer row exists.
		String upit = "" + "SELECT opd.*  "
				+ "FROM offerpricedetails opd JOIN offerprice op ON op.OfferPriceID = opd.OfferPriceID "
				+ "WHERE opd.OfferPriceID = ?";

		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(upit);
			ps.setLong(1, offerPriceID);

			System.out.println(ps);
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				OfferPriceDetailes opd = new OfferPriceDetailes();
				opd.setOfferPriceDetailsID(rs1.getLong("OfferPriceDetailsID"));
				opd.setProductID(rs1.getLong("ProductID"));
				opd.setPrice(rs1.getDouble("Price"));
				opd.setDiscount(rs1.getDouble("Discount"));
				opd.setOfferPriceID(rs1.getLong("OfferPriceID"));
				opd.setQuantity(rs1.getDouble("Quantity"));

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
	 * Reads this product's detail in an active offer, with product code, short name and barcode
	 * from the joined rows.
	 */
	public static OfferPriceDetailes getRoundActive(long productId, Connection connection) {

		String upit = "" + "SELECT opd.*, p.Code, p.ShortName, bc.BarCode "
				+ "FROM offerpricedetails opd LEFT JOIN offerprice op On op.OfferPriceID = opd.OfferPriceID "
				+ "LEFT JOIN product p On p.ProductID = opd.ProductID " + "LEFT JOIN barcode bc ON bc.ProductID = p.ProductID "
				+ "WHERE opd.ProductID = ? " + "AND op.Active = TRUE";

		// Created before the query, so with no matching row the caller gets an empty object with
		// ID 0 and no product rather than null; null comes back only on SQLException.
		OfferPriceDetailes opd = new OfferPriceDetailes();
		try {
			PreparedStatement ps = connection.prepareStatement(upit);
			ps.setLong(1, productId);
			ResultSet rs1 = ps.executeQuery();
			// Each row overwrites the same object, so when several rows match, such as one per
			// barcode from the barcode join, the values of the last row read are returned.
			while (rs1.next()) {
				opd.setOfferPriceDetailsID(rs1.getLong("OfferPriceDetailsID"));
				opd.setProductID(rs1.getLong("ProductID"));
				opd.setPrice(rs1.getDouble("Price"));
				opd.setDiscount(rs1.getDouble("Discount"));
				opd.setOfferPriceID(rs1.getLong("OfferPriceID"));
				opd.setQuantity(rs1.getDouble("Quantity"));

				Product product = new Product();
				product.setCode(rs1.getString("Code"));
				product.setShortName(rs1.getString("ShortName"));
				product.setBarcode(rs1.getString("BarCode"));

				opd.setProduct(product);
			}
			rs1.close();
			ps.close();
			return opd;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Loads one detail by its primary key; as in getRoundActive, a missing ID yields an empty
	 * object and a SQL error yields null.
	 */
	public static OfferPriceDetailes getByOfferPriceDetailsId(long offerPriceDetailsId, Connection connection) {
		String upit = "" + "SELECT opd.*  " + "FROM offerpricedetails opd " + "WHERE opd.OfferPriceDetailsID = ?";

		OfferPriceDetailes opd = new OfferPriceDetailes();
		try {
			PreparedStatement ps = connection.prepareStatement(upit);
			ps.setLong(1, offerPriceDetailsId);
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				opd.setOfferPriceDetailsID(rs1.getLong("OfferPriceDetailsID"));
				opd.setProductID(rs1.getLong("ProductID"));
				opd.setPrice(rs1.getDouble("Price"));
				opd.setDiscount(rs1.getDouble("Discount"));
				opd.setOfferPriceID(rs1.getLong("OfferPriceID"));
				opd.setQuantity(rs1.getDouble("Quantity"));

			}
			rs1.close();
			ps.close();
			return opd;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Lists the details of one offer, taking product code, short name and barcode from the joins
	 * without a separate product lookup.
	 */
	public static ObservableList<OfferPriceDetailes> getListByOfferPriceID(long offerPriceID, Connection connection) {
		ObservableList<OfferPriceDetailes> list = FXCollections.observableArrayList();

		// The barcode join gives one row per barcode, so a product with two barcodes appears twice
		// in the list.
		String upit = ""
				+ "SELECT opd.*, p.Code, p.ShortName, bc.BarCode "
				+ "FROM offerpricedetails opd "
				+ "LEFT JOIN product p On p.ProductID = opd.ProductID "
				+ "LEFT JOIN barcode bc ON bc.ProductID = p.ProductID "
				+ "WHERE opd.OfferPriceID = ?";

		try {
			PreparedStatement ps = connection.prepareStatement(upit);
			ps.setLong(1, offerPriceID);
			ResultSet rs1 = ps.executeQuery();
			while (rs1.next()) {
				OfferPriceDetailes opd = new OfferPriceDetailes();
				opd.setOfferPriceDetailsID(rs1.getLong("OfferPriceDetailsID"));
				opd.setProductID(rs1.getLong("ProductID"));
				opd.setPrice(rs1.getDouble("Price"));
				opd.setDiscount(rs1.getDouble("Discount"));
				opd.setOfferPriceID(rs1.getLong("OfferPriceID"));
				opd.setQuantity(rs1.getDouble("Quantity"));

				System.out.println("opd.getQuantity() " + opd.getQuantity());
				// A Product holding only the three joined columns, which is what the Excel export
				// reads.
				Product product = new Product();
				product.setCode(rs1.getString("Code"));
				product.setShortName(rs1.getString("ShortName"));
				product.setBarcode(rs1.getString("BarCode"));

				opd.setProduct(product);

				list.add(opd);
			}
			System.out.println(ps);
			rs1.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * insert offer price detail
	 * 
	 * @return generated OfferPriceDetailsID
	 */
	public Long insert(Connection connection) {
		// Stays 0 when the insert or the key read throws, so a result of 0 means no ID was
		// obtained.
		long result = 0;
		String query = "INSERT INTO `offerpricedetails` (`ProductID`, `Price`, `Discount`, `OfferPriceID`, `Quantity`) "
				+ "VALUES (?, ?, ?, ?, ?)";
		try {
			// Generated keys are requested so the new auto-assigned OfferPriceDetailsID can be
			// read back below.
			PreparedStatement ps = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			ps.setLong(1, ProductID);
			ps.setDouble(2, Price);
			ps.setDouble(3, Discount);
			ps.setLong(4, OfferPriceID);
			ps.setDouble(5, quantity);

			ps.executeUpdate();

			ResultSet rs1 = ps.getGeneratedKeys();
			// A single-row insert yields one key, read from the first column.
			rs1.next();
			result = rs1.getLong(1);

			rs1.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes the row identified by this object's OfferPriceDetailsID.
	 */
	public void delete(ScreensController controller) {
		String query = "DELETE FROM `offerpricedetails` WHERE  `OfferPriceDetailsID` = ?";
		try {
			PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query,
					Statement.RETURN_GENERATED_KEYS);
			ps.setLong(1, getOfferPriceDetailsID());
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes price, discount and quantity back; the row must match both the detail ID and the
	 * offer ID, otherwise nothing changes.
	 */
	public void update(ScreensController controller) {
		String query = "UPDATE `offerpricedetails` SET `Price` = ?, `Discount` = ?, `Quantity` = ? "
				+ "WHERE `OfferPriceDetailsID` = ? AND `OfferPriceID` = ?;";
		try {
			PreparedStatement statement = controller.getSettings().getConnection().prepareStatement(query);
			statement.setDouble(1, Price);
			statement.setDouble(2, Discount);
			statement.setDouble(3, quantity);
			statement.setLong(4, OfferPriceDetailsID);
			statement.setLong(5, OfferPriceID);
			statement.executeUpdate();
			statement.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the list to an .xlsx sheet at putanja/name with code, short name, barcode and price
	 * columns; every element needs its product set, as getListByOfferPriceID provides.
	 */
	public static void getReceivingReportToExcel(ScreensController controller,
			ObservableList<OfferPriceDetailes> list, String putanja, String name) {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("Akcijski cenovnik");
		// Row 0 holds the headers, so data rows start at index 1.
		XSSFRow header = sheet.createRow(0);

		header.createCell(0).setCellValue("Sifra");
		header.createCell(1).setCellValue("Naziv artikla");
		header.createCell(2).setCellValue("Barkod");
		header.createCell(3).setCellValue("Cena");

		// Widths are in 1/256 of a character, so 4100 is about 16 characters and 12800 is 50.
		sheet.setColumnWidth(0, 4100);
		sheet.setColumnWidth(1, 12800);
		sheet.setColumnWidth(2, 4100);
		sheet.setColumnWidth(3, 3200);

		int index = 1;

		for (OfferPriceDetailes offerPriceDetailes : list) {
			XSSFRow row = sheet.createRow(index);
			row.createCell(0).setCellValue(offerPriceDetailes.getProduct().getCode());
			row.createCell(1).setCellValue(offerPriceDetailes.getProduct().getShortName());
			row.createCell(2).setCellValue(offerPriceDetailes.getProduct().getBarcode());
			row.createCell(3).setCellValue(offerPriceDetailes.getPrice());
			index++;
		}

		try {
			// FileOutputStream replaces any existing file of that name.
			FileOutputStream fileOutputStream = new FileOutputStream(putanja + File.separator + name);
			wb.write(fileOutputStream);
			wb.close();
			fileOutputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes a detail using the product's price list details ID as the detail key, limited to the
	 * given offer.
	 */
	public static void delete(Product product, OfferPrice offerPrice, ScreensController controller) {
		String query = "DELETE FROM offerpricedetails "
				+ "WHERE offerpricedetails.OfferPriceDetailsID = ? " + "AND OfferPriceID = ?";
		try {
			PreparedStatement statement = controller.getSettings().getConnection().prepareStatement(query);
			statement.setLong(1, product.getPriceListDetailsId());
			statement.setLong(2, offerPrice.getOfferPriceID());
			statement.executeUpdate();
			statement.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
