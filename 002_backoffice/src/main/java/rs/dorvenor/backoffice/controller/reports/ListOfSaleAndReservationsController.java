/*
 * Shows a sales-and-reservations report for a date range in a table, with three summed totals in
 * labels, and can export the shown rows to a spreadsheet file. The screen controller is set first
 * through setScreenParent; init and setParameter both rely on it. setParameter picks the default
 * dates, binds the columns and does the first load. Every later change to either date picker
 * reloads the rows and totals through loadTableData. excelExport writes whatever rows the table
 * currently holds on a background thread.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.io.File;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.filechooser.FileSystemView;

import rs.dorvenor.backoffice.reports.models.ListOfSaleAndReservationsModel;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;

public class ListOfSaleAndReservationsController implements ControlledScreen {
	@FXML
	private BorderPane rootPane;
	@FXML 
	private DatePicker dpDateTo;
	@FXML 
	private DatePicker dpDateFrom;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, Double> colQuantity;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, Double> colPrice;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, Double> colDiscount;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, Double> colRabat;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, Double> colValueWithRabat;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, String> colDocNumber;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, String> colPerson;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, String> colBarCode;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, String> colProductName;
	@FXML
	private TableView<ListOfSaleAndReservationsModel> tblSalesList;
	@FXML
	private TableColumn<ListOfSaleAndReservationsModel, Integer> colNumber;
	@FXML
	private Button btnExportExcel;
	
	@FXML private Label title;

	private ScreensController controller;
	@FXML
	private Label labSellValue;
	@FXML
	private Label labRabat;
	@FXML
	private Label labSellValueWithoutRabat;

	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	@Override
	public void init() {
		// For program kinds 4, 0 and 6 the default stylesheets are dropped and replaced by the
		// single stylesheet below. Other kinds keep whatever the FXML set.
		if(controller.getVrstaPrograma()==4 ||controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6 ) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
	}

	@Override
	public void setParameter(Object parameter) {
		// The default range runs from the first day of the month of the last open work day up to
		// that work day itself. For a work day on the 17th, the range is the 1st to the 17th of
		// that month.
		WorkDay wd=WorkDay.getLastOpenWD(controller);
		Date firstDayInMonth=Settings.getFirstDateOfMonth(wd.getDate());
		dpDateFrom.setValue(Settings.fromDate(firstDayInMonth));
		dpDateTo.setValue(Settings.fromDate(wd.getDate()));
		// Listeners are added only after both dates are set, so the two setValue calls above do
		// not start a load. The single explicit loadTableData at the end covers the first fill.
		dpDateFrom.valueProperty().addListener((observable, oldValue, newValue) -> loadTableData());
		dpDateTo.valueProperty().addListener((observable, oldValue, newValue) -> loadTableData());

		// Each PropertyValueFactory finds the row value by property name through a matching getter
		// or property method on the model. A name that matches no member leaves that column's
		// cells empty rather than failing.
		colNumber.setCellValueFactory(new PropertyValueFactory<>("number"));
		colDocNumber.setCellValueFactory(new PropertyValueFactory<>("docNumber"));
		colPerson.setCellValueFactory(new PropertyValueFactory<>("person"));
		colBarCode.setCellValueFactory(new PropertyValueFactory<>("barcode"));
		colProductName.setCellValueFactory(new PropertyValueFactory<>("productName"));
		colQuantity.setCellValueFactory(new PropertyValueFactory<>("quantity"));
		colPrice.setCellValueFactory(new PropertyValueFactory<>("priceWithvat"));
		colDiscount.setCellValueFactory(new PropertyValueFactory<>("discount"));
		colRabat.setCellValueFactory(new PropertyValueFactory<>("rabat"));
		colValueWithRabat.setCellValueFactory(new PropertyValueFactory<>("selValueWithRabat"));
		loadTableData();		
	}

	@Override
	public Object getParameter() {
		return null;
	}

	@FXML
	void excelExport(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getAbsoluteFile());
		fileChooser.setTitle(this.controller.getBundle().getString("selectFileForExport"));

		fileChooser.getExtensionFilters()
				.add(new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xlsx"));

		File file = fileChooser.showSaveDialog(this.controller.getRoot().getScene().getWindow());
		if (file != null && fileChooser.getSelectedExtensionFilter() != null
				&& fileChooser.getSelectedExtensionFilter().getExtensions() != null) {
			List<String> selectedExtension = fileChooser.getSelectedExtensionFilter().getExtensions();
			int extensionLength = 0;
			if (selectedExtension.contains("*.PDF") || selectedExtension.contains("*.CSV")) {
				extensionLength = 4;
			}
			if (selectedExtension.contains("*.XLSX") || selectedExtension.contains("*.DOCX")) {
				extensionLength = 5;
			}

			String nameWithoutExt = file.getName().substring(0, file.getName().length() - extensionLength);
			String pathWithoutExt = file.getAbsolutePath().substring(0,
					file.getAbsolutePath().length() - extensionLength);
			pathWithoutExt.substring(0, pathWithoutExt.lastIndexOf(nameWithoutExt) - 1);
			if (file != null) {
				String filePath = file.getAbsolutePath();
				if (!filePath.toUpperCase().endsWith(".CSV")) {
					filePath += ".xml";
				}
			}

			// The info stage is hidden again by both the success and the failure handler below.
			// The user therefore sees it only while the export task is still unfinished.
			final Stage taskUpdateStage = this.controller.getSettings()
					.getInfoStage("Kreiranje izve\u0161taja u toku.", rootPane.getScene().getWindow());

			// The export runs off the JavaFX thread so the window stays responsive while the file
			// is written. It reads the table's current item list, so it exports whatever
			// loadTableData last put there.
			Task<Void> creatingReport = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					ListOfSaleAndReservationsModel.listOfsaleToExcel(file, tblSalesList.getItems());
					return null;
				}
			};

			creatingReport.setOnSucceeded(workerEvent -> taskUpdateStage.hide());
			creatingReport.setOnFailed(workerEvent -> {
				taskUpdateStage.hide();
				controller.alert("Greska prilikom Export-a","Export nije uspeo",rootPane.getScene().getWindow());			
			});
			// This listener only logs the failure cause. The user-facing message comes from the
			// onFailed handler above.
			creatingReport.exceptionProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					newValue.printStackTrace();
				}
			});

			new Thread(creatingReport).start();
		}
	}

	/**
	 * Rebuilds the table and the three totals from the model query for the picker dates. Each
	 * total is a plain sum over the returned rows.
	 */
	private void loadTableData(){
		double sellValue = 0;
		double rabat = 0;
		double sellValueWithRabat = 0;
		
		Date from=Settings.fromLocalDate(dpDateFrom.getValue());
		Date to=Settings.fromLocalDate(dpDateTo.getValue());
		
		ObservableList<ListOfSaleAndReservationsModel> tableDatas = ListOfSaleAndReservationsModel.getListOfSaleDatas(controller, from, to);
		
		for (ListOfSaleAndReservationsModel listOfSaleAndReservationsModel : tableDatas) {
			sellValue += listOfSaleAndReservationsModel.getSelValue();
			rabat += listOfSaleAndReservationsModel.getRabat();
			sellValueWithRabat += listOfSaleAndReservationsModel.getSelValueWithRabat();
		}
		
		// Fixing both minimum and maximum fraction digits at 2 overrides the pattern's twelve
		// optional decimals. For example, 1234.5 shows as 1234.50 and 10.126 shows as 10.13, with
		// no grouping separator.
		DecimalFormat decimalFormatter= new DecimalFormat("##.############");
		decimalFormatter.setMinimumFractionDigits(2);
		decimalFormatter.setMaximumFractionDigits(2);
		labSellValue.setText(decimalFormatter.format(sellValue));
		labRabat.setText(decimalFormatter.format(rabat));
		// This label receives the summed selValueWithRabat values, the same per-row figure bound
		// to colValueWithRabat.
		labSellValueWithoutRabat.setText(decimalFormatter.format(sellValueWithRabat));	
		// The table switches to the newly returned list, so each reload fully replaces the rows
		// rather than appending to them.
		tblSalesList.getItems().clear();
		tblSalesList.setItems(tableDatas);
	}
}
