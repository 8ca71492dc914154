/*
 * Drives the back-office list of pay cards: a filterable table, create and edit through the pay
 * card dialog, delete, and Excel export. init and setParameter use controller, so setScreenParent
 * must run before them. The FXML initialize method binds the columns and tracks the selected row
 * in selectedPayCard, which the delete and update handlers read. Each filter change and each
 * return from the modal dialog reloads the table through loadPayCardsList, which swaps in a fresh
 * query result. getExcel runs writeToExcel on a worker thread while an info stage is shown.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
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
import rs.dorvenor.master.dal.DocumentPayCard;
import rs.dorvenor.master.dal.PayCard;

public class PayCardsController implements ControlledScreen {

	private ScreensController controller;
	/**
	 * Replaced by each loadPayCardsList call instead of being updated in place.
	 */
	private ObservableList<PayCard> payCardsList = FXCollections.observableArrayList();
	private PayCard selectedPayCard;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Label title;
	@FXML
	private TextField tfFilter;
	@FXML
	private TableView<PayCard> tvPayCard;
	@FXML
	private TableColumn<PayCard, String> tcName;
	@FXML
	private TableColumn<PayCard, Double> tcPercent;
	
/*
 * (Gets ScreensController)
 */
	
	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}
	
/*
 * (Adds filter listener, checks program type and changes stylesheets)
 */

	@Override
	public void init() {
		// Each change to the filter text queries the list again with the trimmed filter.
		tfFilter.textProperty().addListener((observable, oldValue, newValue) -> loadPayCardsList());
		// Only a getVrstaPrograma() value of 4 swaps the stylesheets here, while the dialog
		// screens also accept 0.
		if(controller.getVrstaPrograma()== 4){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
		} 
	}

	@Override
	public void setParameter(Object parameter) {
		// The parameter value is ignored; the call only triggers the first load.
		loadPayCardsList();
	}

	@Override
	public Object getParameter() {
		return null;
	}

	public void initialize() {
		// podesavanja za tabelu (value - ključ svojstva)
		tcName.setCellValueFactory(new PropertyValueFactory<PayCard, String>("name"));
		tcPercent.setCellValueFactory(new PropertyValueFactory<PayCard, Double>("percent"));

		// na selektovanje u tabeli
		tvPayCard.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// The delete and update handlers act on this value; null means no row is selected, and
			// they show a warning.
			selectedPayCard = newValue;
		});
	}
	
/*
 * (Opens new pay card dialog and refreshes list)
 */
	
	@FXML
	public void payCardNew(ActionEvent event) {
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		// A null card tells the dialog to create a new one.
		hm.put("selectedPayCard", null);
		controller.showModalDialog("Kreiranje platne kartice", ScreensController.DIALOG_ADD_PAYCARD, hm,
				(Stage) ((Node) event.getSource()).getScene().getWindow());
		// The list is reloaded after showModalDialog returns, whether the dialog saved or was
		// cancelled.
		loadPayCardsList();
	}
	
/*
 * (Deletes selected pay card and refresh page) 
 */

	@FXML
	public void payCardDelete(ActionEvent event) {
		if (selectedPayCard == null) {
			controller.alert("Upozorenje", "Izaberite platnu karticu koju želite da obrisete", rootPane.getScene().getWindow());
			return;
		}
		// Before the card is removed, updatePayCardSlipNumber is called on the document of each
		// link that uses this card. The links are deleted next, then the card, then the table is
		// reloaded.
		for(DocumentPayCard documentPayCard : DocumentPayCard.getListByPayCardID(controller, selectedPayCard.getPayCardId()))
		{
			documentPayCard.getDocument().updatePayCardSlipNumber(controller);
		}
		selectedPayCard.deleteDocumentPayCard(controller);
		selectedPayCard.delete(controller);
		loadPayCardsList();
	}
	
/*
 * (Opens dialog to update selected pay card and refresh page)
 */

	@FXML
	public void payCardUpdate(ActionEvent event) {
		if (selectedPayCard == null) {
			controller.alert("Upozorenje", "Izaberite kupca koga želite da izmenite", rootPane.getScene().getWindow());
			return;
		}
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("selectedPayCard", selectedPayCard);
		controller.showModalDialog("Izmena podataka", ScreensController.DIALOG_ADD_PAYCARD, hm,
				(Stage) ((Node) event.getSource()).getScene().getWindow());
		loadPayCardsList();
	}
	
/*
 * (Shows info stage and writes table data to Excel with writeToExcel() in background)
 */
	
	@FXML
	private void getExcel(){
		// The info stage is hidden from inside call through Platform.runLater, and again in the
		// success and failure handlers.
		Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.", 
				rootPane.getScene().getWindow());
		Task<Void> creatingReport = new Task<Void>(){
			@Override
			protected Void call() throws Exception {
				// writeToExcel runs on this worker thread and reads tvPayCard.getItems() from it.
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
		// The handlers below run on the FX application thread and show the result alert. A
		// RuntimeException from writeToExcel marks the task as failed.
		new Thread(creatingReport).start();
		creatingReport.setOnSucceeded(event ->{
			taskUpdateStage.hide();
			controller.alert("Obaveštenje", "Uspešno ste kreirali izveštaj.", rootPane.getScene().getWindow());
		});
		creatingReport.setOnFailed(event ->{
			taskUpdateStage.hide();
			controller.alert("Greška!", "Došlo je do greške prilikom izdavanja izveštaja.", rootPane.getScene().getWindow());
		});
	}
	
/* 
 * (Creates folder when not found and writes table data to Excel file) 
 */
	
	private void writeToExcel() {
		// The sheet, folder and file are named after the whole list, as in the other lists' exports.
		String xlsxTitle = "Lista platnih kartica";

		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet(xlsxTitle);
		 
		// Row 0 is the header, and data rows start at 1, one per table item in display order.
		XSSFRow header = sheet.createRow(0);
		header.createCell(0).setCellValue("Naziv");
		header.createCell(1).setCellValue("Procenat");
		header.createCell(2).setCellValue("Aktivan");

		// Apache POI column widths are in 1/256 of a character width, so 4100 is about 16
		// characters.
		sheet.setColumnWidth(0, 4100);
		sheet.setColumnWidth(1, 4100);
		sheet.setColumnWidth(2, 4100);

		int index = 1;
		for (PayCard payCard : tvPayCard.getItems()) {
			XSSFRow row = sheet.createRow(index);
			row.createCell(0).setCellValue(payCard.getName());
			row.createCell(1).setCellValue(payCard.getPercent());
			// The active flag is written as a boolean cell, while the payment method export writes
			// DA or NE text.
			row.createCell(2).setCellValue(payCard.isActive());
			index++;
		}
		try {
			// Folder is the report path plus the title with spaces as underscores:
			// "Lista_platnih_kartica/Lista_platnih_kartica.xlsx".
			File theDir = new File(controller.getSettings().getJasperToPDF() + xlsxTitle.replace(" ", "_"));
			// mkdir creates only the last folder level. If it does not create the folder, opening
			// the stream below throws an IOException.
			if (!theDir.exists()) {
				try {
					theDir.mkdir();
				} catch (SecurityException se) {
					se.printStackTrace();
				}
			}
			// The file goes inside theDir under the same underscored title, and an existing file
			// of that name is overwritten.
			FileOutputStream fileOutputStream = new FileOutputStream(theDir
					+ File.separator
					+ xlsxTitle.replace(" ", "_").concat(".xlsx"));
			wb.write(fileOutputStream);
			wb.close();
			fileOutputStream.close();
		} catch (IOException e) {
			// IO errors are printed and rethrown, so the task fails and the error alert is shown.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
/*
 * (Loads pay cards matching the filter into the table)
 */
	
	private void loadPayCardsList() {
		// The trimmed filter text is passed to getList, and an empty field passes an empty string.
		payCardsList = PayCard.getList(controller, tfFilter.getText().trim());
		tvPayCard.setItems(payCardsList);
	}
}
