/*
 * These UI tests drive the back office through its menu rows and check the effects. They use the
 * ScreensController shared through TestSupport and its JDBC connection to seed or read rows in
 * workday, document, dailyturnover and settings. Results are checked through database rows, growth
 * of the printer output file, or XML request files in the configured fiscal folder. Each test
 * opens its own back-office Stage and closes it on the FX thread at the end. The answer and
 * closePreview helpers find windows by title and fire controls by fx:id. The session's point of
 * sale is swapped by ownTill and restored after every test.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.scalar;
import static rs.dorvenor.TestSupport.string;
import static rs.dorvenor.TestSupport.update;
import static rs.dorvenor.TestSupport.waitUntil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.OfferPriceDetailes;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.WorkDayClosing;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.product.Product;

/**
 * Behind the login, through the back office's menu rows: closing the day, interim and
 * daily fiscal printouts, the fiscal clock change, the refund of a till bill, correction orders,
 * cancelled bills and bill lists. Fiscal-folder printouts go to the drop-folder printer stand-in
 * watching target/test-run/fiscal (.ci/run starts it).
 */
class DayCloseCorrectionsJobTest {

    /**
     * Tests take this file's size before an action and wait for it to grow, so growth is the sign
     * that something was printed. A file that does not exist yet counts as size 0, so the first
     * printout is also detected.
     */
    private static final Path PRINTER_OUT = TestSupport.checkout().resolve("stubs/printer/out/POS.bin");

    /** Back to the till of setup.cnf after a test that worked on a till of its own. */
    @AfterEach
    void tillOfTheSettings() throws Exception {
        ScreensController sc = TestSupport.controller();
        // This runs after every test, including tests that never called ownTill. It rebuilds the
        // PointOfSale from the settings' pos code, so each test starts on the same till.
        sc.setPointOfSale(new PointOfSale(sc.getSettings().getPosCode(), sc.getSettings().getConnection()));
    }

    /**
     * The first pass is refused: confirm, confirm closing without reconciliation, cancel the
     * authorisation, then acknowledge the refusal. The day must keep DateTo null, yet the printer
     * file must still grow. After the finally block removes both seeded rows, the same menu row
     * needs one confirmation. It closes the day, opens a newer one and returns to the password
     * field.
     */
    @Test
    void j34ClosesTheDayOnlyWhenTheFiscalCheckPassesOrIsAuthorised() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        // Working on a fresh till and department means the day closed here is not the day other
        // tests rely on.
        int till = ownTill(sc, c);
        // The till is brand new, so the highest WorkDayID for it is the open day that ownTill just
        // inserted.
        long day = scalar(c, "SELECT MAX(WorkDayID) FROM workday WHERE PointOfSaleID = " + till);
        // A bill of the open day that never reached the fiscal device, with the check switched on.
        update(c, "INSERT INTO settings (Name, Actual, PointOfSaleID) VALUES ('kontrola.zakljucenja.dana', 'true', " + till + ")");
        // Status 1 and Number 0 with a known Note make the row easy to find and delete in the
        // finally block.
        update(c, "INSERT INTO document (DocumentTypeID, DocumentStatusID, Number, PointOfSaleID, WorkDayID, SumWithDiscount, Note) "
                + "VALUES (3, 1, 0, " + till + ", " + day + ", 10, 'J34 nefiskalizovan')");
        // The baseline is read before the menu is used, so the wait below only passes on output
        // produced during the refused close.
        long printed = size(PRINTER_OUT);
        try {
            TestSupport.menu(root, "ZDZD");
            answer("Zatvaranje dana!", "btnYes");
            answer("Zatvaranje dana bez sravnjenja!", "btnYes");
            answer("Autorizacija", "btnCancel");
            answer("Zatvaranje dana nije dozvoljeno!", "btnOk");
            assertEquals(0, scalar(c, "SELECT COUNT(*) FROM workday WHERE WorkDayID = " + day + " AND DateTo IS NOT NULL"), "the day stays open");
            // The printer file grows even though the close was refused, so some output comes
            // before the refusal.
            waitUntil(() -> size(PRINTER_OUT) > printed);
        } finally {
            // The seeded rows are removed even when an assertion fails, so the second pass below
            // and later tests see no unfiscalised bill. The check setting is removed only for this
            // till.
            update(c, "DELETE FROM document WHERE Note = 'J34 nefiskalizovan'");
            update(c, "DELETE FROM settings WHERE Name = 'kontrola.zakljucenja.dana' AND PointOfSaleID = " + till);
        }

        TestSupport.menu(root, "ZDZD");
        answer("Zatvaranje dana!", "btnYes");
        // This is polled rather than asserted once: exactly one row for the old day must get
        // DateTo.
        waitUntil(() -> scalar(c, "SELECT COUNT(*) FROM workday WHERE WorkDayID = " + day + " AND DateTo IS NOT NULL") == 1);
        // A new open day must also exist, with a higher id than the closed one and for the same
        // till.
        waitUntil(() -> scalar(c, "SELECT COUNT(*) FROM workday WHERE PointOfSaleID = " + till + " AND WorkDayID > " + day + " AND DateTo IS NULL") == 1);
        TestSupport.waitFor(root, "pfPassword");
        // Closing the stage runs on the FX thread, as JavaFX requires for window operations.
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void j36PrintsTheInterimSalesAndOperatorReports() throws Exception {
        ScreensController sc = TestSupport.controller();
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        // The cutoff is set one second back, so a request file stamped in the same second as the
        // menu click still satisfies lastModified >= since.
        long since = System.currentTimeMillis() - 1000;
        long printed = size(PRINTER_OUT);
        TestSupport.menu(root, "FIPS");
        waitUntil(() -> size(PRINTER_OUT) > printed);
        // A second baseline is taken after the first printout, so the next wait needs output
        // beyond that first printout.
        long crossSection = size(PRINTER_OUT);
        TestSupport.menu(root, "FIPA");
        waitUntil(() -> size(PRINTER_OUT) > crossSection);
        // These two menu rows are checked through request files holding their report headings, not
        // through the printer file. Both waits follow both clicks, so the order in which the files
        // appear does not matter.
        TestSupport.menu(root, "IZPPO");
        TestSupport.menu(root, "IZPA");
        waitUntil(() -> !fiscalRequests(sc, since, "PROMET PO OPERATERIMA").isEmpty());
        waitUntil(() -> !fiscalRequests(sc, since, "PRODATI ARTIKLI").isEmpty());
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void j37PrintsTheDailyReportAndRecordsItsNumber() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        ownTill(sc, c);
        // A null result means the till has no closed work day yet. That is always the case right
        // after ownTill, which only inserts an open day.
        if (WorkDay.getFromDbZatvorenDan(sc.getPointOfSale(), c) == null) {
            // The daily report is recorded against the last closed work day: close one as the day close does.
            WorkDayClosing closing = new WorkDayClosing(sc, WorkDay.getFromDb(sc.getPointOfSale(), c));
            // closeWorkDay is called before checkClosedDays, in the same order the day close uses.
            closing.closeWorkDay();
            closing.checkClosedDays();
        }
        // This is the row count before the report, so the wait below expects exactly one new row.
        long turnovers = scalar(c, "SELECT COUNT(*) FROM dailyturnover");
        // This turns the daily report on for every till. The finally block sets it back to
        // 'false', not to whatever it held before.
        update(c, "UPDATE settings SET Actual = 'true' WHERE Name = 'dnevni.izvestaj.aktivan'");
        try {
            TestSupport.menu(root, "FIDI");
            answer("Dnevni izvestaj!", "btnYes");
            Stage dialog = TestSupport.waitForWindow("Dnevni izvestaj", "Potvrdi");
            // The field is read on the FX thread, and its value must be taken before the dialog is
            // confirmed.
            String number = TestSupport.onFx(() -> ((TextField) dialog.getScene().lookup("#tfBrojIsecka")).getText());
            assertNotEquals("0", number, "the number comes from the fiscal printer's answer");
            TestSupport.fire(dialog.getScene().getRoot(), "buttonEnter");
            waitUntil(() -> scalar(c, "SELECT COUNT(*) FROM dailyturnover") == turnovers + 1);
            // The newest dailyturnover row must hold the same number that the dialog showed.
            assertEquals(Long.parseLong(number), scalar(c, "SELECT DailyTurnoverNumber FROM dailyturnover ORDER BY DailyTurnoverID DESC LIMIT 1"));

            // An ERP export that can't be written (its folder is a file) is reported.
            update(c, "UPDATE settings SET Actual = '" + PRINTER_OUT + "' WHERE Name = 'excel.microcer.folder'");
            TestSupport.menu(root, "FIDI");
            answer("Dnevni izvestaj!", "btnYes");
            TestSupport.fire(TestSupport.waitForWindow("Dnevni izvestaj", "Potvrdi").getScene().getRoot(), "buttonEnter");
            // If the error dialog never appears, answer throws after its roughly 30 second wait
            // and the test fails.
            answer("Greška", "btnOk");
        } finally {
            update(c, "UPDATE settings SET Actual = 'false' WHERE Name = 'dnevni.izvestaj.aktivan'");
            // The folder setting is cleared to an empty string, whatever it held before the test.
            update(c, "UPDATE settings SET Actual = '' WHERE Name = 'excel.microcer.folder'");
        }
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void j38SendsTheSummerTimeCorrectionToTheFiscalPrinter() throws Exception {
        ScreensController sc = TestSupport.controller();
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        long since = System.currentTimeMillis() - 1000;
        TestSupport.menu(root, "PVFP");
        TestSupport.waitFor(root, "btnSummer");
        TestSupport.fire(root, "btnSummer");
        // Only a request file that carries the element with value true counts, so a request for
        // the other direction would not satisfy the wait.
        waitUntil(() -> !fiscalRequests(sc, since, "<LetnjeRacunanje>true</LetnjeRacunanje>").isEmpty());
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void j39RefundsABillOfTheTillAtTheFiscalDevice() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // The bill is made through the till UI, so it has a ReferentNumber from the fiscal device
        // that the refund search can use.
        long bill = sellOneBread(sc);
        String referent = string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + bill);
        // Type 22 is the document type the refund is expected to create. COALESCE gives 0 when no
        // such document exists yet, so the comparison below still works on an empty table.
        long refunds = scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 22");
        long printed = size(PRINTER_OUT);

        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "DONA");
        TestSupport.waitFor(root, "btnNew");
        TestSupport.fire(root, "btnNew");
        // The search window is found by its exact title and its confirm button text.
        Stage search = TestSupport.waitForWindow("Nalog za ispravku - refernetni broj računa", "Potvrdi");
        TestSupport.onFx(() -> { ((TextField) search.getScene().lookup("#tfSerialNumber")).setText(referent); return null; });
        TestSupport.fire(search.getScene().getRoot(), "btnConfirm");
        answer("Nalog za ispravku - detalji", "btnRefund");
        waitUntil(() -> scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 22") > refunds);

        // The newest type 22 document is taken to be the refund created by the click above.
        long refund = scalar(c, "SELECT MAX(DocumentID) FROM document WHERE DocumentTypeID = 22");
        String signed = string(c, "SELECT ReferentNumber FROM document WHERE DocumentID = " + refund);
        assertNotNull(signed, "the fiscal device's refund number is stored");
        assertNotEquals(referent, signed);
        // One bread at 65 gives a refund sum of 65, rounded so that decimal storage does not
        // matter.
        assertEquals(65, scalar(c, "SELECT ROUND(SumWithDiscount) FROM document WHERE DocumentID = " + refund));
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM documentdetails WHERE DocumentID = " + refund + " AND ProductID = 1"));
        // After the refund, looking the original bill up by its referent number yields no lines.
        assertTrue(DocumentDetails.getListByReferentNumber(referent, c).isEmpty(), "the refunded bill has nothing left to refund");
        waitUntil(() -> size(PRINTER_OUT) > printed);
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void j40KeepsAndPrintsACorrectionOrder() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // The millisecond suffix makes the note unique, so the queries below find only this run's
        // order.
        String note = "J40-" + System.currentTimeMillis();
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "DLNZI");
        TestSupport.waitFor(root, "btnNew");
        TestSupport.fire(root, "btnNew");
        Stage dialog = TestSupport.waitForWindow("Nalog za ispravku - Detalji", "Snimi");
        // Product 1 is the bread that sellOneBread also sells, at 65.
        Product bread = Product.getByID(1, sc);
        TestSupport.onFx(() -> {
            Node d = dialog.getScene().getRoot();
            // the date field has the focus when the dialog opens; clicking into BI takes it away
            ((tornadofx.control.DateTimePicker) d.lookup("#dcDate")).getEditor().requestFocus();
            d.lookup("#tfBI").requestFocus();
            ((TextField) d.lookup("#tfBI")).setText("4040");
            ((TextField) d.lookup("#tfFirstLastName")).setText("Petar Petrović");
            ((TextField) d.lookup("#tfJMBG")).setText("0101990710000");
            ((TextField) d.lookup("#tfNapomena")).setText(note);
            @SuppressWarnings("unchecked")
            ComboBox<Product> product = (ComboBox<Product>) d.lookup("#cbProduct");
            product.getSelectionModel().select(bread);
            ((TextField) d.lookup("#tfQuantity")).setText("2");
            ((TextField) d.lookup("#tfPrice")).setText("65");
            return null;
        });
        // This is checked before any button is fired, while the focus has just left the date
        // field.
        assertTrue(TestSupport.onFx(dialog::isShowing), "leaving the date field keeps the dialog open");
        TestSupport.fire(dialog.getScene().getRoot(), "btnAdd");
        TestSupport.fire(dialog.getScene().getRoot(), "btnSave");
        TestSupport.waitClosed(dialog);
        // The saved order is stored as a type 22 document, and exactly one carries this note.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM document WHERE DocumentTypeID = 22 AND Note = '" + note + "'"));
        long order = scalar(c, "SELECT DocumentID FROM document WHERE Note = '" + note + "'");
        // The BI text entered above, 4040, ends up as the document's FullNumber.
        assertEquals("4040", string(c, "SELECT FullNumber FROM document WHERE DocumentID = " + order));
        // Quantity 2 at price 65 gives 2 × 65 = 130 for the bread lines.
        assertEquals(130, scalar(c, "SELECT ROUND(SUM(Quantity * Price)) FROM documentdetails WHERE DocumentID = " + order + " AND ProductID = 1"));

        @SuppressWarnings("unchecked")
        TableView<Object> table = (TableView<Object>) TestSupport.waitFor(root, "table");
        // The list loads after the screen appears, so the test waits for at least one item before
        // selecting.
        waitUntil(() -> TestSupport.onFx(() -> table.getItems().size()) > 0);
        TestSupport.onFx(() -> {
            // The items are cast to NalogZaIspravku to read the note. Only the row with this run's
            // note is selected, and if none matches nothing is selected.
            table.getItems().stream().filter(o -> note.equals(((rs.dorvenor.master.dal.document.NalogZaIspravku) o).getNote()))
                    .findFirst().ifPresent(o -> table.getSelectionModel().select(o));
            return null;
        });
        TestSupport.fire(root, "btnPrint");
        // The print preview is identified by the window title passed here.
        closePreview("Početno stanje");
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void j41ReviewsCancelledLinesAndUndoesACancelledBill() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // Taking the time modulo 100000 keeps the code to the prefix plus at most five digits.
        String code = "J41-" + System.currentTimeMillis() % 100000;
        Product product = new Product();
        product.setCode(code);
        product.setName("Hleb beli 500g");
        OfferPriceDetailes cancelled = new OfferPriceDetailes();
        cancelled.setProduct(product);
        cancelled.setQuantity(3);
        cancelled.setPrice(65);
        // The cancelled line is 3 pieces at 65 of a product that exists only in memory, identified
        // by its code.
        Bill.billcancellation(List.of(cancelled), c);
        // Status 3 with a Note equal to the code makes this bill findable. It is put on till 1 and
        // has no work day.
        update(c, "INSERT INTO document (DocumentTypeID, DocumentStatusID, Number, PointOfSaleID, PaymentMethodID, SumWithDiscount, Note) VALUES (3, 3, 0, 1, 1, 65, '" + code + "')");
        long bill = scalar(c, "SELECT DocumentID FROM document WHERE Note = '" + code + "'");
        // One line is added, so the details table below must show exactly 1 row for the bill.
        update(c, "INSERT INTO documentdetails (DocumentID, ProductID, Quantity, Price, PriceWithDiscount) VALUES (" + bill + ", 1, 1, 65, 65)");

        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "IZPKR");
        @SuppressWarnings("unchecked")
        TableView<OfferPriceDetailes> lines = (TableView<OfferPriceDetailes>) TestSupport.waitFor(root, "reciptTable");
        // The review row must show 195, which is 3 × 65, so the line's value for the code is
        // checked rather than its unit price.
        assertTrue(TestSupport.onFx(() -> lines.getItems().stream().anyMatch(l -> code.equals(l.getCode()) && l.getPrice() == 195)));
        TestSupport.fire(root, "idPrint");
        closePreview("Pregled prodaje");

        TestSupport.menu(root, "INACTIVEDOIR");
        @SuppressWarnings("unchecked")
        TableView<Document> bills = (TableView<Document>) TestSupport.waitFor(root, "tableDocument");
        TestSupport.onFx(() -> {
            ((DatePicker) root.lookup("#dpDateFrom")).setValue(LocalDate.now().minusDays(1));
            bills.getItems().stream().filter(d -> d.getDocumentID() == bill).findFirst().ifPresent(d -> bills.getSelectionModel().select(d));
            return null;
        });
        assertEquals(bill, (long) TestSupport.onFx(() -> bills.getSelectionModel().getSelectedItem().getDocumentID()));
        assertEquals(1, (int) TestSupport.onFx(() -> ((TableView<?>) root.lookup("#docDetailesTable")).getItems().size()), "the selected bill's lines show");
        TestSupport.fire(root, "btnPrint");
        // This print opens an AWT JasperViewer frame rather than a JavaFX Stage, so it is looked
        // up among the AWT frames.
        waitUntil(() -> java.util.Arrays.stream(java.awt.Frame.getFrames()).anyMatch(f -> f.isVisible() && f instanceof net.sf.jasperreports.view.JasperViewer));
        // Every JasperViewer frame is disposed, including any left over from earlier tests.
        for (java.awt.Frame f : java.awt.Frame.getFrames()) {
            if (f instanceof net.sf.jasperreports.view.JasperViewer) {
                f.dispose();
            }
        }
        TestSupport.fire(root, "btnReturn");
        // The confirmation dialog is matched by an empty title. Since answer compares titles with
        // equals, a window whose title is null would not match.
        answer("", "btnYes");
        // Any status other than 3 is accepted as proof that the cancellation was undone.
        waitUntil(() -> scalar(c, "SELECT DocumentStatusID FROM document WHERE DocumentID = " + bill) != 3);
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void j42ListsTheBillsAndPrintsACopy() throws Exception {
        ScreensController sc = TestSupport.controller();
        long bill = sellOneBread(sc);
        // A bill of another object's till is not this object's.
        Connection c = sc.getSettings().getConnection();
        // The new point of sale is in object 2, while the tests otherwise use tills of object 1.
        update(c, "INSERT INTO pointofsale (ObjectID, Name, PosCode) VALUES (2, 'J42', 'J42')");
        // The bill is dated NOW(), so it would fall inside a date filter of today. If it shows up,
        // that can only be because of its till's object.
        update(c, "INSERT INTO document (DocumentTypeID, DocumentStatusID, Number, PointOfSaleID, Date, SumWithDiscount, Note) "
                + "VALUES (3, 1, 0, (SELECT MAX(PointOfSaleID) FROM pointofsale), NOW(), 10, 'J42 drugi objekat')");
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "DOIR");
        @SuppressWarnings("unchecked")
        TableView<Document> bills = (TableView<Document>) TestSupport.waitFor(root, "tableDocument");
        waitUntil(() -> TestSupport.onFx(() -> bills.getItems().stream().anyMatch(d -> d.getDocumentID() == bill)));
        assertTrue(TestSupport.onFx(() -> bills.getItems().stream().noneMatch(d -> "J42 drugi objekat".equals(d.getNote()))), "another object's bill is left out");
        // The foreign bill is deleted right after the check. The point of sale row inserted above
        // stays in place.
        update(c, "DELETE FROM document WHERE Note = 'J42 drugi objekat'");
        TestSupport.onFx(() -> {
            bills.getItems().stream().filter(d -> d.getDocumentID() == bill).findFirst().ifPresent(d -> bills.getSelectionModel().select(d));
            return null;
        });
        assertEquals(bill, (long) TestSupport.onFx(() -> bills.getSelectionModel().getSelectedItem().getDocumentID()));
        // A bread sale has a single line, so selecting the bill must show one detail row.
        assertEquals(1, (int) TestSupport.onFx(() -> ((TableView<?>) root.lookup("#tableDetails")).getItems().size()));
        long printed = size(PRINTER_OUT);
        TestSupport.fire(root, "btnCopy");
        // Printing the copy goes to the printer file, so its growth confirms the copy was printed.
        waitUntil(() -> size(PRINTER_OUT) > printed);

        TestSupport.menu(root, "DOIWR");
        // The screen is recognised by a label text, newline included, among the texts that
        // TestSupport collects.
        waitUntil(() -> TestSupport.onFx(() -> TestSupport.texts(root).contains("Web racun\nOd:")));
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    /** Sells one bread (65) on the till for cash and returns the bill's document id. */
    private static long sellOneBread(ScreensController sc) throws Exception {
        Connection c = sc.getSettings().getConnection();
        // The highest document id before the sale lets the wait below accept only documents
        // created by it.
        long last = scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document");
        StackPane root = new StackPane();
        Stage stage = TestSupport.openTill(root, "1111");
        // The text is set and the field read on the FX thread, through TestSupport.onFx.
        TestSupport.onFx(() -> { ((TextField) root.lookup("#infoText")).setText("1"); return null; });
        TestSupport.fire(root, "numpadEnter");
        // Running an empty task on the FX thread waits until the events queued by the previous
        // fire have been handled, before post is pressed.
        TestSupport.onFx(() -> null);
        TestSupport.fire(root, "post");
        TestSupport.waitFor(root, "postButton");
        TestSupport.fire(root, "postButton");
        // A new type 3 document with a ReferentNumber counts as a bill that the fiscal device has
        // answered.
        waitUntil(() -> scalar(c, "SELECT COUNT(*) FROM document WHERE DocumentID > " + last + " AND DocumentTypeID = 3 AND ReferentNumber IS NOT NULL") > 0);
        // The sale is taken as finished once the post control is back on the till screen, and only
        // then is the stage closed.
        TestSupport.waitFor(root, "post");
        TestSupport.onFx(() -> { stage.close(); return null; });
        // The newest fiscalised bill overall is returned, not one filtered by the last id.
        return scalar(c, "SELECT MAX(DocumentID) FROM document WHERE DocumentTypeID = 3 AND ReferentNumber IS NOT NULL");
    }

    /** Waits for the dialog with this title and fires its control with this fx:id. */
    private static void answer(String title, String fxId) throws Exception {
        // 300 attempts 100 ms apart give each dialog about 30 seconds to appear.
        for (int i = 0; i < 300; i++) {
            // A window matches only if it is a showing Stage with exactly this title and the
            // wanted control. That way, windows with the same title but different buttons are told
            // apart.
            Stage dialog = TestSupport.onFx(() -> (Stage) javafx.stage.Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())
                            && w.getScene().lookup("#" + fxId) != null)
                    .findFirst().orElse(null));
            if (dialog != null) {
                TestSupport.fire(dialog.getScene().getRoot(), fxId);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog \"" + title + "\" with #" + fxId);
    }

    /** Waits for the print preview with this title, checks that the report has a page and closes it. */
    private static void closePreview(String title) throws Exception {
        Stage preview = TestSupport.waitForWindow(title, "Zatvori");
        // The preview's collected texts must not contain the marker text shown for a report
        // without pages.
        assertFalse(TestSupport.onFx(() -> TestSupport.texts(preview.getScene().getRoot())).contains("nema strana"), "the report has a page");
        TestSupport.fire(preview.getScene().getRoot(), "btnClose");
    }

    /** The request files the drop-folder printer got since then (still waiting or done) holding the text. */
    private static List<File> fiscalRequests(ScreensController sc, long since, String text) throws Exception {
        List<File> found = new ArrayList<>();
        File folder = new File(sc.getSettings().getFiscalFolder());
        // Both the folder and its done subfolder are searched, so a request is found whether it is
        // still waiting or already handled.
        for (File dir : new File[] {folder, new File(folder, "done")}) {
            // listFiles returns null when the folder does not exist, and the next line turns that
            // into an empty array.
            File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
            for (File f : files == null ? new File[0] : files) {
                // Files older than since are skipped without being read. The rest are read whole
                // as UTF-8 and matched as plain substrings.
                if (f.lastModified() >= since && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text)) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    /**
     * A till of the test's own (in a department of its own, with its open work day) put on the session,
     * so that closing its day leaves the days of the till and department the other tests use as they
     * were; returns its id.
     */
    private static int ownTill(ScreensController sc, Connection c) throws Exception {
        // The nanoTime modulo 100000000 leaves the code as a T followed by at most eight digits.
        String code = "T" + System.nanoTime() % 100000000;
        PointOfSale pos = new PointOfSale(0, code);
        pos.setObjectID(1);
        pos.setCode(code);
        pos.setActive(true);
        pos.insert(sc);
        // The till is reloaded by its code after the insert, so the object carries the id the
        // database assigned.
        pos = new PointOfSale(code, c);
        update(c, "INSERT INTO department (ObjectID, Name, ShortName, Code) VALUES (1, '" + code + "', '" + code + "', '" + code + "')");
        // The department just inserted is taken to be the one with the highest DepartmentID.
        pos.insertPOSDepartment(Department.getById(scalar(c, "SELECT MAX(DepartmentID) FROM department"), c), sc);
        // The open day starts today, with DateFrom set to now and no DateTo.
        update(c, "INSERT INTO workday (PointOfSaleID, Date, DateFrom, sysUserAddID) VALUES (" + pos.getPointOfSaleID() + ", CURDATE(), NOW(), 1)");
        // Putting the till on the session makes the menu actions that follow work on it, until the
        // AfterEach method restores the till from the settings.
        sc.setPointOfSale(pos);
        return pos.getPointOfSaleID();
    }



    private static long size(Path file) throws Exception {
        // A missing file gives 0 instead of an exception, so a baseline can be taken before
        // anything has been printed.
        return Files.exists(file) ? Files.size(file) : 0;
    }



}
