/*
 * Drives the loyalty-group list screen: a table of groups with name and default discount, a
 * name-prefix filter, header sorting, and buttons that open the add/edit dialog. setScreenParent
 * has to run before init, which applies the stylesheet, sizes the right panel and loads the
 * groups. Each load, in init and after the dialog, sets the fresh list as the items and then calls
 * filter(). filter() swaps in a SortedList over a FilteredList and moves the filter field's
 * listener onto the new FilteredList.
 */
package rs.dorvenor.backoffice.controller.financialdiscount;

import java.awt.Toolkit;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.LoyaltyGroup;

public class LoyaltyGroupController implements ControlledScreen {

    /**
     * Set by setScreenParent; every data load, dialog and alert depends on it.
     */
    private ScreensController controller;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<LoyaltyGroup> tableLoyaltyGroup;
    @FXML
    private TableColumn<LoyaltyGroup, String> columnName;
    @FXML
    private TableColumn<LoyaltyGroup, Double> columnDefaultDiscount;
    @FXML
    private TextField tfFilter;
    /**
     * Kept so that filter() can remove the previous listener, which still points at the old
     * FilteredList.
     */
    private ChangeListener<String> filterListener;
    @FXML
    private VBox vBoxRight;

    /**
     * FXML callback that only maps the columns to the name and defaultDiscount properties.
     */
    public void initialize() {
        columnName.setCellValueFactory(new PropertyValueFactory<>("name"));
        columnDefaultDiscount.setCellValueFactory(new PropertyValueFactory<>("defaultDiscount"));
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // For program type 4, 0 or 6, the stylesheets on rootPane are replaced by the one at this
        // path.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        if (rootPane.getScene() != null) {
            // At least 12% of the scene width, so 1280 gives 153.6; the screen width is used until
            // the pane is attached to a scene.
            vBoxRight.setMinWidth(rootPane.getScene().getWidth() * 12 / 100);
        } else {
            vBoxRight.setMinWidth(Toolkit.getDefaultToolkit().getScreenSize().getWidth() * 12 / 100);
        }

        // Must be followed by filter() so that the table shows the sortable, filterable wrapper.
        tableLoyaltyGroup.setItems(LoyaltyGroup.getLoyaltyGroupList(controller));
        filter();
    }

    @Override
    public void setParameter(Object parameter) {
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void actionNew(ActionEvent event) {
        HashMap<String, Object> hm = new HashMap();
        hm.put("controller", controller);
        // A null selectedLoyaltyGroup makes the dialog insert a new group.
        hm.put("selectedLoyaltyGroup", null);

        // The table is reloaded after this call returns, whether or not the group was saved.
        controller.showModalDialog("Loyaliti grupe - Detalji", ScreensController.SCREEN_BACKOFFICE_LOYALTY_GROUP_DIALOG, hm, rootPane.getScene().getWindow());
        tableLoyaltyGroup.setItems(LoyaltyGroup.getLoyaltyGroupList(controller));
        // Filtering is re-applied after each reload so search and sorting survive, though the
        // previous filter text is not re-applied; the previous text listener is replaced.
        filter();
    }

    @FXML
    private void actionEdit(ActionEvent event) {
        if (tableLoyaltyGroup.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap();
            hm.put("controller", controller);
            // Passes the selected object itself, which the dialog edits and updates in place.
            hm.put("selectedLoyaltyGroup", tableLoyaltyGroup.getSelectionModel().getSelectedItem());

            controller.showModalDialog("Loyaliti grupe - Detalji", ScreensController.SCREEN_BACKOFFICE_LOYALTY_GROUP_DIALOG, hm, rootPane.getScene().getWindow());
            tableLoyaltyGroup.setItems(LoyaltyGroup.getLoyaltyGroupList(controller));
            filter();
        } else {
            // Without a selection only an alert is shown and the table keeps its items.
            controller.alert("Obavestenje", "Odaberite loyaliti grupu iz tabele koju zelite da izmenite", rootPane.getScene().getWindow());
        }
    }

    /**
     * Each call replaces the previous text listener, and replaces the table items with a fresh
     * sorted, filtered wrapper.
     */
    private void filter() {
        // Wraps the list set just before; the always-true predicate shows every row at first.
        FilteredList<LoyaltyGroup> filteredData = new FilteredList(tableLoyaltyGroup.getItems(), p -> true);

        // Set the filter Predicate whenever the filter changes.
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) -> {
            filteredData.setPredicate(loyaltyGroup -> {
                // If filter text is empty, display all groups.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Compare the name of every group with filter text.
                String lowerCaseFilter = newValue.toLowerCase();
                // Case-insensitive prefix match: "sil" keeps "Silver" but not "Gold Silver", and a
                // null name never matches a non-empty filter.
                if (loyaltyGroup.getName() != null && loyaltyGroup.getName().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true; // Filter matches name.
                }

                return false; // Does not match.
            });
        };
        tfFilter.textProperty().addListener(filterListener);

        // Wrap the FilteredList in a SortedList. 
        SortedList<LoyaltyGroup> sortedData = new SortedList(filteredData);

        // Bind the SortedList comparator to the TableView comparator.
        // Add sorted (and filtered) data to the table.
        sortedData.comparatorProperty().bind(tableLoyaltyGroup.comparatorProperty());
        // The sorted view follows the table's column sort order, while the source list keeps load
        // order.
        tableLoyaltyGroup.setItems(sortedData);
    }
}
