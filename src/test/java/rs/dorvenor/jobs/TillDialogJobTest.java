/*
 * Tests the till's dialogs and bill edits on articles and users that each test inserts with the
 * run suffix, so reruns on the same database do not clash. Each test opens the till for its own
 * user and rings up codes through the input field. It acts on lines and bill tabs by firing nodes
 * found in the scene graph, and reads the current bill through the controller. The AfterEach hook
 * then closes every window and resets the bill list. ScaleJobTest also calls the static helpers.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.scalar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.trgovina.BillSummaryItemTrgovina;

/**
 * The till's own dialogs and bill edits, behind the login as
 * TestSupport.openTill opens the till, each on articles of its own; and the check that refuses
 * payment of a bill whose discounts go over 100 %.
 */
class TillDialogJobTest {

    /** Numeric suffix that keeps this run's article codes apart from earlier runs on the same database. */
    static final String RUN = String.valueOf(System.currentTimeMillis() % 10_000_000);

    /**
     * The till of the running test, kept so the cleanup closes it last; null if none was opened.
     */
    private Stage stage;

    /**
     * Runs after every test, passed or failed, so dialogs it left open and its bills cannot leak
     * into the next one.
     */
    @AfterEach
    void closeTill() throws Exception {
        ScreensController sc = TestSupport.controller();
        TestSupport.onFx(() -> {
            // Works on a copy because closing a stage removes it from the live window list being
            // iterated.
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w instanceof Stage && w != stage) {
                    ((Stage) w).close();
                }
            }
            if (stage != null) {
                stage.close();
            }
            sc.getBillList().clear();
            sc.setActiveBill(0);
            sc.setAuthItem(-1);
            return null;
        });
    }

    @Test
    void detailedFilterListsOnlyTheMeasurableArticles() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        // One measurable and one piece article, so the filter's effect shows as one listed and one
        // left out.
        String measurable = product(c, "61", "Sir na meru J06", 900, true);
        String piece = product(c, "62", "Sir u komadu J06", 300, false);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J06", "discount"));

        TestSupport.fire(root, "btnDetaljnaPretraga");
        Stage dialog = TestSupport.waitForWindow("Filtriraj", "Prikaži");
        TestSupport.onFx(() -> {
            ComboBox<?> merljiv = (ComboBox<?>) dialog.getScene().getRoot().lookup("#cbMeasurable");
            // Third entry of cbMeasurable; the assertions below pin it to the measurable-only
            // listing.
            merljiv.getSelectionModel().select(2);
            return null;
        });
        TestSupport.fire(dialog.getScene().getRoot(), "btnShow");
        // Waits for the product table to fill; an empty result after the wait fails the first
        // assertion.
        List<String> codes = waitForRows(root);
        assertTrue(codes.contains(measurable), "the measurable article is listed");
        assertFalse(codes.contains(piece), "the one sold by the piece is not");
    }

    @Test
    void selectedLineTakesTheTypedQuantity() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String code = product(c, "81", "Sok J08", 120, false);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J08", "discount"));
        enterCode(root, code);
        // Selecting the line first makes the next bare number its quantity rather than an article
        // code: 3 x 120 = 360.
        selectLine(root, 0);
        enterCode(root, "3");
        assertEquals(3.0, line(0).getQuantity(), 0.0001);
        assertEquals(360.0, total(), 0.001);
    }

    @Test
    void discountOnTheSelectedLineLowersTheBill() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String code = product(c, "101", "Čokolada J10", 200, false);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J10", "discount"));
        enterCode(root, code);
        // Two of the same article; 15 % off the selected line gives 2 x 200 x 0.85 = 340.
        enterCode(root, code);
        selectLine(root, 0);
        discount(root, "15");
        assertEquals(15.0, line(0).getProductDepartment().getProduct().getDiscount(), 0.0001);
        assertEquals(340.0, total(), 0.001, "2 x 200 less 15 %");
    }

    @Test
    void discountOverAHundredPercentKeepsTheBillFromPayment() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String code = product(c, "102", "Keks J10", 100, false);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J10b", "discount"));
        enterCode(root, code);
        selectLine(root, 0);
        // The refusal is expected only when payment is asked for, below.
        discount(root, "150");
        TestSupport.fire(root, "post");
        Stage alert = TestSupport.waitForWindow("Upozorenje", "100%");
        TestSupport.onFx(() -> { alert.close(); return null; });
        // No postButton means the payment screen never opened, and the line is still on the bill.
        assertNull(TestSupport.onFx(() -> root.lookup("#postButton")), "the payment screen is not opened");
        assertEquals(1, (int) TestSupport.onFx(() -> TestSupport.controller().getCurrentBill().getRoundList().get(0).getItemList().size()));
    }

    @Test
    void secondBillKeepsItsOwnLines() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String first = product(c, "111", "Voda J11", 50, false);
        String second = product(c, "112", "Pivo J11", 150, false);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J11", "discount", "vise.racuna"));
        assertTrue(TestSupport.onFx(() -> root.lookup("#billButton").isVisible()), "role vise.racuna shows the button");
        enterCode(root, first);
        TestSupport.fire(root, "billButton");
        // The tab with id '1' is the second bill; codes entered now go onto it.
        clickBill(root, "1");
        enterCode(root, second);
        enterCode(root, second);
        ScreensController sc = TestSupport.controller();
        assertEquals(2, (int) TestSupport.onFx(() -> sc.getBillList().size()));
        assertEquals(300.0, total(), 0.001, "bill 2 holds the two beers");
        // Switching tabs changes which bill getCurrentBill returns, so total() and line() now read
        // the first bill.
        clickBill(root, "0");
        assertEquals(50.0, total(), 0.001, "bill 1 still holds the water");
        assertEquals(first, line(0).getProductDepartment().getProduct().getCode());
    }

    /** A storno that empties the last of three bills closes it, the bill before it becomes active and takes the next article. */
    @Test
    void cancellingTheLastBillsItemsMakesThePreviousBillActive() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String code = product(c, "113", "Sok J11", 80, false);
        StackPane root = new StackPane();
        stage = openTill(root, user(c, "J11c", "storno", "vise.racuna"));
        enterCode(root, code);
        TestSupport.fire(root, "billButton");
        clickBill(root, "1");
        enterCode(root, code);
        TestSupport.fire(root, "billButton");
        clickBill(root, "2");
        enterCode(root, code);
        ScreensController sc = TestSupport.controller();
        assertEquals(3, (int) TestSupport.onFx(() -> sc.getBillList().size()));
        selectLine(root, 0);
        // This cashier holds the storno role, so no authorisation dialog is answered here, unlike
        // in the next test.
        TestSupport.press(root, "Storno");
        // An empty FX round trip after the storno, before the next code is entered.
        TestSupport.onFx(() -> null);
        enterCode(root, code);
        assertEquals(2, (int) TestSupport.onFx(() -> sc.getBillList().size()), "the emptied third bill is closed");
        // Active index 1 is the second of the two remaining bills.
        assertEquals(1, (int) TestSupport.onFx(sc::getActiveBill), "bill 2 becomes active");
        assertEquals(160.0, total(), 0.001, "the article lands on bill 2, which now holds two");
    }

    @Test
    void stornoOfALineNeedsAndGetsAnAuthorisedPassword() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String keep = product(c, "121", "Jogurt J12", 90, false);
        String cancel = product(c, "122", "Kafa J12", 400, false);
        // A second user with the storno role, whose login code serves as the authorising password.
        String manager = user(c, "J12s", "storno");
        StackPane root = new StackPane();
        // The cashier has only the discount role, so the storno must ask for authorisation.
        stage = openTill(root, user(c, "J12", "discount"));
        enterCode(root, keep);
        enterCode(root, cancel);
        // Counts taken before the storno, so each check below expects exactly one more row.
        long logs = scalar(c, "SELECT COUNT(*) FROM log");
        long cancelled = scalar(c, "SELECT COUNT(*) FROM billcancellation WHERE code = '" + cancel + "'");
        selectLine(root, 1);
        TestSupport.press(root, "Storno");
        // The authorisation dialog has an empty title and is found by its text.
        Stage auth = TestSupport.waitForWindow("", "Storno - potrebna je autorizacija");
        Parent dialog = auth.getScene().getRoot();
        TestSupport.onFx(() -> { ((PasswordField) dialog.lookup("#pfPassword")).setText(manager); return null; });
        TestSupport.fire(dialog, "btnOk");
        // Waits for the dialog to close before the bill is read.
        waitUntil(() -> !auth.isShowing());
        TestSupport.onFx(() -> null);
        assertEquals(1, (int) TestSupport.onFx(() -> TestSupport.controller().getCurrentBill().getRoundList().get(0).getItemList().size()));
        assertEquals(keep, line(0).getProductDepartment().getProduct().getCode(), "the other line stays");
        assertEquals(logs + 1, scalar(c, "SELECT COUNT(*) FROM log"), "the storno is logged");
        assertEquals(cancelled + 1, scalar(c, "SELECT COUNT(*) FROM billcancellation WHERE code = '" + cancel + "'"));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the discount dialog for the selected line (or the bill), types the value and confirms. */
    static void discount(StackPane root, String value) throws Exception {
        // Each character is typed by firing the numpad button with that id, e.g. '15' fires
        // numpad1 then numpad5, so the value may hold only characters that have such a button.
        TestSupport.fire(root, "btnPopust");
        Stage dialog = TestSupport.waitForWindow("Dodavanje popusta na proizvod", "Popust %");
        Parent d = dialog.getScene().getRoot();
        for (char ch : value.toCharArray()) {
            TestSupport.fire(d, "numpad" + ch);
        }
        TestSupport.fire(d, "btnCommit");
        // Waits up to 10 s for the dialog to close, then makes one more FX round trip before
        // returning.
        waitUntil(() -> !dialog.isShowing());
        TestSupport.onFx(() -> null);
    }

    /** The till for the user with this login code, with no bills left open by an earlier test. */
    static Stage openTill(StackPane root, String userCode) throws Exception {
        ScreensController sc = TestSupport.controller();
        // Reset on the FX thread before TestSupport.openTill builds the screen.
        TestSupport.onFx(() -> { sc.getBillList().clear(); sc.setActiveBill(0); return null; });
        return TestSupport.openTill(root, userCode);
    }

    /**
     * Static, so ScaleJobTest calls it: sets the input field, fires Enter, then makes one FX round
     * trip.
     */
    static void enterCode(StackPane root, String code) throws Exception {
        TestSupport.onFx(() -> { ((TextField) root.lookup("#infoText")).setText(code); return null; });
        TestSupport.fire(root, "numpadEnter");
        TestSupport.onFx(() -> null);
    }

    /** Clicks the bill line with this index, as the cashier does (the row, then the bill pane). */
    static void selectLine(StackPane root, int index) throws Exception {
        TestSupport.onFx(() -> {
            List<BillSummaryItemTrgovina> items = nodes(root, BillSummaryItemTrgovina.class);
            // The row's first Label child receives the events; the index follows the depth-first
            // order of nodes().
            Label label = (Label) items.get(index).getChildren().stream().filter(n -> n instanceof Label).findFirst().get();
            for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                // Fires press, release and click in turn with the primary button and a click count
                // of one. Only the press has the primary button down, and each event is marked
                // synthesized and still since press.
                Event.fireEvent(label, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                        type == MouseEvent.MOUSE_PRESSED, false, false, true, false, true, null));
            }
            return null;
        });
    }

    /** Clicks the bill tab whose id (the bill's index) is given. */
    static void clickBill(StackPane root, String id) throws Exception {
        TestSupport.onFx(() -> {
            // Each tab in hBoxNewBill whose id matches is fired; with no match nothing happens.
            for (Node tab : ((javafx.scene.layout.HBox) root.lookup("#hBoxNewBill")).getChildren()) {
                if (id.equals(tab.getId())) {
                    ((javafx.scene.control.Button) tab).fire();
                }
            }
            return null;
        });
    }

    /**
     * Collects matching nodes depth first, each node before its children and in child order;
     * selectLine's index relies on this order. Uses getChildrenUnmodifiable, so nodes under any
     * Parent are reached.
     */
    static <T> List<T> nodes(Node node, Class<T> type) {
        List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                found.addAll(nodes(child, type));
            }
        }
        return found;
    }

    /**
     * The line at this index in the first round of the current bill, read on the FX thread.
     */
    static RoundItem line(int index) throws Exception {
        return TestSupport.onFx(() -> TestSupport.controller().getCurrentBill().getRoundList().get(0).getItemList().get(index));
    }

    /**
     * Bill total after discounts, read on the FX thread.
     */
    static double total() throws Exception {
        return TestSupport.onFx(() -> TestSupport.controller().getCurrentBill().getFinalSumWithDiscout());
    }

    /**
     * Polls up to 100 times, 100 ms apart, for product codes in tableProducts. Null items count as
     * empty, and a timeout returns an empty list rather than throwing.
     */
    @SuppressWarnings("unchecked")
    private static List<String> waitForRows(StackPane root) throws Exception {
        for (int i = 0; i < 100; i++) {
            List<String> codes = TestSupport.onFx(() -> ((TableView<Product>) root.lookup("#tableProducts")).getItems() == null ? List.<String>of()
                    : ((TableView<Product>) root.lookup("#tableProducts")).getItems().stream().map(Product::getCode).collect(Collectors.toList()));
            if (!codes.isEmpty()) {
                return codes;
            }
            Thread.sleep(100);
        }
        return List.of();
    }

    /**
     * Lets a wait condition throw checked exceptions, which a plain BooleanSupplier cannot.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Checks the condition on the FX thread every 100 ms for up to 100 tries, about 10 s. If it
     * never holds, it returns silently and leaves the caller's assertions to fail.
     */
    static void waitUntil(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !TestSupport.onFx(condition::holds); i++) {
            Thread.sleep(100);
        }
    }

    /** An article of this run: code prefix + run suffix, sold in department 1 at this price; returns its code. */
    static String product(Connection c, String prefix, String name, double price, boolean measurable) throws Exception {
        // Prefix '61' with RUN 1234567 gives code '611234567'.
        String code = prefix + RUN;
        // The generated ProductID keys the department and price rows below.
        long id;
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO product (Code, Name, ShortName, UnitID, VatID, ProductCategoryID, ProductTypeID, Measurable) "
                + "VALUES (?, ?, ?, 1, 1, 1, 1, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, code);
            ps.setString(2, name);
            ps.setString(3, name);
            ps.setBoolean(4, measurable);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                id = rs.getLong(1);
            }
        }
        // Department 1 link; the till reads the article through its product department, as
        // line().getProductDepartment() shows.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO productdepartment (ProductID, DepartmentID) VALUES (?, 1)")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO pricelistdetails (PriceListID, ProductID, Price, Date) VALUES (1, ?, ?, '2000-01-01')")) {
            ps.setLong(1, id);
            ps.setDouble(2, price);
            ps.executeUpdate();
        }
        return code;
    }

    /**
     * A till user of this test (login code "15" + name + run) with these roles and the right to
     * sell below stock (the articles of the tests have none); returns the login code.
     */
    static String user(Connection c, String name, String... roles) throws Exception {
        // Name 'J06' with RUN 1234567 gives '15J061234567'; it is stored as the password too, so
        // it is the code typed at login.
        String code = "15" + name + RUN;
        long id;
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO `user` (UserName, Password, FirstName) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, "t15." + name);
            ps.setString(2, code);
            ps.setString(3, name);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                id = rs.getLong(1);
            }
        }
        List<String> all = new java.util.ArrayList<>(List.of(roles));
        all.add("sell.without.stock");
        for (String role : all) {
            // INSERT ... SELECT adds one row per role row with this code. Asserting exactly 1
            // fails the test, with the role as the message, when the code is unknown or not
            // unique.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO userrole (UserID, RoleID) SELECT ?, RoleID FROM role WHERE Code = ?")) {
                ps.setLong(1, id);
                ps.setString(2, role);
                assertEquals(1, ps.executeUpdate(), role);
            }
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO userpos (UserID, PointOfSaleID) VALUES (?, 1)")) {
            ps.setLong(1, id);
            ps.executeUpdate();
        }
        return code;
    }

}
