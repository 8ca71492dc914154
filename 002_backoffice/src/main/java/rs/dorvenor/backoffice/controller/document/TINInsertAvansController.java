/*
 * Collects a buyer identification for an advance-type document and hands it back through the
 * caller's parameter map. After setParameter fills the identification combo, confirmAction checks
 * that at most one of the three check boxes is ticked and builds a "code:serial" string under
 * "tin". It records the chosen mode under "avanstin" and, for some modes, clears the items of the
 * first round of a bill in the controller's bill list. The modal result is then set and the window
 * closed. setParameter must run after FXML injection and after the root pane sits in a Stage's
 * scene.
 */
package rs.dorvenor.backoffice.controller.document;

import java.util.HashMap;
import java.util.List;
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

import rs.dorvenor.enums.BuyerIdentification;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;

public class TINInsertAvansController implements DialogController {

	private ScreensController controller;
	/**
	 * Shared with the caller; results are written into this same map rather than returned, so the
	 * caller must keep its own reference to it.
	 */
	private HashMap<String, Object> parameter;
	/**
	 * Maps each combo label to its identification code; labels are keys, so two equal descriptions
	 * would keep only the later code.
	 */
	private Map<String, String> buyerIdsMap;
	/**
	 * Keeps its default value until cancelAction or a successful confirmAction assigns it;
	 * setModalResult leaves it unchanged.
	 */
	private int modalResult;

	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfSerialNumber;
	@FXML
	private TextField tfRefNumber;
	@FXML
	private TextField tfSum;
	@FXML
	private Label labInputHeadLine;
	@FXML
	private ComboBox<String> comboByerType;
	@FXML
	private CheckBox checkBox;
	@FXML
	private CheckBox checkBoxKonacni;
	@FXML
	private CheckBox checkBoxRefundacija;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		String headLine = (String) parameter.get("headLine");

		// Program kinds 4, 0 and 6 swap the default stylesheet for the trade one; other kinds keep
		// what the FXML loaded.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		labInputHeadLine.setText(headLine);
		((Stage) rootPane.getScene().getWindow()).setResizable(false);

		this.buyerIdsMap = this.loadBuyersIdentificationCombo();
		// Attached after loadBuyersIdentificationCombo has selected the first item, so that first
		// selection does not fire it.
		this.comboByerType.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> obs, String oldValue, String newValue) {
				// different text for the pro-forma invoice option
				if ("Predra\u010dun za kupca".equals(newValue)) {
					TINInsertAvansController.this.labInputHeadLine.setText("Unesite pib za kupca ");
				} else {
					TINInsertAvansController.this.labInputHeadLine.setText("Unesite " + newValue);
				}
			}
		});
		// Sets the label for the initially selected item, because the listener missed that
		// selection; this replaces the headline set above.
		labInputHeadLine.setText("Unesite " + this.comboByerType.getValue());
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
		// The three boxes are mutually exclusive: any ticked pair shows an alert and leaves the
		// dialog open with nothing stored.
		if (checkBox.isSelected() && checkBoxKonacni.isSelected()) {
			controller.alert("Obaveštenje", "Morate oznaciti samo jedno polje", rootPane.getScene().getWindow());
			return;
		}
		if (checkBox.isSelected() && checkBoxRefundacija.isSelected()) {
			controller.alert("Obaveštenje", "Morate oznaciti samo jedno polje", rootPane.getScene().getWindow());
			return;
		}
		if (checkBoxRefundacija.isSelected() && checkBoxKonacni.isSelected()) {
			controller.alert("Obaveštenje", "Morate oznaciti samo jedno polje", rootPane.getScene().getWindow());
			return;
		}
		// If the combo value is not a key, code is null and the else branch runs with "null" as
		// the prefix.
		String code = this.buyerIdsMap.get(this.comboByerType.getValue());

        // Code "12" needs a colon in the input, e.g. "100:200" gives tin "12:100:200". In this
        // branch only checkBox sets "avanstin", and no sum, reference number or bill items are
        // touched.
        if("12".equals(code)) {
            if (tfSerialNumber.getText().trim().contains(":")) {
                String tin = code + ":" + tfSerialNumber.getText().trim();
                parameter.put("tin", tin);
                modalResult = ScreensController.MODAL_RESULT_OK;
                ((Stage) rootPane.getScene().getWindow()).close();
                if (checkBox.isSelected()) {
                    parameter.put("avanstin", "avanstin");
                }

            } else {
                // Without a colon nothing is stored and the dialog stays open for correction.
                controller.alert("Obaveštenje", "Morate uneti u sledecem formatu PIB:JBKJS", rootPane.getScene().getWindow());

            }
        }
        else {
            // With an empty serial field this still yields the code plus a colon; clearTinIfSerialEmpty below
            // replaces it with an empty string only when one of the boxes is ticked.
            String tin = code + ":" + tfSerialNumber.getText().trim();
            parameter.put("tin", tin);
            modalResult = ScreensController.MODAL_RESULT_OK;
            ((Stage) rootPane.getScene().getWindow()).close();
            // Since ticked pairs were rejected above, at most one of these three blocks writes
            // "avanstin".
            if (checkBox.isSelected()) {
                clearTinIfSerialEmpty(tin);
                parameter.put("avanstin", "avanstin");
            }
            if (checkBoxKonacni.isSelected()) {
                clearTinIfSerialEmpty(tin);
                parameter.put("avanstin", "konacniracun");
                List<Bill> billList = controller.getBillList();
                // Each pass reads index 0, so the first round of the first bill ends with no
                // items; an empty bill list skips the loop, and a bill with no rounds makes get(0)
                // throw.
                for (int i = 0; i < billList.size(); i++) {
                    Bill bill = billList.get(0);
                    List<Round> roundList = bill.getRoundList();
                    List<RoundItem> roundItems = roundList.get(0).getItemList();
                    roundItems.clear();                         // empty the items of the first round
                }

            }


            if (checkBoxRefundacija.isSelected()) {
                clearTinIfSerialEmpty(tin);
                parameter.put("avanstin", "refundacija");
                List<Bill> billList = controller.getBillList();
                for (int i = 0; i < billList.size(); i++) {
                    Bill bill = billList.get(0);
                    List<Round> roundList = bill.getRoundList();
                    List<RoundItem> roundItems = roundList.get(0).getItemList();
                    roundItems.clear();                         // empty the items of the first round
                }

            }
            // A reference number made only of spaces counts as present here, since the text is not
            // trimmed.
            if(checkBox.isSelected()  && tfRefNumber.getText() != null && !tfRefNumber.getText().isEmpty()) {

                List<Bill> billList = controller.getBillList();
                for (int i = 0; i < billList.size(); i++) {
                    Bill bill = billList.get(0);
                    List<Round> roundList = bill.getRoundList();
                    List<RoundItem> roundItems = roundList.get(0).getItemList();
                    roundItems.clear();                         // empty the items of the first round
                }
            }
            // Both values are stored as raw, untrimmed text and may be empty.
            parameter.put("tfSum", tfSum.getText() );
            parameter.put("tfRefNumber", tfRefNumber.getText() );
        }
	}

	@FXML
	void confirmActionCheck(ActionEvent event) {
		if (checkBox.isSelected()) {
			parameter.put("avanstin", "avanstin");
			if(checkBoxKonacni.isSelected()){
				parameter.put("avanstin", "konacniracun");
			}

		}
	}
	/**
	 * Replaces the stored tin with an empty string when the serial field is blank or only spaces;
	 * otherwise the "code:serial" value stays.
	 */
	private void clearTinIfSerialEmpty(String tin) {
		if (tfSerialNumber != null) {
			if (tfSerialNumber.getText() != null) {
				if (tfSerialNumber.getText().trim().isEmpty()) {
					parameter.put("tin", "");
				}
			}
		}
	}

	@FXML
	public void confirmActionCheckRefundacija(ActionEvent actionEvent) {

		// Like confirmActionCheck, only a tick writes; unticking does not remove "refundacija".
		if (checkBoxRefundacija.isSelected()) {
			parameter.put("avanstin", "refundacija");
			
		}
	}
}
