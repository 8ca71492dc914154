/*
 * Lists the product groups of one group type, leaving out those the product already belongs to.
 * setParameter fills the type combo, selects the first type and loads its groups; each later
 * choice in the combo reloads the table through loadGroups. Every read goes over the connection
 * taken from the map, and no ScreensController is used. confirm puts the selected group into the
 * caller's map under "group"; with nothing selected it simply returns, without any alert.
 */
package rs.dorvenor.backoffice.controller.products;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.ProductGroup;
import rs.dorvenor.master.dal.product.ProductGroupType;

/**
 * Group choice for DIALOG_SELECT_GROUP_BACKOFFICE: the groups of the chosen group type, less the
 * product's own ("groups"), read over the given "connection"; on OK the chosen one goes back under
 * "group".
 */
public class GroupSelectDialogController implements DialogController {

    private HashMap<String, Object> parameters;
    /**
     * The caller supplies this connection under "connection"; it serves both the type list and the
     * group lists.
     */
    private Connection connection;
    /**
     * The product's current groups, which are excluded by ID; when null, nothing is excluded.
     */
    private ArrayList<ProductGroup> groups;
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    @FXML
    private BorderPane rootPane;
    @FXML
    private ComboBox<ProductGroupType> cbGroupType;
    @FXML
    private TableView<ProductGroup> table;
    @FXML
    private TableColumn<ProductGroup, String> tcName;

    @SuppressWarnings("unchecked")
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        connection = (Connection) parameter.get("connection");
        groups = (ArrayList<ProductGroup>) parameter.get("groups");
        // The stylesheet is added to whatever the FXML already set, without clearing it first.
        rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        tcName.setCellValueFactory(new PropertyValueFactory<>("name"));
        cbGroupType.setItems(ProductGroupType.getList(connection));
        // loadGroups runs on every combo action; it clears the table first, so running it more
        // than once for the same type never duplicates rows.
        cbGroupType.setOnAction(e -> loadGroups());
        cbGroupType.getSelectionModel().selectFirst();
        loadGroups();
    }

    private void loadGroups() {
        table.getItems().clear();
        // With no group types there is no selection, so the table stays empty.
        if (cbGroupType.getValue() == null) {
            return;
        }
        for (ProductGroup g : ProductGroup.getList(cbGroupType.getValue().getProductGroupTypeID(), connection)) {
            // Example: for a type with groups 10, 11 and 12 and a product already in group 11, the
            // table shows 10 and 12.
            if (groups == null || groups.stream().noneMatch(own -> own.getProductGroupID() == g.getProductGroupID())) {
                table.getItems().add(g);
            }
        }
    }

    @FXML
    private void confirm() {
        if (table.getSelectionModel().getSelectedItem() == null) {
            // Without a selection, confirm does nothing and the dialog stays open, with no
            // message.
            return;
        }
        // The ProductGroup object itself goes back under "group" in the caller's map.
        parameters.put("group", table.getSelectionModel().getSelectedItem());
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void cancel() {
        // Cancel leaves "group" unset in the map.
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
