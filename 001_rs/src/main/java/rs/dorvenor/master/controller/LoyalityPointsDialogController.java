/*
 * Yes/no dialog that shows a loyalty program's name, a point count and the points' value, each
 * passed through Settings.round with 2 places, and reports the choice through modalResult. The
 * buttons answer through closeAction. From the keyboard, LEFT and RIGHT move focus between No and
 * Yes, and ENTER answers for the focused button. Closing the window any other way leaves CANCEL.
 */
package rs.dorvenor.master.controller;

import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;

public class LoyalityPointsDialogController implements DialogController {

	@FXML
	private BorderPane rootPane;
	@FXML
	private Button dialogNo;
	@FXML
	private Button dialogYes;
	@FXML
	private Label dialogTitle;
	@FXML
	private Label lblPoints;
	@FXML
	private Label lblPointsValue;
	
	ScreensController controller;

	/**
	 * Installed on the root pane in setParameter. Each of the three handled keys is consumed
	 * there, so it goes no further.
	 */
	EventHandler<KeyEvent> handler = new EventHandler<KeyEvent>() {
		@Override
		public void handle(KeyEvent event) {
			switch (event.getCode()) {
				case RIGHT:
					event.consume();
					dialogYes.requestFocus();
					break;
				case LEFT:
					event.consume();
					dialogNo.requestFocus();
					break;
				case ENTER:
					event.consume();
					confirm();
					break;
				default:
					break;
			}
		}
	};

	@FXML
	public void closeAction(ActionEvent event) {
		// Any source other than dialogNo counts as Yes.
		if (event.getSource() == dialogNo) {
			modalResult = ScreensController.MODAL_RESULT_NO;
		} else {
			modalResult = ScreensController.MODAL_RESULT_YES;
		}
		((Stage) rootPane.getScene().getWindow()).close();
	}

	public void confirm(){

		// Only a focused No button gives NO; with focus anywhere else, ENTER answers Yes.
		if(dialogNo.isFocused()){
			modalResult = ScreensController.MODAL_RESULT_NO;
		}
		else{
			modalResult = ScreensController.MODAL_RESULT_YES;
		}
		((Stage) rootPane.getScene().getWindow()).close();
	}

	int modalResult = ScreensController.MODAL_RESULT_CANCEL;

	HashMap<String,Object> parameter;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController)parameter.get("controller");
		if(controller.getVrstaPrograma() == 4|| controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		rootPane.setOnKeyPressed(handler);
		// LoyalitiName is read through toString, so it must be present. LoyalityPoints and
		// LoyalityPointsValue are cast to Double and unboxed, so they must be present and of that
		// type.
		dialogTitle.setText(parameter.get("LoyalitiName").toString());
		lblPoints.setText(String.valueOf(Settings.round((Double)parameter.get("LoyalityPoints"), 2)));
		lblPoints.setStyle("-fx-font-size: 30px;");
		lblPointsValue.setText(String.valueOf(Settings.round((Double)parameter.get("LoyalityPointsValue"),2)));
		lblPointsValue.setStyle("-fx-font-size: 30px;");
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

}
