/*
 * Checks article lookup, the till's search and detail filters, stock per department and current
 * price against the live database. till() points the controller at the configured point of sale
 * and stores that point's department in the static dep. Every case calls till() first, so dep is
 * set before product() uses it to offer articles in the till. Barcodes, documents, lines and price
 * entries are written through the project's classes, and codes carry U so runs do not collide. The
 * private weight-code check and fields of TrgovinaController are reached by reflection.
 */
package rs.dorvenor.master.dal.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.trgovina.controller.TrgovinaController;

/** Finding articles (code, barcode, weight barcode), the till's filters, stock per department and the current price. */
class ProductRulesTest {

    /**
     * Run suffix: nanoTime modulo 10^8, used in every code, name and barcode this class writes.
     */
    private static final String U = Long.toString(System.nanoTime() % 100000000L);
    /**
     * One hour in milliseconds, used to place document and price dates.
     */
    private static final long HOUR = 3600_000L;
    /** The department of the till's point of sale. */
    private static int dep;

    @Test
    void tillFindsArticleByCodeBarcodeAndWeightBarcode() throws Exception {
        ScreensController sc = till();
        Connection c = sc.getSettings().getConnection();
        Product p = product(sc, "TPA" + U, "Sir tproduct " + U, 1, true, true);
        // A regular barcode for the article, which getByBarcode and the till's search must find.
        barcode(c, p, "86" + U + "001", false);
        int n;
        // A random four-digit scale code from 1000 to 9999 that exists neither as n nor as "0" +
        // n, so a lookup by either form finds only this article.
        do {
            n = 1000 + new Random().nextInt(9000);
        } while (Barcode.barcodeExsists("" + n, "", c) || Barcode.barcodeExsists("0" + n, "", c));
        barcode(c, p, "" + n, true); // a 4-digit scale code is matched by its 5-digit form

        assertEquals(p.getProductID(), Product.getByCode("TPA" + U, c).getProductID());
        assertEquals(p.getProductID(), Product.getByBarcode("86" + U + "001", c).getProductID());
        assertNull(Product.getByCode("TPA" + U + "X", c));
        assertNull(Product.getByBarcode("86" + U + "009", c));

        // The till: a 13-digit scan starting with the weight prefix (tezinskiBarKod) gives weight and article code.
        String scan = sc.getSettings().getTezinskiBarKod() + "0" + n + "01500" + "7";
        // The controller is built on the FX thread. Its private controller field is set by
        // reflection because checkIfWeightCode reads the settings through it.
        TrgovinaController till = TestSupport.onFx(TrgovinaController::new);
        field("controller").set(till, sc);
        Method check = TrgovinaController.class.getDeclaredMethod("checkIfWeightCode", String.class);
        check.setAccessible(true);
        assertTrue((Boolean) check.invoke(till, scan));
        assertEquals(1.5, (Double) field("weight").get(till), 1e-9);
        // Rejected inputs: a different two-character prefix, only 12 characters, and a trailing
        // "*" for quantity entry.
        assertFalse((Boolean) check.invoke(till, "99" + scan.substring(2)), "other prefix");
        assertFalse((Boolean) check.invoke(till, scan.substring(0, 12)), "12 digits");
        assertFalse((Boolean) check.invoke(till, scan.substring(0, 12) + "*"), "quantity entry");
        // With limit "1" in Šifra mode, the five-character scale code cut from the scan, the
        // article code and the barcode each find exactly this article.
        for (String text : new String[] {scan.substring(2, 7), "TPA" + U, "86" + U + "001"}) {
            assertEquals(List.of(p.getProductID()), ids(Product.getNewTrgovinaList(sc, "1", "Šifra", text, false)), text);
        }

        // Not offered in the till's department, or inactive: the till does not find it.
        product(sc, "TPB" + U, "Sir tproduct drugi " + U, 1, true, false);
        assertTrue(Product.getNewTrgovinaList(sc, "1", "Šifra", "TPB" + U, false).isEmpty());
        p.setActive(false);
        // Setting the article inactive alone removes it from the till's results.
        p.updateProductByActivity(c);
        assertTrue(Product.getNewTrgovinaList(sc, "1", "Šifra", "TPA" + U, false).isEmpty());
    }

    @Test
    void tillFiltersByKindAndByDetails() throws Exception {
        ScreensController sc = till();
        Connection c = sc.getSettings().getConnection();
        Product plain = product(sc, "TPF" + U + "1", "Mleko tpfilter" + U, 2, true, true);
        barcode(c, plain, "87" + U + "001", false);
        // Same VAT (2) for both articles, differing in discount and in a four-character weight
        // barcode ending in U's last four digits.
        Product weighed = product(sc, "TPF" + U + "2", "Meso tpfilter" + U, 2, false, true);
        barcode(c, weighed, "7" + U.substring(U.length() - 4), true);

        // In Sve mode, a name fragment and a code prefix both find both articles, plain before
        // weighed.
        assertEquals(List.of(plain.getProductID(), weighed.getProductID()), ids(Product.getNewTrgovinaList(sc, "Sve", "Sve", "tpfilter" + U, false)));
        assertEquals(List.of(plain.getProductID(), weighed.getProductID()), ids(Product.getNewTrgovinaList(sc, "Sve", "Sve", "TPF" + U, false)));
        // The limit "1" cuts the same search to one row.
        assertEquals(1, Product.getNewTrgovinaList(sc, "1", "Sve", "tpfilter" + U, false).size(), "limit");
        assertEquals(List.of(plain.getProductID()), ids(Product.getNewTrgovinaList(sc, "Sve", "Sve", "87" + U + "001", false)));
        assertEquals(List.of(weighed.getProductID()), ids(Product.getNewTrgovinaList(sc, "Sve", "Naziv", "Meso tpfilter" + U, false)));
        assertTrue(Product.getNewTrgovinaList(sc, "Sve", "Naziv", "TPF" + U, false).isEmpty(), "Naziv ignores the code");
        // Šifra matches whole codes only, so the shared prefix finds nothing. Naziv and Barkod
        // search only their own field.
        assertTrue(Product.getNewTrgovinaList(sc, "Sve", "Šifra", "TPF" + U, false).isEmpty(), "Šifra needs the whole code");
        assertEquals(List.of(plain.getProductID()), ids(Product.getNewTrgovinaList(sc, "Sve", "Barkod", "87" + U + "001", false)));
        assertTrue(Product.getNewTrgovinaList(sc, "Sve", "Barkod", "TPF" + U + "1", false).isEmpty(), "Barkod ignores the code");

        // The till's detailed filter: VAT and the weight / discount flags ("-1" all, "1" yes, "0" no).
        assertEquals(List.of(weighed.getProductID()), mine(Product.getFilteredDetailsListNew("-1", "2", "-1", "-1", "1", null, sc)));
        assertEquals(List.of(plain.getProductID()), mine(Product.getFilteredDetailsListNew("-1", "2", "-1", "-1", "0", null, sc)));
        assertEquals(List.of(weighed.getProductID()), mine(Product.getFilteredDetailsListNew("1", "2", "0", "-1", "-1", null, sc)));
        assertEquals(List.of(), mine(Product.getFilteredDetailsListNew("-1", "1", "-1", "-1", "-1", null, sc)));
    }

    @Test
    void stockPerDepartmentFollowsReceiptsSalesAndOpeningCount() throws Exception {
        ScreensController sc = till();
        Connection c = sc.getSettings().getConnection();
        Product p = product(sc, "TPS" + U, "Stanje tproduct " + U, 1, true, true);
        int pos = sc.getPointOfSale().getPointOfSaleID();
        // Two seconds back, so documents dated now are already past when the stock is read.
        long now = System.currentTimeMillis() - 2000;
        line(c, document(sc, 1, dep, 0, new Date(now), false), p, 10);
        line(c, document(sc, 1, dep, 0, new Date(now + 24 * HOUR), false), p, 1000); // delivered tomorrow
        line(c, document(sc, 3, 0, pos, new Date(now), false), p, 3); // bill at the till's POS
        long cancelled = document(sc, 3, 0, pos, new Date(now), false);
        line(c, cancelled, p, 100);
        // Cancelling this bill gives its 100 units back.
        Document.update(cancelled, c);
        line(c, document(sc, 5, dep, 0, new Date(now), true), p, 2); // reserved proforma

        // Worked: receipt 10, minus bill 3 = 7. The 1000 delivered tomorrow and the cancelled 100
        // do not count, and the reserved 2 leave the stock as it is.
        assertEquals(7, Product.getCurrentStock(p.getProductID(), dep, c), 1e-9);
        Product till = Product.getNewTrgovinaList(sc, "1", "Šifra", "TPS" + U, true).get(0);
        assertEquals(7, till.getStock(), 1e-9);
        // The reserved proforma shows up apart, as a reservation of 2.
        assertEquals(2, till.getStockReservation(), 1e-9);

        // Another department counts only its own documents, from its last opening count on.
        int other = department(sc, sc.getPointOfSale().getObjectID());
        // A new department under the same object starts at 0, since no document of it exists yet.
        assertEquals(0, Product.getCurrentStock(p.getProductID(), other, c), 1e-9);
        line(c, document(sc, 1, other, 0, new Date(now - 3 * HOUR), false), p, 50);
        assertEquals(50, Product.getCurrentStock(p.getProductID(), other, c), 1e-9);
        line(c, document(sc, 11, other, 0, new Date(now - 2 * HOUR), false), p, 20);
        line(c, document(sc, 1, other, 0, new Date(now - HOUR), false), p, 5);
        // Worked: receipt 50 three hours ago gives 50. Type 11 with 20 two hours ago sets the
        // count to 20, and a receipt of 5 after it gives 25. The earlier 50 no longer counts, and
        // dep still has 7.
        assertEquals(25, Product.getCurrentStock(p.getProductID(), other, c), 1e-9);
        assertEquals(7, Product.getCurrentStock(p.getProductID(), dep, c), 1e-9);
    }

    @Test
    void priceIsNewestEntryOfActiveRegularListOfTheObject() throws Exception {
        ScreensController sc = till();
        Connection c = sc.getSettings().getConnection();
        Product p = product(sc, "TPP" + U, "Cena tproduct " + U, 1, true, true);
        long id = p.getProductID();
        int obj = sc.getPointOfSale().getObjectID();
        // The object's active regular list at this moment, which the prices below are added to.
        long list = PriceList.getActive(LocalDateTime.now(), obj, c).getPriceListID();
        long now = System.currentTimeMillis();
        // No entry on the list yet, so the price is 0.
        assertEquals(0, Product.getCurrentPrice(id, dep, false, c), 1e-9);
        price(c, list, id, 100, new Date(now - 2 * HOUR));
        price(c, list, id, 120, new Date(now - 60_000));
        // Entries at 100 (two hours ago), 120 (a minute ago) and 999 (tomorrow). The inactive,
        // expired and other-object lists below also get entries.
        price(c, list, id, 999, new Date(now + 24 * HOUR));
        price(c, priceList(c, obj, false, false), id, 777, new Date(now - 10_000)); // inactive list
        price(c, priceList(c, obj, true, true), id, 666, new Date(now - 10_000)); // expired list
        price(c, priceList(c, 99, false, true), id, 500, new Date(now - 10_000)); // another object's list

        // Worked: the newest entry not after now on the active regular list is 120. Before one
        // hour ago it is 100, and before three hours ago there is none, so 0.
        assertEquals(120, Product.getCurrentPrice(id, dep, false, c), 1e-9);
        assertEquals(100, Product.getCurrentPriceBeforeDate(id, dep, false, LocalDateTime.now().minusHours(1), c), 1e-9);
        assertEquals(0, Product.getCurrentPriceBeforeDate(id, dep, false, LocalDateTime.now().minusHours(3), c), 1e-9);
        assertEquals(120, Product.getNewTrgovinaList(sc, "1", "Šifra", "TPP" + U, false).get(0).getPrice(), 1e-9);
        assertEquals(120, p.getCurrentPriceBeforeDatePrijemnica(new Date(), dep, c), 1e-9, "receipts see the same price");
        // A department under object 99 sees that object's list, so 500.
        assertEquals(500, Product.getCurrentPrice(id, department(sc, 99), false, c), 1e-9);
    }

    // ---------------------------------------------------------------- set-up through the project's classes

    /** The till's controller with the point of sale of setup.cnf's posCode, as LoginController sets it. */
    private static ScreensController till() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // Rebinds the point of sale on every call. dep is static and shared, so the helpers below
        // use the department of this point of sale.
        sc.setPointOfSale(new PointOfSale(sc.getSettings().getPosCode(), c));
        dep = Department.getByPOS(sc.getPointOfSale(), c).getDepartmentID();
        return sc;
    }

    /**
     * Inserted as the user read by its code. inTill adds the ProductDepartment row for dep that
     * makes the article visible to the till.
     */
    private static Product product(ScreensController sc, String code, String name, int vatID, boolean discount, boolean inTill) throws Exception {
        Connection c = sc.getSettings().getConnection();
        Product p = new Product();
        p.setCode(code); p.setName(name); p.setShortName(name); p.setUnitID(1); p.setVatID(vatID);
        p.setProductCategoryID(1); p.setProductTypeID(1); p.setActive(true); p.setDiscountAllowed(discount);
        p.insert(User.getFromDb("1111", c), c);
        if (inTill) {
            ProductDepartment pd = new ProductDepartment();
            pd.setProductID(p.getProductID()); pd.setDepartmentID(dep); pd.setActive(true);
            pd.insert(c);
        }
        return p;
    }

    private static int department(ScreensController sc, int objectID) {
        Department d = new Department();
        // Every department this class creates in one run has the same name.
        d.setObjectID(objectID); d.setName("tproduct " + U); d.setActive(true);
        d.insert(sc);
        return d.getDepartmentID();
    }

    private static Field field(String name) throws Exception {
        // Private fields of TrgovinaController are opened for reading and writing.
        Field f = TrgovinaController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void barcode(Connection c, Product p, String code, boolean weight) throws Exception {
        Barcode b = new Barcode(0, code, p.getProductID());
        b.setIsWeight(weight);
        // isWeight marks a scale code, which the till matches by its five-character form.
        b.insertNewBarCode(c);
    }

    private static long document(ScreensController sc, int type, int department, int pos, Date date, boolean reserved) {
        Document d = new Document();
        // A document goes either to a department or to a point of sale, passing 0 for the other.
        // The one date serves as both document date and delivery date.
        d.setDocumentTypeID(type); d.setDocumentStatusID(1); d.setDepartmentID(department); d.setPointOfSaleID(pos);
        d.setDate(date); d.setDeliveryDate(date); d.setReservated(reserved);
        // The returned id is whatever insert returns and is not checked here.
        return d.insert(sc);
    }

    private static void line(Connection c, long documentID, Product p, double quantity) {
        DocumentDetails dd = new DocumentDetails();
        // Lines carry only a product and a quantity, enough for stock counting.
        dd.setDocumentID(documentID); dd.setProductID(p.getProductID()); dd.setQuantity(quantity);
        assertTrue(dd.insert(c) > 0);
    }

    private static void price(Connection c, long priceListID, long productID, double price, Date date) {
        PriceListDetailes pld = new PriceListDetailes();
        // The entry becomes the price from date on, on the given list.
        pld.setPriceListID(priceListID); pld.setProductID(productID); pld.setPrice(price); pld.setDate(date);
        assertTrue(pld.insert(c) > 0);
    }

    /** A regular price list valid since 2000 (no project class writes one); expired: it ended yesterday. */
    private static long priceList(Connection c, int objectID, boolean expired, boolean active) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO pricelist (PriceListTypeID, ObjectID, Name, DateFrom, DateTo, Active) "
                + "VALUES (1, ?, 'tproduct', '2000-01-01', IF(?, NOW() - INTERVAL 1 DAY, NULL), ?)", Statement.RETURN_GENERATED_KEYS)) {
            // Parameter order: object id, the expired flag read by IF for DateTo, the active flag.
            ps.setInt(1, objectID); ps.setBoolean(2, expired); ps.setBoolean(3, active);
            ps.executeUpdate();
            var keys = ps.getGeneratedKeys();
            keys.next();
            return keys.getLong(1);
        }
    }

    /** This test's own products (codes TPF...) in a list. */
    private static List<Long> mine(List<Product> list) {
        // Codes starting with TPF + U belong to this class's filter case only.
        return ids(list.stream().filter(p -> p.getCode().startsWith("TPF" + U)).collect(Collectors.toList()));
    }

    private static List<Long> ids(List<Product> list) {
        return list.stream().map(Product::getProductID).collect(Collectors.toList());
    }
}
