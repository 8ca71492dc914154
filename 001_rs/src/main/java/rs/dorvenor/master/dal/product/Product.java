package rs.dorvenor.master.dal.product;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.gui.trgovina.TimeSpinner;

/**
 * One row of the product table together with the values the screens show beside it: unit and
 * VAT names, first and last barcode, the selling price valid now in a department (read from the
 * regular price lists, see getCurrentPrice), the last purchase prices, stock and reserved stock
 * of a department, and the product's department row when read for the till.
 *
 * Stock is the sum of quantity times the document type's Stock sign (an opening count, type 11,
 * counts as is) over documents in status 1 or 2 of the department or of its points of sale,
 * counted from the department's last opening count up to the given time. Only product type 1
 * (goods) is kept on stock.
 */
public class Product {

    private long ProductID;
    private String Code = "";
    private String Plucode = "";
    private String Name = "";
    private String ShortName = "";
    private int UnitID;
    private String UnitName;
    private int VatID;
    private String VatName;
    /**
     * Default 1 is the factor for 0 % VAT. A missing VAT row reads as 0 through getDouble, and
     * getVatValue3 returns 0 for it rather than computing 1 - 1/0, which in double arithmetic is
     * -Infinity.
     */
    private double VatValue = 1;
    private int ProductCategoryID;
    private String CategoryName;
    /**
     * New products default to type 1 (goods), the only type kept on stock.
     */
    private int ProductTypeID = 1;
    private int NetAmountTypeID;
    private double NetAmount;
    private boolean Active = true;
    private boolean Measurable;
    private boolean DiscountAllowed = true;
    private double WriteOff;
    private Date sysDTCreated;
    private long sysUserAddID;
    private String barcode;
    private String barcodeLast;
    private Barcode barcodeObject;
    private double price;
    private long priceListDetailsId;
    private Date priceListDate;
    private double nabavnaCena;
    private double nabavnaCenaBezPopusta;
    private double purchacePrice;
    private double srednjaNabavnaCena;
    private double stock;
    private double stockReservation;
    private double discount;
    private long productDepartmentID;
    /**
     * Starts empty rather than null, so adding works before anything is loaded.
     */
    private ObservableList<AditionalFieldDetailsProduct> listAditionalFieldDetailsProduct = FXCollections.observableArrayList();

    public long getProductID() { return ProductID; }
    public void setProductID(long productID) { ProductID = productID; }
    public String getCode() { return Code; }
    public void setCode(String code) { Code = code; }
    public String getPlucode() { return Plucode; }
    public void setPlucode(String plucode) { Plucode = plucode; }
    public String getName() { return Name; }
    public void setName(String name) { Name = name; }
    public String getShortName() { return ShortName; }
    public void setShortName(String shortName) { ShortName = shortName; }
    public int getUnitID() { return UnitID; }
    public void setUnitID(int unitID) { UnitID = unitID; }
    public String getUnitName() { return UnitName; }
    public void setUnitName(String unitName) { UnitName = unitName; }
    public int getVatID() { return VatID; }
    public void setVatID(int vatID) { VatID = vatID; }
    public String getVatName() { return VatName; }
    public void setVatName(String vatName) { VatName = vatName; }
    /** VAT factor, e.g. 1.2 for 20 %. */
    public double getVatValue() { return VatValue; }
    public void setVatValue(double vatValue) { VatValue = vatValue; }
    /** Share of VAT in a gross price, e.g. 0.1667 for 20 %. */
    public double getVatValue3() { return VatValue == 0 ? 0 : 1 - 1 / VatValue; }
    public int getProductCategoryID() { return ProductCategoryID; }
    public void setProductCategoryID(int productCategoryID) { ProductCategoryID = productCategoryID; }
    public String getCategoryName() { return CategoryName; }
    public int getProductTypeID() { return ProductTypeID; }
    public void setProductTypeID(int productTypeID) { ProductTypeID = productTypeID; }
    public int getNetAmountTypeID() { return NetAmountTypeID; }
    public void setNetAmountTypeID(int netAmountTypeID) { NetAmountTypeID = netAmountTypeID; }
    public double getNetAmount() { return NetAmount; }
    public void setNetAmount(double netAmount) { NetAmount = netAmount; }
    public boolean isActive() { return Active; }
    public void setActive(boolean active) { Active = active; }
    public boolean isMeasurable() { return Measurable; }
    public void setMeasurable(boolean measurable) { Measurable = measurable; }
    public boolean isDiscountAllowed() { return DiscountAllowed; }
    public void setDiscountAllowed(boolean discountAllowed) { DiscountAllowed = discountAllowed; }
    /** Allowed write-off (kalo) in percent. */
    public double getWriteOff() { return WriteOff; }
    public void setWriteOff(double writeOff) { WriteOff = writeOff; }
    public Date getSysDTCreated() { return sysDTCreated; }
    public void setSysDTCreated(Date sysDTCreated) { this.sysDTCreated = sysDTCreated; }
    public long getSysUserAddID() { return sysUserAddID; }
    public void setSysUserAddID(long sysUserAddID) { this.sysUserAddID = sysUserAddID; }
    /** The first barcode of the product. */
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }
    /** The most recently added barcode. */
    public String getBarcodeLast() { return barcodeLast; }
    public void setBarcodeLast(String barcodeLast) { this.barcodeLast = barcodeLast; }
    public Barcode getBarcodeObject() { return barcodeObject; }
    public void setBarcodeObject(Barcode barcodeObject) { this.barcodeObject = barcodeObject; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public long getPriceListDetailsId() { return priceListDetailsId; }
    public void setPriceListDetailsId(long priceListDetailsId) { this.priceListDetailsId = priceListDetailsId; }
    /** Date of the price list entry the price was taken from, when read from a price list. */
    public Date getPriceListDate() { return priceListDate; }
    public void setPriceListDate(Date priceListDate) { this.priceListDate = priceListDate; }
    /** Last purchase price after supplier discount (without VAT). */
    public double getNabavnaCena() { return nabavnaCena; }
    public void setNabavnaCena(double nabavnaCena) { this.nabavnaCena = nabavnaCena; }
    /** Last purchase price before supplier discount. */
    public double getNabavnaCenaBezPopusta() { return nabavnaCenaBezPopusta; }
    public void setNabavnaCenaBezPopusta(double nabavnaCenaBezPopusta) { this.nabavnaCenaBezPopusta = nabavnaCenaBezPopusta; }
    /** Last purchase price without VAT as written on the receiving document. */
    public double getPurchacePrice() { return purchacePrice; }
    public void setPurchacePrice(double purchacePrice) { this.purchacePrice = purchacePrice; }
    /**
     * Value at the last purchase price: stock times price, e.g. 12.5 × 80.00 = 1000.00.
     * getSrednjaNabavnaValue and getValueLager do the same with their own price.
     */
    public double getNabavnaCenaValue() { return stock * nabavnaCena; }
    /** Average purchase price kept on the department row. */
    public double getSrednjaNabavnaCena() { return srednjaNabavnaCena; }
    public double getSrednjaNabavnaValue() { return stock * srednjaNabavnaCena; }
    public double getValueLager() { return stock * price; }
    public double getStock() { return stock; }
    public void setStock(double stock) { this.stock = stock; }
    public double getStockReservation() { return stockReservation; }
    public void setStockReservation(double stockReservation) { this.stockReservation = stockReservation; }
    /** Discount in percent on a bill line. */
    public double getDiscount() { return discount; }
    public void setDiscount(double discount) { this.discount = discount; }
    public long getProductDepartmentID() { return productDepartmentID; }
    public void setProductDepartmentID(long productDepartmentID) { this.productDepartmentID = productDepartmentID; }
    public ObservableList<AditionalFieldDetailsProduct> getListAditionalFieldDetailsProduct() { return listAditionalFieldDetailsProduct; }
    public void setListAditionalFieldDetailsProduct(ObservableList<AditionalFieldDetailsProduct> list) { this.listAditionalFieldDetailsProduct = list; }

    /** A field by field copy, used to undo edits on the products screen. */
    public Product getCopy() {
        Product p = new Product();
        p.ProductID = ProductID; p.Code = Code; p.Plucode = Plucode; p.Name = Name; p.ShortName = ShortName;
        p.UnitID = UnitID; p.UnitName = UnitName; p.VatID = VatID; p.VatName = VatName; p.VatValue = VatValue;
        p.ProductCategoryID = ProductCategoryID; p.CategoryName = CategoryName; p.ProductTypeID = ProductTypeID;
        p.NetAmountTypeID = NetAmountTypeID; p.NetAmount = NetAmount; p.Active = Active; p.Measurable = Measurable;
        p.DiscountAllowed = DiscountAllowed; p.WriteOff = WriteOff; p.sysDTCreated = sysDTCreated; p.barcode = barcode;
        p.barcodeLast = barcodeLast; p.price = price; p.priceListDetailsId = priceListDetailsId; p.nabavnaCena = nabavnaCena;
        p.nabavnaCenaBezPopusta = nabavnaCenaBezPopusta; p.purchacePrice = purchacePrice; p.srednjaNabavnaCena = srednjaNabavnaCena;
        p.stock = stock; p.stockReservation = stockReservation; p.discount = discount; p.productDepartmentID = productDepartmentID;
        // A new list holding the same link objects. Adding or removing on the copy leaves the
        // original list alone, but editing a shared link changes both.
        p.listAditionalFieldDetailsProduct = FXCollections.observableArrayList(listAditionalFieldDetailsProduct);
        if (barcodeObject != null) {
            // The barcode is rebuilt, so changes to the copy's barcode do not reach the original.
            p.barcodeObject = new Barcode(barcodeObject.getBarCodeID(), barcodeObject.getBarCode(), barcodeObject.getProductID());
            p.barcodeObject.setIsWeight(barcodeObject.getIsWeight());
        }
        return p;
    }

    @Override
    public String toString() {
        return Code + " " + Name;
    }

    // ---------------------------------------------------------------- reading rows

    /** Product columns with unit, VAT, category, first and last barcode. */
    static final String SELECT = "SELECT p.*, u.Name AS UnitName, v.Name AS VatName, v.Value AS VatValue, pc.Name AS CategoryName, "
            + "(SELECT bc.BarCode FROM barcode bc WHERE bc.ProductID = p.ProductID ORDER BY bc.BarCodeID LIMIT 1) AS BarCode, "
            + "(SELECT bc.BarCode FROM barcode bc WHERE bc.ProductID = p.ProductID ORDER BY bc.BarCodeID DESC LIMIT 1) AS BarCodeLast "
            + "FROM product p LEFT JOIN unit u ON u.UnitID = p.UnitID LEFT JOIN vat v ON v.VatID = p.VatID "
            + "LEFT JOIN productcategory pc ON pc.ProductCategoryID = p.ProductCategoryID ";

    /** Fills a product from a row of SELECT; extra columns (stock, prices, department row) when present. */
    static Product fill(ResultSet rs) throws SQLException {
        // Labels are collected in lower case, so optional columns are found whatever case the
        // query uses. Many queries extend SELECT with replace(" FROM product p ", ...). That exact
        // text must stay in SELECT, or the extra columns and joins drop out without any error.
        Set<String> c = new HashSet<>();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            c.add(md.getColumnLabel(i).toLowerCase());
        }
        Product p = new Product();
        p.ProductID = rs.getLong("ProductID");
        p.Code = rs.getString("Code");
        p.Name = rs.getString("Name");
        p.ShortName = rs.getString("ShortName");
        // PLUCode is read only when the query has it; otherwise an empty string.
        p.Plucode = c.contains("plucode") ? rs.getString("PLUCode") : "";
        p.UnitID = rs.getInt("UnitID");
        p.VatID = rs.getInt("VatID");
        p.ProductCategoryID = rs.getInt("ProductCategoryID");
        p.ProductTypeID = rs.getInt("ProductTypeID");
        p.NetAmountTypeID = rs.getInt("NetAmountTypeID");
        p.NetAmount = rs.getDouble("NetAmount");
        p.Active = rs.getBoolean("Active");
        p.Measurable = rs.getBoolean("Measurable");
        p.DiscountAllowed = rs.getBoolean("DiscountAllowed");
        p.WriteOff = rs.getDouble("WriteOff");
        p.sysDTCreated = rs.getTimestamp("sysDTCreated");
        p.UnitName = rs.getString("UnitName");
        p.VatName = rs.getString("VatName");
        // NULL columns from the LEFT JOINs give null names and a VatValue of 0.
        p.VatValue = rs.getDouble("VatValue");
        p.CategoryName = rs.getString("CategoryName");
        // BarCode comes from the lowest BarCodeID and BarCodeLast from the highest. With one
        // barcode both are equal; with none both are null.
        p.barcode = rs.getString("BarCode");
        p.barcodeLast = rs.getString("BarCodeLast");
        // Extra columns are read only when present; the rest keep their default of 0.
        if (c.contains("stock")) p.stock = rs.getDouble("Stock");
        if (c.contains("reserved")) p.stockReservation = rs.getDouble("Reserved");
        if (c.contains("currentprice")) p.price = rs.getDouble("CurrentPrice");
        if (c.contains("productdepartmentid")) p.productDepartmentID = rs.getLong("ProductDepartmentID");
        if (c.contains("averagevalue")) p.srednjaNabavnaCena = rs.getDouble("AverageValue");
        if (c.contains("lastpurchase")) p.nabavnaCena = rs.getDouble("LastPurchase");
        return p;
    }

    /** Runs a query whose first parameters are given as objects and fills products from it. */
    private static ObservableList<Product> query(Connection connection, String sql, List<Object> params) {
        ObservableList<Product> list = FXCollections.observableArrayList();
        // Parameters bind by their Java type. An SQL error is printed, and the rows read so far
        // are returned.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(fill(rs));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    private static ObservableList<Product> query(Connection connection, String sql, Object... params) {
        return query(connection, sql, java.util.Arrays.asList(params));
    }

    /** The department of the session's point of sale, 0 when it cannot be found. */
    private static int sessionDepartment(ScreensController controller) {
        // A null department from getByPOS fails on getDepartmentID. That failure and any other
        // runtime error give 0, which load treats as any object's price list and no stock.
        try {
            return Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The product with price, purchase prices, barcode and additional fields; price and stock
     * are those of departmentID (0: price from any object's regular list, no stock).
     */
    static Product load(long productID, int departmentID, Connection connection) {
        // The row is read by ID alone; completeDetails adds the values that depend on the
        // department.
        ObservableList<Product> list = query(connection, SELECT + "WHERE p.ProductID = ?", productID);
        if (list.isEmpty()) {
            return null;
        }
        Product p = list.get(0);
        p.completeDetails(departmentID, connection);
        return p;
    }

    private void completeDetails(int departmentID, Connection connection) {
        // Price from the regular list only; the VIP list is never asked here.
        price = getCurrentPrice(ProductID, departmentID, false, connection);
        // The last purchase is read as of now and does not depend on the department.
        readLastPurchase(LocalDateTime.now(), connection);
        barcodeObject = getBarcodeByProductID(connection);
        listAditionalFieldDetailsProduct = AditionalFieldDetailsProduct.getListByProductID(ProductID, connection);
        // Stock stays 0 for department 0 and for products other than goods.
        if (departmentID > 0 && ProductTypeID == 1) {
            stock = getCurrentStock(ProductID, departmentID, connection);
        }
    }

    /** The product by ID, priced for the department of the session's point of sale; null if absent. */
    public static Product getByID(long productID, ScreensController controller) {
        return load(productID, sessionDepartment(controller), controller.getSettings().getConnection());
    }

    /** The product one of whose barcodes equals barcode (a weight code matches its 5 digits); null if none. */
    public static Product getByBarcode(String barcode, Connection connection) {
        // Both placeholders take the trimmed text. A weight barcode is compared left-padded with
        // zeros to 5 characters, so a stored "123" matches "00123". When several barcodes match,
        // the lowest BarCodeID wins. A null barcode throws before the query.
        ObservableList<Product> list = query(connection, SELECT + "WHERE p.ProductID = (SELECT bc.ProductID FROM barcode bc WHERE bc.BarCode = ? "
                + "OR (bc.IsWeight = 1 AND LPAD(bc.BarCode, 5, '0') = ?) ORDER BY bc.BarCodeID LIMIT 1)", barcode.trim(), barcode.trim());
        // The row is read a second time through load with department 0: price from any object's
        // list, no stock.
        return list.isEmpty() ? null : load(list.get(0).ProductID, 0, connection);
    }

    /** The product with this code; null if none. */
    public static Product getByCode(String code, Connection connection) {
        // When a code repeats, the lowest ProductID wins.
        ObservableList<Product> list = query(connection, SELECT + "WHERE p.Code = ? ORDER BY p.ProductID LIMIT 1", code.trim());
        return list.isEmpty() ? null : load(list.get(0).ProductID, 0, connection);
    }

    // ---------------------------------------------------------------- prices

    private static final String PRICE = "SELECT pld.Price FROM pricelistdetails pld JOIN pricelist pl ON pl.PriceListID = pld.PriceListID "
            + "AND pl.Active = 1 AND pl.DateFrom <= ? AND (pl.DateTo IS NULL OR pl.DateTo >= ?) "
            + "AND (? = 0 OR pl.ObjectID IS NULL OR pl.ObjectID = (SELECT dep.ObjectID FROM department dep WHERE dep.DepartmentID = ?)) "
            + "WHERE pld.ProductID = ? AND pld.Date <= ? AND pl.PriceListTypeID = ";

    /**
     * PRICE takes at, at, department, department, product, at, in that order. type goes into the
     * SQL after "PriceListTypeID = ", so it must be a number or a subquery. With department 0 the
     * object check is off. A list with no ObjectID applies everywhere, and a list without DateTo
     * stays open.
     */
    private static Double price(long productID, long departmentID, LocalDateTime at, String type, Connection connection) throws SQLException {
        // The latest entry date wins; on the same date, the higher detail ID.
        try (PreparedStatement ps = connection.prepareStatement(PRICE + type + " ORDER BY pld.Date DESC, pld.PriceListDetailsID DESC LIMIT 1")) {
            Timestamp t = Timestamp.valueOf(at);
            ps.setTimestamp(1, t);
            ps.setTimestamp(2, t);
            ps.setLong(3, departmentID);
            ps.setLong(4, departmentID);
            ps.setLong(5, productID);
            ps.setTimestamp(6, t);
            ResultSet rs = ps.executeQuery();
            // null means no entry. It is kept apart from a price of 0, so a VIP entry of 0 still
            // counts.
            return rs.next() ? rs.getDouble(1) : null;
        }
    }

    /**
     * Selling price valid at the given time in the department: the latest entry, dated no later,
     * of an active regular price list (type 1) of the department's object or of no object. With
     * vip set, a price list of the type titled "VIP" takes precedence when it has an entry.
     * 0 when no list prices the product.
     */
    public static double getCurrentPriceBeforeDate(long productID, long departmentID, boolean vip, LocalDateTime at, Connection connection) {
        try {
            // When no type is titled VIP, the subquery gives NULL and the type test matches
            // nothing, so the regular list is used.
            Double p = vip ? price(productID, departmentID, at, "(SELECT plt.TypeID FROM pricelisttype plt WHERE plt.Title = 'VIP' LIMIT 1)", connection) : null;
            if (p == null) {
                p = price(productID, departmentID, at, "1", connection);
            }
            // 0 stands both for an unpriced product and for an error.
            return p == null ? 0 : p;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static double getCurrentPrice(long productID, long departmentID, boolean vip, Connection connection) {
        return getCurrentPriceBeforeDate(productID, departmentID, vip, LocalDateTime.now(), connection);
    }

    /** Sets and returns this product's price valid now in the department. */
    public double getCurrentPrice(long departmentID, Connection connection) {
        price = getCurrentPrice(ProductID, departmentID, false, connection);
        return price;
    }

    /** This product's price in the department as it stood at the given time. */
    public double getCurrentPriceBeforeDate(LocalDateTime at, long departmentID, Connection connection) {
        return getCurrentPriceBeforeDate(ProductID, departmentID, false, at, connection);
    }

    /** Sets and returns the selling price at the date, as the receiving documents see it (department's object). */
    public double getCurrentPriceBeforeDatePrijemnica(Date date, long departmentID, Connection connection) {
        // A NULL from the database function becomes 0 through COALESCE, and so does an error. date
        // must not be null. Unlike the central warehouse variant, this one also stores the result
        // in price.
        price = callPrice("current_price_before_date_prijemnica", date, departmentID, connection);
        return price;
    }

    /** The selling price at the date for the central warehouse's documents (by object). */
    public double getCurrentPriceBeforeDatePrijemnicaCentralniMagacin(Date date, long objectID, Connection connection) {
        return callPrice("current_price_before_date_prijemnica_centralni_magacin", date, objectID, connection);
    }

    private double callPrice(String function, Date date, long id, Connection connection) {
        // The function name goes into the SQL as text; only the two names used in this class are
        // passed.
        try (PreparedStatement ps = connection.prepareStatement("SELECT COALESCE(" + function + "(?, ?, ?), 0)")) {
            ps.setLong(1, ProductID);
            ps.setTimestamp(2, new Timestamp(date.getTime()));
            ps.setLong(3, id);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getDouble(1) : 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** The department serving the point of sale, 0 if none. */
    private static int departmentOf(PointOfSale pointOfSale, Connection connection) {
        // When several departments serve the point of sale, the lowest ID is taken. None gives 0,
        // which prices from any object's list.
        try (PreparedStatement ps = connection.prepareStatement("SELECT DepartmentID FROM pointofsaledepartment WHERE PointOfSaleID = ? ORDER BY DepartmentID LIMIT 1")) {
            ps.setInt(1, pointOfSale.getPointOfSaleID());
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads the active offer (akcija) entry of the product for the point of sale's object (or an
     * offer of no object) valid now: price and discount, or null.
     */
    private double[] offer(PointOfSale pointOfSale, Connection connection) {
        // The offer window is checked against the database clock with strict bounds, so an offer
        // starting or ending exactly now is left out. The offer that started latest wins.
        try (PreparedStatement ps = connection.prepareStatement("SELECT opd.Price, opd.Discount FROM offerpricedetails opd "
                + "JOIN offerprice op ON op.OfferPriceID = opd.OfferPriceID AND op.Active = 1 AND op.DateFrom < NOW() AND op.DateTo > NOW() "
                + "AND (op.ObjectID IS NULL OR op.ObjectID = (SELECT pos.ObjectID FROM pointofsale pos WHERE pos.PointOfSaleID = ?)) "
                + "WHERE opd.ProductID = ? ORDER BY op.DateFrom DESC LIMIT 1")) {
            ps.setInt(1, pointOfSale.getPointOfSaleID());
            ps.setLong(2, ProductID);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new double[] {rs.getDouble(1), rs.getDouble(2)} : null;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Sets the regular price for the point of sale and the discount of its active offer (0 without one). */
    public void getCurrentPriceAndDiscount(PointOfSale pointOfSale, Connection connection) {
        price = getCurrentPrice(ProductID, departmentOf(pointOfSale, connection), false, connection);
        double[] o = offer(pointOfSale, connection);
        // Only the discount comes from the offer here; the price stays the regular one.
        discount = o == null ? 0 : o[1];
    }

    /**
     * For a line sold at an offer: sets price and discount from the active offer of the point of
     * sale's object; without an offer both stay as they are.
     */
    public void getCurrentPriceAndDiscountOfferPrice(PointOfSale pointOfSale, Connection connection) {
        double[] o = offer(pointOfSale, connection);
        if (o != null) {
            // An offer price of 0 or less keeps the current price, but the offer's discount is
            // still taken.
            price = o[0] > 0 ? o[0] : price;
            discount = o[1];
        }
    }

    /** Reads the last purchase prices as of now; returns the last purchase price after discount. */
    public double getNabavnaCena(Connection connection) {
        // This and the next two getters read the same receiving line and differ only in the value
        // returned. Without any receiving line, the fields keep whatever they held before.
        readLastPurchase(LocalDateTime.now(), connection);
        return nabavnaCena;
    }

    /** Reads the last purchase prices; returns the last purchase price after discount. */
    public double getNabavnaCenaOtpis(Connection connection) {
        readLastPurchase(LocalDateTime.now(), connection);
        return nabavnaCena;
    }

    /** Reads the last purchase prices; returns the purchase price without VAT. */
    public double getPurchacePricePrijemnica(Connection connection) {
        readLastPurchase(LocalDateTime.now(), connection);
        return purchacePrice;
    }

    /** The product's first barcode, or an empty one (ID 0, not weight) when it has none. */
    public Barcode getBarcodeByProductID(Connection connection) {
        // When the product has no barcode, an empty one is returned, so callers always get an
        // object.
        Barcode b = Barcode.getBarCodeObject(ProductID, connection);
        if (b == null) {
            b = new Barcode(0, "", ProductID);
            b.setIsWeight(false);
        }
        return b;
    }

    /** Reads the last receiving (type 1) line of the product up to the given time. */
    private void readLastPurchase(LocalDateTime at, Connection connection) {
        // Receivings are placed in time by DeliveryDate; on the same date the later line wins.
        // Receivings of any department count.
        try (PreparedStatement ps = connection.prepareStatement("SELECT dd.Price, dd.PriceWithDiscount, dd.PurchacePrice FROM documentdetails dd "
                + "JOIN document d ON d.DocumentID = dd.DocumentID WHERE d.DocumentTypeID = 1 AND dd.ProductID = ? AND d.DeliveryDate <= ? "
                + "ORDER BY d.DeliveryDate DESC, dd.DocumentDetailsID DESC LIMIT 1")) {
            ps.setLong(1, ProductID);
            ps.setTimestamp(2, Timestamp.valueOf(at));
            ResultSet rs = ps.executeQuery();
            // Without a row nothing is reset, so earlier values stay.
            if (rs.next()) {
                nabavnaCenaBezPopusta = rs.getDouble("Price");
                nabavnaCena = rs.getDouble("PriceWithDiscount");
                purchacePrice = rs.getDouble("PurchacePrice");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Gives every product the VAT (the back office's "change VAT for all products"). */
    public static void changePDV(int vatID, Connection connection) {
        // There is no WHERE, so every product row gets the VAT.
        try (PreparedStatement ps = connection.prepareStatement("UPDATE `product` SET `VatID` = ?")) {
            ps.setInt(1, vatID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- stock

    /** Documents of the department or its points of sale; two department parameters. */
    private static final String DEP_DOCS = "d.DocumentStatusID IN (1, 2) AND (d.DepartmentID = ? OR d.PointOfSaleID IN "
            + "(SELECT posd.PointOfSaleID FROM pointofsaledepartment posd WHERE posd.DepartmentID = ?)) ";

    /**
     * An opening count (type 11) adds its quantity as counted; other types add quantity times
     * their sign. E.g. after a count of 20, a receiving of 10 with sign 1 and a sale of 3 with
     * sign -1 give 20 + 10 - 3 = 27. Receivings are placed in time by DeliveryDate, everything
     * else by Date. The count's own date falls inside BETWEEN, so the count is part of the sum.
     * Without a count, LAST_COUNT falls back to its fixed early date. Only counts booked to the
     * department itself start the window, not counts of its points of sale.
     */
    private static final String STOCK_SUM = "SUM(IF(d.DocumentTypeID = 11, dd.Quantity, dd.Quantity * dt.Stock))";

    /** Start of counting: the department's last opening count (type 11) up to a time; two parameters. */
    private static final String LAST_COUNT = "COALESCE((SELECT MAX(d0.Date) FROM document d0 WHERE d0.DocumentTypeID = 11 "
            + "AND d0.DocumentStatusID IN (1, 2) AND d0.DepartmentID = ? AND d0.Date <= ?), '1970-01-01')";

    /**
     * Stock per product of the department at a time, joined as s (ProductID, Stock): parameters
     * department, time (last count), department, department, time.
     */
    private static final String STOCK_JOIN = "LEFT JOIN (SELECT dd.ProductID, " + STOCK_SUM + " AS Stock FROM documentdetails dd "
            + "JOIN document d ON d.DocumentID = dd.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
            + "WHERE IF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) BETWEEN " + LAST_COUNT + " AND ? AND " + DEP_DOCS
            + "GROUP BY dd.ProductID) s ON s.ProductID = p.ProductID ";

    /**
     * The order matches STOCK_JOIN's placeholders: department and time for LAST_COUNT, the time
     * again as the upper bound, then the two department parameters of DEP_DOCS.
     */
    private static List<Object> stockParams(int departmentID, Timestamp at) {
        List<Object> l = new ArrayList<>();
        l.add(departmentID);
        l.add(at);
        l.add(at);
        l.add(departmentID);
        l.add(departmentID);
        return l;
    }

    /** Reserved, not yet realized quantities per product in the department, joined as r. */
    private static final String RESERVED_JOIN = "LEFT JOIN (SELECT dd.ProductID, SUM(dd.Quantity) AS Reserved FROM documentdetails dd "
            + "JOIN document d ON d.DocumentID = dd.DocumentID WHERE d.Reservated = 1 AND d.Realized = 0 AND " + DEP_DOCS
            + "GROUP BY dd.ProductID) r ON r.ProductID = p.ProductID ";

    /**
     * With from null, the window starts at the last opening count, which takes two extra
     * parameters; otherwise it starts at from. The counter i keeps the bindings in step either
     * way.
     */
    private static double stockBetween(long productID, int departmentID, Timestamp from, Timestamp to, Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT COALESCE(" + STOCK_SUM + ", 0) FROM documentdetails dd "
                + "JOIN document d ON d.DocumentID = dd.DocumentID JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID "
                + "WHERE dd.ProductID = ? AND IF(d.DocumentTypeID = 1, d.DeliveryDate, d.Date) BETWEEN " + (from == null ? LAST_COUNT : "?")
                + " AND ? AND " + DEP_DOCS)) {
            int i = 1;
            ps.setLong(i++, productID);
            if (from == null) {
                ps.setInt(i++, departmentID);
                ps.setTimestamp(i++, to);
            } else {
                ps.setTimestamp(i++, from);
            }
            ps.setTimestamp(i++, to);
            ps.setInt(i++, departmentID);
            ps.setInt(i, departmentID);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getDouble(1) : 0;
        }
    }

    /** Stock of the product in the department now, counted from the last opening count. */
    public static double getCurrentStock(long productID, int departmentID, Connection connection) {
        try {
            // Now by the JVM clock, not the database's.
            return stockBetween(productID, departmentID, null, new Timestamp(System.currentTimeMillis()), connection);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Stock of the product in the session's department between the opening-stock date and dateTo. */
    public static double getNewCurrentStock(ScreensController controller, LocalDateTime dateFrom, LocalDateTime dateTo, long productID) throws SQLException {
        // Unlike getCurrentStock, errors reach the caller. dateFrom takes the place of the opening
        // count as the start.
        return stockBetween(productID, sessionDepartment(controller), Timestamp.valueOf(dateFrom), Timestamp.valueOf(dateTo), controller.getSettings().getConnection());
    }

    /** Stock of the product in the session's department from dateFrom until now. */
    public static double getStockByProduct(Product product, LocalDateTime dateFrom, ScreensController controller) {
        try {
            return stockBetween(product.getProductID(), sessionDepartment(controller), Timestamp.valueOf(dateFrom),
                    new Timestamp(System.currentTimeMillis()), controller.getSettings().getConnection());
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Goods of the session's department with stock and reserved stock at the end of the given day. */
    public static ObservableList<Product> getNewProductStockList(ScreensController controller, LocalDate date) {
        int dep = sessionDepartment(controller);
        // End of the day: the next midnight less 1 ms, i.e. 23:59:59.999 of date.
        Timestamp at = Timestamp.valueOf(date.plusDays(1).atStartOfDay().minusNanos(1000000));
        // Parameter order: five for STOCK_JOIN, two department IDs for RESERVED_JOIN, then one for
        // the productdepartment filter. Reserved stock has no time bound: every reserved,
        // unrealized document counts, whatever its date.
        List<Object> params = stockParams(dep, at);
        params.add(dep);
        params.add(dep);
        params.add(dep);
        return query(controller.getSettings().getConnection(), SELECT.replace(" FROM product p ", ", COALESCE(s.Stock, 0) AS Stock, COALESCE(r.Reserved, 0) AS Reserved FROM product p ")
                + STOCK_JOIN + RESERVED_JOIN + "WHERE p.ProductTypeID = 1 AND p.ProductID IN (SELECT pd.ProductID FROM productdepartment pd WHERE pd.DepartmentID = ?) "
                + "ORDER BY p.Code", params);
    }

    public static ObservableList<Product> getNewProductStockList(ScreensController controller) {
        return getNewProductStockList(controller, LocalDate.now());
    }

    /** Stock of one product (ID as text) in the department at the end of the given day, per the stock list. */
    public static double getNewReceivingReportByProductId(String productID, ScreensController controller, int departmentID, LocalDate date) {
        try {
            // A product ID that is not a number throws NumberFormatException, which is not caught
            // here.
            return stockBetween(Long.parseLong(productID.trim()), departmentID, null,
                    Timestamp.valueOf(date.plusDays(1).atStartOfDay().minusNanos(1000000)), controller.getSettings().getConnection());
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Goods of the session's department with their stock now, as the basis of an opening count. */
    public static ObservableList<Product> getPocetnoStanjeList(ScreensController controller) {
        // The same list as the stock list for today, so stock counts up to the end of today.
        return getNewProductStockList(controller, LocalDate.now());
    }

    // ---------------------------------------------------------------- lists

    /** Condition for a text filter of the given kind ("Sve", "Sifra"/"Šifra", "Barkod", "Naziv"); adds its parameters. */
    private static String textFilter(String text, String filterType, List<Object> params) {
        // Blank text gives an always-true condition and no parameters, so callers can always join
        // the result with AND. Parameters go onto the caller's list in placeholder order, so
        // anything bound earlier in the SQL must be added first.
        if (text == null || text.trim().isEmpty()) {
            return "1 = 1";
        }
        String t = text.trim();
        String bc = "EXISTS (SELECT 1 FROM barcode b WHERE b.ProductID = p.ProductID AND (b.BarCode = ? OR (b.IsWeight = 1 AND LPAD(b.BarCode, 5, '0') = ?)))";
        String type = filterType == null ? "Sve" : filterType;
        // An unknown type is treated like "Sve". E.g. "Sve" with 12 adds "%12%", "%12%", "12",
        // "12".
        switch (type) {
            case "Naziv":
                params.add("%" + t + "%");
                return "p.Name LIKE ?";
            case "Barkod":
                params.add(t);
                params.add(t);
                return bc;
            // The code must match exactly here, unlike the LIKE used for "Sve".
            case "Sifra":
            case "Šifra":
                params.add(t);
                params.add(t);
                params.add(t);
                return "(p.Code = ? OR " + bc + ")";
            default:
                params.add("%" + t + "%");
                params.add("%" + t + "%");
                params.add(t);
                params.add(t);
                return "(p.Code LIKE ? OR p.Name LIKE ? OR " + bc + ")";
        }
    }

    /** All active products by code. */
    public static ArrayList<Product> getList(Connection connection) {
        // Ordering by length first makes numeric codes sort by value: "9" comes before "10".
        return new ArrayList<>(query(connection, SELECT + "WHERE p.Active = 1 ORDER BY LENGTH(p.Code), p.Code"));
    }

    /** Active products matching the text, at most limit rows. */
    public static ArrayList<Product> getList(String text, String filterType, int limit, Connection connection) {
        List<Object> params = new ArrayList<>();
        String where = textFilter(text, filterType, params);
        // The limit is bound last because LIMIT ? ends the SQL.
        params.add(limit);
        return new ArrayList<>(query(connection, SELECT + "WHERE p.Active = 1 AND " + where + " ORDER BY LENGTH(p.Code), p.Code LIMIT ?", params));
    }

    /** Active products offered in the department. */
    public static ArrayList<Product> getListByDepartment(int departmentID, Connection connection) {
        return new ArrayList<>(query(connection, SELECT + "WHERE p.Active = 1 AND p.ProductID IN "
                + "(SELECT pd.ProductID FROM productdepartment pd WHERE pd.DepartmentID = ?) ORDER BY LENGTH(p.Code), p.Code", departmentID));
    }

    public static ArrayList<Product> getListByDepartmentAndFilter(String text, int departmentID, Connection connection, String filterType, int limit) {
        List<Object> params = new ArrayList<>();
        String where = textFilter(text, filterType, params);
        params.add(departmentID);
        params.add(limit);
        return new ArrayList<>(query(connection, SELECT + "WHERE p.Active = 1 AND " + where + " AND p.ProductID IN "
                + "(SELECT pd.ProductID FROM productdepartment pd WHERE pd.DepartmentID = ?) ORDER BY LENGTH(p.Code), p.Code LIMIT ?", params));
    }

    public static ObservableList<Product> getListByDepartmentAndFilter(String text, int departmentID, String filterType, ScreensController controller) {
        // 100000 rows is the cap of this variant.
        return FXCollections.observableArrayList(getListByDepartmentAndFilter(text, departmentID, controller.getSettings().getConnection(), filterType, 100000));
    }

    /** Attaches each product's additional field values, read in one query. */
    private static void attachAditionalFields(List<Product> products, Connection connection) {
        if (products.isEmpty()) {
            return;
        }
        // Every product gets a fresh empty list first, so a product without links ends with an
        // empty list, not an older one.
        Map<Long, Product> byId = new HashMap<>();
        for (Product p : products) {
            p.listAditionalFieldDetailsProduct = FXCollections.observableArrayList();
            byId.put(p.ProductID, p);
        }
        // One query reads every link in the table; rows of products not in the list are skipped.
        try (PreparedStatement ps = connection.prepareStatement(AditionalFieldDetailsProduct.SELECT + "ORDER BY afdp.AditionalFieldDetailsProductID")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Product p = byId.get(rs.getLong("ProductID"));
                if (p != null) {
                    p.listAditionalFieldDetailsProduct.add(AditionalFieldDetailsProduct.fromRow(rs));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Columns for till lists: department row, price now in the department; optionally stock. */
    private static String tillSelect(boolean doStock) {
        // The productdepartment join has a placeholder before any in STOCK_JOIN, which is why
        // tillParams binds the department first. Only active department rows are joined, so
        // products not offered there drop out.
        return SELECT.replace(" FROM product p ", ", pd.ProductDepartmentID, "
                + (doStock ? "COALESCE(s.Stock, 0) AS Stock, COALESCE(r.Reserved, 0) AS Reserved, " : "")
                + "pd.AverageValue FROM product p JOIN productdepartment pd ON pd.ProductID = p.ProductID AND pd.DepartmentID = ? AND pd.Active = 1 ")
                + (doStock ? STOCK_JOIN + RESERVED_JOIN : "");
    }

    /**
     * Order: the join's department, five stock parameters, two for reservations. Callers then add
     * the text filter and any limit.
     */
    private static List<Object> tillParams(int dep, boolean doStock) {
        List<Object> params = new ArrayList<>();
        params.add(dep);
        if (doStock) {
            params.addAll(stockParams(dep, new Timestamp(System.currentTimeMillis())));
            params.add(dep);
            params.add(dep);
        }
        return params;
    }

    /**
     * One price query per product, using the department's object.
     */
    private static ObservableList<Product> priced(ObservableList<Product> list, int dep, Connection connection) {
        for (Product p : list) {
            p.price = getCurrentPrice(p.ProductID, dep, false, connection);
        }
        attachAditionalFields(list, connection);
        return list;
    }

    /**
     * Active products of the session's department matching the text, at most limit ("Sve" or a
     * number) rows, each with its department row, price and, with doStock, stock and reserved
     * stock. The till looks products up with "Šifra" (code, barcode or 5-digit weight code).
     */
    public static ObservableList<Product> getNewTrgovinaList(ScreensController controller, String limit, String filterType, String text, boolean doStock) {
        int dep = sessionDepartment(controller);
        List<Object> params = tillParams(dep, doStock);
        String where = textFilter(text, filterType, params);
        int max;
        try {
            // "Sve" or any other non-number means no limit.
            max = Integer.parseInt(limit.trim());
        } catch (NumberFormatException e) {
            max = Integer.MAX_VALUE;
        }
        params.add(max);
        Connection connection = controller.getSettings().getConnection();
        // The department row's Sort comes first, then code length and code.
        return priced(query(connection, tillSelect(doStock) + "WHERE p.Active = 1 AND " + where
                + " ORDER BY pd.Sort, LENGTH(p.Code), p.Code LIMIT ?", params), dep, connection);
    }

    /** Appends "AND column IN (...)" unless the comma separated ID list is empty or holds -1 (all). */
    private static String idFilter(String column, String ids, List<Object> params) {
        if (ids == null || ids.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            if (id.trim().equals("-1")) {
                return "";
            }
            sb.append(sb.length() == 0 ? "?" : ",?");
            // A non-numeric ID throws NumberFormatException. E.g. "4, 7" gives " AND col IN (?,?)"
            // with 4 and 7 bound.
            params.add(Long.parseLong(id.trim()));
        }
        return " AND " + column + " IN (" + sb + ")";
    }

    /** "-1" all, "1" yes, "0" no. */
    private static String flagFilter(String expression, String flag) {
        if (flag == null || flag.equals("-1")) {
            return "";
        }
        // Only the constant 1 or 0 goes into the SQL; any flag other than "-1" and "1" counts as
        // no.
        return " AND " + expression + " = " + (flag.equals("1") ? "1" : "0");
    }

    /**
     * Weight products are those with at least one weight barcode.
     */
    private static final String WEIGHT = "EXISTS (SELECT 1 FROM barcode wb WHERE wb.ProductID = p.ProductID AND wb.IsWeight = 1)";

    /**
     * Active products of the session's department for the till's detailed search: by category,
     * VAT, discount allowed, measurable and weight flags, and per additional field (key) one of
     * the chosen details (values); each filter in "-1" form means all.
     */
    public static ObservableList<Product> getFilteredDetailsListNew(String productCategoryIDS, String vatIDS, String popustDozvoljen, String merljiv,
            String tezinski, HashMap<Long, ObservableList<Long>> aditionalFields, ScreensController controller) {
        int dep = sessionDepartment(controller);
        List<Object> params = tillParams(dep, true);
        StringBuilder where = new StringBuilder("WHERE p.Active = 1");
        where.append(idFilter("p.ProductCategoryID", productCategoryIDS, params));
        where.append(idFilter("p.VatID", vatIDS, params));
        where.append(flagFilter("p.DiscountAllowed", popustDozvoljen)).append(flagFilter("p.Measurable", merljiv)).append(flagFilter(WEIGHT, tezinski));
        if (aditionalFields != null) {
            for (Map.Entry<Long, ObservableList<Long>> e : aditionalFields.entrySet()) {
                // A field with no chosen details, or with -1 among them, does not filter.
                if (e.getValue() == null || e.getValue().isEmpty() || e.getValue().contains(-1L)) {
                    continue;
                }
                where.append(" AND EXISTS (SELECT 1 FROM aditionalfielddetailsproduct a WHERE a.ProductID = p.ProductID AND a.AditionalFieldID = ?");
                // The field ID binds before the detail IDs that idFilter adds, matching their
                // order in the SQL. Details of one field are alternatives; separate fields must
                // all match.
                params.add(e.getKey());
                where.append(idFilter("a.AditionalFieldDetailsID", joinIds(e.getValue()), params)).append(")");
            }
        }
        Connection connection = controller.getSettings().getConnection();
        return priced(query(connection, tillSelect(true) + where + " ORDER BY LENGTH(p.Code), p.Code", params), dep, connection);
    }

    /**
     * Back to comma-separated text so that idFilter can parse it.
     */
    private static String joinIds(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    /**
     * Products for the back-office products screen: active or inactive ones, filtered by the
     * departments and points of sale (through their departments) that offer them, product type,
     * category, additional fields and their details, VAT and the three yes/no flags. Each comes
     * with its price valid now (regular lists of any object).
     */
    public static ObservableList<Product> getNewFilteredList(String departmentIDS, String pointOfSaleIDS, String productTypeIDS, String productCategoryIDS,
            String aditionalFiledIDS, String aditionalFiledDetailsIDS, String vatIDS, boolean active, String popustDozvoljen, String merljiv,
            String tezinski, ScreensController controller) {
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder("WHERE p.Active = ?");
        // active binds first, for the WHERE's first placeholder; each filter then adds its own in
        // SQL order.
        params.add(active);
        String deps = idFilter("pd.DepartmentID", departmentIDS, params);
        if (!deps.isEmpty()) {
            where.append(" AND EXISTS (SELECT 1 FROM productdepartment pd WHERE pd.ProductID = p.ProductID").append(deps).append(")");
        }
        String pos = idFilter("posd.PointOfSaleID", pointOfSaleIDS, params);
        // Points of sale reach products through the departments that serve them.
        if (!pos.isEmpty()) {
            where.append(" AND EXISTS (SELECT 1 FROM productdepartment pd JOIN pointofsaledepartment posd ON posd.DepartmentID = pd.DepartmentID "
                    + "WHERE pd.ProductID = p.ProductID").append(pos).append(")");
        }
        where.append(idFilter("p.ProductTypeID", productTypeIDS, params));
        where.append(idFilter("p.ProductCategoryID", productCategoryIDS, params));
        String af = idFilter("a.AditionalFieldID", aditionalFiledIDS, params);
        if (!af.isEmpty()) {
            where.append(" AND EXISTS (SELECT 1 FROM aditionalfielddetailsproduct a WHERE a.ProductID = p.ProductID").append(af).append(")");
        }
        // The filter dialog starts with every detail checked: a product is left out only for a
        // value whose detail was unchecked, so products without values stay in.
        String afd = idFilter("a.AditionalFieldDetailsID", aditionalFiledDetailsIDS, params);
        // The replace below depends on idFilter producing the text " IN (".
        if (!afd.isEmpty()) {
            where.append(" AND NOT EXISTS (SELECT 1 FROM aditionalfielddetailsproduct a WHERE a.ProductID = p.ProductID")
                    .append(afd.replace(" IN (", " NOT IN (")).append(")");
        }
        where.append(idFilter("p.VatID", vatIDS, params));
        where.append(flagFilter("p.DiscountAllowed", popustDozvoljen)).append(flagFilter("p.Measurable", merljiv)).append(flagFilter(WEIGHT, tezinski));
        Connection connection = controller.getSettings().getConnection();
        ObservableList<Product> list = query(connection, SELECT + where + " ORDER BY LENGTH(p.Code), p.Code", params);
        for (Product p : list) {
            // Department 0 means the regular lists of every object, so the latest entry across
            // objects sets the price.
            p.price = getCurrentPrice(p.ProductID, 0, false, connection);
        }
        return list;
    }

    // ---------------------------------------------------------------- reports

    /**
     * Stock list (lager) of goods in the department at the end of the given day: products
     * matching the text (code, name or barcode) and, when detail IDs are given, having one of
     * those additional field details. Each has its stock, last purchase price, average purchase
     * price (department row) and selling price at that day; ordered by code, barcode or name.
     * The flags for purchase and selling columns only decide which values are read; the ones not
     * asked for stay 0. The fields list, when not empty, gets each product's field values.
     */
    public static ObservableList<Product> getNewReceivingReport(String filter, ObservableList<AditionalField> aditionalFields, String aditionalFieldDetailsIDS,
            ScreensController controller, int departmentID, LocalDate date, boolean orderByCode, boolean orderByBarcode, boolean orderByName,
            boolean lastPurchasePrice, boolean averagePurchaseValue, boolean averagePurchasePrice, boolean lastPurchaseValue,
            boolean sellingPrice, boolean sellingValue) {
        Timestamp at = Timestamp.valueOf(date.plusDays(1).atStartOfDay().minusNanos(1000000));
        List<Object> params = stockParams(departmentID, at);
        // The department for the productdepartment join is bound after the five stock parameters
        // because the join follows STOCK_JOIN. The department row is required but need not be
        // active.
        params.add(departmentID);
        StringBuilder where = new StringBuilder("WHERE p.ProductTypeID = 1");
        if (filter != null && !filter.trim().isEmpty()) {
            where.append(" AND (p.Code LIKE ? OR p.Name LIKE ? OR EXISTS (SELECT 1 FROM barcode b WHERE b.ProductID = p.ProductID AND b.BarCode LIKE ?))");
            for (int i = 0; i < 3; i++) {
                params.add("%" + filter.trim() + "%");
            }
        }
        String afd = idFilter("a.AditionalFieldDetailsID", aditionalFieldDetailsIDS, params);
        if (!afd.isEmpty()) {
            where.append(" AND EXISTS (SELECT 1 FROM aditionalfielddetailsproduct a WHERE a.ProductID = p.ProductID").append(afd).append(")");
        }
        // Barcode order wins over name order, and code order is the fallback, so orderByCode is
        // not read.
        String order = orderByBarcode ? "BarCode" : orderByName ? "p.Name" : "LENGTH(p.Code), p.Code";
        Connection connection = controller.getSettings().getConnection();
        ObservableList<Product> list = query(connection, SELECT.replace(" FROM product p ", ", COALESCE(s.Stock, 0) AS Stock, pd.AverageValue FROM product p ")
                + STOCK_JOIN + "JOIN productdepartment pd ON pd.ProductID = p.ProductID AND pd.DepartmentID = ? " + where + " ORDER BY " + order, params);
        // Purchase and selling prices are taken as of the end of that day.
        LocalDateTime end = at.toLocalDateTime();
        for (Product p : list) {
            if (lastPurchasePrice || lastPurchaseValue) {
                p.readLastPurchase(end, connection);
            }
            if (!averagePurchasePrice && !averagePurchaseValue) {
                // The average from the department row is cleared when neither average column is
                // asked for. The last purchase fields stay 0 when they are not read.
                p.srednjaNabavnaCena = 0;
            }
            if (sellingPrice || sellingValue) {
                p.price = getCurrentPriceBeforeDate(p.ProductID, departmentID, false, end, connection);
            }
        }
        if (aditionalFields != null && !aditionalFields.isEmpty()) {
            attachAditionalFields(list, connection);
        }
        return list;
    }

    /**
     * Stock list of the central warehouse: goods matching the text and details, with their stock
     * over all documents of the warehouse (status 1 or 2), last purchase price and price now.
     */
    public static ObservableList<Product> getNewReceivingReportCentralniMagacin(String filter, ObservableList<AditionalField> aditionalFields,
            String aditionalFieldDetailsIDS, ScreensController controller, long warehouseID) {
        List<Object> params = new ArrayList<>();
        // The warehouse ID binds first because the stock join, with its placeholder, comes before
        // WHERE.
        params.add(warehouseID);
        // Only products with some document in the warehouse are kept, even when their sum is 0.
        // There is no date bound and no opening count: every document in status 1 or 2 counts.
        StringBuilder where = new StringBuilder("WHERE p.ProductTypeID = 1 AND s.ProductID IS NOT NULL");
        if (filter != null && !filter.trim().isEmpty()) {
            where.append(" AND (p.Code LIKE ? OR p.Name LIKE ? OR EXISTS (SELECT 1 FROM barcode b WHERE b.ProductID = p.ProductID AND b.BarCode LIKE ?))");
            for (int i = 0; i < 3; i++) {
                params.add("%" + filter.trim() + "%");
            }
        }
        String afd = idFilter("a.AditionalFieldDetailsID", aditionalFieldDetailsIDS, params);
        if (!afd.isEmpty()) {
            where.append(" AND EXISTS (SELECT 1 FROM aditionalfielddetailsproduct a WHERE a.ProductID = p.ProductID").append(afd).append(")");
        }
        Connection connection = controller.getSettings().getConnection();
        ObservableList<Product> list = query(connection, SELECT.replace(" FROM product p ", ", s.Stock FROM product p ")
                + "LEFT JOIN (SELECT dd.ProductID, " + STOCK_SUM + " AS Stock FROM documentdetails dd JOIN document d ON d.DocumentID = dd.DocumentID "
                + "JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID WHERE d.DocumentStatusID IN (1, 2) AND d.WarehouseID = ? "
                + "GROUP BY dd.ProductID) s ON s.ProductID = p.ProductID " + where + " ORDER BY LENGTH(p.Code), p.Code", params);
        for (Product p : list) {
            p.readLastPurchase(LocalDateTime.now(), connection);
            // Price from any object's regular list.
            p.price = getCurrentPrice(p.ProductID, 0, false, connection);
        }
        if (aditionalFields != null && !aditionalFields.isEmpty()) {
            attachAditionalFields(list, connection);
        }
        return list;
    }

    /**
     * Sold products (daily turnover documents, type 3, not cancelled) of the point of sale (-1:
     * all) between the dates and day times, optionally limited to product groups, additional
     * field details and categories (comma separated IDs) and to a code/name text. Per product and
     * price: Stock holds the quantity sold, Price the price, Discount the discount and the lager
     * value (getValueLager) the amount. Ordered by quantity, by name or by code.
     */
    public static ObservableList<Product> getReceivingReportSalesProducts(ScreensController controller, PointOfSale pointOfSale, TimeSpinner timeFrom,
            TimeSpinner timeTo, DatePicker dateFrom, DatePicker dateTo, CheckBox allGroups, String groups, CheckBox allAditionalFields,
            StringBuilder aditionalFieldDetails, CheckBox allCategories, StringBuilder categories, String filter, boolean orderByQuantity,
            boolean orderByName) {
        List<Object> params = new ArrayList<>();
        // An end time of 00:00:00 means up to the end of the day. Times are bound as the editors'
        // text.
        String to = timeTo.getEditor().getText().equals("00:00:00") ? "23:59:59" : timeTo.getEditor().getText();
        // Dates bind as yyyy-MM-dd text. The date range applies to the work day's date and the
        // time range to each document's own time, so a time range with from later than to matches
        // nothing.
        params.add(dateFrom.getValue().toString());
        params.add(dateTo.getValue().toString());
        params.add(timeFrom.getEditor().getText());
        params.add(to);
        // Documents that are the parent in a relationship of type 2 are left out.
        StringBuilder where = new StringBuilder("WHERE d.DocumentTypeID = 3 AND d.DocumentStatusID IN (1, 2) "
                + "AND d.DocumentID NOT IN (SELECT dr.DocumentParentID FROM documentrelationship dr WHERE dr.RelationshipTypeID = 2) "
                + "AND DATE(w.Date) BETWEEN ? AND ? AND TIME(d.Date) BETWEEN ? AND ?");
        if (pointOfSale != null && pointOfSale.getPointOfSaleID() != -1) {
            where.append(" AND d.PointOfSaleID = ?");
            params.add(pointOfSale.getPointOfSaleID());
        }
        // FIND_IN_SET compares whole items of a comma list, so "3,12" matches 3 and 12 but not 1;
        // a space after a comma stops the next item from matching.
        if (allGroups != null && !allGroups.isSelected() && groups != null && !groups.isEmpty()) {
            where.append(" AND EXISTS (SELECT 1 FROM productgroupdetails pgd WHERE pgd.ProductID = dd.ProductID AND FIND_IN_SET(pgd.ProductGroupID, ?) > 0)");
            params.add(groups);
        }
        // aditionalFieldDetails and categories must not be null when their all-box is unchecked.
        if (allAditionalFields != null && !allAditionalFields.isSelected() && aditionalFieldDetails.length() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM aditionalfielddetailsproduct a WHERE a.ProductID = dd.ProductID AND FIND_IN_SET(a.AditionalFieldDetailsID, ?) > 0)");
            params.add(aditionalFieldDetails.toString());
        }
        if (allCategories != null && !allCategories.isSelected() && categories.length() > 0) {
            where.append(" AND FIND_IN_SET(p.ProductCategoryID, ?) > 0");
            params.add(categories.toString());
        }
        if (filter != null && !filter.isEmpty()) {
            where.append(" AND (p.Code LIKE ? OR p.Name LIKE ?)");
            params.add("%" + filter + "%");
            params.add("%" + filter + "%");
        }
        String order = orderByQuantity ? "Stock DESC" : orderByName ? "p.Name" : "LENGTH(p.Code), p.Code";
        ObservableList<Product> list = FXCollections.observableArrayList();
        // The replace puts the sales lines in place of product as the base table and keeps
        // SELECT's joins behind it. The SUM goes into Stock, so getValueLager gives quantity times
        // sold price, e.g. 3 × 150.00 = 450.00. A product sold at two prices or discounts gives
        // two rows.
        String sql = SELECT.replace(" FROM product p ", ", SUM(dd.Quantity) AS Stock, dd.PriceWithDiscount AS SoldPrice, dd.Discount AS SoldDiscount "
                + "FROM documentdetails dd JOIN document d ON d.DocumentID = dd.DocumentID JOIN workday w ON w.WorkDayID = d.WorkDayID "
                + "JOIN product p ON p.ProductID = dd.ProductID ") + where + " GROUP BY p.ProductID, dd.PriceWithDiscount, dd.Discount ORDER BY " + order;
        try (PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Product p = fill(rs);
                p.price = rs.getDouble("SoldPrice");
                p.discount = rs.getDouble("SoldDiscount");
                list.add(p);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Products for the printed price list: active ones matching the text (code, name, barcode),
     * of the VAT and category (-1: all), each with its price valid now in the session's department.
     */
    public static ObservableList<Product> getProductPriceList(ScreensController controller, String filter, int vatID, int productCategoryID) {
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder("WHERE p.Active = 1");
        // The filter is used as typed, without trimming.
        if (filter != null && !filter.isEmpty()) {
            where.append(" AND (p.Code LIKE ? OR p.Name LIKE ? OR EXISTS (SELECT 1 FROM barcode b WHERE b.ProductID = p.ProductID AND b.BarCode LIKE ?))");
            for (int i = 0; i < 3; i++) {
                params.add("%" + filter + "%");
            }
        }
        if (vatID != -1) {
            where.append(" AND p.VatID = ?");
            params.add(vatID);
        }
        if (productCategoryID != -1) {
            where.append(" AND p.ProductCategoryID = ?");
            params.add(productCategoryID);
        }
        Connection connection = controller.getSettings().getConnection();
        ObservableList<Product> list = query(connection, SELECT + where + " ORDER BY LENGTH(p.Code), p.Code", params);
        // Priced in the session's department, one query per product.
        int dep = sessionDepartment(controller);
        for (Product p : list) {
            p.price = getCurrentPrice(p.ProductID, dep, false, connection);
        }
        return list;
    }

    /**
     * The header order must match lagerRow.
     */
    private static final String[] LAGER_HEADER = {"Šifra", "Bar kod", "Naziv", "JM", "Stanje", "Nabavna cena", "Nabavna vrednost", "Cena", "Vrednost"};

    private static String[] lagerRow(Product p) {
        // A null barcode or unit prints as empty.
        return new String[] {p.Code, p.barcode == null ? "" : p.barcode, p.Name, p.UnitName == null ? "" : p.UnitName, fmt(p.stock),
                fmt(p.nabavnaCena), fmt(p.getNabavnaCenaValue()), fmt(p.price), fmt(p.getValueLager())};
    }

    private static String fmt(double d) {
        // Formats with the JVM's default locale, so the decimal mark follows it, e.g. "12,50"
        // under a Serbian locale.
        return String.format("%.2f", d);
    }

    private static String file(String path, String name, String extension) {
        // The extension is added unless the name already ends with it, in any letter case. An
        // empty path leaves the name relative to the working directory. A separator is added when
        // missing, e.g. "out" and "lager" give "out/lager.xlsx" where the separator is "/".
        String n = name.toLowerCase().endsWith(extension) ? name : name + extension;
        return path == null || path.isEmpty() ? n : (path.endsWith(java.io.File.separator) ? path : path + java.io.File.separator) + n;
    }

    private static void toExcel(String sheetName, String[] header, List<String[]> rows, String fileName) {
        // An existing file is overwritten. Every cell, numbers included, is written as text.
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(fileName)) {
            Sheet sheet = wb.createSheet(sheetName);
            Row h = sheet.createRow(0);
            for (int i = 0; i < header.length; i++) {
                h.createCell(i).setCellValue(header[i]);
            }
            int r = 1;
            for (String[] row : rows) {
                Row x = sheet.createRow(r++);
                for (int i = 0; i < row.length; i++) {
                    x.createCell(i).setCellValue(row[i]);
                }
            }
            wb.write(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the stock list to path/name(.xlsx). */
    public static void getReceivingReportToExcel(ScreensController controller, List<Product> products, String path, String name) {
        List<String[]> rows = new ArrayList<>();
        for (Product p : products) {
            rows.add(lagerRow(p));
        }
        toExcel("Lager", LAGER_HEADER, rows, file(path, name, ".xlsx"));
    }

    /** Writes the stock list as a table to path/name(.pdf). */
    public static void getReceivingReportToPDF(ScreensController controller, List<Product> products, String path, String name) {
        Document document = new Document(PageSize.A4.rotate());
        // document.close runs inside the try, so the PDF is finished before the stream closes.
        try (FileOutputStream out = new FileOutputStream(file(path, name, ".pdf"))) {
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph("Lager lista"));
            PdfPTable table = new PdfPTable(LAGER_HEADER.length);
            for (String h : LAGER_HEADER) {
                table.addCell(h);
            }
            for (Product p : products) {
                for (String cell : lagerRow(p)) {
                    table.addCell(cell);
                }
            }
            document.add(table);
            document.close();
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
        }
    }

    /** Writes the price list (code, barcode, name, VAT, category, price) to path/name(.xlsx). */
    public static void getPriceListToExcel(ScreensController controller, List<Product> products, String path, String name) {
        List<String[]> rows = new ArrayList<>();
        for (Product p : products) {
            rows.add(new String[] {p.Code, p.barcode == null ? "" : p.barcode, p.Name, p.VatName == null ? "" : p.VatName,
                    p.CategoryName == null ? "" : p.CategoryName, fmt(p.price)});
        }
        toExcel("Cenovnik", new String[] {"Šifra", "Bar kod", "Naziv", "PDV", "Kategorija", "Cena"}, rows, file(path, name, ".xlsx"));
    }

    // ---------------------------------------------------------------- writing

    /** Stores a new product; its ID is set from the generated key and returned. */
    public long insert(User user, Connection connection) throws SQLException {
        // sysDTCreated comes from the database clock; the object's own field is not updated.
        String query = "INSERT INTO `product` (`Code`, `PLUCode`, `Name`, `ShortName`, `UnitID`, `VatID`, `ProductCategoryID`, `ProductTypeID`, "
                + "`NetAmountTypeID`, `NetAmount`, `Active`, `Measurable`, `DiscountAllowed`, `WriteOff`, `sysDTCreated`, `sysUserAddID`) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW(), ?)";
        try (PreparedStatement ps = connection.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS)) {
            // bind fills placeholders 1 to 14 and returns 15, the next free position.
            int i = bind(ps);
            ps.setLong(i, user.getUserID());
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            if (keys.next()) {
                ProductID = keys.getLong(1);
            }
        }
        return ProductID;
    }

    /**
     * insert, update and updateByCode all rely on these positions, so their column lists must keep
     * this order.
     */
    private int bind(PreparedStatement ps) throws SQLException {
        ps.setString(1, Code);
        ps.setString(2, Plucode);
        ps.setString(3, Name);
        ps.setString(4, ShortName);
        ps.setInt(5, UnitID);
        ps.setInt(6, VatID);
        ps.setInt(7, ProductCategoryID);
        ps.setInt(8, ProductTypeID);
        ps.setInt(9, NetAmountTypeID);
        ps.setDouble(10, NetAmount);
        ps.setBoolean(11, Active);
        ps.setBoolean(12, Measurable);
        ps.setBoolean(13, DiscountAllowed);
        ps.setDouble(14, WriteOff);
        return 15;
    }

    /** Writes the product's fields, taking the measurable and discount flags as shown on screen. */
    public void update(User user, boolean measurable, boolean discountAllowed, Connection connection) throws SQLException {
        // The flags are set on the object before the write and stay set even if the write fails.
        Measurable = measurable;
        DiscountAllowed = discountAllowed;
        String query = "UPDATE `product` SET `Code` = ?, `PLUCode` = ?, `Name` = ?, `ShortName` = ?, `UnitID` = ?, `VatID` = ?, `ProductCategoryID` = ?, "
                + "`ProductTypeID` = ?, `NetAmountTypeID` = ?, `NetAmount` = ?, `Active` = ?, `Measurable` = ?, `DiscountAllowed` = ?, `WriteOff` = ?, "
                + "`sysDTEdit` = NOW(), `sysUserEditID` = ? WHERE `ProductID` = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            int i = bind(ps);
            ps.setLong(i++, user.getUserID());
            ps.setLong(i, ProductID);
            ps.executeUpdate();
        }
    }

    /**
     * Updates the product whose code equals this one's (as the SAP material update does) and
     * takes that row's ID; returns the number of rows updated, 0 when the code is new.
     */
    public int updateByCode(ScreensController controller) {
        Connection connection = controller.getSettings().getConnection();
        String query = "UPDATE `product` SET `Code` = ?, `PLUCode` = ?, `Name` = ?, `ShortName` = ?, `UnitID` = ?, `VatID` = ?, `ProductCategoryID` = ?, "
                + "`ProductTypeID` = ?, `NetAmountTypeID` = ?, `NetAmount` = ?, `Active` = ?, `Measurable` = ?, `DiscountAllowed` = ?, `WriteOff` = ?, "
                + "`sysDTEdit` = NOW(), `sysUserEditID` = ? WHERE `Code` = ?";
        // Every row with this code is updated, so n exceeds 1 when the code repeats; the ID is
        // then taken from the lowest of those rows.
        try (PreparedStatement ps = connection.prepareStatement(query);
             PreparedStatement id = connection.prepareStatement("SELECT ProductID FROM product WHERE Code = ? ORDER BY ProductID LIMIT 1")) {
            int i = bind(ps);
            // controller.getUser() must not be null.
            ps.setLong(i++, controller.getUser().getUserID());
            ps.setString(i, Code);
            int n = ps.executeUpdate();
            if (n > 0) {
                id.setString(1, Code);
                ResultSet rs = id.executeQuery();
                if (rs.next()) {
                    ProductID = rs.getLong(1);
                }
            }
            return n;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Stores the active flag alone. */
    public void updateProductByActivity(Connection connection) {
        // Stamps sysDTEdit but not sysUserEditID.
        try (PreparedStatement ps = connection.prepareStatement("UPDATE `product` SET `Active` = ?, `sysDTEdit` = NOW() WHERE `ProductID` = ?")) {
            ps.setBoolean(1, Active);
            ps.setLong(2, ProductID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Marks the product as changed now (after its additional fields changed), for synchronization. */
    public void updateProductBySysDTEdit(Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE `product` SET `sysDTEdit` = NOW() WHERE `ProductID` = ?")) {
            ps.setLong(1, ProductID);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
