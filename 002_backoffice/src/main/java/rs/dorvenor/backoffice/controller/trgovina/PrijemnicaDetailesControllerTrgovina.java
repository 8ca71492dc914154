/*
 * Runs the JavaFX dialog that edits one goods receipt (prijemnica): its header, its item rows and
 * an entry row for adding new items. setParameter receives the screens controller, object,
 * department, receipt and document-lock date, fills the header controls, loads the receipt's rows
 * into prijemniceDetailsList and wires every listener. The entry fields all read and write one
 * scratch item, pd, so each price or total field recomputes the others through the VAT multiplier.
 * actionAddPrijemnicaDetails copies pd into the master list, and also into a write-off list when
 * the product has a write-off share. The table shows a filtered view that loadDetails rebuilds
 * from the master list, and calculateSum totals that list. actionSave writes the header, the rows,
 * any changed sell prices, an optional payment and an optional write-off document in one
 * transaction on the shared connection.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.lang.time.DateFormatUtils;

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
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.Otpis;
import rs.dorvenor.master.dal.document.OtpisDetailes;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.document.PrijemnicaDetailes;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.person.PersonVatType;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.gui.AutoCompleteComboBoxListenerNew;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class PrijemnicaDetailesControllerTrgovina implements DialogController {
	/**
	 * Comes from the "controller" parameter and supplies the settings, the database connection,
	 * alerts, modal dialogs and the program type.
	 */
	ScreensController controller;
	/**
	 * Copied from the controller's settings in setParameter and used by the number and
	 * external-number duplicate checks.
	 */
	Connection connection;
	/**
	 * The receipt being edited. A document ID below 1 marks a new receipt; the save path treats
	 * exactly -1 as new when it checks for a duplicate external number.
	 */
	Prijemnica prijemnica;
	int modalResult;
	/**
	 * Flipped by toggleNapomena. initialize sets it to true and toggles it at once, so the note
	 * area starts hidden.
	 */
	boolean napomenaVidljiva;
	/**
	 * Rows removed through actionRemove. On save, the ones with a database ID above 0 get
	 * updatePrijemnica; the rest are dropped from the list.
	 */
	ArrayList<PrijemnicaDetailes> deletedItems;
	/**
	 * Master list of every row of the receipt, including rows hidden by the filter and rows whose
	 * quantity is 0 or less. Saving, totals and VAT changes all work on this list, not on the
	 * table's items.
	 */
	ObservableList<PrijemnicaDetailes> prijemniceDetailsList = FXCollections.observableArrayList();
	ObservableList<PrijemnicaDetailes> data = FXCollections.observableArrayList();
	/**
	 * Write-off lines built when an added or imported product has a non-zero write-off percentage;
	 * saving turns them into one write-off document.
	 */
	ObservableList<OtpisDetailes> prijemniceDetailsOtpisList = FXCollections.observableArrayList();
	/**
	 * Stays empty; only a copy of it is handed to the product cell factory.
	 */
	ArrayList<Product> productList;
	rs.dorvenor.master.dal.Object objekat;
	Department department;
	AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
	/**
	 * Product reloaded by ID whenever cbProduct changes. It keeps its last value when the
	 * selection is cleared.
	 */
	Product selectedProduct;

	/**
	 * Scratch item behind the entry fields. Every entry-field listener and the margin helpers read
	 * and write it, and actionAddPrijemnicaDetails copies it into a new row without replacing it.
	 */
	PrijemnicaDetailes pd = new PrijemnicaDetailes();
	ComboBoxCellFactory cbCellFactory;
	/**
	 * Running sum of quantity times price over CSV-imported lines. It adds up across imports and
	 * is never reset.
	 */
	double ukupno = 0.0;
//*********FXML**********//

	@FXML
	private BorderPane rootPane;
	@FXML
	private GridPane gpNapomena;
	@FXML
	private TextField tfNumber;
	@FXML
	private TextField tfExternalNumber;
	@FXML
	private TextField tfPlace;
	@FXML
	private TextField tfFilter;
	@FXML
	private TextField tfQuantity;
	@FXML
	private TextField tfNabavnaCena;
	@FXML
	private TextField tfNabavnaCenaSaPDVom;
	@FXML
	private TextField tfUkupnaNabavnaCena;
	@FXML
	private TextField tfUkupnaNabavnaCenaSaPDVom;
	@FXML
	private TextField tfRabat;
	@FXML
	private TextField tfSellPrice;
	@FXML
	private TextField tfMargin;
	@FXML
	private TextField tfDependentExpenses;

	@FXML
	private Label labelNapomena;
	@FXML
	private Label lblSumQuantity;
	@FXML
	private Label lblSum;
	@FXML
	private Label lblSumWithDiscount;
	@FXML
	private Label lblSumWithVat;
	@FXML
	private Label lblSumSellPrice;

	@FXML
	private DateTimePicker dpDeliveryDate;
	@FXML
	private DateTimePicker dpCurrencyDate;
	@FXML
	private ComboBox<Person> cbPerson;
	@FXML
	private ComboBox<DocumentStatus> cbStatus;
	@FXML
	private ComboBox<Product> cbProduct;
	@FXML
	private ComboBox<String> cbFilter;

	@FXML
	private Button btnAdd;
	@FXML
	private Button btnNapomena;
	@FXML
	private Button btnRemove;
	@FXML
	private Button btnSacuvaj;
	@FXML
	private Button btnOdustani;
	@FXML
	private Button btnImportCsv;
	@FXML
	private Button btnSacuvajNovo;
	@FXML
	private Button btnNoviProizvod;
	@FXML
	private TextArea taNapomena;

	@FXML
	private TableView<PrijemnicaDetailes> tablePrijemniceDetails;
	@FXML
	private TableColumn<Object, Product> tcProduct;
	@FXML
	private TableColumn<Object, Double> tcQuantity;
	@FXML
	private TableColumn<Object, Double> tcPurchasePriceWithoutRabat;
	@FXML
	private TableColumn<Object, Double> tcDiscount;
	@FXML
	private TableColumn<Object, Double> tcSumWithDiscount;
	@FXML
	private TableColumn<Object, Double> tcSumWithVat;
	@FXML
	private TableColumn<Object, Double> tcSellPrice;
	@FXML
	private TableColumn<Object, Double> tcMargin;
	@FXML
	private TableColumn<PrijemnicaDetailes, String> tcJedinicaMere;
	@FXML
	private TableColumn<PrijemnicaDetailes, Product> tcVat;
	@FXML
	private CheckBox cbPaid;
	/**
	 * The four old-value fields are written by storeOldFieldValues, with dots stripped and commas
	 * turned into dots.
	 */
	private String oldValuePurchasePriceWithPdv;

	private String oldValuePurchasePrice;
	private String oldValuePurchaseValueWithPdv;

	private String oldValuePurchaseValue;
	
	/**
	 * Formats and parses "yyyy-MM-dd" so dates can be compared by day only, with the time cut
	 * away.
	 */
	private SimpleDateFormat sdf;
	private Date today;
	private String[] oldFieldValues;
	/**
	 * Last locked date from the parameters. New receipts can't have a delivery date on or before
	 * it while the lock setting is on.
	 */
	private	LocalDate lastDocumentLockDate;
	private boolean documentLockIsActive;

	/**
	 * Main setup, called after the FXML view is loaded. Most listeners here depend on controls
	 * that initialize has already configured, and some of them are added in a set order (see the
	 * supplier and product listeners).
	 */
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		// A fresh list per call, so rows removed in an earlier use of this controller are never
		// saved again.
		deletedItems = new ArrayList<PrijemnicaDetailes>();			
		btnRemove.setDisable(false);
		controller = (ScreensController) parameter.get("controller");//for showing this modal dialog in start frame
		lastDocumentLockDate=(LocalDate) parameter.get("lastDocumentLockDate");
		// Boolean.parseBoolean gives false for anything except "true" in any case, including a
		// missing setting.
		documentLockIsActive= Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
		connection = controller.getSettings().getConnection();

		// Selecting style for table view of the program
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
			// For these program types the FXML stylesheets are removed first, so only the two shop
			// stylesheets apply.
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			

		}
		oldFieldValues=new String[5];
		// Setting items for combo box person and autocomplete, combo box status and
		// apprearence for Tab in combo box status.
		cbPerson.setItems(Person.getListByCategory(PersonCategory.SUPPLIER, true, controller.getSettings().getConnection()));
		// The listener object attaches itself to cbPerson; no reference to it is kept here.
		new AutoCompleteComboBoxListenerNew(cbPerson);

		cbStatus.setItems(DocumentStatus.getList(controller.getSettings().getConnection()));
		cbStatus.setOnKeyPressed((KeyEvent event) -> {
			if (event.getCode().equals(KeyCode.TAB)) {

			}
		});

		// Setting all options for filter and setting the function for filter changed
		// this option filteres product list for autocomplete and for filter combobox
		// cell factory.
		cbFilter.getItems().addAll(ScreensController.FILTER_ALL, ScreensController.FILTER_CODE,
				ScreensController.FILTER_BARCODE);
		// FILTER_ALL becomes the first choice. loadDetails calls equals on the selected item, so
		// the filter must never be left without a selection.
		cbFilter.getSelectionModel().selectFirst();
		// The handler uses cbProductAutoComplete, which is created further down. That works only
		// because it runs on user action, after setParameter has finished.
		cbFilter.setOnAction((actionEvent) -> {
			cbProductAutoComplete.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
			cbCellFactory.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
		});

		// getting object, department and prijemnica from parameters
		objekat = (rs.dorvenor.master.dal.Object) parameter.get("object");
		// Department of the receipt. It drives the next-number lookup, current prices, the
		// autocomplete, and the FIFO average update on save.
		department = (Department) parameter.get("department");
		prijemnica = (Prijemnica) parameter.get("prijemnica");
		
		// Only new receipts get this delivery-date listener. It applies the document lock and
		// renumbers the receipt for the chosen date. Example: with lock date D, picking D or any
		// earlier day resets the picker to D plus one day and shows a warning.
		if(prijemnica.getDocumentID()<1) {
			dpDeliveryDate.valueProperty().addListener((ChangeListener<LocalDate>) (observable, oldDate, newDate) -> {
				if(documentLockIsActive) {
					if(newDate.isEqual(lastDocumentLockDate)||newDate.isBefore(lastDocumentLockDate)) {
						// setValue fires this listener again with the corrected date, so the
						// number is recomputed for that date before the outer call also sets it.
						dpDeliveryDate.setValue(lastDocumentLockDate.plusDays(1));
						
						controller.alert("Upozorenje", "Ne možete izabrati datum za koji su zaključani dokumenti "  , rootPane .getScene() .getWindow()   );
					}
				}
				// Document.getNextNumber takes the delivery date, so each date change can give a
				// different proposed number.
				tfNumber.setText(String
						.valueOf(Document.getNextNumber(Prijemnica.TYPE, department, controller,dpDeliveryDate.getValue())));
		
			
			});
			// For a new receipt, the external number stays disabled until a supplier is chosen
			// (see the cbPerson action handler). The duplicate check needs a selected supplier.
			tfExternalNumber.setDisable(true);
		}
		
			// When the number field loses focus, a duplicate is replaced by the existing or the
			// next free number.
			tfNumber.focusedProperty().addListener((ChangeListener<Boolean>) (ov, oldValue, newValue) -> {
				if (newValue == false) {
					giveErrorMessageIfNumberExsists();
					
				}
			});
		
			// When the external number loses focus, a duplicate for the same supplier clears the
			// field on new receipts.
			tfExternalNumber.focusedProperty().addListener((ChangeListener<Boolean>) (ov, oldValue, newValue) -> {
				if (newValue == false) {
					giveErrorMessageIfExternalNumberExsists();
					
				}
			});
			
	

		// Net purchase price fields are disabled for objects of VAT type 2
		if (objekat.getObjectVatTypeID() == 2) {
			// Objects of VAT type 2 can only enter purchase prices that include VAT, or their
			// totals.
			tfNabavnaCena.setDisable(true);
			tfUkupnaNabavnaCena.setDisable(true);
		}
		tfNumber.setText(String.valueOf(prijemnica.getNumber()));
		tfExternalNumber.setText(prijemnica.getExternalNumber());
		dpDeliveryDate.setDateTimeValue(Settings.LocalDateTimefromDate(prijemnica.getDeliveryDate()));
		dpCurrencyDate.setDateTimeValue(Settings.LocalDateTimefromDate(prijemnica.getPaymentDate()));
		// This runs before the supplier value listener is added further down, so selecting the
		// saved supplier here doesn't call editVat and doesn't touch the rows' VAT.
		setDobavljac(prijemnica.getDobavljac());
		
		tfPlace.setText(prijemnica.getPlace());
		setStatus(prijemnica.getDocumentStatus());

		// The object's name replaces the place set just above, and the user can't edit it.
		tfPlace.setText(objekat.getName());
		tfPlace.setEditable(false);
		taNapomena.setText(prijemnica.getComment());

		// Once the receipt is realized, the paid box is checked and locked. On save a payment is
		// written only for a checked, enabled box, so a realized receipt never gets a second
		// payment record.
		if (prijemnica.isRealized()) {
			cbPaid.setSelected(prijemnica.isRealized());
			cbPaid.setDisable(prijemnica.isRealized());
		}
		// Formatting and re-parsing with "yyyy-MM-dd" cuts today down to midnight, so only the
		// calendar day takes part in the comparison below.
		today = new Date();
		sdf=new SimpleDateFormat("yyyy-MM-dd");
		try {
			String dateDDString=sdf.format(today);
			today=sdf.parse(dateDDString);
			// A delivery date before today makes the sell-price entry field read-only.
			if(sdf.parse(DateFormatUtils.format(Settings.fromLocalDate(dpDeliveryDate.getValue()),"yyyy-MM-dd")).before(today)) {
				tfSellPrice.setEditable(false);
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		// On a manual delivery-date change to a past day, every row's sell price is reset from the
		// price list as of that day's work-day end. A date of today or later makes the sell-price
		// field editable again.
		dpDeliveryDate.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				try {
					// today is re-truncated to midnight on every change, so the comparison is by
					// day only.
					Date deliveryDate= sdf.parse(DateFormatUtils.format(Settings.fromLocalDate(dpDeliveryDate.getValue()),"yyyy-MM-dd"));
					String dateDDString=sdf.format(today);
					today=sdf.parse(dateDDString);
					if(deliveryDate.before(today)) {
						tfSellPrice.setEditable(false);
						// This can be null; then the current time is used for the price lookup.
						LocalDateTime dateTime=WorkDay.getKrajaDanaZaDatum(Settings.fromLocalDate(dpDeliveryDate.getValue())
								,1, controller);
					
						// The list is rebuilt from a copy of all its rows, including rows hidden
						// by the filter.
						ArrayList<PrijemnicaDetailes> allDetails = new ArrayList<PrijemnicaDetailes>(prijemniceDetailsList);
						prijemniceDetailsList.clear();
					
						for (PrijemnicaDetailes prijemnicaDetailes : allDetails) {
							
							double cena=PriceListDetailes.getPreviousPrice(1l, prijemnicaDetailes.getProductID()
									, dateTime!=null ? Settings.DatefromLocalDateTime(dateTime) : new Date()
									, controller.getSettings().getConnection());
							// A price of 0 from the price list means the row keeps its own new
							// sell price.
							if(cena==0) {
								cena=prijemnicaDetailes.getNewSellPrice();
							}
							prijemnicaDetailes.setNewSellPrice(cena);

							// Sell price and new sell price become equal, so actionSave sees no
							// change and writes no price-list entry for these rows.
							prijemnicaDetailes.setSellPrice(prijemnicaDetailes.getNewSellPrice());
							prijemniceDetailsList.add(prijemnicaDetailes);
							
						}
						// Rebuilds the table from the refreshed list with the current filter.
						loadDetails();
					}else {
						tfSellPrice.setEditable(true);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		// Shown with two decimals through the shared number format.
		tfDependentExpenses.setText(Settings.getNumberFormat(2, true).format(prijemnica.getDependentExpenses()));
		tfDependentExpenses.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			   // On focus loss the parsed value is written back as Java's plain double text. That
			   // form is what Double.parseDouble in actionSave accepts. Text it can't parse leaves
			   // the receipt's previous dependent expenses unchanged.
			   if (oldValue) {
			        try {
						tfDependentExpenses.setText(Settings.getNumberFormat(2, true).parse(tfDependentExpenses.getText()).doubleValue()+"");
					} catch (Exception e) {
						
						e.printStackTrace();
					}
			    } 
			});
		tfDependentExpenses.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
		
		    // A typed "." is swapped for the default locale's decimal separator after the previous
		    // text. Example: with a comma locale, "12" followed by "." becomes "12,".
		    if (newValue.length() > 0 && newValue.substring(newValue.length() - 1).equals(".")) {
		        tfDependentExpenses.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
		    }
		});
	
		// Saved receipts whose date has an earlier day-of-year number than today lock the
		// sell-price and margin columns. Only the day-of-year values are compared.
		if(prijemnica.getDocumentID()>0 && LocalDateTime.now().getDayOfYear()>Settings.LocalDateTimefromDate(prijemnica.getDate()).getDayOfYear()) {
			tcSellPrice.setEditable(false);
			tcMargin.setEditable(false);
			cbProduct.setDisable(false);
		}
		if (prijemnica.getDocumentID() > 0) {
			cbProduct.setDisable(false);
			tfExternalNumber.setDisable(false);
		}
		pd = new PrijemnicaDetailes();
		productList = new ArrayList<Product>();

		// The cell factory gets an empty product list, the department and the current filter. The
		// filter handler above keeps its filter type in sync.
		cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList), controller,
				department, cbFilter.getSelectionModel().getSelectedItem());
		tcProduct.setCellValueFactory(new PropertyValueFactory<>("Product"));
		tcProduct.setCellFactory(cbCellFactory);

		// Choosing another product in a table row reloads that product's current price and
		// purchase price, copies its identity and prices into the row, and recomputes the margin.
		tcProduct.setOnEditCommit((CellEditEvent<Object, Product> t) -> {
			Product selectedTableProduct = t.getNewValue();
			PrijemnicaDetailes selectedTablePrij = ((PrijemnicaDetailes) t.getTableView().getItems()
					.get(t.getTablePosition().getRow()));
			
			// The return values aren't kept here; the row takes the values read afterwards through
			// getPrice and getNabavnaCena.
			selectedTableProduct.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection());
			selectedTableProduct.getNabavnaCena(controller.getSettings().getConnection());
			selectedTablePrij.setProduct(selectedTableProduct);
			selectedTablePrij.setProductID(selectedTableProduct.getProductID());
			selectedTablePrij.setProductCode(selectedTableProduct.getCode());
			selectedTablePrij.setProductName(selectedTableProduct.getName());
			selectedTablePrij.setSellPrice(selectedTableProduct.getPrice());
			selectedTablePrij.setNewSellPrice(selectedTableProduct.getPrice());
			// Margin in percent over the row's discounted price. Example: price 100 and sell price
			// 125 give 25. With no discounted price, the product's purchase price is the base.
			selectedTablePrij.setMargin(selectedTablePrij.getPriceWithDiscount() > 0
					? (((selectedTablePrij.getNewSellPrice() - selectedTablePrij.getPriceWithDiscount())
							/ selectedTablePrij.getPriceWithDiscount()) * 100)
					: (((selectedTablePrij.getNewSellPrice() - selectedTableProduct.getNabavnaCena())
							/ selectedTableProduct.getNabavnaCena()) * 100));
			
			selectedTablePrij.setPurchasePrice(selectedTableProduct.getNabavnaCena());
			// Here the row takes the product's own VAT value, not the VAT that comes from the
			// supplier's type.
			selectedTablePrij.setVat(selectedTableProduct.getVatValue());
			t.getTableColumn().getTableView().refresh();
			calculateSum();

		});

		// The unit code is read from the row's jedinicaMere property, which is set when rows are
		// added or imported.
		tcJedinicaMere.setCellValueFactory(new PropertyValueFactory<>("jedinicaMere"));

		cbPerson.setOnAction(new EventHandler<ActionEvent>() {// Product entry and external number are enabled only while a supplier is selected
			
		    @Override
		    public void handle(ActionEvent event) 
		    {
		        // A selected index of -1 means no supplier is selected.
		        if (cbPerson.getSelectionModel().getSelectedIndex() != -1) 
		        {		
		        	//if any person is selected this means you can use this smart combo box
		        	//Dont get confused cbProduct is used for opening an AutoComplete
		        	cbProduct.setDisable(false);
		        	tfExternalNumber.setDisable(false);
		        } 
		        else 
		        {
		            cbProduct.setDisable(true);
		            tfExternalNumber.setDisable(true);
		        }
		    }
		});

		// Changing the supplier reapplies VAT to every row according to the new supplier's VAT
		// type.
		cbPerson.valueProperty().addListener((ChangeListener<Person>) (observable, oldPersonValue, newPersonValue) -> {
			editVat(newPersonValue);
		});

		// Choosing a product in the entry combo fills pd with its identity, its price-list sell
		// price, a VAT chosen from the supplier's VAT type, its unit and its last purchase price,
		// then shows these in the entry fields.
		cbProduct.valueProperty().addListener((ChangeListener<Product>) (ov, oldValue, newValue) -> {
			// Clearing the selection, as actionAddPrijemnicaDetails does, leaves selectedProduct
			// at the previous product, and the block below runs again for that product.
			if (cbProduct.getSelectionModel().getSelectedItem() != null) {
				selectedProduct = Product.getByID(cbProduct.getSelectionModel().getSelectedItem().getProductID(),	controller);
			}
			
			
			try {
				
				// Sell price is taken from the price list as of the end of the work day of the
				// delivery date, or as of now when no end is found.
				LocalDateTime dateTime=WorkDay.getKrajaDanaZaDatum(Settings.fromLocalDate(dpDeliveryDate.getValue())
						,1, controller);
				selectedProduct
						.setPrice(PriceListDetailes
								.getPreviousPrice(1l, selectedProduct.getProductID(),
										dateTime!=null ? Settings.DatefromLocalDateTime(dateTime) :Settings.DatefromLocalDateTime(LocalDateTime.now())
										, controller.getSettings().getConnection()));
				selectedProduct.getPurchacePricePrijemnica(controller.getSettings().getConnection());
				pd.setProduct(Product.getByID(selectedProduct.getProductID(), controller));
				pd.setProductID(selectedProduct.getProductID());
				pd.setProductCode(pd.getProduct().getCode());
				pd.setProductName(pd.getProduct().getName());
				pd.setSellPrice(selectedProduct.getPrice());
				pd.setNewSellPrice(selectedProduct.getPrice());
				// Reads the VAT for the selected supplier's VAT type, so a supplier must be
				// selected before a product is chosen.
				Vat vat = getVatForPrijemnica(cbPerson.getItems()
						.get(cbPerson.getSelectionModel().getSelectedIndex()).getPersonVatTypeID());
				// For VAT code Ђ, each product keeps its own VAT value, and a value of 0 becomes 1
				// so that price = purchase price × VAT doesn't come out as 0. For any other code,
				// the supplier's VAT replaces the product's VAT ID and value.
				if ("Ђ".equalsIgnoreCase(vat.getCode())) {
					pd.setVat(selectedProduct.getVatValue() == 0 ? 1 : selectedProduct.getVatValue());
				} else {
					pd.getProduct().setVatID(vat.getVatID());
					pd.setVat(vat.getValue());
				}
				pd.setJedinicaMere(
						Unit.getUnitById(selectedProduct.getUnitID(), controller.getSettings().getConnection())
								.getCode());
				// The purchase fields are filled only for a non-zero last purchase price;
				// otherwise pd keeps what it held before.
				if (selectedProduct.getPurchacePrice() != 0) {
					pd.setPurchasePriceWithoutRabat(selectedProduct.getPurchacePrice());//without rebate
					pd.setPurchasePrice(selectedProduct.getPurchacePrice());//with rebate
					pd.setPrice(selectedProduct.getPurchacePrice() * pd.getVat());//with rebate and vat
					// The discount percent reduces the price that includes VAT. Example: price 120
					// with discount 10 gives 120 − 12 = 108.
					pd.setPriceWithDiscount(pd.getPrice() - ((pd.getPrice() * pd.getDiscount()) / 100));//with rebate and vat
				}

				pd.setMargin(pd.getPriceWithDiscount() > 0
						? (((pd.getNewSellPrice() - pd.getPriceWithDiscount()) / pd.getPriceWithDiscount()) * 100)
						: (((pd.getNewSellPrice() - selectedProduct.getNabavnaCena())
								/ selectedProduct.getNabavnaCena()) * 100));

				// Entry fields show two decimals; the margin field is rewritten with four by
				// izracunajMarzu.
				tfNabavnaCena.setText(Settings.getNumberFormat(2, true).format(pd.getPurchasePriceWithoutRabat()));//use purchase price without rebate
				tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(pd.getPriceWithDiscount()));//use price with discount for vat+rabat
				
				tfSellPrice.setText(Settings.getNumberFormat(2, true).format(selectedProduct.getPrice()));
				tfMargin.setText(Settings.getNumberFormat(2, true).format(pd.getMargin()));
			}

			catch (NullPointerException e) {
				e.printStackTrace();
			}

		});

		// The autocomplete code

		cbProductAutoComplete = new AutoCompleteCBWithoutProducts<Product>(cbProduct, controller,
				department.getDepartmentID(), cbFilter.getSelectionModel().getSelectedItem(), tfQuantity);
		// Replaces the list created at field initialization with the receipt's stored rows. Only
		// rows with a positive quantity reach the table, but all of them stay in the master list
		// and are saved.
		prijemniceDetailsList = PrijemnicaDetailes.getlist(prijemnica, department.getDepartmentID(), controller);
		LocalDateTime dateTime=WorkDay.getKrajaDanaZaDatum(Settings.fromLocalDate(dpDeliveryDate.getValue())
				,1, controller);
		
		for (PrijemnicaDetailes prijemnicaDetailes : prijemniceDetailsList) {
			if(prijemnicaDetailes.getQuantity()>0) {

				// Sell price is reloaded from the price list for the delivery date, while the new
				// sell price stays as loaded. When the two differ, saving writes a price-list
				// entry.
				prijemnicaDetailes.setSellPrice(PriceListDetailes.getPreviousPrice(1l, prijemnicaDetailes.getProductID()
						, dateTime!=null ? Settings.DatefromLocalDateTime(dateTime) : Settings.DatefromLocalDateTime(LocalDateTime.now())
								, controller.getSettings().getConnection()));
				tablePrijemniceDetails.getItems().add(prijemnicaDetailes);
			}
		}
		
		// Fills the totals labels and the receipt's sum and discount from the loaded rows.
		calculateSum();

		tfQuantity.setText("");
		// Backspace in an empty quantity field goes back to the product combo. Enter parses the
		// quantity into pd and adds the row.
		tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.BACK_SPACE)) {
					if (tfQuantity.getText().equals("")) {
						event.consume();
						cbProduct.requestFocus();

					}
				}
				if (event.getCode().equals(KeyCode.ENTER)) {
					event.consume();
					try {
						// Text that doesn't parse only prints the error, so no row is added.
						pd.setQuantity(Settings.getNumberFormat(4, true).parse(tfQuantity.getText().trim()).doubleValue());
						actionAddPrijemnicaDetails(null);
						tfQuantity.setText("");
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

			}
		});
		// On focus loss the field shows pd's quantity with four decimals.
		tfQuantity.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (oldValue) {

				tfQuantity.setText(Settings.getNumberFormat(4, true).format(pd.getQuantity()) + "");

			}
		});

		// While focused, typing updates pd's quantity. Unparsable text such as "" is ignored and
		// pd keeps the last good value.
		tfQuantity.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {

			try {
				if (tfQuantity.isFocused()) {
					pd.setQuantity(Settings.getNumberFormat(4, true).parse(tfQuantity.getText().trim()).doubleValue());
				}		
				if (newValue.length() > 0) {
					if (newValue.substring(newValue.length() - 1).equals(".")) {
						tfQuantity.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
					}
					if (!tfNabavnaCena.getText().equals("0,0000")) {
						pd.setSumPurchasePrice(pd.getQuantity() * pd.getPurchasePrice());
						pd.setSumWithVat(pd.getQuantity() * pd.getPrice());
						tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(2, true).format(pd.getSumPurchasePrice()));
						tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(pd.getSumWithVat()));
				}
				}
			} catch (ParseException e) {
			}
			// Runs on every change, focused or not, and refreshes pd's sums and margin.
			izracunajUkupno();
		});

		// The TextFormatter filter from Settings limits what can be typed into the price fields.
		tfNabavnaCena.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		tfNabavnaCena.setText(Settings.getNumberFormat(2, true).format(0l));
		// Backspace in an empty field moves to the previous field in the chain: gross unit price
		// to net unit price to quantity to product.
		tfNabavnaCena.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
				if (tfNabavnaCena.getText().equals("")) {
					keyEvent.consume();
					tfQuantity.requestFocus();

				}
			}
		});
		// Old values of the four price fields are recorded both when focus arrives and when it
		// leaves.
		tfNabavnaCena.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			storeOldFieldValues(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(),
					tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());
			System.out.println(oldValuePurchasePrice + "Nesaaa");
			if (oldValue) {
				try {
					// On focus loss the field shows pd's purchase price with two decimals.
					tfNabavnaCena.setText(Settings.getNumberFormat(2, true).format(pd.getPurchasePrice()));

				} catch (NumberFormatException e) {
					e.printStackTrace();

				}
			}
		});

		// A typed "." becomes the locale separator. For empty text, substring(-1) throws an
		// IndexOutOfBoundsException, which is caught.
		tfNabavnaCena.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			try {
				if (newValue.substring(newValue.length() - 1).equals(".")) {
					tfNabavnaCena.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
			} catch (IndexOutOfBoundsException e) {

			}

			// Only typing by the user recomputes. The other price fields set this text from code
			// while they have focus, and the isFocused check stops those updates from feeding
			// back.
			if (tfNabavnaCena.isFocused()) {
				storeOldFieldValues(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(),
						tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());
				if (newValue.isEmpty()) {
					pd.setPurchasePriceWithoutRabat(0);
					
				} else {
							
					// Commas become dots before parsing, so "12,5" gives 12.5.
					pd.setPurchasePriceWithoutRabat(Double.parseDouble(newValue.replace(",", ".")));
				}
				// Net price without discount and net purchase price are kept equal here; the
				// discount is applied only when the row is added. Example: 100 with VAT 1.2 gives
				// price 120, and quantity 3 gives sums 300 and 360.
				pd.setPurchasePrice(pd.getPurchasePriceWithoutRabat());
				pd.setPrice(pd.getPurchasePrice() * pd.getVat());
				pd.setPriceWithDiscount(pd.getPurchasePrice() * pd.getVat());
				pd.setSumPurchasePrice(pd.getQuantity() * pd.getPurchasePrice());
				pd.setSumWithVat(pd.getQuantity() * pd.getPrice());
				tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(pd.getPrice()));
				tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(2, true).format(pd.getSumPurchasePrice()));
				tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(pd.getSumWithVat()));
			}

			izracunajUkupno();
		});

		tfNabavnaCenaSaPDVom.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(0l));
		// Backspace in an empty gross unit price field moves to the net unit price field.
		tfNabavnaCenaSaPDVom.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
				if (tfNabavnaCenaSaPDVom.getText().equals("")) {
					keyEvent.consume();
					tfNabavnaCena.requestFocus();

				}
			}
		});

		// Besides storing old values, on focus loss the field shows net price × VAT with two
		// decimals.
		tfNabavnaCenaSaPDVom.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			
			
			
			storeOldFieldValues(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(),
					tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());

			if (oldValue) {
				try {
					tfNabavnaCenaSaPDVom
							.setText(Settings.getNumberFormat(2, true).format(pd.getPurchasePriceWithoutRabat()* pd.getVat()));

				} catch (NumberFormatException e) {
					e.printStackTrace();

				}
			}
		});

		// Entering the price with VAT works backwards. Example: 120 with VAT 1.2 gives net 100,
		// and quantity 3 gives sums 300 and 360.
		tfNabavnaCenaSaPDVom.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			if (!newValue.isEmpty()) {
				if (newValue.substring(newValue.length() - 1).equals(".")) {
					tfNabavnaCenaSaPDVom.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
			}
			if (tfNabavnaCenaSaPDVom.isFocused()) {
				if (!newValue.isEmpty()) {
					pd.setPrice(Double.parseDouble(newValue.replace(",", ".")));
					pd.setPriceWithDiscount(Double.parseDouble(newValue.replace(",", ".")));
				} else {
					pd.setPrice(0);
					pd.setPriceWithDiscount(0);
				}

				pd.setPurchasePriceWithoutRabat(pd.getPrice() / pd.getVat());
				pd.setPurchasePrice(pd.getPrice() / pd.getVat());
				pd.setSumPurchasePrice(pd.getQuantity() * pd.getPurchasePrice());
			
				pd.setSumWithVat(pd.getQuantity() * pd.getPrice());
				tfNabavnaCena.setText(Settings.getNumberFormat(2, true).format(pd.getPurchasePrice()));
				tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(2, true).format(pd.getSumPurchasePrice()));
				tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(pd.getSumWithVat()));
			}
			izracunajUkupno();
		});

		tfUkupnaNabavnaCena.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(2, true).format(0l));
		// Backspace in an empty net total field moves to the gross unit price field.
		tfUkupnaNabavnaCena.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
				if (tfUkupnaNabavnaCena.getText().equals("")) {
					keyEvent.consume();
					tfNabavnaCenaSaPDVom.requestFocus();

				}
			}
		});
		tfUkupnaNabavnaCena.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			storeOldFieldValues(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(),
					tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());

			if (oldValue) {
				try {
					tfUkupnaNabavnaCena
							.setText(Settings.getNumberFormat(2, true).format(pd.getSumPurchasePrice()));

				} catch (NumberFormatException e) {
					e.printStackTrace();

				}
			}
		});

		// Entering the net line total spreads it over the quantity. Dots are removed as grouping
		// marks and the comma becomes the decimal point. Example: "1.234,50" is 1234.50; with
		// quantity 10 the net price is 123.45, and VAT 1.2 gives 148.14.
		tfUkupnaNabavnaCena.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			if (tfUkupnaNabavnaCena.isFocused()) {

				if (!newValue.isEmpty()) {
				
					pd.setSumPurchasePrice(Double.parseDouble(newValue.replace(".", "").replace(",", ".")));
				
				} else {
					pd.setSumPurchasePrice(0);
				}
				pd.setPurchasePriceWithoutRabat(pd.getSumPurchasePrice() / pd.getQuantity());
				pd.setPurchasePrice(pd.getSumPurchasePrice() / pd.getQuantity());
				pd.setPrice(pd.getPurchasePrice() * pd.getVat());
				pd.setPriceWithDiscount(pd.getPurchasePrice() * pd.getVat());
				pd.setSumWithVat(pd.getSumPurchasePrice() * pd.getVat());
				tfNabavnaCena.setText(Settings.getNumberFormat(2, true).format(pd.getPurchasePrice()));
				tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(pd.getPrice()));
				tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(pd.getSumWithVat()));
			}
			izracunajUkupno();
		});

		tfUkupnaNabavnaCenaSaPDVom.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(0l));
		tfUkupnaNabavnaCenaSaPDVom.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
				if (tfUkupnaNabavnaCenaSaPDVom.getText().equals("")) {
					keyEvent.consume();
					tfNabavnaCenaSaPDVom.requestFocus();

				}
			}
		});
		// On focus loss this listener reformats the net total field, tfUkupnaNabavnaCena, not the
		// gross total field itself.
		tfUkupnaNabavnaCenaSaPDVom.focusedProperty()
				.addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
					storeOldFieldValues(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(),
							tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());

			if (oldValue) {
				try {
					tfUkupnaNabavnaCena
							.setText(Settings.getNumberFormat(2, true).format(pd.getSumPurchasePrice()));

				} catch (NumberFormatException e) {
					e.printStackTrace();

				}
			}
		});

		// Entering the gross line total works back through VAT, then through quantity. Example:
		// 1200 with VAT 1.2 gives net total 1000, quantity 10 gives net price 100, and the gross
		// price is 120.
		tfUkupnaNabavnaCenaSaPDVom.textProperty()
				.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
					if (tfUkupnaNabavnaCenaSaPDVom.isFocused()) {

						if (!newValue.isEmpty()) {
						
							pd.setSumWithVat(Double.parseDouble(newValue.replace(".", "").replace(",", ".")));
						
						} else {
							pd.setSumWithVat(0);
						}
						pd.setSumPurchasePrice(pd.getSumWithVat() / pd.getVat());
						pd.setPurchasePriceWithoutRabat(pd.getSumPurchasePrice() / pd.getQuantity());
						pd.setPurchasePrice(pd.getSumPurchasePrice() / pd.getQuantity());
						pd.setPrice(pd.getPurchasePrice() * pd.getVat());
						pd.setPriceWithDiscount(pd.getPurchasePrice() * pd.getVat());
						tfNabavnaCena.setText(Settings.getNumberFormat(2, true).format(pd.getPurchasePrice()));
						tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(pd.getPrice()));
						tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(2, true).format(pd.getSumPurchasePrice()));
					}
					izracunajUkupno();
				});

		tfRabat.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		tfRabat.setText(Settings.getNumberFormat(2, true).format(0l));
		tfRabat.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
				if (tfRabat.getText().equals("")) {
					keyEvent.consume();
					tfUkupnaNabavnaCenaSaPDVom.requestFocus();

				}
			}
		});
		// Gaining focus resets the text to "0". That text change sets pd's discount to 0 while the
		// field is focused, so the discount is entered anew each time.
		tfRabat.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (newValue) {
				System.out.println("usao u fokus");
				tfRabat.setText("0");
			}
			if (oldValue) {
				try {
					tfRabat.setText(Settings.getNumberFormat(2, true).format(pd.getDiscount()) + "");

				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});

		// The discount goes into pd only while the field has focus. It is applied to the prices
		// only when the row is added.
		tfRabat.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			try {
				if (newValue.substring(newValue.length() - 1).equals(".")) {
					tfRabat.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
			} catch (IndexOutOfBoundsException e) {

			}
			if (tfRabat.isFocused()) {
				pd.setDiscount(Double.parseDouble(newValue.replace(",", ".")));
			}
			
			
			izracunajUkupno();
		});

		tfSellPrice.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));
		tfSellPrice.setText(Settings.getNumberFormat(2, true).format(0l));
		// prodajna cena -> marza
		tfSellPrice.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			try {
				// The dot swap is skipped for texts shorter than two characters.
				if (newValue.length() >= 2) {
					if (newValue.substring(newValue.length() - 1).equals(".")) {
						tfSellPrice.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
					}
				}
				if (tfSellPrice.isFocused()) {
					// Parsing uses the shared two-decimal format, then the margin is recomputed
					// from pd's price.
					pd.setNewSellPrice(Settings.getNumberFormat(2, true).parse(newValue).doubleValue());
					izracunajMarzu();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		});
		// On focus loss the field shows pd's new sell price with two decimals.
		tfSellPrice.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			
			if (oldValue) {
				try {
					tfSellPrice.setText(Settings.getNumberFormat(2, true).format(pd.getNewSellPrice()) + "");

				} catch (NumberFormatException e) {
					e.printStackTrace();

				}
			}
		});

		// marza -> prodajna cena
		tfMargin.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			try {
				if (newValue.substring(newValue.length() - 1).equals(".")) {
					tfMargin.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
				if (tfMargin.isFocused()) {
					pd.setMargin(Settings.getNumberFormat(2, true).parse(newValue).doubleValue());
					izracunajProdajnuCenu();
				}
			} catch (ParseException |StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

		});
		// On focus loss the field shows pd's margin with two decimals.
		tfMargin.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (oldValue) {
				try {
					tfMargin.setText(Settings.getNumberFormat(2, true).format(pd.getMargin()) + "");

				} catch (NumberFormatException e) {
					e.printStackTrace();

				}
			}
		});
		// setOnKeyPressed holds a single handler, so this one replaces the backspace handler set
		// on tfRabat earlier. TAB adds the current row and returns focus to the product combo;
		// consuming it stops normal traversal.
		tfRabat.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode().equals(KeyCode.TAB)) {
				cbProduct.requestFocus();
				actionAddPrijemnicaDetails(null);
				keyEvent.consume();

			}
		});
		deletedItems.clear();
		taNapomena.setText(prijemnica.getComment());
		// Taking these controls out of focus traversal keeps TAB moving through the entry fields
		// only.
		taNapomena.setFocusTraversable(false);
		btnSacuvaj.setFocusTraversable(false);
		btnOdustani.setFocusTraversable(false);
		btnAdd.setFocusTraversable(false);
		btnRemove.setFocusTraversable(false);
		btnImportCsv.setFocusTraversable(false);
		tfPlace.setFocusTraversable(false);
		btnSacuvajNovo.setFocusTraversable(false);
		btnNoviProizvod.setFocusTraversable(false);
		tablePrijemniceDetails.setFocusTraversable(false);

	}

	public HashMap<String, Object> getParameter() {
		return null;

	}

	/**
	 * Read by the code that opened the dialog after it closes; set by actionClose and actionSave.
	 */
	@Override
	public int getModalResult() {
		return modalResult;
	}

	@Override

	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}

	/**
	 * Opens the add-person dialog for a supplier and then reloads the supplier list, so a newly
	 * created supplier can be picked.
	 */
	@FXML
	private void actionNewPerson(ActionEvent event) {
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		hm.put("personCategory", PersonCategory.SUPPLIER);
		String title = PersonCategory.SUPPLIER.equals("Firma") ? "Kreiranje novog kupca"
				: "Kreiranje novog dobavljača";
		controller.showModalDialog(title, ScreensController.DIALOG_ADD_PERSON, hm,
				((Stage) ((Node) event.getSource()).getScene().getWindow()));
		cbPerson.setItems(
				Person.getListByCategory(PersonCategory.SUPPLIER, true, controller.getSettings().getConnection()));
	}

	/**
	 * FXMLLoader calls this once the controls are injected, before setParameter can set
	 * prijemnica, so the calculateSum call here only fills the labels. The column cell factories
	 * and edit handlers for numbers are set up here.
	 */
	public void initialize() {

		napomenaVidljiva = true;
		toggleNapomena(null);
		calculateSum();

		// During initialize the button isn't in a scene yet, so the Alt+S, Alt+A and Alt+P
		// accelerators are registered later on the JavaFX thread.
		Platform.runLater(() -> btnSacuvaj.getScene().getAccelerators().put(
				new KeyCodeCombination(KeyCode.S, KeyCombination.ALT_DOWN), (Runnable) () -> btnSacuvaj.fire()));

		Platform.runLater(() -> btnSacuvajNovo.getScene().getAccelerators().put(
				new KeyCodeCombination(KeyCode.A, KeyCombination.ALT_DOWN), (Runnable) () -> btnSacuvajNovo.fire()));

		Platform.runLater(() -> btnNoviProizvod.getScene().getAccelerators().put(
				new KeyCodeCombination(KeyCode.P, KeyCombination.ALT_DOWN), (Runnable) () -> btnNoviProizvod.fire()));

		// Implementation of filter for each combo box item and TextField
		
		tfFilter.textProperty().addListener((ChangeListener<String>) (obs, oldValue, newValue) -> {
			// Each keystroke in the filter rebuilds the table from the master list.
			loadDetails();
		});
		// Four decimals for quantities, two for money columns.
		DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(4,true);
		DoubleTableCellFactory cellFactory2 = new DoubleTableCellFactory(2,true);
	
		tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
		tcQuantity.setCellFactory(cellFactory);
		// After a quantity edit the row's totals are rebuilt from its discounted purchase price:
		// net total = quantity × purchase price, and both gross totals = net total × VAT.
		tcQuantity.setOnEditCommit((CellEditEvent<Object, Double> t) -> {
			((PrijemnicaDetailes) t.getTableView().getItems().get(t.getTablePosition().getRow()))
					.setQuantity(t.getNewValue());

			PrijemnicaDetailes selectedTablePrij = ((PrijemnicaDetailes) t.getTableView().getItems()
					.get(t.getTablePosition().getRow()));

			selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice() * selectedTablePrij.getVat());
			selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity() * selectedTablePrij.getPurchasePrice());
			selectedTablePrij.setSumWithVat(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVat());
			selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVat());
			t.getTableColumn().getTableView().refresh();
			calculateSum();
		});
		makeHeaderWrappable(tcQuantity);
		
		// The column shows the discounted purchase price, but an edit is taken as the price before
		// discount. Example: entering 100 with discount 10 gives purchase price 90, and VAT 1.2
		// gives 108 with VAT.
		tcPurchasePriceWithoutRabat.setCellValueFactory(new PropertyValueFactory<>("PurchasePrice"));
		tcPurchasePriceWithoutRabat.setCellFactory(cellFactory2);
		tcPurchasePriceWithoutRabat.setOnEditCommit((CellEditEvent<Object, Double> t) -> {
			((PrijemnicaDetailes) t.getTableView().getItems().get(t.getTablePosition().getRow()))
					.setPurchasePriceWithoutRabat(t.getNewValue());

			PrijemnicaDetailes selectedTablePrij = ((PrijemnicaDetailes) t.getTableView().getItems()
					.get(t.getTablePosition().getRow()));
			
			selectedTablePrij.setPurchasePrice(selectedTablePrij.getPurchasePriceWithoutRabat()
					- ((selectedTablePrij.getPurchasePriceWithoutRabat() * selectedTablePrij.getDiscount()) / 100));
			selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice() * selectedTablePrij.getVat());
			
			selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity() * selectedTablePrij.getPurchasePrice());
			
			selectedTablePrij.setSumWithVat(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVat());
			selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVat());
			
			// Margin over the discounted price with VAT. Example: sell price 135 against 108 gives
			// 25.
			selectedTablePrij.setMargin(
					((selectedTablePrij.getNewSellPrice() - selectedTablePrij.getPriceWithDiscount())
							/ selectedTablePrij.getPriceWithDiscount()) * 100);
			t.getTableColumn().getTableView().refresh();
			calculateSum();
		});
		makeHeaderWrappable(tcPurchasePriceWithoutRabat);
		
		tcDiscount.setCellValueFactory(new PropertyValueFactory<>("Discount"));
		tcDiscount.setCellFactory(cellFactory2);
		// Changing the discount recomputes from the stored price before discount, with the same
		// arithmetic as the purchase-price column.
		tcDiscount.setOnEditCommit((CellEditEvent<Object, Double> t) -> {
			((PrijemnicaDetailes) t.getTableView().getItems().get(t.getTablePosition().getRow()))
					.setDiscount(t.getNewValue());

			PrijemnicaDetailes selectedTablePrij = ((PrijemnicaDetailes) t.getTableView().getItems()
					.get(t.getTablePosition().getRow()));
			
			selectedTablePrij.setPurchasePrice(selectedTablePrij.getPurchasePriceWithoutRabat()
					- ((selectedTablePrij.getPurchasePriceWithoutRabat() * selectedTablePrij.getDiscount()) / 100));
			selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice() * selectedTablePrij.getVat());
			
			selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity() * selectedTablePrij.getPurchasePrice());
			selectedTablePrij.setSumWithVat(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVat());

			
			selectedTablePrij.setMargin(
					((selectedTablePrij.getNewSellPrice() - selectedTablePrij.getPriceWithDiscount())
							/ selectedTablePrij.getPriceWithDiscount()) * 100);
			t.getTableColumn().getTableView().refresh();
			calculateSum();
		});
		makeHeaderWrappable(tcDiscount);
		
		// Display only: the discounted net line total, with no edit handler.
		tcSumWithDiscount.setCellValueFactory(new PropertyValueFactory<>("SumWithDiscount"));
		tcSumWithDiscount.setCellFactory(cellFactory2);
		makeHeaderWrappable(tcSumWithDiscount);
		
		// Shows the VAT name of the row's product. VAT ID 2000 is the Vat built in
		// getVatForPrijemnica and isn't in the database, so its name is written out here.
		tcVat.setCellValueFactory(new PropertyValueFactory<>("Product"));
		tcVat.setCellFactory(new Callback<TableColumn<PrijemnicaDetailes, Product>, TableCell<PrijemnicaDetailes, Product>>() {

			@Override
			public TableCell<PrijemnicaDetailes, Product> call(TableColumn<PrijemnicaDetailes, Product> param) {

				return new TableCell<PrijemnicaDetailes, Product>() {

					@Override
					protected void updateItem(Product item, boolean empty) {
						super.updateItem(item, empty);
						if (item == null) {
							this.setText(null);
						} else {
							if (item.getVatID() != 2000) {
								this.setText(Vat.getById(item.getVatID(), controller.getSettings().getConnection())
										.getName());
							} else {
								this.setText("8%");
							}

						}
					}

				};
			}
		});
		makeHeaderWrappable(tcVat);
		
		// Display only: the row's total with VAT.
		tcSumWithVat.setCellValueFactory(new PropertyValueFactory<>("SumWithVat"));
		tcSumWithVat.setCellFactory(cellFactory2);
		makeHeaderWrappable(tcSumWithVat);
		
		//Prodajna
		tcSellPrice.setCellValueFactory(new PropertyValueFactory<>("NewSellPrice"));
		// The column shows and edits the new sell price. An edit recomputes the margin over the
		// discounted price with VAT.
		tcSellPrice.setCellFactory(cellFactory2);
		tcSellPrice.setOnEditCommit((CellEditEvent<Object, Double> t) -> {
			((PrijemnicaDetailes) t.getTableView().getItems().get(t.getTablePosition().getRow()))
					.setNewSellPrice(t.getNewValue());

			PrijemnicaDetailes selectedTablePrij = ((PrijemnicaDetailes) t.getTableView().getItems()
					.get(t.getTablePosition().getRow()));

			selectedTablePrij.setMargin(
					((selectedTablePrij.getNewSellPrice() - selectedTablePrij.getPriceWithDiscount())
							/ selectedTablePrij.getPriceWithDiscount()) * 100);
			t.getTableColumn().getTableView().refresh();
			calculateSum();
		});
		makeHeaderWrappable(tcSellPrice);
		
		//Marza
		tcMargin.setCellValueFactory(new PropertyValueFactory<>("Margin"));
		// An edited margin sets the new sell price on the discounted price. Example: 100 with
		// margin 25 gives 100 / 100 × 25 + 100 = 125.
		tcMargin.setCellFactory(cellFactory2);
		tcMargin.setOnEditCommit((CellEditEvent<Object, Double> t) -> {
			((PrijemnicaDetailes) t.getTableView().getItems().get(t.getTablePosition().getRow()))
					.setMargin(t.getNewValue());
			PrijemnicaDetailes selectedTablePrij = ((PrijemnicaDetailes) t.getTableView().getItems()
					.get(t.getTablePosition().getRow()));

			selectedTablePrij.setNewSellPrice(
					selectedTablePrij.getPriceWithDiscount() / 100 * selectedTablePrij.getMargin()
							+ selectedTablePrij.getPriceWithDiscount());

			t.getTableColumn().getTableView().refresh();
			calculateSum();
		});

	}

	/**
	 * Closes the dialog with the cancel result and writes nothing.
	 */
	@FXML
	public void actionClose(ActionEvent event) {
		this.modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	/**
	 * Checks for duplicates, then writes the header, payment, removed rows, row inserts and
	 * updates, changed prices, FIFO averages and any write-off in one transaction. On any
	 * exception it rolls back and restores the in-memory IDs.
	 */
	@FXML
	public void actionSave(ActionEvent event) {
		// Moving focus here runs the focus-lost listener of whichever field had focus, so its
		// value is committed or checked first.
		tfExternalNumber.requestFocus();
		try {
			// Only a new document (ID -1) is checked for a duplicate external number with the same
			// supplier. With no supplier selected, get(-1) throws IndexOutOfBoundsException,
			// which is caught below and turned into the "choose a supplier" alert.
			if(prijemnica.getDocumentID()==-1) {
				if (Prijemnica.exists(tfExternalNumber.getText(),cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex())
						,controller.getSettings().getConnection())) {
			

					controller.alert("Prijemnica već postoji",
							"Prijemnica sa unetim brojem i odabranim komitentom već postoji",
							rootPane.getScene().getWindow());
					return;
				}
			}
			}catch (IndexOutOfBoundsException e) {
				controller.alert("Obavestenje", "Morate odabrati komitenta", rootPane.getScene().getWindow() );
				return;
			}
	
		ArrayList<PrijemnicaDetailes> insertedItems = new ArrayList<>();
		// Kept so that after a rollback the receipt gets back the ID it had before, whatever
		// insert changed.
		long savedDocumentID = prijemnica.getDocumentID();
		try {
			// Refreshes the receipt's sum and discount from the current rows before they are
			// written.
			calculateSum();
			// A number that already exists blocks only receipts that aren't saved yet; saved ones
			// keep their number.
			if (prijemnica.existsNumber(tfNumber.getText(), prijemnica.getDate(),
					controller.getSettings().getConnection()) && prijemnica.getDocumentID() <= 0) {
				controller.alert("Obavestenje", "Broj prijemnice vec postoji u bazi, molim Vas da ga izmenite",
						rootPane.getScene().getWindow());
			} else {
				// fulfill prijemnica fromfxml gui form
				prijemnica.setNumber(Integer.parseInt(tfNumber.getText()));
				// From here until commit all writes share one transaction; the finally block turns
				// auto-commit back on.
				controller.getSettings().getConnection().setAutoCommit(false);
				// The chosen delivery day is combined with the current clock time, and the receipt
				// date takes the same value.
				LocalDateTime dateTime=LocalDateTime.of(dpDeliveryDate.getValue(), LocalTime.now());
				prijemnica.setDeliveryDate(Settings.DatefromLocalDateTime(dateTime));
				prijemnica.setDate(prijemnica.getDeliveryDate());
				prijemnica.setPaymentDate(Settings.DatefromLocalDateTime(dpCurrencyDate.getDateTimeValue()));

				try {
					// Nothing has been written yet, so returning here needs no rollback. The
					// finally block still restores auto-commit.
					prijemnica.setDobavljac(cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()));
				} catch (IndexOutOfBoundsException e) {
					controller.alert("Obavestenje", "Morate odabrati dobavljaca", rootPane.getScene().getWindow());
					return;
				}

				prijemnica.setPlace(tfPlace.getText());
				prijemnica.setDocumentStatus(cbStatus.getSelectionModel().getSelectedItem());
				prijemnica.setComment(taNapomena.getText());
				prijemnica.setExternalNumber(tfExternalNumber.getText());
				// Text that Double.parseDouble can't read leaves the previous dependent expenses
				// in place.
				try {
					prijemnica.setDependentExpenses(Double.parseDouble(tfDependentExpenses.getText()));
				} catch (NumberFormatException e) {
				}
				
				long prijemnicaID=-1;
				// use it if we want to edit prijemnica this will update prijemnica
				if (prijemnica.getDocumentID() > 0) {
					prijemnica.update(controller);
					prijemnicaID=prijemnica.getDocumentID();
					// use it if we want to insert prijemnica this will insert prijemnica
				} else {
					prijemnicaID=prijemnica.insert(controller,Date.from(dpDeliveryDate.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant()) );
				}
				// A payment for the full total with VAT is recorded only when the box was checked
				// now, since a realized receipt has it disabled.
				if (cbPaid.isSelected() && !cbPaid.isDisable()) {

					prijemnica.setRealized(cbPaid.isSelected());
					if (prijemnica.isRealized()) {
						PaymentRecord paymentRecord = new PaymentRecord();
						paymentRecord.setDocumentID(prijemnicaID);
						paymentRecord.setNote("");
						try {
							// The amount is parsed back from the with-VAT total label; if parsing
							// fails, the amount is 0.
							paymentRecord.setPaidAmount(
									Settings.getNumberFormat(2, true).parse(lblSumWithVat.getText()).doubleValue());
						} catch (ParseException e) {
							paymentRecord.setPaidAmount(0);
						}
						paymentRecord.insert(controller);
					}
				}


				// Rows never saved (ID 0 or less) need no database work, so they are removed. The
				// i-- keeps the next element from being skipped.
				for (int i = 0; i < deletedItems.size(); i++) {
					if (deletedItems.get(i).getDocumentDetailsID() > 0) {
						deletedItems.get(i).updatePrijemnica(controller.getSettings().getConnection());
					} else {
						deletedItems.remove(i);
						i--;
					}
				}
				long documentID = prijemnica.getDocumentID();
				for (int i = 0; i < prijemniceDetailsList.size(); i++) {
					PrijemnicaDetailes tableItem = prijemniceDetailsList.get(i);
					if (tableItem.getDocumentDetailsID() > 0) {
						if (tableItem.getProduct() != null) {

							// Only a changed sell price gets a price-list entry tied to this
							// receipt; the row's sell price is then set equal so it isn't written
							// twice.
							if (tableItem.getNewSellPrice() != tableItem.getSellPrice()) {
								PriceListDetailes.insertProductPrice(tableItem.getProductID(),tableItem.getNewSellPrice(), documentID, controller);
								tableItem.setSellPrice(tableItem.getNewSellPrice());
							}
							tableItem.updateWithDiscount(controller);
						}

					} else {
						// New rows without a product are skipped. Saved ones get their new
						// database ID and are tracked for a possible rollback.
						if (tableItem.getProduct() != null) {
							tableItem.setDocumentID(prijemnica.getDocumentID());
							Long id = tableItem.insertWithDiscount(controller);
								if (tableItem.getNewSellPrice() != tableItem.getSellPrice()) {
									PriceListDetailes.insertProductPrice(tableItem.getProductID(),
											tableItem.getNewSellPrice(), tableItem.getDocumentID(), controller);
								}
							tableItem.setDocumentDetailsID(id);
							// On failure these rows get ID -1 again, so a retry inserts them
							// instead of trying to update rows that were rolled back.
							insertedItems.add(tableItem);
						}

					}
					
					// With the FIFO purchase-price setting on, each row's product gets its average
					// value for this department recomputed as of today.
					if (Boolean.parseBoolean(controller.getSettings().getActualByName("fifo_nabavna_cena"))) {
						ProductDepartment productDepartment=ProductDepartment.getByProductAndDepartment(tableItem.getProduct().getProductID(),department.getDepartmentID() , controller);
						productDepartment.setAverageValue(Settings.getFifoPurchasePrice(productDepartment.getProduct(), department,LocalDate.now(), controller));
						productDepartment.updateAverageValue(controller);
					}
				}

				// All write-off lines collected in this session go into one new write-off document
				// for the department, numbered and dated by the delivery date.
				if (!prijemniceDetailsOtpisList.isEmpty()) {
					Otpis otpis = new Otpis();
					otpis.setDepartmentID(department.getDepartmentID());
					otpis.setDate(Settings.DatefromLocalDateTime(dpDeliveryDate.getDateTimeValue()));
					otpis.setNumber(Document.getNextNumber(Otpis.TYPE, department, controller,dpDeliveryDate.getValue()));
					otpis.setComment("Otpis pri prijemu");
					Long id = otpis.insert(controller);
					for (OtpisDetailes otpisDetailes : prijemniceDetailsOtpisList) {
						otpisDetailes.setDocumentID(id);
						otpisDetailes.insert(controller);
					}
				}
				controller.getSettings().getConnection().commit();
				// The save-and-new button returns a separate result, so the caller can tell it
				// apart from a plain save.
				if (event.getSource() == btnSacuvajNovo) {
					modalResult = ScreensController.MODAL_RESULT_OK_NEW;
					((Stage) rootPane.getScene().getWindow()).close();
				} else {

					modalResult = ScreensController.MODAL_RESULT_OK;
					((Stage) rootPane.getScene().getWindow()).close();
				}
			}
		} catch (Exception e) {
			// Rollback undoes every write of this save; the in-memory IDs are then put back so the
			// dialog stays consistent with the database.
			try {
				controller.getSettings().getConnection().rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			prijemnica.setDocumentID(savedDocumentID);
			for (PrijemnicaDetailes item : insertedItems) {
				item.setDocumentDetailsID(-1L);
			}
			e.printStackTrace();
			controller.alert("Obavestenje", "Čuvanje prijemnice nije uspelo", rootPane.getScene().getWindow());

		}

		finally {
			// Runs on every path, including the early returns, so the shared connection never
			// stays in manual-commit mode.
			try {
				controller.getSettings().getConnection().setAutoCommit(true);

			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Button handler that adds the entry row exactly as Enter and TAB do.
	 */
	@FXML

	public void actionAdd(ActionEvent event) {
		actionAddPrijemnicaDetails(event);
	}

	/**
	 * Builds a new unsaved row from pd, takes the write-off share out of its quantity, and puts
	 * that share on a write-off line, then resets the entry fields. It needs a product in pd.
	 */
	public void actionAddPrijemnicaDetails(ActionEvent event) {
		// change product price for prijemnica details
		if (pd.getDiscount() > 0 && pd.getQuantity() - ((pd.getQuantity() * pd.getProduct().getWriteOff()) / 100) > 0) {

			// A discount is applied to pd itself before copying. Example: price 120 and purchase
			// price 100 with discount 10 become 108 and 90, and quantity 5 gives 540 with VAT.
			pd.setPriceWithDiscount(pd.getPrice() * (1 - (pd.getDiscount() / 100)));
			pd.setPrice(pd.getPriceWithDiscount());
			pd.setPurchasePrice(pd.getPurchasePrice() * (1 - (pd.getDiscount() / 100)));
			pd.setSumWithVat(pd.getPriceWithDiscount() * pd.getQuantity());
			izracunajMarzu();
			izracunajUkupno();

		}

		PrijemnicaDetailes prijemnicaDetails = new PrijemnicaDetailes();
		// ID -1 marks the row as unsaved, so actionSave inserts it.
		prijemnicaDetails.setDocumentDetailsID(-1);
		prijemnicaDetails.setProduct(pd.getProduct());
		prijemnicaDetails.setJedinicaMere(pd.getJedinicaMere());
	
		prijemnicaDetails.setProductID(pd.getProductID());
		prijemnicaDetails.setProductCode(pd.getProductCode());
		prijemnicaDetails.setProductName(pd.getProductName());
		// The write-off percent reduces the received quantity. Example: 10 units with write-off 5
		// keep 10 − 0.5 = 9.5, and the 0.5 goes to the write-off line.
		if (pd.getProduct().getWriteOff() != 0) {
			prijemnicaDetails.setQuantity(pd.getQuantity() - ((pd.getQuantity() * pd.getProduct().getWriteOff()) / 100));
		} else {
			prijemnicaDetails.setQuantity(pd.getQuantity());

		}
		// A quantity of 0 or less after the write-off, such as a write-off of 100, is rejected and
		// focus returns to quantity.
		if (prijemnicaDetails.getQuantity() <= 0) {
			controller.alert("Obavestenje", "Uneta kolicina ne moze biti 0 ili manja od 0",
					rootPane.getScene().getWindow());
			tfQuantity.requestFocus();
			return;

		}
		prijemnicaDetails.setPrice(pd.getPrice());
		prijemnicaDetails.setPriceWithDiscount(pd.getPriceWithDiscount());
		// The sums use the quantity as entered, before the write-off reduction.
		prijemnicaDetails.setSum((pd.getPrice() * pd.getQuantity()));
		prijemnicaDetails.setSumWithDiscount(pd.getPurchasePrice() * pd.getQuantity());
		
		prijemnicaDetails.setDiscount(pd.getDiscount());
		prijemnicaDetails.setVat(pd.getVat());
		prijemnicaDetails.setSumWithVat(pd.getSumWithVat());
		prijemnicaDetails.setNewSellPrice(pd.getNewSellPrice());
		prijemnicaDetails.setSellPrice(pd.getSellPrice());
		prijemnicaDetails.setMargin(pd.getMargin());
		prijemnicaDetails.setPurchasePrice(pd.getPurchasePrice());
		prijemnicaDetails.setPurchasePriceWithoutRabat(pd.getPurchasePriceWithoutRabat());
		
		// The write-off line copies the row's price with VAT, sell price and price without VAT and
		// discount, with the removed quantity.
		if (pd.getProduct().getWriteOff() != 0) {
			OtpisDetailes otpisDetailes = new OtpisDetailes();
			otpisDetailes.setProduct(pd.getProduct());
			otpisDetailes.setPurchasePriceWithVat(prijemnicaDetails.getPrice());
			otpisDetailes.setQuantity((pd.getQuantity() * pd.getProduct().getWriteOff()) / 100);
			otpisDetailes.setCurrentPrice(prijemnicaDetails.getSellPrice());
			otpisDetailes.setPurchasePriceWithoutVat(prijemnicaDetails.getPriceWithoutVatAndDiscount());
			prijemniceDetailsOtpisList.add(otpisDetailes);

		}
		prijemniceDetailsList.add(prijemnicaDetails);
		// Clearing the filter makes the new row visible; loadDetails then rebuilds the table.
		tfFilter.setText("");
		loadDetails();
		// Scrolls so the row just added is visible.
		tablePrijemniceDetails.scrollTo(tablePrijemniceDetails.getItems().size() - 1);

		calculateSum();
		// Clearing the product and resetting every field to 0 gets the entry row ready for the
		// next product. pd itself is not replaced; apart from the discount, its old values stay
		// until a new product is chosen.
		cbProduct.getSelectionModel().clearSelection();
		pd.setDiscount(0);
		tfQuantity.setText("");
		tfNabavnaCena.setText(Settings.getNumberFormat(2, true).format(0l));
		tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(0l));
		tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(2, true).format(0l));
		tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(2, true).format(0l));
		tfRabat.setText(Settings.getNumberFormat(2, true).format(0l));
		tfSellPrice.setText(Settings.getNumberFormat(2, true).format(0l));
		tfMargin.setText(Settings.getNumberFormat(2, true).format(0l));
		cbProduct.requestFocus();

	}

	/**
	 * Opens the new-product dialog only when a department is set; the product list isn't reloaded
	 * afterwards.
	 */
	@FXML
	public void actionNewProduct(ActionEvent event) {
		if (department != null) {
			boolean fromInvoice = true;

			HashMap<String, Object> hm2 = new HashMap<String, Object>();
			hm2.put("controller", controller);
			hm2.put("fromInvoice", fromInvoice);
			int result = controller.showModalDialog("Dodavanje artikla",
					ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT_NEW, hm2, rootPane.getScene().getWindow());

			if (result == ScreensController.MODAL_RESULT_OK) {

			}
		}
	}

	/**
	 * The selected row leaves the master list and the table and is kept in deletedItems for the
	 * save. Without a selection only the filter reset and totals run.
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
	 * Shows or hides the note by giving rows 1 and 2 of gpNapomena a height limit or 0, and
	 * changes the table's preferred height to match. The grid needs at least three row
	 * constraints.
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
	 * Totals over the master list, counting only rows with a positive quantity, so rows hidden by
	 * the filter still count.
	 */
	private void calculateSum() {
		double sumKolicina = 0.0;
		double sumUkupnaNabavnaCena = 0.0;
		double sumUkupnaNabavnaCenaSaRabatom = 0.0;
		double sumUkupnaCenaSaPDVom = 0.0;
		double sumProdajnaCena = 0.0;
		double sum=0;

		for (PrijemnicaDetailes prijemnicaDetailes : prijemniceDetailsList) {
			if(prijemnicaDetailes.getQuantity()>0) {

				sumKolicina += prijemnicaDetailes.getQuantity();
				// The net total and the total after discount are the same sum: quantity ×
				// discounted purchase price.
				sumUkupnaNabavnaCena += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice());
				sumUkupnaNabavnaCenaSaRabatom += (prijemnicaDetailes.getQuantity() 
						* prijemnicaDetailes.getPurchasePrice());	//with rebate
			
				sumUkupnaCenaSaPDVom += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice() 
						* prijemnicaDetailes.getVat());//with rebate and vat
				
				sumProdajnaCena += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getNewSellPrice());
				// The sum before discount uses the price before discount with VAT, against the
				// discounted sum with VAT used just above.
				sum+=(prijemnicaDetailes.getQuantity()*prijemnicaDetailes.getPurchasePriceWithoutRabat()*prijemnicaDetailes.getVat());
			}
		}
		try {
			prijemnica.setSum(sum);
			prijemnica.setSumWithDiscount(sumUkupnaCenaSaPDVom);
			// Discount percent from the two totals. Example: sum 1000 and discounted sum 900 give
			// 100 − 90 = 10.00. When prijemnica is null, the exception is caught and only the
			// labels are updated.
			prijemnica.setDiscount(Settings.round((100.0-(prijemnica.getSumWithDiscount()*100.0/prijemnica.getSum())),2));
		
		}catch (NullPointerException e) {
		}
		
		lblSumQuantity.setText(Settings.getNumberFormat(4, true).format(sumKolicina));
		lblSum.setText(Settings.getNumberFormat(2, true).format(sumUkupnaNabavnaCena));
		lblSumWithDiscount.setText(Settings.getNumberFormat(2, true).format(sumUkupnaNabavnaCenaSaRabatom));
		lblSumWithVat.setText(Settings.getNumberFormat(2, true).format(sumUkupnaCenaSaPDVom));
		lblSumSellPrice.setText(Settings.getNumberFormat(2, true).format(sumProdajnaCena));
	}

	/**
	 * Clears the table and adds the master-list rows with positive quantity that match the filter.
	 * FILTER_ALL matches parts of name, last barcode or code; the barcode and code filters need an
	 * exact match. An empty filter shows all rows.
	 */
	private void loadDetails() {
		tablePrijemniceDetails.getItems().clear();
		for (int i = 0; i < prijemniceDetailsList.size(); i++) {
			if(prijemniceDetailsList.get(i).getQuantity()>0) {

				if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_ALL)) {
					// Name and code are compared without regard to case; the barcode comparison
					// keeps case.
					if (prijemniceDetailsList.get(i).getProduct().getName().toLowerCase()
							.contains(tfFilter.getText().toLowerCase())
							|| ((prijemniceDetailsList.get(i).getProduct().getBarcodeLast() != null)
									&& prijemniceDetailsList.get(i).getProduct().getBarcodeLast()
									.contains(tfFilter.getText()))
							|| ((prijemniceDetailsList.get(i).getProduct().getCode() != null)
									&& prijemniceDetailsList.get(i).getProduct().getCode().toLowerCase()
									.contains(tfFilter.getText().toLowerCase()))
							|| tfFilter.getText().equals("")) {
						tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
					}
				} else if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_BARCODE)) {
					if ((prijemniceDetailsList.get(i).getProduct().getBarcodeLast() != null
							&& prijemniceDetailsList.get(i).getProduct().getBarcodeLast().equals(tfFilter.getText()))
							|| tfFilter.getText().equals("")) {
						tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
					}
				} else

				if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_CODE)) {
					if ((prijemniceDetailsList.get(i).getProduct().getCode() != null && prijemniceDetailsList.get(i)
							.getProduct().getCode().toLowerCase().equals(tfFilter.getText().toLowerCase()))
							|| tfFilter.getText().equals("")) {
						tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
					}
				}
			}
		}
	}

	/**
	 * Picks the supplier item whose ID matches the receipt's supplier; the argument only decides
	 * whether to search. Nothing is selected when there is no match.
	 */
	private void setDobavljac(Person dobavlac) {
		if (dobavlac != null) {
			for (Person p : cbPerson.getItems()) {
				if (p.getPersonID() == prijemnica.getDobavljac().getPersonID()) {
					cbPerson.getSelectionModel().select(p);
					break;
				}
			}
		}
	}


	/**
	 * A receipt without a status gets the first status in the list. The combo then selects the
	 * item with the same status ID.
	 */
	private void setStatus(DocumentStatus status) {
		if (prijemnica.getDocumentStatus() == null) {
			prijemnica.setDocumentStatus(cbStatus.getItems().get(0));
		}

		for (DocumentStatus ds : cbStatus.getItems()) {

			if (ds.getDocumentStatusID() == prijemnica.getDocumentStatus().getDocumentStatusID()) {
				cbStatus.getSelectionModel().select(ds);
				break;
			}

		}

	}

	/**
	 * Imports rows from a semicolon-separated UTF-8 CSV on a background thread. The header line
	 * maps the quantity, barcode and price columns through the CsvImport settings. Each later line
	 * becomes a row for an active product found by its barcode.
	 */
	@FXML
	private void actionImport() {
		// This NumberFormat is set up but not read in this method.
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		nf.setGroupingUsed(false);
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Import prijemnice");
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
		fileChooser.getExtensionFilters().add(extFilter);
		File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());
		if (file != null) {

			// An info window stays open until the task succeeds or fails.
			Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku.",
					rootPane.getScene().getWindow());
			ArrayList<String> unexistedProducts = new ArrayList<String>();

			Task<Void> loadingCsvTask = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					String line = "";
					String[] colNames = null;
					int colQuantity = (-1);
					int colBarcode = (-1);
					int colPrice = (-1);
					int counterRow = 0;
					try {
						BufferedReader bf = new BufferedReader(
								new InputStreamReader(new FileInputStream(file), "UTF-8"));

						while ((line = bf.readLine()) != null) {

							colNames = line.split(";");
							if (counterRow == 0) {
								for (int i = 0; i < colNames.length; i++) {
									// For each header column the mapping list is read again. A
									// column matches when its trimmed, lower-cased name equals the
									// configured value, and a later match wins.
									for (CsvImport csvImport : CsvImport.getList(controller, 2)) {
										if (csvImport.getCsvName().equals("Kolicina")) {
											if (colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
												colQuantity = i;
											}
										}
										if (csvImport.getCsvName().equals("Bar Kod")) {
											if (colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
												colBarcode = i;
											}
										}
										if (csvImport.getCsvName().equals("Cena")) {
											if (colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())) {
												colPrice = i;
											}
										}
									}
								}
							} else {
								// If no header column matched the barcode mapping, indexing with
								// -1 throws. The IO catches don't handle that, so the task fails
								// and onFailed shows the alert.
								Product p = Product.getByBarcode(colNames[colBarcode],
										controller.getSettings().getConnection());
								if (p != null) {
									if (p.isActive() == true) {

										p.getCurrentPrice(department.getDepartmentID(),
												controller.getSettings().getConnection());
										if (p.getCurrentPrice(department.getDepartmentID(),
												controller.getSettings().getConnection()) == 0) {
							

										}

										double quantity = 0;
										// A comma decimal becomes a dot, so "2,5" reads as 2.5.
										if (colNames[colQuantity].contains(",")) {
											System.out.println(colNames[colBarcode]);
											quantity = Double
													.parseDouble((colNames[colQuantity].replace(",", ".")).trim());
										} else {
											quantity = Double.parseDouble(colNames[colQuantity].trim());
										}
										double priceWithoutVatAndDiscount = 0.0;
										// The price also takes a comma decimal. With no price
										// column, or a row too short to have one, the product's
										// price is used.
										try {
											try {
												priceWithoutVatAndDiscount = Double
														.parseDouble(colNames[colPrice].replace(",", "."));
											} catch (NumberFormatException e) {
												priceWithoutVatAndDiscount = Double
														.parseDouble(colNames[colPrice]);
											}
										} catch (ArrayIndexOutOfBoundsException e) {
											priceWithoutVatAndDiscount = p.getPrice();
										}

										ukupno += quantity * priceWithoutVatAndDiscount;
										PrijemnicaDetailes prijemnicaDetails = new PrijemnicaDetailes();
										prijemnicaDetails.setDocumentDetailsID(-1);
										prijemnicaDetails.setProduct(p);
										prijemnicaDetails.setProductID(p.getProductID());
										prijemnicaDetails.setProductCode(p.getCode());
										prijemnicaDetails.setProductName(p.getName());
										prijemnicaDetails.setJedinicaMere(
												Unit.getUnitById(p.getUnitID(), controller.getSettings().getConnection())
														.getCode());
										// Same write-off rule as manual entry: 10 units with
										// write-off 5 give a row of 9.5 and a write-off line of
										// 0.5.
										if (p.getWriteOff() != 0) {
											prijemnicaDetails
													.setQuantity(quantity - ((quantity * p.getWriteOff()) / 100));
										} else {
											prijemnicaDetails.setQuantity(quantity);

										}
										prijemnicaDetails.setPurchasePrice(priceWithoutVatAndDiscount);
										prijemnicaDetails.setPurchasePriceWithoutRabat(priceWithoutVatAndDiscount);
										prijemnicaDetails.setPriceWithoutVatAndDiscount(priceWithoutVatAndDiscount);
										
										
										// Price with VAT is the net price times the product's own
										// VAT value; the supplier's VAT type isn't applied to
										// imported rows.
										prijemnicaDetails.setPrice(priceWithoutVatAndDiscount * p.getVatValue());
										prijemnicaDetails
												.setPriceWithDiscount(priceWithoutVatAndDiscount *  p.getVatValue());//with rebate and vat
										
										// The sums use the quantity from the file, before the
										// write-off reduction.
										prijemnicaDetails.setSum(quantity * priceWithoutVatAndDiscount);
										prijemnicaDetails.setDiscount(0);
										prijemnicaDetails
												.setSumWithDiscount(quantity * priceWithoutVatAndDiscount);	
										prijemnicaDetails.setVat(p.getVatValue());
										prijemnicaDetails.setSumWithVat(quantity
												* priceWithoutVatAndDiscount*p.getVatValue());//with rebate and vat

										prijemnicaDetails.setNewSellPrice(p.getPrice());
										prijemnicaDetails.setSellPrice(p.getPrice());
										// Margin of the product's price over the price with VAT.
										// Example: 150 against 120 gives 25.
										prijemnicaDetails.setMargin((((p.getPrice()
												- prijemnicaDetails.getPriceWithDiscount())
												/ prijemnicaDetails.getPriceWithDiscount()) * 100));
										// The row is added to the master list on the worker
										// thread; the table is rebuilt only in onSucceeded.
										prijemniceDetailsList.add(prijemnicaDetails);
										if (p.getWriteOff() != 0) {
											OtpisDetailes otpisDetailes = new OtpisDetailes();
											otpisDetailes.setProduct(p);
											otpisDetailes.setPurchasePriceWithVat(prijemnicaDetails.getPrice());
											otpisDetailes.setQuantity((quantity * p.getWriteOff()) / 100);
											otpisDetailes.setCurrentPrice(prijemnicaDetails.getSellPrice());
											otpisDetailes
													.setPurchasePriceWithoutVat(
															prijemnicaDetails.getPriceWithoutVatAndDiscount());
											prijemniceDetailsOtpisList.add(otpisDetailes);

										}
										
										
									}else {
										// Inactive and unknown barcodes are collected and shown in
										// one alert after the import.
										unexistedProducts.add(colNames[colBarcode] + " - blokiran artikal");
									}
								} else {
									unexistedProducts.add(colNames[colBarcode] + " - nepostojeci artikal");
								}

							}
							// Only the first line is treated as the header.
							counterRow++;
						}

						bf.close();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			// JavaFX runs onSucceeded on the application thread, so the table and totals are
			// rebuilt there.
			loadingCsvTask.setOnSucceeded(eventValue -> {
				taskUpdateStage.hide();
				loadDetails();
				calculateSum();
				if (unexistedProducts.size() > 0) {
					controller.alert("Nepostojeći artikli", unexistedProducts.toString(),
							rootPane.getScene().getWindow());
				}
			});
			loadingCsvTask.setOnFailed(eventValue -> {
				taskUpdateStage.hide();
				controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
			});
			loadingCsvTask.exceptionProperty().addListener((obs, oldValue, newValue) -> {
				if (newValue != null) {
					newValue.printStackTrace();
				}
			});

			// A plain thread runs the task.
			new Thread(loadingCsvTask).start();
		}
	}

	public ComboBox<DocumentStatus> getCbStatus() {
		return cbStatus;
	}

	/**
	 * Refreshes pd's sums from the current price and quantity. The margin set here is then
	 * recomputed by izracunajMarzu, which also writes it to tfMargin.
	 */
	private void izracunajUkupno() {
		
		double margin=((pd.getNewSellPrice() - pd.getPrice()) / pd.getPrice()) * 100;
		pd.setSum(pd.getPrice() * pd.getQuantity());
		pd.setSumWithDiscount(pd.getPurchasePrice() * pd.getQuantity());
		
		pd.setMargin(margin);
		izracunajMarzu();
	}

	/**
	 * New sell price from pd's price with VAT and the margin, rounded to two decimals. Example:
	 * 120 with margin 25 gives 150. The field text is set while tfMargin has focus, so the
	 * sell-price listener doesn't recompute.
	 */
	private void izracunajProdajnuCenu() {
		pd.setNewSellPrice(Settings.round((pd.getPrice() / 100) * pd.getMargin() + pd.getPrice(), 2));
		tfSellPrice.setText("" + Settings.getNumberFormat(4, true).format(pd.getNewSellPrice()));
	}

	/**
	 * Margin in percent of pd's price with VAT. Example: sell price 150 and price 120 give 25,
	 * shown with four decimals.
	 */
	private void izracunajMarzu() {
		pd.setMargin(((pd.getNewSellPrice() - pd.getPrice()) / pd.getPrice()) * 100);
		tfMargin.setText("" + Settings.getNumberFormat(4, true).format(pd.getMargin()));
	}
	
	/**
	 * Puts the header text in a wrapping label whose width follows the column width minus one
	 * pixel, so long headers break onto several lines.
	 */
	private void makeHeaderWrappable(TableColumn <?,?>col) {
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
	/**
	 * Stores the four price-field texts in parse-ready form. Example: "1.234,50" becomes
	 * "1234.50".
	 */
	private void storeOldFieldValues(String purcahsePriceWithPdv,String purcahsePrice,
			String purcahseValueWithPdv,String purchaseValue) {
		oldValuePurchasePriceWithPdv=purcahsePriceWithPdv.replace(".", "").replace(",", ".");
		oldValuePurchasePrice=purcahsePrice.replace(".", "").replace(",", ".");
		oldValuePurchaseValueWithPdv=purcahseValueWithPdv.replace(".", "").replace(",", ".");
		oldValuePurchaseValue=purchaseValue.replace(".", "").replace(",", ".");
	}
	/**
	 * Maps the supplier's VAT type name to a VAT code and loads that VAT. The agricultural type
	 * returns a Vat built in memory with ID 2000 and value 1.08, which the VAT column recognises.
	 * An unlisted name keeps the default code Ђ.
	 */
	private Vat getVatForPrijemnica(int pvtId) {
		Connection connection= controller.getSettings().getConnection();
		PersonVatType pvt=PersonVatType.getById(connection, pvtId);
		String codeString="Ђ";
		switch (pvt.getName()) {
		case "PDV obveznik":
			codeString="Ђ";
			break;
		case "Poljoprivredno gazdinstvo":
			codeString="GRUPA_P";

			Vat vat= new Vat();
			vat.setActive(true);
			vat.setVatID(2000);
			vat.setCode("GRUPA_P");
			vat.setName("8%");
			vat.setValue(1.08);
			vat.setValue2(0.92);
			vat.setValue3(0.07407407);
			return vat;
		case "Nije PDV obveznik":
			// The code is written as a Unicode escape.
			codeString="\u0410";
			break;
		}
		return Vat.getByCode(codeString, connection);
	}
	/**
	 * Applies the VAT of the selected supplier's VAT type to all items in the table.
	 */
	private void editVat(Person person) {
		// The list is rebuilt from a copy of all its rows, including rows hidden by the text
		// filter.
		ArrayList<PrijemnicaDetailes> allDetails = new ArrayList<PrijemnicaDetailes>(prijemniceDetailsList);
		prijemniceDetailsList.clear();
		// Needs a non-null person; clearing the supplier selection passes null here.
		Vat vat = getVatForPrijemnica(person.getPersonVatTypeID());
		for (PrijemnicaDetailes prijemnicaDetailes : allDetails) {
			// For VAT code "Ђ", each row's own product VAT is used; the supplier's VAT is kept
			// for comparing every row.
			Vat rowVat = vat;
			if ("Ђ".equalsIgnoreCase(vat.getCode())) {
				Product p = Product.getByID(prijemnicaDetailes.getProduct().getProductID(), controller);
				rowVat = Vat.getById(p.getVatID(), controller.getSettings().getConnection());
			}
			prijemnicaDetailes.setVat(rowVat.getValue());
			// Line total with VAT from the discounted net total, rounded to two decimals. Example:
			// 100 with VAT 1.2 gives 120.00.
			prijemnicaDetailes.setSumWithVat(Settings.round(prijemnicaDetailes.getSumWithDiscount() * rowVat.getValue(),2));
			
			// The product's VAT ID changes too, so the VAT column shows the VAT now in use.
			prijemnicaDetailes.getProduct().setVatID(rowVat.getVatID());
			prijemniceDetailsList.add(prijemnicaDetailes);
		}
		// Rebuilds the table with the filter, then refreshes totals.
		loadDetails();
		calculateSum();

	}
	/**
	 * Checks the typed number against the delivery date. A saved receipt gets its stored number
	 * back; a new one gets the next free number for that date.
	 */
	private void giveErrorMessageIfNumberExsists() {
		
		String number=tfNumber.getText().trim();
		Date numberDate=Settings.fromLocalDate(dpDeliveryDate.getValue());
		boolean numberExsists=prijemnica.existsNumber(number, numberDate, connection);
		if(numberExsists) {
			// IDs 0 and above take the first branch, and only -1 gets a new number.
			if(prijemnica.getDocumentID()>-1) {
				controller.alert("Obaveštenje", "Broj prijemnice vec postoji u bazi. Prijemnici će ostati već dodeljen broj",
						rootPane.getScene().getWindow());
			
			
				tfNumber.setText(String.valueOf(prijemnica.getNumber()));
			}else {
				controller.alert("Obaveštenje", "Broj prijemnice vec postoji u bazi. Prijemnica će dobiti prvi slobodan broj "
						,
							rootPane.getScene().getWindow());
				tfNumber
					.setText(String.valueOf(Document.getNextNumber(Prijemnica.TYPE, department, controller,dpDeliveryDate.getValue())));
				}
			}
		
	
	}
	
	/**
	 * Checks a non-empty external number against the selected supplier. Only new receipts (ID -1)
	 * get the alert and have the field cleared. A supplier must be selected, which the field's
	 * disabled state ensures for new receipts.
	 */
	private void giveErrorMessageIfExternalNumberExsists() {
		String externalNumber=tfExternalNumber.getText();
		if(externalNumber!=null && !externalNumber.isEmpty()) {
			Person person=cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex());
			boolean documentExsists = Prijemnica.exists(externalNumber.trim(),person,connection);
			if(prijemnica.getDocumentID()==-1) {
				if(documentExsists) {
					controller.alert("Prijemnica već postoji", "Prijemnica sa unetim brojem i odabranim komitentom "
							+ "već postoji",
							rootPane.getScene().getWindow());
					tfExternalNumber.setText("");
				
				}
			}
		}
	}
}
