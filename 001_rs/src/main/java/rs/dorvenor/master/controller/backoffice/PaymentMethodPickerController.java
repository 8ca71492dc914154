/*
 * Lets the user pick a different invoice payment method in a modal dialog and returns the choice
 * through the shared parameter map. setParameter must run first: it reads the controller and the
 * current method ID, then fills the combo box. confirm stores the chosen method under
 * "paymentMethod". For code "F" it also opens a person picker that shares the same map, and stores
 * the returned person under "personFaktura".
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;

public class PaymentMethodPickerController implements DialogController {
	private ScreensController controller;
	/**
	 * Starts as cancel, so closing the window without confirming reports cancel.
	 */
	private int modalResult = ScreensController.MODAL_RESULT_CANCEL;
	private HashMap<String, Object> parameters;	
	private PaymentMethod selectedPaymentMethod;
	private int selectedPaymentMethodID;
	private Person personFaktura = null; // komitent izabran za fakturu, smesta se u parameters
		
	@FXML private BorderPane rootPane;
	@FXML private ComboBox<PaymentMethod> cbPaymentMethod;
	
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		parameters = parameter;
		controller = (ScreensController) parameter.get("controller");	
		// Casting to int unboxes the value, so a missing key throws NullPointerException here.
		selectedPaymentMethodID = (int) parameter.get("selectedPaymentMethodID");
		
		fillPaymentMethod();
	}

	@Override
	public HashMap<String, Object> getParameter() {
		return parameters;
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
	public void cancel(ActionEvent evt) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		Node source = (Node) evt.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		stage.close();
	}
	
	@FXML
	public void confirm() {
		modalResult = ScreensController.MODAL_RESULT_OK;
		parameters.put("paymentMethod", cbPaymentMethod.getSelectionModel().getSelectedItem());

		if(cbPaymentMethod.getSelectionModel().getSelectedItem().getCode().equals("F")) { // faktura
			// The nested person dialog receives this same map, which is why its "person" entry is
			// readable below.
			parameters.put("controller", controller);
			parameters.put("personCategory", PersonCategory.BUYER);
			int result = controller.showModalDialog("Izbor komitenta", ScreensController.DIALOG_SELECT_PERSON_TRGOVINA, parameters, rootPane.getScene().getWindow());
			if(result == ScreensController.MODAL_RESULT_OK) {
				// Read only on OK, so a cancelled picker leaves "personFaktura" unset.
				personFaktura = (Person) parameters.get("person");
				parameters.put("personFaktura", personFaktura);
			}			
		}
		
		((Stage)rootPane.getScene().getWindow()).close();		
	}
	
	private void fillPaymentMethod() {
		for(PaymentMethod paMethod : PaymentMethod.getFakturaPaymentList(controller)) {
			// The method already in use is left out. For example, with IDs 1, 2 and 3 and the
			// current ID 2, the list holds 1 and 3, and 1 is selected.
			if(paMethod.getPaymentMethodID() != selectedPaymentMethodID) {
				cbPaymentMethod.getItems().add(paMethod);
				cbPaymentMethod.getSelectionModel().select(0);
			}
		}		
	}

}
