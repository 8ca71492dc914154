/*
 * Collects a buyer identification and hands it back through the caller's parameter map.
 * setParameter fills two combos from the identification and cost-center enums, each paired with a
 * label-to-code map. confirmAction stores "code:serial" under "tin" and "predracun" or "racun"
 * under "predracun". When the option box is ticked, it also stores "code:text" from the
 * cost-center combo under "identification". It then sets the modal result and closes the window.
 */
package rs.dorvenor.backoffice.controller.document;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.enums.BuyerCostCenter;
import rs.dorvenor.enums.BuyerIdentification;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;

/**
 * Insert TIN
 */
public class TINInsertController implements DialogController {

	private ScreensController controller;
	private HashMap<String, Object> parameter;
	private Map<String, String> buyerIdsMap;
	/**
	 * Maps each cost-center label to its code, filled by loadBuyersIdentificationComboOption.
	 */
	private Map<String, String> buyerCenterId;
	private int modalResult;

	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfSerialNumber;
	@FXML
	private TextField tfBuyerCostCenter;
	@FXML
	private TextField tfSerialNumberOption;
	@FXML
	private Label labInputHeadLine;
	@FXML
	private ComboBox<String> comboByerType;
	@FXML
	private ComboBox<String> comboByerTypeOption;
	@FXML
	private CheckBox checkBox;
	@FXML
	private CheckBox checkBoxOption;


	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		String headLine = (String) parameter.get("headLine");

		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		labInputHeadLine.setText(headLine);
		((Stage) rootPane.getScene().getWindow()).setResizable(false);

		this.buyerIdsMap = this.loadBuyersIdentificationCombo();
		this.comboByerType.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> obs, String oldValue, String newValue) {
				// different text for the pro-forma invoice option
				if ("Predra\u010dun za kupca".equals(newValue)) {
					TINInsertController.this.labInputHeadLine.setText("Unesite pib za kupca ");
				} else {
					TINInsertController.this.labInputHeadLine.setText("Unesite " + newValue);
				}
			}
		});
		// The listener was added after the first item was selected, so the initial label is set
		// here and replaces the headline.
		labInputHeadLine.setText("Unesite " + this.comboByerType.getValue());

		this.buyerCenterId = this.loadBuyersIdentificationComboOption();
	}

	/**
	 * Fills the combo box with labels for buyers identification types.
	 *
	 * @return map of identification codes, key is label, value is code
	 */
	private Map<String, String> loadBuyersIdentificationCombo() {
		Map<String, String> buyerIdsMap = new HashMap<>();
		BuyerIdentification[] buyerIds = BuyerIdentification.values();
		for (BuyerIdentification buyerId : buyerIds) {
			this.comboByerType.getItems().add(buyerId.getDescription());
			buyerIdsMap.put(buyerId.getDescription(), buyerId.getCode());
		}
		this.comboByerType.getSelectionModel().select(0);
		return buyerIdsMap;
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
		// Only a null or empty text is rejected; spaces pass this check and become an empty part
		// after trim below.
		if (checkBoxOption.isSelected() && (tfBuyerCostCenter.getText() == null || tfBuyerCostCenter.getText().isEmpty())) {
			controller.alert("Upozorenje", "Identifikacija opciono polje kupca ne sme biti prazno", rootPane.getScene().getWindow());
			return;
		}

		String code = this.buyerIdsMap.get(this.comboByerType.getValue());

		// Code "12" needs a colon, e.g. "100:200" gives tin "12:100:200"; without one an alert
		// shows and the dialog stays open.
		if("12".equals(code)) {
			if (tfSerialNumber.getText().trim().contains(":")) {
				String tin = code + ":" + tfSerialNumber.getText().trim();
				parameter.put("tin", tin);
				modalResult = ScreensController.MODAL_RESULT_OK;
				((Stage) rootPane.getScene().getWindow()).close();
				// Every successful branch writes "predracun", with "racun" when the box is
				// unticked, so the key is always set on OK.
				if (checkBox.isSelected()) {
					parameter.put("predracun", "predracun");
				}
				else{
					parameter.put("predracun", "racun");
				}

			} else {
				controller.alert("Obaveštenje", "Morate uneti u sledecem formatu PIB:JBKJS", rootPane.getScene().getWindow());

			}
		}
		else {
			String tin = code + ":" + tfSerialNumber.getText().trim();
			parameter.put("tin", tin);
			modalResult = ScreensController.MODAL_RESULT_OK;
			((Stage) rootPane.getScene().getWindow()).close();
			if (checkBox.isSelected()) {
				parameter.put("predracun", "predracun");
			} else {
				parameter.put("predracun", "racun");
			}
		}
		// Reached even after the colon alert above, so "identification" can be stored while the
		// dialog stays open; a later confirm overwrites it.
		if(checkBoxOption.isSelected()) {
			String costCenterCode = this.buyerCenterId.get(this.comboByerTypeOption.getValue());
			// For a selected label whose code is C and text " 55 ", this gives "C:55".
			String identification = costCenterCode + ":" + tfBuyerCostCenter.getText().trim();
			parameter.put("identification", identification);
		}
	}

	@FXML
	void confirmActionCheck(ActionEvent event) {
		// Keeps the map in step with the box on every toggle, so the value is written even if the
		// dialog is later cancelled.
		if (checkBox.isSelected()) {
			parameter.put("predracun", "predracun");
		}
		else
			parameter.put("predracun", "racun");
	}

	@FXML
	public void confirmActionCheckOption(ActionEvent actionEvent) {
	}

	/**
	 * Fills the combo box with labels for buyer cost center types.
	 *
	 * @return map of cost center codes, key is label, value is code
	 */
	private Map<String, String> loadBuyersIdentificationComboOption() {
		Map<String, String> costCenterMap = new HashMap<>();
		BuyerCostCenter[] costCenters = BuyerCostCenter.values();
		for (BuyerCostCenter costCenter : costCenters) {
			this.comboByerTypeOption.getItems().add(costCenter.getDescription());
			costCenterMap.put(costCenter.getDescription(), costCenter.getCode());
		}
		// Preselects the first cost center so the option combo has a value that maps to a code.
		this.comboByerTypeOption.getSelectionModel().select(0);
		return costCenterMap;
	}
}
