/*
 * Shows daily excise and tax revenue with payment-type columns for a date range, and prints it as
 * a Jasper report. setParameter binds each table column to a property of ExciseTaxReportModel.
 * init applies the stylesheet, takes the connection and calls fillData. fillData caps both date
 * pickers at the last open work day, starts both on it, and reloads the table whenever either date
 * changes. printReport passes the rows currently shown, together with both dates, to
 * JasperStarter.
 */
package rs.dorvenor.backoffice.controller.izvestaji;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import rs.dorvenor.backoffice.controller.reports.ReportMapModel;
import rs.dorvenor.backoffice.reports.models.ExciseTaxReportModel;
import rs.dorvenor.backoffice.salesreportnew.reportmodels.JasperStarter;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;

public class ExciseTaxReportController implements ControlledScreen{
	
	private ScreensController controller;
	
	/**
	 * Set in init and used by every fillTheTable query.
	 */
	private Connection connection;
	
	@FXML
    private BorderPane rootPane;
	
	@FXML
    private Label title;
	
	@FXML
	private GridPane gridPane;
	
	@FXML
	private DatePicker dpFrom;
	
	@FXML
	private DatePicker dpTo;
	
	@FXML
	private TableView<ExciseTaxReportModel> tvReportTable;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, String> colDate;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, Double> colExcise;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, Double> colNoExciseTax;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, Double> colBasis;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, Double> colTotal;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, Double> colTax;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, Double> colCash;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, Double> colCard;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, Double> colCheck;
	
	@FXML
	private TableColumn<ExciseTaxReportModel, Double> colInvoice;
	
	
	public void initialize() {

		
	}
	@Override
	public void setScreenParent(ScreensController screenPage) {
		this.controller = screenPage;

		
	}
	@Override
	public void init() {
		// Program kinds 4, 0 and 6 use the trade stylesheet instead of the default ones.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
        	rootPane.getStylesheets().clear();
        	rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
		
		this.connection = controller.getSettings().getConnection();
		
		fillData();
		
	}
	@Override
	public void setParameter(Object parameter) {
		// PropertyValueFactory finds the value by name on each ExciseTaxReportModel row:
		// "revenueDate" reads revenueDateProperty() or getRevenueDate(). A name with no match
		// leaves that column empty.
		colDate.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, String>("revenueDate"));
		
		colExcise.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, Double>("excise"));
		
		colNoExciseTax.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, Double>("noExciseTax"));
		
		colBasis.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, Double>("basis"));
		
		colTax.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, Double>("tax"));
		
		colTotal.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, Double>("total"));
		
		colCash.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, Double>("cash"));
		
		colCard.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, Double>("card"));
		
		colCheck.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, Double>("check"));
		
		colInvoice.setCellValueFactory(new PropertyValueFactory<ExciseTaxReportModel, Double>("invoice")); 
	}

	@Override
	public Object getParameter() {
		return null;
	}
	
	@FXML
	private void printReport(){
		// The report gets the table's current items rather than a new query, so the printout
		// matches what is shown for the chosen dates.
		String path = "rs/dorvenor/backoffice/jasper/salesreportnew/SalesReportVatExcises.jasper";
		LocalDate dateFrom = dpFrom.getValue();
		LocalDate dateTo = dpTo.getValue();
		Map<String, Object> reportResources = ReportMapModel.getReportMap(this.controller);
		reportResources.put("datas", tvReportTable.getItems());
		reportResources.put("controller", this.controller);
		reportResources.put("dateFrom", dateFrom);
		reportResources.put("dateTo", dateTo);
		JasperStarter starter = new JasperStarter(reportResources, path, rootPane);
		starter.createReportCollectionDataSource();
	}
	
	private void fillData() {

		// Upper limit for both pickers: the start date of the last open work day.
		LocalDate lastWorkDay = Settings.fromDate(WorkDay.getLastOpenWD(controller).getDateFrom());
		
		// Max date constrain to From date picker
		
        dpFrom.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                
                // Days after lastWorkDay are disabled in the picker popup; earlier days stay
                // selectable.
                setDisable(item.isAfter(lastWorkDay));
            }
       });
        
     // Max date constrain to To date picker
        
        dpTo.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                
                setDisable(item.isAfter(lastWorkDay));
            }
       });
		
        // The values are set before the listeners are added, so these calls do not trigger a
        // query; the single fillTheTable call below loads the first data.
        dpFrom.setValue(lastWorkDay);
        dpTo.setValue(lastWorkDay);
		// selekt date from and date to value changed
		
		dpFrom.valueProperty().addListener((observable, oldValue, newValue) -> fillTheTable());
		dpTo.valueProperty().addListener((observable, oldValue, newValue) -> fillTheTable());
		
	    fillTheTable();
	}

	/**
	 * Called on every date change. Passes both picker values to getExciseTaxRevenue and replaces
	 * the table's items with the returned list.
	 */
	private void fillTheTable() {
		LocalDate dateFrom = dpFrom.getValue();
		LocalDate dateTo = dpTo.getValue();
		ObservableList<ExciseTaxReportModel> exciseTaxList = ExciseTaxReportModel.getExciseTaxRevenue(connection, dateFrom, dateTo);
		tvReportTable.setItems(exciseTaxList);
	}

}
