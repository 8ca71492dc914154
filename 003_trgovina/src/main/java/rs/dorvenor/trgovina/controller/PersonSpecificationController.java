/*
 * Read-only dialog summarising a person's amounts. setParameter needs the "controller", "person",
 * "personValue" and "reservatedValue" entries, and applies the back-office stylesheet for program
 * types 0, 4 and 6. It shows either the company name (type 2) or first and last name. It formats
 * the paid, reserved and total amounts and the person's discount through Settings.getNumberFormat.
 * The OK button closes the window with an OK result.
 */
package rs.dorvenor.trgovina.controller;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.person.Person;

public class PersonSpecificationController implements DialogController{

	private ScreensController controller;
	private int modalResult;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Label lblName;
	@FXML
	private Label lblSurName;
	@FXML
	private Label lblValue;
	@FXML
	private Label lblDiscount;
	@FXML
	private Label lblSurNameStatic;
	@FXML
	private Label lblNameStatic;
	@FXML
	private Label lblReservedValue;
	@FXML
	private Label lblPaidValue;
	@FXML
	private Label lblPaid;
	@FXML
	private Label lblReserved;




	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController)parameter.get("controller");

		if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		
		Person person = (Person)parameter.get("person");
		// The unboxing casts require each entry to be present and a Double, otherwise setParameter
		// fails here.
		double value = (Double)parameter.get("personValue");
		double reservatedValue = (Double)parameter.get("reservatedValue");
		
		if(person.getPersonTypeID()==2){
			lblNameStatic.setVisible(false);
			lblSurNameStatic.setText("Naziv Firme");
			lblSurName.setText(person.getName());
		}else{
			lblName.setText(person.getFirstName());
			lblSurName.setText(person.getLastName());
		}

		lblPaidValue.setText(Settings.getNumberFormat(2, true).format(value));
		lblReservedValue.setText(Settings.getNumberFormat(2, true).format(reservatedValue));
		// The total is paid plus reserved, so 1500 paid and 250 reserved show 1750.
		lblValue.setText(Settings.getNumberFormat(2, true).format(value+reservatedValue));
		lblDiscount.setText(Settings.getNumberFormat(2, true).format(person.getDiscount())+"%");
		
		// Unless the setting rezervacija.front.vidljivo.dugme is exactly "true", the paid and
		// reserved rows are hidden and only the total and the discount remain.
		if(!controller.getSettings().getActualByName("rezervacija.front.vidljivo.dugme").equals("true")){
			lblPaid.setVisible(false);
			lblReserved.setVisible(false);
			lblPaidValue.setVisible(false);
			lblReservedValue.setVisible(false);
		}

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

	public PersonSpecificationController() {
		super();
	}

	@FXML
	private void actionOK(){
		modalResult=ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}

}
