/*
 * Runs the back-office table of payment methods, with create, change (by button or row
 * double-click) and Excel export. setScreenParent must run before init, which picks stylesheets
 * and loads the table. setParameter must supply a HashMap before actionNew or actionChange,
 * because both put the controller and the chosen method into that shared map and pass it to the
 * same dialog. selectedPaymentMethod follows the table selection and returns to null on each
 * loadTable call, since loadTable clears the selection. The export writes the rows currently shown
 * to an xlsx file under the report path and reports the outcome in an alert.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javafx.beans.property.SimpleStringProperty;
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
import javafx.util.Callback;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;

public class PaymentMethodController implements ControlledScreen {

	private ScreensController controller;
	private PaymentMethod selectedPaymentMethod;
	/**
	 * The map is shared with the screen's caller and reused for every dialog. The controller entry
	 * stays in it after a dialog closes, while actionChange removes its selectedPaymentMethod
	 * entry afterwards.
	 */
	HashMap<String, Object> hMap;

	@FXML
	private BorderPane rootPane;
	@FXML
	private TableView<PaymentMethod> tablePaymentMethod;
	@FXML
	private TableColumn<PaymentMethod, String> columnCode;
	@FXML
	private TableColumn<PaymentMethod, String> columnName;
	@FXML
	private TableColumn<PaymentMethod, String> columnActive;
	@FXML
	private TableColumn<PaymentMethod, String> columnDefault;

	/*
	 * (method set ScreenParent)
	 */

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	/*
	 * (on initialization set stylesheets and load table)
	 */

	@Override
	public void init() {
			// When getVrstaPrograma() returns 4 or 0, the trgovina table and back-office
			// stylesheets replace the defaults.
			if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0){
				rootPane.getStylesheets().clear();
				rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
				rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
			}
		// The table loads here rather than in initialize because the query needs controller.
		loadTable();
	}

	public void initialize() {
		// Keeps selectedPaymentMethod equal to the selected row, or null once the selection is
		// cleared.
		tablePaymentMethod.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<PaymentMethod>() {
					@Override
					public void changed(
							ObservableValue<? extends PaymentMethod> observable,
							PaymentMethod oldValue, PaymentMethod newValue) {

						selectedPaymentMethod = newValue;
					}
				});

		// double click on a row opens the change dialog
		tablePaymentMethod.setRowFactory(tv -> {
			TableRow<PaymentMethod> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				if (event.getClickCount() == 2 && (!row.isEmpty())) {
					actionChange();
				}
			});
			return row;
		});
	}

	/*
	 * (Stores the parameter map)
	 */

	@SuppressWarnings("unchecked")
	@Override
	public void setParameter(Object parameter) {
		// The map is kept by reference, and actionNew and actionChange write into it.
		hMap = (HashMap<String, Object>) parameter;
	}

	@Override
	public Object getParameter() {
		return null;
	}

	/*
	 * (on button pressed opens a "ADD_NEW_PAYMENT_METHOD" dialog to write new
	 * payment method)
	 */

	@FXML
	private void actionNew(ActionEvent event) {

		hMap.put("controller", controller);
		// A null entry makes the dialog create a new payment method.
		hMap.put("selectedPaymentMethod", null);

		controller.showModalDialog("Kreiranje novog nacina placanja",
				ScreensController.DIALOG_ADD_NEW_PAYMENT_METHOD, hMap,
				(Stage) ((Node) event.getSource()).getScene().getWindow());

		tablePaymentMethod.getSelectionModel().clearSelection();
		loadTable();

	}

	/*
	 * (if selectedPaymentMethod is not null sets selectedPaymentMethod to
	 * hMap, opens payment method dialog and gets selectedPaymentMethod
	 * from hMap for changes)
	 */

	@FXML
	private void actionChange() {

		if (selectedPaymentMethod != null) {
			hMap.put("selectedPaymentMethod", selectedPaymentMethod);
			hMap.put("controller", controller);

			controller.showModalDialog("Izmena nacina placanja",
					ScreensController.DIALOG_ADD_NEW_PAYMENT_METHOD, hMap, rootPane
					.getScene().getWindow());
			// Reads back the entry under the key after the dialog returns. The loadTable call
			// below clears the selection, which sets this field to null again.
			selectedPaymentMethod = (PaymentMethod) hMap.get("selectedPaymentMethod");
		} else {
			controller.alert("Obavestenje",
					"Morate odabrati nacin placanja iz tabele!",
					rootPane.getScene().getWindow());
		}
		// Runs on both branches, so the table is reloaded even when nothing was selected.
		loadTable();
		hMap.remove("selectedPaymentMethod");

	}


	/*
	 * (Excel export of the table's rows)
	 */

	@FXML
	private void actionExcel() {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet sheet = wb.createSheet("Lista nacina placanja");
		XSSFRow header = sheet.createRow(0);
		header.createCell(0).setCellValue("Šifra");
		header.createCell(1).setCellValue("Naziv");
		header.createCell(2).setCellValue("Aktivan");
		header.createCell(3).setCellValue("Podrazumevani");

		int index = 1;
		for (PaymentMethod paymentMethod : tablePaymentMethod.getItems()) {
			XSSFRow row = sheet.createRow(index);
			row.createCell(0).setCellValue(paymentMethod.getCode());
			row.createCell(1).setCellValue(paymentMethod.getName());
			// Booleans are written as the text DA or NE, matching the table columns.
			row.createCell(2).setCellValue(paymentMethod.isActive() ? "DA" : "NE");
			row.createCell(3).setCellValue(paymentMethod.isIsDefault() ? "DA" : "NE");
			index++;
		}
		try {
			// As the other lists' exports: Nacini_placanja/Nacini_placanja.xlsx under the report path.
			File theDir = new File(controller.getSettings().getJasperToPDF() + "Nacini_placanja");
			// The result of mkdir is not used. If the folder is missing, the stream constructor
			// throws an IOException and the error alert is shown.
			theDir.mkdir();
			FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + "Nacini_placanja.xlsx");
			wb.write(fileOutputStream);
			wb.close();
			fileOutputStream.close();
			// This handler runs on the FX application thread, so the screen waits until the file
			// is written.
			controller.alert("Obaveštenje", "Uspešno ste kreirali izveštaj.", rootPane.getScene().getWindow());
		} catch (IOException e) {
			e.printStackTrace();
			controller.alert("Greška!", "Došlo je do greške prilikom izdavanja izveštaja.", rootPane.getScene().getWindow());
		}
	}

	/*
	 * (load i fill table)
	 */

	private void loadTable() {
		tablePaymentMethod.getSelectionModel().clearSelection();

		// The column factories are installed again on every load, not once in initialize.
		columnCode.setCellValueFactory(new PropertyValueFactory<>("Code"));
		columnName.setCellValueFactory(new PropertyValueFactory<>("Name"));
		columnActive
				.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PaymentMethod, String>, ObservableValue<String>>() {

					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<PaymentMethod, String> p) {
						// A null row value falls back to the text "<no name>"; the default column
						// below uses the same fallback.
						if (p.getValue() != null) {
							return new SimpleStringProperty(p.getValue().isActive() ? "DA" : "NE");
						} else {
							return new SimpleStringProperty("<no name>");
						}
					}
				});
		columnDefault
				.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<PaymentMethod, String>, ObservableValue<String>>() {

					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<PaymentMethod, String> p) {
						if (p.getValue() != null) {

							return new SimpleStringProperty(p.getValue()
									.isIsDefault() ? "DA" : "NE");
						} else {
							return new SimpleStringProperty("<no name>");
						}
					}
				});
		// The full list from PaymentMethod.getList replaces the items, because this screen has no
		// filter.
		tablePaymentMethod.setItems(PaymentMethod.getList(controller));

	}

}
