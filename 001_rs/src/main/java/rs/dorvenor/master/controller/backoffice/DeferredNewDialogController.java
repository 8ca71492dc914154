/*
 * Dialog for adding a Deferred record or editing an existing one. setParameter must run first: it
 * installs the input filters, reads the ScreensController and the optional selectedDeferred from
 * the map, applies styles and fills the fields through loadDeffered. confirm() validates, then
 * either copies the fields into the selected record and calls update, or builds a new one and
 * calls insert, and finally closes the window. cancel() sets the cancel result and closes the
 * window.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Deferred;

public class DeferredNewDialogController implements DialogController {

	private ScreensController controller;
	private int modalResult;
	private Deferred selectedDeferred;

	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfName;
	@FXML
	private TextField tfSurname;
	@FXML
	private TextField tfPhoneNumber;
	@FXML
	private TextField tfAddress;
	@FXML
	private TextField tfMaxDaysDeferred;
	@FXML
	private TextField tfMaxAmount;
	@FXML
	private TextField tfCurrentAmount;
	@FXML
	private TextField tfCity;
	@FXML
	private TextField tfEmail;
	@FXML
	private CheckBox cbBlocked;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		// These listeners are added again on every setParameter call, so the method is meant to
		// run once per dialog. The filter strips every non-digit, so "06a1" becomes "061". That
		// setText fires the listener again with digits only, which now match, so the loop stops.
		tfPhoneNumber.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					tfPhoneNumber.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});
		tfMaxDaysDeferred.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					tfMaxDaysDeferred.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});
		tfMaxAmount.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Accepts the partial forms met while typing: empty, a lone sign, digits with an
				// optional trailing dot, or digits, dot, digits. Anything else reverts to the old
				// text, so "12." is kept while "1.2.3" and ".5" are rolled back.
				if (!newValue.matches("|[-\\+]?|[-\\+]?\\d+\\.?|[-\\+]?\\d+\\.?\\d+")) {
					tfMaxAmount.setText(oldValue);
				}
			}
		});
		controller = (ScreensController) parameter.get("controller");
		// The current amount is display-only. A new record shows 0.00, and loadDeffered overwrites
		// it in edit mode.
		tfCurrentAmount.setText("0.00");
		tfCurrentAmount.setDisable(true);

		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
		}
		// A null or missing selectedDeferred means add mode, both here and in confirm().
		selectedDeferred = (Deferred) parameter.get("selectedDeferred");
		loadDeffered();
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
	public void confirm(ActionEvent event) {
		if (!validate()) {
			return;
		}

		// Edit mode changes the very object the caller passed in before update(controller) is
		// called.
		if (selectedDeferred != null) {// editing
			selectedDeferred.setName(tfName.getText().trim());
			selectedDeferred.setSurname(tfSurname.getText().trim());
			selectedDeferred.setPhoneNumber(tfPhoneNumber.getText().trim());
			selectedDeferred.setAddress(tfAddress.getText().trim());
			selectedDeferred.setCity(tfCity.getText().trim());
			selectedDeferred.seteMail(tfEmail.getText().trim());
			selectedDeferred.setMaxDaysDeferred(Integer.parseInt(tfMaxDaysDeferred.getText().trim()));
			selectedDeferred.setMaxAmount(Double.parseDouble(tfMaxAmount.getText().trim()));
			selectedDeferred.setBlocked(cbBlocked.isSelected());
			selectedDeferred.update(controller);
		} else {// adding
			selectedDeferred = new Deferred();
			selectedDeferred.setName(tfName.getText().trim());
			selectedDeferred.setSurname(tfSurname.getText().trim());
			selectedDeferred.setPhoneNumber(tfPhoneNumber.getText().trim());
			selectedDeferred.setAddress(tfAddress.getText().trim());
			selectedDeferred.setCity(tfCity.getText().trim());
			selectedDeferred.seteMail(tfEmail.getText().trim());
			selectedDeferred.setMaxDaysDeferred(Integer.parseInt(tfMaxDaysDeferred.getText().trim()));
			selectedDeferred.setMaxAmount(Double.parseDouble(tfMaxAmount.getText().trim()));
			selectedDeferred.insert(controller);
		}
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}

	@FXML
	public void cancel(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}

	private void loadDeffered() {
		if (selectedDeferred != null) {
			// Name and surname are trimmed here, so they must be non-null. Numbers go through
			// String.valueOf, so a max amount of 1500.0 shows as "1500.0", which passes the amount
			// filter.
			tfName.setText(selectedDeferred.getName().trim());
			tfSurname.setText(selectedDeferred.getSurname().trim());
			tfPhoneNumber.setText(selectedDeferred.getPhoneNumber());
			tfAddress.setText(selectedDeferred.getAddress());
			tfCity.setText(selectedDeferred.getCity());
			tfEmail.setText(selectedDeferred.geteMail());
			tfMaxDaysDeferred.setText(String.valueOf(selectedDeferred.getMaxDaysDeferred()).trim());
			tfMaxAmount.setText(String.valueOf(selectedDeferred.getMaxAmount()).trim());
			tfCurrentAmount.setText(String.valueOf(selectedDeferred.getCurrentAmount()).trim());
			cbBlocked.setSelected(selectedDeferred.isBlocked());
		} else {
			tfName.setText("");
			tfSurname.setText("");
			tfPhoneNumber.setText("");
			tfAddress.setText("");
			tfCity.setText("");
			tfEmail.setText("");
			tfMaxDaysDeferred.setText("");
			tfMaxAmount.setText("");
			cbBlocked.setSelected(false);
		}
	}
	
	private boolean validate(){
		// Only max days and max amount must be non-blank. The other fields just need non-null
		// text, so empty strings are accepted. On failure an alert opens over this dialog and
		// confirm() returns without saving.
		if (tfName.getText()!= null &&
				tfSurname.getText()!= null &&
				tfPhoneNumber.getText()!= null &&
				tfAddress.getText()!= null &&
				tfCity.getText()!= null &&
				tfEmail.getText()!= null &&
				tfMaxDaysDeferred.getText()!= null && !tfMaxDaysDeferred.getText().trim().isEmpty() &&
				tfMaxAmount.getText()!= null && !tfMaxAmount.getText().trim().isEmpty() &&
				tfCurrentAmount.getText()!= null) {
			return true;
		} else {
			controller.alert("Upozorenje", "Popunite sva polja!", rootPane.getScene().getWindow());
			return false;
		}
	}
}
