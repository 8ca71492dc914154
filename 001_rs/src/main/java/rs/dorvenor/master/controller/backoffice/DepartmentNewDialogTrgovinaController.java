/*
 * Edits or creates one Department in a modal dialog. setParameter takes the screen controller and
 * an optional Department from the map, fills the object combo from Object.getList, then fills the
 * fields through fillData. post validates, copies the fields into the Department, calls update or
 * insert with the controller and closes the window. A null selectedDepartment means creation; a
 * non-null one is edited in place, so the caller's instance receives the new values.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;

public class DepartmentNewDialogTrgovinaController implements DialogController {

    private ScreensController controller;
    /**
     * Set to MODAL_RESULT_CANCEL by cancel; post does not assign it.
     */
    private int modalResult;
    private Department selectedDepartment;

    @FXML
    private BorderPane rootPane;
    @FXML
    private ComboBox<rs.dorvenor.master.dal.Object> cbObject;
    @FXML
    private TextField tfName;
    @FXML
    private TextField tfShortName;
    @FXML
    private TextField tfCode;
    @FXML
    private CheckBox cbActive;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");
        selectedDepartment = (Department) parameter.get("selectedDepartment");

        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");

        }

        // The combo is filled with every Object from the list and the first is preselected, so a
        // new department defaults to it; with no Objects the combo stays empty and nothing is
        // selected.
        for (rs.dorvenor.master.dal.Object o: rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection())) {
            cbObject.getItems().add(o);
        }
        if (cbObject.getItems().size() > 0) cbObject.getSelectionModel().select(0);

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

    @FXML
    public void post(ActionEvent event){

        // Any blank field stops the save with an alert and leaves the dialog open with its input.
        if (!validate()) return;

        if(selectedDepartment != null){
            selectedDepartment.setName(tfName.getText().trim());
            selectedDepartment.setShortName(tfShortName.getText().trim());
            selectedDepartment.setCode(tfCode.getText().trim());
            selectedDepartment.setActive(cbActive.isSelected());
            selectedDepartment.setObjectID(cbObject.getSelectionModel().getSelectedItem().getObjectID());
            selectedDepartment.update(controller);
        } else {
            // A new Department receives the same five values as an edit before insert is called.
            selectedDepartment = new Department();
            selectedDepartment.setName(tfName.getText().trim());
            selectedDepartment.setShortName(tfShortName.getText().trim());
            selectedDepartment.setCode(tfCode.getText().trim());
            selectedDepartment.setActive(cbActive.isSelected());
            selectedDepartment.setObjectID(cbObject.getSelectionModel().getSelectedItem().getObjectID());
            selectedDepartment.insert(controller);
        }

        ((Stage)((Node)event.getSource()).getScene().getWindow()).close();
    }

    @FXML
    public void cancel(ActionEvent event){
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)((Node)event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Name, short name and code must each contain a non-whitespace character; the active checkbox
     * and the chosen object are not checked here.
     */
    private boolean validate(){

        if(isBlank(tfName.getText()) || isBlank(tfShortName.getText()) || isBlank(tfCode.getText())) {
            controller.alert("Upozorenje", "Popunite sva polja!", rootPane.getScene().getWindow());
            return false;
        }
        return true;
    }

    /**
     * Null counts as blank, so a null text fails validation instead of throwing; "  " also counts
     * as blank because of the trim.
     */
    private static boolean isBlank(String text){
        return text == null || text.trim().isEmpty();
    }

    private void fillData(){
        if (selectedDepartment != null){
            tfName.setText(selectedDepartment.getName());
            tfShortName.setText(selectedDepartment.getShortName());
            tfCode.setText(selectedDepartment.getCode());
            cbActive.setSelected(selectedDepartment.isActive());

            // Matching is by object ID rather than by instance, because the combo items come from
            // a separate getList call. If no ID matches, the first item selected in setParameter
            // stays selected; if several match, the last one wins.
            for (rs.dorvenor.master.dal.Object object : cbObject.getItems()) {
                if(object.getObjectID() == selectedDepartment.getObjectID())
                    cbObject.getSelectionModel().select(object);
            }

        } else {
            // Creation starts from empty text fields and an unchecked active box.
            tfName.setText("");
            tfShortName.setText("");
            tfCode.setText("");
            cbActive.setSelected(false);
        }
    }
}
