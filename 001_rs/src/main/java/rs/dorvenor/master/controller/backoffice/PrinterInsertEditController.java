/*
 * Dialog that loads a printer's values into text fields, checks them and writes them back to the
 * database. setParameter must run first. It takes the screens controller and the optional printer
 * from the map, gets the connection, limits two numeric fields to digit keys and fills the fields.
 * On confirm, all five fields must be non-blank. The printer's name and paper width are then
 * derived from the character count rather than read from their own fields, and the record is
 * inserted or updated before the window closes.
 */
package rs.dorvenor.master.controller.backoffice;

import java.sql.Connection;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Printer;

/**
 * Modal dialog that edits the printer passed in by the caller, or inserts a new one when none is
 * passed.
 */
public class PrinterInsertEditController implements DialogController {


    private ScreensController controller;
    /**
     * Taken once from the controller's settings in setParameter and used for the insert or update.
     */
    private Connection connection;
    /**
     * Stays null for a new printer until actionConfirm creates one. Otherwise it is the caller's
     * object, which is changed in place.
     */
    private Printer printer;

    @FXML
    private BorderPane rootPane;

    @FXML
    private Label lblTitle;

    @FXML
    private TextField tfPrinterName;

    @FXML
    private TextField tfWinPrinterName;

    @FXML
    private TextField tfNumOfCharacters;

    @FXML
    private TextField tfNumOfCopies;

    @FXML
    private TextField tfPaperWidth;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {

        controller = (ScreensController) parameter.get("controller");
        printer = (Printer) parameter.get("printer");
        connection = controller.getSettings().getConnection();

        if (controller.getVrstaPrograma() == 4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
        }

        // Each field gets its own handler instance. The paper width field has no such filter.
        tfNumOfCharacters.setOnKeyReleased(digitEventHandler());
        tfNumOfCopies.setOnKeyReleased(digitEventHandler());

        // A printer passed in is shown; numbers are shown via String.valueOf, e.g. 2 becomes "2".
        if (printer != null) {
            loadAllTextFields();
        }

    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
        // Always reports 0, and setModalResult stores nothing, so callers cannot read an outcome
        // from this dialog.
        return 0;
    }

    @Override
    public void setModalResult(int modalResult) {

    }

    @FXML
    void actionConfirm(ActionEvent event) {

        if (allFieldsPopulated()) {
            // The database is written before the window closes, so the caller's reload sees the
            // new values. Without a printer passed in, a new active one is inserted.
            if (printer == null) {
                printer = new Printer();
                printer.setActive(true);
                loadPrinterFields();
                printer.insertPrinter(connection);
            } else {
                loadPrinterFields();
                printer.updatePrinter(connection);
            }
            ((Stage) rootPane.getScene().getWindow()).close();
        } else {

            // The dialog stays open after the warning, so the user can fill the blank field and
            // confirm again.
            controller.alert("Upozorenje", "Popunite sva polja", rootPane.getScene().getWindow());
        }

    }

    @FXML
    void actionCancel(ActionEvent event) {

        ((Stage) rootPane.getScene().getWindow()).close();

    }

    private void loadAllTextFields() {

        tfPrinterName.setText(printer.getName());
        tfWinPrinterName.setText(printer.getServerName());
        tfPaperWidth.setText(String.valueOf(printer.getPaperwidth()));
        tfNumOfCharacters.setText(String.valueOf(printer.getNumOfCharacters()));
        tfNumOfCopies.setText(String.valueOf(printer.getCopies()));

    }

    // Reverts the last edit unless the typed key is a digit (without Shift)
    private EventHandler<KeyEvent> digitEventHandler() {
        return new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent key) {
                TextField tf = null;

                if (tf == null) {
                    // The field to revert is taken from the event source, since the handler is
                    // written for any field it is attached to.
                    tf = (TextField) key.getSource();
                }

                if (isDigit(key.getText()) && !key.isShiftDown()) {

                } else {
                    // undo reverts the field's latest change, e.g. typing "a" after "12" restores
                    // "12".
                    tf.undo();
                }
            }
        };

    }

    /**
     * Keys whose text is blank, such as Backspace or the arrow keys (they give ""), return true,
     * so those edits are kept. Any other text must parse as an int, so "7" passes and "a" fails.
     */
    private boolean isDigit(String key) {

        if (key == null) {
            return false;
        }
        if (key.trim().isEmpty()) {
            return true;
        }
        try {
            int i = Integer.parseInt(key.trim());
        } catch (NumberFormatException ex) {
            return false;
        }

        return true;
    }

    private boolean allFieldsPopulated() {

        // The text is trimmed before the check, so a field holding only spaces counts as empty.
        if (tfPrinterName.getText().trim().isEmpty()) {
            return false;
        } else if (tfWinPrinterName.getText().trim().isEmpty()) {
            return false;
        } else if (tfPaperWidth.getText().trim().isEmpty()) {
            return false;
        } else if (tfNumOfCopies.getText().trim().isEmpty()) {
            return false;
        } else if (tfNumOfCharacters.getText().trim().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    private void loadPrinterFields() {

        // Character counts above 36 select the 80 mm profile. For example, 42 gives "Pos Printer
        // 80 mm" with width 80, while 32, or exactly 36, gives "Pos Printer 57 mm" with width 57.
        final int LIMIT = 36;

        int numOfCharacters = Integer.parseInt(tfNumOfCharacters.getText().trim());

        if (numOfCharacters > LIMIT) {
            printer.setName("Pos Printer 80 mm");
            printer.setPaperwidth(80);
        } else {
            printer.setName("Pos Printer 57 mm");
            printer.setPaperwidth(57);
        }

        // The server name is stored as typed, without trimming.
        printer.setServerName(tfWinPrinterName.getText());
        printer.setCopies(Integer.parseInt(tfNumOfCopies.getText()));
        printer.setNumOfCharacters(Integer.parseInt(tfNumOfCharacters.getText()));


    }
}
