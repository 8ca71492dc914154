/*
 * One controller backs both message layouts. The caller fills a map, and setParameter copies its
 * title and text into the labels, styles the pane and sets the keyboard defaults. A button handler
 * then stores its result and closes the stage, so the caller's showModalDialog can read
 * getModalResult.
 */
package rs.dorvenor.master.controller;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;

/**
 * Message box for AlertDialog.fxml (one OK button) and YesNoDialog.fxml (Yes/No). Reads "title"
 * and "text" from the map; Yes and No set MODAL_RESULT_YES / MODAL_RESULT_NO, OK sets
 * MODAL_RESULT_OK. Each button closes the dialog.
 */
public class MessageDialogController implements DialogController {

    private HashMap<String, Object> parameter;
    /**
     * There is no initializer, so the result stays 0 unless a button handler runs, for example
     * when the window is closed some other way.
     */
    private int modalResult;

    @FXML
    private BorderPane rootPane;
    @FXML
    private Label labelTitle;
    @FXML
    private Label labelText;
    @FXML
    private Button btnOk;
    @FXML
    private Button btnYes;
    @FXML
    private Button btnNo;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        ScreensController controller = (ScreensController) parameter.get("controller");
        // Program kinds 4, 0 and 6 get the trgovina stylesheet on top of the layout's own. Without
        // a controller in the map, the default look stays.
        if (controller != null && (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6)) {
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        labelTitle.setText((String) parameter.get("title"));
        labelText.setText((String) parameter.get("text"));
        // Enter answers OK or Yes, Escape answers No.
        if (btnOk != null) {
            // Each layout injects only its own buttons, so the absent ones are null. A layout with
            // Yes is expected to have No as well.
            btnOk.setDefaultButton(true);
        }
        if (btnYes != null) {
            btnYes.setDefaultButton(true);
            btnNo.setCancelButton(true);
        }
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

    private void close(int result) {
        // The result is stored before the window closes, so it is already set when the caller
        // reads it.
        modalResult = result;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void okAction() {
        close(ScreensController.MODAL_RESULT_OK);
    }

    @FXML
    private void yesAction() {
        close(ScreensController.MODAL_RESULT_YES);
    }

    @FXML
    private void noAction() {
        close(ScreensController.MODAL_RESULT_NO);
    }
}
