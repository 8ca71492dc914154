/*
 * Tests cancellation (storno) on in-memory bills and the authorisation dialog's acceptance rules.
 * withBills installs the test's bills in the shared controller on the FX thread and restores the
 * controller's bills and auth fields afterwards. storno sets the auth round, item and quantity and
 * calls stornoWithoutPass directly. quantities prints a bill as nested lists, so each outcome is
 * compared as one string. dialog loads the authorisation screen, passes the controller in the
 * parameter map, types a password and fires OK. assertRefused and accept read the result from the
 * stage, its fields, the map and the modal result, and user inserts real users with roles for the
 * dialog to check against.
 */
package rs.dorvenor.master.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.product.ProductDepartment;

/** Storno on the authorised bill/round/item and the authorisation dialog's password and role check. */
class AuthorisationTest {

    @Test
    void stornoTakesQuantityOffTheAuthorisedItemOrEmptiesTheBill() throws Exception {
        ScreensController sc = TestSupport.controller();
        // bill takes one array per round: active has one round holding 4, other has rounds [5, 2,
        // 1] and [3].
        Bill active = bill(new double[] { 4 });
        Bill other = bill(new double[] { 5, 2, 1 }, new double[] { 3 });
        withBills(sc, List.of(active, other), () -> {
            // Auth bill 1 is the index of other in the installed list, so the storno calls below
            // act on it and leave the active bill at index 0 alone.
            sc.setAuthBill(1);
            // Round 0, item 0, quantity 2: 5 - 2 leaves 3.
            storno(sc, 0, 0, 2);
            assertEquals("[[3.0, 2.0, 1.0], [3.0]]", quantities(other), "2 taken off the first item");
            // Quantity 0 is expected to remove item 1 (the 2.0) entirely rather than take nothing
            // off.
            storno(sc, 0, 1, 0);
            assertEquals("[[3.0, 1.0], [3.0]]", quantities(other), "no quantity removes the item");
            // After that removal the former third item (quantity 1) sits at index 1; taking off
            // its whole quantity removes it too.
            storno(sc, 0, 1, 1);
            assertEquals("[[3.0], [3.0]]", quantities(other), "the whole quantity removes the item");
            storno(sc, 1, 0, 1);
            assertEquals("[[3.0], [2.0]]", quantities(other), "the authorised round");
            assertEquals("[[4.0]]", quantities(active), "only the authorised bill");

            // Index 7 is past both bills, so the storno is expected to fall back to the active
            // bill.
            sc.setAuthBill(7);
            // Item -1 is expected to empty every round of the chosen bill while the rounds
            // themselves remain, giving [[]].
            storno(sc, 0, -1, 0);
            assertEquals("[[]]", quantities(active), "no valid auth bill: the active bill is emptied");
            sc.setAuthBill(1);
            storno(sc, 0, -1, 0);
            assertEquals("[[], []]", quantities(other), "item -1 empties every round");
        });
    }

    @Test
    void dialogNeedsAPasswordWhoseUserHasTheRoleOfTheRequest() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // nanoTime makes the passwords differ from run to run, so earlier runs' users do not match
        // them.
        String suffix = Long.toString(System.nanoTime());
        // user returns the password, so storno and manager hold passwords, not user names.
        String storno = user(c, "tgui.storno", "tgui-s-" + suffix, "storno");
        String manager = user(c, "tgui.manager", "tgui-m-" + suffix, "manager");
        Bill bill = bill(new double[] { 5, 2 });
        withBills(sc, List.of(bill), () -> {
            // The dialog is set up to cancel the whole of item 1 (the 2.0) in round 0 of bill 0;
            // quantity 0 means the whole item, as the first test shows.
            sc.setAuthBill(0);
            sc.setAuthRound(0);
            sc.setAuthItem(1);
            sc.setAuthQuantity(0);
            sc.setAuthorizationRequest(1);
            // A password that no user has must be refused.
            assertRefused(sc, "no such password " + suffix);
            // The manager's password exists, but the test expects request 1 to need the storno
            // role, so it is refused as well.
            assertRefused(sc, manager);
            assertEquals("[[5.0, 2.0]]", quantities(bill), "nothing cancelled while refused");
            // On success the dialog returns the user of the typed password and performs the storno
            // itself, so the 2.0 disappears.
            assertEquals("tgui.storno", accept(sc, storno).getUserName());
            assertEquals("[[5.0]]", quantities(bill), "the storno is done by the dialog");

            // The test treats request 9 as closing the day: it accepts only the manager and
            // changes no bill.
            sc.setAuthorizationRequest(9);
            // Item 0 is pointed at so that a storno, if the dialog did one, would show as a
            // missing 5.0.
            sc.setAuthItem(0);
            assertRefused(sc, storno);
            assertEquals("tgui.manager", accept(sc, manager).getUserName());
            assertEquals("[[5.0]]", quantities(bill), "closing the day cancels nothing");
        });
    }

    /**
     * A Runnable that may throw checked exceptions, so test bodies can call methods declaring
     * Exception.
     */
    private interface Body {
        void run() throws Exception;
    }

    /** Runs the body on the FX thread with the given bills in the controller, then puts its state back. */
    private static void withBills(ScreensController sc, List<Bill> bills, Body body) throws Exception {
        TestSupport.onFx(() -> {
            ArrayList<Bill> oldBills = sc.getBillList();
            // The int fields are saved in one array and restored in the finally block in the same
            // order: active bill, auth bill, round, item, request.
            int[] old = { sc.getActiveBill(), sc.getAuthBill(), sc.getAuthRound(), sc.getAuthItem(), sc.getAuthorizationRequest() };
            double oldQuantity = sc.getAuthQuantity();
            // A copy is needed because setBillList takes an ArrayList, while List.of gives an
            // unmodifiable list.
            sc.setBillList(new ArrayList<>(bills));
            sc.setActiveBill(0);
            try {
                body.run();
            } finally {
                sc.setBillList(oldBills);
                sc.setActiveBill(old[0]);
                sc.setAuthBill(old[1]);
                sc.setAuthRound(old[2]);
                sc.setAuthItem(old[3]);
                sc.setAuthorizationRequest(old[4]);
                sc.setAuthQuantity(oldQuantity);
            }
            return null;
        });
    }

    private static void storno(ScreensController sc, int round, int item, double quantity) {
        sc.setAuthRound(round);
        sc.setAuthItem(item);
        sc.setAuthQuantity(quantity);
        // The password dialog is bypassed; the storno uses the auth fields set just above.
        AuthorisationScreenController.stornoWithoutPass(sc, 1);
    }

    private static void assertRefused(ScreensController sc, String password) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        Stage stage = dialog(sc, map, password);
        Parent root = stage.getScene().getRoot();
        // A refusal must leave the dialog open with a message shown, the password field cleared,
        // no "user" in the map and the modal result at cancel.
        assertTrue(stage.isShowing(), password);
        assertFalse(((Label) root.lookup("#lblMessage")).getText().isEmpty());
        assertEquals("", ((PasswordField) root.lookup("#pfPassword")).getText(), "password cleared");
        assertNull(map.get("user"));
        assertEquals(ScreensController.MODAL_RESULT_CANCEL, ((AuthorisationScreenController) stage.getUserData()).getModalResult());
        stage.close();
    }

    private static User accept(ScreensController sc, String password) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        Stage stage = dialog(sc, map, password);
        // A success must close the dialog itself, set the modal result to OK and leave the
        // accepted user in the map under "user".
        assertFalse(stage.isShowing(), "closed on success");
        assertEquals(ScreensController.MODAL_RESULT_OK, ((AuthorisationScreenController) stage.getUserData()).getModalResult());
        return (User) map.get("user");
    }

    /** Opens the dialog as ScreensController.showModalDialog does (without waiting), types the password and presses OK. */
    private static Stage dialog(ScreensController sc, HashMap<String, Object> map, String password) throws Exception {
        // The screen is loaded from the class path at the resource path held in
        // SCREEN_AUTHORISATION.
        FXMLLoader loader = new FXMLLoader(AuthorisationTest.class.getClassLoader().getResource(ScreensController.SCREEN_AUTHORISATION));
        Parent root = loader.load();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        // The controller is kept as the stage's user data, so the assertions can still read its
        // modal result after the stage has closed.
        stage.setUserData(loader.getController());
        // The controller is put into the map before setParameter is called, so the dialog has it
        // when it reads the map.
        map.put("controller", sc);
        ((AuthorisationScreenController) loader.getController()).setParameter(map);
        // show does not block, unlike showAndWait, so the test keeps control and can type the
        // password and fire OK itself.
        stage.show();
        ((PasswordField) root.lookup("#pfPassword")).setText(password);
        ((Button) root.lookup("#btnOk")).fire();
        return stage;
    }

    /** A new active user with the password and the role (by code); returns the password. */
    private static String user(Connection c, String name, String password, String role) throws Exception {
        long id;
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO `user` (UserName, Password) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, password);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // The single generated key is the new user's id, which the role link below needs.
                rs.next();
                id = rs.getLong(1);
            }
        }
        // The role is resolved by its code inside a single INSERT ... SELECT; exactly one inserted
        // row is required, so an unknown or duplicated code fails with the role as its message.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO userrole (UserID, RoleID) SELECT ?, RoleID FROM role WHERE Code = ?")) {
            ps.setLong(1, id);
            ps.setString(2, role);
            assertEquals(1, ps.executeUpdate(), role);
        }
        return password;
    }

    private static Bill bill(double[]... rounds) {
        Bill bill = new Bill();
        for (double[] quantities : rounds) {
            Round round = new Round();
            for (double q : quantities) {
                ProductDepartment pd = new ProductDepartment();
                // Each item's product id is 900000 plus its position in its round, so items within
                // one round have distinct ids.
                pd.setProductID(900000 + round.getItemList().size());
                RoundItem item = new RoundItem();
                item.setProductDepartment(pd);
                item.setQuantity(q);
                round.getItemList().add(item);
            }
            bill.getRoundList().add(round);
        }
        return bill;
    }

    private static String quantities(Bill bill) {
        // For example, other at the start gives [[5.0, 2.0, 1.0], [3.0]]: one list per round, with
        // the items' quantities in order.
        return bill.getRoundList().stream().map(r -> r.getItemList().stream().map(RoundItem::getQuantity)
                .collect(Collectors.toList()).toString()).collect(Collectors.toList()).toString();
    }
}
