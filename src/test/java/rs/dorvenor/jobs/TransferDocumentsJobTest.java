/*
 * Covers back-office internal transfers through the menu, using DocumentJobs' static helpers for
 * SQL and lookups and a System.nanoTime tag to keep each run's rows apart.
 * internalDeliveryNoteAndItsReceipt writes a delivery note (document type 14) for a tagged buyer
 * and changes its line's quantity through a cell-edit commit. It then prints the note, and writes
 * a type-13 receipt between department 1 and a second department linked to its type-14 dispatch.
 * lockedDayRefusesTransfer runs on two menus with documentLock.active on and a locked type-14
 * document present, and expects a refusal with nothing written. Both tests share secondDepartment
 * and newTransfer.
 */
package rs.dorvenor.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static rs.dorvenor.jobs.DocumentJobs.enter;
import static rs.dorvenor.jobs.DocumentJobs.insert;
import static rs.dorvenor.jobs.DocumentJobs.lookup;
import static rs.dorvenor.jobs.DocumentJobs.printedText;
import static rs.dorvenor.jobs.DocumentJobs.product;
import static rs.dorvenor.jobs.DocumentJobs.scalar;
import static rs.dorvenor.jobs.DocumentJobs.select;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;

/**
 * Behind the login, through the back office's menu: internal transfers. An internal delivery
 * note to an internal buyer is written from the list DIOTP, a line's quantity corrected in the
 * table, the note printed, and the receipt of a transfer between two departments from the list DOIPR.
 */
@SuppressWarnings("unchecked")
class TransferDocumentsJobTest {

    @Test
    void internalDeliveryNoteAndItsReceipt() throws Exception {
        ScreensController sc = TestSupport.controller();
        // The tag becomes the buyer's name and the product's name, so later lookups and the
        // printed text can find them.
        String tag = "J64-" + System.nanoTime();
        long person = insert("INSERT INTO person (PersonTypeID, PersonCategoryID, Name, PIB) VALUES (2, 6, ?, '100000064')", tag);
        long product = product(tag, 150);

        StackPane root = new StackPane();
        Stage stage = TestSupport.openBackOffice(root, "928374");
        TestSupport.menu(root, "DIOTP");
        TestSupport.waitFor(root, "documentsTable");
        TestSupport.press(root, "Nova");
        Stage dialog = TestSupport.waitForWindow("Interna Otpremnica - Detalji", "");
        Node d = dialog.getScene().getRoot();
        TestSupport.onFx(() -> {
            select((ComboBox<Person>) lookup(d, "cbPerson"), p -> p.getPersonID() == person);
            ((ComboBox<Product>) lookup(d, "cbProduct")).setValue(Product.getByID(product, sc));
            TextField q = lookup(d, "tfQuantity");
            q.requestFocus();
            q.setText("3");
            return null;
        });
        TestSupport.fire(d, "btnAdd");
        // Dodaj must add exactly one line before its quantity is edited.
        assertEquals(1, (int) TestSupport.onFx(() -> ((TableView<?>) lookup(d, "tablePrijemniceDetails")).getItems().size()), "Dodaj adds the line");
        // The line's quantity is corrected in the table: the edit reaches the line that is saved.
        TestSupport.onFx(() -> {
            TableView<Object> table = lookup(d, "tablePrijemniceDetails");
            // Finds the quantity column by id and fires an edit-commit event for row 0 with 5.0,
            // as committing a cell edit would, without opening an editor. The saved quantity of 5,
            // not the typed 3, shows that the column's commit handler updated the line.
            TableColumn<Object, Double> column = (TableColumn<Object, Double>) table.getColumns().stream().filter(c -> "tcQuantity".equals(c.getId())).findFirst().get();
            Event.fireEvent(column, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, column), TableColumn.editCommitEvent(), 5.0));
            return null;
        });
        TestSupport.fire(d, "btnSacuvaj");
        // Polls up to 100 × 100 ms = 10 s for this buyer's type-14 document.
        for (int i = 0; i < 100 && scalar("SELECT COUNT(*) FROM document WHERE PersonID = ? AND DocumentTypeID = 14", person) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(5, scalar("SELECT ROUND(dd.Quantity) FROM documentdetails dd JOIN document d ON d.DocumentID = dd.DocumentID "
                + "WHERE d.PersonID = ? AND d.DocumentTypeID = 14 AND dd.ProductID = " + product, person));
        // The newest type-14 document of this buyer is the note just saved; it is selected in the
        // list before printing.
        long note = scalar("SELECT MAX(DocumentID) FROM document WHERE PersonID = ? AND DocumentTypeID = 14", person);
        TestSupport.onFx(() -> {
            select((TableView<Document>) lookup(root, "documentsTable"), doc -> doc.getDocumentID() == note);
            return null;
        });
        TestSupport.fire(root, "btnPrint");
        Stage preview = TestSupport.waitForWindow("Profaktura", "Zatvori");
        String printed = TestSupport.onFx(() -> printedText(preview.getScene().getRoot()));
        TestSupport.press(preview.getScene().getRoot(), "Zatvori");
        // The preview must name the note by its stored Number and include the tag; the printed
        // text is the failure message.
        assertTrue(printed.contains("INTERNA OTPREMNICA " + scalar("SELECT Number FROM document WHERE DocumentID = ?", note)) && printed.contains(tag), printed);

        // The receipt of a transfer from department 1 into a second department of the object.
        long toDepartment = secondDepartment();
        // COALESCE gives 0 when no receipt exists yet, so any higher maximum later means a new
        // receipt was written.
        long lastReceipt = scalar("SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 13");
        Node r = newTransfer(root, "DOIPR", tag, toDepartment);
        // Quantity 2 and ENTER add the picked article as a line of the transfer.
        TestSupport.onFx(() -> {
            ((TextField) lookup(r, "tfQuantity")).setText("2");
            ((TextField) lookup(r, "tfQuantity")).fireEvent(enter());
            return null;
        });
        TestSupport.press(r, "Sačuvaj");
        for (int i = 0; i < 100 && scalar("SELECT COALESCE(MAX(DocumentID), 0) FROM document WHERE DocumentTypeID = 13") == lastReceipt; i++) {
            Thread.sleep(100);
        }
        long receiptId = scalar("SELECT MAX(DocumentID) FROM document WHERE DocumentTypeID = 13");
        assertTrue(receiptId > lastReceipt, "the internal receipt is written");
        assertEquals(toDepartment, scalar("SELECT DepartmentID FROM document WHERE DocumentID = ?", receiptId), "the receipt is the receiving department's");
        // Relationship type 4 links the receipt (child) to its dispatch (parent). Both must carry
        // quantity 2, the receipt in the receiving department and the dispatch in department 1.
        long pair = scalar("SELECT DocumentParentID FROM documentrelationship WHERE DocumentChildID = ? AND RelationshipTypeID = 4", receiptId);
        assertEquals(1, scalar("SELECT DepartmentID FROM document WHERE DocumentID = ? AND DocumentTypeID = 14", pair), "the dispatch is the sending department's");
        assertEquals(2, scalar("SELECT ROUND(Quantity) FROM documentdetails WHERE DocumentID = ? AND ProductID = ?", receiptId, product));
        assertEquals(2, scalar("SELECT ROUND(Quantity) FROM documentdetails WHERE DocumentID = ? AND ProductID = ?", pair, product));
        TestSupport.onFx(() -> { stage.close(); return null; });
    }

    /** A new transfer (the warehouse's and the shop's) on a locked day is refused with a message: no document and no line is written. */
    @ParameterizedTest
    @ValueSource(strings = {"DOIPRW", "DOIPR"})
    void lockedDayRefusesTransfer(String menu) throws Exception {
        // Runs once for the menu DOIPRW and once for DOIPR.
        String tag = "Zakljucano-" + System.nanoTime();
        long product = product(tag, 150);
        long toDepartment = secondDepartment();
        // The highest id before the locked document is inserted; afterwards any document above it
        // other than the locked one counts as written.
        long lastDocument = scalar("SELECT MAX(DocumentID) FROM document");
        long locked = insert("INSERT INTO document (DocumentTypeID, Note, documentLocked) VALUES (14, ?, 1)", tag);
        // Saves the setting so the finally block can restore it and delete the locked document
        // even when an assertion fails.
        String active = TestSupport.string(DocumentJobs.connection(), "SELECT Actual FROM settings WHERE Name = 'documentLock.active'");
        TestSupport.update(DocumentJobs.connection(), "UPDATE settings SET Actual = 'true' WHERE Name = 'documentLock.active'");
        try {
            StackPane root = new StackPane();
            Stage stage = TestSupport.openBackOffice(root, "928374");
            Node r = newTransfer(root, menu, tag, toDepartment);
            // The article line is present, so the refusal is not caused by an empty transfer.
            assertEquals(1, (int) TestSupport.onFx(() -> ((TableView<?>) lookup(r, "table")).getItems().size()), "the article is on the transfer");
            TestSupport.press(r, "Sačuvaj");
            // Saving waits for the "Greska" alert, which is then dismissed before the dialog is
            // cancelled.
            Stage alert = TestSupport.waitForWindow("Greska", "Dokument nije sacuvan");
            TestSupport.press(alert.getScene().getRoot(), "U redu");
            TestSupport.press(r, "Odustani");
            assertEquals(0, scalar("SELECT COUNT(*) FROM documentdetails WHERE ProductID = ?", product), "no line written");
            assertEquals(0, scalar("SELECT COUNT(*) FROM document WHERE DocumentID > ? AND DocumentID <> ?", lastDocument, locked), "no document written");
            TestSupport.onFx(() -> { stage.close(); return null; });
        } finally {
            TestSupport.update(DocumentJobs.connection(), "UPDATE settings SET Actual = ? WHERE Name = 'documentLock.active'", active);
            TestSupport.update(DocumentJobs.connection(), "DELETE FROM document WHERE DocumentID = ?", locked);
        }
    }

    /** A second department of the object, made once. */
    private static long secondDepartment() throws Exception {
        // Reuses the department coded J64 if one exists; otherwise COALESCE returns 0, and a
        // department of object 1 is inserted and its id returned.
        long department = scalar("SELECT COALESCE(MAX(DepartmentID), 0) FROM department WHERE Code = 'J64'");
        return department != 0 ? department
                : insert("INSERT INTO department (ObjectID, Name, ShortName, Code) VALUES (1, 'Veleprodaja J64', 'VP', 'J64')");
    }

    /** A new transfer from the menu's list, from department 1 into toDepartment, with the tagged article picked. */
    private static Node newTransfer(StackPane root, String menu, String tag, long toDepartment) throws Exception {
        // Opens the menu's list and waits for cbObject before pressing Nova. In one FX call it
        // picks sending department 1 and the receiving department, then types the tag into the
        // filter. It takes the first child of gpContainer as the article list, selects row 0 and
        // presses ENTER, relying on the filter having narrowed that list to the tagged article.
        TestSupport.menu(root, menu);
        TestSupport.waitFor(root, "cbObject");
        TestSupport.press(root, "Nova");
        Node r = TestSupport.waitForWindow("Interna prijemnica - Detalji", "").getScene().getRoot();
        TestSupport.onFx(() -> {
            select((ComboBox<Department>) lookup(r, "cbOtpremnoOdeljenje"), dep -> dep.getDepartmentID() == 1);
            select((ComboBox<Department>) lookup(r, "cbPrijemnoOdeljenje"), dep -> dep.getDepartmentID() == toDepartment);
            ((TextField) lookup(r, "tfFilter")).setText(tag);
            ListView<?> list = (ListView<?>) ((javafx.scene.layout.GridPane) lookup(r, "gpContainer")).getChildren().get(0);
            list.getSelectionModel().select(0);
            list.fireEvent(enter());
            return null;
        });
        return r;
    }
}
