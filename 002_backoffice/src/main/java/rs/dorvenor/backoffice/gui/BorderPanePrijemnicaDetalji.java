/*
 * Lays out the detail rows of a document as ItemPrijemnicaDetalji panes stacked in a scroll pane
 * under a header, and totals their prices. The constructor builds one row per detail, or a single
 * blank row, then refresh numbers the rows, anchors them 50 px apart and wires Tab on each row's
 * margin field to append a new row. deleteItem moves a row from items to deletedItems. getSum and
 * getSumWithDiscount read each row's detail object.
 */
package rs.dorvenor.backoffice.gui;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.PrijemnicaDetailes;

public class BorderPanePrijemnicaDetalji extends BorderPane {
    /**
     * These three nodes are static, so every instance shares one header, scroll pane and row
     * container; refresh on any instance clears and refills that same container.
     */
    private static AnchorPane anchorPane = new AnchorPane();
    public static ScrollPane scrollPane = new ScrollPane();

    private static HeaderPrijemnicaDetalji header = new HeaderPrijemnicaDetalji();
    private ArrayList<ItemPrijemnicaDetalji> items = new ArrayList<>();
    /**
     * Rows removed through deleteItem collect here and are returned by getDeletedItems.
     */
    private ArrayList<ItemPrijemnicaDetalji> deletedItems = new ArrayList<>();
    ScreensController controller;
    private ArrayList<PrijemnicaDetailes> prijemnicaDetalji;
    private int departmentID;

    public BorderPanePrijemnicaDetalji(ScreensController controller, ArrayList<PrijemnicaDetailes> prijemniceDetalji, int departmentID) {
        this.prijemnicaDetalji = prijemniceDetalji;
        this.controller = controller;
        this.departmentID = departmentID;

        this.setTop(header);
        this.setCenter(scrollPane);
        scrollPane.setContent(anchorPane);
        scrollPane.setStyle("-fx-background-color: transparent;");
        anchorPane.setStyle("-fx-background-color: transparent;");
        this.setStyle("-fx-background-color: transparent;");
        // An empty detail list still gets one blank row, so the form starts with a row to fill in.
        if (prijemniceDetalji.isEmpty()) {
            items.add(new ItemPrijemnicaDetalji(controller, departmentID));
        } else populateList(prijemniceDetalji, controller);
        refresh();
    }

    public void refresh() {
        anchorPane.getChildren().clear();
        double offset = 0;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setRedniBroj(i + 1 + ".");
            AnchorPane.setTopAnchor(items.get(i), offset);
            AnchorPane.setLeftAnchor(items.get(i), 0.);
            AnchorPane.setRightAnchor(items.get(i), 0.);
            items.get(i).refresh();
            // Tab in any row's tfMarza field, not only the last, appends a blank row at the end,
            // lays out again and focuses the new row's cbArtikal. setOnKeyPressed replaces the
            // earlier handler, so repeated refreshes do not stack handlers.
            items.get(i).getTfMarza().setOnKeyPressed((KeyEvent keyEvent) -> {
                if (keyEvent.getCode().equals(KeyCode.TAB)) {
                    this.items.add(new ItemPrijemnicaDetalji(controller, departmentID));
                    refresh();
                    items.get(items.size() - 1).getCbArtikal().requestFocus();
                }
            });
            // Rows sit 50 px apart in list order; the third row gets top anchor 100.
            offset += 50.;
            anchorPane.getChildren().add(items.get(i));
        }

        // scroll to the last row once the layout has been updated
        Timer closinTimer = new Timer();
        // The 100 ms delay gives the layout time to update; the scroll itself runs on the FX
        // thread. Cancelling ends the timer's thread after its single run.
        closinTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> scrollPane.setVvalue(scrollPane.getVmax()));
                closinTimer.cancel();
            }
        }, 100);
    }

    /**
     * Each row reloads its product combo before the rows are laid out again.
     */
    public void refreshProducts() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).insertProductIntoComboBox();
        }
        refresh();
    }

    public void setPaneWidth(double width) {
        this.anchorPane.setPrefWidth(width - 20);
    }


    public ArrayList<ItemPrijemnicaDetalji> getItems() {
        return items;
    }

    public void setItems(ArrayList<ItemPrijemnicaDetalji> items) {
        this.items = items;
    }

    /**
     * Does not lay out again; call refresh afterwards for the row to disappear from the pane.
     */
    public void deleteItem(ItemPrijemnicaDetalji item) {
        deletedItems.add(item);
        items.remove(item);
    }

    public ArrayList<ItemPrijemnicaDetalji> getDeletedItems() {
        return deletedItems;
    }


    public void populateList(ArrayList<PrijemnicaDetailes> prijemniceDetalji, ScreensController controller) {
        for (int i = 0; i < prijemniceDetalji.size(); i++) {
            ItemPrijemnicaDetalji item = new ItemPrijemnicaDetalji(controller, departmentID);
            item.setPd(prijemniceDetalji.get(i));
            item.refresh();
            this.items.add(item);
        }
        refresh();
    }

    /**
     * Index of the row whose cbArtikal has focus, or -1 when none has.
     */
    public int getComboBoxInFocus() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCbArtikal().isFocused())
                return i;
        }
        return -1;
    }

    /**
     * Sums price times quantity over all rows; rows at 10.0 times 3 and 5.0 times 2 give 40.0.
     */
    public double getSum() {
        double sum = 0;
        for (int i = 0; i < items.size(); i++) {
            sum += items.get(i).getPd().getPrice() * items.get(i).getPd().getQuantity();
        }
        return sum;
    }

    /**
     * Same as getSum but with the discounted price.
     */
    public double getSumWithDiscount() {
        double sum = 0;
        for (int i = 0; i < items.size(); i++) {
            sum += items.get(i).getPd().getPriceWithDiscount() * items.get(i).getPd().getQuantity();
        }
        return sum;
    }
}
