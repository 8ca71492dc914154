/*
 * Helpers for the back-office document UI tests: they create their own products and buyers with
 * plain JDBC inserts, poll the database until an asynchronous save appears, and switch document
 * settings to preview so a report's text can be read from the screen. Every query goes through
 * connection(), which fetches the program's current connection on each call; statements are closed
 * but the connection is left open. previewInsteadOfPrint is meant to be paired with restore, which
 * writes the saved values back.
 */
package rs.dorvenor.jobs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;

import rs.dorvenor.TestSupport;
import rs.dorvenor.print.JRPrintPreviewPane;

/** What the back-office document job tests share: their own rows, lookups and waits. */
final class DocumentJobs {

    private DocumentJobs() {
    }

    @SuppressWarnings("unchecked")
    static <T> T lookup(Node root, String id) {
        // The id becomes a CSS id selector; the unchecked cast means a wrong type fails only at
        // the caller's assignment, and a missing node comes back as null.
        return (T) root.lookup("#" + id);
    }

    static KeyEvent enter() {
        // An Enter press with empty character and text and no modifier keys, for firing at a
        // control.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false);
    }

    /** Selects the first item that matches in a combo box or a table. */
    static <T> void select(ComboBox<T> box, Predicate<T> which) {
        // If nothing matches, get() throws NoSuchElementException, so a wrong predicate fails the
        // test at once.
        box.getSelectionModel().select(box.getItems().stream().filter(which).findFirst().get());
    }

    static <T> void select(TableView<T> table, Predicate<T> which) {
        table.getSelectionModel().select(table.getItems().stream().filter(which).findFirst().get());
    }

    /** An article of its own with a barcode, in department 1 and in the regular price list. */
    static long product(String name, double price) throws Exception {
        // Code, Name and ShortName all take the same name; unit, VAT, category and type are fixed
        // at ID 1.
        long id = insert("INSERT INTO product (Code, Name, ShortName, UnitID, VatID, ProductCategoryID, ProductTypeID) VALUES (?, ?, ?, 1, 1, 1, 1)",
                name, name, name);
        // The barcode is "99" plus the generated id, e.g. id 57 gives "9957", so it is as distinct
        // as the id.
        insert("INSERT INTO barcode (ProductID, BarCode) VALUES (?, ?)", id, "99" + id);
        insert("INSERT INTO productdepartment (ProductID, DepartmentID) VALUES (?, 1)", id);
        insert("INSERT INTO pricelistdetails (PriceListID, ProductID, Price, Date) VALUES (1, ?, ?, '2000-01-01')", id, price);
        return id;
    }

    /** A company buyer ("Firma") of its own. */
    static long buyer(String name) throws Exception {
        // Every buyer made here gets the same PIB and type 2, category 4.
        return insert("INSERT INTO person (PersonTypeID, PersonCategoryID, Name, PIB) VALUES (2, 4, ?, '100000021')", name);
    }

    /** The connection the program uses now (saving dialogs switch it). */
    static Connection connection() throws Exception {
        return TestSupport.controller().getSettings().getConnection();
    }

    static long insert(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // Yields 0 when the statement generates no key.
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    static long scalar(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Both "no row" and SQL NULL (getLong returns 0) come out as 0, which waitFor
                // treats as "not yet".
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /** Waits until the query gives a value other than 0 and returns it. */
    static long waitFor(String sql, Object... args) throws Exception {
        // Up to 100 tries 100 ms apart, about ten seconds plus query time.
        for (int i = 0; i < 100; i++) {
            long v = scalar(sql, args);
            if (v != 0) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing for " + sql);
    }

    /** Turns the automatic printing of these documents off (so they show a preview); returns the old values. */
    static Map<String, String> previewInsteadOfPrint(String... settings) throws Exception {
        Map<String, String> old = new LinkedHashMap<>();
        for (String name : settings) {
            try (PreparedStatement ps = connection().prepareStatement("SELECT Actual FROM settings WHERE Name = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    // A name missing from the table is recorded as null; the later UPDATE matches
                    // no row, so no row is ever created.
                    old.put(name, rs.next() ? rs.getString(1) : null);
                }
            }
            setting(name, "false");
        }
        return old;
    }

    /**
     * The LinkedHashMap from previewInsteadOfPrint replays the settings in the order they were
     * changed.
     */
    static void restore(Map<String, String> old) throws Exception {
        for (Map.Entry<String, String> e : old.entrySet()) {
            setting(e.getKey(), e.getValue());
        }
    }

    private static void setting(String name, String value) throws Exception {
        try (PreparedStatement ps = connection().prepareStatement("UPDATE settings SET Actual = ? WHERE Name = ?")) {
            ps.setString(1, value);
            ps.setString(2, name);
            ps.executeUpdate();
        }
    }

    /** The texts of the first page of the report shown under the node. */
    static String printedText(Node node) {
        if (node instanceof JRPrintPreviewPane) {
            StringBuilder sb = new StringBuilder();
            // Only page 0 is read, and an empty report throws here; each text element is followed
            // by a newline.
            for (JRPrintElement e : ((JRPrintPreviewPane) node).getJasperPrint().getPages().get(0).getElements()) {
                if (e instanceof JRPrintText) {
                    sb.append(((JRPrintText) e).getFullText()).append('\n');
                }
            }
            return sb.toString();
        }
        // Depth-first search: the first child whose subtree yields non-empty text wins, so a
        // preview without text elements is skipped.
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                String text = printedText(child);
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        // An empty string means no preview pane with text was found under the node.
        return "";
    }
}
