/*
 * Modal dialog that asks for a date-time with Yes and No buttons. setParameter keeps the caller's
 * map, shows its "title" and installs the key handler. On Yes the picked LocalDateTime goes into
 * that same map under "datumVazenja", so the caller can read it from its own map or from
 * getParameter. modalResult stays CANCEL unless a choice is made.
 */
package rs.dorvenor.backoffice.controller;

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

import tornadofx.control.DateTimePicker;

public class DateTimePickerDialogController implements DialogController {
	@FXML
	private BorderPane rootPane;

	@FXML
	private Button dialogNo;

	@FXML
	private Button dialogYes;

	@FXML
	private Label dialogTitle;
	
	@FXML
	private DateTimePicker dpFrom; 
	
	/**
	 * Right and Left move focus to Yes and No, and Enter goes through confirm; each handled key is
	 * consumed so it travels no further.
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

	HashMap<String, Object> parameter;

	@FXML
	public void closeAction(ActionEvent event) {
		// Only the No button counts as No; any other source is taken as Yes and stores the date.
		if (event.getSource() == dialogNo) {
			modalResult = ScreensController.MODAL_RESULT_NO;
		} else {
			modalResult = ScreensController.MODAL_RESULT_YES;
			parameter.put("datumVazenja", dpFrom.getDateTimeValue());
		}
		((Stage) rootPane.getScene().getWindow()).close();
	}

	public void confirm() {
		// The choice comes from focus: only a focused No gives NO, so focus on the picker or on
		// Yes confirms the date.
		if (dialogNo.isFocused()) {
			modalResult = ScreensController.MODAL_RESULT_NO;
		} else {
			modalResult = ScreensController.MODAL_RESULT_YES;
			parameter.put("datumVazenja", dpFrom.getDateTimeValue());
		}
		((Stage) rootPane.getScene().getWindow()).close();
	}

	/**
	 * Remains CANCEL if the window is closed without either button or Enter.
	 */
	int modalResult = ScreensController.MODAL_RESULT_CANCEL;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		// The handler is attached here, on the root pane; "title" must be present and non-null
		// because toString is called on it.
		rootPane.setOnKeyPressed(handler);
		dialogTitle.setText(parameter.get("title").toString());
	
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
