/*
 * Sets up one sale through the TestSupport controller before each test: a shop object with payment
 * and API data, a single bill of two freshly inserted articles, and a buyer with a JBKJS. The
 * tests then check the invoice DTO that createInvoice derives from these, and what posting it
 * leaves on the bill. sale first saves the controller's object, its bill list and the address
 * property, and restore puts them back afterwards. JUnit fixes the order as sale, then the test,
 * then restore. The posting test needs the e-invoice service to answer at the configured address.
 */
package rs.dorvenor.master.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.invoice.dto.Invoice;
import rs.dorvenor.master.invoice.dto.InvoiceApi;
import rs.dorvenor.master.invoice.dto.InvoiceDto;
import rs.dorvenor.master.invoice.dto.InvoiceLine;

/**
 * The e-invoice of a sale: Invoice.createInvoice builds it from the till's first bill, the shop
 * object and the buyer; InvoiceApi posts it to the e-invoice stand-in and stores the returned ids
 * on the bill.
 */
class EInvoiceTest {

    /**
     * These hold the controller state that sale changes, so restore can give later tests the
     * object and bill list they had.
     */
    private ScreensController sc;
    private rs.dorvenor.master.dal.Object savedObject;
    private List<Bill> savedBills;
    private String savedAddress;
    private Bill bill;
    private Person buyer;

    @BeforeEach
    void sale() throws Exception {
        sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        savedObject = sc.getObject();
        savedBills = new ArrayList<>(sc.getBillList());
        // The e-invoice service address is read from this system property. It is only set when
        // absent, and restore only clears it in that same case.
        savedAddress = System.getProperty("einvoice.address");
        if (savedAddress == null) {
            System.setProperty("einvoice.address", "http://127.0.0.1:8090");
        }
        // The shop object is loaded from the database and given payment and API data. The tests
        // expect the account number before the colon and the company id 77 to reach the invoice.
        rs.dorvenor.master.dal.Object shop = rs.dorvenor.master.dal.Object.get(c);
        shop.setBankAccount("160-0000000012345-67:Banca Intesa");
        shop.setApiKey("tsap-key");
        shop.setIdCompany("77");
        sc.setObject(shop);

        // two articles of VAT rate 1 (20 %) in department 1, the way the till rings them up
        bill = new Bill(User.getFromDb("1111", c));
        Round round = new Round();
        round.getItemList().add(line("TSAP-EI-A", 100, 10, 3, c));
        round.getItemList().add(line("TSAP-EI-B", 60, 0, 2, c));
        bill.getRoundList().add(round);
        // The bill list is reduced to this one bill because createInvoice builds from the first
        // bill in the list.
        sc.getBillList().clear();
        sc.getBillList().add(bill);

        buyer = new Person();
        buyer.setName("Kupac tsap d.o.o.");
        // The PIB takes part of the nano time, so each run sends a buyer with a different PIB.
        buyer.setPIB("1" + (System.nanoTime() % 100000000L));
        buyer.setMB("20000002");
        buyer.setCity("Novi Sad");
        buyer.setAddress("Bulevar 2");
        // A JBKJS value is what sets send-to-CIR to Yes; the buyer without one at the end of the
        // first test gets null.
        buyer.setTfJBKJ("12345");
        buyer.seteFaktura(true);
    }

    /**
     * Inserts a product with a code made unique by the nano time and links it to department 1. It
     * then reloads that link and sets price and discount only on the loaded product, so the
     * database keeps neither. The round item carries the list price and the quantity.
     */
    private RoundItem line(String code, double price, double discount, double quantity, Connection c) throws Exception {
        Product p = new Product();
        p.setCode(code + System.nanoTime());
        p.setName(code);
        p.setUnitID(1);
        p.setVatID(1);
        p.setProductCategoryID(1);
        p.setProductTypeID(1);
        p.setActive(true);
        ProductDepartment pd = new ProductDepartment();
        // The product insert needs a user: the bill's user when the bill is set, otherwise it is
        // loaded by the same code.
        pd.setProductID(p.insert(bill == null ? User.getFromDb("1111", c) : bill.getUser(), c));
        pd.setDepartmentID(1);
        pd.setActive(true);
        pd.insert(c);
        pd = ProductDepartment.getByProductAndDepartment(pd.getProductID(), 1, c);
        pd.getProduct().setPrice(price);
        pd.getProduct().setDiscount(discount);
        RoundItem ri = new RoundItem();
        ri.setProductDepartment(pd);
        ri.setRegularPrice(price);
        ri.setQuantity(quantity);
        return ri;
    }

    @AfterEach
    void restore() {
        sc.setObject(savedObject);
        sc.getBillList().clear();
        sc.getBillList().addAll(savedBills);
        if (savedAddress == null) {
            System.clearProperty("einvoice.address");
        }
    }

    @Test
    void invoiceCarriesTotalsLinesAndParties() {
        InvoiceDto dto = new Invoice().createInvoice(sc, buyer, "AB12CD34-EF56GH78-42");

        // 3 x 100.00 at 10 % and 2 x 60.00: 420.00 before, 390.00 after the discount
        assertEquals(0, new BigDecimal("390").compareTo(dto.getFinalSum()));
        assertEquals(new BigDecimal("420.00"), dto.getSumWithDiscount());
        assertEquals(0, new BigDecimal("30").compareTo(dto.getDiscount()));
        assertEquals(77L, dto.getIdCompany());
        assertTrue(dto.getId().startsWith("TM-"));
        assertEquals("AB12CD34-EF56GH78-42", dto.getOrderReference().getId());
        assertEquals("Yes", dto.getSendToCir(), "a buyer with a JBKJS goes to the CIR");
        // Only the part of the bank account before the colon becomes the payee account id.
        assertEquals("160-0000000012345-67", dto.getPaymentMeans().get(0).getPayeeFinancialAccount().getId());
        assertEquals(buyer.getPIB(), dto.getAccountingCustomerParty().getParty().getEndpointID());
        assertEquals("JBKJS:12345", dto.getAccountingCustomerParty().getParty().getPartyIdentification());
        assertEquals(sc.getObject().getPIB(), dto.getAccountingSupplierParty().getParty().getEndpointID());
        assertEquals("RS" + sc.getObject().getPIB(), dto.getAccountingSupplierParty().getPartyTaxScheme().getCompanyID());

        List<InvoiceLine> lines = dto.getInvoiceLine();
        assertEquals(2, lines.size());
        InvoiceLine first = lines.get(0);
        assertEquals("1", first.getId());
        // Line ids and seller item ids both count from 1 in the order of the round's items.
        assertEquals("1", first.getItem().getSellersItemIdentification().getId());
        assertEquals("TSAP-EI-A", first.getItem().getName());
        assertEquals(0, new BigDecimal("20").compareTo(first.getItem().getClassifiedTaxCategory().getPercent()), "VAT rate 1 is 20 %");
        // 270.00 gross of the row: 225.00 net, 45.00 tax; unit price after the discount 90.00
        assertEquals(new BigDecimal("90.00"), first.getPrice().getNewPrice());
        assertEquals(new BigDecimal("45.00"), first.getPrice().getUnitTaxAmount());
        InvoiceLine second = lines.get(1);
        assertEquals("2", second.getId());
        assertEquals(0, new BigDecimal("60").compareTo(second.getPrice().getNewPrice()), "no discount keeps the list price");
        // Second row: 2 x 60 = 120 gross, 100 net and 20.00 tax, the same row-level figure that
        // the first row gives as 45.00.
        assertEquals(new BigDecimal("20.00"), second.getPrice().getUnitTaxAmount());

        // A buyer with a PIB but no JBKJS leaves send-to-CIR null.
        Person plain = new Person();
        plain.setName("Kupac bez JBKJS");
        plain.setPIB(buyer.getPIB());
        assertNull(new Invoice().createInvoice(sc, plain, "X").getSendToCir());
    }

    @Test
    void sentInvoiceLeavesItsIdsOnTheBill() {
        InvoiceDto dto = new Invoice().createInvoice(sc, buyer, "AB12CD34-EF56GH78-43");
        // A successful post returns OK and stores the one returned id in all three id fields of
        // the bill.
        assertEquals("OK", new InvoiceApi().response(sc, dto));
        Long id = bill.getInvoiceId();
        assertNotNull(id);
        assertEquals(id, bill.getSalesInvoiceId());
        assertEquals(id, bill.getPurchaseInvoiceId());

        // the same invoice again is refused (400) and the bill keeps the ids it has
        String again = new InvoiceApi().response(sc, dto);
        // The refusal comes back as returned text, not as an exception, and it must mention that
        // the invoice already exists.
        assertTrue(again.startsWith("Upozorenje") && again.contains("already exists"), again);
        assertEquals(id, bill.getInvoiceId());

        // no answer from the service: a support message, no ids
        bill.setInvoiceId(null);
        // The invoice id is cleared first, so the null check below proves that a failed post sets
        // no id. Port 1 on the local host is expected to refuse the connection.
        System.setProperty("einvoice.address", "http://127.0.0.1:1");
        try {
            String down = new InvoiceApi().response(sc, new Invoice().createInvoice(sc, buyer, "X"));
            assertTrue(down.startsWith("Greska, zovite korisnicku podrsku"), down);
            assertNull(bill.getInvoiceId());
        } finally {
            // The address is set back here rather than cleared; restore then clears it if it was
            // absent at the start.
            System.setProperty("einvoice.address", savedAddress == null ? "http://127.0.0.1:8090" : savedAddress);
        }
    }
}
