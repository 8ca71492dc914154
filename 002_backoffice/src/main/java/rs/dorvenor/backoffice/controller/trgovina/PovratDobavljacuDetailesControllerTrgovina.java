/*
 * Runs a modal JavaFX dialog that creates or edits a supplier return document and its line items.
 * setParameter fills the header controls from the passed document, loads its lines and wires a
 * chain of entry fields; their text listeners keep one working line, pd, consistent across unit
 * price, price with VAT, totals, discount, sell price and margin. actionAddPrijemnicaDetails
 * copies pd into prijemniceDetailsList, which is the master list: loadDetails rebuilds the visible
 * table from it through the filter, and calculateSum refreshes the footer labels and document sums
 * from it. actionSave writes the header, an optional payment, deleted and new lines, sell price
 * changes and an optional write-off document in one JDBC transaction, and rolls back on
 * SQLException.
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PaymentRecord;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.Otpis;
import rs.dorvenor.master.dal.document.OtpisDetailes;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.document.PrijemnicaDetailes;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.AutoCompleteComboBoxListener;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class PovratDobavljacuDetailesControllerTrgovina implements DialogController{
	
	/**
	 * Source of settings, the shared database connection, alerts and dialogs. It is read from the
	 * parameter map in setParameter, and every database call in the dialog goes through it.
	 */
	ScreensController controller;
	/**
	 * Document being edited; the header controls are read from it and written back to it in
	 * actionSave. A document ID below 1 marks a new, unsaved document, and -1 is the value the
	 * duplicate check in actionSave looks for.
	 */
	Prijemnica prijemnica;
	/**
	 * Result the caller reads through getModalResult: cancel when the dialog is closed, OK or
	 * OK_NEW after a successful save.
	 */
	int modalResult;
	/**
	 * Whether the comment area is shown. initialize sets it to true and then toggles it once, so
	 * the dialog opens with the comment area collapsed.
	 */
	boolean napomenaVidljiva;
	/**
	 * Lines removed from the table. On save, those with a database ID are deleted and the rest are
	 * dropped from this list.
	 */
	ArrayList<PrijemnicaDetailes> deletedItems;
	/**
	 * Master list of every line of the document. The table shows only the filtered subset, but
	 * calculateSum and actionSave always iterate this list, so lines hidden by the filter are
	 * still counted and saved.
	 */
	ObservableList<PrijemnicaDetailes> prijemniceDetailsList = FXCollections.observableArrayList();
	ObservableList<PrijemnicaDetailes> data = FXCollections.observableArrayList();
	/**
	 * Write-off lines collected while adding or importing products with a nonzero write-off share;
	 * actionSave stores them under a separate write-off document.
	 */
	ObservableList<OtpisDetailes> prijemniceDetailsOtpisList = FXCollections.observableArrayList();
	/**
	 * Stays empty; a copy of it is the initial item list handed to the product cell factory.
	 */
	ArrayList<Product> productList;
	rs.dorvenor.master.dal.Object objekat;
	Department department;
	AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
	/**
	 * Last non-null product picked in cbProduct. It keeps its value when the selection is cleared,
	 * so a later listener run still works on the previous product.
	 */
	Product selectedProduct;
	/**
	 * Working line that the entry fields read and write. The product listener replaces it on every
	 * product change, and actionAddPrijemnicaDetails copies its values into a new table line.
	 */
	PrijemnicaDetailes pd;
	/**
	 * Cell factory of the product column; the filter combo pushes its filter type into it.
	 */
	ComboBoxCellFactory cbCellFactory;
	/**
	 * Date up to which documents are locked; together with documentLockIsActive it limits the date
	 * a new document may take.
	 */
	private LocalDate lastDocumentLockDate;
	private boolean documentLockIsActive;
	
	/**
	 * Running total of quantity times price over all imported CSV rows. Nothing here resets it, so
	 * it keeps adding across imports.
	 */
	double ukupno=0;
	@FXML private BorderPane rootPane;
	
	@FXML private GridPane gpNapomena;
 
	@FXML private TextField tfNumber;
	@FXML private TextField tfExternalNumber;
	@FXML private TextField tfPlace;
	@FXML private TextField tfFilter;
	@FXML private TextField tfQuantity;
	@FXML private TextField tfNabavnaCena;
	@FXML private TextField tfNabavnaCenaSaPDVom;
	
	@FXML private TextField tfUkupnaNabavnaCena;
	
	@FXML private TextField tfUkupnaNabavnaCenaSaPDVom;
	
	@FXML private TextField tfRabat;
	@FXML private TextField tfSellPrice;
	@FXML private TextField tfMargin;
	@FXML private TextField tfDependentExpenses;
	@FXML private Label labelNapomena;
	@FXML private Label lblSumQuantity;
	@FXML private Label lblSum; 
	@FXML private Label lblSumWithDiscount;
	@FXML private Label lblSumWithVat;
	@FXML private Label lblSumSellPrice;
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
	@FXML private TableView<PrijemnicaDetailes> tablePrijemniceDetails;
		@FXML private TableColumn<Object, Product> tcProduct;
		@FXML private TableColumn<Object, Double> tcQuantity;
		@FXML private TableColumn<Object, Double> tcPurchasePriceWithoutRabat;
		@FXML private TableColumn<Object, Double> tcDiscount;
		@FXML private TableColumn<Object, Double> tcSumWithDiscount;
		@FXML private TableColumn<Object, Double> tcSumWithVat;
		@FXML private TableColumn<Object, Double> tcSellPrice;
		@FXML private TableColumn<Object, Double> tcMargin;
		@FXML private TableColumn<PrijemnicaDetailes, String> tcJedinicaMere;
		@FXML private TableColumn<PrijemnicaDetailes, Product> tcVat;
		@FXML private CheckBox cbPaid;
		
	
	/**
	 * Called with a map holding "controller", "lastDocumentLockDate", "object", "department" and
	 * "prijemnica". It fills the supplier and status lists, copies the document header into the
	 * controls, loads the existing lines into the master list and the table, and wires the
	 * listeners of every entry field that feeds the working line pd. The fields form a chain
	 * (quantity, unit price, price with VAT, totals, discount, sell price, margin). Each text
	 * listener writes pd only while its own field has focus, so setText calls from other listeners
	 * update the display without looping back into pd.
	 */
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		// A fresh list on each call, so removals from an earlier use of this controller are not
		// deleted again on save.
		deletedItems = new ArrayList<>();
		btnRemove.setDisable(false);
		controller = (ScreensController) parameter.get("controller");
		
		lastDocumentLockDate = (LocalDate) parameter.get("lastDocumentLockDate");
		// Boolean.parseBoolean gives false for a missing setting or any text other than "true"
		// (case ignored), so the date lock is off unless it is set explicitly.
		documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
		
		//Dobavljaci combo box
		cbPerson.setItems(Person.getListByCategory(PersonCategory.SUPPLIER, true, controller.getSettings().getConnection()));
		new AutoCompleteComboBoxListener<Person>(cbPerson);
		cbStatus.setItems(DocumentStatus.getList(controller.getSettings().getConnection()));
		cbStatus.setOnKeyPressed(event -> {
			if (event.getCode().equals(KeyCode.TAB)) {
			}
        });
		
		// Offers the three filter modes and selects FILTER_ALL. loadDetails calls equals on the
		// selected item, so a selection must always be present.
		cbFilter.getItems().addAll(new String[]{ScreensController.FILTER_ALL, ScreensController.FILTER_CODE, ScreensController.FILTER_BARCODE});
		cbFilter.getSelectionModel().selectFirst();
		// Sends the chosen filter mode to both the header autocomplete and the table cell factory.
		// cbProductAutoComplete is created further down, but this handler runs only on a later
		// user action.
		cbFilter.setOnAction(actionEvent -> { 
            cbProductAutoComplete.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
            cbCellFactory.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
        }); 
		
		objekat = (rs.dorvenor.master.dal.Object) parameter.get("object"); 
		department = (Department) parameter.get("department"); 
		prijemnica = (Prijemnica) parameter.get("prijemnica"); 
		// Each date is converted to LocalDateTime for the pickers; actionSave converts them back
		// the same way.
		dpDate.setDateTimeValue(Settings.LocalDateTimefromDate(prijemnica.getDate()));
		dpDeliveryDate.setDateTimeValue(Settings.LocalDateTimefromDate(prijemnica.getDeliveryDate()));
		dpCurrencyDate.setDateTimeValue(Settings.LocalDateTimefromDate(prijemnica.getPaymentDate()));
		
		// New documents only. Whenever the date changes, a date on or before the lock date is
		// pushed to the day after it and the user is warned. The document number is then
		// recomputed for the chosen date, so a new document is always numbered for its current
		// date.
		if (prijemnica.getDocumentID() < 1) {
			dpDate.valueProperty().addListener((observable, oldDate, newDate) -> {
				
					if (documentLockIsActive && (newDate.isEqual(lastDocumentLockDate) ||
							newDate.isBefore(lastDocumentLockDate))) {
							
						// If the lock date is day D and the user picks D or an earlier day, the
						// value becomes D plus one. That setValue fires this listener again with a
						// date that passes the check, and that second run sets the number.
						dpDate.setValue(lastDocumentLockDate.plusDays(1));
						controller.alert("Upozorenje", "Ne možete izabrati datum za koji su zaključani dokumenti ", rootPane.getScene().getWindow());
						
					}
					tfNumber.setText(String.valueOf(Document.getNextNumber(Prijemnica.TYPE_POVRAT,department, controller,
							dpDate.getValue())));
				
				
			});
		
		}
		// Shows the stored number; for a new document the date listener replaces it only when the
		// date changes later.
		tfNumber.setText(String.valueOf(prijemnica.getNumber()));
		tfExternalNumber.setText(prijemnica.getExternalNumber());
		setDobavljac(prijemnica.getDobavljac());
		tfPlace.setText(prijemnica.getPlace());
		setStatus(prijemnica.getDocumentStatus());
		// The object's name overwrites the place set two lines above, and the field is made
		// read-only, so the place saved is always the object's name.
		tfPlace.setText(objekat.getName());
		tfPlace.setEditable(false);
		taNapomena.setText(prijemnica.getComment());
		// Once a document is realized, the paid box is checked and disabled. actionSave only
		// writes a payment while the box is enabled, so a realized document does not get a second
		// payment record.
		if (prijemnica.isRealized()) {
			cbPaid.setSelected(prijemnica.isRealized());
			cbPaid.setDisable(prijemnica.isRealized());
		}
		tfDependentExpenses.setText(Settings.getNumberFormat(2, true).format(prijemnica.getDependentExpenses()));
		// On focus loss, the text is parsed with the same two-decimal format and written back as a
		// plain double string, for example 12.5. This is the form Double.parseDouble in actionSave
		// can read.
		tfDependentExpenses.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if(oldValue == true){
				  try {
					tfDependentExpenses.setText(Settings.getNumberFormat(2, true).parse(tfDependentExpenses.getText()).doubleValue()+"");
				} catch (Exception e) {
					e.printStackTrace();
				}
			  }
		   });
		// A typed '.' is swapped for the default locale's decimal separator: with "12" in the
		// field, typing '.' sets the text to "12" plus that separator. Every numeric field below
		// repeats this rule.
		tfDependentExpenses.textProperty().addListener((observable, oldValue, newValue) -> {
			if(newValue.length()>0){
				if(newValue.substring(newValue.length()-1).equals(".")){
					tfDependentExpenses.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
			}
        });
		
		// Only the day of the year is compared, not the year. A saved document dated on an earlier
		// day of the year than today gets read-only sell price and margin columns.
		if (prijemnica.getDocumentID()>0 && LocalDateTime.now().getDayOfYear()>Settings.LocalDateTimefromDate(prijemnica.getDate()).getDayOfYear()) {
			tcSellPrice.setEditable(false);
			tcMargin.setEditable(false);
		}
		
		
		
	// Gives the field listeners a line to write into before any product is chosen.
	pd = new PrijemnicaDetailes();
		productList = new ArrayList<>();
		cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList), controller, department, ScreensController.FILTER_ALL);
		
		tcProduct.setCellValueFactory(new PropertyValueFactory<Object, Product>("Product"));
		tcProduct.setCellFactory(cbCellFactory);
        // When a row's product is changed in the table, the product's current price for the
        // department and its purchase price are loaded and copied into the row. The margin is
        // measured against the row's price with discount when that is positive, and otherwise
        // against the product's purchase price. Example: new sell price 120 and price with
        // discount 100 give a margin of 20.
        tcProduct.setOnEditCommit(cellEditEvent -> {
			Product selectedTableProduct = cellEditEvent.getNewValue();
			PrijemnicaDetailes selectedTablePrij = (PrijemnicaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTableProduct.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection());
			selectedTableProduct.getNabavnaCena(controller.getSettings().getConnection());
			selectedTablePrij.setProduct(selectedTableProduct);
            selectedTablePrij.setProductID(selectedTableProduct.getProductID());
            selectedTablePrij.setProductCode(selectedTableProduct.getCode());
            selectedTablePrij.setProductName(selectedTableProduct.getName());		
            selectedTablePrij.setSellPrice(selectedTableProduct.getPrice());
            selectedTablePrij.setNewSellPrice(selectedTableProduct.getPrice());
            selectedTablePrij.setMargin(selectedTablePrij.getPriceWithDiscount()>0?((selectedTablePrij.getNewSellPrice()-selectedTablePrij.getPriceWithDiscount())/selectedTablePrij.getPriceWithDiscount())*100:((selectedTablePrij.getNewSellPrice()-selectedTableProduct.getNabavnaCena())/selectedTableProduct.getNabavnaCena())*100);
            selectedTablePrij.setPurchasePrice(selectedTableProduct.getNabavnaCena());
            selectedTablePrij.setVat(selectedTableProduct.getVatValue());
			// The refresh redraws the edited row's other cells, and calculateSum then updates the
			// footer.
			cellEditEvent.getTableColumn().getTableView().refresh();
			calculateSum();
		});
		
		
		
		tcJedinicaMere.setCellValueFactory(new PropertyValueFactory<PrijemnicaDetailes, String>("jedinicaMere"));
		
		// Runs on every change of the product combo and builds a fresh pd from the chosen product.
		// When the selection is cleared, as after adding a line, selectedProduct still holds the
		// previous product and pd is rebuilt from it. Before the first pick selectedProduct is
		// null, and the resulting NullPointerException is caught and printed.
		cbProduct.valueProperty().addListener((ov, oldValue, newValue) -> {
				
	    	if (cbProduct.getSelectionModel().getSelectedItem()!= null) {
				selectedProduct =  cbProduct.getSelectionModel().getSelectedItem();
			}
	    	
	    	try {
	    		// A new document takes prices as of now. A saved one takes them as of the delivery
	    		// date, and the call repeats once for each table line whose product is a different
	    		// object than the selected one.
	    		if (prijemnica.getDocumentID() < 0) {
	    		selectedProduct.getCurrentPriceBeforeDatePrijemnica(Settings.DatefromLocalDateTime(LocalDateTime.now()), department.getDepartmentID(), controller.getSettings().getConnection());
	    		}
	    		else {
	    			for (PrijemnicaDetailes prijemnicaDetailes : tablePrijemniceDetails.getItems()) {
	    				if (prijemnicaDetailes.getProduct()!=selectedProduct) {
	    		    		selectedProduct.getCurrentPriceBeforeDatePrijemnica(Settings.DatefromLocalDateTime(dpDeliveryDate.getDateTimeValue()), department.getDepartmentID(), controller.getSettings().getConnection());
	    				}
	    			}
	    		}
	    		selectedProduct.getNabavnaCena(controller.getSettings().getConnection());
	    		selectedProduct.getPurchacePricePrijemnica(controller.getSettings().getConnection());
	    	pd = new PrijemnicaDetailes();
	    	pd.setProduct(selectedProduct);
            pd.setProductID(selectedProduct.getProductID());
            pd.setProductCode(selectedProduct.getCode());
            pd.setProductName(selectedProduct.getName());		
            pd.setSellPrice(selectedProduct.getPrice());
            pd.setNewSellPrice(selectedProduct.getPrice());
            // A VAT value of 0 becomes 1.0, so multiplying by it leaves the price unchanged
            // instead of zeroing it. VAT is kept as a multiplier: a purchase price of 100 with VAT
            // 1.2 gives a price of 120.
            pd.setVat(selectedProduct.getVatValue()==0?1.0:selectedProduct.getVatValue());
            pd.setJedinicaMere(Unit.getUnitById(selectedProduct.getUnitID(), controller.getSettings().getConnection()).getCode());
            	// The price fields of pd are prefilled only when the product has a nonzero
            	// purchase price; otherwise they keep the defaults of a new PrijemnicaDetailes.
            	if (selectedProduct.getPurchacePrice()!=0) {
            	pd.setPurchasePriceWithoutRabat(selectedProduct.getPurchacePrice());
            	pd.setPurchasePrice(selectedProduct.getPurchacePrice());
            	pd.setPrice(selectedProduct.getPurchacePrice()*(pd.getVat()));
    			pd.setPriceWithDiscount((selectedProduct.getPurchacePrice())*(pd.getVat()));
            	}
            pd.setMargin(pd.getPriceWithDiscount()>0?((pd.getNewSellPrice()-pd.getPriceWithDiscount())/pd.getPriceWithDiscount())*100:((pd.getNewSellPrice()-selectedProduct.getNabavnaCena())/selectedProduct.getNabavnaCena())*100);
			// These setText calls fire the field listeners, but the fields are not focused, so
			// only the displays and izracunajUkupno run; pd is not overwritten.
			tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePriceWithoutRabat()));
			tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
			tfSellPrice.setText(Settings.getNumberFormat(4, true).format(selectedProduct.getPrice()));
			tfMargin.setText(Settings.getNumberFormat(4, true).format(pd.getMargin()));
			
	    	} catch (NullPointerException e) {
	    		e.printStackTrace();
			}
	    });
		
        // Attaches autocompletion to cbProduct for this department, starting with the FILTER_ALL
        // mode.
        cbProductAutoComplete = new AutoCompleteCBWithoutProducts<Product>(cbProduct, controller, department.getDepartmentID(), ScreensController.FILTER_ALL, tfQuantity);

		// Loads the saved lines into the master list and copies each one into the table, so both
		// start with the same items before any filtering.
		prijemniceDetailsList = PrijemnicaDetailes.getlist(prijemnica, department.getDepartmentID(), controller);
		for (PrijemnicaDetailes prijemnicaDetailes : prijemniceDetailsList) {
			tablePrijemniceDetails.getItems().add(prijemnicaDetailes);
		}
		calculateSum();
		
		tfQuantity.setTextFormatter(new TextFormatter<Object>( Settings.getDoubleFilterWithDecimal()));
		tfQuantity.setText("");
		// Backspace in an empty field moves focus to the previous field in the chain, and the
		// event is consumed. Quantity returns to the product combo; each later field returns to
		// the one before it.
		tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.BACK_SPACE) && tfQuantity.getText().equals("")) {
					event.consume();
					cbProduct.requestFocus();
				}
        }});
		// On focus loss, the quantity text is replaced by pd's quantity with four decimals,
		// dropping anything the parse did not accept.
		tfQuantity.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if(oldValue == true){
				  tfQuantity.setText(Settings.getNumberFormat(4, true).format(pd.getQuantity())+"");
			  }
		   });
		// While focused, the typed quantity goes into pd. Unless the unit price field reads
		// exactly "0,0000", both totals are recomputed. Example: quantity 3, purchase price 10 and
		// price with VAT 12 give totals of 30 and 36.
		tfQuantity.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if(newValue.length()>0){
					if(newValue.substring(newValue.length()-1).equals(".")){
						tfQuantity.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
					}
					if (tfQuantity.isFocused()) {
						pd.setQuantity(Settings.getNumberFormat(4, true).parse(newValue).doubleValue());
					}
					if (tfNabavnaCena.getText().equals("0,0000")) {
					}
					else {
						pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
						pd.setSumWithVat(pd.getQuantity()*pd.getPrice());
						tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
						tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Runs on every change, focused or not, so pd's sums and margin follow any text
			// written into the field.
			izracunajUkupno();
        });
		
		tfNabavnaCena.setTextFormatter(new TextFormatter<Object>( Settings.getDoubleFilterWithDecimal()));
		tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));
		tfNabavnaCena.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfNabavnaCena.getText().equals("")) {
				keyEvent.consume();
				tfQuantity.requestFocus();
			}
    });
		tfNabavnaCena.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if(oldValue == true){
				  try {
						tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			  }
		});
		// Replacing the last character throws on empty text; the catch lets the rest of the
		// listener run.
		tfNabavnaCena.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if(newValue.substring(newValue.length()-1).equals(".")){
					tfNabavnaCena.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
			} catch (IndexOutOfBoundsException e) {
			}
			// The comma is turned into a dot before parsing, and the price with VAT and both
			// totals follow from the typed unit price. Example: "10,5" with VAT 1.2 and quantity 2
			// gives a price of 12.6 and totals of 21 and 25.2.
			if (tfNabavnaCena.isFocused()) {
				pd.setPurchasePriceWithoutRabat(Double.parseDouble(newValue.replace(",", ".")));
				pd.setPurchasePrice(pd.getPurchasePriceWithoutRabat());
				pd.setPrice(pd.getPurchasePrice()*(pd.getVat()));
    			pd.setPriceWithDiscount((pd.getPurchasePrice())*(pd.getVat()));
    			pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
    			pd.setSumWithVat(pd.getQuantity()*pd.getPrice());
    			tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
    			tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
    			tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
			}
			izracunajUkupno();
		});
		
		tfNabavnaCenaSaPDVom.setTextFormatter(new TextFormatter<Object>( Settings.getDoubleFilterWithDecimal()));
		tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));
		tfNabavnaCenaSaPDVom.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfNabavnaCenaSaPDVom.getText().equals("")) {
				keyEvent.consume();
				tfNabavnaCena.requestFocus();
			}
    });
		tfNabavnaCenaSaPDVom.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if(oldValue == true){
				  try {
						tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePriceWithoutRabat()*pd.getVat()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			  }
		});
		// The reverse of the unit price field: the unit price is the price with VAT divided by the
		// VAT multiplier. Example: 12 with VAT 1.2 gives 10, and with quantity 3 totals of 30 and
		// 36.
		tfNabavnaCenaSaPDVom.textProperty().addListener((observable, oldValue, newValue) -> {
			if(newValue.substring(newValue.length()-1).equals(".")){
				tfNabavnaCenaSaPDVom.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
			}
			if (tfNabavnaCenaSaPDVom.isFocused()) {
				pd.setPrice(Double.parseDouble(newValue.replace(",", ".")));
				pd.setPriceWithDiscount(Double.parseDouble(newValue.replace(",", ".")));
				pd.setPurchasePriceWithoutRabat(pd.getPrice()/(pd.getVat()));
    			pd.setPurchasePrice((pd.getPrice())/(pd.getVat()));
    			pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
    			pd.setSumWithVat(pd.getQuantity()*pd.getPrice());
    			tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
    			tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
    			tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
			}
			izracunajUkupno();
		});
		
		
		tfUkupnaNabavnaCena.setTextFormatter(new TextFormatter<Object>( Settings.getDoubleFilterWithDecimal()));
		tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));
		tfUkupnaNabavnaCena.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfUkupnaNabavnaCena.getText().equals("")) {
				keyEvent.consume();
				tfNabavnaCenaSaPDVom.requestFocus();
			}
    });
		tfUkupnaNabavnaCena.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if(oldValue == true){
				  try {
						tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			  }
		});
		tfUkupnaNabavnaCena.textProperty().addListener((observable, oldValue, newValue) -> {
			if(newValue.substring(newValue.length()-1).equals(".")){
				tfUkupnaNabavnaCena.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
			}
			// A typed total is split back into a unit price by dividing by the quantity. Example:
			// total 30 and quantity 3 give 10, then a price of 12 and 36 with VAT at VAT 1.2. With
			// quantity 0 the double division gives Infinity or NaN rather than an exception.
			if (tfUkupnaNabavnaCena.isFocused()) {
				pd.setSumPurchasePrice(Double.parseDouble(newValue.replace(",", ".")));
				pd.setPurchasePriceWithoutRabat(pd.getSumPurchasePrice()/pd.getQuantity());
    			pd.setPurchasePrice(pd.getSumPurchasePrice()/pd.getQuantity());
    			pd.setPrice(pd.getPurchasePrice()*(pd.getVat()));
    			pd.setPriceWithDiscount((pd.getPurchasePrice())*(pd.getVat()));
    			pd.setSumWithVat((pd.getSumPurchasePrice())*(pd.getVat()));
    			tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
    			tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
    			tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
			}
			izracunajUkupno();
		});
		
		tfUkupnaNabavnaCenaSaPDVom.setTextFormatter(new TextFormatter<Object>( Settings.getDoubleFilterWithDecimal()));
		tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));
		tfUkupnaNabavnaCenaSaPDVom.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfUkupnaNabavnaCenaSaPDVom.getText().equals("")) {
				keyEvent.consume();
				tfNabavnaCenaSaPDVom.requestFocus();
			}
    });
		tfUkupnaNabavnaCenaSaPDVom.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if(oldValue == true){
				  try {
						tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			  }
		});
		tfUkupnaNabavnaCenaSaPDVom.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if(newValue.substring(newValue.length()-1).equals(".")){
					tfUkupnaNabavnaCenaSaPDVom.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
			} catch (IndexOutOfBoundsException e) {
			}
			// A typed total with VAT is taken apart in order: unit price with VAT, total without
			// VAT, unit price without VAT, then the price with VAT again from that unit price.
			// Example: 36, quantity 3 and VAT 1.2 give 12, 30, 10 and 12.
			if (tfUkupnaNabavnaCenaSaPDVom.isFocused()) {
				pd.setSumWithVat(Double.parseDouble(newValue.replace(",", ".")));
				pd.setPrice(pd.getSumWithVat()/pd.getQuantity());
    			pd.setPriceWithDiscount((pd.getSumWithVat()/pd.getQuantity()));
    			pd.setSumPurchasePrice((pd.getSumWithVat())/(pd.getVat()));
				pd.setPurchasePriceWithoutRabat(pd.getSumPurchasePrice()/pd.getQuantity());
    			pd.setPurchasePrice(pd.getSumPurchasePrice()/pd.getQuantity());
    			pd.setPrice(pd.getPurchasePrice()*(pd.getVat()));
    			pd.setPriceWithDiscount((pd.getPurchasePrice())*(pd.getVat()));
    			tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
    			tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
    			tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
			}
			izracunajUkupno();
		});
		
		tfRabat.setTextFormatter(new TextFormatter<Object>( Settings.getDoubleFilterWithDecimal()));
		tfRabat.setText(Settings.getNumberFormat(2, true).format(0));
		tfRabat.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfRabat.getText().equals("")) {
				keyEvent.consume();
				tfUkupnaNabavnaCenaSaPDVom.requestFocus();
			}
    });
		tfRabat.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if(oldValue == true){
				  try {
						tfRabat.setText(Settings.getNumberFormat(2, true).format(pd.getDiscount())+"");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			  }
		});
		tfRabat.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if(newValue.substring(newValue.length()-1).equals(".")){
					tfRabat.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
			} catch (IndexOutOfBoundsException e) {
			}
			// Only the discount percentage is stored here. It is applied to the purchase price
			// when the sell price field loses focus, and to the price with discount when the line
			// is added.
			if (tfRabat.isFocused()) {
				pd.setDiscount(Double.parseDouble(newValue.replace(",", ".")));
				
			}
			izracunajUkupno();
		});
		
		tfSellPrice.setTextFormatter(new TextFormatter<Object>( Settings.getDoubleFilterWithDecimal()));
		tfSellPrice.setText(Settings.getNumberFormat(2, true).format(0));
		tfSellPrice.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if(newValue.substring(newValue.length()-1).equals(".")){
					tfSellPrice.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
				// The new sell price is parsed with the two-decimal format, and the margin is
				// recomputed against pd's price with discount.
				if (tfSellPrice.isFocused()) {
					pd.setNewSellPrice(Settings.getNumberFormat(2, true).parse(newValue).doubleValue());
					izracunajMarzu();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		});
		tfSellPrice.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if(oldValue == true){
				  try {
						tfSellPrice.setText(Settings.getNumberFormat(2, true).format(pd.getNewSellPrice())+"");
						// With a nonzero discount, the purchase price is reduced by that
						// percentage and every dependent price and total is refreshed. Example:
						// purchase price 10, discount 5, quantity 2 and VAT 1.2 give 9.5, 19, 22.8
						// and a price of 11.4. This runs again on each focus loss of this field.
						if (pd.getDiscount()!=0) {
							pd.setPurchasePrice((pd.getPurchasePrice())-(pd.getPurchasePrice()*pd.getDiscount()/100));
							tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
							pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
							tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
							pd.setSumWithVat(pd.getSumPurchasePrice()*pd.getVat());
							pd.setPrice(pd.getPurchasePrice()*(pd.getVat()));
							pd.setPriceWithDiscount(pd.getPrice());
							tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
							tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
							}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			  }
		   });
		
		tfMargin.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if(newValue.substring(newValue.length()-1).equals(".")){
					tfMargin.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
				// A typed margin sets a new sell price on top of the price with discount. Example:
				// price with discount 12 and margin 25 give a sell price of 15.
				if (tfMargin.isFocused()) {
					pd.setMargin(Settings.getNumberFormat(2, true).parse(newValue).doubleValue());
					izracunajProdajnuCenu();
				}
			} catch (ParseException | StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		});
		tfMargin.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if(oldValue == true){
				  try {
						tfMargin.setText(Settings.getNumberFormat(2, true).format(pd.getMargin())+"");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			  }
		   });
		
		// Tab on the margin field, the last entry field, adds the working line and puts focus back
		// on the product combo. The key is consumed, so focus does not move further.
		tfMargin.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.TAB)) {
				cbProduct.requestFocus();
				actionAddPrijemnicaDetails(null);
				keyEvent.consume();
			}
	});
		
		deletedItems.clear();
		taNapomena.setText(prijemnica.getComment());
		
		//disable focus
		taNapomena.setFocusTraversable(false);
		btnSacuvaj.setFocusTraversable(false);
		dpDate.setFocusTraversable(false);
		btnOdustani.setFocusTraversable(false);
		btnAdd.setFocusTraversable(false);
		btnRemove.setFocusTraversable(false);
		btnImportCsv.setFocusTraversable(false);
		tfPlace.setFocusTraversable(false);
		btnSacuvajNovo.setFocusTraversable(false);
		btnNoviProizvod.setFocusTraversable(false);
		tablePrijemniceDetails.setFocusTraversable(false);
	}


	/**
	 * Returns no data to the caller; the caller gets only the modal result.
	 */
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

	
    public void initialize() {  
    	napomenaVidljiva=true;
		toggleNapomena(null);
		calculateSum();
		
		Platform.runLater(() -> {
			btnSacuvaj.getScene().getAccelerators().put(
			    new KeyCodeCombination(KeyCode.S,KeyCodeCombination.ALT_DOWN),
			    () -> btnSacuvaj.fire()
			);
		});
		
		
		
		Platform.runLater(() -> {
			btnSacuvajNovo.getScene().getAccelerators().put(
			    new KeyCodeCombination(KeyCode.A,KeyCodeCombination.ALT_DOWN),
			    () -> btnSacuvajNovo.fire()
			);
		});
		
		Platform.runLater(() -> {
			btnNoviProizvod.getScene().getAccelerators().put(
			    new KeyCodeCombination(KeyCode.P,KeyCodeCombination.ALT_DOWN),
			    () -> btnNoviProizvod.fire()
			);
		});
		
		// Each keystroke in the filter rebuilds the table from the master list.
		tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
            loadDetails();
        });
		
		// Quantities are shown with four decimals and money columns with two.
		DoubleTableCellFactory quantityCellFactory = new DoubleTableCellFactory(4, true);
		DoubleTableCellFactory moneyCellFactory = new DoubleTableCellFactory(2, true);
		
		tcQuantity.setCellValueFactory(new PropertyValueFactory<Object, Double>("Quantity"));
		tcQuantity.setCellFactory(quantityCellFactory);
		// After a quantity edit, the line's totals are recomputed from its purchase price. Here
		// sumWithDiscount is quantity times purchase price and sum is that times VAT. Example:
		// quantity 4, purchase price 10 and VAT 1.2 give 40 and 48.
		tcQuantity.setOnEditCommit(cellEditEvent -> {
			PrijemnicaDetailes selectedTablePrij = (PrijemnicaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTablePrij.setQuantity(cellEditEvent.getNewValue());
			selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice()*selectedTablePrij.getVat());
			selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity()*selectedTablePrij.getPurchasePrice());
			selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount()*selectedTablePrij.getVat());
			cellEditEvent.getTableColumn().getTableView().refresh();
			calculateSum();
		});
		makeHeaderWrappable(tcQuantity);
		
		tcPurchasePriceWithoutRabat.setCellValueFactory(new PropertyValueFactory<Object, Double>("PurchasePriceWithoutRabat"));
		tcPurchasePriceWithoutRabat.setCellFactory(moneyCellFactory);
		// The discount is applied to the edited list price, then every dependent value and the
		// margin follow. Example: 100 with discount 10 gives 90, and at VAT 1.2 a price of 108.
		// Quantity 2 gives totals of 180 and 216, and a sell price of 135 gives a margin of 25.
		tcPurchasePriceWithoutRabat.setOnEditCommit(cellEditEvent -> {
			PrijemnicaDetailes selectedTablePrij = (PrijemnicaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTablePrij.setPurchasePriceWithoutRabat(cellEditEvent.getNewValue());
			selectedTablePrij.setPurchasePrice((selectedTablePrij.getPurchasePriceWithoutRabat())-(selectedTablePrij.getPurchasePriceWithoutRabat()*selectedTablePrij.getDiscount()/100));
			selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice()*selectedTablePrij.getVat());
			selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity()*selectedTablePrij.getPurchasePrice());
			selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount()*selectedTablePrij.getVat());
			selectedTablePrij.setMargin((selectedTablePrij.getNewSellPrice()-selectedTablePrij.getPriceWithDiscount())/selectedTablePrij.getPriceWithDiscount()*100);
			cellEditEvent.getTableColumn().getTableView().refresh();
			calculateSum();
		});
		makeHeaderWrappable(tcPurchasePriceWithoutRabat);
		
		tcDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("Discount"));
		tcDiscount.setCellFactory(moneyCellFactory);
		// Same recalculation as the list price column, driven by a new discount percentage on the
		// unchanged list price.
		tcDiscount.setOnEditCommit(cellEditEvent -> {
			PrijemnicaDetailes selectedTablePrij = (PrijemnicaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTablePrij.setDiscount(cellEditEvent.getNewValue());
			selectedTablePrij.setPurchasePrice((selectedTablePrij.getPurchasePriceWithoutRabat())-(selectedTablePrij.getPurchasePriceWithoutRabat()*selectedTablePrij.getDiscount()/100));
			selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice()*selectedTablePrij.getVat());
			selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity()*selectedTablePrij.getPurchasePrice());
			selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount()*selectedTablePrij.getVat());
			selectedTablePrij.setMargin((selectedTablePrij.getNewSellPrice()-selectedTablePrij.getPriceWithDiscount())/selectedTablePrij.getPriceWithDiscount()*100);
			cellEditEvent.getTableColumn().getTableView().refresh();
			calculateSum();
		});
		makeHeaderWrappable(tcDiscount);
		
		tcSumWithDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("SumWithDiscount"));
		tcSumWithDiscount.setCellFactory(moneyCellFactory);
		makeHeaderWrappable(tcSumWithDiscount);
		
		// The column is bound to the whole product, and the custom cell shows its VAT name. The
		// text is cleared when no product is present, so reused cells do not show a stale name.
		tcVat.setCellValueFactory(new PropertyValueFactory<PrijemnicaDetailes, Product>("Product"));
		
		 tcVat.setCellFactory(new Callback<TableColumn<PrijemnicaDetailes,Product>, TableCell<PrijemnicaDetailes, Product>>() {
	            
	            @Override
	            public TableCell<PrijemnicaDetailes, Product> call(TableColumn<PrijemnicaDetailes, Product> param) {
	                return new TableCell<PrijemnicaDetailes, Product>() {
	                    @Override
	                    protected void updateItem(Product item, boolean empty) {
	                        super.updateItem(item, empty);
	                        if (item==null)
	    	                    setText(null);
	                        else
	                        {
	                        	setText(item.getVatName());
	                        }
	                    }
	                    
	                };
	                
	            };
	        });
		
		makeHeaderWrappable(tcVat);
	    
	    tcSumWithVat.setCellValueFactory(new PropertyValueFactory<Object, Double>("SumWithVat"));
	    tcSumWithVat.setCellFactory(moneyCellFactory);
		makeHeaderWrappable(tcSumWithVat);
		
		// The column shows and edits the new sell price; a commit recomputes the margin against
		// the row's price with discount.
		tcSellPrice.setCellValueFactory(new PropertyValueFactory<Object, Double>("NewSellPrice"));
		tcSellPrice.setCellFactory(moneyCellFactory);
		tcSellPrice.setOnEditCommit(cellEditEvent -> {
			PrijemnicaDetailes selectedTablePrij = (PrijemnicaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTablePrij.setNewSellPrice(cellEditEvent.getNewValue());
			selectedTablePrij.setMargin((selectedTablePrij.getNewSellPrice()-selectedTablePrij.getPriceWithDiscount())/selectedTablePrij.getPriceWithDiscount()*100);
			cellEditEvent.getTableColumn().getTableView().refresh();
			calculateSum();
		});
		makeHeaderWrappable(tcSellPrice);
		
		tcMargin.setCellValueFactory(new PropertyValueFactory<Object, Double>("Margin"));
		tcMargin.setCellFactory(moneyCellFactory);
		// A margin commit sets the new sell price: price with discount 108 and margin 25 give 108
		// / 100 * 25 + 108 = 135.
		tcMargin.setOnEditCommit(cellEditEvent -> {
			PrijemnicaDetailes selectedTablePrij = (PrijemnicaDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTablePrij.setMargin(cellEditEvent.getNewValue());
			selectedTablePrij.setNewSellPrice((selectedTablePrij.getPriceWithDiscount()/100)*selectedTablePrij.getMargin()+selectedTablePrij.getPriceWithDiscount());
			cellEditEvent.getTableColumn().getTableView().refresh();
			calculateSum();
		});
    }
  
	/**
	 * Closes the window with the cancel result, writing nothing.
	 */
	@FXML
	public void actionClose(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage)(rootPane.getScene().getWindow())).close();
	}

	/**
	 * Saves the whole document in one transaction. Auto-commit is turned off first and turned back
	 * on in the finally block on every path, early returns included. The document ID and the IDs
	 * of new lines are remembered, so a failed save can restore them and a retry inserts them
	 * again. On success the window closes with OK_NEW when the save-and-new button triggered the
	 * save, and OK otherwise.
	 */
	@FXML
	public void actionSave(ActionEvent event) {
		// Moving focus away fires the focus-lost listener of the field the user was in, so its
		// text is normalised before values are read.
		tfExternalNumber.requestFocus();
		// For a new document, saving stops if a document with the same external number already
		// exists for the selected supplier.
		if (prijemnica.getDocumentID()==-1 && Prijemnica.exists(tfExternalNumber.getText(), cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()),controller.getSettings().getConnection())) {
			controller.alert("Prijemnica već postoji", "Prijemnica sa unetim brojem i odabranim komitentom već postoji", rootPane.getScene().getWindow());
			return;
		}
		ArrayList<PrijemnicaDetailes> insertedItems = new ArrayList<>();
		long documentID = prijemnica.getDocumentID();
		try {
			calculateSum();
			controller.getSettings().getConnection().setAutoCommit(false);
			// The header values are copied into the document before any write.
			prijemnica.setNumber(Integer.parseInt(tfNumber.getText()));
			prijemnica.setDate(Settings.DatefromLocalDateTime(dpDate.getDateTimeValue()));
			prijemnica.setDeliveryDate(Settings.DatefromLocalDateTime(dpDeliveryDate.getDateTimeValue()));
			prijemnica.setPaymentDate(Settings.DatefromLocalDateTime(dpCurrencyDate.getDateTimeValue()));
			try {
				// With no supplier selected, the user is alerted and the save stops.
				prijemnica.setDobavljac(cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()));
			} catch (IndexOutOfBoundsException e) {
				// Nothing has been written yet, so returning leaves no pending changes; the
				// finally block still restores auto-commit.
				controller.alert("Obavestenje", "Morate odabrati dobavljaca", rootPane.getScene().getWindow());
				return;
			}
			prijemnica.setPlace(tfPlace.getText());
			prijemnica.setDocumentStatus(cbStatus.getSelectionModel().getSelectedItem());
			prijemnica.setComment(taNapomena.getText());
			prijemnica.setExternalNumber(tfExternalNumber.getText());
			// Text that Double.parseDouble cannot read leaves the document's previous dependent
			// expenses unchanged.
			try {
				prijemnica.setDependentExpenses(Double.parseDouble(tfDependentExpenses.getText()));
			} catch (NumberFormatException e) {
			}
			
			if (cbPaid.isSelected() && !cbPaid.isDisable()) {
				prijemnica.setRealized(cbPaid.isSelected());
			}

			// Existing documents are updated; new ones go through insertPovrat.
			if (prijemnica.getDocumentID()>0) {
				prijemnica.update(controller);
			}else {
				prijemnica.insertPovrat(controller);
			}

			// A payment record is written only when the box is ticked and still enabled; a
			// document that was already realized has the box disabled, so it is never paid twice.
			// It is written after the header, so a new document already has its ID.
			if (cbPaid.isSelected() && !cbPaid.isDisable()) {
				if (prijemnica.isRealized()) {
					PaymentRecord paymentRecord = new PaymentRecord();
					paymentRecord.setDocumentID(prijemnica.getDocumentID());
					paymentRecord.setNote("");
					try {
						// The paid amount is read back from the VAT total label with the same
						// two-decimal format, and 0.0 is used when it cannot be parsed.
						paymentRecord.setPaidAmount(Settings.getNumberFormat(2, true).parse(lblSumWithVat.getText()).doubleValue());
					} catch (ParseException e) {
						paymentRecord.setPaidAmount(0.0);
					}
					paymentRecord.insert(controller);
				}
			}

			//delete detailes
			for (int i = 0; i < deletedItems.size(); i++) {
				if (deletedItems.get(i).getDocumentDetailsID()>0) {
					deletedItems.get(i).delete(controller.getSettings().getConnection());
				}
				else {
					 deletedItems.remove(i);
					 i--;
				}
			}
			
			for (int i = 0; i < prijemniceDetailsList.size(); i++) {
				PrijemnicaDetailes tableItem = prijemniceDetailsList.get(i);
				// An already saved line is written back only when its new sell price differs from
				// the stored one; a new price entry is then recorded and the line updated. The
				// comparison is exact double inequality.
				if (tableItem.getDocumentDetailsID()>0) {
					if (tableItem.getProduct()!=null && tableItem.getNewSellPrice()!=tableItem.getSellPrice()) {
						PriceListDetailes.insertProductPrice(tableItem.getProductID(), tableItem.getNewSellPrice(), tableItem.getDocumentID(), controller);
						tableItem.setSellPrice(tableItem.getNewSellPrice());
						tableItem.updateWithDiscount(controller);
					}			
				}else {
					// A new line with a product is attached to the document's ID and inserted. Its
					// new ID is stored and it is tracked in insertedItems, so a rollback can mark
					// it unsaved again.
					if (tableItem.getProduct()!=null) {
						tableItem.setDocumentID(prijemnica.getDocumentID());
						Long id = tableItem.insertWithDiscount(controller);
						if (tableItem.getNewSellPrice()!=tableItem.getSellPrice()) {
							PriceListDetailes.insertProductPrice(tableItem.getProductID(), tableItem.getNewSellPrice(), tableItem.getDocumentID(), controller);
						}
						tableItem.setDocumentDetailsID(id);
						insertedItems.add(tableItem);
					}
				}
			
			}

			// Write-off lines get their own write-off document, dated like this one, numbered
			// within the write-off type for that date, and linked to the new document's ID.
			if (!prijemniceDetailsOtpisList.isEmpty()) {
				Otpis otpis = new Otpis();
				otpis.setDepartmentID(department.getDepartmentID());
				otpis.setDate(Settings.DatefromLocalDateTime(dpDate.getDateTimeValue()));
				otpis.setNumber(Document.getNextNumber(Otpis.TYPE,
						department,
						controller,
						dpDate.getValue()));
				otpis.setComment("Otpis pri prijemu");
				Long id = otpis.insert(controller);
				
				for (OtpisDetailes otpisDetailes : prijemniceDetailsOtpisList) {
						otpisDetailes.setDocumentID(id);
						otpisDetailes.insert(controller);
				}

			}
			
			// Nothing is persisted until this commit; any SQLException before it lands in the
			// rollback below.
			controller.getSettings().getConnection().commit();

			if (event.getSource() == btnSacuvajNovo) {
				modalResult = ScreensController.MODAL_RESULT_OK_NEW;
				((Stage)(rootPane.getScene().getWindow())).close();
			} else {
				modalResult = ScreensController.MODAL_RESULT_OK;
				((Stage)(rootPane.getScene().getWindow())).close();
			}
			
			
			
		} catch (SQLException e) {
			// After the rollback, the document's original ID is restored and the inserted lines
			// are set back to -1, so the objects again match the database state and a second save
			// inserts them anew.
			try {
				controller.getSettings().getConnection().rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			prijemnica.setDocumentID(documentID);
			for (PrijemnicaDetailes item : insertedItems) {
				item.setDocumentDetailsID(-1L);
			}
			e.printStackTrace();
			controller.alert("Greška", "Povrat nije sačuvan", rootPane.getScene().getWindow());
		} finally
		{
		    try {
				controller.getSettings().getConnection().setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@FXML
	public void actionAdd(ActionEvent event) {
		actionAddPrijemnicaDetails(event);
	}
	
	/**
	 * Turns the working line pd into a new unsaved table line (ID -1). A product with a nonzero
	 * write-off percentage has its quantity reduced, and the cut-off part is recorded as a
	 * write-off line. Example: quantity 50 and write-off 4 give a line quantity of 48 and a
	 * write-off of 2. Afterwards the filter is cleared, the table is rebuilt and scrolled to the
	 * end, and every entry field is reset.
	 */
	public void actionAddPrijemnicaDetails(ActionEvent event) {
		PrijemnicaDetailes prijemnicaDetails = new PrijemnicaDetailes();
		prijemnicaDetails.setDocumentDetailsID(-1L);
		prijemnicaDetails.setProduct(pd.getProduct());
		prijemnicaDetails.setJedinicaMere(pd.getJedinicaMere());
		prijemnicaDetails.setProductID(pd.getProductID());
		prijemnicaDetails.setProductCode(pd.getProductCode());
		prijemnicaDetails.setProductName(pd.getProductName());
		if (pd.getProduct().getWriteOff()!= 0) {
			prijemnicaDetails.setQuantity(pd.getQuantity()-(pd.getQuantity()*pd.getProduct().getWriteOff()/100));	
		}
		else {
		prijemnicaDetails.setQuantity(pd.getQuantity());
		}
		// The price is purchase times VAT, and the price with discount removes the discount
		// percentage from it. Example: 10, VAT 1.2 and discount 5 give 12 and 11.4. Both sums use
		// pd's full quantity, before the write-off cut.
		prijemnicaDetails.setPrice(pd.getPurchasePrice()*pd.getVat());
		prijemnicaDetails.setPriceWithDiscount(pd.getPrice() - (pd.getPrice()*pd.getDiscount()/100));
		prijemnicaDetails.setSum(pd.getPrice() * pd.getQuantity());
		prijemnicaDetails.setSumWithDiscount(pd.getPurchasePrice() * pd.getQuantity());
		prijemnicaDetails.setDiscount(pd.getDiscount());
		prijemnicaDetails.setVat(pd.getVat());
		prijemnicaDetails.setSumWithVat(pd.getSumWithVat());
		prijemnicaDetails.setNewSellPrice(pd.getNewSellPrice());
		prijemnicaDetails.setSellPrice(pd.getSellPrice());
		prijemnicaDetails.setMargin(pd.getMargin());
		prijemnicaDetails.setPurchasePrice(pd.getPurchasePrice());
	    prijemnicaDetails.setPurchasePriceWithoutRabat(pd.getPurchasePriceWithoutRabat());
	    
		if (pd.getProduct().getWriteOff()!= 0) {
			OtpisDetailes otpisDetailes = new OtpisDetailes();
			otpisDetailes.setProduct(pd.getProduct());
			otpisDetailes.setPurchasePriceWithVat(prijemnicaDetails.getPrice() );
			otpisDetailes.setQuantity(pd.getQuantity()*pd.getProduct().getWriteOff()/100);
			otpisDetailes.setCurrentPrice(prijemnicaDetails.getSellPrice());
			otpisDetailes.setPurchasePriceWithoutVat(prijemnicaDetails.getPriceWithoutVatAndDiscount());
			prijemniceDetailsOtpisList.add(otpisDetailes);
		}
		
	    
	    

		prijemniceDetailsList.add(prijemnicaDetails);
		
		// Clearing the filter before loadDetails makes the new line visible, so the scroll to the
		// last row lands on it.
		tfFilter.setText("");
		loadDetails();
		tablePrijemniceDetails.scrollTo(tablePrijemniceDetails.getItems().size()-1);
		calculateSum();
		
		// Clearing the selection fires the product listener, which rebuilds pd from the previous
		// product. The field resets after it only update the displays, because those fields are
		// not focused.
		cbProduct.getSelectionModel().clearSelection();
		tfQuantity.setText("");
		tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));
		tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));
		tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));
		tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));
		tfRabat.setText(Settings.getNumberFormat(4, true).format(0));
		tfSellPrice.setText(Settings.getNumberFormat(4, true).format(0));
		tfMargin.setText(Settings.getNumberFormat(4, true).format(0));
		
		
	}
	
	/**
	 * Opens the add-product dialog when a department is set. Nothing else happens after it
	 * returns, whatever the result.
	 */
	@FXML
	public void actionNewProduct(ActionEvent event) {
		if (department!= null) {
			HashMap<String, Object> hm2 = new HashMap<>();
			hm2.put("controller",controller);
			int result = controller.showModalDialog("Dodavanje artikla", ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT, hm2, rootPane.getScene().getWindow());
			if (result== ScreensController.MODAL_RESULT_OK){
	
			}
		}
	}

	/**
	 * Moves the selected row into deletedItems and removes it from both the master list and the
	 * table, so neither the totals nor the save see it. Without a selection only the filter is
	 * reset.
	 */
	@FXML
	public void actionRemove(ActionEvent event) {
		if (tablePrijemniceDetails.getSelectionModel().getSelectedItem() != null) {
			deletedItems.add(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
			prijemniceDetailsList.remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
			tablePrijemniceDetails.getItems().remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
		}
		tfFilter.setText("");
		loadDetails();
		calculateSum();
	}

	/**
	 * Collapses or expands rows 1 and 2 of gpNapomena and resizes the table to match, so the grid
	 * needs at least three row constraints. Hidden, the rows get height 0 and the table 300;
	 * shown, 100, 10 and 200.
	 */
	@FXML
	public void toggleNapomena(ActionEvent event) {
		napomenaVidljiva = !napomenaVidljiva;
		if (napomenaVidljiva) {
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
	 * Sums over the master list, not the filtered table, so the footer covers every line. The
	 * document sum uses list price times VAT, while the discounted sum uses the discounted
	 * purchase price times VAT. The discount percentage is 100 minus their ratio, rounded to two
	 * places: 120 and 108 give 10.00. With no lines, the sum is 0 and the division yields NaN
	 * rather than an exception. A NullPointerException while no document is set is caught here.
	 */
	private void calculateSum() {
			double sumKolicina = 0d;
	        double sumNabavnaCena = 0d;
	        double sumUkupnaNabavnaCena = 0d;
	        double sumUkupnaNabavnaCenaSaRabatom = 0d;
	        double sumUkupnaCenaSaPDVom = 0d;
	        double sumProdajnaCena = 0d;
	        double sum =0d;
	        
	        for (PrijemnicaDetailes prijemnicaDetailes : prijemniceDetailsList) {
	        	sumKolicina += prijemnicaDetailes.getQuantity();
	        	sumNabavnaCena += prijemnicaDetailes.getPurchasePriceWithoutRabat(); 
	        	// These two totals are computed the same way, from the purchase price after
	        	// discount.
	        	sumUkupnaNabavnaCena += prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice(); 
	        	sumUkupnaNabavnaCenaSaRabatom += prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice();
	        	sumUkupnaCenaSaPDVom += prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice() * prijemnicaDetailes.getVat();
	        	sumProdajnaCena += prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getNewSellPrice();
	        	sum += prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePriceWithoutRabat()*prijemnicaDetailes.getVat();
			 }
			  try {
					prijemnica.setSum(sum);
					prijemnica.setSumWithDiscount(sumUkupnaCenaSaPDVom);
					prijemnica.setDiscount(Settings.round(100-(prijemnica.getSumWithDiscount()*100/prijemnica.getSum()),2));
				} catch (NullPointerException e) {
				}
 
			  lblSumQuantity.setText(Settings.getNumberFormat(2, true).format(sumKolicina)); 
			  lblSum.setText(Settings.getNumberFormat(2, true).format(sumUkupnaNabavnaCena)); 
			  lblSumWithDiscount.setText(Settings.getNumberFormat(2, true).format(sumUkupnaNabavnaCenaSaRabatom));
			  lblSumWithVat.setText(Settings.getNumberFormat(2, true).format(sumUkupnaCenaSaPDVom));
			  lblSumSellPrice.setText(Settings.getNumberFormat(2, true).format(sumProdajnaCena));
	}
	
	/**
	 * Rebuilds the table from the master list using the selected filter mode; an empty filter text
	 * shows every line. FILTER_ALL matches name or code as a case-insensitive substring and the
	 * last barcode as a case-sensitive substring. FILTER_BARCODE needs an exact barcode match, and
	 * FILTER_CODE an exact code match ignoring case. Each line must have a product, and under
	 * FILTER_ALL a product name.
	 */
	private void loadDetails() {
		tablePrijemniceDetails.getItems().clear(); 
		
		for (int i = 0; i < prijemniceDetailsList.size(); i++) { 
			if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_ALL)) { 
				if (prijemniceDetailsList.get(i).getProduct().getName().toLowerCase().contains((tfFilter.getText()).toLowerCase())
	    				|| (prijemniceDetailsList.get(i).getProduct().getBarcodeLast() != null && prijemniceDetailsList.get(i).getProduct().getBarcodeLast().contains(tfFilter.getText()))
	    					|| (prijemniceDetailsList.get(i).getProduct().getCode() != null && prijemniceDetailsList.get(i).getProduct().getCode().toLowerCase().contains(tfFilter.getText().toLowerCase())) 
	    						|| tfFilter.getText().equals("")) {
					tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
				}
		 }
			else if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_BARCODE)) {

		    		if ((prijemniceDetailsList.get(i).getProduct().getBarcodeLast() != null && prijemniceDetailsList.get(i).getProduct().getBarcodeLast().equals(tfFilter.getText())) 
		    					|| tfFilter.getText().equals("")) {
						tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
					}

		      }
			else if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_CODE)) {

		    		if ((prijemniceDetailsList.get(i).getProduct().getCode() != null && prijemniceDetailsList.get(i).getProduct().getCode().toLowerCase().equals(tfFilter.getText().toLowerCase())) 
		    					|| tfFilter.getText().equals("")) {
						tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
					}
	    		
	    	}	
	    	
		 }
	}
	
	/**
	 * Selects the combo item whose person ID equals the document's supplier ID. Selecting the
	 * list's own instance is what actionSave later reads back by index; with no match, nothing is
	 * selected.
	 */
	private void setDobavljac(Person dobavlac) {
		if (dobavlac != null) {
			for (Person p : cbPerson.getItems()) {
				if (p.getPersonID() == prijemnica.getDobavljac().getPersonID()) {
					cbPerson.getSelectionModel().select(p);
					return;
				}
			}
		}
	}
	
	/**
	 * A document without a status gets the first status in the list, which therefore must not be
	 * empty. The combo item with the same status ID is then selected.
	 */
	private void setStatus(DocumentStatus status) {
		if (prijemnica.getDocumentStatus() == null) {
			prijemnica.setDocumentStatus(cbStatus.getItems().get(0));
		}
		for (DocumentStatus ds : cbStatus.getItems()) {
			if (ds.getDocumentStatusID() == prijemnica.getDocumentStatus().getDocumentStatusID()) {
				cbStatus.getSelectionModel().select(ds);
				return;
			}
		}
	}
	
	 /**
	  * Reads a semicolon-separated UTF-8 file on a background thread. Row 0 maps column names to
	  * quantity, barcode and price through the configured import names. Every later row looks its
	  * product up by barcode and appends a line, plus a write-off line when the product has a
	  * write-off share. Unknown barcodes are collected and listed to the user once the task
	  * succeeds.
	  */
	 @FXML
     private void actionImport() {
		 NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		 nf.setGroupingUsed(false);
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Import prijemnice");
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
		fileChooser.getExtensionFilters().add(extFilter);
		File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());
		if (file!= null){
			Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku.", rootPane.getScene().getWindow());
			ArrayList<String> unexistedProducts = new ArrayList<String>();
			Task<Void> loadingCsvTask = new Task<Void>() {
	            @Override
	            protected Void call() throws Exception {
	            	
	            	String line = "";
	            	  String[] colNames = null ;
	            	  // The column indexes stay -1 when the header does not match. A missing price
	            	  // column falls back to the product's price through the caught
	            	  // ArrayIndexOutOfBoundsException. A missing barcode or quantity column makes
	            	  // the exception escape the task, which then reports failure.
	            	  int colQuantity = -1;
	            	  int colBarcode = -1;
	            	  int colPrice= -1;
	            	  int counterRow=0;
	            	   try {
	            		    BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
	            		    
	            		    
					            	while ((line = bf.readLine()) != null) {
					            		 colNames = line.split(";");
					            			if (counterRow==0) {
					            				// header row: find the column indexes by the configured names
						            	        for (int i = 0; i < colNames.length; i++) {
						            	            // The configured mappings are fetched again for
						            	            // every header column. A configured value is
						            	            // compared with the trimmed, lower-cased header as
						            	            // stored, so it only matches when written in lower
						            	            // case.
						            	            for (CsvImport csvImport : CsvImport.getList(controller, 2L)) {
						            	            	if (csvImport.getCsvName().equals("Kolicina")) {
						            	            		if (colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
						            	            			colQuantity =i;
						            	            		}
							            	            }
									            	   if (csvImport.getCsvName().equals("Bar Kod")) {
									            		   if (colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
									            			   colBarcode =i;
										            	   }
										               }
						            	            	if (csvImport.getCsvName().equals("Cena")) {
						            	            		if (colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
						            	            			colPrice = i; 
						            	            		}
							            	            }
						            	            }
						            	        }
					            			}
					            			else {
												Product p =Product.getByBarcode(colNames[colBarcode],controller.getSettings().getConnection());
												if (p!=null) {
													p.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection());
											    	if (p.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection())==0) {
												
											    	}
											    	double quantity=0;
													quantity = Double.parseDouble(colNames[colQuantity].replace(",", ".").trim());
			
													double priceWithoutVatAndDiscount;
													try {
														// The comma is read as the decimal separator before
														// parsing.
														priceWithoutVatAndDiscount = Double.parseDouble(colNames[colPrice].replace(",", "."));
													} catch (NumberFormatException e) {
														priceWithoutVatAndDiscount = Double.parseDouble(colNames[colPrice]);
													} catch (ArrayIndexOutOfBoundsException e) {
														priceWithoutVatAndDiscount = p.getPrice();
													}
													ukupno= ukupno+(quantity*priceWithoutVatAndDiscount);
			
													
			
													PrijemnicaDetailes prijemnicaDetails = new PrijemnicaDetailes();
													prijemnicaDetails.setDocumentDetailsID(-1L);
													prijemnicaDetails.setProduct(p);
													prijemnicaDetails.setProductID(p.getProductID());
													prijemnicaDetails.setProductCode(p.getCode());
													prijemnicaDetails.setProductName(p.getName());
												    prijemnicaDetails.setJedinicaMere(Unit.getUnitById(p.getUnitID(), controller.getSettings().getConnection()).getCode());
													// The write-off split matches the one in
													// actionAddPrijemnicaDetails, using the quantity
													// from the file.
													if (p.getWriteOff()!= 0) {
														prijemnicaDetails.setQuantity(quantity-(quantity*p.getWriteOff()/100));	
													}
													else {
													prijemnicaDetails.setQuantity(quantity);
													}
													// Imported lines carry no discount. The file price
													// serves as purchase price, list price and net
													// price, and VAT comes from the product. Example:
													// quantity 10, price 2.5 and VAT 1.2 give a price of
													// 3, a sum of 25 and 30 with VAT.
													prijemnicaDetails.setPurchasePrice(priceWithoutVatAndDiscount);
													prijemnicaDetails.setPurchasePriceWithoutRabat(priceWithoutVatAndDiscount);
													prijemnicaDetails.setPriceWithoutVatAndDiscount(priceWithoutVatAndDiscount);
													prijemnicaDetails.setPrice(priceWithoutVatAndDiscount*p.getVatValue());
													prijemnicaDetails.setPriceWithDiscount(priceWithoutVatAndDiscount*p.getVatValue());
													prijemnicaDetails.setSum(quantity * priceWithoutVatAndDiscount);
													prijemnicaDetails.setDiscount(0.0);
													prijemnicaDetails.setSumWithDiscount(quantity * priceWithoutVatAndDiscount);
													prijemnicaDetails.setVat(p.getVatValue());
													prijemnicaDetails.setSumWithVat(quantity * priceWithoutVatAndDiscount * p.getVatValue());
													prijemnicaDetails.setNewSellPrice(p.getPrice());
													prijemnicaDetails.setSellPrice(p.getPrice());
													prijemnicaDetails.setMargin((p.getPrice()-prijemnicaDetails.getPriceWithDiscount())/prijemnicaDetails.getPriceWithDiscount()*100);
													
			
													// Lines are added to the master list from the worker
													// thread; the table itself is only refreshed
													// afterwards, on the FX thread.
													prijemniceDetailsList.add(prijemnicaDetails);
													if (p.getWriteOff()!= 0) {
														OtpisDetailes otpisDetailes = new OtpisDetailes();
														otpisDetailes.setProduct(p);
														otpisDetailes.setPurchasePriceWithVat(prijemnicaDetails.getPrice() );
														otpisDetailes.setQuantity(quantity*p.getWriteOff()/100);
														otpisDetailes.setCurrentPrice(prijemnicaDetails.getSellPrice());
														otpisDetailes.setPurchasePriceWithoutVat(prijemnicaDetails.getPriceWithoutVatAndDiscount());
														prijemniceDetailsOtpisList.add(otpisDetailes);
													}
												}
												else {
													unexistedProducts.add(colNames[colBarcode]);
												}
											}
					            		    // Counts the header too; only row 0 is treated as
					            		    // column names.
					            		    counterRow++;
					            	    }
	            		    bf.close();
	            	    } catch (UnsupportedEncodingException e) {
	            			e.printStackTrace();
	            		}catch (FileNotFoundException e) {
	            			e.printStackTrace();
	            		} catch (IOException e) {
	            			e.printStackTrace();
	            		}	            	   
	            return null;

	            }
			}; 
		// JavaFX runs this on the application thread after call returns, so the table and footer
		// can be refreshed safely here.
		loadingCsvTask.setOnSucceeded(event -> {
			taskUpdateStage.hide();
	    	loadDetails();
	        calculateSum();
	        if (unexistedProducts.size()>0) {
	        	controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
	        }
		});
		// Reached when call throws, for example on an unparsable quantity or a missing column; the
		// lines read before the error stay in the master list.
		loadingCsvTask.setOnFailed(event -> {
			taskUpdateStage.hide();
			controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
		});
		loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
		    if (newValue != null) {
		        newValue.printStackTrace();
		    }
		});
		// A plain thread runs the task, so the dialog stays responsive while the file is read.
		Thread t = new Thread(loadingCsvTask);
		t.start();
	    }
     }
	
     /**
      * Exposes the status combo to code outside this controller.
      */
     public ComboBox<DocumentStatus> getCbStatus() {
		return cbStatus;
	}
     
	/**
	 * Recomputes pd's list price total and purchase total from its current prices and quantity,
	 * then refreshes the margin and its field through izracunajMarzu. The field text listeners
	 * call it after every change.
	 */
	private void izracunajUkupno() {
		double ukupnaNabavnaCena = pd.getQuantity()*pd.getPurchasePrice();
		double ukupnaNabavnaCenaSaPDVom = pd.getQuantity()*pd.getPurchasePrice()*pd.getVat();
		double margin = ((pd.getNewSellPrice()-pd.getPriceWithDiscount())/pd.getPriceWithDiscount())*100;
		pd.setSum(pd.getPrice() * pd.getQuantity());
		pd.setSumWithDiscount(pd.getPurchasePrice() * pd.getQuantity());
		pd.setMargin(margin);
		
		izracunajMarzu();

	}
	
	/**
	 * The sell price is the price with discount raised by the margin percentage: 12 with a margin
	 * of 25 gives 15. The result is shown with four decimals.
	 */
	private void izracunajProdajnuCenu() {
		pd.setNewSellPrice((pd.getPriceWithDiscount()/100)*pd.getMargin()+pd.getPriceWithDiscount());
		tfSellPrice.setText(""+Settings.getNumberFormat(4, true).format(pd.getNewSellPrice()));
	}
	
	/**
	 * The margin is the new sell price's gain over the price with discount, in percent: 15 over 12
	 * gives 25. A price with discount of 0 gives Infinity or NaN. Writing tfMargin does not feed
	 * back into pd unless that field has focus.
	 */
	private void izracunajMarzu() {
		pd.setMargin(((pd.getNewSellPrice()-pd.getPriceWithDiscount())/pd.getPriceWithDiscount())*100);
		tfMargin.setText(""+Settings.getNumberFormat(4, true).format(pd.getMargin()));
	}
	
	/**
	 * Puts a wrapping label in the column header so long titles break onto several lines. The
	 * label's width is bound to the column width minus one, so it follows column resizing.
	 */
	private void makeHeaderWrappable(TableColumn<?,?> col) {

	    Label label = new Label(col.getText());
	    label.setWrapText(true);
	    label.setAlignment(Pos.TOP_LEFT);
	    label.setTextAlignment(TextAlignment.LEFT);;

	    StackPane stack = new StackPane();
	    stack.getChildren().add(label);
		stack.prefWidthProperty().bind(col.widthProperty().subtract(1));
		     
	    label.prefWidthProperty().bind(stack.prefWidthProperty());
	    col.setGraphic(stack);

	}

}
