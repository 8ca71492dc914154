/*
 * Runs whole sales at the till through TestSupport and checks their results in the database and on
 * disk. The first test rings up two articles and pays 500 in cash for a 185 bill. It then polls
 * until a new document row appears, checks that row's type, reference number, lines and cash
 * payment, and waits for the printer output file to grow. The second test checks that a refused
 * decimal quantity leaves the bill empty and that the next code still adds its own article.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.scalar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormatSymbols;

import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;

/**
 * Behind the login and its licence check: the till adds one article by code and
 * one by barcode, goes to payment, takes more cash than the total, fiscalizes the bill at the
 * fiscal device stand-in and prints the receipt to the printer queue.
 */
class SaleJobTest {

    /** Where the receipt printer stand-in writes what it receives (stubs/printer/start.sh). */
    private static final Path PRINTER_OUT = TestSupport.checkout().resolve("stubs/printer/out/POS.bin");

    @Test
    void tillSellsTwoArticlesForCashWithChange() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // COALESCE turns an empty table into 0; the poll below waits until the maximum moves past
        // this value.
        long lastDocument = scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document");
        // Only output written after this size counts as this sale's receipt.
        long printed = Files.exists(PRINTER_OUT) ? Files.size(PRINTER_OUT) : 0;

        StackPane root = new StackPane();
        Stage stage = TestSupport.openTill(root, "1111");
        enterCode(root, "1");
        enterCode(root, "8600000000024");
        assertEquals(2, (int) TestSupport.onFx(() -> sc.getCurrentBill().getRoundList().get(0).getItemList().size()));
        double total = TestSupport.onFx(() -> sc.getCurrentBill().getFinalSumWithDiscout());
        assertEquals(185.0, total, 0.001);

        TestSupport.fire(root, "post");
        TestSupport.waitFor(root, "postButton");
        // Types 500 as the cash tendered, above the 185 total.
        for (String key : new String[] {"numpad5", "numpad0", "numpad0"}) {
            TestSupport.fire(root, key);
        }
        TestSupport.fire(root, "postButton");
        // Up to 300 polls of 100 ms, about 30 s, for the bill's document row.
        for (int i = 0; i < 300 && scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document") == lastDocument; i++) {
            Thread.sleep(100);
        }
        TestSupport.waitFor(root, "post");

        long documentId = scalar(c, "SELECT MAX(DocumentID) FROM document");
        assertTrue(documentId > lastDocument, "the bill is written as a document");
        try (PreparedStatement ps = c.prepareStatement("SELECT d.ReferentNumber, d.SumWithDiscount, dt.Code FROM document d "
                + "JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID WHERE d.DocumentID = ?")) {
            ps.setLong(1, documentId);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertNotNull(rs.getString(1), "the fiscal device's invoice number is stored");
                assertEquals(185.0, rs.getDouble(2), 0.001);
                assertEquals("R", rs.getString(3));
            }
        }
        assertEquals(2, scalar(c, "SELECT COUNT(*) FROM documentdetails WHERE DocumentID = " + documentId));
        // Cash is payment method 1; ROUND makes the summed amount a whole number to compare with
        // 185.
        assertEquals(185, scalar(c, "SELECT ROUND(SUM(Paid)) FROM documentpayment WHERE DocumentID = " + documentId
                + " AND PaymentMethodID = 1"));
        // Up to 10 s for the printer file to exist and grow past its earlier size.
        for (int i = 0; i < 100 && (!Files.exists(PRINTER_OUT) || Files.size(PRINTER_OUT) <= printed); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.size(PRINTER_OUT) > printed, "the receipt reaches the printer");
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    /** After "Artikal nije merljiv" (a decimal quantity of an article sold by the piece), the next code adds its own article. */
    @Test
    void codeAfterTheNotMeasurableRefusalAddsItsOwnArticle() throws Exception {
        ScreensController sc = TestSupport.controller();
        StackPane root = new StackPane();
        Stage stage = TestSupport.openTill(root, "1111");
        // Uses the default locale's decimal separator, so the quantity before '*' is read as 1.5
        // on any machine; article 1 is sold by the piece, so the entry is refused.
        enterCode(root, "1" + new DecimalFormatSymbols().getDecimalSeparator() + "5*1");
        assertEquals(0, (int) TestSupport.onFx(() -> sc.getCurrentBill().getRoundList().get(0).getItemList().size()), "refused");
        enterCode(root, "2");
        assertEquals("2", TestSupport.onFx(() -> sc.getCurrentBill().getRoundList().get(0).getItemList().get(0).getProductDepartment().getProduct().getCode()));
        // Empties the bill list and resets the active bill, so no later test inherits this bill.
        TestSupport.onFx(() -> { stage.close(); sc.getBillList().clear(); sc.setActiveBill(0); return null; });
    }

    private static void enterCode(StackPane root, String code) throws Exception {
        TestSupport.onFx(() -> { ((TextField) root.lookup("#infoText")).setText(code); return null; });
        // Enter submits whatever the input field holds; the trailing empty onFx call is one more
        // round trip through the FX thread before returning.
        TestSupport.fire(root, "numpadEnter");
        TestSupport.onFx(() -> null);
    }


}
