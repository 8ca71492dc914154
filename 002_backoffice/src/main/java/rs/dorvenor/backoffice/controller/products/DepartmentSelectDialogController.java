/*
 * Lists the departments a product is not yet offered in, so the user can add one. setParameter
 * fills the table by leaving out every department whose ID matches one of the product's own.
 * confirm puts the selected department into the caller's map and closes with OK; with nothing
 * selected it shows an alert and keeps the dialog open. For program kinds 4, 0 and 6, the dialog's
 * stylesheets are replaced by backofficeTrgovina.css.
 */
package rs.dorvenor.backoffice.controller.products;

import java.util.HashMap;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;

/**
 * Department choice for DIALOG_SELECT_DEPARTMENT_BACKOFFICE: every department the product is not
 * offered in yet ("departments" are its own); on OK the chosen one goes back under "department".
 */
public class DepartmentSelectDialogController implements DialogController {

    private ScreensController controller;
    /**
     * The caller's own map, which receives "department" on confirm.
     */
    private HashMap<String, Object> parameters;
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<Department> table;
    @FXML
    private TableColumn<Department, String> tcName;

    @SuppressWarnings("unchecked")
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        controller = (ScreensController) parameter.get("controller");
        // Null when the caller passes no "departments"; then every department is shown.
        List<Department> own = (List<Department>) parameter.get("departments");
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        tcName.setCellValueFactory(new PropertyValueFactory<>("name"));
        // The candidates are the departments that Department.getList returns with a null first
        // argument.
        for (Department d : Department.getList(null, controller.getSettings().getConnection())) {
            // Each department is checked against the whole own list by ID. Example: with own IDs 2
            // and 5 and departments 1 to 5, the table shows 1, 3 and 4.
            if (own == null || own.stream().noneMatch(o -> o.getDepartmentID() == d.getDepartmentID())) {
                table.getItems().add(d);
            }
        }
    }

    @FXML
    private void confirm() {
        if (table.getSelectionModel().getSelectedItem() == null) {
            controller.alert("Obaveštenje", "Izaberite odeljenje iz tabele", rootPane.getScene().getWindow());
            return;
        }
        // The Department object itself goes back under "department".
        parameters.put("department", table.getSelectionModel().getSelectedItem());
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void cancel() {
        // Cancel leaves "department" unset in the map.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return parameters;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }
}
