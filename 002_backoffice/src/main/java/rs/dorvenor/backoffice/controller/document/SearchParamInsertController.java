/*
 * Dialog that asks for a reference number, looks up DocumentDetails by it and hands the result
 * back through the caller's own parameter map. setParameter must run first: it takes the
 * ScreensController from the "controller" key, caches its connection and keeps the map. A
 * successful confirm writes "referentNumber" and "refundDetails" into that map and closes the
 * window. Because getParameter returns null, callers read the results from the map they passed in,
 * together with getModalResult.
 */
package rs.dorvenor.backoffice.controller.document;

import java.sql.Connection;
import java.util.HashMap;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.DocumentDetails;

public class SearchParamInsertController implements DialogController {

	private ScreensController controller;

	private HashMap<String, Object> parameter;
	private Connection connection;
	/**
	 * Set by cancelAction and confirmAction and read back through getModalResult.
	 */
	private int modalResult;

	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfSerialNumber;
	@FXML
	private Label labInputHeadLine;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.controller = (ScreensController) parameter.get("controller");
		
		this.connection = controller.getSettings().getConnection();
		this.parameter = parameter;

		// The "headLine" value from the caller becomes the label text.
		String headLine = (String) parameter.get("headLine");

		if (controller.getVrstaPrograma() == 4
				|| controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		labInputHeadLine.setText(headLine);
		((Stage) rootPane.getScene().getWindow()).setResizable(false);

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

	}

	@FXML
	void cancelAction(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	void confirmAction(ActionEvent event) {
		// OK is set before the lookup, so the result stays OK even when the lookup fails and the
		// alert is shown.
		modalResult = ScreensController.MODAL_RESULT_OK;

		String referentNumber = tfSerialNumber.getText().trim();

		ObservableList<DocumentDetails> refundDetails = DocumentDetails.getListByReferentNumber(referentNumber, connection);

		// A null or empty result shows an alert and leaves the dialog open for another try.
		if (refundDetails != null && refundDetails.size() >= 1) {
			// The stored number is trimmed the same way as the lookup key.
			parameter.put("referentNumber", tfSerialNumber.getText().trim());
			parameter.put("refundDetails", refundDetails);
			((Stage) rootPane.getScene().getWindow()).close();
		} else {
			controller.alert("Obaveštenje", "Referentni broj nije ispravan ili ste vec uradili refundaciju celog dokumenta!!", 
					rootPane.getScene().getWindow());
		}

	}
}
