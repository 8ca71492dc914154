package rs.dorvenor.master.controller;

import java.util.Date;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.MasterDbRefresh;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.licence.LicControl;

/**
 * Login screen of both programs (SCREEN_LOGIN_TRGOVINA, its small-screen layout
 * SCREEN_LOGIN_TRGOVINA1 and SCREEN_LOGIN). The user logs in with his password code; the point
 * of sale comes from setup.cnf and the object from the point of sale. Before the till (program 4)
 * or the back office (program 0) opens, the licence of the object's PIB is checked.
 */
public class LoginController implements ControlledScreen {

    /** Days before the licence runs out from which the warning is shown. */
    private static final int LICENCE_WARNING_DAYS = 15;
    /** The database is refreshed once per program start, on the first login screen. */
    private static boolean dbRefreshed = false;

    private ScreensController controller;
    private Object parameter;

    @FXML
    private BorderPane rootPane;
    @FXML
    private PasswordField pfPassword;

    @Override
    public void setScreenParent(ScreensController screenParent) {
        controller = screenParent;
    }

    @Override
    public void init() {
        // Static flag, so coming back to a login screen in the same run does not refresh the
        // database again.
        if (!dbRefreshed) {
            dbRefreshed = true;
            new MasterDbRefresh(controller);
        }
        pfPassword.setText("");
    }

    @Override
    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    @Override
    public Object getParameter() {
        return parameter;
    }

    @FXML
    private void login() {
        User user = User.getFromDb(pfPassword.getText(), controller.getSettings().getConnection());
        // Cleared before any check, so the password never stays in the field after a failed or
        // successful login.
        pfPassword.setText("");
        if (user == null) {
            controller.alert("Prijava", "Pogrešna lozinka.", rootPane.getScene().getWindow());
            return;
        }
        // Point of sale and object must be set before the licence check, which reads the PIB from
        // the controller's object.
        PointOfSale pos = new PointOfSale(controller.getSettings().getPosCode(), controller.getSettings().getConnection());
        controller.setPointOfSale(pos);
        controller.setObject(rs.dorvenor.master.dal.Object.get(pos.getObjectID(), controller.getSettings().getConnection()));
        if (!licenceValid()) {
            return;
        }
        // The user is set only after the licence passes; a failed check leaves the program on the
        // login screen with no user.
        controller.setUser(user);
        // Program 0 opens the back office; every other program opens the till screen.
        if (controller.getVrstaPrograma() == 0) {
            controller.getScreen(ScreensController.SCREEN_BACKOFFICE_LIGHT, controller.getRoot(), ScreensController.SCREEN_LOGIN_TRGOVINA);
        } else {
            controller.getScreen(ScreensController.SCREEN_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_LOGIN_TRGOVINA);
        }
    }

    /**
     * Without a valid licence for the object's PIB the licence dialog asks for a key, which is
     * stored and checked; a licence close to expiry shows the warning, from which the key may be
     * renewed.
     */
    private boolean licenceValid() {
        String pib = controller.getObject().getPIB();
        Date validTo = licenceValidity(pib);
        if (validTo != null) {
            // Whole days, truncated: 15.9 days left gives 15, which still shows the warning
            // because the limit is inclusive.
            long daysOff = (validTo.getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
            if (daysOff <= LICENCE_WARNING_DAYS) {
                HashMap<String, Object> hm = new HashMap<>();
                hm.put("controller", controller);
                hm.put("licDaysOff", (int) daysOff);
                // OK on the warning offers a new key; the result is ignored, since the current
                // licence is still valid and login goes on.
                if (controller.showModalDialog("Licenca", ScreensController.DIALOG_LICENCE_WARNING, hm, rootPane.getScene().getWindow())
                        == ScreensController.MODAL_RESULT_OK) {
                    askForLicence(pib);
                }
            }
            return true;
        }
        // A new key counts only if it is stored and then reads back as valid and not expired.
        if (askForLicence(pib) && licenceValidity(pib) != null) {
            return true;
        }
        controller.alert("Licenca", "Licenca nije ispravna ili je istekla.", rootPane.getScene().getWindow());
        return false;
    }

    private boolean askForLicence(String pib) {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        if (controller.showModalDialog("Licenca", ScreensController.DIALOG_LICENCE, hm, rootPane.getScene().getWindow())
                == ScreensController.MODAL_RESULT_OK && hm.get("licence") != null) {
            // The same (byte) 0 is passed when reading in licenceValidity; both calls must agree.
            return LicControl.storeLicenseData(pib, (byte) 0, (String) hm.get("licence"));
        }
        return false;
    }

    /** Expiry of the stored licence, or null when there is none, it is not valid or it expired. */
    private Date licenceValidity(String pib) {
        try {
            Date validTo = LicControl.getLicenseValidity(pib, (byte) 0);
            // A stored licence whose expiry has passed is treated as no licence.
            return validTo != null && validTo.after(new Date()) ? validTo : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @FXML
    private void exit() {
        System.exit(0);
    }
}
