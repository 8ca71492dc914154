/*
 * Shows a borderless modal keypad dialog for entering a slip number, with the same flow as a plain
 * number dialog. setParameter sets the labels, input filter and key handling, and keeps the
 * caller's map. Keyboard input and numpad buttons edit one text field. Committing puts the text
 * into that map under "slipNumber" with the OK result, and cancelling leaves the cancel result.
 * The caller reads both once the window has closed.
 */
package rs.dorvenor.master.controller.trgovina;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.Settings;

public class SlipNumberInputDialogController implements DialogController {

    ScreensController controller;
    Department department;

    TreeItem<PointOfSale> treeRootD = new TreeItem<PointOfSale>();


    /**
     * Defaults to cancel, so closing the window by any path other than commit reports cancel.
     */
    int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    /**
     * The same map object the caller passed in, so the caller sees "slipNumber" after commit.
     */
    HashMap<String, Object> parameter;

    @FXML
    private BorderPane rootBorderPane;


    @FXML
    private BorderPane tabBorderPane;

    @FXML
    private TableView<rs.dorvenor.master.dal.Object> tableViewObject;

    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, String> tableColumnOdeljenje;

    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, CheckBox> tableColumnCheckBox;

    @FXML
    private Label labelNotice;

    @FXML
    private Label labelTitle;

    @FXML
    private TextField tfNumber;

    @FXML
    Button numpad0;

    @FXML
    Button numpad1;

    @FXML
    Button numpad2;

    @FXML
    Button numpad3;

    @FXML
    Button numpad4;

    @FXML
    Button numpad5;

    @FXML
    Button numpad6;

    @FXML
    Button numpad7;

    @FXML
    Button numpad8;

    @FXML
    Button numpad9;

    @FXML
    Button numpadDecimal;

    @FXML
    Button numpadDel;

    public void initialize() {

    }

    /**
     * Call this after the scene is attached to its window but before the Stage is shown, because
     * initStyle throws IllegalStateException on a shown stage. Reads "title" and "notice" as
     * Strings and "controller" as a ScreensController.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        Stage stage = (Stage) rootBorderPane.getScene().getWindow();
        stage.initStyle(StageStyle.UNDECORATED);

        labelTitle.setText((String) parameter.get("title"));
        labelNotice.setText((String) parameter.get("notice"));

        tfNumber.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));

        // Enter commits at once. A decimal or period key is consumed and replaced by the locale
        // separator added to the end of the text, and the caret is returned to its position from
        // before the key press.
        tfNumber.setOnKeyPressed((KeyEvent keyEvent) -> {
            int caretPosition = tfNumber.getCaretPosition();
            if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                commit();
                keyEvent.consume();
            }
            // replace the typed key with the locale's decimal separator
            if (keyEvent.getCode().equals(KeyCode.DECIMAL) || keyEvent.getCode().equals(KeyCode.PERIOD)) {
                keyEvent.consume();
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                tfNumber.setText(tfNumber.getText().substring(0, tfNumber.getText().length()) + dfs.getDecimalSeparator());
                tfNumber.positionCaret(caretPosition);
            }
        });


        this.parameter = parameter;
        controller = (ScreensController) parameter.get("controller");

        tfNumber.requestFocus();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return this.parameter;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    /**
     * Handles every numpad button. The clicked source chooses the one branch that runs, and the
     * decimal branch needs controller, which setParameter sets.
     */
    @FXML
    private void numButtonCliclk(ActionEvent event) {

        // "0" acts as a placeholder and is emptied first, so pressing 3 on "0" yields "3" rather
        // than "03".
        if (tfNumber.getText().equals("0")) {
            tfNumber.setText("");
        }

        if (event.getSource() == numpad0) {
            tfNumber.setText(tfNumber.getText() + "0");
        }
        if (event.getSource() == numpad1) {
            tfNumber.setText(tfNumber.getText() + "1");
        }
        if (event.getSource() == numpad2) {
            tfNumber.setText(tfNumber.getText() + "2");
        }
        if (event.getSource() == numpad3) {
            tfNumber.setText(tfNumber.getText() + "3");
        }
        if (event.getSource() == numpad4) {
            tfNumber.setText(tfNumber.getText() + "4");
        }
        if (event.getSource() == numpad5) {
            tfNumber.setText(tfNumber.getText() + "5");
        }
        if (event.getSource() == numpad6) {
            tfNumber.setText(tfNumber.getText() + "6");
        }
        if (event.getSource() == numpad7) {
            tfNumber.setText(tfNumber.getText() + "7");
        }
        if (event.getSource() == numpad8) {
            tfNumber.setText(tfNumber.getText() + "8");
        }
        if (event.getSource() == numpad9) {
            tfNumber.setText(tfNumber.getText() + "9");
        }
        // Adds the separator only when the "kolicina.ceo.broj" setting for the current point of
        // sale is absent or differs from "true".
        if (event.getSource() == numpadDecimal) {
            if (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null ||
                    !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true")) {
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                tfNumber.setText(tfNumber.getText() + dfs.getDecimalSeparator());
            }

        }
        // Deletes the last character, and on empty text puts back "0": "45" becomes "4", then "",
        // then "0".
        if (event.getSource() == numpadDel) {
            if (tfNumber.getText().equals("")) {
                tfNumber.setText("0");
            } else {
                tfNumber.setText(tfNumber.getText().substring(0, tfNumber.getText().length() - 1));
            }
        }
    }

    @FXML
    private void cancel(ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootBorderPane.getScene().getWindow()).close();
    }

    /**
     * Saves the text unparsed as a String under "slipNumber", leaving conversion to the caller.
     * Also called straight from the Enter handler without an event.
     */
    @FXML
    private void commit() {
        parameter.put("slipNumber", tfNumber.getText());
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootBorderPane.getScene().getWindow()).close();
    }
}
