/*
 * Backs the payment method dialog. It edits the PaymentMethod passed under selectedPaymentMethod,
 * or creates a new one when that entry is null. setParameter must run first: it keeps the caller's
 * map, reads the controller and the method, picks stylesheets and fills the form through
 * fillDataObject. post copies the three text fields and three checkboxes into the object, updates
 * or inserts it through the controller, and closes the window. cancel closes without saving.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;

public class PaymentMethodNewDialogTrgovinaController implements DialogController{

	ScreensController controller;
	int modalResult;
	/**
	 * The caller's map, held by reference; cancel writes into it.
	 */
	HashMap<String, Object> parameter;
	PaymentMethod selectedPaymentMethod;
	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfName, tfCode, tfSort;
	@FXML
	private CheckBox cbActive, cbExactAmountDefault, cbDefaultSelected;
	/*
	 * (Initial settings set paramters, controller and selectedPaymentMethod)
	 */
	
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		selectedPaymentMethod = (PaymentMethod) parameter
				.get("selectedPaymentMethod");
		// When getVrstaPrograma() returns 4 or 0, the trgovina dialog, back-office and tab pane
		// stylesheets replace the defaults.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tabpaneTrgovina.css");
		}
		fillDataObject();
	}

	@Override
	public HashMap<String, Object> getParameter() {
		return null;
	}

	@Override
	public int getModalResult() {
		return 0;
	}

	@Override
	public void setModalResult(int modalResult) {

	}
	
	/*
	 * (When action cancel pressed, closes the stage)
	 */
	
	@FXML
	public void cancel(){
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		parameter.put("selectedCompany", null);
		((Stage) rootPane.getScene().getWindow()).close();
	}
	
	/*
	 * (When action post is pressed write on database and close same stage)
	 */
	@FXML
	public void post(){
		if (selectedPaymentMethod != null) {
			// Name and code are stored as typed, without trimming.
			selectedPaymentMethod.setName(tfName.getText());
			selectedPaymentMethod.setCode(tfCode.getText());
			// On the edit path the sort is parsed without a blank check. An empty or non-numeric
			// sort throws NumberFormatException, and the window stays open.
			selectedPaymentMethod.setSort(Integer.parseInt(tfSort.getText().trim()));
			selectedPaymentMethod.setActive(cbActive.isSelected());
			selectedPaymentMethod.setIsDefault(cbDefaultSelected.isSelected());
			selectedPaymentMethod.setExactAmountDefault(cbExactAmountDefault.isSelected());
			selectedPaymentMethod.update(controller);
		} else {
			selectedPaymentMethod = new PaymentMethod();
			selectedPaymentMethod.setName(tfName.getText());
			selectedPaymentMethod.setCode(tfCode.getText());
			// For a new method a blank sort is allowed and setSort is skipped, so the object keeps
			// the sort value it had on creation.
			if (!tfSort.getText().trim().isEmpty()) {
				selectedPaymentMethod.setSort(Integer.parseInt(tfSort.getText().trim()));
			}
			selectedPaymentMethod.setActive(cbActive.isSelected());
			selectedPaymentMethod.setIsDefault(cbDefaultSelected.isSelected());
			selectedPaymentMethod.setExactAmountDefault(cbExactAmountDefault.isSelected());
			selectedPaymentMethod.insert(controller);
		}
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}
	
	/*
	 * (When selectedPaymentMethod set properties from selectedPaymentMethod to fields)
	 */
	private void fillDataObject(){
		// Fills the form from the given method, or blanks every field and unchecks every box when
		// there is none.
		if (selectedPaymentMethod != null) {

			tfName.setText(selectedPaymentMethod.getName());
			tfCode.setText(selectedPaymentMethod.getCode());
			// The sort is shown with String.valueOf, so 3 becomes "3", and post parses it back
			// with parseInt.
			tfSort.setText(String.valueOf(selectedPaymentMethod.getSort()));
			cbActive.setSelected(selectedPaymentMethod.isActive());
			cbExactAmountDefault.setSelected(selectedPaymentMethod.isExactAmountDefault());
			cbDefaultSelected.setSelected(selectedPaymentMethod.isIsDefault());
		} else {
			tfName.setText("");
			tfCode.setText("");
			tfSort.setText("");
			cbActive.setSelected(false);
			cbExactAmountDefault.setSelected(false);
			cbDefaultSelected.setSelected(false);
		}
	}

}
