/*
 * Drives the till's customer dialogs through JavaFX, from the first click to the rows written in
 * the database. Each test seeds its own product, member or gift card over the settings' JDBC
 * connection and opens the till as a user with the rights it needs. It then fires controls by id,
 * waits for dialogs by title and button text, and checks both the database and the current bill.
 * Changes to the scene run on the FX thread through TestSupport.onFx, while the test thread polls
 * with waitUntil or sleep loops. All tests share the one ScreensController, so closeTill resets it
 * after each test.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.jobs.TillDialogJobTest.RUN;
import static rs.dorvenor.jobs.TillDialogJobTest.enterCode;
import static rs.dorvenor.jobs.TillDialogJobTest.line;
import static rs.dorvenor.jobs.TillDialogJobTest.openTill;
import static rs.dorvenor.jobs.TillDialogJobTest.product;
import static rs.dorvenor.TestSupport.scalar;
import static rs.dorvenor.jobs.TillDialogJobTest.total;
import static rs.dorvenor.jobs.TillDialogJobTest.user;
import static rs.dorvenor.jobs.TillDialogJobTest.waitUntil;
import static rs.dorvenor.TestSupport.string;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;

/**
 * The till's customer dialogs (reservations, loyalty member, loyalty points, gift
 * card), behind the login as TestSupport.openTill opens the till, on data of each test's own.
 */
class TillCustomerJobTest {

    /**
     * The till window opened by the running test.
     */
    private Stage stage;

    /**
     * Runs after each test in two FX-thread steps. The first closes every open window, casting
     * each one to Stage. The second empties the controller's bill list and resets the active bill
     * to 0, the auth item to -1 and the reservation document to null, so no bill or reservation
     * carries into the next test.
     */
    @AfterEach
    void closeTill() throws Exception {
        ScreensController sc = TestSupport.controller();
        TestSupport.onFx(() -> {
            // Iterates over a copy because closing a stage removes it from Window.getWindows(),
            // which would otherwise change the list while the loop walks it.
            for (Window w : List.copyOf(Window.getWindows())) {
                ((Stage) w).close();
            }
            return null;
        });
        TestSupport.onFx(() -> {
            sc.getBillList().clear();
            sc.setActiveBill(0);
            sc.setAuthItem(-1);
            sc.setReservationDocument(null);
            return null;
        });
    }

    @Test
    void reservationMadeAtTheTillIsLoadedIntoTheBillAtItsPrice() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // A product priced 100, so a reserved price of 80 can later be checked as a 20 % discount.
        String code = product(c, "131", "Torta J13", 100, false);
        String buyer = "Rezervisani" + RUN;
        // A plain member with no points, a selling value of 0 and an inactive limit, who serves
        // only as the buyer of the reservation.
        member(c, buyer, 0, 0, false);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J13", "discount", "storno"));

        TestSupport.fire(root, "btnReservation");
        Stage list = TestSupport.waitForWindow("Dodavanje popusta na proizvod", "Učitaj");
        TestSupport.press(list.getScene().getRoot(), "Nova");
        Stage details = TestSupport.waitForWindow("Rezervacija - Detalji", "Sačuvaj");
        Parent d = details.getScene().getRoot();
        TestSupport.fire(d, "btnComitent");
        pickPerson(buyer);
        // Fills the product combo with just the looked-up product and selects it, so the line does
        // not depend on what the combo loaded itself; get(0) throws if the code is not found.
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<Product> products = (ComboBox<Product>) d.lookup("#cbProduct");
            Product p = Product.getNewTrgovinaList(sc, "1", "Šifra", code, false).get(0);
            products.getItems().setAll(p);
            products.getSelectionModel().select(p);
            ((TextField) d.lookup("#tfQuantity")).setText("2");
            ((TextField) d.lookup("#tfPrice")).setText("80");
            return null;
        });
        // Adds the line (2 × 80) to the reservation, then commits the whole reservation.
        TestSupport.fire(d, "btnAdd");
        TestSupport.fire(d, "btnCommit");
        // The details window closes only after the commit, so the database is queried only after
        // this wait.
        waitUntil(() -> !details.isShowing());

        // The newest document of this buyer is the reservation just saved; RUN in the first name
        // keeps the buyer apart from earlier runs.
        long documentId = scalar(c, "SELECT MAX(d.DocumentID) FROM document d JOIN person p ON p.PersonID = d.PersonID WHERE p.FirstName = '" + buyer + "'");
        // 2 pieces at the reserved 80 give a stored sum of 160.
        assertEquals(160, scalar(c, "SELECT ROUND(SumWithDiscount) FROM document WHERE DocumentID = " + documentId), "the reservation is written");
        assertEquals("RE", string(c, "SELECT dt.Code FROM document d JOIN documenttype dt ON dt.DocumentTypeID = d.DocumentTypeID WHERE d.DocumentID = " + documentId));
        // The list window is still open: the new reservation is selected in its table by id and
        // then loaded with btnCommit. get() throws if the row has not been listed.
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<Document> table = (TableView<Document>) list.getScene().getRoot().lookup("#tableReservation");
            table.getSelectionModel().select(table.getItems().stream().filter(r -> r.getDocumentID() == documentId).findFirst().get());
            return null;
        });
        TestSupport.fire(list.getScene().getRoot(), "btnCommit");
        // Loading is finished once the first round of the current bill holds exactly one item.
        waitUntil(() -> sc.getCurrentBill().getRoundList().get(0).getItemList().size() == 1);

        assertEquals(2.0, line(0).getQuantity(), 0.0001);
        assertEquals(20.0, line(0).getProductDepartment().getProduct().getDiscount(), 0.0001, "the reserved price 80 of 100 is a 20 % discount");
        assertEquals(160.0, total(), 0.001);
        // The controller keeps the loaded reservation; closeTill clears it again.
        assertEquals(documentId, (long) TestSupport.onFx(() -> sc.getReservationDocument().getDocumentID()));
    }

    @Test
    void newLoyaltyMemberGetsHisDiscountOnTheBill() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // Priced 500, so the new member's 10 % gives 500 − 50 = 450.
        String code = product(c, "141", "Kafa J14", 500, false);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J14", "loyalty", "novi.komitent"));
        // The product is on the bill before the member is chosen, so the discount has to reach a
        // line that already exists.
        enterCode(root, code);

        TestSupport.fire(root, "loyalityButton");
        Stage select = TestSupport.waitForWindow("Izbor komitenta", "Novi komitent");
        TestSupport.fire(select.getScene().getRoot(), "btnNewPerson");
        Stage dialog = TestSupport.waitForWindow("Dodavanje loyality-ja", "Sačuvaj");
        Parent d = dialog.getScene().getRoot();
        String lastName = "Lojalni" + RUN;
        TestSupport.onFx(() -> {
            ((TextField) d.lookup("#tfFirstName")).setText("Mika");
            ((TextField) d.lookup("#tfLastName")).setText(lastName);
            ((TextField) d.lookup("#tfPopust")).setText("10");
            return null;
        });
        TestSupport.fire(d, "btnConfirm");
        waitUntil(() -> !dialog.isShowing());
        // The last name carries RUN, so the query finds only this member's loyalty row.
        assertEquals(10, scalar(c, "SELECT ROUND(l.Discount) FROM loyality l JOIN person p ON p.PersonID = l.PersonID WHERE p.LastName = '" + lastName + "'"),
                "the member and his loyalty row are written");

        // The selection dialog is still open after the new member is saved; pickPerson finds him
        // by "first last" name.
        pickPerson("Mika " + lastName);
        // The member's specification must be confirmed with btnOk before the bill takes the
        // person.
        Stage spec = TestSupport.waitForWindow("Specifikacija stalnog kupca", "U redu");
        TestSupport.fire(spec.getScene().getRoot(), "btnOk");
        waitUntil(() -> !spec.isShowing());
        assertEquals(lastName, TestSupport.onFx(() -> sc.getCurrentBill().getPerson().getLastName()));
        assertEquals(450.0, total(), 0.001, "500 less his 10 %");
    }

    /** A loyalty member without address, PIB or MB pays in cash: the receipt, with his data, is printed. */
    @Test
    void cashSaleToALoyaltyMemberPrintsTheReceipt() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String code = product(c, "142", "Sok J14", 200, false);
        String buyer = "Racun" + RUN;
        member(c, buyer, 0, 0, false);
        // The printer output file grows with each receipt; its size is recorded first (0 if
        // missing), so only bytes written by this sale count.
        Path printer = TestSupport.checkout().resolve("stubs/printer/out/POS.bin");
        long printed = Files.exists(printer) ? Files.size(printer) : 0;
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J14R", "loyalty"));
        enterCode(root, code);
        TestSupport.fire(root, "loyalityButton");
        pickPerson(buyer);
        Stage spec = TestSupport.waitForWindow("Specifikacija stalnog kupca", "U redu");
        TestSupport.fire(spec.getScene().getRoot(), "btnOk");
        waitUntil(() -> !spec.isShowing());

        // After post the payment keys appear; 5, 0, 0 enter 500 against the 200 bill before
        // posting.
        TestSupport.fire(root, "post");
        TestSupport.waitFor(root, "postButton");
        for (String key : new String[] {"numpad5", "numpad0", "numpad0"}) {
            TestSupport.fire(root, key);
        }
        TestSupport.fire(root, "postButton");
        String sold = "SELECT COUNT(*) FROM document d JOIN person p ON p.PersonID = d.PersonID WHERE p.FirstName = '" + buyer + "'";
        // Polls for up to 300 × 100 ms = 30 s until the bill row exists and the printer file has
        // grown, so a timeout shows up as a failed assertion below rather than a hang.
        for (int i = 0; i < 300 && (scalar(c, sold) == 0 || !Files.exists(printer) || Files.size(printer) <= printed); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, scalar(c, sold), "the bill is written with the member");
        assertTrue(Files.size(printer) > printed, "the receipt reaches the printer");
    }

    @Test
    void loyaltyPointsPickedAtTheTillBecomeTheBillDiscount() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String code = product(c, "151", "Televizor J15", 1000, false);
        String buyer = "Bodovi" + RUN;
        // 50 points worth 10 each, with the limit active.
        member(c, buyer, 50, 10, true);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J15", "loyalty"));
        enterCode(root, code);

        TestSupport.fire(root, "loyalityButton");
        // Confirms that the selection dialog opens before pickPerson works in it.
        TestSupport.waitForWindow("Izbor komitenta", "Potvrdi");
        pickPerson(buyer);
        Stage points = TestSupport.waitForWindow("Izbor poena", "Da");
        // Answering yes to using points opens the dialog where their number is picked.
        TestSupport.fire(points.getScene().getRoot(), "dialogYes");
        Stage pick = TestSupport.waitForWindow("Izbor vrednosti bodova", "Da");
        TestSupport.onFx(() -> { ((TextField) pick.getScene().getRoot().lookup("#tfPoints")).setText("20"); return null; });
        TestSupport.fire(pick.getScene().getRoot(), "dialogYes");
        Stage spec = TestSupport.waitForWindow("Specifikacija stalnog kupca", "U redu");
        TestSupport.fire(spec.getScene().getRoot(), "btnOk");
        waitUntil(() -> !spec.isShowing());
        // 20 points × 10 = 200 off 1000 gives 800, and the bill's person then holds the 20 points
        // being spent, not the 50 the member owns.
        assertEquals(800.0, total(), 0.001, "20 points worth 10 each off 1000");
        assertEquals(20.0, TestSupport.onFx(() -> sc.getCurrentBill().getPerson().getLoyality().getPoints()), 0.0001, "the points to spend");
    }

    /**
     * With point spending on and no points spent, the member's bill is priced the same on every
     * refresh: a later item does not turn the loyalty discount into the person's own.
     */
    @Test
    void memberBillIsPricedAlikeOnEveryRefresh() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String code = product(c, "152", "Televizor J15N", 1000, false);
        String buyer = "Nepotroseni" + RUN;
        // member() writes no Discount, so the next update sets the loyalty discount to 10 %.
        member(c, buyer, 50, 10, false);
        TestSupport.update(c, "UPDATE loyality l JOIN person p ON p.PersonID = l.PersonID SET l.Discount = ? WHERE p.FirstName = ?", 10, buyer);
        // Turns on point spending for this test; the finally block writes "false" back whatever
        // the value was before.
        TestSupport.update(c, "UPDATE settings SET Actual = ? WHERE Name = ?", "true", "loyalty.point.action");
        try {
            StackPane root = new StackPane();
            stage = openTill(root, user(c, "J15N", "loyalty"));
            enterCode(root, code);
            TestSupport.fire(root, "loyalityButton");
            pickPerson(buyer);
            Stage points = TestSupport.waitForWindow("Izbor poena", "Ne");
            // Declines to spend points, so only the loyalty discount could change prices.
            TestSupport.fire(points.getScene().getRoot(), "dialogNo");
            Stage spec = TestSupport.waitForWindow("Specifikacija stalnog kupca", "U redu");
            TestSupport.fire(spec.getScene().getRoot(), "btnOk");
            waitUntil(() -> !spec.isShowing());
            // Two more pieces trigger further refreshes of the bill. Three pieces at 1000 total
            // 3000, so every piece is priced the same; a refresh that applied the 10 % differently
            // would lower the sum.
            enterCode(root, code);
            enterCode(root, code);
            assertEquals(3000.0, total(), 0.001, "priced as the first two pieces were");
        } finally {
            TestSupport.update(c, "UPDATE settings SET Actual = ? WHERE Name = ?", "false", "loyalty.point.action");
        }
    }

    @Test
    void giftCardIssuedAtTheTillIsToppedUpAndPutOnTheBill() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // The 1200 bill is later paid from a card of 1000 + 500, leaving 300.
        String code = product(c, "161", "Parfem J16", 1200, false);
        Path folder = Paths.get(sc.getSettings().getFiscalFolder());
        // The fiscal folder is created if missing, and its gift-card slips are counted first so
        // only new slips are compared.
        Files.createDirectories(folder);
        long slips = giftSlips(folder);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J16", "loyalty", "gift.card"));
        enterCode(root, code);

        TestSupport.fire(root, "loyalityButton");
        Stage select = TestSupport.waitForWindow("Izbor komitenta", "Nova poklon kartica");
        Parent s = select.getScene().getRoot();
        TestSupport.fire(s, "btnNewGiftCard");
        Stage dialog = TestSupport.waitForWindow("Dodavanje poklon kartice", "Sačuvaj");
        Parent d = dialog.getScene().getRoot();
        String card = "GC" + RUN;
        TestSupport.onFx(() -> {
            ((TextField) d.lookup("#tfCode")).setText(card);
            ((TextField) d.lookup("#tfName")).setText("Poklon J16");
            ((TextField) d.lookup("#tfAmount")).setText("1000");
            return null;
        });
        TestSupport.fire(d, "btnAdd");
        waitUntil(() -> !dialog.isShowing());
        assertEquals(1000, scalar(c, "SELECT ROUND(Amount) FROM giftcard WHERE Code = '" + card + "'"), "the card is written");
        // Waits up to 50 × 100 ms = 5 s for the two new slips that issuing the card sends.
        for (int i = 0; i < 50 && giftSlips(folder) < slips + 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(slips + 2, giftSlips(folder), "two slips go to the fiscal printer");

        TestSupport.onFx(() -> {
            TextField code2 = (TextField) s.lookup("#tfGiftCardCode");
            code2.setText(card);
            // An ENTER key press on the code field loads the card and opens its overview.
            code2.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        Stage amount = TestSupport.waitForWindow("Pregled Kartice", "Iskoristi");
        Parent a = amount.getScene().getRoot();
        TestSupport.fire(a, "btnShow");
        // Keys 5, 0, 0 enter the top-up of 500, which btnAddAmount then adds to the card.
        for (String key : new String[] {"btn5", "btn0", "btn0"}) {
            TestSupport.fire(a, key);
        }
        TestSupport.fire(a, "btnAddAmount");
        // An empty FX call returns only after the events queued before it have run, so the top-up
        // has been handled before the balance is read.
        TestSupport.onFx(() -> null);
        assertEquals(1500, scalar(c, "SELECT ROUND(Amount) FROM giftcard WHERE Code = '" + card + "'"), "topped up by 500");
        TestSupport.fire(a, "btnUse");
        waitUntil(() -> !amount.isShowing());
        assertEquals(card, TestSupport.onFx(() -> sc.getCurrentBill().getGiftCard().getCode()));
        String guest = TestSupport.onFx(() -> ((Label) root.lookup("#labelGuest")).getText());
        // 1500 on the card less the 1200 bill leaves 300, as the label shows.
        assertTrue(guest.contains("Ostalo na kartici: 300"), guest);
    }

    /** A card of 200 topped up by 200 pays a bill of 305: 95 stays on it. */
    @Test
    void giftCardToppedUpAndPaidWithKeepsTheRest() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String code = product(c, "162", "Sat J16", 305, false);
        String card = "GT" + RUN;
        // The card is written directly with 200, without the issuing dialog.
        TestSupport.update(c, "INSERT INTO giftcard (Code, Name, Amount) VALUES (?, 'Dopuna J16', 200)", card);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J16P", "loyalty", "gift.card"));
        enterCode(root, code);

        TestSupport.fire(root, "loyalityButton");
        Parent s = TestSupport.waitForWindow("Izbor komitenta", "Nova poklon kartica").getScene().getRoot();
        TestSupport.onFx(() -> {
            TextField code2 = (TextField) s.lookup("#tfGiftCardCode");
            code2.setText(card);
            code2.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        Stage amount = TestSupport.waitForWindow("Pregled Kartice", "Iskoristi");
        Parent a = amount.getScene().getRoot();
        TestSupport.fire(a, "btnShow");
        // Tops up 200 (card now 400), then uses the card on the bill in one sequence.
        for (String key : new String[] {"btn2", "btn0", "btn0", "btnAddAmount", "btnUse"}) {
            TestSupport.fire(a, key);
        }
        waitUntil(() -> !amount.isShowing());

        TestSupport.fire(root, "post");
        TestSupport.waitFor(root, "postButton");
        // Keys 3, 0, 5 enter the bill's 305 before posting.
        for (String key : new String[] {"numpad3", "numpad0", "numpad5", "postButton"}) {
            TestSupport.fire(root, key);
        }
        String balance = "SELECT ROUND(Amount) FROM giftcard WHERE Code = ?";
        // The balance leaves 400 only when the payment is booked; 400 − 305 = 95.
        TestSupport.waitUntil(() -> scalar(c, balance, card) != 400);
        assertEquals(95, scalar(c, balance, card), "400 less the bill of 305");
    }

    // ------------------------------------------------------------------ helpers

    /** In the open customer dialog, selects the row whose name shows this text and confirms. */
    private static void pickPerson(String name) throws Exception {
        // Waits for the selection dialog and turns on rbFizicka before searching the table. The
        // first row whose first-last name plus name contains the text wins, and get() throws if
        // none matches. It then confirms and waits for the dialog to close.
        Stage select = TestSupport.waitForWindow("Izbor komitenta", "Potvrdi");
        Parent s = select.getScene().getRoot();
        TestSupport.onFx(() -> { ((javafx.scene.control.RadioButton) s.lookup("#rbFizicka")).setSelected(true); return null; });
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<Person> table = (TableView<Person>) s.lookup("#table");
            table.getSelectionModel().select(table.getItems().stream()
                    .filter(p -> (p.getFirstLastName() + " " + p.getName()).contains(name)).findFirst().get());
            return null;
        });
        TestSupport.fire(s, "btnConfirm");
        waitUntil(() -> !select.isShowing());
    }

    /**
     * A loyalty member (person of category 2 with a loyality row) named by first name, with points
     * worth the selling value each, and a spending limit running until next month when limited.
     */
    private static void member(Connection c, String firstName, double points, double sellingValue, boolean limited) throws Exception {
        // Chains three inserts through generated keys: the person (type 1, category 2, empty Name,
        // last name 'J'), then a loyality row in group 1 with the given points and selling value,
        // then a loyaltylimit of 60000 ending 30 days from now. Its Active flag is the limited
        // argument. If rs.next() finds no key, getLong throws.
        long person;
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO person (PersonTypeID, PersonCategoryID, Name, FirstName, LastName) VALUES (1, 2, '', ?, 'J')",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, firstName);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                person = rs.getLong(1);
            }
        }
        long loyalty;
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO loyality (PersonID, sysUserAddID, Points, SellingPointsValue, LoyaltyGroupID) VALUES (?, 1, ?, ?, 1)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, person);
            ps.setDouble(2, points);
            ps.setDouble(3, sellingValue);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                loyalty = rs.getLong(1);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO loyaltylimit (LoyaltyID, LimitValue, DateTo, NumberOfDates, Active) "
                + "VALUES (?, 60000, DATE_ADD(NOW(), INTERVAL 30 DAY), 30, ?)")) {
            ps.setLong(1, loyalty);
            ps.setBoolean(2, limited);
            ps.executeUpdate();
        }
    }

    /** Non-fiscal slips of a gift card in the drop folder of the fiscal printer, waiting or taken (done/). */
    private static long giftSlips(Path folder) throws Exception {
        // Walks the folder and its subfolders and counts regular files whose UTF-8 text contains
        // "POKLON KARTICA"; a file that cannot be read counts as no slip. An UncheckedIOException
        // from the walk restarts the count, and attempts 0 to 4 are retried, so the sixth failure
        // is rethrown.
        for (int attempt = 0; ; attempt++) {
            try (Stream<Path> files = Files.walk(folder)) {
                return files.filter(Files::isRegularFile).filter(f -> {
                    try {
                        return new String(Files.readAllBytes(f), StandardCharsets.UTF_8).contains("POKLON KARTICA");
                    } catch (Exception e) {
                        return false;
                    }
                }).count();
            } catch (java.io.UncheckedIOException moved) {
                // The stand-in moved a file to done/ while the folder was read: read it again.
                if (attempt == 5) {
                    throw moved;
                }
            }
        }
    }

}
