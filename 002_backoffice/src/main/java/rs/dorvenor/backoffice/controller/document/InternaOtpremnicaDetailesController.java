/*
 * Runs the edit dialog for an internal dispatch document: a header (number, date, person, note)
 * and a list of line items, each priced from a purchase price, a VAT multiplier, an optional
 * discount and a new sell price with a margin. The FXML loader calls initialize first, which only
 * sets up table columns and UI helpers; setParameter must follow, since it supplies the
 * ScreensController, the connection and the document and wires all entry fields. One scratch item,
 * pd, holds the line being typed, and the price fields keep it and each other in sync through
 * listeners that act only while their own field has focus. actionAddPrijemnicaDetails copies pd
 * into the row list and splits off any write-off share, and actionSave writes the header, rows and
 * an optional write-off document inside one transaction.
 */
package rs.dorvenor.backoffice.controller.document;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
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
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.backoffice.gui.ComboBoxCellFactory;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.document.Otpis;
import rs.dorvenor.master.dal.document.OtpisDetailes;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.document.PrijemnicaDetailes;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.gui.AutoCompleteComboBoxListenerNew;
import rs.dorvenor.master.gui.DoubleTableCellFactory;
import rs.dorvenor.renameconnection.ChangeConnection;

public class InternaOtpremnicaDetailesController implements DialogController{
    
    /**
     * Supplied by setParameter and used for settings, the connection, the current user and point
     * of sale, alerts and modal dialogs.
     */
    ScreensController controller;
    /**
     * Read by the caller through getModalResult; actionSave sets it to MODAL_RESULT_OK and
     * actionClose to MODAL_RESULT_CANCEL.
     */
    int modalResult;
    /**
     * Flipped by toggleNapomena; initialize sets it to true and then toggles once, so the note
     * area starts hidden.
     */
    boolean napomenaVidljiva;
    /**
     * The model of all rows. The table only shows the subset that loadDetails lets through the
     * filter, while calculateSum and actionSave walk this full list.
     */
    ObservableList<PrijemnicaDetailes> prijemniceDetailsList;
    /**
     * Write-off shares split off by actionAddPrijemnicaDetails; if any exist on save, they are
     * written under a new Otpis document.
     */
    ObservableList<OtpisDetailes> prijemniceDetailsOtpisList=FXCollections.observableArrayList();
    ArrayList<Product> productList;
    /**
     * Rows removed by actionRemove; on save those with a positive details ID are deleted from the
     * database.
     */
    ArrayList<PrijemnicaDetailes> deletedItems;
    rs.dorvenor.master.dal.Object objekat;
    Department department; 
    AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
    ComboBoxCellFactory cbCellFactory;
    double ukupno =0;
    @FXML private BorderPane rootPane;
    @FXML private GridPane gpNapomena;
    @FXML private TextField tfNumber, tfFilter, tfQuantity, tfNabavnaCena, tfNabavnaCenaSaPDVom, tfUkupnaNabavnaCena,
                            tfUkupnaNabavnaCenaSaPDVom, tfRabat, tfSellPrice, tfMargin;
    @FXML private Label labelNapomena, lblSumQuantity, lblSum, lblSumWithDiscount, lblSumWithVat, lblSumSellPrice;
    @FXML private ComboBox<Person> cbPerson;
    @FXML private ComboBox<Product> cbProduct;
    @FXML private ComboBox<String> cbFilter;
    @FXML private Button btnAdd, btnNapomena, btnRemove, btnSacuvaj, btnOdustani, btnNoviProizvod;
    @FXML private TextArea taNapomena;
    @FXML private TableView<PrijemnicaDetailes> tablePrijemniceDetails;
    @FXML private TableColumn<Object, Product> tcProduct;
    @FXML private TableColumn<Object, Double> tcQuantity, tcPurchasePriceWithoutRabat, tcDiscount, tcSumWithDiscount,
                                                tcSumWithVat, tcSellPrice, tcMargin;
    @FXML private TableColumn<PrijemnicaDetailes, String> tcJedinicaMere;
    @FXML private TableColumn<PrijemnicaDetailes, Product> tcVat;
    @FXML private DatePicker dpDeliveryDate;
    /**
     * Snapshots taken by getOldValuesForFields in dot-decimal form; the discount listener parses
     * oldValuePurchaseValueWithPdv as its starting gross total.
     */
    private String oldValuePurchasePrice, oldValuePurchaseValueWithPdv;
    private SimpleDateFormat sdf;
    /**
     * Current date reduced to whole days in setParameter by formatting and reparsing it.
     */
    private Date date2;
    private LocalDate currentDataDate;
    /**
     * The document being edited; a new Document is created when the caller passes none.
     */
    private Document   otpremnica;
    private Connection connection;
    private Product selectedProduct;
    /**
     * Scratch line item behind the entry fields. Every price listener reads and writes it, and
     * actionAddPrijemnicaDetails copies it into a fresh row; pd itself is never replaced, so
     * values not overwritten carry over to the next entry.
     */
    private PrijemnicaDetailes pd;
    /**
     * Only carries the document ID into PrijemnicaDetailes.getlist.
     */
    private Prijemnica pr;
    /**
     * Cached person; once set by setParameter, the product listener or actionSave, it is not read
     * again from cbPerson.
     */
    private Person person;
    /**
     * When documentLockIsActive is true, the date listener on new documents rejects this day and
     * any earlier day.
     */
    private LocalDate lastDocumentLockDate;
    private boolean documentLockIsActive;

    /**
     * Receives "controller", "otpremnica", "lastDocumentLockDate" and "object" from the caller and
     * builds the whole editing state. For a new document it fixes today's date, computes the next
     * number and adds the lock-checking date listener; for an existing one it loads header and
     * rows. It then attaches the listeners that link quantity, net and gross unit price, net and
     * gross totals, discount, sell price and margin through pd.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");
        otpremnica=(Document) parameter.get("otpremnica");
        connection=controller.getSettings().getConnection();
        lastDocumentLockDate= (LocalDate) parameter.get("lastDocumentLockDate");
        // Boolean.parseBoolean yields false for a missing setting or any text other than "true" in
        // any letter case, so the lock is off unless set explicitly.
        documentLockIsActive=Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
        prijemniceDetailsList = FXCollections.observableArrayList();
        deletedItems = new ArrayList<>();
        btnRemove.setDisable(false);
        // For these two program kinds the default stylesheets are replaced with the two listed
        // ones.
        if(controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        cbPerson.setItems(Person.getListByCategory(PersonCategory.INTERN_BUYER, true, controller.getSettings().getConnection()));
        // The listener object is built only for its effect on cbPerson and is not kept.
        new AutoCompleteComboBoxListenerNew(cbPerson);
        pd = new PrijemnicaDetailes();
        cbFilter.getItems().addAll(ScreensController.FILTER_ALL, ScreensController.FILTER_CODE, ScreensController.FILTER_BARCODE);
        cbFilter.getSelectionModel().selectFirst();
        // Both cbProductAutoComplete and cbCellFactory are created later in this method; the
        // handler only runs on a user choice, by which time both exist.
        cbFilter.setOnAction(event -> {
            cbProductAutoComplete.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
            cbCellFactory.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
        });
        objekat = (rs.dorvenor.master.dal.Object) parameter.get("object");
        try {
            // Department ID 1 is used for numbering, row loading, the autocomplete, stock values
            // and saving; on SQLException only the trace is printed.
            department= Department.getById(1, connection);
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        currentDataDate = LocalDate.now();
        date2 = new Date();
        if(otpremnica == null){ //ako podaci ne postoje, novi dokument u BD
            otpremnica = new Document();
            currentDataDate = LocalDate.now();
            // The date is set before numbering because getNextNumber takes it as an argument.
            dpDeliveryDate.setValue(currentDataDate);
            tfNumber.setText(String.valueOf(Document.getNextNumber(DocumentType.getByCode("IO", connection).getDocumentTypeID(), department, controller, dpDeliveryDate.getValue())));
            // Added only for new documents, so changing the date of a loaded document neither
            // checks the lock nor renumbers it. If the lock is on and the chosen day D is on or
            // before the lock day L, the picker is reset to L+1; that setValue fires this listener
            // again with a valid date, which renumbers, and the outer call then renumbers once
            // more.
            dpDeliveryDate.valueProperty().addListener((observable, oldDate, newDate) -> {
    			if (documentLockIsActive && (newDate.isEqual(lastDocumentLockDate) || newDate.isBefore(lastDocumentLockDate))) {
    				dpDeliveryDate.setValue(lastDocumentLockDate.plusDays(1));
					controller.alert("Upozorenje", "Ne možete izabrati datum za koji su zaključani dokumenti ",rootPane.getScene().getWindow());
    			}
    			// The number is recomputed for whatever date the picker now holds, using document
    			// type 14.
    			tfNumber.setText(String.valueOf(Document.getNextNumber(14, department, controller, dpDeliveryDate.getValue())));
            });
        }else{ // load postojeceg dokumenta iz BD
            pr =new Prijemnica();
            pr.setDocumentID(otpremnica.getDocumentID());
            tfNumber.setText(String.valueOf(otpremnica.getNumber()));
            dpDeliveryDate.setValue(Settings.fromDate(otpremnica.getDate()));
            person=Person.getById(otpremnica.getPersonID(), controller);
            cbPerson.getSelectionModel().select(person);
            // Rows are loaded for the department and added to the table as the same objects, so
            // cell edits in the table change the list entries that calculateSum and actionSave
            // use.
            prijemniceDetailsList=PrijemnicaDetailes.getlist(pr, department.getDepartmentID(), controller);
            for (PrijemnicaDetailes  pDetailes : prijemniceDetailsList) {
                tablePrijemniceDetails.getItems().add(pDetailes);
            }
     		// A loaded document already has its person selected, so product entry is enabled at
     		// once; otherwise the cbPerson handler below governs it.
     		cbProduct.setDisable(false);
        }
        // Formatting to yyyy-MM-dd and parsing back drops the time part, leaving date2 at midnight
        // of today.
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            String dateDDString = sdf.format(date2);
            date2 = sdf.parse(dateDDString);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        productList =  new ArrayList<>();
        // The cell factory starts from an empty product list copy together with the department and
        // current filter type.
        cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList), controller, department, cbFilter.getSelectionModel().getSelectedItem());
        tcProduct.setCellValueFactory(new PropertyValueFactory<>("Product"));
        tcProduct.setCellFactory(cbCellFactory);
        // After a product is picked in a cell, the table is refreshed so dependent cells redraw,
        // and the footer sums are recomputed.
        tcProduct.setOnEditCommit(cellEditEvent -> {
            cellEditEvent.getTableColumn().getTableView().refresh();
            calculateSum();
        });
        // Product entry needs a chosen person; an index of -1 means the selection is empty.
        cbPerson.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                if(cbPerson.getSelectionModel().getSelectedIndex()!=-1) {
                    cbProduct.setDisable(false);
                } else {
                    cbProduct.setDisable(true);
                }
            }
        });
        // Fills pd from the chosen product: sell price from price list 1 at the end of the work
        // day of the delivery date, purchase price, VAT multiplier, unit and margin. When the
        // selection is cleared, as after each add, the guard skips the lookup and the block reruns
        // with the previously selected product; a NullPointerException here is only printed.
        cbProduct.valueProperty().addListener((observable, oldValue, newValue) -> {
            if(cbProduct.getSelectionModel().getSelectedItem()!=null){
                selectedProduct =Product.getByID(cbProduct.getSelectionModel().getSelectedItem().getProductID(), controller);
            }
            try {
                // If no end of work day is found, the price lookup below uses the current moment
                // instead.
                LocalDateTime dateTime = WorkDay.getKrajaDanaZaDatum(Settings.fromLocalDate(dpDeliveryDate.getValue()), 1, controller);
                selectedProduct.setPrice(PriceListDetailes.getPreviousPrice(1L, selectedProduct.getProductID(), dateTime != null ? Settings.DatefromLocalDateTime(dateTime) : new Date(), controller.getSettings().getConnection()));
                // The return value is not used; getPurchacePrice is read from selectedProduct
                // below.
                selectedProduct.getPurchacePricePrijemnica(controller.getSettings().getConnection());
                pd.setProduct(Product.getByID(selectedProduct.getProductID(), controller));
                pd.setProductID(selectedProduct.getProductID());
                pd.setProductCode(pd.getProduct().getCode());
                pd.setProductName(pd.getProduct().getName());
                pd.setSellPrice(selectedProduct.getPrice());
                pd.setNewSellPrice(selectedProduct.getPrice());
                int index = cbPerson.getSelectionModel().getSelectedIndex();
                // The person is cached from the combo box on first use; an empty selection makes
                // index -1 and get throws an IndexOutOfBoundsException, which this catch does not
                // cover.
                if (person == null) person=cbPerson.getItems().get(index);
                if(person.getPersonVatTypeID()==2){ /// ako osoba nije u sistemu PDV-a podrazumeva se da ulazna cena bez pdv-a i PDV=0%
                    pd.getProduct().setVatID(3);
                    pd.setVat(1);
                } else {
                    // vat acts as a multiplier, since gross price = net price × vat, so a zero
                    // value is replaced by 1 to keep gross prices from becoming zero. Example: net
                    // 100 with vat 1.2 gives gross 120.
                    pd.setVat(selectedProduct.getVatValue()==0?1:selectedProduct.getVatValue());
                }
                pd.setJedinicaMere(Unit.getUnitById(selectedProduct.getUnitID(), controller.getSettings().getConnection()).getCode());
                // Without a stored purchase price the pd prices from the previous entry stay in
                // place.
                if(selectedProduct.getPurchacePrice()!=0){
                    pd.setPurchasePriceWithoutRabat(selectedProduct.getPurchacePrice());
                    pd.setPurchasePrice(selectedProduct.getPurchacePrice());
                    pd.setPrice(selectedProduct.getPurchacePrice()*pd.getVat());
                    // Discount is a percentage of the gross price: gross 120 with discount 10
                    // gives 120 − 12 = 108.
                    pd.setPriceWithDiscount(pd.getPrice() - (pd.getPrice()*pd.getDiscount()/100 ));
                }
                // Margin is a percentage over the discounted gross price, or over the product's
                // nabavna cena when that price is not positive. Example: new sell price 150 over
                // 120 gives (150 − 120) / 120 × 100 = 25.
                pd.setMargin(pd.getPriceWithDiscount()>0 ? ((pd.getNewSellPrice()-pd.getPriceWithDiscount())/pd.getPriceWithDiscount())*100 : ((pd.getNewSellPrice()-selectedProduct.getNabavnaCena())/selectedProduct.getNabavnaCena())*100);
                // None of these fields has focus here, so their text listeners skip the pd
                // recalculation and only reformat or call izracunajUkupno.
                tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePriceWithoutRabat()));
                tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPriceWithDiscount()));
                tfSellPrice.setText(Settings.getNumberFormat(4, true).format(selectedProduct.getPrice()));
                tfMargin.setText(Settings.getNumberFormat(4, true).format(pd.getMargin()));
            }catch (NullPointerException e){
                e.printStackTrace();
            }

        });
        cbProductAutoComplete = new AutoCompleteCBWithoutProducts<>(cbProduct, controller, department.getDepartmentID(), cbFilter.getSelectionModel().getSelectedItem(), tfQuantity);
        // otpremnica is set by now, so the header sums are filled as well as the labels.
        calculateSum();
        tfQuantity.setText("");
        // Backspace in an empty field returns focus to the product box; Enter adds the current
        // line and clears the quantity.
        tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent event) {
                if(event.getCode().equals(KeyCode.BACK_SPACE) && tfQuantity.getText().equals("")) {
                    event.consume();
                    cbProduct.requestFocus();
                }
                if(event.getCode().equals(KeyCode.ENTER)){
                    event.consume();
                    try{
                        actionAddPrijemnicaDetails(null);
                        tfQuantity.setText("");
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

            }
        });
        tfQuantity.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (oldValue){

            }
        });
        // Quantity is parsed with the 4-decimal locale format only while the field has focus, so
        // programmatic resets do not write pd. Empty text throws a ParseException that is printed,
        // skipping the totals but not izracunajUkupno.
        tfQuantity.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try{
                if(tfQuantity.isFocused()){
                    pd.setQuantity(Settings.getNumberFormat(4, true).parse(tfQuantity.getText().trim()).doubleValue());
                }
                if(newValue.length()>0){
                    // A typed "." is replaced by the locale decimal separator: with a comma
                    // separator, old text "12" plus "." becomes "12,", which fires this listener
                    // again.
                    if(newValue.substring(newValue.length()-1).equals(".")){
                        tfQuantity.setText(oldValue+ DecimalFormatSymbols.getInstance().getDecimalSeparator());
                    }
					// Totals are refreshed only when the purchase price field does not show the
					// literal "0,0000". Example: quantity 3, net 100, gross 120 give totals 300
					// and 360.
					if(!tfNabavnaCena.getText().equals("0,0000")) {
						pd.setSumPurchasePrice(pd.getQuantity() * pd.getPurchasePrice());
						pd.setSumWithVat(pd.getQuantity() * pd.getPrice());
						tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
						tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
					}
                }
            }catch (Exception e){
				e.printStackTrace();
            }
    		izracunajUkupno();
        });
        tfNabavnaCena.setTextFormatter(new TextFormatter<Double>(Settings.getDoubleFilterWithDecimal()));
        tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));
        // Backspace in an empty price field steps focus back along the entry chain: quantity, net
        // price, gross price, net total, and from the gross total and discount fields back to the
        // gross price and gross total.
        tfNabavnaCena.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfNabavnaCena.getText().equals("")) {
                keyEvent.consume();
                tfQuantity.requestFocus();
            }
        });
        // On every focus change the current field texts are snapshotted; on focus loss the field
        // is rewritten from pd in the canonical 4-decimal format.
        tfNabavnaCena.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            getOldValuesForFields(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(), tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());
            System.out.println(oldValuePurchasePrice + "Jovaaa");
            if (oldValue){
                try{
                    tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        });
        // Editing the net unit price drives every other price field. Example: net 100, vat 1.2,
        // quantity 3 give gross 120, net total 300 and gross total 360. The sibling setText calls
        // do not loop back, because those fields lack focus and skip their own recalculation.
        tfNabavnaCena.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try{
                // An empty text makes substring(-1) throw, which is ignored here.
                if(newValue.substring(newValue.length()-1).equals(".")){
                    tfNabavnaCena.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
            }catch(IndexOutOfBoundsException e){
            }
            if(tfNabavnaCena.isFocused()){
            	getOldValuesForFields(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(), tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());
				// The comma is swapped for a dot before Double.parseDouble, so "100,5" becomes
				// 100.5.
				pd.setPurchasePriceWithoutRabat(Double.parseDouble(newValue.replace(",", ".")));
				pd.setPurchasePrice(pd.getPurchasePriceWithoutRabat());
				pd.setPrice(pd.getPurchasePrice()*pd.getVat());
				// The discounted price is set equal to the gross price; the discount is applied
				// later when tfSellPrice loses focus.
				pd.setPriceWithDiscount(pd.getPurchasePrice()*pd.getVat());
				pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
				pd.setSumWithVat(pd.getQuantity()*pd.getPrice());
				tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
				tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
				tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
            }
            izracunajUkupno();
        });
        tfNabavnaCenaSaPDVom.setTextFormatter(new TextFormatter<Double>(Settings.getDoubleFilterWithDecimal()));
        tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));
        tfNabavnaCenaSaPDVom.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfNabavnaCenaSaPDVom.getText().equals("")) {
                keyEvent.consume();
                tfNabavnaCena.requestFocus();
            }
        });
        // On focus loss the field shows purchasePriceWithoutRabat × vat, the gross price before
        // any discount.
        tfNabavnaCenaSaPDVom.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
        	getOldValuesForFields(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(), tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());
            if (oldValue){
                try{
                    tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePriceWithoutRabat()*pd.getVat()));
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        });
        // Editing the gross unit price derives the net price by dividing by vat: gross 120 with
        // vat 1.2 gives net 100, and quantity 3 then gives totals 300 and 360.
        tfNabavnaCenaSaPDVom.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if(newValue.substring(newValue.length()-1).equals(".")){
                tfNabavnaCenaSaPDVom.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
            }
            if(tfNabavnaCenaSaPDVom.isFocused()){
                pd.setPrice(Double.parseDouble(newValue.replace(",", ".")));
                pd.setPriceWithDiscount(Double.parseDouble(newValue.replace(",", ".")));
                pd.setPurchasePriceWithoutRabat(pd.getPrice()/pd.getVat());
                pd.setPurchasePrice(pd.getPrice()/pd.getVat());
				pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
				pd.setSumWithVat(pd.getQuantity()*pd.getPrice());
				tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
				tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
				tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
			}
            izracunajUkupno();
        });
        tfUkupnaNabavnaCena.setTextFormatter(new TextFormatter<Double>(Settings.getDoubleFilterWithDecimal()));
        tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));
        tfUkupnaNabavnaCena.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfUkupnaNabavnaCena.getText().equals("")) {
                keyEvent.consume();
                tfNabavnaCenaSaPDVom.requestFocus();
            }
        });
        tfUkupnaNabavnaCena.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
        	getOldValuesForFields(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(), tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());
            if (oldValue){
                try{
                    tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        });
        // Editing the net total derives the unit prices from the quantity: total 300 over quantity
        // 3 gives net 100, gross 120 and gross total 360.
        tfUkupnaNabavnaCena.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if(newValue.substring(newValue.length()-1).equals(".")){
                tfUkupnaNabavnaCena.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
            }
            if(tfUkupnaNabavnaCena.isFocused()){
                pd.setSumPurchasePrice(Double.parseDouble(newValue.replace(",", ".")));
                pd.setPurchasePriceWithoutRabat(pd.getSumPurchasePrice()/pd.getQuantity());
                pd.setPurchasePrice(pd.getSumPurchasePrice()/pd.getQuantity());
                pd.setPrice(pd.getPurchasePrice()*pd.getVat());
                pd.setPriceWithDiscount(pd.getPurchasePrice()*pd.getVat());
                pd.setSumWithVat(pd.getSumPurchasePrice()*pd.getVat());
				tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
				tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
				tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
			}
            izracunajUkupno();
        });
        tfUkupnaNabavnaCenaSaPDVom.setTextFormatter(new TextFormatter<Double>(Settings.getDoubleFilterWithDecimal()));
        tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));
        tfUkupnaNabavnaCenaSaPDVom.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfUkupnaNabavnaCenaSaPDVom.getText().equals("")) {
                keyEvent.consume();
                tfNabavnaCenaSaPDVom.requestFocus();
            }
        });
        tfUkupnaNabavnaCenaSaPDVom.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
        	getOldValuesForFields(tfNabavnaCenaSaPDVom.getText(), tfNabavnaCena.getText(), tfUkupnaNabavnaCenaSaPDVom.getText(), tfUkupnaNabavnaCena.getText());
            if (oldValue){
                try{
                    tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        });
        // Editing the gross total first removes VAT and then divides by quantity: 360 with vat 1.2
        // and quantity 3 gives net total 300 and net price 100.
        tfUkupnaNabavnaCenaSaPDVom.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try{
                if(newValue.substring(newValue.length()-1).equals(".")){
                    tfUkupnaNabavnaCenaSaPDVom.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
            }catch(IndexOutOfBoundsException e){

            }
            if(tfUkupnaNabavnaCenaSaPDVom.isFocused()){
                pd.setSumWithVat(Double.parseDouble(newValue.replace(",", ".")));
                pd.setSumPurchasePrice(pd.getSumWithVat()/pd.getVat());
                pd.setPurchasePriceWithoutRabat(pd.getSumPurchasePrice()/pd.getQuantity());
                pd.setPurchasePrice(pd.getSumPurchasePrice()/pd.getQuantity());
                pd.setPrice(pd.getPurchasePrice()*pd.getVat());
                pd.setPriceWithDiscount(pd.getPurchasePrice()*pd.getVat());
				tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
				tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
				tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
			}
            izracunajUkupno();
        });
        tfRabat.setTextFormatter(new TextFormatter<Double>(Settings.getDoubleFilterWithDecimal()));
        tfRabat.setText(Settings.getNumberFormat(2, true).format(0));
        tfRabat.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE) && tfRabat.getText().equals("")) {
                keyEvent.consume();
                tfUkupnaNabavnaCenaSaPDVom.requestFocus();
            }
        });
        tfRabat.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (oldValue){
                try{
                    tfRabat.setText(Settings.getNumberFormat(2, true).format(pd.getDiscount())+"");
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        });
        // Each discount keystroke rebuilds the prices from the gross total snapshotted when a
        // price field last changed focus, so successive keystrokes start from the same base
        // instead of compounding. The new discount is only stored at the end; the price reduction
        // itself happens when tfSellPrice loses focus.
        tfRabat.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try{
                if(newValue.substring(newValue.length()-1).equals(".")){
                    tfRabat.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
            }catch(IndexOutOfBoundsException e){

            }
            if(tfRabat.isFocused()){
            	// The snapshot is already dot-decimal: "1.234,50" was stored as "1234.50" by
            	// getOldValuesForFields.
            	pd.setSumWithVat(Double.parseDouble(oldValuePurchaseValueWithPdv));
                pd.setSumPurchasePrice(pd.getSumWithVat()/pd.getVat());
                pd.setPurchasePriceWithoutRabat(pd.getSumPurchasePrice()/pd.getQuantity());
                pd.setPurchasePrice(pd.getSumPurchasePrice()/pd.getQuantity());
				pd.setPrice(pd.getPurchasePrice()*pd.getVat());
				pd.setPriceWithDiscount(pd.getPurchasePrice()*pd.getVat());
				tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
				tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
				tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
				tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
                pd.setDiscount(Double.parseDouble(newValue.replace(",", ".")));
            }
            izracunajUkupno();
        });
        tfSellPrice.setTextFormatter(new TextFormatter<Double>(Settings.getDoubleFilterWithDecimal()));
        tfSellPrice.setText(Settings.getNumberFormat(2, true).format(0));
        // The length check keeps a lone "." from being rewritten; a focused edit parses the
        // 2-decimal locale format into the new sell price and recomputes the margin.
        tfSellPrice.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try {
                if(newValue.length()>=2 && newValue.substring(newValue.length()-1).equals(".")){
                    tfSellPrice.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
                if(tfSellPrice.isFocused()){
                    pd.setNewSellPrice(Settings.getNumberFormat(2,true).parse(newValue).doubleValue());
                    izracunajMarzu();
                }
            }catch(ParseException e) {
                e.printStackTrace();
            }
        });
        // On focus loss a non-zero discount is applied to the net price and all derived values.
        // Example: net 100, discount 10, quantity 3, vat 1.2 give net 90, net total 270, gross
        // 108, gross total 324 and a discounted gross of 108 − 10.8 = 97.2.
        tfSellPrice.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (oldValue){
                try{
                    tfSellPrice.setText(Settings.getNumberFormat(2, true).format(pd.getNewSellPrice())+"");
                    if(pd.getDiscount()!=0){
                        pd.setPurchasePrice(pd.getPurchasePrice()-(pd.getPurchasePrice()*pd.getDiscount()/100));
                        tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()));
                        pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
                        tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()));
                        pd.setSumWithVat(pd.getSumPurchasePrice()*pd.getVat());
                        pd.setPrice(pd.getPurchasePrice()*pd.getVat());
	                    pd.setPriceWithDiscount(pd.getPrice()-(pd.getPrice()*pd.getDiscount()/100));
                        tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPrice()));
                        tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getSumWithVat()));
                    }
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        });
        // A focused margin edit recomputes the sell price; the field is set non-editable at the
        // end of setParameter and is normally written by izracunajMarzu.
        tfMargin.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            try {
                if(newValue.substring(newValue.length()-1).equals(".")){
                    tfMargin.setText(oldValue+DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
                if(tfMargin.isFocused()){
                    pd.setMargin(Settings.getNumberFormat(2, true).parse(newValue).doubleValue());
                    izracunajProdajnuCenu();
                    
                }
            }catch(ParseException|StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        });
        tfMargin.focusedProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue)->{
            if (oldValue){
                try{
                    tfMargin.setText(Settings.getNumberFormat(2, true).format(pd.getMargin())+"");
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        });
        // Tab from the margin field ends a line: focus goes to the product box and the line is
        // added.
        tfMargin.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.TAB)){
                cbProduct.requestFocus();
                actionAddPrijemnicaDetails(null);
                keyEvent.consume();
            }
        });
        // These controls are dropped from Tab traversal so Tab walks only through the entry
        // fields.
        taNapomena.setFocusTraversable(false);
        btnSacuvaj.setFocusTraversable(false);
        btnOdustani.setFocusTraversable(false);
        btnAdd.setFocusTraversable(false);
        btnRemove.setFocusTraversable(false);
        btnNoviProizvod.setFocusTraversable(false);
        tablePrijemniceDetails.setFocusTraversable(false);
        tfMargin.setEditable(false);
    }

    /**
     * Nothing is handed back to the caller; results are reported only through getModalResult.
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
     * Opens the add-person dialog for the intern-buyer category, then rebuilds the table and
     * reloads the person list so a newly added person can be chosen.
     */
    @FXML private void actionNewPerson(ActionEvent event) {
    	HashMap<String, Object> hm = new HashMap<>();
    	hm.put("controller", controller);
    	hm.put("personCategory", PersonCategory.INTERN_BUYER);
    	String title = "Kreiranje novog internog dobavljača";
    	controller.showModalDialog(title,  ScreensController.DIALOG_ADD_PERSON, hm, (Stage)((Node)event.getSource()).getScene().getWindow());
    	loadDetails();
        cbPerson.setItems(Person.getListByCategory(PersonCategory.INTERN_BUYER, true, controller.getSettings().getConnection()));
    }
    
    /**
     * Called by the FXML loader before setParameter, so calculateSum here sees a null row list and
     * a null document, both of which it tolerates. Sets up the note area, keyboard shortcuts, the
     * filter listener and the numeric table columns.
     */
    public void initialize(){
        napomenaVidljiva = true;
        // Starting from true, the toggle flips to false, so the dialog opens with the note hidden.
        toggleNapomena(null);
        calculateSum();
        // The scene is not attached while initialize runs, so the Alt+S and Alt+P shortcuts are
        // registered later on the FX thread.
        Platform.runLater(() -> btnSacuvaj.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.S, KeyCodeCombination.ALT_DOWN), () -> btnSacuvaj.fire()));
        Platform.runLater(() -> btnNoviProizvod.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.P, KeyCodeCombination.ALT_DOWN), () -> btnNoviProizvod.fire()));
        tfFilter.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            loadDetails();
        });
        // Quantity cells show 4 decimals and the price columns 2.
        DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(4, true);
        DoubleTableCellFactory cellFactory2 = new DoubleTableCellFactory(2, true);
        tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        tcQuantity.setCellFactory(cellFactory);
        // A quantity edit updates the row object itself, refreshes the table and recomputes the
        // footer sums.
        tcQuantity.setOnEditCommit(cellEditEvent -> {
            ((PrijemnicaDetailes) cellEditEvent.getRowValue()).setQuantity(cellEditEvent.getNewValue());
            cellEditEvent.getTableColumn().getTableView().refresh();
            calculateSum();
        });
        makeHeaderWrappable(tcQuantity);
        tcPurchasePriceWithoutRabat.setCellValueFactory(new PropertyValueFactory<>("PurchasePriceWithoutRabat"));
        tcPurchasePriceWithoutRabat.setCellFactory(cellFactory2);
        tcPurchasePriceWithoutRabat.setOnEditCommit(cellEditEvent -> {
            ((PrijemnicaDetailes) cellEditEvent.getRowValue()).setPurchasePriceWithoutRabat(cellEditEvent.getNewValue());
        });
        makeHeaderWrappable(tcPurchasePriceWithoutRabat);
        tcDiscount.setCellValueFactory(new PropertyValueFactory<>("Discount"));
        tcDiscount.setCellFactory(cellFactory2);
        tcDiscount.setOnEditCommit(cellEditEvent -> {
            ((PrijemnicaDetailes) cellEditEvent.getRowValue()).setDiscount(cellEditEvent.getNewValue());
        });
        makeHeaderWrappable(tcDiscount);
        tcSumWithDiscount.setCellValueFactory(new PropertyValueFactory<>("SumWithDiscount"));
        tcSumWithDiscount.setCellFactory(cellFactory2);
        makeHeaderWrappable(tcSumWithDiscount);
        // The VAT column takes the row's Product and shows the name of its VAT record, read
        // through the connection whenever a cell updates; empty rows get no text.
        tcVat.setCellValueFactory(new PropertyValueFactory<>("Product"));
        tcVat.setCellFactory(new Callback<TableColumn<PrijemnicaDetailes, Product>, TableCell<PrijemnicaDetailes, Product>>() {
            @Override
            public TableCell<PrijemnicaDetailes, Product> call(TableColumn<PrijemnicaDetailes, Product> param) {
                return new TableCell<PrijemnicaDetailes, Product>(){
                    @Override
                    protected void updateItem(Product item, boolean empty) {
                        super.updateItem(item, empty);
                        if(item==null){
                            setText(null);
                        } else {
                            setText(Vat.getById(item.getVatID(), controller.getSettings().getConnection()).getName());
                        }
                    }
                };
            }
        });

        makeHeaderWrappable(tcVat);
        tcSumWithVat.setCellValueFactory(new PropertyValueFactory<>("SumWithVat"));
        tcSumWithVat.setCellFactory(cellFactory2);
        makeHeaderWrappable(tcSumWithVat);
        tcSellPrice.setCellValueFactory(new PropertyValueFactory<>("NewSellPrice"));
        tcSellPrice.setCellFactory(cellFactory2);
        tcSellPrice.setOnEditCommit(cellEditEvent -> {
            ((PrijemnicaDetailes) cellEditEvent.getRowValue()).setNewSellPrice(cellEditEvent.getNewValue());
            calculateSum();
        });
        makeHeaderWrappable(tcSellPrice);
        tcMargin.setCellValueFactory(new PropertyValueFactory<>("Margin"));
        tcMargin.setCellFactory(cellFactory2);
        tcMargin.setOnEditCommit(cellEditEvent -> {
            ((PrijemnicaDetailes) cellEditEvent.getRowValue()).setMargin(cellEditEvent.getNewValue());
            calculateSum();
        });
    }
    
    /**
     * Closes without writing anything; rows added or removed in the dialog are discarded.
     */
    @FXML public void actionClose(ActionEvent event){
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)rootPane.getScene().getWindow()).close();
    }
    
    /**
     * Checks for a person and, for a new document, a duplicate number, then saves on the admin
     * connection with autocommit off: header insert or update, deletions, row inserts or updates,
     * optional stock value updates and an optional write-off document. An SQLException rolls back;
     * the finally block restores the user connection and autocommit in every case.
     */
    @FXML public void actionSave(ActionEvent event) {
        if (person == null) person=cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex());
        try {
        // Only new documents, whose ID is -1, are checked for a duplicate number with the same
        // customer. An index of -1 from an empty person selection throws
        // IndexOutOfBoundsException, which is caught below as "no customer chosen".
        if (otpremnica.getDocumentID() == -1  &&  Prijemnica.exists(tfNumber.getText(), cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()), controller.getSettings().getConnection())) {
        	controller.alert("Prijemnica već postoji", "Prijemnica sa unetim brojem i odabranim komitentom već postoji", rootPane.getScene().getWindow());
        	return;
        }
      } catch (IndexOutOfBoundsException e) {
    	  controller.alert("Obavestenje", "Morate odabrati komitenta", rootPane.getScene().getWindow());
    	  return;
      }
        try {
        	calculateSum();
        	// Header, rows and write-off document are written on this connection with autocommit
        	// off, so they are committed or rolled back together.
        	ChangeConnection.getConnectionAdmin(controller);
        	controller.getSettings().getConnection().setAutoCommit(false);
            // The stored delivery date, document date and year all come from the end of the work
            // day of the picked date.
            LocalDateTime dateTime = WorkDay.getKrajaDanaZaDatum(Settings.fromLocalDate(dpDeliveryDate.getValue()), 1, controller);
            otpremnica.setSysUserAddID(controller.getUser().getUserID());
            otpremnica.setSysUserEditID(controller.getUser().getUserID());
            otpremnica.setDeliveryDate(Settings.DatefromLocalDateTime(dateTime));
            try {
            	otpremnica.setPerson(person);
            } catch (IndexOutOfBoundsException e) {
          	  controller.alert("Obavestenje", "Morate odabrati dobavljaca", rootPane.getScene().getWindow());
            }
            otpremnica.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
            otpremnica.setNumber(Integer.parseInt(tfNumber.getText()));
            otpremnica.setDocumentStatusID(1);
            otpremnica.setNote(taNapomena.getText());
            otpremnica.setExternalNumber(tfNumber.getText());
            otpremnica.setDocumentTypeID(14);
            otpremnica.setPersonID(person.getPersonID());
            otpremnica.setPersonName(person.getName());
            otpremnica.setYear(dateTime.getYear());
            otpremnica.setDepartmentID(department.getDepartmentID());
            otpremnica.setDate(Settings.DatefromLocalDateTime(dateTime));
            // A positive ID means the header already exists in the database; the row inserts below
            // take otpremnica.getDocumentID() after this call.
            if(otpremnica.getDocumentID()>0){
                otpremnica.update(controller);
            }else{
                    otpremnica.insert(controller);
            }
            for (int i = 0; i < deletedItems.size(); i++) {
                if(deletedItems.get(i).getDocumentDetailsID()>0){ // ako je veće od 0 takva stavka postoji u bazi, pa se brise se tada
                	deletedItems.get(i).delete(controller.getSettings().getConnection());
                }else{
                    deletedItems.remove(i); // ako je detailes.getDocumentDetailsID()==-1 takva stavka ne postoji u bazi brisemo je samo iz liste
                }
            }
            // Rows with a positive ID and a product are updated, new rows with a product are
            // inserted and get their new ID set, and rows without a product are skipped.
            for (int i = 0; i < prijemniceDetailsList.size(); i++) {
                PrijemnicaDetailes tableItem = prijemniceDetailsList.get(i);
                if(tableItem.getDocumentDetailsID()>0){ //ako su veci od 0 vec su postojali u bazi, izabrani su postojeci artikli
                    if(tableItem.getProduct() != null) {
                    	tableItem.updateWithDiscount(controller); //updatujemo ih
                    }
                } else if (tableItem.getProduct()!=null){ //nisu vec postojali u bazi, moramo ih insertovati
                	tableItem.setDocumentID(otpremnica.getDocumentID());
                    Long id = tableItem.insertWithDiscount(controller);
                    tableItem.setDocumentDetailsID(id);
                }
                // With the fifo_nabavna_cena setting on, each row's product gets its average value
                // recomputed for the department as of today.
                if(Boolean.parseBoolean(controller.getSettings().getActualByName("fifo_nabavna_cena"))) {
                	ProductDepartment productDepartment=ProductDepartment.getByProductAndDepartment(tableItem.getProduct().getProductID(), department.getDepartmentID(), controller);
                	productDepartment.setAverageValue(Settings.getFifoPurchasePrice(productDepartment.getProduct(),department, LocalDate.now(),controller));
                	productDepartment.updateAverageValue(controller);
                }
            }
            // Write-off shares collected while adding lines go into one new Otpis document,
            // numbered in its own series for the delivery date.
            if (!prijemniceDetailsOtpisList.isEmpty()) {
    	        Otpis otpis = new Otpis();
    	        otpis.setDepartmentID(department.getDepartmentID());
    	        otpis.setNumber(Document.getNextNumber(Otpis.TYPE, department, controller, dpDeliveryDate.getValue()));
    	        otpis.setComment("Otpis pri prijemu");
    	        Long id = otpis.insert(controller);
    	        for (OtpisDetailes otpisDetailes : prijemniceDetailsOtpisList) {
    	        	otpisDetailes.setDocumentID(id);
    	        	otpisDetailes.insert(controller);
    	        }
            }
            modalResult = ScreensController.MODAL_RESULT_OK;
            ((Stage)rootPane.getScene().getWindow()).close();
            controller.getSettings().getConnection().commit();
        } catch (SQLException e) {
        	try {
        		controller.getSettings().getConnection().rollback();
        	} catch (SQLException s) {
        		s.printStackTrace();
        	}
            e.printStackTrace();
        } finally {
        	// Runs after success or failure, switching back to the user connection and restoring
        	// autocommit.
        	try {
        		ChangeConnection.getConnectionUser(controller);
        		controller.getSettings().getConnection().setAutoCommit(true);
        	} catch (SQLException e1) {
        		e1.printStackTrace();
        	}
        }
    }

    @FXML public void actionAdd(ActionEvent event) {
        actionAddPrijemnicaDetails(event);
    }

    /**
     * Turns pd into a new row with ID -1, so actionSave inserts it. When the product has a
     * write-off percentage, the row keeps the rest and the share goes to the write-off list:
     * quantity 10 with 5 % gives a row of 9.5 and a write-off of 0.5. A resulting quantity of
     * exactly 0 is rejected with an alert.
     */
    public void actionAddPrijemnicaDetails(ActionEvent event){
        PrijemnicaDetailes prijemnicaDetails = new PrijemnicaDetailes();
        prijemnicaDetails.setDocumentDetailsID(-1L);
        prijemnicaDetails.setProduct(pd.getProduct());
        prijemnicaDetails.setJedinicaMere(pd.getJedinicaMere());
        prijemnicaDetails.setProductID(pd.getProductID());
        prijemnicaDetails.setProductCode(pd.getProductCode());
        prijemnicaDetails.setProductName(pd.getProductName());
        if(pd.getProduct().getWriteOff()!=0) {
        	prijemnicaDetails.setQuantity(pd.getQuantity() - (pd.getQuantity() * pd.getProduct().getWriteOff() / 100));
        } else {
        	prijemnicaDetails.setQuantity(pd.getQuantity());
        }
        if (prijemnicaDetails.getQuantity() == 0) {
        	controller.alert("Obavestenje", "Uneta kolicina ne moze biti 0 ili manja od 0", rootPane.getScene().getWindow());
        	tfQuantity.requestFocus();
        	return;
        }
        // Restores the gross price before discount: a discounted 108 with discount 10 gives 108 ×
        // 100 / 90 = 120.
        prijemnicaDetails.setPrice(pd.getPrice()*100/(100-pd.getDiscount()));
	    prijemnicaDetails.setPriceWithDiscount(pd.getPrice());
        prijemnicaDetails.setSum(pd.getPrice()*pd.getQuantity());
	    prijemnicaDetails.setSumWithDiscount(pd.getPurchasePrice()*pd.getQuantity());
        prijemnicaDetails.setDiscount(pd.getDiscount());
        prijemnicaDetails.setVat(pd.getVat());
        prijemnicaDetails.setSumWithVat(pd.getSumWithVat());
        prijemnicaDetails.setNewSellPrice(pd.getNewSellPrice());
        prijemnicaDetails.setSellPrice(pd.getSellPrice());
        prijemnicaDetails.setMargin(pd.getMargin());
        prijemnicaDetails.setPurchasePrice(pd.getPurchasePrice());
        prijemnicaDetails.setPurchasePriceWithoutRabat(pd.getPurchasePriceWithoutRabat());
        // The write-off line takes the row's gross price, its sell price, its price without VAT
        // and discount, and the write-off share of the entered quantity.
        if(pd.getProduct().getWriteOff()!=0) {
	        OtpisDetailes otpisDetailes= new OtpisDetailes();
	        otpisDetailes.setProduct(pd.getProduct());
	        otpisDetailes.setPurchasePriceWithVat(prijemnicaDetails.getPrice());
	        otpisDetailes.setQuantity(pd.getQuantity() *pd.getProduct().getWriteOff()/100);
	        otpisDetailes.setCurrentPrice(prijemnicaDetails.getSellPrice());
	        otpisDetailes.setPurchasePriceWithoutVat(prijemnicaDetails.getPriceWithoutVatAndDiscount());
	        prijemniceDetailsOtpisList.add(otpisDetailes);
        }
        // The filter is cleared so loadDetails shows every row, including the new one, which is
        // then scrolled into view.
        prijemniceDetailsList.add(prijemnicaDetails);
        tfFilter.setText("");
        loadDetails();
        tablePrijemniceDetails.scrollTo(tablePrijemniceDetails.getItems().size() - 1);
        calculateSum();
        // Clearing the product fires the product listener; the fields are reset afterwards, so the
        // entry form shows zeros for the next line.
        cbProduct.getSelectionModel().clearSelection();
        tfQuantity.setText("");
        tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));
        tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));
        tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));
        tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));
        tfRabat.setText(Settings.getNumberFormat(4, true).format(0));
        tfSellPrice.setText(Settings.getNumberFormat(4, true).format(0));
        tfMargin.setText(Settings.getNumberFormat(4, true).format(0));
        cbProduct.requestFocus();
    }

    /**
     * Opens the add-product dialog only when a department was loaded.
     */
    @FXML public void actionNewProduct(ActionEvent event) {
        if (department!=null){
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("controller", controller);
            int result = controller.showModalDialog("Dodavanje artikla", ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT, hm2, rootPane.getScene().getWindow());
            if (result == ScreensController.MODAL_RESULT_OK) {

            }
        }
    }

    /**
     * The selected row goes to deletedItems, so a stored row is deleted on save, and is removed
     * from both the model list and the table; the table is then rebuilt unfiltered and the sums
     * recomputed.
     */
    @FXML public void actionRemove(ActionEvent event){
        if(tablePrijemniceDetails.getSelectionModel().getSelectedItem() != null) {
        	deletedItems.add(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
            prijemniceDetailsList.remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
			tablePrijemniceDetails.getItems().remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
		}
		tfFilter.setText("");
        loadDetails();
        calculateSum();
    }

    /**
     * Needs at least three row constraints in gpNapomena. Shown: rows 1 and 2 may grow to 100 and
     * 10 and the table prefers 200; hidden: both rows collapse to 0 and the table prefers 300.
     */
    @FXML public void toggleNapomena(ActionEvent event){
        napomenaVidljiva = !napomenaVidljiva;
        if(napomenaVidljiva){
            gpNapomena.getRowConstraints().get(1).setMaxHeight(100.0);
            gpNapomena.getRowConstraints().get(2).setMaxHeight(10.0);
            tablePrijemniceDetails.setPrefHeight(200.0);
            taNapomena.setVisible(true);
            labelNapomena.setVisible(true);
        }else{
            gpNapomena.getRowConstraints().get(1).setMaxHeight(0.0);
            gpNapomena.getRowConstraints().get(2).setMaxHeight(0.0);
            tablePrijemniceDetails.setPrefHeight(300.0);
            taNapomena.setVisible(false);
            labelNapomena.setVisible(false);
        }
    }

    /** Racuna ukupne sume prijemnice */
    private void calculateSum() {
        double sumKolicina = 0.0;
        double sumUkupnaNabavnaCena = 0.0; //without discount
        double sumUkupnaNabavnaCenaSaRabatom = 0.0;
        double sumUkupnaCenaSaPDVom = 0.0; // with vat
        double sumProdajnaCena = 0.0;
        double sum=0.0;
        // The list is still null when initialize calls this method before setParameter.
        if (prijemniceDetailsList != null) {
            for (PrijemnicaDetailes prijemnicaDetailes : prijemniceDetailsList) { 
                sumKolicina += prijemnicaDetailes.getQuantity();
                sumUkupnaNabavnaCena += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice());
                sumUkupnaNabavnaCenaSaRabatom += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice());
                // Gross total per row is quantity × net price × vat: 3 × 100 × 1.2 = 360.
                sumUkupnaCenaSaPDVom += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice() * prijemnicaDetailes.getVat());
                sumProdajnaCena += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getNewSellPrice());
                sum+=(prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePriceWithoutRabat()* prijemnicaDetailes.getVat());
            }
        }
        // The header sum and discounted sum both get the sell total, so the discount works out to
        // 100 − 100 = 0; a null document during initialize throws a NullPointerException that is
        // ignored here.
        try {
            otpremnica.setSum(sumProdajnaCena);
            otpremnica.setSumWithDiscount(sumProdajnaCena);
            otpremnica.setDiscount(Settings.round(100 - (otpremnica.getSumWithDiscount() * 100)/ otpremnica.getSum(), 2));
        }catch (NullPointerException e){

        }
        lblSumQuantity.setText(Settings.getNumberFormat(2, true).format(sumKolicina));
        lblSum.setText(Settings.getNumberFormat(2, true).format(sumUkupnaNabavnaCena));
        lblSumWithDiscount.setText(Settings.getNumberFormat(2, true).format(sumUkupnaNabavnaCenaSaRabatom));
        lblSumWithVat.setText(Settings.getNumberFormat(2, true).format(sumUkupnaCenaSaPDVom));
        lblSumSellPrice.setText(Settings.getNumberFormat(2, true).format(sumProdajnaCena));
    }
    
    /**
     * Rebuilds the table from the full row list using the selected filter mode. "All" matches a
     * case-insensitive substring of name or code, or a substring of the last barcode; the barcode
     * mode needs an exact barcode; the code mode needs an exact code ignoring case. An empty
     * filter text shows every row.
     */
    private void loadDetails() {
        System.out.println(prijemniceDetailsList.size());
        tablePrijemniceDetails.getItems().clear();
        for (int i = 0; i < prijemniceDetailsList.size(); i++) {
            System.out.println(cbFilter.getSelectionModel().getSelectedItem());
            if(cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_ALL)) {
                if (prijemniceDetailsList.get(i).getProduct().getName().toLowerCase().contains(tfFilter.getText().toLowerCase())
                        || (prijemniceDetailsList.get(i).getProduct().getBarcodeLast() != null && prijemniceDetailsList.get(i).getProduct().getBarcodeLast().contains(tfFilter.getText()))
                        ||  (prijemniceDetailsList.get(i).getProduct().getCode()!= null && prijemniceDetailsList.get(i).getProduct().getCode().toLowerCase().contains(tfFilter.getText().toLowerCase()))
                        || tfFilter.getText().equals("")) {
                    tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
                }
            } else if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_BARCODE)){
                if (prijemniceDetailsList.get(i).getProduct().getBarcodeLast() != null &&
                        (prijemniceDetailsList.get(i).getProduct().getBarcodeLast().equals(tfFilter.getText())) || tfFilter.getText().equals("")) {
                    tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
                }
            } else if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_CODE)){
                if (prijemniceDetailsList.get(i).getProduct().getCode()!= null && prijemniceDetailsList.get(i).getProduct().getCode().toLowerCase().equals(tfFilter.getText().toLowerCase())
                        || tfFilter.getText().equals("")) {
                    tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
                }
            }
        }
    }
    
    /**
     * Refreshes pd's margin and its sums from the current prices: new sell 150 over gross 120
     * gives 25 %, and quantity 3 gives a gross sum of 360 and a net sum of 300.
     */
    private void izracunajUkupno() {
    	double margin = ((pd.getNewSellPrice()-pd.getPrice())/pd.getPrice())*100;
        pd.setSum(pd.getPrice() * pd.getQuantity());
	    pd.setSumWithDiscount(pd.getPurchasePrice() * pd.getQuantity());
        pd.setMargin(margin);
        izracunajMarzu();
		izracunajMarzu();
    }
    
    /**
     * Sell price = gross + gross × margin / 100, rounded to 2 decimals: 120 with 25 % gives 150.
     * tfSellPrice is not focused when this runs, so its listener does not feed back into the
     * margin.
     */
    private void izracunajProdajnuCenu() {
    	pd.setNewSellPrice(Settings.round((pd.getPrice()/100*pd.getMargin())+pd.getPrice(), 2));
    	tfSellPrice.setText(""+ Settings.getNumberFormat(4, true).format(pd.getNewSellPrice()));
    }
    
    /**
     * Margin over the gross price, written to the read-only margin field: (150 − 120) / 120 × 100
     * = 25.
     */
    private void izracunajMarzu() {
		pd.setMargin(((pd.getNewSellPrice()-pd.getPrice())/pd.getPrice())*100);
		tfMargin.setText(""+ Settings.getNumberFormat(4, true).format(pd.getMargin()));
    }
    
    /** Prelama i poravnava text heder-a tabele */
    private <T, S> void makeHeaderWrappable(TableColumn<T, S> col) {
        Label label = new Label(col.getText());
        label.setWrapText(true);
        label.setAlignment(Pos.TOP_LEFT);
        label.setTextAlignment(TextAlignment.LEFT);
        StackPane stack = new StackPane();
        stack.getChildren().add(label);
        // The wrapper is bound to the column width less one pixel and the label to the wrapper, so
        // header text wraps as the column is resized.
        stack.prefWidthProperty().bind(col.widthProperty().subtract(1));
        label.prefWidthProperty().bind(stack.prefWidthProperty());
        col.setGraphic(stack);
    }
    
    /**
     * Converts locale-formatted text to dot-decimal by dropping every "." grouping mark and
     * turning "," into ".": "1.234,5678" becomes "1234.5678".
     */
    private void getOldValuesForFields(String purcahsePriceWithPdv, String purcahsePrice, String purcahseValueWithPdv, String purchaseValue) {
    	oldValuePurchasePrice = purcahsePrice.replace(".", "").replace(",", ".");
    	oldValuePurchaseValueWithPdv = purcahseValueWithPdv.replace(".", "").replace(",", ".");
    }
}
