/*
 * Modal dialog for entering a four-digit PIN, either typed or tapped on digit buttons, and sending
 * it through PinRequest. setParameter must run before use. It stores the ScreensController, sets
 * the headline from "headLine", and installs a listener that keeps the field to digits and at most
 * PIN_LENGTH characters. confirmAction passes the PIN on and chooses alerts by searching the
 * response line for fixed codes. A wrong PIN keeps the dialog open for another try; other
 * responses close it.
 */
package rs.dorvenor.master.controller;

import java.io.IOException;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.newFiscalization.pin.PinRequest;

public class PinInsertController implements DialogController {
	
	private final int PIN_LENGTH = 4;
	private ScreensController controller;
	private int modalResult;
	
	@FXML
	private BorderPane rootPane;
	
	@FXML
	private TextField tfPIN;
	
	@FXML
	private Label labInputHeadLine;
	
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController) parameter.get("controller");
		String headLine = (String) parameter.get("headLine");
		labInputHeadLine.setText(headLine);
		
		((Stage) rootPane.getScene().getWindow()).setResizable(false);

		// Non-digits are stripped first, then a value longer than PIN_LENGTH is reset to the
		// previous text. For example, "12a" becomes "12", and a fifth digit typed after "1234"
		// restores "1234". Each setText fires this listener again with the corrected text.
		tfPIN.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue,
					String newValue) {
				if (!newValue.matches("\\d*")) {
					tfPIN.setText(newValue.replaceAll("[^\\d]", ""));
				}
				if(newValue.length()>PIN_LENGTH){
					tfPIN.setText(oldValue);
				}
			}
		});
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
	void cancelAction(ActionEvent event){
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}
	
	@FXML
	void confirmAction(ActionEvent event){
		// A new PinRequest is built for each attempt. If it throws IOException, the stack trace is
		// printed and the dialog stays open.
		String pin = tfPIN.getText().trim();
		PinRequest request = new PinRequest(controller);
		String responseLine = "";
		try {
			// The three checks below are independent substring searches over the whole line, run
			// in order. Only the wrong-PIN branch returns before the window closes, so the user
			// can retry.
			responseLine = request.getResponseLine(pin);
			// provera da li je pin OK
			if(pinOk(responseLine)){
				controller.alert("Obaveštenje", "PIN je u redu. Možete nastaviti sa radom", rootPane.getScene().getWindow());
			}
			// provera da li je pogresan pin
			if(pinIsNotOK(responseLine)){
				controller.alert("Obavestenje", "Pogrešan PIN. Ukoliko unesete pogrešan PIN više od 5 puta kartica će biti blokirana", rootPane.getScene().getWindow());
				return;
			}
			// provera da li je kartica blokirana
			if(cardLocked(responseLine)){
				controller.alert("Obavestenje", "Kartica zaključana, obratite se tehničkoj podršci", rootPane.getScene().getWindow());
			}
			
			((Stage) rootPane.getScene().getWindow()).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@FXML
	private void numericButtonClicked(ActionEvent event){
		Button numButton = (Button) event.getSource();
		String pinText = tfPIN.getText() + numButton.getText();
		// Taps beyond PIN_LENGTH are ignored; with "1234" shown, a fifth tap changes nothing.
		if(pinText.length()<=PIN_LENGTH){
			tfPIN.setText(pinText);
		}
	}
	
	@FXML
	private void backSpaceButtonClicked(){
		String pinText = tfPIN.getText();
		int pintTextLength = pinText.length();
		// On an empty field the text is set back unchanged, so substring is never called with a
		// negative end.
		if(!pinText.isEmpty()){
			pinText = pinText.substring(0, pintTextLength-1);
		}
		tfPIN.setText(pinText);
	}
	
	private boolean pinIsNotOK(String responseLine){
		return responseLine.contains("2100");
	}
	private boolean pinOk(String responseLine){
		return responseLine.contains("0100");
	}
	private boolean cardLocked(String responseLine){
		return (responseLine.contains("2110")||responseLine.contains("2210"));
	}

}
