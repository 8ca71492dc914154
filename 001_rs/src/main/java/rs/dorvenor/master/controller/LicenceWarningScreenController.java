/*
 * Dialog that shows how many licence days remain, taken from licDaysOff in the parameter map, and
 * offers to extend the licence. produzi closes with OK. confirm only closes the window, leaving
 * modalResult at its initial 0 or at whatever setModalResult stored.
 */
package rs.dorvenor.master.controller;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;

public class LicenceWarningScreenController implements DialogController {

	ScreensController controller;


	int modalResult;

	HashMap<String,Object> parameter;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Label lblDaysOff;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController)parameter.get("controller");
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		// licDaysOff must be present and an Integer. The cast to int unboxes it, so a missing
		// entry throws NullPointerException and another type throws ClassCastException.
		lblDaysOff.setText("" +(int)parameter.get("licDaysOff"));
		this.parameter = parameter;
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

	/**
	 * Closes without touching modalResult.
	 */
	@FXML
	private void confirm(){
		((Stage)rootPane.getScene().getWindow()).close();
	}

	@FXML
	private void produzi(){

		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage)rootPane.getScene().getWindow()).close();
	}


}
