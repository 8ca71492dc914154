/*
 * Modal dialog that asks for a document date. It shows the caller's message and a date picker
 * preset to the date of the last open work day. Confirm stores the picked LocalDate under
 * "documentDate" in the caller's map and sets OK, cancel sets CANCEL, and both close the window.
 */
package rs.dorvenor.backoffice.controller;

import java.time.LocalDate;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;

public class FixedDateController implements DialogController {

	ScreensController controller;
	HashMap<String, Object> params;
	/**
	 * setParameter resets this to 0, which stays the result if the window is closed without either
	 * button.
	 */
	int modalResult;
	String message;

	@FXML
	private BorderPane rootPane;

	@FXML
	private Button btnCancel;

	@FXML
	private Button btnConfirm;

	@FXML
	private Label labText;

	@FXML
	private DatePicker dpDocumentDate;

	@FXML
	void cancel() {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		exitScreen();
	}

	@FXML
	void confirm() {
		// The picker value may be null if the field was cleared; it is stored as it is.
		LocalDate documentDate = dpDocumentDate.getValue();
		params.put("documentDate", documentDate);
		modalResult = ScreensController.MODAL_RESULT_OK;
		exitScreen();
	}

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		// Keeps the caller's own map, so the "documentDate" entry added by confirm is visible to
		// the caller as well as through getParameter.
		params = parameter;
		// The controller has to be read first, because lastOpenedDate and addStyleToRootPane both
		// use it.
		controller = (ScreensController) parameter.get("controller");
		modalResult = 0;
		message = (String) parameter.get("message");
		dpDocumentDate.setValue(lastOpenedDate());
		labText.setText(message);
		addStyleToRootPane();

	}

	@Override
	public HashMap<String, Object> getParameter() {

		return params;
	}

	@Override
	public int getModalResult() {

		return modalResult;
	}

	@Override
	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}

	private void addStyleToRootPane() {
		// Program types 4, 0 and 6 swap the default stylesheets for the trgovina backoffice sheet.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

		}
	}

	private LocalDate lastOpenedDate() {
		// The date of the work day returned by WorkDay.getLastOpenWD is converted to a LocalDate
		// by Settings.fromDate.
		return Settings.fromDate(WorkDay.getLastOpenWD(controller).getDate());
	}

	private void exitScreen() {
		((Stage) rootPane.getScene().getWindow()).close();
	}

}
