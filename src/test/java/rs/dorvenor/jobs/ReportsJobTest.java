/*
 * A JUnit 5 test that seeds data once in data() and then drives the back-office screens of a
 * single JavaFX window, each opened by its menu code. data() inserts rows over JDBC and records
 * today's report totals before the sale. It then rings the sale up at a till, writes the receipt
 * and opens the shared back office in root and stage, which close() shuts. Each test fires buttons
 * and reads table items or labels, then takes the filled JasperPrint from a preview dialog
 * (preview) or a Swing JasperViewer (viewer). It compares one printed line, found by row(),
 * against numbers formatted by n(). All tests share the static ids, the connection and the back
 * office, so data() must run before any of them.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.waitUntil;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JasperViewer;

import rs.dorvenor.TestSupport;
import rs.dorvenor.backoffice.reports.exports.AditionalFieldSalesReportExcelExport;
import rs.dorvenor.backoffice.reports.models.AditionalFieldSalesReportModel;
import rs.dorvenor.backoffice.reports.models.ExciseTaxReportModel;
import rs.dorvenor.backoffice.reports.models.ListOfSaleAndReservationsModel;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.document.PrijemnicaDetailes;
import rs.dorvenor.master.dal.document.SalesReportByDays;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.print.JRPrintPreviewPane;

/**
 * Behind the login and its licence check: the back office's cash book and reports, each
 * opened through its menu row. The class makes its own article (in an additional field of its
 * own), supplier and loyal customer, a receipt of 10 pieces at 100 (selling price 200) from the
 * supplier written with the receipt classes, and a till sale of 3 pieces for 600 in cash to the
 * loyal customer; each test checks the figures of its screen and of the report it prints.
 */
class ReportsJobTest {

    /**
     * Every JasperViewer frame that viewer() has already returned, kept across tests so that each
     * call takes a window not read before.
     */
    private static final List<Frame> READ = new ArrayList<>();
    private static ScreensController sc;
    private static Connection c;
    /**
     * Built as "22" plus the millisecond remainder, for example "22123456". It is the article
     * code, part of every name made here and, behind "F-", the receipt's external number that the
     * book filter and the specification search for.
     */
    private static String code;
    private static String name;
    private static long fieldId;
    private static long supplierId;
    private static long memberId;
    private static long productId;
    private static long receiptId;
    private static int receiptNumber;
    /**
     * The day's report totals read before the sale, so that the assertions add only this class's
     * sale (for example revenueBefore + 600 and taxBefore + 100).
     */
    private static double revenueBefore;
    private static double cashBefore;
    private static double totalBefore;
    private static double taxBefore;
    /**
     * The back office that every test shares, logged in as the admin in data() and closed by
     * close().
     */
    private static StackPane root;
    private static Stage stage;

    @BeforeAll
    static void data() throws Exception {
        sc = TestSupport.controller();
        c = sc.getSettings().getConnection();
        // A value from 0 to 999999, for example 1700000123456 % 1000000 = 123456. It serves as the
        // receipt number and as the barcode's tail ("2200000123456").
        long unique = System.currentTimeMillis() % 1000000;
        code = "22" + unique;
        name = "Artikal " + code;
        // The field is flagged for the back office, and its one value is tied to the product
        // below, so the sales-by-additional-field report puts the article under "Polje " + code.
        fieldId = insert("INSERT INTO aditionalfield (Name, Backoffice) VALUES (?, 1)", "Polje " + code);
        long detailId = insert("INSERT INTO aditionalfielddetails (AditionalFieldID, Name) VALUES (?, ?)", fieldId, "Vrednost " + code);
        productId = insert("INSERT INTO product (Code, Name, ShortName, UnitID, VatID, ProductCategoryID, ProductTypeID) VALUES (?, ?, ?, 1, 1, 1, 1)",
                code, name, name);
        insert("INSERT INTO barcode (ProductID, BarCode) VALUES (?, ?)", productId, "2200000" + unique);
        insert("INSERT INTO productdepartment (ProductID, DepartmentID) VALUES (?, 1)", productId);
        // Price 200 on price list 1, valid from 2000, is what the till charges, so the three
        // pieces sold come to 600.
        insert("INSERT INTO pricelistdetails (PriceListID, ProductID, Price, Date) VALUES (1, ?, 200, '2000-01-01')", productId);
        insert("INSERT INTO aditionalfielddetailsproduct (AditionalFieldID, AditionalFieldDetailsID, ProductID) VALUES (?, ?, ?)", fieldId, detailId, productId);
        supplierId = insert("INSERT INTO person (PersonTypeID, PersonCategoryID, Name) VALUES (2, 3, ?)", "Dobavljac " + code);
        // The person code "K" + code is the card number that the per-customer report prints first
        // on the member's line.
        memberId = insert("INSERT INTO person (PersonCategoryID, Name, FirstName, LastName, Code) VALUES (2, ?, 'Lojalni', ?, ?)",
                "Kupac " + code, code, "K" + code);

        // The baseline sums cover today only, the same day that the later reports show.
        Date today = Settings.fromLocalDate(LocalDate.now());
        for (SalesReportByDays day : SalesReportByDays.getRevenues(sc, today, today)) {
            revenueBefore += day.getRevenue();
            cashBefore += day.getFromCash();
        }
        for (ExciseTaxReportModel day : ExciseTaxReportModel.getExciseTaxRevenue(c, LocalDate.now(), LocalDate.now())) {
            totalBefore += day.getTotal();
            taxBefore += day.getTax();
        }

        // The sale: three pieces at the till, the loyal customer on the bill, paid 600 in cash.
        long lastDocument = scalar("SELECT COALESCE(MAX(DocumentID), 0) FROM document");
        StackPane till = new StackPane();
        Stage tillStage = TestSupport.openTill(till, "1111");
        // Each pass types the code into the info field and confirms it with numpad Enter, adding
        // one piece. The empty onFx round trip lets the FX thread finish before the next scan.
        for (int i = 0; i < 3; i++) {
            TestSupport.onFx(() -> { ((TextField) till.lookup("#infoText")).setText(code); return null; });
            TestSupport.fire(till, "numpadEnter");
            TestSupport.onFx(() -> null);
        }
        Person member = Person.getById(memberId, sc);
        // Putting the member on the current bill gives the bill document PersonID = memberId,
        // which the later queries use to find the bill's number.
        TestSupport.onFx(() -> { sc.getCurrentBill().setPerson(member); return null; });
        TestSupport.fire(till, "post");
        TestSupport.waitFor(till, "postButton");
        // The keys 6, 0 and 0 enter 600 as the amount paid, which equals the bill's total.
        for (String key : new String[] {"numpad6", "numpad0", "numpad0"}) {
            TestSupport.fire(till, key);
        }
        TestSupport.fire(till, "postButton");
        waitUntil(() -> scalar("SELECT COALESCE(MAX(DocumentID), 0) FROM document") > lastDocument);
        // The sale screen's post button coming back shows the till is done before its stage is
        // closed.
        TestSupport.waitFor(till, "post");
        TestSupport.onFx(() -> { tillStage.close(); return null; });

        // The receipt, as the receipt dialog writes it: dated at the start of the delivery day.
        root = new StackPane();
        // The admin's password; the clerk in salesByDayAndHour copies this user's menu rights, and
        // that test restores this user afterwards.
        stage = TestSupport.openBackOffice(root, "928374");
        receiptNumber = (int) unique;
        Prijemnica receipt = new Prijemnica();
        receipt.setDobavljac(Person.getById(supplierId, sc));
        receipt.setDepartmentID(1);
        receipt.setNumber(receiptNumber);
        receipt.setExternalNumber("F-" + code);
        // The sum is 10 pieces at 100 = 1000, which is the debt the payment dialog prefills and
        // the amount the specification shows.
        receipt.setSum(1000);
        receipt.setSumWithDiscount(1000);
        receipt.setCurrencyDate(Settings.fromLocalDate(LocalDate.now().plusDays(15)));
        // The receipt is dated today, so the incoming book, KEP and specification of the day
        // include it. The returned id keys the payment checks.
        receiptId = receipt.insert(sc, today);
        PrijemnicaDetailes line = new PrijemnicaDetailes();
        line.setDocumentID(receiptId);
        line.setProductID(productId);
        line.setQuantity(10);
        line.setPrice(100);
        line.setPriceWithDiscount(100);
        line.setPurchasePrice(100);
        // A new selling price of 200 gives the KEP book its value of 10 × 200 = 2000 and the stock
        // list its selling value of 7 × 200 = 1400.
        line.setNewSellPrice(200);
        line.insertWithDiscount(sc);
    }

    @AfterAll
    static void close() throws Exception {
        // Only the shared back office is closed; the rows written stay in the database.
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    /** The supplier's invoice is listed in the incoming book, paid through the payment dialog and printed. */
    @Test
    void incomingBookPaysSupplierInvoice() throws Exception {
        // BLGKU is the incoming-book menu row; the filter on the external number leaves exactly
        // this receipt in the table.
        TestSupport.menu(root, "BLGKU");
        TableView<?> table = (TableView<?>) TestSupport.waitFor(root, "table");
        TestSupport.onFx(() -> { ((TextField) root.lookup("#tfFilter")).setText("F-" + code); return null; });
        assertEquals(1, (int) TestSupport.onFx(() -> table.getItems().size()));
        TestSupport.onFx(() -> { table.getSelectionModel().select(0); return null; });
        TestSupport.fire(root, "btnPaid");
        Stage dialog = TestSupport.waitForWindow("Dodavanje placanja", "Potvrdi");
        // The debt label shows SumWithDiscount as a double, so 1000 reads "1000.0".
        assertEquals("1000.0", TestSupport.onFx(() -> ((Label) dialog.getScene().lookup("#lblDug")).getText()));
        TestSupport.fire(dialog.getScene().getRoot(), "btnCommit");
        TestSupport.waitClosed(dialog);
        // A single payment record for the whole 1000 makes the document realized, as the message
        // states.
        assertEquals(1, scalar("SELECT COUNT(*) FROM paymentrecord WHERE DocumentID = " + receiptId));
        assertEquals(1000, scalar("SELECT ROUND(SUM(PaidAmount)) FROM paymentrecord WHERE DocumentID = " + receiptId));
        assertEquals(1, scalar("SELECT Realized FROM document WHERE DocumentID = " + receiptId), "fully paid is realized");

        // Paid documents drop out of the due lists; the "paid" filter shows it again.
        TestSupport.fire(root, "cbPaid");
        waitUntil(() -> TestSupport.onFx(() -> table.getItems().size() == 1));
        TestSupport.onFx(() -> { table.getSelectionModel().select(0); return null; });
        TestSupport.fire(root, "btnPrint");
        JasperPrint print = preview("Knjiga ulaza");
        // The printed book's totals: 1000 in all and 0 debt left.
        assertTrue(row(print, "Ukupno:").contains(n(1000)));
        assertTrue(row(print, "Preostali dug").contains(n(0)));

        // A second invoice (of its own supplier, no lines) paid above the prefilled debt is realized too.
        Prijemnica second = new Prijemnica();
        // The second invoice has a supplier of its own and no lines, so only its SumWithDiscount
        // of 1000 forms the debt.
        second.setDobavljac(Person.getById(insert("INSERT INTO person (PersonTypeID, PersonCategoryID, Name) VALUES (2, 3, ?)", "Dobavljac 2 " + code), sc));
        second.setDepartmentID(1);
        second.setNumber(receiptNumber + 1);
        second.setExternalNumber("G-" + code);
        second.setSumWithDiscount(1000);
        long secondId = second.insert(sc, Settings.fromLocalDate(LocalDate.now()));
        // Firing cbPaid again switches back to documents still due, where the new invoice is
        // listed.
        TestSupport.fire(root, "cbPaid");
        TestSupport.onFx(() -> { ((TextField) root.lookup("#tfFilter")).setText("G-" + code); return null; });
        TestSupport.onFx(() -> { table.getSelectionModel().select(0); return null; });
        TestSupport.fire(root, "btnPaid");
        Stage overpay = TestSupport.waitForWindow("Dodavanje placanja", "Potvrdi");
        // 1200 is above the prefilled 1000, the overpaid case.
        TestSupport.onFx(() -> { ((TextField) overpay.getScene().lookup("#tfUplati")).setText("1200"); return null; });
        TestSupport.fire(overpay.getScene().getRoot(), "btnCommit");
        // The test waits on the payment record rather than on the dialog closing, then checks
        // Realized.
        waitUntil(() -> TestSupport.scalar(c, "SELECT COUNT(*) FROM paymentrecord WHERE DocumentID = ?", secondId) == 1);
        assertEquals(1, TestSupport.scalar(c, "SELECT Realized FROM document WHERE DocumentID = ?", secondId), "overpaid is realized");
    }

    /** The sales overview lists the article with the sold quantity and value (goods and the services' screen). */
    @Test
    void salesOverviewShowsArticle() throws Exception {
        // IZPP is the goods sales overview; the VAT button below prints a report named
        // SalesProductsByVatAndExcise instead of the product lines.
        TestSupport.menu(root, "IZPP");
        TestSupport.waitFor(root, "btnSalesProducts");
        TestSupport.fire(root, "btnSalesProducts");
        List<String> line = row(preview("Pregled prodaje"), name);
        // Either number form is accepted, since the cell may print 3 as "3.0" or "3".
        assertTrue(line.contains("3.0") || line.contains("3"), line.toString());
        assertTrue(line.contains("600.0") || line.contains("600"), line.toString());
        // The VAT button shows its own report, not the product sales above.
        TestSupport.fire(root, "btnSalesProductsByVat");
        JasperPrint vat = preview("Pregled prodaje");
        assertEquals("SalesProductsByVatAndExcise", vat.getName());

        // IZPPU is the services' screen. Its price-list button is awaited only to know the screen
        // is loaded; its line must read exactly code, name, 3 and 600.
        TestSupport.menu(root, "IZPPU");
        TestSupport.waitFor(root, "btnSalesProductsByPriceList");
        TestSupport.fire(root, "btnSalesProducts");
        assertEquals(List.of(code, name, n(3), n(600)), row(preview("Pregled prodaje"), name));
    }

    /** Sold articles of the work day, on the screen and in the printed report. */
    @Test
    void soldArticlesListsArticle() throws Exception {
        TestSupport.menu(root, "PROART");
        TableView<?> table = (TableView<?>) TestSupport.waitFor(root, "tvReportTable");
        // Printing waits until the table has loaded, so the report is not empty.
        waitUntil(() -> TestSupport.onFx(() -> table.getItems().size() > 0));
        TestSupport.fire(root, "btnPrint");
        List<String> line = row(viewer(), name);
        // The last three cells are the quantity, the unit price and the value: 3 × 200 = 600.
        assertEquals(List.of(n(3), n(200), n(600)), line.subList(line.size() - 3, line.size()));
    }

    /** Sales by day grow by the sale in cash; the analysis by hour shows the article in its hour. */
    @Test
    @SuppressWarnings("unchecked")
    void salesByDayAndHour() throws Exception {
        TestSupport.menu(root, "IZVPRPODANIMA");
        TestSupport.waitFor(root, "tblReportData");
        TestSupport.fire(root, "btnPrint");
        List<String> total = row(viewer(), "Ukupno:");
        // Cell 0 is "Ukupno:", cell 1 the day's revenue and cell 2 its cash part; both grow by the
        // 600 paid in cash.
        assertEquals(n(revenueBefore + 600), total.get(1));
        assertEquals(n(cashBefore + 600), total.get(2));

        TestSupport.menu(root, "POSAT");
        TestSupport.waitFor(root, "btnSalesByHoursKolicina");
        TestSupport.onFx(() -> {
            // The hours run from the first work day's opening time; this day is taken whole.
            root.lookupAll(".spinner").forEach(s -> ((Spinner<LocalTime>) s).getValueFactory().setValue(LocalTime.MIN));
            return null;
        });
        TestSupport.fire(root, "btnSalesProducts");
        List<String> line = row(preview("Pregled prodaje"), name);
        // Cells 2 and 3 of the article's line are the quantity 3 and the value 600.
        assertEquals(List.of(n(3), n(600)), line.subList(2, 4));

        // A clerk without the manager role is held to his own sales, and the till's sale is not his.
        long clerk = insert("INSERT INTO `user` (UserName, Password, FirstName) VALUES (?, ?, 'Referent')", "ref" + code, "33" + code);
        // The clerk gets every menu row the admin user (found by password 928374) has, so POSAT
        // opens for the clerk too.
        insert("INSERT INTO posmenuuser (UserID, PosMenuID) SELECT ?, m.PosMenuID FROM posmenuuser m JOIN `user` u ON u.UserID = m.UserID WHERE u.Password = '928374'", clerk);
        StackPane own = new StackPane();
        Stage ownStage = TestSupport.openBackOffice(own, "33" + code);
        try {
            TestSupport.menu(own, "POSAT");
            TestSupport.waitFor(own, "btnSalesByHoursKolicina");
            TestSupport.onFx(() -> {
                own.lookupAll(".spinner").forEach(s -> ((Spinner<LocalTime>) s).getValueFactory().setValue(LocalTime.MIN));
                return null;
            });
            TestSupport.fire(own, "btnSalesProducts");
            JasperPrint clerks = preview("Pregled prodaje");
            // row() throws AssertionError when no line holds the text, so assertThrows checks that
            // the article is absent from the clerk's report.
            assertThrows(AssertionError.class, () -> row(clerks, name), "another operator's sale is left out");
        } finally {
            // The back office of the other tests goes on as the admin.
            TestSupport.onFx(() -> { ownStage.close(); TestSupport.controller().setUser(User.getFromDb("928374", c)); return null; });
        }
    }

    /** Turnover by VAT rate and excise for the day grows by the sale and its 20 % VAT. */
    @Test
    void turnoverByVatAndExcise() throws Exception {
        TestSupport.menu(root, "EXCTAX");
        TableView<?> table = (TableView<?>) TestSupport.waitFor(root, "tvReportTable");
        waitUntil(() -> TestSupport.onFx(() -> table.getItems().size() > 0));
        TestSupport.fire(root, "btnPrint");
        List<String> total = row(viewer(), "Ukupno:");
        // Cell 4 is the VAT and cell 5 the total; 600 with 20 % VAT inside carries 600 × 20 / 120
        // = 100 of tax.
        assertEquals(n(taxBefore + 100), total.get(4));
        assertEquals(n(totalBefore + 600), total.get(5));
    }

    /** Sales by the article's additional field, in the table, the report and the Excel file. */
    @Test
    void salesByAdditionalField() throws Exception {
        TestSupport.menu(root, "PRODODPO");
        TableView<?> fields = (TableView<?>) TestSupport.waitFor(root, "tblAdtionalField");
        TestSupport.onFx(() -> {
            TableView<rs.dorvenor.master.dal.product.AditionalField> t = cast(fields);
            // Only the field made in data() is selected; if it were missing, nothing would be
            // selected and get(0) below would fail.
            t.getItems().stream().filter(f -> f.getAditionalFieldID() == fieldId).findFirst().ifPresent(f -> t.getSelectionModel().select(f));
            return null;
        });
        TableView<AditionalFieldSalesReportModel> sums = cast(root.lookup("#tblAfdSumary"));
        // The first summary row is this field's only value, summed over the article's 600.
        assertEquals(600, TestSupport.onFx(() -> sums.getItems().get(0).getValuePerAditionalFieldDetail()), 0.001);
        TestSupport.fire(root, "btnConfirm");
        List<String> line = row(viewer(), name);
        assertEquals(List.of(n(3), n(200), n(600)), line.subList(line.size() - 3, line.size()));

        File file = File.createTempFile("dodatna-polja", ".xlsx");
        // The export runs through the model directly, for today and the field name "Polje " +
        // code, rather than through the screen.
        new AditionalFieldSalesReportExcelExport().articleReportToExcel(file, new AditionalFieldSalesReportModel()
                .getAfdReportData(c, Settings.fromLocalDate(LocalDate.now()), Settings.fromLocalDate(LocalDate.now()), "Polje " + code));
        // POI prints numeric cells with a decimal part, so 600 reads "600.0".
        assertTrue(excelRow(file, name).contains("600.0"), "the exported file holds the article's value");
    }

    /** The list of sales holds the bill's line; its Excel export opens again with the same figures. */
    @Test
    void listOfSalesExportsToExcel() throws Exception {
        TestSupport.menu(root, "IZLPR");
        TableView<ListOfSaleAndReservationsModel> table = cast(TestSupport.waitFor(root, "tblSalesList"));
        ListOfSaleAndReservationsModel line = TestSupport.onFx(() -> table.getItems().stream()
                .filter(m -> name.equals(m.getProductName())).findFirst().orElseThrow());
        assertEquals(3, line.getQuantity(), 0.001);
        assertEquals(600, line.getSelValueWithRabat(), 0.001);
        // The member is on this one bill only, so the query yields the bill's number.
        assertEquals(String.valueOf(scalar("SELECT Number FROM document WHERE PersonID = " + memberId)), line.getDocNumber(), "the Dokument column holds the bill's number");
        File file = File.createTempFile("lista-prodaje", ".xlsx");
        // The table's items are written to the file and read back by excelRow.
        ListOfSaleAndReservationsModel.listOfsaleToExcel(file, TestSupport.onFx(() -> table.getItems()));
        List<String> cells = excelRow(file, name);
        assertTrue(cells.contains("3.0") && cells.contains("600.0"), cells.toString());
    }

    /** The stock list after the receipt and the sale, its print, and the article's stock card (from the list). */
    @Test
    void stockListAfterReceiptAndSale() throws Exception {
        TestSupport.menu(root, "IZSZB");
        TableView<Product> table = cast(TestSupport.waitFor(root, "table"));
        // btnShow loads the list, and the filter by code then leaves the article as the first
        // item.
        TestSupport.fire(root, "btnShow");
        waitUntil(() -> TestSupport.onFx(() -> table.getItems().size() > 0));
        TestSupport.onFx(() -> { ((TextField) root.lookup("#tfFilter")).setText(code); return null; });
        Product product = TestSupport.onFx(() -> table.getItems().get(0));
        // 10 received minus 3 sold leaves 7 in stock, and 7 × 200 = 1400 is the financial value.
        assertEquals(7, product.getStock(), 0.001);
        assertEquals(Settings.getNumberFormat(2, false).format(1400.0), TestSupport.onFx(() -> ((Label) root.lookup("#lblFinansijskaVrednost")).getText()));
        TestSupport.fire(root, "btnPrint");
        // Cells 4 to 8 are the stock 7, the purchase price 100, the purchase value 700, the
        // selling price 200 and the selling value 1400.
        assertEquals(List.of(n(7), n(100), n(700), n(200), n(1400)), row(preview("Povrat"), name).subList(4, 9));

        TableRow<?> row = TestSupport.onFx(() -> {
            table.getSelectionModel().select(product);
            // layout() creates the row cells, so the product's TableRow can be found among them.
            table.layout();
            return (TableRow<?>) table.lookupAll(".table-row-cell").stream().filter(r -> ((TableRow<?>) r).getItem() == product).findFirst().orElseThrow();
        });
        // A primary double click (click count 2) on the row opens the stock card. It is posted
        // without waiting, and the test then waits for the card's window.
        Platform.runLater(() -> row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, true, false, false, true, false, false, null)));
        // The card runs to the end of the last closed work day: the open day's sale is not on it yet.
        Stage card = TestSupport.waitForWindow("Pregled robne kartice", "Štampa");
        // Only the 10 received count on the card, since the sale belongs to the open day.
        assertEquals("10.0", TestSupport.onFx(() -> ((Label) card.getScene().lookup("#lblStanje")).getText()));
        TestSupport.fire(card.getScene().getRoot(), "btnPrint");
        JasperPrint print = preview("Robna kartica artikla");
        TestSupport.fire(card.getScene().getRoot(), "btnCancel");
        // The print's totals line shows 10 in and 0 out.
        assertEquals(List.of("Ukupno:", n(10), n(0)), row(print, "Ukupno:"));
        assertEquals(List.of("Krajnje stanje", n(10)), row(print, "Krajnje stanje"));
    }

    /** The price difference (RUC) of the sold pieces and the specification of the supplier's receipts. */
    @Test
    void priceDifferenceAndSpecification() throws Exception {
        TestSupport.menu(root, "RUC");
        TableView<?> table = (TableView<?>) TestSupport.waitFor(root, "tableRUC");
        TestSupport.fire(root, "btnShow");
        waitUntil(() -> TestSupport.onFx(() -> table.getItems().size() > 0));
        TestSupport.fire(root, "btnPrint");
        List<String> line = row(viewer(), name);
        // Cells 1 to 7: quantity 3, purchase price with VAT 120 (100 + 20 %), selling price 200
        // and a difference of 80 per piece; then 360, 600 and 240 for the three pieces.
        assertEquals(List.of(n(3), n(120), n(200), n(80), n(360), n(600), n(240)), line.subList(1, 8), "purchase price with VAT");

        TestSupport.menu(root, "IZSPK");
        org.controlsfx.control.CheckComboBox<Person> persons = cast(TestSupport.waitFor(root, "clvPerson"));
        TestSupport.onFx(() -> {
            // Checking only this class's supplier limits the specification to its receipt.
            persons.getItems().stream().filter(p -> p.getPersonID() == supplierId).forEach(p -> persons.getCheckModel().check(p));
            return null;
        });
        TestSupport.fire(root, "btnDisplay");
        JasperPrint print = preview("Specifikacija");
        // Cell 4 of the receipt's line, found by its external number, is the value of 1000.
        assertEquals(n(1000), row(print, "F-" + code).get(4));
        assertEquals(List.of("Ukupno:", n(1000)), row(print, "Ukupno:"));
    }

    /** The loyal customer's bills and the totals per customer. */
    @Test
    void loyalCustomerBills() throws Exception {
        TestSupport.menu(root, "IZSK");
        TableView<Person> members = cast(TestSupport.waitFor(root, "tvTable1"));
        TableView<?> bills = (TableView<?>) root.lookup("#tvTable2");
        TestSupport.onFx(() -> {
            // Selecting the member fills the bills table, which holds the one till bill.
            members.getItems().stream().filter(p -> p.getPersonID() == memberId).forEach(p -> members.getSelectionModel().select(p));
            return null;
        });
        assertEquals(1, (int) TestSupport.onFx(() -> bills.getItems().size()));
        assertEquals(String.valueOf(scalar("SELECT Number FROM document WHERE PersonID = " + memberId)),
                TestSupport.onFx(() -> ((rs.dorvenor.master.dal.document.Document) bills.getItems().get(0)).getFullNumber()), "the bill-number column holds the bill's number");
        TestSupport.fire(root, "btnPrintList");
        // The list's totals show 600 twice; the print of all bills shows 600, 0 and 600.
        assertEquals(List.of("Ukupno:", n(600), n(600)), row(preview("Povrat"), "Ukupno:"));
        TestSupport.fire(root, "btnPrint");
        assertEquals(List.of("Ukupno:", n(600), n(0), n(600)), row(preview("Svi racuni"), "Ukupno:"));

        TestSupport.menu(root, "IZSKR");
        TestSupport.waitFor(root, "tcCardNumber");
        TestSupport.fire(root, "btnPrint");
        // The per-customer line: card number, first name, last name (the code) and 600, 0, 600.
        assertEquals(List.of("K" + code, "Lojalni", code, n(600), n(0), n(600)), row(preview("Svi racuni po kupcu"), "K" + code));
        // The bill was paid in cash: the card payments leave the member out of the list.
        TableView<Person> listed = cast(root.lookup("#tvTable"));
        ComboBox<PaymentMethod> payment = cast(root.lookup("#cbNacinPlacanja"));
        // Payment method 2 removes the member from the list and method 1 brings them back; each
        // change is awaited, since the list refreshes on its own.
        TestSupport.onFx(() -> { payment.getSelectionModel().select(payment.getItems().stream().filter(pm -> pm.getPaymentMethodID() == 2).findFirst().get()); return null; });
        waitUntil(() -> TestSupport.onFx(() -> listed.getItems().stream().noneMatch(p -> p.getPersonID() == memberId)));
        TestSupport.onFx(() -> { payment.getSelectionModel().select(payment.getItems().stream().filter(pm -> pm.getPaymentMethodID() == 1).findFirst().get()); return null; });
        waitUntil(() -> TestSupport.onFx(() -> listed.getItems().stream().anyMatch(p -> p.getPersonID() == memberId)));
        // A period ending yesterday leaves today's bill out.
        TestSupport.onFx(() -> { ((DatePicker) root.lookup("#dpDanDo")).setValue(LocalDate.now().minusDays(1)); return null; });
        TestSupport.fire(root, "btnPrint");
        JasperPrint yesterday = preview("Svi racuni po kupcu");
        assertThrows(AssertionError.class, () -> row(yesterday, "K" + code), "today's bill is not in the period");
    }

    /** The day's KEP book holds the receipt at its selling value; the yearly KEP asks for locked documents first. */
    @Test
    void kepBook() throws Exception {
        TestSupport.menu(root, "KEPK");
        TableView<?> days = (TableView<?>) TestSupport.waitFor(root, "tableWD");
        waitUntil(() -> TestSupport.onFx(() -> days.getItems().size() > 0));
        // The last work day in the table is selected; its KEP line for the receipt holds the
        // selling value 10 × 200 = 2000 and 0.
        TestSupport.onFx(() -> { days.getSelectionModel().selectLast(); return null; });
        TestSupport.fire(root, "btnPrint");
        assertEquals(List.of("Prijemnica", String.valueOf(receiptNumber), n(2000), n(0)), row(preview("KEP knjiga"), String.valueOf(receiptNumber)));

        TestSupport.menu(root, "IZKEP");
        TestSupport.waitFor(root, "cbKepYear");
        TestSupport.fire(root, "btnShow");
        Stage alert = TestSupport.waitForWindow("Upozorenja", "U redu");
        // The yearly KEP warns first, with a text that holds "nisu zakljucani".
        assertTrue(TestSupport.texts(alert.getScene().getRoot()).contains("nisu zakljucani"));
        TestSupport.press(alert.getScene().getRoot(), "U redu");
        // A period with no work day can't be loaded, and says so.
        TestSupport.onFx(() -> {
            ((DatePicker) root.lookup("#dpFrom")).setValue(LocalDate.of(1990, 1, 1));
            ((DatePicker) root.lookup("#dpTo")).setValue(LocalDate.of(1990, 1, 2));
            return null;
        });
        TestSupport.fire(root, "btnShow");
        TestSupport.press(TestSupport.waitForWindow("Greška", "U redu").getScene().getRoot(), "U redu");
    }

    // ---------------------------------------------------------------- helpers

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        // An unchecked generic cast that lets looked-up nodes be assigned to typed variables; a
        // wrong type surfaces only where an element is used.
        return (T) o;
    }

    /**
     * Binds the values to the placeholders in order, from index 1. It returns the first generated
     * key, or 0 when the statement gives none.
     */
    private static long insert(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            return keys.next() ? keys.getLong(1) : 0;
        }
    }

    /**
     * Reads the first column of the first row, or 0 when there is no row; an SQL NULL also reads
     * as 0 through getLong.
     */
    private static long scalar(String sql) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }


    /** A number as the reports print it (#,##0.00 in the default locale). */
    private static String n(double value) {
        // The default locale sets the separators, so in an English locale 1400 gives "1,400.00".
        return new DecimalFormat("#,##0.00").format(value);
    }

    /** The filled report of the print preview dialog with this title; the dialog is closed. */
    private static JasperPrint preview(String title) throws Exception {
        Stage dialog = TestSupport.waitForWindow(title, "Zatvori");
        return TestSupport.onFx(() -> {
            // The preview's BorderPane holds the JRPrintPreviewPane in its centre; the report is
            // taken and the dialog closed on the FX thread.
            JasperPrint print = ((JRPrintPreviewPane) ((BorderPane) dialog.getScene().getRoot()).getCenter()).getJasperPrint();
            dialog.close();
            return print;
        });
    }

    /** The filled report of the JasperViewer window the code opened (one not read before); the window is closed. */
    private static JasperPrint viewer() throws Exception {
        // The viewer and its context are private fields, reached by reflection to get the
        // JasperPrint shown.
        Field viewer = JasperViewer.class.getDeclaredField("viewer");
        viewer.setAccessible(true);
        Field context = JRViewer.class.getDeclaredField("viewerContext");
        context.setAccessible(true);
        // Polls 300 times at 100 ms, about 30 seconds, before failing. A frame counts only if it
        // is showing, not yet read and has its viewer set.
        for (int i = 0; i < 300; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof JasperViewer && frame.isShowing() && !READ.contains(frame) && viewer.get(frame) != null) {
                    READ.add(frame);
                    JasperPrint print = ((JRViewerController) context.get(viewer.get(frame))).getJasperPrint();
                    // The frame is disposed on the Swing event thread, and the call waits until
                    // that is done.
                    SwingUtilities.invokeAndWait(frame::dispose);
                    return print;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no report viewer");
    }

    /** The texts of the report's line (elements at one height of one page) that holds this text, left to right. */
    private static List<String> row(JasperPrint print, String text) {
        List<String> all = new ArrayList<>();
        for (JRPrintPage page : print.getPages()) {
            // Per page, lines are keyed by absolute height and cells by absolute x, both sorted,
            // so each line reads from top to bottom and left to right.
            Map<Integer, TreeMap<Integer, String>> lines = new TreeMap<>();
            texts(page.getElements(), 0, 0, lines);
            for (TreeMap<Integer, String> line : lines.values()) {
                // The match is on a whole text element, so "Ukupno:" must be printed as a text of
                // its own.
                if (line.containsValue(text)) {
                    return new ArrayList<>(line.values());
                }
                all.addAll(line.values());
            }
        }
        // The failure names the report and lists every text read, which helps locate a moved or
        // renamed cell.
        throw new AssertionError("no line " + text + " in " + print.getName() + ": " + all);
    }

    private static void texts(List<JRPrintElement> elements, int x, int y, Map<Integer, TreeMap<Integer, String>> lines) {
        for (JRPrintElement e : elements) {
            if (e instanceof JRPrintFrame) {
                // A frame's children carry positions relative to the frame, so its offset is added
                // as the recursion goes down.
                texts(((JRPrintFrame) e).getElements(), x + e.getX(), y + e.getY(), lines);
            } else if (e instanceof JRPrintText && ((JRPrintText) e).getFullText() != null) {
                // Texts at the same absolute height share a line; two at the same point keep the
                // last one.
                lines.computeIfAbsent(y + e.getY(), k -> new TreeMap<>()).put(x + e.getX(), ((JRPrintText) e).getFullText());
            }
        }
    }

    /** The cells (as text) of the first sheet's row that holds this text. */
    private static List<String> excelRow(File file, String text) throws Exception {
        try (Workbook wb = WorkbookFactory.create(file)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row r : sheet) {
                List<String> cells = new ArrayList<>();
                // Each cell becomes its toString() text, so numeric cells read like "600.0" and
                // the match is exact.
                r.forEach(cell -> cells.add(cell.toString()));
                if (cells.contains(text)) {
                    return cells;
                }
            }
        }
        // Reached only when the first sheet has no row holding the text.
        throw new AssertionError("no row " + text + " in " + file);
    }
}
