package rs.dorvenor.master.controller;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;

/**
 * Print preview dialog (DIALOG_PRINT_PREVIEW): shows the preview pane handed in under "report" (a
 * JRPrintPreviewPane or JRPrintPreviewPaneOld), which does the printing and saving itself. However
 * it is closed, the result is MODAL_RESULT_OK.
 */
public class PrintPreviewController implements DialogController {

	private HashMap<String, Object> parameter;
	/**
	 * Starts as OK, so closing the window frame also reports OK.
	 */
	private int modalResult = ScreensController.MODAL_RESULT_OK;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Button btnClose;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		// The map must hold a Node under "report"; it fills the centre of the dialog.
		rootPane.setCenter((Node) parameter.get("report"));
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

	@FXML
	private void closeAction() {
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}
}
