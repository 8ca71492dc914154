/*
 * Drives the back office's user dialog through the UI to check that a new user with a name and
 * password but no card code is refused. It opens the back office, goes to the KORSI menu and
 * presses btnNew. Then it fills in the fields, commits and dismisses the notice. Finally it checks
 * that the dialog is still open and that no user row with that name exists.
 */
package rs.dorvenor.master.controller.backoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;

/** The user dialog's input check: a new user without a card code is refused and nothing is saved. */
class PodesavanjeKorisnikaControllerTest {

    @Test
    void newUserWithoutCardCodeIsNotSaved() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        // The suffix is the current millisecond count modulo 100000 (up to five digits), so
        // repeated runs seldom reuse a name.
        String name = "bezkartice" + System.currentTimeMillis() % 100000;
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "KORSI");
        TestSupport.waitFor(root, "tableUser");
        TestSupport.fire(root, "btnNew");
        Stage dialog = TestSupport.waitForWindow("Novi korisnik", "Prodajna mesta");
        Parent d = dialog.getScene().getRoot();
        // Only the name and password are set, on the FX thread; the card code field is left
        // untouched, which is the case under test.
        TestSupport.onFx(() -> {
            ((TextField) d.lookup("#tfName")).setText(name);
            ((TextField) d.lookup("#tfPassword")).setText("4711");
            return null;
        });
        TestSupport.fire(d, "btnCommit");
        Stage alert = TestSupport.waitForWindow("Obaveštenje", "Morate uneti kod kartice");
        TestSupport.fire(alert.getScene().getRoot(), "btnOk");
        assertTrue(TestSupport.onFx(dialog::isShowing), "the dialog stays open for the correction");
        // No user row with the name may exist, which shows the refused commit saved nothing.
        try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM user WHERE UserName = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        }
        // Cancel closes the dialog, and the back-office stage is then closed on the FX thread.
        TestSupport.fire(d, "btnCancel");
        TestSupport.onFx(() -> { stage.close(); return null; });
    }
}
