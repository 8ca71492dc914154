/*
 * Lets the user pick a business object from a table and edit its registration data and its address
 * in a form. Selecting a row stores it in selectedObject and copies its fields, its company name
 * and its address into the form. objectCommit writes the form back to that object and to its
 * Address record, saves both, then clears the form, reloads the table and refills the form from
 * selectedObject. selectedObject and the form fields are the state shared by the selection
 * listener and the commit.
 */
package rs.dorvenor.master.controller.backoffice;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.person.Address;

/**
 * FXML Controller class
 *
 */

public class ObjectConfigController implements ControlledScreen {

    //This controller does not implement Initializable

    ScreensController controller;
    /**
     * Starts as an empty list so the field is never null. loadObjectList replaces it with a fresh
     * list read from the database.
     */
    ObservableList<rs.dorvenor.master.dal.Object> objectList = FXCollections.observableArrayList();
    /**
     * Set only by the table's selection listener. It is null when no row is selected, and then
     * objectCommit saves nothing.
     */
    rs.dorvenor.master.dal.Object selectedObject;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfName;
    @FXML
    private TextField tfCompanyName;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfPIB;
    @FXML
    private TextField tfMB;
    @FXML
    private TextField tfBankAccount;
    @FXML
    private TextField tfBank;
    @FXML
    private TextField tfAddress;
    @FXML
    private TextField tfCity;
    @FXML
    private TextField tfState;
    @FXML
    private TextField tfZIP;
    @FXML
    private TextField tfMunicipality;
    @FXML
    private CheckBox cbActive;
    @FXML
    private TableView<rs.dorvenor.master.dal.Object> tableObject;
    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, Integer> tcID;
    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, String> tcName;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        loadObjectList();

        // Only program type 4 gets the three trade stylesheets. Unlike the other controllers, type
        // 0 keeps its existing sheets here.
        if (controller.getVrstaPrograma() == 4) {
            // PROMENA STILA IN RUN TIME
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tabpaneTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
        }

    }

    @Override
    public void setParameter(Object parameter) {}

    @Override
    public Object getParameter() { return null; }

    public void initialize() {
        // PropertyValueFactory reads each row through a matching property method or getter, such
        // as getName for this column and getObjectID for the ID column.
        tcName.setCellValueFactory(new PropertyValueFactory("Name"));
        tcID.setCellValueFactory(new PropertyValueFactory("ObjectID"));
        //listener na tabeli
        tableObject.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends rs.dorvenor.master.dal.Object> observable,
                        rs.dorvenor.master.dal.Object oldValue, rs.dorvenor.master.dal.Object newValue) -> {
                    // Runs on every selection change, including a change to no selection. In that
                    // case newValue is null and fillObjectData leaves the form untouched.
                    selectedObject = newValue;
                    fillObjectData();
                });
    }

    @FXML
    public void objectCommit(ActionEvent event) {
        // Every field except tfCompanyName is copied back. The company name is only ever read,
        // through CompanyConfig, using the object's company ID.
        if (selectedObject != null) {
            selectedObject.setName(tfName.getText());
            selectedObject.setCode(tfCode.getText());
            selectedObject.setPIB(tfPIB.getText());
            selectedObject.setMB(tfMB.getText());
            selectedObject.setBankAccount(tfBankAccount.getText());
            selectedObject.setBank(tfBank.getText());

            // The address lives in its own record, found by the object's address ID. It is
            // re-read, changed and saved before the object itself is saved.
            Address adresa = Address.getByID(selectedObject.getAddressID(), controller.getSettings().getConnection());
            adresa.setAddress(tfAddress.getText());
            adresa.setCity(tfCity.getText());
            adresa.setState(tfState.getText());
            adresa.setZip(tfZIP.getText());
            adresa.setMunicipality(tfMunicipality.getText());
            adresa.update(controller);

            selectedObject.setActive(cbActive.isSelected());
            selectedObject.update(controller);
        }
        // After saving, the form is cleared and the list is re-read, so the table shows the stored
        // values. fillObjectData then refills the form only if selectedObject is still set.
        emptyObjectData();
        loadObjectList();
        fillObjectData();
    }

    private void loadObjectList() {
        // Each call builds a new list and hands it to the table, rather than refreshing the
        // existing items.
        objectList = rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection());
        tableObject.setItems(objectList);
    }

    private void fillObjectData() {
        if (selectedObject != null) {
            tfName.setText(selectedObject.getName());
            // The company name is looked up by ID each time the form is filled, which is one
            // lookup per selection.
            tfCompanyName.setText(CompanyConfig.getByID(selectedObject.getCompanyConfigID(), controller).getName());
            tfCode.setText(selectedObject.getCode());
            tfPIB.setText(selectedObject.getPIB());
            tfMB.setText(selectedObject.getMB());
            tfBankAccount.setText(selectedObject.getBankAccount());
            tfBank.setText(selectedObject.getBank());

            Address adresa = Address.getByID(selectedObject.getAddressID(), controller.getSettings().getConnection());
            tfAddress.setText(adresa.getAddress());
            tfCity.setText(adresa.getCity());
            tfState.setText(adresa.getState());
            tfZIP.setText(adresa.getZip());
            tfMunicipality.setText(adresa.getMunicipality());

            cbActive.setSelected(selectedObject.isActive());
        }
    }

    /**
     * Blanks every field and clears the active box. A NullPointerException, for instance from a
     * field that was not injected, is printed and stops the reset at that field.
     */
    private void emptyObjectData() {
        try {
            tfName.setText("");
            tfCompanyName.setText("");
            tfCode.setText("");
            tfPIB.setText("");
            tfMB.setText("");
            tfBankAccount.setText("");
            tfBank.setText("");
            tfAddress.setText("");
            tfCity.setText("");
            tfState.setText("");
            tfZIP.setText("");
            tfMunicipality.setText("");

            cbActive.setSelected(false);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }
}
