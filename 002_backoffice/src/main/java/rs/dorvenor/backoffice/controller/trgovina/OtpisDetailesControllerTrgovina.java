/*
 * Edits one Otpis document and its OtpisDetailes rows in a modal dialog. The FXML loader calls
 * initialize first, and setParameter must then run before any action, because it supplies the
 * document, department, object and shared ScreensController. The product combo box, quantity field
 * and sell price field fill a draft row in od, and actionAddOtpisDetails copies that draft into a
 * new row. otpisDetailsList holds every row, while the table shows a filtered copy that
 * loadDetails rebuilds. Removed rows collect in deletedItems, and actionSave writes the header,
 * the deletions, the updates and the inserts in one transaction on the shared connection.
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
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
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.backoffice.gui.ComboBoxCellFactory;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.CsvImportType;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.Otpis;
import rs.dorvenor.master.dal.document.OtpisDetailes;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

/**
 * Implements DialogController: setParameter receives the dialog inputs, and modalResult reports
 * how the dialog was closed (cancel, OK, or OK with new).
 */
public class OtpisDetailesControllerTrgovina implements DialogController{
	
	ScreensController controller;
	Otpis otpis;
	/**
	 * Set to MODAL_RESULT_CANCEL by actionClose, or to MODAL_RESULT_OK or MODAL_RESULT_OK_NEW by
	 * actionSave.
	 */
	int modalResult;
	/**
	 * Rows removed in this dialog. On save, rows with a positive documentDetailsID are deleted
	 * from the database and the others are dropped from this list.
	 */
	ArrayList<OtpisDetailes> deletedItems;
	/**
	 * Full set of rows for the document. The table items are only the rows that pass the filter,
	 * so actionSave walks this list and also saves rows that are hidden by the filter.
	 */
	ObservableList<OtpisDetailes> otpisDetailsList;
	ArrayList<Product> productList;
	rs.dorvenor.master.dal.Object objekat;
	Department department;
	AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
	Product selectedProduct;
	/**
	 * Draft row that the product, quantity and sell price listeners fill. actionAddOtpisDetails
	 * copies it into a new row and then replaces it with a fresh instance.
	 */
	OtpisDetailes od;
	ComboBoxCellFactory cbCellFactory;
	CsvImportType csvImportType;
	
	/**
	 * Dates up to and including this one are locked while documentLockIsActive is true; the date
	 * picker listener enforces this.
	 */
	private LocalDate lastDocumentLockDate;
	private boolean documentLockIsActive;

	@FXML
	private BorderPane rootPane;
	@FXML
    private TextField tfQuantity;
	@FXML
    private TextField tfSellPrice;
	@FXML
	private TextField tfPlace;
	@FXML
	private TextField tfNumber;
	@FXML
	private TextField tfFilter;
	@FXML
	private DateTimePicker dpDate;
	@FXML
	private ComboBox<Product> cbProduct;
	@FXML
	private ComboBox<String> cbFilter;
	@FXML
	private Button btnAdd;
	@FXML
	private Button btnRemove;
	@FXML
	private Button btnSacuvaj;
	@FXML
	private Button btnOdustani;
	@FXML
	private Button btnImportXml;
	@FXML
	private Button btnSacuvajNovo;
	@FXML
	private Button btnNoviProizvod;
	@FXML
    private TextArea tfNapomena;
	@FXML
    private TableView<OtpisDetailes> tableOtpisDetails;
	@FXML
    private TableColumn<Object, Product> tcProduct;
	@FXML
    private TableColumn<Object, Double> tcQuantity;
	@FXML
    private TableColumn<Object, Double> tcPriceWithoutVatAndDiscount;
	@FXML
    private TableColumn<Object, Double> tcPriceWithVatAndDiscount;
	@FXML
    private TableColumn<Object, Double> tcSumWithoutPDV;
	@FXML
    private TableColumn<Object, Double> tcSumWithPDV;
	@FXML
    private TableColumn<Object, Double> tcCurrentPriceSumWithoutPDV;
	@FXML
    private TableColumn<Object, Double> tcCurrentPriceSumWithPDV;
	@FXML
    private TableColumn<Object, Double> tcSellPrice;

	/**
	 * Reads the keys "controller", "lastDocumentLockDate", "object", "department", "otpis" and
	 * "csvImportType" from the map, then fills the header fields and the table and wires the input
	 * listeners.
	 */
	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		
		deletedItems = new ArrayList<OtpisDetailes>();
		btnRemove.setDisable(false);
		controller = (ScreensController) parameter.get("controller");
		lastDocumentLockDate = (LocalDate) parameter.get("lastDocumentLockDate");
		// Boolean.parseBoolean gives true only for the text "true" in any letter case, so a
		// missing or different setting leaves the document lock off.
		documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
		// For program types 4, 0 and 6, the dialog's stylesheets are replaced with the trgovina
		// stylesheet.
		if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		
		csvImportType = (CsvImportType) parameter.get("csvImportType");
		
		cbFilter.getItems().addAll(new String[] {ScreensController.FILTER_ALL, ScreensController.FILTER_CODE, ScreensController.FILTER_BARCODE});
		cbFilter.getSelectionModel().selectFirst();
		// Passes the chosen filter mode to both the autocomplete box and the table's product cell
		// factory, so both match products the same way. The handler only runs on user action,
		// after cbProductAutoComplete has been created further down.
		cbFilter.setOnAction(event -> {
			cbProductAutoComplete.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
			cbCellFactory.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
		});
		
		objekat = (rs.dorvenor.master.dal.Object) parameter.get("object");
		department = (Department) parameter.get("department");
		otpis = (Otpis) parameter.get("otpis");
		dpDate.setDateTimeValue(Settings.LocalDateTimefromDate(otpis.getDate()));
		// The listener is added after the initial date is set, so opening the dialog keeps the
		// stored document number. Each later date change asks Document.getNextNumber for the next
		// number on that date.
		dpDate.valueProperty().addListener((observable, oldDate, newDate) ->{
			
			// ako su dokumenti zakljucani, a izabran datum je zakljucan, vracamo datum na prvi otkljucani dan
			if(documentLockIsActive == true){
				// Example: the lock date is the 10th and the user picks the 10th. The value is
				// reset to the 11th, which fires this listener again; the 11th passes the check
				// and the number is recomputed for it.
				if(newDate.isEqual(lastDocumentLockDate) || newDate.isBefore(lastDocumentLockDate)){
					dpDate.setValue(lastDocumentLockDate.plusDays(1));
					controller.alert("Upozorenje", "Ne možete izabrati datum za koji su zaključani dokumenti ", rootPane.getScene().getWindow());
				}
			}
			
			tfNumber.setText(String.valueOf(Document.getNextNumber(Otpis.TYPE, department, controller, dpDate.getValue())));
			
		}) ;
		tfNapomena.setText(otpis.getComment());
		tfPlace.setText(objekat.getName());
		tfNumber.setText("" + otpis.getNumber());
		
		// prodajna cena postojeceg otpisa moze da se menja samo na dan otpisa
		if(otpis.getDocumentID() > 0 && LocalDateTime.now().getDayOfYear() > Settings.LocalDateTimefromDate(otpis.getDate()).getDayOfYear()){
			tcSellPrice.setEditable(false);
		}

		od = new OtpisDetailes();
		
		productList = new ArrayList<Product>();
		// Starts with an empty product list; the filter type is changed later through cbFilter.
		cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList), controller, department, ScreensController.FILTER_ALL);
		tcProduct.setCellValueFactory(new PropertyValueFactory<Object, Product>("product"));
		tcProduct.setCellFactory(cbCellFactory);
		// When a row's product is changed in the table, the product's current price and purchase
		// price are loaded and the row is recalculated. Example: purchase price 100 and VAT 0.2
		// give 120 with VAT. Price 120 with quantity 2 gives a sum without PDV of 2 × (120 − 24) =
		// 192.
		tcProduct.setOnEditCommit(cellEditEvent -> {
			Product selectedTableProduct = cellEditEvent.getNewValue();
			OtpisDetailes selectedTableOtpis = (OtpisDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			
			selectedTableProduct.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection());
			selectedTableProduct.getNabavnaCenaOtpis(controller.getSettings().getConnection());
			
			selectedTableOtpis.setProduct(selectedTableProduct);
			selectedTableOtpis.setVat(selectedTableProduct.getVatValue3());
			selectedTableOtpis.setPurchasePriceWithoutVat(selectedTableProduct.getNabavnaCena()); 
			selectedTableOtpis.setPurchasePriceWithVat(selectedTableProduct.getNabavnaCena() + selectedTableProduct.getNabavnaCena() * selectedTableProduct.getVatValue3());
			try {
				// The quantity comes from the entry field, not from the row. If the text is not in
				// a form Double.parseDouble accepts, such as a comma decimal separator, the row
				// keeps its previous quantity.
				selectedTableOtpis.setQuantity(Double.parseDouble(tfQuantity.getText()));
			} catch (NumberFormatException e) {
			}
			selectedTableOtpis.setPurchasePriceWithoutVatSum(selectedTableOtpis.getQuantity() * selectedTableOtpis.getPurchasePriceWithoutVat());
			selectedTableOtpis.setPurchasePriceWithVatSum(selectedTableOtpis.getQuantity() * selectedTableOtpis.getPurchasePriceWithVat());
			selectedTableOtpis.setCurrentPrice(selectedTableProduct.getPrice());
			selectedTableOtpis.setCurrentPriceSumWithoutPDV(selectedTableOtpis.getQuantity() * (selectedTableProduct.getPrice() - selectedTableProduct.getPrice() * selectedTableProduct.getVatValue3()));
			selectedTableOtpis.setCurrentPriceSumWithPDV(selectedTableOtpis.getQuantity() * selectedTableProduct.getPrice());
			
			// Redraws all cells so the recalculated sums appear.
			cellEditEvent.getTableColumn().getTableView().refresh();
		});//end setOnEditCommit
		
		// Loads prices for the chosen product into od. When the selection is cleared, as after
		// each add, selectedProduct becomes null and the NullPointerException thrown on the next
		// line is caught, leaving od untouched.
		cbProduct.valueProperty().addListener((observable, oldValue, newValue) -> {
			selectedProduct = cbProduct.getSelectionModel().getSelectedItem();
			
			try {
				selectedProduct.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection());
				selectedProduct.getNabavnaCenaOtpis(controller.getSettings().getConnection());
				
				od.setProduct(selectedProduct);
				od.setVat(selectedProduct.getVatValue3());
				od.setPurchasePriceWithVat(selectedProduct.getNabavnaCena());
				od.setPurchasePriceWithoutVat(round2Decimals(selectedProduct.getNabavnaCenaBezPopusta()));
				try {
					od.setQuantity(Double.parseDouble(tfQuantity.getText()));
				} catch (NumberFormatException e) {
				}
				// Setting the text here does not reach od through the sell price text listener,
				// because that field is not focused. The price is therefore also stored directly
				// two lines below.
				tfSellPrice.setText(Settings.getNumberFormat(2, true).format(selectedProduct.getPrice()));
				od.setPurchasePriceWithoutVatSum(round2Decimals(od.getQuantity() * od.getPurchasePriceWithoutVat()));
				od.setPurchasePriceWithVatSum(round2Decimals(od.getQuantity() * od.getPurchasePriceWithVat()));
				od.setCurrentPrice(selectedProduct.getPrice());
				od.setCurrentPriceSumWithoutPDV(round2Decimals(od.getQuantity() * (selectedProduct.getPrice() - selectedProduct.getPrice() * od.getVat())));
				od.setCurrentPriceSumWithPDV(od.getQuantity() * selectedProduct.getPrice());
			} catch (NullPointerException e) {

			}
		});

		cbProductAutoComplete = new AutoCompleteCBWithoutProducts<Product>(cbProduct, controller, department.getDepartmentID(), ScreensController.FILTER_ALL, tfQuantity);
		// The rows loaded here are the same objects added to the table, so edits made in table
		// cells change the entries of otpisDetailsList.
		otpisDetailsList = OtpisDetailes.getlist(otpis, controller);
		for(OtpisDetailes otpisDetailes : otpisDetailsList){
			tableOtpisDetails.getItems().add(otpisDetailes);
		}
		
		tfQuantity.setTextFormatter(new TextFormatter<Double>(Settings.getDoubleFilterWithDecimal()));
		// The quantity starts as zero, formatted with four decimals.
		tfQuantity.setText(Settings.getNumberFormat(4, true).format(0L));
		tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// Backspace on an empty quantity field moves focus back to the product combo box.
				// Consuming the event stops any further handling of the key.
				if(event.getCode().equals(KeyCode.BACK_SPACE) && tfQuantity.getText().equals("")){
					event.consume();
					cbProduct.requestFocus();
				}
			}
		});
		tfQuantity.focusedProperty().addListener(((observable, oldValue, newValue)->{
			// On focus loss the text is replaced with od's quantity, formatted with four decimals,
			// so whatever was typed is shown in normal form.
			if(oldValue){
				tfQuantity.setText(Settings.getNumberFormat(4, true).format(od.getQuantity()) + "");
			}
		}));
		// A typed "." is swapped for the locale's decimal separator. For example, with a comma
		// locale, "2." becomes "2,", and that setText fires this listener again. od is updated
		// only while the field is focused, so the resets to zero done elsewhere leave the draft
		// quantity alone.
		tfQuantity.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if(newValue.length() > 0){
					if(newValue.substring(newValue.length() - 1).equals(".")){
						tfQuantity.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
					}
					if(tfQuantity.isFocused()){
						od.setQuantity(Settings.getNumberFormat(8, true).parse(newValue).doubleValue());
					}
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		});
		
		tfSellPrice.setTextFormatter(new TextFormatter<Double>(Settings.getDoubleFilterWithDecimal()));
		tfSellPrice.setText(Settings.getNumberFormat(2, true).format(0L));
		// Works like the quantity listener, but updates od's current price with two decimals.
		// Empty text is parsed as well; the resulting ParseException is printed and the previous
		// price is kept.
		tfSellPrice.textProperty().addListener((observable, oldValue, newValue) -> {
			try {
				if(newValue.length() > 0 && newValue.substring(newValue.length() - 1).equals(".")){
					tfSellPrice.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
				}
				if(tfSellPrice.isFocused()){
					od.setCurrentPrice(Settings.getNumberFormat(2, true).parse(newValue).doubleValue());
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		});		
		tfSellPrice.focusedProperty().addListener(((observable, oldValue, newValue)->{
			// On focus loss the text is reformatted from od's current price.
			if(oldValue){
				try {
					tfSellPrice.setText(Settings.getNumberFormat(2, true).format(od.getCurrentPrice()) + "");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}));
		tfSellPrice.setOnKeyPressed(keyEvent -> {
			// Tab in the sell price field adds the draft row and returns focus to the product
			// combo box, so rows can be entered from the keyboard. Consuming the event keeps Tab
			// from moving focus again.
			if(keyEvent.getCode().equals(KeyCode.TAB)){
				cbProduct.requestFocus();
				actionAddOtpisDetails(null);
				keyEvent.consume();
			}
		});
		
		deletedItems.clear();
		tfNapomena.setText(otpis.getComment());

		// Taking these controls out of focus traversal lets Tab move among the entry fields
		// without stopping on buttons, the date picker, the comment or the table.
		tfNapomena.setFocusTraversable(false);
		btnSacuvaj.setFocusTraversable(false);
		dpDate.setFocusTraversable(false);
		btnOdustani.setFocusTraversable(false);
		btnAdd.setFocusTraversable(false);
		btnRemove.setFocusTraversable(false);
		btnImportXml.setFocusTraversable(false);
		btnSacuvajNovo.setFocusTraversable(false);
		btnNoviProizvod.setFocusTraversable(false);
		tableOtpisDetails.setFocusTraversable(false);
	}

	/**
	 * Returns no parameters; callers learn the outcome only through getModalResult.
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

	/**
	 * Called by the FXML loader before setParameter. The scene is not attached yet, so the Alt+S
	 * (save), Alt+A (save and new) and Alt+P (new product) accelerators are registered later
	 * through Platform.runLater.
	 */
	public void initialize(){
		
		Platform.runLater(() -> btnSacuvaj.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.S, KeyCodeCombination.ALT_DOWN), () -> btnSacuvaj.fire()));
		Platform.runLater(() -> btnSacuvajNovo.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.A, KeyCodeCombination.ALT_DOWN), () -> btnSacuvajNovo.fire()));
		Platform.runLater(() -> btnNoviProizvod.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.P, KeyCodeCombination.ALT_DOWN), () -> btnNoviProizvod.fire()));
		
		// Every change to the filter text rebuilds the table from otpisDetailsList.
		tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
			loadDetails();
		});

		// The quantity column shows two decimals and can be edited in place.
		DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);
		tcQuantity.setCellValueFactory(new PropertyValueFactory<Object, Double>("quantity"));
		tcQuantity.setCellFactory(cellFactory);
		// A quantity edit recomputes the four sums from the row's stored prices, rounded to two
		// decimals. Example: quantity 3, current price 50 and VAT 0.2 give 3 × (50 − 10) = 120
		// without PDV and 150 with PDV.
		tcQuantity.setOnEditCommit(cellEditEvent -> {
			
			OtpisDetailes selectedTableOtpis = (OtpisDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
			selectedTableOtpis.setQuantity((double) cellEditEvent.getNewValue());
			
			selectedTableOtpis.setPurchasePriceWithoutVatSum(round2Decimals(selectedTableOtpis.getQuantity() * selectedTableOtpis.getPurchasePriceWithoutVat()));
			selectedTableOtpis.setPurchasePriceWithVatSum(round2Decimals(selectedTableOtpis.getQuantity() * selectedTableOtpis.getPurchasePriceWithVat()));
			selectedTableOtpis.setCurrentPriceSumWithoutPDV(round2Decimals(selectedTableOtpis.getQuantity() * (selectedTableOtpis.getCurrentPrice() - selectedTableOtpis.getCurrentPrice() * selectedTableOtpis.getProduct().getVatValue3())));
			selectedTableOtpis.setCurrentPriceSumWithPDV(round2Decimals(selectedTableOtpis.getQuantity() * (selectedTableOtpis.getCurrentPrice())));
			
			cellEditEvent.getTableColumn().getTableView().refresh();
		});
		makeHeaderWrappable(tcQuantity);
		
		tcPriceWithoutVatAndDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("purchasePriceWithoutVat"));
		makeHeaderWrappable(tcPriceWithoutVatAndDiscount);
		tcPriceWithVatAndDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("purchasePriceWithVat"));
		makeHeaderWrappable(tcPriceWithVatAndDiscount);
		tcSumWithoutPDV.setCellValueFactory(new PropertyValueFactory<Object, Double>("purchasePriceWithoutVatSum"));
		makeHeaderWrappable(tcSumWithoutPDV);
		tcSumWithPDV.setCellValueFactory(new PropertyValueFactory<Object, Double>("purchasePriceWithVatSum"));
		makeHeaderWrappable(tcSumWithPDV);
		tcCurrentPriceSumWithoutPDV.setCellValueFactory(new PropertyValueFactory<Object, Double>("currentPriceSumWithoutPDV"));
		makeHeaderWrappable(tcCurrentPriceSumWithoutPDV);
		tcCurrentPriceSumWithPDV.setCellValueFactory(new PropertyValueFactory<Object, Double>("currentPriceSumWithPDV"));
		makeHeaderWrappable(tcCurrentPriceSumWithPDV);
		tcSellPrice.setCellValueFactory(new PropertyValueFactory<Object, Double>("currentPrice"));
		makeHeaderWrappable(tcSellPrice);
		Settings.makeHeaderWrappable(tcSellPrice);
	}

	@FXML
	public void actionClose(ActionEvent event) {
		
		// Closing discards all edits; nothing is written to the database.
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	/**
	 * Runs every write in one transaction: the header first, then the deletions, then the row
	 * updates and inserts. Any SQLException rolls the whole save back, and autocommit is switched
	 * back on in every case.
	 */
	@FXML
	public void actionSave(ActionEvent event) {
		
		ArrayList<OtpisDetailes> insertedItems = new ArrayList<>();
		// The ID is kept so a failed save can restore the document to the ID it had before the
		// attempt.
		long documentID = otpis.getDocumentID();
		try {
			controller.getSettings().getConnection().setAutoCommit(false);
			
			otpis.setDate(Settings.DatefromLocalDateTime(dpDate.getDateTimeValue()));
			otpis.setComment(tfNapomena.getText());
			
			// The header is written before the rows, because new rows take otpis.getDocumentID()
			// as their document ID.
			if(otpis.getDocumentID() > 0){
				otpis.update(controller);
			}else{
				otpis.insert(controller);
			}
			
			for(int i = 0; i < deletedItems.size(); i++){
				if(deletedItems.get(i).getDocumentDetailsID() > 0){
					deletedItems.get(i).delete(controller.getSettings().getConnection());
				}else{
					// Rows never stored (ID of zero or less) need no delete. Decrementing i keeps
					// the loop from skipping the element that shifts into the removed slot.
					deletedItems.remove(i);
					i--;
				}
			}
			
			for(int i = 0; i < otpisDetailsList.size(); i++){
				OtpisDetailes tableItem = otpisDetailsList.get(i);
				if(tableItem.getDocumentDetailsID() > 0){
					if(tableItem.getProduct() != null){
						tableItem.update(controller);
					}
				}else{
					// Rows without a product are neither inserted nor updated. Inserted rows are
					// recorded so their IDs can be reset if the transaction fails.
					if(tableItem.getProduct() != null){
						tableItem.setDocumentID(otpis.getDocumentID());
						Long id = tableItem.insert(controller);
						tableItem.setDocumentDetailsID(id);
						insertedItems.add(tableItem);
					}
				}
			}
			controller.getSettings().getConnection().commit();
			
			// The button that fired decides the result. Alt+A fires btnSacuvajNovo, so it yields
			// MODAL_RESULT_OK_NEW.
			if(event.getSource() == btnSacuvajNovo){
				modalResult = ScreensController.MODAL_RESULT_OK_NEW;
				((Stage) rootPane.getScene().getWindow()).close();
			}else{
				modalResult = ScreensController.MODAL_RESULT_OK;
				((Stage) rootPane.getScene().getWindow()).close();
			}
		} catch (SQLException e1) {
			try {
				controller.getSettings().getConnection().rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// After the rollback, the document ID and the inserted rows' IDs (set back to -1) mark
			// them as unsaved again, so a retry inserts them once more.
			otpis.setDocumentID(documentID);
			for (OtpisDetailes item : insertedItems) {
				item.setDocumentDetailsID(-1L);
			}
			e1.printStackTrace();
			controller.alert("Greška", "Otpis nije sačuvan", rootPane.getScene().getWindow());
		}finally{
			try {
				controller.getSettings().getConnection().setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@FXML
	public void actionAdd(ActionEvent event) {
		actionAddOtpisDetails(event);
	}
	
	/**
	 * Expects a product chosen in cbProduct, because selectedProduct is read directly. The draft's
	 * sums are recomputed from the current quantity and price, copied into a new unsaved row with
	 * ID -1, and rounded to two decimals. The row is added to the full list, and then the draft
	 * and the input fields are reset.
	 */
	public void actionAddOtpisDetails(ActionEvent event){
		OtpisDetailes otpisDetails = new OtpisDetailes();
		otpisDetails.setDocumentDetailsID(-1L);
		otpisDetails.setProduct(od.getProduct());
		try {
			od.setQuantity(Double.parseDouble(tfQuantity.getText()));
		} catch (NumberFormatException e) {
		}
		tfSellPrice.setText(Settings.getNumberFormat(2, true).format(selectedProduct.getPrice()));
		od.setPurchasePriceWithoutVatSum(round2Decimals(od.getQuantity() * od.getPurchasePriceWithoutVat()));
		od.setPurchasePriceWithVatSum(round2Decimals(od.getQuantity() * od.getPurchasePriceWithVat()));
		od.setCurrentPrice(selectedProduct.getPrice());
		od.setVat(selectedProduct.getVatValue3());
		od.setCurrentPriceSumWithoutPDV(round2Decimals(od.getQuantity() * (selectedProduct.getPrice() - selectedProduct.getPrice() * od.getVat())));
		od.setCurrentPriceSumWithPDV(od.getQuantity() * selectedProduct.getPrice());		
		otpisDetails.setQuantity(od.getQuantity());
		otpisDetails.setPurchasePriceWithoutVat(round2Decimals(od.getPurchasePriceWithoutVat()));
		otpisDetails.setPurchasePriceWithVat(round2Decimals(od.getPurchasePriceWithVat()));
		otpisDetails.setPurchasePriceWithoutVatSum(round2Decimals(od.getPurchasePriceWithoutVatSum()));
		otpisDetails.setPurchasePriceWithVatSum(round2Decimals(od.getPurchasePriceWithVatSum()));
		otpisDetails.setCurrentPrice(od.getCurrentPrice());
		otpisDetails.setCurrentPriceSumWithoutPDV(round2Decimals(od.getCurrentPriceSumWithoutPDV()));
		otpisDetails.setCurrentPriceSumWithPDV(round2Decimals(od.getCurrentPriceSumWithPDV()));
		otpisDetails.setVat(od.getVat());
		otpisDetailsList.add(otpisDetails);
		// Clearing the filter makes sure the new row is visible. The explicit loadDetails call
		// covers the case where the filter was already empty and the text listener did not fire.
		tfFilter.setText("");
		loadDetails();
		od = new OtpisDetailes();
		cbProduct.getSelectionModel().clearSelection();
		tfQuantity.setText(Settings.getNumberFormat(4, true).format(0L));
		tfSellPrice.setText(Settings.getNumberFormat(2, true).format(0L));
	}

	/**
	 * Opens the add-product dialog over this window, passing the shared controller; it does so
	 * only when a department is set.
	 */
	@FXML
	public void actionNewProduct(ActionEvent event) {
		if(department != null){
			HashMap<String, Object> hm2 = new HashMap<>();
			hm2.put("controller", controller);
			int result = controller.showModalDialog("Dodavanje artikla", ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT, hm2, rootPane.getScene().getWindow());
			if(result == ScreensController.MODAL_RESULT_OK){			
			}	
		}
	}

	/**
	 * Moves the selected row into deletedItems and out of both the full list and the table, so the
	 * next save deletes it from the database if it was stored.
	 */
	@FXML
	public void actionRemove(ActionEvent event) {
		if(tableOtpisDetails.getSelectionModel().getSelectedItem() != null){
			deletedItems.add(tableOtpisDetails.getSelectionModel().getSelectedItem());
			otpisDetailsList.remove(tableOtpisDetails.getSelectionModel().getSelectedItem());		
			tableOtpisDetails.getItems().remove(tableOtpisDetails.getSelectionModel().getSelectedItem());
		}
		tfFilter.setText("");
		loadDetails();
	}
	
	/**
	 * Rebuilds the table from otpisDetailsList using the filter mode, so every row must have a
	 * product. FILTER_ALL matches the name or code as a case-insensitive substring, or the last
	 * barcode as an exact-case substring. FILTER_BARCODE needs an exact barcode match, and
	 * FILTER_CODE needs an exact code match ignoring case. An empty filter shows all rows.
	 * Example: "ab" matches the name "Tabla" under FILTER_ALL, but under FILTER_CODE it matches
	 * only the code "AB".
	 */
	private void loadDetails(){
		tableOtpisDetails.getItems().clear();
		for(int i = 0; i < otpisDetailsList.size(); i++){
			
			if(cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_ALL)){
				
				if(otpisDetailsList.get(i).getProduct().getName().toLowerCase().contains(tfFilter.getText().toLowerCase()) || 
						(otpisDetailsList.get(i).getProduct().getBarcodeLast() != null && otpisDetailsList.get(i).getProduct().getBarcodeLast().contains(tfFilter.getText())) || 
						(otpisDetailsList.get(i).getProduct().getCode() != null && otpisDetailsList.get(i).getProduct().getCode().toLowerCase().contains(tfFilter.getText().toLowerCase())) 
						|| tfFilter.getText().equals("")){
					
					tableOtpisDetails.getItems().add(otpisDetailsList.get(i));
				}
			}else if(cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_BARCODE)){
				
				if((otpisDetailsList.get(i).getProduct().getBarcodeLast() != null && otpisDetailsList.get(i).getProduct().getBarcodeLast().equals(tfFilter.getText()) || tfFilter.getText().equals(""))){
					
					tableOtpisDetails.getItems().add(otpisDetailsList.get(i));
				}
			}else if(cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_CODE))
				if((otpisDetailsList.get(i).getProduct().getCode() != null && otpisDetailsList.get(i).getProduct().getCode().toLowerCase().equals(tfFilter.getText().toLowerCase()) || tfFilter.getText().equals(""))){
					
					tableOtpisDetails.getItems().add(otpisDetailsList.get(i));
			}
		}
	}
	
	/**
	 * Lets the user pick a CSV file and reads it on a background Task, adding one row for each
	 * data line with a nonzero quantity. The table is refreshed when the task succeeds.
	 */
	@FXML
	private void actionImport(){
		
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		nf.setGroupingUsed(false);
		
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Import otpisa");

		//Set extension filter
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
		
		//Show open file dialog
		File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());
		if(file != null){
			
			Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku...", rootPane.getScene().getWindow());
			ArrayList<String> unexistedProducts = new ArrayList<>();

			Task<Void> loadingCsvTask = new Task<Void>() {

				@Override
				protected Void call() throws Exception {
					
				    String line = "";
				    	
				    String[] colNames = null;
					
				    int colQuantity = -1;
					int colBarcode = -1;					
					
					int counterRow=0;				
					try {
						// The file is read as UTF-8, with fields separated by ";".
						BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
						while((line = bf.readLine()) != null){
							colNames = line.split(";");						
							if(counterRow == 0){
								// prvi red je zaglavlje: trazimo kolone kolicine i bar koda prema podesavanjima importa
								for(int i=0;i<colNames.length;i++){
									for(CsvImport csvImport : CsvImport.getList(controller, csvImportType.getImportCsvTypeId())){
										if(csvImport.getCsvName().equals("Kolicina") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())){
											colQuantity = i;
										}
										if(csvImport.getCsvName().equals("Bar Kod") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())){
											colBarcode = i;								
										}
									}
								}
							}else{
								Product p = Product.getByBarcode(colNames[colBarcode],controller.getSettings().getConnection());
								OtpisDetailes otpisDetails = new OtpisDetailes();
								otpisDetails.setDocumentDetailsID(-1L);
								otpisDetails.setProduct(p);
								
								// Quantities are parsed as decimal numbers, so a value like "2.5"
								// is accepted; an empty value throws, and the whole task ends in
								// the failed handler.
								double quantity = Double.parseDouble(colNames[colQuantity]);
								
								// Lines with a zero quantity add no row.
								if(quantity != 0){
									otpisDetails.setQuantity(quantity);
									
									// Prices are loaded as they stood before the date chosen in
									// the picker, and the sums are computed the same way as for a
									// row added by hand.
									p.getCurrentPriceBeforeDatePrijemnica(Settings.fromLocalDate(dpDate.getValue()), department.getDepartmentID(), controller.getSettings().getConnection());
									p.getNabavnaCenaOtpis(controller.getSettings().getConnection());
									otpisDetails.setPurchasePriceWithVat(round2Decimals(p.getNabavnaCena()));
									otpisDetails.setPurchasePriceWithoutVat(round2Decimals(p.getNabavnaCenaBezPopusta()));
									otpisDetails.setCurrentPrice(p.getPrice());
									otpisDetails.setVat(p.getVatValue3());
									otpisDetails.setPurchasePriceWithoutVatSum(round2Decimals(otpisDetails.getQuantity() * otpisDetails.getPurchasePriceWithoutVat()));
									otpisDetails.setPurchasePriceWithVatSum(round2Decimals(otpisDetails.getQuantity() * otpisDetails.getPurchasePriceWithVat()));
									otpisDetails.setCurrentPriceSumWithoutPDV(round2Decimals(otpisDetails.getQuantity() * (otpisDetails.getCurrentPrice() - otpisDetails.getCurrentPrice() * otpisDetails.getVat())));
									otpisDetails.setCurrentPriceSumWithPDV(round2Decimals(otpisDetails.getQuantity() * (otpisDetails.getCurrentPrice())));
									otpisDetailsList.add(otpisDetails);
								}					
							}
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
			// Task runs its succeeded and failed handlers on the JavaFX thread, so the UI is
			// updated there. Either handler hides the progress stage.
			loadingCsvTask.setOnSucceeded(event -> {
				taskUpdateStage.hide();
				loadDetails();
				if(unexistedProducts.size() > 0){
					controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
				}
			});
			loadingCsvTask.setOnFailed(event -> {
				taskUpdateStage.hide();
				controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
			});
			loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
				if(newValue != null){
					newValue.printStackTrace();
				}
			});
			
			// The import runs on a plain new thread, keeping the dialog responsive while the file
			// is read.
			new Thread(loadingCsvTask).start();
		}
	}

	/**
	 * Replaces the header text with a wrapping label inside a StackPane. The pane's width follows
	 * the column width minus one pixel, so the header text rewraps as the column is resized.
	 */
	private void makeHeaderWrappable(TableColumn<Object, Double> col) {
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
	 * Rounds to two decimals with Math.round, which rounds halves upward. Example: 12.3456 becomes
	 * 1234.56, then 1235, then 12.35.
	 */
	private double round2Decimals(double x){
		return Math.round(x * 100.0) / 100.0;
	}
	
}
