/*
 * A JavaFX screen for managing product group types and the groups that belong to each type, stored
 * through a database connection taken from the shared ScreensController. The user adds or deletes
 * types in one table, and selecting a type fills the second table with that type's groups, which
 * can then be added or deleted in turn. An object combo box, filled in init, reloads the
 * department combo whenever its selection changes. FXMLLoader calls initialize first to wire
 * listeners and columns; setScreenParent must then run before init and setParameter, because both
 * read the controller field.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.dal.product.ProductGroup;
import rs.dorvenor.master.dal.product.ProductGroupType;

public class ProductGroupControllerTrgovina implements ControlledScreen {

//    This controller contains a reference to the ScreensController.
    ScreensController controller;

    /**
     * Placeholder with ID -1 that init puts first in the object combo box to mean all objects; it
     * is selected whenever there is not exactly one real object.
     */
    rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object(-1, "Svi objekti");
    Department svaOdeljenja = new Department(-1, "Sva odeljenja");

    ObservableList<ProductDepartment> productDepartments;
    ObservableList<Product> products;
    ObservableList<Product> productsForPrint;

    @FXML
    private BorderPane rootPane;

    @FXML
    private DatePicker dpDateFrom;

    @FXML
    private DatePicker dpDateTo;
    
    @FXML
    private ComboBox<rs.dorvenor.master.dal.Object> cbObject;

    @FXML
    private ComboBox<Department> cbDepartment;

    @FXML
    private TableView<ProductGroupType> tableGroupType;

    @FXML
    private TableColumn<ProductGroupType, Integer> tcGroupTypeID;

    @FXML
    private TableColumn<ProductGroupType, String> tcGroupTypeName;

    @FXML
    private TableView<ProductGroup> tableGroup;

    @FXML
    private TableColumn<ProductGroup, Integer> tcGroupID;

    @FXML
    private TableColumn<ProductGroup, String> tcGroupName;

    @FXML
    private Button btnDelete;

    @FXML
    private TextField tfGroup;

    @FXML
    private TextField tfGroupType;
    
    //This method allows the injection of the Parent ScreenPane
    @Override
    public void setScreenParent(ScreensController screenPage) {
        // init and every action read settings and the connection from this field, so it must be
        // set before any of them runs.
        controller = screenPage;
    }

    @Override
    public void init() {
        // Only program kinds 4 and 0 swap in the store stylesheets; other kinds keep whatever the
        // FXML defines.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
        }
        
        // Adding the placeholder first keeps it at index 0 ahead of the database objects.
        cbObject.getItems().add(sviObjekti);
        for (rs.dorvenor.master.dal.Object object : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection()))
            cbObject.getItems().add(object);
        
        // A size of 2 means the placeholder plus exactly one real object, so index 1 is picked.
        // With three real objects the size is 4 and the placeholder is picked instead. Either
        // selection fires the listener from initialize, which loads the departments.
        if (cbObject.getItems().size() == 2)
            cbObject.getSelectionModel().select(1);
        else
            cbObject.getSelectionModel().select(sviObjekti);
        
        // The type table is loaded once here and reloaded only after an add or delete.
        loadGroupType();
    }

//    This method coils the code that should be executed when this form is shown
    @Override
    public void setParameter(Object parameter) {
        // Re-enabled on each showing so that a lock from an earlier showing does not remain when
        // no point of sale or object applies now.
        cbObject.setDisable(false);
        // When a point of sale is set, the combo is locked to the object with the same ID; if none
        // matches, the combo stays enabled with its earlier selection.
        if (controller.getPointOfSale() != null) { // u trgovini
            for (rs.dorvenor.master.dal.Object object : cbObject.getItems()) {
                if (object.getObjectID() == controller.getPointOfSale().getObjectID()) {
                    cbObject.getSelectionModel().select(object);
                    cbObject.setDisable(true);
                    break;
                }
            }
        }
        
        // This check runs after the point-of-sale block, so for program kind 0 the controller's
        // object wins if the two name different objects.
        if (controller.getVrstaPrograma() == 0 && controller.getObject() != null) {
            for (rs.dorvenor.master.dal.Object object : cbObject.getItems()) {
                if (object.getObjectID() == controller.getObject().getObjectID()) {
                    cbObject.getSelectionModel().select(object);
                    cbObject.setDisable(true);
                    break;
                }
            }
        }
    }

//    This method coils the code that should be executed when we leave this form
    @Override
    public Object getParameter() {
        return null;
    }
    
    public void initialize() {
        cbObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<rs.dorvenor.master.dal.Object>() {
            @Override
            public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> ov, rs.dorvenor.master.dal.Object oldObj, rs.dorvenor.master.dal.Object newObj) {
                loadDepartment();
            }
        });
        
        cbDepartment.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Department>() {
            @Override
            public void changed(ObservableValue<? extends Department> ov, Department oldDep, Department newDep) {
            }
        });
        
        productsForPrint = FXCollections.observableArrayList();
        
        // PropertyValueFactory resolves the name to a getter by prefixing get, here
        // getProductGroupTypeID, so these strings must match the model's accessor names.
        tcGroupTypeID.setCellValueFactory((new PropertyValueFactory<>("ProductGroupTypeID")));
        tcGroupTypeID.setStyle("-fx-alignment: CENTER-LEFT;");
        tcGroupTypeName.setCellValueFactory((new PropertyValueFactory<>("Name")));
        tcGroupTypeName.setStyle("-fx-alignment: CENTER-LEFT;");
        
        tcGroupID.setCellValueFactory((new PropertyValueFactory<>("ProductGroupID")));
        tcGroupID.setStyle("-fx-alignment: CENTER-LEFT;");
        tcGroupName.setCellValueFactory((new PropertyValueFactory<>("Name")));
        tcGroupName.setStyle("-fx-alignment: CENTER-LEFT;");
        
        // This also fires with a null value when refreshGroupType clears the selection; loadGroup
        // then leaves the group table empty.
        tableGroupType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ProductGroupType>() {
            @Override
            public void changed(ObservableValue<? extends ProductGroupType> observable, ProductGroupType before, ProductGroupType after) {             
                loadGroup();
            }
        });
    }
    
    @FXML
    public void actionAdd(ActionEvent event) {
        // Only a truly empty name is rejected; a name of spaces is inserted.
        if (tfGroupType.getText().equals("")) return;
        
        ProductGroupType pgt = new ProductGroupType();
        pgt.setName(tfGroupType.getText());
        try {            
            // On success refreshGroupType clears the field; on failure the text stays so the user
            // can retry.
            pgt.insert(controller.getSettings().getConnection());
            refreshGroupType();
        } catch (SQLException ex) {            
            controller.alert("Obaveštenje", "Neuspešno dodato polje", rootPane.getScene().getWindow());
            ex.printStackTrace();
        }
    }
    
    @FXML
    public void actionAddGroup(ActionEvent event) {
        // Both a name and a selected type are required, because the new group takes the selected
        // type's ID.
        if (tfGroup.getText().equals("") || tableGroupType.getSelectionModel().getSelectedItem() == null) return;
        
        ProductGroup pg = new ProductGroup();
        pg.setProductGroupTypeID(tableGroupType.getSelectionModel().getSelectedItem().getProductGroupTypeID());
        pg.setName(tfGroup.getText());
        try {
            pg.insert(controller.getSettings().getConnection());
            // refreshGroup leaves the type selection alone, so the reloaded list is for the same
            // type and shows the new group.
            refreshGroup();
        } catch (SQLException ex) {            
            controller.alert("Obaveštenje", "Neuspešno dodata vrednost: " + ex.getMessage(), rootPane.getScene().getWindow());
            ex.printStackTrace();
        }
    }
    
    @FXML
    public void actionDeleteGroup(ActionEvent event) {
        if (tableGroup.getSelectionModel().getSelectedItem() == null) return;
        
        try {
            // Deletes the selected row in the database; the table only changes when refreshGroup
            // reloads it.
            tableGroup.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
            refreshGroup();
        } catch (SQLException ex) {            
            controller.alert("Obaveštenje", "Neuspešno obrisano polje: " + ex.getMessage(), rootPane.getScene().getWindow());
            ex.printStackTrace();
        }
    }
    
    @FXML
    public void actionDelete(ActionEvent event) {
        if (tableGroupType.getSelectionModel().getSelectedItem() == null) return;
        
        try {
            // After the type is deleted, refreshGroupType clears the type selection, which fires
            // the listener and empties the group table.
            tableGroupType.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
            refreshGroupType();
        } catch (SQLException ex) {            
            controller.alert("Obaveštenje", "Neuspešno obrisano polje: " + ex.getMessage(), rootPane.getScene().getWindow());
            ex.printStackTrace();
        }
    }

    @FXML
    private void loadDepartment() {
        // Clearing first stops departments from piling up across repeated object changes; one is
        // auto-selected only when the list has exactly one entry.
        cbDepartment.getItems().clear();
        for (Department dep : Department.getList(cbObject.getSelectionModel().getSelectedItem(), controller.getSettings().getConnection()))
            cbDepartment.getItems().add(dep);
        if (cbDepartment.getItems().size() == 1) {
            cbDepartment.getSelectionModel().select(0);
        }
    }
    
    @FXML
    private void loadGroupType() {
        // Each call replaces the table's list with a new one from the database rather than
        // updating rows in place.
        tableGroupType.setItems(ProductGroupType.getList(controller.getSettings().getConnection()));
    }
    private void loadGroup() {
        // Clearing first means the table stays empty when no type is selected, since
        // getSelectedItem then returns null and the call below throws the caught
        // NullPointerException.
        tableGroup.getItems().clear();
        try {
            tableGroup.setItems(ProductGroup.getListByProductGroupTypeID(tableGroupType.getSelectionModel().getSelectedItem().getProductGroupTypeID(), controller.getSettings().getConnection()));
        } catch (NullPointerException ex) {
            // no group type selected
        }
    }
    
    private void refreshGroupType() {
        tfGroupType.setText("");
        // Clearing the selection before the reload keeps a deleted or stale row from staying
        // selected; this fires the type listener with null.
        tableGroupType.getSelectionModel().clearSelection();
        loadGroupType();
        tableGroupType.refresh();
    }
    
    private void refreshGroup() {
        tfGroup.setText("");
        // Only the group selection is cleared here; the type selection that loadGroup reads is
        // kept.
        tableGroup.getSelectionModel().clearSelection();
        loadGroup();
        tableGroup.refresh();
    }

}
