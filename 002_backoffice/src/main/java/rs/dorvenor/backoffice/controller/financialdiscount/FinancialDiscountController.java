/*
 * Drives the financial-discount list screen: a table of discounts with a name-prefix filter,
 * header sorting, an activate/deactivate toggle, and buttons that open the add/edit dialog or
 * delete the selected row. setScreenParent has to run before init, since init and every action
 * read the stored ScreensController. init and each action reload the list from FinancialDiscount
 * and then call filter(), which wraps that list in a FilteredList and a SortedList and installs
 * the result as the table items. The toggle changes the selected object in place, persists it
 * through update and only refreshes the table instead of reloading it.
 */
package rs.dorvenor.backoffice.controller.financialdiscount;

import java.awt.Toolkit;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.FinancialDiscount;

public class FinancialDiscountController implements ControlledScreen {

    /**
     * Set by setScreenParent and passed to every FinancialDiscount data call, alert and dialog; it
     * is null until then.
     */
    private ScreensController controller;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<FinancialDiscount> tableFinancialDiscount;
    @FXML
    private TableColumn<FinancialDiscount, String> columnName;
    @FXML
    private TableColumn<FinancialDiscount, Double> columnValue;
    @FXML
    private TableColumn<FinancialDiscount, Double> columnDiscount;
    @FXML
    private TableColumn<FinancialDiscount, Boolean> columnActive;
    @FXML
    private TextField tfFilter;
    /**
     * The listener currently attached to tfFilter, kept so that filter() can detach it before
     * attaching a new one bound to the newest FilteredList; otherwise listeners would pile up with
     * each reload.
     */
    private ChangeListener<String> filterListener;
    @FXML
    private VBox vBoxRight;
    /**
     * Its label follows the active flag of the selected row: one text for active rows and the
     * other for inactive ones.
     */
    @FXML 
    private Button btnDeactivate;


    /**
     * FXML calls this after injection and before init; the column setup and the handlers attached
     * here stay in place while the items are swapped later.
     */
    public void initialize() {
        columnName.setCellValueFactory(new PropertyValueFactory<>("name"));
        columnValue.setCellValueFactory(new PropertyValueFactory<>("value"));
        columnDiscount.setCellValueFactory(new PropertyValueFactory<>("discount"));
        columnActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        // Shows the Boolean as one of two texts instead of true/false; empty rows clear the text
        // so that a reused cell does not keep an old value.
        columnActive.setCellFactory(column -> {
            return new TableCell<FinancialDiscount, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty) {
                        if (!item) {
                            setText("Ne");
                        } else {
                            setText("Da");
                        }
                    } else {
                        setText("");
                    }
                }
            };
        });

        // On a selection change the button is relabelled to the action it will perform; clearing
        // the selection leaves the last label in place.
        tableFinancialDiscount.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (tableFinancialDiscount.getSelectionModel().getSelectedItem() != null) {
                if (tableFinancialDiscount.getSelectionModel().getSelectedItem().isActive()) {
                    btnDeactivate.setText("Deaktiviraj");
                } else {
                    btnDeactivate.setText("Aktiviraj");
                }
            }
        });
        
        btnDeactivate.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (tableFinancialDiscount.getSelectionModel().getSelectedItem() != null) {
                    // Flips active on the selected object and persists it through update; the row
                    // shows this same object, so no reload is needed.
                    tableFinancialDiscount.getSelectionModel().getSelectedItem().setActive(!tableFinancialDiscount.getSelectionModel().getSelectedItem().isActive());
                    tableFinancialDiscount.getSelectionModel().getSelectedItem().update(controller);

                    if (tableFinancialDiscount.getSelectionModel().getSelectedItem() != null) {
                        if (tableFinancialDiscount.getSelectionModel().getSelectedItem().isActive()) {
                            btnDeactivate.setText("Deaktiviraj");
                        } else {
                            btnDeactivate.setText("Aktiviraj");
                        }
                    }
                }
                // Makes the visible cells re-read their values so the active column shows the new
                // state.
                tableFinancialDiscount.refresh();
            }
        });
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
            // The right panel takes at least 12% of the width, so a 1600-pixel scene gives 192;
            // before the pane is in a scene, the screen width is used instead.
            vBoxRight.setMinWidth(rootPane.getScene().getWidth() * 12 / 100);
        } else {
            vBoxRight.setMinWidth(Toolkit.getDefaultToolkit().getScreenSize().getWidth() * 12 / 100);
        }

        // A fresh list from the data layer; filter() must follow so that the table gets the
        // filtered, sorted wrapper.
        tableFinancialDiscount.setItems(FinancialDiscount.getFinancialDiscountsList(controller));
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
        // A null selectedFinancialDiscount tells the dialog to create a new record rather than
        // edit one.
        HashMap<String, Object> hm = new HashMap();
        hm.put("controller", controller);
        hm.put("selectedFinancialDiscount", null);

        // The list is reloaded after this call returns, whatever the dialog result was.
        controller.showModalDialog("Interna Otpremnica - Detalji", ScreensController.SCREEN_BACKOFFICE_FINANSIJSKI_POPUST_DIALOG, hm, rootPane.getScene().getWindow());
        // The reloaded list is wrapped again by filter(), so the filter box and header sorting
        // keep working.
        tableFinancialDiscount.setItems(FinancialDiscount.getFinancialDiscountsList(controller));
        filter();
    }

    @FXML
    private void actionEdit(ActionEvent event) {
        if (tableFinancialDiscount.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap();
            hm.put("controller", controller);
            // The selected object itself is passed, so the dialog changes it in place before
            // updating it.
            hm.put("selectedFinancialDiscount", tableFinancialDiscount.getSelectionModel().getSelectedItem());

            controller.showModalDialog("Interna Otpremnica - Detalji", ScreensController.SCREEN_BACKOFFICE_FINANSIJSKI_POPUST_DIALOG, hm, rootPane.getScene().getWindow());
            tableFinancialDiscount.setItems(FinancialDiscount.getFinancialDiscountsList(controller));
            filter();
        } else {
            controller.alert("Obavestenje", "Odaberite finansijski popust iz tabele koju zelite da izmenite", rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void actionDelete() {
        if (tableFinancialDiscount.getSelectionModel().getSelectedItem() != null) {
            // Without a selection only the alert is shown; the list is reloaded afterwards in both
            // cases.
            tableFinancialDiscount.getSelectionModel().getSelectedItem().delete(controller);
        } else {
            controller.alert("Obavestenje", "Odaberite finansijski popust iz tabele koju zelite da obrisete", rootPane.getScene().getWindow());
        }
        tableFinancialDiscount.setItems(FinancialDiscount.getFinancialDiscountsList(controller));
        filter();
    }

    /**
     * Wraps the current items in FilteredList and SortedList; every call replaces the previous
     * listener on the filter field.
     */
    private void filter() {
        // The source is whatever setItems installed just before, normally the freshly loaded list;
        // p -> true shows every row until the filter text next changes, so text already in
        // tfFilter is not applied to it.
        FilteredList<FinancialDiscount> filteredData = new FilteredList(tableFinancialDiscount.getItems(), p -> true);

        // Set the filter Predicate whenever the filter changes.
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) -> {
            filteredData.setPredicate(financialDiscount -> {
                // If filter text is empty, display all discounts.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Compare the name of every discount with filter text.
                String lowerCaseFilter = newValue.toLowerCase();

                // Case-insensitive prefix match on the name: the filter "gol" keeps "Gold" but not
                // "Rose Gold". Rows with a null name are hidden whenever the filter is not empty.
                if (financialDiscount.getName() != null && financialDiscount.getName().toLowerCase().startsWith(lowerCaseFilter)) {
                    return true; // Filter matches name.
                }

                return false; // Does not match.
            });
        };
        tfFilter.textProperty().addListener(filterListener);

        // Wrap the FilteredList in a SortedList. 
        SortedList<FinancialDiscount> sortedData = new SortedList(filteredData);

        // Bind the SortedList comparator to the TableView comparator.
        // Add sorted (and filtered) data to the table.
        sortedData.comparatorProperty().bind(tableFinancialDiscount.comparatorProperty());
        // Because of the binding to the table's comparator, header clicks reorder this SortedList
        // while the source list stays in load order.
        tableFinancialDiscount.setItems(sortedData);
    }
}
