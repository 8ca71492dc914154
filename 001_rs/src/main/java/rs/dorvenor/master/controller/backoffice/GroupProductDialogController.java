/*
 * Runs a dialog that manages the products assigned to one group. The FXML loader calls initialize,
 * which wires the table columns and the selection listener. setParameter then supplies the
 * controller and the group and loads the table. The column factories look up the product and
 * barcode by product ID on every cell render, using the controller stored in setParameter. Add,
 * remove and save each write through the GroupProduct row, and add and remove then reload the
 * table from the database.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Group;
import rs.dorvenor.master.dal.product.GroupProduct;
import rs.dorvenor.master.dal.product.Product;

public class GroupProductDialogController implements DialogController {

    private ScreensController controller;
    /**
     * Group whose products are listed; every load and every insert is scoped to its ID.
     */
    private rs.dorvenor.master.dal.Group selectedGroup;
    private int modalResult;
    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<GroupProduct> table;
    @FXML
    private TableColumn<GroupProduct, String> tcCode;
    @FXML
    private TableColumn<GroupProduct, String> tcName;
    @FXML
    private TableColumn<GroupProduct, String> tcBarCode;
    @FXML
    private TextField tfFilter;
    @FXML
    private ColorPicker cpGroupProduct;
    @FXML
    private CheckBox cbActive;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");
        // Program kinds 4, 0 and 6 replace the FXML stylesheets with the trgovina set.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");

        }
        // The map must also carry "selectedGroup", because loadGroupProductTabel reads it
        // immediately.
        selectedGroup = (Group) parameter.get("selectedGroup");
        loadGroupProductTabel();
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
     * Cell factories only capture the controller field; they run later, once rows render, by which
     * point setParameter has set it.
     */
    public void initialize() {

        tcCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<GroupProduct, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<GroupProduct, String> param) {
                try {
                    // The builder binds to the bean's "Code" accessors; a missing accessor or a
                    // null along the chain is caught and returns null, which leaves the cell
                    // empty.
                    return JavaBeanStringPropertyBuilder.create().bean(Product.getByID(param.getValue().getProductID(), controller)).name("Code").build();
                } catch (NoSuchMethodException | NullPointerException e) {
                    return null;
                }
            }
        });

        tcName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<GroupProduct, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<GroupProduct, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Product.getByID(param.getValue().getProductID(), controller)).name("ShortName").build();
                } catch (NoSuchMethodException | NullPointerException e) {
                    return null;
                }
            }
        });

        tcBarCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<GroupProduct, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<GroupProduct, String> param) {
                try {
                    // The barcode column resolves a separate barcode object by product ID and
                    // binds its "BarCode" property, with the same empty-cell fallback.
                    return JavaBeanStringPropertyBuilder.create().bean(Barcode.getBarCodeObject(param.getValue().getProductID(), controller.getSettings().getConnection())).name("BarCode").build();
                } catch (NoSuchMethodException | NullPointerException e) {
                    return null;
                }
            }
        });

        // The colour picker and active box are editable only while a row is selected, and they
        // take that row's stored colour string and active flag.
        table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<GroupProduct>() {
            @Override
            public void changed(ObservableValue<? extends GroupProduct> observable, GroupProduct oldValue, GroupProduct newValue) {
                if (newValue == null) {
                    cpGroupProduct.setDisable(true);
                    cbActive.setDisable(true);
                } else {
                    cpGroupProduct.setDisable(false);
                    cpGroupProduct.setValue(Color.valueOf(newValue.getColor()));
                    cbActive.setDisable(false);
                    cbActive.setSelected(newValue.isActive());
                }
            }
        });

    }

    @FXML
    public void actionClose(ActionEvent event) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void actionSave(ActionEvent event) {

        Stage taskUpdateStage;
        // The info stage is hidden again by both the success and the failure handler.
        taskUpdateStage = controller.getSettings().getInfoStage("Upisivanje početnog stanja u toku...", rootPane.getScene().getWindow());
        Task<Void> saveTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Color hash is RRGGBBAA; keep the RGB part as #RRGGBB
                table.getSelectionModel().getSelectedItem().setColor("#" + String.format("%08x", cpGroupProduct.getValue().hashCode()).substring(0, 6).toUpperCase());
                table.getSelectionModel().getSelectedItem().setActive(cbActive.isSelected());
                table.getSelectionModel().getSelectedItem().update(controller);
                return null;
            }
        };
        Thread updateThread = new Thread(saveTask);
        updateThread.start();
        // The handlers are attached after the thread starts, but Task delivers its state changes
        // to the FX thread, which is busy in this method until they are attached.
        saveTask.setOnSucceeded(workerEvent -> {
            taskUpdateStage.hide();
            modalResult = ScreensController.MODAL_RESULT_OK;
            ((Stage) rootPane.getScene().getWindow()).close();
        });
        saveTask.exceptionProperty().addListener(new ChangeListener<Throwable>() {

            public void changed(ObservableValue<? extends Throwable> obsValue, Throwable oldValue, Throwable newValue) {
                if (newValue != null) {
                    // Logs the cause, since the failure alert shows only a fixed message.
                    newValue.printStackTrace();

                }
            }
        });
        // On failure the dialog stays open with its edits, so the user can retry or close.
        saveTask.setOnFailed(workerEvent -> {
            taskUpdateStage.hide();
            controller.alert("Greška prilikom upisa u bazu!", "Došlo je do greške prilikom upisivanja artikala. ", rootPane.getScene().getWindow());
        });
    }

    @FXML
    public void actionAdd(ActionEvent event) {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        // The same map is handed to the selection dialog, which is expected to put its chosen
        // Product under "product" before returning OK.
        int res = controller.showModalDialog("Izbor proizvoda", ScreensController.DIALOG_SELECT_PRODUCT, hm, rootPane.getScene().getWindow());
        if (res == ScreensController.MODAL_RESULT_OK) {
            GroupProduct groupProduct = new GroupProduct();
            groupProduct.setGroupID(selectedGroup.getGroupID());
            groupProduct.setProductID(((Product) hm.get("product")).getProductID());
            // The %08x padding keeps the six RGB digits aligned even when red is zero; for
            // example, opaque red gives ff0000ff and is stored as #FF0000.
            groupProduct.setColor("#" + String.format("%08x", cpGroupProduct.getValue().hashCode()).substring(0, 6).toUpperCase());
            groupProduct.setActive(cbActive.isSelected());
            groupProduct.insert(controller);

        }
        // The table is reloaded even when selection was cancelled.
        loadGroupProductTabel();
    }

    @FXML
    public void actionRemove(ActionEvent event) {
        // Does nothing when no row is selected; otherwise it deletes the row in the database and
        // refreshes the list.
        if (table.getSelectionModel().getSelectedItem() != null) {
            table.getSelectionModel().getSelectedItem().delete(controller);
            loadGroupProductTabel();
        }

    }

    private void loadGroupProductTabel() {
        table.setItems(GroupProduct.getProductListByGroup(selectedGroup, controller));
        // Unchecks the active box after every reload, so a following add defaults to inactive
        // unless it is checked again.
        cbActive.setSelected(false);

    }

}
