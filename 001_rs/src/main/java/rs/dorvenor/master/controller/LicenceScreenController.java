/*
 * Dialog that shows a control code derived from the object's PIB and takes a licence key typed by
 * the user. setParameter computes the code, puts it in a read-only field with a Copy context menu,
 * and watches the licence field. confirm stores the upper-cased key under licence in the caller's
 * map and closes with OK; cancel closes with CANCEL.
 */
package rs.dorvenor.master.controller;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.licence.LicLogic;
import rs.dorvenor.master.licence.exception.MacAddressReadException;

public class LicenceScreenController implements DialogController {

	ScreensController controller;


	/**
	 * Plain int, so it stays 0 until confirm or cancel sets it.
	 */
	int modalResult;

	HashMap<String,Object> parameter;

	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfLicence;

	@FXML
	private TextField tfCtrlCode;

	@FXML
	private ContextMenu cmCtrlCode;

	@FXML
	private MenuItem miCopy;

	private String licence;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController)parameter.get("controller");
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		licence = null;
		try {
			// If reading the MAC address fails, the trace is printed and licence stays null, so
			// the check in the licence-field listener never matches.
			licence = LicLogic.getControlCode(controller.getObject().getPIB(), (byte)0);
		} catch (MacAddressReadException e) {

			e.printStackTrace();


		}
		tfCtrlCode.setStyle("-fx-background-color: #21252e; -fx-font-size: 30; -fx-text-fill: white;");
		tfCtrlCode.setText(licence);

		this.parameter = parameter;
		// Copy places the control field's current text on the system clipboard.
		miCopy.setOnAction(new  EventHandler<ActionEvent>(){

			@Override
			public void handle(ActionEvent event) {
				Clipboard clipboard = Clipboard.getSystemClipboard();
				ClipboardContent content = new ClipboardContent();
				content.putString(tfCtrlCode.getText());
				clipboard.setContent(content);
			}
		});


		tfCtrlCode.setContextMenu(cmCtrlCode);
		tfCtrlCode.setEditable(false);

		// Clears the licence field whenever its text, upper-cased and trimmed, equals the control
		// code, so the code itself cannot be entered as the key. Pasting the code in lower case
		// with spaces around it is cleared as well.
		tfLicence.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<?extends String> observable, String oldValue, String newValue) {
				if(newValue.toUpperCase().trim().equals(licence)){
					tfLicence.setText("");
				}
			}
		});

	}

	/**
	 * Returns null. The caller gets the licence from the map it passed to setParameter.
	 */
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
	private void confirm(){
		// An empty field keeps the dialog open with no result. The stored key is upper-cased but
		// not trimmed.
		if(!tfLicence.getText().equals("")){
			parameter.put("licence", tfLicence.getText().toUpperCase());

			modalResult = ScreensController.MODAL_RESULT_OK;
			((Stage)rootPane.getScene().getWindow()).close();
		}	 
	}

	@FXML
	private void cancel(){
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage)rootPane.getScene().getWindow()).close();
	}

}
