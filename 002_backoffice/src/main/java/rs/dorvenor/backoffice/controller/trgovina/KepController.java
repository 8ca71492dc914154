/*
 * Drives a JavaFX screen that lists KEP book rows (date, description, debit, debit relief) for a
 * chosen year and date range, prints them as a Jasper report, and locks documents up to a chosen
 * date. setScreenParent must run before init, because it supplies the connection, KepUtility and
 * DocumentLocker and reads the last locked document date. That date is shared by the period check,
 * the lock task and the messages. init fills the year list, selects the first entry and sets the
 * date range. Showing the KEP refuses a range with unlocked documents; otherwise a background Task
 * fetches rows and totals, then the table and sum labels are filled on the FX thread.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Month;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.backoffice.controller.document.DocumentLocker;
import rs.dorvenor.backoffice.controller.reports.ReportMapModel;
import rs.dorvenor.backoffice.salesreportnew.reportmodels.JasperStarter;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Kep;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.PocetnoStanje;
import rs.dorvenor.master.utility.FormaterUtil;
import rs.dorvenor.master.utility.KepUtility;

/**
 * 
 * Screen klasa za Kep knjigu
 *
 */

public class KepController implements ControlledScreen{
    /**
     * Set in setScreenParent and used for settings, dialogs, alerts and the program type check.
     */
    ScreensController controller;
    Connection connection;
    KepUtility kepUtility;
    DocumentLocker docLocker;
    /**
     * Read once when the screen gets its parent; after a lock succeeds, the lock task overwrites
     * it with the chosen end date.
     */
    LocalDate lastLockedDocumentDate;
    
    @FXML
    BorderPane rootPane;
    
    @FXML
    private ComboBox<String> cbKepYear;
    
    @FXML
    private TableView<Kep> tblKep;
    
    @FXML
    private TableColumn<Kep, LocalDate> colKepDate;

    @FXML
    private TableColumn<Kep, String> colKepDescription;

    @FXML
    private TableColumn<Kep, Double> colKepDebit;

    @FXML
    private TableColumn<Kep, Double> colKepDebtRelief;
    
    @FXML
    private DatePicker dpFrom;
    
    @FXML
    private DatePicker dpTo;
    
    @FXML
    private Label labSum_debit;
    
    @FXML
    private Label labSum_debitReleaf;
    
    @FXML
    private Label labKep_value;

    @FXML
    private Button btnDocumentLock;
    
    
    
    

    @Override
    public void setScreenParent(ScreensController screenPage) {
	controller = screenPage;
	connection = controller.getSettings().getConnection();
	kepUtility = new KepUtility(controller);
	docLocker = new DocumentLocker(controller);
	lastLockedDocumentDate = docLocker.getLastLockedDocumentDate();
    }

    @Override
    public void init() {
	
	// Only program types 4, 0 and 6 have their stylesheets replaced by the trade stylesheet; other
	// types keep whatever rootPane already has.
	if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6) {
	    rootPane.getStylesheets().clear();
	    rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");  		
	}
	
	
	// setKepDates below needs a selected year, so the first year returned by KepYears is selected
	// before it runs.
	cbKepYear.setItems(kepUtility.KepYears());
	cbKepYear.getSelectionModel().select(0);
	setColumns();
	// The range is set here so that it already matches the selected year before the user presses
	// show.
	setKepDates();
    }

    @FXML
    void actionShowKep() {   
	
	// If the range has unlocked documents, the end date is pulled back to the last locked date so
	// that the next attempt covers only locked documents, and nothing is loaded.
	boolean unlockDocumentsExsists = docLocker.unlockDocumentsExsistsForPeriod(dpFrom.getValue(), dpTo.getValue());	
	if(unlockDocumentsExsists) {
	    showUnlockDocumentExsitsMesssage();
	    dpTo.setValue(lastLockedDocumentDate);
	    return;
	}    
        
        loadTable();
    }

    @FXML
    void setKepDates() {
	String year = cbKepYear.getSelectionModel().getSelectedItem();	
	// The first KEP year starts on the first work day ever; any later year, for example "2023",
	// starts on 2023-01-01.
	dpFrom.setValue(getFirstKepDate(year));
		
	// The latest KEP year runs to today and can be locked; earlier years end on December 31 and
	// hide the lock button.
	if(isActualYear(year)) { 
	    dpTo.setValue(LocalDate.now());
	    btnDocumentLock.setVisible(true);	   
	}else {
	    dpTo.setValue(lastDayInTheYear(year));
	    btnDocumentLock.setVisible(false);	
	}
    }
    
    

    @FXML
    void actionPrint() {
	// The report prints whatever the table currently holds, so it stays empty until the KEP has
	// been loaded.
	Map<String, Object> parameterMap = ReportMapModel.getReportMap(controller);
	String path = "rs/dorvenor/backoffice/jasper/Kep.jasper";	
	ObservableList<Kep> kepList = tblKep.getItems();
	parameterMap.put("datas", kepList);	
	parameterMap.put("year", cbKepYear.getSelectionModel().getSelectedItem());
	
	JasperStarter starter = new JasperStarter(parameterMap, path, rootPane);	
	starter.createReportCollectionDataSource();
    }
    
    
    
    @FXML
    private void actionDocumentLock() {
	// On cancel the chooser returns the current last locked date, and the checks below run with
	// that date.
	LocalDate lockDocumentDateTo = openDateChooser();
	    
	// Locking is refused when the chosen date equals the date of the last open work day.
	if(isActualDay(lockDocumentDateTo)) {
	    showActualDayForbiddenLockMessage();
	    return;
	}	

	 
	  if(!youChooseToLockDocuments()) {
	   return; 
	  }	  
	  
	  Stage taskUpdateStage = controller.getSettings().getInfoStage("Zaključavanje dokumenata i kreiranje nivelacija u toku", rootPane.getScene().getWindow());
	  Task<Void> lockTask = new Task<Void>() {
		
	    @Override
	    protected Void call() throws Exception { 
		   
		boolean locked;
		// For example, with the last lock on 2024-03-31 and 2024-05-31 chosen, documents are
		// locked from 2024-03-31 to 2024-05-31.
		if(lastLockedDocumentDate.isBefore(lockDocumentDateTo)) {
		    locked = docLocker.lockDocumntsForPeriod(lastLockedDocumentDate, lockDocumentDateTo); 
		}else {
		    // izabrani datum nije posle poslednjeg zakljucanog - pocetak se ponovo izracunava
		    locked = docLocker.lockDocumntsForPeriod(docLocker.getLastLockedDocumentDateRecalculation(), lockDocumentDateTo); 
		}
		// A failed lock or nivelation fails the task, so no success is shown.
		if(!locked) {
		    throw new SQLException("Zaključavanje dokumenata nije uspelo");
		}
		// The date picker is set on the JavaFX thread; the new end date is also stored so the
		// success message and the next period check use it.
		Platform.runLater(() -> dpTo.setValue(lockDocumentDateTo));
		lastLockedDocumentDate = lockDocumentDateTo;		
		return null;
	    }
	};
	
	// The info stage closes on success and on failure; each shows its own message.
	lockTask.setOnSucceeded(event->{	    
	    taskUpdateStage.close();
	    showDocumetnLockSuccessMessage();
	});   
	lockTask.setOnFailed(event->{
	    taskUpdateStage.close();
	    controller.alert("Greška", "Zaključavanje dokumenata i kreiranje nivelacija nije uspelo", rootPane.getScene().getWindow());
	});
	  
	// The lock runs on its own thread, and Task runs the succeeded and failed handlers on the FX
	// thread.
	new Thread(lockTask).start();	
    }

    private void setColumns() {
	// PropertyValueFactory looks up a matching property method or getter on Kep by these names, so
	// they must match the Kep class exactly.
	colKepDate.setCellValueFactory(new PropertyValueFactory<>("documentDate"));
	colKepDescription.setCellValueFactory(new PropertyValueFactory<>("documentDescription"));
	colKepDebit.setCellValueFactory(new PropertyValueFactory<>("debit"));
	colKepDebtRelief.setCellValueFactory(new PropertyValueFactory<>("debitReleaf"));
    }

    private void loadTable() {
	String year = cbKepYear.getSelectionModel().getSelectedItem();
		
	// The missing-stock warning is only shown for years after the first one, and loading continues
	// after it.
	if(!initialStockExsitsOnFirstDayInTheYear(year) && !isTheFirstYear(year)) {
	    showInitialStockNotExsitsMessage();
	}
	
	Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku.", rootPane.getScene().getWindow());	
	// The handler below reads the keys sum_debit, sum_debitReleaf and kepValue from this map.
	Map<String, Double> sumarizedValues = new HashMap<>();
	Task<Void> kepTask = new Task<Void>() {
	    
	    @Override
	    protected Void call() throws Exception {
		// The date pickers are read on the worker thread when the task starts, not when the task
		// is created.
		LocalDate dateFrom = dpFrom.getValue();		    
		LocalDate dateTo = dpTo.getValue();
		      
		WorkDay wdFrom = WorkDay.getFromDbByDate(dateFrom, connection);
		// When no work day is found for the end date, the id of the last open work day is used as
		// the end of the range.
		WorkDay wdTo = WorkDay.getDateToByDate(dateTo, connection);
		
		long wdIdFrom = wdFrom.getWorkDayID();
		long wdIdTo = wdTo != null ? wdTo.getWorkDayID() : WorkDay.getLastOpenWD(controller).getWorkDayID(); 
		
		
		ObservableList<Kep> kepList = kepUtility.getKep(dateFrom, dateTo, wdIdFrom, wdIdTo, sumarizedValues);	    
		// The table items are replaced on the FX thread; the totals are filled into
		// sumarizedValues by getKep and read only in onSucceeded, after call() has finished.
		Platform.runLater(() -> tblKep.setItems(kepList));
		
		return null;
	    }
	};
	
	kepTask.setOnSucceeded(event->{
	    
	
	    taskUpdateStage.close();
	    // The same grouping pattern formats all three totals before they are written to the
	    // labels.
	    String pattern = "###,###.###";
	    String sum_debit = FormaterUtil.decimalFormater(pattern, sumarizedValues.get("sum_debit")); 
	    String sum_debitReleaf = FormaterUtil.decimalFormater(pattern, sumarizedValues.get("sum_debitReleaf"));
	    String kepValue = FormaterUtil.decimalFormater(pattern, sumarizedValues.get("kepValue"));
	    
	    labSum_debit.setText(sum_debit);
	    labSum_debitReleaf.setText(sum_debitReleaf);
	    labKep_value.setText(kepValue);	
	    
	});
	// On failure the table and the sum labels keep their previous contents.
	kepTask.setOnFailed(event->{
	    taskUpdateStage.close();
	    controller.alert("Greška", "Učitavanje KEP knjige nije uspelo", rootPane.getScene().getWindow());
	});
	
	new Thread(kepTask).start();
    }
    
    //Metohde za posredno i neposredno izdvajanje iz screen klase
    @Override
    public void setParameter(Object parameter) {
    }

    @Override
    public Object getParameter() {
	return null;
    }
    
    //Metode za rad sa datumima...
    public LocalDate getFirstKepDate(String kepYear) {
	// The first year starts at the first recorded work day rather than on January 1.
	if(isTheFirstYear(kepYear)) {
	    return startDateForTheFirstYear(kepYear);
	}else {
	    return firstDayInTheYear(kepYear);
	}
    }
    
     
    private boolean isTheFirstYear(String kepYear) {	
	String firstYear = kepUtility.firstKepYear();
	return kepYear.equals(firstYear);
    }
    
    private boolean isActualYear(String kepYear) {
	String lastYear = kepUtility.lastKepYear();
	return kepYear.equals(lastYear);
    }
  
    
    private LocalDate startDateForTheFirstYear(String kepYear) {
	// The start date comes from the earliest work day in the database and does not depend on the
	// year string.
	WorkDay wd = WorkDay.getFistWarkDayEver(connection);
	return Settings.fromDate(wd.getDate());
    }
    
   private LocalDate firstDayInTheYear(String kepYear) {
       // Integer.parseInt throws NumberFormatException if the year text is not a plain number.
       int year = Integer.parseInt(kepYear);    
       return LocalDate.of(year, Month.JANUARY, 1);
   }
   
   
   private LocalDate lastDayInTheYear(String kepYear) {
       int year = Integer.parseInt(kepYear);    
       return LocalDate.of(year, Month.DECEMBER, 31);
   }
    
    private boolean initialStockExsitsOnFirstDayInTheYear (String kepYear) {
	LocalDate firstDayInTheYear = firstDayInTheYear(kepYear);
	// Only January 1 of the given year is checked for initial stock.
	return PocetnoStanje.initialStockExsistsOnDate(firstDayInTheYear, connection);
    }
    
    private boolean isActualDay(LocalDate lockDate) {
	// Compares with the date of the last open work day, not with the system clock.
	WorkDay actualWorkDay = WorkDay.getLastOpenWD(controller);
	LocalDate actualDay = Settings.fromDate(actualWorkDay.getDate());
	return lockDate.equals(actualDay);
    }
    
    
   //Metode za komunikaciju sa korisnikom 
    private LocalDate openDateChooser() {	
	// The dialog gets the controller and the prompt through this map, and the chosen date is read
	// back from the same map under documentDate.
	HashMap<String, Object> hm = new HashMap<>();
	hm.put("controller", controller);
	hm.put("message", "Izaberite datum do kojeg zelite da zakljucate dokumente");
	int res = controller.showModalDialog("Izbor datuma zakljucvanja dokumenta",
		ScreensController.SCREEN_BACKOFFICE_FIXED_DATE, hm, rootPane.getScene().getWindow());
	if(res==ScreensController.MODAL_RESULT_CANCEL) {
	    return lastLockedDocumentDate;
	}
	
	return (LocalDate) hm.get("documentDate");
    } 
    
    
    
    private boolean youChooseToLockDocuments() {
	int res = controller.yesNoDialog("Upozorenje", "Nakon zaključavanja, dokumente možete  pregledavati ili štampati.  Izmena i brisanje nisu dozvoljeni. Da li ste sigurni da želite da nastavite?",
		rootPane.getScene().getWindow());
	// Any result other than NO counts as agreement to lock.
	if(res==ScreensController.MODAL_RESULT_NO) { 
	    return false;
	}
	
	return true;
    }
    
    
    private void showUnlockDocumentExsitsMesssage() {	  
	// The date appears in LocalDate's ISO form, for example 2024-03-31.
	controller.alert("Upozorenja", "Za izabrani period postoje dokumenti koji nisu zakljucani. Kep knjigu možete kreirati do " + lastLockedDocumentDate,
		rootPane.getScene().getWindow());
    }
    
    
    private void showDocumetnLockSuccessMessage() {
	// Called from the succeeded handler after the task has stored the new end date, so the message
	// shows the date just locked to.
	controller.alert("Obaveštenje", "Sva dokumenta su zaključana do " + lastLockedDocumentDate,
		rootPane.getScene().getWindow());
    }
    
    
    private void showActualDayForbiddenLockMessage() {
	controller.alert("Obaveštenje", "Zaključavanje dokumenata za aktuelni dan nije dozvoljeno",
		rootPane.getScene().getWindow());
    }
    
    
    private void showInitialStockNotExsitsMessage() {
	controller.alert("Upozorenje", "Nije pronadjeno početno stanje na 01.01.Morate uneti početno stanje na 01.01. tekuće godine kako bi iznosi u Kep  bili tačni",
		rootPane.getScene().getWindow());
	
    }
   
}
