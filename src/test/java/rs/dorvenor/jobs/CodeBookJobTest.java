/*
 * End-to-end tests of the back office's code book screens on the shared test database. Each test
 * makes its own rows with a name or code carrying the run suffix, opens the back office as the
 * admin, drives screens and dialogs through fx:id lookups on the JavaFX thread, then checks the
 * database with SQL. Where the till uses the result, a till is opened as user 1111 and the bill
 * total or item is read from the controller. Most tests leave their rows behind, so later tests
 * and runs depend on unique names, while rows that would disturb other tests are removed or
 * restored at the end.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.scalar;
import static rs.dorvenor.TestSupport.waitClosed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;

/**
 * The back office's code books, each opened from its menu row (behind the login and its
 * licence check) and driven through its own screen and dialogs; where the till uses the result, the
 * till is opened afterwards and shows or charges it.
 */
class CodeBookJobTest {

    /**
     * Up to six digits taken from the clock, appended to every code and name, so repeated runs on
     * the same test database make new rows instead of colliding with earlier ones; e.g. a suffix
     * 123456 gives the product code J43123456.
     */
    private static final String U = Long.toString(System.nanoTime() % 1000000L);

    /** A new product, its barcode and price, a department and a group; then sold at the till. */
    @Test
    void productWithBarcodeDepartmentAndGroupIsSoldAtTheTill() throws Exception {
        // The controller is shared by all tests, so its connection, current bill and settings
        // carry over from test to test.
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String code = "J43" + U;
        String barcode = "86043" + U;
        // The group type, its group and the extra department are made in SQL so the choice dialogs
        // later have exactly these rows to pick.
        long type = insert(c, "INSERT INTO productgrouptype (Name) VALUES (?)", "Tip " + code);
        insert(c, "INSERT INTO productgroup (Name, ProductGroupTypeID) VALUES (?, " + type + ")", "Grupa " + code);
        long department = insert(c, "INSERT INTO department (ObjectID, Name, ShortName, Code) VALUES (1, ?, 'MG', 'MG')", "Magacin " + code);

        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        // The menu click is only posted, so the wait for the product table is what makes the
        // screen ready before its buttons are used.
        TestSupport.menu(root, "ARTI");
        TestSupport.waitFor(root, "productTable");
        // Lookups start at the root, which holds the work pane, so the screen's controls are found
        // through it.
        Node screen = root;
        TestSupport.fire(screen, "btnNew");
        Stage dialog = TestSupport.waitForWindow("Dodavanje artikla", "Novi artikal");
        // Text fields may only be changed on the JavaFX thread, hence onFx.
        TestSupport.onFx(() -> {
            text(dialog, "tfCode", code);
            text(dialog, "tfName", "Sok jabuka " + code);
            return null;
        });
        TestSupport.fire(dialog.getScene().getRoot(), "btnSave");
        waitClosed(dialog);
        // Exactly one row proves the dialog saved once and that the code did not exist before.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM product WHERE Code = '" + code + "'"));

        // The new product has to be selected in the table before its barcode and price fields
        // belong to it.
        select(screen, code);
        TestSupport.onFx(() -> {
            ((TextField) screen.lookup("#tfBarcodeOsnovni")).setText(barcode);
            ((TextField) screen.lookup("#tfCena")).setText("77");
            return null;
        });
        TestSupport.fire(screen, "btnSave");
        // Platform.runLater runs tasks in the order posted, so waiting for this empty call means
        // the save posted by fire has finished.
        TestSupport.onFx(() -> null);

        select(screen, code);
        TestSupport.fire(screen, "btnDepartmentNew");
        // The dialog is found by title and by a label text, since several windows can be open at
        // once.
        Stage departments = TestSupport.waitForWindow("Izbor odeljenja", "Izbor odeljenja");
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<rs.dorvenor.master.dal.Department> t = (TableView<rs.dorvenor.master.dal.Department>) departments.getScene().lookup("#table");
            // Chooses the department inserted above by its generated id; get() fails the test if
            // the dialog does not list it.
            t.getSelectionModel().select(t.getItems().stream().filter(d -> d.getDepartmentID() == department).findFirst().get());
            return null;
        });
        TestSupport.fire(departments.getScene().getRoot(), "btnConfirm");
        waitClosed(departments);

        TestSupport.fire(screen, "btnGroupNew");
        Stage groups = TestSupport.waitForWindow("Izbor grupe", "Izbor grupe");
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<Object> types = (ComboBox<Object>) groups.getScene().lookup("#cbGroupType");
            // Picks the group type made for this test by its name, then the first row of the group
            // table, the one group created for that type.
            types.getSelectionModel().select(types.getItems().stream().filter(t -> t.toString().equals("Tip " + code)).findFirst().get());
            ((TableView<?>) groups.getScene().lookup("#table")).getSelectionModel().select(0);
            return null;
        });
        TestSupport.fire(groups.getScene().getRoot(), "btnConfirm");
        waitClosed(groups);
        // The back office stage is closed before the till is opened on the same controller.
        TestSupport.onFx(() -> { stage.close(); return null; });

        long product = scalar(c, "SELECT ProductID FROM product WHERE Code = '" + code + "'");
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM barcode WHERE BarCode = '" + barcode + "' AND ProductID = " + product));
        // Department 1 is expected as well as the chosen one, so the new product gets that
        // department without being asked.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM productdepartment WHERE DepartmentID = 1 AND ProductID = " + product));
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM productdepartment WHERE DepartmentID = " + department + " AND ProductID = " + product));
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM productgroupdetails WHERE ProductID = " + product));
        // The extra department goes again, so the object keeps the one department the other tests expect.
        c.createStatement().executeUpdate("DELETE FROM productdepartment WHERE DepartmentID = " + department);
        // The product links go first, so no productdepartment row is left pointing at the deleted
        // department.
        c.createStatement().executeUpdate("DELETE FROM department WHERE DepartmentID = " + department);

        // Highest document id before the sale, used below to notice when the till has written the
        // new bill.
        long lastDocument = scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document");
        StackPane till = new StackPane();
        Stage tillStage = TestSupport.openTill(till, "1111");
        enterCode(till, barcode);
        // The total is the 77 set in the back office, proving the till reads the new barcode and
        // price.
        assertEquals(77.0, TestSupport.onFx(() -> sc.getCurrentBill().getFinalSumWithDiscout()), 0.001);
        TestSupport.fire(till, "post");
        TestSupport.waitFor(till, "postButton");
        // The numpad keys enter 100 on the payment screen, more than the 77 due, before it is
        // posted.
        TestSupport.fire(till, "numpad1");
        TestSupport.fire(till, "numpad0");
        TestSupport.fire(till, "numpad0");
        TestSupport.fire(till, "postButton");
        // Polls every 100 ms, at most 300 times, until a newer document exists; on timeout it just
        // goes on and the assertion below fails.
        for (int i = 0; i < 300 && scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document") == lastDocument; i++) {
            Thread.sleep(100);
        }
        // The post button showing again means the till is back on its sale screen after the
        // payment.
        TestSupport.waitFor(till, "post");
        // Summing price times quantity over the product's lines in the newest document and
        // rounding gives a whole number comparable with 77.
        assertEquals(77, scalar(c, "SELECT ROUND(SUM(dd.Price * dd.Quantity)) FROM documentdetails dd WHERE dd.DocumentID = "
                + "(SELECT MAX(DocumentID) FROM document) AND dd.ProductID = " + product));
        TestSupport.onFx(() -> { tillStage.close(); return null; });
    }

    /** A weighed product made on the new products screen goes into the label scale's files. */
    @Test
    void weighedProductIsWrittenToTheScaleFiles() throws Exception {
        // The scale path in the settings is pointed at a temporary folder for this test and set
        // back after the files are written.
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String code = "J44" + U;
        String weightCode;
        do {
            // Draws five-digit numbers from 10000 to 99999 until one is not yet a barcode, so the
            // scale code is new on every run.
            weightCode = String.valueOf(10000 + new java.util.Random().nextInt(90000));
        } while (scalar(c, "SELECT COUNT(*) FROM barcode WHERE BarCode = '" + weightCode + "'") > 0);
        String scaleCode = weightCode;
        Path folder = Files.createTempDirectory("plst");
        String plstPath = sc.getSettings().getPlstPath();
        sc.getSettings().setPlstPath(folder.toString());

        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        // ARTIT is the new products screen, whose dialog has a price field and a barcode list
        // unlike the one behind ARTI.
        TestSupport.menu(root, "ARTIT");
        TestSupport.waitFor(root, "productTable");
        TestSupport.fire(root, "btnNew");
        Stage dialog = TestSupport.waitForWindow("Dodavanje - Izmena artikla", "Novi artikal");
        TestSupport.onFx(() -> {
            text(dialog, "tfCode", code);
            text(dialog, "tfName", "Sir zlatiborski " + code);
            // 1250.5 is the price expected to appear as 125050 in the scale file, that is in
            // hundredths without a separator.
            text(dialog, "tfPrice", "1250.5");
            return null;
        });
        TestSupport.fire(dialog.getScene().getRoot(), "btnBarcodeAdd");
        Stage barcode = TestSupport.waitForWindow("Novi bar kod", "Bar kod");
        TestSupport.onFx(() -> { text(barcode, "tfNewBarcode", scaleCode); return null; });
        TestSupport.fire(barcode.getScene().getRoot(), "btnConfirm");
        waitClosed(barcode);
        TestSupport.fire(dialog.getScene().getRoot(), "btnSave");
        waitClosed(dialog);
        TestSupport.fire(root, "btnPlst");
        // Both buttons are posted in order; the empty onFx call that follows waits until both have
        // run.
        TestSupport.fire(root, "btnPlu");
        TestSupport.onFx(() -> null);
        TestSupport.onFx(() -> { stage.close(); return null; });
        // Set back so the other tests see the configured scale path again.
        sc.getSettings().setPlstPath(plstPath);

        // The barcode entered in the dialog is stored as a weight barcode of the new product.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM barcode b JOIN product p ON p.ProductID = b.ProductID WHERE b.IsWeight = 1 "
                + "AND b.BarCode = '" + scaleCode + "' AND p.Code = '" + code + "'"));
        // The files are read as Cp1252, the charset the check expects them to be written in.
        String plst = Files.readString(folder.resolve("plst.txt"), java.nio.charset.Charset.forName("Cp1252"));
        // The whole expected record is checked as one substring: scale code twice, price 125050
        // and the product name as typed, with fixed fields between them.
        assertTrue(plst.contains("01" + scaleCode + "0000" + "125050" + "000" + "028" + scaleCode + "00000" + "Sir zlatiborski " + code), plst);
        String plu = Files.readString(folder.resolve("plu.txt"), java.nio.charset.Charset.forName("Cp1252"));
        // In plu.txt the code has its zeros removed, e.g. 10203 becomes 123, the name loses its
        // spaces, fields are tab-separated and the line ends with CR LF.
        String pluCode = scaleCode.replace("0", "");
        assertTrue(plu.contains(pluCode + "\tSirzlatiborski" + code + "\t125050\t" + pluCode + "\r\n"), plu);
    }

    /** A group type and a group of that type. */
    @Test
    void groupTypeAndGroupAreAdded() throws Exception {
        // Only the connection is needed here, for the final check; the screen is reached through
        // the menu.
        Connection c = TestSupport.controller().getSettings().getConnection();
        String name = "J45" + U;
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "GROUP");
        TestSupport.waitFor(root, "tableGroupType");
        TestSupport.onFx(() -> { ((TextField) root.lookup("#tfGroupType")).setText("Vrsta " + name); return null; });
        // The new type must be in the type table before it can be selected by name in the next
        // step.
        TestSupport.fire(root, "btnAddType");
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<rs.dorvenor.master.dal.product.ProductGroupType> t = (TableView<rs.dorvenor.master.dal.product.ProductGroupType>) root.lookup("#tableGroupType");
            // The type table may hold types from earlier runs, so the row is picked by the unique
            // name.
            t.getSelectionModel().select(t.getItems().stream().filter(g -> g.getName().equals("Vrsta " + name)).findFirst().get());
            ((TextField) root.lookup("#tfGroup")).setText("Grupa " + name);
            return null;
        });
        TestSupport.fire(root, "btnAddGroup");
        // The group table shows the selected type's groups, and this type is new, so the one added
        // group makes the size exactly 1.
        assertEquals(1, (int) TestSupport.onFx(() -> ((TableView<?>) root.lookup("#tableGroup")).getItems().size()));
        TestSupport.onFx(() -> { stage.close(); return null; });
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM productgroup g JOIN productgrouptype t ON t.ProductGroupTypeID = g.ProductGroupTypeID "
                + "WHERE g.Name = 'Grupa " + name + "' AND t.Name = 'Vrsta " + name + "'"));
    }

    /** A quick group with one product button; the till shows both and the button rings the product up. */
    @Test
    void quickButtonIsShownAndUsedAtTheTill() throws Exception {
        ScreensController sc = TestSupport.controller();
        String group = "J46" + U;
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "BRART");
        TestSupport.waitFor(root, "tableGroup");
        // The quick group is added as a new row at the end of the group table, which is why the
        // last row is selected next.
        TestSupport.onFx(() -> { ((TextField) root.lookup("#tfQuickGroupName")).setText(group); return null; });
        TestSupport.fire(root, "btnAddGroup");
        TestSupport.onFx(() -> {
            TableView<?> t = (TableView<?>) root.lookup("#tableGroup");
            t.getSelectionModel().select(t.getItems().size() - 1);
            return null;
        });
        TestSupport.fire(root, "btnProduct");
        // Takes the first product found for Mleko in the product choice dialog; the check below
        // expects it to be ProductID 2.
        pickProduct("Mleko");
        TestSupport.onFx(() -> { ((TextField) root.lookup("#tfQuickGroupProductName")).setText("Mleko " + U); return null; });
        TestSupport.fire(root, "btnAddProduct");
        TestSupport.onFx(() -> { stage.close(); return null; });
        Connection c = sc.getSettings().getConnection();
        long groupId = scalar(c, "SELECT QuickGroupID FROM quickgroup WHERE Name = '" + group + "' AND (ParentID IS NULL OR ParentID = 0)");
        // The button name was typed as "Mleko ..." but is stored upper-case, and the till is
        // driven with that stored text.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM quickgroup WHERE ParentID = " + groupId + " AND ProductID = 2 AND Name = 'MLEKO " + U + "'"));

        StackPane till = new StackPane();
        Stage tillStage = TestSupport.openTill(till, "1111");
        TestSupport.press(till, "Grupe");
        // The till's buttons are found by their text, so the group button carries the group name
        // and the product button its name.
        TestSupport.press(till, group);
        TestSupport.press(till, "MLEKO " + U);
        TestSupport.onFx(() -> null);
        // The first item of the first round of the current bill is the product behind the quick
        // button.
        assertEquals("Mleko 1l", TestSupport.onFx(() -> sc.getCurrentBill().getRoundList().get(0).getItemList().get(0)
                .getProductDepartment().getProduct().getName()));
        // Clearing the bill list leaves the shared controller without open bills for the following
        // tests.
        TestSupport.onFx(() -> { sc.getBillList().clear(); tillStage.close(); return null; });

        // Back in the back office the button is removed from its group again.
        StackPane again = new StackPane();
        Stage bo = TestSupport.openBackOffice(again, "928374");
        TestSupport.menu(again, "BRART");
        TestSupport.waitFor(again, "tableGroup");
        TestSupport.onFx(() -> {
            TableView<?> t = (TableView<?>) again.lookup("#tableGroup");
            t.getSelectionModel().select(t.getItems().size() - 1);
            ((TableView<?>) again.lookup("#tableProducts")).getSelectionModel().select(0);
            return null;
        });
        TestSupport.press(again, "Ukloni");
        TestSupport.onFx(() -> null);
        // Counting children by ParentID confirms the removal in the database, not just in the
        // table.
        assertEquals(0, scalar(c, "SELECT COUNT(*) FROM quickgroup WHERE ParentID = " + groupId), "the quick article is removed");
        TestSupport.onFx(() -> { bo.close(); return null; });
        // The group and any child left are deleted, so the till shows no leftover quick group to
        // the other tests.
        c.createStatement().executeUpdate("DELETE FROM quickgroup WHERE QuickGroupID = " + groupId + " OR ParentID = " + groupId);
    }

    /** An additional field shown at the till, and one value of it. */
    @Test
    void additionalFieldAndValueAreAdded() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String name = "J47" + U;
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "SIDP");
        TestSupport.waitFor(root, "tableAditionalFields");
        TestSupport.fire(root, "btnAdd");
        // The add dialog for a field is found by its title and the label Dodatna grupa; the value
        // dialog below shares the title and differs only in its label.
        Stage field = TestSupport.waitForWindow("Otpis - Detalji", "Dodatna grupa");
        TestSupport.onFx(() -> {
            text(field, "tfNaziv", "Poreklo " + name);
            ((javafx.scene.control.CheckBox) field.getScene().lookup("#cbFront")).setSelected(true);
            return null;
        });
        TestSupport.fire(field.getScene().getRoot(), "btnSave");
        waitClosed(field);
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<rs.dorvenor.master.dal.product.AditionalField> t = (TableView<rs.dorvenor.master.dal.product.AditionalField>) root.lookup("#tableAditionalFields");
            // The value dialog adds to the field selected in the table, so the new field is chosen
            // by its unique name first.
            t.getSelectionModel().select(t.getItems().stream().filter(f -> f.getName().equals("Poreklo " + name)).findFirst().get());
            return null;
        });
        TestSupport.fire(root, "btnAddDetails");
        Stage value = TestSupport.waitForWindow("Otpis - Detalji", "Podgrupa dodatne grupe");
        TestSupport.onFx(() -> { text(value, "tfNaziv", "Srbija " + name); return null; });
        TestSupport.fire(value.getScene().getRoot(), "btnSave");
        waitClosed(value);
        TestSupport.onFx(() -> { stage.close(); return null; });
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM aditionalfield f JOIN aditionalfielddetails d ON d.AditionalFieldID = f.AditionalFieldID "
                + "WHERE f.Name = 'Poreklo " + name + "' AND f.Front = 1 AND d.Name = 'Srbija " + name + "'"));
    }

    /** A unit of measure, then an excise that is made and changed. */
    @Test
    void unitAndExciseAreAdded() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String name = "J48" + U;
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "SOJM");
        TestSupport.waitFor(root, "tableUnit");
        TestSupport.onFx(() -> {
            ((TextField) root.lookup("#tfName")).setText("Paket " + name);
            ((TextField) root.lookup("#tfCode")).setText("pak");
            return null;
        });
        TestSupport.fire(root, "btnAdd");
        TestSupport.onFx(() -> null);
        // The unit screen saves at once on Add, so the row can be checked before moving on.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM unit WHERE Name = 'Paket " + name + "' AND Code = 'pak'"));

        // A second menu row in the same back office replaces the unit screen with the excise
        // screen.
        TestSupport.menu(root, "AKCZ");
        TestSupport.waitFor(root, "tvExcise");
        TestSupport.fire(root, "btnNew");
        Stage excise = TestSupport.waitForWindow("Kreiranje novog gotovinskog kupca", "Kreiranje nove akcize");
        TestSupport.onFx(() -> {
            text(excise, "tfName", "Alkohol " + name);
            // Typed with a decimal comma; the edit dialog below shows 12.5, so the comma is taken
            // as the decimal separator.
            text(excise, "tfValue", "12,5");
            return null;
        });
        TestSupport.fire(excise.getScene().getRoot(), "btnConfirm");
        waitClosed(excise);
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<rs.dorvenor.master.dal.Excise> t = (TableView<rs.dorvenor.master.dal.Excise>) root.lookup("#tvExcise");
            t.getSelectionModel().select(t.getItems().stream().filter(e -> e.getName().equals("Alkohol " + name)).findFirst().get());
            return null;
        });
        TestSupport.fire(root, "btnUpdate");
        Stage edit = TestSupport.waitForWindow("Izmena akcize", "Izmena akcize");
        // The edit dialog is filled from the stored excise, so the value read back shows how 12,5
        // was saved.
        assertEquals("12.5", TestSupport.onFx(() -> ((TextField) edit.getScene().lookup("#tfValue")).getText()));
        TestSupport.onFx(() -> { text(edit, "tfValue", "14"); return null; });
        TestSupport.fire(edit.getScene().getRoot(), "btnConfirm");
        waitClosed(edit);
        TestSupport.onFx(() -> { stage.close(); return null; });
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM excise WHERE Name = 'Alkohol " + name + "' AND Value = 14"));
    }

    /** Choosing "Bez akcize" for a product with an excise and saving removes its excise. */
    @Test
    void exciseIsRemovedFromAProduct() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String code = "J4E" + U;
        // Product and excise link are made in SQL so the screen opens with the excise already set.
        long product = newProduct(c, code, 100);
        long excise = insert(c, "INSERT INTO excise (Name, Value) VALUES (?, 12.5)", "Pivo " + code);
        c.createStatement().executeUpdate("INSERT INTO exciseproduct (ExciseID, ProductID, Value) VALUES (" + excise + ", " + product + ", 0.5)");

        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "ARTI");
        TestSupport.waitFor(root, "productTable");
        select(root, code);
        @SuppressWarnings("unchecked")
        ComboBox<rs.dorvenor.master.dal.Excise> cbExcise = (ComboBox<rs.dorvenor.master.dal.Excise>) root.lookup("#cbExcise");
        // Value 0.5 of the link is not checked here; only that the combo box shows the product's
        // excise.
        assertEquals(excise, (long) TestSupport.onFx(() -> cbExcise.getValue().getExciseId()), "the product's excise is shown");
        // The first entry of the excise list is the no-excise choice, which the next assertion
        // confirms by name.
        TestSupport.onFx(() -> { cbExcise.getSelectionModel().select(0); return null; });
        assertEquals("Bez akcize", TestSupport.onFx(() -> cbExcise.getValue().getName()));
        TestSupport.fire(root, "btnSave");
        TestSupport.onFx(() -> null);
        TestSupport.onFx(() -> { stage.close(); return null; });
        // Saving with no excise must delete the link row, not just change it.
        assertEquals(0, scalar(c, "SELECT COUNT(*) FROM exciseproduct WHERE ProductID = " + product), "the excise is removed");
    }

    /** The tax rates are read from the fiscal processor stand-in and replace the stored ones. */
    @Test
    void taxRatesAreSynchronizedFromTheFiscalProcessor() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        // Every column of every rate is kept so the finally block can put the rows back with their
        // old ids.
        java.util.List<Object[]> saved = new java.util.ArrayList<>();
        try (ResultSet rs = c.createStatement().executeQuery("SELECT VatID, Name, Code, Value, Value2, Value3, Active FROM vat")) {
            while (rs.next()) {
                saved.add(new Object[] {rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6), rs.getObject(7)});
            }
        }
        try {
            // The device reports Г, which the table then lacks: the first press rewrites the rates.
            c.createStatement().executeUpdate("DELETE FROM vat WHERE Code = 'Г'");
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            TestSupport.menu(root, "SEPS");
            TestSupport.waitFor(root, "tblVatTable");
            TestSupport.fire(root, "btnSync");
            Stage done = TestSupport.waitForWindow("Obaveštenje", "Došlo je do sinhronizacije poreskih stopa sa LPFR.");
            TestSupport.fire(done.getScene().getRoot(), "btnOk");
            waitClosed(done);
            // Five rates in the table after the first sync; the count in the database is checked
            // again below.
            assertEquals(5, (int) TestSupport.onFx(() -> ((TableView<?>) root.lookup("#tblVatTable")).getItems().size()));
            // A second press finds the rates in order: no rewrite, the rates keep their ids.
            String ids = TestSupport.string(c, "SELECT GROUP_CONCAT(VatID ORDER BY VatID) FROM vat");
            TestSupport.fire(root, "btnSync");
            TestSupport.onFx(() -> null);
            // Equal id lists show the second sync left the rows in place instead of deleting and
            // inserting them again.
            assertEquals(ids, TestSupport.string(c, "SELECT GROUP_CONCAT(VatID ORDER BY VatID) FROM vat"));
            TestSupport.onFx(() -> { stage.close(); return null; });
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM vat WHERE Code = 'Ђ' AND Name = '20%' AND Value = 1.2"));
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM vat WHERE Code = 'Г' AND Name = '0%' AND Value = 1"));
            assertEquals(5, scalar(c, "SELECT COUNT(*) FROM vat"));
        } finally {
            // The rewrite gives the rates new ids: put the test database's rates back for the other tests.
            c.createStatement().executeUpdate("DELETE FROM vat");
            for (Object[] row : saved) {
                // Each saved row is inserted with its original VatID, so products that point at a
                // rate id find the same rate again.
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO vat (VatID, Name, Code, Value, Value2, Value3, Active) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    for (int i = 0; i < row.length; i++) {
                        ps.setObject(i + 1, row[i]);
                    }
                    ps.executeUpdate();
                }
            }
        }
    }

    /** A new regular price list row for a product; the till charges the new price. */
    @Test
    void newRegularPriceIsChargedAtTheTill() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String code = "J50" + U;
        // The product starts at 100 in price list 1, the value the details table is expected to
        // show before the change.
        newProduct(c, code, 100);
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "SIPL");
        TestSupport.waitFor(root, "tablePriceList");
        TestSupport.onFx(() -> {
            javafx.scene.control.MenuButton menu = (javafx.scene.control.MenuButton) root.lookup("#menuButton");
            // The menu item is posted rather than fired inside this call, so onFx returns before
            // the item's action opens its window.
            javafx.application.Platform.runLater(menu.getItems().stream().filter(i -> "menuRedovanCenovnik".equals(i.getId())).findFirst().get()::fire);
            return null;
        });
        Stage list = TestSupport.waitForWindow("", "Redovan");
        TestSupport.fire(list.getScene().getRoot(), "btnAddDetails");
        // The product choice dialog opened by btnAddDetails is handled by pickProduct.
        pickProduct(code);
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<rs.dorvenor.master.dal.product.Product> t = (TableView<rs.dorvenor.master.dal.product.Product>) list.getScene().lookup("#tablePriceListDetails");
            assertEquals(100.0, t.getItems().get(0).getPrice(), 0.001);
            // The price is changed on the row object in the table, which is what the commit then
            // saves.
            t.getItems().get(0).setPrice(119.9);
            return null;
        });
        TestSupport.fire(list.getScene().getRoot(), "btnCommit");
        waitClosed(list);
        TestSupport.onFx(() -> { stage.close(); return null; });
        // Two rows for the product in price list 1: the one from newProduct and the one just
        // committed.
        assertEquals(2, scalar(c, "SELECT COUNT(*) FROM pricelistdetails d JOIN product p ON p.ProductID = d.ProductID "
                + "WHERE d.PriceListID = 1 AND p.Code = '" + code + "'"));

        StackPane till = new StackPane();
        Stage tillStage = TestSupport.openTill(till, "1111");
        enterCode(till, barcode(code));
        // The till charges 119.9 and not 100, so the later price list row is the one it uses.
        assertEquals(119.9, TestSupport.onFx(() -> sc.getCurrentBill().getFinalSumWithDiscout()), 0.001);
        TestSupport.onFx(() -> { sc.getBillList().clear(); tillStage.close(); return null; });
    }

    /** An action price list with one product; the till applies the action price. */
    @Test
    void actionPriceIsAppliedAtTheTill() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String code = "J51" + U;
        // Regular price 200, so the 150 charged later can only come from the action price.
        long product = newProduct(c, code, 200);
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "SIPA");
        TestSupport.waitFor(root, "table");
        TestSupport.fire(root, "btnNew");
        Stage offer = TestSupport.waitForWindow("Akcijski Cenovnik - Detalji", "Akcijski cenovnik");
        TestSupport.onFx(() -> {
            text(offer, "tfName", "Akcija " + code);
            ((tornadofx.control.DateTimePicker) offer.getScene().lookup("#dpFrom")).getEditor().requestFocus();
            ((tornadofx.control.DateTimePicker) offer.getScene().lookup("#dpFrom")).setDateTimeValue(java.time.LocalDateTime.now().minusHours(1));
            ((tornadofx.control.DateTimePicker) offer.getScene().lookup("#dpTo")).getEditor().requestFocus();
            ((tornadofx.control.DateTimePicker) offer.getScene().lookup("#dpTo")).setDateTimeValue(java.time.LocalDateTime.now().plusDays(1));
            ((javafx.scene.control.CheckBox) offer.getScene().lookup("#cbActive")).setSelected(true);
            return null;
        });
        // Moving focus between the two date fields has saved nothing yet; only btnAdd creates the
        // action price list.
        assertEquals(0, scalar(c, "SELECT COUNT(*) FROM offerprice WHERE Name = ?", "Akcija " + code), "going from Važi od to Važi do saves nothing");
        TestSupport.fire(offer.getScene().getRoot(), "btnAdd");
        waitClosed(offer);
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<rs.dorvenor.master.dal.OfferPrice> t = (TableView<rs.dorvenor.master.dal.OfferPrice>) root.lookup("#table");
            t.getSelectionModel().select(t.getItems().stream().filter(o -> o.getName().equals("Akcija " + code)).findFirst().get());
            return null;
        });
        TestSupport.fire(root, "btnShowDetails");
        Stage details = TestSupport.waitForWindow("Cenovnik - Detalji", "Akcijske cene");
        TestSupport.onFx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<rs.dorvenor.master.dal.product.Product> products = (ComboBox<rs.dorvenor.master.dal.product.Product>) details.getScene().lookup("#cbProduct");
            // The combo box is given the product read from the database by code; the selection
            // holds only if that object matches an item of the list.
            products.getSelectionModel().select(rs.dorvenor.master.dal.product.Product.getByCode(code, c));
            text(details, "tfPrice", "150");
            text(details, "tfQuantity", "1");
            return null;
        });
        // The price is first added to the details list and then saved, and the check below needs
        // both steps.
        TestSupport.fire(details.getScene().getRoot(), "btnAddPrice");
        TestSupport.fire(details.getScene().getRoot(), "btnSave");
        waitClosed(details);
        TestSupport.onFx(() -> { stage.close(); return null; });
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM offerpricedetails d JOIN offerprice o ON o.OfferPriceID = d.OfferPriceID "
                + "WHERE o.Name = 'Akcija " + code + "' AND o.Active = 1 AND d.ProductID = " + product + " AND d.Price = 150"));

        StackPane till = new StackPane();
        Stage tillStage = TestSupport.openTill(till, "1111");
        enterCode(till, barcode(code));
        // The bill total 150 is the action price, not the regular 200.
        assertEquals(150.0, TestSupport.onFx(() -> sc.getCurrentBill().getFinalSumWithDiscout()), 0.001);
        TestSupport.onFx(() -> { sc.getBillList().clear(); tillStage.close(); return null; });
    }

    /** The price list is printed (the report is filled) with the products' current prices. */
    @Test
    void priceListIsPrinted() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String code = "J52" + U;
        // The product gets price 321.5 in the regular list; the printed row is then checked for
        // its values.
        newProduct(c, code, 321.5);
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "STACE");
        TestSupport.waitFor(root, "tableProduct");
        // The search runs on the shown list, so a search typed first only asks for the list.
        javafx.application.Platform.runLater(() -> ((TextField) root.lookup("#tfFilter")).setText(code));
        Stage first = TestSupport.waitForWindow("Obavestenje", "Prvo popunite tabelu da biste mogli da vrsite pretragu.");
        TestSupport.fire(first.getScene().getRoot(), "btnOk");
        waitClosed(first);
        TestSupport.fire(root, "btnShow");
        // Show applies the typed filter, so only the product with this unique code is listed.
        assertEquals(1, (int) TestSupport.onFx(() -> ((TableView<?>) root.lookup("#tableProduct")).getItems().size()));
        // A search on the shown list wraps it in a sorted view; asking for the list again replaces it.
        TestSupport.onFx(() -> { ((TextField) root.lookup("#tfFilter")).setText(""); return null; });
        TestSupport.fire(root, "btnShow");
        // With an empty filter Show lists every product, more than the one made here.
        assertTrue(TestSupport.onFx(() -> ((TableView<?>) root.lookup("#tableProduct")).getItems().size()) > 1, "every product");
        TestSupport.onFx(() -> { ((TextField) root.lookup("#tfFilter")).setText(code); return null; });
        TestSupport.fire(root, "btnShow");
        assertEquals(1, (int) TestSupport.onFx(() -> ((TableView<?>) root.lookup("#tableProduct")).getItems().size()));
        TestSupport.fire(root, "btnPrint");
        // The print preview window is found by its title and its Zatvori button text.
        Stage preview = TestSupport.waitForWindow("Povrat", "Zatvori");
        String printed = TestSupport.onFx(() -> {
            // The report is read from the preview pane, not from a printer: every text element of
            // every page, in order, joined with '|'.
            rs.dorvenor.print.JRPrintPreviewPane pane = find(preview.getScene().getRoot(), rs.dorvenor.print.JRPrintPreviewPane.class);
            StringBuilder sb = new StringBuilder();
            for (net.sf.jasperreports.engine.JRPrintPage page : pane.getJasperPrint().getPages()) {
                for (net.sf.jasperreports.engine.JRPrintElement e : page.getElements()) {
                    if (e instanceof net.sf.jasperreports.engine.JRPrintText) {
                        sb.append(((net.sf.jasperreports.engine.JRPrintText) e).getFullText()).append('|');
                    }
                }
            }
            return sb.toString();
        });
        TestSupport.fire(preview.getScene().getRoot(), "btnClose");
        waitClosed(preview);
        TestSupport.onFx(() -> { stage.close(); return null; });
        // The expected run is the product's printed cells in order: code, barcode, name, VAT rate,
        // category and price.
        assertTrue(printed.contains(code + "|" + barcode(code) + "|Artikal " + code + "|20%|Opšta|321"), printed);
        // The report counts the listed products, and the filter left one.
        assertTrue(printed.contains("Broj artikala: 1"), printed);
    }

    /** A barcode that another product already has: the product dialog says so and saves nothing. */
    @Test
    void productWithAnExistingBarcodeIsNotSaved() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String code = "J4X" + U;
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "ARTIT");
        TestSupport.waitFor(root, "productTable");
        TestSupport.fire(root, "btnNew");
        Stage dialog = TestSupport.waitForWindow("Dodavanje - Izmena artikla", "Novi artikal");
        TestSupport.onFx(() -> {
            text(dialog, "tfCode", code);
            text(dialog, "tfName", "Hleb " + code);
            return null;
        });
        TestSupport.fire(dialog.getScene().getRoot(), "btnBarcodeAdd");
        Stage barcode = TestSupport.waitForWindow("Novi bar kod", "Bar kod");
        // This barcode is expected to exist already, as the last assertion of the test confirms.
        TestSupport.onFx(() -> { text(barcode, "tfNewBarcode", "8600000000017"); return null; });
        TestSupport.fire(barcode.getScene().getRoot(), "btnConfirm");
        waitClosed(barcode);
        TestSupport.fire(dialog.getScene().getRoot(), "btnSave");
        // The refusal comes from the save itself, after the barcode dialog accepted the code.
        Stage refused = TestSupport.waitForWindow("Obaveštenje", "Bar kod 8600000000017 već postoji u bazi");
        TestSupport.fire(refused.getScene().getRoot(), "btnOk");
        waitClosed(refused);
        // The dialog stays open after the notice, so the product can still be corrected or
        // cancelled.
        assertTrue(TestSupport.onFx(dialog::isShowing), "the dialog stays open to correct the barcode");
        TestSupport.fire(dialog.getScene().getRoot(), "btnCancel");
        waitClosed(dialog);
        TestSupport.onFx(() -> { stage.close(); return null; });
        assertEquals(0, scalar(c, "SELECT COUNT(*) FROM product WHERE Code = '" + code + "'"));
        // The existing barcode is still present exactly once, so the refused save added no second
        // row.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM barcode WHERE BarCode = '8600000000017'"));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A product of the till's department with a price in the regular price list and the barcode
     * barcode(code).
     */
    static long newProduct(Connection c, String code, double price) throws Exception {
        // The name is built in SQL from the bound code, e.g. J50123456 gives Artikal J50123456,
        // and unit, VAT, category and type all take id 1.
        long id = insert(c, "INSERT INTO product (Code, Name, ShortName, UnitID, VatID, ProductCategoryID, ProductTypeID) VALUES (?, CONCAT('Artikal ', Code), Code, 1, 1, 1, 1)", code);
        c.createStatement().executeUpdate("INSERT INTO barcode (ProductID, BarCode) VALUES (" + id + ", '" + barcode(code) + "')");
        c.createStatement().executeUpdate("INSERT INTO productdepartment (ProductID, DepartmentID) VALUES (" + id + ", 1)");
        // The price row gets an early fixed date so that any price row added later in a test is
        // newer.
        c.createStatement().executeUpdate("INSERT INTO pricelistdetails (PriceListID, ProductID, Price, Date) VALUES (1, " + id + ", " + price
                + ", '2000-01-01 00:00:00')");
        return id;
    }

    /** "J50123456" gives "8650123456". */
    static String barcode(String code) {
        return "86" + code.substring(1);
    }

    /** In the open product choice dialog: searches the code, takes the first row. */
    static void pickProduct(String code) throws Exception {
        // The product choice dialog is recognised by its title and the Izaberi text.
        Stage products = TestSupport.waitForWindow("Izbor cenovnika", "Izaberi");
        TestSupport.onFx(() -> { text(products, "tfFilter", code); return null; });
        TestSupport.press(products.getScene().getRoot(), "Traži");
        // The first row after the search is taken, so the search text must make the wanted product
        // come first.
        TestSupport.onFx(() -> { ((TableView<?>) products.getScene().lookup("#table")).getSelectionModel().select(0); return null; });
        TestSupport.fire(products.getScene().getRoot(), "btnConfirm");
        waitClosed(products);
    }

    /**
     * Depth-first search that checks the node itself before its children and returns the first
     * match, or null when none is found.
     */
    static <T> T find(Node node, Class<T> type) {
        if (type.isInstance(node)) {
            return type.cast(node);
        }
        if (node instanceof javafx.scene.Parent) {
            for (Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Must run on the JavaFX thread; a missing fx:id or a control that is not a TextField throws
     * and fails the test.
     */
    static void text(Stage stage, String fxId, String value) {
        ((TextField) stage.getScene().lookup("#" + fxId)).setText(value);
    }


    /** Selects the product with this code in the screen's product table. */
    @SuppressWarnings("unchecked")
    static void select(Node screen, String code) throws Exception {
        // get() throws when no row has the code, which fails the test instead of leaving the old
        // selection in place.
        TestSupport.onFx(() -> {
            TableView<rs.dorvenor.master.dal.product.Product> t = (TableView<rs.dorvenor.master.dal.product.Product>) screen.lookup("#productTable");
            t.getSelectionModel().select(t.getItems().stream().filter(p -> code.equals(p.getCode())).findFirst().get());
            return null;
        });
    }

    static void enterCode(StackPane till, String code) throws Exception {
        // The code goes into the till's info field and numpad Enter submits it as a scanned
        // barcode.
        TestSupport.onFx(() -> { ((TextField) till.lookup("#infoText")).setText(code); return null; });
        TestSupport.fire(till, "numpadEnter");
        // Waiting for an empty call lets the posted Enter finish before the bill is read.
        TestSupport.onFx(() -> null);
    }

    /**
     * Binds the one string parameter and returns the first generated key, the id of the inserted
     * row.
     */
    static long insert(Connection c, String sql, String value) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, value);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            // An insert that generated no key makes getLong throw here, so the helper fails
            // instead of returning a wrong id.
            keys.next();
            return keys.getLong(1);
        }
    }

}
