/*
 * Drives the JavaFX back office and till through TestSupport, then checks each result with SQL on
 * the shared ScreensController's connection or by reading a screen's table. Each test opens a
 * back-office stage on a fresh StackPane and selects a screen by its menu code. It fills dialog
 * fields with set and confirms with close, which waits for the dialog to go away. Several tests
 * then open a till stage to see the stored rule applied to a sale. The helpers' own waits poll
 * every 100 ms, up to 300 times. Most names, PIBs and codes carry the suffix from unique, so rows
 * left by earlier runs are not matched. Three tests restore or remove what they changed in finally
 * blocks.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.scalar;
import static rs.dorvenor.TestSupport.update;
import static rs.dorvenor.TestSupport.waitClosed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import net.sf.jasperreports.engine.JasperPrint;

import tornadofx.control.DateTimePicker;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.DocumentPayCard;
import rs.dorvenor.master.dal.PayCard;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.LoyaltyGroup;
import rs.dorvenor.master.dal.person.Person;

/**
 * Behind the login: partners and sales rules made in the back office through its menu,
 * then used where the program uses them (the till's sale, its payment screen, the pay-card report).
 */
class PartnersJobTest {

    /**
     * Login code passed to every openBackOffice call here. The till is opened with its own code,
     * "1111".
     */
    private static final String ADMIN = "928374";

    /** A supplier and a company buyer are created; the till's invoice sale is then made to that buyer. */
    @Test
    void supplierAndCompanyBuyerCreatedAndBuyerChosenForInvoiceSale() throws Exception {
        // Assertions read the database through the controller's own connection, so they see what
        // the screens wrote through it.
        Connection c = TestSupport.controller().getSettings().getConnection();
        String u = unique();
        // A new root per test, passed to openBackOffice; every later lookup by id on the back
        // office searches this node.
        StackPane root = new StackPane();
        Stage bo = TestSupport.openBackOffice(root, ADMIN);

        // The title label must show the expected screen before btnNew is fired; otherwise btnNew
        // could belong to the screen that is being replaced.
        TestSupport.menu(root, "SIDO");
        waitTitle(root, "Dobavljač");
        TestSupport.fire(root, "btnNew");
        // waitForWindow is given a title and a text on the window; its returned stage is the one
        // whose fields set fills.
        Stage d = TestSupport.waitForWindow("Kreiranje novog dobavljača", "Sačuvaj");
        set(d, "tfName", "Dobavljac " + u);
        set(d, "tfAddress", "Put 1");
        set(d, "tfCity", "Novi Sad");
        set(d, "tfPIB", "8" + u);
        close(d, "btnConfirm");
        // Suppliers are expected under PersonCategoryID 3; the unique name makes this query match
        // one row.
        assertEquals(3, scalar(c, "SELECT PersonCategoryID FROM person WHERE Name = ?", "Dobavljac " + u));

        TestSupport.menu(root, "SIKU");
        waitTitle(root, "Firma");
        TestSupport.fire(root, "btnNew");
        // btnNew on this screen first opens a category choice. The button fired in it decides
        // which buyer dialog follows: btnCompany, btnLoyalityCompany or btnCashBuyer.
        Stage select = TestSupport.waitForWindow("Izbor kategorije kupca", "Gotovinski kupac");
        TestSupport.fire(select.getScene().getRoot(), "btnCompany");
        Stage buyer = TestSupport.waitForWindow("Novi komitent (virmansko plaćanje)", "Sačuvaj");
        set(buyer, "tfPIB", "7" + u);
        // The PIB must be confirmed before the rest of the form is used, so the test waits below
        // until tfName is enabled.
        TestSupport.fire(buyer.getScene().getRoot(), "btnConfirmPib");
        waitEnabled(buyer, "tfName");
        set(buyer, "tfName", "Kupac " + u);
        set(buyer, "tfAddress", "Bulevar 2");
        set(buyer, "tfCity", "Beograd");
        close(buyer, "btnConfirm");
        // The category window stays open while the buyer dialog is shown, and closes only after
        // the buyer is saved.
        waitClosed(select);
        // Company buyers are looked up under PersonCategoryID 4; the returned id is matched
        // against the till's partner table and the written document.
        long buyerId = scalar(c, "SELECT PersonID FROM person WHERE PIB = ? AND PersonCategoryID = 4", "7" + u);
        assertTrue(buyerId > 0, "the company buyer is stored");
        // The row is in the database before the list refreshes, so the list is polled instead of
        // read once.
        waitUntil(() -> table(root, "tvPerson").getItems().stream().anyMatch(p -> ("7" + u).equals(((Person) p).getPIB())),
                "the buyers' list shows the new buyer");
        // The back office is closed before the till opens; both run in the same JavaFX
        // application.
        TestSupport.onFx(() -> { bo.close(); return null; });

        // COALESCE returns 0 on an empty document table, so the wait below still has a number to
        // compare with.
        long lastDocument = scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document");
        StackPane till = new StackPane();
        Stage stage = TestSupport.openTill(till, "1111");
        // Entering code 1 puts one item on the bill, so the payment screen has something to post.
        enterCode(till, "1");
        TestSupport.fire(till, "post");
        TestSupport.waitFor(till, "postButton");
        // The payment toggle is found by its visible text, not by id. Posting with it opens the
        // partner choice instead of finishing the sale at once.
        pressToggle(till, "Prenos na račun");
        TestSupport.fire(till, "postButton");
        Stage choose = TestSupport.waitForWindow("Izbor komitenta", "Izaberi");
        // The partner row is chosen by id, not by name, because other runs may leave similar
        // names.
        selectRow(choose.getScene().getRoot(), "tablePerson", p -> ((Person) p).getPersonID() == buyerId);
        TestSupport.press(choose.getScene().getRoot(), "Izaberi");
        waitClosed(choose);
        // The confirmation dialog is answered with its "Da" button; the document is written after
        // this.
        Stage yes = TestSupport.waitForWindow("", "Da");
        TestSupport.press(yes.getScene().getRoot(), "Da");
        // The new document is written asynchronously, so MAX(DocumentID) is polled until it grows,
        // for at most 300 × 100 ms, about 30 seconds. If it never grows, the assertion after the
        // loop fails.
        for (int i = 0; i < 300 && scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document") == lastDocument; i++) {
            Thread.sleep(100);
        }
        long documentId = scalar(c, "SELECT MAX(DocumentID) FROM document");
        assertTrue(documentId > lastDocument, "the invoice sale is written");
        // The sale must be linked to the buyer chosen in the table, not to a default partner.
        assertEquals(buyerId, scalar(c, "SELECT PersonID FROM document WHERE DocumentID = ?", documentId));
        // The till's post button shows again once the sale is finished; the stage is closed only
        // after that.
        TestSupport.waitFor(till, "post");
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    /**
     * A supplier saved first without a name ("Popunite polje: naziv") is stored once the name is typed;
     * saving it again unchanged through Izmene keeps it a legal entity (person type 2).
     */
    @Test
    void supplierSavedAfterTheMissingNameIsTyped() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String u = unique();
        StackPane root = new StackPane();
        Stage bo = TestSupport.openBackOffice(root, ADMIN);
        TestSupport.menu(root, "SIDO");
        waitTitle(root, "Dobavljač");
        TestSupport.fire(root, "btnNew");
        Stage d = TestSupport.waitForWindow("Kreiranje novog dobavljača", "Sačuvaj");
        // Confirming with the name empty must show a warning and leave the supplier dialog open,
        // so d is still usable after the alert closes.
        TestSupport.fire(d.getScene().getRoot(), "btnConfirm");
        Stage alert = TestSupport.waitForWindow("Upozorenje", "Popunite polje: naziv");
        close(alert, "btnOk");
        set(d, "tfName", "Dobavljac " + u);
        close(d, "btnConfirm");
        assertEquals(3, scalar(c, "SELECT PersonCategoryID FROM person WHERE Name = ?", "Dobavljac " + u));
        waitUntil(() -> table(root, "tvPerson").getItems().stream().anyMatch(p -> ("Dobavljac " + u).equals(((Person) p).getName())),
                "the suppliers' list shows the new supplier");
        // The row has to be selected before btnUpdate; the edit dialog opens for the selected
        // supplier.
        selectRow(root, "tvPerson", p -> ("Dobavljac " + u).equals(((Person) p).getName()));
        TestSupport.fire(root, "btnUpdate");
        // The edit dialog is saved with no field changed. The assertion below checks that this
        // save keeps PersonTypeID 2.
        close(TestSupport.waitForWindow("Izmena Loyalitija", "Sačuvaj"), "btnConfirm");
        assertEquals(2, scalar(c, "SELECT PersonTypeID FROM person WHERE Name = ?", "Dobavljac " + u), "an unchanged supplier stays type 2");
        TestSupport.onFx(() -> { bo.close(); return null; });
    }

    /** A deferred-payment customer is created and a payment on his account is recorded. */
    @Test
    void deferredAccountCreatedAndPaymentRecorded() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String u = unique();
        StackPane root = new StackPane();
        Stage bo = TestSupport.openBackOffice(root, ADMIN);

        TestSupport.menu(root, "ADMKU");
        // This screen has no title to wait for, so its table tvDeferred is the sign that it has
        // loaded.
        TestSupport.waitFor(root, "tvDeferred");
        TestSupport.fire(root, "btnNew");
        Stage d = TestSupport.waitForWindow("Kreiranje kupca", "Sačuvaj");
        set(d, "tfName", "Petar");
        set(d, "tfSurname", "Odlozeni" + u);
        set(d, "tfMaxDaysDeferred", "30");
        set(d, "tfMaxAmount", "20000");
        close(d, "btnConfirm");
        // A DeferredID above 0 means the customer row exists; scalar's result for a missing row is
        // not relied on here.
        long deferredId = scalar(c, "SELECT DeferredID FROM deferred WHERE Surname = ?", "Odlozeni" + u);
        assertTrue(deferredId > 0, "the customer is stored");
        // ROUND keeps the comparison to the integer 20000 independent of how MaxAmount is stored.
        assertEquals(20000, scalar(c, "SELECT ROUND(MaxAmount) FROM deferred WHERE DeferredID = ?", deferredId));
        // The list's Excel export writes its rows under the report path (the working directory here).
        Path excel = Paths.get(TestSupport.controller().getSettings().getJasperToPDF() + "Kupci_na_odlozeno", "Kupci_na_odlozeno.xlsx");
        // The old export is deleted first, so the workbook read below can only come from this
        // click.
        Files.deleteIfExists(excel);
        TestSupport.fire(root, "btnExcel");
        TestSupport.fire(TestSupport.waitForWindow("Obaveštenje", "Uspešno ste kreirali izveštaj.").getScene().getRoot(), "btnOk");
        // The workbook is opened in try-with-resources and is closed even when the assertion
        // fails.
        try (XSSFWorkbook wb = new XSSFWorkbook(excel.toFile())) {
            String rows = new XSSFExcelExtractor(wb).getText();
            // XSSFExcelExtractor separates cells with tabs, so first name and surname must sit in
            // adjacent columns of one row. On failure the whole text is shown as the message.
            assertTrue(rows.contains("Petar\tOdlozeni" + u), rows);
        }

        TestSupport.menu(root, "ODPLU");
        TestSupport.waitFor(root, "tvDeferredRecord");
        // The customer row has to be selected before btnNewPayment, because the payment is booked
        // to the selected customer.
        selectRow(root, "tvDeferred", x -> ((rs.dorvenor.master.dal.Deferred) x).getDeferredId() == deferredId);
        TestSupport.fire(root, "btnNewPayment");
        // The payment dialog uses the same title as the customer dialog, so waitForWindow is
        // distinguished here only by the screen that opened it.
        Stage p = TestSupport.waitForWindow("Kreiranje kupca", "Sačuvaj");
        set(p, "tfAmount", "1500");
        close(p, "btnConfirm");
        // SUM over deferredrecord counts every payment of this customer; it is new, so only the
        // 1500 just entered is summed.
        assertEquals(1500, scalar(c, "SELECT ROUND(SUM(Amount)) FROM deferredrecord WHERE DeferredID = ?", deferredId));
        // The list row's recorded amount must show the payment too, as well as the database.
        assertTrue(TestSupport.onFx(() -> table(root, "tvDeferred").getItems().stream().anyMatch(x ->
                ((rs.dorvenor.master.dal.Deferred) x).getDeferredId() == deferredId
                        && ((rs.dorvenor.master.dal.Deferred) x).getAmountRecord() == 1500)), "the list shows the payment");
        TestSupport.onFx(() -> { bo.close(); return null; });
    }

    /** A company becomes a loyalty member through the buyers' category choice. */
    @Test
    void loyaltyCompanyCreatedFromBuyersList() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String u = unique();
        StackPane root = new StackPane();
        Stage bo = TestSupport.openBackOffice(root, ADMIN);

        TestSupport.menu(root, "SIKU");
        waitTitle(root, "Firma");
        TestSupport.fire(root, "btnNew");
        Stage select = TestSupport.waitForWindow("Izbor kategorije kupca", "Gotovinski kupac");
        // btnLoyalityCompany leads to a loyalty dialog, which needs a PIB confirmation like the
        // company dialog.
        TestSupport.fire(select.getScene().getRoot(), "btnLoyalityCompany");
        Stage d = TestSupport.waitForWindow("Kreiranje novog loyality-ja", "Sačuvaj");
        set(d, "tfPIB", "6" + u);
        TestSupport.fire(d.getScene().getRoot(), "btnConfirmPib");
        waitEnabled(d, "tfName");
        set(d, "tfName", "Lojalna firma " + u);
        set(d, "tfCompanyAddress", "Trg 3");
        set(d, "tfCompanyCity", "Niš");
        close(d, "btnConfirm");
        waitClosed(select);

        // A loyalty company is expected as PersonCategoryID 2 with PersonTypeID 2; both conditions
        // must hold for the row to be found.
        long personId = scalar(c, "SELECT PersonID FROM person WHERE PIB = ? AND PersonCategoryID = 2 AND PersonTypeID = 2", "6" + u);
        assertTrue(personId > 0, "the loyalty company is stored");
        // Exactly one loyality row and one loyaltylimit row must exist for the new person. The
        // limit row is joined on LoyalityID = LoyaltyID.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM loyality WHERE PersonID = ?", personId));
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM loyaltylimit ll JOIN loyality l ON l.LoyalityID = ll.LoyaltyID WHERE l.PersonID = ?", personId));

        TestSupport.menu(root, "SILO");
        TestSupport.waitFor(root, "cbLoyaltyGroup");
        // The SILO list holds Loyality objects, not Person, so the cast and the id check are made
        // on that type.
        assertTrue(TestSupport.onFx(() -> table(root, "tvPerson").getItems().stream()
                .anyMatch(l -> ((rs.dorvenor.master.dal.person.Loyality) l).getPersonID() == personId)), "the loyalty list shows it");
        TestSupport.onFx(() -> { bo.close(); return null; });
    }

    /**
     * Loyalty settings without the points question, a loyalty group with a 10 % discount, a
     * member of that group; the till then gives that member's bill 10 % off.
     */
    @Test
    void loyaltyGroupDiscountAppliedAtTheTill() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String u = unique();
        // Both settings are read before anything changes, so the finally block can write them
        // back. text returns null if a setting row is missing.
        String pointsBefore = text(c, "SELECT LoyalitySettingsActual FROM loyalitysettings WHERE LoyalitySettingsName = 'point.value.round'");
        String limitBefore = text(c, "SELECT LoyalitySettingsActual FROM loyalitysettings WHERE LoyalitySettingsName = 'loyalty.limit'");
        StackPane root = new StackPane();
        Stage bo = TestSupport.openBackOffice(root, ADMIN);
        try {
            TestSupport.menu(root, "LOYPO");
            TestSupport.waitFor(root, "cbLimit");
            // Only the check boxes are changed here; nothing is stored until btnCommit.
            TestSupport.onFx(() -> {
                ((CheckBox) root.lookup("#cbAkcijaBodovi")).setSelected(false);
                ((CheckBox) root.lookup("#cbLimit")).setSelected(true);
                return null;
            });
            TestSupport.fire(root, "btnCommit");
            // An empty onFx round trip before the database is read, so the read comes after the
            // commit's event has run.
            TestSupport.onFx(() -> null);
            // The points setting is stored as the text "false" once cbAkcijaBodovi is cleared.
            assertEquals("false", text(c, "SELECT LoyalitySettingsActual FROM loyalitysettings WHERE LoyalitySettingsName = 'point.value.round'"));

            TestSupport.menu(root, "LOYGR");
            TestSupport.waitFor(root, "tableLoyaltyGroup");
            TestSupport.fire(root, "btnNew");
            Stage g = TestSupport.waitForWindow("Loyaliti grupe - Detalji", "Sačuvaj");
            set(g, "tfName", "Grupa " + u);
            set(g, "tfDefaultDiscount", "10");
            close(g, "btnSave");
            long groupId = scalar(c, "SELECT LoyaltyGroupID FROM loyaltygroup WHERE Name = ?", "Grupa " + u);
            assertTrue(groupId > 0, "the group is stored");

            TestSupport.menu(root, "SILO");
            TestSupport.waitFor(root, "cbLoyaltyGroup");
            TestSupport.fire(root, "btnNewPerson");
            Stage m = TestSupport.waitForWindow("Kreiranje novog loyality-ja", "Sačuvaj");
            TestSupport.onFx(() -> {
                // lookup returns a Node, so the cast to a typed ComboBox is unchecked.
                @SuppressWarnings("unchecked")
                ComboBox<LoyaltyGroup> groups = (ComboBox<LoyaltyGroup>) m.getScene().lookup("#cbLoyaltyGroup");
                // If no item has the new group's id, nothing is selected, and the tfPopust
                // assertion below fails.
                groups.getItems().stream().filter(x -> x.getLoyaltyGroupId() == groupId).findFirst()
                        .ifPresent(x -> groups.getSelectionModel().select(x));
                // The combo's action handler is called directly with a null event, so it must not
                // use its event argument. It fills the discount field from the chosen group.
                groups.getOnAction().handle(null);
                ((CheckBox) m.getScene().lookup("#cbActiveLimit")).setSelected(true);
                return null;
            });
            // tfPopust shows the group's discount as a double's text, so 10 reads as "10.0".
            assertEquals("10.0", TestSupport.onFx(() -> ((TextInputControl) m.getScene().lookup("#tfPopust")).getText()));
            set(m, "tfFirstName", "Mira");
            set(m, "tfLastName", "Lojalna" + u);
            set(m, "tfCity", "Subotica");
            close(m, "btnConfirm");
            long personId = scalar(c, "SELECT PersonID FROM person WHERE LastName = ?", "Lojalna" + u);
            // The member must be stored in the new group; this ties the till's discount to this
            // group.
            assertEquals(groupId, scalar(c, "SELECT LoyaltyGroupID FROM loyality WHERE PersonID = ?", personId));
            TestSupport.onFx(() -> { bo.close(); return null; });

            StackPane till = new StackPane();
            Stage stage = TestSupport.openTill(till, "1111");
            enterCode(till, "1");
            TestSupport.fire(till, "loyalityButton");
            Stage choose = TestSupport.waitForWindow("Izbor komitenta", "Potvrdi");
            // rbFizicka is selected before the partner table is searched for the member's row.
            TestSupport.onFx(() -> { ((RadioButton) choose.getScene().lookup("#rbFizicka")).setSelected(true); return null; });
            selectRow(choose.getScene().getRoot(), "table", p -> ((Person) p).getPersonID() == personId);
            close(choose, "btnConfirm");
            // One item entered by code 1 makes a 65 dinar bill, and 65 × (1 − 0.10) = 58.5. The
            // 0.001 tolerance absorbs floating-point error.
            assertEquals(58.5, TestSupport.onFx(() -> sc.getCurrentBill().getFinalSumWithDiscout()), 0.001,
                    "65 dinars less the group's 10 %");
            // The controller's bill list is cleared before the stage closes, so this discounted
            // bill is not left in it.
            TestSupport.onFx(() -> { sc.getBillList().clear(); stage.close(); return null; });
        } finally {
            // The two settings get their old text back even when a step above fails; a null read
            // earlier is written back as null.
            update(c, "UPDATE loyalitysettings SET LoyalitySettingsActual = ? WHERE LoyalitySettingsName = 'point.value.round'", pointsBefore);
            update(c, "UPDATE loyalitysettings SET LoyalitySettingsActual = ? WHERE LoyalitySettingsName = 'loyalty.limit'", limitBefore);
            // The back office is closed here as well, for a failure before its first close.
            // Closing a stage that is not showing has no effect.
            TestSupport.onFx(() -> { bo.close(); return null; });
        }
    }

    /** A gift card is created and then deleted from the gift-card list. */
    @Test
    void giftCardCreatedAndDeleted() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String u = unique();
        StackPane root = new StackPane();
        Stage bo = TestSupport.openBackOffice(root, ADMIN);

        TestSupport.menu(root, "GIFT");
        // The gift-card screen has no title to wait for; its table tvGiftCard shows that it has
        // loaded.
        TestSupport.waitFor(root, "tvGiftCard");
        TestSupport.fire(root, "btnNew");
        Stage d = TestSupport.waitForWindow("Dodavanje poklon kartice", "Sačuvaj");
        set(d, "tfCode", "GC" + u);
        set(d, "tfName", "Poklon " + u);
        set(d, "tfAmount", "2500");
        close(d, "btnAdd");
        // The card must be stored as active with an amount that rounds to 2500.
        assertEquals(2500, scalar(c, "SELECT ROUND(Amount) FROM giftcard WHERE Code = ? AND Active = 1", "GC" + u));

        selectRow(root, "tvGiftCard", g -> ("GC" + u).equals(((rs.dorvenor.master.dal.person.GiftCard) g).getCode()));
        TestSupport.fire(root, "btnDelete");
        // An empty onFx round trip lets the delete's event run before the count is read.
        TestSupport.onFx(() -> null);
        // Deleting removes the row itself; the count covers inactive rows too, because Active is
        // not in the query.
        assertEquals(0, scalar(c, "SELECT COUNT(*) FROM giftcard WHERE Code = ?", "GC" + u));
        TestSupport.onFx(() -> { bo.close(); return null; });
    }

    /** A 5 % discount for bills between 314.50 and 315.50; the till's bill of 315 then gets it. */
    @Test
    void billSumPresentAppliedAtTheTill() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String u = unique();
        StackPane root = new StackPane();
        Stage bo = TestSupport.openBackOffice(root, ADMIN);
        try {
            TestSupport.menu(root, "SOPR");
            TestSupport.waitFor(root, "tvPresent");
            TestSupport.fire(root, "btnAdd");
            Stage d = TestSupport.waitForWindow("Podesavanje poklona i popusta - kreiranje", "Sačuvaj");
            set(d, "tfBillSumFrom", "314.5");
            set(d, "tfBillSumTo", "315.5");
            set(d, "tfDiscount", "5");
            set(d, "taMessage", "Popust " + u);
            // Only with cbActiveDiscount set is the row stored with ActiveDiscount = 1, which the
            // count below requires.
            TestSupport.onFx(() -> { ((CheckBox) d.getScene().lookup("#cbActiveDiscount")).setSelected(true); return null; });
            close(d, "btnSave");
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM present WHERE Message = ? AND ActiveDiscount = 1", "Popust " + u));

            StackPane till = new StackPane();
            Stage stage = TestSupport.openTill(till, "1111");
            // The four entries are expected to total 315, inside the band, so the bill gets 5 %:
            // 315 × 0.95 = 299.25.
            for (String code : new String[] {"1", "1", "1", "2"}) {
                enterCode(till, code);
            }
            assertEquals(315 * 0.95, TestSupport.onFx(() -> sc.getCurrentBill().getFinalSumWithDiscout()), 0.001);
            TestSupport.onFx(() -> { sc.getBillList().clear(); stage.close(); return null; });

            // The present is deleted through the screen, by the row whose message carries this
            // run's suffix.
            selectRow(root, "tvPresent", p -> ("Popust " + u).equals(((rs.dorvenor.master.dal.Present) p).getMessage()));
            TestSupport.fire(root, "btnDelete");
            TestSupport.onFx(() -> null);
            assertEquals(0, scalar(c, "SELECT COUNT(*) FROM present WHERE Message = ?", "Popust " + u), "Brisanje deletes the selected present");
        } finally {
            // Removes the present if a step failed before the screen deleted it. In a passing run
            // this deletes no rows.
            update(c, "DELETE FROM present WHERE Message = ?", "Popust " + u);
            TestSupport.onFx(() -> { bo.close(); return null; });
        }
    }

    /**
     * A new payment method is offered by the till's payment screen; a new pay card, used on a
     * sale, is summed by the pay-card report.
     */
    @Test
    void newPaymentMethodOfferedAndPayCardReported() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        String u = unique();
        StackPane root = new StackPane();
        Stage bo = TestSupport.openBackOffice(root, ADMIN);
        try {
            TestSupport.menu(root, "NAPL");
            TestSupport.waitFor(root, "tablePaymentMethod");
            TestSupport.fire(root, "btnNew");
            Stage d = TestSupport.waitForWindow("Kreiranje novog nacina placanja", "Sačuvaj");
            set(d, "tfName", "Vaučer " + u);
            set(d, "tfCode", "V" + u);
            set(d, "tfSort", "5");
            // cbActive is set so the method is stored as active; the till's payment screen is then
            // checked for it.
            TestSupport.onFx(() -> { ((CheckBox) d.getScene().lookup("#cbActive")).setSelected(true); return null; });
            close(d, "btnConfirm");
            assertEquals(1, scalar(c, "SELECT COUNT(*) FROM paymentmethod WHERE Code = ? AND Active = 1", "V" + u));

            TestSupport.menu(root, "SOPK");
            TestSupport.waitFor(root, "tvPayCard");
            TestSupport.fire(root, "btnNew");
            Stage k = TestSupport.waitForWindow("Kreiranje platne kartice", "Sačuvaj");
            set(k, "tfName", "Kartica " + u);
            set(k, "tfPercent", "1.5");
            TestSupport.onFx(() -> { ((CheckBox) k.getScene().lookup("#cbActive")).setSelected(true); return null; });
            close(k, "btnConfirm");
            long payCardId = scalar(c, "SELECT PayCardID FROM paycard WHERE Name = ?", "Kartica " + u);
            assertTrue(payCardId > 0, "the pay card is stored");
            // The list's Excel export, with no row selected, writes the whole list.
            Path excel = Paths.get(sc.getSettings().getJasperToPDF() + "Lista_platnih_kartica", "Lista_platnih_kartica.xlsx");
            Files.deleteIfExists(excel);
            TestSupport.fire(root, "btnExcel");
            TestSupport.fire(TestSupport.waitForWindow("Obaveštenje", "Uspešno ste kreirali izveštaj.").getScene().getRoot(), "btnOk");
            try (XSSFWorkbook wb = new XSSFWorkbook(excel.toFile())) {
                assertTrue(new XSSFExcelExtractor(wb).getText().contains("Kartica " + u), "the export lists the new card");
            }
            // The back office is closed before the till opens; a second one is opened later for
            // the report.
            TestSupport.onFx(() -> { bo.close(); return null; });

            StackPane till = new StackPane();
            Stage stage = TestSupport.openTill(till, "1111");
            enterCode(till, "2");
            TestSupport.fire(till, "post");
            TestSupport.waitFor(till, "postButton");
            // The new method is found by its visible text among the till's toggle buttons,
            // anywhere under the till root.
            assertTrue(TestSupport.onFx(() -> findToggle(till, "Vaučer " + u) != null), "the payment screen offers the new method");
            // Read just before posting, so the loop below can tell when this sale's document
            // exists.
            long lastDocument = scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document");
            TestSupport.fire(till, "postButton");
            // Waits up to about 30 seconds for the sale's document to appear, as in the
            // invoice-sale test.
            for (int i = 0; i < 300 && scalar(c, "SELECT COALESCE(MAX(DocumentID), 0) FROM document") == lastDocument; i++) {
                Thread.sleep(100);
            }
            TestSupport.waitFor(till, "post");
            TestSupport.onFx(() -> { stage.close(); return null; });
            long documentId = scalar(c, "SELECT MAX(DocumentID) FROM document");
            assertTrue(documentId > lastDocument, "the sale is written");
            // Links the pay card to the sale through the model, on the FX thread, with value 120.
            // The report has to sum this link.
            TestSupport.onFx(() -> {
                DocumentPayCard link = new DocumentPayCard();
                Document document = new Document();
                document.setDocumentID(documentId);
                link.setDocument(document);
                link.setPayCard(PayCard.getById(payCardId, sc));
                link.setValue(120);
                link.insert(sc);
                return null;
            });

            StackPane reports = new StackPane();
            Stage bo2 = TestSupport.openBackOffice(reports, ADMIN);
            TestSupport.menu(reports, "IZPC");
            TestSupport.waitFor(reports, "tilePane");
            TestSupport.onFx(() -> {
                ((DateTimePicker) reports.lookup("#dpFrom")).setDateTimeValue(java.time.LocalDate.now().atStartOfDay());
                ((DateTimePicker) reports.lookup("#dpTo")).setDateTimeValue(java.time.LocalDateTime.now().plusMinutes(1));
                // The card's check box is found by its text among the tilePane children. get()
                // throws if it is missing, which fails the test.
                CheckBox box = (CheckBox) ((javafx.scene.layout.TilePane) reports.lookup("#tilePane")).getChildren().stream()
                        .filter(n -> ("Kartica " + u).equals(((CheckBox) n).getText())).findFirst().get();
                box.fire();
                return null;
            });
            // Only one link for this card exists in the range, so the table's first row carries
            // the 120 inserted above.
            assertEquals(120.0, TestSupport.onFx(() -> ((DocumentPayCard) table(reports, "tvPayCard").getItems().get(0)).getValue()), 0.001);
            TestSupport.fire(reports, "btnPrint");
            Stage preview = TestSupport.waitForWindow("Povrat", "Zatvori");
            // lookupAll("*") matches every node in the preview's scene, so the preview pane is
            // found wherever it sits. Its JasperPrint holds the filled report.
            JasperPrint print = TestSupport.onFx(() -> ((rs.dorvenor.print.JRPrintPreviewPaneOld) preview.getScene().getRoot()
                    .lookupAll("*").stream().filter(n -> n instanceof rs.dorvenor.print.JRPrintPreviewPaneOld).findFirst().get()).getJasperPrint());
            // At least one page means the report was filled, not merely opened.
            assertTrue(print.getPages().size() > 0, "the report is filled");
            close(preview, "btnClose");
            TestSupport.onFx(() -> { bo2.close(); return null; });
        } finally {
            // The method is deactivated rather than deleted, so the till stops offering it to
            // later tests; this runs whether or not the test passed.
            update(c, "UPDATE paymentmethod SET Active = 0 WHERE Code = ?", "V" + u);
            TestSupport.onFx(() -> { bo.close(); return null; });
        }
    }

    /** A second buyer with a PIB that is already stored is refused: the cash-buyer dialog finds the first one. */
    @Test
    void duplicatePibIsRefused() throws Exception {
        Connection c = TestSupport.controller().getSettings().getConnection();
        String u = unique();
        StackPane root = new StackPane();
        Stage bo = TestSupport.openBackOffice(root, ADMIN);
        TestSupport.menu(root, "SIKU");
        waitTitle(root, "Firma");
        // The same PIB is entered twice. The first pass saves the buyer; the second must be
        // refused.
        for (int i = 0; i < 2; i++) {
            TestSupport.fire(root, "btnNew");
            Stage select = TestSupport.waitForWindow("Izbor kategorije kupca", "Gotovinski kupac");
            TestSupport.fire(select.getScene().getRoot(), "btnCashBuyer");
            Stage d = TestSupport.waitForWindow("Novi komitent (gotovinsko plaćanje)", "Sačuvaj");
            set(d, "tfPIB", "5" + u);
            // Confirming the PIB either enables the form when the PIB is new or shows the refusal
            // when it is already stored.
            TestSupport.fire(d.getScene().getRoot(), "btnPibConfirm");
            if (i == 0) {
                waitEnabled(d, "tfName");
                set(d, "tfName", "Gotovinski " + u);
                set(d, "tfAddress", "Ulica 4");
                set(d, "tfCity", "Kragujevac");
                close(d, "btnConfirm");
            } else {
                // The refusal names the existing buyer. Pressing its button closes the buyer
                // dialog without saving.
                Stage alert = TestSupport.waitForWindow("Kupac postoji u bazi", "Kupac sa unetim pibom već postoji u bazi");
                TestSupport.press(alert.getScene().getRoot(), "U redu");
                waitClosed(d);
            }
            // The category window closes in both passes, so the next pass starts with a fresh
            // btnNew.
            waitClosed(select);
        }
        // Exactly one row with this PIB means the second pass stored nothing.
        assertEquals(1, scalar(c, "SELECT COUNT(*) FROM person WHERE PIB = ?", "5" + u));
        TestSupport.onFx(() -> { bo.close(); return null; });
    }

    // ---- helpers ----

    private static String unique() {
        // Milliseconds since the epoch modulo 100 000 000, so at most eight digits with no leading
        // zeros; for example 1700000012345 gives "12345". Tests started in different milliseconds
        // get different suffixes.
        return String.valueOf(System.currentTimeMillis() % 100_000_000L);
    }

    private static void set(Stage s, String id, String value) throws Exception {
        // The field is looked up by id in the stage's scene and set on the FX thread; it must be a
        // TextInputControl.
        TestSupport.onFx(() -> { ((TextInputControl) s.getScene().lookup("#" + id)).setText(value); return null; });
    }

    /** Fires the dialog's button and waits until the dialog has closed. */
    private static void close(Stage s, String buttonId) throws Exception {
        // The button is fired inside the dialog's own root, so its id is searched for only in that
        // dialog.
        TestSupport.fire(s.getScene().getRoot(), buttonId);
        waitClosed(s);
    }


    /**
     * The condition is evaluated on the FX thread on each try, up to 300 tries 100 ms apart. The
     * last check asserts, so a timeout fails with the given message.
     */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 300 && !TestSupport.onFx(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(TestSupport.onFx(condition), what);
    }

    /**
     * Polls until the node is enabled, for at most 300 × 100 ms; on timeout it returns without
     * failing, and the next step runs against a disabled field.
     */
    private static void waitEnabled(Stage s, String id) throws Exception {
        for (int i = 0; i < 300 && TestSupport.onFx(() -> s.getScene().lookup("#" + id).isDisabled()); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Both the lookup and the label's text are read on the FX thread, once per try. A missing node
     * or a non-Label node counts as not yet there.
     */
    private static void waitTitle(StackPane root, String title) throws Exception {
        for (int i = 0; i < 300; i++) {
            Node n = TestSupport.onFx(() -> root.lookup("#title"));
            if (n instanceof Label && title.equals(TestSupport.onFx(() -> ((Label) n).getText()))) {
                return;
            }
            Thread.sleep(100);
        }
        // Reached after 300 tries, about 30 seconds, without the expected title.
        throw new AssertionError("no screen titled " + title);
    }

    /**
     * Returns null when no node has the id; a node that is not a TableView throws
     * ClassCastException.
     */
    private static TableView<?> table(Node root, String id) {
        return (TableView<?>) root.lookup("#" + id);
    }

    /**
     * The table's item type is unknown here, so a raw TableView is used for filtering and
     * selecting.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void selectRow(Node root, String tableId, Predicate<Object> row) throws Exception {
        TestSupport.onFx(() -> {
            TableView t = table(root, tableId);
            // The first item that satisfies the predicate is chosen; later matches are ignored.
            Object item = t.getItems().stream().filter(row).findFirst().orElse(null);
            assertTrue(item != null, "a matching row in " + tableId);
            // Selecting by item, not by index, keeps working when the list's order changes.
            t.getSelectionModel().select(item);
            return null;
        });
    }

    /**
     * Depth-first search in child order; the first toggle whose text equals the given text is
     * returned, or null if there is none.
     */
    private static ToggleButton findToggle(Node node, String text) {
        if (node instanceof ToggleButton && text.equals(((ToggleButton) node).getText())) {
            return (ToggleButton) node;
        }
        if (node instanceof javafx.scene.Parent) {
            // getChildrenUnmodifiable also reaches the children of controls, not only those of
            // layout panes.
            for (Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable()) {
                ToggleButton found = findToggle(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pressToggle(Node root, String text) throws Exception {
        // The toggle is found in one FX call and fired in a second one.
        ToggleButton b = TestSupport.onFx(() -> findToggle(root, text));
        TestSupport.onFx(() -> { b.fire(); return null; });
    }

    private static void enterCode(StackPane root, String code) throws Exception {
        // The code is typed into infoText and confirmed with the numpad enter button, as a cashier
        // would do.
        TestSupport.onFx(() -> { ((TextInputControl) root.lookup("#infoText")).setText(code); return null; });
        TestSupport.fire(root, "numpadEnter");
        // An empty round trip so the entry has been handled before the caller reads the bill.
        TestSupport.onFx(() -> null);
    }


    private static String text(Connection c, String sql) throws Exception {
        // The statement and result set close in every case. Only the first column of the first row
        // is read; no row gives null.
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

}
