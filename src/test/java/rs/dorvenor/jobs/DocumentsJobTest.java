/*
 * Drives the back office's document screens through their JavaFX controls, the way a user clicks
 * and types, and then checks the database rows and the printed report text that result. Each test
 * builds its own department, articles and supplier with the helpers at the end of the class, and
 * suffixes them with U so that queries by code, name or external number find only its own rows. A
 * typical test opens the back office, clicks a menu row and picks the department, presses Nova,
 * fills the detail dialog and saves. It waits for that dialog to close, then asserts on stock,
 * document rows or preview text. Widget work runs inside TestSupport.onFx, and the waiting and
 * button presses run outside it.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.scalar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.Popis;
import rs.dorvenor.master.dal.document.PopisDetailes;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.print.JRPrintPreviewPane;

/**
 * Behind the login, through the back office's menu: goods receipt and its
 * calculation, return to the supplier, write-off, stock-take and its print, shelf stickers; each in
 * a department of its own (the stock-take in the till's, which it counts) so that one test's
 * documents don't move another's stock.
 */
class DocumentsJobTest {

    /**
     * Base-36 text of the current milliseconds modulo 1,000,000, so it has at most four characters
     * (36^4 = 1,679,616). Its values repeat only when that counter wraps, about every 16.7
     * minutes, so names from earlier runs rarely collide with this run's.
     */
    private static final String U = Long.toString(System.currentTimeMillis() % 1_000_000, 36);

    /**
     * Shows the receipt dialog's supplier check, two ways of adding a line, the stock each line
     * adds, the new selling price reaching the till's lookup, and the calculation print.
     */
    @Test
    void receiptWithTwoLinesRaisesStockAndSetsTheTillsPrice() throws Exception {
        ScreensController sc = TestSupport.controller();
        Department dep = department(sc, "t20 prijem " + U);
        Product bread = product(sc, "t20a" + U, 65), milk = product(sc, "t20b" + U, 120);
        Person supplier = supplier(sc, "t20 dobavljač " + U);

        StackPane root = new StackPane();
        Stage stage = open(root, "DOPRIJT", dep);
        TestSupport.fire(root, "btnNew");
        Parent d = TestSupport.waitForWindow("Prijemnica - Detalji", "Sačuvaj").getScene().getRoot();
        // Saving before a supplier is chosen only shows the notice; the same dialog d is filled
        // and saved again below.
        TestSupport.fire(d, "btnSacuvaj");
        TestSupport.fire(TestSupport.waitForWindow("Obavestenje", "Morate odabrati komitenta").getScene().getRoot(), "btnOk");
        TestSupport.onFx(() -> {
            choose(d, supplier);
            ((TextField) lookup(d, "tfExternalNumber")).setText("F-" + U);
            return null;
        });
        // false adds the bread line with Enter in the quantity field, and true adds the milk line
        // with the Dodaj button, so both ways are covered.
        receiptLine(d, bread, "10", "50", "70", false);
        receiptLine(d, milk, "4", "90", "130", true);
        TestSupport.fire(d, "btnSacuvaj");
        waitClosed(d);

        Connection c = sc.getSettings().getConnection();
        // The department is new, so its stock is exactly what this receipt brought in.
        assertEquals(10, Product.getCurrentStock(bread.getProductID(), dep.getDepartmentID(), c), 1e-9);
        assertEquals(4, Product.getCurrentStock(milk.getProductID(), dep.getDepartmentID(), c), 1e-9, "the line added with the button Dodaj");
        assertEquals(70, tillPrice(sc, bread), 1e-9);
        assertEquals(130, tillPrice(sc, milk), 1e-9);

        // The department was made for this test, so the first row of its list is this receipt.
        selectFirst(root);
        TestSupport.fire(root, "btnPrint");
        String printed = printed("Prijemnica");
        assertTrue(printed.contains("KALKULACIJA - PRIJEMNICA") && printed.contains(bread.getName()) && printed.contains(milk.getName()), printed);
        close(stage);
    }

    /** Choosing another supplier (a VAT payer) keeps each receipt line's own 10% VAT in the receipt's total. */
    @Test
    void receiptLinesKeepTheirOwnVatWhenTheSupplierChanges() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        Department dep = department(sc, "t20 pdv " + U);
        Product p = product(sc, "t20i" + U, 150);
        // Changes the article's VatID from the 1 that product() writes; the total asserted below
        // depends on the rate the article keeps after the supplier changes.
        execute(c, "UPDATE product SET VatID = 2 WHERE ProductID = ?", p.getProductID());
        Person first = supplier(sc, "t20 dobavljač pdv 1 " + U), second = supplier(sc, "t20 dobavljač pdv 2 " + U);

        StackPane root = new StackPane();
        Stage stage = open(root, "DOPRIJT", dep);
        TestSupport.fire(root, "btnNew");
        Parent d = TestSupport.waitForWindow("Prijemnica - Detalji", "Sačuvaj").getScene().getRoot();
        TestSupport.onFx(() -> {
            choose(d, first);
            ((TextField) lookup(d, "tfExternalNumber")).setText("V-" + U);
            return null;
        });
        // The line is entered while the first supplier is chosen, and the supplier is switched
        // only afterwards.
        receiptLine(d, p, "10", "100", "150", true);
        TestSupport.onFx(() -> {
            choose(d, second);
            return null;
        });
        TestSupport.fire(d, "btnSacuvaj");
        waitClosed(d);

        // 10 pieces × 100 = 1000, plus 10% gives 1100; ROUND keeps floating-point noise out of the
        // comparison.
        assertEquals(1100, scalar(c, "SELECT ROUND(SumWithDiscount) FROM document WHERE ExternalNumber = ?", "V-" + U),
                "10 x 100 with the article's own 10% VAT, not the supplier's 20%");
        close(stage);
    }

    /** A receipt line's discount does not carry over to the next line, whose discount is left untouched. */
    @Test
    void discountOfOneReceiptLineIsNotCarriedToTheNext() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        Department dep = department(sc, "t20 rabat " + U);
        Product bread = product(sc, "t20r" + U, 65), milk = product(sc, "t20s" + U, 120);
        Person supplier = supplier(sc, "t20 dobavljač rabat " + U);

        StackPane root = new StackPane();
        Stage stage = open(root, "DOPRIJT", dep);
        TestSupport.fire(root, "btnNew");
        Parent d = TestSupport.waitForWindow("Prijemnica - Detalji", "Sačuvaj").getScene().getRoot();
        TestSupport.onFx(() -> {
            choose(d, supplier);
            ((TextField) lookup(d, "tfExternalNumber")).setText("R-" + U);
            // The bread article is chosen and its discount typed before receiptLine, which picks
            // the same article again without touching tfRabat.
            choose(d, bread);
            type(d, "tfRabat", "10");
            return null;
        });
        receiptLine(d, bread, "10", "50", "70", true);
        // tfRabat is not typed for milk, so a 10 carried over from the bread line would show up in
        // the asserts below.
        receiptLine(d, milk, "4", "90", "130", true);
        TestSupport.fire(d, "btnSacuvaj");
        waitClosed(d);

        // The articles are new, so filtering by ProductID alone finds only this receipt's line.
        assertEquals(10, scalar(c, "SELECT ROUND(Discount) FROM documentdetails WHERE ProductID = ?", bread.getProductID()));
        assertEquals(0, scalar(c, "SELECT ROUND(Discount) FROM documentdetails WHERE ProductID = ?", milk.getProductID()),
                "the second line was entered without a discount");
        assertEquals(90, scalar(c, "SELECT ROUND(PurchacePrice) FROM documentdetails WHERE ProductID = ?", milk.getProductID()),
                "the second line's purchase price 90, not discounted");
        close(stage);
    }

    @Test
    void returnToSupplierLowersStock() throws Exception {
        ScreensController sc = TestSupport.controller();
        Department dep = department(sc, "t20 povrat " + U);
        Product p = product(sc, "t20c" + U, 80);
        Person supplier = supplier(sc, "t20 dobavljač povrata " + U);
        // Ten pieces are in stock beforehand, so returning 3 must leave 7.
        received(sc, dep, p, 10);

        StackPane root = new StackPane();
        Stage stage = open(root, "DOPO", dep);
        TestSupport.fire(root, "btnNew");
        Parent d = TestSupport.waitForWindow("Povrat - Detalji", "Sačuvaj").getScene().getRoot();
        TestSupport.onFx(() -> {
            choose(d, supplier);
            ((TextField) lookup(d, "tfExternalNumber")).setText("P-" + U);
            choose(d, p);
            type(d, "tfQuantity", "3");
            type(d, "tfNabavnaCena", "50");
            // A TAB key press on the margin field, as a user leaving the field would send.
            key(d, "tfMargin", KeyCode.TAB);
            ((CheckBox) lookup(d, "cbPaid")).setSelected(true);
            return null;
        });
        TestSupport.fire(d, "btnSacuvaj");
        waitClosed(d);

        Connection c = sc.getSettings().getConnection();
        assertEquals(7, Product.getCurrentStock(p.getProductID(), dep.getDepartmentID(), c), 1e-9);
        // Only the checked cbPaid box above accounts for this payment record.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM paymentrecord pr JOIN document d ON d.DocumentID = pr.DocumentID WHERE d.ExternalNumber = ?", "P-" + U),
                "Plaćeno writes the return's payment record");

        // A locked return is not deleted, and keeps its lines.
        long ret = scalar(c, "SELECT DocumentID FROM document WHERE ExternalNumber = ?", "P-" + U);
        execute(c, "UPDATE document SET documentLocked = 1 WHERE DocumentID = ?", ret);
        TestSupport.onFx(() -> {
            TableView<Prijemnica> table = lookup(root, "table");
            // Picks the row of this return by id; get() throws if the list does not hold it.
            table.getSelectionModel().select(table.getItems().stream().filter(r -> r.getDocumentID() == ret).findFirst().get());
            return null;
        });
        TestSupport.fire(root, "btnDelete");
        // The refusal window is confirmed with its U redu button before the line count is checked.
        TestSupport.press(TestSupport.waitForWindow("Brisanje prijemnice nije moguće!", "").getScene().getRoot(), "U redu");
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM documentdetails WHERE DocumentID = ?", ret), "the locked return keeps its lines");
        execute(c, "UPDATE document SET documentLocked = 0 WHERE DocumentID = ?", ret);
        close(stage);
    }

    @Test
    void writeOffLowersStock() throws Exception {
        ScreensController sc = TestSupport.controller();
        Department dep = department(sc, "t20 otpis " + U);
        Product p = product(sc, "t20d" + U, 90);
        // Ten pieces are in stock, so writing off 2 must leave 8.
        received(sc, dep, p, 10);

        StackPane root = new StackPane();
        Stage stage = open(root, "OTPIS", dep);
        TestSupport.fire(root, "btnNew");
        Parent d = TestSupport.waitForWindow("Otpis - Detalji", "Sačuvaj").getScene().getRoot();
        TestSupport.onFx(() -> {
            choose(d, p);
            type(d, "tfQuantity", "2");
            key(d, "tfSellPrice", KeyCode.TAB);
            ((javafx.scene.control.TextArea) lookup(d, "tfNapomena")).setText("Oštećeno " + U);
            return null;
        });
        TestSupport.fire(d, "btnSacuvaj");
        waitClosed(d);

        Connection c = sc.getSettings().getConnection();
        assertEquals(8, Product.getCurrentStock(p.getProductID(), dep.getDepartmentID(), c), 1e-9);
        // The note carries U, so it picks out this write-off, and the count checks that it was
        // stored with the document type the test expects.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM document WHERE DocumentTypeID = 7 AND Note = 'Oštećeno " + U + "'"));
        close(stage);
    }

    @Test
    void stockTakeRecordsTheCountedDifference() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // The stock-take counts against the stock of the till's department (the session's), on the
        // till's open work day (which the date dialog offers): the stock is brought in that day.
        StackPane root = new StackPane();
        // The back office is opened directly rather than through open(), because the department is
        // only known from the session's point of sale after login.
        Stage stage = TestSupport.openBackOffice(root, "928374");
        Department dep = Department.getByPOS(sc.getPointOfSale(), c);
        Product p = product(sc, "t20e" + U, 100);
        // The receipt is dated one second after the last open work day's date, so that its stock
        // counts on the day the stock-take uses.
        received(sc, dep, p, 10, new Date(WorkDay.getLastOpenWD(sc).getDate().getTime() + 1000));
        // Makes sure the temporary stock-take table exists and empties this department's rows, so
        // counts left by earlier runs don't enter this one.
        PopisDetailes.createTempTable(c);
        execute(c, "DELETE FROM temp_popisdetailes WHERE DepartmentID = ?", dep.getDepartmentID());

        choose(root, "DOPOP", dep);
        TestSupport.fire(root, "btnNew");
        TestSupport.fire(TestSupport.waitForWindow("Izbor datuma popisa", "Potvrdi").getScene().getRoot(), "btnConfirm");
        Parent d = TestSupport.waitForWindow("Popis - Detalji", "Sačuvaj").getScene().getRoot();
        double difference = TestSupport.onFx(() -> {
            // Filtering by the article's code and pressing Enter brings it into the list; 8 and
            // Enter then record the count. The first row's difference is 8 counted − 10 booked =
            // −2.
            type(d, "tfFilter", p.getCode());
            key(d, "tfFilter", KeyCode.ENTER);
            type(d, "tfQuantity", "8");
            key(d, "tfQuantity", KeyCode.ENTER);
            TableView<PopisDetailes> table = lookup(d, "table");
            return table.getItems().get(0).getRazlikaKolicina();
        });
        assertEquals(-2, difference, 1e-9);
        TestSupport.fire(d, "btnSave");
        waitClosed(d);

        // rs.next() is expected to find a row; the messages show that Quantity holds the counted
        // amount and Costs the booked stock.
        try (PreparedStatement ps = c.prepareStatement("SELECT dd.Quantity, dd.Costs FROM documentdetails dd JOIN document d ON d.DocumentID = dd.DocumentID "
                + "WHERE d.DocumentTypeID = 5 AND dd.ProductID = ?")) {
            ps.setLong(1, p.getProductID());
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals(8, rs.getDouble(1), 1e-9, "counted");
            assertEquals(10, rs.getDouble(2), 1e-9, "booked stock");
        }
        TestSupport.onFx(() -> {
            TableView<Popis> table = lookup(root, "table");
            // Selects the row with the highest DocumentID, the stock-take just saved, because the
            // till's department may list older ones too.
            table.getSelectionModel().select(table.getItems().stream().max((a, b) -> Long.compare(a.getDocumentID(), b.getDocumentID())).get());
            return null;
        });
        TestSupport.fire(root, "btnPrint");
        // Answers Ne to the question the print asks before the Popis preview opens.
        TestSupport.press(TestSupport.waitForWindow("Pitanje", "Ne").getScene().getRoot(), "Ne");
        String printed = printed("Popis");
        assertTrue(printed.contains("POPIS") && printed.contains(p.getName()), printed);
        close(stage);
    }

    @Test
    void stickersArePrintedForEachPieceReceived() throws Exception {
        ScreensController sc = TestSupport.controller();
        Department dep = department(sc, "t20 stikeri " + U);
        Product a = product(sc, "t20f" + U, 199.9), b = product(sc, "t20g" + U, 45);
        // The helper's receipt holds 3 of a; a second line with 2 of b is inserted straight into
        // it, so one receipt carries both articles.
        long receipt = received(sc, dep, a, 3);
        DocumentDetails line = new DocumentDetails();
        line.setDocumentID(receipt);
        line.setProductID(b.getProductID());
        line.setQuantity(2);
        line.setNewPrice(45);
        line.insert(sc.getSettings().getConnection());

        StackPane root = new StackPane();
        Stage stage = open(root, "DOPRIJT", dep);
        selectFirst(root);
        TestSupport.fire(root, "btnPrintStickersPojedinacna");
        // The sticker preview is looked up by the window title Povrat.
        String printed = printed("Povrat");
        // split with limit −1 keeps trailing empty parts, so the count of occurrences is the
        // number of parts − 1. For example, "xAyA" split on "A" gives ["x", "y", ""], which is 3 −
        // 1 = 2. Three pieces of a must give three stickers.
        assertEquals(3, printed.split(a.getName(), -1).length - 1, printed);
        assertEquals(2, printed.split(b.getName(), -1).length - 1, printed);
        // The price 199.9 is expected with a decimal comma, two decimals and din.
        assertTrue(printed.contains("199,90 din"), printed);
        close(stage);
    }

    /** Harmless mistake the code checks: a receipt of a locked period can't be opened for editing or deleted. */
    @Test
    void lockedReceiptCannotBeEditedOrDeleted() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        Department dep = department(sc, "t20 zakljucano " + U);
        Product p = product(sc, "t20h" + U, 10);
        long receipt = received(sc, dep, p, 1);
        // Moves the receipt far back in time and sets its lock flag.
        execute(c, "UPDATE document SET Date = '2001-03-01 10:00:00', DeliveryDate = '2001-03-01 10:00:00', documentLocked = 1 WHERE DocumentID = ?", receipt);
        // The setting's current value is kept so that the finally block can write it back whatever
        // the test's outcome.
        String active = sc.getSettings().getActualByName("documentLock.active");
        execute(c, "UPDATE settings SET Actual = 'true' WHERE Name = 'documentLock.active'");
        try {
            StackPane root = new StackPane();
            Stage stage = open(root, "DOPRIJT", dep);
            TestSupport.onFx(() -> {
                ((javafx.scene.control.DatePicker) lookup(root, "dpDateFrom")).setValue(java.time.LocalDate.of(2001, 3, 1));
                return null;
            });
            selectFirst(root);
            // All five states are read in one FX call, so they describe the same moment of the
            // screen.
            boolean[] state = TestSupport.onFx(() -> {
                TableView<?> table = lookup(root, "table");
                return new boolean[] {lookup(root, "btnEdit").isDisabled(), lookup(root, "btnDelete").isDisabled(), lookup(root, "btnPrint").isDisabled(),
                    lookup(root, "lblZakljucaniDokumentiUpozorenje").isVisible(), table.getItems().size() == 1};
            });
            assertArrayEquals(new boolean[] {true, true, false, true, true}, state, "edit and delete refused, printing allowed, the warning shown");
            close(stage);
        } finally {
            execute(c, "UPDATE settings SET Actual = ? WHERE Name = 'documentLock.active'", active);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Selects the first document of the list once the list shows it (asking again with "Prikaži"). */
    static void selectFirst(StackPane root) throws Exception {
        // Up to 50 rounds of 100 ms, about 5 seconds, pressing Prikaži each round while the table
        // is empty. select(0) then picks the first row, and does nothing if the table stays empty.
        for (int i = 0; i < 50 && TestSupport.onFx(() -> ((TableView<?>) lookup(root, "table")).getItems().isEmpty()); i++) {
            Thread.sleep(100);
            TestSupport.press(root, "Prikaži");
        }
        TestSupport.onFx(() -> { ((TableView<?>) lookup(root, "table")).getSelectionModel().select(0); return null; });
    }

    /** The text of the report that the preview window with this title shows; the window is closed. */
    static String printed(String title) throws Exception {
        // The preview's root must be a BorderPane whose center is a JRPrintPreviewPane, or the
        // casts throw ClassCastException.
        Stage s = TestSupport.waitForWindow(title, "Zatvori");
        return TestSupport.onFx(() -> {
            JasperPrint print = ((JRPrintPreviewPane) ((BorderPane) s.getScene().getRoot()).getCenter()).getJasperPrint();
            StringBuilder sb = new StringBuilder();
            // Only text elements are taken, page by page in order, each followed by a newline, so
            // that asserts can use contains and split.
            for (JRPrintPage page : print.getPages()) {
                for (JRPrintElement e : page.getElements()) {
                    if (e instanceof JRPrintText) {
                        sb.append(((JRPrintText) e).getFullText()).append('\n');
                    }
                }
            }
            // The window is closed in the same FX call, after the text has been read.
            s.close();
            return sb.toString();
        });
    }

    /** Stock brought in by a receipt written a minute ago (or when given). */
    static long received(ScreensController sc, Department dep, Product p, double quantity) {
        // Dated one minute before now, so the receipt comes before anything the test does next.
        return received(sc, dep, p, quantity, new Date(System.currentTimeMillis() - 60_000));
    }

    static long received(ScreensController sc, Department dep, Product p, double quantity, Date date) {
        Document d = new Document();
        d.setDocumentTypeID(1);
        d.setDocumentStatusID(1);
        d.setDepartmentID(dep.getDepartmentID());
        d.setDate(date);
        d.setDeliveryDate(date);
        // The document row is written through Document.insert, without the dialog, and its id is
        // used for the single line below.
        long id = d.insert(sc);
        DocumentDetails dd = new DocumentDetails();
        dd.setDocumentID(id);
        dd.setProductID(p.getProductID());
        dd.setUnitID(p.getUnitID());
        dd.setQuantity(quantity);
        // The line's new price is the article's current price, so the receipt leaves its price
        // unchanged.
        dd.setNewPrice(p.getPrice());
        dd.insert(sc.getSettings().getConnection());
        return id;
    }

    /** Chooses the article in the dialog's article box, as picking it from the suggestions does. */
    static void choose(Parent d, Person supplier) {
        // get() throws NoSuchElementException if no item in cbPerson has this PersonID.
        ComboBox<Person> cb = lookup(d, "cbPerson");
        cb.getSelectionModel().select(cb.getItems().stream().filter(x -> x.getPersonID() == supplier.getPersonID()).findFirst().get());
    }

    static void choose(Parent d, Product p) {
        ComboBox<Product> cb = lookup(d, "cbProduct");
        // Replacing the items with just this product lets select find it without typing into the
        // box's suggestions.
        cb.getItems().setAll(p);
        cb.getSelectionModel().select(p);
    }

    static void key(Parent d, String fxId, KeyCode code) {
        // Only a KEY_PRESSED event, with no modifier keys, is sent to the node's handlers; no
        // typed or released event follows.
        lookup(d, fxId).fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
    }

    /** The back office behind the login, the menu row clicked and the department chosen in its list. */
    static Stage open(StackPane root, String code, Department dep) throws Exception {
        Stage stage = TestSupport.openBackOffice(root, "928374");
        choose(root, code, dep);
        return stage;
    }

    /** In the open back office: the menu row clicked and the department chosen in its list. */
    static void choose(StackPane root, String code, Department dep) throws Exception {
        TestSupport.menu(root, code);
        // Waits until btnNew is found, so the list screen is built before its department box is
        // used.
        TestSupport.waitFor(root, "btnNew");
        TestSupport.onFx(() -> {
            ComboBox<Department> cb = lookup(root, "cbDepartment");
            // get() throws if the department is not in cbDepartment's items.
            cb.getSelectionModel().select(cb.getItems().stream().filter(x -> x.getDepartmentID() == dep.getDepartmentID()).findFirst().get());
            return null;
        });
    }

    /** A receipt line the way a user enters it: article, purchase price, new selling price, quantity and Enter (or the button Dodaj). */
    private static void receiptLine(Parent d, Product p, String quantity, String purchasePrice, String sellPrice, boolean button) throws Exception {
        TestSupport.onFx(() -> {
            choose(d, p);
            type(d, "tfNabavnaCena", purchasePrice);
            type(d, "tfSellPrice", sellPrice);
            type(d, "tfQuantity", quantity);
            if (button) {
                ((javafx.scene.control.Button) lookup(d, "btnAdd")).fire();
            } else {
                key(d, "tfQuantity", KeyCode.ENTER);
            }
            return null;
        });
    }

    static void type(Parent d, String fxId, String text) {
        TextField tf = lookup(d, fxId);
        // Focus is requested first, as a user clicking into the field would give it.
        tf.requestFocus();
        tf.setText(text);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T lookup(Node root, String fxId) {
        // The cast is unchecked: no node gives null, and a node of another type throws
        // ClassCastException only where the caller uses it as T.
        return (T) root.lookup("#" + fxId);
    }

    /** The price the till finds for the article's code (its own lookup). */
    private static double tillPrice(ScreensController sc, Product p) throws Exception {
        // Asks the till's own article search by code; get(0) throws if the search finds nothing.
        return TestSupport.onFx(() -> Product.getNewTrgovinaList(sc, "1", ScreensController.FILTER_CODE, p.getCode(), false).get(0).getPrice());
    }

    static void waitClosed(Parent d) throws Exception {
        // Up to 100 rounds of 100 ms, about 10 seconds, before the assert reports that the dialog
        // is still open.
        for (int i = 0; i < 100 && TestSupport.onFx(() -> d.getScene().getWindow().isShowing()); i++) {
            Thread.sleep(100);
        }
        assertEquals(false, TestSupport.onFx(() -> d.getScene().getWindow().isShowing()), "the dialog closes after saving");
    }

    static void close(Stage stage) throws Exception {
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    static Department department(ScreensController sc, String name) {
        Department d = new Department();
        // The department belongs to the point of sale's object, or to object 1 when the controller
        // has none.
        d.setObjectID(sc.getPointOfSale() == null ? 1 : sc.getPointOfSale().getObjectID());
        d.setName(name);
        d.setActive(true);
        d.insert(sc);
        return d;
    }

    /** An article of the till's department (1) and of the regular price list, with its own code and barcode. */
    static Product product(ScreensController sc, String code, double price) throws Exception {
        Connection c = sc.getSettings().getConnection();
        long id;
        // The code is also the ShortName, and the Name is "Artikal " + code, which tests search
        // for in printed text.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO product (Code, Name, ShortName, UnitID, VatID, ProductCategoryID, ProductTypeID) "
                + "VALUES (?, ?, ?, 1, 1, 1, 1)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, code);
            ps.setString(2, "Artikal " + code);
            ps.setString(3, code);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            id = keys.getLong(1);
        }
        // The barcode is "20" followed by the new id, so each article gets its own barcode.
        execute(c, "INSERT INTO barcode (ProductID, BarCode) VALUES (?, ?)", id, "20" + id);
        execute(c, "INSERT INTO productdepartment (ProductID, DepartmentID) VALUES (?, 1)", id);
        // The price row is dated a day back, so the price is already in effect for anything the
        // test does today.
        execute(c, "INSERT INTO pricelistdetails (PriceListID, ProductID, Price, Date) VALUES (1, ?, ?, NOW() - INTERVAL 1 DAY)", id, price);
        return Product.getByID(id, sc);
    }

    static Person supplier(ScreensController sc, String name) throws Exception {
        Connection c = sc.getSettings().getConnection();
        // The name is also used as the Code; the new supplier is then found among the active
        // Dobavljač persons by exact name, and get() throws if none matches.
        execute(c, "INSERT INTO person (PersonTypeID, PersonCategoryID, PersonVatTypeID, Name, Code) VALUES (2, 3, 1, ?, ?)", name, name);
        return Person.getListByCategory("Dobavljač", true, c).stream().filter(p -> name.equals(p.getName())).findFirst().get();
    }

    static void execute(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds to the first ?.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

}
