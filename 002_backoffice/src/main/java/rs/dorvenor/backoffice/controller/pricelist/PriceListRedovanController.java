/*
 * A JavaFX dialog controller that shows the products of one price list's redovan entries in a
 * table and lets the user filter, edit and delete them. setParameter takes the ScreensController
 * and the selected PriceList from the parameter map and fills the products list from
 * PriceListDetailes.getRedovanList. filter() then wraps products in a FilteredList and a
 * SortedList and puts that wrapper into the table. Edit and delete each change one
 * PriceListDetailes in the database, refill products in place, put the raw list back into the
 * table and call filter() again to rebuild the wrappers.
 */
package rs.dorvenor.backoffice.controller.pricelist;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.Product;

public class PriceListRedovanController implements DialogController {

    private ScreensController controller;
    private int modalResult;
    private PriceList selectedPriceList;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<Product> tablePriceListDetails;
    @FXML
    private TableColumn<Product, String> columnProduct;
    @FXML
    private TableColumn<Product, String> columnCode;
    @FXML
    private TableColumn<Product, String> columnBarCode;
    @FXML
    private TableColumn<Product, Double> columnQuantity;
    @FXML
    private TableColumn<Product, Double> columnPrice;
    @FXML
    private TableColumn<Product, Date> columnDate;
    @FXML
    private TextField tfFilter;
    private ChangeListener<String> filterListener;

    private ObservableList<Product> products;

    public void initialize() {
        columnCode.setCellValueFactory(new PropertyValueFactory<>("code"));
        columnProduct.setCellValueFactory(new PropertyValueFactory<>("name"));
        columnBarCode.setCellValueFactory(new PropertyValueFactory<>("barcode"));
        columnQuantity.setCellValueFactory(new PropertyValueFactory<>("stock"));
        columnDate.setCellValueFactory(new PropertyValueFactory<>("priceListDate"));
        // The date column formats its value with the shared Settings date-time formatter instead
        // of relying on Date.toString().
        columnDate.setCellFactory(column -> new TableCell<Product, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused while scrolling, so empty or null-date cells must clear their
                // text, or they would keep a previous row's date.
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Settings.getDateTimeFromatter().format(item));
                }
            }
        });
        columnPrice.setCellValueFactory(new PropertyValueFactory<>("price"));
    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // The map must hold "controller" and "selectedPriceList"; the getVrstaPrograma call below
        // dereferences controller without a null check.
        controller = (ScreensController) parameter.get("controller");
        selectedPriceList = (PriceList) parameter.get("selectedPriceList");

        products = FXCollections.observableArrayList();

        // For program kinds 4, 0 and 6 the default stylesheets are replaced by the trgovina
        // stylesheet.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // getRedovanList is called twice, once for the printed count and once for the loop, so it
        // is evaluated separately each time.
        System.out.println(PriceListDetailes.getRedovanList(selectedPriceList, controller).size());
        for (PriceListDetailes priceListDetailes : PriceListDetailes.getRedovanList(selectedPriceList, controller)) {
            products.add(priceListDetailes.getProduct());
        }

        // The raw list is set first because filter() reads the table's current items and wraps
        // them.
        tablePriceListDetails.setItems(products);

        filter();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    @FXML
    public void commit(ActionEvent event) {

    }

    @FXML
    public void cancel(ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Removing the previous listener keeps repeated calls, made after every edit or delete, from
     * leaving old listeners that update discarded FilteredLists. The new FilteredList starts with
     * a match-all predicate, so text already in tfFilter only applies on its next change.
     */
    private void filter() {
        // This works only while getItems() is still the raw products list; every caller sets it
        // right before calling.
        FilteredList<Product> filteredData = new FilteredList<>(tablePriceListDetails.getItems(), p -> true);
        // Set the filter Predicate whenever the filter changes.
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) -> {
            filteredData.setPredicate(product -> {
                // If filter text is empty, display all products.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Compare name, barcode and code of every product with filter text.
                String lowerCaseFilter = newValue.toLowerCase();

                if (product.getName() != null && product.getName().toLowerCase().contains(lowerCaseFilter)) {
                    return true; // Filter matches name.
                } else if (product.getBarcode() != null && product.getBarcode().toLowerCase().contains(lowerCaseFilter)) {
                    return true; // Filter matches barcode.
                } else if (product.getCode() != null && product.getCode().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }
                return false; // Does not match.
            });
        };
        tfFilter.textProperty().addListener(filterListener);
        // Wrap the FilteredList in a SortedList.
        SortedList<Product> sortedData = new SortedList<>(filteredData);
        // Bind the SortedList comparator to the TableView comparator.
        // Otherwise, sorting the TableView would have no effect.
        sortedData.comparatorProperty().bind(tablePriceListDetails.comparatorProperty());
        // Add sorted (and filtered) data to the table.
        tablePriceListDetails.setItems(sortedData);
    }

    /**
     * Opens the edit dialog for the selected row, then saves the PriceListDetailes that the dialog
     * leaves in hm under "priceListDetail". The value is read only after showModalDialog returns,
     * and update is called on it without a null check.
     */
    @FXML
    private void priceListDetailChange() {
        System.out.println("Izmena");
        Connection connection = controller.getSettings().getConnection();
        HashMap<String, Object> hm = new HashMap<>();
        Product selectedProduct = tablePriceListDetails.getSelectionModel().getSelectedItem();
        if (selectedProduct != null) {
            hm.put("controller", controller);
            hm.put("selectedProduct", selectedProduct);

            controller.showModalDialog("Izmena redovnog cenovnika", ScreensController.SCREEN_PRICE_LISTS_REDOVAN_EDIT, hm, rootPane.getScene().getWindow());

            PriceListDetailes pldEdit = (PriceListDetailes) hm.get("priceListDetail");
            pldEdit.update(connection);
            // products is cleared and refilled in place, then set back into the table so that
            // filter() wraps the fresh list.
            products.clear();
            for (PriceListDetailes priceListDetailes : PriceListDetailes.getRedovanList(selectedPriceList, controller)) {
                products.add(priceListDetailes.getProduct());
            }
            tablePriceListDetails.setItems(products);
            filter();
        } else {
            String message = "Odaberite detalj cenovnika koji želite da izmenite";
            controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
        }
    }

    /**
     * Deletes the detail row linked to the selected product through its priceListDetailsId, with
     * no confirmation prompt, then reloads the list the same way the edit path does.
     */
    @FXML
    private void priceListDetailDelete() {
        System.out.println("Brisanje");
        Connection connection = controller.getSettings().getConnection();
        PriceListDetailes pld;
        Product selectedProduct = tablePriceListDetails.getSelectionModel().getSelectedItem();
        if (selectedProduct != null) {
            pld = PriceListDetailes.getByID(selectedProduct.getPriceListDetailsId(), connection);
            pld.delete(connection);

            products.clear();
            for (PriceListDetailes priceListDetailes : PriceListDetailes.getRedovanList(selectedPriceList, controller)) {
                products.add(priceListDetailes.getProduct());
            }
            tablePriceListDetails.setItems(products);
            filter();
        } else {
            String message = "Odaberite detalj cenovnika koji želite da obrišete";
            controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
        }
    }
}
