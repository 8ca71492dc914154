/*
 * Modal dialog that lets the user choose a number of loyalty points, from zero up to a balance
 * passed in by the caller. setParameter must run first. It stores the caller's map, reads the
 * ScreensController and the balance under "LoyalityPoints", and fills the text field with the full
 * balance. The Yes button, or Enter through the key handler, checks the entry, writes it into the
 * same map under "vrednostBodova" and closes with MODAL_RESULT_YES. No closes with
 * MODAL_RESULT_NO.
 */
package rs.dorvenor.master.controller;

import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;

public class LoyalityPointsPickDialogController implements DialogController {

	@FXML private BorderPane	rootPane;

	@FXML private Button		dialogNo;
	@FXML private Button		dialogYes;
	@FXML private Label			dialogTitle;

	@FXML private TextField		tfPoints;

	ScreensController			controller;

	/**
	 * Balance read from "LoyalityPoints"; it is the upper bound the entered value is checked
	 * against.
	 */
	private double				numberPoints;

	/**
	 * Installed on the root pane by setParameter. The arrow keys move focus between the buttons,
	 * and Enter runs confirm, which decides by focus. Each of these keys is consumed so the
	 * focused control does not also act on it, and all other keys pass through.
	 */
	EventHandler<KeyEvent>		handler	= new EventHandler<KeyEvent>() {
											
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
												}
											}
										};
	
	/**
	 * The caller's own map, so the value written on confirmation is visible to the caller after
	 * the window closes.
	 */
	HashMap<String, Object>		parameter;

	@FXML
	public void closeAction(ActionEvent event) {

		// Any source other than the No button is treated as confirmation.
		if (event.getSource() == dialogNo) {
			modalResult = ScreensController.MODAL_RESULT_NO;
			((Stage) rootPane.getScene().getWindow()).close();
		} else {

			// parseDouble throws NumberFormatException on empty or non-numeric text. Only the
			// upper bound against the balance and a lower bound of zero are checked.
			if (Double.parseDouble(tfPoints.getText()) > numberPoints || Double.parseDouble(tfPoints.getText()) < 0) {

				controller.alert("Obavestenje", "Ne mozete izabrati vise bodova od onog sto imate na stanju", rootPane.getScene().getWindow());

			} else {
				// Example: with a balance of 120.0, input 50 stores 50.0, while input 150 only
				// shows the alert and leaves the dialog open.
				parameter.put("vrednostBodova", Double.parseDouble(tfPoints.getText()));
				modalResult = ScreensController.MODAL_RESULT_YES;
				((Stage) rootPane.getScene().getWindow()).close();
			}

		}
	}

	public void confirm() {

		// Same checks as closeAction, but the choice comes from focus: unless No has focus, Enter
		// confirms, even while the text field has focus.
		if (dialogNo.isFocused()) {
			modalResult = ScreensController.MODAL_RESULT_NO;
			((Stage) rootPane.getScene().getWindow()).close();
		} else {

			if (Double.parseDouble(tfPoints.getText()) > numberPoints || Double.parseDouble(tfPoints.getText()) < 0) {

				controller.alert("Obavestenje", "Ne mozete izabratyi vise bodova od ono sto imate na stanju", rootPane.getScene().getWindow());

			} else {
				parameter.put("vrednostBodova", Double.parseDouble(tfPoints.getText()));
				modalResult = ScreensController.MODAL_RESULT_YES;
				((Stage) rootPane.getScene().getWindow()).close();
			}

		}
	}

	/**
	 * Stays MODAL_RESULT_CANCEL when the window is closed without either button.
	 */
	int	modalResult	= ScreensController.MODAL_RESULT_CANCEL;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {

		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		// For program types 4, 0 or 6, the pane's stylesheets are replaced with the two listed
		// sheets.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

		}
		rootPane.setOnKeyPressed(handler);
		// Unboxing cast, so the map must hold a non-null Double under this key.
		numberPoints = (double) parameter.get("LoyalityPoints");

		// Prefills with Double's text form of the balance, e.g. 120.0, which parseDouble reads
		// back unchanged.
		tfPoints.setText(numberPoints+"");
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
