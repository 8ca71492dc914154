/*
 * Backs a back-office screen that lists cancellation items for the single date chosen in dateFrom
 * and shows their total. init styles the view, binds the table columns and performs the first
 * load. Changing the date reloads the same query, and onCheck reloads it with the query's boolean
 * flag set to true. onPrint fetches the rows again and hands them to a Jasper report, while
 * onDelete removes the stored records through OfferPriceDetailes and empties the table. The
 * ScreensController given to setScreenParent supplies the connection, settings and alerts, so it
 * must be set before init runs.
 */
package rs.dorvenor.master.controller.backoffice.fiscal;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.OfferPriceDetailes;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.newFiscalization.print.JasperStarter;

public class PregledStornoController implements ControlledScreen {

	/**
	 * Set by setScreenParent. Every load, print and delete goes through it, so it has to be set
	 * before init.
	 */
	ScreensController controller;

	@FXML
	private BorderPane rootPane;
	@FXML
	private DatePicker dateFrom, dateTo;
	@FXML
	private ComboBox<PointOfSale> cbPos;
	@FXML
	private BorderPane reportPane;
	@FXML
	private Button idPrint;
	@FXML
	private Button idDelete;
	@FXML
	private Label lblValue;
	@FXML
	TableView<OfferPriceDetailes> reciptTable;
	@FXML
	TableColumn<OfferPriceDetailes, String> colName;
	@FXML
	TableColumn<OfferPriceDetailes, String> colCode;
	@FXML
	TableColumn<OfferPriceDetailes, Double> colQuantity,colPrice;
	@FXML
	TableColumn<OfferPriceDetailes, String> colVreme;

	/**
	 * Shows and parses dates as dd.MM.yyyy. A null date renders as an empty string, and empty or
	 * null text becomes a null date. Text in any other pattern makes LocalDate.parse throw
	 * DateTimeParseException.
	 */
	StringConverter<LocalDate> converter = new StringConverter<LocalDate>() {
		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

		@Override
		public String toString(LocalDate date) {
			if (date != null) {
				return dateFormatter.format(date);
			} else {
				return "";
			}
		}

		@Override
		public LocalDate fromString(String string) {
			if (string != null && !string.isEmpty()) {
				return LocalDate.parse(string, dateFormatter);
			} else {
				return null;
			}
		}
	};

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	@Override
	public void setParameter(Object parameter) {
	}

	@Override
	public Object getParameter() {
		return null;
	}

	@Override
	public void init() {

		// Program type 4 clears every stylesheet on the root and adds the three trgovina sheets in
		// their place. Other program types keep their current sheets.
		if (controller.getVrstaPrograma() == 4) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tabpaneTrgovina.css");
		}
		dateFrom.setConverter(converter);
		// Defaulting to today means the first load at the end of init queries the current day.
		dateFrom.setValue(LocalDate.now());
		
		colName.setCellValueFactory(new PropertyValueFactory<OfferPriceDetailes, String>("nameProduct"));
		colCode.setCellValueFactory(new PropertyValueFactory<OfferPriceDetailes, String>("code"));
		colVreme.setCellValueFactory(new PropertyValueFactory<OfferPriceDetailes, String>("vreme"));
		colQuantity.setCellValueFactory(new PropertyValueFactory<OfferPriceDetailes, Double>("quantity"));
		colPrice.setCellValueFactory(new PropertyValueFactory<OfferPriceDetailes, Double>("Price"));
		// Price cells are formatted through Settings.getNumberFormat(2, true). Empty or null rows
		// get null text so that a reused cell does not keep showing an old value.
		colPrice.setCellFactory(column -> {
			return new TableCell<OfferPriceDetailes, Double>() {
				@Override
				protected void updateItem(Double item, boolean empty) {
					super.updateItem(item, empty);

					if (item != null && !empty) {
						setText(Settings.getNumberFormat(2, true).format(item));
					} else {
						setText(null);
					}
				}
			};
		});
		popuniOfferPriceDetailes();
	}

	@FXML
	private void dateFromChange() {
		popuniOfferPriceDetailes();
	}

	/**
	 * Loads the rows for the selected date with the flag false and replaces the table items. The
	 * total is read from getSum of the first row, so the sum is carried on the rows rather than
	 * computed here. When no rows come back, the label keeps whatever it showed before.
	 */
	private void popuniOfferPriceDetailes() {
		ObservableList<OfferPriceDetailes> offerPriceDetailes = OfferPriceDetailes

				.getObeservableList(Settings.fromLocalDate(dateFrom.getValue()), controller.getSettings().getConnection(), false);

		reciptTable.setItems(offerPriceDetailes);
		if (!offerPriceDetailes.isEmpty() && offerPriceDetailes.size() != 0) {
			lblValue.setText("Ukupno :" + offerPriceDetailes.get(0).getSum());
		}

	}

	@FXML
	public void onPrint(ActionEvent actionEvent) {
		String reportFileName = "rs/dorvenor/backoffice/jasper/PregeledStorna.jasper";

		try {
			Map<String, Object> reportResources;
			reportResources = new HashMap<String, Object>();
			// The report data is fetched again from the database with the flag false, whatever the
			// table shows after onCheck. Any exception, report errors included, is only printed.
			ObservableList<OfferPriceDetailes> billPrints = OfferPriceDetailes.getObeservableList(Settings.fromLocalDate(dateFrom.getValue()),
					controller.getSettings().getConnection(), false);
			reportResources.put("datas", billPrints);
			reportResources.put("controller", controller);
			JasperStarter starter = new JasperStarter(reportResources, reportFileName, rootPane);
			starter.createReportCollectionDataSource(rootPane.getScene().getWindow());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	public void onDelete(ActionEvent actionEvent) {
		// The label and table are reset locally, and the table is not reloaded from the database
		// after the delete.
		lblValue.setText("Ukupno : 0.0");
		OfferPriceDetailes.deleteBiillCancilation(controller);
		this.reciptTable.getItems().clear();
		controller.alert("Obrisane stavke!", "Pregled storniranih artikala obrisan. \n", rootPane.getScene().getWindow());

	}

	/**
	 * Same as popuniOfferPriceDetailes except that the list is requested with the flag true.
	 */
	public void onCheck(ActionEvent actionEvent) {
		ObservableList<OfferPriceDetailes> offerPriceDetailes = OfferPriceDetailes

				.getObeservableList(Settings.fromLocalDate(dateFrom.getValue()), controller.getSettings().getConnection(), true);

		reciptTable.setItems(offerPriceDetailes);
		if (!offerPriceDetailes.isEmpty() && offerPriceDetailes.size() != 0) {
			lblValue.setText("Ukupno :" + offerPriceDetailes.get(0).getSum());
		}
	}

}
