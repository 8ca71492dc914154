package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;

/**
 * J32 at the till's start, behind the login as TestSupport.openTill opens it: a work day open for
 * more than 24 hours is warned about, and with the setting zd.automatski it is closed, a new day
 * is opened and the cashier is logged out.
 */
class WorkDayJobTest {

    @Test
    void dayOpenTooLongIsWarnedAboutAndClosedWhenSetSo() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        long day = TillDialogJobTest.scalar(c, "SELECT MAX(WorkDayID) FROM workday WHERE PointOfSaleID = 1");
        update(c, "UPDATE workday SET DateTo = NULL, DateFrom = DATE_SUB(NOW(), INTERVAL 30 HOUR) WHERE WorkDayID = " + day);
        String cashier = TillDialogJobTest.user(c, "J32", "storno");
        try {
            StackPane root = new StackPane();
            Stage stage = TillDialogJobTest.openTill(root, cashier);
            String warning = TestSupport.onFx(() -> ((Label) root.lookup("#warningLabel")).getText());
            assertEquals("Aktuelni dan je otvoren pre više od 24 sata!", warning);
            assertNull(date(c, "SELECT DateTo FROM workday WHERE WorkDayID = " + day), "without the setting the day stays open");
            TestSupport.onFx(() -> { stage.close(); return null; });

            update(c, "UPDATE settings SET Actual = 'true' WHERE Name = 'zd.automatski'");
            StackPane again = new StackPane();
            Stage second = TillDialogJobTest.openTill(again, cashier);
            TestSupport.waitFor(again, "pfPassword");
            assertNotNull(date(c, "SELECT DateTo FROM workday WHERE WorkDayID = " + day), "the long day is closed");
            assertEquals(1, TillDialogJobTest.scalar(c, "SELECT COUNT(*) FROM workday WHERE PointOfSaleID = 1 AND WorkDayID > " + day
                    + " AND DateTo IS NULL AND DateFrom > DATE_SUB(NOW(), INTERVAL 1 HOUR)"), "a new day is open");
            assertTrue(TestSupport.onFx(() -> sc.getUser() == null), "the cashier is logged out");
            TestSupport.onFx(() -> { second.close(); return null; });
        } finally {
            update(c, "UPDATE settings SET Actual = 'false' WHERE Name = 'zd.automatski'");
        }
    }

    private static void update(Connection c, String sql) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.executeUpdate();
        }
    }

    private static java.sql.Timestamp date(Connection c, String sql) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getTimestamp(1) : null;
        }
    }
}
