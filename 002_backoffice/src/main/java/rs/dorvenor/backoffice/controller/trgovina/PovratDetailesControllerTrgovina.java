/*
 * Controller for a dialog that edits a Povrat document: its header fields and its item rows, which
 * are PovratDetailes objects. setParameter takes the controller, object, department and povrat
 * from a map, fills the header and loads the rows from the database. initialize sets up the table
 * columns and the keyboard shortcuts. The entry fields above the table write into one working row,
 * pd, and izracunajUkupno recomputes its totals after each change. actionAddPovratDetails copies
 * pd into the table. actionSave writes the header, the deleted rows, the changed rows and the new
 * rows in one database transaction.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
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
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.backoffice.gui.ComboBoxCellFactory;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.Povrat;
import rs.dorvenor.master.dal.document.PovratDetailes;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.AutoCompleteComboBoxListener;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class PovratDetailesControllerTrgovina implements DialogController {

    ScreensController controller;
    Povrat povrat;
    /**
     * Set to one of the ScreensController MODAL_RESULT constants just before the window closes,
     * and returned by getModalResult.
     */
    int modalResult;

    /**
     * Rows taken out of the table since the dialog opened. actionSave deletes from the database
     * those that already have a details ID and drops the rest, because they were never stored.
     */
    ArrayList<PovratDetailes> deletedItems;
    ObservableList<PovratDetailes> povratDetailsList;
    ArrayList<Product> productList;
    rs.dorvenor.master.dal.Object objekat;
    Department department;
    AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;
    Product selectedProduct;
    /**
     * Working row behind the entry fields. Field listeners write user input into it,
     * izracunajUkupno fills in its totals, and actionAddPovratDetails copies it into the table and
     * then replaces it with a fresh instance.
     */
    PovratDetailes pd;
    /**
     * Cell editor for the product column. It keeps its own filter type, which the cbFilter handler
     * updates together with cbProductAutoComplete.
     */
    ComboBoxCellFactory cbCellFactory;

    @FXML
    private BorderPane rootPane;

    @FXML
    private TextField tfNumber, tfExternalNumber, tfPlace, tfQuantity, tfPriceWithoutVatAndDiscount, tfSum, tfDiscount,
                        tfSumWithDiscount, tfVat, tfSumWithVat, tfSellPrice;
    @FXML
    private DateTimePicker dpDate;
    @FXML
    private DatePicker dpDeliveryDate, dpCurrencyDate;
    @FXML
    private ComboBox<Person> cbPerson;
    @FXML
    private ComboBox<DocumentStatus> cbStatus;
    @FXML
    private ComboBox<Product> cbProduct;
    @FXML
    private ComboBox<String> cbFilter;
    @FXML
    private Button btnAdd, btnRemove, btnSacuvaj, btnOdustani, btnImportXml, btnSacuvajNovo, btnNoviProizvod;
    @FXML
    private TextArea tfNapomena;
    @FXML
    private TableView<PovratDetailes> tablePovratDetails;
    @FXML
    private TableColumn<Object, Product> tcProduct;
    @FXML
    private TableColumn<Object, Double> tcQuantity, tcPriceWithoutVatAndDiscount, tcSum, tcDiscount, tcSumWithDiscount,
                                        tcSumWithVat, tcSellPrice;

    @FXML
    private TableColumn<PovratDetailes, Product> tcVat;


    /**
     * The map must hold "controller", "object", "department" and "povrat". controller is read
     * first because every list below is loaded through its connection. objekat, department and
     * povrat are dereferenced without null checks.
     */
    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        deletedItems = new ArrayList<>();
        btnRemove.setDisable(false);
        controller = (ScreensController) parameter.get("controller");
        // When the program type is 0, 4 or 6, the default stylesheets are replaced by the trade
        // stylesheet.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        // Only persons in the SUPPLIER category are offered. setDobavljac later selects the
        // document's supplier from this list, so the list must be loaded before that call.
        cbPerson.setItems(Person.getListByCategory(PersonCategory.SUPPLIER, true, controller.getSettings().getConnection()));

        new AutoCompleteComboBoxListener(cbPerson);

        cbStatus.setItems(DocumentStatus.getList(controller.getSettings().getConnection()));
        cbStatus.setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.TAB)) {
            }
        });


        // The filter choice applies both to the product entry combo and to the product editor
        // inside the table.
        cbFilter.getItems().addAll(ScreensController.FILTER_ALL, ScreensController.FILTER_CODE, ScreensController.FILTER_BARCODE);
        cbFilter.getSelectionModel().selectFirst();
        // The handler is registered after selectFirst, so the initial selection does not trigger
        // it. That matters because cbProductAutoComplete is created only further down and would
        // still be null here.
        cbFilter.setOnAction(actionEvent -> {
            cbProductAutoComplete.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
            cbCellFactory.setFilterType(cbFilter.getSelectionModel().getSelectedItem());
        });
        objekat = (rs.dorvenor.master.dal.Object) parameter.get("object");
        department = (Department) parameter.get("department");



        povrat = (Povrat) parameter.get("povrat");
        tfNumber.setText(String.valueOf(povrat.getNumber()));
        tfExternalNumber.setText(povrat.getExternalNumber());
        // The date pickers take java.time values, so the document's dates are converted through
        // Settings helpers. actionSave converts them back.
        dpDate.setDateTimeValue(Settings.LocalDateTimefromDate(povrat.getDate()));
        dpDeliveryDate.setValue(Settings.fromDate(povrat.getDeliveryDate()));
        dpCurrencyDate.setValue(Settings.fromDate(povrat.getPaymentDate()));
        setDobavljac(povrat.getDobavljac());
        tfPlace.setText(povrat.getPlace());
        setStatus(povrat.getDocumentStatus());

        // This overwrites the place set just above. The field always shows the object's name and
        // is read-only, so actionSave stores that name as the document's place.
        tfPlace.setText(objekat.getName());
        tfPlace.setEditable(false);

        tfNapomena.setText(povrat.getComment());
        // Editing the sell price in the table is locked for a stored document (ID above 0) when
        // today's day of the year is later than the document's. For example, a document dated day
        // 40 and opened on day 41 cannot have its sell prices changed in the grid.
        if (povrat.getDocumentID() > 0 && LocalDateTime.now().getDayOfYear() > Settings.LocalDateTimefromDate(povrat.getDate()).getDayOfYear()) {
            tcSellPrice.setEditable(false);
        }

        pd = new PovratDetailes();
        productList = new ArrayList<>();
        // productList is empty at this point. FXCollections.observableArrayList copies it into a
        // new list for the cell factory, which starts with the ALL filter like cbFilter.
        cbCellFactory = new ComboBoxCellFactory(FXCollections.observableArrayList(productList),controller, department, ScreensController.FILTER_ALL);
        tcProduct.setCellValueFactory(new PropertyValueFactory<Object, Product>("Product"));
        tcProduct.setCellFactory(cbCellFactory);
        // Picking a different product in a table cell overwrites the row's product identity, its
        // sell prices, purchase price, VAT and margin. Quantity, prices and sums are left as they
        // were. The table is refreshed so the VAT column, which is bound to the product, redraws.
        tcProduct.setOnEditCommit(cellEditEvent ->
        {
            Product selectedTableProduct = cellEditEvent.getNewValue();
            PovratDetailes selectedTablePovrat = (PovratDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            // getCurrentPrice and getNabavnaCena are called on the product before its price and
            // purchase price are read from it a few lines below.
            selectedTableProduct.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection());
            selectedTableProduct.getNabavnaCena(controller.getSettings().getConnection());

            selectedTablePovrat.setProduct(selectedTableProduct);
            selectedTablePovrat.setProductID(selectedTableProduct.getProductID());
            selectedTablePovrat.setProductCode(selectedTableProduct.getCode());
            selectedTablePovrat.setProductName(selectedTableProduct.getName());
            selectedTablePovrat.setSellPrice(selectedTableProduct.getPrice());
            selectedTablePovrat.setNewSellPrice(selectedTableProduct.getPrice());
            // On a table edit, margin is set as the difference of sell price and price with
            // discount, as a percentage, the same formula used elsewhere.
            selectedTablePovrat.setMargin(selectedTablePovrat.getPriceWithDiscount() > 0 ?  ((selectedTableProduct.getPrice() - selectedTablePovrat.getPriceWithDiscount()) / selectedTablePovrat.getPriceWithDiscount()*100) : ((selectedTableProduct.getPrice() - selectedTableProduct.getNabavnaCena()) / selectedTableProduct.getNabavnaCena()*100));
            selectedTablePovrat.setPurchasePrice(selectedTableProduct.getNabavnaCena());
            selectedTablePovrat.setVat(selectedTableProduct.getVatValue());


            cellEditEvent.getTableColumn().getTableView().refresh();
        });

        // Runs each time the entry combo's value changes, including when actionAddPovratDetails
        // clears it. In that case the selected item is null and the first call throws the
        // NullPointerException that is caught below.
        cbProduct.valueProperty().addListener((observable, oldValue, newValue) ->
        {
            this.selectedProduct = cbProduct.getSelectionModel().getSelectedItem();
            try {
                this.selectedProduct.getCurrentPrice(department.getDepartmentID(), controller.getSettings().getConnection());
                this.selectedProduct.getNabavnaCena(controller.getSettings().getConnection());

                pd.setProduct(selectedProduct);
                pd.setProductID(selectedProduct.getProductID());
                pd.setProductCode(selectedProduct.getCode());
                pd.setProductName(selectedProduct.getName());
                pd.setSellPrice(selectedProduct.getPrice());
                pd.setNewSellPrice(selectedProduct.getPrice());
                pd.setVat(selectedProduct.getVatValue());
                // This is the undiscounted purchase price minus its share given by getVatValue3.
                // For example, 120 with a factor of 0.25 gives 120 - 30 = 90.
                pd.setPriceWithoutVatAndDiscount(selectedProduct.getNabavnaCenaBezPopusta() - (selectedProduct.getNabavnaCenaBezPopusta() * selectedProduct.getVatValue3()));
                pd.setPrice(selectedProduct.getNabavnaCenaBezPopusta());
                pd.setPriceWithDiscount(selectedProduct.getNabavnaCena());
                // Margin is the percent by which the new sell price exceeds the discounted
                // purchase price. For example, a sell price of 150 over 120 gives (150 - 120) /
                // 120 * 100 = 25.
                pd.setMargin(pd.getPriceWithDiscount() > 0 ?  ((pd.getNewSellPrice()-pd.getPriceWithDiscount()) / pd.getPriceWithDiscount()*100) : ((pd.getNewSellPrice()-selectedProduct.getNabavnaCena()) / selectedProduct.getNabavnaCena()*100));
                pd.setPurchasePrice(selectedProduct.getNabavnaCena());
                // Setting tfVat fires its text listener, which runs izracunajUkupno with the
                // prices just copied into pd.
                tfPriceWithoutVatAndDiscount.setText(Settings.getNumberFormat(2, true).format(pd.getPriceWithoutVatAndDiscount()));
                tfVat.setText(selectedProduct.getVatName());
                tfSellPrice.setText(Settings.getNumberFormat(2, true).format(selectedProduct.getPrice()));
            }catch(NullPointerException e)
            {
                // selection was cleared, nothing to fill in
            }

        });

        // Created after the cbProduct listener is attached, so product picks made through the
        // auto-complete also reach pd. tfQuantity is handed to it as well.
        cbProductAutoComplete = new AutoCompleteCBWithoutProducts<>(cbProduct, controller, department.getDepartmentID(), ScreensController.FILTER_ALL, tfQuantity);
        // Rows are loaded for this document and department. The table shows this same list, so
        // adding or removing table items changes povratDetailsList.
        povratDetailsList = PovratDetailes.getlist(povrat, department.getDepartmentID(), controller);
        tablePovratDetails.setItems(povratDetailsList);

        tfQuantity.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
        tfQuantity.setText(Settings.getNumberFormat(4, true).format(0));
        tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
            // Backspace in an empty quantity field is consumed and moves focus back to the product
            // combo, so the user can step backwards through the entry fields.
            if (event.getCode().equals(KeyCode.BACK_SPACE)) {
                if (tfQuantity.getText().equals("")) {
                    event.consume();
                    cbProduct.requestFocus();
                }
            }
            }
        });
        // oldValue is true only when focus is leaving. The text is then rewritten from pd, so an
        // unparsable or partial entry is replaced by the value pd actually holds.
        tfQuantity.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                tfQuantity.setText(Settings.getNumberFormat(4, true).format(pd.getQuantity())+"");
            }
        });
        tfQuantity.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue.length() > 0)
                {
                    // Typing "." is turned into the locale's decimal separator by appending it to
                    // the previous text. This setText call fires the same listener again with the
                    // corrected text.
                    if (newValue.substring(newValue.length() - 1).equals("."))
                    {
                        tfQuantity.setText(oldValue + (DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                    }
                    // pd is written only while the field has focus. Programmatic setText calls,
                    // such as the resets in actionAddPovratDetails and the focus-loss reformat,
                    // therefore change only the display, not pd.
                    if (this.tfQuantity.isFocused())
                    {
                        pd.setQuantity(Settings.getNumberFormat(8, true).parse(newValue).doubleValue());
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            izracunajUkupno();
        });

        tfPriceWithoutVatAndDiscount.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
        tfPriceWithoutVatAndDiscount.setText(Settings.getNumberFormat(2, true).format(0));
        tfPriceWithoutVatAndDiscount.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode().equals(KeyCode.BACK_SPACE)) {
                if (tfPriceWithoutVatAndDiscount.getText().equals("")) {
                    keyEvent.consume();
                    tfQuantity.requestFocus();
                }
            }
        });
        // The field shows a price without VAT, but pd stores the price with VAT. On focus loss the
        // display is rebuilt as price / vat. For example, 120 / 1.2 shows 100.
        tfPriceWithoutVatAndDiscount.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                tfPriceWithoutVatAndDiscount.setText(Settings.getNumberFormat(2, true).format(pd.getPrice() / pd.getVat())+"");
            }
        });
        tfPriceWithoutVatAndDiscount.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue.length() > 0 && newValue.substring(newValue.length() - 1).equals(".")) {
                    tfPriceWithoutVatAndDiscount.setText(oldValue + (DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                }
                if (this.tfPriceWithoutVatAndDiscount.isFocused()) {
                    // The typed price without VAT is multiplied by pd's VAT factor before it is
                    // stored. For example, 100 typed with a factor of 1.2 stores 120, and
                    // izracunajUkupno divides by the factor again.
                    pd.setPrice(Settings.getNumberFormat(5, true).parse(newValue).doubleValue() * pd.getVat());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            izracunajUkupno();
        });

        tfSum.setEditable(false);


        tfDiscount.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
        tfDiscount.setText(Settings.getNumberFormat(2, true).format(0));
        tfDiscount.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try {
                    tfDiscount.setText(Settings.getNumberFormat(2, true).format(pd.getDiscount())+"");
                }catch(NumberFormatException e)
                {
                    e.printStackTrace();
                }

            }
        });
        tfDiscount.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue.length() > 0 && (newValue.substring(newValue.length() - 1)).equals(".")) {
                    tfDiscount.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
                if (this.tfDiscount.isFocused()) {
                    // The discount is a percentage. izracunajUkupno and the table handlers
                    // subtract sum * discount / 100.
                    pd.setDiscount(Settings.getNumberFormat(3, true).parse(newValue).doubleValue());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            izracunajUkupno();
        });

        tfSumWithDiscount.setEditable(false);


        tfVat.setEditable(false);
        // tfVat is read-only and changes only when a product is picked or the form is reset. This
        // listener is what recomputes the totals for the newly picked product's prices.
        tfVat.textProperty().addListener((observable, oldValue, newValue) ->
            izracunajUkupno()
        );
        tfSumWithVat.setEditable(false);

        tfSellPrice.setTextFormatter(new TextFormatter<>(Settings.getDoubleFilterWithDecimal()));
        tfSellPrice.setText(Settings.getNumberFormat(2, true).format(0));

        // Unlike the other entry fields, this listener does not call izracunajUkupno. pd's margin
        // is refreshed only by the next quantity, price, discount or VAT change.
        tfSellPrice.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue.length() > 0 && (newValue.substring(newValue.length() - 1)).equals(".")) {
                    tfSellPrice.setText(oldValue + DecimalFormatSymbols.getInstance().getDecimalSeparator());
                }
                if (this.tfSellPrice.isFocused()) {
                    pd.setNewSellPrice(Settings.getNumberFormat(2, true).parse(newValue).doubleValue());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        });

        tfSellPrice.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                try {
                    tfSellPrice.setText(Settings.getNumberFormat(2, true).format(pd.getNewSellPrice())+"");
                }catch(NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        });


        deletedItems.clear();

        tfNapomena.setText(povrat.getComment());
        // Buttons, the table, the read-only totals and the comment are taken out of the Tab order.
        // Tab and Shift+Tab then move only between the data entry fields.
        tfNapomena.setFocusTraversable(false);
        btnSacuvaj.setFocusTraversable(false);
        dpDate.setFocusTraversable(false);
        btnOdustani.setFocusTraversable( false );
        btnAdd.setFocusTraversable( false );
        btnRemove.setFocusTraversable( false );
        btnImportXml.setFocusTraversable( false );
        tfPlace.setFocusTraversable( false );
        btnSacuvajNovo.setFocusTraversable( false );
        btnNoviProizvod.setFocusTraversable( false );
        tablePovratDetails.setFocusTraversable( false );
        tfSum.setFocusTraversable( false );
        tfSumWithDiscount.setFocusTraversable( false );
        tfSumWithVat.setFocusTraversable( false );
        tfVat.setFocusTraversable( false );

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
     * Scene accelerators are added through Platform.runLater because the buttons are not attached
     * to a scene yet while FXML initialize runs. Alt+S saves, Alt+A saves and starts a new
     * document, and Alt+P opens the new-product dialog.
     */
    public void initialize() {
        Platform.runLater(() -> btnSacuvaj.getScene().getAccelerators().
                put(new KeyCodeCombination(KeyCode.S, KeyCodeCombination.ALT_DOWN), btnSacuvaj::fire));
        Platform.runLater(() -> btnSacuvajNovo.getScene().getAccelerators().
                put(new KeyCodeCombination(KeyCode.A, KeyCodeCombination.ALT_DOWN), btnSacuvajNovo::fire));

        Platform.runLater(() -> btnNoviProizvod.getScene().getAccelerators().
        put(new KeyCodeCombination(KeyCode.P, KeyCodeCombination.ALT_DOWN), btnNoviProizvod::fire));

        // Quantities use four-place cells and money columns use two-place cells. The money factory
        // is shared by several columns.
        DoubleTableCellFactory quantityCellFactory = new DoubleTableCellFactory(4, true);
        DoubleTableCellFactory moneyCellFactory = new DoubleTableCellFactory(2, true);

        tcQuantity.setCellValueFactory(new PropertyValueFactory<Object, Double>("Quantity"));
        tcQuantity.setCellFactory(quantityCellFactory);
        // A quantity edit recomputes the row's sums from its stored price without VAT. For
        // example, quantity 3, price 100, discount 10 and VAT factor 1.2 give a sum of 300, 270
        // after discount and 324 with VAT.
        tcQuantity.setOnEditCommit(cellEditEvent -> {
            PovratDetailes selectedTablePovrat = (PovratDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTablePovrat.setQuantity(cellEditEvent.getNewValue());
            selectedTablePovrat.setSum(selectedTablePovrat.getQuantity() * selectedTablePovrat.getPriceWithoutVatAndDiscount());
            selectedTablePovrat.setSumWithDiscount(selectedTablePovrat.getSum() - ((selectedTablePovrat.getSum() * selectedTablePovrat.getDiscount()) / 100));
            selectedTablePovrat.setSumWithVat(selectedTablePovrat.getSumWithDiscount() * selectedTablePovrat.getVat());
            cellEditEvent.getTableColumn().getTableView().refresh();
        });
        tcPriceWithoutVatAndDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("PriceWithoutVatAndDiscount"));
        tcPriceWithoutVatAndDiscount.setCellFactory(moneyCellFactory);
        // The edited value is a price without VAT. Price with VAT, discounted price, all three
        // sums and the margin are rebuilt from it. For example, 100 with a factor of 1.2, a 10
        // percent discount and a sell price of 150 gives price 120, discounted price 108, and a
        // margin of (150 - 108) / 108 * 100 ≈ 38.9.
        tcPriceWithoutVatAndDiscount.setOnEditCommit(cellEditEvent -> {
            PovratDetailes selectedTablePovrat = (PovratDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTablePovrat.setPrice(cellEditEvent.getNewValue() * selectedTablePovrat.getVat());
            selectedTablePovrat.setPriceWithDiscount(selectedTablePovrat.getPrice() - ((selectedTablePovrat.getPrice() * selectedTablePovrat.getDiscount()) / 100));
            selectedTablePovrat.setPriceWithoutVatAndDiscount(cellEditEvent.getNewValue());
            selectedTablePovrat.setSum(selectedTablePovrat.getQuantity() * selectedTablePovrat.getPriceWithoutVatAndDiscount());
            selectedTablePovrat.setSumWithDiscount(selectedTablePovrat.getSum() - ((selectedTablePovrat.getSum() * selectedTablePovrat.getDiscount()) / 100));
            selectedTablePovrat.setSumWithVat(selectedTablePovrat.getSumWithDiscount() * selectedTablePovrat.getVat());
            selectedTablePovrat.setMargin((selectedTablePovrat.getNewSellPrice()-selectedTablePovrat.getPriceWithDiscount()) / selectedTablePovrat.getPriceWithDiscount() * 100);

            cellEditEvent.getTableColumn().getTableView().refresh();
        });
        tcSum.setCellValueFactory(new PropertyValueFactory<Object, Double>("Sum"));
        tcSum.setCellFactory(moneyCellFactory);
        tcDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("Discount"));
        tcDiscount.setCellFactory(moneyCellFactory);
        // A discount edit keeps the row's undiscounted sum and re-derives the discounted price,
        // the discounted sum, the sum with VAT and the margin from it.
        tcDiscount.setOnEditCommit(cellEditEvent -> {
            PovratDetailes selectedTablePovrat = (PovratDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTablePovrat.setDiscount(cellEditEvent.getNewValue());
            selectedTablePovrat.setPriceWithDiscount(selectedTablePovrat.getPrice() - ((selectedTablePovrat.getPrice() * selectedTablePovrat.getDiscount()) / 100));
            selectedTablePovrat.setSumWithDiscount(selectedTablePovrat.getSum() - ((selectedTablePovrat.getSum() * selectedTablePovrat.getDiscount()) / 100));
            selectedTablePovrat.setSumWithVat(selectedTablePovrat.getSumWithDiscount() * selectedTablePovrat.getVat());
            selectedTablePovrat.setMargin((selectedTablePovrat.getNewSellPrice()-selectedTablePovrat.getPriceWithDiscount()) / selectedTablePovrat.getPriceWithDiscount() * 100);
            cellEditEvent.getTableColumn().getTableView().refresh();
        });
        tcSumWithDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("SumWithDiscount"));
        tcSumWithDiscount.setCellFactory(moneyCellFactory);
        Settings.makeHeaderWrappable(tcSumWithDiscount);

        // The VAT column is bound to the whole Product. The cell below shows only its VAT name,
        // and a row without a product shows an empty cell.
        tcVat.setCellValueFactory(new PropertyValueFactory<PovratDetailes, Product>("Product"));
        tcVat.setCellFactory(new Callback<TableColumn<PovratDetailes, Product>, TableCell<PovratDetailes, Product>>() {

            @Override
            public TableCell<PovratDetailes, Product> call(TableColumn<PovratDetailes, Product> param) {
                return new TableCell<PovratDetailes, Product>() {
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

        tcSumWithVat.setCellValueFactory(new PropertyValueFactory<Object, Double>("SumWithVat"));
        tcSumWithVat.setCellFactory(moneyCellFactory);
        Settings.makeHeaderWrappable(tcSumWithVat);

        tcSellPrice.setCellValueFactory(new PropertyValueFactory<Object, Double>("NewSellPrice"));
        tcSellPrice.setCellFactory(moneyCellFactory);
        // Only the new sell price and the margin derived from it change. Purchase prices and sums
        // stay as they were.
        tcSellPrice.setOnEditCommit(cellEditEvent -> {
            PovratDetailes selectedTablePovrat = (PovratDetailes) cellEditEvent.getTableView().getItems().get(cellEditEvent.getTablePosition().getRow());
            selectedTablePovrat.setNewSellPrice(cellEditEvent.getNewValue());
            selectedTablePovrat.setMargin((selectedTablePovrat.getNewSellPrice()-selectedTablePovrat.getPriceWithDiscount()) / selectedTablePovrat.getPriceWithDiscount() * 100);
            cellEditEvent.getTableColumn().getTableView().refresh();
        });
        Settings.makeHeaderWrappable(tcSellPrice);

    }

    @FXML
    public void actionClose(ActionEvent event)
    {
        // Closes without saving. Rows added or removed in the dialog are not written to the
        // database.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void actionSave(ActionEvent event)
    {
        // The duplicate check on the external number runs only for a document that has never been
        // stored (ID -1). An existing document can keep or change its number without this check.
        if (povrat.getDocumentID() == -1 && Povrat.exists(tfExternalNumber.getText(), controller)) {
            controller.alert("Povratnica već postoji","Povratnica sa unetim brojem već postoji", rootPane.getScene().getWindow());
        } else if (cbPerson.getSelectionModel().getSelectedIndex() < 0) {
            controller.alert("Dobavljač nije izabran","Izaberite dobavljača", rootPane.getScene().getWindow());
        } else {
            ArrayList<PovratDetailes> insertedItems = new ArrayList<>();
            // The original ID is kept so it can be restored if the transaction fails after
            // insertPovrat has run.
            long documentID = povrat.getDocumentID();
            try {
                // Auto-commit is turned off so the header, the deletions, the updates and the
                // inserts are committed together, or rolled back together in the catch block.
                controller.getSettings().getConnection().setAutoCommit(false);
                povrat.setNumber(Integer.parseInt(tfNumber.getText()));
                povrat.setDate(Settings.DatefromLocalDateTime(dpDate.getDateTimeValue()));
                povrat.setDeliveryDate(Settings.fromLocalDate(dpDeliveryDate.getValue()));
                povrat.setPaymentDate(Settings.fromLocalDate(dpCurrencyDate.getValue()));
                // Uses the selected index; saving with no supplier selected is stopped above.
                povrat.setDobavljac(cbPerson.getItems().get(cbPerson.getSelectionModel().getSelectedIndex()));
                povrat.setPlace(tfPlace.getText());
                povrat.setDocumentStatus(cbStatus.getSelectionModel().getSelectedItem());
                povrat.setComment(tfNapomena.getText());
                povrat.setExternalNumber(tfExternalNumber.getText());
                if (povrat.getDocumentID() > 0) {
                    povrat.update(controller);
                } else {
                    povrat.insertPovrat(controller);
                }
                // Rows that already have a database ID are deleted. Rows that were never stored
                // are dropped from the list, and i is stepped back so the element that shifts into
                // slot i is not skipped.
                for (int i = 0; i < deletedItems.size(); i++) {
                    if (deletedItems.get(i).getDocumentDetailsID()> 0) {
                        deletedItems.get(i).delete(controller.getSettings().getConnection());
                    } else {
                        deletedItems.remove(i);
                        i--;
                    }
                }
                // Rows with a details ID are updated and rows without one are inserted. Rows whose
                // product is still null are skipped either way, so an empty entry added from the
                // form is never stored.
                for (int i = 0; i < tablePovratDetails.getItems().size(); i++) {
                    PovratDetailes tableItem = tablePovratDetails.getItems().get(i);

                    if (tableItem.getDocumentDetailsID() > 0)
                    {
                        if (tableItem.getProduct() != null) {
                            tableItem.updateWithDiscount(controller);
                        }
                    } else {
                        if (tableItem.getProduct() != null) {
                            // povrat's ID is read here, after update or insertPovrat has run
                            // above, so new rows take the header's ID.
                            tableItem.setDocumentID(povrat.getDocumentID());
                            Long id = tableItem.insertWithDiscount(controller);
                            tableItem.setDocumentDetailsID(id);
                            // Newly inserted rows are tracked so a rollback can reset their IDs to
                            // -1. A retried save then inserts them again instead of trying to
                            // update rows that do not exist.
                            insertedItems.add(tableItem);
                        }

                    }
                }

                controller.getSettings().getConnection().commit();                
                // The button that fired the event chooses the result. Save-and-new closes with
                // MODAL_RESULT_OK_NEW, and any other source closes with MODAL_RESULT_OK.
                if (event.getSource() == btnSacuvajNovo) {
                    modalResult = ScreensController.MODAL_RESULT_OK_NEW;
                    ((Stage) rootPane.getScene().getWindow()).close();
                } else {
                    modalResult = ScreensController.MODAL_RESULT_OK;
                    ((Stage) rootPane.getScene().getWindow()).close();
                }
            } catch (SQLException e) {
                // After a rollback the in-memory state is put back as it was before the save: the
                // header ID is restored and the inserted rows' IDs are reset. The dialog stays
                // open so the user can try again.
                try {
                    controller.getSettings().getConnection().rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
                povrat.setDocumentID(documentID);
                for (PovratDetailes item : insertedItems) {
                    item.setDocumentDetailsID(-1L);
                }
                e.printStackTrace();
                controller.alert("Greška", "Povratnica nije sačuvana", rootPane.getScene().getWindow());
            } finally {
                try {
                    // Auto-commit is restored on every path, because the connection comes from the
                    // shared Settings.
                    controller.getSettings().getConnection().setAutoCommit(true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @FXML
    public void actionAdd(ActionEvent event) {
        
    }

    /**
     * Copies the working row into a new table row with details ID -1, which marks it for insertion
     * by actionSave. The price without VAT is derived again as price / vat rather than copied from
     * pd.
     */
    public void actionAddPovratDetails(ActionEvent event) {
        PovratDetailes povratDetails = new PovratDetailes();
        povratDetails.setDocumentDetailsID(-1L);
        povratDetails.setProduct(pd.getProduct());
        povratDetails.setProductID(pd.getProductID());
        povratDetails.setProductCode(pd.getProductCode());
        povratDetails.setProductName(pd.getProductName());
        povratDetails.setQuantity(pd.getQuantity());
        povratDetails.setPriceWithoutVatAndDiscount(pd.getPrice() / pd.getVat());
        povratDetails.setPrice(pd.getPrice());
        povratDetails.setPriceWithDiscount(pd.getPriceWithDiscount());
        povratDetails.setSum(pd.getSum());
        povratDetails.setDiscount(pd.getDiscount());
        povratDetails.setSumWithDiscount(pd.getSumWithDiscount());
        povratDetails.setVat(pd.getVat());
        povratDetails.setSumWithVat(pd.getSumWithVat());
        povratDetails.setNewSellPrice(pd.getNewSellPrice());
        povratDetails.setSellPrice(pd.getSellPrice());
        povratDetails.setMargin(pd.getMargin());
        povratDetails.setPurchasePrice(pd.getPurchasePrice());
        tablePovratDetails.getItems().add(povratDetails);

        // pd is replaced before the fields are reset. The reset texts are set while the fields are
        // unfocused, so they do not overwrite pd's values, and the totals izracunajUkupno computes
        // land in the fresh row, not in the one just added.
        pd = new PovratDetailes();

        // Clearing the combo fires its value listener with no selection. That listener's caught
        // NullPointerException leaves the fresh pd without a product.
        cbProduct.getSelectionModel().clearSelection();
        tfQuantity.setText(Settings.getNumberFormat(4, true).format(0));
        tfPriceWithoutVatAndDiscount.setText(Settings.getNumberFormat(2, true).format(0));
        tfSum.setText("");
        tfDiscount.setText(Settings.getNumberFormat(2, true).format(0));
        tfSumWithDiscount.setText("");
        tfVat.setText("");
        tfSumWithVat.setText("");
        tfSellPrice.setText(Settings.getNumberFormat(2, true).format(0));
    }

    @FXML
    public void actionNewProduct(ActionEvent event)
    {
        // The add-product dialog opens only when a department was passed in.
        if (department != null) {
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("controller", controller);
    
            int result = controller.showModalDialog("Dodavanje artikla", ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT, hm2, rootPane.getScene().getWindow());
    
            if (result == ScreensController.MODAL_RESULT_OK) {}
        }
    }


    @FXML
    public void actionRemove(ActionEvent event)
    {
        // A removed row is only queued here and the database is not touched until actionSave.
        // Cancelling the dialog therefore keeps the row stored.
        if (tablePovratDetails.getSelectionModel().getSelectedItem() != null) {
            deletedItems.add(tablePovratDetails.getSelectionModel().getSelectedItem());
            tablePovratDetails.getItems().remove(tablePovratDetails.getSelectionModel().getSelectedItem());
        }
    }

    /**
     * Selects the combo entry whose person ID matches povrat's supplier. If no entry matches,
     * nothing is selected, and actionSave then refuses to save until a supplier is chosen.
     */
    private void setDobavljac(Person dobavlac)
    {
        if (dobavlac != null) {
            for (Person p : cbPerson.getItems()) {
                if (p.getPersonID() == povrat.getDobavljac().getPersonID()) {
                    cbPerson.getSelectionModel().select(p);
                    break;
                }
            }
        }
    }

    /**
     * A document without a status is given the first status in the list, which assumes the list is
     * not empty. The matching entry is then selected by status ID.
     */
    private void setStatus(DocumentStatus status)
    {
        if (povrat.getDocumentStatus() == null) {
            povrat.setDocumentStatus(cbStatus.getItems().get(0));
        }

        for (DocumentStatus ds : cbStatus.getItems()) {
            if (ds.getDocumentStatusID() == povrat.getDocumentStatus().getDocumentStatusID()) {
                cbStatus.getSelectionModel().select(ds);
                break;
            }
        }
    }

    @FXML
    private void actionImport()
    {
        

    }

    public ComboBox<DocumentStatus> getCbStatus()
    {
        return cbStatus;
    }

    // Recomputes the totals and margin of the row being entered and shows them in the sum fields.
    private void izracunajUkupno()
    {
        // pd's price includes VAT, so dividing by the factor gives the sum without VAT. For
        // example, quantity 2, price 120, factor 1.2 and discount 10 give a sum of 200, 180 after
        // discount and 216 with VAT. The discounted price is then 216 / 2 = 108, and a sell price
        // of 150 gives a margin of (150 - 108) / 108 * 100 ≈ 38.9.
        double sum = pd.getQuantity() * pd.getPrice() / pd.getVat();

        double sumWithDiscount = sum - (sum * pd.getDiscount() / 100);
        double sumWithVat = sumWithDiscount * pd.getVat();
        // The discounted price is a per-unit amount with VAT, derived from the total with VAT
        // divided by the quantity. The margin formula on the next line uses it.
        pd.setPriceWithDiscount(sumWithVat/pd.getQuantity());
        double margin = (pd.getNewSellPrice()-pd.getPriceWithDiscount()) / pd.getPriceWithDiscount() * 100;
        pd.setMargin(margin);
        pd.setSum(sum);
        pd.setSumWithDiscount(sumWithDiscount);
        pd.setSumWithVat(sumWithVat);
        tfSum.setText(Settings.getNumberFormat(2, true).format(sum));
        tfSumWithDiscount.setText(Settings.getNumberFormat(2, true).format(sumWithDiscount));
        tfSumWithVat.setText(Settings.getNumberFormat(2, true).format(sumWithVat));
    }



}
