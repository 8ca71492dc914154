package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;

/**
 * Choice of the buyer category for a new buyer (SCREEN_BACKOFFICE_PERSONS_NEW_CATEGORY_SELECT, opened
 * by the buyers' list): each button opens the add dialog of its category, the one the list also
 * uses to edit a buyer of that category, with the caller's map ("controller", "selectedPerson" null,
 * "personCategory"). The loyalty dialog takes the pressed button as "sourceButton"; its text
 * ("Nova firma", "Novi komitent") picks the company or person form.
 */
public class PersonNewCategorySelectController implements DialogController {

    private HashMap<String, Object> parameter;
    private ScreensController controller;
    /**
     * Starts as cancel, so closing without choosing a category reports cancel.
     */
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    @FXML
    private BorderPane rootPane;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        controller = (ScreensController) parameter.get("controller");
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
    private void companyAction() {
        // This and the cash-buyer button differ only in the title and the dialog they open; both
        // share the caller's map.
        open("Novi komitent (virmansko plaćanje)", ScreensController.DIALOG_ADD_PERSON_BUYER);
    }

    @FXML
    private void cashBuyerAction() {
        open("Novi komitent (gotovinsko plaćanje)", ScreensController.DIALOG_ADD_PERSON_CASHBUYER);
    }

    @FXML
    private void loyalityAction(ActionEvent event) {
        // Put into the shared map before the dialog opens, so the loyalty dialog can read the
        // button text; the entry stays in the caller's map.
        parameter.put("sourceButton", (Button) event.getSource());
        open("Kreiranje novog loyality-ja", ScreensController.DIALOG_ADD_LOYALITY);
    }

    @FXML
    private void cancel() {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    private void open(String title, String dialog) {
        // This dialog reports the add dialog's result, so the caller sees OK only when a buyer was
        // saved; it closes itself either way.
        modalResult = controller.showModalDialog(title, dialog, parameter, rootPane.getScene().getWindow());
        ((Stage) rootPane.getScene().getWindow()).close();
    }
}
