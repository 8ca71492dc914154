/*
 * Lets the user pick a cash buyer from a filterable table in a modal dialog and returns the choice
 * through the caller's parameter map. setParameter uses the injected rootPane, so it must run
 * after FXML loading. It reads the preselected buyer under "cashBuyers" and the ScreensController
 * under "controller", fills the table, then hooks the filter field. Confirm or a double click
 * writes the chosen buyer under "cashBuyer" into that same map, sets the result to OK and closes
 * the window. The add button opens a nested add dialog and shows the new buyer in the table.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.CashBuyer;

/**
 * FXML Controller class
 */
public class CashBuyerSelectDialogController implements DialogController {
    /**
     * Starts as cancel, so the result stays cancel unless confirm or a double click sets it to OK.
     */
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;
    private HashMap<String, Object> parameters;
    private ScreensController controller;
    /**
     * Replaced as a whole by loadCashBuyersList; populateTable adds straight to the table's own
     * items instead.
     */
    private ObservableList<CashBuyer> cashBuyersList = FXCollections.observableArrayList();
    private CashBuyer selectedCashBuyer = null;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<CashBuyer> table;
    @FXML
    private TableColumn<CashBuyer, String> tcName;
    @FXML
    private TableColumn<CashBuyer, String> tcPib;
    @FXML
    private TextField tfFilter;
    @FXML
    private Button btnNewPerson;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameters = parameter;
        // May be null; populateTable then skips preselection.
        this.selectedCashBuyer = (CashBuyer) parameter.get("cashBuyers");
        this.controller = (ScreensController) parameter.get("controller");

        // When getVrstaPrograma() returns 4, the default styles are cleared first so that only the
        // two listed sheets apply.
        if(controller.getVrstaPrograma()==4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // Clearing the field happens before the listener is attached, so it does not trigger a
        // filtered reload on open.
        populateTable();
        tfFilter.setText("");
        tfFilter.requestFocus();

        // Each text change runs a new database query with the whole current filter text and
        // replaces the table's items.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                loadCashBuyersList();
            }
        });
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return this.parameters;
    }

    @Override
    public int getModalResult() {
        return this.modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    @FXML
    public void newCashBuyer() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("controller", controller);
        // showModalDialog returns the nested dialog's result, and the new buyer is then read back
        // from hashMap under "cashBuyer".
        int result = controller.showModalDialog("Dodavanje komitenta", ScreensController.DIALOG_ADD_CASH_BUYER, hashMap, rootPane.getScene().getWindow());
        if (result == ScreensController.MODAL_RESULT_OK) {
            table.getItems().add((CashBuyer) hashMap.get("cashBuyer"));
            table.getSelectionModel().select((CashBuyer) hashMap.get("cashBuyer"));
            // Replaces the items with a fresh filtered query, so the added row stays listed only
            // if that query returns it.
            loadCashBuyersList();
        }
    }

    @FXML
    public void cancel(ActionEvent evt) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        Node source = (Node) evt.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    @FXML
    public void confirm() {
        // With no row selected, the buyer preselected in setParameter is kept, which may be null,
        // and the result is still OK.
        if (table.getSelectionModel().getSelectedItem() != null) {
            selectedCashBuyer = table.getSelectionModel().getSelectedItem();
        }
        modalResult = ScreensController.MODAL_RESULT_OK;
        this.parameters.put("cashBuyer", selectedCashBuyer);
        ((Stage) rootPane.getScene().getWindow()).close();


    }

    @FXML
    public void mouseClick(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            modalResult = ScreensController.MODAL_RESULT_OK;
            // Unlike confirm, this does not fall back to the preselected buyer; whatever the
            // selection model holds, including null, is stored.
            selectedCashBuyer = table.getSelectionModel().getSelectedItem();
            this.parameters.put("cashBuyer", selectedCashBuyer);
            ((Stage) ((Node) evt.getSource()).getScene().getWindow()).close();
        }
    }

    private void populateTable() {
        // This unfiltered overload is used on open, while filtering goes through the two-argument
        // overload in loadCashBuyersList.
        for (CashBuyer cashBuyer : CashBuyer.getCashBuyerList(this.controller.getSettings().getConnection())) {
            this.table.getItems().add(cashBuyer);
            try {
                // When selectedCashBuyer is null this throws, the catch continues the loop, and
                // every buyer is still added because the add comes first.
                if (cashBuyer.getCashBuyerID() == selectedCashBuyer.getCashBuyerID()) {
                    this.table.getSelectionModel().select(cashBuyer);
                }
            } catch (NullPointerException ex) {
                // no buyer was preselected
                continue;
            }
        }
    }

    /**
     * FXMLLoader calls this after injection; PropertyValueFactory resolves "name" and "PIB" to the
     * matching property or getter on CashBuyer.
     */
    public void initialize() {
        tcName.setCellValueFactory(new PropertyValueFactory<CashBuyer, String>("name"));
        tcPib.setCellValueFactory(new PropertyValueFactory<CashBuyer, String>("PIB"));
    }

    private void loadCashBuyersList() {
        cashBuyersList = CashBuyer.getCashBuyerList(tfFilter.getText(), controller.getSettings().getConnection());
        table.setItems(cashBuyersList);
    }
}
