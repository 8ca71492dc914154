/*
 * Two JUnit tests, each opening its own back office as the admin and driving one document flow
 * through its menu rows, then checking the database by SQL. The first inserts a proforma with one
 * line, reserves it until 23:59 today after a cancelled attempt, prints the reservation and turns
 * it into an order. The second writes an order through the detail dialog, views it and prints it.
 * Each test makes its rows under its own nanoTime tag, which also marks the printout, and closes
 * its stage at the end.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.jobs.DocumentJobs.buyer;
import static rs.dorvenor.jobs.DocumentJobs.insert;
import static rs.dorvenor.jobs.DocumentJobs.lookup;
import static rs.dorvenor.jobs.DocumentJobs.printedText;
import static rs.dorvenor.jobs.DocumentJobs.product;
import static rs.dorvenor.jobs.DocumentJobs.scalar;
import static rs.dorvenor.jobs.DocumentJobs.select;
import static rs.dorvenor.jobs.DocumentJobs.waitFor;

import java.time.LocalDate;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.product.Product;
import tornadofx.control.DateTimePicker;

/**
 * Behind the login, through the back office's menu: a proforma reserved until the end of
 * the day, the reservation listed, printed and turned into an order; an order written, viewed and
 * printed.
 */
@SuppressWarnings("unchecked")
class ReservationOrderJobTest {

    @Test
    void proformaReservedAndTheReservationOrdered() throws Exception {
        // The tag keeps this run's buyer and product apart from others and is looked for in the
        // printed reservation.
        String tag = "J68-" + System.nanoTime();
        long buyer = buyer(tag);
        long product = product(tag, 50);
        // Type 20 is the proforma. Its number is random between 9000 and 9998, and its Sum of 100
        // is 2 × 50 from the line below.
        long proforma = insert("INSERT INTO document (DocumentTypeID, Number, Year, PersonID, PointOfSaleID, Sum, SumWithDiscount) "
                + "VALUES (20, 9000 + FLOOR(RAND() * 999), YEAR(NOW()), ?, 1, 100, 100)", buyer);
        insert("INSERT INTO documentdetails (DocumentID, ProductID, Quantity, Price, PriceWithDiscount, VatID, UnitID) VALUES (?, ?, 2, 50, 50, 1, 1)",
                proforma, product);
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "DOPROF");
        TestSupport.waitFor(root, "cbRealized");
        TestSupport.onFx(() -> {
            // The proforma is selected by id in the documents table before the reserve button acts
            // on it.
            select((TableView<Document>) lookup(root, "documentsTable"), doc -> doc.getDocumentID() == proforma);
            return null;
        });
        // A cancelled expiry date reserves nothing.
        TestSupport.fire(root, "btnRezervisi");
        // Cancelling the date dialog brings up a notice that a date is required. Reservated must
        // stay 0 afterwards.
        TestSupport.press(TestSupport.waitForWindow("Odaberi datum", "Potvrdi").getScene().getRoot(), "Odustani");
        TestSupport.press(TestSupport.waitForWindow("Obavestenje", "Morate odabrati datum").getScene().getRoot(), "U redu");
        assertEquals(0, scalar("SELECT Reservated FROM document WHERE DocumentID = ?", proforma), "the proforma is not marked reserved");
        TestSupport.fire(root, "btnRezervisi");
        Stage date = TestSupport.waitForWindow("Odaberi datum", "Potvrdi");
        TestSupport.onFx(() -> {
            ((DateTimePicker) lookup(date.getScene().getRoot(), "dp")).setDateTimeValue(LocalDate.now().atTime(23, 59));
            return null;
        });
        TestSupport.press(date.getScene().getRoot(), "Potvrdi");
        // The reservation is the newest child of the proforma with document type 29; its line must
        // carry the 2 pieces.
        long reservation = waitFor("SELECT COALESCE(MAX(r.DocumentChildID), 0) FROM documentrelationship r JOIN document d ON d.DocumentID = r.DocumentChildID "
                + "WHERE r.DocumentParentID = ? AND d.DocumentTypeID = 29", proforma);
        assertEquals(2, scalar("SELECT ROUND(SUM(Quantity)) FROM documentdetails WHERE DocumentID = ? AND ProductID = ?", reservation, product));
        assertEquals(1, scalar("SELECT Reservated FROM document WHERE DocumentID = ?", proforma), "the proforma is marked reserved");

        // The active reservations list it; it prints and becomes an order.
        TestSupport.menu(root, "RESER");
        TestSupport.waitFor(root, "cbReservationType");
        TestSupport.onFx(() -> {
            select((TableView<Document>) lookup(root, "tableDocument"), doc -> doc.getDocumentID() == reservation);
            return null;
        });
        // Printing the selected reservation opens a preview titled "Faktura", whose text must hold
        // "REZERVACIJA" with the number and the tag.
        TestSupport.press(root, "Štampa");
        Stage preview = TestSupport.waitForWindow("Faktura", "Zatvori");
        String printed = TestSupport.onFx(() -> printedText(preview.getScene().getRoot()));
        TestSupport.press(preview.getScene().getRoot(), "Zatvori");
        assertTrue(printed.contains("REZERVACIJA " + scalar("SELECT Number FROM document WHERE DocumentID = ?", reservation)) && printed.contains(tag), printed);
        TestSupport.press(TestSupport.waitFor(root, "actionPanel"), "Porudžbenica");
        // The order is found through the relationship type named 'Rezervacija - Porudzbenica'. It
        // must be type 30 and carry the same 2 pieces.
        long order = waitFor("SELECT COALESCE(MAX(DocumentChildID), 0) FROM documentrelationship WHERE DocumentParentID = ? AND RelationshipTypeID = "
                + "(SELECT RelationshipTypeID FROM relationshiptype WHERE Name = 'Rezervacija - Porudzbenica')", reservation);
        assertEquals(30, scalar("SELECT DocumentTypeID FROM document WHERE DocumentID = ?", order));
        assertEquals(2, scalar("SELECT ROUND(SUM(Quantity)) FROM documentdetails WHERE DocumentID = ? AND ProductID = ?", order, product));
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    @Test
    void orderWrittenViewedAndPrinted() throws Exception {
        String tag = "J69-" + System.nanoTime();
        long product = product(tag, 40);
        // The newest order id before this test, so that only an order written afterwards, with
        // this tag as its note, is taken.
        long last = scalar("SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 30");
        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "ORDER");
        TestSupport.waitFor(root, "tableDocument");
        TestSupport.press(root, "Nova");
        Stage dialog = TestSupport.waitForWindow("Prijemnica - Detalji", "");
        Node d = dialog.getScene().getRoot();
        TestSupport.onFx(() -> {
            ((ComboBox<Product>) lookup(d, "cbProduct")).setValue(Product.getByID(product, TestSupport.controller()));
            ((TextField) lookup(d, "tfQuantity")).setText("5");
            ((javafx.scene.control.TextArea) lookup(d, "taNote")).setText(tag);
            return null;
        });
        // Dodaj adds the product line of 5 pieces, and Sačuvaj writes the order and closes the
        // dialog.
        TestSupport.press(d, "Dodaj");
        TestSupport.press(d, "Sačuvaj");
        TestSupport.waitClosed(dialog);
        long order = waitFor("SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 30 AND DocumentID > ? AND Note = ?", last, tag);
        // The saved sum is 5 pieces at the product's 40, giving 200.
        assertEquals(200, scalar("SELECT ROUND(SumWithDiscount) FROM document WHERE DocumentID = ?", order));
        assertEquals(5, scalar("SELECT ROUND(SUM(Quantity)) FROM documentdetails WHERE DocumentID = ? AND ProductID = ?", order, product));

        TestSupport.onFx(() -> {
            select((TableView<Document>) lookup(root, "tableDocument"), doc -> doc.getDocumentID() == order);
            return null;
        });
        TestSupport.press(root, "Pregled");
        Stage view = TestSupport.waitForWindow("Porudzbenica - Detalji", "Zatvori");
        // The view dialog lists the order's single line.
        assertEquals(1, (int) TestSupport.onFx(() -> ((TableView<?>) lookup(view.getScene().getRoot(), "tableDocument")).getItems().size()));
        TestSupport.press(view.getScene().getRoot(), "Zatvori");
        TestSupport.onFx(() -> {
            // The order is selected again after the view dialog is closed, so that printing acts
            // on it.
            select((TableView<Document>) lookup(root, "tableDocument"), doc -> doc.getDocumentID() == order);
            return null;
        });
        TestSupport.press(root, "Štampa");
        Stage preview = TestSupport.waitForWindow("Poridzbenica", "Zatvori");
        String printed = TestSupport.onFx(() -> printedText(preview.getScene().getRoot()));
        TestSupport.press(preview.getScene().getRoot(), "Zatvori");
        // The preview's text must hold "PORUDŽBENICA" with the order's number and the tag written
        // as its note.
        assertTrue(printed.contains("PORUDŽBENICA " + scalar("SELECT Number FROM document WHERE DocumentID = ?", order)) && printed.contains(tag), printed);
        TestSupport.onFx(() -> { stage.close(); return null; });
    }
}
