/*
 * A modal dialog that creates or edits one Present record: a bill-sum range, a percent or money
 * discount, a message and two active flags. setParameter must run first, because it sets the
 * controller and fills the form from the "present" entry of the map. A null present means create
 * mode, where saveAction inserts a new record; otherwise editAction updates the given one. Both
 * actions check the form, copy its values into the Present, set modalResult to MODAL_RESULT_YES
 * and close the window, and closeAction sets MODAL_RESULT_CANCEL instead.
 */
package rs.dorvenor.backoffice.controller.setup;

import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Present;

public class PresentAddController implements DialogController {
	private ScreensController controller;
	private Present selectedPresent;
	/**
	 * The caller reads this through getModalResult after the dialog closes; it stays 0 if the
	 * window is closed without any action.
	 */
	private int modalResult;

	@FXML
	private BorderPane rootPane;

	@FXML
	private TextField tfBillSumFrom;
	@FXML
	private TextField tfBillSumTo;

	@FXML
	private TextField tfDiscount;
	@FXML
	private TextField tfMoney;

	@FXML
	private CheckBox cbActivePresent;
	@FXML
	private CheckBox cbActiveDiscount;

	@FXML
	private TextArea taMessage;

	/**
	 * The map must hold "controller", which the stylesheet check uses right away; "present" may be
	 * null, which selects create mode.
	 */
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController) parameter.get("controller");
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		selectedPresent = (Present) parameter.get("present");
		loadPresent();
	}

	public HashMap<String, Object> getParameter() {
		return null;
	}

	public int getModalResult() {
		return modalResult;
	}

	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}

	@FXML
	private void saveAction() {
		// saveAction acts only in create mode; when a record was passed in, it does nothing.
		if (selectedPresent == null) {
			// The new object is stored in the field at once, and every failure path sets it back
			// to null, so the next save starts fresh and editAction, which needs a non-null
			// record, stays inert.
			selectedPresent = new Present();
			try {

			// With neither checkbox ticked, nothing is saved and the dialog stays open.
			if (cbActivePresent.isSelected() || cbActiveDiscount.isSelected()) {

				// The empty check uses the untrimmed text, so a field holding only spaces passes
				// here and then fails in Double.parseDouble.
				if (tfBillSumFrom.getText().equals("") || tfBillSumTo.getText().equals("")) {
					controller.alert("Obavestenje", "Obavezno popunite izmedju kojih vrednost da poroverava racun", rootPane.getScene().getWindow());
					selectedPresent = null;
					return;
				}

				selectedPresent.setBillSumFrom(Double.parseDouble(tfBillSumFrom.getText()));
				selectedPresent.setBillSumTo(Double.parseDouble(tfBillSumTo.getText()));
				selectedPresent.setMessage(taMessage.getText().trim());
				
				// In create mode, the discount fields are required only when the discount checkbox
				// is ticked.
				if (cbActiveDiscount.isSelected()) {
					if (tfDiscount.getText().trim().equals("") && tfMoney.getText().trim().equals("")) {
						controller.alert("Obavestenje", "Popunite jedno od polja za popust", rootPane.getScene().getWindow());
						selectedPresent = null;
						return;
					}
					
					if (cbActiveDiscount.isSelected()) {
						// Percent takes priority: with percent "10" and money "200", only 10.0 is
						// stored; the money amount is read only when percent is empty or parses to
						// 0.
						selectedPresent.setDiscountPercent(tfDiscount.getText().equals("") ? 0.0 : Double.parseDouble(tfDiscount.getText()));
						if (selectedPresent.getDiscountPercent() == 0.0) {
							selectedPresent.setDiscountMonay(tfMoney.getText().equals("") ? 0.0 : Double.parseDouble(tfMoney.getText()));
						}
					}
				}

				selectedPresent.setActivePresent(cbActivePresent.isSelected());
				selectedPresent.setActiveDiscount(cbActiveDiscount.isSelected());
				selectedPresent.insert(controller);
				modalResult = ScreensController.MODAL_RESULT_YES;
				((Stage) rootPane.getScene().getWindow()).close();
			} else {
				selectedPresent = null;
			}
			} catch (NumberFormatException e) {
				selectedPresent = null;
				throw e;
			}
		}
	}

	@FXML
	private void editAction() {
		// Runs only when the dialog was opened with an existing record.
		if (selectedPresent != null) {
			if (cbActivePresent.isSelected() || cbActiveDiscount.isSelected()) {

				if (tfBillSumFrom.getText().equals("") || tfBillSumTo.getText().equals("")) {
					controller.alert("Obavestenje", "Obavezno popunite izmedju kojih vrednost da poroverava racun", rootPane.getScene().getWindow());
					return;
				}
				
				// A NumberFormatException from these parses propagates with no catch, after
				// earlier setters may already have changed selectedPresent.
				selectedPresent.setBillSumFrom(Double.parseDouble(tfBillSumFrom.getText()));
				selectedPresent.setBillSumTo(Double.parseDouble(tfBillSumTo.getText()));	
				selectedPresent.setMessage(taMessage.getText().trim());
				
				// Unlike saveAction, this check applies even when only the present checkbox is
				// ticked.
				if (tfDiscount.getText().trim().equals("") && tfMoney.getText().trim().equals("")) {
					controller.alert("Obavestenje", "Popunite jedno od polja za popust", rootPane.getScene().getWindow());
					return;
				}
				
				if (cbActiveDiscount.isSelected()) {
					selectedPresent.setDiscountPercent(tfDiscount.getText().equals("") ? 0.0 : Double.parseDouble(tfDiscount.getText()));
					if (selectedPresent.getDiscountPercent() == 0.0) {
						// When percent is non-zero, the money amount keeps the value loaded from
						// the record.
						selectedPresent.setDiscountMonay(tfMoney.getText().equals("") ? 0.0 : Double.parseDouble(tfMoney.getText()));
					}
				}
					
				selectedPresent.setActivePresent(cbActivePresent.isSelected());
				selectedPresent.setActiveDiscount(cbActiveDiscount.isSelected());
				selectedPresent.update(controller);
				modalResult = ScreensController.MODAL_RESULT_YES;
				((Stage) rootPane.getScene().getWindow()).close();
			}
		}
	}

	@FXML
	public void closeAction(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	/**
	 * Doubles are shown through String.valueOf, for example 150.0 as "150.0", which
	 * Double.parseDouble reads back unchanged on save.
	 */
	private void loadPresent() {
		tfBillSumFrom.requestFocus();
		if (selectedPresent != null) {
			tfBillSumFrom.setText(String.valueOf(selectedPresent.getBillSumFrom()));
			tfBillSumTo.setText(String.valueOf(selectedPresent.getBillSumTo()));
			tfDiscount.setText(String.valueOf(selectedPresent.getDiscountPercent()));
			tfMoney.setText(String.valueOf(selectedPresent.getDiscountMonay()));
			taMessage.setText(String.valueOf(selectedPresent.getMessage()));
			cbActivePresent.setSelected(selectedPresent.isActivePresent());
			cbActiveDiscount.setSelected(selectedPresent.isActiveDiscount());
		} else {
			tfBillSumFrom.setText("");
			tfBillSumTo.setText("");
			tfDiscount.setText("");
			tfMoney.setText("");
			taMessage.setText("");
			cbActivePresent.setSelected(false);
			cbActiveDiscount.setSelected(false);
		}
	}
}
