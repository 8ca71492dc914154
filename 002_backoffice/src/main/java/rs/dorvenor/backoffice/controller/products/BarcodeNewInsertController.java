/*
 * A JavaFX dialog for entering a new barcode, or editing one when "selectedBarcode" is in the
 * parameter map, along with its weight flag. setParameter reads the controller and the existing
 * list "bcList", prefills the fields in edit mode and applies the program-kind stylesheet. It also
 * adds a listener that ticks the weight box whenever the text is exactly five digits.
 * confirmAction puts a new Barcode into the map under "barcode", refuses it if its text already
 * appears in the list, and otherwise closes with MODAL_RESULT_OK.
 */
package rs.dorvenor.backoffice.controller.products;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;

public class BarcodeNewInsertController implements DialogController {

    @FXML
    private BorderPane rootPane;

    @FXML
    private CheckBox cbIsWeight;

    @FXML
    private Button btnCancel;

    @FXML
    private TextField tfNewBarcode;

    @FXML
    private Label lblTittle;

    @FXML
    private Button btnConfirm;

    private Map<String, Object> parameters;
    private ScreensController controller;
    private ObservableList<Barcode> barCodeList;
    private boolean isEdit;
    private Barcode selBarcode;
    private int modalResult;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        controller = (ScreensController) parameter.get("controller");
        barCodeList = (ObservableList<Barcode>) parameter.get("bcList");
        selBarcode = (Barcode) parameter.get("selectedBarcode");
        isEdit = false;
        // Edit mode is decided only by whether a selected barcode was passed in.
        if (selBarcode != null) {
            tfNewBarcode.setText(selBarcode.getBarCode());
            cbIsWeight.setSelected(selBarcode.getIsWeight());
            isEdit = true;
        }

        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // The listener is added after the prefill, so an edited barcode first shows its stored
        // weight flag. Any later text change overwrites a choice made by hand on the checkbox.
        tfNewBarcode.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                if (isWeightCheck(newValue)) {
                    cbIsWeight.setSelected(true);
                } else {
                    cbIsWeight.setSelected(false);
                }
            }
        });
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
    private void cancelAction(ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void confirmAction(ActionEvent event) {
        // The new Barcode always gets id -1L and trimmed text.
        Barcode bc = new Barcode(-1L, tfNewBarcode.getText().trim());
        bc.setIsWeight(cbIsWeight.isSelected());

        // The map entry is written before the duplicate check, so "barcode" is present even when
        // the dialog stays open; only modalResult shows whether it was accepted.
        parameters.put("barcode", bc);
        if (isExsistingBarcode(isEdit)) {
            controller.alert("Obaveštenje", "Barcode vec postoji na listi", rootPane.getScene().getWindow());
            return;
        }
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Examples: "12345" gives true, while "1234", "12a45" and " 1234" give false. Length is
     * measured on the untrimmed text.
     */
    private boolean isWeightCheck(String barcode) {
        if (barcode.length() == 5 && isDigit(barcode))
            return true;
        return false;
    }

    private boolean isDigit(String barcode) {

        String pattern = "[0-9]+";

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(barcode);

        return m.matches();
    }

    /**
     * Comparison is trimmed and case-insensitive. In edit mode a match is counted only when the
     * typed text differs from the selected barcode's own text, so the barcode being edited never
     * counts as its own duplicate. For example, editing "ABC" and typing "abc" counts nothing,
     * while typing another code already in the list counts one.
     */
    private boolean isExsistingBarcode(boolean edit) {
        int bcCount = 0;

        for (Barcode bcBarcode : barCodeList) {
            if (edit) {

                if (bcBarcode.getBarCode().toLowerCase().trim().equals(tfNewBarcode.getText().toLowerCase().trim()) && !selBarcode.getBarCode().toLowerCase().trim().equals(tfNewBarcode.getText().toLowerCase().trim()))
                    bcCount++;

            } else {
                if (bcBarcode.getBarCode().toLowerCase().trim().equals(tfNewBarcode.getText().toLowerCase().trim()))
                    bcCount++;
            }

        }

        return bcCount > 0;
    }

}
