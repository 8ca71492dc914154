/*
 * JUnit tests that drive the JavaFX back office and till end to end against a test database. Each
 * test logs in with TestSupport.openBackOffice, opens a screen by its menu code, and fills dialogs
 * on the FX thread through TestSupport.onFx. It presses buttons by node ID, then checks what the
 * screen stored by querying the connection of TestSupport.controller(). That connection and the
 * settings are shared by all tests, so most tests restore the rows and settings they changed in a
 * finally block. Results are often polled in loops of up to 100 waits of 100 ms.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.scalar;
import static rs.dorvenor.TestSupport.update;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.PosMenu;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.gui.menu.MenuButton;

/**
 * Behind the login and its licence check, each started from its back-office menu row:
 * users and their rights, object settings, printers and terminal setup, backup and clean-up,
 * sales export, synchronisation targets.
 */
class AdministrationJobTest {

    /**
     * File the stub receipt printer writes to; the printer test reads only the bytes added after
     * its own print, so earlier output in it does not matter.
     */
    private static final Path PRINTER_OUT = TestSupport.checkout().resolve("stubs/printer/out/POS.bin");

    /** A new user with the till and two menu rights logs in and the back office shows just those. */
    @Test
    void newUserSeesJustTheRightsGiven() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // A per-run number, e.g. a clock ending in 1234567 gives 851234567, that makes the user's
        // name, card code and password unique; as the password it also logs the user in later.
        String code = "85" + System.currentTimeMillis() % 10000000;
        // The rights tree lists every menu row only outside the light edition (see the report).
        String light = sc.getSettings().getActualByName("tmaster.light");
        // The previous value, read just above, is written back in finally even when it was null.
        update(c, "UPDATE settings SET Actual = 'false' WHERE Name = 'tmaster.light'");
        try {
            StackPane root = new StackPane();
            // Every back-office login in these tests uses this code.
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "KORSI");
            TestSupport.waitFor(root, "tableUser");
            TestSupport.fire(root, "btnNew");
            // Waits for the window with this title that also shows this text.
            Stage dialog = TestSupport.waitForWindow("Novi korisnik", "Prodajna mesta");
            Parent d = dialog.getScene().getRoot();
            // Controls are changed on the FX thread; onFx returns the lambda's value, unused here.
            TestSupport.onFx(() -> {
                ((TextField) d.lookup("#tfName")).setText("korisnik" + code);
                ((TextField) d.lookup("#tfCardCode")).setText("k" + code);
                ((TextField) d.lookup("#tfPassword")).setText(code);
                // Ticks till 1 in the point-of-sale tree and the SOPO and DNEVNIK rows in the menu
                // tree, the only ticks this test makes.
                check((TreeView<?>) d.lookup("#treeDepartment"), v -> v instanceof PointOfSale && ((PointOfSale) v).getPointOfSaleID() == 1, true);
                check((TreeView<?>) d.lookup("#treePosmenu"), v -> v instanceof PosMenu
                        && Arrays.asList("SOPO", "DNEVNIK").contains(((PosMenu) v).getCode()), true);
                return null;
            });
            TestSupport.fire(d, "btnCommit");
            long userId = 0;
            // Polls up to 100 times, 10 s in all, for the saved user found by its unique password;
            // COALESCE turns "no row" into 0, which keeps the loop going.
            for (int i = 0; i < 100 && (userId = scalar(c, "SELECT COALESCE(MAX(UserID), 0) FROM user WHERE Password = ?", code)) == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(userId > 0, "the user is saved");
            // Exactly one active userpos row must tie the user to till 1.
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM userpos WHERE Active = 1 AND PointOfSaleID = 1 AND UserID = " + userId));
            TestSupport.onFx(() -> { stage.close(); return null; });

            StackPane root2 = new StackPane();
            // Logs in as the new user, whose password is the code.
            Stage stage2 = TestSupport.openBackOffice(root2, code);
            assertEquals("korisnik" + code, TestSupport.onFx(() -> ((Label) root2.lookup("#userLabel")).getText()));
            // TreeSets on both sides compare the codes regardless of order, and any extra menu row
            // shown would fail the assert.
            assertEquals(new TreeSet<>(Arrays.asList("DNEVNIK", "SOPO")), TestSupport.onFx(() -> menuCodes(root2, new TreeSet<>())));
            // Opening SOPO shows the granted right reaches its screen, not only the menu.
            TestSupport.menu(root2, "SOPO");
            TestSupport.waitFor(root2, "tableObject");
            TestSupport.onFx(() -> { stage2.close(); return null; });

            // Izmena shows the user's till ticked, so saving the dialog unchanged keeps it active; a till
            // saved unticked shows unticked, so saving again unchanged keeps it inactive.
            long id = userId;
            StackPane root3 = new StackPane();
            Stage stage3 = TestSupport.openBackOffice(root3, "928374");
            TestSupport.menu(root3, "KORSI");
            TestSupport.waitFor(root3, "tableUser");
            // Step 0 saves unchanged and expects the till active (1), step 1 unticks it and
            // expects 0, step 2 saves unchanged again and expects the 0 to stay.
            for (int step = 0; step < 3; step++) {
                TestSupport.onFx(() -> {
                    TableView<rs.dorvenor.master.dal.User> users = (TableView<rs.dorvenor.master.dal.User>) root3.lookup("#tableUser");
                    // get() throws if the user is not among the table's rows.
                    users.getSelectionModel().select(users.getItems().stream().filter(u -> u.getUserID() == id).findFirst().get());
                    return null;
                });
                TestSupport.fire(root3, "btnChange");
                Stage edit = TestSupport.waitForWindow("Promena mesta prodaje korisnika", "Prodajna mesta");
                if (step == 1) {
                    TestSupport.onFx(() -> {
                        check((TreeView<?>) edit.getScene().getRoot().lookup("#treeDepartment"), v -> v instanceof PointOfSale
                                && ((PointOfSale) v).getPointOfSaleID() == 1, false);
                        return null;
                    });
                }
                TestSupport.fire(edit.getScene().getRoot(), "btnCommit");
                // The row count is read only once the dialog has closed, or after 10 s.
                for (int i = 0; i < 100 && TestSupport.onFx(edit::isShowing); i++) {
                    Thread.sleep(100);
                }
                assertEquals(step == 0 ? 1 : 0, scalar(c, "SELECT COUNT(*) FROM userpos WHERE Active = 1 AND PointOfSaleID = 1 AND UserID = " + userId));
            }
            TestSupport.onFx(() -> { stage3.close(); return null; });
        } finally {
            update(c, "UPDATE settings SET Actual = ? WHERE Name = 'tmaster.light'", light);
        }
    }

    /**
     * A setting saved in the object dialog is read by the till (its scale button shows); the
     * object's e-invoice key saved there is shown again when the object is edited next.
     */
    @Test
    void objectSettingIsReadByTheTill() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // The object's apiKey and idCompany as they are now, written back in finally; the array
        // lets the try-with-resources block fill them.
        String[] keys = {null, null};
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT apiKey, idCompany FROM object WHERE ObjectID = 1")) {
            rs.next();
            keys[0] = rs.getString(1);
            keys[1] = rs.getString(2);
        }
        // Company 1's name and address ID, restored in finally after the rename part of the test.
        String company = TestSupport.string(c, "SELECT Name FROM companyconfig WHERE CompanyConfigID = 1");
        long companyAddress = scalar(c, "SELECT AddressID FROM companyconfig WHERE CompanyConfigID = 1");
        try {
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "SOPO");
            TableView<?> table = (TableView<?>) TestSupport.waitFor(root, "tableObject");
            // The first row must be the object whose name the dialog shows as Prodavnica 1.
            TestSupport.onFx(() -> { table.getSelectionModel().select(0); return null; });
            TestSupport.fire(root, "btnChange");
            Stage dialog = TestSupport.waitForWindow("Izmena objekta", "Naziv objekta:");
            Parent d = dialog.getScene().getRoot();
            assertEquals("Prodavnica 1", TestSupport.onFx(() -> ((TextField) d.lookup("#tfName")).getText()));
            TestSupport.onFx(() -> {
                ((CheckBox) d.lookup("#cbScaleFront")).setSelected(true);
                ((TextField) d.lookup("#tfApiKey")).setText("kljuc-86");
                return null;
            });
            TestSupport.fire(d, "btnPost");
            // Saving stores the scale tick as the setting scale.button.is.visible; the loop waits
            // up to 10 s for the settings to read it as "true".
            for (int i = 0; i < 100 && !"true".equals(sc.getSettings().getActualByName("scale.button.is.visible")); i++) {
                Thread.sleep(100);
            }
            // Reopening the dialog checks that the saved key is loaded back into tfApiKey.
            TestSupport.onFx(() -> { table.getSelectionModel().select(0); return null; });
            TestSupport.fire(root, "btnChange");
            Stage again = TestSupport.waitForWindow("Izmena objekta", "Naziv objekta:");
            assertEquals("kljuc-86", TestSupport.onFx(() -> ((TextField) again.getScene().getRoot().lookup("#tfApiKey")).getText()));
            // Cancel leaves the object as it was saved.
            TestSupport.fire(again.getScene().getRoot(), "btnCancel");
            TestSupport.onFx(() -> { stage.close(); return null; });

            StackPane till = new StackPane();
            // The till logs in with its own code and must show btnScales because of the setting
            // saved above.
            Stage tillStage = TestSupport.openTill(till, "1111");
            Node scales = TestSupport.waitFor(till, "btnScales");
            assertTrue(TestSupport.onFx(scales::isVisible), "the till shows the scale button");
            TestSupport.onFx(() -> { tillStage.close(); return null; });

            // A second company is added and renamed on the company screen; the first keeps its name.
            StackPane firms = new StackPane();
            Stage firmStage = TestSupport.openBackOffice(firms, "928374");
            TestSupport.menu(firms, "POCOM");
            TableView<CompanyConfig> companies = (TableView<CompanyConfig>) TestSupport.waitFor(firms, "tableCompany");
            TestSupport.fire(firms, "btnNew");
            Stage added = TestSupport.waitForWindow("Kreiranje novog objekta", "Naziv firme:");
            TestSupport.onFx(() -> { ((TextField) added.getScene().getRoot().lookup("#tfCompanyName")).setText("Firma 86"); return null; });
            TestSupport.fire(added.getScene().getRoot(), "btnPost");
            // Two rows are expected, company 1 and the one just added, so the new company is row
            // 1.
            TestSupport.waitUntil(() -> TestSupport.onFx(() -> companies.getItems().size()) == 2);
            TestSupport.onFx(() -> { companies.getSelectionModel().select(1); return null; });
            TestSupport.fire(firms, "btnChange");
            Stage renamed = TestSupport.waitForWindow("Izmena objekta", "Naziv firme:");
            TestSupport.onFx(() -> { ((TextField) renamed.getScene().getRoot().lookup("#tfCompanyName")).setText("Firma 86 nova"); return null; });
            TestSupport.fire(renamed.getScene().getRoot(), "btnPost");
            TestSupport.waitClosed(renamed);
            // Company 1 keeps its name, so the edit reached only the selected company.
            assertEquals(company, TestSupport.string(c, "SELECT Name FROM companyconfig WHERE CompanyConfigID = 1"));
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM companyconfig WHERE Name = 'Firma 86 nova'"));
            TestSupport.onFx(() -> { firmStage.close(); return null; });
        } finally {
            // Company 1 gets its name and address back, the added company is deleted with its
            // address in one statement, the scale setting is set to "false" and the object's keys
            // are restored.
            update(c, "UPDATE companyconfig SET Name = ?, AddressID = ? WHERE CompanyConfigID = 1", company, companyAddress);
            update(c, "DELETE cc, a FROM companyconfig cc JOIN address a ON a.AddressID = cc.AddressID WHERE cc.Name LIKE 'Firma 86%'");
            update(c, "UPDATE settings SET Actual = 'false' WHERE Name = 'scale.button.is.visible'");
            update(c, "UPDATE object SET apiKey = ?, idCompany = ? WHERE ObjectID = 1", keys[0], keys[1]);
        }
    }

    /** A new object made through Novi objekat is stored with its address. */
    @Test
    void newObjectIsStoredWithItsAddress() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        try {
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "SOPO");
            TestSupport.waitFor(root, "tableObject");
            TestSupport.fire(root, "btnNew");
            Stage dialog = TestSupport.waitForWindow("Kreiranje novog objekta", "Naziv objekta:");
            Parent d = dialog.getScene().getRoot();
            TestSupport.onFx(() -> {
                ((TextField) d.lookup("#tfName")).setText("Prodavnica 2");
                ((TextField) d.lookup("#tfCode")).setText("02");
                ((TextField) d.lookup("#tfAddress")).setText("Glavna 2");
                ((TextField) d.lookup("#tfCity")).setText("Sombor");
                return null;
            });
            TestSupport.fire(d, "btnPost");
            TestSupport.waitClosed(dialog);
            // The inner join counts the object only if an address row with the typed street and
            // city was stored and linked to it.
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM object o JOIN address a ON a.AddressID = o.AddressID"
                    + " WHERE o.Name = 'Prodavnica 2' AND o.Code = '02' AND a.Address = 'Glavna 2' AND a.City = 'Sombor'"));
            TestSupport.onFx(() -> { stage.close(); return null; });
        } finally {
            // Object 1 stays the company's object.
            update(c, "DELETE o, a FROM object o LEFT JOIN address a ON a.AddressID = o.AddressID WHERE o.Name = 'Prodavnica 2'");
        }
    }

    /** A till of the second department, saved unchanged through Izmena, stays in that department. */
    @Test
    void tillEditKeepsItsDepartment() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        // A second department and till on object 1, linked through pointofsaledepartment; insert
        // returns each generated ID.
        long department = insert(c, "INSERT INTO department (ObjectID, Name, Code) VALUES (1, 'Veleprodaja', '02')");
        long pos = insert(c, "INSERT INTO pointofsale (ObjectID, Name, PosCode) VALUES (1, 'Kasa 2', '2')");
        update(c, "INSERT INTO pointofsaledepartment (PointOfSaleID, DepartmentID) VALUES (?, ?)", pos, department);
        try {
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "SOPOS");
            TableView<PointOfSale> table = (TableView<PointOfSale>) TestSupport.waitFor(root, "tablePointOfSale");
            TestSupport.onFx(() -> {
                // Selects the till just inserted, by its ID.
                table.getSelectionModel().select(table.getItems().stream().filter(p -> p.getPointOfSaleID() == pos).findFirst().get());
                return null;
            });
            TestSupport.fire(root, "btnChange");
            Stage dialog = TestSupport.waitForWindow("Izmena prodajnog mesta", "Sačuvaj");
            // Saves without any change; the stored department must still be the one linked above.
            TestSupport.fire(dialog.getScene().getRoot(), "btnPost");
            TestSupport.waitClosed(dialog);
            assertEquals(department, scalar(c, "SELECT DepartmentID FROM pointofsaledepartment WHERE PointOfSaleID = ?", pos));
            TestSupport.onFx(() -> { stage.close(); return null; });
        } finally {
            // The link row goes first, then the till and the department it refers to.
            update(c, "DELETE FROM pointofsaledepartment WHERE PointOfSaleID = ?", pos);
            update(c, "DELETE FROM pointofsale WHERE PointOfSaleID = ?", pos);
            update(c, "DELETE FROM department WHERE DepartmentID = ?", department);
        }
    }

    /** The printer row is edited and its test print reaches the receipt printer queue. */
    @Test
    void printerTestPrintReachesThePrinter() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "PRINT");
        TableView<?> table = (TableView<?>) TestSupport.waitFor(root, "tablePrinter");
        // The first printer row is edited; the assert below expects it to keep the name Pos
        // Printer 57 mm.
        TestSupport.onFx(() -> { table.getSelectionModel().select(0); return null; });
        TestSupport.fire(root, "btnEdit");
        Stage dialog = TestSupport.waitForWindow("Izmena štampača", "Broj kopija:");
        Parent d = dialog.getScene().getRoot();
        TestSupport.onFx(() -> {
            ((TextField) d.lookup("#tfWinPrinterName")).setText("POS");
            ((TextField) d.lookup("#tfNumOfCharacters")).setText("36");
            return null;
        });
        TestSupport.fire(d, "btnConfirm");
        for (int i = 0; i < 100 && TestSupport.onFx(dialog::isShowing); i++) {
            Thread.sleep(100);
        }
        // Finds the edited row by the typed server name and character count.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM printer WHERE Active = 1 AND ServerName = 'POS' AND Name = 'Pos Printer 57 mm' AND numOfCharacters = 36"));

        // Size of the output before the test print; a missing file counts as 0.
        long printed = Files.exists(PRINTER_OUT) ? Files.size(PRINTER_OUT) : 0;
        TestSupport.fire(root, "btnTestPrint");
        String added = "";
        // Polls up to 10 s for the test print's text to appear.
        for (int i = 0; i < 100 && !added.contains("Test Klinika"); i++) {
            Thread.sleep(100);
            byte[] all = Files.exists(PRINTER_OUT) ? Files.readAllBytes(PRINTER_OUT) : new byte[0];
            // Decodes only the bytes past the earlier size, one char per byte with ISO-8859-1;
            // e.g. 1000 bytes before and 1300 now gives the 300 bytes from offset 1000, and a file
            // now shorter than before gives an empty string.
            added = new String(all, (int) Math.min(printed, all.length), (int) Math.max(0, all.length - printed), StandardCharsets.ISO_8859_1);
        }
        assertTrue(added.contains("Test Klinika"), "the test print reaches the printer");

        TestSupport.fire(root, "btnNew");
        Stage newPrinter = TestSupport.waitForWindow("Novi štampač", "Broj kopija:");
        Parent n = newPrinter.getScene().getRoot();
        TestSupport.onFx(() -> {
            ((TextField) n.lookup("#tfPrinterName")).setText("Šank");
            ((TextField) n.lookup("#tfWinPrinterName")).setText("POS80");
            ((TextField) n.lookup("#tfPaperWidth")).setText("80");
            ((TextField) n.lookup("#tfNumOfCharacters")).setText("48");
            ((TextField) n.lookup("#tfNumOfCopies")).setText("2");
            return null;
        });
        TestSupport.fire(n, "btnConfirm");
        TestSupport.waitClosed(newPrinter);
        // The stored name is expected as Pos Printer 80 mm although Šank was typed; the row must
        // also carry the typed server name and 2 copies.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM printer WHERE Active = 1 AND ServerName = 'POS80' AND Name = 'Pos Printer 80 mm' AND Copies = 2"));
        update(c, "DELETE FROM printer WHERE ServerName = 'POS80'");
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    /** The setup screen rewrites setup.cnf in the working directory and returns to the login. */
    @Test
    void setupIsWrittenAndTheProgramReturnsToLogin() throws Exception {
        ScreensController sc = TestSupport.controller();
        // A relative path, so setup.cnf is read and written in the working directory; the bytes
        // read here are put back in finally.
        Path setup = Paths.get("setup.cnf");
        byte[] before = Files.readAllBytes(setup);
        try {
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "SOSU");
            TestSupport.waitFor(root, "tfDbServer");
            TestSupport.onFx(() -> {
                ((TextField) root.lookup("#tfBackground")).setText("pozadina.png");
                ((TextField) root.lookup("#tfJasperToPDF")).setText("pdf85/");
                ((TextField) root.lookup("#tfBrojArtikalaZaUcitavanje")).setText("750");
                return null;
            });
            TestSupport.fire(root, "btnSave");
            Stage alert = TestSupport.waitForWindow("Obavestenje", "Podaci su sacuvani");
            TestSupport.fire(alert.getScene().getRoot(), "btnOk");
            // The login's password field shows the program went back to the login.
            TestSupport.waitFor(root, "pfPassword");
            String written = Files.readString(setup);
            // Each entry is written as key=value ending in a newline, and the test database's name
            // must survive the save.
            assertTrue(written.contains("database=" + TestSupport.TEST_DATABASE + "\n"), written);
            assertTrue(written.contains("brojArtikalaZaUcitavanje=750\n") && written.contains("jasperToPDF=pdf85/\n"), written);
            // The running settings already hold the saved article count.
            assertEquals(750, sc.getSettings().getBrojArtikalaZaUcitavanje());
            TestSupport.onFx(() -> { stage.close(); return null; });
        } finally {
            Files.write(setup, before);
            ScreensController s = sc;
            // A new Settings replaces the running one after the file is restored, so later tests
            // read the restored setup; the cast picks the IpAddress constructor for the null
            // argument.
            TestSupport.onFx(() -> { s.setSettings(new Settings((rs.dorvenor.master.dal.IpAddress) null)); return null; });
        }
    }

    /** The backup writes a dump of the database into a dated folder under the PDF folder. */
    @Test
    void backupWritesADump() throws Exception {
        ScreensController sc = TestSupport.controller();
        // A temporary folder stands in as the PDF folder under which the backup makes its dated
        // folder; the real value is set back in finally.
        Path dir = Files.createTempDirectory("t23backup");
        String pdf = sc.getSettings().getJasperToPDF();
        sc.getSettings().setJasperToPDF(dir.toString());
        try {
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "SOBUP");
            TestSupport.waitFor(root, "btnExport");
            TestSupport.fire(root, "btnExport");
            // An empty task on the FX thread returns only after the work queued before it, here
            // the export.
            TestSupport.onFx(() -> null);
            Path dump;
            // The dated folder's name is not known in advance, so the whole tree is searched for
            // backup.sql.
            try (Stream<Path> files = Files.walk(dir)) {
                dump = files.filter(p -> p.getFileName().toString().equals("backup.sql")).findFirst().orElse(null);
            }
            assertTrue(dump != null, "backup.sql is written");
            String sql = Files.readString(dump);
            // The dump must name the test database and hold both a table definition and table
            // data.
            assertTrue(sql.contains("Database: " + TestSupport.TEST_DATABASE) && sql.contains("CREATE TABLE `document`")
                    && sql.contains("INSERT INTO `posmenu`"), "a dump of the database");
            TestSupport.onFx(() -> { stage.close(); return null; });
        } finally {
            sc.getSettings().setJasperToPDF(pdf);
        }
    }

    /** The clean-up deletes the bills before the chosen work day and keeps the later ones. */
    @Test
    void cleanUpDeletesBillsBeforeTheDay() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        // A work day of its own, long before any other test's data.
        long workDay = insert(c, "INSERT INTO workday (PointOfSaleID, Date, DateFrom, DateTo) VALUES (0, '1991-03-10', '1991-03-10 08:00', '1991-03-10 20:00')");
        // Both bills belong to this work day but are dated five days before and five days after
        // it, so only each bill's own date decides which one is deleted.
        long before = bill(c, workDay, "1991-03-05 10:00:00", 880001);
        long after = bill(c, workDay, "1991-03-15 10:00:00", 880002);
        try {
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "ADMBP");
            DatePicker dpTo = (DatePicker) TestSupport.waitFor(root, "dpTo");
            // The chosen day is the work day's date: bills dated before it go, later ones stay.
            TestSupport.onFx(() -> { dpTo.setValue(LocalDate.of(1991, 3, 10)); return null; });
            TestSupport.fire(root, "btnDeleteBills");
            Stage alert = TestSupport.waitForWindow("Obaveštenje", "Brisanje u bazi zavrseno");
            TestSupport.fire(alert.getScene().getRoot(), "btnOk");
            // The earlier bill is gone with its lines and payments; the later one and its line
            // remain.
            assertEquals(0, scalar(c, "SELECT COUNT(*) FROM document WHERE DocumentID = " + before));
            assertEquals(0, scalar(c, "SELECT COUNT(*) FROM documentdetails WHERE DocumentID = " + before));
            assertEquals(0, scalar(c, "SELECT COUNT(*) FROM documentpayment WHERE DocumentID = " + before));
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM document WHERE DocumentID = " + after));
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM documentdetails WHERE DocumentID = " + after));
            TestSupport.onFx(() -> { stage.close(); return null; });
        } finally {
            // Payments and lines are deleted before the documents they belong to.
            for (String t : new String[] {"documentpayment", "documentdetails", "document"}) {
                update(c, "DELETE FROM " + t + " WHERE DocumentID IN (" + before + ", " + after + ")");
            }
            update(c, "DELETE FROM workday WHERE WorkDayID = " + workDay);
        }
    }

    /** The sales of the chosen days go to the CSV file picked in the save dialog. */
    @Test
    void salesExportWritesTheFile() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        // The back office's own bundle (backoffice Main sets it); the chooser's title comes from it.
        sc.setBundle(ResourceBundle.getBundle("locale", new Locale("sr")));
        long workDay = insert(c, "INSERT INTO workday (PointOfSaleID, Date, DateFrom, DateTo) VALUES (0, '1991-04-02', '1991-04-02 08:00', '1991-04-02 20:00')");
        long sale = bill(c, workDay, "1991-04-02 11:00:00", 890001);
        // The file is named inside a new temporary folder, so the typed path's folder already
        // exists.
        Path file = Files.createTempDirectory("t23export").resolve("prodaja.csv");
        try {
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "SOEX");
            TestSupport.waitFor(root, "btnExport");
            TestSupport.onFx(() -> {
                ((DatePicker) root.lookup("#dateFrom")).setValue(LocalDate.of(1991, 4, 2));
                ((DatePicker) root.lookup("#dateTo")).setValue(LocalDate.of(1991, 4, 2));
                return null;
            });
            saveAs(root, file);
            // One header and one data line: till 1's shop, the barcode stored for product 1,
            // quantity 3 and price 65 with two decimals, the bill number, and the bill's date as
            // day/month/year.
            assertEquals(Arrays.asList("SHOP;BARCODE;QUANTITY;PRICE;RECEIPTNUMBER;RECEIPTDATE", "1;8600000000017;3.00;65.00;890001;02/04/1991"),
                    Files.readAllLines(file));
            TestSupport.onFx(() -> { stage.close(); return null; });
        } finally {
            for (String t : new String[] {"documentpayment", "documentdetails", "document"}) {
                update(c, "DELETE FROM " + t + " WHERE DocumentID = " + sale);
            }
            update(c, "DELETE FROM workday WHERE WorkDayID = " + workDay);
        }
    }

    /** A synchronisation target is saved only after its connection test reached the database. */
    @Test
    void synchronisationTargetIsTestedAndSaved() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String target = TestSupport.TEST_DATABASE + "_sync";
        // The target database must exist for the connection test to reach it.
        update(c, "CREATE DATABASE IF NOT EXISTS `" + target + "`");
        try {
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "SOSB");
            TestSupport.waitFor(root, "tvSynchronization");
            TestSupport.fire(root, "btnAdd");
            Stage dialog = TestSupport.waitForWindow("Podesavanje poklona i popusta - kreiranje", "Adresa servera:");
            Parent d = dialog.getScene().getRoot();
            Button test = (Button) d.lookup("#btnTest");
            Button save = (Button) d.lookup("#btnSave");
            TestSupport.onFx(() -> {
                ((TextField) d.lookup("#tfAddress")).setText("localhost");
                ((TextField) d.lookup("#tfDatabase")).setText(target + "_nema");
                ((CheckBox) d.lookup("#cbActive")).setSelected(true);
                // Tests first against a database name that does not exist.
                test.fire();
                return null;
            });
            // Save stays disabled after a failed test.
            assertTrue(TestSupport.onFx(save::isDisabled), "no save without a database that answers");
            TestSupport.onFx(() -> { ((TextField) d.lookup("#tfDatabase")).setText(target); test.fire(); return null; });
            // A test that reached the database enables Save.
            assertFalse(TestSupport.onFx(save::isDisabled), "the test reached " + target);
            TestSupport.onFx(() -> { ((TextField) d.lookup("#tfDatabase")).setText(target + "_nema"); return null; });
            // Changing the database name after a successful test disables Save again.
            assertTrue(TestSupport.onFx(save::isDisabled), "a database changed after the test is tested again");
            TestSupport.onFx(() -> { ((TextField) d.lookup("#tfDatabase")).setText(target); test.fire(); return null; });
            // Saved only after a fresh successful test.
            TestSupport.onFx(() -> { save.fire(); return null; });
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM synchronization WHERE Active = 1 AND IpAddress = 'localhost' AND DatabaseName = ?", target));
            TableView<?> table = (TableView<?>) root.lookup("#tvSynchronization");
            assertTrue(TestSupport.onFx(() -> table.getItems().stream().anyMatch(s -> target.equals(((rs.dorvenor.master.dal.Synchronization) s).getDatabaseName()))));
            // The last row is taken to be the target just added.
            TestSupport.onFx(() -> { table.getSelectionModel().select(table.getItems().size() - 1); return null; });
            TestSupport.fire(root, "btnEdit");
            Parent e = TestSupport.waitForWindow("Podesavanje poklona i popusta - kreiranje", "Izmeni").getScene().getRoot();
            // The edit also needs a test before Save; Active 0 must then be stored for the
            // selected target.
            TestSupport.onFx(() -> { ((CheckBox) e.lookup("#cbActive")).setSelected(false); ((Button) e.lookup("#btnTest")).fire(); ((Button) e.lookup("#btnSave")).fire(); return null; });
            assertEquals(0, scalar(c, "SELECT Active FROM synchronization WHERE DatabaseName = ?", target), "Izmena changes the selected target");
            TestSupport.onFx(() -> { stage.close(); return null; });
        } finally {
            // An active row makes the target the server connection of later tests.
            update(c, "DELETE FROM synchronization WHERE DatabaseName = ?", target);
        }
    }

    /** Ticks or unticks the tree's check boxes whose value matches. */
    private static void check(TreeView<?> tree, java.util.function.Predicate<Object> match, boolean selected) {
        // Starts at the root and walks the whole tree.
        check(tree.getRoot(), match, selected);
    }

    private static void check(TreeItem<?> item, java.util.function.Predicate<Object> match, boolean selected) {
        // Only check-box items whose non-null value matches are changed; with JavaFX's default
        // CheckBoxTreeItem behaviour, ticking a parent also ticks its children.
        if (item instanceof CheckBoxTreeItem && item.getValue() != null && match.test(item.getValue())) {
            ((CheckBoxTreeItem<?>) item).setSelected(selected);
        }
        // Children are visited even under a matched item, so matches at any depth are found.
        for (TreeItem<?> child : item.getChildren()) {
            check(child, match, selected);
        }
    }

    /** Codes of the back office's menu rows under the node. */
    private static Set<String> menuCodes(Node node, Set<String> codes) {
        // Collects each MenuButton's code; TitledPane and ScrollPane are entered through
        // getContent, and other parents through their children.
        if (node instanceof MenuButton) {
            codes.add(((MenuButton) node).getMenuCode());
        } else if (node instanceof TitledPane) {
            menuCodes(((TitledPane) node).getContent(), codes);
        } else if (node instanceof javafx.scene.control.ScrollPane) {
            menuCodes(((javafx.scene.control.ScrollPane) node).getContent(), codes);
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                menuCodes(child, codes);
            }
        }
        return codes;
    }

    /**
     * Presses the export button and types the file's path into the desktop's save dialog. The
     * dialog is native (GTK), so keys come from the AWT robot; with no window manager under Xvfb
     * the keyboard follows the pointer once the focused stage has gone, hence the passing stage.
     */
    private static void saveAs(StackPane root, Path file) throws Exception {
        TestSupport.onFx(() -> {
            // A tiny stage is shown and closed before the dialog opens, for the reason given in
            // the method comment.
            Stage passing = new Stage();
            passing.setScene(new Scene(new Label(" "), 20, 20));
            passing.show();
            passing.close();
            return null;
        });
        TestSupport.fire(root, "btnExport");
        Robot robot = new Robot();
        // Two seconds for the native dialog to open before typing starts.
        Thread.sleep(2000);
        // Moves the pointer over the screen so keyboard focus follows it into the dialog.
        robot.mouseMove(960, 540);
        robot.delay(300);
        for (char ch : file.toString().toCharArray()) {
            boolean shift = ch == '_';
            // Maps each path character to a key: '/', '.' and '-' to their own keys, '_' to Shift
            // with minus, digits to VK_0 plus the digit, letters to VK_A plus their offset; e.g.
            // 'p' gives VK_P and '7' gives VK_7.
            int key = ch == '/' ? KeyEvent.VK_SLASH : ch == '.' ? KeyEvent.VK_PERIOD : ch == '-' || ch == '_' ? KeyEvent.VK_MINUS
                    : Character.isDigit(ch) ? KeyEvent.VK_0 + ch - '0' : KeyEvent.VK_A + Character.toLowerCase(ch) - 'a';
            if (shift) {
                robot.keyPress(KeyEvent.VK_SHIFT);
            }
            robot.keyPress(key);
            robot.keyRelease(key);
            if (shift) {
                robot.keyRelease(KeyEvent.VK_SHIFT);
            }
            robot.delay(20);
        }
        // Lets the dialog take in the typed path before Enter confirms it.
        robot.delay(700);
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
        // Waits up to 5 s for the export to write the file.
        for (int i = 0; i < 50 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        // If no file appeared, Escape closes the dialog so the test goes on and fails on the
        // missing file instead of waiting on the dialog.
        if (!Files.exists(file)) {
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
        }
        // Lets the FX thread finish the work the export queued.
        TestSupport.onFx(() -> null);
    }

    /** A bill (document type 3) of one line, 3 × product 1 at 65, paid in cash. */
    private static long bill(Connection c, long workDay, String date, int number) throws Exception {
        // Number is the caller's bill number, Year is fixed at 1991, and Sum and SumWithDiscount
        // equal the one line's quantity times price.
        long id = insert(c, "INSERT INTO document (DocumentTypeID, Number, Year, Date, PointOfSaleID, WorkDayID, Sum, SumWithDiscount) VALUES (3, "
                + number + ", 1991, '" + date + "', 1, " + workDay + ", 195, 195)");
        update(c, "INSERT INTO documentdetails (DocumentID, ProductID, Quantity, Price, PriceWithDiscount) VALUES (" + id + ", 1, 3, 65, 65)");
        // The single payment covers the whole 195.
        update(c, "INSERT INTO documentpayment (DocumentID, PaymentMethodID, Paid) VALUES (" + id + ", 1, 195)");
        return id;
    }

    private static long insert(Connection c, String sql) throws Exception {
        try (Statement st = c.createStatement()) {
            // Asks for the generated keys and returns the first one, the new row's ID.
            st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
            try (ResultSet rs = st.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }


}
