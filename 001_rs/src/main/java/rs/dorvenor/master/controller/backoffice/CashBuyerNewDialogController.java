/*
 * Dialog for creating or editing one cash buyer. The caller's map supplies the controller, the
 * title and optionally selectedBuyer, whose presence switches the form to edit mode and prefills
 * it. post builds a new CashBuyer from the fields and inserts it, or updates the record with the
 * selected ID. On success it stores the buyer in the same map under "buyer", sets MODAL_RESULT_OK
 * and closes the window. cancel sets MODAL_RESULT_CANCEL. setParameter must run before post,
 * because post uses the controller and the map that it stores.
 */
package rs.dorvenor.master.controller.backoffice;

import java.sql.SQLException;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.CashBuyer;

public class CashBuyerNewDialogController implements DialogController {

    private ScreensController controller;
    /**
     * Stays at the int default 0 until cancel or a successful post sets it.
     */
    private int modalResult;
    private HashMap<String, Object> parameter;

    private CashBuyer selectedBuyer;
    @FXML
    private TextField tfNaziv;
    @FXML
    private TextField tfMB;
    @FXML
    private TextField tfPIB;
    @FXML
    private TextField tfAddress;
    @FXML
    private TextField tfZip;
    @FXML
    private TextField tfCity;
    @FXML
    private BorderPane rootPane;
    @FXML
    private Label lblTitle;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        // The "controller" key must be present, because the getVrstaPrograma call below
        // dereferences it.
        controller = (ScreensController) parameter.get("controller");

        lblTitle.setText((String) this.parameter.get("title"));

        // A missing key yields null, which leaves the form empty for creating a new buyer.
        this.selectedBuyer = (CashBuyer) parameter.get("selectedBuyer");

        if(controller.getVrstaPrograma() == 4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        if (selectedBuyer != null) {
            fillCashBuyerData(selectedBuyer);
        }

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
    public void cancel(ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
    }

    @FXML
    public void post(ActionEvent evt) {
        CashBuyer buyer = new CashBuyer();
        buyer.setName(tfNaziv.getText());
        buyer.setPIB(tfPIB.getText());
        // Only MB is trimmed; every other field is stored exactly as typed, surrounding spaces
        // included.
        buyer.setMB(tfMB.getText().trim());
        buyer.setAddress(tfAddress.getText());
        buyer.setCity(tfCity.getText());
        buyer.setZIP(tfZip.getText());
        // Records the logged-in user on the buyer for both insert and update.
        buyer.setSysUserAddID(controller.getUser().getSysUserAddID());
        // An SQLException is printed and the dialog stays open without a result.
        if (selectedBuyer == null) {
            try {
                buyer.insert(controller.getSettings().getConnection());
            } catch (SQLException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // The update writes every field from the form and keeps only the ID of the selected
            // buyer.
            buyer.setCashBuyerID(selectedBuyer.getCashBuyerID());
            try {
                buyer.update(controller.getSettings().getConnection());
            } catch (SQLException e) {
                e.printStackTrace();
                return;
            }
        }
        // Written into the caller's own map, so the caller can read the saved buyer after the
        // dialog closes.
        parameter.put("buyer", buyer);
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) ((Node) evt.getSource()).getScene().getWindow()).close();
    }

    private void fillCashBuyerData(CashBuyer cashBuyer) {
        tfNaziv.setText(cashBuyer.getName());
        tfPIB.setText(cashBuyer.getPIB());
        tfMB.setText(cashBuyer.getMB());
        tfAddress.setText(cashBuyer.getAddress());
        tfZip.setText(cashBuyer.getZIP());
        tfCity.setText(cashBuyer.getCity());
    }
}
