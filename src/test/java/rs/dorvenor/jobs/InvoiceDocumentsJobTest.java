/*
 * Runs wholesale invoice, delivery note and proforma flows through the back office and checks the
 * documents they write. Each test tags its buyer and product with System.nanoTime, so queries by
 * PersonID or ProductID see only its own documents. A typical test picks a menu code, waits for a
 * control of that list, presses Nova, fills and saves the dialog, then uses waitFor to get the
 * newest matching DocumentID. Lock flags set through insert are cleared in finally blocks. Print
 * settings replaced by previewInsteadOfPrint are written back with restore.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.jobs.DocumentJobs.buyer;
import static rs.dorvenor.jobs.DocumentJobs.enter;
import static rs.dorvenor.jobs.DocumentJobs.insert;
import static rs.dorvenor.jobs.DocumentJobs.lookup;
import static rs.dorvenor.jobs.DocumentJobs.previewInsteadOfPrint;
import static rs.dorvenor.jobs.DocumentJobs.printedText;
import static rs.dorvenor.jobs.DocumentJobs.product;
import static rs.dorvenor.jobs.DocumentJobs.restore;
import static rs.dorvenor.jobs.DocumentJobs.scalar;
import static rs.dorvenor.jobs.DocumentJobs.select;
import static rs.dorvenor.jobs.DocumentJobs.waitFor;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.VeleprodajnaFaktura;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;

/**
 * Behind the login, through the back office's menu: a wholesale invoice with its A4
 * invoice, a delivery note turned into an invoice and a bill, a proforma turned into an invoice.
 */
@SuppressWarnings("unchecked")
class InvoiceDocumentsJobTest {

    /**
     * Saves a wholesale invoice and checks its A4 print. It then checks that a locked invoice is
     * refused on saving.
     */
    @Test
    void wholesaleInvoiceWithItsA4Invoice() throws Exception {
        String tag = "J65-" + System.nanoTime();
        long buyer = buyer(tag);
        long product = product(tag, 120);
        // The returned map holds the setting's previous values; the outer finally passes it to
        // restore.
        Map<String, String> old = previewInsteadOfPrint("automatska.stampa.veleprodajnefaktura");
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        try {
            long invoice = invoiceOfThree(root, "DOVPF", "cbDepartment", buyer, product);
            assertEquals(3, scalar("SELECT ROUND(SUM(Quantity)) FROM documentdetails WHERE DocumentID = ? AND ProductID = ?", invoice, product));
            // 3 pieces × 120 = 360.
            assertEquals(360, scalar("SELECT ROUND(SumWithDiscount) FROM document WHERE DocumentID = ?", invoice));

            TestSupport.onFx(() -> {
                select((TableView<VeleprodajnaFaktura>) lookup(root, "documentsTable"), v -> v.getDocumentID() == invoice);
                return null;
            });
            TestSupport.fire(root, "btnPrint");
            Stage preview = TestSupport.waitForWindow("Faktura", "Zatvori");
            String printed = TestSupport.onFx(() -> printedText(preview.getScene().getRoot()));
            TestSupport.press(preview.getScene().getRoot(), "Zatvori");
            // The printed heading must carry the number stored for this invoice, and the tag shows
            // the test's own buyer or product on it.
            long number = scalar("SELECT Number FROM document WHERE DocumentID = ?", invoice);
            assertTrue(printed.contains("VELEPRODAJNA FAKTURA " + number) && printed.contains(tag), printed);

            // A locked invoice is refused on saving, with a message, and the dialog stays open.
            insert("UPDATE document SET documentLocked = 1 WHERE DocumentID = ?", invoice);
            // The unlock sits in finally, so the invoice is unlocked even if a window does not
            // appear.
            try {
                TestSupport.fire(root, "btnEdit");
                Node edit = TestSupport.waitForWindow("Veleprodajna faktura - Detalji", "").getScene().getRoot();
                TestSupport.press(edit, "Sačuvaj");
                TestSupport.press(TestSupport.waitForWindow("Greška", "Veleprodajna faktura nije sačuvana").getScene().getRoot(), "U redu");
                // Odustani closes the edit dialog that stayed open after the refusal.
                TestSupport.press(edit, "Odustani");
            } finally {
                insert("UPDATE document SET documentLocked = 0 WHERE DocumentID = ?", invoice);
            }
        } finally {
            restore(old);
            TestSupport.onFx(() -> { stage.close(); return null; });
        }
    }

    /** Also from the warehouse (DOVPFCM, the older dialog): an invoice without discounts is stored with Discount 0. */
    @Test
    void wholesaleInvoiceFromTheWarehouseStoresItsDiscount() throws Exception {
        String tag = "J65W-" + System.nanoTime();
        long buyer = buyer(tag);
        long product = product(tag, 120);
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        try {
            // The warehouse list is recognized by its cbSkladiste control rather than
            // cbDepartment.
            long invoice = invoiceOfThree(root, "DOVPFCM", "cbSkladiste", buyer, product);
            assertEquals(3, scalar("SELECT ROUND(SUM(Quantity)) FROM documentdetails WHERE DocumentID = ? AND ProductID = ?", invoice, product));
            assertEquals(0, scalar("SELECT ROUND(Discount) FROM document WHERE DocumentID = ?", invoice), "no line has a discount");
        } finally {
            TestSupport.onFx(() -> { stage.close(); return null; });
        }
    }

    @Test
    void deliveryNoteTurnedIntoInvoice() throws Exception {
        String tag = "J66-" + System.nanoTime();
        long buyer = buyer(tag);
        long product = product(tag, 80);
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "DOTP");
        // Waiting for cbFakturisaneOtpremnice shows that the delivery note list is built before
        // Nova is pressed.
        TestSupport.waitFor(root, "cbFakturisaneOtpremnice");
        TestSupport.press(root, "Nova");
        Stage dialog = TestSupport.waitForWindow("Otpremnica - Detalji", "");
        Node d = dialog.getScene().getRoot();
        TestSupport.onFx(() -> {
            select((ComboBox<Person>) lookup(d, "cbBuyer"), p -> p.getPersonID() == buyer);
            ((TextField) lookup(d, "tfFilter")).setText(tag);
            // The first child of gpContainer is taken as the article list; its first row is chosen
            // with Enter before the quantity is given.
            ListView<?> list = (ListView<?>) ((GridPane) lookup(d, "gpContainer")).getChildren().get(0);
            list.getSelectionModel().select(0);
            list.fireEvent(enter());
            ((TextField) lookup(d, "tfQuantity")).setText("4");
            ((TextField) lookup(d, "tfQuantity")).fireEvent(enter());
            return null;
        });
        TestSupport.press(d, "Sačuvaj");
        // COALESCE gives 0 instead of NULL while the buyer has no delivery note yet; 4 × 80 = 320.
        long note = waitFor("SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 6 AND PersonID = ?", buyer);
        assertEquals(320, scalar("SELECT ROUND(SumWithDiscount) FROM document WHERE DocumentID = ?", note));

        // The note is chosen in the list and invoiced by wire transfer (method F). A locked note
        // can't be marked invoiced, so it is refused first, with no invoice made.
        TestSupport.onFx(() -> {
            select((TableView<Document>) lookup(root, "documentsTable"), doc -> doc.getDocumentID() == note);
            return null;
        });
        // The note stays selected in the list while it is locked and then unlocked, so both
        // invoicing attempts act on it.
        insert("UPDATE document SET documentLocked = 1 WHERE DocumentID = ?", note);
        try {
            invoiceByWireTransfer(root, buyer);
            TestSupport.press(TestSupport.waitForWindow("Greška", "Otpremnice nisu fakturisane").getScene().getRoot(), "U redu");
            // The refused attempt leaves the note's type unchanged.
            assertEquals(6, scalar("SELECT DocumentTypeID FROM document WHERE DocumentID = ?", note), "the locked note stays open");
        } finally {
            insert("UPDATE document SET documentLocked = 0 WHERE DocumentID = ?", note);
        }
        invoiceByWireTransfer(root, buyer);
        // The product id is concatenated into the SQL; only the buyer is bound as a parameter.
        long invoice = waitFor("SELECT COALESCE(MAX(d.DocumentID), 0) FROM document d JOIN documentdetails dd ON dd.DocumentID = d.DocumentID "
                + "WHERE d.DocumentTypeID = 4 AND d.PersonID = ? AND dd.ProductID = " + product, buyer);
        assertEquals(17, scalar("SELECT DocumentTypeID FROM document WHERE DocumentID = ?", note), "the note is marked invoiced");
        assertEquals(320, scalar("SELECT ROUND(SumWithDiscount) FROM document WHERE DocumentID = ?", invoice));
        // Here the invoice is the parent and the bill the child of relationship type 1.
        long bill = scalar("SELECT DocumentChildID FROM documentrelationship WHERE DocumentParentID = ? AND RelationshipTypeID = 1", invoice);
        assertEquals(3, scalar("SELECT DocumentTypeID FROM document WHERE DocumentID = ?", bill), "the invoice's bill is linked");
        assertEquals(4, scalar("SELECT ROUND(SUM(Quantity)) FROM documentdetails WHERE DocumentID = ?", bill));
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void proformaTurnedIntoInvoice() throws Exception {
        String tag = "J67-" + System.nanoTime();
        long buyer = buyer(tag);
        long product = product(tag, 95);
        // The settings are swapped before the back office opens, and restored in the finally block
        // below.
        Map<String, String> old = previewInsteadOfPrint("automatska.stampa.faktura");
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        try {
        TestSupport.menu(root, "DOPROF");
        TestSupport.waitFor(root, "cbRealized");
        TestSupport.press(root, "Nova");
        Stage dialog = TestSupport.waitForWindow("Profaktura - Detalji", "");
        Node d = dialog.getScene().getRoot();
        // The buyer is chosen through the Kupac button's person picker rather than a combo box.
        TestSupport.press(d, "Kupac");
        Stage persons = TestSupport.waitForWindow("Izbor komitenta", "");
        TestSupport.onFx(() -> {
            select((TableView<Person>) lookup(persons.getScene().getRoot(), "tablePerson"), p -> p.getPersonID() == buyer);
            return null;
        });
        TestSupport.press(persons.getScene().getRoot(), "Izaberi");
        TestSupport.onFx(() -> {
            ((ComboBox<Product>) lookup(d, "cbProduct")).setValue(Product.getByID(product, TestSupport.controller()));
            ((TextField) lookup(d, "tfQuantity")).setText("2");
            return null;
        });
        TestSupport.press(d, "Dodaj");
        TestSupport.press(d, "Sačuvaj");
        long proforma = waitFor("SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 20 AND PersonID = ?", buyer);
        // 2 pieces × 95 = 190.
        assertEquals(190, scalar("SELECT ROUND(SumWithDiscount) FROM document WHERE DocumentID = ?", proforma));

        // Invoiced from the list: a bill with the proforma's lines and its invoice; no fiscal copy.
        TestSupport.onFx(() -> {
            select((TableView<Document>) lookup(root, "documentsTable"), doc -> doc.getDocumentID() == proforma);
            return null;
        });
        TestSupport.fire(root, "btnFakturisi");
        // Answers Ne to the question about the fiscal copy, after which the invoice preview opens
        // and is closed.
        TestSupport.press(TestSupport.waitForWindow("Pitanje", "fiskali").getScene().getRoot(), "Ne");
        Stage preview = TestSupport.waitForWindow("Faktura", "Zatvori");
        TestSupport.fire(preview.getScene().getRoot(), "btnClose");
        long bill = waitFor("SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 3 AND PersonID = ?", buyer);
        // Here the relationship reads the other way: the bill is the parent and the invoice its
        // child.
        long invoice = scalar("SELECT DocumentChildID FROM documentrelationship WHERE DocumentParentID = ? AND RelationshipTypeID = 1", bill);
        assertEquals(4, scalar("SELECT DocumentTypeID FROM document WHERE DocumentID = ?", invoice), "the bill's invoice is linked");
        assertEquals(1, scalar("SELECT DeliveryDate IS NOT NULL FROM document WHERE DocumentID = ?", bill), "the bill is delivered today");
        assertEquals(1, scalar("SELECT DeliveryDate IS NULL FROM document WHERE DocumentID = ?", invoice), "the invoice's delivery date is cleared");
        assertEquals(2, scalar("SELECT ROUND(SUM(Quantity)) FROM documentdetails WHERE DocumentID = ? AND ProductID = ?", bill, product));
        assertEquals(1, scalar("SELECT Realized FROM document WHERE DocumentID = ?", proforma), "the proforma is realized");
        } finally {
            restore(old);
            TestSupport.onFx(() -> { stage.close(); return null; });
        }
    }

    /** The harmless mistake: a proforma saved before its buyer is chosen is refused, nothing is written. */
    @Test
    void proformaWithoutBuyerIsRefused() throws Exception {
        // The count before the attempt lets the last assert prove that nothing was written.
        long before = scalar("SELECT COUNT(*) FROM document WHERE DocumentTypeID = 20");
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "DOPROF");
        TestSupport.waitFor(root, "cbRealized");
        TestSupport.press(root, "Nova");
        Stage dialog = TestSupport.waitForWindow("Profaktura - Detalji", "");
        TestSupport.press(dialog.getScene().getRoot(), "Sačuvaj");
        Stage alert = TestSupport.waitForWindow("Obavestenje", "Morate odabrati kupca pre kreiranja profakture");
        TestSupport.press(alert.getScene().getRoot(), "U redu");
        assertTrue(TestSupport.onFx(dialog::isShowing), "the dialog stays open");
        TestSupport.press(dialog.getScene().getRoot(), "Odustani");
        assertEquals(before, scalar("SELECT COUNT(*) FROM document WHERE DocumentTypeID = 20"));
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    /** Invoices the delivery notes chosen in the list by wire transfer (method F) to the buyer. */
    private static void invoiceByWireTransfer(StackPane root, long buyer) throws Exception {
        // Expects a delivery note already selected in the documents table.
        TestSupport.fire(root, "btnInvoice");
        Stage picker = TestSupport.waitForWindow("Odabir nacina placanja fakture", "");
        TestSupport.onFx(() -> {
            // Picks the payment method whose code is F.
            select((ComboBox<PaymentMethod>) lookup(picker.getScene().getRoot(), "cbPaymentMethod"), pm -> "F".equals(pm.getCode()));
            return null;
        });
        TestSupport.press(picker.getScene().getRoot(), "Potvrdi");
        // Method F asks for the invoice's buyer next (the till's buyer dialog); the note's buyer is picked.
        Stage buyerDialog = TestSupport.waitForWindow("Izbor komitenta", "Nova poklon kartica");
        TestSupport.onFx(() -> {
            // The buyer dialog's table is searched by PersonID, and its choice is confirmed with
            // btnConfirm.
            select((TableView<Person>) lookup(buyerDialog.getScene().getRoot(), "table"), p -> p.getPersonID() == buyer);
            return null;
        });
        TestSupport.fire(buyerDialog.getScene().getRoot(), "btnConfirm");
    }

    /** Opens the wholesale invoice list of this menu code, saves a new invoice of 3 x the product to the buyer; returns its id. */
    private static long invoiceOfThree(StackPane root, String menu, String listFxId, long buyer, long product) throws Exception {
        TestSupport.menu(root, menu);
        TestSupport.waitFor(root, listFxId);
        TestSupport.press(root, "Nova");
        Stage dialog = TestSupport.waitForWindow("Veleprodajna faktura - Detalji", "");
        Node d = dialog.getScene().getRoot();
        TestSupport.onFx(() -> {
            select((ComboBox<Person>) lookup(d, "cbPerson"), p -> p.getPersonID() == buyer);
            ((ComboBox<Product>) lookup(d, "cbProduct")).setValue(Product.getByID(product, TestSupport.controller()));
            TextField quantity = lookup(d, "tfQuantity");
            // The quantity field is focused and then given 3, before Dodaj adds the line.
            quantity.requestFocus();
            quantity.setText("3");
            return null;
        });
        TestSupport.press(d, "Dodaj");
        TestSupport.press(d, "Sačuvaj");
        // Returns the newest type-28 document of the buyer once waitFor finds it, or whatever
        // waitFor yields if none appears.
        return waitFor("SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 28 AND PersonID = ?", buyer);
    }
}
