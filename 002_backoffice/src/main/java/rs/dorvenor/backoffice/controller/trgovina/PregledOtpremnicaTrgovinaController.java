/*
 * Lists delivery notes of one document type between two picked dates and turns selected notes into
 * invoices or cash bills, besides editing, printing, deleting and exporting them. The table is
 * reloaded from the database through loadDocTable whenever the dates, the invoiced-notes checkbox
 * or a dialog result call for it, and the filter field narrows the loaded rows in place. Invoicing
 * first retypes the selected notes to FOT in one transaction while gathering their items into
 * listDetailsFaktura. Then createFaktura (which calls createBill) or createGotovinski writes new
 * documents from that list. The screen framework must call setScreenParent before init and
 * setParameter before any action, since the actions read controller, hm and the lock settings.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Year;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import rs.dorvenor.backoffice.controller.document.DocumentLocker;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.document.Faktura;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.CashBuyer;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.fical.FiscalPrinter;

/**
 * Screen controller that keeps the current document type, the lock settings and the items of an
 * invoice in progress as fields shared by its handlers.
 */
public class PregledOtpremnicaTrgovinaController implements ControlledScreen {

	// parameters
	private ScreensController controller;
	/**
	 * Type whose documents loadDocTable fetches: OT normally, FOT while the invoiced-notes
	 * checkbox is ticked.
	 */
	private DocumentType docType;
	/**
	 * List last fetched by loadDocTable; the filter replaces the table items with a subset, so the
	 * table can hold a different list than this one.
	 */
	private ObservableList<Document> documentList;
	/**
	 * Items copied from the selected notes in actionFaktura and cleared at the start of each
	 * invoicing; createFaktura, createBill and createGotovinski write these same objects under
	 * their own new document ids, so the list must be filled before they run.
	 */
	private ObservableList<DocumentDetails> listDetailsFaktura = FXCollections.observableArrayList();
	/**
	 * otpremnicaFaktura is the document handed to createFaktura or createGotovinski;
	 * otpremnicaBill is the bill createBill adds for a transfer invoice.
	 */
	private Document otpremnicaFaktura, otpremnicaBill;
	/**
	 * personId is the customer of the first selected note in the transfer branch and also the
	 * person createBill puts on the bill; cashbuyerId is the cash buyer found or inserted in the
	 * cash branch.
	 */
	private long personId, cashbuyerId;
	/**
	 * Parameter map taken in setParameter and reused for every modal dialog; entries put by one
	 * action stay in it for later ones, and dialogs return results such as paymentMethod through
	 * it.
	 */
	private HashMap<String, Object> hm;
	/**
	 * Payment method the picker dialog left in hm; it chooses between the transfer and the cash
	 * invoicing branch.
	 */
	private PaymentMethod paymentMethod;
	
	private DocumentLocker docLocker;
	/**
	 * Date of the last locked document, handed to the new-note dialog through hm.
	 */
	private LocalDate lastDocumentLockDate;
	/**
	 * Boolean.parseBoolean gives true only for the text true in any letter case, so a missing or
	 * different setting means locking is off and locked documents can still be edited and deleted
	 * here.
	 */
	private boolean documentLockIsActive;

	// FXML 
	@FXML private BorderPane rootPane;
	@FXML private TableView<Document> documentsTable;
	@FXML private TableColumn<Document, Integer> tcDocBroj;
	@FXML private TableColumn<Document, Date> tcDocDatum;
	@FXML private TableColumn<Document, String> tcDocKomitent;
	@FXML private TableColumn<Document, String> tcZakljucan;	
	@FXML private TableColumn<Document, Double> tcDocVrednost;
	@FXML private Button btnEdit;
	@FXML private Button btnPrint;
	@FXML private Button btnInvoice;
	@FXML private Button btnCSV;
	@FXML private Button btnDelete;
	@FXML private TextField tfFilter;
	/**
	 * Range bounds passed to Document.getProfakturaList as yyyy-MM-dd text; both must hold a value
	 * before loadDocTable runs.
	 */
	@FXML DatePicker dpWorkDayFrom, dpWorkDayTo;
	/**
	 * When ticked, the table shows FOT documents and the action panel is hidden.
	 */
	@FXML private CheckBox cbFakturisaneOtpremnice;
	/**
	 * Selects non-fiscal printing in actionPrint.
	 */
	@FXML private CheckBox cbNefiskalnaStampa;
	@FXML private VBox actionPanel;
	/**
	 * Made visible when a locked document is selected while locking is active, and hidden when an
	 * unlocked one is selected.
	 */
	@FXML private Label lblZakljucaniDokumentiUpozorenje;
	
	/**
	 * Wires the columns and the two listeners; the cell factories read controller only when cells
	 * are rendered, not during this call.
	 */
	public void initialize() {
		
		tcDocBroj.setCellValueFactory(new PropertyValueFactory<Document, Integer>("Number"));
		tcDocDatum.setCellValueFactory(new PropertyValueFactory<Document, Date>("Date"));
		tcDocDatum.setCellFactory(column -> {
		    return new TableCell<Document, Date>() {
		        @Override
		        protected void updateItem(Date item, boolean empty) {
		            super.updateItem(item, empty);
		            if (item != null && !empty) {
		                // Dates are shown through the shared formatter from Settings; empty rows
		                // get no text so reused cells don't keep an old date.
		                setText(Settings.getDateTimeFromatter().format(item));
		            } else {
		                setText(null);
		            }
		        }
		    };
		});
		// Looks up the Person for every rendered cell and exposes its Name bean property as the
		// cell value; if the builder throws NoSuchMethodException, the factory returns null and
		// the cell shows nothing.
		tcDocKomitent.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Document,String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<Document, String> param) {						
				try {
					Person person = Person.getById(param.getValue().getPersonID(), controller);					
					return JavaBeanStringPropertyBuilder.create().bean(person).name("Name").build();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}				
				return null;
			}
		});
		tcZakljucan.setCellValueFactory(cellData -> {
	        return new ReadOnlyStringWrapper(cellData.getValue().isLocked() ? "DA" : "NE");
	    });
		// The value column shows the discounted total, not the gross sum.
		tcDocVrednost.setCellValueFactory(new PropertyValueFactory<Document, Double>("SumWithDiscount"));
		
		// Switching the checkbox swaps docType between FOT and OT and reloads the table; the
		// action panel is hidden for FOT documents.
		cbFakturisaneOtpremnice.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				try {									
					if (newValue == true) {
						actionPanel.setVisible(false);
						docType = null;
						docType = DocumentType.getByCode("FOT", controller.getSettings().getConnection());
						loadDocTable();						
					} else {
						actionPanel.setVisible(true);
						docType = null;
						docType = DocumentType.getByCode("OT", controller.getSettings().getConnection());
						loadDocTable();
					}
				} catch (NullPointerException e) {
					
				}
			}
		});
		
		// Enables the buttons only while a row is selected. With locking active, a locked document
		// keeps export, invoice and print but loses edit and delete, and the warning label
		// appears. With several rows selected only the item reported by selectedItemProperty is
		// checked; actionDelete checks each row itself.
		documentsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Document>() {
			@Override
			public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue) {
				if (newValue == null) {
					btnCSV.setDisable(true);
					btnDelete.setDisable(true);
					btnInvoice.setDisable(true);
					btnPrint.setDisable(true);
					btnEdit.setDisable(true);
				} else {					
					if (documentLockIsActive && newValue.isLocked()) {
						btnCSV.setDisable(false);
						btnDelete.setDisable(true);
						btnInvoice.setDisable(false);
						btnPrint.setDisable(false);
						btnEdit.setDisable(true);
						lblZakljucaniDokumentiUpozorenje.setVisible(true);
					} else {
						btnCSV.setDisable(false);
						btnDelete.setDisable(false);
						btnInvoice.setDisable(false);
						btnPrint.setDisable(false);
						btnEdit.setDisable(false);
						lblZakljucaniDokumentiUpozorenje.setVisible(false);
					}
				}
			}
		});
		
	}

	@Override
	public void setScreenParent(ScreensController screenPage) {
		this.controller = screenPage;
	}

	@Override
	public void init() {
		// When getVrstaPrograma returns 4 or 0, the pane's stylesheets are replaced by the two
		// trgovina sheets.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		// Starts on OT documents for today only; loadDocTable needs docType and both dates set
		// first.
		docType = DocumentType.getByCode("OT", controller.getSettings().getConnection());
		dpWorkDayFrom.setValue(LocalDate.now());
		dpWorkDayTo.setValue(LocalDate.now());
		loadDocTable();
		// Filtering works on the rows currently in the table. A shorter text first reloads from
		// the database, because rows removed by the longer text are gone. A row is then kept when
		// any column's cell value, as lower-case text, contains the lower-cased filter. For
		// example, typing ab and then deleting b reloads all rows and keeps those with a in any
		// column.
		tfFilter.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (oldValue != null && (newValue.length() < oldValue.length())) {
					loadDocTable();
				}
				String value = newValue.toLowerCase();
				String entry;
				ObservableList<Document> subentries = FXCollections.observableArrayList();
				long count = documentsTable.getColumns().stream().count();
				for (int i = 0; i < documentsTable.getItems().size(); i++) {
					for (int j = 0; j < count; j++) {
						// getCellData gives the raw value, so the date column is matched on
						// Date.toString rather than on the formatted cell text, and the lock
						// column on DA or NE.
						entry = "" + documentsTable.getColumns().get(j).getCellData(i);
						if (entry.toLowerCase().contains(value)) {
							subentries.add(documentsTable.getItems().get(i));
							break;
						}
					}
				}
				// The table now holds this new list, not documentList, until the next reload.
				documentsTable.setItems(subentries);
			}
		});
	}

	/**
	 * Reads the lock state and keeps the caller's map, cast to a HashMap with String keys. It also
	 * hooks both date pickers so that any date change reloads the table.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setParameter(Object parameter) {
		docLocker = new DocumentLocker(controller);
		lastDocumentLockDate = docLocker.getLastLockedDocumentDate();		
		documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
		hm =  (HashMap<String, Object>) parameter;
		dpWorkDayFrom.valueProperty().addListener((observable, oldDate, newDate) -> loadDocTable());
		dpWorkDayTo.valueProperty().addListener((observable, oldDate, newDate) -> loadDocTable());
		// Multiple selection lets actionDelete and actionFaktura work on several notes at once.
		documentsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	}
	
	@Override
	public Object getParameter() {
		return null;
	}

	// ACTIONS
	
	@FXML
	private void actionNew(ActionEvent event) {
		// otpremnica is reset to null so that a note left in the shared map by an earlier edit
		// isn't passed on; the table is reloaded only when the dialog ends with MODAL_RESULT_OK.
		hm.put("rootPane", rootPane);
		hm.put("controller", controller);
		hm.put("otpremnica", null);		
		// The department is looked up from the current point of sale on every call.
		hm.put("department", Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()));			
		hm.put("lastDocumentLockDate", lastDocumentLockDate);		
		int result = controller.showModalDialog("Otpremnica - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_OTPREMNICA_DETAILES,  hm, rootPane.getScene().getWindow());
		if (result == ScreensController.MODAL_RESULT_OK) {					
			loadDocTable();			
		}		
	}

	/**
	 * Opens the same details dialog for the row given by getSelectedItem, even when several rows
	 * are selected. selectAllProducts stays true in hm afterwards, since nothing here removes it.
	 */
	@FXML
	private void actionEdit(ActionEvent event) {
		if (documentsTable.getSelectionModel().getSelectedItem() != null) {					
			hm.put("controller", controller);
			hm.put("department", Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()));
			hm.put("otpremnica", documentsTable.getSelectionModel().getSelectedItem());
			hm.put("selectAllProducts", true);
			int result = controller.showModalDialog("Početno stanje - Detalji", ScreensController.SCREEN_BACKOFFICE_DOC_OTPREMNICA_DETAILES,  hm, rootPane.getScene().getWindow());
			if (result == ScreensController.MODAL_RESULT_OK) {				
				loadDocTable();
			}
		}
	}	
	
	/**
	 * The non-fiscal checkbox is tested before the selection, so when it is ticked the selected
	 * item goes straight to FiscalPrinter. Otherwise a selected note is printed as a pro-forma
	 * through a Faktura wrapping it, and no selection gives an alert.
	 */
	@FXML
	private void actionPrint() {
		if (cbNefiskalnaStampa.isSelected()) {
		
			FiscalPrinter.printNonFiscalOtpremnicaPregled(controller, documentsTable.getSelectionModel().getSelectedItem());
		
		} else if (documentsTable.getSelectionModel().getSelectedItem() != null) {
			
			Faktura f = new Faktura();
			f.setDocument(documentsTable.getSelectionModel().getSelectedItem());
			f.printProfaktura(controller, rootPane.getScene().getWindow());
		
		} else {
			
			controller.alert("Obavestenje", "Odaberite dokument iz tabele radi stampe", rootPane.getScene().getWindow());		
		
		}		
	}	
	
	/**
	 * Deletes each selected note, skipping locked ones while locking is active. An SQLException
	 * stops the loop, so notes after the failing one remain and the table isn't reloaded. Clearing
	 * the filter afterwards fires the filter listener, which reloads once more if the text was not
	 * already empty.
	 */
	@FXML
	private void actionDelete() {	
		if (documentsTable.getSelectionModel().getSelectedItem() != null) {
			// The count is read once; the selection doesn't change inside the loop because the
			// table is reloaded only after it.
			int brojSelektovanih = documentsTable.getSelectionModel().getSelectedItems().size();
			try {
				for (int i = 0; i < brojSelektovanih; i++) {
					if (documentLockIsActive && documentsTable.getSelectionModel().getSelectedItems().get(i).isLocked()) {
						continue;
					}
					Document.delete(documentsTable.getSelectionModel().getSelectedItems().get(i).getDocumentID(), controller.getSettings().getConnection());	
				}
				loadDocTable();
				tfFilter.setText("");
			} catch (SQLException e) {
				e.printStackTrace();
			}		
		} else {		
			controller.alert("Obavesetenje", "Morate odabrati otpremnicu za brisanje", rootPane.getScene().getWindow());		
		}	
	}
	
	/**
	 * The payment method picker decides the branch, then the selected notes are retyped and new
	 * documents are written from their items. A cancelled picker returns before anything changes.
	 */
	@FXML 
	private void actionFaktura() {
		if (documentsTable.getSelectionModel().getSelectedItem() != null) {
			
			hm.put("controller", controller);
			hm.put("selectedPaymentMethodID", -1);
			int res = controller.showModalDialog("Odabir nacina placanja fakture", ScreensController.SCREEN_BACKOFFICE_PAYMENT_METHOD_PICKER, hm, rootPane.getScene().getWindow());
			if (res == ScreensController.MODAL_RESULT_OK) {				
				paymentMethod = (PaymentMethod) hm.get("paymentMethod");				
			} else {
				return;
			}

			// VIRMANSKO UPLACIVANJE
			if (paymentMethod.getPaymentMethodID() == PaymentMethod.getByCode("F", controller.getSettings().getConnection()).getPaymentMethodID()) {	
				listDetailsFaktura.clear();
				// The first selected note's customer becomes the invoice's customer and the
				// reference for the check below.
				personId = documentsTable.getSelectionModel().getSelectedItems().get(0).getPersonID();
				otpremnicaFaktura = new Document();   						
				otpremnicaFaktura.setPersonID(personId);															
				otpremnicaFaktura.setDocumentID(-1);
				
				// All selected notes must share that customer; one mismatch clears the selection
				// and returns before anything is written.
				for (Document document : documentsTable.getSelectionModel().getSelectedItems()) {
					if (document.getPersonID() != personId) {
						controller.alert("Obavestenje", "Izabrane otpremnice imaju razlicite kupce", rootPane.getScene().getWindow());
						documentsTable.getSelectionModel().clearSelection();
						return;								
					}				
				}			
				
				// The notes are retyped in one transaction: when one can't be (a locked note), none
				// is, and no invoice is made.
				try {
					controller.getSettings().getConnection().setAutoCommit(false);
					for (Document document : documentsTable.getSelectionModel().getSelectedItems()) {

						for (DocumentDetails documentDetails : DocumentDetails.getObeservableList(document.getDocumentID(), controller.getSettings().getConnection())) {
							// DocumentID -1 marks each item as new, so createFaktura inserts it
							// under the invoice instead of updating the note's row.
							documentDetails.setDocumentID(-1);
							listDetailsFaktura.add(documentDetails);	
						}

						// Retyping to FOT moves the note from the OT list to the invoiced list.
						document.setDocumentTypeID(DocumentType.getByCode("FOT", controller.getSettings().getConnection()).getDocumentTypeID());
						document.update(controller);

					}
					controller.getSettings().getConnection().commit();
				} catch (SQLException e) {
					e.printStackTrace();
					try {
						// Rollback undoes the retyping of notes already updated in this loop.
						controller.getSettings().getConnection().rollback();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					controller.alert("Greška", "Otpremnice nisu fakturisane", rootPane.getScene().getWindow());
					return;
				} finally {
					try {
						// Auto-commit is restored on every path, so later writes on the shared
						// connection commit one by one.
						controller.getSettings().getConnection().setAutoCommit(true);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				// The invoice and its bill are written after the commit, with auto-commit back on,
				// so they are not part of the retyping transaction.
				createFaktura(otpremnicaFaktura);
				loadDocTable();

			// GOTOVINSKO UPLACIVANJE
			} else {

				listDetailsFaktura.clear();

				// The cash branch uses the first selected note's person and does not compare
				// customers across the selection.
				Person person = Person.getById(documentsTable.getSelectionModel().getSelectedItems().get(0).getPersonID(), controller);

				// CashBuyer.getByPib is dereferenced directly, so a missing cash buyer for this
				// PIB shows up as a NullPointerException. In that case a cash buyer is created
				// from the person's data. If that insert fails, invoicing stops.
				try {
					cashbuyerId = CashBuyer.getByPib(person.getPIB(), controller).getCashBuyerID();
				} catch (NullPointerException e) {
					CashBuyer buyer = new CashBuyer();
					buyer.setName(person.getName());
					buyer.setPIB(person.getPIB());
					buyer.setAddress(person.getAddress());
					buyer.setCity(person.getCity());
					buyer.setZIP(person.getZIP());
					buyer.setSysUserAddID(controller.getUser().getSysUserAddID());
					try {
						cashbuyerId = buyer.insert(controller.getSettings().getConnection());
					} catch (SQLException e1) {
						e1.printStackTrace();
						controller.alert("Obavestenje", "Kupac za gotovinsko placanje nije sacuvan", rootPane.getScene().getWindow());
						return;
					}					
				}
												
				// The cash bill carries the cash buyer id instead of a person id.
				otpremnicaFaktura = new Document();   
				otpremnicaFaktura.setCashBuyersID(cashbuyerId);															
				otpremnicaFaktura.setDocumentID(-1);

				// The notes are retyped in one transaction: when one can't be (a locked note), none
				// is, and no invoice is made.
				try {
					controller.getSettings().getConnection().setAutoCommit(false);
					for (Document document : documentsTable.getSelectionModel().getSelectedItems()) {

						// Items again get DocumentID -1; createGotovinski then gives each the
						// bill's id and inserts it.
						for (DocumentDetails documentDetails : DocumentDetails.getObeservableList(document.getDocumentID(), controller.getSettings().getConnection())) {
							documentDetails.setDocumentID(-1);
							listDetailsFaktura.add(documentDetails);	
						}

						document.setDocumentTypeID(DocumentType.getByCode("FOT", controller.getSettings().getConnection()).getDocumentTypeID());
						document.update(controller);

					}
					controller.getSettings().getConnection().commit();
				} catch (SQLException e) {
					e.printStackTrace();
					try {
						controller.getSettings().getConnection().rollback();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					controller.alert("Greška", "Otpremnice nisu fakturisane", rootPane.getScene().getWindow());
					return;
				} finally {
					try {
						controller.getSettings().getConnection().setAutoCommit(true);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				// As in the transfer branch, the bill is written outside the transaction.
				createGotovinski(otpremnicaFaktura);
				loadDocTable();
			}
		
		} else {
			controller.alert("Obavesetenje", "Morate odabrati barem jednu otpremnicu za fakturisanje", rootPane.getScene().getWindow());
		}
	}
	
	/**
	 * Exports the items of the document returned by getSelectedItem to a semicolon-separated UTF-8
	 * file, with a header and one line per documentdetails row; other selected rows are ignored.
	 * Nothing happens without a selection or when the save dialog is cancelled.
	 */
	@FXML
	private void actionExport() {	
		if (documentsTable.getSelectionModel().getSelectedItem() != null) {
			FileChooser fileChooser = new FileChooser(); 
			fileChooser.setTitle(controller.getBundle().getString("selectFileForExport"));
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"));
			File file = fileChooser.showSaveDialog(controller.getRoot().getScene().getWindow());
			if( file != null && (fileChooser.getSelectedExtensionFilter() != null) && (fileChooser.getSelectedExtensionFilter().getExtensions() != null) ) {
				List<String> selectedExtension = fileChooser.getSelectedExtensionFilter().getExtensions();
				int extensionLength = 0;
				if( (selectedExtension.contains("*.PDF")) || (selectedExtension.contains("*.CSV"))) {
					extensionLength = 4;
				}
				if( (selectedExtension.contains("*.XLSX")) || (selectedExtension.contains("*.DOCX"))) {
					extensionLength = 5;
				}
				String nameWithoutExt = file.getName().substring( 0, file.getName().length() - extensionLength);
				String pathWithoutExt = file.getAbsolutePath().substring( 0, file.getAbsolutePath().length() - extensionLength);
				String pathWithoutExtAndFileName = pathWithoutExt.substring( 0, pathWithoutExt.lastIndexOf(nameWithoutExt) - 1);				
				if(file != null) {
					String filePath = file.getAbsolutePath();
					// .csv is appended unless the path already ends with it in any letter case, so
					// report becomes report.csv and REPORT.CSV stays as it is.
					if(!filePath.toUpperCase().endsWith(".CSV")) {
						filePath = filePath + ".csv";
					}
					String query = "SELECT * FROM documentdetails dd where dd.DocumentID = ?";
					try {
						PreparedStatement ps = controller.getSettings().getConnection().prepareStatement(query);
						ps.setLong(1, documentsTable.getSelectionModel().getSelectedItem().getDocumentID());
						ResultSet rs1 = ps.executeQuery();					
						PrintWriter writer = new PrintWriter(filePath, "UTF-8");								
						writer.println("BarKod;Kolicina;Cena;Datum");
						while (rs1.next()) {
							Product product = Product.getByID(rs1.getLong("ProductID"), controller);
							// If getBarCode throws NullPointerException, as it does when
							// getBarCodeObject returned null, the barcode column stays empty.
							Barcode barcode = Barcode.getBarCodeObject(product.getProductID(), controller.getSettings().getConnection());
							StringBuilder sBuilder = new StringBuilder();
							String barkod = "";
							try {
								barkod = barcode.getBarCode();
							} catch (NullPointerException e) {
							
							}							
							writer.println(sBuilder.append(barkod).append(";").
									append(Settings.getNumberFormat(2, false).format(rs1.getDouble("Quantity"))).append(";").
									append(Settings.getNumberFormat(2, false).format(rs1.getDouble("PriceWithDiscount"))).append(";").
									append(new SimpleDateFormat("dd-MM-yyyy").format(rs1.getDate("sysDTCreated"))).
									toString().replace(",", ".")); 			
						}
						writer.close();
					} catch (SQLException | FileNotFoundException | UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}			
	}
	
	// METHODS
	
	private long createBill(double discount) {
		
		// Writes an R document for personId with the items of listDetailsFaktura and returns its
		// id. It applies the invoice's discount percentage to the gross sum, so the bill's
		// discounted total matches the invoice. For example, gross 200 with discount 10 gives 200
		// * 90 / 100 = 180, which is also stored as paid.
		long documentID = 0;
		otpremnicaBill = new Document();
		otpremnicaBill.setDocumentTypeID(DocumentType.getByCode("R", controller.getSettings().getConnection()).getDocumentTypeID());
		otpremnicaBill.setDocumentStatusID(1);
		otpremnicaBill.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
		// The number is the next one for type R at this point of sale.
		otpremnicaBill.setNumber(Document.getNextNumber(otpremnicaBill.getDocumentTypeID(), otpremnicaBill.getPointOfSaleID(), controller));
		otpremnicaBill.setYear(Year.now().getValue());
		otpremnicaBill.setDate(new Date());
		otpremnicaBill.setDeliveryDate(new Date());
		otpremnicaBill.setCurrencyDate(new Date());
		otpremnicaBill.setPersonID(personId);
		otpremnicaBill.setNote("");
		otpremnicaBill.setPlace(Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()).getCity());
		otpremnicaBill.setPaymentMethodID(PaymentMethod.getByCode("F", controller.getSettings().getConnection()).getPaymentMethodID());			
		otpremnicaBill.setSysDTCreated(new Date());
		otpremnicaBill.setSysDTEdit(new Date());
		otpremnicaBill.setSysUserAddID(controller.getUser().getUserID());
		// The bill takes the last open work day, while the invoice it belongs to gets work day id
		// 0.
		otpremnicaBill.setWorkDayID(WorkDay.getLastOpenWD(controller).getWorkDayID());		

		// The bill is inserted first so that its id exists for the items.
		documentID = otpremnicaBill.insert(controller);
		double sum = 0.0;

		// These are the same item objects createFaktura has just inserted under the invoice; each
		// gets the bill's id, unit and VAT ids 1, and is inserted again.
		for (DocumentDetails documentDetails : listDetailsFaktura) {
			
			// The gross sum uses the undiscounted price; the discount comes from the argument.
			sum += (documentDetails.getPrice() * documentDetails.getQuantity());
			documentDetails.setDocumentID(documentID);		
			documentDetails.setPriceWithDiscount(documentDetails.getPriceWithDiscount());
			documentDetails.setSysDTCreated(new Date());			
			documentDetails.setSysUserAddID(otpremnicaBill.getSysUserAddID());		
			documentDetails.setUnitID(1);
			documentDetails.setVatID(1);
			documentDetails.insert(controller.getSettings().getConnection());
		}

		try {
			otpremnicaBill.setDiscount(discount);
			otpremnicaBill.setSum(sum);			
			otpremnicaBill.setSumWithDiscount(sum * (100 - otpremnicaBill.getDiscount()) / 100);
			otpremnicaBill.setPaid(otpremnicaBill.getSumWithDiscount());
			// An SQLException here is only printed; the id is still returned and linked to the
			// invoice.
			otpremnicaBill.update(controller);		
		} catch (SQLException e) {				
			e.printStackTrace();
		}
		
		return documentID;
	}
	
	/**
	 * Turns the prepared document into an F invoice, writes the collected items under it, derives
	 * its discount and links to it a new bill from createBill. Items with a positive DocumentID
	 * are only updated; both callers' paths set every item to -1, so all are inserted.
	 */
	private void createFaktura(Document otpremnicaFaktura) {

		long documentID = 0;
		otpremnicaFaktura.setDocumentTypeID(DocumentType.getByCode("F", controller.getSettings().getConnection()).getDocumentTypeID());
		otpremnicaFaktura.setDocumentStatusID(1);
		otpremnicaFaktura.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
		otpremnicaFaktura.setNumber(Document.getNextNumber(otpremnicaFaktura.getDocumentTypeID(), otpremnicaFaktura.getPointOfSaleID(), controller));
		otpremnicaFaktura.setYear(Year.now().getValue());
		otpremnicaFaktura.setDate(new Date());
		otpremnicaFaktura.setNote("");
		otpremnicaFaktura.setPlace(Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()).getCity());;
		otpremnicaFaktura.setPaymentMethodID(PaymentMethod.getByCode("F", controller.getSettings().getConnection()).getPaymentMethodID());
		otpremnicaFaktura.setSysDTCreated(new Date());
		otpremnicaFaktura.setSysUserAddID(controller.getUser().getUserID());
		// The invoice gets work day id 0, while both kinds of bill take a work day from WorkDay.
		otpremnicaFaktura.setWorkDayID(0);
		documentID = otpremnicaFaktura.insert(controller);
		double sum = 0.0, sumWithDiscount = 0.0;
						
		for (DocumentDetails documentDetails : listDetailsFaktura) {			
			sum += (documentDetails.getPrice() * documentDetails.getQuantity());
			sumWithDiscount += (documentDetails.getPriceWithDiscount() * documentDetails.getQuantity());				
			if (documentDetails.getDocumentID() > 0) {					
				documentDetails.update(controller);
				continue;
			}						
			documentDetails.setDocumentID(documentID);		
			documentDetails.setPriceWithDiscount(documentDetails.getPriceWithDiscount());	
			documentDetails.setSysDTCreated(new Date());			
			documentDetails.setSysUserAddID(otpremnicaFaktura.getSysUserAddID());
			documentDetails.insert(controller.getSettings().getConnection());		
		}
		
		try {
			otpremnicaFaktura.setSum(sum);
			otpremnicaFaktura.setSumWithDiscount(sumWithDiscount);
			// The discount percentage is derived from the two sums: gross 200 and discounted 180
			// give 100 - 100 * 180 / 200 = 10.
			otpremnicaFaktura.setDiscount(100 - (100 * otpremnicaFaktura.getSumWithDiscount() / otpremnicaFaktura.getSum()));
			otpremnicaFaktura.update(controller);		
		} catch (SQLException e) {				
			e.printStackTrace();
		}			
		// createBill runs before insertParent, after the discount is set and the items are
		// inserted, because it reuses both; its id is then linked to the invoice.
		otpremnicaFaktura.insertParent(1, createBill(otpremnicaFaktura.getDiscount()), controller.getSettings().getConnection());
	}
	
	/**
	 * Writes the prepared document as an R bill with the CASH payment method and the work day
	 * WorkDay.getFromDb gives for this point of sale. It moves every collected item under its own
	 * id with unit and VAT ids 1, then stores the totals. For example, two units priced 100 with
	 * discounted price 90 give sum 200, discounted sum 180 and discount 10; a sum of 0 gives
	 * discount 0.
	 */
	private void createGotovinski(Document otpremnicaGotovinski) {

		long documentID = 0;
		otpremnicaGotovinski.setDocumentTypeID(DocumentType.getByCode("R", controller.getSettings().getConnection()).getDocumentTypeID());
		otpremnicaGotovinski.setDocumentStatusID(1);
		otpremnicaGotovinski.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
		otpremnicaGotovinski.setNumber(Document.getNextNumber(otpremnicaGotovinski.getDocumentTypeID(), otpremnicaGotovinski.getPointOfSaleID(), controller));
		otpremnicaGotovinski.setYear(Year.now().getValue());
		otpremnicaGotovinski.setDate(new Date());
		otpremnicaGotovinski.setDeliveryDate(new Date());
		otpremnicaGotovinski.setCurrencyDate(new Date());
		otpremnicaGotovinski.setWorkDayID(WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection()).getWorkDayID());
		otpremnicaGotovinski.setNote("");
		otpremnicaGotovinski.setPlace(Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()).getCity());
		otpremnicaGotovinski.setPaymentMethodID(PaymentMethod.getByCode("CASH", controller.getSettings().getConnection()).getPaymentMethodID());
		otpremnicaGotovinski.setSysDTCreated(new Date());		
		otpremnicaGotovinski.setSysDTEdit(new Date());
		otpremnicaGotovinski.setSysUserAddID(controller.getUser().getUserID());

		documentID = otpremnicaGotovinski.insert(controller);
		double sum = 0.0, sumWithDiscount = 0.0;

		for (DocumentDetails documentDetails : listDetailsFaktura) {
			sum += (documentDetails.getPrice() * documentDetails.getQuantity());
			sumWithDiscount += (documentDetails.getPriceWithDiscount() * documentDetails.getQuantity());
			documentDetails.setDocumentID(documentID);		
			documentDetails.setPriceWithDiscount(documentDetails.getPriceWithDiscount());
			documentDetails.setSysDTCreated(new Date());			
			documentDetails.setSysUserAddID(otpremnicaGotovinski.getSysUserAddID());		
			documentDetails.setUnitID(1);
			documentDetails.setVatID(1);
			documentDetails.insert(controller.getSettings().getConnection());
		}

		try {
			otpremnicaGotovinski.setSum(sum);
			// The discounted sum comes from the item prices with discount, and the discount
			// percentage is derived back from the two sums.
			otpremnicaGotovinski.setSumWithDiscount(sumWithDiscount);
			otpremnicaGotovinski.setDiscount(sum != 0 ? 100 - (100 * sumWithDiscount / sum) : 0);
			// Paid is the discounted sum.
			otpremnicaGotovinski.setPaid(sumWithDiscount);
			otpremnicaGotovinski.update(controller);		
		} catch (SQLException e) {				
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the table contents with documents of docType between the two picker dates, passed
	 * as yyyy-MM-dd text from LocalDate.toString. Clearing first empties whatever list the table
	 * holds, which after filtering is the filter's subset rather than documentList.
	 */
	private void loadDocTable() {
		documentsTable.getItems().clear();
		documentList = Document.getProfakturaList(docType.getDocumentTypeID(), dpWorkDayFrom.getValue().toString(), dpWorkDayTo.getValue().toString(), false, false, controller);
		documentsTable.setItems(documentList);
	}
}
