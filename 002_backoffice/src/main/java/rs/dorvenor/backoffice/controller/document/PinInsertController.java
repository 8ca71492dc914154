/*
 * Asks for a PIN in a dialog with a headline set by the caller, and sends it through PinRequest.
 * It then checks the returned response line for status codes. A wrong PIN shows a warning and
 * keeps the dialog open. An accepted PIN or a locked card shows a message and closes it, and any
 * other response closes it silently. An IOException only prints its stack trace and leaves the
 * dialog open.
 */
package rs.dorvenor.backoffice.controller.document;

import java.io.IOException;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.newFiscalization.pin.PinRequest;

public class PinInsertController implements DialogController {
    private ScreensController controller;
    private int modalResult;

    @FXML
    private BorderPane rootPane;

    @FXML
    private TextField tfSerialNumber;

    @FXML
    private Label labInputHeadLine;


    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // The window is read from rootPane's scene, so this must run after the scene is attached
        // to its stage.
        controller=(ScreensController) parameter.get("controller");
        String headLine=(String) parameter.get("headLine");
        labInputHeadLine.setText(headLine);
        ((Stage) rootPane.getScene().getWindow()).setResizable(false);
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

    }

    @FXML
    void cancelAction(ActionEvent event) {
        // Cancel sets MODAL_RESULT_CANCEL. Confirm never assigns modalResult, so the caller sees
        // its default value after a confirmed close.
        modalResult=ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();

    }

    @FXML
    void confirmAction(ActionEvent event) {
        String pin=tfSerialNumber.getText().trim();
        PinRequest request=new PinRequest(controller);
        String responseLine="";
        try {
            // 0100 znači da je pin ok
            // 2100 kada je pin pogrešan
            // 2110 kada unese 5 puta pogrešan pin
            // 2210  isto kada unese 5 puta pogrešan pin
            responseLine=request.getResponseLine(pin);
            // The checks are independent substring tests on the whole response line, not a parse
            // of a status field.
            if(pinOk(responseLine))
                controller.alert("Obaveštenje","PIN je u redu. Možete nastaviti sa radom",rootPane.getScene().getWindow());
            if (pinIsNotOK(responseLine)){
                controller.alert("Obavestenje","Pogrešan PIN. Ukoliko unesete pogrešan PIN više od 5 puta kartica će biti blokirana",rootPane.getScene().getWindow());
                // The dialog stays open so the user can try another PIN.
                return;
            }
            if (cardLocked(responseLine))
                controller.alert("Obavestenje","Kartica zaključana, obratite se tehničkoj podršci",rootPane.getScene().getWindow());

            ((Stage) rootPane.getScene().getWindow()).close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean pinIsNotOK(String responseLine) {
        return responseLine.contains("2100");
    }

    private boolean pinOk(String responseLine) {
        return responseLine.contains("0100");
    }

    private boolean cardLocked(String responseLine) {
        return responseLine.contains("2110")||responseLine.contains("2210");
    }
}
