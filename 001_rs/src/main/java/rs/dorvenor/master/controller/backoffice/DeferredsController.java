/*
 * Lists Deferred records in a table filtered by free text, and lets the user add, edit, delete and
 * export them to an .xlsx file. initialize() binds the columns and keeps selectedDeferred in step
 * with the selected row. init() reloads the list on every filter change, and setParameter does the
 * first load. Add and edit both open the DIALOG_ADD_DEFERRED modal with a map holding the
 * controller and the record (null for add), then reload the list.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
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
import rs.dorvenor.master.dal.Deferred;

public class DeferredsController implements ControlledScreen {

	private ScreensController controller;
	/**
	 * Each loadDeferredsList call replaces this list rather than updating it, and points the table
	 * at the new one.
	 */
	private ObservableList<Deferred> defferedsList = FXCollections.observableArrayList();
	private Deferred selectedDeferred;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Label title;
	@FXML
	private TextField tfFilter;
	@FXML
	private TableView<Deferred> tvDeferred;
	@FXML
	private TableColumn<Deferred, String> tcName;
	@FXML
	private TableColumn<Deferred, String> tcSurname;
	@FXML
	private TableColumn<Deferred, Double> tcCurrentAmount;

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	@Override
	public void init() {
		// Every keystroke in the filter runs a fresh query through Deferred.getDeferredsList.
		tfFilter.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				loadDeferredsList();
			}
		});
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
	}

	@Override
	public void setParameter(Object parameter) {
		loadDeferredsList();
	}

	@Override
	public Object getParameter() {
		return null;
	}

	/**
	 * FXMLLoader calls this after injecting the controls, so it touches only injected fields.
	 * PropertyValueFactory resolves each column from the Deferred property or getter of the given
	 * name.
	 */
	public void initialize() {
		tcName.setCellValueFactory(new PropertyValueFactory<Deferred, String>("name"));
		tcSurname.setCellValueFactory(new PropertyValueFactory<Deferred, String>("surname"));
		tcCurrentAmount.setCellValueFactory(new PropertyValueFactory<Deferred, Double>("currentAmount"));
		tvDeferred.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> selectedDeferred = newValue);
	}

	@FXML
	public void personNew(ActionEvent event) {
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		hm.put("selectedDeferred", null);
		int result = controller.showModalDialog("Kreiranje kupca", ScreensController.DIALOG_ADD_DEFERRED, hm,
				(Stage) ((Node) event.getSource()).getScene().getWindow());
		if (result == ScreensController.MODAL_RESULT_OK) {
		}
		// The list is reloaded whatever the dialog returns, so a cancelled dialog just re-runs the
		// current filter.
		loadDeferredsList();
	}

	@FXML
	public void personDelete(ActionEvent event) {
		if (selectedDeferred == null) {
			controller.alert("Upozorenje", "Izaberite kupca koga želite da obrisete", rootPane.getScene().getWindow());
			return;
		}
		selectedDeferred.delete(selectedDeferred.getDeferredId(), controller);
		loadDeferredsList();
	}

	@FXML
	public void personUpdate(ActionEvent event) {
		if (selectedDeferred == null) {
			controller.alert("Upozorenje", "Izaberite kupca koga želite da izmenite", rootPane.getScene().getWindow());
			return;
		}
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		hm.put("selectedDeferred", selectedDeferred);
		controller.showModalDialog("Izmena podataka", ScreensController.DIALOG_ADD_DEFERRED, hm,
				(Stage) ((Node) event.getSource()).getScene().getWindow());
		loadDeferredsList();
	}

	@FXML
	private void getExcel() {

		// The workbook is written on a separate thread while this info stage is up. The stage is
		// hidden from inside call() through Platform.runLater and again in the success handler.
		// The failure handler hides it when writeToExcel throws.
		Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.",
				rootPane.getScene().getWindow());
		Task<Void> creatingReport = new Task<Void>() {
			@Override
			protected Void call() throws Exception {

				writeToExcel();

				Platform.runLater(new Runnable() {

					@Override
					public void run() {// hide the info stage on the FX thread
						taskUpdateStage.hide();
					}
				});
				return null;
			}
		};
		new Thread(creatingReport).start();

		creatingReport.setOnSucceeded(event -> {
			taskUpdateStage.hide();
			controller.alert("Obaveštenje", "Uspešno ste kreirali izveštaj.", rootPane.getScene().getWindow());
		});
		creatingReport.setOnFailed(event -> {
			taskUpdateStage.hide();
			controller.alert("Greška!", "Došlo je do greške prilikom izdavanja izveštaja.",
					rootPane.getScene().getWindow());
		});
	}

	private void writeToExcel() throws IOException {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("Lista kupaca na odlozeno");
		XSSFRow header = sheet.createRow(0);
		header.createCell(0).setCellValue("Ime");
		header.createCell(1).setCellValue("Prezime");
		header.createCell(2).setCellValue("Trenutni iznos");

		// Row 0 holds the header, so data rows start at 1 and follow the table's current filtered
		// items in list order.
		int index = 1;
		for (Deferred deferred : tvDeferred.getItems()) {
			XSSFRow row = sheet.createRow(index);
			row.createCell(0).setCellValue(deferred.getName());
			row.createCell(1).setCellValue(deferred.getSurname());
			row.createCell(2).setCellValue(deferred.getCurrentAmount());
			index++;
		}
		// As the other lists' exports: Kupci_na_odlozeno/Kupci_na_odlozeno.xlsx under the report path.
		File theDir = new File(controller.getSettings().getJasperToPDF() + "Kupci_na_odlozeno");
		// getJasperToPDF() is joined by plain string concatenation, so it must end with a
		// separator for this folder to sit inside it. mkdir creates only this last level and does
		// nothing if it already exists. The file is overwritten on every export.
		theDir.mkdir();
		FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + "Kupci_na_odlozeno.xlsx");
		wb.write(fileOutputStream);
		wb.close();
		fileOutputStream.close();
	}

	private void loadDeferredsList() {
		// The filter text is trimmed before the query, so leading or trailing spaces do not change
		// the result.
		defferedsList = Deferred.getDeferredsList(controller, tfFilter.getText().trim());
		tvDeferred.setItems(defferedsList);
	}

}
