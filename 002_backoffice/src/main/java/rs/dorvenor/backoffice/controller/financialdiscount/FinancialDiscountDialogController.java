/*
 * Backs the modal dialog that creates or edits one financial discount. setParameter must run
 * first: it takes the ScreensController and the discount to edit (null for a new one) from the
 * map, fills the fields and may swap the stylesheet. actionSave validates the text fields, writes
 * them into the object and calls insert or update, then closes with an OK result. actionClose
 * closes with CANCEL without saving.
 */
package rs.dorvenor.backoffice.controller.financialdiscount;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.FinancialDiscount;

public class FinancialDiscountDialogController implements DialogController {
    
    private ScreensController controller;
    /**
     * Stays 0 until Save or Close sets it to OK or CANCEL.
     */
    private int modalResult;
    /**
     * When null, Save inserts a new record; otherwise the same object shown in the list is
     * modified and updated.
     */
    private FinancialDiscount selectedFinancialDiscount;
    
    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfName;
    @FXML
    private TextField tfValue;
    @FXML
    private TextField tfDiscount;
    @FXML
    private CheckBox cbActive;
    
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");
        // A missing key gives null, which the dialog treats as a new discount.
        selectedFinancialDiscount = (FinancialDiscount) parameter.get("selectedFinancialDiscount");
        
        fillFields();
        
        // The controller entry must be present, since it is used here and by every alert and save.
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
        // A blank name or a blank or non-numeric value or discount shows an alert and keeps the
        // dialog open without saving.
        if (!tfName.getText().trim().equals("")) {
            try {
                // These parses only validate the input: Double.parseDouble throws
                // NumberFormatException for empty text or a comma decimal such as "12,5", while
                // "12.5" passes.
                Double.parseDouble(tfValue.getText().trim());
                Double.parseDouble(tfDiscount.getText().trim());
            } catch (NumberFormatException e) {
                controller.alert("Obavestenje", "Polja za vrednost i popust moraju biti brojevi", rootPane.getScene().getWindow());
                return;
            }
            if (selectedFinancialDiscount == null) {
                // A new object is built only on this path, from the trimmed field values.
                selectedFinancialDiscount = new FinancialDiscount();
                selectedFinancialDiscount.setName(tfName.getText().trim());
                selectedFinancialDiscount.setValue(Double.parseDouble(tfValue.getText().trim()));
                selectedFinancialDiscount.setDiscount(Double.parseDouble(tfDiscount.getText().trim()));
                selectedFinancialDiscount.setActive(cbActive.isSelected());
                selectedFinancialDiscount.insert(controller);
            } else {
                selectedFinancialDiscount.setName(tfName.getText().trim());
                selectedFinancialDiscount.setValue(Double.parseDouble(tfValue.getText().trim()));
                selectedFinancialDiscount.setDiscount(Double.parseDouble(tfDiscount.getText().trim()));
                selectedFinancialDiscount.setActive(cbActive.isSelected());
                selectedFinancialDiscount.update(controller);
            }
            
        } else {
            controller.alert("Obavestenje", "Polje za naziv finansijskog popusta ne moze biti prazno", rootPane.getScene().getWindow());
            return;
        }
        
        // OK is set and the window closes only after the discount has been saved.
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void actionClose() {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    private void fillFields() {
        if (selectedFinancialDiscount != null) {
            // The name is trimmed for display, and the numbers go through String.valueOf, so 10
            // appears as "10.0".
            tfName.setText(selectedFinancialDiscount.getName().trim());
            tfValue.setText(String.valueOf(selectedFinancialDiscount.getValue()));
            tfDiscount.setText(String.valueOf(selectedFinancialDiscount.getDiscount()));
            cbActive.setSelected(selectedFinancialDiscount.isActive());
        } else {
            // A new record starts with every field empty and the checkbox cleared, so Save fails
            // validation until a value and a discount are typed.
            tfName.setText("");
            tfValue.setText("");
            tfDiscount.setText("");
            cbActive.setSelected(false);
        }
    }
}
