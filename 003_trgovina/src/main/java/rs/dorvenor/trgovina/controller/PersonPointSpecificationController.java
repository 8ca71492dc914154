/*
 * Read-only dialog showing a person's loyalty figures. setParameter takes the screens controller
 * and the "person" entry, and applies the back-office stylesheet for program types 0, 4 and 6. It
 * shows first and last name, or the company name for person type 2. It then displays the points,
 * the selling value of a point and their product as the discount. The OK button closes the window
 * with an OK result.
 */
package rs.dorvenor.trgovina.controller;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.Person;

public class PersonPointSpecificationController implements DialogController{

	private ScreensController controller;
	private int modalResult;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Label lblName;
	@FXML
	private Label lblSurName;
	@FXML
	private Label lblPoints;
	@FXML
	private Label lblSellingPointValue;
	@FXML
	private Label lblDiscount;
	@FXML
	private Label lblSurNameStatic;
	@FXML
	private Label lblNameStatic;
	@FXML
	private Label lblPointsStatic;
	@FXML
	private Label lblSellingPointValueStatic;
	@FXML
	private Label lblDiscountStatic;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController)parameter.get("controller");
		
    	if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6) {
    		rootPane.getStylesheets().clear();
    		rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
    	}
		
		Person person = (Person)parameter.get("person");
		
		Loyality loyality= person.getLoyality();
		double points = loyality.getPoints();
		double sellingPointsValue = loyality.getSellingPointsValue();
		
		// Type 2 shows a single line: the name label is hidden and the surname row is relabelled
		// to hold the company name.
		if(person.getPersonTypeID()==2){
			lblNameStatic.setVisible(false);
			lblSurNameStatic.setText("Naziv Firme");
			lblSurName.setText(person.getName());
		}else{
			lblName.setText(person.getFirstName());
			lblSurName.setText(person.getLastName());
		}
		
		lblPoints.setText(String.valueOf(points));
		lblSellingPointValue.setText(String.valueOf(sellingPointsValue));
		// The discount is points times point value, so 120 points at 0.5 give 60.0; String.valueOf
		// prints the doubles unformatted.
		lblDiscount.setText(String.valueOf(points*sellingPointsValue));
		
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

	public PersonPointSpecificationController() {
		super();
	}

	@FXML
	private void actionOK(){
		modalResult=ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}

}
