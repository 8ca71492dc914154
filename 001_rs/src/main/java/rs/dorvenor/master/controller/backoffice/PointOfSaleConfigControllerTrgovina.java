/*
 * Lists points of sale in a table, filtered by the department picked in a combo box, and opens a
 * modal dialog to add or change one, or deletes the selected one. init styles the pane, fills the
 * combo box and loads the table, while initialize wires the selection, double-click and combo
 * listeners. The selection listener keeps selectedPointOfSale current, and actionChange and
 * actionDelete act on it. hMap arrives through setParameter, is passed to the dialog and is read
 * back after it closes, so setParameter must run before any action. Every action ends by reloading
 * the table from the database.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PointOfSale;

public class PointOfSaleConfigControllerTrgovina implements ControlledScreen {

    /**
     * Set through setScreenParent and needed by init and every action, since it supplies the
     * connection, the current object, alerts and dialogs.
     */
    ScreensController controller;
    ObservableList<PointOfSale> posList;
    /**
     * Row picked in the table, or null; the selection listener keeps it current, so it becomes
     * null whenever loadTable clears the selection.
     */
    PointOfSale selectedPointOfSale;
    /**
     * Map shared with the add/change dialog: the dialog reads controller and selectedPOS from it
     * and may write selectedPOS back before closing.
     */
    HashMap<String, Object> hMap;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<PointOfSale> tablePointOfSale;
    @FXML
    private TableColumn<PointOfSale, String> columnName;
    @FXML
    private TableColumn<PointOfSale, String> columnCode;
    @FXML
    private TableColumn<PointOfSale, String> columnDepartment;
    @FXML
    private TableColumn<PointOfSale, Boolean> columnActive;
    @FXML
    private ComboBox<Department> cbDepartment;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // For program type 4 the default stylesheets are replaced with the two trgovina sheets.
        if (controller.getVrstaPrograma() == 4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
        }

        // First combo entry with id -1 that is not read from the database; it is selected by
        // default below, and its id goes to getPOSList as is.
        Department svaOdaljenja = new Department();
        svaOdaljenja.setDepartmentID(-1);
        svaOdaljenja.setName("Sva odeljenja");
        cbDepartment.getItems().add(svaOdaljenja);
        for (Department department : Department.getList(controller.getObject(), controller.getSettings().getConnection())) {
            cbDepartment.getItems().add(department);
        }
        cbDepartment.getSelectionModel().select(0);
        // The table is loaded here explicitly as well as by the combo listener whenever the
        // selection changes to a non-null item.
        loadTable();
    }

    public void initialize() {
        tablePointOfSale.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PointOfSale>() {
            @Override
            public void changed(ObservableValue<? extends PointOfSale> observable, PointOfSale oldValue, PointOfSale newValue) {
                selectedPointOfSale = newValue;
            }
        });

        // Each row gets its own click handler; a double click on a non-empty row opens the change
        // dialog for the row the first click selected.
        tablePointOfSale.setRowFactory(tv -> {
            TableRow<PointOfSale> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    actionChange();
                }
            });
            return row;
        });

        /**
         * Ako se PROMENI odabrano odeljenje, preuzeti se i prikazu u tabeli svi
         * objekti koji pripadaju novi odabranom odeljenju
         */
        cbDepartment.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // loadTable reads the selected department's id, so a null selection must not reach it.
            if (newValue != null) {
                loadTable();
            }
        });
    }

    @Override
    public void setParameter(Object parameter) {
        hMap = (HashMap<String, Object>) parameter;
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void actionNew(ActionEvent event) {
        hMap.put("controller", controller);
        // A null selectedPOS makes the dialog clear its fields and insert a new point of sale when
        // posted.
        hMap.put("selectedPOS", null);
        controller.showModalDialog("Kreiranje novog objekta", ScreensController.DIALOG_ADD_POINT_OF_SALE, hMap, (Stage) ((Node) event.getSource()).getScene().getWindow());
        // The selection is cleared so that nothing stays picked across the reload below.
        tablePointOfSale.getSelectionModel().clearSelection();

        loadTable();
    }

    @FXML
    private void actionChange() {
        if (selectedPointOfSale != null) {
            hMap.put("selectedPOS", selectedPointOfSale);
            hMap.put("controller", controller);
            controller.showModalDialog("Izmena prodajnog mesta", ScreensController.DIALOG_ADD_POINT_OF_SALE, hMap, rootPane.getScene().getWindow());
            // Reads back what the dialog left in the map: cancel writes null there, so after a
            // cancelled edit nothing is selected, while a saved edit keeps the same object.
            selectedPointOfSale = ((PointOfSale) hMap.get("selectedPOS"));
        } else {
            controller.alert("Obavestenje", "Morate odabrati objekat iz tabele!", rootPane.getScene().getWindow());
        }

        loadTable();
    }

    @FXML
    private void actionDelete() {
        if (selectedPointOfSale != null) {
            // Department links are removed before the point of sale itself.
            selectedPointOfSale.deletePOSDepartment(controller);
            selectedPointOfSale.delete(controller);
        } else {
            controller.alert("Obavestenje", "Morate odabrati prodajno mesto iz tabele, koje zelite da obrisete!", rootPane.getScene().getWindow());
        }

        // Reloads even when nothing was selected and only the alert was shown.
        loadTable();
    }

    private void loadTable() {
        // Clearing the selection fires the selection listener, which sets selectedPointOfSale to
        // null.
        tablePointOfSale.getSelectionModel().clearSelection();
        // Loads points of sale for the selected department's id, which is -1 for the first entry.
        posList = PointOfSale.getPOSList(cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(), controller.getSettings().getConnection());

        columnName.setCellValueFactory(new PropertyValueFactory<>("Name")); //naziv
        columnCode.setCellValueFactory(new PropertyValueFactory<>("Code")); //kod
        // Department.getByPOS is called with the connection for each cell, and the Name property
        // of the department it returns is bound through a JavaBean string adapter.
        columnDepartment.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PointOfSale, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<PointOfSale, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Department.getByPOS(param.getValue(), controller.getSettings().getConnection())).name("Name").build();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
        columnActive.setCellValueFactory(new PropertyValueFactory<>("Active")); //aktivno
        columnActive.setCellFactory(column -> (new TableCell<PointOfSale, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);

                // Empty cells clear their text; filled cells show Da for true and Ne for false.
                if (!empty) {
                    if (item) {
                        setText("Da");
                    } else {
                        setText("Ne");
                    }
                } else {
                    setText(null);
                }
            }
        }));

        tablePointOfSale.setItems(posList);
    }

}
