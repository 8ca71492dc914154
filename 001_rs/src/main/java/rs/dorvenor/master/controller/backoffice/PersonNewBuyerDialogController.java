package rs.dorvenor.master.controller.backoffice;

import java.sql.Connection;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonVatType;

/**
 * Dialog sluzi za unos novog komitenta (virmansko placanje) ili za izmenu postojeceg.
 */
public class PersonNewBuyerDialogController implements DialogController {
	
	/**
	 * In create mode (no selectedPerson), the dialog starts with only the PIB field usable.
	 * confirmPIB either finds an existing person and closes the dialog, or enables the rest of the
	 * form for entering a new one.
	 */
	private ScreensController controller;
	private int modalResult;
	private HashMap<String, Object> parameter;
	private EventHandler<KeyEvent> handler;
	/**
	 * Set by the JBKJ and tax checkboxes. When it is true, a newly created person is saved with
	 * VAT type 2 no matter what the combo box shows.
	 */
	private boolean porez;
	
	@FXML
	Label title;
	
	@FXML
	Label lblMessage;
	
	/**
	 * Name of the company
	 */
	@FXML private TextField tfName;
	
	/**
	 * Currency payments in days
	 */
	@FXML private TextField tfCurrencyPayment;
	
	/**
	 * PIB of the company - jedinstveni broj
	 */
	@FXML private TextField tfPIB;
	
    /**
     * [ address of the company ]
     */
	@FXML private TextField tfAddress;

	/**
	 * [ postalCode of the company ]
	 */
	@FXML private TextField tfZip;
	
	/**
	 * [ city of the company ]
	 */
	@FXML private TextField tfCity;
	
	/**
	 * [ discount of the company ]
	 */
	@FXML private TextField tfPopust;
	
	/**
	 *   [ first name of a company's representative
	 */
	@FXML private TextField tfFirstName;
	
	/**
	 * [ last name of a company's representative ]
	 */
	@FXML private TextField tfLastName;
	
	/**
	 *  [ MB of the company ]
	 */
	@FXML private TextField tfMB;
	
	/**
	 * [ phone on the company ]
	 */
	@FXML private TextField tfPhone;
	
	/**
	 * [ eMail on the company ]
	 */
	@FXML private TextField tfEmail;

    /**
     * [jbkj]
     */
	@FXML private TextField tfJBKJ;
	
	@FXML private BorderPane rootPane;
	
	/**
	 * [ PDV category on the company ]
	 */
	@FXML private ComboBox<PersonVatType> cbVatType;
	
	/**
	 * [ price list that can be apply on the company ]
	 */
	@FXML private ComboBox<BuyerOfferPrice> cbBuyerOfferPriceList;
	
	/**
	 * [ Tax exempt status of the company ]
	 */
	@FXML private CheckBox cbTaxExempt;

    @FXML private CheckBox cbJBKJ;
	
	@FXML private CheckBox cbFaktura;

	@FXML private Button btnConfirmPib;

	@FXML private Button btnCancel;

	@FXML private Button btnConfirm;

	@FXML private TextArea taNote;

	/**
	 * Stays null until the faktura checkbox is toggled or an existing person is loaded; if neither
	 * happens, null is saved.
	 */
	private Boolean eFaktura;

	private ObservableList<PersonVatType> vatTypeList = FXCollections.observableArrayList();
	
	private Person selectedPerson;

	/**
	 * Override metode setParameter interfejsa DialogController. Sluzi za setovanje
	 * atributa kontrolera na osnovu parametara koji se prosledjuju kontroleru.
	 * 
	 */
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		btnConfirmPib.setDisable(true);
        taNote.setWrapText(true);

		//redovni cenovnik za bilo koju firmu
		BuyerOfferPrice buyerOfferPrice = new BuyerOfferPrice();
		buyerOfferPrice.setName("Redovni cenovnik");
		// The first entry is a made-up "regular price list" with ID -1. It does not come from the
		// database, and it is the default selection.
		buyerOfferPrice.setBuyerOfferPriceID(new Long(-1));
		cbBuyerOfferPriceList.getItems().add(buyerOfferPrice);
		//sve ostale cenovnike koji vaze za konkretni objekat
		for (BuyerOfferPrice bop : BuyerOfferPrice.getList(
				controller.getObject().getObjectID(), controller.getSettings().getConnection())) {
			cbBuyerOfferPriceList.getItems().add(bop);
		}
		cbBuyerOfferPriceList.getSelectionModel().select(0);
		
		vatTypeList = PersonVatType.getList(controller.getSettings().getConnection());
		cbVatType.getItems().addAll(vatTypeList);
		cbVatType.getSelectionModel().select(0);

		// "personCategory" must be present in the map, otherwise equals throws
		// NullPointerException. The setting "valuta.placanja" supplies the default payment term
		// only for the "Firma" category; every other category starts at "0".
		String paymentDays = (this.parameter.get("personCategory").equals("Firma")) ? controller.getSettings().getSetting("valuta.placanja", null) : "0";
		tfCurrencyPayment.setText(paymentDays);
		
		tfPopust.setText("0");
		selectedPerson = (Person) parameter.get("selectedPerson");

		//ovde se razdvaja slucaj kada se modifikuje poslovni partner, od slucaja kada se poslovni partner dodaje u bazu
		//ako je kontrola za izabranog poslovnog partnera NULL, onda se taj poslovni partner dodaje u bazu
		//ako kontrola za izabranog poslovnog partnera NIJE NULL, onda se sva polja popunjavaju podacima izabranog poslovnog partnera
		//za modifikaciju, da bi se na kraju azurirao
		if (selectedPerson == null) {
			// Create mode: every field stays disabled until the PIB has been checked against the
			// database.
			disableAllFields();
			tfPIB.requestFocus();
		}

		if (selectedPerson != null)
		{
			title.setText("Izmena komitenta (virmansko placanje)");
		}

		if (controller.getVrstaPrograma() == 4
				|| controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		// tfName is disabled only in create mode, so the Enter-to-check-PIB handler is added only
		// there. enableAllFields removes it again.
		if(tfName.isDisable()) {
			handler = new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					if(event.getCode() == KeyCode.ENTER) {
						confirmPIB();
					}
				}
			};
			tfPIB.addEventHandler(KeyEvent.KEY_PRESSED, handler);
		}
		// Runs last, so in create mode it clears the currency and discount defaults set above.
		fillPersonData();
	}

	/**
	 * Override metode getParameter interfejsa DialogController.
	 */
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

	/**
	 * Poziva se iz forme u trenutku kad je pritisnuto dugme Odustani
	 */
	@FXML
	public void cancel(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}

	/**
	 * Poziva se iz forme u trenutku kada je pritisnuto dugme OK. Dakle mogu se desiti dve stvari:
	 * 
	 * 1) Novi poslovni partner se ubacuje u bazu
	 * 2) Modifikuju se podaci izabranog poslovnog partnera u bazi
	 */
	@FXML
	public void confirm(ActionEvent event) {

		if(selectedPerson != null) {

			// In edit mode the VAT type chosen in the combo box is stored on the person.
			int personVatTypeId = cbVatType.getSelectionModel().getSelectedItem() != null ? cbVatType.getSelectionModel().getSelectedItem().getPersonVatTypeID() : 1;
			selectedPerson.setPersonVatTypeID(personVatTypeId);

			selectedPerson.setName(tfName.getText().trim());
			selectedPerson.setAddress(tfAddress.getText().trim());
			selectedPerson.setCity(tfCity.getText().trim());
			selectedPerson.setZIP(tfZip.getText().trim());
			selectedPerson.setPIB(tfPIB.getText().trim());
			selectedPerson.setMB(tfMB.getText().trim());
			selectedPerson.setFirstName(tfFirstName.getText());
			selectedPerson.setLastName(tfLastName.getText());
			selectedPerson.setPhone(tfPhone.getText().trim());
			selectedPerson.seteMail(tfEmail.getText().trim());
			selectedPerson.setTaxExempt(cbTaxExempt.isSelected());
			selectedPerson.setSysUserEditID(controller.getUser().getUserID());
			selectedPerson.setNote(taNote.getText());
			selectedPerson.setTfJBKJ(tfJBKJ.getText().trim());
			selectedPerson.seteFaktura( eFaktura);
			
			// Text that cannot be parsed as a number, including empty text, is saved as 0 instead
			// of raising an error.
			try {
				selectedPerson.setDiscount(Double.parseDouble(tfPopust.getText()));
			}catch(NumberFormatException e){
				selectedPerson.setDiscount(0.0);
			}

			try {
				selectedPerson.setCurrencyPaymentDays(Integer.parseInt(tfCurrencyPayment.getText()));
			}catch(NumberFormatException e){
				selectedPerson.setCurrencyPaymentDays(0);
			}
			
			try {
				selectedPerson.setBuyerOfferPriceID(cbBuyerOfferPriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID());
			} catch (NullPointerException e) {
				// No price list selected makes getSelectedItem() return null, which is caught here
				// and stored as 0 rather than the -1 used for the regular list.
				selectedPerson.setBuyerOfferPriceID(0L);
			}
			
			// Validation runs after the fields have already been copied to selectedPerson. If it
			// fails, the in-memory object is changed but the database is not.
			if(!validate())
				return;

			selectedPerson.update(controller.getUser(), controller.getSettings().getConnection());
			modalResult = ScreensController.MODAL_RESULT_OK;
			((Stage) ((Node) event.getSource()).getScene().getWindow()).close();	
		}
		else{
			//U BAZU POSLOVNI PARTNER
			int personVatTypeId = cbVatType.getSelectionModel().getSelectedItem() != null ? cbVatType.getSelectionModel().getSelectedItem().getPersonVatTypeID() : 1;
			if(porez){
				personVatTypeId = 2;
			}

			// In create mode, validation runs before a Person is built, so a failed check leaves
			// selectedPerson null and create mode stays in place.
			if(!validate())
				return;

			selectedPerson = new Person();

			selectedPerson.setPersonTypeID(2); // 2 za pravno lice
			selectedPerson.setPersonCategoryID(4); // 4 za firma
			selectedPerson.setPersonVatTypeID(personVatTypeId);
			
			selectedPerson.setFirstName(tfFirstName.getText());
			selectedPerson.setLastName(tfLastName.getText());
			selectedPerson.setName(tfName.getText().trim());
			selectedPerson.setAddress(tfAddress.getText().trim());
			selectedPerson.setCity(tfCity.getText().trim());
			selectedPerson.setZIP(tfZip.getText().trim());
			selectedPerson.setPIB(tfPIB.getText().trim());
			selectedPerson.setMB(tfMB.getText().trim());
			selectedPerson.setPhone(tfPhone.getText().trim());
			selectedPerson.seteMail(tfEmail.getText().trim());
			selectedPerson.setActive(true);
			selectedPerson.setTaxExempt(cbTaxExempt.isSelected());
            selectedPerson.setNote(taNote.getText());
            selectedPerson.setTfJBKJ(tfJBKJ.getText().trim());
            selectedPerson.seteFaktura(eFaktura);
			try {
				selectedPerson.setBuyerOfferPriceID(cbBuyerOfferPriceList.getSelectionModel().getSelectedItem().getBuyerOfferPriceID());
			} catch (NullPointerException e) {
				selectedPerson.setBuyerOfferPriceID(0L);
			}
			selectedPerson.setSysUserAddID(controller.getUser().getUserID());

			try {
				selectedPerson.setCurrencyPaymentDays(Integer.parseInt(tfCurrencyPayment.getText()));
			}catch(NumberFormatException e){
				selectedPerson.setCurrencyPaymentDays(0);
			}

			try {
				selectedPerson.setDiscount(Double.parseDouble(tfPopust.getText()));
			}catch(NumberFormatException e){
				selectedPerson.setDiscount(0.00);
			}
			// modalResult is set only after the insert returns.
			selectedPerson.insert(controller.getUser(), controller.getSettings().getConnection());

			modalResult = ScreensController.MODAL_RESULT_OK;
			((Stage) ((Node) event.getSource()).getScene().getWindow()).close();	
		}
	}
	
	/**
	 * Proverava da li komitent sa unetim PIB-om vec postoji u bazi; ako ne postoji, omogucava unos podataka.
	 */
	@FXML
	private void confirmPIB() {
		Connection connection = controller.getSettings().getConnection();
		// The lookup uses the PIB exactly as typed, without trimming, unlike the saved PIB.
		Person p = Person.getByPIB(tfPIB.getText(), connection);
		if(p != null) {
			String name = p.getName();
			// A cash buyer (7) can be changed to company (4) in place. Choosing No still closes
			// the dialog with OK but leaves no "person" in the map.
			if (p.getPersonCategoryID() == 7) {
				int result = controller.yesNoDialog("Kupac " + name + " postoji u bazi", "Kupac sa unetim pibom ve\u0107 postoji u bazi i evidentiran je kao gotovinski kupac. Da li \u017eelite da omogu\u0107ite kupcu kupovinu preko virmana ", rootPane.getScene().getWindow());
			    if (result == ScreensController.MODAL_RESULT_YES) {
					p.setPersonCategoryID(4); // firma
                    p.setBuyerOfferPriceID(-1L);
					p.update(controller.getUser(), connection);
				}
			} else if (p.getPersonCategoryID() == 2 || p.getPersonCategoryID() == 4) {
				controller.alert("Kupac " + name + " postoji u bazi", "Kupac sa unetim pibom ve\u0107 postoji u bazi ", rootPane.getScene().getWindow());
				// Only an existing Loyalty (2) or company (4) person is handed back as "person".
				// Any other category closes the dialog with OK and no person.
				parameter.put("person", p);
			}
			modalResult = ScreensController.MODAL_RESULT_OK;
			((Stage)btnConfirmPib.getScene().getWindow()).close();
		} else {
			// PIB not found: data entry is unlocked for a new person. JBKJ is not unlocked here;
			// confirmActionCheck does that.
			enableAllFields();
		}
	}
	
	/**
	 * Ako je izabrani poslovni partner prosledjen dijalogu, sva polja ove forme ispunjavaju se njegovim podacima
	 * prilikom otvaranja dijaloga; u suprotnom se polja prazne.
	 */
	private void fillPersonData() {
		if(selectedPerson != null) {
			tfName.setText(selectedPerson.getName());
			tfAddress.setText(selectedPerson.getAddress());
			tfZip.setText(selectedPerson.getZIP());
			tfCity.setText(selectedPerson.getCity());
			tfPIB.setText(selectedPerson.getPIB());
			tfPhone.setText(selectedPerson.getPhone() != null ? selectedPerson.getPhone() : "");
			tfEmail.setText(selectedPerson.geteMail() != null ? selectedPerson.geteMail() : "");
			tfCurrencyPayment.setText(String.valueOf(selectedPerson.getCurrencyPaymentDays()));
			tfFirstName.setText(selectedPerson.getFirstName());
			tfLastName.setText(selectedPerson.getLastName());
			tfMB.setText(selectedPerson.getMB());
			tfPopust.setText(String.valueOf(selectedPerson.getDiscount()));
			taNote.setText(selectedPerson.getNote());
			eFaktura=selectedPerson.geteFaktura();
			cbFaktura.setSelected(Boolean.TRUE.equals(eFaktura));
			// A null or empty JBKJ counts as "no JBKJ", so its checkbox is left unchecked.
			if(selectedPerson.getTfJBKJ()!=null && !"".equals(selectedPerson.getTfJBKJ())){
				tfJBKJ.setText(selectedPerson.getTfJBKJ() );
				cbJBKJ.setSelected(true);
			}
			else
			{
				tfJBKJ.setText("");
			}

			for (PersonVatType personVatType : cbVatType.getItems()) {
				if (selectedPerson.getPersonVatTypeID() == personVatType.getPersonVatTypeID()) {
					cbVatType.getSelectionModel().select(personVatType);
				}
			}
			for (BuyerOfferPrice bop : cbBuyerOfferPriceList.getItems()) {
				// The loops compare by ID. If no entry matches, the default from setParameter
				// stays selected (the first entry for both VAT type and price list).
				if(selectedPerson.getBuyerOfferPriceID() == bop.getBuyerOfferPriceID().longValue()) {
					cbBuyerOfferPriceList.getSelectionModel().select(bop);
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
			tfFirstName.setText("");
			tfLastName.setText("");
			tfMB.setText("");
			tfPopust.setText("");
			tfPIB.requestFocus();
		}
	}
	
	/**
	 * Proverava obavezna polja; PIB nije obavezan za kategoriju "Kupac".
	 */
	private boolean validate() {
		// The checks run in a fixed order and stop at the first failure. An empty PIB passes only
		// for category "Kupac", and nothing after the PIB check is validated.
		if(tfName.getText() == null || tfName.getText().trim().isEmpty()) {
			controller.alert("Upozorenje", "Popunite polje: naziv", rootPane.getScene().getWindow());
			return false;
		}
		else if(tfAddress.getText() == null || tfAddress.getText().trim().isEmpty()) {
			controller.alert("Upozorenje", "Popunite polje: adresa", rootPane.getScene().getWindow());
			return false;
		}
		else if(tfCity.getText() == null || tfCity.getText().trim().isEmpty()) {
			controller.alert("Upozorenje", "Popunite polje: mesto", rootPane.getScene().getWindow());
			return false;
		}
		else if(tfPIB.getText() == null || tfPIB.getText().trim().isEmpty()) {
			if(parameter.get("personCategory").equals("Kupac")) {
				return true;
			} else {
				controller.alert("Upozorenje", "Popunite polje: PIB", rootPane.getScene().getWindow());
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * The opposite of enableAllFields, except that tfJBKJ is disabled here but not re-enabled
	 * there.
	 */
	private void disableAllFields() {
		tfName.setDisable(true);
		tfAddress.setDisable(true);
		tfCity.setDisable(true);
		tfMB.setDisable(true);
		tfZip.setDisable(true);
		tfPopust.setDisable(true);
		tfPhone.setDisable(true);
		tfCurrencyPayment.setDisable(true);
		tfFirstName.setDisable(true);
		tfLastName.setDisable(true);
		tfEmail.setDisable(true);
        tfJBKJ.setDisable(true);
		cbBuyerOfferPriceList.setDisable(true);
		cbVatType.setDisable(true);
		cbTaxExempt.setDisable(true);
		btnConfirm.setDisable(true);
		btnConfirmPib.setDisable(false);
	}

	/**
	 * Sluzi za omogucavanje unosa podataka poslovnog partnera kada PIB nije pronadjen u bazi
	 */
	private void enableAllFields() {
		tfName.setDisable(false);
		tfAddress.setDisable(false);
		tfCity.setDisable(false);
		tfMB.setDisable(false);
		tfZip.setDisable(false);
		tfPopust.setDisable(false);
		tfPhone.setDisable(false);
		tfCurrencyPayment.setDisable(false);
		tfFirstName.setDisable(false);
		tfLastName.setDisable(false);
		tfEmail.setDisable(false);
		cbBuyerOfferPriceList.setDisable(false);
		cbVatType.setDisable(false);
		cbTaxExempt.setDisable(false);
		lblMessage.setVisible(false);
		btnConfirm.setDisable(false);
		btnConfirmPib.setDisable(true);
		tfPIB.removeEventHandler(KeyEvent.KEY_PRESSED, handler);
    }


	/**
	 * Unchecking clears the JBKJ text. Checking sets porez, which forces VAT type 2 for a new
	 * person. In both cases the field ends up enabled.
	 */
	public void confirmActionCheck(ActionEvent actionEvent) {
		if( cbJBKJ.isSelected()){
			porez=true;
		}else {
			porez=false;
			tfJBKJ.setText("");
		}
		tfJBKJ.setDisable(false);
	}

	public void confirmPorez(ActionEvent actionEvent) {
		porez=cbTaxExempt.isSelected() || cbJBKJ.isSelected();
	}

	/**
	 * Writes to eFaktura, which both confirm branches save on the person.
	 */
	public void confirmfaktura(ActionEvent actionEvent) {

		if (cbFaktura.isSelected()){
			eFaktura=true;
		}else eFaktura=false;
	}
}
