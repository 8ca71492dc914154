/*
 * Drives a dialog that creates a new Person or edits the one passed in under "selectedPerson".
 * setParameter must run first: it reads the ScreensController from the map, fills the price-list,
 * category and VAT-type combos, sets default field values and, in edit mode, copies the Person
 * into the fields. The field selectedPerson is the shared switch: null means confirm inserts a new
 * Person, and non-null means it updates that one. confirm validates, copies every field onto the
 * Person and writes it, and for category 4 it also inserts or updates a CashBuyer row. cancel and
 * confirm each set modalResult before closing the window.
 */
package rs.dorvenor.master.controller.backoffice;

import java.sql.SQLException;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.person.CashBuyer;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.person.PersonVatType;

public class PersonNewDialogController implements DialogController {
    private ScreensController controller;
    /**
     * Left at the int default 0 until cancel or confirm assigns a result.
     */
    private int modalResult;
    /**
     * Map handed in by the caller; this class reads the keys "controller", "personCategory" and
     * "selectedPerson", and any missing "personCategory" throws on the first equals call.
     */
    private HashMap<String,Object> parameter;

    @FXML Label  title;
    @FXML private TextField tfName;
    @FXML private TextField tfCurrencyPayment;
    @FXML private TextField tfPIB;
    @FXML private TextField tfAddress;
    @FXML private TextField tfZip;
    @FXML private TextField tfCity;
    @FXML private TextField tfPopust;
    @FXML private TextField tfMB;
    @FXML private TextField tfPhone;
    @FXML private TextField tfEmail;
    @FXML private BorderPane rootPane;

    @FXML private ComboBox<PersonVatType> cbVatType;
    @FXML private ComboBox<BuyerOfferPrice> cbBuyerOfferPriceList;
    @FXML private ComboBox<PersonCategory> cbCategory;
    @FXML private CheckBox cbTaxExempt;

    private ObservableList<PersonVatType> vatTypeList = FXCollections.observableArrayList();
    /**
     * Null while creating and set while editing; confirm picks its branch on this, and the create
     * branch assigns it before writing.
     */
    private Person selectedPerson;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        controller = (ScreensController)parameter.get("controller");
        // A pseudo price list with ID -1 always sits at index 0, so select(0) below picks it by
        // default and a stored -1 maps back to it in fillPersonData.
        BuyerOfferPrice buyerOfferPrice = new BuyerOfferPrice();
        buyerOfferPrice.setName("Redovni cenovnik");
        buyerOfferPrice.setBuyerOfferPriceID(new Long(-1));
        cbBuyerOfferPriceList.getItems().add(buyerOfferPrice);
        // Real price lists come from the current object's ID and are appended after the pseudo
        // entry.
        for(BuyerOfferPrice bop : BuyerOfferPrice.getList(controller.getObject().getObjectID(), controller.getSettings().getConnection())){
            cbBuyerOfferPriceList.getItems().add(bop);
        }
        cbBuyerOfferPriceList.getSelectionModel().select(0);
        // Categories must be filled before fillPersonData, because that method selects the
        // Person's category out of these items.
        fillPersonCategory();
        vatTypeList = PersonVatType.getList(controller.getSettings().getConnection());
        cbVatType.getItems().addAll(vatTypeList);
        cbVatType.getSelectionModel().select(0);
        // For "Firma" the default payment days come from the "valuta.placanja" setting; every
        // other category starts at "0". In edit mode fillPersonData overwrites this.
        String paymentDays = ((this.parameter.get("personCategory").equals("Firma")) ? controller.getSettings().getSetting("valuta.placanja", null):"0");
        tfCurrencyPayment.setText(paymentDays);
        tfPopust.setText("0");
        // Defaults are set before this point so that, when editing, the stored values overwrite
        // them.
        selectedPerson = (Person)parameter.get("selectedPerson");
        if(selectedPerson!=null){
            title.setText((this.parameter.get("personCategory").equals("Firma") || this.parameter.get("personCategory").equals("Kupac") ?"Izmena podataka kupca":"Izmena podataka dobavljača"));
            fillPersonData();
        } else {
            title.setText(this.parameter.get("personCategory").equals("Firma")  ?"Kreiranje novog kupca":(this.parameter.get("personCategory").equals("Kupac") ?"Kreiranje novog kupca":"Kreiranje novog dobavljača"));
        }
        // Program types 4, 0 and 6 replace the dialog's stylesheets with the store stylesheet.
        if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        // Registered last, so the selections made earlier in setParameter do not run it; the
        // initial disabled state comes only from fillPersonCategory. After that, choosing "Kupac"
        // disables name, PIB and payment days, and any other category enables them again.
        cbCategory.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(cbCategory.getSelectionModel().getSelectedItem().getName().equals("Kupac")){
                    tfName.setDisable(true);
                    tfPIB.setDisable(true);
                    tfCurrencyPayment.setDisable(true);
                } else {
                    tfName.setDisable(false);
                    tfPIB.setDisable(false);
                    tfCurrencyPayment.setDisable(false);
                }
            }
        });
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
    public void cancel(ActionEvent event){
        // Marks the result as cancelled before closing, so the caller can tell it apart from
        // confirm.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)((Node)event.getSource()).getScene().getWindow()).close();
    }

    @FXML
    public void confirm(ActionEvent event){
        if(selectedPerson==null){
            selectedPerson = new Person();

            selectedPerson.setPersonCategoryID(cbCategory.getSelectionModel().getSelectedItem().getPersonCategoryID());

            // Categories 4, 6 and 3 get person type 2; all others get type 1. The edit branch
            // below applies the same rule after the new category is applied.
            if(selectedPerson.getPersonCategoryID()!=4
                    && selectedPerson.getPersonCategoryID()!=6
                    && selectedPerson.getPersonCategoryID()!=3){
                selectedPerson.setPersonTypeID(1);
            } else {
                selectedPerson.setPersonTypeID(2);
            }

            // Validation reads the new Person's category; on failure the Person is dropped again,
            // so the next confirm creates it anew.
            if(!validate()){ selectedPerson = null; return; }

            // VAT type falls back to 1 when nothing is selected in the combo.
            int personVatTypeId = 1;
            if(cbVatType.getSelectionModel().getSelectedItem()!=null){
                personVatTypeId = cbVatType.getSelectionModel().getSelectedItem().getPersonVatTypeID();
            }
            selectedPerson.setPersonVatTypeID(personVatTypeId);

            selectedPerson.setFirstName("");
            selectedPerson.setLastName("");
            // A disabled name field (category "Kupac") is stored as an empty name instead of
            // whatever text it still shows.
            if(tfName.isDisable()){
                selectedPerson.setName("");
            } else {
                selectedPerson.setName(tfName.getText().trim());
            }
            selectedPerson.setAddress(tfAddress.getText().trim());
            selectedPerson.setCity(tfCity.getText().trim());
            selectedPerson.setZIP(tfZip.getText().trim());
            selectedPerson.setPIB(tfPIB.getText().trim());
            selectedPerson.setMB(tfMB.getText().trim());
            selectedPerson.setPhone(tfPhone.getText().trim());
            selectedPerson.seteMail(tfEmail.getText().trim());
            selectedPerson.setActive(true);
            selectedPerson.setTaxExempt(cbTaxExempt.isSelected());
            // With no price list selected, getSelectedItem() is null and the NullPointerException
            // maps to 0L; the default pseudo entry instead stores -1.
            try{
                selectedPerson.setBuyerOfferPriceID(cbBuyerOfferPriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID());
            } catch (NullPointerException e){
                selectedPerson.setBuyerOfferPriceID(0L);
            }
            // The adding-user ID is taken from the current user's getUserID.
            selectedPerson.setSysUserAddID(controller.getUser().getUserID());
            try {
                // Integer.parseInt does not trim: "30" gives 30, while "" or " 30" throws and
                // stores 0.
                selectedPerson.setCurrencyPaymentDays(Integer.parseInt(tfCurrencyPayment.getText()));
            } catch(NumberFormatException e){
                selectedPerson.setCurrencyPaymentDays(0);
            }

            try {
                // Double.parseDouble accepts "5" or "5.5", but a comma as in "5,5" throws and
                // stores 0.
                selectedPerson.setDiscount(Double.parseDouble(tfPopust.getText()));
            } catch(NumberFormatException e){
                selectedPerson.setDiscount(0);
            }

            // The Person is inserted first; for category 4 a matching CashBuyer is then inserted
            // from the untrimmed field text.
            selectedPerson.insert(controller.getUser(), controller.getSettings().getConnection());

            if(selectedPerson.getPersonCategoryID()==4){
                CashBuyer buyer = new CashBuyer();
                buyer.setName(tfName.getText());
                buyer.setPIB(tfPIB.getText());
                buyer.setMB(tfMB.getText());
                buyer.setAddress(tfAddress.getText());
                buyer.setCity(tfCity.getText());
                buyer.setZIP(tfZip.getText());
                buyer.setSysUserAddID(controller.getUser().getSysUserAddID());

                try {
                    // A failed CashBuyer insert is only printed, so the dialog still closes with
                    // OK after the Person insert.
                    buyer.insert(controller.getSettings().getConnection());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        } else {

            // The category from the combo is applied before validation, and validation runs
            // before the CashBuyer row is touched.
            int previousCategoryID = selectedPerson.getPersonCategoryID();
            // The old category is kept so the CashBuyer update below is chosen by what the Person
            // was before the edit.
            selectedPerson.setPersonCategoryID(cbCategory.getSelectionModel().getSelectedItem().getPersonCategoryID());

            if(!validate()) return;

            if(previousCategoryID==4){
                // The lookup uses the PIB still held on the Person, because the new PIB from the
                // field is written only further down. This lets a changed PIB still find the old
                // row.
                CashBuyer buyer = CashBuyer.getByPib(selectedPerson.getPIB(), controller);
                if(buyer!=null){
                    buyer.setName(tfName.getText());
                    buyer.setPIB(tfPIB.getText());
                    buyer.setMB(tfMB.getText());
                    buyer.setAddress(tfAddress.getText());
                    buyer.setCity(tfCity.getText());
                    buyer.setZIP(tfZip.getText());
                    buyer.setSysUserAddID(controller.getUser().getSysUserAddID());

                    try {
                        buyer.update(controller.getSettings().getConnection());
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Same type rule as the create branch, applied now that the new category is set.
            if(selectedPerson.getPersonCategoryID()!=4
                    && selectedPerson.getPersonCategoryID()!=6
                    && selectedPerson.getPersonCategoryID()!=3){
                selectedPerson.setPersonTypeID(1);
            } else {
                selectedPerson.setPersonTypeID(2);
            }

            int personVatTypeId = 1;
            if(cbVatType.getSelectionModel().getSelectedItem()!=null){
                personVatTypeId = cbVatType.getSelectionModel().getSelectedItem().getPersonVatTypeID();
            }
            selectedPerson.setPersonVatTypeID(personVatTypeId);

            selectedPerson.setFirstName("");
            selectedPerson.setLastName("");
            // Unlike the create branch, the name is always taken from the field here, even when it
            // is disabled.
            selectedPerson.setName(tfName.getText().trim());
            selectedPerson.setAddress(tfAddress.getText().trim());
            selectedPerson.setCity(tfCity.getText().trim());
            selectedPerson.setZIP(tfZip.getText().trim());
            selectedPerson.setPIB(tfPIB.getText().trim());
            // Phone and e-mail are overwritten only when non-blank, so clearing either field keeps
            // the stored value.
            if(!tfPhone.getText().trim().equals("")) {
                selectedPerson.setPhone(tfPhone.getText().trim());
            }
            if(!tfEmail.getText().trim().equals("")) {
                selectedPerson.seteMail(tfEmail.getText().trim());
            }
            selectedPerson.setMB(tfMB.getText().trim());
            selectedPerson.setActive(true);
            selectedPerson.setTaxExempt(cbTaxExempt.isSelected());
            try{
                selectedPerson.setBuyerOfferPriceID(cbBuyerOfferPriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID());
            } catch (NullPointerException e){
                selectedPerson.setBuyerOfferPriceID(0L);
            }
            selectedPerson.setSysUserAddID(controller.getUser().getUserID());
            try {
                selectedPerson.setCurrencyPaymentDays(Integer.parseInt(tfCurrencyPayment.getText()));
            } catch(NumberFormatException e){
                selectedPerson.setCurrencyPaymentDays(0);
            }

            try {
                selectedPerson.setDiscount(Double.parseDouble(tfPopust.getText()));
            } catch(NumberFormatException e){
                selectedPerson.setDiscount(0);
            }

            // Writes the edited Person back through updateDobavljaci; unlike the create branch, no
            // insert takes place.
            selectedPerson.updateDobavljaci(controller.getUser(), controller.getSettings().getConnection());
        }

        // Reached only after a successful insert or update path.
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage)((Node)event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Copies the Person into the fields and selects the matching combo entries; setParameter calls
     * it only when selectedPerson is set.
     */
    private void fillPersonData(){
        if(selectedPerson!=null){
            tfName.setText(selectedPerson.getName());
            tfAddress.setText(selectedPerson.getAddress());
            tfZip.setText(selectedPerson.getZIP());
            tfCity.setText(selectedPerson.getCity());
            tfPIB.setText(selectedPerson.getPIB());

            tfPhone.setText(selectedPerson.getPhone()!=null?selectedPerson.getPhone():"");
            tfEmail.setText(selectedPerson.geteMail()!=null?selectedPerson.geteMail():"");
            // Numbers are shown through String.valueOf, so a discount of 0 appears as "0.0".
            tfCurrencyPayment.setText(String.valueOf(selectedPerson.getCurrencyPaymentDays()));
            tfMB.setText(selectedPerson.getMB());
            tfPopust.setText(String.valueOf(selectedPerson.getDiscount()));
            // Each loop scans all items and selects every match, so the last match wins; with no
            // match the earlier default selection stays.
            for(PersonVatType personVatType : cbVatType.getItems()){
                if(selectedPerson.getPersonVatTypeID()==personVatType.getPersonVatTypeID()){
                    cbVatType.getSelectionModel().select(personVatType);
                }
            }
            for(BuyerOfferPrice bop : cbBuyerOfferPriceList.getItems()){
                // A stored price-list ID of 0 matches no item, so the pseudo entry at index 0
                // stays selected.
                if(selectedPerson.getBuyerOfferPriceID()==bop.getBuyerOfferPriceID().longValue()){
                    cbBuyerOfferPriceList.getSelectionModel().select(bop);
                }
            }
            for(PersonCategory personCategory : cbCategory.getItems()){
                if(personCategory.getPersonCategoryID()==selectedPerson.getPersonCategoryID()){
                    cbCategory.getSelectionModel().select(personCategory);
                }
            }

            cbTaxExempt.setSelected(selectedPerson.isTaxExempt());

        } else {
            tfName.setText("");
            tfAddress.setText("");
            tfZip.setText("");
            tfCity.setText("");
            tfPIB.setText("");
            tfEmail.setText("");
            tfPhone.setText("");
            tfCurrencyPayment.setText("");
            tfMB.setText("");
            tfPopust.setText("");
        }
    }

    /**
     * Only categories 4 and 3 are checked, and every other category passes. For category 4, name,
     * address, city and then PIB must be non-blank, but PIB is not required when the dialog was
     * opened with "Kupac". Only the first empty field is reported.
     */
    private boolean validate(){
        if(selectedPerson.getPersonCategoryID()==4){
            if(tfName.getText()==null || tfName.getText().trim().isEmpty()){
                controller.alert("Upozorenje", "Popunite polje: naziv", rootPane.getScene().getWindow());
                return false;
            }
            if(tfAddress.getText()==null || tfAddress.getText().trim().isEmpty()){
                controller.alert("Upozorenje", "Popunite polje: adresa", rootPane.getScene().getWindow());
                return false;
            }
            if(tfCity.getText()==null || tfCity.getText().trim().isEmpty()){
                controller.alert("Upozorenje", "Popunite polje: mesto", rootPane.getScene().getWindow());
                return false;
            }
            if((tfPIB.getText()==null || tfPIB.getText().trim().isEmpty()) && !parameter.get("personCategory").equals("Kupac")){
                controller.alert("Upozorenje", "Popunite polje: PIB", rootPane.getScene().getWindow());
                return false;
            }
        }

        if(selectedPerson.getPersonCategoryID()==3){
            if(tfName.getText()==null || tfName.getText().trim().isEmpty()){
                controller.alert("Upozorenje", "Popunite polje: naziv", rootPane.getScene().getWindow());
                return false;
            }
        }

        return true;
    }

    /**
     * The "personCategory" parameter decides which categories can be chosen. "Firma" offers three,
     * "Kupac" and "Interna-firma" offer one each, and any other value gets "Dobavljač". The first
     * entry is always selected. "Kupac" also disables name, PIB and payment days from the start.
     */
    private void fillPersonCategory(){
        if(parameter.get("personCategory").equals("Firma")){
            cbCategory.getItems().add(PersonCategory.getByName("Firma", controller.getSettings().getConnection()));
            cbCategory.getItems().add(PersonCategory.getByName("Interna-firma", controller.getSettings().getConnection()));
            cbCategory.getItems().add(PersonCategory.getByName("Kupac", controller.getSettings().getConnection()));
            cbCategory.getSelectionModel().select(0);
        } else if(parameter.get("personCategory").equals("Kupac")){
            cbCategory.getItems().add(PersonCategory.getByName("Kupac", controller.getSettings().getConnection()));
            cbCategory.getSelectionModel().select(0);
            tfName.setDisable(true);
            tfPIB.setDisable(true);
            tfCurrencyPayment.setDisable(true);
        } else if(parameter.get("personCategory").equals("Interna-firma")){
            cbCategory.getItems().add(PersonCategory.getByName("Interna-firma", controller.getSettings().getConnection()));
            cbCategory.getSelectionModel().select(0);
        } else {
            cbCategory.getItems().add(PersonCategory.getByName("Dobavljač", controller.getSettings().getConnection()));
            cbCategory.getSelectionModel().select(0);
        }
    }
}
