/*
 * Creates or edits one excise. setParameter reads the controller, an optional existing Excise and
 * the title from the map, then pre-fills the fields. confirm validates the value and the name,
 * then inserts a new Excise or updates the given one through the controller, and OK is returned
 * only after that write.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Excise;

/**
 * Excise dialog for DIALOG_ADD_EXCISE: creates an excise, or edits the one passed under
 * "selectedExcise", with the caller's "title" shown at the top; the caller reloads its list.
 */
public class ExciseNewDialogController implements DialogController {

    private ScreensController controller;
    private HashMap<String, Object> parameters;
    /**
     * Null means create mode. When it is set, confirm changes and updates this same object, so the
     * instance taken from the map holds the new values.
     */
    private Excise excise;
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    @FXML
    private BorderPane rootPane;
    @FXML
    private Label title;
    @FXML
    private TextField tfName, tfValue;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        controller = (ScreensController) parameter.get("controller");
        excise = (Excise) parameter.get("selectedExcise");
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            // Clearing first leaves the trgovina sheet as the only stylesheet for program kinds 4
            // and 0, while other kinds keep the layout's own.
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        title.setText((String) parameter.get("title"));
        if (excise != null) {
            tfName.setText(excise.getName());
            // The value is shown in Java's double form, so 12.5 appears as "12.5", which confirm
            // parses back unchanged.
            tfValue.setText(String.valueOf(excise.getValue()));
        }
    }

    @FXML
    private void confirm() {
        double value;
        try {
            // The value is checked before the name, so when both are wrong only the value message
            // shows. "7,5" is accepted as 7.5, and an empty field fails.
            value = Double.parseDouble(tfValue.getText().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            controller.alert("Obaveštenje", "Nepravilan format vrednosti akcize", rootPane.getScene().getWindow());
            return;
        }
        if (tfName.getText().trim().isEmpty()) {
            controller.alert("Obaveštenje", "Unesite naziv akcize", rootPane.getScene().getWindow());
            return;
        }
        if (excise == null) {
            excise = new Excise();
            excise.setName(tfName.getText().trim());
            excise.setValue(value);
            excise.insert(controller);
        } else {
            excise.setName(tfName.getText().trim());
            excise.setValue(value);
            excise.update(controller);
        }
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
