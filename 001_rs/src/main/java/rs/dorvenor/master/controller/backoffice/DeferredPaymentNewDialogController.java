/*
 * Records one payment from a deferred-payment customer. setParameter keeps the controller and the
 * customer from the map and shows the customer. confirm validates the typed amount and inserts a
 * DeferredRecord through the controller, and only a completed insert ends with MODAL_RESULT_OK.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.Date;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Deferred;
import rs.dorvenor.master.dal.DeferredRecord;

/**
 * A payment received from a deferred-payment customer (DIALOG_ADD_DEFERRED_PAYMENT, opened by the
 * payments list with "controller" and "selectedDeferred"): the amount is recorded against that
 * customer with the current time; the caller reloads its lists.
 */
public class DeferredPaymentNewDialogController implements DialogController {

    private ScreensController controller;
    private HashMap<String, Object> parameter;
    private Deferred selectedDeferred;
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    @FXML
    private BorderPane rootPane;
    @FXML
    private Label lblCustomer;
    @FXML
    private TextField tfAmount;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        controller = (ScreensController) parameter.get("controller");
        selectedDeferred = (Deferred) parameter.get("selectedDeferred");
        // The map must hold a Deferred under selectedDeferred, since a null here throws before the
        // dialog is usable.
        lblCustomer.setText(selectedDeferred.toString());
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return parameter;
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
    private void confirm() {
        double amount;
        try {
            // A comma is taken as the decimal separator, so "12,5" becomes 12.5, but "1.250,50"
            // becomes "1.250.50" and fails to parse.
            amount = Double.parseDouble(tfAmount.getText().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            // An unparsable amount counts as 0, so the single check below rejects it together with
            // zero and negative input and leaves the dialog open.
            amount = 0;
        }
        if (amount <= 0) {
            controller.alert("Upozorenje", "Unesite iznos uplate", rootPane.getScene().getWindow());
            return;
        }
        // The record ties the amount to the selected customer's id and stamps it with the current
        // date and time.
        DeferredRecord record = new DeferredRecord();
        record.setDeferredId(selectedDeferred.getDeferredId());
        record.setDateRecive(new Date());
        record.setAmount(amount);
        record.insert(controller);
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void cancel() {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }
}
