/*
 * Maintains the list of units of measure. A table shows every unit from the database, and
 * selecting a row copies its name and code into two text fields. Buttons add a unit from the
 * fields, save the fields into the selected unit, or delete it, and after each change the table is
 * reloaded from the database and the fields are cleared. selectedUnit is the state shared by the
 * selection listener and the three actions, and each action sets it back to null when done.
 */
package rs.dorvenor.master.controller.backoffice;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Unit;

public class UnitImportController implements ControlledScreen {
    private ScreensController controller;
    private Unit selectedUnit;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfName;
    @FXML
    private TextField tfCode;
    @FXML
    private TableView<Unit> tableUnit;
    @FXML
    private TableColumn<Unit, String> columnName;
    @FXML
    private TableColumn<Unit, String> columnCode;

    public void initialize() {
        tableUnit.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Unit>() {
            @Override
            public void changed(ObservableValue<? extends Unit> observable, Unit before, Unit after) {
                // Reads the selection model rather than the listener's argument; a null selection,
                // such as after the table is reloaded, leaves the fields as they are.
                selectedUnit = tableUnit.getSelectionModel().getSelectedItem();
                fillTextField();
            }
        });
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        this.controller = screenPage;
    }

    @Override
    public void init() {
        // Program kinds 4 and 0 replace the screen's stylesheets with the trade styles; other
        // kinds keep the ones already set.
        if (controller.getVrstaPrograma() == 4 ||
                controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();

            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");

        }
    }

    @Override
    public void setParameter(Object parameter) {
        // The parameter value is ignored; the table is loaded each time the screen is handed one.
        fillTableUnit();
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void addUnit() {
        // Clearing first means a row selected before adding is never the target; a new Unit is
        // built from the trimmed field text and inserted.
        selectedUnit = null;
        if (validation()) {
            selectedUnit = new Unit();
            selectedUnit.setName(tfName.getText().trim());
            selectedUnit.setCode(tfCode.getText().trim());
            selectedUnit.insert(controller);
            fillTableUnit();
            clearTextField();
        }
        selectedUnit = null;
    }

    @FXML
    private void updateUnit() {
        // Needs a selected row; with none, the click changes nothing and shows no message.
        if (selectedUnit != null) {
            if (validation()) {
                selectedUnit.setName(tfName.getText().trim());
                selectedUnit.setCode(tfCode.getText().trim());
                selectedUnit.update(controller);
                fillTableUnit();
                clearTextField();
            }
        }
        // Resetting after every action forces a fresh row selection before the next update or
        // delete.
        selectedUnit = null;
    }

    @FXML
    private void deleteUnit() {
        if (selectedUnit != null) {
            // Deletes at once, with no confirmation step.
            selectedUnit.delete(controller);
            fillTableUnit();
            clearTextField();
        } else {
            controller.alert("Obavestenje", "Sva polja moraju biti popunjena, pre unosa nove jedinice mere", rootPane.getScene().getWindow());
        }
        selectedUnit = null;
    }

    private void fillTableUnit() {
        ObservableList<Unit> unitList = Unit.getList(controller.getSettings().getConnection());
        columnName.setCellValueFactory(new PropertyValueFactory<Unit, String>("Name"));
        columnCode.setCellValueFactory(new PropertyValueFactory<Unit, String>("Code"));
        tableUnit.setItems(unitList);
    }

    private boolean validation() {
        boolean valid = false;
        // Both fields must be non-empty after trimming; a name of "   " is rejected with an alert,
        // while " kg " is accepted and later saved as "kg".
        if (!tfName.getText().trim().equals("") && !tfCode.getText().trim().equals("")) {
            valid = true;
        } else {
            controller.alert("Obavestenje", "Sva polja moraju biti popunjena, pre unosa nove jedinice mere", rootPane.getScene().getWindow());
        }
        return valid;
    }

    private void clearTextField() {
        tfName.setText("");
        tfCode.setText("");
    }

    private void fillTextField() {
        if (selectedUnit != null) {
            tfName.setText(selectedUnit.getName());
            tfCode.setText(selectedUnit.getCode());
        }
    }
}
