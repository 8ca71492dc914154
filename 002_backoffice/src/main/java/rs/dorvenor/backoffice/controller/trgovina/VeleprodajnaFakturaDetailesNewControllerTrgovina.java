/*
 * Runs a dialog that edits one sales document for a buyer and its lines, then saves both in a
 * single database transaction. Lines are entered one at a time through the product, quantity,
 * price and discount fields, which write into the scratch line vfd, or are read in bulk from a CSV
 * file on a background thread. Every line lives in veleprodajnaFakturaDetailesList, the table
 * shows the part of it that passes the text filter, and calculateSum totals the shown rows into
 * fields that the save copies onto the document. FXML calls initialize to wire the field
 * listeners; setParameter must then supply the controller, department, lock date and document
 * before anything that touches the database runs. Removed lines wait in deletedItems until
 * actionSave deletes them, updates existing lines and inserts new ones.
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
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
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
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.PrijemnicaDetailes;
import rs.dorvenor.master.dal.document.VeleprodajnaFaktura;
import rs.dorvenor.master.dal.document.VeleprodajnaFakturaDetailes;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.AutoCompleteComboBoxListener;
import rs.dorvenor.master.gui.DoubleTableCellFactory;
import rs.dorvenor.renameconnection.ChangeConnection;

import tornadofx.control.DateTimePicker;

/**
 * Nothing is returned to the caller: getParameter gives null, the modal result is always 0, and
 * closing the window after a save is the only sign of success.
 */
public class VeleprodajnaFakturaDetailesNewControllerTrgovina implements DialogController {

    /**
     * Comes from setParameter and supplies the settings, the database connection and the alert
     * dialogs, so every handler that reaches the database needs setParameter to have run first.
     */
    private ScreensController controller;
    /**
     * Filled in fillData from the offer list ID of the selected buyer; a non-null offer list ID
     * makes fillData look up that product's offer price into the price field.
     */
    private BuyerOfferPrice buyerOfferPrice;

    /**
     * Scratch line for the product being entered: the field listeners write into it, and actionAdd
     * copies it into a new row and then replaces it with a fresh instance.
     */
    private VeleprodajnaFakturaDetailes vfd = new VeleprodajnaFakturaDetailes();
    /**
     * One cell factory instance shared by every numeric column of the table.
     */
    private DoubleTableCellFactory cellFactory=new DoubleTableCellFactory(2,true);

    /**
     * The lock date and the active flag drive the date listener in setParameter, which refuses any
     * document date on or before this day.
     */
    private LocalDate lastDocumentLockDate;
    private boolean documentLockIsActive;

    /**
     * Full list of the document's lines; the table holds only the filtered subset, and actionSave
     * works through this list, not through the table.
     */
    private ObservableList<VeleprodajnaFakturaDetailes> veleprodajnaFakturaDetailesList = FXCollections.observableArrayList();

    @FXML
    private BorderPane rootPane;
    @FXML
    private GridPane gpNapomena;
    @FXML
    private GridPane gridPaneProduct;
    @FXML
    private TextField tfNumber;
    @FXML
    private TextField tfFilter;
    @FXML
    private TextField tfQuantity;
    @FXML
    private TextField tfRabat;
    @FXML
    private TextField tfFakturniRabat;
    @FXML
    private TextField tfPrice;
    @FXML
    private Label labelNapomena;
    @FXML
    private Label lblSumQuantity;
    @FXML
    private Label lblSum;
    @FXML
    private Label lblSumWithDiscount;
    @FXML
    private Label lblSumVat;
    @FXML
    private Label lblRedovnaCena;
    @FXML
    private Label lblRabatUOdnosuNaRedovnuCenu;
    @FXML
    private DateTimePicker dpDate;
    @FXML
    private DateTimePicker dpDeliveryDate;
    @FXML
    private DateTimePicker dpCurrencyDate;
    @FXML
    private CheckBox cbInostranaFaktura;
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
    private Button btnCsvImport;
    @FXML
    private TextArea taNapomena;
    @FXML
    private TableView<VeleprodajnaFakturaDetailes> tablePrijemniceDetails;
    @FXML
    private TableColumn<Object, Product> tcProduct;
    @FXML
    private TableColumn<Object, Double> tcQuantity;
    @FXML
    private TableColumn<Object, Double> tcPrice;
    @FXML
    private TableColumn<Object, Double> tcPriceWithoutVat;
    @FXML
    private TableColumn<Object, Double> tcDiscount;
    @FXML
    private TableColumn<Object, Double> tcExcise;
    @FXML
    private TableColumn<Object, Double> tcPriceWithDiscount;
    @FXML
    private TableColumn<Object, Double> tcSumWithOutVat;
    @FXML
    private TableColumn<Object, Double> tcSumVat;
    @FXML
    private TableColumn<Object, Double> tcSumWithVat;
    @FXML
    private TableColumn<PrijemnicaDetailes, String> tcJedinicaMere;
    @FXML
    private TableColumn<PrijemnicaDetailes, Product> tcVat;

    /**
     * Both come from the parameter map; the department scopes product prices, autocomplete and
     * number generation, and the document is the object that actionSave fills and writes.
     */
    private Department department;
    private VeleprodajnaFaktura veleprodajnaFaktura;

    /**
     * Both receive the filter type chosen in cbFilter, so product search in the entry combo and in
     * the table cells follow the same mode.
     */
    private AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
    private ComboBoxCellFactory cbCellFactory;

    /**
     * The product chosen in the entry combo; fillData reads its ID, code, VAT, unit and excise
     * from here.
     */
    private Product selectedProduct;
    /**
     * Offer price for the current product, or 0.0 if none was found; when it is not zero the
     * discount listener applies the discount to it instead of to the scratch line's price.
     */
    private double price;
    /**
     * Copied into an observable list for the product column's cell factory in setParameter.
     */
    private ArrayList<Product> productList = new ArrayList<>();

    /**
     * True while the note area is shown; initialize starts it at true and toggleNapomena flips it.
     */
    private boolean napomenaVidljiva;

    /**
     * Last excise link looked up; fillData and the import task both write it, and a null value
     * means the product carries no excise.
     */
    private ExciseProduct exciseProduct;
    /**
     * Rows removed from the list; at save those with a database ID above 0 are deleted and the
     * rest are dropped. setParameter clears it after loading.
     */
    private ArrayList<VeleprodajnaFakturaDetailes> deletedItems = new ArrayList<>();

    /**
     * Totals written by calculateSum from the rows currently in the table; actionAdd and
     * actionRemove clear the filter before reloading, so at those points they cover every row.
     * sumSum becomes the document sum at save.
     */
    private double sumKolicina;
    private double sumSum;
    private double sumWithoutVat;
    private double sumVat;

    /**
     * Wires the entry fields so that typed text keeps vfd in step; the listeners call into the
     * controller, department and autocomplete only when they fire, after setParameter has set
     * them.
     */
    @FXML
    private void initialize() {
        napomenaVidljiva = true;

        // Pushes the chosen filter mode into both the entry autocomplete and the table's product
        // cell factory.
        cbFilter.setOnAction(actionEvent -> {
            cbProductAutoComplete.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
            cbCellFactory.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
        });

        // Fires on any value change, but fillData runs only for a non-null selection, so the
        // clearSelection in actionAdd does not load a product.
        cbProduct.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (cbProduct.getSelectionModel().getSelectedItem() != null) {
                selectedProduct = cbProduct.getSelectionModel().getSelectedItem();
                fillData();
            }
        });
        // A person ID of -1 marks the placeholder entry: a real buyer unlocks the product grid and
        // CSV import and sets the payment date to today plus the buyer's payment days (30 days
        // from the 1st gives the 31st), while the placeholder locks them and sets today.
        cbPerson.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()).getPersonID() != -1) {
                    btnCsvImport.setDisable(false);
                    gridPaneProduct.setDisable(false);
                    Calendar datePaymentAdd = Calendar.getInstance();
                    datePaymentAdd.setTime(new Date());
                    datePaymentAdd.add(Calendar.DATE, cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()).getCurrencyPaymentDays());
                    dpCurrencyDate.setValue(Settings.fromDate(datePaymentAdd.getTime()));
                } else {
                    dpCurrencyDate.setValue(LocalDate.now());
                    gridPaneProduct.setDisable(true);
                    btnCsvImport.setDisable(true);

                }

            }
        });
        // Quantity starts empty; the formatter limits input to a decimal number.
        tfQuantity.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
        tfQuantity.setText("");
        // Backspace in an empty quantity field is consumed and sends focus back to the product
        // combo, so entry can step backwards field by field.
        tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.BACK_SPACE)) {
                    if (tfQuantity.getText().equals("")) {
                        event.consume();
                        cbProduct.requestFocus();
                    }
                }

            }
        });


        // On focus loss the text is rewritten from the parsed quantity with 4 decimals, so the
        // field shows what was actually stored.
        tfQuantity.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                tfQuantity.setText(Settings.getNumberFormat(4, true).format(vfd.getQuantity()));
            }
        });

        // Empty text is skipped, and the quantity is parsed only while the field has focus, so
        // programmatic setText calls (the focus-loss rewrite, the reset in actionAdd) never write
        // back into vfd. With a comma locale, typing "2,5" stores 2.5.
        tfQuantity.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue.length() > 0) {
                    // a typed dot is replaced by the locale decimal separator
                    if (newValue.substring(newValue.length() - 1).equals(".")) {
                        tfQuantity.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                    }
                    if (tfQuantity.isFocused()) {
                        vfd.setQuantity(Settings.getNumberFormat(4, true).parse(newValue).doubleValue());
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        });
        // Price starts as a formatted 0; Backspace in an empty price field is consumed and moves
        // focus back to quantity.
        tfPrice.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
        tfPrice.setText(Settings.getNumberFormat(4, true).format(0L));
        tfPrice.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.BACK_SPACE)) {
                    if (tfPrice.getText().equals("")) {
                        event.consume();
                        tfQuantity.requestFocus();
                    }
                }

            }
        });
        // Runs on every text change, including the setText in fillData and actionAdd: the text is
        // parsed into the price, the price without VAT becomes price minus price times the VAT
        // factor (120 with factor 0.2 gives 96), and the discounted price is reset to the full
        // price.
        tfPrice.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue.substring(newValue.length() - 1).equals(".")) {
                    tfPrice.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }

                vfd.setPrice(Settings.getNumberFormat(4, true).parse(newValue).doubleValue());
                vfd.setPriceWithoutVat(vfd.getPrice() - vfd.getPrice() * vfd.getVatValue());
                vfd.setPriceWithDiscount(vfd.getPrice());

                // The discount field and the regular-price label are refreshed from vfd so they
                // match the newly parsed price.
                tfRabat.setText(Settings.getNumberFormat(4, true).format(vfd.getDiscount()) + "");
                lblRedovnaCena.setText(Settings.getNumberFormat(4, true).format(vfd.getPrice()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The new price is the discounted price minus the excise value (100 minus 5 gives 95),
            // recomputed even when parsing failed, from whatever values vfd holds.
            vfd.setNewPrice(vfd.getPriceWithDiscount() - vfd.getExciseValue());

        });
        // On focus loss the field is rewritten from the stored price; the excise is taken off only
        // in the new price.
        tfPrice.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try {
                    tfPrice.setText(Settings.getNumberFormat(4, true).format(vfd.getPrice()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        // Document-wide discount, starting at 0; Tab is consumed and moves focus to the product
        // combo to begin the next line.
        tfFakturniRabat.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
        tfFakturniRabat.setText(Settings.getNumberFormat(2, true).format(0L));
        tfFakturniRabat.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.TAB)) {
                cbProduct.requestFocus();
                keyEvent.consume();
            }
        });
        // An empty text throws in the dot check and is swallowed; while focused, the value is read
        // with comma turned into dot ("5,5" gives 5.5), stored as the line discount and copied
        // into tfRabat.
        tfFakturniRabat.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue.substring(newValue.length() - 1).equals(".")) {
                    tfFakturniRabat.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
            } catch (IndexOutOfBoundsException o) {
            }
            if (tfFakturniRabat.isFocused()) {
                vfd.setDiscount(Double.parseDouble(newValue.replace(",", ".")));
                tfRabat.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()) + "");
            }

        });
        // On focus loss the text is rewritten with 2 decimals from its own parsed value.
        tfFakturniRabat.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try {
                    tfFakturniRabat.setText(Settings.getNumberFormat(2, true).format(Double.parseDouble(tfFakturniRabat.getText().replace(",", "."))) + "");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        // Line discount in percent, starting at 0.
        tfRabat.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
        tfRabat.setText(Settings.getNumberFormat(2, true).format(0L));
        // Backspace in an empty field steps back to the price; Tab moves focus to the product
        // combo first and then adds the line, so this field loses focus and runs its focus-loss
        // rewrite before actionAdd replaces vfd.
        tfRabat.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
                if (tfRabat.getText().equals("")) {
                    keyEvent.consume();
                    tfPrice.requestFocus();
                }
            }

            if (keyEvent.getCode().equals(KeyCode.TAB)) {
                cbProduct.requestFocus();
                actionAdd(null);
                keyEvent.consume();
            }
        });
        // On focus loss the text is rewritten with 2 decimals from the stored discount.
        tfRabat.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try {
                    tfRabat.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()) + "");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        // While focused the percentage is stored and the discounted price becomes base minus base
        // times discount over 100, where the base is the offer price if one was found and the
        // line's own price otherwise: 200 with 10 gives 180.
        tfRabat.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue.substring(newValue.length() - 1).equals(".")) {
                    tfRabat.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
            } catch (IndexOutOfBoundsException o) {
            }
            if (tfRabat.isFocused()) {
                vfd.setDiscount(Double.parseDouble(newValue.replace(",", ".")));
                if (price != 0.0) {
                    vfd.setPrice(price);
                    vfd.setPriceWithDiscount(price - (price * vfd.getDiscount()) / 100);
                } else {
                    vfd.setPriceWithDiscount(vfd.getPrice() - (vfd.getPrice() * vfd.getDiscount()) / 100);
                }


                lblRabatUOdnosuNaRedovnuCenu.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()));
            }
            // Recomputed on every change, focused or not, so setting the text from actionAdd or
            // the document discount also refreshes the new price.
            vfd.setNewPrice(vfd.getPriceWithDiscount() - vfd.getExciseValue());

        });

    }

    /**
     * Expects the keys "controller", "lastDocumentLockDate", "department" and
     * "veleprodajnaFaktura"; the controller is read first because all later loading uses its
     * connection.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        btnRemove.setDisable(false);
        controller = (ScreensController) parameter.get("controller");
        lastDocumentLockDate = (LocalDate) parameter.get("lastDocumentLockDate");
        // Boolean.parseBoolean gives true only for "true" in any case; any other setting value,
        // null included, leaves the lock off.
        documentLockIsActive = Boolean.parseBoolean(controller.getSettings().getActualByName("documentLock.active"));
        cbPerson.getItems().addAll(Person.getListByCategory(PersonCategory.BUYER, true, controller.getSettings().getConnection()));
        new AutoCompleteComboBoxListener<>(cbPerson);
        cbStatus.setItems(DocumentStatus.getList(controller.getSettings().getConnection()));
        // Offers three filter modes and preselects the first, which setParameter then also uses
        // for the autocomplete and cell factory.
        cbFilter.getItems().addAll(ScreensController.FILTER_ALL, ScreensController.FILTER_CODE, ScreensController.FILTER_BARCODE);
        cbFilter.getSelectionModel().selectFirst();

        // Selecting the stored buyer fires the buyer combo's action handler, which unlocks the
        // grid and computes a payment date.
        department = (Department) parameter.get("department");
        veleprodajnaFaktura = (VeleprodajnaFaktura) parameter.get("veleprodajnaFaktura");
        setBuyer(veleprodajnaFaktura.getBuyer());
        setStatus(veleprodajnaFaktura.getDocumentStatus());
        // A saved document unlocks the product grid at once; a new one waits for a buyer to be
        // chosen.
        if (veleprodajnaFaktura.getDocumentID()!=-1){
            gridPaneProduct.setDisable(false);
        }
        // A date on or before the lock date is replaced with the day after it (lock on the 10th,
        // picking the 8th gives the 11th) and an alert is shown; setting the replacement re-runs
        // this listener with a date that passes.
        dpDate.valueProperty().addListener((observable, oldDate, newDate) -> {
            if (documentLockIsActive) {
                if (newDate.isEqual(lastDocumentLockDate) || newDate.isBefore(lastDocumentLockDate)) {
                    dpDate.setValue(lastDocumentLockDate.plusDays(1));
                    controller.alert("Upozorenje", "Ne možete izabrati datum za koji su zaključani dokumenti ", rootPane.getScene().getWindow());
                }
            }
            // Every date change asks for the next number of document type 28 for the department
            // and that date, replacing whatever is in the number field.
            tfNumber.setText(String.valueOf(Document.getNextNumber(28, department, controller, dpDate.getValue())));
        });
        // The stored number and date are set after the listener is added, so loading the date
        // takes a new number; an existing document gets its stored number back afterwards.
        tfNumber.setText(String.valueOf(veleprodajnaFaktura.getNumber()));
        dpDate.setDateTimeValue(Settings.LocalDateTimefromDate(veleprodajnaFaktura.getDate()));
        if (veleprodajnaFaktura.getDocumentID() > 0) {
            tfNumber.setText(String.valueOf(veleprodajnaFaktura.getNumber()));
        }
        dpDeliveryDate.setDateTimeValue(Settings.LocalDateTimefromDate(veleprodajnaFaktura.getDeliveryDate()));
        // The stored payment date is set after setBuyer, so it replaces the date the buyer handler
        // computed.
        dpCurrencyDate.setDateTimeValue(Settings.LocalDateTimefromDate(veleprodajnaFaktura.getPaymentDate()));
        taNapomena.setText(veleprodajnaFaktura.getNote());
        // Binds the autocomplete to the product combo for this department, starting with the
        // all-fields filter; the quantity field is passed along with it.
        cbProductAutoComplete = new AutoCompleteCBWithoutProducts<>(cbProduct, controller, department.getDepartmentID(), ScreensController.FILTER_ALL, tfQuantity);


        // Loads the saved lines of this document into the full list.
        veleprodajnaFakturaDetailesList = VeleprodajnaFakturaDetailes.getlist(veleprodajnaFaktura, department.getDepartmentID(), controller);
        for (VeleprodajnaFakturaDetailes veleprodajnaFakturaDetailes : veleprodajnaFakturaDetailesList) {
            tablePrijemniceDetails.getItems().add(veleprodajnaFakturaDetailes);
        }

        // The product column's editor gets an observable copy of productList and starts with the
        // all-fields filter.
        cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList), controller, department, ScreensController.FILTER_ALL);

        fillTable();
        // Cleared so that nothing is queued for deletion when editing starts.
        deletedItems.clear();
        taNapomena.setText(veleprodajnaFaktura.getNote());
        // These controls leave the Tab order, so Tab cycles through product, quantity, price and
        // discount.
        taNapomena.setFocusTraversable(false);
        btnSacuvaj.setFocusTraversable(false);
        dpDate.setFocusTraversable(false);
        btnOdustani.setFocusTraversable(false);
        btnAdd.setFocusTraversable(false);
        btnRemove.setFocusTraversable(false);
        tablePrijemniceDetails.setFocusTraversable(false);
    }

    /**
     * PropertyValueFactory finds each value through the row's getter or property of that name (for
     * example "SumWitoutVat" calls getSumWitoutVat), numeric columns share the 2-decimal cell
     * factory, and headers get wrapping labels; the table is filled last.
     */
    private void fillTable() {

        tcProduct.setCellValueFactory(new PropertyValueFactory<>("Product"));
        tcProduct.setCellFactory(cbCellFactory);
        tcJedinicaMere.setCellValueFactory(new PropertyValueFactory<>("jedinicaMere"));
        tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        tcQuantity.setCellFactory(cellFactory);
        makeHeaderWrappable(tcQuantity);
        tcPrice.setCellValueFactory(new PropertyValueFactory<>("Price"));
        tcPrice.setCellFactory(cellFactory);
        makeHeaderWrappable(tcPrice);
        // The VAT column is bound to the whole product and shows its VAT name; a null item clears
        // the text so a reused cell keeps no stale value.
        tcVat.setCellValueFactory(new PropertyValueFactory<>("Product"));
        tcVat.setCellFactory(new Callback<TableColumn<PrijemnicaDetailes, Product>, TableCell<PrijemnicaDetailes, Product>>() {

            @Override
            public TableCell<PrijemnicaDetailes, Product> call(final TableColumn<PrijemnicaDetailes, Product> param) {
                final TableCell<PrijemnicaDetailes, Product> cell = new TableCell<PrijemnicaDetailes, Product>() {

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
                return cell;
            }
        });
        makeHeaderWrappable(tcVat);
        tcPriceWithoutVat.setCellValueFactory(new PropertyValueFactory<>("priceWithoutVat"));
        tcPriceWithoutVat.setCellFactory(cellFactory);
        makeHeaderWrappable(tcPriceWithoutVat);
        tcDiscount.setCellValueFactory(new PropertyValueFactory<>("Discount"));
        tcDiscount.setCellFactory(cellFactory);
        makeHeaderWrappable(tcDiscount);
        tcExcise.setCellValueFactory(new PropertyValueFactory<>("ExciseValue"));
        tcExcise.setCellFactory(cellFactory);
        makeHeaderWrappable(tcExcise);
        tcPriceWithDiscount.setCellValueFactory(new PropertyValueFactory<>("PriceWithDiscount"));
        tcPriceWithDiscount.setCellFactory(cellFactory);
        makeHeaderWrappable(tcPriceWithDiscount);
        tcSumWithOutVat.setCellValueFactory(new PropertyValueFactory<>("SumWitoutVat"));
        tcSumWithOutVat.setCellFactory(cellFactory);
        makeHeaderWrappable(tcSumWithOutVat);
        tcSumVat.setCellValueFactory(new PropertyValueFactory<>("SumVat"));
        tcSumVat.setCellFactory(cellFactory);
        makeHeaderWrappable(tcSumVat);
        tcSumWithVat.setCellValueFactory(new PropertyValueFactory<>("Sum"));
        tcSumWithVat.setCellFactory(cellFactory);
        makeHeaderWrappable(tcSumWithVat);

        loadDetails();

    }

    /**
     * Rebuilds the table from the full list: the all-fields mode matches a case-insensitive
     * substring of name or code or a substring of the last barcode; the barcode mode needs an
     * exact barcode; the code mode needs a case-insensitive exact code ("ab12" finds "AB12", "ab1"
     * does not). An empty filter shows every row, and totals are recomputed at the end.
     */
    private void loadDetails() {
        tablePrijemniceDetails.getItems().clear();

        for (int i = 0; i < veleprodajnaFakturaDetailesList.size(); i++) {
            if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_ALL)) {
                if ((veleprodajnaFakturaDetailesList.get(i).getProduct().getName().toLowerCase().contains(tfFilter.getText().toLowerCase()))
                        || ((veleprodajnaFakturaDetailesList.get(i).getProduct().getBarcodeLast() != null) && (veleprodajnaFakturaDetailesList.get(i).getProduct().getBarcodeLast().contains(tfFilter.getText())))
                        || ((veleprodajnaFakturaDetailesList.get(i).getProduct().getCode() != null) && (veleprodajnaFakturaDetailesList.get(i).getProduct().getCode().toLowerCase().contains(tfFilter.getText().toLowerCase())))
                        || (tfFilter.getText().equals(""))) {
                    tablePrijemniceDetails.getItems().add(veleprodajnaFakturaDetailesList.get(i));
                }

            } else if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_BARCODE)) {
                if (((veleprodajnaFakturaDetailesList.get(i).getProduct().getBarcodeLast() != null) && (veleprodajnaFakturaDetailesList.get(i).getProduct().getBarcodeLast().equals(tfFilter.getText())))
                        || (tfFilter.getText().equals(""))) {
                    tablePrijemniceDetails.getItems().add(veleprodajnaFakturaDetailesList.get(i));
                }

            } else if (cbFilter.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_CODE)) {
                if (((veleprodajnaFakturaDetailesList.get(i).getProduct().getCode() != null) && (veleprodajnaFakturaDetailesList.get(i).getProduct().getCode().toLowerCase().equals(tfFilter.getText().toLowerCase())))
                        || (tfFilter.getText().equals(""))) {
                    tablePrijemniceDetails.getItems().add(veleprodajnaFakturaDetailesList.get(i));
                }


            }
        }

        calculateSum();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
        return 0;
    }

    @Override
    public void setModalResult(int modalResult) {

    }

    /**
     * Switches to the admin connection with auto-commit off, writes the header, deletes removed
     * lines, updates saved lines and inserts new ones, then commits and closes the window. On an
     * SQLException it rolls back and resets the in-memory IDs so a second save inserts again.
     */
    @FXML
    public void actionSave(ActionEvent event) {
        try {
            // A failure to switch connection or turn off auto-commit is only printed, and the save
            // goes on.
            ChangeConnection.getConnectionAdmin(controller);
            controller.getSettings().getConnection().setAutoCommit(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<VeleprodajnaFakturaDetailes> insertedItems = new ArrayList<>();
        // Kept so that, after a rollback, a document that got an ID on insert returns to its
        // earlier ID.
        long documentID = veleprodajnaFaktura.getDocumentID();
        try {
            // Header fields are taken from the form as they stand at this moment.
            veleprodajnaFaktura.setNumber(Integer.parseInt(tfNumber.getText()));
            veleprodajnaFaktura.setDate(Settings.DatefromLocalDateTime(dpDate.getDateTimeValue()));
            veleprodajnaFaktura.setDeliveryDate(Settings.DatefromLocalDateTime(dpDeliveryDate.getDateTimeValue()));
            veleprodajnaFaktura.setPaymentDate(Settings.DatefromLocalDateTime(dpCurrencyDate.getDateTimeValue()));

            // An unselected buyer gives index -1; the handler shows an alert and saving stops.
            try {
                veleprodajnaFaktura.setBuyer(cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()));
            } catch (IndexOutOfBoundsException e) {
                controller.alert("Obavestenje", "Morate odabrati dobavljaca", rootPane.getScene().getWindow());
                return;
            }
            veleprodajnaFaktura.setDocumentStatus(cbStatus.getSelectionModel().getSelectedItem());
            veleprodajnaFaktura.setNote(taNapomena.getText());

            try {
                // Sum and discounted sum both take the total of the shown rows including VAT, and
                // the document discount is set to 0; lines of 216 and 100 give 316 for both.
                veleprodajnaFaktura.setSum(sumSum);
                veleprodajnaFaktura.setSumWithDiscount(sumSum);
                veleprodajnaFaktura.setDiscount(0.0);
            } catch (NumberFormatException e) {
                veleprodajnaFaktura.setSum(0.0);
            }

            // An ID above 0 means an existing document is updated; otherwise it is inserted, and
            // the lines inserted below take the document ID read after this call.
            if (veleprodajnaFaktura.getDocumentID() > 0) {
                veleprodajnaFaktura.update(controller);

            } else {
                veleprodajnaFaktura.insert(controller);

            }
            // Lines with a database ID are deleted; unsaved ones are taken out of the list and the
            // index stepped back, so the element that slid into slot i is not skipped: [new,
            // saved] removes new, i goes to -1 then 0, and saved is deleted.
            for (int i = 0; i < deletedItems.size(); i++) {
                if (deletedItems.get(i).getDocumentDetailsID() > 0) {
                    deletedItems.get(i).delete(controller);
                } else {
                    deletedItems.remove(i);
                    i--;
                }

            }

            // Goes through the full list, not the filtered table, so hidden lines are saved too; a
            // line with no product is neither updated nor inserted.
            for (int i = 0; i < veleprodajnaFakturaDetailesList.size(); i++) {
                VeleprodajnaFakturaDetailes tableItem = veleprodajnaFakturaDetailesList.get(i);
                if (tableItem.getDocumentDetailsID() > 0) {
                    if (tableItem.getProduct() != null) {
                        tableItem.updateWithDiscount(controller);
                    }
                } else {
                    if (tableItem.getProduct() != null) {
                        tableItem.setDocumentID(veleprodajnaFaktura.getDocumentID());
                        // The returned key becomes the line's ID and the line is remembered so a
                        // rollback can reset it to -1.
                        Long id = tableItem.insertWithDiscount(controller);
                        tableItem.setDocumentDetailsID(id);
                        insertedItems.add(tableItem);
                    }
                }
            }

            // The window closes only after a successful commit; on failure it stays open with the
            // data entered.
            controller.getSettings().getConnection().commit();
            ((Stage) rootPane.getScene().getWindow()).close();
        } catch (SQLException e) {
            try {
                controller.getSettings().getConnection().rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            // Restoring the old ID (for example -1 for a new document) and the lines' -1 IDs makes
            // the next save insert them again rather than update rows that were rolled back.
            veleprodajnaFaktura.setDocumentID(documentID);
            for (VeleprodajnaFakturaDetailes item : insertedItems) {
                item.setDocumentDetailsID(-1L);
            }
            e.printStackTrace();
            controller.alert("Greška", "Veleprodajna faktura nije sačuvana", rootPane.getScene().getWindow());
        } finally {
            try {
                // Runs on every exit path, including the early return for a missing buyer, and
                // goes back to the user connection with auto-commit on.
                ChangeConnection.getConnectionUser(controller);
                controller.getSettings().getConnection().setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @FXML
    public void actionClose(ActionEvent event) {
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Copies the scratch line into a new row with ID -1 and derives its sums: quantity 2, price
     * 120, VAT factor 0.2, discount 10 and no excise give a price without VAT of 96, a sum without
     * VAT of 2 times 86.4 = 172.8, a sum of 2 times 108 = 216 and VAT of 43.2.
     */
    @FXML
    public void actionAdd(ActionEvent event) {
        VeleprodajnaFakturaDetailes veleprodajnaFakturaDetailes = new VeleprodajnaFakturaDetailes();
        veleprodajnaFakturaDetailes.setDocumentDetailsID(-1L);
        veleprodajnaFakturaDetailes.setProduct(vfd.getProduct());
        veleprodajnaFakturaDetailes.setJedinicaMere(vfd.getJedinicaMere());
        veleprodajnaFakturaDetailes.setProductID(vfd.getProductID());
        veleprodajnaFakturaDetailes.setProductCode(vfd.getProductCode());
        veleprodajnaFakturaDetailes.setProductName(vfd.getProductName());
        veleprodajnaFakturaDetailes.setQuantity(vfd.getQuantity());
        veleprodajnaFakturaDetailes.setPrice(vfd.getPrice());
        veleprodajnaFakturaDetailes.setNewPrice(vfd.getNewPrice());
        veleprodajnaFakturaDetailes.setPriceWithDiscount(vfd.getPriceWithDiscount());
        veleprodajnaFakturaDetailes.setDiscount(vfd.getDiscount());
        veleprodajnaFakturaDetailes.setExciseValue(vfd.getExciseValue());
        veleprodajnaFakturaDetailes.setVatValue(vfd.getVatValue());
        veleprodajnaFakturaDetailes.setPriceWithoutVat(vfd.getPrice() - (vfd.getPrice() * vfd.getVatValue()));
        veleprodajnaFakturaDetailes.setSumWitoutVat(veleprodajnaFakturaDetailes.getQuantity() *
                (veleprodajnaFakturaDetailes.getPriceWithoutVat() - ((veleprodajnaFakturaDetailes.getPriceWithoutVat() *
                        veleprodajnaFakturaDetailes.getDiscount() / 100))));
        veleprodajnaFakturaDetailes.setSum(veleprodajnaFakturaDetailes.getNewPrice() * veleprodajnaFakturaDetailes.getQuantity());
        veleprodajnaFakturaDetailes.setSumVat(veleprodajnaFakturaDetailes.getSum() - veleprodajnaFakturaDetailes.getSumWitoutVat());
        veleprodajnaFakturaDetailesList.add(veleprodajnaFakturaDetailes);
        // The filter is cleared first, so the new row is visible and scrolling to the last item
        // reaches it.
        tfFilter.setText("");
        loadDetails();
        tablePrijemniceDetails.scrollTo(tablePrijemniceDetails.getItems().size() - 1);
        calculateSum();

        // A fresh scratch line is set up; the product selection and quantity are cleared, and the
        // discount starts from the document-wide discount field, read with comma turned into dot.
        vfd = new VeleprodajnaFakturaDetailes();

        cbProduct.getSelectionModel().clearSelection();
        tfQuantity.setText("");
        vfd.setDiscount(Double.parseDouble(tfFakturniRabat.getText().replace(",", ".")));
        tfRabat.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()));
        // Setting the price text runs the price listener, which writes 0 into the new line's
        // price, price without VAT and discounted price.
        tfPrice.setText(Settings.getNumberFormat(4, true).format(0L));
        lblRedovnaCena.setText(Settings.getNumberFormat(2, true).format(0L));
        lblRabatUOdnosuNaRedovnuCenu.setText(Settings.getNumberFormat(2, true).format(0L));
    }

    /**
     * The selected row is queued for deletion and removed from both the list and the table; the
     * database row goes only at save. With nothing selected only the filter is reset and the table
     * reloaded.
     */
    @FXML
    public void actionRemove(ActionEvent event) {
        if (tablePrijemniceDetails.getSelectionModel().getSelectedItem() != null) {
            deletedItems.add(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
            veleprodajnaFakturaDetailesList.remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
            tablePrijemniceDetails.getItems().remove(tablePrijemniceDetails.getSelectionModel().getSelectedItem());
        }
        tfFilter.setText("");
        loadDetails();
        calculateSum();

    }

    /**
     * Shown: note rows get 100 and 10 as their maximum height and the table a preferred height of
     * 200; hidden: both rows shrink to 0 and the table grows to 300. The note grid needs at least
     * three row constraints.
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
     * Totals come from the rows in the table, and the sum without VAT is derived as sum minus VAT
     * rather than summed per row: rows of 216 and 100 with VAT of 43.2 and 20 give 316, 63.2 and
     * 252.8. Quantities are added whatever their unit.
     */
    private void calculateSum() {
        sumKolicina = 0;
        sumSum = 0;
        sumWithoutVat = 0;
        sumVat = 0;

        for (VeleprodajnaFakturaDetailes veleprodajnaFakturaDetailes : tablePrijemniceDetails.getItems()) {
            sumKolicina += veleprodajnaFakturaDetailes.getQuantity();
            sumSum += veleprodajnaFakturaDetailes.getSum();
            sumVat += veleprodajnaFakturaDetailes.getSumVat();
        }

        sumWithoutVat = sumSum - sumVat;


        lblSumQuantity.setText(Settings.getNumberFormat(2, true).format(sumKolicina));
        lblSum.setText(Settings.getNumberFormat(2, true).format(sumSum));
        lblSumWithDiscount.setText(Settings.getNumberFormat(2, true).format(sumWithoutVat));
        lblSumVat.setText(Settings.getNumberFormat(2, true).format(sumVat));
    }

    /**
     * An offer price is looked up only when the buyer has an offer list. The shop's current price
     * goes into the line; a product with VAT value 0 gets the factor 0, otherwise the factor comes
     * from the VAT record.
     */
    private void fillData() {
        // The buyer at the selected index supplies the offer list ID used for the lookup.
        if (cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()) != null) {
            buyerOfferPrice = BuyerOfferPrice.getOfferPrice(cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()).getBuyerOfferPriceID(), controller.getSettings().getConnection());
        }

        if (buyerOfferPrice.getBuyerOfferPriceID() != null) {
            price = BuyerOfferPriceDetailes.getRoundActive(selectedProduct.getProductID(), buyerOfferPrice.getBuyerOfferPriceID(), controller.getSettings().getConnection()).getPrice();
        }
        vfd.setProduct(selectedProduct);
        vfd.setProductID(selectedProduct.getProductID());
        vfd.setProductCode(selectedProduct.getCode());
        vfd.setProductName(selectedProduct.getName());
        // The line price is the product's current price in this department.
        vfd.setPrice(Product.getCurrentPrice(selectedProduct.getProductID(), department.getDepartmentID(), false, controller.getSettings().getConnection()));
        vfd.setVatValue(selectedProduct.getVatValue() == 0 ? 0 : Vat.getById(selectedProduct.getVatID(), controller.getSettings().getConnection()).getValue3());
        vfd.setPriceWithoutVat(vfd.getPrice() - (vfd.getPrice() * vfd.getVatValue()));
        // The row shows the unit's code.
        vfd.setJedinicaMere(Unit.getUnitById(selectedProduct.getUnitID(), controller.getSettings().getConnection()).getCode());
        // Setting the price text runs the price field's listener, which derives the price without
        // VAT, resets the discounted price to the price and sets the new price from the excise
        // value held at that moment.
        tfPrice.setText(Settings.getNumberFormat(4, true).format(vfd.getPrice()));

        // Excise is the excise rate's value times the product's own factor: 2.5 and 0.7 give 1.75.
        exciseProduct = ExciseProduct.getByProductId(controller.getSettings().getConnection(), selectedProduct.getProductID());
        if (exciseProduct != null) {
            vfd.setExciseValue(Excise.getById(controller, exciseProduct.getExciseId()).getValue() * exciseProduct.getValue());
        } else {
            vfd.setExciseValue(0.0);
        }
        lblRedovnaCena.setText(Settings.getNumberFormat(4, true).format(vfd.getPrice()));

        // Shows the discount already on the scratch line, which after actionAdd is the
        // document-wide discount.
        lblRabatUOdnosuNaRedovnuCenu.setText(Settings.getNumberFormat(2, true).format(vfd.getDiscount()));
    }

    /**
     * Replaces the header with a wrapping label in a pane bound to the column width minus 1, so
     * long titles break onto more lines; the label takes the column text as it is at call time.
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

    /**
     * Selection matches on person ID, so the buyer object held by the document selects the list
     * entry with the same ID; a null buyer leaves the combo empty.
     */
    private void setBuyer(Person buyer) {
        if (buyer != null) {
            for (Person p : cbPerson.getItems()) {
                if (p.getPersonID() == veleprodajnaFaktura.getBuyer().getPersonID()) {
                    cbPerson.getSelectionModel().select(p);
                    break;
                }
            }
        }
    }

    /**
     * A document without a status gets the first status in the list, written into the document as
     * well; the entry with the same status ID is then selected.
     */
    private void setStatus(DocumentStatus status) {
        if (veleprodajnaFaktura.getDocumentStatus() == null) {
            veleprodajnaFaktura.setDocumentStatus(cbStatus.getItems().get(0));
        }
        for (DocumentStatus ds : cbStatus.getItems()) {
            if (ds.getDocumentStatusID() == veleprodajnaFaktura.getDocumentStatus().getDocumentStatusID()) {
                cbStatus.getSelectionModel().select(ds);
                break;
            }
        }
    }

    /**
     * Exposes the status combo to other code.
     */
    public ComboBox<DocumentStatus> getCbStatus() {
        return cbStatus;
    }

    /**
     * Reads a semicolon-separated UTF-8 CSV on a background task: the header row locates the
     * quantity, barcode and price columns, each later row becomes a line for the product with that
     * barcode, and unknown barcodes are gathered for one alert.
     */
    @FXML
    private void actionImport() {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(false);
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import veleprodajne fakture");

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());
        if (file != null) {

            Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje detalja u toku.", rootPane.getScene().getWindow());
            ArrayList<String> unexistedProducts = new ArrayList<>();
            // The task appends to the shared full list from the worker thread and leaves the table
            // alone.
            Task<Void> loadingCsvTask = new Task<Void>() {

                @Override
                protected Void call() throws Exception {
                    String[] colNames = null;
                    String line = "";
                    int colQuantity = -1;
                    int colBarcode = -1;
                    int colCena = -1;
                    int counterRow = 0;
                    try {
                        BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                        while ((line = bf.readLine()) != null) {
                            colNames = line.split(";");
                            // the header row maps the configured column names to their indexes
                            if (counterRow == 0) {
                                for (int i = 0; i < colNames.length; i++) {
                                    // Reads the configured column names for import type 2; a
                                    // header cell that, trimmed and lowercased, equals the
                                    // configured value records its index, so the configured value
                                    // must itself be lowercase to match. With "qty" set for
                                    // "Kolicina", a header " Qty " at index 1 sets colQuantity to
                                    // 1.
                                    for (CsvImport csvImport : CsvImport.getList(controller, 2L)) {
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
                                                colCena = i;
                                            }
                                        }

                                    }
                                }
                            } else {
                                // If the header had no mapped barcode, quantity or price column
                                // its index stays -1, indexing throws, and since that is not an
                                // I/O error the task fails and the failure alert is shown.
                                Product p = Product.getByBarcode(colNames[colBarcode], controller.getSettings().getConnection());
                                if (p != null) {
                                    // When the foreign-invoice box is ticked, the loaded product
                                    // gets VAT ID 4 before its VAT factor is looked up.
                                    if (cbInostranaFaktura.isSelected()) {
                                        p.setVatID(4);
                                    }
                                    VeleprodajnaFakturaDetailes veleprodajnaFakturaDetailes = new VeleprodajnaFakturaDetailes();
                                    veleprodajnaFakturaDetailes.setDocumentDetailsID(-1L);
                                    veleprodajnaFakturaDetailes.setProduct(p);
                                    veleprodajnaFakturaDetailes.setJedinicaMere(Unit.getUnitById(p.getUnitID(), controller.getSettings().getConnection()).getCode());
                                    veleprodajnaFakturaDetailes.setProductID(p.getProductID());
                                    veleprodajnaFakturaDetailes.setProductCode(p.getCode());
                                    veleprodajnaFakturaDetailes.setProductName(p.getShortName());
                                    // Quantity is read with comma turned into dot: "1,5" gives
                                    // 1.5; unreadable text throws and fails the task.
                                    veleprodajnaFakturaDetailes.setQuantity(Double.parseDouble(colNames[colQuantity].replace(",", ".").trim()));
                                    try {
                                        veleprodajnaFakturaDetailes.setPrice(Double.parseDouble(colNames[colCena].replace(",", ".")));
                                    } catch (NumberFormatException e) {
                                        veleprodajnaFakturaDetailes.setPrice(Double.parseDouble(colNames[colCena]));
                                    }

                                    veleprodajnaFakturaDetailes.setVatValue(Vat.getById(p.getVatID(), controller.getSettings().getConnection()).getValue3());
                                    // The discounted price is set before the new price is taken
                                    // from it, so this order decides the row sum.
                                    veleprodajnaFakturaDetailes.setPriceWithDiscount(veleprodajnaFakturaDetailes.getPrice());
                                    veleprodajnaFakturaDetailes.setNewPrice(veleprodajnaFakturaDetailes.getPriceWithDiscount());
                                    // Imported lines carry no discount, so the sum without VAT is
                                    // quantity times price without VAT and the excise is not
                                    // subtracted from the new price: quantity 3, price 120 and
                                    // factor 0.2 give 288 without VAT, a sum of 360 and VAT of 72.
                                    veleprodajnaFakturaDetailes.setDiscount(0.0);

                                    exciseProduct = ExciseProduct.getByProductId(controller.getSettings().getConnection(), veleprodajnaFakturaDetailes.getProductID());
                                    if (exciseProduct != null) {
                                        veleprodajnaFakturaDetailes.setExciseValue(Excise.getById(controller, exciseProduct.getExciseId()).getValue() * exciseProduct.getValue());
                                    } else {
                                        veleprodajnaFakturaDetailes.setExciseValue(0.0);
                                    }

                                    veleprodajnaFakturaDetailes.setPriceWithoutVat(veleprodajnaFakturaDetailes.getPrice() - veleprodajnaFakturaDetailes.getPrice() * veleprodajnaFakturaDetailes.getVatValue());
                                    veleprodajnaFakturaDetailes.setSumWitoutVat(veleprodajnaFakturaDetailes.getQuantity() *
                                            (veleprodajnaFakturaDetailes.getPriceWithoutVat()));
                                    veleprodajnaFakturaDetailes.setSum(veleprodajnaFakturaDetailes.getNewPrice() * veleprodajnaFakturaDetailes.getQuantity());
                                    veleprodajnaFakturaDetailes.setSumVat(veleprodajnaFakturaDetailes.getSum() - veleprodajnaFakturaDetailes.getSumWitoutVat());

                                    veleprodajnaFakturaDetailesList.add(veleprodajnaFakturaDetailes);
                                } else {
                                    unexistedProducts.add(colNames[colBarcode]);
                                }
                            }
                            counterRow++;
                        }
                        // I/O errors below are only printed; the task then ends normally and the
                        // success handler shows the rows read until then.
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
            // The table is filled from the full list only on the UI thread after loading, so it
            // shows every row without the filter.
            loadingCsvTask.setOnSucceeded(event -> {
                // Runs on the FX thread: hides the progress stage, shows the whole list and
                // recomputes totals.
                taskUpdateStage.hide();
                tablePrijemniceDetails.getItems().setAll(veleprodajnaFakturaDetailesList);
                calculateSum();

                if (unexistedProducts.size() > 0) {
                    // Unknown barcodes are listed in list form, for example "[123, 456]".
                    controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
                }
            });
            // On failure only an alert is shown; rows added before the failure stay in the full
            // list but the table is not refreshed.
            loadingCsvTask.setOnFailed((event) -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());
            });
            // Prints the trace of any exception that ends the task.
            loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });

            // The task runs on a new plain thread, leaving the FX thread free while the file
            // loads.
            new Thread(loadingCsvTask).start();
        }
    }

}
