/*
 * Checks the till's start-up handling of a work day that has run too long, on a point of sale
 * created only for this test. ownTill builds that till with its own department and a day backdated
 * 30 hours, and open points the shared controller at it and loads the sales screen behind the
 * login. The first opening runs with zd.automatski as the database holds it and expects only the
 * warning. The second runs with it set to 'true' and expects the old day closed, a new one open
 * and no user. The after-each hook and the finally block restore the shared controller's till and
 * the setting.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.scalar;
import static rs.dorvenor.TestSupport.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.User;

/**
 * At the till's start, behind the login as TestSupport.openTill opens it but on a till of the
 * test's own: a work day open for more than 24 hours is warned about, and with the setting
 * zd.automatski it is closed, a new day is opened and the cashier is logged out.
 */
class WorkDayJobTest {

    /** Back to the till of setup.cnf. */
    @AfterEach
    void tillOfTheSettings() throws Exception {
        // The controller is shared by every test, so its point of sale is reread from the
        // settings' posCode; without this, later tests would keep selling on the J32 till.
        ScreensController sc = TestSupport.controller();
        sc.setPointOfSale(new PointOfSale(sc.getSettings().getPosCode(), sc.getSettings().getConnection()));
    }

    @Test
    void dayOpenTooLongIsWarnedAboutAndClosedWhenSetSo() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        PointOfSale till = ownTill(sc, c);
        // The newest work day of the new till is the one ownTill backdated, so this id names the
        // day the job is expected to close.
        long day = scalar(c, "SELECT MAX(WorkDayID) FROM workday WHERE PointOfSaleID = " + till.getPointOfSaleID());
        // The returned value is used by open as the code passed to User.getFromDb, so it becomes
        // the logged-in user of the till.
        String cashier = TillDialogJobTest.user(c, "J32", "storno");
        try {
            StackPane root = new StackPane();
            Stage stage = open(root, cashier, till);
            // The label is looked up and read on the FX thread, where JavaFX nodes must be
            // accessed.
            String warning = TestSupport.onFx(() -> ((Label) root.lookup("#warningLabel")).getText());
            assertEquals("Aktuelni dan je otvoren pre više od 24 sata!", warning);
            // This test has not yet switched zd.automatski on, so the 30-hour day must still have
            // a null DateTo.
            assertNull(date(c, "SELECT DateTo FROM workday WHERE WorkDayID = " + day), "without the setting the day stays open");
            TestSupport.onFx(() -> { stage.close(); return null; });

            // The setting's value is stored as text in Actual; the finally block writes 'false'
            // back even when an assertion fails.
            update(c, "UPDATE settings SET Actual = 'true' WHERE Name = 'zd.automatski'");
            StackPane again = new StackPane();
            Stage second = open(again, cashier, till);
            // The password field appearing shows the screen is back at the login, which is the
            // point at which closing, reopening and logout are checked.
            TestSupport.waitFor(again, "pfPassword");
            assertNotNull(date(c, "SELECT DateTo FROM workday WHERE WorkDayID = " + day), "the long day is closed");
            // A new day counts only if it belongs to this till, has a higher id than the old day,
            // is still open and began within the last hour; exactly one such row is expected.
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM workday WHERE PointOfSaleID = " + till.getPointOfSaleID() + " AND WorkDayID > " + day
                    + " AND DateTo IS NULL AND DateFrom > DATE_SUB(NOW(), INTERVAL 1 HOUR)"), "a new day is open");
            assertTrue(TestSupport.onFx(() -> sc.getUser() == null), "the cashier is logged out");
            TestSupport.onFx(() -> { second.close(); return null; });
        } finally {
            update(c, "UPDATE settings SET Actual = 'false' WHERE Name = 'zd.automatski'");
        }
    }

    /** The till of this point of sale behind the login, as TestSupport.openTill opens the till of setup.cnf. */
    private static Stage open(StackPane root, String userCode, PointOfSale pos) throws Exception {
        ScreensController sc = TestSupport.controller();
        return TestSupport.onFx(() -> {
            Connection c = sc.getSettings().getConnection();
            // Bills left by an earlier test are cleared and bill 0 is made active, so the screen
            // starts from an empty state.
            sc.getBillList().clear();
            sc.setActiveBill(0);
            sc.setPointOfSale(pos);
            // The object is loaded by the till's ObjectID, which ownTill sets to 1.
            sc.setObject(rs.dorvenor.master.dal.Object.get(pos.getObjectID(), c));
            sc.setUser(User.getFromDb(userCode, c));
            sc.setRoot(root);
            // The sales screen is loaded into root together with its login screen, which is the
            // start-up path the checks depend on.
            sc.getScreen(ScreensController.SCREEN_TRGOVINA, root, ScreensController.SCREEN_LOGIN_TRGOVINA);
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1280, 900));
            stage.show();
            return stage;
        });
    }

    /** A till with a department of its own and a work day opened 30 hours ago, so the other tests' days stay as they are. */
    private static PointOfSale ownTill(ScreensController sc, Connection c) throws Exception {
        // The same code serves as the till's code and as the department's name, short name and
        // code.
        String code = "J32" + TillDialogJobTest.RUN;
        PointOfSale pos = new PointOfSale(0, code);
        pos.setObjectID(1);
        pos.setCode(code);
        pos.setActive(true);
        // The till is inserted through an object with id 0 and then reread by code, so pos carries
        // the id the database assigned.
        pos.insert(sc);
        pos = new PointOfSale(code, c);
        update(c, "INSERT INTO department (ObjectID, Name, ShortName, Code) VALUES (1, '" + code + "', '" + code + "', '" + code + "')");
        // The department just inserted is taken to be the one with the highest id and is linked to
        // the till.
        pos.insertPOSDepartment(Department.getById(scalar(c, "SELECT MAX(DepartmentID) FROM department"), c), sc);
        // DateFrom lies 30 hours back, past the 24-hour limit the warning is about, while Date is
        // today; 1 is recorded as the adding user's id.
        update(c, "INSERT INTO workday (PointOfSaleID, Date, DateFrom, sysUserAddID) VALUES (" + pos.getPointOfSaleID()
                + ", CURDATE(), DATE_SUB(NOW(), INTERVAL 30 HOUR), 1)");
        return pos;
    }


    private static java.sql.Timestamp date(Connection c, String sql) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            // Returns the first column of the first row, or null when there is no row; a SQL NULL
            // DateTo also gives null, which is how the assertions tell that a day is open.
            return rs.next() ? rs.getTimestamp(1) : null;
        }
    }
}
