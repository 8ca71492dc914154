/*
 * Backs the modal dialog that creates a pay card or edits an existing one. setParameter must run
 * first. It reads the ScreensController and the optional PayCard from the map, adds a numeric
 * filter to the percent field, picks stylesheets and fills the form through loadPayCard. confirm
 * checks the form with validate, then either copies the fields into the given card and updates it,
 * or builds a new card and inserts it, and closes the window once that succeeds. cancel records a
 * cancel result and closes.
 */
package rs.dorvenor.master.controller.backoffice;

import java.sql.SQLException;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PayCard;

public class PayCardNewDialogController implements DialogController {
	
	private ScreensController controller;
	private int modalResult;
	private PayCard selectedPayCard;
	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfName, tfPercent;
	@FXML
	private CheckBox cbActive;

	/*
	 * (Initial settings)
	 */
	
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController) parameter.get("controller");
		// Each edit is matched against the pattern, and a text that does not match is replaced by
		// the previous text. The field can therefore hold only empty text, a lone sign, digits
		// with an optional trailing dot, or digits with a fractional part. For example, "12." is
		// kept, but typing a second dot after "1.2" reverts it to "1.2".
		tfPercent.textProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue.matches("|[-\\+]?|[-\\+]?\\d+\\.?|[-\\+]?\\d+\\.?\\d+"))
                tfPercent.setText(oldValue);
        });
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tabpaneTrgovina.css");	
		}
		// A null card, or a missing key, means a new card is being created, and loadPayCard then
		// clears the form.
		selectedPayCard = (PayCard) parameter.get("selectedPayCard");
		loadPayCard();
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
	
	/*
	 * (When confirm button clicked go in if/else statement and closes Stage) 
	 */
	
	@FXML
	public void confirm(ActionEvent event) {
		if (!validate())
			return;
		if (selectedPayCard != null) {
			selectedPayCard.setName(tfName.getText().trim());
			// A trailing dot left by the filter still parses, so "12." is stored as 12.0.
			selectedPayCard.setPercent(Double.parseDouble(tfPercent.getText().trim()));
			selectedPayCard.setActive(cbActive.isSelected());
			selectedPayCard.update(controller);
		} else {
			// On insert failure selectedPayCard is cleared again, so a second confirm retries the
			// insert.
			selectedPayCard = new PayCard();
			selectedPayCard.setName(tfName.getText().trim());
			selectedPayCard.setPercent(Double.parseDouble(tfPercent.getText().trim()));
			selectedPayCard.setActive(cbActive.isSelected());
			try {
				selectedPayCard.insert(controller);
			} catch (SQLException e) {
				// Postoji karta sa tim imenom u bazi.
				controller.alert("Obavestenje", "Postoji karica sa tim imenom u bazi podataka, unesite novu karticu", rootPane.getScene().getWindow());
				selectedPayCard = null;
				return;
			}
		}
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}
	
	/*
	 * (When cancel button clicked closes Stage) 
	 */
	
	@FXML
	public void cancel(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}
	/*
	 * (Fills fields from selected pay card) 
	 */
	private void loadPayCard() {
		// The name is trimmed on display, and the percent is shown in Double form, so 5 appears as
		// "5.0", which the filter accepts.
		if (selectedPayCard != null) {
			tfName.setText(selectedPayCard.getName().trim());
			tfPercent.setText(String.valueOf(selectedPayCard.getPercent()));
			cbActive.setSelected(selectedPayCard.isActive());
		} else {
			tfName.setText("");
			tfPercent.setText("");
			cbActive.setSelected(false);
		}
	}
	/*
	 * (Validates data from textfields) 
	 */
	private boolean validate() {
		// Both text fields must be non-blank after trimming; the checkbox needs no value.
		if (tfName.getText() == null || tfName.getText().trim().isEmpty()
				|| tfPercent.getText() == null || tfPercent.getText().trim().isEmpty()) {
			controller.alert("Upozorenje", "Popunite sva polja!", rootPane.getScene().getWindow());
			return false;
		}
		return true;
	}
}
