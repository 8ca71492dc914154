/*
 * Dialog that creates or edits one WarehouseCentral record with a name, a code and an active flag.
 * setParameter takes the ScreensController and an optional "selectedWarehouse" from the caller's
 * map, swaps in the trade stylesheets when getVrstaPrograma returns 4, and fills the fields. post
 * then either updates the passed record in place or inserts a new one through the controller, and
 * closes the window.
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
import rs.dorvenor.master.dal.WarehouseCentral;

public class WarehouseNewDialogTrgovinaController  implements DialogController
{
	ScreensController controller;
	int modalResult;
	HashMap<String, Object> parameter;
	
	/**
	 * Null means a new record is created; otherwise this is the caller's own object, which post
	 * modifies directly.
	 */
	WarehouseCentral selectedWarehouse;

	
    @FXML private BorderPane rootPane;
    @FXML private TextField tfName;
    @FXML private TextField tfCode;
    @FXML private CheckBox cbActive;
    
	@Override
	public void setParameter(HashMap<String, Object> parameter)
	{
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		selectedWarehouse = (WarehouseCentral) parameter.get("selectedWarehouse");
		// The existing stylesheets are replaced, not added to, and only when getVrstaPrograma
		// returns 4.
		if (controller.getVrstaPrograma() == 4)
		{
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tabpaneTrgovina.css");
		}
		fillDataObject();
	}

	@Override
	public HashMap<String, Object> getParameter()
	{
		return null;
	}

	@Override
	public int getModalResult()
	{
		return 0;
	}

	@Override
	public void setModalResult(int modalResult)
	{

	}
	@FXML
	public void cancel()
	{
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		// The dialog clears a "selectedCompany" entry in the caller's map before closing.
		parameter.put("selectedCompany", null);
		((Stage) rootPane.getScene().getWindow()).close();

	}

	@FXML
	public void post()
	{
		if (selectedWarehouse != null)
		{
			// Text is stored exactly as typed, without trimming.
			selectedWarehouse.setName(tfName.getText());
			selectedWarehouse.setCode(tfCode.getText());
			selectedWarehouse.setActive(cbActive.isSelected());
			selectedWarehouse.update(controller);
		}
		else
		{
			selectedWarehouse = new WarehouseCentral();
			selectedWarehouse.setName(tfName.getText());
			selectedWarehouse.setCode(tfCode.getText());
			selectedWarehouse.setActive(cbActive.isSelected());
			selectedWarehouse.insert(controller);
		}
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}
	private void fillDataObject()
	{
		if (selectedWarehouse != null)
		{
			tfName.setText(selectedWarehouse.getName());
			tfCode.setText(selectedWarehouse.getCode());
			cbActive.setSelected(selectedWarehouse.isActive());
		}
		else
		{
			// A new record starts with blank fields and the active box unchecked.
			tfName.setText("");
			tfCode.setText("");
			cbActive.setSelected(false);
		}
	}
}
