/*
 * Edits an existing buyer offer price list or creates a new one for the object currently held by
 * the ScreensController. setParameter reads the controller and an optional selectedBOP from the
 * caller's map, restyles the pane and calls fillData to copy the record's name, date range and
 * active flag into the form. commit writes the form back: an existing record is updated, while a
 * null selection produces a new record that is inserted. In both cases the window then closes.
 */
package rs.dorvenor.backoffice.controller;

import java.time.LocalDate;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.Settings;

import tornadofx.control.DateTimePicker;

public class BuyerOfferPriceListDialogController implements DialogController {
	private ScreensController controller;
	/**
	 * Set by cancel or by setModalResult; commit does not change it.
	 */
	private int modalResult;
	/**
	 * A null value selects the create path in both fillData and commit; after an insert it holds
	 * the newly inserted record.
	 */
	private BuyerOfferPrice selectedBOP;

	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfName;
	@FXML
	private DateTimePicker dpFrom;
	@FXML
	private DateTimePicker dpTo;
	@FXML
	private CheckBox cbActive;

	@FXML
	private Label lblObject;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		// The "controller" entry must be present, because it is used straight away for styling and
		// later for the object name and the database connection.
		controller = (ScreensController) parameter.get("controller");
		// For program types 4, 0 and 6 the inherited stylesheets are dropped and replaced by the
		// single trgovina backoffice sheet.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		// This may be null when the caller passes null under "selectedBOP", which is how the list
		// screen asks for a new record.
		selectedBOP = (BuyerOfferPrice) parameter.get("selectedBOP");

		// The same current object supplies the ID that commit assigns to a new record.
		lblObject.setText(controller.getObject().getName());
		fillData();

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

	@FXML
	public void commit(ActionEvent event) {
		// The form values overwrite the record's fields, and update then writes them through the
		// settings connection.
		if (selectedBOP != null) {
			selectedBOP.setName(tfName.getText().trim());
			// The picker's LocalDateTime is converted to a Date by the Settings helper; the To
			// date is handled the same way.
			selectedBOP.setDateFrom(Settings.DatefromLocalDateTime(dpFrom.getDateTimeValue()));
			selectedBOP.setDateTo(Settings.DatefromLocalDateTime(dpTo.getDateTimeValue()));
			selectedBOP.setActive(cbActive.isSelected());
			selectedBOP.update(controller.getSettings().getConnection());

		} else {
			// A new record is tied to the controller's current object before insert.
			selectedBOP = new BuyerOfferPrice();
			selectedBOP.setObjectID(controller.getObject().getObjectID());
			selectedBOP.setName(tfName.getText().trim());
			selectedBOP.setDateFrom(Settings.DatefromLocalDateTime(dpFrom.getDateTimeValue()));
			selectedBOP.setDateTo(Settings.DatefromLocalDateTime(dpTo.getDateTimeValue()));
			selectedBOP.setActive(cbActive.isSelected());
			selectedBOP.insert(controller.getSettings().getConnection());
		}
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}

	@FXML
	public void cancel(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}

	private void fillData() {
		if (selectedBOP != null) {

			tfName.setText(selectedBOP.getName());
			// The stored Date is converted back with Settings.fromDate for the picker.
			dpFrom.setValue(Settings.fromDate(selectedBOP.getDateFrom()));
			dpTo.setValue(Settings.fromDate(selectedBOP.getDateTo()));
			cbActive.setSelected(selectedBOP.isActive());
		} else {
			tfName.setText("");
			// A blank form gets an empty name, today for both dates and an unchecked active flag.
			dpFrom.setValue(LocalDate.now());
			dpTo.setValue(LocalDate.now());
			cbActive.setSelected(false);
		}

	}
}
