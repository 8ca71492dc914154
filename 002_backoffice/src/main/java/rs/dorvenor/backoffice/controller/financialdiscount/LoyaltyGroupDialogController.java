package rs.dorvenor.backoffice.controller.financialdiscount;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.LoyaltyGroup;

/**
 * Modal dialog that creates a loyalty group when none is given, or edits the given instance in
 * place.
 */
public class LoyaltyGroupDialogController implements DialogController {
    
    private ScreensController controller;
    private int modalResult;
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
        // A null or absent selectedLoyaltyGroup selects create mode.
        selectedLoyaltyGroup = (LoyaltyGroup) parameter.get("selectedLoyaltyGroup");
        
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
    
    public int getModalResult() {
        return modalResult;
    }
    
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    @FXML
    private void actionSave() {
        // Only the name is checked; a non-numeric default discount throws from parseDouble.
        if (!tfName.getText().trim().equals("")) {
            if (selectedLoyaltyGroup == null) {
                selectedLoyaltyGroup = new LoyaltyGroup();
                selectedLoyaltyGroup.setName(tfName.getText().trim());
                selectedLoyaltyGroup.setDefaultDiscount(Double.parseDouble(tfDefaultDiscount.getText().trim()));
                selectedLoyaltyGroup.insert(controller);
            } else {
                selectedLoyaltyGroup.setName(tfName.getText().trim());
                selectedLoyaltyGroup.setDefaultDiscount(Double.parseDouble(tfDefaultDiscount.getText().trim()));
                selectedLoyaltyGroup.update(controller);
            }
            
        } else {
            controller.alert("Obavestenje", "Polje za naziv finansijskog popusta ne moze biti prazno", rootPane.getScene().getWindow());
        }
        
        // The result is OK even when the blank-name alert was shown and nothing was saved.
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void actionClose() {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    private void fillAditionalField() {
        if (selectedLoyaltyGroup != null) {
            // Throws if an existing group has a null name.
            tfName.setText(selectedLoyaltyGroup.getName().trim());
            tfDefaultDiscount.setText(String.valueOf(selectedLoyaltyGroup.getDefaultDiscount()));
        } else {
            tfName.setText("");
            // New groups default to a 0 discount, so saving without touching the field still
            // parses.
            tfDefaultDiscount.setText("0");
        }
    }
}
