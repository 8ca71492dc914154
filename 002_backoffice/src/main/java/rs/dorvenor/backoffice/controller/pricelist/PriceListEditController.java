/*
 * Dialog that edits the price and date of one product's price list detail. setParameter takes the
 * controller and the selected product from the map, loads the matching PriceListDetailes record
 * and fills the fields. On confirm, the entered price and date are written into that record in
 * memory, and the record is put into the caller's own parameter map under "priceListDetail" before
 * the window closes. Cancel closes without adding that key, and nothing is saved to the database
 * here.
 */
package rs.dorvenor.backoffice.controller.pricelist;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.Product;

public class PriceListEditController implements DialogController {
    /**
     * Holds the caller's map itself, so the result put into it in confirm is visible to the
     * caller.
     */
    private HashMap<String, Object> parameters;
    private ScreensController controller;
    private Product selectedProduct;
    private PriceListDetailes pld;
    private Connection connection;
    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfProductCode;
    @FXML
    private TextField tfProductBarcode;
    @FXML
    private TextField tfProductName;
    @FXML
    private DatePicker datePickerPldDate;
    @FXML
    private TextField tfProductPrice;

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
        return 0;
    }

    @Override
    public void setModalResult(int modalResult) {

    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        controller = (ScreensController) parameters.get("controller");
        selectedProduct = (Product) parameters.get("selectedProduct");
        connection = controller.getSettings().getConnection();

        // The detail record is found by the product's price list details ID.
        pld = PriceListDetailes.getByID(selectedProduct.getPriceListDetailsId(), connection);

        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        populateFields();
    }

    @FXML
    void confirm(ActionEvent event) {
        LocalDate ld = datePickerPldDate.getValue();

        try {
            // An unparsable price throws NumberFormatException, and an empty date picker makes
            // atStartOfDay throw. Both are caught, an alert is shown and the window stays open.
            // The price is set before the date, so a bad date can leave a new price already on
            // pld.
            pld.setPrice(Double.parseDouble(tfProductPrice.getText()));
            // Stored as midnight at the start of the chosen day in the system time zone.
            pld.setDate(Date.from(ld.atStartOfDay(ZoneId.systemDefault()).toInstant()));

            parameters.put("priceListDetail", pld);
            ((Stage) rootPane.getScene().getWindow()).close();
        } catch (Exception e) {
            String message = "Molim Vas unesite ispravnu cenu";
            controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
            e.printStackTrace();
        }
    }

    @FXML
    void cancel(ActionEvent event) {
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    private void populateFields() {
        tfProductName.setText(selectedProduct.getName());
        tfProductCode.setText(selectedProduct.getCode());
        tfProductBarcode.setText(selectedProduct.getBarcode());
        // The price field starts from the product's price, while the date field starts from the
        // detail record's date.
        tfProductPrice.setText(String.valueOf(selectedProduct.getPrice()));
        datePickerPldDate.setValue(Settings.fromDate(pld.getDate()));
    }
}
