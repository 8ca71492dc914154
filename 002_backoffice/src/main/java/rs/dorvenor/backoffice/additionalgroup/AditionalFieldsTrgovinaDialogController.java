/*
 * Modal dialog that creates or edits one additional group: its name and its Front and Backoffice
 * flags. setParameter takes the controller and an optional group, fills the form from it, then
 * applies the stylesheet. actionSave either inserts a new AditionalField built from the form or
 * updates the passed-in group in place on the settings' connection. The caller reads the result
 * through getModalResult after the window closes.
 */
package rs.dorvenor.backoffice.additionalgroup;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.AditionalField;

public class AditionalFieldsTrgovinaDialogController implements DialogController {

    private ScreensController controller;
    private int modalResult;
    
    /**
     * Null means create mode; otherwise it is the caller's own row object, so saving changes that
     * object even before the caller reloads its table.
     */
    private AditionalField selectedAditionalField;
    
    @FXML private BorderPane rootPane;
    @FXML private TextField tfNaziv;
    @FXML private CheckBox cbFront;
    @FXML private CheckBox cbBackOffice;
    /**
     * Preuzima kontroler i dodatnu grupu iz parametara i popunjava polja.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");
        
        // A missing key also gives null here, which is treated the same as create mode.
        selectedAditionalField = (AditionalField) parameter.get("aditionalField");
        
        fillAditionalField();
        
        // Program kinds 4, 0 and 6 get only the trgovina stylesheet, as on the main screen.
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
     * Ova f-ja sluzi za cuvanje nove ili izmenjene dodatne grupe
     */
    @FXML private void actionSave() {
        // The name is checked after trimming, so a name made only of spaces counts as empty; the
        // stored name is trimmed as well.
        if (!tfNaziv.getText().trim().equals("")) {
            if (selectedAditionalField == null) {
                // The new group takes the name and both checkbox states from the form, and insert
                // stores it; no exception is caught here.
                selectedAditionalField = new AditionalField();
                selectedAditionalField.setName(tfNaziv.getText().trim());
                selectedAditionalField.setFront(cbFront.isSelected());
                selectedAditionalField.setBackoffice(cbBackOffice.isSelected());
                
                selectedAditionalField.insert(controller.getSettings().getConnection());
            }
            else {
                // Editing overwrites all three values from the form, so an unchanged checkbox
                // still writes its current state.
                selectedAditionalField.setName(tfNaziv.getText().trim());
                selectedAditionalField.setFront(cbFront.isSelected());
                selectedAditionalField.setBackoffice(cbBackOffice.isSelected());
                
                selectedAditionalField.update(controller.getSettings().getConnection());
            }
        }
        else controller.alert("Obavestenje", "Polje za naziv dodatne grupe ne moye biti prazno", rootPane.getScene().getWindow()); 
        
        // Reached after saving or after the empty-name alert; the result is set before the window
        // closes.
        modalResult=ScreensController.MODAL_RESULT_OK;
        ((Stage)rootPane.getScene().getWindow()).close();
    }
    /**
     * Ova f-ja sluzi za zatvaranje Dijaloga
     */
    @FXML private void actionClose() {
        // Closing by this action always reports cancel to the caller.
        modalResult=ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)rootPane.getScene().getWindow()).close();
    }
    /**
     * Ova f-ja sluzi za postavljanje vrednosti na checkboxove i textfield
     */
    private void fillAditionalField() {
        // With no group, the form starts empty with both flags unchecked; otherwise it shows the
        // group's trimmed name and stored flags.
        if (selectedAditionalField != null) {
            tfNaziv.setText(selectedAditionalField.getName().trim());
            cbFront.setSelected(selectedAditionalField.isFront());
            cbBackOffice.setSelected(selectedAditionalField.isBackoffice());
        }
        else {
            tfNaziv.setText("");
            cbFront.setSelected(false);
            cbBackOffice.setSelected(false);
        }
    }

}
