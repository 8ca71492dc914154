/*
 * Builds a fresh article directly in the database, with one incoming document of 10 pieces and one
 * bill of 3 pieces. It then opens the back office, picks the article on the stock card screen with
 * an end date of tomorrow, and shows the card. It checks the movement rows, the stock label and
 * the printed preview text, then closes the preview and the back office.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.jobs.DocumentJobs.insert;
import static rs.dorvenor.jobs.DocumentJobs.lookup;
import static rs.dorvenor.jobs.DocumentJobs.printedText;
import static rs.dorvenor.jobs.DocumentJobs.product;
import static rs.dorvenor.jobs.DocumentJobs.scalar;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.product.Product;

/**
 * Behind the login, through the back office's menu DORK: the stock card of an article that
 * was received (10 pieces) and sold at the till (3 pieces) today shows both movements and 7 in stock,
 * on screen and in its printout.
 */
@SuppressWarnings("unchecked")
class StockCardJobTest {

    @Test
    void stockCardShowsTheReceiptAndTheSale() throws Exception {
        // The nanoTime suffix keeps each run's article apart; the printout check looks for this
        // tag.
        String tag = "J70-" + System.nanoTime();
        long product = product(tag, 50);
        // Number 7000 is what the printout check finds for this document, whose line brings in 10
        // at price 30 with new price 50.
        long receipt = insert("INSERT INTO document (DocumentTypeID, DocumentStatusID, Number, Year, DepartmentID, PointOfSaleID, Date, DeliveryDate) "
                + "VALUES (1, 1, 7000, YEAR(NOW()), 1, 1, NOW(), NOW())");
        insert("INSERT INTO documentdetails (DocumentID, ProductID, Quantity, Price, PriceWithDiscount, NewPrice, VatID, UnitID) VALUES (?, ?, 10, 30, 30, 50, 1, 1)",
                receipt, product);
        // The bill is tied to the newest work day of point of sale 1.
        long workDay = scalar("SELECT MAX(WorkDayID) FROM workday WHERE PointOfSaleID = 1");
        long bill = insert("INSERT INTO document (DocumentTypeID, DocumentStatusID, Number, Year, PointOfSaleID, WorkDayID, PaymentMethodID, Date) "
                + "VALUES (3, 1, 7000, YEAR(NOW()), 1, ?, 1, NOW())", workDay);
        insert("INSERT INTO documentdetails (DocumentID, ProductID, Quantity, Price, PriceWithDiscount, VatID, UnitID) VALUES (?, ?, 3, 50, 50, 1, 1)",
                bill, product);

        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "DORK");
        // The table appears only once the menu's screen has loaded.
        TestSupport.waitFor(root, "robnaKarticaTable");
        TestSupport.onFx(() -> {
            ((ComboBox<Product>) lookup(root, "cbProduct")).setValue(Product.getByID(product, TestSupport.controller()));
            // The open day's movements count up to the end of the "to" day, i.e. midnight tonight.
            ((DatePicker) lookup(root, "datePickerDoRobnaKartica")).setValue(LocalDate.now().plusDays(1));
            return null;
        });
        TestSupport.press(root, "Prikaži");
        // Rows without movement are dropped, and each remaining row becomes 'in/out' with rounded
        // amounts. The list is sorted so the screen's row order does not matter: the receipt gives
        // '10/0' and the bill '0/3'.
        List<String> moves = TestSupport.onFx(() -> ((TableView<Document>) lookup(root, "robnaKarticaTable")).getItems().stream()
                .filter(d -> d.getUlaz() != 0 || d.getIzlaz() != 0).map(d -> Math.round(d.getUlaz()) + "/" + Math.round(d.getIzlaz()))
                .sorted().collect(Collectors.toList()));
        assertEquals(List.of("0/3", "10/0"), moves, "the sale and the receipt");
        // 10 in less 3 out leaves 7, shown as the double's text.
        assertEquals("7.0", TestSupport.onFx(() -> ((Label) lookup(root, "lblStanje")).getText()));
        // Its print shows the same two movements.
        TestSupport.press(root, "Štampa");
        Stage preview = TestSupport.waitForWindow("Robna kartica artikla", "Zatvori");
        // The preview's text is read before it is closed.
        String printed = TestSupport.onFx(() -> printedText(preview.getScene().getRoot()));
        TestSupport.press(preview.getScene().getRoot(), "Zatvori");
        assertTrue(printed.contains("Robna kartica: " + tag) && printed.contains("Prijemnica br. 7000") && printed.contains("Dnevni promet"), printed);
        TestSupport.onFx(() -> { stage.close(); return null; });
    }
}
