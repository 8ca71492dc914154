/*
 * Edits one VeleprodajnaFaktura document, its header and its detail rows, in a modal JavaFX
 * dialog. setParameter receives the document, its department and the ScreensController. It fills
 * the header controls, loads the stored rows into veleprodajnaFakturaDetailesList and wires the
 * entry fields. The table shows only the rows of that list that pass the current filter, and
 * loadDetails rebuilds it. The product, quantity, price and discount fields all write into one
 * working row, vfd, which actionAddPrijemnicaDetails copies into the list before starting a fresh
 * one. calculateSum totals the full list after row edits, adds, removals and imports, and
 * actionSave writes the header, deletions, updates and inserts in one JDBC transaction, while
 * actionImport appends rows from a CSV file on a background Task.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.backoffice.gui.ComboBoxCellFactory;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.BuyerOfferPriceDetailes;
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Excise;
import rs.dorvenor.master.dal.ExciseProduct;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.OtpisDetailes;
import rs.dorvenor.master.dal.document.PrijemnicaDetailes;
import rs.dorvenor.master.dal.document.VeleprodajnaFaktura;
import rs.dorvenor.master.dal.document.VeleprodajnaFakturaDetailes;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.AutoCompleteComboBoxListener;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

/**
 * Works as a DialogController: the caller passes data in through setParameter and reads the
 * outcome from getModalResult, because getParameter returns null; the document object itself is
 * updated in place by actionSave.
 */
public class VeleprodajnaFakturaDetailesControllerTrgovina implements DialogController {
	
	ScreensController controller;
	/**
	 * The document being edited; its header fields are copied back from the controls only inside
	 * actionSave, so cancelling leaves them as they were loaded.
	 */
	VeleprodajnaFaktura veleprodajnaFaktura;
	/**
	 * Holds every detail row of the document, while the table holds only the rows that pass the
	 * filter; calculateSum and actionSave both iterate this list, so totals and saving ignore the
	 * filter.
	 */
	ObservableList<VeleprodajnaFakturaDetailes> veleprodajnaFakturaDetailesList = FXCollections.observableArrayList();
	ObservableList<VeleprodajnaFakturaDetailes> data = FXCollections.observableArrayList();
	ObservableList<OtpisDetailes> prijemniceDetailsOtpisList=FXCollections.observableArrayList();
	ArrayList<Product> productList;
	
	/**
	 * Set by actionClose or actionSave to one of the ScreensController MODAL_RESULT constants just
	 * before the stage closes, so the caller can tell cancel, save, and save-and-new apart.
	 */
	int modalResult;
	/**
	 * Visibility flag for the note area; toggleNapomena inverts it before applying it, which is
	 * why initialize sets it to true first.
	 */
	boolean napomenaVidljiva;

	// lista za brisanje detalja
	ArrayList<VeleprodajnaFakturaDetailes> deletedItems;
	/**
	 * Excise link of the product last chosen in cbProduct, refreshed by the product listener and
	 * used there to compute the working row's excise value.
	 */
	private ExciseProduct exciseProduct;
	
 	/**
 	 * Offer price list of the selected buyer, looked up again on every product selection and left
 	 * null when no buyer is selected or the buyer has none.
 	 */
 	BuyerOfferPrice buyerOfferPrice;
	/**
	 * Buyer offer price for the current product, or 0 when there is none; the product and discount
	 * listeners branch on price != 0 to pick which base price the discount is applied to.
	 */
	double price = 0;
	/**
	 * Totals filled by calculateSum; sumSum, the price times quantity total, and
	 * sumPriceWithDiscount are also written into the document header by actionSave.
	 */
	double sumKolicina = 0;
	double sumSum = 0;
	double sumPriceWithDiscountWithoutPDV = 0;
	double sumVat = 0;
	double sumPriceWithDiscount = 0;
	rs.dorvenor.master.dal.Object objekat;
	Department department;
	WarehouseCentral warehouseCentral;
	AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
	Product selectedProduct;
	/**
	 * Working row that the product, quantity, price and discount fields write into;
	 * actionAddPrijemnicaDetails copies it into a new list row and then replaces it with a new
	 * instance.
	 */
	VeleprodajnaFakturaDetailes vfd;
	ComboBoxCellFactory cbCellFactory;
	
	/**
	 * When documentLockIsActive is true, the date picker listener rejects any date on or before
	 * this one.
	 */
	private LocalDate lastDocumentLockDate;
	private boolean documentLockIsActive;
	
	/**
	 * Accumulates quantity times CSV price over the rows read by actionImport.
	 */
	double ukupno=0d;
	
	@FXML private BorderPane rootPane;
	@FXML private GridPane gpNapomena;
	@FXML private GridPane gridPaneProduct;
	@FXML private TextField tfNumber;
	@FXML private TextField tfFilter;
	@FXML private TextField tfQuantity;
	@FXML private TextField tfRabat;
	@FXML private TextField tfFakturniRabat;
	@FXML private TextField tfPrice;
	@FXML private Label labelNapomena;
	@FXML private Label lblSumQuantity;
	@FXML private Label lblSum;
	@FXML private Label lblSumWithDiscount;
	@FXML private Label lblSumVat;
	@FXML private Label lblRedovnaCena;
	@FXML private Label lblRabatUOdnosuNaRedovnuCenu;
	@FXML private DateTimePicker dpDate;
	@FXML private DateTimePicker dpDeliveryDate;
	@FXML private DateTimePicker dpCurrencyDate;
	@FXML private ComboBox<Person> cbPerson;
	@FXML private ComboBox<DocumentStatus> cbStatus;
	@FXML private ComboBox<Product> cbProduct;
	@FXML private ComboBox<String> cbFilter;
	@FXML private Button btnAdd;
	@FXML private Button btnNapomena;
	@FXML private Button btnRemove;
	@FXML private Button btnSacuvaj;
	@FXML private Button btnOdustani;
	@FXML private Button btnImportCsv;
	@FXML private Button btnSacuvajNovo;
	@FXML private Button btnNoviProizvod;
	@FXML private TextArea taNapomena;
	@FXML private TableView<VeleprodajnaFakturaDetailes> tablePrijemniceDetails;
	@FXML private TableColumn<Object, Product> tcProduct;
	@FXML private TableColumn<Object, Double> tcQuantity;
	@FXML private TableColumn<Object, Double> tcPrice;
	@FXML private TableColumn<Object, Double> tcPriceWithoutVat;
	@FXML private TableColumn<Object, Double> tcDiscount;
	@FXML private TableColumn<Object, Double> tcExcise;
	@FXML private TableColumn<Object, Double> tcPriceWithDiscount;
	@FXML private TableColumn<Object, Double> tcSumWithOutVat;
	@FXML private TableColumn<Object, Double> tcSumVat;
	@FXML private TableColumn<Object, Double> tcSumWithVat;
	@FXML private TableColumn<PrijemnicaDetailes, String> tcJedinicaMere;
	@FXML private TableColumn<PrijemnicaDetailes, Product> tcVat;

	
	/**
	 * Expects the keys controller, object, department, warehouseCentral, veleprodajnaFaktura and
	 * lastDocumentLockDate. The controller is read first because the buyer, status and lock
	 * lookups all go through its settings and connection. The document and the department must not
	 * be null, since the document's number and dates and the department's ID are read directly.
	 */
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		// inicijalizovanje liste za brisanje i dugme za brisanje
		deletedItems=new ArrayList<VeleprodajnaFakturaDetailes>();
		btnRemove.setDisable(false);
		
		// Retrieve the controller
 		controller = (ScreensController)parameter.get("controller");
 		
 		// Setting up the buyer list
 		cbPerson.getItems().addAll(Person.getListByCategory(PersonCategory.BUYER, true, controller.getSettings().getConnection()));
 		
 		new AutoCompleteComboBoxListener<Person>(cbPerson);	
 		
 		//Retrieve data from finance controller setting for date closing
 		lastDocumentLockDate = (LocalDate)parameter.get("lastDocumentLockDate");	
 		// The lock flag is stored as a settings string; Boolean.parseBoolean gives true only for a
 		// case-insensitive "true" and false for anything else, including null.
 		documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
 		
 		// Setting up the status combobox
 		cbStatus.setItems(DocumentStatus.getList(controller.getSettings().getConnection()));
 		
 		cbStatus.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				
				if(event.getCode().equals(KeyCode.TAB)) {
				}
				
			}
 			
 		});
 		
 		// Setting up the filter combobox
 		cbFilter.getItems().addAll(ScreensController.FILTER_ALL,ScreensController.FILTER_CODE,ScreensController.FILTER_BARCODE);
 		// Starts in FILTER_ALL, the same mode that both product factories are created with below.
 		// selectFirst runs before the handler is attached, so it does not fire while those
 		// factories are still null.
 		cbFilter.getSelectionModel().selectFirst();		
 		// The user's filter mode is pushed to both the cbProduct autocomplete and the table cell
 		// editor, so the search mode of both stays in step with cbFilter.
 		cbFilter.setOnAction((event)->{
 			cbProductAutoComplete.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
 			cbCellFactory.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
 		});
 		
		// Retrieve the needed data
 		objekat = (rs.dorvenor.master.dal.Object)parameter.get("object");
 		department = (Department)parameter.get("department");
 		warehouseCentral = (WarehouseCentral)parameter.get("warehouseCentral");
 		veleprodajnaFaktura = (VeleprodajnaFaktura)parameter.get("veleprodajnaFaktura");
 		
 		// Setting up the document number
 		tfNumber.setText(String.valueOf(veleprodajnaFaktura.getNumber()));
 		
 		//Setting up the date picker
 		dpDate.setDateTimeValue(Settings.LocalDateTimefromDate(veleprodajnaFaktura.getDate()));
 		// Attached only after the stored date is set, so loading an existing document keeps its
 		// number; each later change recomputes tfNumber through Document.getNextNumber for the
 		// newly chosen date.
 		dpDate.valueProperty().addListener((observable, oldDate, newDate)->{
 			// Example: with lock date day 10, picking day 8 or day 10 moves the picker to day 11
 			// and shows the warning. setValue re-enters this listener, which then passes the check
 			// and sets the number.
 			if(documentLockIsActive == true && (newDate.isEqual(lastDocumentLockDate) || newDate.isBefore(lastDocumentLockDate))) {
 				dpDate.setValue(lastDocumentLockDate.plusDays(1));
 				controller.alert("Upozorenje", "Ne možete izabrati datum za koji su zaključani dokumenti ", rootPane.getScene().getWindow());
 			}

 			tfNumber.setText(String.valueOf(Document.getNextNumber(28,department,controller,dpDate.getValue())));

 		});
 	
 		
 		//Setting up the delivery picker
 		dpDeliveryDate.setDateTimeValue(Settings.LocalDateTimefromDate(veleprodajnaFaktura.getDeliveryDate()));
 		
 		//Setting up the payment date picker
 		dpCurrencyDate.setDateTimeValue(Settings.LocalDateTimefromDate(veleprodajnaFaktura.getPaymentDate()));
 		
 		//Setting up the buyer
 		setBuyer(veleprodajnaFaktura.getBuyer());
 		
 		//Setting up the combobox
 		setStatus(veleprodajnaFaktura.getDocumentStatus());
 		
 		//Setting up the notes
 		taNapomena.setText(veleprodajnaFaktura.getNote());
 		
 		// Fresh working row for the first product entered in this dialog.
 		vfd = new VeleprodajnaFakturaDetailes();
 		
	
		productList = new ArrayList<Product>();
		// The table's product editor starts with an empty product list and FILTER_ALL; cbFilter's
		// handler changes its mode later.
		cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList),controller,department,ScreensController.FILTER_ALL);
		
		// Setting up the document details 
 		tcProduct.setCellValueFactory(new PropertyValueFactory<>("Product"));	

 		tcProduct.setCellFactory(cbCellFactory);
 			
 		//Setting up the editable cell for the product
 		tcProduct.setOnEditCommit(cellEditEvent->{
 			// Switching the product on a row replaces its ID, code, name, price and VAT factor
 			// with the new product's values. Quantity, discount and the stored row sums stay as
 			// they were, and only the totals are recomputed.
 			Product selectedTableProduct = cellEditEvent.getNewValue();
 			VeleprodajnaFakturaDetailes selectedTablePrij = (VeleprodajnaFakturaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
 			selectedTablePrij.setProduct(selectedTableProduct);
 			selectedTablePrij.setProductID(selectedTableProduct.getProductID());
 			selectedTablePrij.setPrice(selectedTableProduct.getPrice());
 			selectedTablePrij.setProductCode(selectedTableProduct.getCode());
 			selectedTablePrij.setProductName(selectedTableProduct.getName());
 			selectedTablePrij.setVatValue(selectedTableProduct.getVatValue()); 		
 			cellEditEvent.getTableColumn().getTableView().refresh();
 			calculateSum();
 			
 		});

 		
 		//Setting up the unit of the measurement column
 		tcJedinicaMere.setCellValueFactory(new PropertyValueFactory<>("jedinicaMere"));
 		
 		/*
 		 * Listener for the combobox product
 		 */
 		cbProduct.valueProperty().addListener((observable, oldValue, newValue) -> {	 	 	   
 	 	    // A cleared selection leaves selectedProduct on the previous product, so the code
 	 	    // below keeps working on that product instead of on null.
 	 	    if(cbProduct.getSelectionModel().getSelectedItem()!=null) {
 	 	    	selectedProduct = cbProduct.getSelectionModel().getSelectedItem();
 	 	    }

 	 	    try {
 	 	    	// With no buyer selected the index is -1, so no offer price is looked up.
 	 	    	price = 0;
 	 	    	buyerOfferPrice = null;
 	 	    	if(cbPerson.getSelectionModel().getSelectedIndex()>=0 && cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex())!=null)
	 	 	    	buyerOfferPrice=BuyerOfferPrice.getOfferPrice((cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()).getBuyerOfferPriceID()), controller.getSettings().getConnection());
	 	    	// Both checks are needed: the buyer may have no offer list at all, or a list
	 	    	// without an ID; in either case price stays 0.
	 	    	if(buyerOfferPrice!=null && buyerOfferPrice.getBuyerOfferPriceID()!=null)
	 	    		price=BuyerOfferPriceDetailes.getRoundActive(selectedProduct.getProductID(), buyerOfferPrice.getBuyerOfferPriceID(), controller.getSettings().getConnection()).getPrice();
		
	 	    	vfd.setProduct(selectedProduct);
				vfd.setProductID(selectedProduct.getProductID());
				vfd.setProductCode(selectedProduct.getCode());
				vfd.setProductName(selectedProduct.getName());
				// Price starts as the department's current price for the product and is then
				// divided by the VAT factor, and a factor of 0 is read as 1 so the division has a
				// divisor. Example: current price 120 with factor 1.2 gives a net price of 100,
				// which then also replaces Price.
				vfd.setPrice(Product.getCurrentPrice(selectedProduct.getProductID(), department.getDepartmentID(), false, controller.getSettings().getConnection()));
				vfd.setVatValue(selectedProduct.getVatValue()==0?1:selectedProduct.getVatValue());
				vfd.setPriceWithoutVat(vfd.getPrice()/vfd.getVatValue());
				vfd.setPrice(vfd.getPriceWithoutVat());
				// price holds the buyer's offer price when one was found for this product, and 0
				// otherwise.
				if(price!=0) {
					// The discount already on vfd, which is seeded from tfFakturniRabat after each
					// add, is applied to the offer price: an offer of 150 with a discount of 10
					// gives 135.
					vfd.setPriceWithDiscount(price - price*vfd.getDiscount()/100);
				}else {
					// Without an offer the net price is discounted instead: a net price of 100
					// with a discount of 10 gives 90.
					vfd.setPriceWithDiscount(vfd.getPrice() - vfd.getPrice()*vfd.getDiscount()/100);
					vfd.setDiscount(vfd.getDiscount());
				}
				// Unit code that is shown in the table's unit column once the row is added.
				vfd.setJedinicaMere(Unit.getUnitById(selectedProduct.getUnitID(), controller.getSettings().getConnection()).getCode());
				
				exciseProduct = ExciseProduct.getByProductId(controller.getSettings().getConnection(), selectedProduct.getProductID());
			
		 	    // tfPrice is not focused here, so its text listener does not parse this value back
		 	    // into vfd.
		 	    tfPrice.setText(Settings.getNumberFormat(4, true).format(vfd.getPriceWithoutVat()));
				
		 	    // Excise per unit is the excise rate's value times the product's own excise
		 	    // amount, for example 2 times 0.5 gives 1. If exciseProduct or any earlier lookup
		 	    // in this block is null, the NullPointerException is caught below, and the label
		 	    // updates after that point are skipped.
		 	    vfd.setExciseValue(Excise.getById(controller, exciseProduct.getExciseId()).getValue() * exciseProduct.getValue());
		 	    	
				lblRedovnaCena.setText(Settings.getNumberFormat(4, true).format(vfd.getPrice()));
				lblRabatUOdnosuNaRedovnuCenu.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()));
							
 	 	    }catch(NullPointerException e) {
 	 	    	
 	 	    	e.printStackTrace();
 	 	    }
 		});

 		
 		// Autocomplete on cbProduct limited to the department's ID; this dereferences department,
 		// so that parameter must be present.
 		cbProductAutoComplete=new AutoCompleteCBWithoutProducts<Product>(cbProduct,controller, department.getDepartmentID(),ScreensController.FILTER_ALL,tfQuantity);

		// Stored rows are loaded once into the full list and copied into the table unfiltered,
		// then calculateSum fills the total labels.
		veleprodajnaFakturaDetailesList=VeleprodajnaFakturaDetailes.getlist(veleprodajnaFaktura,department.getDepartmentID(),controller);
		
		for(VeleprodajnaFakturaDetailes veleprodajnaFakturaDetailes:veleprodajnaFakturaDetailesList)
 			tablePrijemniceDetails.getItems().add(veleprodajnaFakturaDetailes);
		calculateSum();
		tfQuantity.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		// Cleared after the formatter is attached, so the field starts empty instead of showing a
		// zero.
		tfQuantity.setText("");
		
 		tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// Backspace on an empty field steps focus back along the entry order: from
				// quantity to product here, and the price and discount fields below do the same
				// toward the field before them.
				if(event.getCode().equals(KeyCode.BACK_SPACE)) {
					if(tfQuantity.getText().equals("")) {
						event.consume();
						cbProduct.requestFocus();
					}
				}
				
			}
 			
 		});
 				
		tfQuantity.focusedProperty().addListener((observable, oldValue, newValue) -> {
			
			// oldValue true means focus was just lost; the text is then rewritten from vfd's
			// quantity in four-decimal form, so text that failed to parse is replaced by the last
			// good value.
			if(oldValue) {
				tfQuantity.setText(Settings.getNumberFormat(4, true).format(vfd.getQuantity()) +"");	
			}
			
		});
		
 		tfQuantity.textProperty().addListener((observable, oldValue, newValue) -> {
 			try {

				if(newValue.length()>0) {
 				// A typed '.' is swapped for the locale's decimal separator; where that separator
 				// is a comma, typing '.' after 12 gives "12,".
 				if(newValue.substring(newValue.length()-1).equals(".")) {
 					tfQuantity.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
 				}
 				// Parsing happens only while the field is focused, so the rewrite done on focus
 				// loss does not write back into vfd.
 				if(tfQuantity.isFocused()) {
					// On a ParseException the quantity keeps its previous value and only the trace
					// is printed.
					vfd.setQuantity(Settings.getNumberFormat(4, true).parse(newValue).doubleValue());
				}
 				}	
			} catch (ParseException e) {
				e.printStackTrace();
			}
 			// Runs on every text change, including programmatic ones, so the working row's sums
 			// follow the quantity.
 			izracunajUkupno();		
 		});
		
		
		
		// set text formatter 
		tfPrice.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		// Starts at 0 in four-decimal form until a product is chosen.
		tfPrice.setText(Settings.getNumberFormat(4, true).format(0));
		
		
		
		//Cena
 		tfPrice.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if(event.getCode().equals(KeyCode.BACK_SPACE)) {
					if(tfPrice.getText().equals("")) {
						event.consume();
						tfQuantity.requestFocus();
					}
				}
				
			}
 			
 		});
		
 		tfPrice.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if(newValue.substring(newValue.length()-1).equals(".")) {
					tfPrice.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
				if(tfPrice.isFocused()) {
					// While focused, the typed value becomes Price, the net price and the
					// discounted price at once, and the discount is reset to 0. That 0 is mirrored
					// into tfRabat and the new price into lblRedovnaCena, so a manually typed
					// price ignores any offer or discount.
					vfd.setPrice(Settings.getNumberFormat(4, true).parse(newValue).doubleValue());
					vfd.setPriceWithoutVat(vfd.getPrice());
					vfd.setPriceWithDiscount(vfd.getPrice());
					vfd.setDiscount(0f);
					System.out.println("da li ovde ulazi");
					tfRabat.setText(Settings.getNumberFormat(4, true).format(vfd.getDiscount()) +"");
					lblRedovnaCena.setText(Settings.getNumberFormat(4, true).format(vfd.getPrice()));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		});
				
		tfPrice.focusedProperty().addListener((observable, oldValue, newValue) -> {
			
			// On focus loss the field is shown in four-decimal form and Price is set equal to the
			// net price.
			if(oldValue) {
				try {
				tfPrice.setText(Settings.getNumberFormat(4, true).format(vfd.getPriceWithoutVat()));
				vfd.setPrice(vfd.getPriceWithoutVat());
				}catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		//=====================
		//Globalni rabat
		//=====================
		tfFakturniRabat.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		// Starts at 0 with two decimals; its value seeds the discount of every new working row.
		tfFakturniRabat.setText(Settings.getNumberFormat(2, true).format(0));
		
		// TAB here returns to cbProduct, and consuming the event stops the default focus traversal
		// from moving somewhere else.
		tfFakturniRabat.setOnKeyPressed(event->{
			if(event.getCode().equals(KeyCode.TAB)) {
				cbProduct.requestFocus();
				event.consume();
			}
			
		});
		
		tfFakturniRabat.textProperty().addListener((observable, oldValue, newValue) -> {
			
			try {
				// Clearing the field makes substring throw an IndexOutOfBoundsException, which is
				// caught so an empty text does not break the separator check.
				if(newValue.substring(newValue.length()-1).equals(".")){
					tfFakturniRabat.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
			}catch(IndexOutOfBoundsException e){
				
			}
			// While focused, the value is copied onto vfd and shown in tfRabat; tfRabat is not
			// focused then, so its listener leaves the price alone and only runs izracunajUkupno.
			if(tfFakturniRabat.isFocused()) {
				vfd.setDiscount(Double.parseDouble(newValue.replace(",", ".")));
				tfRabat.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()) +"");
				
			}
			
		});
		
		tfFakturniRabat.focusedProperty().addListener((observable, oldValue, newValue) -> {
			
			if(oldValue){
				try {
					// On focus loss the text is reparsed with a comma read as a dot and shown with
					// two decimals; text that cannot be parsed is left as typed.
					tfFakturniRabat.setText(Settings.getNumberFormat(2, true).format(Double.parseDouble(tfFakturniRabat.getText().replace(",", ".")))+"");					
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				
			}
		});

		
		//=====================
		//Rabat artikla
		//=====================
		
		tfRabat.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		tfRabat.setText(Settings.getNumberFormat(2, true).format(0));
	 	
		tfRabat.setOnKeyPressed(event->{
			if(event.getCode().equals(KeyCode.BACK_SPACE)) {
				if(tfRabat.getText().equals("")) {
					event.consume();
					tfPrice.requestFocus();
				}
			}
			// TAB in the row discount field ends the entry: focus returns to cbProduct and the
			// working row is added, with a null event, just as the add button would add it.
			if(event.getCode().equals(KeyCode.TAB)) {
				cbProduct.requestFocus();
				actionAddPrijemnicaDetails(null);
				event.consume();
			}
			
		});
		
		tfRabat.focusedProperty().addListener((observable, oldValue, newValue) -> {
			
			if(oldValue) {
				try {
					// On focus loss the field shows vfd's discount with two decimals, which also
					// overwrites any text that did not parse.
					tfRabat.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()) +"");
				}catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
		});
		
		tfRabat.textProperty().addListener((observable,oldValue,newValue)->{
 			try {
				// Same separator swap and empty-text guard as in the other numeric fields.
				if(newValue.substring(newValue.length()-1).equals(".")) {
					tfRabat.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
			}catch(IndexOutOfBoundsException e) {
				
			}
			if(tfRabat.isFocused()) {
				// A comma is read as the decimal point before parsing.
				double discount = Double.parseDouble(newValue.replace(",", "."));

				// The order matters: Price is rebuilt from the net price minus excise, times VAT,
				// before the new discount is applied to it. With an offer price the first
				// setPrice(price) is overwritten at once.
				if(price!=0) {
					vfd.setPrice(price);
					vfd.setPrice((vfd.getPriceWithoutVat()-vfd.getExciseValue())*vfd.getVatValue());
					// With an offer of 150 and a discount of 10, the discounted price is 135
					// whatever Price was rebuilt to.
					vfd.setPriceWithDiscount(price - price*discount/100);
				}else {
					// Example without an offer: a net price of 100, excise of 10 and factor 1.2
					// give a Price of 108, and a discount of 10 then gives a discounted price of
					// 97.2.
					vfd.setPrice((vfd.getPriceWithoutVat()-vfd.getExciseValue())*vfd.getVatValue());
					vfd.setPriceWithDiscount(vfd.getPrice() - vfd.getPrice()*discount/100);
				}
				// Stored only after the price is computed, which is why the price steps above use
				// the local discount rather than vfd's.
				vfd.setDiscount(discount);
				lblRabatUOdnosuNaRedovnuCenu.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()));

			}
			izracunajUkupno();		
		});
        
		// Starts the removal list empty for this session of the dialog.
		deletedItems.clear();
		taNapomena.setText(veleprodajnaFaktura.getNote());
		
		// These controls are taken out of TAB order, so keyboard entry moves between the entry
		// fields without stopping on buttons, the note, the date picker or the table.
		taNapomena.setFocusTraversable(false);
		btnSacuvaj.setFocusTraversable(false);
		dpDate.setFocusTraversable(false);
		btnOdustani.setFocusTraversable(false);
		btnAdd.setFocusTraversable(false);
		btnRemove.setFocusTraversable(false);
		btnImportCsv.setFocusTraversable(false);
		btnSacuvajNovo.setFocusTraversable(false);
		btnNoviProizvod.setFocusTraversable(false);
		tablePrijemniceDetails.setFocusTraversable(false);

	}

	@Override
	public HashMap<String, Object> getParameter() {
		// Nothing is handed back through parameters; callers use getModalResult and the document
		// object that actionSave updated.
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

	public void initialize() {
		
		// Napomena vidljivost
		napomenaVidljiva = true;
		// The flag is set to true first because toggleNapomena inverts it, so the note area starts
		// hidden.
		toggleNapomena(null);
		calculateSum();
		// The shortcuts are Alt+S to save, Alt+A to save and open a new document, and Alt+P for a
		// new product. runLater delays the getScene call until loading has returned and the
		// buttons belong to a scene.
		Platform.runLater(() -> btnSacuvaj.getScene().getAccelerators().put(
				new KeyCodeCombination(KeyCode.S, KeyCodeCombination.ALT_DOWN), 
				() -> btnSacuvaj.fire()));
		Platform.runLater(() -> btnSacuvajNovo.getScene().getAccelerators().put(
				new KeyCodeCombination(KeyCode.A, KeyCodeCombination.ALT_DOWN),
				() -> btnSacuvajNovo.fire()));
		Platform.runLater(() -> btnNoviProizvod.getScene().getAccelerators().put(
				new KeyCodeCombination(KeyCode.P, KeyCodeCombination.ALT_DOWN),
				() -> btnNoviProizvod.fire()));
		
		// Every keystroke in the filter rebuilds the table from the full list.
		tfFilter.textProperty().addListener((observable, oldValue, newValue) -> loadDetails());
		
 		
 		cbPerson.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Person>() {

 			   @Override
			   public void changed(ObservableValue<? extends Person> observable, Person oldValue,
			        Person newValue) {
				   

					// A buyer with ID -1 disables item entry and sets the payment date to today.
					// Any other buyer enables item entry and sets the payment date to today plus
					// that buyer's payment days; for example, 30 days gives a date 30 days ahead.
					if(cbPerson.getSelectionModel().getSelectedItem().getPersonID() != -1) {
						gridPaneProduct.setDisable(false);
						
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date());
						calendar.add(Calendar.DAY_OF_MONTH, newValue.getCurrencyPaymentDays());
						dpCurrencyDate.setValue(Settings.fromDate(calendar.getTime()));
					}else {
						dpCurrencyDate.setValue(LocalDate.now());

						gridPaneProduct.setDisable(true);
					}
			   }
 
 		});
		
 		
		// Quantity Input
 		final DoubleTableCellFactory  cellFactory = new DoubleTableCellFactory(2, true);
 	 	// Both factories show two decimals; the first one serves the quantity column and the
 	 	// second is shared by the other numeric columns.
 	 	final DoubleTableCellFactory  cellFactory2 = new DoubleTableCellFactory(2, true);

 	 	// Kolicina
 	 	tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
 	 	tcQuantity.setCellFactory(cellFactory);
 	 	// Committing a quantity recomputes the row from its purchase price and VAT: the discounted
 	 	// price becomes purchase price times VAT, the discounted sum becomes quantity times
 	 	// purchase price, and the sum becomes that times VAT.
 	 	tcQuantity.setOnEditCommit(cellEditEvent -> {
 			PrijemnicaDetailes selectedTablePrij = (PrijemnicaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
 			selectedTablePrij.setQuantity(cellEditEvent.getNewValue());
 			selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice() * selectedTablePrij.getVat());
			selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity() * selectedTablePrij.getPurchasePrice());
 			selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVat());
 			cellEditEvent.getTableColumn().getTableView().refresh();
 			calculateSum();
 			
 		});

 	 	makeHeaderWrappable(tcQuantity);
        
 	 	tcPrice.setCellValueFactory(new PropertyValueFactory<>("Price"));    
 	 	tcPrice.setCellFactory(cellFactory2);
 	 	makeHeaderWrappable(tcPrice);
 		
		// VAT Percentage column
	  	tcVat.setCellValueFactory(new PropertyValueFactory<>("Product"));
	  	// The VAT column shows the product's VAT name and stays blank when a cell has no product.
	  	tcVat.setCellFactory(new Callback<TableColumn<PrijemnicaDetailes,Product>, TableCell<PrijemnicaDetailes, Product>>() {
			
			@Override
			public TableCell<PrijemnicaDetailes, Product> call(TableColumn<PrijemnicaDetailes, Product> param) {
				
				return new TableCell<PrijemnicaDetailes, Product>() {

					@Override
					protected void updateItem(Product item, boolean empty) {
						
						super.updateItem(item, empty);
						if(item == null) {
							setText(null);
						}else {
							setText(item.getVatName());
						}
						
					}
		    		
		    	};
			}
	  		
	  	});
	   	
 	 	makeHeaderWrappable(tcVat);

 		// Price without VAT
 	 	tcPriceWithoutVat.setCellValueFactory(new PropertyValueFactory<>("priceWithoutVat"));   
 	 	tcPriceWithoutVat.setCellFactory(cellFactory2);
 	 	makeHeaderWrappable(tcPriceWithoutVat);

 		// Input Discount
 	 	tcDiscount.setCellValueFactory(new PropertyValueFactory<>("Discount"));
 	 	tcDiscount.setCellFactory(cellFactory2);
 	 	// Example: a price of 200 with a discount of 10, quantity 3 and factor 1.2 gives a
 	 	// discounted price of 180, a discounted sum of 540 and a sum of 648.
 	 	tcDiscount.setOnEditCommit(cellEditEvent -> {
			VeleprodajnaFakturaDetailes selectedTablePrij = (VeleprodajnaFakturaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTablePrij.setDiscount(cellEditEvent.getNewValue());
			selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPrice() - selectedTablePrij.getPrice() * selectedTablePrij.getDiscount() / 100);
			selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity() * selectedTablePrij.getPriceWithDiscount());
			selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVatValue());
			cellEditEvent.getTableColumn().getTableView().refresh();
			calculateSum();
			
		});
 	 	
 	 	makeHeaderWrappable(tcDiscount);

 	 	
 	 	tcExcise.setCellValueFactory(new PropertyValueFactory<>("ExciseValue"));   
 	 	tcExcise.setCellFactory(cellFactory2);
 	 	makeHeaderWrappable(tcExcise);
 	
		// Diskontovana cena
	 	tcPriceWithDiscount.setCellValueFactory(new PropertyValueFactory<>("PriceWithDiscount"));
	 	
	 	tcPriceWithDiscount.setCellFactory(cellFactory2);
	 	tcPriceWithDiscount.setOnEditCommit(cellEditEvent -> {
			VeleprodajnaFakturaDetailes selectedTablePrij = (VeleprodajnaFakturaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTablePrij.setPriceWithDiscount(cellEditEvent.getNewValue());
			// The discount is computed as 100 minus percent of price, for example price 200 and
			// discounted 160 give 100 - 80 = 20.
			selectedTablePrij.setDiscount(100 - ((selectedTablePrij.getPriceWithDiscount() * 100 ) / selectedTablePrij.getPrice()));
			selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity() * selectedTablePrij.getPriceWithDiscount());
			selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVatValue());
			cellEditEvent.getTableColumn().getTableView().refresh();
			calculateSum();
			
		});
 	 	
	 	
	 	makeHeaderWrappable(tcPriceWithDiscount);
		
		// Ukupno bez VAT-a
	 	tcSumWithOutVat.setCellValueFactory(new PropertyValueFactory<>("SumWitoutVat"));
	 	tcSumWithOutVat.setCellFactory(cellFactory2);
	 	makeHeaderWrappable(tcSumWithOutVat);
	
		// Ukupno VAT
	 	tcSumVat.setCellValueFactory(new PropertyValueFactory<>("SumVat"));
	 	tcSumVat.setCellFactory(cellFactory2);
	 	makeHeaderWrappable(tcSumVat);
	
		// Ukupno sa VAT
	 	tcSumWithVat.setCellValueFactory(new PropertyValueFactory<>("SumWithDiscount"));
	 	tcSumWithVat.setCellFactory(cellFactory2);
	 	makeHeaderWrappable(tcSumWithVat);

	}
	
	@FXML
	public void actionClose(ActionEvent event) {
		// Cancel closes the stage without touching the database.
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage)rootPane.getScene().getWindow()).close();
		
	}
	
	@FXML
	public void actionSave(ActionEvent event) {
		// insertedItems collects the rows inserted in this attempt, and documentID keeps the
		// header's ID from before the save, so a rollback can restore both.
		ArrayList<VeleprodajnaFakturaDetailes> insertedItems = new ArrayList<>();
		long documentID = veleprodajnaFaktura.getDocumentID();
		try {
			
			// Setting up the transaction
			controller.getSettings().getConnection().setAutoCommit(false);
			
			veleprodajnaFaktura.setNumber(Integer.parseInt(tfNumber.getText()));
			veleprodajnaFaktura.setDate(Settings.DatefromLocalDateTime(dpDate.getDateTimeValue()));
			veleprodajnaFaktura.setDeliveryDate(Settings.DatefromLocalDateTime(dpDeliveryDate.getDateTimeValue()));
			veleprodajnaFaktura.setPaymentDate(Settings.DatefromLocalDateTime(dpCurrencyDate.getDateTimeValue()));
			try {
				// With no buyer selected the index is -1, and ObservableList throws
				// IndexOutOfBoundsException, which is caught below.
				veleprodajnaFaktura.setBuyer(cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()));
			}catch(IndexOutOfBoundsException e) {
				controller.alert("Obavestenje", "Morate odabrati dobavljaca", rootPane.getScene().getWindow());
				return;
			}
			veleprodajnaFaktura.setDocumentStatus(cbStatus.getSelectionModel().getSelectedItem());
			veleprodajnaFaktura.setNote(taNapomena.getText());

			try {
				veleprodajnaFaktura.setSum(sumSum);
				veleprodajnaFaktura.setSumWithDiscount(sumPriceWithDiscount);
				// With no rows sumSum is 0, so the discount is set to 0 instead of dividing by it.
				veleprodajnaFaktura.setDiscount(sumSum != 0 ? 100 - 100 * sumPriceWithDiscount/sumSum : 0);
			}catch(NumberFormatException e) {
				veleprodajnaFaktura.setSum(0);
			}
			// A positive ID means the document is already stored and is updated; otherwise it is
			// inserted.
			if(veleprodajnaFaktura.getDocumentID()>0) {
				veleprodajnaFaktura.update(controller);
			}else {
				veleprodajnaFaktura.insert(controller);
			}
			// brisanje uklonjenih stavki
			for(int i=0;i<deletedItems.size();i++) {
				if (deletedItems.get(i).getDocumentDetailsID() > 0) {
					deletedItems.get(i).delete(controller);
				}else {
					deletedItems.remove(i);
					i--;
				}
			}
				
			// Rows without a product are skipped. Stored rows are updated. New rows take the
			// header's document ID, keep the entered price in NewPrice, take the department's
			// current price as Price, and get the returned ID after the insert.
			for(int i=0;i< veleprodajnaFakturaDetailesList.size();i++ ) {
				VeleprodajnaFakturaDetailes tableItem=veleprodajnaFakturaDetailesList.get(i);
				if(tableItem.getDocumentDetailsID() >0) {
						if(tableItem.getProduct()!=null) {
							tableItem.updateWithDiscount(controller);
						}
				}else {
					if(tableItem.getProduct()!=null) {
	 					System.out.println("popust "+tableItem.getDiscount());
						tableItem.setDocumentID(veleprodajnaFaktura.getDocumentID());
						tableItem.setNewPrice(tableItem.getPrice());
						tableItem.setPrice(Product.getCurrentPrice(tableItem.getProductID(), department.getDepartmentID(), false,
								controller.getSettings().getConnection()));
						Long id=tableItem.insertWithDiscount(controller);
						tableItem.setDocumentDetailsID(id);
						insertedItems.add(tableItem);
					}
				}
			}
				
			// Commiting the transaction
			controller.getSettings().getConnection().commit();
			
			// Checking if the pressed button is the one for opening the add button or not
			if (event.getSource() == btnSacuvajNovo) {
				
				modalResult = ScreensController.MODAL_RESULT_OK_NEW;
				((Stage)rootPane.getScene().getWindow()).close();
				
				
			} else {
				
				modalResult = ScreensController.MODAL_RESULT_OK;
				((Stage)rootPane.getScene().getWindow()).close();				
			}
			
		} catch (SQLException ex) {
			/*
			 * Performing the rollback then return from the function
			 */
			try {
				controller.getSettings().getConnection().rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Restoring the header ID, resetting inserted rows to -1 and putting back their
			// entered price lets a later save insert them again as if this attempt had not run.
			veleprodajnaFaktura.setDocumentID(documentID);
			for (VeleprodajnaFakturaDetailes item : insertedItems) {
				item.setDocumentDetailsID(-1L);
				item.setPrice(item.getNewPrice());
			}
			ex.printStackTrace();
			controller.alert("Greška", "Veleprodajna faktura nije sačuvana", rootPane.getScene().getWindow());
			
		} finally {
			try {
				// Setting back the auto commit mode
				controller.getSettings().getConnection().setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	@FXML
	public void actionAdd(ActionEvent event) {
		// The toolbar button and the TAB key in tfRabat both add rows through the same method.
		actionAddPrijemnicaDetails(event);
	}
	
	public void actionAddPrijemnicaDetails(ActionEvent event) {

		VeleprodajnaFakturaDetailes veleprodajnaFakturaDetailes = new VeleprodajnaFakturaDetailes();
		// -1 marks the row as unsaved: actionSave inserts rows whose ID is not positive and drops
		// them from the removal list instead of deleting them.
		veleprodajnaFakturaDetailes.setDocumentDetailsID(-1);
		veleprodajnaFakturaDetailes.setProduct(vfd.getProduct());
		veleprodajnaFakturaDetailes.setJedinicaMere(vfd.getJedinicaMere());
		veleprodajnaFakturaDetailes.setProductID(vfd.getProductID());
		veleprodajnaFakturaDetailes.setProductCode(vfd.getProductCode());
		veleprodajnaFakturaDetailes.setProductName(vfd.getProductName());
		veleprodajnaFakturaDetailes.setQuantity(vfd.getQuantity());
		veleprodajnaFakturaDetailes.setPrice(vfd.getPrice());
		veleprodajnaFakturaDetailes.setPriceWithDiscount(vfd.getPriceWithDiscount());
		veleprodajnaFakturaDetailes.setSum(vfd.getSum());
		veleprodajnaFakturaDetailes.setDiscount(vfd.getDiscount());
		veleprodajnaFakturaDetailes.setExciseValue(vfd.getExciseValue());
		// Example: quantity 2, discounted price 120, net price 100 and a discount of 10 give a
		// discounted sum of 240, a net sum of 200 minus 20 = 180, and a VAT sum of 60.
		veleprodajnaFakturaDetailes.setSumWithDiscount(vfd.getQuantity()*vfd.getPriceWithDiscount());
		veleprodajnaFakturaDetailes.setVatValue(vfd.getVatValue());
		veleprodajnaFakturaDetailes.setPriceWithoutVat(vfd.getPriceWithoutVat());
		veleprodajnaFakturaDetailes.setSumWitoutVat(vfd.getQuantity()*vfd.getPriceWithoutVat()-vfd.getQuantity()*vfd.getPriceWithoutVat()*vfd.getDiscount()/100);
		veleprodajnaFakturaDetailes.setSumVat(veleprodajnaFakturaDetailes.getSumWithDiscount() - veleprodajnaFakturaDetailes.getSumWitoutVat());
		veleprodajnaFakturaDetailesList.add(veleprodajnaFakturaDetailes);

		// Clearing the filter and reloading makes the new row visible before the table scrolls to
		// the last item.
		tfFilter.setText("");
		loadDetails();
		tablePrijemniceDetails.scrollTo(tablePrijemniceDetails.getItems().size()-1);
		
		calculateSum();
		
		
		// A new working row starts with the discount from tfFakturniRabat, parsed after a comma is
		// swapped for a dot, and the entry fields and labels are reset to empty or zero.
		vfd=new VeleprodajnaFakturaDetailes();
		cbProduct.getSelectionModel().clearSelection();
		tfQuantity.setText("");
		vfd.setDiscount(Double.parseDouble(tfFakturniRabat.getText().replace(",", ".")));
		tfRabat.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()));
		tfPrice.setText(Settings.getNumberFormat(4, true).format(0d));
		lblRedovnaCena.setText(Settings.getNumberFormat(2, true).format(0d));
		lblRabatUOdnosuNaRedovnuCenu.setText(Settings.getNumberFormat(2, true).format(0d) );

	}
	
	@FXML
	public void actionNewProduct(ActionEvent event) {
		// Opens the add-product dialog only when a department is set, passing the
		// ScreensController along.
		if (department != null) {
			HashMap<String, Object> hm2 = new HashMap<String, Object>();
			hm2.put("controller", controller);
			controller.showModalDialog("Dodavanje artikla",ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT, hm2,rootPane.getScene().getWindow());				 
		}
	}

	
	@FXML
	public void actionRemove(ActionEvent event) {
		// The selected row is recorded in deletedItems, so actionSave can delete it if it was
		// stored, and it is removed from both the full list and the table.
		if(tablePrijemniceDetails.getSelectionModel().getSelectedItem() != null) {
			/*
			 * Removing the item from the table
			 */
			deletedItems.add(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
			veleprodajnaFakturaDetailesList.remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
			tablePrijemniceDetails.getItems().remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
		}
		tfFilter.setText("");
		loadDetails();
		calculateSum();
	}
	
	@FXML
	public void toggleNapomena(ActionEvent event) {
		// Check if the note field is visible or not
		napomenaVidljiva = !napomenaVidljiva;
		
		// Shown: the note rows get heights of 100 and 10 and the table 200; hidden: both rows
		// collapse to 0 and the table grows to 300. gpNapomena needs at least three row
		// constraints for these calls.
		if(napomenaVidljiva) {
			
			gpNapomena.getRowConstraints().get(1).setMaxHeight(100);
			gpNapomena.getRowConstraints().get(2).setMaxHeight(10);
			tablePrijemniceDetails.setPrefHeight(200);
			taNapomena.setVisible(true);
			labelNapomena.setVisible(true);

		} else {
			
			gpNapomena.getRowConstraints().get(1).setMaxHeight(0);
			gpNapomena.getRowConstraints().get(2).setMaxHeight(0);
			tablePrijemniceDetails.setPrefHeight(300);
			taNapomena.setVisible(false);
			labelNapomena.setVisible(false);
		}
	}
	
	/**
	 * Totals the full list rather than the table, so the labels do not change when a filter hides
	 * rows.
	 */
	private void calculateSum() {
		
		sumKolicina  = 0;
		sumSum = 0;
		sumPriceWithDiscount = 0;
		sumPriceWithDiscountWithoutPDV=0;
		sumVat=0;

		for(VeleprodajnaFakturaDetailes veleprodajnaFakturaDetailes:veleprodajnaFakturaDetailesList) {
			sumKolicina += veleprodajnaFakturaDetailes.getQuantity();
			sumSum += veleprodajnaFakturaDetailes.getPrice() * veleprodajnaFakturaDetailes.getQuantity();
			// Example: quantity 2 at a discounted price of 120 with factor 1.2 adds 240 to the
			// gross total and 200 to the net total.
			sumPriceWithDiscountWithoutPDV += veleprodajnaFakturaDetailes.getQuantity() * veleprodajnaFakturaDetailes.getPriceWithDiscount()/veleprodajnaFakturaDetailes.getVatValue();
			sumPriceWithDiscount += veleprodajnaFakturaDetailes.getQuantity() * veleprodajnaFakturaDetailes.getPriceWithDiscount();
		}
		
		// sumVat was reset to 0 above, so it ends as gross minus net, 40 in that example.
		sumVat += sumPriceWithDiscount-sumPriceWithDiscountWithoutPDV;
		// Set text to the labels
		lblSumQuantity.setText(Settings.getNumberFormat(4, true).format(sumKolicina));
		// lblSum shows the discounted gross total and lblSumWithDiscount the net total, while
		// sumSum is not displayed.
		lblSum.setText(Settings.getNumberFormat(4, true).format(sumPriceWithDiscount));
		lblSumWithDiscount.setText(Settings.getNumberFormat(4, true).format(sumPriceWithDiscountWithoutPDV));
		lblSumVat.setText(Settings.getNumberFormat(4, true).format(sumVat));
	}
	
	/**
	 * Rebuilds the table from the full list in cbFilter's mode; an empty filter text lets every
	 * row through in each mode.
	 */
	private void loadDetails() {
		tablePrijemniceDetails.getItems().clear();
		for( int i = 0 ; i < veleprodajnaFakturaDetailesList.size(); i++) {
			
			if(cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_ALL)){
				       
				// Because && binds tighter than ||, a row matches when its name contains the text
				// ignoring case, its last barcode contains it exactly, its code contains it
				// ignoring case, or the filter is empty.
				if(veleprodajnaFakturaDetailesList.get(i).getProduct().getName().toLowerCase().contains(tfFilter.getText().toLowerCase()) ||
				   veleprodajnaFakturaDetailesList.get(i).getProduct().getBarcodeLast() != null
				   && veleprodajnaFakturaDetailesList.get(i).getProduct().getBarcodeLast().contains(tfFilter.getText()) ||
				   veleprodajnaFakturaDetailesList.get(i).getProduct().getCode() != null
				   && veleprodajnaFakturaDetailesList.get(i).getProduct().getCode().toLowerCase().contains(tfFilter.getText().toLowerCase()) || 
				   tfFilter.getText().equals("")) {
				   tablePrijemniceDetails.getItems().add(veleprodajnaFakturaDetailesList.get(i));
				}

			}else if(cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_BARCODE)) {
		      
				// Barcode mode requires the last barcode to equal the filter text exactly.
				if(veleprodajnaFakturaDetailesList.get(i).getProduct().getBarcodeLast() != null  
						&& veleprodajnaFakturaDetailesList.get(i).getProduct().getBarcodeLast().equals(tfFilter.getText()) || tfFilter.getText().equals("")) {
					tablePrijemniceDetails.getItems().add(veleprodajnaFakturaDetailesList.get(i));
				}
		   
			} else if(cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_CODE)) {
			
				// Code mode compares the whole code, ignoring case.
				if(veleprodajnaFakturaDetailesList.get(i).getProduct().getCode() != null
						&& veleprodajnaFakturaDetailesList.get(i).getProduct().getCode().toLowerCase().equals(tfFilter.getText().toLowerCase()) || tfFilter.getText().equals("")) {
					tablePrijemniceDetails.getItems().add(veleprodajnaFakturaDetailesList.get(i));
				}
			}
		}
	}
	
	private void setBuyer(Person buyer) {

		// A null buyer leaves cbPerson unselected. Otherwise the entry with the same person ID is
		// selected, matched by ID rather than object identity, and with no match the selection
		// stays unchanged.
		if(buyer == null) return;

		/* Looping through the list in the combobox */
		for(Person p : cbPerson.getItems()) {

			/* Checking to see if the person ID exists */
			if(p.getPersonID() == veleprodajnaFaktura.getBuyer().getPersonID()) {
				cbPerson.getSelectionModel().select(p);
				break;
			}
		}
	}
	
	private void setStatus(DocumentStatus status) {
		
		// A document without a status is given the first status in the list before the matching
		// entry is selected by ID.
		if(veleprodajnaFaktura.getDocumentStatus() == null)
			veleprodajnaFaktura.setDocumentStatus(cbStatus.getItems().get(0));
		
		for(DocumentStatus ds : cbStatus.getItems()) {
			if(ds.getDocumentStatusID() == veleprodajnaFaktura.getDocumentStatus().getDocumentStatusID()){
				cbStatus.getSelectionModel().select(ds);
				break;
			}
		}
	}
	
	/**
	 * Reads a semicolon-separated UTF-8 CSV file chosen by the user. The first line maps header
	 * cells to column indexes through CsvImport.getList(controller, 2), and each later line adds
	 * one row for the product found by barcode.
	 */
	@FXML
	private void actionImport() {

 		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		nf.setGroupingUsed(false);

		FileChooser fileChooser = new FileChooser();
    	fileChooser.setTitle("Import prijemnice");
    	
    	FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
    	fileChooser.getExtensionFilters().add(extFilter);
    	
    	/*
    	 * Retrieving the file selected
    	 */
    	File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());
    	
    	/*
    	 * Processing the file
    	 */
    	if(file != null) {
    	    
    		Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku.", rootPane.getScene().getWindow());
    		ArrayList<String> unexistedProducts = new ArrayList<>();
    		// The Task runs on the thread started at the end; its succeeded and failed handlers
    		// run back on the JavaFX thread, where the table and labels are updated.
    		Task<Void> loadingCsvTask = new Task<Void>() {
    			@Override
				protected Void call() throws Exception {
    				
    				String line = "";
    				String cvsSplitBy = ";";
    				String[] colNames = null;
    				
    				/*
    				 * Columns of the imported file
    				 */
    				int colQuantity=-1;
    				int colBarcode=-1;
    				int colPrice=-1;
    				
    				// Importing all the details
    				int counterRow = 0;
    				
    				/*
    				 * Creating the buffered reader
    				 */					
    				try {
						BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
						
						/*
						 * Reading the lines from the csv file
						 */
						while ((line = bf.readLine()) != null) {
							
							/*
							 * Splitting the line with the cvsSplitBy argument
							 */
							colNames = line.split(cvsSplitBy);
							/*
							 * Setting the first row of columns as names of the columns
							 */
							if(counterRow == 0) {
								
								// A header cell matches when, trimmed and lower-cased, it equals
								// the configured CSV value for "Kolicina", "Bar Kod" or "Cena"; a
								// later matching cell overwrites an earlier one.
								for(int i = 0; i < colNames.length; i++) {
									
									for(CsvImport csvImport : CsvImport.getList(controller, 2)) {
										if(csvImport.getCsvName().equals("Kolicina"))
											if(colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
												colQuantity = i;
											}
										if(csvImport.getCsvName().equals("Bar Kod") )
											if(colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())){
												colBarcode = i;
											}
										if(csvImport.getCsvName().equals("Cena")) 
											if(colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())){ 
												colPrice = i;
											}
									}
								}
							} else {
								// If the barcode header was not found, colBarcode stays -1, the
								// array access throws, and the task ends in the failed handler.
								Product p = Product.getByBarcode(colNames[colBarcode], controller.getSettings().getConnection());
								/*
								 * Product is found
								 */
								if(p != null) {
									p.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection());
									if(p.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection()) == 0) {
										
									}
									double quantity = 0;
									// zarez se menja tackom kao decimalnim separatorom
									quantity = Double.parseDouble(colNames[colQuantity].replace(",", ".").trim());
									
									double priceWithoutVatAndDiscount=0;
									// The price is parsed with a comma read as a dot first, then
									// as written; if both parses fail, the NumberFormatException
									// fails the task.
									try{
										// zarez se menja tackom kao decimalnim separatorom
										priceWithoutVatAndDiscount = Double.parseDouble(colNames[colPrice].replace(",", "."));															
									}catch(NumberFormatException e){
										// pokusaj sa originalnim zapisom broja
										priceWithoutVatAndDiscount = Double.parseDouble(colNames[colPrice]);
									}
									
									/*
									 Setting the total 
									 */									
									ukupno += quantity * priceWithoutVatAndDiscount;
									
									/*
									 * add row
									 */
									VeleprodajnaFakturaDetailes veleprodajnaFakturaDetailes = new VeleprodajnaFakturaDetailes();
									veleprodajnaFakturaDetailes.setDocumentDetailsID(-1);
									veleprodajnaFakturaDetailes.setProduct(p);
									veleprodajnaFakturaDetailes.setProductID(p.getProductID());
									veleprodajnaFakturaDetailes.setProductCode(p.getCode());
									veleprodajnaFakturaDetailes.setProductName(p.getName());
									//jedinica mere
									veleprodajnaFakturaDetailes.setJedinicaMere(Unit.getUnitById(p.getUnitID(), controller.getSettings().getConnection()).getCode());
									veleprodajnaFakturaDetailes.setQuantity(quantity);
									// The CSV price is net, so Price and the discounted price are
									// that value times the VAT factor while both sums stay net.
									// Example: 3 units at 100 with factor 1.2 give a price of 120
									// and sums of 300.
									veleprodajnaFakturaDetailes.setPrice(priceWithoutVatAndDiscount*p.getVatValue());
									veleprodajnaFakturaDetailes.setPriceWithDiscount(priceWithoutVatAndDiscount*p.getVatValue());
									veleprodajnaFakturaDetailes.setSum(quantity * priceWithoutVatAndDiscount);
									veleprodajnaFakturaDetailes.setDiscount(0);
									veleprodajnaFakturaDetailes.setSumWithDiscount(quantity * priceWithoutVatAndDiscount);
									veleprodajnaFakturaDetailes.setVatValue(p.getVatValue());
									veleprodajnaFakturaDetailesList.add(veleprodajnaFakturaDetailes);
									
								}
								else{
									// Unknown barcodes are collected and shown in one alert after
									// the import.
									unexistedProducts.add(colNames[colBarcode]);
								}
							}
							counterRow++;
					   }
					   
				       // Closing the buffered reader 
				       bf.close();
		
					} catch (UnsupportedEncodingException e) {
	
						// I/O errors are only printed, so the task still succeeds and rows read
						// before the error stay in the list.
						e.printStackTrace();
					} catch (FileNotFoundException e) {
	
						e.printStackTrace();
					} catch (IOException e) {
	
						e.printStackTrace();
					} 
					
    				return null;
    			}
    			
    		};
    		
    		// Hides the info stage, rebuilds and totals the table, then lists any barcodes that
    		// matched no product.
    		loadingCsvTask.setOnSucceeded((event)->{
    			
    			/*
    			 * Closing the stage and calculating the sum
    			 */
    			taskUpdateStage.hide();
    			loadDetails();
    			calculateSum();
    			if(unexistedProducts.size()> 0 ) {
    				controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
    			}
    		
    		});
    		
    		// Any exception thrown out of call, such as a missing column or an unparsable number,
    		// ends up here.
    		loadingCsvTask.setOnFailed((event) -> {
    			
    			/*
    			 * Closing the stage and showing the error pane
    			 */
    			taskUpdateStage.hide();
    			controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
    			
    		});
    		
    		// Prints the stack trace of the exception that made the task fail.
    		loadingCsvTask.exceptionProperty().addListener((observable,oldValue,newValue) -> {
    			if(newValue != null) {
    				newValue.printStackTrace();
    			}
    		});
    		
    		/*
    		 * Starting the thread
    		 */
    		new Thread(loadingCsvTask).start(); 

    	}
		
	}

	public ComboBox<DocumentStatus> getCbStatus() {
		return cbStatus;
	}
	/**
	 * Updates only the working row's sums after quantity or discount typing; the list totals come
	 * from calculateSum.
	 */
	private void izracunajUkupno() {
		vfd.setSum(vfd.getPrice()*vfd.getQuantity());
		vfd.setSumWithDiscount(vfd.getSumWithDiscount()*vfd.getQuantity());
	}
	
	/**
	 * Sets the header graphic to a wrapping label with the column's title. The pane's width is
	 * bound to the column width minus 1, so the text rewraps whenever the column is resized.
	 */
	private void makeHeaderWrappable(TableColumn<?, ?> col) {
	    Label label = new Label(col.getText());
	    label.setWrapText(true);
	    label.setAlignment(Pos.TOP_LEFT);
	    label.setTextAlignment(TextAlignment.LEFT);

	    StackPane stack = new StackPane();
	    stack.getChildren().add(label);
	    stack.prefWidthProperty().bind(col.widthProperty().subtract(1));
	    label.prefWidthProperty().bind(stack.prefWidthProperty());
	    col.setGraphic(stack);
	}
}
