/*
 * Screen that lists WarehouseCentral records in a table with code and name columns and offers add,
 * edit and Excel export actions. initialize wires a selection listener and double-click rows;
 * setScreenParent must supply the controller before init, which applies styles and loads the
 * table. The map given to setParameter is filled by actionNew and actionChange and passed to the
 * warehouse dialog, after which the table is reloaded from WarehouseCentral.getList.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.WarehouseCentral;

public class WerehouseCentralControllerTrgovina implements ControlledScreen
{
	ScreensController controller;
	/**
	 * Tracks the table selection through the listener added in initialize; actionChange opens the
	 * dialog only when this is set.
	 */
	WarehouseCentral selectedWarehouse;
	/**
	 * Shared with the warehouse dialog, which reads "controller" and "selectedWarehouse" from it;
	 * setParameter must supply it before any action runs.
	 */
	HashMap<String, Object> hMap;
	@FXML
	private BorderPane rootPane;
	@FXML
	private TableView<WarehouseCentral> tableCompany;
	@FXML
	private TableColumn<WarehouseCentral, String> columnCode;
	@FXML
	private TableColumn<WarehouseCentral, String> columnName;

	@Override
	public void setScreenParent(ScreensController screenPage)
	{
		controller = screenPage;
	}

	@Override
	public void init()
	{
		if (controller.getVrstaPrograma() == 4)
		{
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
		}
		loadTable();
	}

	/**
	 * FXMLLoader calls this no-argument method after injecting the fields, before init, so it must
	 * not use controller.
	 */
	public void initialize()
	{
		tableCompany.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<WarehouseCentral>()
		{
			@Override
			public void changed(ObservableValue<? extends WarehouseCentral> observable, WarehouseCentral oldValue, WarehouseCentral newValue)
			{
				selectedWarehouse = newValue;
			}
		});
		tableCompany.setRowFactory(tv ->
		{
			TableRow<WarehouseCentral> row = new TableRow<>();
			// A double click on a filled row edits the row the first click selected; clicks on
			// empty rows below the data are ignored.
			row.setOnMouseClicked(event ->
			{
				if (event.getClickCount() == 2 && (!row.isEmpty()))
				{
					actionChange();
				}
			});
			return row;
		});
	}

	@Override
	public void setParameter(Object parameter)
	{
		hMap = (HashMap<String, Object>) parameter;

	}

	@Override
	public Object getParameter()
	{
		return null;
	}

	@FXML
	private void actionNew(ActionEvent event)
	{
		hMap.put("controller", controller);
		// A null "selectedWarehouse" tells the dialog to create a new record.
		hMap.put("selectedWarehouse", null);
		controller.showModalDialog("Kreiranje novog objekta", ScreensController.DIALOG_ADD_WAREHOUSE, hMap, (Stage) ((Node) event.getSource()).getScene().getWindow());
		// The list is reloaded after the dialog call returns, so a new record shows up.
		tableCompany.getSelectionModel().clearSelection();
		loadTable();
	}

	@FXML
	private void actionChange()
	{
		if (selectedWarehouse != null)
		{
			hMap.put("selectedWarehouse", selectedWarehouse);
			hMap.put("controller", controller);
			controller.showModalDialog("Izmena objekta", ScreensController.DIALOG_ADD_WAREHOUSE, hMap, rootPane.getScene().getWindow());
			selectedWarehouse = ((WarehouseCentral) hMap.get("selectedObject"));
		}
		else
		{
			// Without a selection no dialog opens and only an alert is shown.
			controller.alert("Obavestenje", "Morate odabrati objekat iz tabele!", rootPane.getScene().getWindow());
		}
		// The table is reloaded in both branches, which also clears the selection.
		loadTable();
		hMap.remove("selectedCompany");

	}

	@FXML
	private void actionExcel()
	{
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("Lista skladista");
		XSSFRow header = sheet.createRow(0);
		header.createCell(0).setCellValue("Šifra");
		header.createCell(1).setCellValue("Naziv");

		// Row 0 holds the headers, so data starts at row 1; with three warehouses, rows 1 to 3 are
		// written.
		int index = 1;
		for (WarehouseCentral warehouse : tableCompany.getItems())
		{
			XSSFRow row = sheet.createRow(index);
			row.createCell(0).setCellValue(warehouse.getCode());
			row.createCell(1).setCellValue(warehouse.getName());
			index++;
		}
		try
		{
			// As the other lists' exports: Skladista/Skladista.xlsx under the report path.
			File theDir = new File(controller.getSettings().getJasperToPDF() + "Skladista");
			// mkdir creates only the last folder and its result is ignored; if the folder already
			// exists, writing goes ahead.
			theDir.mkdir();
			// The file name is fixed, so each export overwrites the previous one.
			FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + "Skladista.xlsx");
			wb.write(fileOutputStream);
			wb.close();
			fileOutputStream.close();
			controller.alert("Obaveštenje", "Uspešno ste kreirali izveštaj.", rootPane.getScene().getWindow());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			controller.alert("Greška!", "Došlo je do greške prilikom izdavanja izveštaja.", rootPane.getScene().getWindow());
		}
	}

	private void loadTable()
	{
		// Clearing the selection also sets selectedWarehouse to null through the listener.
		tableCompany.getSelectionModel().clearSelection();
		// PropertyValueFactory finds the matching property or getter on WarehouseCentral by the
		// names "Code" and "Name".
		columnCode.setCellValueFactory(new PropertyValueFactory<>("Code"));
		columnName.setCellValueFactory(new PropertyValueFactory<>("Name"));

		// Each load replaces the items with a fresh list from WarehouseCentral.getList.
		tableCompany.setItems(WarehouseCentral.getList(controller));

	}

}
