/*
 * Modal dialog that adds or edits one point of sale together with its department link.
 * setParameter must be called first: it takes the screens controller and the point of sale from
 * the map, fills the department combo box and copies the object into the fields. post updates the
 * given object or inserts a new one, then sets the modal result and closes the window. cancel sets
 * the cancel result and writes null back into the map for the caller to read.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PointOfSale;

public class PointOfSaleNewDialogTrgovinaController implements DialogController {

    private ScreensController controller;
    /**
     * Read by the caller after the window closes: MODAL_RESULT_OK from post or MODAL_RESULT_CANCEL
     * from cancel.
     */
    private int modalResult;
    private HashMap<String, Object> parameter;
    /**
     * Null means post creates and inserts a new point of sale; otherwise post edits this object.
     */
    private PointOfSale selectedPOS;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfName;
    @FXML
    private TextField tfCode;
    @FXML
    private ComboBox<Department> cbDepartment;
    @FXML
    private CheckBox cbActive;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        controller = (ScreensController) parameter.get("controller");
        selectedPOS = (PointOfSale) parameter.get("selectedPOS");

        // Program types 4, 0 and 6 swap in the trgovina back-office stylesheet.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        for (Department department : Department.getList(controller.getObject(), controller.getSettings().getConnection())) {
            cbDepartment.getItems().add(department);
            // Runs on every pass but selects the first item each time; with no departments nothing
            // is selected.
            cbDepartment.getSelectionModel().select(0);
        }

        fillData();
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

    private void fillData() {
        // Edit mode copies the object into the fields; new mode clears them and leaves the first
        // department selected.
        if (selectedPOS != null) {
            tfName.setText(selectedPOS.getName());
            tfCode.setText(selectedPOS.getCode());
            cbActive.setSelected(selectedPOS.isActive());
            // Selects the department the point of sale is linked to, matched by id.
            for (Department department : selectedPOS.getDepartmentList(controller.getSettings().getConnection())) {
                // With several linked departments the last match stays selected; a department
                // missing from the combo box is skipped.
                cbDepartment.getItems().stream().filter(d -> d.getDepartmentID() == department.getDepartmentID()).findFirst()
                        .ifPresent(d -> cbDepartment.getSelectionModel().select(d));
            }
        } else {
            tfName.setText("");
            tfCode.setText("");
            cbActive.setSelected(false);
        }
    }

    @FXML
    public void cancel() {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        // The caller reads this key back after the dialog closes, so a cancelled edit leaves it
        // with no selected point of sale.
        parameter.put("selectedPOS", null);
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void post() {
        if (selectedPOS != null) {
            selectedPOS.setCode(tfCode.getText().trim());
            selectedPOS.setName(tfName.getText().trim());
            selectedPOS.setActive(cbActive.isSelected());
            selectedPOS.setSysUserEditID(controller.getUser().getUserID());
            selectedPOS.update(controller);
            // The department link is written after the point of sale itself, using the department
            // selected in the combo box.
            selectedPOS.updatePOSDepartment(cbDepartment.getSelectionModel().getSelectedItem(), controller);
        } else {
            // A new point of sale needs both fields non-empty; its object id comes from the
            // controller's current object.
            if (!tfCode.getText().equals("") && !tfName.getText().equals("")) {
                selectedPOS = new PointOfSale();

                selectedPOS.setCode(tfCode.getText().trim());
                selectedPOS.setName(tfName.getText().trim());
                selectedPOS.setActive(cbActive.isSelected());
                selectedPOS.setSysUserAddID(controller.getUser().getUserID());
                selectedPOS.setObjectID(controller.getObject().getObjectID());
                selectedPOS.insert(controller);
                selectedPOS.insertPOSDepartment(cbDepartment.getSelectionModel().getSelectedItem(), controller);
            } else {
                controller.alert("Obavestenje", "Tekstualna polju ne mogu biti prazna", rootPane.getScene().getWindow());
                // Returns without setting a result or closing, so the dialog stays open for
                // correction.
                return;
            }
        }

        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }
}
