/*
 * Dialog that lets the user pick target objects, then rewrites the normative of the product
 * selected in the products screen for each picked object's department. setParameter takes the
 * ScreensController and the ProductsControllerTrgovina from the parameter map. It lists every
 * object except the one selected in that screen and the one with ID 32, and puts a checkbox on
 * each row. Checkbox changes keep selectedIdList in step, and commit reads that list, so the
 * products screen must still have a product and a department selected when commit runs. The dialog
 * reports OK from commit and CANCEL otherwise.
 */
package rs.dorvenor.backoffice.controller;

import java.util.HashMap;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.backoffice.controller.trgovina.ProductsControllerTrgovina;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.NormativeItem;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductComponent;

public class NormativCopyController implements DialogController {
    ScreensController controller;
    ProductsControllerTrgovina productController;
    ProductComponent productComponent;
    Department department;
    NormativeItem normativeItem;
    ObservableList<NormativeItem> normativeList = FXCollections.observableArrayList();
    ObservableList<String> checkBoxList = FXCollections.observableArrayList();
    ObservableList<rs.dorvenor.master.dal.Object> selectedIdList = FXCollections.observableArrayList(); //izabrani objekti
    /**
     * Objects shown in the table; they are loaded fresh in setParameter, and the excluded entries
     * are removed from this list in place.
     */
    ObservableList<rs.dorvenor.master.dal.Object> listObject;
    CheckBox checkBox;

    TreeItem<PointOfSale> treeRootD = new TreeItem<>();

    @FXML
    public void initialize() {

    }

    @FXML
    private BorderPane rootPane;

    @FXML
    private BorderPane tabBorderPane;

    @FXML
    private TableView<rs.dorvenor.master.dal.Object> tableViewObject;

    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, String> tableColumnOdeljenje;

    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, CheckBox> tableColumnCheckBox;

    /**
     * Starts as CANCEL, so closing the window any way other than commit reports a cancel.
     */
    int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    HashMap<String, Object> parameter;
    @Override
    public void setParameter(HashMap<String, Object> parameter) {

        this.parameter = parameter;

        // The map must carry the controller under controller and the products screen under
        // productController; both are cast directly.
        controller = (ScreensController) parameter.get("controller");
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
        }

        productController = (ProductsControllerTrgovina) parameter.get("productController");
        normativeItem = (NormativeItem) parameter.get("normativeItem");

        listObject =  rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection());
        // Stepping i back after a removal makes the loop re-examine the element that shifted into
        // slot i: for IDs [3, 3, 5] with 3 selected, both 3s are removed and 5 stays.
        for (int i = 0; i < listObject.size(); i++) {
            // Needs an object selected in the products screen's cbObjekat; its ID is read on every
            // pass.
            if (listObject.get(i).getObjectID() == productController.cbObjekat.getSelectionModel().getSelectedItem().getObjectID())
                listObject.remove(i--);
            //izbacuje samo objekat id istog objekta u kom smo u productima
            else if (listObject.get(i).getObjectID() == 32)
                listObject.remove(i--);
        }

        tableColumnOdeljenje.setCellValueFactory(new PropertyValueFactory<>("Name"));

        // Creates a new CheckBox on each call and wraps it in a SimpleObjectProperty for the cell.
        tableColumnCheckBox.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<rs.dorvenor.master.dal.Object, CheckBox>, ObservableValue<CheckBox>>() {
            @Override
            public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<rs.dorvenor.master.dal.Object, CheckBox> param) {
                checkBox = new CheckBox();
                rs.dorvenor.master.dal.Object object = param.getValue();
                // The initial tick comes from selectedIdList before the listener is attached, so
                // restoring the state does not add the object a second time, and re-created cells
                // keep earlier choices.
                checkBox.selectedProperty().setValue(selectedIdList.contains(object));
                checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                        // Adds the object on tick and removes it on untick, so selectedIdList
                        // holds exactly the ticked rows.
                        if (new_val)
                            selectedIdList.add(object);
                        else
                            selectedIdList.remove(object);


                    }
                });

                return new SimpleObjectProperty<>(checkBox);
            }
        });
        tableViewObject.setItems(listObject);

    }

    @Override
    public HashMap<String, Object> getParameter() {
        return parameter;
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
    private void cancel(ActionEvent event){
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * For each selected object, looks up its department. When that department differs from the
     * previous one, it deletes the selected product's normative for it and calls insertNormative
     * with that department, the department selected in the products screen and the product.
     * Consecutive objects in the same department are handled once: objects A and B both in
     * department 5 give one delete and one insert for 5.
     */
    @FXML
    private void commit(){
        // Because the starting value is 0, the first object's department is always processed
        // unless its ID is 0.
        int id = 0;
        try {
            for (int i = 0; i < selectedIdList.size(); i++) {
                if (id != Department.getDepartmentID(selectedIdList.get(i).getObjectID(), controller.getSettings().getConnection())) {
                    id = Department.getDepartmentID(selectedIdList.get(i).getObjectID(), controller.getSettings().getConnection());
                    ProductComponent.deleteNormative(((Product) productController.productTable.getSelectionModel().getSelectedItem()).getProductID(), id, controller.getSettings().getConnection());
                    ProductComponent.insertNormative(id, (((Department) productController.cbOdeljenje.getSelectionModel().getSelectedItem())).getDepartmentID(), (((Product) productController.productTable.getSelectionModel().getSelectedItem())).getProductID(), controller.getSettings().getConnection());
                }
            }
        } catch (IndexOutOfBoundsException e) {

        }
        // Reports OK even when nothing was ticked.
        setModalResult(ScreensController.MODAL_RESULT_OK);
        ((Stage) rootPane.getScene().getWindow()).close();

    }

}
