/*
 * JavaFX dialog controller for creating or editing a reservation document (type code "RE") for a
 * buyer at the current point of sale. The caller passes a document or null through setParameter,
 * and the buyer and their loyalty discount decide which products can be added and at what
 * discounted price. Rows are collected in the table, either typed in or merged from chosen
 * proformas, and the footer label shows the running total. actionCommit writes the document and
 * all rows, links every added proforma to the reservation, and closes the window with an OK modal
 * result.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.FinancialDiscount;
import rs.dorvenor.master.dal.RelationshipType;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentRelationship;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

/**
 * Works as a modal dialog. The screens controller opens it, calls setParameter, and reads the
 * outcome only through getModalResult.
 */
public class DetaljiRezervacijeTrgovinaController implements DialogController {

	/**
	 * Shared application controller, taken from the parameter map. It gives database access, the
	 * current user and point of sale, and alert and dialog helpers.
	 */
	private ScreensController controller;
	private int modalResult;

	/**
	 * Null means a new reservation. On a new-reservation commit it is replaced by the freshly
	 * built document so the proforma links can use its ID.
	 */
	private Document selectedDocument;
	/**
	 * Buyer of the reservation. Product selection stays disabled until this is set, and the
	 * loyalty discount is computed from it.
	 */
	private Person selectedPerson;


	/**
	 * Single instance used by the quantity column to render and edit its double values.
	 */
	private DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(4,true);
	//polja za popust
	private double discount;

	/**
	 * Proformas merged in through actionReadProfaktura. On commit each is marked reserved and
	 * linked to this reservation; actionClose empties it so nothing gets linked.
	 */
	private ObservableList<Document> listaDodatihProfaktura= FXCollections.observableArrayList();
	
	/**
	 * Filled by getDiscountForReservation and getBuyerSpecification with the buyer's billed and
	 * reserved sums, then passed whole to the loyalty specification dialog.
	 */
	private HashMap<String, Object> buyerSpecificationMap;

	private Product selProduct;
	/**
	 * Copied from the chosen product. When false the discount for the next added row is forced to
	 * zero.
	 */
	private boolean isDiscountAllowed;

	@FXML private BorderPane rootPane;
	@FXML private TextField tfNumber;
	@FXML private TextField tfQuantity;
	@FXML private TextField tfPrice;
	@FXML private TextField tfAvans;
	@FXML private TextField tfPriceWithDiscount;
	@FXML private Label lblValue;
	@FXML private Label lblSelectedPerson;
	@FXML private Label lblDiscount;
	@FXML private Button btnComitent;
	@FXML private Button btnSpecification;
	@FXML private ComboBox<Product> cbProduct;
	@FXML private TableView<DocumentDetails> tableDocument;
	@FXML private TableColumn<DocumentDetails, Long> columnProduct;
	@FXML private TableColumn<Object, Double> columnQuantity;
	@FXML private TableColumn<Object, Double> columnDiscount;
	@FXML private TableColumn<Object, Double> columnPrice;
	@FXML private TableColumn<Object, Double> columnPriceWithDiscount;
	@FXML private TableColumn<Object, Double> columnValue;
	@FXML private TableColumn<DocumentDetails, Boolean> columnStatus;
	@FXML private DatePicker dpDeliveryDate;
	@FXML private TextArea taNote;




	/**
	 * Called by FXMLLoader before setParameter, so cell factories and listeners must not rely on
	 * controller, buyer or document being present at wiring time, only when they fire.
	 */
	@FXML
	private void initialize() {

		// Cells hold the product ID. The custom cell looks up the product on every render to show
		// its name, and shows an empty string for empty or null cells.
		columnProduct.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Long>("ProductID"));
		columnProduct.setCellFactory(column -> {
			return new TableCell<DocumentDetails, Long>(){
				@Override
				protected void updateItem(Long item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null && !empty) {
						setText(Product.getByID(item, controller).getName());
					} else {
						setText("");
					}
				}
			};
		});
		
		columnQuantity.setCellValueFactory(new PropertyValueFactory<Object, Double>("Quantity"));
		columnQuantity.setCellFactory(cellFactory);
		// An inline edit stores the new quantity and recomputes the row value rounded to two
		// decimals, e.g. 4 × 850.00 = 3400.00. The refresh and fillLabelValue calls keep the table
		// and the footer total in step.
		columnQuantity.setOnEditCommit(cellEditEvent -> {
			DocumentDetails selectedTablePrij = (DocumentDetails) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTablePrij.setQuantity(cellEditEvent.getNewValue());
			selectedTablePrij.setValue(Settings.round(selectedTablePrij.getQuantity() * selectedTablePrij.getPriceWithDiscount(),2));
			cellEditEvent.getTableColumn().getTableView().refresh();
			fillLabelValue();
		});

		columnPriceWithDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("PriceWithDiscount"));
		columnPrice.setCellValueFactory(new PropertyValueFactory<Object, Double>("Price"));
		columnDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("Discount"));
		columnValue.setCellValueFactory(new PropertyValueFactory<Object, Double>("Value"));
		
		// The boolean Closed flag is shown as text: false gives "Aktivna", true gives
		// "Realizovana".
		columnStatus.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Boolean>("Closed"));
		columnStatus.setCellFactory(column -> {
			return new TableCell<DocumentDetails, Boolean>(){
				@Override
				protected void updateItem(Boolean item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty) {
						if (!item)
							setText("Aktivna");
						else
							setText("Realizovana");
					}
				}
			};
		});

		// Enter or Tab in the quantity field moves on to the price field, which gives a keyboard
		// flow of product, then quantity, then price, then add.
		tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.ENTER) || event.getCode().equals(KeyCode.TAB)) {
					tfPrice.requestFocus();
				}
			}
		});

		// Enter or Tab in the price field adds or updates a row through actionAdd. The
		// discounted-price preview is cleared afterwards.
		tfPrice.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.ENTER) || event.getCode().equals(KeyCode.TAB)) {
					actionAdd();
					tfPriceWithDiscount.setText("");
				}									
			}
		});

		// Updates the discounted-price preview on every other key release. An empty field is first
		// rewritten to "0" so parsing has a number to work with.
		tfPrice.setOnKeyReleased(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (!event.getCode().equals(KeyCode.ENTER) && !event.getCode().equals(KeyCode.TAB)) {
					if(tfPrice.getText().trim().equals(""))
						tfPrice.setText("0");
					double price=Double.parseDouble(tfPrice.getText().trim());
					tfPriceWithDiscount.setText(String.valueOf(getPriceWithDiscount(price, discount)));
				}
			}
		});

		// Reacts only when a product is chosen and a buyer is already set. It settles the discount
		// for that product, fills in the current price and a default quantity of 1, and previews
		// the discounted price.
		cbProduct.valueProperty().addListener((ov, oldValue, newValue) -> {

			if (cbProduct.getSelectionModel().getSelectedItem() != null && selectedPerson!=null) {
				selProduct = cbProduct.getSelectionModel().getSelectedItem();
				isDiscountAllowed = selProduct.isDiscountAllowed();
				// A product that disallows discount triggers an alert, and the discount drops to
				// zero. The zero stays in effect until another product or buyer recomputes it.
				if(!isDiscountAllowed){
					controller.alert("Obaveštenje", "Proizvodu: "+selProduct.getName()+" nije dozvoljen popust", rootPane.getScene().getWindow());
					discount=0;
				}else{
					discount =getDiscountForReservation(); 
				}
				
				// The retrieved price is written to the text field and parsed back, so the preview
				// uses exactly what the user sees.
				tfPrice.setText(String.valueOf( Product.getCurrentPrice(cbProduct.getSelectionModel().getSelectedItem().getProductID(), 1L, false, controller.getSettings().getConnection())));
				tfQuantity.setText("1");
				double price=Double.parseDouble(tfPrice.getText().trim());
				tfPriceWithDiscount.setText(String.valueOf(getPriceWithDiscount(price, discount)));
			}

		});

		// Selecting a row puts focus on the quantity field so the row can be corrected and then
		// re-submitted through actionAdd.
		tableDocument.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<DocumentDetails>() {

			@Override
			public void changed(
					ObservableValue<? extends DocumentDetails> observable,
					DocumentDetails oldValue, DocumentDetails newValue) {

				if (tableDocument.getSelectionModel().getSelectedItem() != null) {
					tfQuantity.requestFocus();
				}

			}
		});
		
		// realized (closed) rows are disabled
	       tableDocument.setRowFactory(table -> {
	            // The binding has no dependencies, so it holds the closed flag read when the row
	            // was updated. A table refresh calls updateItem again and rebinds it.
	            return new javafx.scene.control.TableRow<DocumentDetails>() {
	                @Override
	                protected void updateItem(DocumentDetails item, boolean empty) {
	                    super.updateItem(item, empty);
	                    if (!empty) {
	                    	disableProperty().bind(new BooleanBinding() {
	                    		@Override
	                    		protected boolean computeValue() {
	                    			return item.isClosed();
	                    		}
	                    	});
	                    }       
	                }
	            };
	        });

	}

	/**
	 * Expects the key "controller" and optionally "selectedDocument". Without a document the
	 * dialog starts empty for a new reservation; with one it loads that reservation's rows, buyer,
	 * note, advance and discount.
	 */
	public void setParameter(HashMap<String, Object> parameter) {

		controller = (ScreensController)parameter.get("controller");
		selectedDocument = (Document)parameter.get("selectedDocument");

		// Product entry stays locked until a buyer exists: either the loaded document's buyer
		// below, or one chosen in actionBuyer.
		cbProduct.setDisable(true);

		buyerSpecificationMap = new HashMap<String, Object>();
		
		if(selectedDocument!=null){
		}
		lblDiscount.setText(String.valueOf(discount)+" %");

		// Program kinds 4, 0 and 6 swap in the retail stylesheet. Other kinds keep whatever
		// stylesheets the FXML set.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		tfNumber.setDisable(true);	

		// Editing an existing reservation means the buyer cannot be changed, and the advance text
		// comes from the document's note2 field.
		if (selectedDocument != null) {

			cbProduct.setDisable(false);

			tfNumber.setText(String.valueOf(selectedDocument.getNumber()));
			tableDocument.setItems(DocumentDetails.getObeservableList(selectedDocument.getDocumentID(), controller.getSettings().getConnection()));
			dpDeliveryDate.setValue(Settings.fromDate(selectedDocument.getDeliveryDate()));
			taNote.setText(selectedDocument.getNote());
			tfAvans.setText(String.valueOf(selectedDocument.getNote2()));
			selectedPerson = Person.getById(selectedDocument.getPersonID(), controller);
			lblSelectedPerson.setText(!selectedPerson.getName().equals("") ? selectedPerson.getName() : selectedPerson.getFirstLastName());
			// Called here for its side effect of filling buyerSpecificationMap. The discount
			// actually used is the one stored on the document, which overwrites the computed value
			// on the next line.
			discount=getDiscountForReservation();
			discount = selectedDocument.getDiscount();
			selectedPerson.setDiscount(discount);
			btnComitent.setDisable(true);
			lblDiscount.setText(String.valueOf(discount)+" %");
			fillLabelValue();
			
		} else {							
			// A new reservation previews the next number for type "RE" at this point of sale, with
			// today as the delivery date. actionCommit parses this number back from the field.
			tfNumber.setText(String.valueOf(Document.getNextNumber(
					DocumentType.getByCode("RE", controller.getSettings().getConnection()).getDocumentTypeID(), 
					controller.getPointOfSale().getPointOfSaleID(), controller)));
			dpDeliveryDate.setValue(LocalDate.now());
			
		}

		// Attaches autocomplete to the product combo box, limited to the department of the current
		// point of sale.
		new AutoCompleteCBWithoutProducts<>(cbProduct, controller, Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(), ScreensController.FILTER_ALL, tfQuantity);
	}

	@Override
	public HashMap<String, Object> getParameter() {
		return null;
	}

	@Override
	public int getModalResult() {
		return modalResult;
	}

	@Override
	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}

	/**
	 * Handles two cases, and both run if a product is chosen while a row is selected. A chosen
	 * product appends a new row; a selected row is rewritten from the fields. Afterwards the form
	 * is reset and focus returns to the product combo.
	 */
	@FXML
	private void actionAdd() {

		if (cbProduct.getSelectionModel().getSelectedItem() != null) {
			double price=Double.parseDouble(tfPrice.getText().trim());
			// New rows get ID -1 and take the current discount. For example, price 1000 at 15 %
			// gives 850.00, and quantity 3 gives a value of 2550.00.
			DocumentDetails ddDetails = new DocumentDetails();
			ddDetails.setDocumentDetailsID(-1);
			ddDetails.setProductID(cbProduct.getSelectionModel().getSelectedItem().getProductID());
			ddDetails.setQuantity(Double.parseDouble(tfQuantity.getText().trim()));
			ddDetails.setPrice(price);
			ddDetails.setDiscount(0);
			ddDetails.setDiscount(discount);
			ddDetails.setPriceWithDiscount(getPriceWithDiscount(price, discount));
			ddDetails.setUnitID(cbProduct.getSelectionModel().getSelectedItem().getUnitID());
			ddDetails.setVatID(cbProduct.getSelectionModel().getSelectedItem().getVatID());
			ddDetails.setSysDTCreated(new Date());
			ddDetails.setSysUserAddID(controller.getUser().getUserID());
			ddDetails.setValue(ddDetails.getQuantity() * ddDetails.getPriceWithDiscount());
			tableDocument.getItems().add(ddDetails);
		}
		// A selected table row is overwritten with the field contents: the price field's value
		// becomes the row's price and the row's own discount is applied to it. When a product is
		// also selected, both the new row and this update happen.
		if (tableDocument.getSelectionModel().getSelectedItem() != null) {
				DocumentDetails selRow = tableDocument.getSelectionModel().getSelectedItem();
				if (!tfQuantity.getText().trim().equals(""))
					selRow.setQuantity(Double.parseDouble(tfQuantity.getText().trim()));
				double selPrice = Double.parseDouble(tfPrice.getText().trim());
				selRow.setPrice(selPrice);
				selRow.setPriceWithDiscount(getPriceWithDiscount(selPrice, selRow.getDiscount()));
				selRow.setValue(Settings.round(selRow.getQuantity() * selRow.getPriceWithDiscount(),2));
				tableDocument.getSelectionModel().clearSelection();
			
		}

		// The refresh is needed because rows were changed in place, and that does not notify the
		// table.
		tableDocument.refresh();
		fillLabelValue();
		cbProduct.getSelectionModel().clearSelection();
		tfQuantity.setText("");
		tfPrice.setText("");
		tfPriceWithDiscount.setText("");
		cbProduct.requestFocus();

	}

	/**
	 * Removes the selected row by index. The footer total is recomputed whether or not a row was
	 * removed.
	 */
	@FXML
	private void actionRemove() {
		if (tableDocument.getSelectionModel().getSelectedItem() != null) {
			tableDocument.getItems().remove(tableDocument.getSelectionModel().getSelectedIndex());
			tableDocument.refresh();
			tableDocument.getSelectionModel().clearSelection();
			cbProduct.requestFocus();
		}
		

		fillLabelValue();
	}


	/**
	 * Saves the reservation and closes the dialog with an OK result. A failure while replacing
	 * rows of an existing document shows an alert and leaves the dialog open. Proforma links are
	 * created after either branch, so they need selectedDocument to hold a document ID.
	 */
	@FXML
	private void actionCommit() {
		if (selectedDocument != null) {
			selectedDocument.setSysDTEdit(new Date());
			selectedDocument.setNote(taNote.getText().trim());
			selectedDocument.setSysUserEditID(controller.getUser().getUserID());
			selectedDocument.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
			selectedDocument.setPaid(0);
			selectedDocument.setNote2(tfAvans.getText());

			// The delivery date is set to the last second of the chosen day by formatting the
			// date, appending "23:59:59" and parsing again. A parse failure is only printed and
			// the date is left as it was.
			String dateInString = new SimpleDateFormat("yyyy-MM-dd").format(Settings.fromLocalDate(dpDeliveryDate.getValue())) +" 23:59:59";
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			try {

				selectedDocument.setDeliveryDate(formatter.parse(dateInString));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			double sum = 0;
			try {
				// Existing rows are all deleted and then every table row is inserted again. Rows
				// removed in the dialog therefore disappear and edited rows replace their old
				// versions.
				DocumentDetails.deleteDetailes(selectedDocument, controller.getSettings().getConnection());

				for (DocumentDetails documentDetails : tableDocument.getItems()){
					documentDetails.setDocumentID(selectedDocument.getDocumentID());
					documentDetails.insert(controller.getSettings().getConnection());
					sum+= documentDetails.getQuantity() * documentDetails.getPriceWithDiscount();
				}

				// Sum and sum-with-discount are equal because each row already carries its
				// discounted price. For example, rows 2 × 850.00 and 1 × 100.00 give 1800.00.
				selectedDocument.setSum(sum);
				selectedDocument.setSumWithDiscount(sum);
				selectedDocument.update(controller);

			} catch (SQLException e) {
				e.printStackTrace();
				controller.alert("Greška", "Rezervacija nije sačuvana, pokušajte ponovo", rootPane.getScene().getWindow());
				return;
			}

		} else {

			// A new reservation requires a buyer. Without one the user is alerted and nothing is
			// saved.
			if (selectedPerson == null) {
				controller.alert("Obavestenje", "Morate odabrati kupca pre kreiranja rezervacije", rootPane.getScene().getWindow());
				return;
			}

			selectedDocument = new Document();
			selectedDocument.setPersonID(selectedPerson.getPersonID());
			// The document discount is parsed from the label text. For example, "5.0 %" becomes
			// "5.0 " after removing the percent sign, and trimming yields 5.0.
			selectedDocument.setDiscount(Double.parseDouble(lblDiscount.getText().replace("%", "").trim()));
			selectedDocument.setSysDTCreated(new Date()); 
			selectedDocument.setNote(taNote.getText().trim());
			selectedDocument.setNumber(Integer.parseInt(tfNumber.getText().trim()));
			selectedDocument.setDocumentStatusID(DocumentStatus.getStatusByName(controller, "U izradi").getDocumentStatusID());
			selectedDocument.setDocumentTypeID(DocumentType.getByCode("RE", controller.getSettings().getConnection()).getDocumentTypeID());
			selectedDocument.setSysUserAddID(controller.getUser().getUserID());

			String dateInString = new SimpleDateFormat("yyyy-MM-dd").format(Settings.fromLocalDate(dpDeliveryDate.getValue())) + " 23:59:59";
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			try {
				selectedDocument.setDeliveryDate(formatter.parse(dateInString));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			selectedDocument.setDate(new Date());
			selectedDocument.setYear(Calendar.getInstance().get(Calendar.YEAR));
			selectedDocument.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
			selectedDocument.setPaid(0);
			selectedDocument.setNote2(tfAvans.getText());
			double sum = 0;

			for (DocumentDetails documentDetails : tableDocument.getItems()) {
				sum+= documentDetails.getQuantity() * documentDetails.getPriceWithDiscount();
			}
			selectedDocument.setSum(sum);
			selectedDocument.setSumWithDiscount(sum);

			// insert returns the new document ID. Every row is then bound to that ID and inserted,
			// with its product loaded first.
			long id=selectedDocument.insert(controller);
			for (DocumentDetails documentDetails : tableDocument.getItems()) {
				Product p = Product.getByID(documentDetails.getProductID(), controller);
				documentDetails.setProduct(p);
				documentDetails.setDocumentID(id);
				documentDetails.insert(controller.getSettings().getConnection());
			}
			
		}

		// Each merged proforma is flagged reserved and linked as parent of this reservation with
		// the relationship type "Profaktura - Rezervacija". A failed proforma update is only
		// printed.
		for (Document document : listaDodatihProfaktura) {

			document.setReservated(true);
			DocumentRelationship documentRelationship = new DocumentRelationship();
			documentRelationship.setActive(true);
			documentRelationship.setDocumentChildID(selectedDocument.getDocumentID());
			documentRelationship.setDocumentParentID(document.getDocumentID());
			documentRelationship.setRelationshipTypeID(RelationshipType.getByName(controller, "Profaktura - Rezervacija").getRelationshipTypeID());
			documentRelationship.setSysDTCreated(new Date());
			documentRelationship.setSysUserAddID(controller.getUser().getUserID());
			documentRelationship.insert(controller.getSettings().getConnection());

			try {
				document.update(controller);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Reached on both save paths unless the SQL failure path returned early.
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage)rootPane.getScene().getWindow()).close();		
	}

	/**
	 * Opens the buyer picker and reads the result back from the same map under "person". A null
	 * result, as when the picker is closed without a choice, leaves the previous buyer's label and
	 * discount untouched.
	 */
	@FXML
	private void actionBuyer() {

		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		controller.showModalDialog("Izbor komitenta",ScreensController.DIALOG_SELECT_PERSON_TRGOVINA, hm, rootPane.getScene().getWindow());
		selectedPerson=(Person) hm.get("person");
		if(selectedPerson!=null){

			if(selectedPerson.getName().trim().equals("")) {
				lblSelectedPerson.setText(selectedPerson.getFirstLastName());
			} else { 
				lblSelectedPerson.setText(selectedPerson.getName());
			}
			cbProduct.setDisable(false);
			// Recomputes the loyalty discount for the new buyer and records it on the person. The
			// label shows it, and actionCommit later reads it back for a new document.
			discount=getDiscountForReservation();
			selectedPerson.setDiscount(discount);
			lblDiscount.setText(String.valueOf(discount+" %"));
		}
	}

	/**
	 * Clearing the added proformas before closing means no reserved flags or relationships are
	 * written.
	 */
	@FXML
	private void actionClose() {
		listaDodatihProfaktura.clear();
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage)rootPane.getScene().getWindow()).close();		
	}

	/**
	 * Opens the proforma picker filtered by the active buyer. The chosen proforma's rows are
	 * appended, merged with the existing rows, and its buyer, advance and discount label take over
	 * the dialog.
	 */
	@FXML
	private void actionReadProfaktura() {

		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		hm.put("aktivniKupac", selectedPerson);
		controller.showModalDialog("Profaktura - Detalji", ScreensController.SCREEN_BACKOFFICE_PROFAKTURA_SELECT_DIALOG, hm, rootPane.getScene().getWindow());
		Document selectedProfaktura = (Document) hm.get("selectedProfaktura");

		if (selectedProfaktura!=null) {
			if(selectedPerson!=null) {
				selectedPerson =Person.getById(selectedProfaktura.getPersonID(),controller);
				lblSelectedPerson.setText(!selectedPerson.getName().equals("") ? selectedPerson.getName() : selectedPerson.getFirstLastName());
			}
			ObservableList<DocumentDetails> newList = FXCollections.observableArrayList();
					
			// Imported rows are set active and given ID -1 so they behave like new rows when
			// committed.
			for (DocumentDetails documentDetails : DocumentDetails.getObeservableList(selectedProfaktura.getDocumentID(), controller.getSettings().getConnection())) {
				documentDetails.setClosed(false);
				documentDetails.setDocumentDetailsID(-1);
				tableDocument.getItems().add(documentDetails);
			}

			// merge rows with the same product and price
			for (DocumentDetails documentDetails : tableDocument.getItems()) {
				// The merge goes over all table rows, including ones added before the import. The
				// first row for each product and price pair is kept and later duplicates add their
				// quantity to it. For example, product 7 at 100.00 with quantities 2 and 3 becomes
				// one row of 5.
				boolean ubaci=true;

				for (DocumentDetails ddDetails : newList) {
					if(ddDetails.getProductID() == documentDetails.getProductID() && ddDetails.getPriceWithDiscount() == documentDetails.getPriceWithDiscount()) {
						ddDetails.setQuantity(ddDetails.getQuantity() + documentDetails.getQuantity());
						ubaci=false;
					} 
				}
				if(ubaci) {
					newList.add(documentDetails);
				}
			}
			// The note collects proforma numbers: the first import writes the prefix "Profakture
			// broj: ", and later imports append ", " and the number.
			if (taNote.getText().equals("")) {
				taNote.setText("Profakture broj: "+selectedProfaktura.getNumber());
			} else {
				taNote.setText(taNote.getText()+", "+selectedProfaktura.getNumber());
			}
			tfAvans.setText(selectedProfaktura.getNote2());
			listaDodatihProfaktura.add(selectedProfaktura);
			// The old list is cleared and the merged newList becomes the table's items. The buyer
			// is always taken from the proforma here, whatever was set before.
			tableDocument.getItems().clear();
			selectedPerson = Person.getById(selectedProfaktura.getPersonID(), controller);
			if(selectedPerson != null) {
				lblSelectedPerson.setText(!selectedPerson.getName().equals("") ? selectedPerson.getName() : selectedPerson.getFirstLastName());
			}

			// Only the label takes the proforma's discount, and a new-reservation commit reads it
			// from there. The discount field used for rows added afterwards keeps its earlier
			// value.
			lblDiscount.setText(String.valueOf(selectedProfaktura.getDiscount())+" %");  

			tableDocument.setItems(newList);	
			tableDocument.refresh();
			fillLabelValue();

		}
	}


	/**
	 * The footer total is the sum of quantity × discounted price over all rows, rounded to two
	 * decimals and prefixed with a tab. Each row is also printed to standard output.
	 */
	private void fillLabelValue() {
		double sum = 0;
		for (DocumentDetails documentDetails : tableDocument.getItems()) {	
			System.out.println("Kolicina: "+documentDetails.getQuantity()+", Cena: "+documentDetails.getPriceWithDiscount()+", Ukupno: "+documentDetails.getQuantity() * documentDetails.getPriceWithDiscount());
			sum+= documentDetails.getQuantity() * documentDetails.getPriceWithDiscount();
		}		
		lblValue.setText("\t"+String.valueOf(Settings.round(sum,2)));	
	}

	/**
	 * Discount is a percentage: 1000 at 15 gives 1000 × 0.85 = 850.00. A discount of 0 returns the
	 * price rounded to two decimals.
	 */
	private double getPriceWithDiscount(double price,double discount) {
		double priceWithDiscount = price * (1 - (discount / 100));

		return Settings.roundOnTwo(priceWithDiscount);
	}
	
	/**
	 * Requires selectedPerson. The discount comes from the buyer's loyalty record together with
	 * their billed sum and active-reservation sum for the period, and both sums are also stored in
	 * buyerSpecificationMap.
	 */
	private double getDiscountForReservation() {
		Loyality loyality = Loyality.getByPerson(selectedPerson, controller);
		double value = Document.getSumBillForPeriodByLoyaltyID(loyality, controller);
		double reservationValue=Document.getActiveReservationsSumForPeriod(loyality, controller);
		System.out.println(reservationValue);
		buyerSpecificationMap.put("personValue", value);
		buyerSpecificationMap.put("reservatedValue", reservationValue);
		return FinancialDiscount.getDiscountforFinancialDiscount(loyality, value, reservationValue, controller);	
	}

	/**
	 * Shows the loyalty specification dialog for the current buyer, refreshing the billed and
	 * reserved sums first. Without a buyer it only alerts.
	 */
	@FXML
	private void getBuyerSpecification() {

		if(selectedPerson!=null) {
			
			Loyality loyality = Loyality.getByPerson(selectedPerson, controller);
			double value = Document.getSumBillForPeriodByLoyaltyID(loyality, controller);
			double reservationValue=Document.getActiveReservationsSumForPeriod(loyality, controller);
			buyerSpecificationMap.put("personValue", value);
			buyerSpecificationMap.put("reservatedValue", reservationValue);
			buyerSpecificationMap.put("person", selectedPerson);
			buyerSpecificationMap.put("controller", controller);
			controller.showModalDialog("Specifikacija stalnog kupca", ScreensController.SCREEN_LOYALTY_SPECIFICATION, buyerSpecificationMap, rootPane.getScene().getWindow());

		}else {
			controller.alert("Greška kod izbora kuca", "Morate izabrati kupca da bi ste videli njegovu specifikaciju", rootPane.getScene().getWindow());
		}
	}
}
