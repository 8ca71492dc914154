/*
 * Dialog for paying a bill with a gift card. It shows the card balance, the bill total and what is
 * left over or still owed, and lets the user top the card up from an on-screen keypad.
 * setParameter must run first, because it takes the controller, card and bill from the map and
 * fills the labels. Keypad buttons build a number in infoText, addAction adds it to the balance
 * and saves the card, and useAction returns the balance under amountUsed in the same map. The
 * caller reads the outcome from modalResult.
 */
package rs.dorvenor.master.controller;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.person.GiftCard;

public class GiftCardAmountDialogController implements DialogController {

	ScreensController controller;
	/**
	 * Balance shown in the dialog. It starts as the card's amount and is replaced by the new total
	 * after each top-up.
	 */
	BigDecimal amount;
	Bill bill;
	private GiftCard gCard;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Label lblAmount;
	@FXML
	private Label lblBillValue;
	@FXML
	private Label lblDiffSum;
	@FXML
	private Label lblMessage;
	@FXML
	private Label lblGiftCardValue;
	@FXML
	private Label lblName;
	@FXML
	private GridPane gridPane;
	@FXML
	private Button btn0;
	@FXML
	private Button btnPoint;
	@FXML
	private Button btnDelete;
	@FXML
	private Button btn1;
	@FXML
	private Button btn2;
	@FXML
	private Button btn3;
	@FXML
	private Button btn4;
	@FXML
	private Button btn5;
	@FXML
	private Button btn6;
	@FXML
	private Button btn7;
	@FXML
	private Button btn8;
	@FXML
	private Button btn9;
	@FXML
	private Label infoText;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		// amount and gCard both come from the giftCard entry, and bill from giftCardBill.
		// fillLabels dereferences all three, so these entries must be present.
		amount = ((GiftCard) parameter.get("giftCard")).getAmount();
		controller = (ScreensController) parameter.get("controller");
		gCard = (GiftCard) parameter.get("giftCard");
		bill = (Bill) parameter.get("giftCardBill");
		// For program kinds 4, 0 and 6 the default stylesheets are dropped and the trgovina one is
		// used instead.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		fillLabels();

		lblBillValue.setText(String.valueOf(bill.getSumWithDiscout()));
	    lblBillValue.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
	    lblGiftCardValue.setText("Stanje poklon kartice");
	    lblGiftCardValue.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
	}

	@Override
	public HashMap<String, Object> getParameter() {
		return parameter;
	}

	@Override
	public int getModalResult() {
		return modalResult;
	}

	@Override
	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}



	@SuppressWarnings("unused")
	@FXML
	private void cancelAction(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_NO;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	private void addAction() {
		// Does nothing while the keypad field is empty.
		if (infoText.getText() != null && !infoText.getText().equals("")) {
			// The sum is a double turned to text, so a balance of 100 plus a typed 50.5 gives
			// "150.5", and 100 plus 50 gives "150.0". The card is saved first, then the field is
			// cleared and the labels are redrawn from the new amount.
			String iznos = "" + (amount.doubleValue() + Double.parseDouble(infoText.getText()));
			confirm(iznos);
			infoText.setText("");
			lblAmount.setText(iznos);
			amount = new BigDecimal(iznos);
			fillLabels();
		}
	}

	private void fillLabels() {

		// The left-over shown is balance minus bill total, never below zero. A balance of 1500
		// with a bill of 1200 shows 300.0; a balance of 1000 with the same bill shows 0.
		lblDiffSum.setText(String.valueOf((amount.doubleValue() - bill.getSumWithDiscout() > 0) ? amount.doubleValue() - bill.getSumWithDiscout() : 0));
		lblDiffSum.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");

		// The shortfall message is set only when the bill exceeds the balance. In the 1000/1200
		// case it reports 200.0.
		if(bill.getSumWithDiscout() - amount.doubleValue() > 0){
			lblMessage.setText("Potrebno je da doplatite iznos od: "+String.valueOf(bill.getSumWithDiscout() - amount.doubleValue())+ " dinara, kako biste podmirili iznos vaseg racuna.");
			lblMessage.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
		}
	    this.lblAmount.setText(""+ amount);
	    lblAmount.setStyle("-fx-font-size: 30px; -fx-font-weight: bold;");
	    infoText.setStyle("-fx-font-size: 30px;");
	    lblName.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");

	    lblName.setText(gCard.getName());
	}

	/**
	 * Writes the new balance on the card passed in by the caller, the one the bill holds, so the
	 * payment reduces the balance that was written.
	 */
	public void confirm(String iznos){
		// Sets the card balance and persists it through updateAmount. iznos must be text that
		// BigDecimal can parse, such as the sum addAction builds.
		gCard.setAmount(new BigDecimal(iznos));
		gCard.updateAmount(controller);
	}

	@FXML
	private void showAction() {

		if(gridPane.isVisible()){
			gridPane.setVisible(false);
		} else {
			gridPane.setVisible(true);
		}
	}

	@FXML
	private void useAction(){

		// Parses the label rather than amount, so the value passed on is the balance as displayed.
		// A balance of zero or less shows an alert and leaves the dialog open with no result set.
		if(Double.parseDouble(lblAmount.getText()) > 0){
			// Stored as a String in the caller's own map, which getParameter also returns.
			parameter.put("amountUsed", lblAmount.getText());
		}
		else{
			controller.alert("Obavestenje", "Nedovoljan iznos na kartici koji zelite da iskoristite,\n"
					+ "dopunite karticu ili odustanite od kupiveni sa poklon karticom", rootPane.getScene().getWindow());
			return;
		}
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	private void numButtonClick(ActionEvent event) {
		// number click
		if (event.getSource() == btn0) {
			// Each key appends its digit and returns focus to the keypad grid.
			infoText.setText(infoText.getText() + "0");
			gridPane.requestFocus();
		}
		if (event.getSource() == btn1) {
			infoText.setText(infoText.getText() + "1");
			gridPane.requestFocus();
		}
		if (event.getSource() == btn2) {
			infoText.setText(infoText.getText() + "2");
			gridPane.requestFocus();
		}
		if (event.getSource() == btn3) {
			infoText.setText(infoText.getText() + "3");
			gridPane.requestFocus();
		}
		if (event.getSource() == btn4) {
			infoText.setText(infoText.getText() + "4");
			gridPane.requestFocus();
		}
		if (event.getSource() == btn5) {
			infoText.setText(infoText.getText() + "5");
			gridPane.requestFocus();
		}
		if (event.getSource() == btn6) {
			infoText.setText(infoText.getText() + "6");
			gridPane.requestFocus();
		}
		if (event.getSource() == btn7) {
			infoText.setText(infoText.getText() + "7");
			gridPane.requestFocus();
		}
		if (event.getSource() == btn8) {
			infoText.setText(infoText.getText() + "8");
			gridPane.requestFocus();
		}
		if (event.getSource() == btn9) {
			infoText.setText(infoText.getText() + "9");
			gridPane.requestFocus();
		}

		// The separator is a point in every locale, so Double.parseDouble in addAction can read
		// input such as "5.5".
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ROOT);
		// A point on an empty or "0" field gives "0.". A second point is ignored, so "12" followed
		// by two point presses stays "12.".
		if (event.getSource() == btnPoint) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else {
				// proveravam da li sadrzi vec zarez
				if (!infoText.getText().contains(dfs.getDecimalSeparator() + "")) {
					infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
				}
			}
			gridPane.requestFocus();
		}
		if (event.getSource() == btnDelete) {
			if (!infoText.getText().equals("")) {
				// Removes the last character. On an empty field the press only returns focus.
				infoText.setText(infoText.getText().substring(0, infoText.getText().length() - 1));
			}
			gridPane.requestFocus();
		}

	}

	/**
	 * Stays CANCEL if the window is closed without using cancelAction or useAction.
	 */
	int modalResult = ScreensController.MODAL_RESULT_CANCEL;

	HashMap<String, Object> parameter;

}
