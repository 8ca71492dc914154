/*
 * A JavaFX dialog in which the user picks one value, an AditionalFieldDetails, for a given
 * additional field. setParameter reads the controller, the field entry being edited
 * ("AditionalField") and the caller's list ("fields"). It then loads the possible values for that
 * field id and wires up the table, the search filter and the keyboard shortcuts. The result is not
 * returned through getParameter: confirm swaps the old entry in the caller's list for a new model
 * that holds the chosen value, and stores the list in the shared map under "currentFields".
 */
package rs.dorvenor.backoffice.controller.products;

import java.sql.Connection;
import java.util.HashMap;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.tablemodels.AditionalFieldTableModel;

public class AditionalFieldsSelectController implements DialogController {

    private ScreensController controller;
    private HashMap<String, Object> parameters;
    private Connection connection;
    private int modalResult;
    private AditionalFieldTableModel selectedField;
    private ObservableList<AditionalFieldDetails> fieldDetails;
    private ObservableList<AditionalFieldTableModel> currentFields;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableColumn<AditionalFieldDetails, String> colAdFields;
    @FXML
    private Button btnCancel;
    @FXML
    private TextField tfAdFieldSearch;
    @FXML
    private TableView<AditionalFieldDetails> tblAdFields;
    @FXML
    private Button btnConfirm;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        controller = (ScreensController) parameters.get("controller");
        selectedField = (AditionalFieldTableModel) parameters.get("AditionalField");
        // This is an unchecked cast. The list is the same object the caller put in the map, so the
        // remove and add in confirm change the caller's own list.
        currentFields = (ObservableList<AditionalFieldTableModel>) parameters.get("fields");

        connection = controller.getSettings().getConnection();

        // Only values belonging to the selected field's id are offered.
        fieldDetails = AditionalFieldDetails.getListByAditionalFieldID(selectedField.getAditionalFieldId(), connection);

        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        colAdFields.setCellValueFactory(new PropertyValueFactory<>("Name"));
        tblAdFields.setItems(fieldDetails);
        tfAdFieldSearch.requestFocus();
        filter();
        // Enter in the table confirms the highlighted row. In the search field, Down moves focus
        // into the table and Enter confirms whichever row is selected.
        tblAdFields.setOnKeyPressed(k -> {
            if (k.getCode() == KeyCode.ENTER) {
                confirm();
            }
        });
        tfAdFieldSearch.setOnKeyPressed(k -> {
            if (k.getCode() == KeyCode.DOWN) {
                tblAdFields.requestFocus();
            } else if (k.getCode() == KeyCode.ENTER) {
                confirm();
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

    /**
     * Called once per setParameter, so the listener is added without removing an earlier one.
     * Matching is a case-insensitive substring test on the name; a null name throws a
     * NullPointerException, which is caught, and hides that row.
     */
    private void filter() {
        FilteredList<AditionalFieldDetails> filteredData = new FilteredList<>(fieldDetails, af -> true);
        tfAdFieldSearch.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(af -> {
                if (newValue == null || newValue.isEmpty() ) {
                    return true;
                }
                String lowerCaseFilter = newValue.toLowerCase();
                try {
                    if (af.getName().toLowerCase().contains(lowerCaseFilter)) {
                        return true;
                    }
                } catch (NullPointerException e) {
                    return false;
                }
                return false;
            });
            // After each keystroke the first visible row of the sorted, filtered view is selected,
            // so Enter confirms the top match. For example, typing "bo" leaves "Boja" selected if
            // it is first.
            tblAdFields.getSelectionModel().select(0);
        });

        SortedList<AditionalFieldDetails> sortedData = new SortedList<>(filteredData);
        sortedData.comparatorProperty().bind(tblAdFields.comparatorProperty());
        tblAdFields.setItems(sortedData);
    }

    /**
     * Builds a new model from the field's id and name plus the chosen value's id and name. remove
     * relies on equals to find selectedField, and add appends the new model, so the entry moves to
     * the end of the list. modalResult is not set here; the outcome travels through currentFields.
     */
    @FXML
    void confirm() {
        AditionalFieldDetails afd = tblAdFields.getSelectionModel().getSelectedItem();
        if (afd != null) {
            AditionalFieldTableModel afdModel = new AditionalFieldTableModel();
            afdModel.setAditionalFieldId(selectedField.getAditionalFieldId());
            afdModel.setAditionalFieldDetailId(afd.getAditionalFieldDetailsID());
            afdModel.setAditionalFieldName(selectedField.getAditionalFieldName());
            afdModel.setAditionalFieldDetailName(afd.getName());
            currentFields.remove(selectedField);
            currentFields.add(afdModel);
            parameters.put("currentFields", currentFields);
            ((Stage) rootPane.getScene().getWindow()).close();
        } else {
            controller.alert("Obavestenje", "Morate izabrati dodatno polje", rootPane.getScene().getWindow());
        }
    }

    @FXML
    void cancel(ActionEvent event) {
        ((Stage) rootPane.getScene().getWindow()).close();
    }

}
