/*
 * Backs a modal dialog that edits one incoming-goods document for the central warehouse: its
 * header (number, dates, supplier, status, place, note, dependent expenses) and its product lines
 * with quantity, purchase price, discount, VAT, sell price and margin. setParameter fills the
 * header from the passed document and loads its lines into prijemniceDetailsList. It also wires an
 * entry row whose text fields all write into one shared draft line, pd, recomputing the related
 * prices as the user types. actionAddPrijemnicaDetails copies pd into a new line and starts a
 * fresh draft, and lines can also be appended from a CSV file on a background thread. The table
 * shows a filtered copy of prijemniceDetailsList rebuilt by loadDetails, while calculateSum always
 * totals the full list. actionSave writes the header, the deleted lines and the new or changed
 * lines in one JDBC transaction on the controller's connection.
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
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

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.backoffice.gui.ComboBoxCellFactory;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.OtpisDetailes;
import rs.dorvenor.master.dal.document.Prijemnica;
import rs.dorvenor.master.dal.document.PrijemnicaCentralniMagacin;
import rs.dorvenor.master.dal.document.PrijemnicaCentralniMagacinDetailes;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.AutoCompleteComboBoxListener;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class PrijemnicaCentralniMagacinDetailesControllerTrgovina implements DialogController {

    /**
     * Supplies the database connection, the current object, alerts and modal dialogs to every
     * handler here; it is taken from the "controller" parameter in setParameter.
     */
    ScreensController controller;
    PrijemnicaCentralniMagacin prijemnica;
    /**
     * Holds one of the ScreensController MODAL_RESULT constants, set just before the stage is
     * closed so the caller can read it through getModalResult.
     */
    int modalResult;
    /**
     * Flipped on each toggleNapomena call. initialize sets it to true and then toggles, so the
     * note area starts hidden.
     */
    boolean napomenaVidljiva;
    /**
     * Collects lines removed from the table. On save, those with a positive detail ID are deleted
     * in the database and the rest are simply dropped.
     */
    ArrayList<PrijemnicaCentralniMagacinDetailes> deletedItems;

    /**
     * Full set of lines of the document. setParameter replaces this initial empty list with the
     * one loaded from the database; the table items are a filtered copy of it.
     */
    ObservableList<PrijemnicaCentralniMagacinDetailes> prijemniceDetailsList = FXCollections.observableArrayList();
    ObservableList<PrijemnicaCentralniMagacinDetailes> data = FXCollections.observableArrayList();
    /**
     * Receives one write-off entry per line whose product has a non-zero getWriteOff, both from
     * manual adds and from CSV import.
     */
    ObservableList<OtpisDetailes> prijemniceDetailsOtpisList = FXCollections.observableArrayList();
    /**
     * Stays empty; it only seeds the item list handed to ComboBoxCellFactory for the product
     * column editor.
     */
    ArrayList<Product> productList;
    rs.dorvenor.master.dal.Object objekat;
    WarehouseCentral warehouse;

    AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
    /**
     * Last non-null product chosen in cbProduct. A cleared selection does not reset it, so it can
     * outlive the draft it was chosen for.
     */
    Product selectedProduct;
    /**
     * Draft line behind the entry row: the product combo box and every entry text field read and
     * write this object. After each add it is replaced by a new instance.
     */
    PrijemnicaCentralniMagacinDetailes pd;
    ComboBoxCellFactory cbCellFactory;

    /**
     * Running sum of quantity times price over rows read by CSV import. Only actionImport adds to
     * it, and nothing resets it between imports.
     */
    double ukupno=0;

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
    private Label lblSumPriceWithoutVatAndDiscount;
    @FXML
    private Label lblSum;
    @FXML
    private Label lblSumWithDiscount;
    @FXML
    private Label lblSumWithVat;
    @FXML
    private Label lblSumSellPrice;
    @FXML
    private DateTimePicker dpDate;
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
    private TableView<PrijemnicaCentralniMagacinDetailes> tablePrijemniceDetails;
    @FXML
    private TableColumn<Object,  Product> tcProduct;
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
    private TableColumn<PrijemnicaCentralniMagacinDetailes, String> tcJedinicaMere;
    @FXML
    private TableColumn<PrijemnicaCentralniMagacinDetailes, Product> tcVat;

    /**
     * Needs the map keys "controller", "object", "department" and "prijemnica". The casts throw
     * ClassCastException when a value has another type, and every later step relies on the
     * controller being present.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        deletedItems = new ArrayList<>();
        btnRemove.setDisable(false);
        controller = (ScreensController)parameter.get("controller");

        // Only persons of the supplier category are offered. The autocomplete listener lets the
        // user narrow the list by typing.
        cbPerson.setItems(Person.getListByCategory(PersonCategory.SUPPLIER,true,controller.getSettings().getConnection()));
        new AutoCompleteComboBoxListener<>(cbPerson);

        cbStatus.setItems(DocumentStatus.getList(controller.getSettings().getConnection()));
        cbStatus.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.TAB)) {

            }
        });

        // The chosen filter mode is pushed to both the entry autocomplete and the table cell
        // editor. The handler uses cbProductAutoComplete, which is created further down, so it
        // only works once setParameter has finished.
        cbFilter.getItems().addAll(ScreensController.FILTER_ALL,ScreensController.FILTER_CODE,ScreensController.FILTER_BARCODE);
        cbFilter.getSelectionModel().selectFirst();
        cbFilter.setOnAction(actionEvent -> {
            cbProductAutoComplete.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
            cbCellFactory.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
        });

        objekat = (rs.dorvenor.master.dal.Object)parameter.get("object");
        warehouse =(WarehouseCentral) parameter.get("department");
        this.prijemnica = (PrijemnicaCentralniMagacin)parameter.get("prijemnica");

        // Header fields are filled from the document as passed in; the dates go through
        // Settings.LocalDateTimefromDate because the document stores them as Date values.
        tfNumber.setText(String.valueOf(prijemnica.getNumber()));
        tfExternalNumber.setText(prijemnica.getExternalNumber());
        dpDate.setDateTimeValue(Settings.LocalDateTimefromDate(prijemnica.getDate()));
        dpDeliveryDate.setDateTimeValue(Settings.LocalDateTimefromDate(prijemnica.getDeliveryDate()));
        dpCurrencyDate.setDateTimeValue(Settings.LocalDateTimefromDate(prijemnica.getPaymentDate()));
        setDobavljac(prijemnica.getDobavljac());
        tfPlace.setText(prijemnica.getPlace());
        setStatus(prijemnica.getDocumentStatus());
        // The place loaded a line earlier is overwritten by the object's name and the field is
        // locked, so actionSave stores the object's name as the place.
        tfPlace.setText(objekat.getName());
        tfPlace.setEditable(false);
        taNapomena.setText(prijemnica.getComment());
        // Shown with 2 decimals. When the field loses focus, its text is parsed back with the same
        // number format and written out as plain Double text such as 1234.5, which is the form
        // Double.parseDouble in actionSave accepts.
        tfDependentExpenses.setText(Settings.getNumberFormat(2,true).format(prijemnica.getDependentExpenses()));
        tfDependentExpenses.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try {
                    tfDependentExpenses.setText(Settings.getNumberFormat(2,true).parse(tfDependentExpenses.getText()).doubleValue() + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A typed '.' is replaced: the field gets the previous text plus the default locale's
        // decimal separator, e.g. "12" then "12." becomes "12," where the separator is a comma.
        tfDependentExpenses.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.length() > 0 && newValue.substring(newValue.length()-1).equals(".")) {
                tfDependentExpenses.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
            }
        });

        // For a saved document (ID above 0), the sell price and margin columns become read-only
        // once today's day-of-year is past the document date's day-of-year. For example, a
        // document on day 40 viewed on day 41 is locked. Only getDayOfYear values are compared.
        if(prijemnica.getDocumentID()>0 && LocalDateTime.now().getDayOfYear()>Settings.LocalDateTimefromDate(prijemnica.getDate()).getDayOfYear()) {
            tcSellPrice.setEditable(false);
            tcMargin.setEditable(false);
        }

        pd =  new PrijemnicaCentralniMagacinDetailes();
        productList=new ArrayList<>();
        // The cell editor for the product column gets the department of the current object and
        // starts in FILTER_ALL mode, the same mode cbFilter selects first.
        cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList),
                controller,Department.getByObjectID(controller.getObject(),controller.getSettings().getConnection()),ScreensController.FILTER_ALL);

        tcProduct.setCellValueFactory(new PropertyValueFactory<>("Product"));
        tcProduct.setCellFactory(cbCellFactory);

        // Replacing a line's product reloads that product's current department price and purchase
        // price. It then resets both sell prices to the product price and recomputes the margin
        // against the line's existing priceWithDiscount. For example, 100 with a sell price of 125
        // gives 25%. When priceWithDiscount is 0, the product's purchase price is the base
        // instead. Only after that does the line's purchase price and VAT switch to the new
        // product.
        tcProduct.setOnEditCommit(cellEditEvent -> {
            Product selectedTableProduct = cellEditEvent.getNewValue();
            PrijemnicaCentralniMagacinDetailes selectedTablePrij = (PrijemnicaCentralniMagacinDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTableProduct.getCurrentPrice(Department.getByObjectID(controller.getObject(),controller.getSettings().getConnection())
                    .getDepartmentID(), controller.getSettings().getConnection());
            selectedTableProduct.getNabavnaCena(controller.getSettings().getConnection());
            selectedTablePrij.setProduct(selectedTableProduct);
            selectedTablePrij.setProductID(selectedTableProduct.getProductID());
            selectedTablePrij.setProductCode(selectedTableProduct.getCode());
            selectedTablePrij.setProductName(selectedTableProduct.getName());
            selectedTablePrij.setSellPrice(selectedTableProduct.getPrice());
            selectedTablePrij.setNewSellPrice(selectedTableProduct.getPrice());
            selectedTablePrij.setMargin(selectedTablePrij.getPriceWithDiscount()>0 ? ((selectedTablePrij.getNewSellPrice()-selectedTablePrij.getPriceWithDiscount())/
                    selectedTablePrij.getPriceWithDiscount())*100: ((selectedTablePrij.getNewSellPrice()-selectedTableProduct.getNabavnaCena())/selectedTableProduct.getNabavnaCena())*100);
            selectedTablePrij.setPurchasePrice(selectedTableProduct.getNabavnaCena());
            selectedTablePrij.setVat(selectedTableProduct.getVatValue());
            cellEditEvent.getTableColumn().getTableView().refresh();
            calculateSum();
        });

        tcJedinicaMere.setCellValueFactory(new PropertyValueFactory<>("jedinicaMere"));



        // Picking a product in the entry combo box fills the draft pd from it. When the selection
        // is cleared, as after each add, selectedProduct keeps its previous value and the block
        // below still runs with it. Only while no product has been chosen yet does the
        // NullPointerException below stop it.
        cbProduct.valueProperty().addListener(new ChangeListener<Product>() {
            @Override
            public void changed(ObservableValue<? extends Product> observableValue, Product product, Product product2) {
                if(cbProduct.getSelectionModel().getSelectedItem()!=null){
                    selectedProduct=cbProduct.getSelectionModel().getSelectedItem();}
                try{
                    // Proveri cenu Product
                    selectedProduct.getCurrentPriceBeforeDatePrijemnica(Settings.DatefromLocalDateTime(dpDeliveryDate.getDateTimeValue()),Department.getByObjectID(controller.getObject(),controller.getSettings().getConnection())
                            .getDepartmentID(), controller.getSettings().getConnection());
                    selectedProduct.getNabavnaCena(controller.getSettings().getConnection());
                    selectedProduct.getPurchacePricePrijemnica(controller.getSettings().getConnection());
                    pd.setProduct(selectedProduct);
                    pd.setProductID(selectedProduct.getProductID());
                    pd.setProductCode(selectedProduct.getCode());
                    pd.setProductName(selectedProduct.getName());
                    pd.setSellPrice(selectedProduct.getPrice());
                    pd.setNewSellPrice(selectedProduct.getPrice());
                    // VAT is kept as a multiplier, and a product VAT of 0 is stored as 1 so prices
                    // times VAT do not collapse to zero. For example, 100 net with 1.2 gives 120.
                    pd.setVat(selectedProduct.getVatValue()==0?1:selectedProduct.getVatValue());
                    pd.setJedinicaMere(Unit.getUnitById(selectedProduct.getUnitID(),controller.getSettings().getConnection()).getCode());
                    // Only a non-zero purchase price from the product's last receipt seeds the
                    // purchase fields. Otherwise pd keeps whatever prices it already had, which is
                    // 0 for a fresh draft.
                    if(selectedProduct.getPurchacePrice()!=0){
                        pd.setPurchasePriceWithoutRabat(selectedProduct.getPurchacePrice());
                        pd.setPurchasePrice(selectedProduct.getPurchacePrice());
                        pd.setPrice(selectedProduct.getPurchacePrice()*pd.getVat());
                        pd.setPriceWithDiscount(selectedProduct.getPurchacePrice()*pd.getVat());
                    }
                    pd.setMargin(pd.getPriceWithDiscount()>0 ? ((pd.getNewSellPrice()-pd.getPriceWithDiscount())/
                            pd.getPriceWithDiscount())*100: ((pd.getNewSellPrice()-selectedProduct.getNabavnaCena())/selectedProduct.getNabavnaCena())*100);

                    // These setText calls run while the fields are unfocused, so their text
                    // listeners do not write back into pd. They only rerun izracunajUkupno.
                    tfNabavnaCena.setText(Settings.getNumberFormat(4,true).format(pd.getPurchasePriceWithoutRabat()));
                    tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(pd.getPrice()));
                    tfSellPrice.setText(Settings.getNumberFormat(4,true).format(selectedProduct.getPrice()));
                    tfMargin.setText(Settings.getNumberFormat(4,true).format(pd.getMargin()));
                }
                catch (NullPointerException e){
                    e.printStackTrace();
                }

            }
        });
        // Entry autocomplete for cbProduct, limited to the department of the current object; it is
        // also given tfQuantity.
        cbProductAutoComplete = new AutoCompleteCBWithoutProducts<>(cbProduct, controller, Department.getByObjectID(controller.getObject(),
                controller.getSettings().getConnection()).getDepartmentID(), ScreensController.FILTER_ALL,tfQuantity);

        // Lines are loaded for this document and the current object. All of them go into the table
        // unfiltered here, and the totals are computed right after.
        prijemniceDetailsList = PrijemnicaCentralniMagacinDetailes.getlist(prijemnica, controller.getObject().getObjectID(), controller);

        for (PrijemnicaCentralniMagacinDetailes prijemnicaDetailes : prijemniceDetailsList){
            tablePrijemniceDetails.getItems().add(prijemnicaDetailes);
        }
        calculateSum();
        // The quantity field only accepts what Settings.getDoubleFilterWithDecimal lets through
        // and starts empty, while pd's quantity stays at its default.
        tfQuantity.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
        tfQuantity.setText("");

        // Backspace in an empty field walks focus back one step in the entry row. Here it goes to
        // the product box; the price fields below follow the same pattern.
        tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {

                //ako je pritisnut backspace
                if (event.getCode().equals(KeyCode.BACK_SPACE)) {
                    //ako je polje za kolicinu prazno
                    if (tfQuantity.getText().equals("")) {
                        //focus je na auto complete polju proizvoda
                        event.consume();

                        cbProduct.requestFocus();
                    }
                }
            }
        });

        // pd only takes the quantity while the field is focused, so on focus loss the text is
        // rewritten from pd with 4 decimals to show the value actually stored.
        tfQuantity.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                tfQuantity.setText(Settings.getNumberFormat(4, true).format(pd.getQuantity()) +"");
            }
        });

        // Parsing uses the localized 4-decimal format. Unparsable text prints a stack trace and
        // leaves pd's quantity unchanged, and empty text is ignored.
        tfQuantity.textProperty().addListener((observable, oldValue, newValue) -> {
            try{
                if(newValue.length()>0) {
                    if(newValue.substring(newValue.length()-1).equals(".")){
                        tfQuantity.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                    }
                    if (tfQuantity.isFocused()) {
                        pd.setQuantity(Settings.getNumberFormat(4, true).parse(newValue).doubleValue());
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        });

        tfNabavnaCena.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));

        tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));
        tfNabavnaCena.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
                if (tfNabavnaCena.getText().equals("")) {
                    keyEvent.consume();
                    tfQuantity.requestFocus();
                }
            }
        });

        tfNabavnaCena.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try{
                    tfNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePrice()) );
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }

            }
        });


        // The '.' check is wrapped because empty text makes substring throw
        // IndexOutOfBoundsException.
        tfNabavnaCena.textProperty().addListener((observable, oldValue, newValue) -> {
            try{
                if(newValue.substring(newValue.length()-1).equals(".")){
                    tfNabavnaCena.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
            } catch (IndexOutOfBoundsException e){

            }

            // While typing a net unit price, the comma becomes a dot and the price is applied to
            // both net fields. The gross price and totals are derived from it. For example, 12,5
            // with VAT 1.2 and quantity 4 gives gross 15, net total 50 and gross total 60. Empty
            // text makes Double.parseDouble throw before pd changes.
            if(tfNabavnaCena.isFocused()) {

                pd.setPurchasePriceWithoutRabat(Double.parseDouble(newValue.replace(",", ".")));
                pd.setPurchasePrice(pd.getPurchasePriceWithoutRabat());
                pd.setPrice(pd.getPurchasePrice()*pd.getVat());
                pd.setPriceWithDiscount(pd.getPurchasePrice()*pd.getVat());
                pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
                pd.setSumWithVat(pd.getQuantity()*pd.getPrice());
                tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(pd.getPrice()));
                tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4,true).format(pd.getSumPurchasePrice()));
                tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(pd.getSumWithVat()));

            }

            izracunajUkupno();

        });

        tfNabavnaCenaSaPDVom.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));

        tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));

        tfNabavnaCenaSaPDVom.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
                if (tfNabavnaCenaSaPDVom.getText().equals("")) {
                    keyEvent.consume();
                    tfNabavnaCena.requestFocus();
                }
            }
        });

        // On focus loss, the gross field is rebuilt from the undiscounted net price times VAT.
        tfNabavnaCenaSaPDVom.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try{
                    tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(pd.getPurchasePriceWithoutRabat()*pd.getVat()) );
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }

            }
        });

        tfNabavnaCenaSaPDVom.textProperty().addListener((observable, oldValue, newValue) -> {

            if(newValue.substring(newValue.length()-1).equals(".")){
                tfNabavnaCenaSaPDVom.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
            }
            // A typed gross unit price is divided by VAT to get the net price. For example, 120
            // with VAT 1.2 gives 100, and with quantity 4 the totals are 400 net and 480 gross.
            if(tfNabavnaCenaSaPDVom.isFocused()) {

                pd.setPrice(Double.parseDouble(newValue.replace(",", ".")));
                pd.setPriceWithDiscount(Double.parseDouble(newValue.replace(",", ".")));
                pd.setPurchasePriceWithoutRabat(pd.getPrice()/pd.getVat());
                pd.setPurchasePrice(pd.getPrice()/pd.getVat());
                pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
                pd.setSumWithVat(pd.getQuantity()*pd.getPrice());
                tfNabavnaCena.setText(Settings.getNumberFormat(4,true).format(pd.getPurchasePrice()));
                tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4,true).format(pd.getSumPurchasePrice()));
                tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(pd.getSumWithVat()));
            }
            izracunajUkupno();
        });

        tfUkupnaNabavnaCena.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));

        tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(0));

        tfUkupnaNabavnaCena.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
                if (tfUkupnaNabavnaCena.getText().equals("")) {
                    keyEvent.consume();
                    tfNabavnaCenaSaPDVom.requestFocus();
                }
            }
        });

        tfUkupnaNabavnaCena.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try{
                    tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()) );
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }

            }
        });

        tfUkupnaNabavnaCena.textProperty().addListener((observable, oldValue, newValue) -> {

            if(newValue.substring(newValue.length()-1).equals(".")){
                tfUkupnaNabavnaCena.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
            }
            // A typed net total is divided by the quantity to get the unit price. For example, 500
            // over quantity 4 gives 125 net, 150 gross with VAT 1.2, and a 600 gross total. With
            // quantity 0 the double division yields Infinity or NaN rather than an exception.
            if(tfUkupnaNabavnaCena.isFocused()) {

                pd.setSumPurchasePrice(Double.parseDouble(newValue.replace(",", ".")));
                pd.setPurchasePriceWithoutRabat(pd.getSumPurchasePrice()/pd.getQuantity());
                pd.setPurchasePrice(pd.getSumPurchasePrice()/pd.getQuantity());
                pd.setPrice(pd.getPurchasePrice()*pd.getVat());
                pd.setPriceWithDiscount(pd.getPurchasePrice()*pd.getVat());
                pd.setSumWithVat(pd.getSumPurchasePrice()*pd.getVat());
                tfNabavnaCena.setText(Settings.getNumberFormat(4,true).format(pd.getPurchasePrice()));
                tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(pd.getPrice()));
                tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(pd.getSumWithVat()));

            }

            izracunajUkupno();
        });

        tfUkupnaNabavnaCenaSaPDVom.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));

        tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4, true).format(0));

        tfUkupnaNabavnaCenaSaPDVom.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
                if (tfUkupnaNabavnaCenaSaPDVom.getText().equals("")) {
                    keyEvent.consume();
                    tfNabavnaCenaSaPDVom.requestFocus();
                }
            }
        });

        tfUkupnaNabavnaCenaSaPDVom.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try{
                    tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4, true).format(pd.getSumPurchasePrice()) );
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }

            }
        });

        tfUkupnaNabavnaCenaSaPDVom.textProperty().addListener((observable, oldValue, newValue) -> {

            try{
                if(newValue.substring(newValue.length()-1).equals(".")){
                    tfUkupnaNabavnaCenaSaPDVom.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
            } catch (IndexOutOfBoundsException e){

            }
            // A typed gross total is divided by the quantity for the gross unit price. The net
            // price is taken as that price minus price times selectedProduct.getVatValue3(), and
            // from it the net total is computed. The unit prices are then recomputed from that
            // total and VAT, and the other three fields are refreshed.
            if(tfUkupnaNabavnaCenaSaPDVom.isFocused()) {

                pd.setSumWithVat(Double.parseDouble(newValue.replace(",", ".")));
                pd.setPrice(pd.getSumWithVat()/pd.getQuantity());
                pd.setPriceWithDiscount(pd.getSumWithVat()/pd.getQuantity());
                pd.setPurchasePrice(pd.getPrice()-pd.getPrice()*selectedProduct.getVatValue3());
                pd.setSumPurchasePrice(pd.getPurchasePrice()*pd.getQuantity());
                pd.setPurchasePriceWithoutRabat(pd.getSumPurchasePrice()/pd.getQuantity());
                pd.setPurchasePrice(pd.getSumPurchasePrice()/pd.getQuantity());
                pd.setPrice(pd.getPurchasePrice()*pd.getVat());
                pd.setPriceWithDiscount(pd.getPurchasePrice()*pd.getVat());
                tfNabavnaCena.setText(Settings.getNumberFormat(4,true).format(pd.getPurchasePrice()));
                tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(pd.getPrice()));
                tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4,true).format(pd.getSumPurchasePrice()));

            }

            izracunajUkupno();
        });

        tfRabat.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));

        tfRabat.setText(Settings.getNumberFormat(2, true).format(0));

        // Backspace on an empty discount field returns focus to the gross total field.
        tfRabat.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
                if (tfRabat.getText().equals("")) {
                    keyEvent.consume();
                    tfUkupnaNabavnaCenaSaPDVom.requestFocus();
                }
            }
        });

        tfRabat.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try{
                    tfRabat.setText(Settings.getNumberFormat(2, true).format(pd.getDiscount()) + "");
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }

            }
        });


        tfRabat.textProperty().addListener((observable, oldValue, newValue) -> {
            try{
                if(newValue.substring(newValue.length()-1).equals(".")){
                    tfRabat.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
            } catch (IndexOutOfBoundsException e){

            }

            // While focused, the typed percentage is only stored.
            if(tfRabat.isFocused()) {

                pd.setDiscount(Double.parseDouble(newValue.replace(",", ".")));
            }
            else{
                // When the text changes while the field is unfocused, as with the focus-loss
                // reformat above, a non-zero discount is applied to the current purchase price.
                // For example, 100 with 10 gives 90, with quantity 4 a net total of 360, and with
                // VAT 1.2 a gross price of 108.
                if(pd.getDiscount()!=0){
                    pd.setPurchasePrice(pd.getPurchasePrice()-(pd.getPurchasePrice()*pd.getDiscount()/100));
                    tfNabavnaCena.setText(Settings.getNumberFormat(4,true).format(pd.getPurchasePrice()) );
                    pd.setSumPurchasePrice(pd.getQuantity()*pd.getPurchasePrice());
                    tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4,true).format(pd.getSumPurchasePrice()));
                    pd.setPrice(pd.getPurchasePrice()*pd.getVat());
                    pd.setPriceWithDiscount(pd.getPrice());
                    tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(pd.getPrice()));

                }

            }
            izracunajUkupno();
        });


        tfSellPrice.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));

        tfSellPrice.setText(Settings.getNumberFormat(2, true).format(0));


        tfSellPrice.textProperty().addListener((observable, oldValue, newValue) -> {
            try{
                if(newValue.substring(newValue.length()-1).equals(".")){
                    tfSellPrice.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
                // A typed sell price is parsed with the localized 2-decimal format, and the margin
                // is recomputed. izracunajMarzu writes tfMargin while it is unfocused, so the
                // margin listener does not feed back into the sell price.
                if(tfSellPrice.isFocused()) {
                    pd.setNewSellPrice(Settings.getNumberFormat(2, true).parse(newValue).doubleValue());
                    izracunajMarzu();
                }
            } catch (ParseException e){
                e.printStackTrace();
            }
        });

        tfSellPrice.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try{
                    tfSellPrice.setText(Settings.getNumberFormat(2, true).format(pd.getNewSellPrice()) + "");
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        });

        tfMargin.textProperty().addListener((observable, oldValue, newValue) -> {
            try{
                if(newValue.substring(newValue.length()-1).equals(".")){
                    tfMargin.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
                // A typed margin recomputes the sell price through izracunajProdajnuCenu. That
                // writes tfSellPrice while it is unfocused, so the two listeners do not loop.
                if(tfMargin.isFocused()) {
                    pd.setMargin(Settings.getNumberFormat(2, true).parse(newValue).doubleValue());
                    izracunajProdajnuCenu();
                }
            } catch (ParseException | StringIndexOutOfBoundsException e){
                e.printStackTrace();
            }
        });

        tfMargin.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try{
                    tfMargin.setText(Settings.getNumberFormat(2, true).format(pd.getMargin()) + "");
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        });

        // Tab on the margin field, the last field of the entry row, adds the draft as a line and
        // sends focus back to the product box. Consuming the event keeps the default focus
        // traversal from moving elsewhere.
        tfMargin.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.TAB)) {
                cbProduct.requestFocus();
                actionAddPrijemnicaDetails(null);
                keyEvent.consume();
            }

        });

        deletedItems.clear();

        taNapomena.setText(prijemnica.getComment());
        // These controls are taken out of the Tab order so Tab only cycles through the entry row.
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

    @Override
    public HashMap<String, Object> getParameter() {
        // The dialog passes nothing back through a parameter map; callers read getModalResult
        // instead.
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
        napomenaVidljiva = true;
        toggleNapomena(null);
        calculateSum();
        // Alt+S fires save, Alt+A fires save-and-new and Alt+P opens the new product dialog;
        // firing the button makes it the event source that actionSave checks.
        Platform.runLater(() -> btnSacuvaj.getScene().getAccelerators().put(
                new KeyCodeCombination(KeyCode.S, KeyCodeCombination.ALT_DOWN),
                () -> btnSacuvaj.fire()));
        Platform.runLater(() -> btnSacuvajNovo.getScene().getAccelerators().put(
                new KeyCodeCombination(KeyCode.A, KeyCodeCombination.ALT_DOWN),
                () -> btnSacuvajNovo.fire()));
        Platform.runLater(() -> btnNoviProizvod.getScene().getAccelerators().put(
                new KeyCodeCombination(KeyCode.P, KeyCodeCombination.ALT_DOWN),
                () -> btnNoviProizvod.fire()));
        // Each change of the filter text rebuilds the visible rows from prijemniceDetailsList.
        tfFilter.textProperty().addListener(((observable, oldValue, newValue) ->
        {
            loadDetails();
        }));


        // The first factory is used for the quantity column and the second for the price,
        // discount, sum, sell price and margin columns.
        DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(4, true);
        DoubleTableCellFactory cellFactory2 = new DoubleTableCellFactory(2, true);

        tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        tcQuantity.setCellFactory(cellFactory);
        // Table rows are the same objects as in prijemniceDetailsList, so an edit here is already
        // in the list that calculateSum totals. For example, quantity 3, net price 90 and VAT 1.2
        // give a net sum of 270 and a gross sum of 324.
        tcQuantity.setOnEditCommit(cellEditEvent -> {
            PrijemnicaCentralniMagacinDetailes selectedTablePrij = (PrijemnicaCentralniMagacinDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTablePrij.setQuantity(cellEditEvent.getNewValue());
            selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice() * selectedTablePrij.getVat());
            selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity() * selectedTablePrij.getPurchasePrice());
            selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVat());
            cellEditEvent.getTableColumn().getTableView().refresh();
            calculateSum();
        });
        makeHeaderWrappable(tcQuantity);

        tcPurchasePriceWithoutRabat.setCellValueFactory(new PropertyValueFactory<>("PurchasePriceWithoutRabat"));
        tcPurchasePriceWithoutRabat.setCellFactory(cellFactory2);
        // A new undiscounted net price is reduced by the line's discount. For example, 100 at 10%
        // gives 90, and with VAT 1.2 the gross price is 108. The sums and the margin against that
        // gross price follow.
        tcPurchasePriceWithoutRabat.setOnEditCommit(cellEditEvent -> {
            PrijemnicaCentralniMagacinDetailes selectedTablePrij = (PrijemnicaCentralniMagacinDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTablePrij.setPurchasePriceWithoutRabat(cellEditEvent.getNewValue());
            selectedTablePrij.setPurchasePrice(selectedTablePrij.getPurchasePriceWithoutRabat() - selectedTablePrij.getPurchasePriceWithoutRabat() * selectedTablePrij.getDiscount() / 100);
            selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice() * selectedTablePrij.getVat());
            selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity() * selectedTablePrij.getPurchasePrice());
            selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVat());
            selectedTablePrij.setMargin(((selectedTablePrij.getNewSellPrice() - selectedTablePrij.getPriceWithDiscount()) / selectedTablePrij.getPriceWithDiscount()) * 100);
            cellEditEvent.getTableColumn().getTableView().refresh();
            calculateSum();
        });
        makeHeaderWrappable(tcPurchasePriceWithoutRabat);

        tcDiscount.setCellValueFactory(new PropertyValueFactory<>("Discount"));
        tcDiscount.setCellFactory(cellFactory2);
        // A new discount percentage is applied to the undiscounted net price, which stays
        // unchanged, so repeated edits do not compound. The derived values are then recomputed as
        // in the price column.
        tcDiscount.setOnEditCommit(cellEditEvent -> {
            PrijemnicaCentralniMagacinDetailes selectedTablePrij = (PrijemnicaCentralniMagacinDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTablePrij.setDiscount(cellEditEvent.getNewValue());
            selectedTablePrij.setPurchasePrice(selectedTablePrij.getPurchasePriceWithoutRabat() - selectedTablePrij.getPurchasePriceWithoutRabat() * selectedTablePrij.getDiscount() / 100);
            selectedTablePrij.setPriceWithDiscount(selectedTablePrij.getPurchasePrice() * selectedTablePrij.getVat());
            selectedTablePrij.setSumWithDiscount(selectedTablePrij.getQuantity() * selectedTablePrij.getPurchasePrice());
            selectedTablePrij.setSum(selectedTablePrij.getSumWithDiscount() * selectedTablePrij.getVat());
            selectedTablePrij.setMargin(((selectedTablePrij.getNewSellPrice() - selectedTablePrij.getPriceWithDiscount()) / selectedTablePrij.getPriceWithDiscount()) * 100);
            cellEditEvent.getTableColumn().getTableView().refresh();
            calculateSum();
        });
        makeHeaderWrappable(tcDiscount);

        tcSumWithDiscount.setCellValueFactory(new PropertyValueFactory<>("SumWithDiscount"));
        tcSumWithDiscount.setCellFactory(cellFactory2);
        makeHeaderWrappable(tcSumWithDiscount);

        // The column is bound to the whole product and renders its VAT name; empty rows get no
        // text.
        tcVat.setCellValueFactory(new PropertyValueFactory<>("Product"));
        tcVat.setCellFactory(new Callback<TableColumn<PrijemnicaCentralniMagacinDetailes, Product>, TableCell<PrijemnicaCentralniMagacinDetailes, Product>>() {
            @Override
            public TableCell<PrijemnicaCentralniMagacinDetailes, Product> call(TableColumn<PrijemnicaCentralniMagacinDetailes, Product> param) {
                return new TableCell<PrijemnicaCentralniMagacinDetailes, Product>() {
                    @Override
                    protected void updateItem(Product item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null) {
                            setText(null);
                        } else {
                            setText(item.getVatName());
                        }
                    }
                };
            }
        });
        makeHeaderWrappable(tcVat);

        tcSumWithVat.setCellValueFactory(new PropertyValueFactory<>("Sum"));
        tcSumWithVat.setCellFactory(cellFactory2);
        makeHeaderWrappable(tcSumWithVat);

        tcSellPrice.setCellValueFactory(new PropertyValueFactory<>("NewSellPrice"));
        tcSellPrice.setCellFactory(cellFactory2);
        // A new sell price recomputes the margin against the gross purchase price. For example,
        // 150 against 120 gives 25.
        tcSellPrice.setOnEditCommit(cellEditEvent -> {
            PrijemnicaCentralniMagacinDetailes selectedTablePrij = (PrijemnicaCentralniMagacinDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTablePrij.setNewSellPrice(cellEditEvent.getNewValue());
            selectedTablePrij.setMargin(((selectedTablePrij.getNewSellPrice()-selectedTablePrij.getPriceWithDiscount())/selectedTablePrij.getPriceWithDiscount())*100);

            cellEditEvent.getTableColumn().getTableView().refresh();
            calculateSum();
        });
        makeHeaderWrappable(tcSellPrice);

        tcMargin.setCellValueFactory(new PropertyValueFactory<>("Margin"));
        tcMargin.setCellFactory(cellFactory2);
        // A new margin recomputes the sell price as gross price plus that percentage of it. For
        // example, 120 with 25 gives 150.
        tcMargin.setOnEditCommit(cellEditEvent -> {
            PrijemnicaCentralniMagacinDetailes selectedTablePrij = (PrijemnicaCentralniMagacinDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTablePrij.setMargin(cellEditEvent.getNewValue());
            selectedTablePrij.setNewSellPrice((selectedTablePrij.getPriceWithDiscount()/100)*selectedTablePrij.getMargin()+selectedTablePrij.getPriceWithDiscount());
            cellEditEvent.getTableColumn().getTableView().refresh();
            calculateSum();
        });

    }

    @FXML
    public void actionClose(ActionEvent event) {
        // Cancel only sets the result and closes the window; nothing is written.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void actionSave(ActionEvent event) {
        // Moving focus fires the focus-loss listener of whichever field was being edited, so its
        // text is normalized and pd or the header values are updated before they are read below.
        tfExternalNumber.requestFocus();

        // The duplicate check by external number and supplier runs only for a document that has
        // not been inserted yet (ID -1).
        if(prijemnica.getDocumentID()==-1L && Prijemnica.exists(tfExternalNumber.getText(), cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()), controller.getSettings().getConnection())){
            controller.alert("Prijemnica već postoji", "Prijemnica sa unetim brojem i odabranim komitentom već postoji", rootPane.getScene().getWindow());
        }
        else {

            ArrayList<PrijemnicaCentralniMagacinDetailes> insertedItems = new ArrayList<>();
            // The ID before saving is kept so a rollback can restore it after insert has changed
            // it.
            long documentID = prijemnica.getDocumentID();
            try {
                calculateSum();
                // Auto-commit is switched off so the header, the deletions and all line writes
                // commit or roll back together. The finally block turns it back on on every exit
                // path, including the early return for a missing supplier.
                controller.getSettings().getConnection().setAutoCommit(false);

                prijemnica.setNumber(Integer.parseInt(tfNumber.getText()));
                prijemnica.setDate(Settings.DatefromLocalDateTime(dpDate.getDateTimeValue()));
                prijemnica.setDeliveryDate(Settings.DatefromLocalDateTime(dpDeliveryDate.getDateTimeValue()));
                prijemnica.setPaymentDate(Settings.DatefromLocalDateTime(dpCurrencyDate.getDateTimeValue()));
                try {
                    // Without a selected supplier the index is -1, an alert is shown and the save
                    // stops.
                    prijemnica.setDobavljac(cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()));
                } catch (IndexOutOfBoundsException e) {
                    controller.alert("Obavestenje", "Morate odabrati dobavljaca", rootPane.getScene().getWindow());
                    return;
                }
                prijemnica.setPlace(tfPlace.getText());
                prijemnica.setDocumentStatus(cbStatus.getSelectionModel().getSelectedItem());
                prijemnica.setComment(taNapomena.getText());
                prijemnica.setExternalNumber(tfExternalNumber.getText());

                try {
                    // The document sum is read back from the lblSum label that calculateSum just
                    // filled, with 0 when it cannot be parsed.
                    prijemnica.setSum(Settings.getNumberFormat(4, true).parse(lblSum.getText()).doubleValue());
                } catch (NumberFormatException | ParseException e1) {
                    prijemnica.setSum(0.0);
                }
                try {
                    // Expects the plain Double text that the field's focus-loss listener writes.
                    // Unparsable text leaves the document's previous value in place.
                    prijemnica.setDependentExpenses(Double.parseDouble(tfDependentExpenses.getText()));
                } catch (NumberFormatException e) {
                }
                if (prijemnica.getDocumentID() > 0) {
                    prijemnica.update(controller);
                } else {
                    prijemnica.insert(controller);
                }
                /*Brisanje obrisanih detailes*/
                for (int i = 0; i < deletedItems.size(); i++) {
                    if (deletedItems.get(i).getDocumentDetailsID() > 0) {
                        deletedItems.get(i).delete(controller.getSettings().getConnection());
                    } else {
                        deletedItems.remove(i);
                        i--;
                    }
                }
                /*Insertovanje svih detailes iz prijemniceDetailsList*/
                for (int i = 0; i < prijemniceDetailsList.size(); i++) {
                    PrijemnicaCentralniMagacinDetailes tableItem = prijemniceDetailsList.get(i);
                    // A saved line whose sell price differs from its stored one, even slightly,
                    // since doubles are compared exactly, gets a new price-list entry first. Its
                    // stored sell price is then synced before the update. Lines without a product
                    // are skipped in both branches.
                    if (tableItem.getDocumentDetailsID() > 0) {

                        if (tableItem.getProduct() != null) {
                            if (tableItem.getNewSellPrice() != tableItem.getSellPrice()) {
                                PriceListDetailes.insertProductPrice(tableItem.getProductID(), tableItem.getNewSellPrice(), tableItem.getDocumentID(), controller);
                                tableItem.setSellPrice(tableItem.getNewSellPrice());
                            }
                            tableItem.updateWithDiscount(controller);
                        }
                    } else {
                        if (tableItem.getProduct() != null) {
                            // A new line takes the document ID, which after an insert of the
                            // header is the newly assigned one. Its generated ID is recorded and
                            // the line kept in insertedItems so a rollback can mark it unsaved
                            // again.
                            tableItem.setDocumentID(prijemnica.getDocumentID());
                            Long id = tableItem.insertWithDiscount(controller);
                            if (tableItem.getNewSellPrice() != tableItem.getSellPrice()) {
                                PriceListDetailes.insertProductPrice(tableItem.getProductID(), tableItem.getNewSellPrice(), tableItem.getDocumentID(), controller);
                            }
                            tableItem.setDocumentDetailsID(id);
                            insertedItems.add(tableItem);
                        }
                    }
                }

                controller.getSettings().getConnection().commit();
                // The same handler serves both save buttons; the event source decides whether the
                // caller is told to open a new document afterwards.
                if (event.getSource() == btnSacuvajNovo) {
                    modalResult = ScreensController.MODAL_RESULT_OK_NEW;
                    ((Stage) rootPane.getScene().getWindow()).close();
                } else {
                    modalResult = ScreensController.MODAL_RESULT_OK;
                    ((Stage) rootPane.getScene().getWindow()).close();
                }


            } catch (SQLException e) {
                try {
                    controller.getSettings().getConnection().rollback();
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
                // After a rollback, the document and the newly inserted lines get back the unsaved
                // IDs they had, so a second save inserts them again instead of updating rows that
                // no longer exist.
                prijemnica.setDocumentID(documentID);
                for (PrijemnicaCentralniMagacinDetailes item : insertedItems) {
                    item.setDocumentDetailsID(-1L);
                }
                e.printStackTrace();
                controller.alert("Greška", "Prijemnica nije sačuvana", rootPane.getScene().getWindow());
            } finally {
                try {
                    controller.getSettings().getConnection().setAutoCommit(true);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    @FXML
    public void actionAdd(ActionEvent event){
        actionAddPrijemnicaDetails(event);
    }

    /**
     * Requires pd to already hold a product, since its write-off value is read unguarded. A
     * product write-off percentage reduces the quantity. For example, 100 with 5 gives a line of
     * 95 and a write-off entry of 5.
     */
    public void actionAddPrijemnicaDetails(ActionEvent event) {
        PrijemnicaCentralniMagacinDetailes prijemnicaDetails = new PrijemnicaCentralniMagacinDetailes();
        prijemnicaDetails.setDocumentDetailsID(-1L);
        prijemnicaDetails.setProduct(pd.getProduct());
        prijemnicaDetails.setJedinicaMere(pd.getJedinicaMere());
        prijemnicaDetails.setProductID(pd.getProductID());
        prijemnicaDetails.setProductCode(pd.getProductCode());
        prijemnicaDetails.setProductName(pd.getProductName());
        if(pd.getProduct().getWriteOff()!=0){
            prijemnicaDetails.setQuantity(pd.getQuantity()-(pd.getQuantity()*pd.getProduct().getWriteOff()/100));
        }
        else{
            prijemnicaDetails.setQuantity(pd.getQuantity());}
        // The gross price is rebuilt from the net price and VAT. priceWithDiscount, however, is
        // taken from pd's own gross price less the discount percentage.
        prijemnicaDetails.setPrice(pd.getPurchasePrice()*pd.getVat());
        prijemnicaDetails.setPriceWithDiscount(pd.getPrice() - pd.getPrice() * pd.getDiscount() / 100);
        prijemnicaDetails.setSum(pd.getSum());
        prijemnicaDetails.setDiscount(pd.getDiscount());
        prijemnicaDetails.setSumWithDiscount(pd.getSumWithDiscount());
        prijemnicaDetails.setVat(pd.getVat());
        prijemnicaDetails.setNewSellPrice(pd.getNewSellPrice());
        prijemnicaDetails.setSellPrice(pd.getSellPrice());
        prijemnicaDetails.setMargin(pd.getMargin());
        prijemnicaDetails.setPurchasePrice(pd.getPurchasePrice());
        prijemnicaDetails.setPurchasePriceWithoutRabat(pd.getPurchasePriceWithoutRabat());

        if(pd.getProduct().getWriteOff()!=0){
            OtpisDetailes otpisDetailes = new OtpisDetailes();
            otpisDetailes.setProduct(pd.getProduct());
            otpisDetailes.setPurchasePriceWithVat(prijemnicaDetails.getPrice());
            otpisDetailes.setQuantity(pd.getQuantity()*pd.getProduct().getWriteOff()/100);
            otpisDetailes.setCurrentPrice(prijemnicaDetails.getSellPrice());
            otpisDetailes.setPurchasePriceWithoutVat(prijemnicaDetails.getPriceWithoutVatAndDiscount());
            prijemniceDetailsOtpisList.add(otpisDetailes);

        }

        prijemniceDetailsList.add(prijemnicaDetails);
        // Clearing the filter fires the filter listener only when the text actually changed, so
        // loadDetails is also called directly to show the new line in every case.
        tfFilter.setText("");
        loadDetails();
        tablePrijemniceDetails.scrollTo(tablePrijemniceDetails.getItems().size() - 1);
        calculateSum();


        // A fresh draft is started and the entry fields are reset; clearing the product selection
        // runs the product listener again.
        pd = new PrijemnicaCentralniMagacinDetailes();
        cbProduct.getSelectionModel().clearSelection();
        tfQuantity.setText("");
        tfNabavnaCena.setText(Settings.getNumberFormat(4,true).format(0));
        tfNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(0));
        tfUkupnaNabavnaCena.setText(Settings.getNumberFormat(4,true).format(0));
        tfUkupnaNabavnaCenaSaPDVom.setText(Settings.getNumberFormat(4,true).format(0));
        tfRabat.setText(Settings.getNumberFormat(4,true).format(0));
        tfSellPrice.setText(Settings.getNumberFormat(4,true).format(0));
        tfMargin.setText(Settings.getNumberFormat(4,true).format(0));
    }

    @FXML
    public void actionNewProduct(ActionEvent event) {
        // The new product dialog is only offered when a warehouse was passed in under
        // "department".
        if (warehouse != null) {

            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("controller", controller);
            int result = controller.showModalDialog("Dodavanje artikla", ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT, hm2, rootPane.getScene().getWindow());
            if (result == ScreensController.MODAL_RESULT_OK) {
            }
        }
    }

    @FXML
    public void actionRemove(ActionEvent event) {
        // The selected line is remembered for deletion and removed from both the full list and the
        // visible rows; with no selection only the view and totals are refreshed.
        if(tablePrijemniceDetails.getSelectionModel().getSelectedItem()!=null) {
            deletedItems.add(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
            prijemniceDetailsList.remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
            tablePrijemniceDetails.getItems().remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());


        }
        tfFilter.setText("");
        loadDetails();
        calculateSum();
    }

    @FXML
    public void toggleNapomena(ActionEvent event) {
        // Showing the note gives rows 1 and 2 of gpNapomena heights 100 and 10 and shrinks the
        // table to 200. Hiding collapses both rows to 0 and lets the table grow to 300. The grid
        // therefore needs at least three row constraints.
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

    private void calculateSum() {
        double sumKolicina = 0;
        double sumNabavnaCena = 0;
        double sumUkupnaNabavnaCena = 0;
        double sumUkupnaNabavnaCenaSaRabatom = 0;
        double sumUkupnaCenaSaPDVom = 0;
        double sumProdajnaCena = 0;

        for (PrijemnicaCentralniMagacinDetailes prijemnicaDetailes : prijemniceDetailsList) {
            sumKolicina += prijemnicaDetailes.getQuantity();
            // This total adds unit prices without multiplying by quantity.
            sumNabavnaCena += prijemnicaDetailes.getPurchasePriceWithoutRabat();
            sumUkupnaNabavnaCena += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice());
            // Computed exactly like sumUkupnaNabavnaCena from the discounted purchase price, so
            // the two labels show the same value.
            sumUkupnaNabavnaCenaSaRabatom += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice());
            sumUkupnaCenaSaPDVom += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getPurchasePrice() * prijemnicaDetailes.getVat());
            sumProdajnaCena += (prijemnicaDetailes.getQuantity() * prijemnicaDetailes.getNewSellPrice());
        }
        lblSumQuantity.setText(Settings.getNumberFormat(4, true).format(sumKolicina));
        lblSumPriceWithoutVatAndDiscount.setText(Settings.getNumberFormat(4, true).format(sumNabavnaCena));
        lblSum.setText(Settings.getNumberFormat(4, true).format(sumUkupnaNabavnaCena));
        lblSumWithDiscount.setText(Settings.getNumberFormat(4, true).format(sumUkupnaNabavnaCenaSaRabatom));
        lblSumWithVat.setText(Settings.getNumberFormat(4, true).format(sumUkupnaCenaSaPDVom));
        lblSumSellPrice.setText(Settings.getNumberFormat(4, true).format(sumProdajnaCena));
    }

    private void loadDetails() {
        // Every line's product must be non-null because its name is read unguarded. An empty
        // filter text shows every line in each mode.
        tablePrijemniceDetails.getItems().clear();
        for (int i = 0; i < prijemniceDetailsList.size(); i++) {
            if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_ALL)) {
                // FILTER_ALL matches a substring of the name or code, ignoring case, or a
                // case-sensitive substring of the last barcode.
                if ((prijemniceDetailsList.get(i).getProduct().getName().toLowerCase().contains(tfFilter.getText().toLowerCase()))
                        || (prijemniceDetailsList.get(i).getProduct().getBarcodeLast() != null && prijemniceDetailsList.get(i).getProduct().getBarcodeLast().contains(tfFilter.getText()))
                        || (prijemniceDetailsList.get(i).getProduct().getCode() != null && prijemniceDetailsList.get(i).getProduct().getCode().toLowerCase().contains(tfFilter.getText().toLowerCase()))
                        || tfFilter.getText().equals("")) {
                    tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
                }
            } else {
                if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_BARCODE)) {
                    // FILTER_BARCODE needs the last barcode to equal the text exactly.
                    if ((prijemniceDetailsList.get(i).getProduct().getBarcodeLast() != null && prijemniceDetailsList.get(i).getProduct().getBarcodeLast().equals(tfFilter.getText())) || tfFilter.getText().equals("")) {
                        tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
                    }
                } else {
                    if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_CODE)) {
                        // FILTER_CODE needs the code to equal the text, ignoring case.
                        if ((prijemniceDetailsList.get(i).getProduct().getCode() != null && prijemniceDetailsList.get(i).getProduct().getCode().toLowerCase().equals(tfFilter.getText().toLowerCase()))
                                || tfFilter.getText().equals("")) {
                            tablePrijemniceDetails.getItems().add(prijemniceDetailsList.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * The parameter is only checked for null; matching uses the document's supplier ID, so the
     * instance from the combo list is selected rather than the document's own object.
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

    private void setStatus(DocumentStatus status){
        // A document without a status gets the first status in the list, which must therefore not
        // be empty. The status is then selected by ID.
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

    @FXML
    private void actionImport(){
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(false);


        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import prijemnice");//Set extension filter
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);

        //Show open file dialog
        File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());

        if(file!=null){

            Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku.", rootPane.getScene().getWindow());
            ArrayList<String> unexistedProducts=new ArrayList<>();
            // The rows are read on a separate thread. It appends to prijemniceDetailsList but
            // leaves the table alone; loadDetails and calculateSum run in onSucceeded on the FX
            // thread.
            Task<Void> loadingCsvTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    String line = "";
                    String[] colNames = null;
                    int colQuantity = -1;
                    int colBarcode = -1;
                    int colPrice = -1;


                    int counterRow = 0;
                    try{
                        BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
                        while((line=bf.readLine())!=null){

                            // Fields are separated by ';'. The first line is the header and every
                            // later line is a data row.
                            colNames=line.split(";");
                            if(counterRow==0){
                                //prvi red: odredjivanje indeksa kolona
                                for(int i=0; i< colNames.length;i++){
                                    // A header cell, trimmed and lower-cased, is matched against
                                    // the configured CSV value for each of the three mapped names.
                                    // A column that is never matched leaves its index at -1, and
                                    // the first data row then throws
                                    // ArrayIndexOutOfBoundsException, which fails the task and
                                    // shows the failure alert.
                                    for (CsvImport csvImport:CsvImport.getList(controller,2)) {
                                        if(csvImport.getCsvName().equals("Kolicina")){
                                            if(colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())){
                                                colQuantity=i;
                                            }
                                        }
                                        if(csvImport.getCsvName().equals("Bar Kod")){
                                            if(colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())){
                                                colBarcode=i;
                                            }
                                        }
                                        if(csvImport.getCsvName().equals("Cena")){
                                            if(colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue())){
                                                colPrice=i;
                                            }
                                        }
                                    }
                                }
                            }
                            else{
                                // Products are looked up by the barcode column; barcodes with no
                                // product are collected and listed in one alert after loading.
                                Product p=Product.getByBarcode(colNames[colBarcode], controller.getSettings().getConnection());
                                if(p!=null){
                                    // As in the product edit handler, getCurrentPrice is called
                                    // before p.getPrice() is read below.
                                    p.getCurrentPrice(Department.getByObjectID(controller.getObject(),controller.getSettings().getConnection())
                                            .getDepartmentID(), controller.getSettings().getConnection());
                                    if (p.getCurrentPrice(Department.getByObjectID(controller.getObject(),controller.getSettings().getConnection())
                                            .getDepartmentID(), controller.getSettings().getConnection())==0){
                                    }
                                    double quantity = 0;
                                    double priceWithoutVatAndDiscount=0;
                                    // A comma decimal is turned into a dot before parsing; a bad
                                    // quantity throws NumberFormatException and fails the whole
                                    // task.
                                    quantity = Double.parseDouble(colNames[colQuantity].replace(",",".").trim());
                                    try {
                                        priceWithoutVatAndDiscount = Double.parseDouble(colNames[colPrice].replace(",","."));
                                    }
                                    catch(NumberFormatException e){
                                        priceWithoutVatAndDiscount = Double.parseDouble(colNames[colPrice]);
                                    }
                                    ukupno+=quantity*priceWithoutVatAndDiscount;
                                    PrijemnicaCentralniMagacinDetailes prijemnicaDetails = new PrijemnicaCentralniMagacinDetailes();
                                    prijemnicaDetails.setDocumentDetailsID(-1L);
                                    prijemnicaDetails.setProduct(p);
                                    prijemnicaDetails.setProductID(p.getProductID());
                                    prijemnicaDetails.setProductCode(p.getCode());
                                    prijemnicaDetails.setProductName(p.getName());
                                    prijemnicaDetails.setJedinicaMere(Unit.getUnitById(p.getUnitID(),controller.getSettings().getConnection()).getCode());
                                    // The product's write-off percentage lowers the line quantity,
                                    // and the removed part is recorded below as a write-off entry
                                    // with the same prices.
                                    if(p.getWriteOff()!=0){
                                        prijemnicaDetails.setQuantity(quantity-(quantity*p.getWriteOff()/100));
                                    }
                                    else{
                                        prijemnicaDetails.setQuantity(quantity);}
                                    // The CSV price is the net unit price without discount. For
                                    // example, quantity 10, price 2,5 and VAT 1.2 give gross 3.0,
                                    // net sum 25 and gross sum 30. A sell price of 3.6 then gives
                                    // a margin of 20. The discount is always 0 for imported lines.
                                    prijemnicaDetails.setPurchasePrice(priceWithoutVatAndDiscount); //cena bez vata
                                    prijemnicaDetails.setPurchasePriceWithoutRabat(priceWithoutVatAndDiscount);
                                    prijemnicaDetails.setPriceWithoutVatAndDiscount(priceWithoutVatAndDiscount);
                                    prijemnicaDetails.setPrice(priceWithoutVatAndDiscount*p.getVatValue());
                                    prijemnicaDetails.setPriceWithDiscount(priceWithoutVatAndDiscount*p.getVatValue());
                                    prijemnicaDetails.setSum(quantity*priceWithoutVatAndDiscount);
                                    prijemnicaDetails.setDiscount(0);
                                    prijemnicaDetails.setSumWithDiscount(quantity*priceWithoutVatAndDiscount);
                                    prijemnicaDetails.setVat(p.getVatValue());
                                    prijemnicaDetails.setSumWithVat(quantity*priceWithoutVatAndDiscount*p.getVatValue());
                                    prijemnicaDetails.setNewSellPrice(p.getPrice());
                                    prijemnicaDetails.setSellPrice(p.getPrice());
                                    prijemnicaDetails.setMargin(((p.getPrice()-prijemnicaDetails.getPriceWithDiscount())/prijemnicaDetails.getPriceWithDiscount())*100);
                                    prijemniceDetailsList.add(prijemnicaDetails);
                                    if(p.getWriteOff()!=0){
                                        OtpisDetailes otpisDetailes = new OtpisDetailes();
                                        otpisDetailes.setProduct(p);
                                        otpisDetailes.setPurchasePriceWithVat(prijemnicaDetails.getPrice());
                                        otpisDetailes.setQuantity(quantity*p.getWriteOff()/100);
                                        otpisDetailes.setCurrentPrice(prijemnicaDetails.getSellPrice());
                                        otpisDetailes.setPurchasePriceWithoutVat(prijemnicaDetails.getPriceWithoutVatAndDiscount());
                                        prijemniceDetailsOtpisList.add(otpisDetailes);

                                    }


                                }
                                else{
                                    unexistedProducts.add(colNames[colBarcode]);
                                }

                            }

                            counterRow++;

                        }
                        // IO errors are only printed, so the task still succeeds and keeps the
                        // rows read before the error.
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
            // On success, the wait window is hidden and the table and totals are rebuilt from the
            // enlarged list.
            loadingCsvTask.setOnSucceeded(workerStateEvent -> {
                taskUpdateStage.hide();
                loadDetails();
                calculateSum();
                if(unexistedProducts.size()>0) {
                    controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
                }
            });
            loadingCsvTask.setOnFailed(workerStateEvent -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
            });
            // Prints any exception that ends the task, which the onFailed handler does not show.
            loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });
            new Thread(loadingCsvTask).start();
        }

    }
    public ComboBox<DocumentStatus> getCbStatus() {
        return cbStatus;
    }

    /**
     * Brings pd's sums and margin in line after a price or total change. For example, gross 120 at
     * quantity 4 gives sum 480, and net 100 gives sumWithDiscount 400. With priceWithDiscount 0
     * the double division gives Infinity or NaN instead of throwing.
     */
    private void izracunajUkupno() {
        double ukupnaNabavnaCena = pd.getQuantity() * pd.getPurchasePrice();
        double ukupnaNabavnaCenaSaPDVom = pd.getQuantity() * pd.getPurchasePrice() * pd.getVat();
        double margin = ((pd.getNewSellPrice()-pd.getPriceWithDiscount())/pd.getPriceWithDiscount())*100;
        pd.setSum(pd.getPrice() * pd.getQuantity());
        pd.setSumWithDiscount(pd.getPurchasePrice() * pd.getQuantity());
        pd.setMargin(margin);
        izracunajMarzu();
    }

    /**
     * Sell price is gross purchase price plus the margin percentage of it. For example, 120 / 100
     * × 25 + 120 = 150.
     */
    private void izracunajProdajnuCenu() {
        pd.setNewSellPrice(pd.getPriceWithDiscount()/100*pd.getMargin()+pd.getPriceWithDiscount());
        tfSellPrice.setText(""+Settings.getNumberFormat(4,true).format(pd.getNewSellPrice()));
    }

    private void izracunajMarzu() {
        // Margin is the markup over the gross purchase price in percent. For example, (150 − 120)
        // / 120 × 100 = 25. The result is also written to tfMargin.
        pd.setMargin(((pd.getNewSellPrice()-pd.getPriceWithDiscount())/pd.getPriceWithDiscount())*100);
        tfMargin.setText(""+Settings.getNumberFormat(4,true).format(pd.getMargin()));
    }

    /**
     * Puts the column title into a wrapping label used as the header graphic. The label width is
     * bound to the column width minus 1, so long titles break onto several lines as the column is
     * resized.
     */
    private void makeHeaderWrappable(TableColumn<?,?> col) {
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
