/*
 * Asks for a serial number for the product passed in by the caller. On confirm, it appends a
 * hyphen and the typed text to that product's name, changing the caller's own object. Cancel
 * closes the window and leaves the name as it was.
 */
package rs.dorvenor.trgovina.controller;

import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.Product;

public class SerijaPopUpController implements DialogController {
    private ScreensController controller;
    /**
     * The caller's Product object. confirmAction changes its name directly instead of returning a
     * value.
     */
    Product product;
    private int modalResult;
    @FXML private BorderPane rootPane;
    @FXML private TextField tfSerialNumber;
    @FXML private Label labInputHeadLine;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // Must run before either button is used, because both actions depend on product.
        this.controller = (ScreensController) parameter.get("controller");
        this.product = (Product) parameter.get("product");

        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() ==6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        String productName = this.product.getName();
        labInputHeadLine.setText("Unesite broj serije za artikal: " + productName);
    }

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

    @FXML
    void cancelAction(ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    void confirmAction(ActionEvent event) {
        String productName = product.getName();
        String serial = tfSerialNumber.getText();
        // For example, the name "Kabel" with serial "A12" becomes "Kabel-A12".
        this.product.setName(productName + "-" + serial);
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }
}
