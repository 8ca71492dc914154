/*
 * Modal dialog that creates a new subgroup of a given additional group, or renames an existing
 * one. setParameter reads the controller, the parent group and an optional subgroup from the
 * HashMap, fills the label and the name field, then applies the stylesheet. actionSave inserts a
 * new subgroup when none was passed and updates the passed one otherwise. Either way it sets the
 * subgroup's group id from the parent group. The caller reads modalResult after the window closes.
 */
package rs.dorvenor.backoffice.additionalgroup;

import java.sql.SQLException;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;

public class AditionalFieldsSubgroupTrgovinaDialogController implements DialogController {

    private ScreensController controller;
    private int modalResult;
    
    /**
     * Required: fillAditionalField reads its name and actionSave reads its id, so a null group
     * fails in both.
     */
    private AditionalField selectedAditionalField;
    /**
     * Null means create mode; after a successful insert it holds the new row, and a failed insert
     * sets it back to null.
     */
    private AditionalFieldDetails selectedAditionalFieldDetails;
    
    @FXML private BorderPane rootPane;
    @FXML private TextField tfNaziv;
    @FXML private Label lblAditionalField;
    /**
     * Preuzima kontroler, dodatnu grupu i podgrupu iz parametara i popunjava polja.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");
        
        selectedAditionalField = (AditionalField) parameter.get("aditionalField");
        selectedAditionalFieldDetails = (AditionalFieldDetails) parameter.get("aditionalFieldDetails");
        
        // Must run after FXML injection, because it writes to the label and the text field.
        fillAditionalField();
        
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }
    /**
     * Povratna vrednost Modalnog Dialoga.
     */
    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult=modalResult;
    }
    /**
     * Ova f-ja sluzi za cuvanje nove ili izmenjene podgrupe
     */
    @FXML private void actionSave() {
        // The name is checked after trimming, so "   " counts as empty, and it is also saved
        // trimmed, e.g. " Crvena " is stored as "Crvena".
        if (!tfNaziv.getText().trim().equals("")) {

            if (selectedAditionalFieldDetails == null) {
                selectedAditionalFieldDetails = new AditionalFieldDetails();
                selectedAditionalFieldDetails.setName(tfNaziv.getText().trim());
                selectedAditionalFieldDetails.setAditionalFiledID(selectedAditionalField.getAditionalFieldID());
                try {
                    selectedAditionalFieldDetails.insert(controller.getSettings().getConnection());
                } catch (SQLException e) {
                    // A failed insert is reported to the user and the dialog stays open.
                    e.printStackTrace();
                    // Reset to null so that the next save attempts an insert again, instead of an
                    // update of a row that was never stored.
                    selectedAditionalFieldDetails = null;
                    controller.alert("Obavestenje", "Podgrupa nije sacuvana", rootPane.getScene().getWindow());
                    return;
                }
            }
            else {
                selectedAditionalFieldDetails.setName(tfNaziv.getText().trim());
                selectedAditionalFieldDetails.setAditionalFiledID(selectedAditionalField.getAditionalFieldID());
                // The existing object passed in by the caller is changed in place and written back
                // with update on the settings' connection.
                selectedAditionalFieldDetails.update(controller.getSettings().getConnection());
            }
        }
        else controller.alert("Obavestenje", "Polje za naziv dodatne grupe ne moze biti prazno", rootPane.getScene().getWindow());
        
        // Reached after a save or after the empty-name alert; the result is set before the window
        // closes so the caller can read it.
        modalResult=ScreensController.MODAL_RESULT_OK;
        ((Stage)rootPane.getScene().getWindow()).close();
    }
    /**
     * Ova f-ja sluzi za zatvaranje Dijaloga
     */
    @FXML private void actionClose() {
        modalResult=ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)rootPane.getScene().getWindow()).close();
    }
    /**
     * Ova f-ja sluzi za postavljanje vrednosti na label i textfield
     */
    private void fillAditionalField() {
        lblAditionalField.setText("Grupa: " + selectedAditionalField.getName());
        // The existing name is trimmed before it is shown, so stored surrounding spaces are
        // dropped on the next save.
        if (selectedAditionalFieldDetails != null) tfNaziv.setText(selectedAditionalFieldDetails.getName().trim());
        else tfNaziv.setText("");
    }
}
