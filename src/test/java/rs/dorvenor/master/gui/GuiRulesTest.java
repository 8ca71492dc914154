/*
 * Exercises two GUI helpers on live JavaFX stages: a table cell factory for decimal values and two
 * combo box auto-complete listeners. Each test starts the toolkit and builds its controls inside
 * TestSupport.onFx. It shows them with show so that cells and editors exist, then drives them by
 * setting editor text and firing key events. Finally it checks the committed values, the displayed
 * text, the focus owner and the filtered item lists. Each stage is closed in a finally block, so a
 * failed assertion leaves no window open.
 */
package rs.dorvenor.master.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import rs.dorvenor.TestSupport;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;

/** Numeric table cells (typed numbers commit, other text keeps the value) and the combo boxes' auto-complete. */
class GuiRulesTest {

    /**
     * These are the default locale's own decimal and grouping signs, so the expected cell texts
     * hold under any locale; 1500 with two decimals is expected as 1, GRP, 500, DEC, 00.
     */
    private static final char DEC = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    private static final char GRP = DecimalFormatSymbols.getInstance().getGroupingSeparator();

    @Test
    void numericCellCommitsTypedNumbersOnly() throws Exception {
        TestSupport.startFx();
        TestSupport.onFx(() -> {
            TableView<Product> table = new TableView<>(FXCollections.observableArrayList(product(1500)));
            table.setEditable(true);
            TableColumn<Product, Double> price = new TableColumn<>("Cena");
            price.setCellValueFactory(new PropertyValueFactory<>("price"));
            // The factory gets 2 for the decimals and true for grouping, which the first
            // assertion's text reflects.
            price.setCellFactory(new DoubleTableCellFactory<>(2, true));
            List<Double> commits = new ArrayList<>();
            // A handler set here replaces the column's default commit handler, so it must write
            // the new value into the product itself. The commits list records every committed
            // value, so the test can prove that rejected input commits nothing.
            price.setOnEditCommit(e -> {
                commits.add(e.getNewValue());
                e.getTableView().getItems().get(e.getTablePosition().getRow()).setPrice(e.getNewValue());
            });
            table.getColumns().add(price);
            Stage stage = show(table);
            try {
                // The cell only exists because show has applied CSS and laid out the table before
                // this lookup.
                TableCell<?, ?> cell = cell(table, price);
                assertEquals("1" + GRP + "500" + DEC + "00", cell.getText(), "2 decimals with grouping");

                // Focusing the cell alone is expected to start editing, and the editor then holds
                // the raw 1500 with no grouping sign.
                table.getFocusModel().focus(0, price);
                assertTrue(cell.isEditing(), "a focused cell goes into editing");
                assertEquals("1500", field(cell).getText(), "edited without grouping");
                // Typing 12,5 with a comma commits 12.5 whatever the locale, and the cell then
                // shows it with two decimals as 12, DEC, 50.
                type(cell, "12,5", KeyCode.ENTER);
                assertEquals(List.of(12.5), commits, "a comma is read as the decimal sign");
                assertEquals(12.5, table.getItems().get(0).getPrice());
                assertEquals("12" + DEC + "50", cell.getText());
                assertFalse(cell.isEditing());

                // Each of these texts is not a number: plain letters, a number followed by
                // letters, and the empty string. On Enter each must end editing and leave the
                // shown 12.50 as it was.
                for (String notNumber : new String[] { "abc", "12abc", "" }) {
                    table.edit(0, price);
                    type(cell, notNumber, KeyCode.ENTER);
                    assertFalse(cell.isEditing(), notNumber);
                    assertEquals("12" + DEC + "50", cell.getText(), "'" + notNumber + "' keeps the old value");
                }
                table.edit(0, price);
                // Escape cancels the edit even though 99 is a valid number, so commits must still
                // hold only the one 12.5.
                type(cell, "99", KeyCode.ESCAPE);
                assertEquals(List.of(12.5), commits, "no commit for non-numbers or Escape");
                assertEquals(12.5, table.getItems().get(0).getPrice());
            } finally {
                stage.close();
            }
            return null;
        });
    }

    @Test
    void priceCellGivesFocusBackToTable() throws Exception {
        TestSupport.startFx();
        TestSupport.onFx(() -> {
            TableView<Product> table = new TableView<>(FXCollections.observableArrayList(product(10)));
            table.setEditable(true);
            TableColumn<Product, Double> price = new TableColumn<>("Cena");
            price.setCellValueFactory(new PropertyValueFactory<>("price"));
            // EditingCell receives the table so that, after a commit, it can hand keyboard focus
            // back to it.
            price.setCellFactory(c -> new EditingCell(table));
            price.setOnEditCommit(e -> e.getRowValue().setPrice(e.getNewValue()));
            table.getColumns().add(price);
            // A text field sits before the table, so focus has another node it could move to when
            // the editor closes; the check is that it lands on the table instead.
            Stage stage = show(new VBox(new TextField(), table));
            try {
                TableCell<?, ?> cell = cell(table, price);
                table.edit(0, price);
                // table.edit must move keyboard focus into the cell's editor field, not just
                // switch the cell into editing.
                assertSame(field(cell), stage.getScene().getFocusOwner());
                type(cell, "7.25", KeyCode.ENTER);
                assertEquals(7.25, table.getItems().get(0).getPrice());
                assertSame(table, stage.getScene().getFocusOwner(), "keyboard stays on the table");
            } finally {
                stage.close();
            }
            return null;
        });
    }

    @Test
    void autoCompleteNarrowsByStartOrByContainedText() throws Exception {
        TestSupport.startFx();
        TestSupport.onFx(() -> {
            Person mlin = person("Mlin Petrovac");
            // Both boxes get the same four items: starts is filtered by the beginning of a name,
            // contains by text anywhere in it.
            ComboBox<Person> starts = new ComboBox<>(FXCollections.observableArrayList(
                    person("Petrović doo"), person("petar Kovač"), mlin, person("Zora")));
            ComboBox<Person> contains = new ComboBox<>(FXCollections.observableArrayList(starts.getItems()));
            new AutoCompleteComboBoxListener<>(starts);
            new AutoCompleteComboBoxListenerNew<>(contains);
            Stage stage = show(new VBox(starts, contains));
            try {
                // The upper-case PET matches both names that begin with pet in either case, so
                // matching ignores case. The third item has pet only inside its name, so it is
                // left out by the start matcher.
                assertEquals(List.of("Petrović doo", "petar Kovač"), typeInto(starts, "PET", KeyCode.T));
                assertEquals(List.of("Petrović doo", "petar Kovač", "Mlin Petrovac"), typeInto(contains, "pet", KeyCode.T));
                // Narrowing contains to one item first and then emptying it with Backspace must
                // bring back all four, so filtering starts from the full list each time and not
                // from the last result.
                assertEquals(List.of("Mlin Petrovac"), typeInto(contains, "vac", KeyCode.C));
                assertEquals(List.of("Petrović doo", "petar Kovač", "Mlin Petrovac", "Zora"),
                        typeInto(contains, "", KeyCode.BACK_SPACE), "deleting widens from the full list again");
                // Text that begins a name but then continues differently leaves no items at all.
                assertEquals(List.of(), typeInto(starts, "Mlin x", KeyCode.X));

                // Committing the text in another case and with a trailing space must select the
                // matching Person object itself. Text that matches no item leaves the value null.
                starts.getEditor().setText("mlin petrovac ");
                starts.commitValue();
                assertSame(mlin, starts.getValue(), "typed text becomes the item, not a String");
                starts.getEditor().setText("Nepoznat");
                starts.commitValue();
                assertNull(starts.getValue());

                // Items replaced after the listener was attached are the ones filtered: of the two
                // new names, only the one starting with pe is kept.
                starts.setItems(FXCollections.observableArrayList(person("Novi partner"), person("Petko")));
                assertEquals(List.of("Petko"), typeInto(starts, "pe", KeyCode.E), "a list set later is followed");
            } finally {
                stage.close();
            }
            return null;
        });
    }

    private static Product product(double price) {
        Product p = new Product();
        p.setPrice(price);
        return p;
    }

    private static Person person(String name) {
        Person p = new Person();
        p.setName(name);
        return p;
    }

    /**
     * Wraps root in its own VBox inside a 400 by 300 scene and forces CSS and layout, so that
     * table cells exist before the tests look them up. The root must be a Parent, or the cast
     * fails.
     */
    private static Stage show(Node root) {
        Stage stage = new Stage();
        stage.setScene(new Scene(new VBox(root), 400, 300));
        stage.show();
        root.applyCss();
        ((javafx.scene.Parent) root).layout();
        return stage;
    }

    /**
     * Finds the rendered cell of the given column in row 0 among the nodes with the table-cell
     * style class. It throws NoSuchElementException if that row was not rendered.
     */
    private static TableCell<?, ?> cell(TableView<?> table, TableColumn<?, ?> column) {
        return table.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                .filter(c -> c.getTableColumn() == column && c.getIndex() == 0).findFirst().orElseThrow();
    }

    /**
     * This only holds while the cell is editing, when its graphic is the editor TextField;
     * otherwise the graphic may be null or another node.
     */
    private static TextField field(TableCell<?, ?> cell) {
        return (TextField) cell.getGraphic();
    }

    /**
     * The text is put in first and the key press is fired on the editor afterwards, so the cell
     * reads the finished text when it reacts to Enter or Escape.
     */
    private static void type(TableCell<?, ?> cell, String text, KeyCode key) {
        TextField tf = field(cell);
        tf.setText(text);
        tf.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
    }

    /**
     * The editor text is set first and then a key release is fired on the box itself, the event
     * these listeners filter on here. The returned list is the box's items after filtering, as
     * names.
     */
    private static List<String> typeInto(ComboBox<Person> box, String text, KeyCode key) {
        box.getEditor().setText(text);
        box.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", key, false, false, false, false));
        return box.getItems().stream().map(Person::toString).collect(Collectors.toList());
    }
}
