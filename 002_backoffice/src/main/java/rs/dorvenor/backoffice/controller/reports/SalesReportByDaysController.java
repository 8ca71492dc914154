/*
 * Lists daily sales revenue between two chosen dates in a table and prints the same rows as a
 * JasperReports report. The screen host first passes its ScreensController, then init takes the
 * database connection, and setParameter sets both pickers to the last open work day, binds the
 * columns and loads the rows. validateDate relies on the connection and work day set by those
 * calls. Each date change is checked before the rows are reloaded into revenuesList, which the
 * table shows and which printAction later sums and sends to the report.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.SalesReportByDays;

public class SalesReportByDaysController implements ControlledScreen {

	private ScreensController controller;
	private WorkDay wd;
	private Connection connection;
	/**
	 * Rows for the current date range. Each reload replaces this list, and printing reuses it
	 * unchanged, so the report matches the table.
	 */
	private ObservableList<SalesReportByDays> revenuesList;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Label title;
	@FXML
	private DatePicker dpFrom;
	@FXML
	private DatePicker dpTo;
	@FXML
	private Button btnPrint;
	@FXML
	private TableView<SalesReportByDays> tblReportData;
	@FXML
	private TableColumn<SalesReportByDays, LocalDate> colDate;
	@FXML
	private TableColumn<SalesReportByDays, Double> colRevenue;
	@FXML
	private TableColumn<SalesReportByDays, Double> colFromCash;
	@FXML
	private TableColumn<SalesReportByDays, Double> colFromCard;
	@FXML
	private TableColumn<SalesReportByDays, Double> colFromCheck;
	@FXML
	private TableColumn<SalesReportByDays, Double> colFromInvoice;
	@FXML
	private TableColumn<SalesReportByDays, Double> colFromCombined;

	public SalesReportByDaysController() {
	}

	@Override
	public void setScreenParent(ScreensController screenPage) {
		this.controller = screenPage;
	}

	@Override
	public void init() {
		// Program types 4, 0 and 6 replace the stylesheets with the shop one. Other types keep the
		// styling given by the FXML.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		// Kept for validateDate, which looks up the first work day through it.
		connection = controller.getSettings().getConnection();
	}

	@Override
	public void setParameter(Object parameter) {

		// Both pickers start on the last open work day, so the first load covers that single day.
		wd = WorkDay.getLastOpenWD(controller);

		dpFrom.setValue(fromDateToLocalDate(wd.getDate()));
		dpTo.setValue(fromDateToLocalDate(wd.getDate()));

		// Each factory finds the row's getter by the property name, so these strings must match
		// the properties of SalesReportByDays.
		colDate.setCellValueFactory(new PropertyValueFactory<SalesReportByDays, LocalDate>("revenueDate"));
		colRevenue.setCellValueFactory(new PropertyValueFactory<SalesReportByDays, Double>("Revenue"));
		colFromCard.setCellValueFactory(new PropertyValueFactory<SalesReportByDays, Double>("fromCard"));
		colFromCash.setCellValueFactory(new PropertyValueFactory<SalesReportByDays, Double>("fromCash"));
		colFromCheck.setCellValueFactory(new PropertyValueFactory<SalesReportByDays, Double>("fromDocCheck"));
		colFromInvoice.setCellValueFactory(new PropertyValueFactory<SalesReportByDays, Double>("fromInvoice"));
		colFromCombined.setCellValueFactory(new PropertyValueFactory<SalesReportByDays, Double>("fromCombined"));

		// A changed date reloads the table only if validateDate accepts it. A rejected date is
		// reset inside validateDate, and this event then does no reload.
		dpFrom.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (validateDate()) {
					populateTable();
				}
			}
		});
		
		dpTo.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (validateDate()) {
					populateTable();
				}
			}
		});

		// The first load runs without validation, because both dates were just set to the open
		// work day.
		populateTable();
	}

	@Override
	public Object getParameter() {
		return null;
	}

	@FXML
	public void printAction() {
		Date from = Settings.fromLocalDate(dpFrom.getValue());
		Date to = Settings.fromLocalDate(dpTo.getValue());
		boolean isCombined = false;
		String source = "rs/dorvenor/backoffice/jasper/salesByDaysReport.jasper";
		JRBeanCollectionDataSource datasource = new JRBeanCollectionDataSource(revenuesList);

		Map<String, Double> summaryMap = makeSummary();
		// The flag is true only when the summed combined amount is positive. With no combined
		// payments the sum stays 0 and the flag is false.
		isCombined = (summaryMap.get("combined") > 0);
		
		// Starts from the shared report parameters, then adds the datasource, the date range, the
		// summary map and the flag.
		Map<String, Object> parametersMap = ReportMapModel.getReportMap(controller);
		parametersMap.put("datasource", datasource);
		parametersMap.put("dateFrom", from);
		parametersMap.put("dateTo", to);
		parametersMap.put("summary", summaryMap);
		parametersMap.put("isCombined", isCombined);

		try {
			// The compiled report is loaded from the classpath. A JRException from loading or
			// filling is only printed, and no viewer opens.
			JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(source));
			JasperPrint jp = JasperFillManager.fillReport(report, parametersMap, datasource);
			// Passing false means closing the viewer window does not exit the application.
			JasperViewer.viewReport(jp, false);
		} catch (JRException e) {
			e.printStackTrace();
		}
	}

	private void populateTable() {
		Date from = Settings.fromLocalDate(dpFrom.getValue());
		Date to = Settings.fromLocalDate(dpTo.getValue());

		tblReportData.getItems().clear();
		revenuesList = SalesReportByDays.getRevenues(controller, from, to);
		tblReportData.setItems(revenuesList);
	}

	private LocalDate fromDateToLocalDate(Date date) {
		// Uses the system default time zone, so the result is the local calendar day of the given
		// instant.
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private boolean validateDate() {
		Date firstWdDate = WorkDay.getFirstStart(connection);
		Date lastWDate = wd.getDate();
		// The start date may not be earlier than the first work day ever opened. On failure the
		// user sees an alert, the start is reset to the last open day, and the method returns
		// false.
		if (dpFrom.getValue().isBefore(fromDateToLocalDate(firstWdDate))) {
			controller.alert("Nepostojeći Datum", "Izabrali ste datum pre otvaranja prvog radnog dana",
					rootPane.getScene().getWindow());
			dpFrom.setValue(fromDateToLocalDate(wd.getDate()));
			return false;
		}
		
		// The end date may not be later than the last open work day. Only one of the two checks
		// can fail per call, because the first failure returns.
		if (dpTo.getValue().isAfter(fromDateToLocalDate(lastWDate))) {
			controller.alert("Nepostojeći Datum", "Izabrali ste datum koji je veći od datuma otvorenog dana",
					rootPane.getScene().getWindow());
			dpTo.setValue(fromDateToLocalDate(wd.getDate()));
			return false;
		}
		
		return true;
	}
	
	private Map<String, Double> makeSummary() {
		double cash = 0;
		double card = 0;
		double check = 0;
		double invoice = 0;
		double combined = 0;
		double combinedFromCash = 0;
		double combinedFromCard = 0;
		double combinedFromCheck = 0;
		double NI = 0;
		double sumRevenue = 0;

		Map<String, Double> summaryMap = new HashMap<String, Double>();

		// Adds up each column over the loaded rows. An empty list leaves every total at 0.
		for (SalesReportByDays sbd : revenuesList) {
			cash += sbd.getFromCash();
			card += sbd.getFromCard();
			check += sbd.getFromDocCheck();
			invoice += sbd.getFromInvoice();
			combined += sbd.getFromCombined();
			combinedFromCash += sbd.getCashCombined();
			combinedFromCard += sbd.getCardCombined();
			combinedFromCheck += sbd.getCheckCombined();
			NI += sbd.getNI();
		}
		
		// The total covers only the four direct payment methods; combined and NI are reported
		// separately. For example, two rows with cash 100 and 50, card 20 and invoice 30 give a
		// sumRevenue of 200.
		sumRevenue = cash + card + check + invoice;
		
		summaryMap.put("cash", cash);
		summaryMap.put("card", card);
		summaryMap.put("check", check);
		summaryMap.put("invoice", invoice);
		summaryMap.put("combined", combined);

		summaryMap.put("combinedFromCash", combinedFromCash);
		summaryMap.put("combinedFromCard", combinedFromCard);
		summaryMap.put("CombinedFromCheck", combinedFromCheck);
		
		summaryMap.put("NI", NI);
		summaryMap.put("sumRevenue", sumRevenue);

		return summaryMap;
	}

}
