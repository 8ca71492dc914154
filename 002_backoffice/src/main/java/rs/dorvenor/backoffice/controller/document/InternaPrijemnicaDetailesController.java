/*
 * Edits an internal transfer as a pair of documents: a sending document of type code "IO" and a
 * receiving document of type code "IP", linked by a relationship row with the sending one as
 * parent. setParameter either loads a stored receiving document into the table or, when none is
 * passed, prepares two blank documents with ID -1, then wires the filter, quantity and table key
 * handlers. Products are picked from a filter list into the table and their quantities edited
 * there. actionSave writes both headers, then applies queued deletions, updates and inserts to the
 * lines of both documents. Once a sending department is chosen, the receiving department list
 * leaves it out.
 */
package rs.dorvenor.backoffice.controller.document;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentRelationship;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class InternaPrijemnicaDetailesController implements DialogController{
	private ScreensController controller;
	/**
	 * Sending document. In edit mode it is null until actionSave fetches it through the
	 * relationship's parent ID.
	 */
	private Document otpremnica;
	/**
	 * Receiving document. An ID of -1 marks one not yet stored, and actionSave uses this to choose
	 * between update and insert.
	 */
	private Document prijemnica;
	/**
	 * Set to ScreensController.MODAL_RESULT_OK after a full save and to MODAL_RESULT_CANCEL on
	 * close, for the opener to read through getModalResult.
	 */
	private int modalResult;
	/**
	 * Stored rows removed from the table, held until actionSave deletes them along with
	 * sending-document lines for the same product.
	 */
	private ArrayList<DocumentDetails> deletedItems = new ArrayList<DocumentDetails>();
	/**
	 * Product list rebuilt on every filter change. It is null until the first change, which the
	 * DOWN handler on tfFilter checks.
	 */
	private ListView<DocumentDetails> list;
	private ObservableList<Department> departmentList = FXCollections.observableArrayList();
	private ObservableList<DocumentDetails> prijemnicaList;
	/**
	 * Row last picked from the filter list, shared by the key and mouse handlers of that list.
	 */
	private DocumentDetails psd;
	/**
	 * Documents dated on or before this day count as locked. The date listener enforces this only
	 * when documentLockIsActive is true.
	 */
	private LocalDate lastDocumentLockDate;
	/**
	 * Read from the "documentLock.active" setting. parseBoolean turns any text other than "true",
	 * ignoring case, into false.
	 */
	private boolean documentLockIsActive;
	
	@FXML
	private BorderPane rootPane;
	@FXML
	private DateTimePicker dtpDate;
	@FXML
	private Button btnRemove;
	@FXML
	private TableView<DocumentDetails> table;
	@FXML
	private TableColumn<DocumentDetails, String> tcCode;
	@FXML
	private TableColumn<DocumentDetails, String> tcName;
	@FXML
	private TableColumn<DocumentDetails, String> tcBarCode;
	@FXML
	private TableColumn<Object, Double> tcQuantity;
	@FXML
	private GridPane gpContainer;
	@FXML
	private TextField tfFilter;
	/**
	 * Quantity box for a row chosen in the table. It is shown in place of tfQuantity, which serves
	 * rows just picked from the filter list.
	 */
	@FXML
	private TextField tfQuantityForTable;
	@FXML
	private TextField tfNapomena;
	@FXML
	private TextField tfQuantity;
	@FXML
	private ComboBox<Department> cbOtpremnoOdeljenje;
	@FXML
	private ComboBox<Department> cbPrijemnoOdeljenje;
	
	/**
	 * 	This function receives data in Hashmap
	 * 1. Pointer to main controller
	 * 2. Last document lock date
	 * 3. pointer to Document (prijemnica)
	 */
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		// The map must hold "controller", because the settings read on the next line go through
		// it.
		controller = (ScreensController)parameter.get("controller");
		lastDocumentLockDate = (LocalDate) parameter.get("lastDocumentLockDate");
		documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
		// When no "prijemnica" is passed, prijemnica.getDate() throws NullPointerException, and
		// the catch sets up a new document instead.
		try{
			prijemnica = (Document) parameter.get("prijemnica");
			dtpDate.setValue(Settings.fromDate(prijemnica.getDate()));
			tfNapomena.setText(prijemnica.getNote());
			// Edit mode: the table rows come from the stored lines of the receiving document.
			prijemnicaList = DocumentDetails.getFilteredList("", prijemnica, cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem(), controller);
			loadTable();
		}
		catch(NullPointerException e){	//Novi dokument
			// New transfer: both documents get ID -1, so actionSave takes the insert path.
			otpremnica = new Document();
			otpremnica.setDocumentID(new Long(-1L));
			dtpDate.setValue(Settings.fromDate(new Date()));
			tfNapomena.setText("");
			
			prijemnica = new Document();
			prijemnica.setDocumentID(new Long(-1L));
			dtpDate.setValue(Settings.fromDate(new Date()));
			
			// The date lock check is attached only for new documents. For example, with the lock
			// active and days locked through day 10, picking day 10 or earlier resets the picker
			// to day 11 and shows a warning.
			dtpDate.valueProperty().addListener((observable, oldDate, newDate) -> {
			 	if (documentLockIsActive && (newDate.isEqual(lastDocumentLockDate) || newDate.isBefore(lastDocumentLockDate)))
			 	{
			 		dtpDate.setValue(lastDocumentLockDate.plusDays(1)); 
			 		controller.alert("Upozorenje", "Ne možete izabrati datum za koji su zaključani dokumenti ", rootPane.getScene().getWindow());
			 	}
			 });
			
			tfNapomena.setText("");
		}
		
		// Each filter change rebuilds the product list and places it at cell 0,0 of gpContainer.
		tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
			if(gpContainer.getChildren().size() > 1)
				gpContainer.getChildren().remove(1);
			
			gpContainer.add(populateFilterList(newValue), 0, 0);
		});
		
		loadOtpremniDepartmentComboBox();
		
		//  This method defines the listener for the departmentComboBox 
	    //  Every time when an item is selected, reload the receiving department list
	    cbOtpremnoOdeljenje.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Department>() 
	    {
	      @Override
	      public void changed(ObservableValue<? extends Department> observable, Department oldValue, Department newValue) 
	      {
	        // Rebuilding also resets the receiving selection to the -1 placeholder.
	        loadPrijemniDepartmentComboBox(newValue);   
	      }	
	    });
		
		// DOWN in the filter field moves focus to the first entry of the current product list, if
		// it has any.
		tfFilter.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.DOWN & list!=null)
					if(!list.getItems().isEmpty()){
						list.requestFocus();
						list.getSelectionModel().select(0);
					}
			}
		});
		// Emptied so that only removals made after this setup are deleted on save.
		deletedItems.clear();
		
		tfFilter.requestFocus();
		
		// UP and DOWN step the typed quantity by one. The text is parsed as a double, so "5"
		// becomes "6.0".
		tfQuantity.setOnKeyPressed(keyValue -> {
			switch (keyValue.getCode()) {
			case UP:
				tfQuantity.setText(String.valueOf(Double.parseDouble(tfQuantity.getText()) + 1));
				break;
			case DOWN:
				tfQuantity.setText(String.valueOf(Double.parseDouble(tfQuantity.getText()) - 1));
				break;
			// ENTER applies the quantity to the selected row, clears both inputs and returns focus
			// to the filter for the next product. editQuantity moves the selection to the next
			// row, but the selection is cleared right after.
			case ENTER:
				if(table.getSelectionModel().getSelectedItem()!=null){
					editQuantity(tfQuantity.getText());
					tfQuantity.setText("");
					tfFilter.setText("");
					tfFilter.requestFocus();
					table.getSelectionModel().clearSelection();
					keyValue.consume();
				}
			default:
				break;
			}
		});
		
		table.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent t) {
				// ENTER on a selected row hides tfQuantity and shows tfQuantityForTable to edit
				// that row.
				if(t.getCode() == KeyCode.ENTER & table.getSelectionModel().getSelectedItem() != null){
					tfQuantity.setVisible(false);
					tfQuantityForTable.setVisible(true);
					tfQuantityForTable.requestFocus();
				}
			}
		});
		
		tfQuantityForTable.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent t) {
				// ENTER writes the value to the selected row, and editQuantity then selects the
				// next row, so repeated entries walk down the table. UP and DOWN hand focus back
				// to the table.
				if(t.getCode() == KeyCode.ENTER & table.getSelectionModel().getSelectedItem() != null){
					editQuantity(tfQuantityForTable.getText());
					tfQuantityForTable.setText("");
				}
				if (t.getCode()==KeyCode.UP || t.getCode()==KeyCode.DOWN)
					table.requestFocus();
			}
		});
		
		// When getVrstaPrograma returns 4, 0 or 6, the current stylesheets are replaced by the
		// trgovina set.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
		}
			
	}

	/**
	 * This function returns no parameters.
	 */
	@Override
	public HashMap<String, Object> getParameter()
	{
		return null;
	}

	public int getModalResult() {
		return modalResult;
	}

	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}

	/**
	 * This function is called directly after fxml loading procedure.
	 * It sets up the table columns.
	 */
	public void initialize() {
		DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);
		
		tcCode.setCellValueFactory(new PropertyValueFactory<DocumentDetails, String>("ProductCode"));
		tcName.setCellValueFactory(new PropertyValueFactory<DocumentDetails, String>("ProductName"));
		// Each barcode cell looks up a barcode object by the row's product ID through the database
		// connection and wraps its "BarCode" property. If NoSuchMethodException is thrown, the
		// cell gets no value.
		tcBarCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DocumentDetails, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<DocumentDetails, String> param)
			{
				try {
					return JavaBeanStringPropertyBuilder.create().bean(Barcode.getBarCodeObject(param.getValue().getProductID(), controller.getSettings().getConnection())).name("BarCode").build();
				} catch (NoSuchMethodException e) {
					return null;
				}
			}
		});
		tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
		tcQuantity.setCellFactory(cellFactory);
		// A committed cell edit is written straight to the row object at the edited position in
		// the table's item list.
		tcQuantity.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Object, Double>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<Object, Double> t) {
				((DocumentDetails) t.getTableView().getItems().get(
						t.getTablePosition().getRow())).setQuantity(t.getNewValue());
			}
		});
	}

	@FXML
	public void actionClose(ActionEvent event) {
		// Nothing queued in deletedItems is deleted, and no header or line is written.
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage)rootPane.getScene().getWindow()).close();
	}

	@FXML
	public void actionSave(ActionEvent event){
		try {
			// Stored document (positive ID): only the header fields are changed, and note and sum
			// are copied to the sending document found as the relationship parent.
			if(prijemnica.getDocumentID()>0){
				// The sum is quantity times price over all rows. For example, 3 × 100 plus 1.5 ×
				// 40 gives 360. No discount applies, so sumWithDiscount is set equal to sum.
				double sum = 0;
				for (DocumentDetails documentDetails : table.getItems()) {
					sum += documentDetails.getQuantity() * documentDetails.getPrice();
				}
				
				prijemnica.setSysDTEdit(new Date());
				prijemnica.setNote(tfNapomena.getText());
				prijemnica.setSum(sum);
				prijemnica.setSumWithDiscount(sum);
				prijemnica.update(controller);
				
				otpremnica = Document.getByID(DocumentRelationship.getParentID(prijemnica.getDocumentID(), controller), controller.getSettings().getConnection());
				otpremnica.setNote(tfNapomena.getText());
				otpremnica.setSum(sum);
				otpremnica.setSumWithDiscount(sum);
				otpremnica.update(controller);
				
			}else{
				
				//Setovanje prijemnice
				prijemnica.setDocumentTypeID(DocumentType.getByCode("IP", controller.getSettings().getConnection()).getDocumentTypeID());
				prijemnica.setDocumentStatusID(1);
				prijemnica.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
				// Both department boxes must hold a real department. The -1 placeholder stops the
				// save with an alert before anything is inserted.
				if(cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID() == -1){
					controller.alert("Obavestenje", "Morate odabrati odeljenje", rootPane.getScene().getWindow());
					return;
				}
				prijemnica.setDepartmentID(cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID());
				// The number is the next one for this document type and point of sale.
				prijemnica.setNumber(Document.getNextNumber(prijemnica.getDocumentTypeID(), prijemnica.getPointOfSaleID(), controller));
				
				double sum = 0;
				for (DocumentDetails documentDetails : table.getItems()) {
					sum += documentDetails.getQuantity() * documentDetails.getPrice();
				}
				
				prijemnica.setSum(sum);
				prijemnica.setSumWithDiscount(sum);
				// New documents take the current year and the current time for every date. The
				// picker value is not read here.
				prijemnica.setYear(Year.now().getValue());
				prijemnica.setDate(new Date());
				prijemnica.setDeliveryDate(new Date());
				prijemnica.setCurrencyDate(new Date());
				prijemnica.setNote(tfNapomena.getText());
				prijemnica.setPlace(Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()).getCity());
				prijemnica.setWorkDayID(WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection()).getWorkDayID());
				prijemnica.setSysDTCreated(new Date());
				prijemnica.setSysUserAddID(controller.getUser().getUserID());
				
				//Setovanje otpremnice
				otpremnica.setDocumentTypeID(DocumentType.getByCode("IO", controller.getSettings().getConnection()).getDocumentTypeID());
				otpremnica.setDocumentStatusID(1);
				otpremnica.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
				if(cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID() == -1){
					controller.alert("Obavestenje", "Morate odabrati odeljenje", rootPane.getScene().getWindow());
					return;
				}
				otpremnica.setDepartmentID(cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID());
				otpremnica.setNumber(Document.getNextNumber(otpremnica.getDocumentTypeID(), otpremnica.getPointOfSaleID(), controller));
				
				otpremnica.setSum(sum);
				otpremnica.setSumWithDiscount(sum);
				otpremnica.setYear(Year.now().getValue());
				otpremnica.setDate(new Date());
				otpremnica.setDeliveryDate(new Date());
				otpremnica.setCurrencyDate(new Date());
				otpremnica.setNote(tfNapomena.getText());
				otpremnica.setPlace(Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()).getCity());
				otpremnica.setWorkDayID(WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection()).getWorkDayID());
				otpremnica.setSysDTCreated(new Date());
				otpremnica.setSysUserAddID(controller.getUser().getUserID());
				
				// The sending document is inserted first. A negative ID returned by either insert
				// is raised as SQLException, so the catch reports that the document was not saved.
				long otp=otpremnica.insert(controller);
				long pri=prijemnica.insert(controller);
				if(otp < 0 || pri < 0){
					throw new SQLException("Dokument nije upisan");
				}
				
				// Relationship type 4 links the sending document as parent to the receiving one as
				// child. Edit mode relies on getParentID over this link to find the sending
				// document again.
				DocumentRelationship documentRelationship = new DocumentRelationship();
				documentRelationship.setDocumentParentID(otp);
				documentRelationship.setDocumentChildID(pri);
				documentRelationship.setActive(true);
				documentRelationship.setRelationshipTypeID(4);
				documentRelationship.setSysDTCreated(new Date());
				documentRelationship.setSysUserAddID(controller.getUser().getUserID());
				documentRelationship.insert(controller.getSettings().getConnection());
			}			
		} catch (SQLException e) {
			e.printStackTrace();
			controller.alert("Greska", "Dokument nije sacuvan", rootPane.getScene().getWindow());
			return;
		}
		// Deletions, line updates and inserts run after the header save; a failed header save
		// returns before them. Only rows that already had a database ID ever reach
		// deletedItems.
		for(int i = 0; i < deletedItems.size(); i++){
			// Each queued row is deleted from the receiving document, and any sending-document
			// line with the same product ID is deleted too.
			deletedItems.get(i).delete(controller.getSettings().getConnection());
			if(otpremnica != null){
				for(DocumentDetails dd : DocumentDetails.getObeservableList(otpremnica.getDocumentID(), controller.getSettings().getConnection())){
					if(deletedItems.get(i).getProductID() == dd.getProductID())
						dd.delete(controller.getSettings().getConnection());
				}
			}
		}
		
		// Rows with a positive document ID are updated, and their quantity is copied to the
		// sending-document lines with the same product. Other rows are inserted.
		for (DocumentDetails documentDetails : table.getItems()) {
			if(documentDetails.getDocumentID()>0){
				documentDetails.update(controller);
				if(otpremnica != null){
					for(DocumentDetails dd : DocumentDetails.getObeservableList(otpremnica.getDocumentID(), controller.getSettings().getConnection())){
						if(documentDetails.getProductID() == dd.getProductID()){
							dd.setQuantity(documentDetails.getQuantity());
							dd.update(controller);
						}
					}
				}
			}else{
				// A new row is inserted twice through the same object: first pointed at the
				// sending document, then at the receiving one, so each document gets its own line.
				// Unit ID and VAT ID are both set to 1.
				if(otpremnica != null){
					documentDetails.setDocumentID(otpremnica.getDocumentID());
					documentDetails.setPriceWithDiscount(documentDetails.getPrice());
					documentDetails.setPrice(documentDetails.getPrice());
					documentDetails.setSysDTCreated(new Date());
					documentDetails.setSysUserAddID(otpremnica.getSysUserAddID());
					documentDetails.setUnitID(1);
					documentDetails.setVatID(1);
					
					documentDetails.insert(controller.getSettings().getConnection());
				}
				
				if(prijemnica != null){
					documentDetails.setDocumentID(prijemnica.getDocumentID());
					documentDetails.setPriceWithDiscount(documentDetails.getPrice());
					documentDetails.setPrice(documentDetails.getPrice());
					documentDetails.setSysDTCreated(new Date());
					documentDetails.setSysUserAddID(prijemnica.getSysUserAddID());
					documentDetails.setUnitID(1);
					documentDetails.setVatID(1);
					
					documentDetails.insert(controller.getSettings().getConnection());
				}
			}
				
		}
		
		// Reached only after the header save and every line write have run.
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage)rootPane.getScene().getWindow()).close();
	}
	
	@FXML
	public void actionRemove(ActionEvent event) {
			// Rows with a positive document ID are stored, so they are queued for deletion on
			// save. Unsaved rows just leave the table.
			if(table.getSelectionModel().getSelectedItem() != null){
				if(table.getSelectionModel().getSelectedItem().getDocumentID() > 0)
					deletedItems.add(table.getSelectionModel().getSelectedItem());
				table.getItems().remove(table.getSelectionModel().getSelectedItem());
			}
	}
	
	/**
	 * Builds a new ListView of products matching filterText for the receiving document and drops
	 * any whose product code is already in the table. For example, with code A1 in the table, a
	 * match on A1 is left out. An empty result hides gpContainer and returns the empty list. Enter
	 * or a double click adds the chosen entry to the table.
	 */
	private ListView<DocumentDetails> populateFilterList(String filterText) {
		gpContainer.getChildren().clear();
		
		list = new ListView<DocumentDetails>();
		
		ObservableList<DocumentDetails> listFromDb = DocumentDetails.getFilteredListInternaOtpremnica(filterText, prijemnica, controller);
		
		//kontrola da se ne unosi vec ubacen proizvod
		if(!table.getItems().isEmpty()){
			for(DocumentDetails ddTable : table.getItems()){
					Iterator<DocumentDetails> iter = listFromDb.listIterator();
					while (iter.hasNext()) {
						DocumentDetails candidate = iter.next();
						if(ddTable.getProductCode().equals(candidate.getProductCode()))
							iter.remove();
					}
			}
		}
		
		if(listFromDb.isEmpty()){
			gpContainer.setVisible(false);
			
			return list;
		}
		
		list.getItems().addAll(listFromDb);
		gpContainer.setVisible(true);
		
		list.setOnKeyPressed(new EventHandler<KeyEvent>() {
			MultipleSelectionModel<DocumentDetails> selected = list.getSelectionModel();
			
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ENTER) {
					// A real sending department is required, because stock and price are read for
					// it.
					if(cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID() == -1){
						controller.alert("Obavestenje", "Morate odabrati odeljenje", rootPane.getScene().getWindow());
						
						tfFilter.setText("");
						gpContainer.setVisible(false);
						
						return;
					}
					psd = list.getSelectionModel().getSelectedItem();
					
					// The quantity box is prefilled with the product's current stock in the
					// sending department, so accepting it unchanged transfers that whole stock.
					// The price is that department's current price, and the discounted price is
					// set equal to it.
					tfQuantity.setText(Product.getCurrentStock(psd.getProductID(), cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID(), controller.getSettings().getConnection()) + "");
					psd.setPrice(Product.getCurrentPrice(psd.getProductID(),cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID() , false, controller.getSettings().getConnection()));
					psd.setPriceWithDiscount(psd.getPrice());
					
					// The contains check keeps the same row object from being added twice.
					if (!table.getItems().contains(psd)) {
						table.getItems().add(psd);
					}
					
					table.getSelectionModel().select(psd);
					int index = table.getItems().indexOf(psd);
					table.getFocusModel().focus(index);
					listFromDb.remove(psd);
					
					tfQuantityForTable.setVisible(false);
					tfQuantity.setVisible(true);
					tfQuantity.requestFocus();
					
					gpContainer.setVisible(false);
					tfFilter.setText("");
				}
				// UP on the first entry returns focus to the filter field.
				if (event.getCode() == KeyCode.UP & selected.getSelectedIndex() == 0) {
					tfFilter.requestFocus();
				}
			}
		});
		
		list.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// A double click takes the same path as Enter in the key handler.
				if (event.getClickCount() == 2) {
					if(cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID() == -1){
						controller.alert("Obavestenje", "Morate odabrati odeljenje", rootPane.getScene().getWindow());
						
						tfFilter.setText("");
						gpContainer.setVisible(false);
						
						return;
					}
					psd = list.getSelectionModel().getSelectedItem();
					
					tfQuantity.setText(Product.getCurrentStock(psd.getProductID(), cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID(), controller.getSettings().getConnection()) + "");
					psd.setPrice(Product.getCurrentPrice(psd.getProductID(),cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID() , false, controller.getSettings().getConnection()));
					psd.setPriceWithDiscount(psd.getPrice());
					
					if (!table.getItems().contains(psd)) {
						table.getItems().add(psd);
					}
					
					table.getSelectionModel().select(psd);
					int index = table.getItems().indexOf(psd);
					table.getFocusModel().focus(index);
					
					tfQuantityForTable.setVisible(false);
					tfQuantity.setVisible(true);
					tfQuantity.requestFocus();
					
					gpContainer.setVisible(false);
					
					tfFilter.setText("");
				}
			}
		});
		
		return list;
	}

	/**
	 * Sets the selected row's quantity from the text and selects the next row. Text that does not
	 * parse, such as "abc" or an empty string, sets 0.0 and keeps the selection where it is.
	 * refresh redraws the cells so the new value shows. A row must be selected.
	 */
	private void editQuantity(String number){
		try{
			table.getSelectionModel().getSelectedItem().setQuantity(Double.parseDouble(number));
			
			table.getSelectionModel().select(table.getSelectionModel().getSelectedIndex()+1);
		}catch (NumberFormatException e){
			table.getSelectionModel().getSelectedItem().setQuantity(0.0);
		}
		table.refresh();
	}
	
	//department ComboBoxs inicialization
	private void loadOtpremniDepartmentComboBox()
	{
		// Both boxes get one shared placeholder, ID -1 named "Sva odeljenja", followed by every
		// department returned for the controller's object. Both boxes start on the placeholder.
		cbOtpremnoOdeljenje.getItems().clear();
		cbPrijemnoOdeljenje.getItems().clear();

		Department department = new Department();
		department.setDepartmentID(-1);
		department.setName("Sva odeljenja");
		
		cbOtpremnoOdeljenje.getItems().add(department);
		cbPrijemnoOdeljenje.getItems().add(department);
		
	    departmentList = Department.getList(controller.getObject(), controller.getSettings().getConnection());
	    
	    for (Department depart : departmentList)
	    {
	    	cbOtpremnoOdeljenje.getItems().add(depart);
	    	cbPrijemnoOdeljenje.getItems().add(depart);
	    }
	    
	    cbOtpremnoOdeljenje.getSelectionModel().select(department);
	    cbPrijemnoOdeljenje.getSelectionModel().select(department);
	    
	  }
	
	/**
	 * Rebuilds the receiving list with a new placeholder. When the sending choice is the
	 * placeholder, all departments are listed; otherwise every department except the sending one
	 * is listed. For example, a sending ID of 3 leaves out ID 3. The selection returns to the
	 * placeholder.
	 */
	private void loadPrijemniDepartmentComboBox(Department dep){
		cbPrijemnoOdeljenje.getItems().clear();
		
		Department department = new Department();
		department.setDepartmentID(-1);
		department.setName("Sva odeljenja");
		
		cbPrijemnoOdeljenje.getItems().add(department);
		
		for (Department depart : departmentList){
			if(dep.getDepartmentID()==-1)
				cbPrijemnoOdeljenje.getItems().add(depart);
			else{
				if(dep.getDepartmentID()!=depart.getDepartmentID())
					cbPrijemnoOdeljenje.getItems().add(depart);
			}
			cbPrijemnoOdeljenje.getSelectionModel().select(department);
		}
	}
	
	/**
	 * The table then uses prijemnicaList itself, so row edits and removals change that list
	 * directly.
	 */
	private void loadTable(){
		table.getItems().clear();
		table.setItems(prijemnicaList);
	}
	
}
