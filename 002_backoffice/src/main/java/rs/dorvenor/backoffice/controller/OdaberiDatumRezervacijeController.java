/*
 * Modal dialog for choosing a reservation expiry date-time, which it writes back into the
 * parameter map the caller passed in.
 */
package rs.dorvenor.backoffice.controller;

import java.time.LocalDateTime;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;

import tornadofx.control.DateTimePicker;

public class OdaberiDatumRezervacijeController implements DialogController {

    private ScreensController controller;
    
    private int modalResult;
    private HashMap<String, Object> parameter;

    @FXML
    private BorderPane rootPane;

    @FXML
    private DateTimePicker dp;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // The caller's own map is kept so confirmAction can write into it; getParameter returns
        // null, so the caller reads the result from its own map.
        this.parameter = parameter;
        controller = (ScreensController)parameter.get("controller");
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // The picker defaults to the current date and time.
        dp.setDateTimeValue(LocalDateTime.now());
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
    private void confirmAction(){
        // Only on confirm is the chosen LocalDateTime stored under datumIstekaRezervacije, before
        // the window closes.
        parameter.put("datumIstekaRezervacije", dp.getDateTimeValue());
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage)rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void closeAction(){
        // Cancel closes the window without touching the map.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)rootPane.getScene().getWindow()).close();
    }
}
