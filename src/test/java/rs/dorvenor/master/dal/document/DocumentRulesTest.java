/*
 * Checks the document layer against the live database through the project's own classes. setUp
 * creates one department and one point of sale linked to it, and all four cases share them. The
 * helpers receipt, writeOff and sale build headers and lines the way the screens do, taking each
 * number from Document.getNextNumber before insert. The cases then read back through Document,
 * DocumentDetails, DocumentPayment and Product.getCurrentStock to check lines, numbering, stock
 * movement, cancellation and locking. TAG keeps the codes of each run's records apart from earlier
 * runs.
 */
package rs.dorvenor.master.dal.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.backoffice.controller.document.DocumentLocker;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.product.Product;

/** Documents: lines written and read back, numbering per kind, stock moved by documents, locked documents. */
class DocumentRulesTest {

    /**
     * Run-unique suffix taken from the clock modulo 10^8, so a clock of ...912345678 gives
     * "TDOC12345678". Department, product and point-of-sale codes built from it differ between
     * runs.
     */
    private static final String TAG = "TDOC" + System.currentTimeMillis() % 100000000;
    private static ScreensController sc;
    /**
     * Every call in the class uses the one connection held by the controller's settings.
     */
    private static Connection c() { return sc.getSettings().getConnection(); }
    private static Department dep;
    private static PointOfSale pos;

    @BeforeAll
    static void setUp() throws Exception {
        sc = TestSupport.controller();
        // Documents and products are stamped with the current user, so a user is read by its code
        // when the controller has none.
        if (sc.getUser() == null) sc.setUser(User.getFromDb("928374", c()));
        dep = department("A");
        pos = new PointOfSale(0, TAG);
        pos.setObjectID(1); pos.setCode(TAG); pos.setActive(true);
        pos.insert(sc);
        // Linking the point of sale to dep is what makes sales at pos count against dep's stock in
        // receiptWriteOffAndSaleMoveTheDepartmentsStock.
        pos.insertPOSDepartment(dep, sc);
    }

    @Test
    void receiptIsWrittenWithItsLinesReadBackEditedAndDeleted() throws Exception {
        Product item = product("R");
        // One hour back, so the receipt is already delivered and falls inside the list range from
        // at to now.
        LocalDateTime at = LocalDateTime.now().minusHours(1);
        Prijemnica p = receipt(dep, at, at, 5, item);
        Document back = Document.getByID(p.getDocumentID(), c());
        assertEquals(Prijemnica.TYPE, back.getDocumentTypeID());
        assertEquals(p.getNumber(), back.getNumber());
        assertEquals(at.getYear(), back.getYear());
        assertEquals(dep.getDepartmentID(), back.getDepartmentID());
        assertEquals(TAG, back.getExternalNumber());
        assertFalse(back.isLocked());
        // The receipt list is asked for the range from at to now with -1 as the last filter, and
        // the new receipt must be among the rows.
        assertTrue(Prijemnica.getList(java.sql.Timestamp.valueOf(at), new Date(), dep, -1, sc).stream().anyMatch(r -> r.getDocumentID() == p.getDocumentID()));

        List<DocumentDetails> lines = DocumentDetails.getObeservableList(p.getDocumentID(), c());
        assertEquals(1, lines.size());
        assertEquals(item.getName(), lines.get(0).getProductName());
        assertEquals(item.getCode(), lines.get(0).getProductCode());
        // Worked: quantity 5 x price with discount 100 = 500.
        assertEquals(500, lines.get(0).getValue(), 1e-9, "value = quantity x price with discount");
        PrijemnicaDetailes pd = PrijemnicaDetailes.getlist(p, dep.getDepartmentID(), sc).get(0);
        assertEquals(5, pd.getQuantity(), 1e-9);
        // The sell price of 150 set in receipt() comes back as the new sell price.
        assertEquals(150, pd.getNewSellPrice(), 1e-9, "the stored new sell price");

        pd.setQuantity(6);
        pd.update(sc);
        assertEquals(6, DocumentDetails.getObeservableList(p.getDocumentID(), c()).get(0).getQuantity(), 1e-9);
        p.setNote(TAG + " note");
        p.update(sc);
        assertEquals(TAG + " note", Document.getByID(p.getDocumentID(), c()).getNote());
        // After updatePrijemnica the receipt has no lines, so this call removes the line that the
        // detail object stands for.
        pd.updatePrijemnica(c());
        assertTrue(DocumentDetails.getObeservableList(p.getDocumentID(), c()).isEmpty(), "a line removed on screen is deleted");
        Document.delete(p.getDocumentID(), c());
        // getByID on a deleted id returns an object with id 0 rather than null.
        assertEquals(0, Document.getByID(p.getDocumentID(), c()).getDocumentID(), "deleted");
    }

    @Test
    void numbersRunPerKindDepartmentAndYear() throws Exception {
        // A fresh department has no documents yet, so its numbering is isolated from other cases.
        Department other = department("N");
        LocalDateTime now = LocalDateTime.now();
        Product item = product("N");
        int first = receipt(other, now, now, 1, item).getNumber();
        // The next number is the last one for the kind, department and year plus one. After first
        // it is first + 1, and the next receipt really gets it.
        assertEquals(first + 1, Document.getNextNumber(Prijemnica.TYPE, other, sc, now.toLocalDate()));
        assertEquals(first + 1, receipt(other, now, now, 1, item).getNumber());
        // Each of the three assertions changes one key (kind, year, department) and starts again
        // at 1.
        assertEquals(1, Document.getNextNumber(Otpis.TYPE, other, sc, now.toLocalDate()), "another kind has its own numbers");
        assertEquals(1, Document.getNextNumber(Prijemnica.TYPE, other, sc, LocalDate.of(2005, 6, 1)), "another year starts again");
        assertEquals(1, Document.getNextNumber(Prijemnica.TYPE, department("M"), sc, now.toLocalDate()), "another department starts again");
        // Code IO resolves to document type id 14.
        assertEquals(14, DocumentType.getByCode("IO", c()).getDocumentTypeID(), "internal dispatches are numbered by code IO and saved as type 14");

        Document bill = sale(1, item);
        // Bills of type 3 use the point-of-sale overload, so the next number follows the bill just
        // written at pos.
        assertEquals(bill.getNumber() + 1, Document.getNextNumber(3, pos.getPointOfSaleID(), sc), "bills are numbered per point of sale");

        DocumentType order = DocumentType.getByCode("POR", c());
        // The POR type's first number is shared data, so the old value is kept and written back in
        // finally whatever the assertions do.
        int kept = order.getFirstNumber();
        try {
            order.setFirstNumber(500);
            order.update(sc);
            // With no POR documents in this department this year, the next number is the
            // configured 500. A 2005 date still starts at 1.
            assertEquals(500, Document.getNextNumber(order.getDocumentTypeID(), other, sc, now.toLocalDate()), "the kind's first number of this year");
            assertEquals(1, Document.getNextNumber(order.getDocumentTypeID(), other, sc, LocalDate.of(2005, 6, 1)));
        } finally {
            order.setFirstNumber(kept);
            order.update(sc);
        }
    }

    @Test
    void receiptWriteOffAndSaleMoveTheDepartmentsStock() throws Exception {
        Product item = product("S");
        LocalDateTime now = LocalDateTime.now();
        // Worked: 10 delivered two hours ago count now. The 4 delivered two days ahead do not
        // count yet, so the stock is 10.
        receipt(dep, now.minusHours(2), now.minusHours(2), 10, item);
        receipt(dep, now, now.plusDays(2), 4, item);
        assertEquals(10, stock(item), 1e-9, "a receipt counts from its delivery date");
        Otpis o = writeOff(now.minusHours(1), 3, item);
        assertTrue(o.getDocumentID() > 0);
        // Worked: 10 received minus 3 written off = 7.
        assertEquals(7, stock(item), 1e-9);
        Document bill = sale(2, item);
        // Three payments are made, two by method 1 (100 + 20) and one by method 2 (30). The
        // combined list therefore has two rows, and its first row sums to 120.
        DocumentPayment.insert(bill.getDocumentID(), 1, 100, c());
        DocumentPayment.insert(bill.getDocumentID(), 1, 20, c());
        DocumentPayment.insert(bill.getDocumentID(), 2, 30, c());
        List<DocumentPayment> paid = DocumentPayment.getCombinedPaymentByDocumentId(bill.getDocumentID(), sc);
        assertEquals(2, paid.size());
        assertEquals(120, paid.get(0).getPaid(), 1e-9, "payments summed per method");
        // Worked: 7 minus the 2 sold at pos = 5.
        assertEquals(5, stock(item), 1e-9, "a sale at a point of sale of the department takes stock out");
        // This two-argument update cancels the bill: its status name becomes Storniran and the 2
        // units return, giving 7.
        Document.update(bill.getDocumentID(), c());
        assertEquals("Storniran", Document.getByID(bill.getDocumentID(), c()).getStatusName());
        assertEquals(7, stock(item), 1e-9, "a cancelled sale gives the stock back");
        // After cancelDocument on the same bill, the stock reads 5 again.
        bill.cancelDocument(sc, bill.getDocumentID());
        assertEquals(5, stock(item), 1e-9);
    }

    @Test
    void lockedDocumentsStayAsTheyAreAndLockedDaysTakeNoNewDocuments() throws Exception {
        // A fixed past day, far from the current dates the other cases use.
        LocalDate day = LocalDate.of(2003, 3, 3);
        Product item = product("L");
        Otpis o = writeOff(day.atTime(10, 0), 1, item);
        new DocumentLocker(sc).lockDocumntsForPeriod(day, day);
        Document locked = Document.getByID(o.getDocumentID(), c());
        assertTrue(locked.isLocked());
        locked.setNote(TAG + " changed");
        // The row read back after locking reports isLocked, and its update throws SQLException.
        assertThrows(SQLException.class, () -> locked.update(sc));
        o.setNote(TAG + " changed");
        // o was built before the lock. Its update throws nothing, yet the note read below is still
        // null, so the stored row did not change.
        o.update(sc);
        // Cancelling and deleting the locked document both throw SQLException. The checks below
        // confirm status 1, a null note and the one line are untouched.
        assertThrows(SQLException.class, () -> Document.update(o.getDocumentID(), c()));
        assertThrows(SQLException.class, () -> Document.delete(o.getDocumentID(), c()));
        Document still = Document.getByID(o.getDocumentID(), c());
        assertEquals(1, still.getDocumentStatusID(), "not cancelled");
        assertNull(still.getNote(), "not changed");
        assertEquals(1, DocumentDetails.getObeservableList(o.getDocumentID(), c()).size());

        // The setting is switched on for the refusal checks and written back in finally. While it
        // is on, insert returns <= 0 for the locked day and the days before it, and writeOff then
        // adds no line.
        String was = sc.getSettings().getActualByName("documentLock.active");
        try {
            new Settings("true", "documentLock.active").update(sc);
            assertTrue(writeOff(day.atTime(18, 0), 1, item).getDocumentID() <= 0, "the locked day itself is refused");
            assertTrue(writeOff(day.minusDays(1).atTime(9, 0), 1, item).getDocumentID() <= 0, "a day before it too");
            Otpis after = writeOff(day.plusDays(1).atTime(9, 0), 1, item);
            assertTrue(after.getDocumentID() > 0, "the day after the lock is open");
            Document.delete(after.getDocumentID(), c());
        } finally {
            new Settings(was, "documentLock.active").update(sc);
        }
        // After the restore, a document on the locked day is accepted, so this run expects the
        // setting to have been off.
        Otpis off = writeOff(day.atTime(18, 0), 1, item);
        assertTrue(off.getDocumentID() > 0, "without documentLock.active the locked day takes documents");
        Document.delete(off.getDocumentID(), c());
    }

    /**
     * Stock is always read for the shared department dep.
     */
    private static double stock(Product item) {
        return Product.getCurrentStock(item.getProductID(), dep.getDepartmentID(), c());
    }

    private static Department department(String suffix) {
        // Created under object 1 with name and code TAG + suffix, so each suffix gives a distinct
        // department per run.
        Department d = new Department(0, TAG + suffix);
        d.setObjectID(1); d.setCode(TAG + suffix); d.setActive(true);
        d.insert(sc);
        return d;
    }

    private static Product product(String suffix) throws SQLException {
        Product p = new Product();
        p.setCode(TAG + suffix); p.setName("Artikal " + TAG + suffix); p.setUnitID(1); p.setVatID(1); p.setProductCategoryID(1);
        p.setProductTypeID(1); p.setActive(true);
        p.insert(sc.getUser(), c());
        // The product is read again by id so that the returned object carries what the database
        // filled in.
        return Product.getByID(p.getProductID(), sc);
    }

    /** A goods receipt as the receipt screen saves it: header numbered for the department, then its line. */
    private static Prijemnica receipt(Department d, LocalDateTime date, LocalDateTime delivered, double qty, Product item) {
        Prijemnica p = new Prijemnica();
        p.setDepartmentID(d.getDepartmentID());
        // The number is taken for the year of the delivery date, the same date that insert
        // receives as its second argument.
        p.setNumber(Document.getNextNumber(Prijemnica.TYPE, d, sc, delivered.toLocalDate())); p.setExternalNumber(TAG);
        p.setDate(Timestamp.valueOf(date));
        // insert takes the delivery timestamp apart from the document date, and stock counts from
        // delivery.
        assertTrue(p.insert(sc, Timestamp.valueOf(delivered)) > 0);
        PrijemnicaDetailes pd = new PrijemnicaDetailes();
        // Line prices: purchase 100, with discount 100, sell 150.
        pd.setDocumentID(p.getDocumentID()); pd.setProductID(item.getProductID()); pd.setQuantity(qty); pd.setPrice(100);
        pd.setPriceWithDiscount(100); pd.setSellPrice(150);
        assertTrue(pd.insert(sc) > 0);
        return p;
    }

    /** A write-off as its screen saves it; no line when the header was refused. */
    private static Otpis writeOff(LocalDateTime date, double qty, Product item) {
        Otpis o = new Otpis();
        o.setDepartmentID(dep.getDepartmentID()); o.setNumber(Document.getNextNumber(Otpis.TYPE, dep, sc, date.toLocalDate()));
        o.setDate(Timestamp.valueOf(date));
        // A refused header (insert <= 0) comes back without a line, so callers test getDocumentID.
        if (o.insert(sc) <= 0) return o;
        OtpisDetailes od = new OtpisDetailes();
        od.setDocumentID(o.getDocumentID()); od.setProduct(item); od.setQuantity(qty); od.setPurchasePriceWithVat(100);
        assertTrue(od.insert(sc) > 0);
        return o;
    }

    /** A till bill as Bill.writeBill writes it: type 3 of the point of sale, numbered per point of sale. */
    private static Document sale(double qty, Product item) {
        Document d = new Document();
        // Type 3 with status 1 and no department. The bill reaches a department only through its
        // point of sale.
        d.setDocumentTypeID(3); d.setDocumentStatusID(1); d.setPointOfSaleID(pos.getPointOfSaleID());
        d.setNumber(Document.getNextNumber(3, pos.getPointOfSaleID(), sc)); d.setDate(new Date());
        assertTrue(d.insert(sc) > 0);
        DocumentDetails dd = new DocumentDetails();
        dd.setDocumentID(d.getDocumentID()); dd.setProductID(item.getProductID()); dd.setQuantity(qty); dd.setPrice(150);
        dd.setPriceWithDiscount(150);
        assertTrue(dd.insert(c()) > 0);
        return d;
    }
}
