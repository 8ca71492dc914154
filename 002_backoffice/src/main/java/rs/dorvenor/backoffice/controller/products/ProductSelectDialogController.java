/*
 * Shows a searchable table of products in a modal dialog and returns the user's choice through the
 * caller's parameter map. setParameter prepares the columns, double-click on a row and
 * Enter-to-search, then runs a first search with the current filter text. confirm checks the
 * selection and, when asked for, the price before closing with OK.
 */
package rs.dorvenor.backoffice.controller.products;

import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;

/**
 * Product choice for DIALOG_SELECT_PRODUCT: the active products matching the typed text (code,
 * name or barcode); on OK the chosen one goes back under "product" and, when the caller asks for a
 * price ("priceField" true), the typed price under "cena".
 */
public class ProductSelectDialogController implements DialogController {

    private ScreensController controller;
    private HashMap<String, Object> parameters;
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;
    private boolean priceField;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfFilter, tfPrice;
    @FXML
    private Label lblPrice;
    @FXML
    private TableView<Product> table;
    @FXML
    private TableColumn<Product, String> tcCode, tcName, tcBarCode;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        controller = (ScreensController) parameter.get("controller");
        // A missing or non-Boolean "priceField" counts as false. That hides the price field and
        // its label and makes confirm skip price parsing.
        priceField = Boolean.TRUE.equals(parameter.get("priceField"));
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        tfPrice.setVisible(priceField);
        lblPrice.setVisible(priceField);
        tcCode.setCellValueFactory(new PropertyValueFactory<>("code"));
        tcName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcBarCode.setCellValueFactory(new PropertyValueFactory<>("barcode"));
        table.setRowFactory(tv -> {
            TableRow<Product> row = new TableRow<>();
            // A double click on a filled row confirms, the same as the OK button; clicks on the
            // empty rows below the data do nothing.
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    confirm();
                }
            });
            return row;
        });
        // Pressing Enter in the filter field runs a new search.
        tfFilter.setOnAction(e -> search());
        search();
    }

    @FXML
    private void search() {
        // Each search replaces the table's items, so any previous selection is lost.
        table.setItems(FXCollections.observableArrayList(Product.getList(tfFilter.getText().trim(), "Sve", 500,
                controller.getSettings().getConnection())));
    }

    @FXML
    private void confirm() {
        Product product = table.getSelectionModel().getSelectedItem();
        if (product == null) {
            controller.alert("Obaveštenje", "Izaberite artikal iz tabele", rootPane.getScene().getWindow());
            return;
        }
        if (priceField) {
            try {
                // A comma counts as decimal point, so "3,5" is stored as 3.5. An empty field fails
                // parsing and keeps the dialog open.
                parameters.put("cena", Double.parseDouble(tfPrice.getText().trim().replace(',', '.')));
            } catch (NumberFormatException e) {
                controller.alert("Obaveštenje", "Nepravilan format cene", rootPane.getScene().getWindow());
                return;
            }
        }
        // Reached only after any price parsing has succeeded, so "product" and OK are never set
        // with a bad price.
        parameters.put("product", product);
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void cancel() {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return parameters;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }
}
