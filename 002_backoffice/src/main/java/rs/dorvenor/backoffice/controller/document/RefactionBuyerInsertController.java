/*
 * Collects a passport serial number and a buyer identification whose type is chosen from
 * BuyerCostCenter entries. confirmAction checks both text fields, builds "code:value" strings, and
 * stores them in the parameter map given to setParameter before closing. The caller reads
 * "passport" and "identification" from that same map afterwards, since getParameter returns
 * nothing.
 */
package rs.dorvenor.backoffice.controller.document;

import java.util.HashMap;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.enums.BuyerCostCenter;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;

public class RefactionBuyerInsertController implements DialogController {
	private ScreensController controller;
	private HashMap<String, Object> parameter;
	/**
	 * Maps each combo entry's description to its BuyerCostCenter code; filled by
	 * loadBuyerIdentificationCombo.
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
	private Label labInputHeadLine;
	@FXML
	private ComboBox<String> cbBuyerIdentification;

	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		String headLine = (String) parameter.get("headLine");
		
		if (controller.getVrstaPrograma() == 4
				|| controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
	            rootPane.getStylesheets().clear();
	            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		
		labInputHeadLine.setText(headLine);
		// The combo is filled before the window is made non-resizable, and the latter needs the
		// scene to already be in a stage when setParameter runs.
		buyerCenterId = loadBuyerIdentificationCombo();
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
		// Both fields are required; an empty one shows a warning and keeps the dialog open.
		if (tfSerialNumber.getText().trim().isEmpty()) {
			controller.alert("Upozorenje", "Broj pasoša ne sme biti prazan",
					rootPane.getScene().getWindow());
			return;
		}
		if (tfBuyerCostCenter.getText().trim().isEmpty()) {
			controller.alert("Upozorenje", "Identifikacija kupca ne sme biti prazna",
					rootPane.getScene().getWindow());
			return;
		}

		String code = buyerCenterId.get(cbBuyerIdentification.getValue());
		// For example, serial "AB123" becomes "30:AB123". The identification is the chosen entry's
		// code, a colon, and the trimmed text.
		String passport = "30" + ":" + tfSerialNumber.getText().trim();
		String identification = code + ":" + tfBuyerCostCenter.getText().trim();
		parameter.put("passport", passport);
		parameter.put("identification", identification);
		((Stage) rootPane.getScene().getWindow()).close();
	}

	/**
	 * Each enum value's description becomes a combo entry in declaration order; duplicate
	 * descriptions keep the last code. The first entry is preselected so confirmAction has a value
	 * to look up.
	 */
	private Map<String, String> loadBuyerIdentificationCombo() {
		Map<String, String> buyerIdsMap = new HashMap<String, String>();
		BuyerCostCenter[] costCenters = BuyerCostCenter.values();
		for (BuyerCostCenter center : costCenters) {
			cbBuyerIdentification.getItems().add(center.getDescription());
			buyerIdsMap.put(center.getDescription(), center.getCode());
		}
		cbBuyerIdentification.getSelectionModel().select(0);
		return buyerIdsMap;
	}
}
