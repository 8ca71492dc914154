/*
 * Backs the modal dialog for adding or editing a loyalty group. setParameter reads the
 * ScreensController and the group (null for a new one) from the map, fills the two fields and may
 * swap the stylesheet; it must run before the save or close handlers. actionSave requires a
 * non-blank name and a numeric default discount, then inserts or updates the group and closes with
 * OK. actionClose closes with CANCEL.
 */
package rs.dorvenor.backoffice.controller.financialdiscount;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.LoyaltyGroup;

public class LoyaltyGroupDialogController implements DialogController {
    
    private ScreensController controller;
    /**
     * 0 until a handler sets OK or CANCEL.
     */
    private int modalResult;
    /**
     * When null, Save inserts a new group; otherwise the list's own object is changed and updated.
     */
    private LoyaltyGroup selectedLoyaltyGroup;
    
    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfName;
    @FXML
    private TextField tfDefaultDiscount;
    
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");
        selectedLoyaltyGroup = (LoyaltyGroup) parameter.get("selectedLoyaltyGroup");
        
        fillFields();
        
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
    }
    
    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }
    
    public int getModalResult() {
        return modalResult;
    }
    
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    @FXML
    private void actionSave() {
        // The name must not be blank and the default discount must parse as a number.
        if (!tfName.getText().trim().equals("")) {
            // Parsed once and reused on both the insert path and the update path.
            double defaultDiscount;
            try {
                // "7.5" gives 7.5, while empty text or "7,5" throws and leads to the alert.
                defaultDiscount = Double.parseDouble(tfDefaultDiscount.getText().trim());
            } catch (NumberFormatException e) {
                controller.alert("Obavestenje", "Polje za podrazumevani popust mora biti broj", rootPane.getScene().getWindow());
                return;
            }
            if (selectedLoyaltyGroup == null) {
                // The new group is created only after validation, so a failed save leaves this
                // field null.
                selectedLoyaltyGroup = new LoyaltyGroup();
                selectedLoyaltyGroup.setName(tfName.getText().trim());
                selectedLoyaltyGroup.setDefaultDiscount(defaultDiscount);
                selectedLoyaltyGroup.insert(controller);
            } else {
                selectedLoyaltyGroup.setName(tfName.getText().trim());
                selectedLoyaltyGroup.setDefaultDiscount(defaultDiscount);
                selectedLoyaltyGroup.update(controller);
            }
            
        } else {
            controller.alert("Obavestenje", "Polje za naziv finansijskog popusta ne moze biti prazno", rootPane.getScene().getWindow());
            return;
        }
        
        // The result is OK only after the group was saved.
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void actionClose() {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    private void fillFields() {
        if (selectedLoyaltyGroup != null) {
            // Shown through String.valueOf, so a discount of 5 appears as "5.0".
            tfName.setText(selectedLoyaltyGroup.getName().trim());
            tfDefaultDiscount.setText(String.valueOf(selectedLoyaltyGroup.getDefaultDiscount()));
        } else {
            tfName.setText("");
            // A new group starts at "0", so it can be saved after typing only a name.
            tfDefaultDiscount.setText("0");
        }
    }
}
