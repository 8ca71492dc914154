/*
 * Checks bill arithmetic and the writing of a paid bill against the database behind the shared
 * controller. till points the controller at the settings' point of sale. article inserts a product
 * priced in the regular list, offer adds an active offer, and newBill starts a cash bill with one
 * empty round. ringUp appends lines as the till does and recalculates offer prices after each one.
 * The tests compare sums, discount percentages and the stored document, lines and payments with
 * worked numbers. WorkDayRulesTest reuses these static helpers.
 */
package rs.dorvenor.master.dal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentPayment;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;

/** Selling: bill sums with line and bill discounts, offer prices, merging lines, writing the paid bill. */
class BillRulesTest {

    /**
     * TAG marks every product code, offer name and invoice number of a run; it is the current
     * millisecond count modulo 1,000,000.
     */
    static final String TAG = "tbill" + System.currentTimeMillis() % 1000000;
    /**
     * codes counts the articles made in this run, giving product codes TAG-1, TAG-2 and so on.
     */
    static int codes;

    /** The till's controller with the point of sale (posCode of setup.cnf) and object the login sets. */
    static ScreensController till() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // The point of sale is loaded only when none is set or its id is 0, so a till already set
        // is kept.
        if (sc.getPointOfSale() == null || sc.getPointOfSale().getPointOfSaleID() == 0) {
            PointOfSale pos = new PointOfSale(sc.getSettings().getPosCode(), c);
            sc.setPointOfSale(pos);
            sc.setObject(rs.dorvenor.master.dal.Object.get(pos.getObjectID(), c));
        }
        return sc;
    }

    /** A new article of department 1, priced in the object's regular price list since yesterday. */
    static ProductDepartment article(ScreensController sc, double price, boolean discountAllowed) throws Exception {
        Connection c = sc.getSettings().getConnection();
        Product p = new Product();
        p.setCode(TAG + "-" + (++codes));
        p.setName("Artikal " + p.getCode());
        p.setUnitID(1); p.setVatID(1); p.setProductCategoryID(1); p.setProductTypeID(1);
        p.setDiscountAllowed(discountAllowed);
        // The product is inserted on behalf of the user with code 1111, and the new product id is
        // returned.
        long id = p.insert(User.getFromDb("1111", c), c);
        ProductDepartment pd = new ProductDepartment();
        pd.setProductID(id); pd.setDepartmentID(1); pd.setActive(true);
        pd.insert(c);
        PriceListDetailes.insertProductPriceTrgovinaYesterday(PriceList.getRegular(LocalDateTime.now(), 1, c), id, price, c);
        // The product-department pair is reread from the database after the price has been
        // entered.
        return ProductDepartment.getByProductAndDepartment(id, 1, c);
    }

    /** Rings up a new line the way the till does: a fresh product read, its price, the first active offer. */
    static RoundItem ringUp(ScreensController sc, Bill bill, ProductDepartment pd, double quantity) {
        Connection c = sc.getSettings().getConnection();
        ProductDepartment fresh = ProductDepartment.getByProductAndDepartment(pd.getProductID(), 1, c);
        RoundItem ri = new RoundItem();
        ri.setProductDepartment(fresh);
        // The line's regular price is the reread product's price, which is the one article entered
        // into the price list.
        ri.setRegularPrice(fresh.getProduct().getPrice());
        ri.setQuantity(quantity);
        List<OfferPriceDetailes> offers = OfferPriceDetailes.getByProduct(pd.getProductID(), c);
        // Only the first offer found is attached; with none, the line's offer is null.
        ri.setOfferPriceDetails(offers.isEmpty() ? null : offers.get(0));
        bill.getLastRound().getItemList().add(ri);
        // Offer prices are recalculated over the whole bill after every line, because a pack can
        // be completed by lines added later.
        bill.recalculateOfferPrices(sc);
        return ri;
    }

    static Bill newBill(ScreensController sc) {
        // A bill of the user with code 1111, paid in CASH, which the third test expects to become
        // an R document (type 3).
        Bill bill = new Bill(User.getFromDb("1111", sc.getSettings().getConnection()));
        bill.getRoundList().add(new Round());
        bill.setPaymentMethod(PaymentMethod.getByCode("CASH", sc.getSettings().getConnection()));
        return bill;
    }

    static OfferPrice offer(ScreensController sc, ProductDepartment pd, double price, double discount, double pack) {
        Connection c = sc.getSettings().getConnection();
        OfferPrice op = new OfferPrice();
        op.setObjectID(1);
        op.setName(TAG + " akcija");
        // The offer runs from one day (86,400,000 ms) before now to one day after, so it is in
        // force throughout the test.
        op.setDateFrom(new Date(System.currentTimeMillis() - 86400000L));
        op.setDateTo(new Date(System.currentTimeMillis() + 86400000L));
        op.setActive(true);
        op.insert(c);
        OfferPriceDetailes opd = new OfferPriceDetailes();
        opd.setProductID(pd.getProductID()); opd.setOfferPriceID(op.getOfferPriceID());
        // price is the offer's unit price, discount the percent used when price is 0, and quantity
        // the pack size that must be reached, as the second test shows.
        opd.setPrice(price); opd.setDiscount(discount); opd.setQuantity(pack);
        opd.insert(c);
        return op;
    }

    @Test
    void lineAndBillDiscountsGiveTheAmountTheFiscalRequestTotals() throws Exception {
        ScreensController sc = till();
        Bill bill = newBill(sc);
        // 3 × 33.33 = 99.99, plus 2 × 100 = 200, gives 299.99.
        RoundItem a = ringUp(sc, bill, article(sc, 33.33, true), 3);
        ringUp(sc, bill, article(sc, 100, false), 2);
        assertEquals(299.99, bill.getFinalSumWithDiscout(), 0.001);

        // line discount 10 %: the unit price is rounded first (30.00, not 29.997), as InvoiceRequest does
        a.getProductDepartment().getProduct().setDiscount(10);
        assertEquals(90.00, a.getSumWithDiscount(), 0.001);
        assertEquals(299.99, bill.getSumWithDiscout(), 0.001, "the sum before discounts is the basis of percentages");
        assertEquals(290.00, bill.getFinalSumWithDiscout(), 0.001);
        // The bill's discount percent is (299.99 - 290.00) / 299.99 × 100 ≈ 3.33.
        assertEquals(3.33, bill.getDiscountBillPercent(), 0.001);

        bill.setDiscountIfNotZero(0);
        assertEquals(290.00, bill.getFinalSumWithDiscout(), 0.001, "a zero bill discount leaves the line discounts");
        bill.setDiscountIfNotZero(20);
        // 20 % is applied to the discountable article only and replaces its earlier 10 %: 33.33 ×
        // 0.8 = 26.664, rounded to 26.66 per unit, times 3, plus 200, gives 279.98.
        assertEquals(26.66 * 3 + 200, bill.getFinalSumWithDiscout(), 0.001, "the article without discount keeps its price");
    }

    @Test
    void offerPriceCountsWholePacksOverAllLinesOfTheArticleUntilItEnds() throws Exception {
        ScreensController sc = till();
        Connection c = sc.getSettings().getConnection();
        ProductDepartment packed = article(sc, 100, true);
        // 70 per piece, but only in whole packs of 3.
        OfferPrice op = offer(sc, packed, 70, 0, 3);
        ProductDepartment percent = article(sc, 50, true);
        // Price 0 with a 10 % discount and a pack of 1: each piece costs 50 × 0.9 = 45.
        offer(sc, percent, 0, 10, 1);
        ProductDepartment plain = article(sc, 10, true);
        Bill bill = newBill(sc);

        RoundItem first = ringUp(sc, bill, packed, 1);
        assertEquals(100, bill.getFinalSumWithDiscout(), 0.001, "one piece is not a pack of 3");
        // merging as the till does (sabiranje.artikala): 2 more make a whole pack, so they go onto the line
        first.setQuantity(first.getQuantity() + 2);
        bill.recalculateOfferPrices(sc);
        // 3 pieces make one pack: 3 × 70 = 210.
        assertEquals(210, bill.getFinalSumWithDiscout(), 0.001);
        // single pieces that make no whole pack with a line get lines of their own
        ringUp(sc, bill, packed, 1);
        ringUp(sc, bill, packed, 1);
        // Two separate single pieces are not yet a whole pack, so they stay at 100: 210 + 200 =
        // 410.
        assertEquals(3 * 70 + 2 * 100, bill.getFinalSumWithDiscout(), 0.001);
        ringUp(sc, bill, packed, 1);
        // getSumQuantity adds the article's quantity over the round's lines: 3 + 1 + 1 + 1 = 6,
        // which is two whole packs.
        assertEquals(6, bill.getLastRound().getSumQuantity(packed.getProductID()), 0.001);
        assertEquals(6 * 70, bill.getFinalSumWithDiscout(), 0.001, "the pack is counted over all lines of the article");

        ringUp(sc, bill, percent, 2);
        // 2 × 45 = 90 is added to 420.
        assertEquals(420 + 90, bill.getFinalSumWithDiscout(), 0.001, "an offer without price takes its discount percent");
        ringUp(sc, bill, plain, 1);
        // Only the plain article at 10 takes the 50 % buyer discount, giving 5.
        bill.setDiscountIfNotInOffer(50);
        assertEquals(420 + 90 + 5, bill.getFinalSumWithDiscout(), 0.001, "the buyer discount skips lines in an offer");

        // The offer is reread, set inactive and written back, which ends it for the recalculation
        // below.
        OfferPrice ended = OfferPrice.getOfferPrice(op.getOfferPriceID(), c);
        ended.setActive(false);
        ended.update(c);
        bill.recalculateOfferPrices(sc);
        assertNull(first.getOfferPriceDetails(), "an ended offer is dropped from its lines");
        assertEquals(600 + 90 + 5, bill.getFinalSumWithDiscout(), 0.001);
    }

    @Test
    void paidBillIsWrittenAsNumberedDocumentWithLinesAndPayments() throws Exception {
        ScreensController sc = till();
        Connection c = sc.getSettings().getConnection();
        PointOfSale pos = sc.getPointOfSale();
        // A day is opened when the till has none, because the document is expected to carry the
        // open day's id.
        if (WorkDay.getFromDb(pos, c) == null) {
            WorkDay.openWorkDay(pos.getPointOfSaleID(), 1, c);
        }
        Bill bill = newBill(sc);
        ProductDepartment pd = article(sc, 33.33, true);
        ringUp(sc, bill, pd, 3).getProductDepartment().getProduct().setDiscount(10);
        ringUp(sc, bill, article(sc, 100, false), 2);
        bill.setPaid(500);
        // The next type-3 number for this till, read before writing so the new document can be
        // compared with it.
        int number = Document.getNextNumber(3, pos.getPointOfSaleID(), sc);

        long id = Bill.writeBill(null, bill, pos, false, "", false, sc, null, null);
        // The payment is stored separately, as payment type 1 for the final sum of 290.00.
        DocumentPayment.insert(id, 1, bill.getFinalSumWithDiscout(), c);
        Document d = Document.getByID(id, c);
        assertEquals(3, d.getDocumentTypeID(), "a cash bill is an R document");
        assertEquals(number, d.getNumber());
        assertEquals(WorkDay.getFromDb(pos, c).getWorkDayID(), d.getWorkDayID());
        // Sum 299.99, sum with discount 290.00 and discount 3.33 percent, the same figures as the
        // first test.
        assertArrayEquals(new double[] {299.99, 290.00, 3.33}, new double[] {d.getSum(), d.getSumWithDiscount(), d.getDiscount()}, 0.001);
        DocumentDetails line = DocumentDetails.getList(id, c).stream().filter(dd -> dd.getProductID() == pd.getProductID()).findFirst().get();
        // The discounted article's line: 3 pieces at 33.33 with 10 % off, 30.00 a piece after
        // rounding.
        assertArrayEquals(new double[] {3, 33.33, 10, 30.00},
                new double[] {line.getQuantity(), line.getPrice(), line.getDiscount(), line.getPriceWithDiscount()}, 0.001);
        assertEquals(2, DocumentDetails.getList(id, c).size());
        assertEquals(290.00, DocumentPayment.getCombinedPaymentByDocumentId(id, sc).get(0).getPaid(), 0.001);
        Bill last = Bill.getLastInsertedBill(pos.getPointOfSaleID(), c);
        // The last bill's paid amount minus its discounted sum gives the change: 500 - 290 = 210.
        assertEquals(500 - 290.00, last.getPaidLastBill() - last.getSumWithDiscountLastBill(), 0.001, "change shown after payment");

        // the fiscal processor answers: its invoice number and the buyer are stored on the document
        Bill.updateDocument(null, null, "CASH", "10:123456789", "", id, TAG + "-INV", "2024-01-01T10:00:00", sc);
        assertEquals(TAG + "-INV", Document.getByID(id, c).getReferentNumber());
        // The buyer string passed to updateDocument is read back unchanged.
        assertEquals("10:123456789", Bill.getBillBuyer(id, sc));

        // a bill whose fiscal request failed leaves the numbering and is cancelled
        long failed = Bill.writeBill(null, bill, pos, false, "", false, sc, null, null);
        // Writing the same bill again takes the next number.
        assertEquals(number + 1, Document.getByID(failed, c).getNumber());
        // updateDocumentNumber sets the failed document's number to 0 and its status to 3, which
        // frees that number again.
        Bill.updateDocumentNumber(failed, sc);
        assertEquals(0, Document.getByID(failed, c).getNumber());
        assertEquals(3, Document.getByID(failed, c).getDocumentStatusID());
        assertEquals(number + 1, Document.getNextNumber(3, pos.getPointOfSaleID(), sc), "the next bill takes the number again");

        // The finally block switches training mode off again, because the settings object is
        // shared by all tests.
        sc.getSettings().setTrainingMode(true);
        try {
            // In training mode the written document is expected to have type 32 instead of 3.
            assertEquals(32, Document.getByID(Bill.writeBill(null, bill, pos, false, "", false, sc, null, null), c).getDocumentTypeID(),
                    "a training bill is RACTRE, not R");
        } finally {
            sc.getSettings().setTrainingMode(false);
        }
    }
}
