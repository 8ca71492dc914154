/*
 * Runs a dialog that creates or edits a buyer who pays in cash. setParameter reads the screens
 * controller and an optional selectedPerson from the caller's parameter map. When no person is
 * given, only the PIB field is usable; confirmPIB, run from its button or from Enter, looks the
 * PIB up and either closes the dialog, leaving the found person in the shared map under "person",
 * or unlocks the remaining fields. confirm then validates and either updates the given person or
 * inserts a new one; modalResult tells the caller which way the dialog ended.
 */
package rs.dorvenor.master.controller.backoffice;

import java.sql.Connection;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Person;

/**
 * 
 * Controller class for PersonNewCashBuyerDialog
 */

public class PersonNewCashBuyerDialogController implements DialogController {
	
	private ScreensController controller;
	/**
	 * Set to MODAL_RESULT_OK or MODAL_RESULT_CANCEL by confirm and cancel; closing after a PIB
	 * match leaves it untouched.
	 */
	private int modalResult;
	private HashMap<String, Object> parameter;
	private Person selectedPerson;
	/**
	 * Kept in a field so enableAllFields can remove this exact listener instance from tfPIB.
	 */
	private EventHandler<KeyEvent> handler;


	@FXML
	private Label title;
	@FXML
	private Label lblPIBmessage;
	@FXML
	private TextField tfName;
	@FXML
	private TextField tfPIB;
	@FXML
	private TextField tfAddress;
	@FXML
	private TextField tfZip;
	@FXML
	private TextField tfCity;
	@FXML
	private TextField tfMB;
	@FXML
	private BorderPane rootPane;
	@FXML
	private Button btnPibConfirm;
	@FXML
	private Button btnCancel;
	@FXML
	private Button btnConfirm;
	@FXML
	private TextArea taNote;
	@FXML
	private CheckBox cbTaxExampt;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		selectedPerson = (Person) parameter.get("selectedPerson");
		// The PIB button starts disabled, and only disableAllFields turns it back on, so edit mode
		// never offers the PIB lookup.
		btnPibConfirm.setDisable(true);
		taNote.setWrapText(true);
		
		// With no person, this is new-buyer mode: everything except tfPIB is locked until the PIB
		// lookup runs.
		if(selectedPerson == null){
			disableAllFields();
		}
		if(selectedPerson != null) {
			title.setText("Izmena komitenta (gotovinsko placanje)");
			cbTaxExampt.setSelected(selectedPerson.isTaxExempt());
		}
		
		// For program kinds 4, 0 and 6, the default stylesheets are cleared and replaced by the
		// single stylesheet at this path.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			
			
		}
		// tfName is disabled only by disableAllFields, so this branch runs only in new-buyer mode.
		// Pressing Enter in tfPIB then runs the same lookup as the button.
		if(tfName.isDisable()) {
			tfPIB.requestFocus();
			handler = new EventHandler<KeyEvent>() {

				@Override
				public void handle(KeyEvent event) {
					if(event.getCode() == KeyCode.ENTER){
						confirmPIB();
					}
					
				}
			};
			tfPIB.addEventHandler(KeyEvent.KEY_PRESSED, handler);
			
		}
		// Does nothing in new-buyer mode, so the fields stay empty.
		fillPersonData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HashMap<String, Object> getParameter() {
		return parameter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getModalResult() {
		return modalResult;
	}

	@Override
	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}

	/**
	 * Function listener for btnCancel
	 * 
	 * @param event
	 *            - {@link ActionEvent}
	 */
	@FXML
	public void cancel(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}

	/**
	 * Function listener for btnConfirm
	 * 
	 * @param event
	 *            - {@link ActionEvent}
	 */
	@FXML
	public void confirm(ActionEvent event) {
		// Edit path: the field values are copied into the caller's Person before validation, so if
		// validation fails, that object already holds the edits even though nothing was saved.
		if (selectedPerson != null) {
			selectedPerson.setName(tfName.getText().trim());
			selectedPerson.setAddress(tfAddress.getText().trim());
			selectedPerson.setCity(tfCity.getText().trim());
			selectedPerson.setZIP(tfZip.getText().trim());
			selectedPerson.setPIB(tfPIB.getText());
			selectedPerson.setMB(tfMB.getText().trim());
			// The same fixed type, category, VAT type and offer price values are written on both
			// the edit path and the insert path.
			selectedPerson.setPersonTypeID(2);
			selectedPerson.setPersonCategoryID(7);
			selectedPerson.setActive(true);
			selectedPerson
			.setSysUserAddID(controller.getUser().getSysUserAddID());
			selectedPerson.setPersonVatTypeID(1);
			selectedPerson.setBuyerOfferPriceID(-1L);
			selectedPerson.setActive(true);
			selectedPerson.setNote(taNote.getText());
			selectedPerson.setTaxExempt(cbTaxExampt.isSelected());

			if (!validate()) {
				return;
			}

			// The dialog closes with MODAL_RESULT_OK as soon as update returns.
			selectedPerson.update(controller.getUser(), controller.getSettings()
					.getConnection());
			modalResult = ScreensController.MODAL_RESULT_OK;
			((Stage) ((Node) event.getSource()).getScene().getWindow()).close();

		} else {

			// Insert path: unlike the edit path, code, phone and e-mail are set explicitly to
			// empty strings.
			Person person = new Person();

			person.setName(tfName.getText().trim());
			person.setAddress(tfAddress.getText().trim());
			person.setZIP(tfZip.getText().trim());
			person.setCity(tfCity.getText().trim());
			person.setPIB(tfPIB.getText().trim());
			person.setMB(tfMB.getText().trim());
			person.setPersonTypeID(2);
			person.setPersonCategoryID(7);
			person.setActive(true);
			person.setSysUserAddID(controller.getUser().getSysUserAddID());
			person.setPersonVatTypeID(1);
			person.setBuyerOfferPriceID(-1L);
			person.setCode("");
			person.setPhone("");
			person.seteMail("");
			person.setNote(taNote.getText());
			person.setTaxExempt(cbTaxExampt.isSelected());

			if (!validate()) {
				return;
			}
			// An insert failure (no PersonID returned; Person.insert prints SQL errors itself) is
			// shown to the user, and the dialog stays open.
			long personID = 0;
			// If insert throws, personID stays 0, so the failure also leads to the alert below.
			try {
				personID = person.insert(controller.getUser(), controller.getSettings()
						.getConnection());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (personID == 0) {
				controller.alert("Greska", "Kupac nije sacuvan", rootPane
						.getScene().getWindow());
				return;
			}
			modalResult = ScreensController.MODAL_RESULT_OK;
			((Stage) ((Node) event.getSource()).getScene().getWindow()).close();

		}
	}
	
	@FXML
	public void confirmPIB() {
		// The text is passed to getByPIB exactly as typed, without trimming.
		String pib = tfPIB.getText();
		Connection connection = controller.getSettings().getConnection();
		Person p = Person.getByPIB(pib, connection);
		// On a match, the alert is shown first, then the found person is put into the caller's
		// parameter map and the window is closed. modalResult keeps whatever value it already had.
		if (p != null) {
			controller.alert("Kupac postoji u bazi", "Kupac sa unetim pibom već postoji u bazi",
					rootPane.getScene().getWindow());
					
				parameter.put("person",p);
				((Stage) btnConfirm.getScene().getWindow()).close();
			}
			else {
				
				// No match: the fields unlock and the Enter listener is removed, so later presses
				// of Enter no longer repeat the lookup.
				enableAllFields();
				System.out.println("Nemaaaaa");

			}
		}

	/**
	 * Copies the edited person into the form; used only on the edit path.
	 */
	private void fillPersonData() {
		if (selectedPerson != null) {
			tfName.setText(selectedPerson.getName());
			tfAddress.setText(selectedPerson.getAddress());
			tfZip.setText(selectedPerson.getZIP());
			tfCity.setText(selectedPerson.getCity());
			tfPIB.setText(selectedPerson.getPIB());
			tfMB.setText(selectedPerson.getMB());
			taNote.setText(selectedPerson.getNote());

		}
	}

	/**
	 * Function used for validation of data in fields
	 * 
	 * @return true if all data in fields are valid
	 */
	private boolean validate() {

		// Checks name, address, city and then PIB, in that order. It stops at the first field that
		// is null or whitespace-only and shows an alert naming that field.
		if (tfName.getText() == null || tfName.getText().trim().isEmpty()) {
			controller.alert("Upozorenje", "Popunite polje: naziv", rootPane
					.getScene().getWindow());
			return false;
		}
		if (tfAddress.getText() == null || tfAddress.getText().trim().isEmpty()) {
			controller.alert("Upozorenje", "Popunite polje: adresa", rootPane
					.getScene().getWindow());
			return false;
		}
		
		if (tfCity.getText() == null || tfCity.getText().trim().isEmpty()) {
			controller.alert("Upozorenje", "Popunite polje: mesto", rootPane
					.getScene().getWindow());
			return false;
		}

		// PIB may stay empty only when parameter "personCategory" equals "Kupac". The map must
		// contain that key, because get returning null would make equals throw a
		// NullPointerException.
		if ((tfPIB.getText() == null || tfPIB.getText().trim().isEmpty())  && !parameter.get("personCategory").equals("Kupac")) {
			controller.alert("Upozorenje", "Popunite polje: PIB", rootPane
					.getScene().getWindow());
			return false;
		}

		return true;
	}
	/**
	 * tfPIB stays enabled and the PIB button is turned on, so the lookup is the only action
	 * available.
	 */
	private void disableAllFields(){
		tfName.setDisable(true);
		tfAddress.setDisable(true);
		tfCity.setDisable(true);
		tfMB.setDisable(true);
		tfZip.setDisable(true);
		btnConfirm.setDisable(true);
		taNote.setDisable(true);
		cbTaxExampt.setDisable(true);
		btnPibConfirm.setDisable(false);
		
	}
	/**
	 * Reverses disableAllFields, also hides lblPIBmessage, and detaches the Enter listener that
	 * was added in setParameter.
	 */
	private void enableAllFields() {
		tfName.setDisable(false);
		taNote.setDisable(false);
		tfAddress.setDisable(false);
		tfCity.setDisable(false);
		tfMB.setDisable(false);
		tfZip.setDisable(false);
		cbTaxExampt.setDisable(false);
		btnConfirm.setDisable(false);
		
		btnPibConfirm.setDisable(true);
		lblPIBmessage.setVisible(false);
		tfPIB.removeEventHandler(KeyEvent.KEY_PRESSED, handler);
	}

}
