/*
 * Runs a JavaFX back-office screen that shows Excise records in a table, filtered by the text in
 * tfFilter. Every change path (init, a filter edit, insert, update, delete) ends in
 * loadExciseList, which replaces the table items with a fresh list from Excise.getList.
 * selectedExcise follows the table selection and is the only input for update and delete. getExcel
 * writes the rows the table currently holds to an .xlsx file on a background thread while an info
 * stage is shown.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Excise;

public class ExciseController implements ControlledScreen {

	
	private ScreensController controller;
	/**
	 * Set by the selection listener from initialize and null while no row is selected, which is
	 * why update and delete check it before doing anything.
	 */
	private Excise selectedExcise;
	
	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfFilter;
	@FXML
	private TableView<Excise> tvExcise;
	@FXML
	private TableColumn<Excise, String> tcName;
	@FXML
	private TableColumn<Excise, Double> tcValue;
	
	
	@Override
	public void setScreenParent(ScreensController screenPage) {
		this.controller = screenPage;
	}
	
	@Override
	public void init() {
		// Only these two program-type values swap the stylesheets; clearing first makes the two
		// sheets replace rootPane's current ones instead of adding to them.
		if (controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		// Needs controller, so setScreenParent must have run before init.
		loadExciseList();
	}
	
	@Override
	public void setParameter(Object o) {
		
	}

	@Override
	public Object getParameter() {
		return null;
	}
	
	public void initialize() {
		tcName.setCellValueFactory(new PropertyValueFactory<Excise, String>("name"));
		tcValue.setCellValueFactory(new PropertyValueFactory<Excise, Double>("value"));
		
		tvExcise.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			selectedExcise = newValue;
		});
		
		tfFilter.textProperty().addListener(
			new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					// Reloads on every text change; the filter is trimmed in loadExciseList, so
					// typing only spaces queries with an empty string.
					loadExciseList();
				}
			}
		);
	}
	
	@FXML
	public void insertExcise(ActionEvent event) {
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("title", "Kreiranje nove akcize");
		// The map has no selectedExcise entry, unlike updateExcise, which passes the selected row
		// to the same dialog; the list is reloaded once the call returns.
		controller.showModalDialog("Kreiranje novog gotovinskog kupca", ScreensController.DIALOG_ADD_EXCISE, hm, (Stage)((Node)event.getSource()).getScene().getWindow());
		loadExciseList();
	}
	
	@FXML
	public void deleteExcise(ActionEvent event) {
		if (selectedExcise == null) {
			controller.alert("Greska!", "Morate izabrati akcizu koju zelite da obrisete", rootPane.getScene().getWindow());
			return;
		}
		// The record deletes itself through the screen controller, then the table is refilled so
		// the removed row is gone.
		selectedExcise.delete(controller);
		loadExciseList();
	}
	
	@FXML
	public void updateExcise(ActionEvent evt) {
		if (selectedExcise == null) {
			controller.alert("Greska!", "Morate izabrati gotovinskog kupca kome zelite da izmenite podatke", rootPane.getScene().getWindow());
			return;
		}
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("title", "Izmena akcize");
		hm.put("selectedExcise", selectedExcise);
		controller.showModalDialog("Izmena akcize", ScreensController.DIALOG_ADD_EXCISE, hm, (Stage)((Node)evt.getSource()).getScene().getWindow());
		loadExciseList();
	}
	
	@FXML
	public void getExcel() {
		Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izve\u0161taja u toku.", rootPane.getScene().getWindow());
		Task<Void> creatingReport = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// A RuntimeException thrown by writeToExcel fails the task, which sends control to
				// the onFailed handler below instead of onSucceeded.
				writeToExcel();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						taskUpdateStage.hide();
					}
				});
				return null;
			}
		};
		new Thread(creatingReport).start();
		creatingReport.setOnSucceeded(event -> {
			taskUpdateStage.hide();
			controller.alert("Obave\u0161tenje", "Uspe\u0161no ste kreirali izve\u0161taj.", rootPane.getScene().getWindow());
		});
		creatingReport.setOnFailed(event ->  {
			taskUpdateStage.hide();
			controller.alert("Gre\u0161ka!", "Do\u0161lo je do gre\u0161ke prilikom izdavanja izve\u0161taja.", rootPane.getScene().getWindow());
		});
	}
	
	private void loadExciseList() {
		// Sets a new list each time, so the table shows exactly what getList returns for the
		// trimmed filter.
		tvExcise.setItems(Excise.getList(controller, tfFilter.getText().trim()));
	}
	
	private void writeToExcel() {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("Lista akciza");
		XSSFRow header = sheet.createRow(0);
		header.createCell(0).setCellValue("Naziv");
		header.createCell(1).setCellValue("Vrednost");
		
		// POI widths are in 1/256 of a character, so 4100 is about 16 characters.
		sheet.setColumnWidth(0, 4100);
		sheet.setColumnWidth(1, 4100);
		
		int index = 1;
		// Exports whatever the table holds, which is the filtered list, starting at sheet row 1
		// below the header.
		for(Excise excise : tvExcise.getItems()) {
			XSSFRow row = sheet.createRow(index);
			row.createCell(0).setCellValue(excise.getName());
			row.createCell(1).setCellValue(excise.getValue());
			index++;
		}
		
		try {
			// "Akcize" is appended directly to the getJasperToPDF path, so that path needs its own
			// trailing separator; Akcize.xlsx is truncated and rewritten on each export.
			File theDir = new File(controller.getSettings().getJasperToPDF() + "Akcize");
			if (!theDir.exists()) {
					try {
					// mkdir creates only the last folder level and its boolean result is ignored,
					// so a missing parent shows up as an IOException from FileOutputStream below.
					theDir.mkdir();
				} catch (SecurityException se){
					se.printStackTrace();
				}
			}
			FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + "Akcize.xlsx");
			wb.write(fileOutputStream);
			wb.close();
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown unchecked so the Task in getExcel fails and the error alert is shown.
			throw new RuntimeException(e);
		}
	}
}
