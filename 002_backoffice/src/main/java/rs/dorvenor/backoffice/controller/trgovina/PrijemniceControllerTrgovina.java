/*
 * Runs the JavaFX screen that lists goods receipts (Prijemnica) filtered by date range, object,
 * department and supplier, and starts their detail dialog, deletion, XML export and Jasper print
 * jobs from the selected row. The ScreensController given to setScreenParent is used by every
 * other method, so it must be set before init runs. FXMLLoader calls initialize first, which wires
 * the listeners and table columns. init then fills the combos and dates, and loads the list.
 * Choosing an object rebuilds the departments, and selecting the first department reloads the
 * table. The lock flag and last lock date read in init decide which buttons a selected row enables
 * and are passed on to the new-document dialog.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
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
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.backoffice.controller.document.DocumentLocker;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.PaymentRecord;
import rs.dorvenor.master.dal.Role;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.StampaStikera;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.person.PersonVatType;
import rs.dorvenor.print.JRPrintPreviewPane;
import rs.dorvenor.print.JRPrintPreviewPaneOld;
import rs.dorvenor.renameconnection.ChangeConnection;

/**
 * Screen controller shared by the list, print and export actions; the fields below hold the lock
 * state read once in init and the FXML-injected controls.
 */
public class PrijemniceControllerTrgovina implements ControlledScreen {

        

	// Controller for a screen
	ScreensController controller;

	// Document Locker
	DocumentLocker docLocker;

	// Date of the last locked document
	LocalDate lastDocumentLockDate;

	// Flag - locking of the document is enabled (true) or disabled (false)
	private boolean documentLockIsActive;
	
	/**
	 * Placeholder entry with ID -1, added first to the object combo, so a combo holding exactly
	 * two items means there is one real object.
	 */
	rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object(-1, "Svi objekti");

	// FXML
	@FXML
	private BorderPane rootPane;
	@FXML
	private DatePicker dpDateFrom;
	@FXML
	private DatePicker dpDateTo;
	@FXML
	private ComboBox<rs.dorvenor.master.dal.Object> cbObject;
	@FXML
	private ComboBox<Department> cbDepartment;
	@FXML
	private ComboBox<Person> cbPerson;
	@FXML
	private ComboBox<String> cbFilterColumnNumber;

	@FXML
	private TableView<Prijemnica> table;
	@FXML
	private TableColumn<Prijemnica, Integer> tcBroj;
	@FXML
	private TableColumn<Prijemnica, java.util.Date> tcDeliveryDate;
	@FXML
	private TableColumn<Prijemnica, Person> tcPerson;
	@FXML
	private TableColumn<Prijemnica, String> tcExternalNumber;
	@FXML
	private TableColumn<Prijemnica, String> tcZakljucan;
	
	// Dugmici
	@FXML
	private Button btnNew;
	@FXML
	private Button btnEdit;
	@FXML
	private Button btnPrint;
	@FXML
	private Button btnPrintPDF;
	@FXML
	private Button btnPrintOtpis;
	@FXML
	private Button btnPrintStickers;
	@FXML
	private Button btnPrintStickersPojedinacna;
	@FXML
	private Button btnExport;
	@FXML
	private Button btnDelete;
	@FXML
	private Label lblZakljucaniDokumentiUpozorenje;

	// *** INITIALIZATION ***

	@Override
	public void setScreenParent(ScreensController screenPage) {
		// Stored reference that init, setParameter and every action read, so this must be called
		// before init.
		controller = screenPage;
	}

	/**
	 * Reads the last locked document date and the lock switch once. Boolean.parseBoolean yields
	 * false for a missing or non-"true" setting, which turns lock handling off for the whole
	 * screen.
	 */
	@Override
	public void init() {

		// Document Locker
		docLocker = new DocumentLocker(controller);
		// Dohvatanje poslednje zakljucanog dokumenta
		lastDocumentLockDate = docLocker.getLastLockedDocumentDate();
		// Kada je funkcionalnost zakljucavanja dokumenta aktivna
		documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
		
		// For program kinds 4, 0 and 6 the existing stylesheets are removed and only the retail
		// stylesheet is applied.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		// Setovanje combobox dobavljac
		loadComboBoxPerson();

		// Ucitavanje objekata
		cbObject.getItems().add(sviObjekti);
		// Objects are appended after the placeholder; selecting one below fires the object
		// listener, which loads departments and then the document list before the date pickers
		// hold values, so the list is loaded again at the end of init.
		for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection()))
        {
			cbObject.getItems().add(o);
		}
		
		// Selektovanje objekta
		// ako ima samo jedan objekat selektuj ga
		if (cbObject.getItems().size() == 2)
		    cbObject.getSelectionModel().select(1);
		// u suprotnom selektuj 'Svi objekti'
		else 
		    cbObject.getSelectionModel().select(sviObjekti);

		// Popunjavanje DatePicker-a
		try {
			// The From date defaults to the last open work day; if any step of this call chain
			// yields null, the resulting NullPointerException falls back to today.
			dpDateFrom.setValue(Settings.fromDate(WorkDay.getLastOpenWD(controller).getDate()));
		} catch (NullPointerException e){
			dpDateFrom.setValue(LocalDate.now());
		}

		dpDateTo.setValue(LocalDate.now());

		// Final load, now that the department, supplier and both dates are set.
		loadDocumentList();
	}

	/**
	 * The parameter is ignored. The combo is re-enabled first, then locked onto the object of the
	 * current point of sale if there is one. For program kind 0 with a current object, that object
	 * is selected and locked instead, so this later block wins when both apply. Each selection
	 * change rebuilds the departments.
	 */
	@Override
	public void setParameter(java.lang.Object parameter) {
            
		// ukoliko je pokrenuto iz POS ekrana selektuj objekat POS-a
		cbObject.setDisable(false);
		if (controller.getPointOfSale() != null){
			for (rs.dorvenor.master.dal.Object o : cbObject.getItems()){
				if (o.getObjectID() == controller.getPointOfSale().getObjectID()){
					cbObject.getSelectionModel().select(o);
					cbObject.setDisable(true);
					break;
				}
			}
		}
		// ukoliko je pokrenuto iz tacke selektuj objekat
		if (controller.getVrstaPrograma() == 0 && controller.getObject() != null){
			for (rs.dorvenor.master.dal.Object o : cbObject.getItems()){
				if (o.getObjectID() == controller.getObject().getObjectID()){
					cbObject.getSelectionModel().select(o);
					cbObject.setDisable(true);
					break;
				}
			}
		}
	}

	@Override
	public java.lang.Object getParameter() {
		// The screen returns nothing to its caller.
		return null;
	}

	public void initialize() {

		// ***LISTENERS***

		// obradjuje promenu objekta
		cbObject.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<rs.dorvenor.master.dal.Object>() {
					@Override
					public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> observable, rs.dorvenor.master.dal.Object oldValue, rs.dorvenor.master.dal.Object newValue){
						// Each object change rebuilds the department list, and that in turn
						// reloads the table.
						loadDepartment();
					}
				});

		// obradjuje promenu statusa dokumenta
		cbDepartment.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<Department>() {
					@Override
					public void changed(ObservableValue<? extends Department> observable, Department oldValue, Department newValue){
						// Also fires with null when loadDepartment clears the items;
						// loadDocumentList then catches the NullPointerException and leaves the
						// table empty.
						loadDocumentList();
					}
				});

		// obradjuje promenu vrednosti u tabeli
		table.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<Prijemnica>() {
					@Override
					public void changed(ObservableValue<? extends Prijemnica> observable, Prijemnica oldValue, Prijemnica newValue){
						// With no selected row, every row action is disabled; the locked-document
						// label keeps its last visibility.
						if (newValue == null)
						{
							btnDelete.setDisable(true);
							btnPrint.setDisable(true);
							btnPrintPDF.setDisable(true);
							btnPrintStickers.setDisable(true);
							btnPrintStickersPojedinacna.setDisable(true);
							btnEdit.setDisable(true);
							btnExport.setDisable(true);
							btnPrintOtpis.setDisable(true);
							
						}
						else{
							// Da li je dokument zakljucan
							if (documentLockIsActive && newValue.isLocked()){
								btnEdit.setDisable(true);
								btnDelete.setDisable(true);
								
								btnPrint.setDisable(false);
								btnPrintPDF.setDisable(false);
								btnPrintStickers.setDisable(false);
								btnPrintStickersPojedinacna.setDisable(false);
								btnExport.setDisable(false);
								btnPrintOtpis.setDisable(false);
								lblZakljucaniDokumentiUpozorenje.setVisible(true);
							}
							else{
								// dugmici  
								btnDelete.setDisable(false);
								btnPrint.setDisable(false);
								btnPrintPDF.setDisable(false);
								btnPrintStickers.setDisable(false);
								btnPrintStickersPojedinacna.setDisable(false);
								btnEdit.setDisable(false);
								btnExport.setDisable(false);
								btnPrintOtpis.setDisable(false);
								lblZakljucaniDokumentiUpozorenje.setVisible(false);
							}
						}
					}
				});

		// ***TABLE COLUMNS***

		tcBroj.setCellValueFactory(new PropertyValueFactory<Prijemnica, Integer>("Number"));

		// PropertyValueFactory looks these properties up by name on Prijemnica through reflection,
		// so renaming the getters breaks the columns without a compile error.
		tcDeliveryDate.setCellValueFactory(new PropertyValueFactory<Prijemnica, java.util.Date>("DeliveryDate"));

		tcPerson.setCellValueFactory(new PropertyValueFactory<Prijemnica, Person>("dobavljac"));

		// Formats the date with the application-wide formatter; empty or null cells get null text
		// so reused cells do not keep an old value.
		tcDeliveryDate.setCellFactory(column -> {
			return new TableCell<Prijemnica, java.util.Date>() {
				@Override
				protected void updateItem(java.util.Date item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null && !empty)
						setText(Settings.getDateTimeFromatter().format(item));
					else
						setText(null);
				}
			};
		});

		tcExternalNumber.setCellValueFactory(new PropertyValueFactory<Prijemnica, String>("ExternalNumber"));
		
		// Da li je dokument zakljucan
		tcZakljucan.setCellValueFactory(cellValue -> {
			// Shows "DA" or "NE" from isLocked whether or not the lock feature is active.
			return new ReadOnlyStringWrapper(cellValue.getValue().isLocked() ? "DA" : "NE");
		});

		// Filter brojeva kolona za stampu
		cbFilterColumnNumber.getItems().addAll("3x9 sa borderom", "4x10 bez bordera");
		// These two labels are compared literally in both sticker actions to choose the report
		// file, so any change must be made in all three places.
		cbFilterColumnNumber.setValue("3x9 sa borderom");
	}

	// *** ACTION METHODS ***
	
	// Kreiram novi dokument
	@FXML
	public void actionNew(ActionEvent event){
		// Requires a selected department; otherwise only an alert is shown. The new receipt gets
		// ID -1, the next number for this document type and department, and as its date midnight
		// of the From date in the system time zone. Delivery and payment dates are set to now.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		if (cbDepartment.getSelectionModel().getSelectedItem() != null)
		{
			Prijemnica p = new Prijemnica();
			p.setDocumentID(-1);
			p.setNumber(Document.getNextNumber(Prijemnica.TYPE, cbDepartment.getSelectionModel().getSelectedItem(), controller, dpDateFrom.getValue()));
			p.setDobavljac(null);
			p.setDate(Date.from(dpDateFrom.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant()));
			p.setDeliveryDate(new Date());
			p.setPaymentDate(new Date());
			p.setDepartmentID(cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID());
			p.setComment("");

			hm.put("prijemnica", p);
			hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
			hm.put("object", cbObject.getSelectionModel().getSelectedItem());
			hm.put("rootPane", rootPane);
			hm.put("lastDocumentLockDate", lastDocumentLockDate);

			
			// On OK_NEW this method calls itself, so each consecutive save-and-new nests one more
			// dialog; every level reloads the table when it returns.
			int result = controller.showModalDialog("Prijemnica - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_PRIJEMNCIE_DETAILES_TRGOVINA, hm, rootPane.getScene().getWindow());
			if (result == ScreensController.MODAL_RESULT_OK)
				Log.writeLog(controller.getUser(), "Unos nove prijemnice", controller.getSettings().getConnection());
			else if (result == ScreensController.MODAL_RESULT_OK_NEW){
				Log.writeLog(controller.getUser(), "Unos nove prijemnice", controller.getSettings().getConnection());
				actionNew(event);
			}

			// osvezavanje tabele
			loadDocumentList();
		}
		else
			controller.alert("Obaveštenje", "Izaberite odeljenje", rootPane.getScene().getWindow());
	}

	// edit document
	@FXML
	public void actionEdit(ActionEvent event){
		// Does nothing without a selected row. Any user role with the code
		// "zabrani.izmenu.prijemnice" blocks editing before the dialog is built.
		if (table.getSelectionModel().getSelectedItem() != null){
			// Da li korisnik ima da pravi izmenu prijemnice
			List<Role> userRoles=controller.getUser().getUserRole();
			for (Role userRole : userRoles) {
				if (userRole.getCode().equals("zabrani.izmenu.prijemnice"))
					{
					controller.alert("Obaveštenje", "Nemate dozvolu za izmenu prijemnice", rootPane.getScene().getWindow());
					return;
					}
			}

			// ucitavanje imeovog ekrana
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);
			hm.put("prijemnica", table.getSelectionModel().getSelectedItem());
			hm.put("object", cbObject.getSelectionModel().getSelectedItem());
			hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
			hm.put("rootPane", rootPane);

			// The same detail screen as for new receipts, given the selected row instead of a
			// fresh one.
			int result = controller.showModalDialog("Prijemnica - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_PRIJEMNCIE_DETAILES_TRGOVINA, hm, rootPane.getScene().getWindow());

			if (result == ScreensController.MODAL_RESULT_OK) {
				Log.writeLog(controller.getUser(), "Izmena prijemnice", controller.getSettings().getConnection());
			} else if (result == ScreensController.MODAL_RESULT_OK_NEW) {
				Log.writeLog(controller.getUser(), "Izmena prijemnice", controller.getSettings().getConnection());
				// OK_NEW from an edit continues straight into creating a new receipt.
				actionNew(event);
			}
			// osvezavanje tabele
			loadDocumentList();
		}
	}

	// Stampa prijemnice
	@FXML
	public void actionPrint(ActionEvent event){

    	// Serves both the preview button and the PDF button; the branch is chosen in the success
    	// handler.
    	String reportFileName = "rs/dorvenor/backoffice/jasper/PrijemnicaTrgovinaNew.jasper";

    	Map<String, Object> hm = new HashMap<String, Object>();
		// Reloads the full Document of the selected row from the database. The supplier is then
		// reloaded from it, and its VAT type sets the poljo flag.
		Document document = Document.getByID(table.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());

		Person dobavljac = Person.getById(document.getPersonID(), controller);
		PersonVatType pvt = PersonVatType.getById(controller.getSettings().getConnection(),dobavljac.getPersonVatTypeID());
		// True only when the VAT type name matches this text exactly.
		boolean poljo = pvt.getName().equals("Poljoprivredno gazdinstvo");

		// Walks the stored images. With the memorandum setting off, memorandum is null and logo is
		// read from the image named "logo". With it on, memorandum is read from the image named
		// "memorandum" and logo is null. For images [memorandum, logo] with the setting off, the
		// first pass puts logo null and the second reads the logo and breaks.
		for(Images images : Images.getImagesList(controller))
		{
			// The setting is reparsed on every pass; an IOException only prints and the loop keeps
			// searching.
			if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean")))
			{
				hm.put("memorandum", null);
				if(images.getName().equals("logo"))
				{
					try
					{
						hm.put("logo", ImageIO.read(images.getImage()));
						break;
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					hm.put("logo", null);
				}
			}
			else
			{
				if(images.getName().equals("memorandum"))
				{
					try
					{
						hm.put("memorandum", ImageIO.read(images.getImage()));
						hm.put("logo", null);
						break;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					hm.put("memorandum", null);
				}
			}
		}

		// podaci o objektu..da li ima ili ne ima...
		hm.put("objekat",rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));

		// adresa objekta preduzeca
		try
		{
			// If the first lookup throws IndexOutOfBoundsException neither address key is put; if
			// only the second does, just "address" is set.
			hm.put("address",Address.getByID(controller.getObject().getAddressID(),controller.getSettings().getConnection()));
			hm.put("addressCompany",Address.getByID(CompanyConfig.getByID(controller.getObject().getCompanyConfigID(),controller).getAddressID(),controller.getSettings().getConnection()));

		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}

		hm.put("documentId", document.getDocumentID());
		hm.put("document", document);
		hm.put("prijemnica", true);
		hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
		hm.put("dobavljac", dobavljac);
		hm.put("poljo", poljo);



    	// Waiting window obtained from settings; both the success and failure handlers hide it.
    	Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje kalkulacije u toku.", rootPane.getScene().getWindow());
    	// The report is filled on a background thread so the screen stays responsive; JavaFX runs
    	// the succeeded and failed handlers on the application thread.
    	final Task<JasperPrint> creatingReport = new Task<JasperPrint>() {
    		@Override
    		protected JasperPrint call() throws Exception{

        		JasperReport report;
				JRAbstractLRUVirtualizer virtualizer;
        		try {
					// A gzip virtualizer with zero pages kept in memory, passed under the key
					// Jasper reads for virtualization; it is set read-only once filling ends.
					virtualizer = new JRGzipVirtualizer(0);
        			hm.put("REPORT_VIRTUALIZER", virtualizer);
					report = (JasperReport)JRLoader.loadObject(JRLoader.getResourceInputStream (reportFileName));
					JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
					virtualizer.setReadOnly(true);
					return jprint;
				}
				catch (JRException e) {
				 	e.printStackTrace();
				 	// Rethrowing makes the task fail, which runs the failure handler with its
				 	// alert.
				 	throw e;
				}
    		}
		};

		creatingReport.setOnSucceeded(eventValue -> {
				taskUpdateStage.hide();
				// The button is told apart by its visible text, so renaming "Štampa PDF" in the
				// layout sends PDF requests to the preview instead.
				if (((Button)event.getSource()).getText().equals("Štampa PDF")){
					controller.printFileFromPDF(controller.getPdfFromJasper(creatingReport.getValue(), "Štampa kalkulacije", "Kalkulacija"));
				}else {				            
					JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(creatingReport.getValue());
					HashMap<String, Object> hm2 = new HashMap<String, Object>();
					hm2.put("report", printViewPane);
				
					controller.showModalDialog("Prijemnica", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
				}
			});

		creatingReport.setOnFailed(eventValue -> {
			taskUpdateStage.hide();
			controller.alert("Obaveštenje", "Neuspešno kreiranje kalkulacije", rootPane.getScene().getWindow());
			});

		// obrada izuzetka,ispis stack trace-a
		creatingReport.exceptionProperty().addListener((obs, old, newValue) -> {
			if (newValue != null) {
				newValue.printStackTrace();
			}
		});

		// Starts the task on its own thread; the handlers above must be attached before this line.
		new Thread(creatingReport).start();
	}

	// Metoda za poziv kreiranja stikera
	@FXML
	public void actionPrintStickers(ActionEvent event){
		
		// putanja za stikere, bira se kojoj koasi zavrsava
		String reportFileName = "";
		// Maps the layout combo to a report file; a value matching neither label leaves the path
		// empty.
		if (cbFilterColumnNumber.getSelectionModel().getSelectedItem().equals("3x9 sa borderom"))
		{
			reportFileName = "rs/dorvenor/backoffice/jasper/stikeri/StikeriKalkulacijaPoKomadu.jasper";
		}
		else if (cbFilterColumnNumber.getSelectionModel().getSelectedItem().equals("4x10 bez bordera"))
		{
			reportFileName = "rs/dorvenor/backoffice/jasper/stikeri/StikeriKalkulacijaPoKomadu4x10.jasper";
		}

		// Povuci listu stampa stikera
		ObservableList<StampaStikera> dataList = StampaStikera.getListOnePeace(controller, table.getSelectionModel().getSelectedItem().getDocumentID());
		JRBeanCollectionDataSource beanColDataSource = new JRBeanCollectionDataSource(dataList);
		for(StampaStikera ss : dataList){
			// Writes each sticker's name and price parts to the console before the report is
			// filled.
			System.out.println("Name:"+ss.getProductName()+" Price int:"+ss.getPriceInt()+" Price dec:" + ss.getPriceDec() + " Price Decimal:" + ss.getPriceDecimal());
		}

		//begin preview
		Map<String, Object> hm = new HashMap<String, Object>();
		// ime objekta
		hm.put("preduzece", cbObject.getSelectionModel().getSelectedItem().getName());

		JasperReport report;

		try {
			report = (JasperReport)JRLoader.loadObject(JRLoader.getResourceInputStream (reportFileName));
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, beanColDataSource);
			JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(jprint);
			HashMap<String, Object> hm2 = new HashMap<String, Object>();
			hm2.put("report", printViewPane);

			controller.showModalDialog("Stikeri", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());

		} catch (JRException e) {
		 	e.printStackTrace();
		}
	}	

	

	// Metoda za poziv kreiranja stikera
		@FXML
		public void actionPrintStickersPojedinacna(ActionEvent event){
			
			 // Delegates to printAction, which fills the same report files from a different
			 // sticker list.
			 printAction();
		}

		/**
		 * Same flow as actionPrintStickers, but the rows come from StampaStikera.getList, nothing
		 * is printed to the console, and the preview is titled "Povrat".
		 */
		private void printAction() {
			// putanja za stikere, bira se kojoj koasi zavrsava
			String reportFileName = "";
			if (cbFilterColumnNumber.getSelectionModel().getSelectedItem().equals("3x9 sa borderom"))
			{
				reportFileName = "rs/dorvenor/backoffice/jasper/stikeri/StikeriKalkulacijaPoKomadu.jasper";
			}
			else if (cbFilterColumnNumber.getSelectionModel().getSelectedItem().equals("4x10 bez bordera"))
			{
				reportFileName = "rs/dorvenor/backoffice/jasper/stikeri/StikeriKalkulacijaPoKomadu4x10.jasper";
			}

			// Povuci listu stampa stikera
			ObservableList<StampaStikera> dataList = StampaStikera.getList(controller, table.getSelectionModel().getSelectedItem().getDocumentID());
			JRBeanCollectionDataSource beanColDataSource = new JRBeanCollectionDataSource(dataList);

			//begin preview
			Map<String, Object> hm = new HashMap<String, Object>();
			// ime objekta
			hm.put("preduzece", cbObject.getSelectionModel().getSelectedItem().getName());

			JasperReport report;

			try {
				report = (JasperReport)JRLoader.loadObject(JRLoader.getResourceInputStream (reportFileName));
				JasperPrint jprint = JasperFillManager.fillReport(report, hm, beanColDataSource);
				JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(jprint);
				HashMap<String,Object> hm2 = new HashMap<String,Object>();
				hm2.put("report", printViewPane);

				controller.showModalDialog("Povrat", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());

			} catch (JRException e) {
			 	e.printStackTrace();
			}
		}

	// brisanje prijemnice
	@FXML
	public void actionDelete(ActionEvent event){
		try{
			// proverava da li je selektovana prijemnica
			if (table.getSelectionModel().getSelectedItem() != null){
				for (DocumentDetails details : DocumentDetails.getList(table.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection())){
				}
				// brise uplate
				ChangeConnection.getConnectionAdmin(controller);
				try {
					PaymentRecord.deleteByDocumentID(table.getSelectionModel().getSelectedItem().getDocumentID(), controller);
				} finally {
					ChangeConnection.getConnectionUser(controller);
				}
				// brise dokument
				table.getSelectionModel().getSelectedItem().updateDocument(controller.getSettings().getConnection());
				table.getItems().remove(table.getSelectionModel().getSelectedItem());
				Log.writeLog(controller.getUser(), "Brisanje prijemnice", controller.getSettings().getConnection());
			}
		}catch (SQLException e){
			e.printStackTrace();
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("title", "Brisanje prijemnice nije moguće!");
			hm.put("text", "\nPoruka o grešci:\n\n" + e.getLocalizedMessage());
			controller.showModalDialog("Brisanje prijemnice nije moguće!", ScreensController.DIALOG_ALLERT_TRGOVINA, hm, rootPane.getScene().getWindow());
		}
	}

	// stampa otpisa prijemnica
	@FXML
	public void actionPrintOtpis(ActionEvent event){

		// odabir reporta
		String reportFileName = "rs/dorvenor/backoffice/jasper/OtpisPrijemnica.jasper";
		Map<String, Object> hm = new HashMap<String, Object>();
		
		Document document = Document.getByID(table.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());
		// The memorandum setting for the current point of sale is passed as a file path only when
		// it names an existing regular file; otherwise an empty string is passed.
		File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
		if (file.exists() && file.isFile())
			hm.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
		else
			hm.put("memorandum", "");
		// The person with code "1" is passed to the report as "person".
		hm.put("person", Person.getByCode("1", controller.getSettings().getConnection()));
		hm.put("documentId", document.getDocumentID());
		hm.put("document", document);
		hm.put("object", cbObject.getSelectionModel().getSelectedItem());
		
		//begin preview
		JasperReport report;
		try {
		 	
			report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream (reportFileName));
			// Unlike actionPrint, this report is filled on the calling application thread, which
			// waits until filling finishes.
			JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
			JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
			HashMap<String, Object> hm2 = new HashMap<String, Object>();
			hm2.put("report", printViewPane);

			controller.showModalDialog("Stikeri", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());

		} catch (JRException e) {
		 	e.printStackTrace();
		}
	}

	// *** LOAD METHODS ***

	// Ucitavanje kombo boxa "Odeljenje"
	private void loadDepartment(){
		// Clearing and refilling fires the department listener, and selecting index 0 loads that
		// department's documents; with no departments nothing is selected and the table stays as
		// cleared.
		cbDepartment.getItems().clear();

		for (Department d : Department.getList(cbObject.getSelectionModel().getSelectedItem(), controller.getSettings().getConnection()))
			cbDepartment.getItems().add(d);

		if (!cbDepartment.getItems().isEmpty())
			cbDepartment.getSelectionModel().select(0);
	}

	// Ucitavanje tabele "Dokumenti"
	@FXML
	private void loadDocumentList(){
		// Cleared first, so on any failure below the table ends up empty.
		table.getItems().clear();

		try{
		// Only departments with a positive ID are queried. The supplier's ID is passed as is, with
		// -1 for the "all suppliers" entry. A NullPointerException from a missing department or
		// supplier selection is caught and ignored.
		if (cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID() > 0)

			table.setItems(Prijemnica.getList(Settings.fromLocalDate(dpDateFrom.getValue()), Settings.fromLocalDate(dpDateTo.getValue()), cbDepartment.getSelectionModel().getSelectedItem(), cbPerson.getSelectionModel().getSelectedItem().getPersonID(), controller));
		}catch(NullPointerException e){
			
		}
	}

	// *** EXPORT METHOD ***

	// Eksportovanje stavki prijemnice
	@FXML
	private void actionExport(){

		// Writes the selected department's ID into the selected row before export, so the XML uses
		// the department shown in the combo.
		Prijemnica p = table.getSelectionModel().getSelectedItem();
		Department d = cbDepartment.getSelectionModel().getSelectedItem();
		p.setDepartmentID(d.getDepartmentID());
		FileChooser fileChooser = new FileChooser();

		fileChooser.setTitle("Export Prijemnice");
		// Suggested name is "Prijemnica-" plus the department code and the document number, for
		// example "Prijemnica-A1-15.xml".
		fileChooser.setInitialFileName("Prijemnica-"+d.getCode()+"-"+p.getNumber()+".xml");
		//Set extension filter
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("XML files (*.xml)", "*.xml");
		fileChooser.getExtensionFilters().add(extFilter);

		//Show save file dialog
		File file = fileChooser.showSaveDialog(rootPane.getScene().getWindow());

		// Cancelling the dialog returns null and nothing is written.
		if (file != null) {
			try {
				// The extension check ignores case: "abc" becomes "abc.xml", while "ABC.XML" is
				// kept as is; export errors are only printed.
				if (file.getAbsolutePath().toUpperCase().endsWith(".XML"))
					p.exportToXml(file.getAbsolutePath(), controller);
				else
					p.exportToXml(file.getAbsolutePath()+".xml", controller);
			}catch (SQLException e) {
				e.printStackTrace();
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts a placeholder supplier with ID -1 first, then the supplier-category persons, and
	 * selects the placeholder so the list starts unfiltered by supplier.
	 */
	private void loadComboBoxPerson(){

		cbPerson.getItems().clear();

		Person p = new Person();
		p.setPersonID(-1);
		p.setName("Svi dobavljači");
		cbPerson.getItems().add(p);
		cbPerson.getItems().addAll(Person.getListByCategory(PersonCategory.SUPPLIER, true, controller.getSettings().getConnection()));

		cbPerson.getSelectionModel().selectFirst();
	}
}
