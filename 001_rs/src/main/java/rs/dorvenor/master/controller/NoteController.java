/*
 * Modal dialog for entering one or two free-text notes, which it writes back into the caller's
 * parameter map. setParameter must run first, and its "profaktura" flag decides whether the second
 * note area is shown. confirmNote stores both texts under "noteText" and "noteText2" and then
 * closes the window.
 */
package rs.dorvenor.master.controller;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;

public class NoteController implements DialogController {
			
	private ScreensController		controller;
	private HashMap<String, Object>				parameters;
	private int modalResult;

	@FXML
	private BorderPane	rootPane;
	@FXML
	private Button	    btnConfirm;

	@FXML
	private TextArea tfNote;
	
	@FXML
	private TextArea tfNote2;
	
	@FXML
	private GridPane rootGrid;
	
	@FXML
	private Label labNote2;
	
	private boolean profaktura;


	@Override
	public void setParameter(HashMap<String, Object> parameter) {
				
		
		parameters = parameter;
		controller = (ScreensController) parameter.get("controller");
		// For program types 4, 0 or 6, the default stylesheets are replaced with the listed sheet.
		if (controller.getVrstaPrograma()==4||controller.getVrstaPrograma()==0||controller.getVrstaPrograma()==6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		// Unboxing cast, so the map must hold a non-null Boolean under this key.
		profaktura = (boolean) parameters.get("profaktura");
		

		tfNote.requestFocus();
		tfNote.setWrapText(true);
		// With a single note, the second area and its label are hidden and the pane is fixed at
		// 500 wide. The first area is stretched over six columns and three rows to fill the freed
		// space.
		if(!profaktura){
			tfNote2.setVisible(false);
			labNote2.setVisible(false);
			rootPane.setMinWidth(500);
			rootPane.setMaxWidth(500);
			GridPane.setColumnSpan(tfNote, 6);
			GridPane.setRowSpan(tfNote, 3);
		}
		
		
		tfNote2.setWrapText(true);

	}

	@Override
	public HashMap<String,Object> getParameter() {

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
	private void confirmNote() {
	
		// The texts go into the caller's map, which is how the caller receives them.
		parameters.put("noteText", tfNote.getText());
		// Stored even when the second area is hidden, so the caller gets both keys either way.
		parameters.put("noteText2", tfNote2.getText());

		((Stage) rootPane.getScene().getWindow()).close();
	}

}
