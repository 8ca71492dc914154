/*
 * Builds one invoice directly in SQL with a buyer, one line and a linked child document, then
 * switches off the four automatic-print settings. Each Faktura print method runs on the FX thread.
 * The test thread waits for the preview window, pulls the text of its first page, and closes the
 * window before the next layout. A layout passes when its page shows the expected title, the
 * article and shop names, and the buyer's name for every layout except the internal dispatch. The
 * old setting values are written back in finally.
 */
package rs.dorvenor.master.dal.document;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.dorvenor.TestSupport.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.print.JRPrintPreviewPane;

/**
 * Every A4 layout Faktura prints for the back office's documents (invoice, pro-forma, offer,
 * delivery note, wholesale and excise invoices, reservation, order, internal dispatch) fills with
 * the parameters Faktura passes and shows the document's lines, seller and buyer.
 */
class FakturaReportsTest {

    /**
     * While these are on, Faktura could print by itself. They are set to 'false' for the run so
     * only the preview opens.
     */
    private static final String[] AUTO_PRINT = {"automatska.stampa.faktura", "automatska.stampa.veleprodajnefaktura",
        "automatska.stampa.profaktura", "automatska.stampa.otpremnica"};

    @Test
    void everyInvoiceLayoutFillsWithTheDocumentsLinesAndBuyer() throws Exception {
        ScreensController sc = TestSupport.controller();
        Connection c = sc.getSettings().getConnection();
        if (sc.getObject() == null) {
            // Faktura prints the seller from the controller's object, so object 1 is loaded when
            // none is set.
            sc.setObject(rs.dorvenor.master.dal.Object.get(1, c));
        }
        // Run-unique nine-digit PIB: 800000000 plus the clock modulo 99999999. It also makes the
        // buyer's name unique, so the text check finds this buyer.
        String pib = String.valueOf(800000000L + System.currentTimeMillis() % 99999999L);
        long person = insert(c, "INSERT INTO person (PersonTypeID, PersonCategoryID, Name, Address, City, PIB) VALUES (2, 4, 'Kupac F " + pib
                + "', 'Trg 2', 'Niš', '" + pib + "')");
        // Document type 4, number 77. Sum 130 = 2 x 65 from the single line inserted below.
        long doc = insert(c, "INSERT INTO document (DocumentTypeID, Number, Year, FullNumber, CurrencyDate, PersonID, PointOfSaleID, PaymentMethodID, "
                + "Note, Note2, Sum, SumWithDiscount) VALUES (4, 77, 2024, '77', NOW(), " + person + ", 1, 5, 'Napomena F', 'Avans F', 130, 130)");
        insert(c, "INSERT INTO documentdetails (DocumentID, ProductID, Quantity, Price, PriceWithDiscount, VatID) VALUES (" + doc + ", 1, 2, 65, 65, 2)");
        // Child numbered 78, linked under the invoice. The print and printExcise layouts are
        // expected to show 78, all the others 77.
        long child = insert(c, "INSERT INTO document (DocumentTypeID, Number, Year) VALUES (4, 78, 2024)");
        insert(c, "INSERT INTO documentrelationship (DocumentParentID, DocumentChildID) VALUES (" + doc + ", " + child + ")");
        Map<String, String> old = new LinkedHashMap<>();
        for (String name : AUTO_PRINT) {
            old.put(name, scalar(c, "SELECT Actual FROM settings WHERE Name = '" + name + "'"));
            update(c, "UPDATE settings SET Actual = 'false' WHERE Name = '" + name + "'");
        }
        Faktura f = new Faktura();
        f.setDocument(Document.getByID(doc, c));
        // An insertion-ordered map from each print call to the title text its page must contain.
        Map<Consumer<Faktura>, String> layouts = new LinkedHashMap<>();
        layouts.put(x -> x.print(sc, null), "FAKTURA 78");
        layouts.put(x -> x.printExcise(sc, null), "FAKTURA 78");
        layouts.put(x -> x.printVeleprodajnaFaktura(sc, null), "FAKTURA 77");
        layouts.put(x -> x.printVeleprodajnaFakturaBezAkciza(sc, null), "VELEPRODAJNA FAKTURA 77");
        layouts.put(x -> x.printEnglishVeleprodajnaFaktura(sc, null), "INVOICE 77");
        layouts.put(x -> x.printRezervacija(sc, null), "REZERVACIJA 77");
        layouts.put(x -> x.printPorudzbenica(sc, null), "PORUDŽBENICA 77");
        layouts.put(x -> x.printInterno(sc, null), "INTERNA OTPREMNICA 77");
        layouts.put(x -> x.printProfaktura(sc, null), "PROFAKTURA 77");
        layouts.put(x -> x.printPonuda(sc, null), "PROFAKTURA 77");
        try {
            for (Map.Entry<Consumer<Faktura>, String> layout : layouts.entrySet()) {
                // The print methods open windows, so they run on the FX thread. The window title
                // is chosen from the expected text: POR gives Poridzbenica, PROF and INTERNA give
                // Profaktura, anything else gives Faktura.
                Platform.runLater(() -> layout.getKey().accept(f));
                Stage preview = TestSupport.waitForWindow(layout.getValue().startsWith("POR") ? "Poridzbenica"
                        : layout.getValue().startsWith("PROF") || layout.getValue().startsWith("INTERNA") ? "Profaktura" : "Faktura", "Zatvori");
                String printed = TestSupport.onFx(() -> printedText(preview.getScene().getRoot()));
                // Closing each preview before the next layout keeps only one preview window open
                // at a time.
                TestSupport.press(preview.getScene().getRoot(), "Zatvori");
                // The printed text is the failure message, so a missing field can be seen in the
                // report.
                assertTrue(printed.contains(layout.getValue()) && printed.contains("Hleb beli 500g") && printed.contains("Prodavnica 1")
                        && (layout.getValue().startsWith("INTERNA") || printed.contains("Kupac F " + pib)), printed);
            }
        } finally {
            for (Map.Entry<String, String> e : old.entrySet()) {
                update(c, "UPDATE settings SET Actual = '" + e.getValue() + "' WHERE Name = '" + e.getKey() + "'");
            }
        }
    }

    /**
     * Depth-first search for the first JRPrintPreviewPane below node. It returns the full text of
     * every text element on page 0, one per line, or "" when no pane is found. A pane whose page
     * has no text also yields "", so the search goes on to the next child.
     */
    private static String printedText(Node node) {
        if (node instanceof JRPrintPreviewPane) {
            StringBuilder sb = new StringBuilder();
            for (JRPrintElement e : ((JRPrintPreviewPane) node).getJasperPrint().getPages().get(0).getElements()) {
                if (e instanceof JRPrintText) {
                    sb.append(((JRPrintText) e).getFullText()).append('\n');
                }
            }
            return sb.toString();
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                String text = printedText(child);
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * Runs one insert and returns its first generated key, or 0 when the statement generates none.
     */
    private static long insert(Connection c, String sql) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            return keys.next() ? keys.getLong(1) : 0;
        }
    }


    /**
     * Returns the first column of the first row as a string, or null when there is no row.
     */
    private static String scalar(Connection c, String sql) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
