/*
 * JavaFX dialog controller that creates or edits one business object
 * (rs.dorvenor.master.dal.Object) and its address, and also edits app-wide settings,
 * per-document-type numbering, notes, copy counts, auto-print flags and the logo and memorandum
 * images. setParameter is the entry point: it takes the ScreensController and the optional
 * selected object from the caller's map, wires listeners, and fills every tab from Settings,
 * DocumentType and Images. post writes all of it back through the same controller and closes the
 * window, while cancel closes without saving. The chooser actions only store the picked files in
 * fileLogo and fileMemorandum, which post later reads. setParameter must run before any other
 * method, because they all use controller and parameter.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.AddressType;
import rs.dorvenor.master.dal.person.Contact;
import rs.dorvenor.master.dal.person.PersonVatType;

public class ObjectNewDialogTrgovinaController implements DialogController{
    
    /**
     * Taken from the "controller" entry of the parameter map; every settings, object, address and
     * image call in this class goes through it, so it must be set before post, cancel or the
     * delete actions run.
     */
    ScreensController controller;
    /**
     * Set to MODAL_RESULT_CANCEL by cancel and to MODAL_RESULT_OK by post, just before the window
     * closes.
     */
    int modalResult;
    /**
     * The map passed to setParameter; cancel writes a null "selectedObject" back into this same
     * map.
     */
    HashMap<String, Object> parameter;
    /**
     * Null means create mode and non-null means edit mode; this one check decides tab removal, how
     * fillDataObject fills the form and whether post updates or inserts.
     */
    rs.dorvenor.master.dal.Object selectedObject;
    ObservableList<Contact> contactList;
    /**
     * Filled from the selected object's address ID in edit mode; post builds its own local Address
     * objects and does not read this field.
     */
    Address address;
    /**
     * Last file picked in the logo chooser; a chooser that is closed without a pick sets it back
     * to null, and post then leaves the stored logo as it is.
     */
    File fileLogo;
    File fileMemorandum;
    
    @FXML private BorderPane rootPane;
    @FXML private TabPane tabPane;
    /**
     * FXML-injected controls; each name must match an fx:id in the view, or the field stays null
     * and the first use throws.
     */
    @FXML private TextField tfName, tfCode, tfCompanyName, tfPIB, tfMB, tfAddress, tfZip, tfState, tfBank, tfCity, tfMunicipality, tfBankAccount, tfApiKey, tfIdCompany;
    @FXML private CheckBox cbActive, cbDailyReportActive, cbSellWithoutStock, cbFifoPurchacePrice, cbBarcodeOutputDocVisible, cbOtpremnicaUskaStampaDetaljiFirme, cbBarCodeFrontSlova,
            cbUniqueCode, cbOnlyNumberCode, cbAutoIncrementCode, cbMemorandum, cbProtelActive, cbReservationFront, cbScaleFront, cbGotBillPrint, cbPrinatA4, cbPointsLoyality, 
            cbDocumentLock, cb24hworkDay, cbKWSActive;
    /**
     * The tfBroj* first-number fields must hold plain integers because post parses them, while the
     * tfBrojKopija* copy counts are stored as raw text.
     */
    @FXML private TextField tfBrojFakture, tfBrojVPFakture, tfBrojProfakture, tfBrojOtpremnice, tfBrojGotovinskog, tfBrojWebRacuna, tfBrojKopijaFaktura, tfBrojKopijaVPFaktura, 
            tfBrojKopijaProfakture, tfBrojKopijaOtpremnice, tfBrojKopijaGotovinskog, tfBrojKopijaWebRacuna, tfMicrocerFolder, tfProtelConnectionPath;
    
    @FXML private TextArea taNapomenaFaktura, taNapomenaVPFaktura, taNapomenaProfaktura, taNapomenaOtpremnica, taNapomenaWebRacuna, taNapomenaGotovinskog;
    @FXML private ImageView ivLogo, ivMemorandum;
    @FXML private ComboBox<AddressType> cbAddressType;
    @FXML private ComboBox<PersonVatType> cbObjectVatType;
    /**
     * tabPodesavanjeArtikla is removed in edit mode and tabWebRacun is removed when its note
     * setting is absent; post checks whether tabWebRacun is still present.
     */
    @FXML private Tab tabPodesavanjeArtikla, tabWebRacun, tabMemorandum;
    @FXML private CheckBox cbAutomatskaStampaFakture;
    @FXML private CheckBox cbAutomatskaStampaVPFakture;
    @FXML private CheckBox cbAutomatskaStampaProfakture;
    @FXML private CheckBox cbAutomatskaStampaOtpremnice;
    @FXML private CheckBox cbAutomatskaStampaGotovinskog;
    @FXML private CheckBox cbAutomatskaStampaWebRacuna;
    @FXML private CheckBox cbMicrocer;
    @FXML private CheckBox cbMicrocerBills;
    
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        // Both casts throw ClassCastException if the map holds other types; a missing
        // "selectedObject" entry simply gives null, which means create mode.
        controller = (ScreensController) parameter.get("controller");
        selectedObject = (rs.dorvenor.master.dal.Object) parameter.get("selectedObject");
        // Only program types 4, 0 and 6 swap in the trgovina stylesheet; any other value keeps
        // whatever stylesheets the view already set.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        //ako je izmena onda se uklanja tab podesavanja artikla
        if(selectedObject != null){
        tabPane.getTabs().remove(tabPodesavanjeArtikla);
        }
         // Registered before fillDataObject, so in edit mode setting tfName copies the name into
         // tfCompanyName, and fillDataObject then overwrites it with the company config name;
         // after that, each edit of the name replaces the company name shown.
         tfName.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                 tfCompanyName.setText(newValue);
            } 
        });
         
        // Runs only on a change of the checkbox, not at registration, so the starting disabled
        // state of the two dependent boxes comes from the view; checked enables both, unchecked
        // disables both.
        cbUniqueCode.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue)
                {
                    cbOnlyNumberCode.setDisable(false); 
                    cbAutoIncrementCode.setDisable(false); 
                }
                else{
                    cbOnlyNumberCode.setDisable(true); 
                    cbAutoIncrementCode.setDisable(true); 
                }
            }
            
        });     
        // The user cannot change the address type; post saves whichever item fillDataObject
        // pre-selected.
        cbAddressType.setDisable(true);   
        // Fills the form before the tabs, so the object fields and combo boxes are ready before
        // any tab is removed.
        fillDataObject(selectedObject);  
        
        // tabovi 
        fillTabExcel();
        fillTabFaktura();  
        fillTabVPFaktura();
        fillTabProfaktura();
        fillTabOtpremnica();
        fillTabGotovinskiRacun();
        // May remove tabWebRacun; post later reads that tab's presence to choose the source of the
        // WR first number.
        fillTabWebRacun();
        fillTabMemorandum();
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
    private void actionLogoSearch(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import slike");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg"),
                new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png"));
        fileLogo = fileChooser.showOpenDialog(rootPane.getScene().getWindow());
        if (fileLogo != null) {
            try {
                // If the file cannot be opened, the error is only printed and the preview keeps
                // its old image, but fileLogo stays set, so post will try to read the same path
                // again.
                ivLogo.setImage(new Image(new FileInputStream(fileLogo.getAbsolutePath())));
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } 
    }
    
     @FXML
    private void actionMemorandumSearch(){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import slike");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg"),
                new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png"));
        fileMemorandum = fileChooser.showOpenDialog(rootPane.getScene().getWindow());
        if (fileMemorandum != null) {
            try {
                ivMemorandum.setImage(new Image(new FileInputStream(fileMemorandum.getAbsolutePath())));
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } 
    }
    
    @FXML
    public void cancel() {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        parameter.put("selectedObject", null);
        ((Stage) rootPane.getScene().getWindow()).close();
    }
    
   @FXML
    private void deleteLogo(){
        for(Images images : Images.getImagesList(controller)){
            if(images.getName().equals("logo")){
                images.delete(controller);
            }
        } 
        ivLogo.setImage(null);
    }
    
    @FXML
    private void deleteMemorandum(){
        for(Images images : Images.getImagesList(controller)){
            if(images.getName().equals("memorandum")){
                images.delete(controller);
            }
        } 
        ivMemorandum.setImage(null);
    }
    
    
    @FXML
    public void post() {
        //tab podesavanje
        Settings settingsDR = new Settings(String.valueOf(cbDailyReportActive.isSelected()), "dnevni.izvestaj.aktivan");
        settingsDR.update(controller);    
        
        Settings settingsBcDoc = new Settings(String.valueOf(cbBarcodeOutputDocVisible.isSelected()), "barkod.vidljiv.izlazni.dokumenti");
        settingsBcDoc.update(controller);  
        
        Settings settingsSWS = new Settings(String.valueOf(cbSellWithoutStock.isSelected()), "sell.without.stock");
        settingsSWS.update(controller);
        
        Settings settingsFifo= new Settings(String.valueOf(cbFifoPurchacePrice.isSelected()), "fifo_nabavna_cena");
        settingsFifo.update(controller);
        
        Settings settingsUskaStampa = new Settings(String.valueOf(cbOtpremnicaUskaStampaDetaljiFirme.isSelected()), "otpremnica.uska-stampa.detalji.firme");
        settingsUskaStampa.update(controller);   
        
        Settings settingsBarCodeSlova = new Settings(String.valueOf(cbBarCodeFrontSlova.isSelected()), "barcode.front.slova");
        settingsBarCodeSlova.update(controller);
        
        Settings settingsProtelActive = new Settings(String.valueOf(cbProtelActive.isSelected()), "protel.active");
        settingsProtelActive.update(controller);
        
        Settings settingsScaleFront = new Settings(String.valueOf(cbScaleFront.isSelected()), "scale.button.is.visible");
        settingsScaleFront.update(controller);
            
        Settings settingsReservationFront = new Settings(String.valueOf(cbReservationFront.isSelected()), "rezervacija.front.vidljivo.dugme");
        settingsReservationFront.update(controller);
        
        Settings settingsGotBillPrint = new Settings(String.valueOf(cbGotBillPrint.isSelected()), "got.bill.print");
        settingsGotBillPrint.update(controller);
        
        Settings prinatA4 = new Settings(String.valueOf(cbPrinatA4.isSelected()), "print.A4");
        prinatA4.update(controller); 
        
        Settings settingsPointsLoyality = new Settings(String.valueOf(cbPointsLoyality.isSelected()), "loyalty.point.action");
        settingsPointsLoyality.update(controller);
        
        Settings settingsDocumentLocked = new Settings(String.valueOf(cbDocumentLock.isSelected()), "documentLock.active");
        settingsDocumentLocked.update(controller);
        
        Settings settings24hWorkDay = new Settings(String.valueOf(cb24hworkDay.isSelected()), "24h.radno.vreme");
        settings24hWorkDay.update(controller);
        
        Settings settingdKWS = new Settings(String.valueOf(cbKWSActive.isSelected()), "KWS.aktivan");
        settingdKWS.update(controller);
                
        // A null text falls back to "localhost"; otherwise the text is trimmed, so an empty field
        // is stored as "".
        Settings settingsProtelConnectionPath = new Settings((tfProtelConnectionPath.getText() != null ? tfProtelConnectionPath.getText().trim() :"localhost"), "protel.connection.path");
        settingsProtelConnectionPath.update(controller);
        
        Settings settingsMicrocer = new Settings(String.valueOf(cbMicrocer.isSelected()),"excel.microcer");
        settingsMicrocer.update(controller);
        
        Settings settingsMicrocerBills = new Settings(String.valueOf(cbMicrocerBills.isSelected()),"excel.microcer.bills");
        settingsMicrocerBills.update(controller);
        
        // Same pattern, but a null text falls back to "".
        Settings settingsMicrocerFolder  = new Settings((tfMicrocerFolder.getText() != null ? tfMicrocerFolder.getText().trim() :""),"excel.microcer.folder");
        settingsMicrocerFolder.update(controller);
        
        // update objekta
        if(selectedObject != null){
            // Edit mode builds a fresh Object and copies the region, address and object IDs from
            // selectedObject, so the update targets the existing row while keeping its region and
            // address link.
            rs.dorvenor.master.dal.Object object = new rs.dorvenor.master.dal.Object();
            object.setName(tfName.getText());
            object.setCode(tfCode.getText());
            object.setApiKey(tfApiKey.getText());
            object.setIdCompany(tfIdCompany.getText());
            object.setRegionID(selectedObject.getRegionID());
            // Requires a selected VAT type, otherwise getSelectedItem() is null and this line
            // throws; in edit mode an item is selected only when its ID equals the object's stored
            // one.
            object.setObjectVatTypeID(cbObjectVatType.getSelectionModel().getSelectedItem().getPersonVatTypeID());
            // The object is always saved as active with company config 1; cbActive goes to the
            // address's active flag instead.
            object.setActive(true);
            object.setCompanyConfigID(1L);
            object.setPIB(tfPIB.getText());
            object.setMB(tfMB.getText());
            object.setAddressID(selectedObject.getAddressID());
            object.setBank(tfBank.getText());
            object.setBankAccount(tfBankAccount.getText());
            object.setObjectID(selectedObject.getObjectID());
            object.update(controller);

            Address address = new Address();
            // Uses the address type chosen in fillDataObject; if no item matched, the selection is
            // null and this line throws.
            address.setAddressTypeID(cbAddressType.getSelectionModel().getSelectedItem().getAddressTypeID());
            address.setAddress(tfAddress.getText());
            address.setCity(tfCity.getText());
            address.setState(tfState.getText());
            address.setZip(tfZip.getText());
            address.setIsPrimary(true);
            address.setActive(cbActive.isSelected());
            address.setMunicipality(tfMunicipality.getText());
            // Reuses the address ID that the object already points to, so the existing address row
            // is rewritten rather than a new one added.
            address.setAddressID(selectedObject.getAddressID());
            address.update(controller);
        }
        // New object: the address is inserted first, so the object can point to it.
        else{
            Address address = new Address();
            address.setAddressTypeID(cbAddressType.getSelectionModel().getSelectedItem().getAddressTypeID());
            address.setAddress(tfAddress.getText());
            address.setCity(tfCity.getText());
            address.setState(tfState.getText());
            address.setZip(tfZip.getText());
            address.setIsPrimary(true);
            address.setActive(cbActive.isSelected());
            address.setMunicipality(tfMunicipality.getText());

            rs.dorvenor.master.dal.Object object = new rs.dorvenor.master.dal.Object();
            object.setName(tfName.getText());
            object.setCode(tfCode.getText());
            object.setApiKey(tfApiKey.getText());
            object.setIdCompany(tfIdCompany.getText());
            object.setObjectVatTypeID(cbObjectVatType.getSelectionModel().getSelectedItem().getPersonVatTypeID());
            object.setActive(true);
            object.setCompanyConfigID(1L);
            object.setPIB(tfPIB.getText());
            object.setMB(tfMB.getText());
            // The value returned by address.insert becomes the object's address ID, so the address
            // must be inserted before object.insert.
            object.setAddressID(address.insert(controller));
            object.setBank(tfBank.getText());
            object.setBankAccount(tfBankAccount.getText());
            object.insert(controller);
        }
    
        
        //tabFaktura
        Settings settingsF = new Settings(taNapomenaFaktura.getText(), "napomena.faktura");
        settingsF.update(controller);    
        
        // The copy count is stored exactly as typed; nothing checks that it is a number.
        Settings settingsBrojKopijaF= new Settings(tfBrojKopijaFaktura.getText(), "broj.kopija.faktura");
        settingsBrojKopijaF.update(controller);
        
        Settings settingsAutomatskaStampaF= new Settings(String.valueOf(cbAutomatskaStampaFakture.isSelected()) , "automatska.stampa.faktura");
        settingsAutomatskaStampaF.update(controller);
        
        DocumentType documentTypeF = new DocumentType();
        // Parses the first number strictly: "0012" gives 12, but " 12" or an empty field throws
        // NumberFormatException because parseInt does not trim.
        documentTypeF.setFirstNumber(Integer.parseInt(tfBrojFakture.getText()));
        // Only the first number and the code are set before update; the code "F" matches the one
        // fillTabFaktura reads.
        documentTypeF.setCode("F");
        documentTypeF.update(controller);
           
         //tabVPFaktura
        Settings settingsVPF = new Settings(taNapomenaVPFaktura.getText(), "napomena.vp.faktura");
        settingsVPF.update(controller);    
        
        Settings settingsBrojKopijaVPF= new Settings(tfBrojKopijaVPFaktura.getText(), "broj.kopija.veleprodajnefaktura");
        settingsBrojKopijaVPF.update(controller);
        
        Settings settingsAutomatskaStampaVPF= new Settings(String.valueOf(cbAutomatskaStampaVPFakture.isSelected()) , "automatska.stampa.veleprodajnefaktura");
        settingsAutomatskaStampaVPF.update(controller);
        
        DocumentType documentTypeVPF = new DocumentType();
        documentTypeVPF.setFirstNumber(Integer.parseInt(tfBrojVPFakture.getText()));
        documentTypeVPF.setCode("VPF");
        documentTypeVPF.update(controller);
        
        //tabProfaktura
        Settings settingsPF = new Settings(taNapomenaProfaktura.getText(), "napomena.profaktura");
        settingsPF.update(controller);    
        
        Settings settingsBrojKopijaPF= new Settings(tfBrojKopijaProfakture.getText(), "broj.kopija.profaktura");
        settingsBrojKopijaPF.update(controller);
        
        Settings settingsAutomatskaStampaPF= new Settings(String.valueOf(cbAutomatskaStampaProfakture.isSelected()) , "automatska.stampa.profaktura");
        settingsAutomatskaStampaPF.update(controller);
        
        DocumentType documentTypePF = new DocumentType();
        documentTypePF.setFirstNumber(Integer.parseInt(tfBrojProfakture.getText()));
        // "PROF" must stay equal to the code fillTabProfaktura reads, otherwise the value shown
        // and the value saved belong to different rows.
        documentTypePF.setCode("PROF");
        documentTypePF.update(controller);
        
         //tabOtpremnica
        Settings settingsOT = new Settings(taNapomenaOtpremnica.getText(), "napomena.otpremnica");
        settingsOT.update(controller);    
        
        Settings settingsBrojKopijaOT= new Settings(tfBrojKopijaOtpremnice.getText(), "broj.kopija.otpremnica");
        settingsBrojKopijaOT.update(controller);
        
        Settings settingsAutomatskaStampaOT= new Settings(String.valueOf(cbAutomatskaStampaOtpremnice.isSelected()) , "automatska.stampa.otpremnica");
        settingsAutomatskaStampaOT.update(controller);
        
        DocumentType documentTypeOT = new DocumentType();
        documentTypeOT.setFirstNumber(Integer.parseInt(tfBrojOtpremnice.getText()));
        documentTypeOT.setCode("OT");
        documentTypeOT.update(controller);
        
        //tabGotovinskiRacun
        Settings settingsGR = new Settings(taNapomenaGotovinskog.getText(), "napomena.gotovinski.kupac");
        settingsGR.update(controller);    
        
        Settings settingsBrojKopijaGR= new Settings(tfBrojKopijaGotovinskog.getText(), "broj.kopija.gotovinski");
        settingsBrojKopijaGR.update(controller);
        
        Settings settingsAutomatskaStampaGR= new Settings(String.valueOf(cbAutomatskaStampaGotovinskog.isSelected()) , "automatska.stampa.gotovinski");
        settingsAutomatskaStampaGR.update(controller);
        
        DocumentType documentTypeGR = new DocumentType();
        documentTypeGR.setFirstNumber(Integer.parseInt(tfBrojGotovinskog.getText()));
        documentTypeGR.setCode("GR");
        documentTypeGR.update(controller);
        
        //tabWebRacun
        Settings settingsWR = new Settings(taNapomenaWebRacuna.getText(), "napomena.web.racun");
        settingsWR.update(controller);    
        
        Settings settingsBrojKopijaWR= new Settings(tfBrojKopijaWebRacuna.getText() , "broj.kopija.web.racuna");
        settingsBrojKopijaWR.update(controller);
        
        Settings settingsAutomatskaStampaWR= new Settings(String.valueOf(cbAutomatskaStampaWebRacuna.isSelected()) , "automatska.stampa.web.racuna");
        settingsAutomatskaStampaWR.update(controller);
        
        DocumentType documentTypeWR = new DocumentType();
        // This first number comes from tfBrojWebRacuna while its tab is shown; with the tab
        // removed, the OT field is used as before.
        documentTypeWR.setFirstNumber(Integer.parseInt(tabPane.getTabs().contains(tabWebRacun) ? tfBrojWebRacuna.getText() : tfBrojOtpremnice.getText()));
        documentTypeWR.setCode("WR");
        documentTypeWR.update(controller);
        
        //tabMemorandum
        Settings settingsM = new Settings(String.valueOf(cbMemorandum.isSelected()) , "company.memorandum.boolean");
        settingsM.update(controller);
        
        // The image is written only when the box is checked and a file was picked in this session;
        // with the box unchecked, a picked file is ignored.
        if(cbMemorandum.isSelected() && fileMemorandum !=null){
            // An existing "memorandum" row is overwritten in place. If there is none, one new row
            // is inserted.
            boolean memorandumFound = false;
            // Every stored row named "memorandum" is overwritten, so duplicate rows all get the
            // same new image.
            for(Images images : Images.getImagesList(controller)){
                if(images.getName().equals("memorandum")){
                    memorandumFound = true;
                    images.setName("memorandum");
                    try {
                        images.setImage(new FileInputStream(fileMemorandum.getAbsolutePath()));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    images.updateImage(controller);
                }
            } 
            if(!memorandumFound){
                Images memorandum = new Images();
                memorandum.setName("memorandum");
                try {
                    memorandum.setImage(new FileInputStream(fileMemorandum.getAbsolutePath()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                memorandum.insertImage(controller);
            }
        }
        
        // Unlike the memorandum, the logo does not depend on any checkbox; a picked file is always
        // stored.
        if(fileLogo !=null){
            // Follows the memorandum rule: update the "logo" row if present, otherwise insert one
            // new row.
            boolean logoFound = false;
            for(Images images : Images.getImagesList(controller)){
                if(images.getName().equals("logo")){
                    logoFound = true;
                    images.setName("logo");
                    try {
                        images.setImage(new FileInputStream(fileLogo.getAbsolutePath()));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    images.updateImage(controller);
                }
            }
            if(!logoFound){
                Images logo = new Images();
                logo.setName("logo");
                try {
                    logo.setImage(new FileInputStream(fileLogo.getAbsolutePath()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                logo.insertImage(controller);
            }
        }
        
        // "selectedObject" in the caller's map is left unchanged on OK, unlike cancel, which nulls
        // it.
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }
    
    
    private void fillDataObject(rs.dorvenor.master.dal.Object selectedObject){
        // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
        // so a missing setting shows as unchecked.
        cbDailyReportActive.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("dnevni.izvestaj.aktivan")));
        cbSellWithoutStock.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("sell.without.stock")));
        cbFifoPurchacePrice.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("fifo_nabavna_cena")));
        cbOtpremnicaUskaStampaDetaljiFirme.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("otpremnica.uska-stampa.detalji.firme")));
        cbBarCodeFrontSlova.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("barcode.front.slova")));
        cbProtelActive.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("protel.active")));
        cbReservationFront.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("rezervacija.front.vidljivo.dugme")));
        cbScaleFront.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("scale.button.is.visible")));
        // The connection path is shown exactly as stored, with no default here; the "localhost"
        // fallback exists only in post.
        tfProtelConnectionPath.setText(controller.getSettings().getActualByName("protel.connection.path"));
        cbBarcodeOutputDocVisible.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("barkod.vidljiv.izlazni.dokumenti")));
        cbGotBillPrint.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("got.bill.print")));
        cbPrinatA4.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("print.A4")));
        cbPointsLoyality.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("loyalty.point.action")));
        cbDocumentLock.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active")));
        cb24hworkDay.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("24h.radno.vreme")));
        cbKWSActive.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("KWS.aktivan")));
        if(selectedObject!=null){
            // Loads the object's address through the settings connection so the address fields and
            // the address type selection can be filled.
            address = Address.getByID(selectedObject.getAddressID(), controller.getSettings().getConnection());
            tfName.setText(selectedObject.getName());
            tfCode.setText(selectedObject.getCode());
            // Replaces the name copied in by the tfName listener with the company config's name.
            tfCompanyName.setText(CompanyConfig.getByID(selectedObject.getCompanyConfigID(), controller).getName());
            tfPIB.setText(selectedObject.getPIB());
            tfMB.setText(selectedObject.getMB());
            tfAddress.setText(address.getAddress());
            tfZip.setText(address.getZip());
            tfState.setText(address.getState());
            tfCity.setText(address.getCity());
            tfMunicipality.setText(address.getMunicipality());
            tfBank.setText(selectedObject.getBank());
            tfBankAccount.setText(selectedObject.getBankAccount());
            tfApiKey.setText(selectedObject.getApiKey());
            tfIdCompany.setText(selectedObject.getIdCompany());
            cbActive.setSelected(selectedObject.isActive());
            
            // Items are appended to the combo, not replaced; the one whose ID matches the
            // address's type is selected, and if none matches the selection stays empty.
            for(AddressType addressType: AddressType.getList(controller)){
                cbAddressType.getItems().add(addressType);
                if(addressType.getAddressTypeID() == address.getAddressTypeID())
                {
                    cbAddressType.getSelectionModel().select(addressType);
                }
            }
            
            for(PersonVatType personVatType : PersonVatType.getList(controller.getSettings().getConnection())){
                cbObjectVatType.getItems().add(personVatType);
                if(personVatType.getPersonVatTypeID()==selectedObject.getObjectVatTypeID()){
                    cbObjectVatType.getSelectionModel().select(personVatType);
                }
            }
        }
        //ako je novi objekat
        else{
            // Clearing tfName fires the name listener only if the text actually changes, and it
            // then copies "" into tfCompanyName.
            tfName.setText("");
            tfCode.setText("");
            tfCompanyName.setText("");
            tfPIB.setText("");
            tfMB.setText("");
            tfAddress.setText("");
            tfZip.setText("");
            tfState.setText("");
            tfCity.setText("");
            tfMunicipality.setText("");
            tfBank.setText("");
            tfBankAccount.setText("");
            tfApiKey.setText("");
            tfIdCompany.setText("");
            cbActive.setSelected(true);
            
            for(AddressType addressType: AddressType.getList(controller)){
                cbAddressType.getItems().add(addressType);
                // select(0) runs on each pass, so after the loop the first item is selected; an
                // empty list leaves nothing selected, and post then throws on getSelectedItem().
                cbAddressType.getSelectionModel().select(0);
            }
            
            for(PersonVatType personVatType : PersonVatType.getList(controller.getSettings().getConnection())){
                cbObjectVatType.getItems().add(personVatType);
                cbObjectVatType.getSelectionModel().select(0);
            }
        }
    }
    
    // punjenje podataka u svim tabovima
    private void fillTabExcel(){
        // equals is called on the returned value, so the "excel.microcer" and
        // "excel.microcer.bills" keys must exist; the boxes are only ever checked here, never
        // unchecked, so "false" keeps the view's default.
        if(controller.getSettings().getActualByName("excel.microcer").equals("true")){
            cbMicrocer.setSelected(true);
        }
        if(controller.getSettings().getActualByName("excel.microcer.bills").equals("true")){
            cbMicrocerBills.setSelected(true);
        }
        tfMicrocerFolder.setText(controller.getSettings().getActualByName("excel.microcer.folder"));
    }
    
    private void fillTabFaktura(){
        // Reads the "F" document type so its first number can be shown; "" +
        // documentTypes.getFirstNumber() turns the number into text, for example 12 becomes "12",
        // which post parses back.
        DocumentType documentTypes=  DocumentType.getByCode("F", controller.getSettings().getConnection());
        tfBrojFakture.setText("" + documentTypes.getFirstNumber());
        taNapomenaFaktura.setText(controller.getSettings().getActualByName("napomena.faktura"));
        tfBrojKopijaFaktura.setText(controller.getSettings().getActualByName("broj.kopija.faktura"));
        // Like the Excel flags, this only checks the box on "true" and requires the key to exist.
        if(controller.getSettings().getActualByName("automatska.stampa.faktura").equals("true")){
            cbAutomatskaStampaFakture.setSelected(true);
        }
    }
    
    private void fillTabVPFaktura(){
        // Same pattern as fillTabFaktura for code "VPF" and the veleprodajnefaktura keys that post
        // writes.
        DocumentType documentTypes=  DocumentType.getByCode("VPF", controller.getSettings().getConnection());
        tfBrojVPFakture.setText("" + documentTypes.getFirstNumber());
        taNapomenaVPFaktura.setText(controller.getSettings().getActualByName("napomena.vp.faktura"));
        tfBrojKopijaVPFaktura.setText(controller.getSettings().getActualByName("broj.kopija.veleprodajnefaktura"));
        if(controller.getSettings().getActualByName("automatska.stampa.veleprodajnefaktura").equals("true")){
            cbAutomatskaStampaVPFakture.setSelected(true);
        }
    }
    
    private void fillTabProfaktura(){
        DocumentType documentTypes=  DocumentType.getByCode("PROF", controller.getSettings().getConnection());
        tfBrojProfakture.setText("" + documentTypes.getFirstNumber());
        taNapomenaProfaktura.setText(controller.getSettings().getActualByName("napomena.profaktura"));
        tfBrojKopijaProfakture.setText(controller.getSettings().getActualByName("broj.kopija.profaktura"));
        if(controller.getSettings().getActualByName("automatska.stampa.profaktura").equals("true")){
            cbAutomatskaStampaProfakture.setSelected(true);
        }
    }
    
    private void fillTabOtpremnica(){
        // Same pattern for code "OT"; this field also feeds the WR first number in post when the
        // web tab is removed.
        DocumentType documentTypes=  DocumentType.getByCode("OT", controller.getSettings().getConnection());
        tfBrojOtpremnice.setText("" + documentTypes.getFirstNumber());
        taNapomenaOtpremnica.setText(controller.getSettings().getActualByName("napomena.otpremnica"));
        tfBrojKopijaOtpremnice.setText(controller.getSettings().getActualByName("broj.kopija.otpremnica"));
        if(controller.getSettings().getActualByName("automatska.stampa.otpremnica").equals("true")){
            cbAutomatskaStampaOtpremnice.setSelected(true);
        }
    }
    
    private void fillTabGotovinskiRacun(){
        // Same pattern for code "GR"; the note key here is "napomena.gotovinski.kupac", matching
        // the one post writes.
        DocumentType documentTypes=  DocumentType.getByCode("GR", controller.getSettings().getConnection());
        tfBrojGotovinskog.setText("" + documentTypes.getFirstNumber());
        taNapomenaGotovinskog.setText(controller.getSettings().getActualByName("napomena.gotovinski.kupac"));
        tfBrojKopijaGotovinskog.setText(controller.getSettings().getActualByName("broj.kopija.gotovinski"));
        if(controller.getSettings().getActualByName("automatska.stampa.gotovinski").equals("true")){
            cbAutomatskaStampaGotovinskog.setSelected(true);
        }
    }
    
    private void fillTabWebRacun(){
        // The tab is filled only when the "napomena.web.racun" setting exists; when it is absent
        // the tab is removed and its fields stay empty.
        if(controller.getSettings().getActualByName("napomena.web.racun")!=null  ){
            DocumentType documentTypes=  DocumentType.getByCode("WR", controller.getSettings().getConnection());
            tfBrojWebRacuna.setText("" + documentTypes.getFirstNumber());
            taNapomenaWebRacuna.setText(controller.getSettings().getActualByName("napomena.web.racun"));
            tfBrojKopijaWebRacuna.setText(controller.getSettings().getActualByName("broj.kopija.web.racuna"));
            if(controller.getSettings().getActualByName("automatska.stampa.web.racuna").equals("true")){
                cbAutomatskaStampaWebRacuna.setSelected(true);
            }
        }
        else{
            tabPane.getTabs().remove(tabWebRacun);
        }
    }
    
    private void fillTabMemorandum(){
        // The flag is set only when the key exists; otherwise the checkbox keeps the view's
        // default.
        if(controller.getSettings().getActualByName("company.memorandum.boolean") !=null){
            cbMemorandum.setSelected(Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean")));
        }
            // Previews every stored row named "logo" or "memorandum"; if several rows share a
            // name, the last one read is the one shown.
            for(Images images : Images.getImagesList(controller)){
                if(images.getName().equals("logo")){
                    ivLogo.setImage(new Image(images.getImage()));
                }
                if(images.getName().equals("memorandum")){
                    ivMemorandum.setImage(new Image(images.getImage()));
                }
            }
    }
    
    public static void main(String[] args) {
    }
}
