package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.string;
import static rs.dorvenor.TestSupport.update;
import static rs.dorvenor.TestSupport.waitUntil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.print.JRPrintPreviewPane;

/**
 * Behind the login and its licence check: the till sells one article and pays it on the
 * payment screen as the till opens it, through the payment screen's dialogs, the fiscal device
 * stand-in, the printer queue, the A4 bill and the third parties a sale is posted to.
 */
class PaymentJobTest {

    /**
     * The till window opened by the latest pay call; tests that pay twice close the first window
     * themselves before pay replaces this field.
     */
    private Stage stage;
    private Process standIn;

    /**
     * Runs after every test, failed ones included, and each null check covers a test that never
     * reached pay or start; the stage is closed on the FX thread because JavaFX windows may only
     * be handled there.
     */
    @AfterEach
    void close() throws Exception {
        if (stage != null) {
            TestSupport.onFx(() -> { stage.close(); return null; });
        }
        if (standIn != null) {
            standIn.destroy();
        }
    }

    /**
     * Adds an active pay card with a 1.5 percent commission, pays the whole bill with it and slip
     * number 4711, then checks the payment row, the commission row and the slip number. For a sum
     * of 120 the expected commission is 120 * 1.5 / 100 = 1.8, compared within 0.01.
     */
    @Test
    void cardPaymentWithSlipNumberStoresThePayCardCommission() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        // nanoTime modulo 100000 gives a suffix of at most five digits, so a card left behind by
        // an earlier run is unlikely to share this name.
        String card = "Kartica J19 " + System.nanoTime() % 100000;
        update(c, "INSERT INTO paycard (Name, Percent, Active) VALUES (?, 1.5, 1)", card);
        try {
            StackPane root = pay("1");
            // Taken after pay and before posting, so the document this sale writes is the first
            // one with a higher id.
            long last = lastDocument(c);
            toggle(root, "Platna Kartica(K)");
            toggle(root, card);
            Stage slip = TestSupport.waitForWindow("payCardSlipNumber", "Broj slipa");
            type(slip, "tfNumber", "4711");
            TestSupport.press(slip.getScene().getRoot(), "Potvrdi");
            TestSupport.fire(root, "postButton");
            long doc = newDocument(c, last);
            double sum = number(c, "SELECT SumWithDiscount FROM document WHERE DocumentID = " + doc);
            // The full bill sum is expected on the payment row with method id 2, within 0.001.
            assertEquals(sum, number(c, "SELECT Paid FROM documentpayment WHERE PaymentMethodID = 2 AND DocumentID = " + doc), 0.001);
            // The pay card row may land after the document row, so it is polled instead of read
            // once.
            waitUntil(() -> number(c, "SELECT COUNT(*) FROM documentpaycard WHERE DocumentID = " + doc) > 0);
            assertEquals(sum * 1.5 / 100, number(c, "SELECT Value FROM documentpaycard dpc JOIN paycard p ON p.PayCardID = dpc.PayCardID "
                    + "WHERE p.Name = '" + card + "' AND DocumentID = " + doc), 0.01);
            // The slip number is written after the fiscal printer's IBFM answer, a moment after the pay card row.
            waitUntil(() -> "4711".equals(string(c, "SELECT PayCardSlipNumber FROM document WHERE DocumentID = " + doc)));
        } finally {
            // Rows that point at the test card are removed before the card itself, and both
            // deletes run even when an assertion above failed.
            update(c, "DELETE FROM documentpaycard WHERE PayCardID IN (SELECT PayCardID FROM paycard WHERE Name = ?)", card);
            update(c, "DELETE FROM paycard WHERE Name = ?", card);
        }
    }

    @Test
    void methodWithChildMethodsPostsAsTheChosenMethodAfterTheChildIsPicked() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        // An active child under method 3 makes the toggle below open a selection dialog instead of
        // choosing the method at once.
        update(c, "INSERT INTO paymentmethod (ParentPaymentMethodID, Code, Name, Sort, Active) VALUES (3, 'CHECK-J19', 'Ček J19', 99, 1)");
        try {
            StackPane root = pay("1");
            long last = lastDocument(c);
            toggle(root, "Ček");
            Stage select = TestSupport.waitForWindow("Izbor načina plaćanja", "Potvrdi");
            TestSupport.press(select.getScene().getRoot(), "Potvrdi");
            // Posting only after the dialog has closed keeps the post press on the payment screen.
            TestSupport.waitClosed(select);
            TestSupport.fire(root, "postButton");
            long doc = newDocument(c, last);
            // The whole sum is expected on the payment row of method 3, the parent of the inserted
            // child.
            assertEquals(number(c, "SELECT SumWithDiscount FROM document WHERE DocumentID = " + doc),
                    number(c, "SELECT Paid FROM documentpayment WHERE PaymentMethodID = 3 AND DocumentID = " + doc), 0.001);
        } finally {
            // The child is found again by its code, since its generated id is never read.
            update(c, "DELETE FROM paymentmethod WHERE Code = 'CHECK-J19'");
        }
    }

    @Test
    void splitPaymentWritesOnePaymentRowPerMethod() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        StackPane root = pay("1");
        long last = lastDocument(c);
        // Read on the FX thread before splitting; it is the base from which the instant part's
        // expected amount, total minus 50, is computed.
        double total = TestSupport.onFx(() -> TestSupport.controller().getCurrentBill().getFinalSumWithDiscout());
        TestSupport.fire(root, "combinedButton");
        click(root, "labelGotovinaValue");
        digits(root, "50");
        // No digits are typed for the instant part; the assertion below expects it to hold
        // whatever the first part left.
        click(root, "labelInstantValue");
        TestSupport.fire(root, "postButton");
        long doc = newDocument(c, last);
        assertEquals("COMBINED", string(c, "SELECT pm.Code FROM document d JOIN paymentmethod pm ON pm.PaymentMethodID = d.PaymentMethodID WHERE d.DocumentID = " + doc));
        assertEquals(50, number(c, "SELECT Paid FROM documentpayment WHERE PaymentMethodID = 1 AND DocumentID = " + doc), 0.001);
        assertEquals(total - 50, number(c, "SELECT dp.Paid FROM documentpayment dp JOIN paymentmethod pm ON pm.PaymentMethodID = dp.PaymentMethodID "
                + "WHERE pm.Code = 'MobileMoney' AND dp.DocumentID = " + doc), 0.001, "the instant part is booked as instant payment");
        // A non-null ReferentNumber shows that the split sale was also signed.
        assertNotNull(string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc));
    }

    @Test
    void splitPaymentWhosePartsDoNotAddUpIsRefused() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        StackPane root = pay("1");
        long last = lastDocument(c);
        TestSupport.fire(root, "combinedButton");
        click(root, "labelGotovinaValue");
        digits(root, "50");
        TestSupport.fire(root, "postButton");
        Stage alert = TestSupport.waitForWindow("Neispravan unos kombinovanog plaćanja.", "U redu");
        TestSupport.press(alert.getScene().getRoot(), "U redu");
        // The post button showing again means the alert has gone and the payment screen is back.
        TestSupport.waitFor(root, "postButton");
        // An unchanged highest DocumentID proves that no document row was added.
        assertEquals(last, lastDocument(c), "nothing is written");
    }

    @Test
    void saleOnInvoiceToANewCompanyBuyerPrintsTheA4Invoice() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        // Both settings are switched for this test only; their old values go back in finally.
        String oldA4 = setting(c, "invoice.A4", "true");
        String oldCopies = setting(c, "broj.kopija.otpremnica", "1");
        // 900000000 plus a remainder below 99999999 lies between 900000000 and 999999998, so the
        // PIB always has nine digits and differs from run to run.
        String pib = String.valueOf(900000000L + System.currentTimeMillis() % 99999999L);
        try {
            StackPane root = pay("1");
            long last = lastDocument(c);
            toggle(root, "Prenos na račun");
            TestSupport.fire(root, "postButton");
            Stage select = TestSupport.waitForWindow("Izbor komitenta", "Novi komitent");
            TestSupport.press(select.getScene().getRoot(), "Novi komitent");
            Stage add = TestSupport.waitForWindow("Dodavanje komitenta", "Proveri PIB");
            type(add, "tfPIB", pib);
            TestSupport.press(add.getScene().getRoot(), "Proveri PIB");
            // The name field stays disabled until the PIB check has finished, so typing waits for
            // it.
            waitUntil(() -> TestSupport.onFx(() -> !add.getScene().lookup("#tfName").isDisabled()));
            type(add, "tfName", "Firma J21 " + pib);
            type(add, "tfAddress", "Bulevar 5");
            type(add, "tfCity", "Novi Sad");
            TestSupport.press(add.getScene().getRoot(), "Sačuvaj");
            // Waiting for the add dialog to close lets the new buyer reach the selection table
            // before it is searched.
            waitUntil(() -> TestSupport.onFx(() -> !add.isShowing()));
            // On the FX thread the note box is ticked, which leads to the note dialog below, and
            // the row whose PIB matches the new buyer is selected.
            TestSupport.onFx(() -> {
                TableView<?> table = (TableView<?>) select.getScene().lookup("#tablePerson");
                ((CheckBox) select.getScene().lookup("#checkAddNote")).setSelected(true);
                for (Object p : table.getItems()) {
                    if (pib.equals(((Person) p).getPIB())) {
                        table.getSelectionModel().select(table.getItems().indexOf(p));
                    }
                }
                return null;
            });
            TestSupport.press(select.getScene().getRoot(), "Izaberi");
            // The confirmation dialog is matched by an empty title and the start of its message,
            // which names the new company.
            Stage sure = TestSupport.waitForWindow("", "Da li ste sigurni da komitenta, Firma J21 " + pib);
            TestSupport.press(sure.getScene().getRoot(), "Da");
            Stage note = TestSupport.waitForWindow("Dodavanje napomene", "Potvrdi");
            type(note, "tfNote", "Isporuka J21");
            TestSupport.press(note.getScene().getRoot(), "Potvrdi");

            Stage preview = TestSupport.waitForWindow("Pregled prodaje", "Zatvori");
            // The report text is read on the FX thread while the preview is still open.
            String printed = TestSupport.onFx(() -> printedText(preview.getScene().getRoot()));
            TestSupport.press(preview.getScene().getRoot(), "Zatvori");
            long doc = newDocument(c, last);
            assertEquals("Isporuka J21", string(c, "SELECT Note FROM document WHERE DocumentID = " + doc));
            assertEquals(pib, string(c, "SELECT p.PIB FROM document d JOIN person p ON p.PersonID = d.PersonID WHERE d.DocumentID = " + doc));
            // Exactly one payment row with method id 4 is expected for the invoice.
            assertTrue(number(c, "SELECT COUNT(*) FROM documentpayment WHERE PaymentMethodID = 4 AND DocumentID = " + doc) == 1);
            String invoiceNumber = string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc);
            // The A4 text must hold the fiscal title, the document's ReferentNumber and the
            // article's name.
            assertTrue(printed.contains("FISKALNI RAČUN") && printed.contains(invoiceNumber) && printed.contains("Hleb"),
                    "the A4 invoice shows the fiscal number and the article: " + printed);
        } finally {
            restore(c, "invoice.A4", oldA4);
            restore(c, "broj.kopija.otpremnica", oldCopies);
        }
    }

    @Test
    void receiptWithTheBuyersTinAndOptionalField() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        StackPane root = pay("1");
        long last = lastDocument(c);
        // Selecting this mode before posting makes the till ask for the buyer in the dialog below.
        TestSupport.fire(root, "stampaGotovinskog");
        TestSupport.fire(root, "postButton");
        Stage tin = TestSupport.waitForWindow("Izbor gotovinskog kupca", "Potvrdi");
        type(tin, "tfSerialNumber", "123456789");
        // The option box is ticked before the cost center field is filled.
        TestSupport.onFx(() -> { ((CheckBox) tin.getScene().lookup("#checkBoxOption")).setSelected(true); return null; });
        type(tin, "tfBuyerCostCenter", "555");
        TestSupport.press(tin.getScene().getRoot(), "Potvrdi");
        long doc = newDocument(c, last);
        // The buyer fields are read only once ReferentNumber is filled in.
        waitUntil(() -> string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc) != null);
        // The TIN is stored with the prefix 10: and the cost center with 20:, so 123456789 becomes
        // 10:123456789.
        assertEquals("10:123456789", string(c, "SELECT BuyerIdentification FROM document WHERE DocumentID = " + doc));
        assertEquals("20:555", string(c, "SELECT buyerCostCenterId FROM document WHERE DocumentID = " + doc));
    }

    @Test
    void refactionReceiptCarriesThePassport() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        StackPane root = pay("1");
        long last = lastDocument(c);
        TestSupport.fire(root, "refaction");
        TestSupport.fire(root, "postButton");
        Stage refaction = TestSupport.waitForWindow("Unos podataka kupca", "Potvrdi");
        type(refaction, "tfSerialNumber", "P1234567");
        type(refaction, "tfBuyerCostCenter", "777");
        TestSupport.press(refaction.getScene().getRoot(), "Potvrdi");
        long doc = newDocument(c, last);
        waitUntil(() -> string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc) != null);
        // A passport number is stored with the prefix 30:, while the cost center keeps the 20:
        // prefix used for receipts.
        assertEquals("30:P1234567", string(c, "SELECT BuyerIdentification FROM document WHERE DocumentID = " + doc));
        assertEquals("20:777", string(c, "SELECT buyerCostCenterId FROM document WHERE DocumentID = " + doc));
    }

    @Test
    void proformaIsSignedAsProformaAndPrintedOnA4() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String oldA4 = setting(c, "profaktura.A4", "true");
        try {
            StackPane root = pay("1");
            long last = lastDocument(c);
            TestSupport.fire(root, "proforma");
            TestSupport.fire(root, "postButton");
            Stage preview = TestSupport.waitForWindow("Pregled prodaje", "Zatvori");
            String printed = TestSupport.onFx(() -> printedText(preview.getScene().getRoot()));
            TestSupport.press(preview.getScene().getRoot(), "Zatvori");
            long doc = newDocument(c, last);
            assertEquals("PROF", string(c, "SELECT dt.Code FROM document d JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID WHERE d.DocumentID = " + doc));
            String number = string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc);
            // The newline in the expected text needs the title and the number to be consecutive
            // text elements, because printedText puts one newline after each element.
            assertTrue(printed.contains("PREDRAČUN PRODAJA\n" + number) && printed.contains("OVO NIJE FISKALNI RAČUN"), printed);
        } finally {
            restore(c, "profaktura.A4", oldA4);
        }
    }

    @Test
    void advanceIsSignedForTheAdvanceAmount() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        StackPane root = pay("1");
        long last = lastDocument(c);
        TestSupport.fire(root, "avans");
        TestSupport.fire(root, "postButton");
        Stage tin = TestSupport.waitForWindow("Izbor gotovinskog kupca", "Potvrdi");
        type(tin, "tfSerialNumber", "123456789");
        TestSupport.onFx(() -> { ((CheckBox) tin.getScene().lookup("#checkBox")).setSelected(true); return null; });
        type(tin, "tfSum", "40");
        TestSupport.press(tin.getScene().getRoot(), "Potvrdi");
        long doc = newDocument(c, last);
        waitUntil(() -> string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc) != null);
        assertEquals("AVANS", string(c, "SELECT dt.Code FROM document d JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID WHERE d.DocumentID = " + doc));
        assertEquals(40, number(c, "SELECT SUM(Paid) FROM documentpayment WHERE DocumentID = " + doc), 0.001);
        // The document row itself stores the 40 paid, not the value of the bill.
        assertEquals(40, number(c, "SELECT Paid FROM document WHERE DocumentID = " + doc), 0.001, "the advance stores what was paid");

        // The final invoice after the advance: signed as a sale referring to the advance.
        String advance = string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc);
        // The advance's till window is closed before pay opens a new one and replaces the stage
        // field.
        TestSupport.onFx(() -> { stage.close(); return null; });
        root = pay("1");
        // Typed on the numpad before choosing the advance mode for the second sale.
        digits(root, "100");
        TestSupport.fire(root, "avans");
        TestSupport.fire(root, "postButton");
        Stage konacni = TestSupport.waitForWindow("Izbor gotovinskog kupca", "Potvrdi");
        // Ticking this box turns the dialog to the final invoice, which takes the advance's number
        // and amount.
        TestSupport.onFx(() -> { ((CheckBox) konacni.getScene().lookup("#checkBoxKonacni")).setSelected(true); return null; });
        type(konacni, "tfSum", "40");
        type(konacni, "tfRefNumber", advance);
        TestSupport.press(konacni.getScene().getRoot(), "Potvrdi");
        Stage paid = TestSupport.waitForWindow("Obavestenje", "U redu");
        TestSupport.press(paid.getScene().getRoot(), "U redu");
        // Waiting past the advance's id, rather than the older last, makes finalDoc the document
        // written after the advance.
        long finalDoc = newDocument(c, doc);
        // The reference to the advance may be written after the row appears, so it is polled.
        waitUntil(() -> advance.equals(string(c, "SELECT RefExternalNumber FROM document WHERE DocumentID = " + finalDoc)));
        waitUntil(() -> number(c, "SELECT COUNT(*) FROM documentpayment WHERE DocumentID = " + finalDoc) > 0);
        assertEquals(40, number(c, "SELECT SUM(Paid) FROM documentpayment WHERE DocumentID = " + finalDoc), 0.001, "the final invoice records the advance paid");
    }

    @Test
    void saleOnDeliveryNoteIsWrittenAsDeliveryNote() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        StackPane root = pay("1");
        long last = lastDocument(c);
        TestSupport.onFx(() -> {
            // A KEY_PRESSED event for the O key with no modifier keys is fired straight at the
            // grid pane on the FX thread to switch the sale to a delivery note.
            root.lookup("#gridPane").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "o", "o", KeyCode.O, false, false, false, false));
            return null;
        });
        TestSupport.fire(root, "postButton");
        long doc = newDocument(c, last);
        // The document type code must be OT.
        assertEquals("OT", string(c, "SELECT dt.Code FROM document d JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID WHERE d.DocumentID = " + doc));
        assertNotNull(string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc), "the proforma answer is stored");
    }

    @Test
    void saleIsPostedToTheHotelSystemAndTheErpFolder() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        // Relative paths resolve against the working directory of the test run.
        Path erp = Paths.get("erp-j28").toAbsolutePath();
        // Runs the Java source file directly, listening on port 20160, which matches the
        // connection path set below.
        List<String> received = start("java", TestSupport.checkout().resolve("stubs/protel/ProtelStandIn.java").toString(), "20160");
        // Old values are kept in the same order as the names array in finally; the two arrays pair
        // up by index and must stay aligned.
        String[] old = {setting(c, "protel.active", "true"), setting(c, "protel.connection.path", "127.0.0.1:20160"),
            setting(c, "excel.microcer", "true"), setting(c, "excel.microcer.bills", "true"), setting(c, "excel.microcer.folder", erp.toString())};
        try {
            StackPane root = pay("1");
            long last = lastDocument(c);
            TestSupport.fire(root, "postButton");
            long doc = newDocument(c, last);
            waitUntil(() -> received.stream().anyMatch(l -> l.startsWith("CloseInvoice")));
            String fullNumber = string(c, "SELECT FullNumber FROM document WHERE DocumentID = " + doc);
            String line = received.stream().filter(l -> l.startsWith("CloseInvoice")).findFirst().get();
            // The space after the number stops a longer number that starts the same way from
            // passing.
            assertTrue(line.contains("invoice=" + fullNumber + " ") && line.endsWith("Success 0 OK"), line);
            // The ERP file is named after the DocumentID, so a document with id 812 is expected as
            // R_812.xml.
            Path xml = erp.resolve("R_" + doc + ".xml");
            waitUntil(() -> Files.exists(xml));
            assertTrue(Files.readString(xml).contains("<Broj>" + fullNumber + "</Broj>"));
        } finally {
            String[] names = {"protel.active", "protel.connection.path", "excel.microcer", "excel.microcer.bills", "excel.microcer.folder"};
            for (int i = 0; i < names.length; i++) {
                restore(c, names[i], old[i]);
            }
        }
    }

    @Test
    void pinRequiredByTheFiscalDeviceIsEnteredAndTheSaleThenCompletes() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        List<String> signed = start("python3", TestSupport.checkout().resolve("stubs/fiscal/fiscal_stub.py").toString(), "20161", "--pin-required");
        String lpfr = sc.getSettings().getLpfrPath();
        sc.getSettings().setLpfrPath("http://127.0.0.1:20161");
        try {
            StackPane root = pay("1");
            TestSupport.fire(root, "postButton");
            Stage pin = TestSupport.waitForWindow("Unos PIN-a", "Potvrdi");
            type(pin, "tfPIN", "1234");
            TestSupport.press(pin.getScene().getRoot(), "Potvrdi");
            Stage ok = TestSupport.waitForWindow("Obaveštenje", "PIN je u redu. Možete nastaviti sa radom");
            TestSupport.press(ok.getScene().getRoot(), "U redu");
            // After the PIN is accepted the first sale still ends in an error dialog; the test
            // dismisses it and waits for the till's post button instead of finishing that sale.
            Stage again = TestSupport.waitForWindow("Greska", "U redu");
            TestSupport.press(again.getScene().getRoot(), "U redu");
            TestSupport.waitFor(root, "post");
            TestSupport.onFx(() -> { stage.close(); return null; });

            // The second attempt runs with the PIN already given and must be signed normally.
            root = pay("1");
            long last = lastDocument(c);
            TestSupport.fire(root, "postButton");
            long doc = newDocument(c, last);
            waitUntil(() -> string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc) != null);
            String number = string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + doc);
            assertTrue(signed.stream().anyMatch(l -> l.contains("-> 200 " + number)), "signed by the PIN-protected device: " + signed);
        } finally {
            sc.getSettings().setLpfrPath(lpfr);
        }
    }

    @Test
    void cashDrawerPulseReachesTheReceiptPrinter() throws Exception {
        Path printer = TestSupport.checkout().resolve("stubs/printer/out/POS.bin");
        // The file size before the test, or 0 without a file, so only bytes written during this
        // test are scanned.
        long before = Files.exists(printer) ? Files.size(printer) : 0;
        StackPane root = pay("1");
        TestSupport.press(root, "Fioka");
        waitUntil(() -> {
            byte[] all = Files.readAllBytes(printer);
            // ESC p on pin 2 for 100 ms on and off, then GS V: the pulse and cut openCashBox sends
            for (int i = (int) before; i + 5 < all.length; i++) {
                if (all[i] == 0x1B && all[i + 1] == 'p' && all[i + 2] == '0' && all[i + 3] == 100 && all[i + 5] == 0x1D) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Opens the till, adds the articles with these codes and goes to the payment screen. */
    private StackPane pay(String... codes) throws Exception {
        StackPane root = new StackPane();
        stage = TestSupport.openTill(root, "1111");
        for (String code : codes) {
            TestSupport.onFx(() -> { ((TextInputControl) root.lookup("#infoText")).setText(code); return null; });
            TestSupport.fire(root, "numpadEnter");
            TestSupport.onFx(() -> null);
        }
        // Returns only after the payment screen's post button can be found.
        TestSupport.fire(root, "post");
        TestSupport.waitFor(root, "postButton");
        return root;
    }

    /**
     * The node is searched on the FX thread, but firing is queued without waiting, so the test
     * thread stays free to wait for a window the toggle opens. A missing button fails the test
     * with its text.
     */
    private static void toggle(Node root, String text) throws Exception {
        ToggleButton button = TestSupport.onFx(() -> find(root, text));
        assertNotNull(button, "no button " + text);
        Platform.runLater(button::fire);
    }

    /**
     * Depth first in child order, returning the first toggle button whose text equals the given
     * text exactly, or null when there is none.
     */
    private static ToggleButton find(Node node, String text) {
        if (node instanceof ToggleButton && text.equals(((ToggleButton) node).getText())) {
            return (ToggleButton) node;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                ToggleButton found = find(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A click on the label of one part of a split payment. */
    private static void click(Node root, String fxId) throws Exception {
        // The handler is called with a null event, so it must not read its event.
        TestSupport.onFx(() -> { ((Label) root.lookup("#" + fxId)).getOnMouseClicked().handle(null); return null; });
    }

    /**
     * Presses one numpad button per character, so "50" fires numpad5 and then numpad0, and ends
     * with an empty FX round trip.
     */
    private static void digits(Node root, String digits) throws Exception {
        for (char d : digits.toCharArray()) {
            TestSupport.fire(root, "numpad" + d);
        }
        TestSupport.onFx(() -> null);
    }

    private static void type(Stage dialog, String fxId, String text) throws Exception {
        // The text is set directly without key events, so only listeners on the text property
        // react to it.
        TestSupport.onFx(() -> { ((TextInputControl) dialog.getScene().lookup("#" + fxId)).setText(text); return null; });
    }

    /** The texts the report in the print preview under this node holds. */
    private static String printedText(Node node) {
        if (node instanceof JRPrintPreviewPane) {
            StringBuilder sb = new StringBuilder();
            for (JRPrintPage page : ((JRPrintPreviewPane) node).getJasperPrint().getPages()) {
                for (JRPrintElement e : page.getElements()) {
                    if (e instanceof JRPrintText) {
                        sb.append(((JRPrintText) e).getFullText()).append('\n');
                    }
                }
            }
            return sb.toString();
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                String text = printedText(child);
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    /** Starts a stand-in of this test on its own port and collects what it writes. */
    private List<String> start(String... command) throws Exception {
        standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Copy-on-write because the reader thread appends while the test thread streams over the
        // list.
        List<String> lines = new CopyOnWriteArrayList<>();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> out.lines().forEach(lines::add));
        // As a daemon the reader cannot keep the JVM running after the tests end.
        reader.setDaemon(true);
        reader.start();
        waitUntil(() -> !lines.isEmpty());
        return lines;
    }


    private static long lastDocument(Connection c) throws Exception {
        // COALESCE gives 0 on an empty table, so the first document of a run still counts as new.
        return (long) number(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document");
    }

    private static long newDocument(Connection c, long last) throws Exception {
        // If several documents appear while waiting, the highest id is returned.
        waitUntil(() -> lastDocument(c) > last);
        return lastDocument(c);
    }

    /** Sets the settings row and returns its old value (null when there was none). */
    private static String setting(Connection c, String name, String value) throws Exception {
        // The old value is read before the count; a missing row is inserted and reported as null,
        // which restore turns into a delete.
        String old = string(c, "SELECT Actual FROM settings WHERE Name = '" + name + "'");
        if (number(c, "SELECT COUNT(*) FROM settings WHERE Name = '" + name + "'") == 0) {
            update(c, "INSERT INTO settings (Name, Actual) VALUES (?, ?)", name, value);
            return null;
        }
        update(c, "UPDATE settings SET Actual = ? WHERE Name = ?", value, name);
        return old;
    }

    private static void restore(Connection c, String name, String old) throws Exception {
        // Null means the row did not exist before, so it is removed rather than set.
        if (old == null) {
            update(c, "DELETE FROM settings WHERE Name = ?", name);
        } else {
            update(c, "UPDATE settings SET Actual = ? WHERE Name = ?", old, name);
        }
    }


    private static double number(Connection c, String sql) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            // Only the first column of the first row is read; no row gives 0, and so does SQL NULL
            // through getDouble.
            return rs.next() ? rs.getDouble(1) : 0;
        }
    }

}
