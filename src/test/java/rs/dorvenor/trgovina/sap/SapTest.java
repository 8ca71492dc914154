package rs.dorvenor.trgovina.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.rpc.holders.StringHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import functions.rfc.sap.document.sap_com.ZRETAIL_SALE_ITEMS_LINE;
import functions.rfc.sap.document.sap_com.client.SaleClient;
import rs.dorvenor.TestSupport;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.Product;

/**
 * SAP (KWS): the material and price import of KWSSAPCommunicator and the sale of SaleClient,
 * against the SAP stand-in (stubs/sap, data from stubs/sap/materials.txt).
 */
class SapTest {

    /**
     * Value of sap.address before the current test; null means the property was not set, so
     * restore clears it instead of setting it.
     */
    private String savedAddress;

    @BeforeEach
    void standIn() {
        savedAddress = System.getProperty("sap.address");
        // An address given on the command line is kept; the default is used only when none was
        // given.
        System.setProperty("sap.address", savedAddress == null ? "http://127.0.0.1:8033" : savedAddress);
    }

    @AfterEach
    void restore() {
        // Clearing is needed because System.setProperty throws NullPointerException for a null
        // value.
        if (savedAddress == null) {
            System.clearProperty("sap.address");
        } else {
            System.setProperty("sap.address", savedAddress);
        }
    }

    @Test
    void materialsAndPricesComeInAsProductsAndPriceListRows() throws Exception {
        KWSSAPCommunicator kws = new KWSSAPCommunicator();
        List<Product> materials = kws.getMaterialListFromSAP();
        assertEquals(4, materials.size());
        // get() throws NoSuchElementException when no imported product has this name, which fails
        // the test.
        Product seed = materials.stream().filter(p -> p.getName().equals("KWS seme kukuruz")).findFirst().get();
        assertEquals(4050738356609L, seed.getProductID(), "the EAN is the product ID");
        assertEquals("4050738356609", seed.getCode());
        assertEquals("4050738356609", seed.getBarcode());
        assertEquals(4, seed.getVatID());
        assertEquals("Г", Vat.getById(seed.getVatID(), TestSupport.controller().getSettings().getConnection()).getCode(), "the rate the device labels Г");
        assertEquals(1, seed.getUnitID());

        List<PriceListDetailes> prices = kws.getPricelistDetailsFromSAP();
        assertEquals(4, prices.size());
        PriceListDetailes price = prices.stream().filter(p -> p.getCode().equals("209614")).findFirst().get();
        // The price is a double, so it is compared with a tolerance of 0.001.
        assertEquals(5400.0, price.getPrice(), 0.001);
        assertEquals(1L, price.getPriceListID());

        // SAP not reachable: both imports answer null, which the till takes as "nothing to import"
        System.setProperty("sap.address", "http://127.0.0.1:1");
        assertNull(kws.getMaterialListFromSAP());
        assertNull(kws.getPricelistDetailsFromSAP());
    }

    @Test
    void saleMergesLinesByEanAndBatchAndReportsTheFailingArticle() {
        // two pieces of one batch (serial after the colon of the name) and one without a batch
        List<Product> sold = Arrays.asList(product("KWS seme kukuruz:222220453KWS20", "4050738356609"),
                product("KWS seme kukuruz:222220453KWS20", "4050738356609"), product("Kermes Maxim 25TK", "4050738074565"));
        StringHolder message = new StringHolder();
        StringHolder receipt = new StringHolder();
        // The two holders act as out-parameters, filled by the call: message gets the service's
        // text and receipt the document number or, on refusal, the failing article.
        ZRETAIL_SALE_ITEMS_LINE[] items = new SaleClient().getSaleResponseFromSAP(sold, message, receipt);
        // Expects a ten-digit receipt number starting with 49; the number itself is passed as the
        // failure message.
        assertTrue(receipt.value.matches("49\\d{8}"), receipt.value);
        assertEquals(2, items.length);
        Map<String, String> byBatch = new TreeMap<>();
        for (ZRETAIL_SALE_ITEMS_LINE i : items) {
            // Lines without a batch have a null ZZLICHA, which is stored under "" because a
            // TreeMap with natural ordering rejects null keys. Each entry reads like
            // "4050738356609 x2 #10".
            byBatch.put(i.getZZLICHA() == null ? "" : i.getZZLICHA(), i.getEAN11() + " x" + i.getQUANTITY().intValue() + " #" + i.getITEM());
        }
        // The two identical batch lines must arrive as one item of quantity 2, with the batch in
        // the form 0453-KWS-20.
        assertTrue(byBatch.get("0453-KWS-20").startsWith("4050738356609 x2 #"), byBatch.toString());
        assertTrue(byBatch.get("").startsWith("4050738074565 x1 #"), byBatch.toString());
        // Takes the part after '#' of each entry, for example "10" from "4050738356609 x2 #10".
        // These strings are sorted, so the two items must be numbered 10 and 20.
        assertEquals("[10, 20]", byBatch.values().stream().map(v -> v.substring(v.indexOf('#') + 1)).sorted().toList().toString());

        // a material marked for deletion in SAP: no items, SAP's message and the article in RECEIPT_DOCUMENT
        StringHolder refusal = new StringHolder();
        StringHolder article = new StringHolder();
        // A null result marks the refusal.
        assertNull(new SaleClient().getSaleResponseFromSAP(List.of(product("Stari artikal", "4050738000001")), refusal, article));
        assertTrue(refusal.value.contains("marked for deletion"), refusal.value);
        // The article is compared after trimming, so padding around the EAN in RECEIPT_DOCUMENT
        // does not matter.
        assertEquals("4050738000001", article.value.trim());
    }

    /**
     * Builds a bare Product whose code and ID both come from the EAN, as the import does. A batch
     * can follow a colon in the name. Long.parseLong throws NumberFormatException if the EAN is
     * not all digits.
     */
    private static Product product(String name, String ean) {
        Product p = new Product();
        p.setName(name);
        p.setCode(ean);
        p.setProductID(Long.parseLong(ean));
        return p;
    }
}
