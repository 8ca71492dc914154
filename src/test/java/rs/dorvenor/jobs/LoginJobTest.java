/*
 * Drives the login screen through TestSupport. It builds that screen into a fresh StackPane on the
 * FX thread, types into the password field, presses the login button and answers each dialog as it
 * appears, finding each one by its title and text. The wrong code must leave the controller with
 * no user. The right code opens the licence dialog, and cancelling it must still leave no user and
 * keep the login screen shown. Each step waits for its window before pressing anything in it.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Scene;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;

/**
 * The login screen refuses a wrong code; a right code meets the licence check, which asks for
 * a key and, without a valid one, lets nobody in.
 */
class LoginJobTest {

    @Test
    void wrongCodeIsRefusedAndRightCodeNeedsALicence() throws Exception {
        ScreensController sc = TestSupport.controller();
        StackPane root = new StackPane();
        Stage stage = TestSupport.onFx(() -> {
            // Clears any user an earlier test logged in, so both null checks reflect this screen
            // alone.
            sc.setUser(null);
            sc.setRoot(root);
            sc.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA, root, "");
            Stage s = new Stage();
            s.setScene(new Scene(root));
            s.show();
            return s;
        });
        PasswordField password = TestSupport.onFx(() -> (PasswordField) root.lookup("#pfPassword"));

        TestSupport.onFx(() -> { password.setText("0000"); return null; });
        TestSupport.press(root, "Prijava");
        Stage alert = TestSupport.waitForWindow("Prijava", "Pogrešna lozinka");
        TestSupport.press(alert.getScene().getRoot(), "U redu");
        assertNull(sc.getUser());

        TestSupport.onFx(() -> { password.setText("1111"); return null; });
        TestSupport.press(root, "Prijava");
        Stage licence = TestSupport.waitForWindow("Licenca", "Kontrolni kod");
        TestSupport.press(licence.getScene().getRoot(), "Odustani");
        Stage refused = TestSupport.waitForWindow("Licenca", "Licenca nije ispravna");
        TestSupport.press(refused.getScene().getRoot(), "U redu");
        Thread.sleep(300);
        assertNull(sc.getUser(), "nobody gets in without a licence");
        assertTrue(TestSupport.onFx(() -> root.lookup("#pfPassword") != null), "the login screen stays");
        TestSupport.onFx(() -> { stage.close(); return null; });
    }
}
