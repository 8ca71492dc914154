/*
 * Checks, against the test database from TestSupport, that a session's settings load and can be
 * written, that users are found by password with their roles, and that the setup step grants the
 * program's account rights on the program's database alone. Each test starts from
 * TestSupport.controller() and works through the connection held by its settings.
 */
package rs.dorvenor.master.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.enums.FiscalPrinterDriver;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.renameconnection.ChangeConnection;

/** The session's settings (setup.cnf and the settings table) and the user's roles. */
class SessionRulesTest {

    @Test
    void settingsComeFromSetupFileAndSettingsTable() throws Exception {
        ScreensController sc = TestSupport.controller();
        Settings s = sc.getSettings();
        assertEquals(TestSupport.TEST_DATABASE, s.getConnection().getCatalog());
        assertEquals("1", s.getPosCode());
        assertEquals(21, s.getTezinskiBarKod());
        assertTrue(s.isSabiranjeArtikala());
        assertEquals(FiscalPrinterDriver.Lpfr, s.getFpDriver());

        // getRow answers true when the row is absent, so this holds before the insert and must
        // turn false after it.
        assertTrue(s.getRow("test.setting"), "a missing row is reported as missing");
        assertNull(s.getActualByName("test.setting"));
        s.insert("test.setting", "42");
        assertFalse(s.getRow("test.setting"));
        assertEquals("42", s.getActualByName("test.setting"));
        // The constructor takes the value first and the name second; the check reads through the
        // earlier s, so getActualByName must see the stored row, not a copy kept in s.
        new Settings("43", "test.setting").update(sc);
        assertEquals("43", s.getActualByName("test.setting"));
    }

    @Test
    void userLogsInByPasswordAndHasOnlyHisRoles() throws Exception {
        ScreensController sc = TestSupport.controller();
        // Users are looked up by password alone; a password with no match gives null, as checked
        // below.
        User admin = User.getFromDb("928374", sc.getSettings().getConnection());
        assertEquals("admin", admin.getUserName());
        assertTrue(admin.hasRole("posadmin"));
        assertNull(User.getFromDb("no such password", sc.getSettings().getConnection()));
        User kasir = User.getFromDb("1111", sc.getSettings().getConnection());
        // Passes only when the user exists and an unknown role is refused.
        assertFalse(kasir == null || kasir.hasRole("no.such.role"));
    }

    @Test
    void setupAccountGetsRightsOnTheProgramsDatabaseOnly() throws Exception {
        ScreensController sc = TestSupport.controller();
        // As at the program's start: the admin account, not the one the barcode writes leave behind.
        Connection c = ChangeConnection.getConnectionAdmin(sc);
        // Dropping the account first makes the grants below come only from this call.
        TestSupport.update(c, "DROP USER IF EXISTS 'appuser'@'localhost'");
        new DatabaseCheck().grantToDocumentDetails(sc);
        boolean onDatabase = false;
        try (ResultSet rs = c.createStatement().executeQuery("SHOW GRANTS FOR 'appuser'@'localhost'")) {
            while (rs.next()) {
                String grant = rs.getString(1);
                // A right on every database is allowed only as USAGE, which gives no access to
                // data.
                assertTrue(grant.startsWith("GRANT USAGE ON *.*") || !grant.contains(" ON *.*"), grant);
                assertFalse(grant.contains("WITH GRANT OPTION"), grant);
                // OR-ing across rows notes whether any grant names the program's own catalog.
                onDatabase |= grant.contains(" ON `" + c.getCatalog() + "`.*");
            }
        }
        assertTrue(onDatabase, "the rights are granted on the program's database");
    }
}
