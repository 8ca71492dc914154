/*
 * Lists profakture for a date range in a multi-select table and lets the user add, view, edit,
 * print, delete, reserve or invoice them. setScreenParent must run before init, because init reads
 * the connection, the PROF document type and the start date through the ScreensController. init
 * then calls loadDocTable, which reloads documentList for the picked dates and the two check
 * boxes, puts it in the table and passes it to filter. filter wraps the table's items in a
 * filtered, sorted view driven by the text field. The reserve and invoice actions read the table's
 * current selection, write new documents, details and relationships, and reload the table when
 * done.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.RelationshipType;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentRelationship;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.document.Faktura;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.fical.FiscalPrinter;

public class PregledProfakturaController implements ControlledScreen{
	ScreensController controller;
	/**
	 * Set in init from the "PROF" code and read by loadDocTable, so loadDocTable must not run
	 * before init.
	 */
	DocumentType docType;
	/**
	 * Raw list from the database; the table itself ends up holding the sorted, filtered wrapper
	 * that filter builds around it.
	 */
	ObservableList<Document> documentList;
	@FXML private BorderPane rootPane;
	@FXML private ComboBox<rs.dorvenor.master.dal.Object> cbObject;
	@FXML TableView<Document> documentsTable;
	@FXML TableColumn<Document, Integer> tcDocBroj;
	@FXML TableColumn<Document, Date> tcDocDatum;
	@FXML TableColumn<Document, String> tcDocKomitent;
	@FXML TableColumn<Document, String> tcNote;
	@FXML TableColumn<Document, Double> tcDocVrednost;
	@FXML private TextField tfFilter;
	/**
	 * Kept so filter can detach the previous listener before it attaches a new one; otherwise each
	 * reload would add another listener that still filters an old list.
	 */
	private ChangeListener<String> filterListener;
	@FXML DatePicker dpWorkDayFrom;
	@FXML DatePicker dpWorkDayTo;
	@FXML private Button btnPrint;
	@FXML private Button btnFakturisi;
	@FXML private Button btndelete;
	@FXML private Button btnRezervisi;
	@FXML private Button btnIzmeni;
	@FXML private Button btnDodaj;
	@FXML private Button btnPregled;
	@FXML private CheckBox cbRealized;
	@FXML private CheckBox cbReservated;
	
	/**
	 * Wires the columns, the selection-driven button states and the reload triggers; the FXML
	 * loader calls it after injecting the fields, before init.
	 */
	public void initialize(){
		documentsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// PropertyValueFactory finds each value through the Document getter or property method
		// named by the string, so renaming those members empties the column without an error.
		tcDocBroj.setCellValueFactory(new PropertyValueFactory<Document, Integer>("Number"));
		tcDocDatum.setCellValueFactory(new PropertyValueFactory<Document, Date>("Date"));
		// Formats dates with the shared Settings formatter; empty or null cells clear their text
		// so reused cells do not keep an earlier row's date.
		tcDocDatum.setCellFactory(column -> {
            return new TableCell<Document, Date>() {
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        setText(Settings.getDateTimeFromatter().format(item));
                    }else{
                    	setText(null);
                    }
                }
            };
        });
		tcDocKomitent.setCellValueFactory(new PropertyValueFactory<Document, String>("personName"));
		tcNote.setCellValueFactory(new PropertyValueFactory<Document, String>("note2"));
		tcDocVrednost.setCellValueFactory(new PropertyValueFactory<Document, Double>("SumWithDiscount"));
		cbObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<rs.dorvenor.master.dal.Object>() {
			@Override
			public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> observable, rs.dorvenor.master.dal.Object oldValue,
					rs.dorvenor.master.dal.Object newValue) {
				
			}
		});
		documentsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Document>() {
			@Override
			public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue) {
			// With nothing selected, print, invoice, reserve and delete are disabled; add and edit
			// keep whatever state they had.
			if(newValue == null){
				btnPrint.setDisable(true);
				btnFakturisi.setDisable(true);
				btnRezervisi.setDisable(true);
				btndelete.setDisable(true);
			}else{
				// Realized and reserved documents are shown read-only: only print stays enabled
				// while either check box is ticked.
				if(cbRealized.isSelected() || cbReservated.isSelected()){
					btnDodaj.setDisable(true);
					btnIzmeni.setDisable(true);
					btnPrint.setDisable(false);
					btnFakturisi.setDisable(true);
					btnRezervisi.setDisable(true);
					btndelete.setDisable(true);
				}else{
					btnDodaj.setDisable(false);
					btnIzmeni.setDisable(false);
					btnPrint.setDisable(false);
					btnFakturisi.setDisable(false);
					btnRezervisi.setDisable(false);
					btndelete.setDisable(false);
				}
				
			}	
			}
		});
		// Picking a date in either picker reloads the table with the new range.
		dpWorkDayFrom.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				loadDocTable();
			}
		});
		
		dpWorkDayTo.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				loadDocTable();
			}
		});
		
	cbRealized.setOnAction(new EventHandler<ActionEvent>(){

		@Override
		public void handle(ActionEvent event) {

		// The two check boxes exclude each other: ticking one clears the other, and unticking
		// re-enables add and edit, which the selection listener may have disabled.
		if(cbRealized.isSelected()){
			documentsTable.setDisable(false);
			cbReservated.setSelected(false);
		}else{
			documentsTable.setDisable(false);
			btnDodaj.setDisable(false);
			btnIzmeni.setDisable(false);
			cbReservated.setSelected(false);
		}
			loadDocTable();
		}
	
	});
	
cbReservated.setOnAction(new EventHandler<ActionEvent>(){
		
		@Override
		public void handle(ActionEvent event) {

		if(cbReservated.isSelected()){
			documentsTable.setDisable(false);
			cbRealized.setSelected(false);
		}else{
			documentsTable.setDisable(false);
			btnDodaj.setDisable(false);
			btnIzmeni.setDisable(false);
			cbRealized.setSelected(false);
		}
			loadDocTable();
		}
	});


	}
		
	@Override
	public void setScreenParent(ScreensController screenPage) {
		this.controller = screenPage;	
	}

	@Override
	public void init() {
		// For program kinds 4 and 0 the root pane's stylesheets are replaced by the two trgovina
		// sheets.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		} 
		docType = DocumentType.getByCode("PROF", controller.getSettings().getConnection());
		// Fills the object combo from the database and selects the first entry when there is one.
		for(rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection())){
			cbObject.getItems().add(o);
		}
		if(cbObject.getItems().size() > 0){
			cbObject.getSelectionModel().select(0);
		}
		// The range runs from the date of the last open work day up to today, so both pickers hold
		// a value before loadDocTable reads them.
		dpWorkDayFrom.setValue(Settings.fromDate(WorkDay.getLastOpenWD(controller).getDate()));
		dpWorkDayTo.setValue(LocalDate.now());
		loadDocTable();
	}

	@Override
	public void setParameter(Object parameter) {
		
	}

	@Override
	public Object getParameter() {
		return null;
	}
	
	@FXML
	private void actionAdd(){
		// The "profaktura" key holds null here, while actionChange passes the selected document to
		// the same details screen.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("profaktura", null);
		int result = controller.showModalDialog("Profaktura - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_PROFAKTURA_DETAILES, hm, rootPane.getScene().getWindow());
		// Reloads only when the dialog ends with OK; a cancelled dialog leaves the table as it
		// was.
		if(result == ScreensController.MODAL_RESULT_OK){
			loadDocTable();
		}
	}
	
	@FXML
	private void actionShow(){
		if(documentsTable.getSelectionModel().getSelectedItem() != null){
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);
			hm.put("profaktura", documentsTable.getSelectionModel().getSelectedItem());
			controller.showModalDialog("Profaktura - Detalji - Pregled", ScreensController.SCREEN_BACKOFFICE_DOC_PROFAKTURA_DETAILES_VIEW, hm, rootPane.getScene().getWindow());
		}
	}
	
	@FXML
	private void actionChange(){
		if(documentsTable.getSelectionModel().getSelectedItem() != null){
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);
			hm.put("profaktura", documentsTable.getSelectionModel().getSelectedItem());
			int result = controller.showModalDialog("Profaktura - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_PROFAKTURA_DETAILES, hm, rootPane.getScene().getWindow());
			if(result == ScreensController.MODAL_RESULT_OK){
				loadDocTable();
			}
		}
	}
	
	@FXML
	private void actionPrint() {
		// Wraps the selected document in a Faktura so the profaktura layout can be printed for it.
		Faktura f = new Faktura();
		f.setDocument(documentsTable.getSelectionModel().getSelectedItem());
		f.printProfaktura(controller, rootPane.getScene().getWindow());
	}
	
	@FXML
	private void actionDelete(){
			try {
				// The detail rows are deleted before the document header; an SQLException only
				// shows an alert, and the table is reloaded in both cases.
				DocumentDetails.deleteDetailes(documentsTable.getSelectionModel().getSelectedItem(), controller.getSettings().getConnection());
				documentsTable.getSelectionModel().getSelectedItem().delete(controller);
			} catch (SQLException e) {
				e.printStackTrace();
				controller.alert("Greska", "Doslo je do greske prilikom brisanja profakture.", rootPane.getScene().getWindow());
			}
			loadDocTable();
		}
	
	@FXML
	private void actionRezervisi(){
		ObservableList<DocumentDetails > detailList = FXCollections.observableArrayList();
		ObservableList<DocumentDetails > newList = FXCollections.observableArrayList();
		String note = "Profakture broj: ";
		String note2 = "";
		// The focused item's komitent is the reference: with profakture of komitenti 5, 5 and 8
		// selected, the loop stops at 8 and nothing is written.
		long personID = documentsTable.getSelectionModel().getSelectedItem().getPersonID();
		boolean provera = false;
		for(Document document : documentsTable.getSelectionModel().getSelectedItems()){
			if(document.getPersonID() != personID){
				provera = true;
				break;
			}
		}
		if(provera){
			controller.alert("Obavestenje", "Odabrali ste razlicite komitente, proverite selektovane profakture", rootPane.getScene().getWindow());
		return;
		}
		// The expiry date is asked first: a cancelled dialog leaves the profakture unmarked and
		// creates no reservation.
		Date datum = getDate();
		if(datum == null){
			return;
		}
		// Each source profaktura is marked reserved and saved right away.
		for(Document document : documentsTable.getSelectionModel().getSelectedItems()){
		// Collects every detail line of every selected profaktura, builds the note from their
		// numbers, and keeps the note2 of the last one.
		detailList.addAll(DocumentDetails.getObeservableList(document.getDocumentID(), controller.getSettings().getConnection()));
		note += document.getNumber() + ", ";
		note2 = document.getNote2();
		document.setReservated(true);
			try {
				document.update(controller);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		Document reservation = new Document();
		reservation.setSysDTCreated(new Date());
		// The number is the next one for the "RE" type at the current point of sale, and the
		// status starts as "U izradi".
		reservation.setNumber(Document.getNextNumber(DocumentType.getByCode("RE", controller.getSettings().getConnection()).getDocumentTypeID(), controller.getPointOfSale().getPointOfSaleID(), controller));
		reservation.setDocumentStatusID(DocumentStatus.getStatusByName(controller, "U izradi").getDocumentStatusID());
		reservation.setDocumentTypeID(DocumentType.getByCode("RE", controller.getSettings().getConnection()).getDocumentTypeID());
		reservation.setSysUserAddID(controller.getUser().getUserID());
		reservation.setDate(new Date());
		// The reservation is inserted with the picked expiry date; a cancelled dialog returned
		// above without creating the document.
		reservation.setDeliveryDate(datum);
		reservation.setYear(Calendar.getInstance().get(Calendar.YEAR));
		reservation.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
		reservation.setPersonID(documentsTable.getSelectionModel().getSelectedItem().getPersonID());
		reservation.setReservated(true);
		// The total is taken over all collected lines before they are merged, for example 2 × 50 +
		// 1 × 30 = 130; merging changes neither product nor sum.
		double sum = 0;
		for(DocumentDetails documentDetails : detailList){
			sum += documentDetails.getQuantity() * documentDetails.getPriceWithDiscount();
		}
		// Drops the trailing ", ", so "Profakture broj: 12, 15, " is stored as "Profakture broj:
		// 12, 15".
		reservation.setNote(note.substring(0, note.length() - 2));
		reservation.setNote2(note2);
		reservation.setSum(sum);
		reservation.setSumWithDiscount(sum);
		// The id returned by insert ties the detail copies and the relationships below to the
		// reservation.
		long id = reservation.insert(controller);
		//KORIGUJE STAVKE SKLONI DUPLE
		for(DocumentDetails documentDetails : detailList){
			boolean ubaci = true;
			for(DocumentDetails ddDetails : newList){
				if(ddDetails.getProductID() == documentDetails.getProductID() && ddDetails.getPriceWithDiscount() == documentDetails.getPriceWithDiscount()){
					// Changes the quantity of the first loaded DocumentDetails object in place;
					// the merged objects themselves are what gets inserted below.
					ddDetails.setQuantity(ddDetails.getQuantity() + documentDetails.getQuantity());
					ubaci = false;
				}
			}
			if(ubaci) {
				newList.add(documentDetails);
			}
		}
		
		// Each merged line is reset to id -1, stamped with the current user and time, and inserted
		// under the reservation's id.
		for(DocumentDetails documentDetails : newList){
			documentDetails.setDocumentDetailsID(-1);
			documentDetails.setSysDTCreated(new Date());
			documentDetails.setSysUserAddID(controller.getUser().getUserID());
			documentDetails.setDocumentID(id);
			documentDetails.insert(controller.getSettings().getConnection());
		}
		
		// Adds one "Profaktura - Rezervacija" relationship per source profaktura, with the
		// profaktura as parent and the reservation as child.
		for(Document document : documentsTable.getSelectionModel().getSelectedItems()){
		DocumentRelationship documentRelationship = new DocumentRelationship();
		documentRelationship.setActive(true);
		documentRelationship.setDocumentChildID(id);
		documentRelationship.setDocumentParentID(document.getDocumentID());
		documentRelationship.setRelationshipTypeID(RelationshipType.getByName(controller, "Profaktura - Rezervacija").getRelationshipTypeID());
		documentRelationship.setSysDTCreated(new Date());
		documentRelationship.setSysUserAddID(controller.getUser().getUserID());
		documentRelationship.insert(controller.getSettings().getConnection());
		}
		loadDocTable();
		
	}
	
	@FXML
	private void actionFakturisi(){
		documentsTable.getSelectionModel().getSelectedItem().setRealized(true);
		documentsTable.getSelectionModel().getSelectedItem().updateRealized(controller);

		// Loading the profaktura twice gives two separate objects, so the racun's and the
		// faktura's fields can be set without touching each other.
		Document documentRacun = Document.getByID(documentsTable.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());
		documentRacun.setDocumentTypeID(DocumentType.getByCode("R", controller.getSettings().getConnection()).getDocumentTypeID());
		documentRacun.setPaymentMethodID(5);
		// Each copy gets the next number of its own type, today's dates and the last open work
		// day; the faktura has no delivery date.
		documentRacun.setNumber(Document.getNextNumber(documentRacun.getDocumentTypeID(), documentRacun.getPointOfSaleID(), controller));
		documentRacun.setDate(new Date());
		documentRacun.setDeliveryDate(new Date());
		documentRacun.setCurrencyDate(new Date());
		documentRacun.setWorkDayID(WorkDay.getLastOpenWD(controller).getWorkDayID());
		
		Document documentFaktura = Document.getByID(documentsTable.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection());
		documentFaktura.setDocumentTypeID(DocumentType.getByCode("F", controller.getSettings().getConnection()).getDocumentTypeID());
		documentFaktura.setPaymentMethodID(5);
		documentFaktura.setNumber(Document.getNextNumber(documentFaktura.getDocumentTypeID(), documentRacun.getPointOfSaleID(), controller));
		documentFaktura.setDate(new Date());
		documentFaktura.setDeliveryDate(null);
		documentFaktura.setCurrencyDate(new Date());
		documentFaktura.setWorkDayID(WorkDay.getLastOpenWD(controller).getWorkDayID());
		
		// The racun is inserted first, because its id becomes the parent of the relationship and
		// the document of the copied detail lines.
		long racun = documentRacun.insert(controller);
		long faktura = documentFaktura.insert(controller);
		DocumentRelationship documentRelationship = new DocumentRelationship();
		documentRelationship.setDocumentParentID(racun);
		documentRelationship.setDocumentChildID(faktura);
		documentRelationship.setActive(true);
		documentRelationship.setSysUserAddID(controller.getUser().getUserID());
		documentRelationship.setRelationshipTypeID(1);				
		documentRelationship.insert(controller.getSettings().getConnection());
		
		// The profaktura's detail lines are copied only to the racun; the faktura gets none here.
		for(DocumentDetails dd : DocumentDetails.getObeservableList(documentsTable.getSelectionModel().getSelectedItem().getDocumentID(), controller.getSettings().getConnection())){
			dd.setDocumentID(racun);
			dd.setSysDTCreated(new Date());
			dd.setSysDTEdit(null);
			dd.setSysUserAddID(controller.getUser().getUserID());
			dd.setSysUserEditID(controller.getUser().getUserID());
			dd.insert(controller.getSettings().getConnection());
		}
		// Fiscal printing is optional; when chosen, a progress window opens and the printer is
		// driven on a separate thread so the UI keeps responding.
		int result = controller.yesNoDialog("Pitanje", "Da li želite da štampate fiskali račun?", rootPane.getScene().getWindow());
		if(result == ScreensController.MODAL_RESULT_YES){
			runTask();
			new Thread(){
				public void run(){
					try{
				   	// The value printCopy returns is stored as the racun's full number and the
				   	// printer's IBFM as its alternative number, on a freshly loaded copy of the
				   	// racun.
				   	String BI = FiscalPrinter.printCopy(documentRacun, controller.getSettings().getFiscalFolder(), controller.getUser(), false, controller.getSettings().getConnection());  
	
				   	Document d = Document.getByID(documentRacun.getDocumentID(), controller.getSettings().getConnection());
			    	d.setFullNumber(BI);
					d.setAlternativeFullNumber(FiscalPrinter.getIBFM(controller.getSettings().getFiscalFolder()));
					d.update(controller);
					}
					catch(SQLException e){
						// The alert is posted with Platform.runLater because JavaFX controls may
						// only be touched on the application thread, not on this worker thread.
						Platform.runLater(new Runnable() {
				             @Override
				             public void run() {
				                             									    
									controller.alert("Greška prilikom snimanja računa!", "Došlo je do greške prilikom snimanja računa. \nPoruka greške: \n" + e.getMessage(), rootPane.getScene().getWindow());
								
				             }
						});
						// Besides the alert, the failure is written to the log with the point of
						// sale's name.
						Log.writeLog(controller.getUser(), "PointOfSale: " + controller.getPointOfSale().getName() + " " + e.getLocalizedMessage(), controller.getSettings().getConnection());	
						e.printStackTrace();
					}
				}
			}.start();
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		} 
		Faktura f = new Faktura();
		f.setDocument(documentRacun);
		// The racun is printed in the excise layout when it has excise, otherwise in the regular
		// layout; this runs whether or not fiscal printing was chosen.
		if(documentRacun.getExciseExists(controller)){
		f.printExcise(controller, rootPane.getScene().getWindow());
		} else {
		f.print(controller, rootPane.getScene().getWindow());
		}
		loadDocTable();
	}
	
	/**
	 * Both pickers must hold a date; LocalDate.toString gives the ISO yyyy-MM-dd form that is
	 * passed on as text.
	 */
	private void loadDocTable() {
		documentList = Document.getProfakturaList(docType.getDocumentTypeID(), dpWorkDayFrom.getValue().toString(), dpWorkDayTo.getValue().toString(), cbRealized.isSelected(), cbReservated.isSelected(), controller);
		// Sets the raw list before calling filter, because filter wraps whatever the table holds
		// at that moment.
		documentsTable.setItems(documentList);
		filter();
	}
	
	/**
	 * Shows a small utility window owned by the main window, with a label and a progress spinner
	 * bound to a background Task; the window hides when that task succeeds.
	 */
	public void runTask() {
		double wndwWidth = 300.0;
		Label updateLabel = new Label("Stampa računa u toku...");
		updateLabel.setStyle("-fx-text-fill: white;  -fx-font-size: 20px; -fx-alignment: CENTER;");
		updateLabel.setPrefWidth(wndwWidth);
		ProgressIndicator progress = new ProgressIndicator();
		progress.setPrefWidth(wndwWidth);
		VBox updatePane = new VBox();
		updatePane.setPadding(new Insets(10));
		updatePane.setSpacing(5);
		updatePane.setStyle("-fx-background-color: #21252e;\t-fx-border-width: 1px; -fx-border-color: #7CB72A;");
		updatePane.getChildren().addAll(updateLabel, progress);
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		final Stage taskUpdateStage = new Stage();

		taskUpdateStage.setScene(new Scene(updatePane));
		taskUpdateStage.initOwner(rootPane.getScene().getWindow());
		taskUpdateStage.initStyle(StageStyle.UTILITY);
		taskUpdateStage.show();

		Task<Void> longTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				int max = 50;
				for (int i = 1; i <= max && isCancelled(); i++) {
					updateProgress(i, max);
					updateMessage("Task part " + String.valueOf(i) + " complete");
				}
				return null;
			}
		};
		
		longTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				taskUpdateStage.hide();
			}
		});
		
		// Binding to the Task's properties lets the worker thread update the label and spinner
		// without touching the controls directly.
		progress.progressProperty().bind(longTask.progressProperty());
		updateLabel.textProperty().bind(longTask.messageProperty());
		taskUpdateStage.show();
		new Thread(longTask).start();
	}
	
	/**
	 * Asks for the reservation's expiry date in a modal dialog that places a LocalDateTime under
	 * "datumIstekaRezervacije" in the shared map.
	 */
	private Date getDate(){
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		int result = controller.showModalDialog("Odaberi datum", ScreensController.SCREEN_BACKOFFICE_ODABERI_DATUM_REZERVACIJE, hm, rootPane.getScene().getWindow());
		if(result == ScreensController.MODAL_RESULT_OK){
			return Settings.DatefromLocalDateTime((LocalDateTime) hm.get("datumIstekaRezervacije"));
		} else {
			controller.alert("Obavestenje", "Morate odabrati datum do kada vazi rezervacija", rootPane.getScene().getWindow());
			return null;
		}
	}
	/**
	 * Rebuilds the filter chain over the list just loaded, so the text field and column sorting
	 * act on current data.
	 */
	private void filter(){
		// Starts with a predicate that lets every document through.
		FilteredList<Document> filteredData = new FilteredList<>(documentsTable.getItems(), p -> true);
		if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
		filterListener = (observable, oldValue, newValue) -> {
			filteredData.setPredicate(document -> {
					// If filter text is empty, display all documents.
					if (newValue == null || newValue.isEmpty()) {
						return true;
					}
					// Compare the document's person name and first/last name with filter text.
					String lowerCaseFilter = newValue.toLowerCase();
					// Loads the Person of each document for every keystroke; a document whose
					// person is not found never matches non-empty text.
					Person person = Person.getById(document.getPersonID(), controller);
					if (person != null &&  person.getName().toLowerCase().contains(lowerCaseFilter)) {
						return true; // Filter matches name.
					} else if (person != null && person.getFirstLastName().toLowerCase().contains(lowerCaseFilter)) {
						return true; // Filter matches first and last name.
					}
					return false; // Does not match.
			});
		};
		tfFilter.textProperty().addListener(filterListener);
		// Wrap the FilteredList in a SortedList. 
		SortedList<Document> sortedData = new SortedList<>(filteredData);
		// Bind the SortedList comparator to the TableView comparator.
		sortedData.comparatorProperty().bind(documentsTable.comparatorProperty());
		// Add sorted (and filtered) data to the table.
		documentsTable.setItems(sortedData);
	}
}
