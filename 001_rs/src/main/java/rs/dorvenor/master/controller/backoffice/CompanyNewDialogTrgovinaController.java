/*
 * Modal form that either edits an existing company with its address or creates a new address and
 * then a company linked to it. setParameter reads "controller" and "selectedCompany" from the
 * caller's map. A null company means create mode with blank fields. fillDataObject fills the
 * fields and the address-type list. post writes to the database through update or insert calls on
 * Address and CompanyConfig, then closes the window. cancel clears "selectedCompany" in the
 * caller's map.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.AddressType;
import rs.dorvenor.master.dal.person.Contact;

public class CompanyNewDialogTrgovinaController implements DialogController {

    ScreensController controller;
    int modalResult;
    HashMap<String, Object> parameter;

    CompanyConfig selectedCompany;
    ObservableList<Contact> contactList;

    /**
     * Filled by fillDataObject in edit mode; post declares a local of the same name that shadows
     * this field.
     */
    Address address;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfCompanyName;
    @FXML
    private TextField tfAddress;
    @FXML
    private TextField tfZip;
    @FXML
    private TextField tfState;
    @FXML
    private TextField tfCity;
    @FXML
    private TextField tfMunicipality;
    @FXML
    private ComboBox<AddressType> cbAddressType;
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter=parameter;
        // Must be present: it drives both the stylesheet choice and every database call below.
        controller=(ScreensController)parameter.get("controller");
        selectedCompany=(CompanyConfig)parameter.get("selectedCompany");

        if(controller.getVrstaPrograma()==4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
        }

        // The user cannot change the type; post saves whatever fillDataObject selected.
        cbAddressType.setDisable(true);
        fillDataObject(selectedCompany);
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
        return 0;
    }

    @Override
    public void setModalResult(int modalResult) {

    }


    @FXML
    public void cancel() {
        modalResult=ScreensController.MODAL_RESULT_CANCEL;
        // Clearing the key in the caller's shared map keeps this company from carrying over into a
        // later dialog opened with the same map.
        parameter.put("selectedCompany", null);
        ((Stage)rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void post() {
        Address address;

        // Edit mode: both the company row and its existing address row are updated in place.
        if(selectedCompany!=null){
            // A fresh object holds only the ID, name and addressID; any other fields of the
            // selected company are not carried over into update.
            CompanyConfig newCompany = new CompanyConfig();
            newCompany.setCompanyConfigID(selectedCompany.getCompanyConfigID());
            newCompany.setName(tfCompanyName.getText());
            newCompany.setAddressID(selectedCompany.getAddressID());
            newCompany.update(controller);

            address = new Address();
            // The type comes from the disabled combo, which fillDataObject preselects when the
            // type list is not empty.
            address.setAddressTypeID(cbAddressType.getSelectionModel().getSelectedItem().getAddressTypeID());
            address.setAddress(tfAddress.getText());
            address.setCity(tfCity.getText());
            address.setState(tfState.getText());
            address.setZip(tfZip.getText());
            address.setIsPrimary(true);
            address.setActive(true);
            address.setMunicipality(tfMunicipality.getText());
            // Reusing the company's addressID makes update overwrite the existing row rather than
            // add one. isPrimary and active are forced to true here.
            address.setAddressID(selectedCompany.getAddressID());
            address.update(controller);
        }else {
            address = new Address();
            address.setAddressTypeID(cbAddressType.getSelectionModel().getSelectedItem().getAddressTypeID());
            address.setAddress(tfAddress.getText());
            address.setCity(tfCity.getText());
            address.setState(tfState.getText());
            address.setZip(tfZip.getText());
            address.setIsPrimary(true);
            address.setActive(true);
            address.setMunicipality(tfMunicipality.getText());
            // The address is inserted first because its returned ID becomes the new company's
            // addressID on the next lines.
            long addressNumber = address.insert(controller);

            CompanyConfig newCompany = new CompanyConfig();
            newCompany.setName(tfCompanyName.getText());
            newCompany.setAddressID(addressNumber);
            newCompany.insert(controller);
        }

        modalResult=ScreensController.MODAL_RESULT_OK;
        ((Stage)rootPane.getScene().getWindow()).close();
    }

    private void fillDataObject(CompanyConfig selectedCompany) {
        if(selectedCompany!=null){
            // The address is reloaded by ID, and the name on the next line is re-read from the
            // database rather than taken from the passed object.
            address = Address.getByID(selectedCompany.getAddressID(), controller.getSettings().getConnection());
            tfCompanyName.setText(CompanyConfig.getByID(selectedCompany.getCompanyConfigID(), controller).getName());
            tfAddress.setText(address.getAddress());
            tfZip.setText(address.getZip());
            tfState.setText(address.getState());
            tfCity.setText(address.getCity());
            tfMunicipality.setText(address.getMunicipality());
            // Items are appended without clearing, and the type whose ID matches the stored
            // address is selected.
            for(AddressType addressType : AddressType.getList(controller)){
                cbAddressType.getItems().add(addressType);
                if(addressType.getAddressTypeID()==address.getAddressTypeID()){
                    cbAddressType.getSelectionModel().select(addressType);
                }
            }
        }else{
            tfCompanyName.setText("");
            tfAddress.setText("");
            tfZip.setText("");
            tfState.setText("");
            tfCity.setText("");
            tfMunicipality.setText("");
            for(AddressType addressType : AddressType.getList(controller)){
                cbAddressType.getItems().add(addressType);
                // This runs on every pass, so the net effect is that the first type is selected,
                // and none if the list is empty.
                cbAddressType.getSelectionModel().select(0);
            }
        }
    }
}
