/*
 * Builds bills from freshly inserted articles, turns them into fiscal invoice requests, has the
 * processor sign them and checks both the request body and the answer. Static helpers create the
 * articles, the bills and the written document, and render lines and payments as compact strings,
 * so each expectation is a single equality check. Every variant follows the same pattern:
 * construct the request from a bill, a document or detail rows, call getInvoiceResponse, then read
 * getBody. The variants are sale, advance, final invoice, advance refund, copy and refund.
 * Settings and the user that are changed for a single call are restored in finally.
 */
package rs.dorvenor.master.newFiscalization;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentPayment;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonVatType;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.newFiscalization.badrequest.BadRequestHandler;
import rs.dorvenor.master.newFiscalization.badrequest.ModelState;
import rs.dorvenor.master.newFiscalization.invoice.CopyInvoiceRequest;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceRequest;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.newFiscalization.invoice.RefundInvoiceRequest;

/**
 * Issue 9: the invoice the till sends for a bill (lines, tax labels, payments, buyer id, advance and
 * refund variants, copies and refunds of a written bill), the processor's answer and the refusals
 * the till acts on, against the fiscal processor stand-in (setup.cnf LpfrPutanja).
 */
class FiscalizationRulesTest {
    /**
     * A counter added to codes and names, so articles created within the same millisecond stay
     * distinct.
     */
    private static int seq;

    /** A new article in department 1 (VAT 1 Ђ 20 %, 2 Е 10 %) as the till's product table gives it; discount in %. */
    private static ProductDepartment article(ScreensController sc, int vatID, double price, double discount) throws Exception {
        Connection c = sc.getSettings().getConnection();
        Product p = new Product();
        p.setCode("TFISC-" + System.currentTimeMillis() + "-" + (++seq));
        p.setName("Tfisc artikal " + seq);
        p.setVatID(vatID);
        p.setProductTypeID(1);
        p.setActive(true);
        p.insert(kasir(sc), c);
        ProductDepartment pd = new ProductDepartment();
        pd.setProductID(p.getProductID());
        pd.setDepartmentID(1);
        pd.setActive(true);
        pd.insert(c);
        // The price goes into the price list and the link is reloaded afterwards, so the returned
        // product carries the stored price. The discount is set only on the loaded object.
        PriceListDetailes.insertProductPrice(p.getProductID(), price, c);
        pd = ProductDepartment.getByProductAndDepartment(p.getProductID(), 1, c);
        pd.getProduct().setDiscount(discount);
        return pd;
    }

    private static User kasir(ScreensController sc) {
        return User.getFromDb("1111", sc.getSettings().getConnection());
    }

    /** The bill as TrgovinaController rings it up: one round, one line per article, paid in cash. */
    private static Bill bill(ScreensController sc, double[] quantities, ProductDepartment... articles) {
        Bill bill = new Bill(kasir(sc));
        Round round = new Round();
        bill.getRoundList().add(round);
        for (int i = 0; i < articles.length; i++) {
            RoundItem ri = new RoundItem();
            ri.setProductDepartment(articles[i]);
            // The regular price is the article's current price; the unit price on the invoice is
            // derived from it and the article's discount.
            ri.setRegularPrice(articles[i].getProduct().getPrice());
            ri.setQuantity(quantities[i]);
            round.getItemList().add(ri);
        }
        bill.setPaymentMethod(PaymentMethod.getByCode("CASH", sc.getSettings().getConnection()));
        return bill;
    }

    /** Writes the bill and stores its fiscal answer and cash payment, as postButtonClick does after signing. */
    private static long written(ScreensController sc, Bill bill, InvoiceResponse signed, double paid) throws Exception {
        // Point of sale 1 needs an open work day before writeBill. One is opened only when none
        // exists, so repeated calls reuse it.
        Connection c = sc.getSettings().getConnection();
        PointOfSale pos = new PointOfSale(1L, c);
        if (WorkDay.getFromDb(pos, c) == null) {
            WorkDay.openWorkDay(1, kasir(sc).getUserID(), c);
        }
        long documentId = Bill.writeBill(null, bill, pos, false, "", false, sc, null, null);
        // The signed invoice number and processor time are written onto the document, and later
        // copies and refunds are expected to send these as their referent.
        Bill.updateDocument(null, null, "CASH", "", "", documentId, signed.getInvoiceNumber(), signed.getSdcDateTime(), sc);
        // Payment method id 1 with the paid amount; the copy test then reads this back as Cash.
        DocumentPayment.insert(documentId, 1, paid, c);
        return documentId;
    }

    /** The invoice lines as "name? labels quantity x unit price = total", sorted; name only on advance lines. */
    private static String lines(InvoiceBody body) {
        // Sorting makes the string independent of the order in which the body lists its items. For
        // example, two units at 85 under one label give that label followed by 2.0x85.0=170.0.
        return Arrays.stream(body.getItems()).map(i -> (i.getName().startsWith("Avans") ? i.getName() + " " : "") + String.join("+", i.getLabels())
                + " " + i.getQuantity() + "x" + i.getUnitPrice() + "=" + i.getTotalAmount()).sorted().collect(Collectors.joining(","));
    }

    /** The processor's counter ends with the type of the signed invoice (ПП sale, АП advance, КП copy, ...). */
    private static void assertCounter(String type, InvoiceResponse answer) {
        assertTrue(answer.getInvoiceCounter().endsWith(type), answer.getInvoiceCounter());
    }

    private static String payments(InvoiceBody body) {
        // Unlike lines, this keeps the order of the body's payment array, so the expected strings
        // fix the order of payments.
        return Arrays.stream(body.getPayment()).map(p -> p.getPaymentType() + "=" + p.getAmount()).collect(Collectors.joining(","));
    }

    @Test
    void saleCarriesLinesLabelsPaymentsAndBuyerIdAndIsSigned() throws Exception {
        ScreensController sc = TestSupport.controller();
        ProductDepartment a = article(sc, 1, 100, 15);
        ProductDepartment b = article(sc, 2, 50, 0);
        Bill bill = bill(sc, new double[] {2, 3}, a, b);
        // The LinkedHashMap keeps Cash before Card, which the ordered payments string needs;
        // Map.of on its own has no fixed order.
        Map<String, Double> paid = new LinkedHashMap<>(Map.of("Cash", 300.0));
        paid.put("Card", 20.0);
        InvoiceRequest request = new InvoiceRequest(bill, paid, sc);
        InvoiceResponse answer = request.getInvoiceResponse(InvoiceType.SALE_NORMAL);
        InvoiceBody body = request.getBody();
        assertEquals("Normal", body.getInvoiceType());
        assertEquals("Sale", body.getTransactionType());
        assertEquals("kasir", body.getCashier());
        assertNull(body.getBuyerId(), "no buyer, no buyer id");
        // 100 less 15 % is 85, and 2 of them make 170; 50 x 3 = 150. The two lines total 320,
        // equal to the 300 + 20 paid.
        assertEquals("Ђ 2.0x85.0=170.0,Е 3.0x50.0=150.0", lines(body), "label = vat code, unit price less the article's 15 %");
        assertEquals("Cash=300.0,Card=20.0", payments(body));

        assertNull(answer.getModelState());
        assertCounter("ПП", answer);
        assertEquals(320.0, answer.getTotalAmount(), 0.001);
        // The tax is taken out of gross amounts: 170 x 20 / 120 = 28.3333 and 150 x 10 / 110 =
        // 13.6364, which matches 20 % and 10 % for VAT ids 1 and 2.
        assertEquals("Ђ=28.3333,Е=13.6364", Arrays.stream(answer.getTaxItems()).map(t -> t.getLabel() + "=" + t.getAmount())
                .collect(Collectors.joining(",")), "tax per label, from the labels sent");
        assertTrue(answer.getVerificationUrl().startsWith("http://127.0.0.1:8765/v/?vl="));

        // Buyer id: "10:PIB" for a VAT payer, "12:PIB:JBKJ" for a public body, "11:MB" for a farm.
        Connection c = sc.getSettings().getConnection();
        // Makes sure the farm VAT type exists, then finds its id by name instead of assuming a
        // value.
        PersonVatType.checkPersonVatType(c, PersonVatType.POLJOPRIVREDNO_GAZDINSTVO);
        int farm = PersonVatType.getList(c).stream().filter(t -> PersonVatType.POLJOPRIVREDNO_GAZDINSTVO.equals(t.getName()))
                .findFirst().orElseThrow().getPersonVatTypeID();
        Person buyer = new Person();
        buyer.setPIB("101234567");
        buyer.setMB("07654321");
        // Each case is {JBKJ, VAT type id, expected buyer id}. The same Person is reused, so every
        // case sets both fields to undo the previous one.
        String[][] cases = {{null, "1", "10:101234567"}, {"12345", "1", "12:101234567:12345"}, {null, "" + farm, "11:07654321"}};
        for (String[] k : cases) {
            buyer.setTfJBKJ(k[0]);
            buyer.setPersonVatTypeID(Integer.parseInt(k[1]));
            bill.setPerson(buyer);
            request = new InvoiceRequest(bill, Map.of("Cash", 320.0), sc);
            // Each buyer variant must still be signed, that is, it must get an invoice number
            // back.
            assertNotNull(request.getInvoiceResponse(InvoiceType.SALE_NORMAL).getInvoiceNumber());
            assertEquals(k[2], request.getBody().getBuyerId());
        }
    }

    @Test
    void advanceFinalInvoiceAndAdvanceRefund() throws Exception {
        ScreensController sc = TestSupport.controller();
        Bill bill = bill(sc, new double[] {1, 1}, article(sc, 1, 100, 0), article(sc, 2, 200, 0));
        // Advance of 60 on a 300 bill: one "Avans(label)" line per tax label, split by the label's share.
        InvoiceRequest advance = new InvoiceRequest(bill, Map.of("Cash", 60.0), sc);
        // setAmountSum gives the advance amount, and setAvans picks the variant by its key string,
        // here the advance.
        advance.setAmountSum(60.0);
        advance.setAvans("avanstin");
        InvoiceResponse signed = advance.getInvoiceResponse(InvoiceType.AVANS);
        InvoiceBody body = advance.getBody();
        assertEquals("Advance", body.getInvoiceType());
        assertEquals("Sale", body.getTransactionType());
        // 60 of 300 is a fifth, so the 100 line gives 20 and the 200 line gives 40, one line per
        // label.
        assertEquals("Avans(Ђ) Ђ 1.0x20.0=20.0,Avans(Е) Е 1.0x40.0=40.0", lines(body));
        assertNotNull(body.getDateAndTimeOfIssue());
        assertCounter("АП", signed);
        assertEquals(60.0, signed.getTotalAmount(), 0.001);

        // Final invoice: the real lines, the payments set to the amount still due, the advance as referent.
        InvoiceRequest last = new InvoiceRequest(bill, Map.of("Cash", 240.0), sc);
        last.setAmountSum(240.0);
        last.setAvans("konacniracun");
        last.setLprfBroj(signed.getInvoiceNumber());
        InvoiceResponse lastAnswer = last.getInvoiceResponse(InvoiceType.SALE_NORMAL);
        assertEquals(signed.getInvoiceNumber(), last.getBody().getReferentDocumentNumber());
        assertEquals("Ђ 1.0x100.0=100.0,Е 1.0x200.0=200.0", lines(last.getBody()));
        assertEquals("Cash=240.0", payments(last.getBody()));
        assertCounter("ПП", lastAnswer);

        // Advance refund: a Refund of the advance lines, referring to the stored advance (number and time).
        written(sc, bill, signed, 60);
        // The settings' temporary reference number is set to the advance number only for this
        // call. It is restored in finally even when signing throws.
        String before = sc.getSettings().getRefNumberTemp();
        sc.getSettings().setRefNumberTemp(signed.getInvoiceNumber());
        InvoiceRequest refund = new InvoiceRequest(bill, Map.of("Cash", 60.0), sc);
        refund.setAmountSum(60.0);
        refund.setAvans("refundacija");
        refund.setLprfBroj(signed.getInvoiceNumber());
        InvoiceResponse refunded;
        try {
            refunded = refund.getInvoiceResponse(InvoiceType.REFUND_AVANS);
        } finally {
            sc.getSettings().setRefNumberTemp(before);
        }
        assertEquals("Refund", refund.getBody().getTransactionType());
        assertEquals(signed.getInvoiceNumber(), refund.getBody().getReferentDocumentNumber());
        assertEquals(signed.getSdcDateTime(), refund.getBody().getReferentDocumentDT());
        // The refund lines repeat the advance split of 20 and 40 under the same labels.
        assertEquals("Avans(Ђ) Ђ 1.0x20.0=20.0,Avans(Е) Е 1.0x40.0=40.0", lines(refund.getBody()));
        assertCounter("АР", refunded);
    }

    @Test
    void unknownTaxLabelIsRefusedWith2310AndTheTillAlerts() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        Vat unknown = new Vat(); // an inactive rate whose label the processor does not know
        unknown.setName("Tfisc nepoznata");
        unknown.setCode("TFX");
        unknown.insertVat(c);
        // A single article of 10 with the new VAT id, paid 10 in cash.
        InvoiceRequest request = new InvoiceRequest(bill(sc, new double[] {1}, article(sc, unknown.getVatID(), 10, 0)), Map.of("Cash", 10.0), sc);
        InvoiceResponse answer = request.getInvoiceResponse(InvoiceType.SALE_NORMAL);
        // A refused invoice carries no number; the reason is in the model state, here exactly one
        // error code, 2310.
        assertNull(answer.getInvoiceNumber());
        ModelState[] states = answer.getModelState();
        assertArrayEquals(new String[] {"2310"}, states[0].getErrors());

        // The handler opens an alert, so it runs through Platform.runLater. The test waits for the
        // window by its title and text, then presses its button so that no dialog stays open.
        BadRequestHandler handler = new BadRequestHandler(sc, states, null);
        Platform.runLater(handler::handleBadRequest);
        Stage alert = TestSupport.waitForWindow("Greska", "Poslata pogrešna poreska stopa");
        TestSupport.press(alert.getScene().getRoot(), "U redu");
    }

    @Test
    void writtenBillIsCopiedAndRefundedWithItsFiscalNumber() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        ProductDepartment a = article(sc, 1, 100, 0);
        Bill bill = bill(sc, new double[] {2, 1}, a, article(sc, 2, 50, 0));
        // A sale of 2 x 100 + 1 x 50 = 250 is signed and written, with 250 paid in cash.
        InvoiceResponse signed = new InvoiceRequest(bill, Map.of("Cash", 250.0), sc).getInvoiceResponse(InvoiceType.SALE_NORMAL);
        long documentId = written(sc, bill, signed, 250);

        // Copy: same lines and labels, the fiscal number as referent, one payment = the lines' sum.
        CopyInvoiceRequest copy = new CopyInvoiceRequest(Document.getByID(documentId, c), sc);
        assertCounter("КП", copy.getInvoiceResponse());
        assertEquals("Copy", copy.getBody().getInvoiceType());
        assertEquals(signed.getInvoiceNumber(), copy.getBody().getReferentDocumentNumber());
        assertEquals("Ђ 2.0x100.0=200.0,Е 1.0x50.0=50.0", lines(copy.getBody()));
        assertEquals("Cash=250.0", payments(copy.getBody()));
        // Several payment methods: each keeps its own paid amount.
        DocumentPayment.insert(documentId, 2, 30, c);
        copy = new CopyInvoiceRequest(Document.getByID(documentId, c), sc);
        assertNotNull(copy.getInvoiceResponse().getInvoiceNumber());
        assertEquals("Cash=250.0,Card=30.0", payments(copy.getBody()));

        // Refund of the chosen line only, by the logged-in cashier, paid back with the chosen method.
        User before = sc.getUser();
        sc.setUser(kasir(sc));
        RefundInvoiceRequest refund;
        try {
            // Only the detail rows of article a are passed in, along with the buyer id and the
            // cash method; the last argument is null.
            refund = new RefundInvoiceRequest(sc, DocumentDetails.getList(documentId, c).filtered(d -> d.getProductID() == a.getProductID()),
                    "10:101234567", PaymentMethod.getByCode("CASH", c), null);
        } finally {
            sc.setUser(before);
        }
        InvoiceResponse refunded = refund.getInvoiceResponse(InvoiceType.REFUND_NORMAL);
        InvoiceBody body = refund.getBody();
        assertEquals("Refund", body.getTransactionType());
        assertEquals(signed.getInvoiceNumber(), body.getReferentDocumentNumber());
        assertEquals(signed.getSdcDateTime(), body.getReferentDocumentDT());
        assertEquals("10:101234567", body.getBuyerId());
        // Only the 2 x 100 = 200 line is refunded, and the single payment of 200 is named by the
        // chosen method's code.
        assertEquals("Ђ 2.0x100.0=200.0", lines(body));
        assertEquals("CASH=200.0", payments(body));
        assertCounter("ПР", refunded);
    }
}
