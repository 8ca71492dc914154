/*
 * Shows a borderless modal dialog for entering a number. setParameter fills the title and notice
 * labels, sets the input filter and key handling, and keeps the caller's parameter map. Typed keys
 * and the twelve numpad buttons both edit the one text field. Enter or commit writes the text into
 * that map under "number" and sets the OK result, and cancel sets the cancel result. After the
 * window closes, the caller reads getModalResult and the map.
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

public class NumberInputDialogController implements DialogController {

    ScreensController controller;
    Department department;

    TreeItem<PointOfSale> treeRootD = new TreeItem<PointOfSale>();


    /**
     * Starts as cancel, so a window closed without commit reports cancel.
     */
    int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    /**
     * The caller's own map, which commit writes the result into.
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
     * Must run once the root pane's scene is in a window but before that Stage is shown, since
     * initStyle throws IllegalStateException on a visible stage. Reads "title" and "notice" as
     * Strings and "controller" as a ScreensController.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        Stage stage = (Stage) rootBorderPane.getScene().getWindow();
        stage.initStyle(StageStyle.UNDECORATED);

        labelTitle.setText((String) parameter.get("title"));
        labelNotice.setText((String) parameter.get("notice"));

        tfNumber.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));

        // Enter commits and closes. The decimal or period key is consumed so its raw character
        // never lands, and the locale's separator is appended at the end of the text instead, with
        // the caret put back where it was before the key.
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
     * One handler for all twelve numpad buttons, and the event source picks the single branch that
     * edits the text. It reads controller, so setParameter must have run first.
     */
    @FXML
    private void numButtonCliclk(ActionEvent event) {

        // A lone "0" is a placeholder cleared before any edit, so pressing 5 on "0" gives "5", not
        // "05".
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
        // Appends the separator only if the "kolicina.ceo.broj" setting for the current point of
        // sale is missing or anything but "true".
        if (event.getSource() == numpadDecimal) {
            if (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null ||
                    !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true")) {
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                tfNumber.setText(tfNumber.getText() + dfs.getDecimalSeparator());
            }

        }
        // Drops the last character and restores "0" once the text is empty: "12" gives "1", then
        // "", then "0".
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
     * Stores the raw text as a String, so parsing it, including the locale separator, is up to the
     * caller. The Enter handler calls this directly with no event.
     */
    @FXML
    private void commit() {
        parameter.put("number", tfNumber.getText());
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootBorderPane.getScene().getWindow()).close();
    }
}
