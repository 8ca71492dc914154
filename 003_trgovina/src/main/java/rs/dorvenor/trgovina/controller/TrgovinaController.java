/*
 * Runs the shop sales screen. Typed or scanned codes, quick-group buttons and a searchable product
 * table become lines in the first round of the active bill, which summaryPane shows and which is
 * passed on to payment, discount, reservation and loyalty dialogs. setScreenParent must run before
 * init, because nearly every method reads the ScreensController it stores, including the shared
 * bill list and active bill index. Grid keys go through eventHandler, and numpad Enter splits
 * input such as "3*12345" into flags and the lookup code textFofFiltering. productItemClicked
 * turns these into a quantity for insertProductItemIntoBill, which checks stock, merges or adds
 * the line and applies discounts.
 */
package rs.dorvenor.trgovina.controller;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Screen;
import javafx.util.Duration;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.QuickGroup;
import rs.dorvenor.master.gui.ProductButton;
import rs.dorvenor.master.gui.trgovina.BillSummaryPaneTrgovina;
import rs.dorvenor.trgovina.Main;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.RowConstraints;
import javafx.util.Callback;
import org.apache.commons.collections4.ListUtils;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.AditionalFieldDetailsProduct;
import rs.dorvenor.master.gui.QuickGroupButton;
import java.text.ParseException;
import rs.dorvenor.master.KWS.QRCodeReaderKWS;
import rs.dorvenor.master.dal.CustomerDispaly;
import rs.dorvenor.master.dal.FinancialDiscount;
import rs.dorvenor.master.dal.OfferPriceDetailes;
import rs.dorvenor.master.dal.Present;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.product.Description;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.fical.FiscalPrinter;
import java.sql.SQLException;
import java.util.HashMap;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.person.Person;
import java.time.LocalDate;
import rs.dorvenor.master.controller.AuthorisationScreenController;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.person.GiftCard;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.LoyaltyLimit;
import rs.dorvenor.master.dal.person.PersonCategory;
import rs.dorvenor.master.gui.trgovina.BillSummaryRoundTrgovina;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.WorkDay;
import java.util.HashSet;
import java.util.Objects;
import javafx.scene.control.Control;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.trgovina.comunicators.SerialPortComunicator;
import rs.dorvenor.trgovina.sap.KWSSAPCommunicator;

public class TrgovinaController implements ControlledScreen {
    
    /**
     * Pattern for the clock label. Both the one-second timeline and init use it; init writes the
     * time at once instead of waiting for the first tick.
     */
    private final SimpleDateFormat formatClock = new SimpleDateFormat(
        "HH:mm:ss"
    );

    /**
     * Created in initialize with a single one-second key frame and an indefinite cycle count, so
     * clockLabel is rewritten once per second for as long as the timeline plays.
     */
    private Timeline timerSat;

    // pane sa pregledom racuna
    private BillSummaryPaneTrgovina summaryPane = new BillSummaryPaneTrgovina();

    // kontroler ekrana
    private ScreensController controller; // glavni kontroler

    /**
     * init turns on text wrapping for the buttons held here.
     */
    private ArrayList<ProductButton> additionalButtonList = new ArrayList<>();

    /**
     * Money value of the loyalty points the customer chose to spend: picked points times the
     * selling value of one point. In loyalityButtonClick a positive value is turned into a bill
     * discount percent. init and a whole-bill cancel reset it to 0.
     */
    private double vrednostBodova = 0.00d;

    /**
     * init sets this format to exactly two fraction digits with grouping, so 1234.5 prints as
     * 1,234.50 in an English locale.
     */
    private NumberFormat nf = NumberFormat.getNumberInstance();

    /**
     * Static, so all instances in the process share it. Once init has run the remote product and
     * price update while KWSActive is true, later init calls skip it. The flag is set after the
     * try, so a failed update is not retried.
     */
    private static boolean isSAPUpdateAlreadyMade = false;

    private static final Logger LOGGER = Logger.getLogger("global");

    /**
     * Table of products for direct search
     */
    @FXML
    private TableView<Product> tableProducts;

    @FXML
    private TableColumn<Product, Double> colStock;

    @FXML
    private ImageView ivLogo;

    /**
     * Marks the entered text as a plain product code. It is set on numpad Enter when the text is a
     * whole number, when Enter is pressed on a table row, and when numpad Enter adds a selected
     * row. productItemClicked reads it to pick the quantity and clears it at the end.
     */
    private boolean codeClicked;

    /**
     * Result of the last checkIfWeightCode call. When it is true and the input field is empty,
     * productItemClicked uses weight as the quantity for a code.
     */
    private boolean weightCode;

    /**
     * Quantity read from a weight barcode: the five characters before the last one, divided by
     * 1000, so 01250 gives 1.25. It keeps its old value when a text is not a weight code.
     */
    private double weight;

    /**
     * Counter used while addNewBill builds bill buttons. A button id is the zero-based bill index
     * and its label is that index plus one. When init finds the active index past the end of the
     * list, it removes the button at billId - 1.
     */
    private int billId = 1;

    /**
     * Bill index picked with the last bill button. init passes it to controller.setActiveBill, and
     * logout resets it to 0.
     */
    private int activeBillIndex = 0;

    /**
     * Passed to Product.getNewTrgovinaList on each search and code lookup. init sets it to false
     * when selling without stock is allowed and the stock column is off, and to true in every
     * other case.
     */
    private boolean doStock;

    /**
     * Read from the "KWS.aktivan" setting in setScreenParent. When it is true, QRCodeReaderKWS
     * splits scanned codes into a code and a series, reservationClicked opens the KWS dialog, and
     * init runs the one-time remote update.
     */
    private boolean KWSActive;

    /**
     * List of products currently displayed in the list
     */
    private ObservableList<Product> currentTableList = FXCollections
        .observableArrayList();

    /**
     * A root pane, the most top pane
     */
    @FXML
    private BorderPane rootPane;

    /**
     * Pane holding the bill summary
     */
    @FXML
    private BorderPane billSummaryPane;

    @FXML
    private BorderPane borderPaneKeyboard;

    @FXML
    private Label userLabel;

    @FXML
    private Label lokacijaLabel;

    @FXML
    private Label clockLabel;

    /**
     * A message that is displayed when the work day is not closed for too long
     * <p>
     * Poruka koja se pojavljuje kada je radni datum predugo otvoren
     */
    @FXML
    private Label warningLabel;

    /**
     * A text field which holds the info message
     */
    @FXML
    private TextField infoText;

    /**
     * A TextField on the top left of the screen for entering the filter string
     */
    @FXML
    private TextField tfFilter;

    /**GridPane koji prima pritiske tastera
     * 
     */
    @FXML
    private GridPane gridPane;

    @FXML
    private GridPane gridPaneTableSearch;

    @FXML
    private GridPane gridPaneKeyboard;

    @FXML
    private HBox hBoxNewBill;

    @FXML
    private Button btnPretraga;

    @FXML
    private Button btnPopust;

    @FXML
    private Button adminButton;

    @FXML
    private Button loyalityButton;

    @FXML
    private Button quickButton0;

    @FXML
    private Button quickButton7;

    @FXML
    private Button quickButton14;

    @FXML
    private Button post;

    @FXML
    private Button billButton;

    @FXML
    private Button btnReservation;

    @FXML
    private Button btnScales;

    /**
     * Stock rows that init loads when the stock column is on and the controller asks for a
     * refresh. reservationClicked compares reserved quantities against these rows. The list starts
     * empty, so until the first load it stops no reservation line.
     */
    private ObservableList<Product> stockList = FXCollections
        .observableArrayList();

    public void initialize() {
        ArrayList<Round> roundList = new ArrayList<>();
        Executor exec = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            return t;
        });
        // The label is visible with zero opacity, so it keeps its place in the layout but shows
        // nothing until checkIfWorkDayTooLong raises the opacity.
        warningLabel.setVisible(true);
        warningLabel.setOpacity(0.0);
        timerSat = new Timeline(
            new KeyFrame(
                Duration.seconds(1),
                new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        clockLabel.setText(formatClock.format(new Date()));
                    }
                },
                new KeyValue[0]
            )
        );
        timerSat.setCycleCount(Animation.INDEFINITE);
        timerSat.play();

        Timeline timeLabel = new Timeline();
        // Each change of the filter text goes to onFilterChanged, which wraps the table items for
        // live filtering once the table holds rows and the text is not empty.
        tfFilter.textProperty().addListener(
            (observable, oldValue, newValue) -> onFilterChanged(
                observable,
                oldValue,
                newValue
            )
        );
        // Key handling while the search field has focus. Enter searches, Escape or F1 closes the
        // search, Up and Down move into the table, and Backspace on an empty field closes the
        // search.
        tfFilter.setOnKeyPressed(
            new EventHandler<KeyEvent>() {

                @Override
                public void handle(KeyEvent ke) {
                    // Enter fetches a new list for the trimmed text. fillTable puts that list in
                    // the table and clears tfFilter. loadProductsNew then wraps the rows in a
                    // filtered, sorted view, so further typing narrows them without a new query.
                    if (ke.getCode().equals(KeyCode.ENTER)) {
                        currentTableList = Product.getNewTrgovinaList(
                            controller,
                            "10000000",
                            "Sve",
                            tfFilter.getText().trim(),
                            doStock
                        );
                        fillTable();
                        loadProductsNew(tfFilter.getText().trim());
                    }
                    // Consuming the key keeps it from reaching the grid handler after focus moves.
                    // toggleSearchTable flips the search view back to the bill view, and the
                    // summary is redrawn.
                    if (
                        ke.getCode().equals(KeyCode.ESCAPE) ||
                        ke.getCode().equals(KeyCode.F1)
                    ) {
                        tfFilter.setText("");
                        ke.consume();
                        toggleSearchTable();
                        gridPane.requestFocus();
                        summaryPane.refresh(controller);
                    }
                    // Focus moves into the table so that its own handler takes the next Enter,
                    // Escape or Left key. With no row selected, the first row is chosen.
                    if (ke.getCode().equals(KeyCode.UP)) {
                        selectUpperProduct();
                        tableProducts.requestFocus();
                    }
                    if (ke.getCode().equals(KeyCode.DOWN)) {
                        selectDownProduct();
                        tableProducts.requestFocus();
                    }
                    // Backspace on a field that is already empty leaves the search. The items are
                    // dropped before toggling, so the next search starts from an empty table.
                    if (
                        ke.getCode().equals(KeyCode.BACK_SPACE) &&
                        tfFilter.getText().equals("")
                    ) {
                        tableProducts.setItems(null);
                        toggleSearchTable();
                        gridPane.requestFocus();
                    }
                }
            }
        );
        tfFilter
            .focusedProperty()
            .addListener(
                new ChangeListener<Boolean>() {

                    @Override
                    public void changed(
                        ObservableValue<? extends Boolean> observable,
                        Boolean oldValue,
                        Boolean newValue
                    ) {
                        // Gaining focus clears the filter and trims infoText to a pending
                        // quantity. Text without "*" or "+" is cleared; otherwise it is cut after
                        // the first "*", so "3*12345" keeps "3*". For text with "+" but no "*",
                        // indexOf returns -1 and substring(0, 0) leaves the field empty.
                        if (newValue) {
                            tfFilter.setText("");
                            if (
                                !(
                                    infoText.getText().contains("*") ||
                                    infoText.getText().contains("+")
                                )
                            ) {
                                infoText.setText("");
                            } else {
                                infoText.setText(
                                    infoText
                                        .getText()
                                        .substring(
                                            0,
                                            infoText.getText().indexOf("*") +
                                            1
                                        )
                                );
                            }
                        }
                        // Losing focus hands key handling back to the grid. The handler is removed
                        // and added again, as at each other place that returns focus to the grid,
                        // and the search button reappears.
                        if (oldValue) {
                            gridPane.removeEventHandler(
                                KeyEvent.KEY_PRESSED,
                                eventHandler
                            );
                            gridPane.addEventHandler(
                                KeyEvent.KEY_PRESSED,
                                eventHandler
                            );
                            btnPretraga.setVisible(true);
                            summaryPane.refresh(controller);
                        }
                    }
                }
            );

        // Any edit of infoText, including the clears done after an insertion, empties the filter
        // and drops the table selection. This stops numpad Enter from picking up a row left over
        // from an earlier search.
        infoText
            .textProperty()
            .addListener(
                new ChangeListener<String>() {

                    @Override
                    public void changed(
                        ObservableValue<? extends String> observable,
                        String oldValue,
                        String newValue
                    ) {
                        tfFilter.setText("");
                        tableProducts.getSelectionModel().clearSelection();
                    }
                }
            );
        // When infoText gets focus, focus is handed to gridPane, so typed keys go through
        // eventHandler and not straight into the field.
        infoText
            .focusedProperty()
            .addListener(
                new ChangeListener<Boolean>() {

                    @Override
                    public void changed(
                        ObservableValue<? extends Boolean> observable,
                        Boolean oldValue,
                        Boolean newValue
                    ) {
                        if (newValue) {
                            gridPane.requestFocus();
                        }
                    }
                }
            );

        tableProducts
            .getSelectionModel()
            .getSelectedItems()
            .addListener(
                new ListChangeListener<Product>() {

                    public void onChanged(
                        ListChangeListener.Change<? extends Product> c
                    ) {
                        tableProducts.getSelectionModel().getSelectedItem();
                    }
                }
            );

        // createProductRow supplies the rows, each with a double-click handler that puts the
        // clicked product on the bill.
        tableProducts.setRowFactory(tv -> createProductRow(tv));
        tableProducts.setOnKeyPressed(
            new EventHandler<KeyEvent>() {

                @Override
                public void handle(KeyEvent event) {
                    // Enter on a row adds the selected product. With codeClicked set,
                    // productItemClicked takes the quantity from the text before "*" in infoText,
                    // so "3*" gives 3; with an empty infoText it uses a pending weight or 1. The
                    // search view then closes and keys go back to the grid.
                    if (event.getCode().equals(KeyCode.ENTER)) {
                        codeClicked = true;
                        productItemClicked();
                        tfFilter.setText("");
                        toggleSearchTable();
                        event.consume();
                        gridPane.removeEventHandler(
                            KeyEvent.KEY_PRESSED,
                            eventHandler
                        );
                        gridPane.addEventHandler(
                            KeyEvent.KEY_PRESSED,
                            eventHandler
                        );
                        gridPane.requestFocus();
                    }
                    // Escape leaves the table open but clears its selection and returns keys to
                    // the grid, so the next numpad Enter does not add the row.
                    if (event.getCode().equals(KeyCode.ESCAPE)) {
                        event.consume();
                        tableProducts.getSelectionModel().clearSelection();
                        gridPane.removeEventHandler(
                            KeyEvent.KEY_PRESSED,
                            eventHandler
                        );
                        gridPane.addEventHandler(
                            KeyEvent.KEY_PRESSED,
                            eventHandler
                        );
                        gridPane.requestFocus();
                    }
                    // Left arrow jumps from the table to the bill. The first bill line becomes
                    // selected, so a number followed by Enter edits that line's quantity.
                    if (event.getCode().equals(KeyCode.LEFT)) {
                        event.consume();
                        tableProducts.getSelectionModel().clearSelection();
                        summaryPane.setSelectedItemIndex(0);
                        summaryPane.setSelectedItemSelected();
                        gridPane.requestFocus();
                    }
                }
            }
        );
    }

    /**
     * Key handler of the grid: Enter works as the numpad Enter, every other key goes through
     * keyboardNumClicked into the input field.
     */
    private EventHandler<KeyEvent> eventHandler = new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent event) {
            // fire() runs numButtonCliclk with numpadEnter as the event source, so the physical
            // Enter key and the on-screen Enter share one path.
            if (event.getCode() == KeyCode.ENTER) {
                numpadEnter.fire();
            } else {
                keyboardNumClicked(event);
            }
        }
    };
    /**
     * Value handed over by setParameter and returned by getParameter.
     */
    private Object parameter;

    /**
     * Must be called before init, because it stores the ScreensController that nearly every method
     * dereferences. Boolean.parseBoolean returns false for null or for any text other than "true"
     * in any letter case, so a missing setting switches both features off.
     */
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
        KWSActive = Boolean.parseBoolean(controller.getSettings().getActualByName("KWS.aktivan"));
        tMasterLight = Boolean.parseBoolean(controller.getSettings().getActualByName("tmaster.light"));
    }

    @Override
    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    @Override
    public Object getParameter() {
        return parameter;
    }

    /**
     * Prepares the screen for a session. It sets layout and visibility from settings and user
     * roles, makes sure at least one bill with one empty round exists, and builds the product
     * table columns when products are marked as not loaded.
     */
    public void init() {
        // Program kinds 4 and 0 get the shop stylesheet and logo. Other kinds keep whatever
        // stylesheets the pane already has.
        if (
            controller.getVrstaPrograma() == 4 ||
            controller.getVrstaPrograma() == 0
        ) {
            String css = "";
            rootPane.getStylesheets().clear();
            rootPane
                .getStylesheets()
                .add("rs/dorvenor/trgovina/css/trgovina" + css + ".css");
            if (css.equals("")) {
                ivLogo.setImage(
                    new Image(
                        Main.class
                            .getResource(
                                "/rs/dorvenor/master/img/T_Master_Logotipi.png"
                            )
                            .toExternalForm()
                    )
                );
            } else {
                ivLogo.setImage(
                    new Image(
                        Main.class
                            .getResource(
                                "/rs/dorvenor/master/img/T_Master_Logotipi crni.png"
                            )
                            .toExternalForm()
                    )
                );
            }
        }

        // Stock is ignored when selling without stock is allowed and the stock column is off. For
        // example, sell-without-stock true with the stock column on still gives doStock true.
        if (
            controller.getSettings().isSellWithoutStock() &&
            !controller.getSettings().isKolStanje()
        ) {
            doStock = false;
        } else {
            doStock = true;
        }
        this.btnReservation.setVisible(
                Boolean.parseBoolean(
                    controller
                        .getSettings()
                        .getActualByName("rezervacija.front.vidljivo.dugme")
                )
            );
        this.btnScales.setVisible(
                Boolean.parseBoolean(
                    controller
                        .getSettings()
                        .getActualByName("scale.button.is.visible")
                )
            );
        // The sell-without-stock flag is reloaded from "sell.without.stock" after doStock was
        // derived, so doStock reflects the value held before this call.
        controller
            .getSettings()
            .setSellWithoutStock(
                Boolean.parseBoolean(
                    controller
                        .getSettings()
                        .getSetting("sell.without.stock", null)
                )
            );
        // The stock list is reloaded when the controller's refresh flag is set. Clearing the flag
        // makes later init calls reuse the loaded list.
        if (
            controller.getSettings().isKolStanje() &&
            controller.isStockRefresh()
        ) {
            stockList = Product.getNewProductStockList(controller);
            controller.setStockRefresh(false);
        }
        // Resets the view to bill mode: the search table and filter field are hidden, the
        // on-screen keyboard pane is hidden, and the bill summary and input field are shown.
        infoText.requestFocus();
        gridPaneTableSearch.setVisible(false);
        gridPaneKeyboard.setVisible(true);
        borderPaneKeyboard.setVisible(false);
        // These three buttons are shown when quick groups exist. With no groups they keep the
        // visibility they already had.
        if (!QuickGroup.getList(controller).isEmpty()) {
            quickButton0.setVisible(true);
            quickButton7.setVisible(true);
            quickButton14.setVisible(true);
        }
        tfFilter.setVisible(false);
        setNumericVisibility(controller.getSettings().isNumerikUkljucen());
        // With the numpad on, the summary spans 6 grid rows so the numpad fits below it; without
        // the numpad it spans 9 rows. toggleNumeric uses the same pair.
        GridPane.setRowSpan(
            billSummaryPane,
            controller.getSettings().isNumerikUkljucen() ? 6 : 9
        );
        billSummaryPane.setVisible(true);
        infoText.setVisible(true);
        vrednostBodova = 0.00d;
        // This check runs before the default bill is added below, so on an empty list post and
        // discount start disabled.
        if (controller.getBillList().isEmpty()) {
            post.setDisable(true);
            btnPopust.setDisable(true);
        }
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        nf.setGroupingUsed(true);

        // The long-open warning is checked before the automatic close, so the warning reflects the
        // work day as it was found.
        checkIfWorkDayTooLong();
        checkIfBillPrinted();
        if (controller.getSettings().isAutomatskoZatvaranjeDana()) {
            closeWorkDayAutomaticly();
        }
        summaryPane.setAdditionalColNames(
            AditionalField.getFrontBack(
                true,
                controller.getSettings().getConnection()
            )
        );
        if (controller.getSettings().isFullscreen()) {
            rootPane
                .setPrefWidth(Screen.getPrimary().getBounds().getWidth());
            rootPane.setPrefHeight(
                Screen.getPrimary().getBounds().getHeight()
            );
        }
        if (controller.getUser().hasRole("loyalty")) {
            loyalityButton.setVisible(true);
        } else {
            loyalityButton.setVisible(false);
        }
        if (controller.getUser().hasRole("discount")) {
            btnPopust.setVisible(true);
        } else {
            btnPopust.setVisible(false);
        }
        // For users without the sell-without-stock role, and only when that setting is also off,
        // the stock column follows the stock setting. Otherwise its previous visibility stays.
        if (
            !controller.getUser().hasRole("sell.without.stock") &&
            !controller.getSettings().isSellWithoutStock()
        ) {
            colStock.setVisible(controller.getSettings().isKolStanje());
        }
        for (int i = 0; i < additionalButtonList.size(); i++) {
            additionalButtonList.get(i).setWrapText(true);
        }

        if (controller.getUser().hasRole("vise.racuna")) {
            billButton.setVisible(true);
        }
        // A new bill with one empty round is built each time but used only when the list is empty.
        // Code throughout reads the first round with getRoundList().get(0), so each bill needs
        // that round.
        Bill bill = new Bill(controller.getUser());
        Round round = new Round();
        bill.getRoundList().add(round);
        if (controller.getBillList().isEmpty()) {
            controller.getBillList().add(bill);
        }
        // activeBillIndex can point past the end, for example 2 when two bills are left; get then
        // throws and the index steps back by one. With one bill or none left, all bill buttons go
        // and bill 0 becomes active. Otherwise the button at billId - 1 is removed.
        controller.setActiveBill(activeBillIndex);
        try {
            summaryPane.setBill(
                controller.getBillList().get(
                        controller.getActiveBill()
                    ),
                controller
            );
        } catch (IndexOutOfBoundsException e) {
            controller.setActiveBill(controller.getActiveBill() - 1);
            summaryPane.setBill(
                controller.getBillList().get(
                        controller.getActiveBill()
                    ),
                controller
            );
            if (controller.getBillList().size() <= 1) {
                hBoxNewBill.getChildren().clear();
                controller.setActiveBill(0);
            } else {
                hBoxNewBill.getChildren().remove(billId - 1);
            }
        }
        summaryPane
            .widthProperty()
            .addListener(
                new ChangeListener<Number>() {

                    @Override
                    public void changed(
                        ObservableValue<? extends Number> observable,
                        Number oldValue,
                        Number newValue
                    ) {
                        summaryPane.setPaneWidth(summaryPane.getWidth());
                    }
                }
            );
        billSummaryPane.setCenter(summaryPane);
        setKeyboardBtnUnfocused();
        userLabel.setText(controller.getUser().getUserName());
        userLabel.setStyle(
            "-fx-background-color: #21252e;-fx-text-fill:white;"
        );
        // Training mode adds a "- OBUKA" suffix and a highlight style to the user label.
        if (controller.getSettings().isTrainingMode()) {
            userLabel.setText(
                controller.getUser().getUserName() + "- OBUKA"
            );
            userLabel.setStyle(
                "-fx-background-color: #FFBF00;-fx-text-fill:black;-fx-font-weight: bold; -fx-margin: 10 10 10 10;"
            );
        }
        lokacijaLabel.setText(controller.getPointOfSale().getName());
        clockLabel.setText(formatClock.format(new Date()));
        populateLableGuest();
        infoText.setText(
            String.format("%d", (controller.getSettings().getDefaultQuantity()))
        );
        infoText.setText("");
        adminButton.setVisible(controller.getUser().hasRole("posadmin"));
        loyalityButton.setDisable(false);
        // The columns are built once, until something clears the loaded flag. postClicked (with
        // the stock column on), cancelButtonClick and adminButtonClick clear it.
        if (!controller.isProductsAlreadyLoaded()) {
            populateTable();
            controller.setProductsAlreadyLoaded(true);
        }
        // The handler is removed and added again, so repeated init calls leave it registered on
        // the grid.
        gridPane.removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
        gridPane.addEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
        BillSummaryPaneTrgovina.getBss().getlBillDiscountValue();
        // The remote update runs at most once per process. A failure is logged, and the flag is
        // still set, so the update is not retried.
        if (KWSActive && !isSAPUpdateAlreadyMade) {
            LOGGER.info("Azuriraj artikle i cene SAP");
            try {
                azurirajArtikleICeneSAP();
            } catch (Exception e) {
                LOGGER.info("Neuspelo azuriranje artikala i cena! Greska!");
            }
            isSAPUpdateAlreadyMade = true;
        }
    }

    /**
     * The weightCode flag is reset first, so a text that fails every check reports false.
     */
    private boolean checkIfWeightCode(String text) {
        weightCode = false;

        try {
        // A weight code has 13 characters and no "*", its first two digits equal the
        // weight-barcode prefix setting, and it does not both contain the decimal separator and
        // end in 2. A non-numeric part makes parseInt or parseDouble throw; the throw is caught
        // and reported as false.
        if (
            text.length() == 13 &&
            !text.contains("*") &&
            !(
                text
                    .contains(new DecimalFormatSymbols().getDecimalSeparator() + "") &&
                Integer.parseInt(
                    text.substring(text.length() - 1, text.length())
                ) ==
                2
            ) &&
            Integer.parseInt(text.substring(0, 2)) ==
            controller.getSettings().getTezinskiBarKod()
        ) {
            // Characters 7 to 11 hold the weight in thousandths: in "2712345012508" they are
            // "01250", which gives 1.25. numButtonCliclk reads characters 2 to 6, here "12345", as
            // the product code.
            weight =
                Double.parseDouble(text.substring(7, text.length() - 1)) /
                1000.0d;
            weightCode = true;
        }
        } catch (NumberFormatException e) {
            weightCode = false;
        }
        return weightCode;
    }

    public boolean numAndMyltiplyClicked(String text) {
        if (text.contains("*")) {
            return checkIfNumber(text.substring(0, text.length() - 1));
        }
        return false;
    }

    /**
     * True for text with no "*" that Long.parseLong accepts, such as "12345"; "12,5" and "3*12"
     * give false.
     */
    public boolean codeClicked(String text) {
        if (text.contains("*")) {
            return false;
        }
        return checkIfInteger(text);
    }

    /**
     * Pages of quick groups or products, 18 per page, built by ListUtils.partition. brojStrana is
     * the index of the page on show.
     */
    private List<List<QuickGroup>> listaListi = FXCollections.observableArrayList();
    private int brojStrana = 0;
    @FXML
    private TableColumn<Product, String> colCode;
    @FXML
    private TableColumn<Product, String> colName;
    @FXML
    private TableColumn<Product, String> colBarcode;
    @FXML
    private TableColumn<Product, String> colPLUcode;
    @FXML
    private TableColumn<Product, Double> colPrice;
    
    /**
     * Entries of the page currently on the 18 quick buttons. nextAction takes a full page of 18 as
     * the sign that another page may follow.
     */
    private ObservableList<QuickGroup> quickGrroupList = FXCollections.observableArrayList();
    @FXML
    private BorderPane quickButtonPane;
    @FXML
    private Button numpad0;
    @FXML
    private Button numpad1;
    @FXML
    private Button numpad2;
    @FXML
    private Button numpad3;
    @FXML
    private Button numpad4;
    @FXML
    private Button numpad5;
    @FXML
    private Button numpad6;
    @FXML
    private Button numpad7;
    @FXML
    private Button numpad8;
    @FXML
    private Button numpad9;
    @FXML
    private Button numpadDecimal;
    @FXML
    private Button numpadDel;
    @FXML
    private Button numpadMultiply;
    @FXML
    private Button numpadEnter;
    @FXML
    private Button btnDetaljnaPretraga;

    /**
     * Rebuilds the table columns from scratch in this order: code, PLU code (shown per setting),
     * name, one column per front additional field, then stock when the stock column is on, barcode
     * and price. The items are removed first, and callers such as fillProductTable set them again
     * afterwards.
     */
    private void populateTable() {
        if (tableProducts.getItems()!=null) {
            tableProducts.setItems(null);
        }

        tableProducts.getColumns().clear();
        colCode.setCellValueFactory(new PropertyValueFactory<>("Code"));
        colCode.setVisible(true);
        colPLUcode.setCellValueFactory(new PropertyValueFactory<>("plucode"));
        colPLUcode.setVisible(controller.getSettings().isKolPlukod());
        colName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tableProducts.getColumns().addAll(colCode, colPLUcode, colName);

        List<AditionalField> listAf = AditionalField.getFrontBack(true, controller.getSettings().getConnection());
        for (final AditionalField af : listAf) {
            TableColumn<Product, String> afColumn = new TableColumn<>( af.getName() );
            afColumn.setResizable(true);
            afColumn.setMaxWidth(400);
            afColumn.setMinWidth(Double.NEGATIVE_INFINITY);
            afColumn.setPrefWidth(-1);
            // The cell shows the name of the product's detail for this field, matched by field ID.
            // With no detail list or no match, the cell value is null and the cell stays empty.
            afColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Product, String>, ObservableValue<String>>() {
                @Override
                public ObservableValue<String> call(TableColumn.CellDataFeatures<Product, String> param) {
                    if (param.getValue().getListAditionalFieldDetailsProduct() != null) {
                        for (AditionalFieldDetailsProduct afdp : param.getValue().getListAditionalFieldDetailsProduct()) {
                            if (afdp.getAditionalFieldID() == af.getAditionalFieldID()) {                                
                                return new SimpleStringProperty(afdp.getAditionalFieldDetails().getName());
                            }
                        }
                    }
                    return null;
                }});
            afColumn.setCellFactory( column -> {
                return createCell(afColumn, column);
            });
            afColumn.setStyle( "-fx-alignment: CENTER-LEFT;");
            tableProducts.getColumns().add(afColumn);
        }
        colBarcode.setCellValueFactory(new PropertyValueFactory<>("barcode"));
        colBarcode.setStyle( "-fx-alignment: CENTER;");
        colPrice.setCellValueFactory(new PropertyValueFactory<>("price"));
        colPrice.getStyleClass().add("priceStyle");
        colPrice.setStyle( "-fx-alignment: CENTER-RIGHT;");
        colPrice.setMaxWidth(120);
        colPrice.setMinWidth(60);
        colPrice.setPrefWidth(60);
        // Prices are shown with Settings.getNumberFormat(2, true). A null item gets null text, so
        // a reused cell does not keep an old value.
        colPrice.setCellFactory(new Callback< TableColumn<Product, Double>, TableCell<Product, Double>>() {

            @Override
            public TableCell<Product, Double> call(TableColumn<Product, Double> param) {
                TableCell<Product, Double> cell = new TableCell<Product, Double>() {
                
                   @Override
                   protected void updateItem(Double item, boolean empty) {
                       super.updateItem(item, empty);
                       if (item == null) {
                           setText(null);
                       } else {
                           
                           setText(Settings.getNumberFormat(2, true).format(item));
                       }
                   }
                };
                return cell;
            }
        });
        
        // The stock column is inserted when stock is tracked, and it is formatted like the price
        // column.
        if (controller.getSettings().isKolStanje()) {
            colStock.setCellValueFactory(new PropertyValueFactory<>("Stock"));
            colStock.setStyle( "-fx-alignment: CENTER-RIGHT;");
            colStock.setCellFactory(new Callback< TableColumn<Product, Double>, TableCell<Product, Double>>() {

                @Override
                public TableCell<Product, Double> call(TableColumn<Product, Double> param) {
                    TableCell<Product, Double> cell = new TableCell<Product, Double>() {

                        @Override
                        protected void updateItem(Double item, boolean empty) {
                            super.updateItem(item, empty);
                            if (item == null) {
                                setText(null);
                            } else {

                                setText(Settings.getNumberFormat(2, true).format(item));
                            }
                        }
                    };
                    return cell;
                }
            });
            tableProducts.getColumns().addAll(colStock, colBarcode, colPrice);
        } else {
            tableProducts.getColumns().addAll(colBarcode, colPrice);
        }
        // The bill buttons are matched to the bill list. When buttons are shown and the counts
        // differ, a single remaining bill clears all buttons; otherwise the last button is
        // removed, so three buttons and two bills leave two buttons.
        if (!hBoxNewBill.getChildren().isEmpty() && controller.getBillList().size() != hBoxNewBill.getChildren().size()) {
            if (controller.getBillList().size() == 1) {
                hBoxNewBill.getChildren().clear();
            } else {
                hBoxNewBill.getChildren().remove(hBoxNewBill.getChildren().size()-1);
            }
        }
        
    }

    /**
     * The listener currently attached to tfFilter for the wrapped list. It is kept so that
     * loadProductsNew can detach it before attaching the next one.
     */
    private ChangeListener<String> filterTextListener;

    /**
     * The filtered, sorted view last placed in the table. loadProductsNew compares the table items
     * against it so that it does not wrap its own view again.
     */
    private SortedList<Product> sortedProducts;

    /**
     * Runs only when the table already has items. Each call that wraps a new list replaces the
     * previous listener on the filter text, so listeners do not stack.
     */
    private void loadProductsNew(String filter) {

        if (tableProducts.getItems().isEmpty() == false) {
            // The list wrapped on an earlier call is already filtered by its own listener.
            if (tableProducts.getItems() == sortedProducts) {
                return;
            }
            // The predicate starts by accepting every row; applyFilter replaces it on each text
            // change.
            FilteredList<Product> filteredData = new FilteredList<>(tableProducts.getItems(), p -> true);

            // add listener for Text
            if (filterTextListener != null) {
                tfFilter.textProperty().removeListener(filterTextListener);
            }
            filterTextListener = (observable, oldValue, newValue) -> {
                applyFilter(filteredData, observable, oldValue, newValue);
            };
            tfFilter.textProperty().addListener(filterTextListener);
            // Binding to the table's comparator keeps column-header sorting working on the
            // filtered view, which cannot be sorted in place.
            SortedList<Product> sortedData = new SortedList<>(filteredData);
            sortedData.comparatorProperty().bind(tableProducts.comparatorProperty());

            tableProducts.setItems(sortedData);
            sortedProducts = sortedData;
        }
    }

    /**
     * Logs the user out when the active bill's first round is empty or the user holds the "storno"
     * role; otherwise nothing happens. A missing active bill throws IndexOutOfBoundsException, and
     * the exception is printed.
     */
    @FXML
    private void logout() {

        // The reservation document is cleared even when the logout is refused below.
        controller.setReservationDocument(null);

        try {
            if (controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().size() == 0 || controller.getUser().hasRole("storno")) {

                //log
                Log.logOut(controller.getUser().getUserID(), controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection());

                controller.setUser(null);
                // All bills and their buttons are removed, and the two grid rows that addNewBill
                // resizes get fixed minimum heights of 10 and 60.
                controller.getBillList().clear();
                hBoxNewBill.getChildren().clear();
                activeBillIndex = 0;
                gridPane.getRowConstraints().get(2).setMinHeight(10);
                gridPane.getRowConstraints().get(7).setMinHeight(60);

                Toolkit toolkit = Toolkit.getDefaultToolkit();
                int standardWidth = 1920; // Referentna širina ekrana (1080p)
                int standardHeight = 1080; // Referentna visina ekrana
                Dimension screenSize = toolkit.getScreenSize();
                double screenWidth = screenSize.getWidth();
                double screenHeight = screenSize.getHeight();

                // Screen size as a percentage of 1920 x 1080; a screen 1366 pixels wide gives
                // about 71%. The figures are only printed.
                double widthPercentage = (screenWidth / standardWidth) * 100;
                double heightPercentage = (screenHeight / standardHeight) * 100;

                System.out.println("Širina ekrana je " + widthPercentage + "% standardne rezolucije.");
                System.out.println("Visina ekrana je " + heightPercentage + "% standardne rezolucije.");

                int dpi = toolkit.getScreenResolution(); // DPI (tačaka po inču)
                System.out.println("DPI (tačaka po inču): " + dpi);
                // 96 DPI counts as 100% scaling, so 120 DPI gives 1.25.
                double scale = dpi / 96.0; // Pretpostavka za standardno skaliranje (100%)
                System.out.println("Faktor skaliranja: " + scale+screenSize.getHeight());

                // The alternate login screen is used when the screen height is 900 pixels or less,
                // or when the scale is not exactly 1. A 1366 x 768 screen at 96 DPI goes there; a
                // 1920 x 1080 screen at 96 DPI gets the standard screen.
                if (!(screenSize.getHeight() > 900.0) || !(scale == 1)) {

                     controller.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA1, controller.getRoot(),ScreensController.SCREEN_BACKOFFICE);
                } else {
                  controller.getScreen(ScreensController.SCREEN_LOGIN_TRGOVINA, controller.getRoot(),ScreensController.SCREEN_BACKOFFICE);
                }

            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches between bill mode and search mode by flipping the visibility of the search table,
     * bill summary, quick buttons, detail-search button, filter field and input field. The items
     * are dropped on each call, so a newly opened search starts empty.
     */
    @FXML
    private void toggleSearchTable(){

        tableProducts.setItems(null);
        
            gridPaneTableSearch.setVisible(!gridPaneTableSearch.isVisible());
            billSummaryPane.setVisible(!billSummaryPane.isVisible());  
        // The on-screen keyboard pane is toggled when the numpad setting is on. Without that
        // setting the pane stays hidden.
        if (controller.getSettings().isNumerikUkljucen() == false) {
            borderPaneKeyboard.setVisible(false);
        } else {
            borderPaneKeyboard.setVisible(!borderPaneKeyboard.isVisible());
        }    
            quickButtonPane.setVisible(!quickButtonPane.isVisible());
            btnDetaljnaPretraga.setVisible(!btnDetaljnaPretraga.isVisible());
            tfFilter.setVisible(!tfFilter.isVisible());
            infoText.setVisible(!infoText.isVisible());

            tfFilter.setText("");
            tfFilter.requestFocus();
        // While searching, the grid handler is removed so keys reach tfFilter, and posting and
        // discounting are blocked. On return, the buttons follow the active bill: they are enabled
        // when its first round has items.
        if (gridPaneTableSearch.isVisible()) {
            gridPane.removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
            post.setDisable(true);
            btnPopust.setDisable(true);
        } else {
            if (controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().isEmpty()) {
                
                post.setDisable(true);
                btnPopust.setDisable(true);
            } else {
                
                post.setDisable(false);
                btnPopust.setDisable(false);

            }
        }

        if (!gridPaneTableSearch.isVisible()) {
            gridPane.requestFocus();
            tableProducts.getSelectionModel().clearSelection();
        }

        // The row spans depend on the numpad setting: 6 for both panes with it, or 8 for the table
        // and 9 for the summary without it, with the numpad hidden.
        if (controller.getSettings().isNumerikUkljucen()) {
            GridPane.setRowSpan(gridPaneTableSearch, 6);
            GridPane.setRowSpan(billSummaryPane, 6);
        } else {
            GridPane.setRowSpan(gridPaneTableSearch, 8);
            GridPane.setRowSpan(billSummaryPane, 9);
            setNumericVisibility(false);
        }
    }
    
    /**
     * Flips the numpad and resizes the summary to match. If the search view is open, it is closed
     * straight to bill mode and focus goes to the grid.
     */
    @FXML
    private void toggleNumeric(){
        setNumericVisibility(!numpad0.isVisible());
        GridPane.setRowSpan(billSummaryPane, numpad0.isVisible() ? 6 : 9);
        if (gridPaneTableSearch.isVisible()) {
            gridPaneTableSearch.setVisible(false);
            borderPaneKeyboard.setVisible(false);
            tfFilter.setVisible(false);
            infoText.setVisible(true);
            billSummaryPane.setVisible(true);
            gridPane.requestFocus();
        }
    }

    private void setNumericVisibility(boolean isVisible) {
        numpad0.setVisible(isVisible);
        numpad1.setVisible(isVisible);
        numpad2.setVisible(isVisible);
        numpad3.setVisible(isVisible);
        numpad4.setVisible(isVisible);
        numpad5.setVisible(isVisible);
        numpad6.setVisible(isVisible);
        numpad7.setVisible(isVisible);
        numpad8.setVisible(isVisible);
        numpad9.setVisible(isVisible);
        numpadDel.setVisible(isVisible);
        numpadEnter.setVisible(isVisible);
        numpadDecimal.setVisible(isVisible);
        numpadMultiply.setVisible(isVisible);
   }
    
    /**
     * filluje quickbuttone
     * @param button
     * @param quickGroup 
     */
    private void fillArticalButton(QuickGroupButton button, QuickGroup quickGroup) {
        button.setVisible(true);
        button.setQuickGroup(quickGroup);
        button.setText(quickGroup.getName());
        if (quickGroup.getProduct() == null) {
            button.getStyleClass().add("quickButtonGroup");
        } else {
            //ukloni 
            button.getStyleClass().removeIf(style-> style.equals("quickButtonGroup"));
            
        }       
    }
    
    
    /**
     * prikazuje grupe
     * @param list 
     */
    private void prikaziGrupe( ObservableList<QuickGroup> list){
                
        // Fills buttons for the given entries in order without hiding any first, so buttons beyond
        // the list length keep what they showed before.
        for (int i = 0; i < list.size(); i++) {
            popuniDugmeGrupe(i, list.get(i));
        }

    }
    
    /**
     * sakriva dugmad pa prikazuje grupe artikala
     * @param list 
     */
    private void prikaziGrupeArtikala( ObservableList<QuickGroup> list){
        // All 18 buttons are hidden first, so a short page leaves no stale buttons from a longer
        // one.
        disableQuickButton();
        for (int i = 0; i < list.size(); i++) {
            popuniDugmeGrupe(i, list.get(i));
        }
    }
    
    /**
     * Returns to page 0 of the top-level quick groups. The event source decides how they are
     * drawn. A quick-group button whose group has a parent uses prikaziGrupeArtikala. Any other
     * source, including a plain Button that fails the cast, uses prikaziGrupe.
     */
    @FXML
    private void actionBackToGroup(ActionEvent event){
        disableQuickButton();
        quickGrroupList.clear();
        listaListi = ListUtils.partition(QuickGroup.getList(controller), 18);
        brojStrana = 0;
        quickGrroupList.addAll(listaListi.get(brojStrana)); 
        try {
             if (((QuickGroupButton)event.getSource()).getQuickGroup().getParentId() != 0 && (QuickGroupButton)event.getSource() != null) {
                 prikaziGrupeArtikala(quickGrroupList);


            } else {
                prikaziGrupe(quickGrroupList);
            }
        } catch (ClassCastException e) {
           prikaziGrupe(quickGrroupList);
        }


    }
    
    /**
     * Opens another parallel bill, but only when the last bill in the list has items. It does not
     * switch the active bill; the bill buttons do that.
     */
    @FXML
    public void addNewBill(){
        boolean lastBillHasItems = false;
        // Each pass overwrites lastBillHasItems and the row heights, so the last bill decides.
        // Bills [with items, empty] give false, and nothing is added.
        for (Bill bill : controller.getBillList()) {
            if (bill.getRoundList().get(0).getItemList().isEmpty() == false) {
                lastBillHasItems = true;
                gridPane.getRowConstraints().get(2).setMinHeight(40);
                gridPane.getRowConstraints().get(7).setMinHeight(25);
            }else{
                lastBillHasItems = false;
                gridPane.getRowConstraints().get(2).setMinHeight(25);
                gridPane.getRowConstraints().get(7).setMinHeight(40);
            }            
        }
        
        if (lastBillHasItems) {
            

            infoText.setText("");
            summaryPane.setSelectedItemIndex(-1);
            // Going from one bill to two creates both buttons. The first pass makes button id "0"
            // with label "1" for the existing bill. The second pass makes id "1" with label "2"
            // and appends a new bill with one empty round. billId is then 2, so the loop stops.
            if (controller.getBillList().size() <= 1) {
                billId = 0;
                do {
                    if (billId==0 && controller.getBillList().size()==1) {
                        Button billButton = new Button();
                        billButton.setId(String.valueOf(billId++));
                        billButton.setText(String.valueOf(billId));
                        billButton.setPrefWidth(100);
                        billButton.setMaxHeight(hBoxNewBill.getPrefHeight());
                        billButton.getStyleClass().add("billButton");
                        billButton.getStyleClass().add("borderTopBottomLeftRight");

                        hBoxNewBill.getChildren().add(billButton);

                    } else {
                        Button billButton = new Button();
                        billButton.setId(String.valueOf(billId++));
                        billButton.setText(String.valueOf(billId));
                        billButton.setPrefWidth(100);
                        billButton.setMaxHeight(hBoxNewBill.getPrefHeight());
                        billButton.setFocusTraversable(true);
                        billButton.getStyleClass().add("billButton");
                        billButton.getStyleClass().add("borderTopBottomLeftRight");

                        hBoxNewBill.getChildren().add(billButton);
                        Bill bill = new Bill(controller.getUser());
                        Round round = new Round();
                        bill.getRoundList().add(round);
                        controller.getBillList().add(bill);
                    }
                } while (billId <= 1);

            } else if (controller.getBillList().size() <= 5) {
                billId = hBoxNewBill.getChildren().size();
                Button billButton = new Button();
                billButton.setId(String.valueOf(billId++));
                billButton.setText(String.valueOf(billId));
                billButton.setPrefWidth(100);
                billButton.setMaxHeight(hBoxNewBill.getPrefHeight());
                billButton.getStyleClass().add("billButton");
                billButton.getStyleClass().add("borderTopBottomLeftRight");

                hBoxNewBill.getChildren().add(billButton);
                Bill bill = new Bill(controller.getUser());
                Round round = new Round();
                bill.getRoundList().add(round);
                controller.getBillList().add(bill);
            }     
            
            // Every button gets its handler set again, replacing any earlier one. A click parses
            // the button id as the bill index, activates that bill and shows its customer label.
            for (Node button : hBoxNewBill.getChildren()) {
                if (button instanceof Button) {
                    ((Button) button).setOnAction(new EventHandler<ActionEvent>() {//dodajem event handler na dugme racuna
                        @Override
                        public void handle(ActionEvent event) {
                            // id dugmeta je indeks racuna koji postaje aktivan
                            activeBillIndex = Integer.parseInt(button.getId());

                            controller.setActiveBill(activeBillIndex);

                            summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
                            populateLableGuest();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Moves to the next page when the current page is full with 18 entries. Past the last page,
     * get throws and the exception is printed.
     */
    @FXML
    private void nextAction(ActionEvent event){
        if (quickGrroupList.size()>= 18) {
            try {
                quickGrroupList.clear();
                brojStrana++;

                quickGrroupList.addAll(listaListi.get(brojStrana));
                disableQuickButton();

                try {
                     if (((QuickGroupButton)event.getSource()).getQuickGroup().getParentId() != 0 && (QuickGroupButton)event.getSource() != null) {
                         prikaziGrupeArtikala(quickGrroupList);
                        } else {
                            prikaziGrupe(quickGrroupList);
                        }
                    } catch (ClassCastException e) {
                        prikaziGrupe(quickGrroupList);
                    }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Moves one page back when the current page is not page 0.
     */
    @FXML
    private void backAction(ActionEvent event){
        if (quickGrroupList.size()<= 18 && brojStrana > 0) {

            try {
                quickGrroupList.clear();
                brojStrana--;

                quickGrroupList.addAll(listaListi.get(brojStrana));
                disableQuickButton();
                
                try {
                     if (((QuickGroupButton)event.getSource()).getQuickGroup().getParentId() != 0 && (QuickGroupButton)event.getSource() != null) {
                         prikaziGrupeArtikala(quickGrroupList);
                        } else {
                            prikaziGrupe(quickGrroupList);
                        }
                    } catch (ClassCastException e) {
                        prikaziGrupe(quickGrroupList);
                    }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Parses typed quantities in the default locale. NumberFormat.parse reads the longest leading
	 * number and ignores the rest, so "2*555" gives 2, and in a comma-decimal locale "2,5" gives
	 * 2.5.
	 */
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private ObservableList<QuickGroupButton> quickGroupButtonList = FXCollections.observableArrayList();
	/**
	 * Set on numpad Enter when the text parses as a number. keyboardNumClicked requires it before
	 * the keyboard multiply key may add "*".
	 */
	private boolean numberClicked = false;
	/**
	 * Set on numpad Enter for "quantity*code" text whose quantity part is a number.
	 * productItemClicked then takes the quantity from the input.
	 */
	private boolean numAndMultiplyClicked;
	/**
	 * The parts of the input after and before "*" from the last numpad Enter; for "3*12345" they
	 * are "12345" and "3". The insertion methods clear textAfterMultiply.
	 */
	private String textAfterMultiply = "";
	private String textBeforeMultiply = "";
	/**
	 * The code that insertProductItemIntoBill looks up when no table row is selected. turnOnFilter
	 * and a weight barcode set it, and the insertion methods clear it.
	 */
	private String textFofFiltering = "";
	public Label labelBillInfo;
	@FXML private QuickGroupButton quickButton1;
	@FXML private QuickGroupButton quickButton2;
	@FXML private QuickGroupButton quickButton3;
	@FXML private QuickGroupButton quickButton4;
	@FXML private QuickGroupButton quickButton5;
	@FXML private QuickGroupButton quickButton6;
	@FXML private QuickGroupButton quickButton8;
	@FXML private QuickGroupButton quickButton9;
	@FXML private QuickGroupButton quickButton10;
	@FXML private QuickGroupButton quickButton11;
	@FXML private QuickGroupButton quickButton12;
	@FXML private QuickGroupButton quickButton13;
	@FXML private QuickGroupButton quickButton15;
	@FXML private QuickGroupButton quickButton16;
	@FXML private QuickGroupButton quickButton17;
	@FXML private QuickGroupButton quickButton18;
	@FXML private QuickGroupButton quickButton19;
	@FXML private QuickGroupButton quickButton20;

	/**
	 * Hides the listed quick-group buttons and leaves the fixed buttons quickButton0, 7 and 14
	 * alone.
	 */
	private void disableQuickButton() {
		for (QuickGroupButton quickGroupButton : quickGroupButtonList) {
			quickGroupButton.setVisible(false);
		}
		quickButton1.setVisible(false);
		quickButton2.setVisible(false);
		quickButton3.setVisible(false);
		quickButton4.setVisible(false);
		quickButton5.setVisible(false);
		quickButton6.setVisible(false);
		quickButton8.setVisible(false);
		quickButton9.setVisible(false);
		quickButton10.setVisible(false);
		quickButton11.setVisible(false);
		quickButton12.setVisible(false);
		quickButton13.setVisible(false);
		quickButton15.setVisible(false);
		quickButton16.setVisible(false);
		quickButton17.setVisible(false);
		quickButton18.setVisible(false);
		quickButton19.setVisible(false);
		quickButton20.setVisible(false);
	}

	/**
	 * A top-level group (parent ID 0) opens its products as pages of 18, starting at page 0. Any
	 * other entry whose product ID is not -1 is added to the bill with the quantity typed before
	 * "*". The input field is cleared afterwards.
	 */
	@FXML
	private void quickButtonAction(ActionEvent event) {
		try {
			if (((QuickGroupButton) event.getSource()).getQuickGroup().getParentId() == 0) {
				listaListi = ListUtils.partition(QuickGroup.getProductList(controller, ((QuickGroupButton) event.getSource()).getQuickGroup().getQuickGroupId()),
						18);
				quickGrroupList.clear();
				brojStrana = 0;
				quickGrroupList.addAll(listaListi.get(brojStrana));
				prikaziGrupeArtikala(quickGrroupList);
			} else {
				if (((QuickGroupButton) event.getSource()).getQuickGroup().getProductId() != -1) {
					// The quantity is the text before "*", with a comma read as a decimal point,
					// so "2,5*" gives 2.5. Text without "*" makes substring(0, -1) throw, and any
					// failure falls back to a quantity of 1.
					if (!infoText.getText().equals("") && !infoText.getText().equals("0")) {
						try {
							insertProductItemIntoBill(
									Double.valueOf(Double.parseDouble(infoText.getText().substring(0, infoText.getText().indexOf("*")).replace(",", "."))),
									((QuickGroupButton) event.getSource()).getQuickGroup().getProduct());
						} catch (Exception e) {
							insertProductItemIntoBill(Double.valueOf(1), ((QuickGroupButton) event.getSource()).getQuickGroup().getProduct());
						}
					} else {
						insertProductItemIntoBill(Double.valueOf(1), ((QuickGroupButton) event.getSource()).getQuickGroup().getProduct());
					}
				}
				infoText.setText("");
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps page positions 0 to 17 onto buttons 1-6, 8-13 and 15-20. Buttons 7 and 14 are not part
	 * of the mapping, and positions from 18 on are ignored.
	 */
	private void popuniDugmeGrupe(int i, QuickGroup quickGroup) {
		switch (i) {
		case 0:
			fillArticalButton(quickButton1, quickGroup);
			break;
		case 1:
			fillArticalButton(quickButton2, quickGroup);
			break;
		case 2:
			fillArticalButton(quickButton3, quickGroup);
			break;
		case 3:
			fillArticalButton(quickButton4, quickGroup);
			break;
		case 4:
			fillArticalButton(quickButton5, quickGroup);
			break;
		case 5:
			fillArticalButton(quickButton6, quickGroup);
			break;
		case 6:
			fillArticalButton(quickButton8, quickGroup);
			break;
		case 7:
			fillArticalButton(quickButton9, quickGroup);
			break;
		case 8:
			fillArticalButton(quickButton10, quickGroup);
			break;
		case 9:
			fillArticalButton(quickButton11, quickGroup);
			break;
		case 10:
			fillArticalButton(quickButton12, quickGroup);
			break;
		case 11:
			fillArticalButton(quickButton13, quickGroup);
			break;
		case 12:
			fillArticalButton(quickButton15, quickGroup);
			break;
		case 13:
			fillArticalButton(quickButton16, quickGroup);
			break;
		case 14:
			fillArticalButton(quickButton17, quickGroup);
			break;
		case 15:
			fillArticalButton(quickButton18, quickGroup);
			break;
		case 16:
			fillArticalButton(quickButton19, quickGroup);
			break;
		case 17:
			fillArticalButton(quickButton20, quickGroup);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the input field from physical keys. The bill info label is hidden first, so any key
	 * ends its display.
	 */
	private void keyboardNumClicked(KeyEvent e) {
		labelBillInfo.setVisible(false);
		labelBillInfo.setOpacity(0.0);
		System.out.println(e.getCode() + "  " + e.isShiftDown());
		// A lone Shift press adds nothing; the shifted key that follows is handled on its own
		// event.
		if (e.getCode() == KeyCode.SHIFT && e.isShiftDown()) {
			return;
		}
		// The multiply key adds "*" after a number was confirmed, when no "*" is present yet and
		// the text does not end in the decimal separator, so "3," does not become "3,*".
		if (e.getCode() == KeyCode.MULTIPLY && numberClicked && !infoText.getText().contains("*") && !isLastCharacterDecimal(infoText.getText())) {
			infoText.setText(infoText.getText() + "*");
		}
		if (infoText.getText().contains("*")) {

		}
		// With "barcode.front.slova" set to true, codes may contain letters and symbols: Shift+3,
		// Shift+8 and Shift+9 give "#", "(" and ")", and digits, letters and minus are appended in
		// upper case. Without that setting, only digit keys are appended.
		if (Boolean.parseBoolean(controller.getSettings().getActualByName("barcode.front.slova"))) {
			if (e.getCode() == KeyCode.DIGIT3 && e.isShiftDown()) {
				infoText.setText(infoText.getText() + "#");
				return;
			}
			if (e.getCode() == KeyCode.DIGIT8 && e.isShiftDown()) {
				infoText.setText(infoText.getText() + "(");
				return;
			}
			if (e.getCode() == KeyCode.DIGIT9 && e.isShiftDown()) {
				infoText.setText(infoText.getText() + ")");
				return;
			}
			if (e.getCode().isDigitKey() || e.getCode().isLetterKey() || e.getCode() == KeyCode.SUBTRACT || e.getCode() == KeyCode.MINUS) {
				infoText.setText(infoText.getText() + e.getText().toUpperCase());
			}
		} else if (e.getCode().isDigitKey()) {
			infoText.setText(infoText.getText() + e.getText());
		}
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// The decimal, period, comma and plus keys add the locale decimal separator unless
		// "kolicina.ceo.broj" is "true". An empty field or "0" becomes "0" plus the separator;
		// otherwise the separator is appended once. In a comma locale, "" gives "0,", "12" gives
		// "12," and "12,5" stays as it is.
		if (e.getCode() == KeyCode.DECIMAL && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "") && !infoText.getText().contains("*")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
		}
		if (e.getCode() == KeyCode.PERIOD && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "") && !infoText.getText().contains("*")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
		}
		if (e.getCode() == KeyCode.COMMA && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "") && !infoText.getText().contains("*")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
		}
		// Unlike the three keys above, plus also adds the separator after a "*", so "3*12" becomes
		// "3*12,".
		if (e.getCode() == KeyCode.PLUS && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
		}
		// Shift+8 with whole quantities off edits the star. Without a "*", a text of just "8" is
		// cleared, and any other text has its last character replaced by "*", so "58" becomes
		// "5*". With a "*" present, the last character is dropped.
		if (e.isShiftDown() && e.getCode() == KeyCode.DIGIT8 && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))
				&& (!infoText.getText().equals("") || !infoText.getText().equals("0")
						|| !infoText.getText().endsWith(String.valueOf(dfs.getDecimalSeparator())))) {
			if (!infoText.getText().contains("*")) {
				if (infoText.getText().equals("8")) {
					infoText.setText("");
				} else {
					infoText.setText(infoText.getText().substring(0, infoText.getText().length() - 1) + "*");
				}
			} else {
				infoText.setText(infoText.getText().substring(0, infoText.getText().length() - 1));
			}
		}
		// Backspace drops the last character and does nothing on an empty field.
		if (e.getCode() == KeyCode.BACK_SPACE) {
			if (!infoText.getText().equals("")) {
				infoText.setText(infoText.getText().substring(0, infoText.getText().length() - 1));
			}
		}
	}

	/**
	 * Handles the on-screen numpad buttons. Digit buttons append to infoText and return focus to
	 * the grid so physical keys keep working. The numpad decimal button follows the same separator
	 * rule as the keys, but without the "*" check.
	 */
	@FXML
	private void numButtonCliclk(ActionEvent event) {
		labelBillInfo.setVisible(false);
		labelBillInfo.setOpacity(0.0);
		if (event.getSource() == numpad0) {
			infoText.setText(infoText.getText() + "0");
			gridPane.requestFocus();
		}
		if (event.getSource() == numpad1) {
			infoText.setText(infoText.getText() + "1");
			gridPane.requestFocus();
		}
		if (event.getSource() == numpad2) {
			infoText.setText(infoText.getText() + "2");
			gridPane.requestFocus();
		}
		if (event.getSource() == numpad3) {
			infoText.setText(infoText.getText() + "3");
			gridPane.requestFocus();
		}
		if (event.getSource() == numpad4) {
			infoText.setText(infoText.getText() + "4");
			gridPane.requestFocus();
		}
		if (event.getSource() == numpad5) {
			infoText.setText(infoText.getText() + "5");
			gridPane.requestFocus();
		}
		if (event.getSource() == numpad6) {
			infoText.setText(infoText.getText() + "6");
			gridPane.requestFocus();
		}
		if (event.getSource() == numpad7) {
			infoText.setText(infoText.getText() + "7");
			gridPane.requestFocus();
		}
		if (event.getSource() == numpad8) {
			infoText.setText(infoText.getText() + "8");
			gridPane.requestFocus();
		}
		if (event.getSource() == numpad9) {
			infoText.setText(infoText.getText() + "9");
			gridPane.requestFocus();
		}
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		if (event.getSource() == numpadDecimal && (controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()) == null
				|| !controller.getSettings().getSetting("kolicina.ceo.broj", controller.getPointOfSale()).equals("true"))) {
			if (infoText.getText().equals("") || infoText.getText().equals("0")) {
				infoText.setText("0" + dfs.getDecimalSeparator());
			} else if (!infoText.getText().contains(dfs.getDecimalSeparator() + "")) {
				infoText.setText(infoText.getText() + dfs.getDecimalSeparator());
			}
			gridPane.requestFocus();
		}
		if (event.getSource() == numpadDel) {
			if (!infoText.getText().equals("")) {
				infoText.setText(infoText.getText().substring(0, infoText.getText().length() - 1));
			}
			gridPane.requestFocus();
		}
		if (event.getSource() == numpadEnter) {
			// With a bill line selected, text containing "*" clears the selection, so the quantity
			// edit below is skipped.
			if (summaryPane.getSelectedItemIndex() != -1) { // selektovana stavka u racunu
				if (checkIfNumber(infoText.getText())) {
				}
				if (infoText.getText().contains("*")) {
					summaryPane.setSelectedItemIndex(-1);
					summaryPane.refresh(controller);
				}
			} else { // nijedna stavka nije selektovana u racunu
				// With no line selected and a "*" in the text, "3*12345" splits into "3" and
				// "12345". A "0" before the star clears the field first, so the part after the
				// star is read from the empty field and comes out empty.
				if (infoText.getText().contains("*")) {
					summaryPane.unselectAll();
					codeClicked = false;
					textBeforeMultiply = infoText.getText().substring(0, infoText.getText().indexOf("*"));
					if (textBeforeMultiply.equals("0")) {
						infoText.setText("");
					}
					textAfterMultiply = infoText.getText().substring(infoText.getText().indexOf("*") + 1, infoText.getText().length());
					if (checkIfNumber(textBeforeMultiply)) {
						numberClicked = true;
						numAndMultiplyClicked = true;
					} else {
						numberClicked = false;
						numAndMultiplyClicked = false;
					}
					if ((!checkIfNumber(textAfterMultiply) || textAfterMultiply.equals(""))) {
						tableProducts.getSelectionModel().clearSelection();
					}
				} else {
					// For plain text without "*", a whole number such as "12345" marks a code,
					// while a decimal such as "1,5" only marks a number.
					numAndMultiplyClicked = false;
					if (checkIfNumber(infoText.getText())) {
						if (checkIfInteger(infoText.getText())) {
							codeClicked = true;
						}
						numberClicked = true;
					} else {
						numberClicked = false;
					}
				}
				// The lookup code becomes the part after "*" when there is one, and the whole text
				// otherwise; "12345" alone gives textFofFiltering "12345".
				if ((numAndMultiplyClicked || codeClicked) && (!textAfterMultiply.equals("") || codeClicked == true)) { // iza * postoji kod
					if (!textAfterMultiply.equals("")) {
						turnOnFilter(textAfterMultiply);
					} else {
						turnOnFilter(infoText.getText());
					}
				}
				if (isEmptyinfoText()) {
					tableProducts.getSelectionModel().clearSelection();
				}
			}
			// Dispatch in priority order: edit the selected bill line, add a weight barcode, add
			// the selected table row, then add by code or "quantity*code". The weight check comes
			// before the code branch, so a 13-digit weight barcode is read as a code plus a weight
			// rather than looked up whole.
			try {
				if (summaryPane.getSelectedItemIndex() != -1 && !isEmptyinfoText()) {
					editQuantityProductItemIntoBill();
					gridPane.requestFocus();
				} else if (checkIfWeightCode(infoText.getText())) {
					if (btnPretraga.isVisible()) {
						textFofFiltering = infoText.getText().substring(2, 7);
						insertProductItemIntoBill(weight);
						infoText.setText("");
					}
				} else if (tableProducts.getSelectionModel().getSelectedItem() != null) {
					codeClicked = true;
					productItemClicked();
					gridPane.requestFocus();
				} else if (numAndMultiplyClicked || codeClicked) {
					productItemClicked();
					gridPane.requestFocus();
				} else if (isEmptyinfoText() && tableProducts.getSelectionModel().getSelectedItem() == null && summaryPane.getSelectedItemIndex() == -1) {

				}
				event.consume();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		// The numpad multiply button appends "*" once to a non-empty number that does not end in
		// the separator: "3" becomes "3*", but "3," is left alone.
		if (event.getSource() == numpadMultiply) {
			if (checkIfNumber(infoText.getText()) && !isEmptyinfoText() && !infoText.getText().contains("*") && !isLastCharacterDecimal(infoText.getText())) {
				infoText.setText(infoText.getText() + "*");
			}
		}
		// The summary is redrawn after any numpad button.
		summaryPane.refresh(controller);
	}

	/**
	 * True when the text ends in the locale decimal separator; false for an empty text.
	 */
	public boolean isLastCharacterDecimal(String text) {
		return !text.isEmpty() && text.substring(text.length() - 1).equals(new DecimalFormatSymbols().getDecimalSeparator() + "");
	}

	/**
	 * With no row selected the first row is chosen; otherwise the selection moves one row up.
	 */
	private void selectUpperProduct() {
		int selectedIndex = tableProducts.getSelectionModel().getSelectedIndex();
		if (selectedIndex != -1) {
			tableProducts.getSelectionModel().select(selectedIndex - 1);
		} else {
			tableProducts.getSelectionModel().selectFirst();
		}
	}

	private void selectDownProduct() {
		int selectedIndex = tableProducts.getSelectionModel().getSelectedIndex();
		if (selectedIndex != -1) {
			tableProducts.getSelectionModel().select(selectedIndex + 1);
		} else {
			tableProducts.getSelectionModel().selectFirst();
		}
	}

	/**
	 * Only stores the code; insertProductItemIntoBill does the lookup.
	 */
	private void turnOnFilter(String infoTextFilter) {
		textFofFiltering = infoTextFilter;
	}

	private boolean checkIfNumber(String number) {
		try {
			numberFormat.parse(infoText.getText()).doubleValue();
			return true;
		}
		catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Long.parseLong accepts an optional sign followed by digits, so "", "12,5" and "3*12" are
	 * rejected. Values beyond the long range also throw and give false.
	 */
	private boolean checkIfInteger(String number) {
		try {
			Long.parseLong(number);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

    /**
     * Offer prices found for the product last added as a new line.
     */
    private ObservableList<OfferPriceDetailes> offerPriceDetailsByProduct;
    /**
     * Set when a product is chosen from the search table with the ENTER key
     */
    private boolean tableDoubleClick;
    /**
     * Series text from a KWS code. insertProductItemIntoBill sets it and attaches it to the next
     * new bill line; it is null when the code had no series part.
     */
    private Description description;
    /**
     * The ratio of line discounts to the bill sum after an insertion, used to show the discounted
     * total. getDiscountInRSD uses it briefly as its running sum.
     */
    private double discountDisplay = 0;

    /**
     * Turns the input state into a quantity and adds one product, then resets the input state, the
     * selection and the table items. With codeClicked and text in the field, the quantity is the
     * number before "*" or 1. With numAndMultiplyClicked, it is the leading number of the field.
     * With an empty field or "0", it is a pending weight or 1 for a code, or 1 for a table pick.
     */
    @FXML
    public void productItemClicked() {

        // "3*12345" with codeClicked gives 3. "12345" alone gives 1, because without a "*" the
        // substring call throws and the catch uses 1.
        if (!infoText.getText().equals("0") && !infoText.getText().equals("")) {
            if (codeClicked) {
                if (!infoText.getText().equals("") && !infoText.getText().equals("0")) {
                    try {
                        insertProductItemIntoBill(Double.valueOf(Double.parseDouble(infoText.getText().substring(0, infoText.getText().indexOf("*")).replace(",", "."))));
                    } catch (Exception e) {
                        insertProductItemIntoBill(Double.valueOf(1));
                    }
                } else {
                    insertProductItemIntoBill(Double.valueOf(1));
                }

            } else if (numAndMultiplyClicked) {
                // numberFormat reads only the leading number, so "2*555" gives 2.
                try {
                    insertProductItemIntoBill(Double.valueOf(numberFormat.parse(infoText.getText()).doubleValue()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // A table pick with a typed quantity, such as "4*" before a double click, adds that
            // quantity, and a failed parse falls back to 1.
            if (tableDoubleClick && !codeClicked) {
                try {
                    insertProductItemIntoBill(Double.valueOf(Double.parseDouble(infoText.getText().substring(0, infoText.getText().indexOf("*")).replace(",", "."))));
                } catch (Exception e) {
                    insertProductItemIntoBill(Double.valueOf(1));
                }
            }

        } else if (!infoText.getText().equals("") && !infoText.getText().equals("0")) {

            if (tableDoubleClick && (infoText.getText().equals("") || infoText.getText().equals("0"))) {
                insertProductItemIntoBill(Double.valueOf(1));
            } else {
                if (tableProducts.getSelectionModel().getSelectedItem() != null) {
                    try {
                        insertProductItemIntoBill(Double.valueOf(Double.parseDouble(infoText.getText().substring(0, infoText.getText().indexOf("*")))));
                    } catch (Exception e) {

                        insertProductItemIntoBill(Double.valueOf(1));
                    }
                }
            }
        } else if (codeClicked) {

            try {
                insertProductItemIntoBill(Double.valueOf(weightCode ? weight : 1));
            } catch (NullPointerException e) {
                infoText.setText("");

                e.printStackTrace();
            }
        } else if (tableDoubleClick) {
            insertProductItemIntoBill(Double.valueOf(1));
        }

        // The reset follows whichever branch ran. Dropping the items empties the search table
        // until the next search.
        infoText.setText("");
        tableDoubleClick = false;
        tfFilter.setText("");
        numAndMultiplyClicked = false;
        numberClicked = false;
        tableProducts.getSelectionModel().clearSelection();
        btnPretraga.setVisible(true);
        codeClicked = false;
        gridPane.requestFocus();
        tableProducts.setItems(null);
    }
    /**
     * Sets the typed quantity on the selected bill line, then reapplies financial discounts and
     * redraws the bill. The new total for the product across all its lines must fit in stock
     * unless the user holds the sell-without-stock role. A refused edit shows a warning.
     */
    private void editQuantityProductItemIntoBill() {

        Round round = controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0);
        boolean editProductQuantityApproved = false;

        double selectedProductStock = 0;
        // Stock is read when selling without stock is off or the stock column is on; otherwise it
        // stays 0.
        if (!controller.getSettings().isSellWithoutStock() || controller.getSettings().isKolStanje()) {
            selectedProductStock = round.getItemList().get(summaryPane.getSelectedItemIndex()).getProductDepartment().getProduct().getStock();
        }

        // The check is new quantity + all lines of the product - this line's old quantity <=
        // stock. With stock 10 and lines of 4 and 3, changing the 3 to 5 gives 5 + 7 - 3 = 9 and
        // passes; changing it to 7 gives 11 and is refused.
        try {

            /*
            * Korekcija je dozvoljena ako stanje pokriva novu ukupnu količinu artikla
            * ili ako korisnik sme da prodaje bez stanja
             */
            if (selectedProductStock >= numberFormat.parse(infoText.getText()).doubleValue()
                    + round.getSumQuantity(round.getItemList().
                            get(summaryPane.getSelectedItemIndex()).getProductDepartment().getProduct().getProductID())
                    - round.getItemList().get(summaryPane.getSelectedItemIndex()).getQuantity()
                    || controller.getUser().hasRole("sell.without.stock")) {
                editProductQuantityApproved = true;
            }
            if (editProductQuantityApproved) {

                round.getItemList().get(summaryPane.getSelectedItemIndex()).setQuantity(numberFormat.parse(infoText.getText()).doubleValue());

            } else {
                controller.alert("Upozorenje", "Nemate ovlašćenje za korekciju količine koja ne postoji na lageru.", rootPane.getScene().getWindow());
            }

            // The customer display, enabled when the LCD setting is "true", shows the line as
            // quantity X short name, with the unit price and the discounted line sum.
            if ("true".equals(controller.getSettings().getLCD())) {
                CustomerDispaly customerDispaly = new CustomerDispaly();
                customerDispaly.setName(
                        round.getItemList().get(summaryPane.getSelectedItemIndex()).getQuantity()
                        + " X "
                        + round.getItemList().get(summaryPane.getSelectedItemIndex()).getProductDepartment().getProduct().getShortName());
                customerDispaly.setUnitPrice(String.valueOf(round.getItemList().get(summaryPane.getSelectedItemIndex()).getRegularPrice()));
                customerDispaly.setPrice(String.valueOf(round.getItemList().get(summaryPane.getSelectedItemIndex()).getSumWithDiscount()));
                CustomerDispaly.call(customerDispaly);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Each active financial discount sets a discount on the product of every line: its
        // percentage when the bill sum reaches its threshold, and 0 otherwise. Later active
        // entries overwrite earlier ones, so thresholds of 1000 at 5% and then 5000 at 10% on a
        // 2000 bill end with 0.
        for (FinancialDiscount financialDiscount : FinancialDiscount.getFinancialDiscountsList(controller)) {

            if (financialDiscount.isActive()) {
                if (controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout() >= financialDiscount.getValue()) {

                    for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {
                        roundItem.getProductDepartment().getProduct().setDiscount(financialDiscount.getDiscount());

                    }

                } else {
                    for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {

                        roundItem.getProductDepartment().getProduct().setDiscount(0);

                    }
                }
            }

        }

        summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
        summaryPane.setSelectedItemIndex(-1);
        summaryPane.unselectAll();
        summaryPane.refresh(controller);
        infoText.setText("");

    }

    /**
     * Adds a product to the first round of the active bill. The product is the selected table row
     * or, if no row is selected, the first search hit for textFofFiltering; an empty result shows
     * "not found" and returns. Stock is then checked, the line is merged or added, presents and
     * financial discounts are applied, and both displays are updated.
     */
    private void insertProductItemIntoBill(Double quantity) {

        ProductDepartment selectedTableProductDepartment = null;
        Product selectedProduct = null;
        try {

            if (tableProducts.getSelectionModel().getSelectedItem() != null) {
                selectedProduct = tableProducts.getSelectionModel().getSelectedItem();
                selectedTableProductDepartment = ProductDepartment.get(selectedProduct.getProductDepartmentID(), controller);
                selectedTableProductDepartment.setProduct(selectedProduct);
            } else if (textFofFiltering != null && !textFofFiltering.isEmpty() && !textFofFiltering.equals("")) {
                // With KWS on, the scanned text is split into a code and a series. The series is
                // appended to the product name after ":" and kept in description for the new line.
                if (KWSActive) {
                    LOGGER.info("Čitam QRCode");
                    QRCodeReaderKWS kwsReader = new QRCodeReaderKWS();
                    String[] codeAndSeria = kwsReader.splitToCodeAndSeria(textFofFiltering);
                    String code = codeAndSeria[0];
                    String seria = codeAndSeria.length > 1 ? codeAndSeria[1] : "";
                    // get(0) on an empty result throws IndexOutOfBoundsException, which the catch
                    // below turns into the not-found alert.
                    selectedProduct = Product.getNewTrgovinaList(controller, "1", "Šifra", code, doStock).get(0);
                    selectedProduct.setName(selectedProduct.getName() + ":" + seria);
                    if (seria != null && !seria.isEmpty()) {
                        description = new Description(seria, controller);
                    } else {
                        description = null;
                    }

                    LOGGER.info("Kod i Serija:" + code + seria);
                } else {
                    selectedProduct = Product.getNewTrgovinaList(controller, "1", "Šifra", textFofFiltering, doStock).get(0);
                }
                selectedTableProductDepartment = ProductDepartment.get(selectedProduct.getProductDepartmentID(), controller);
                selectedTableProductDepartment.setProduct(selectedProduct);
            }
        } catch (IndexOutOfBoundsException ee) {

            controller.alert("Obaveštenje", "Artikal nije pronađen", rootPane.getScene().getWindow());
            summaryPane.uncolorAll();

            return;
        }

        // Nothing is added when neither a row nor a code was available; the input texts are still
        // cleared below.
        if (selectedTableProductDepartment != null) {
            double selectedProductStock = 0;
            boolean sellItemApproved = false;
            // Without stock tracking any quantity is allowed. With stock tracking, reserved stock
            // is not counted, so stock 7 with 2 reserved leaves 5.
            if (controller.getSettings().isSellWithoutStock() && !controller.getSettings().isKolStanje()) {
                sellItemApproved = true;
            } else {
                selectedProductStock = selectedProduct.getStock() - selectedProduct.getStockReservation();
            }
            boolean alreadyExist = false;
            int indexAlreadyExistedProductDepartment = 0;
            double quantityAlreadyExisted = 0;

            ArrayList<RoundItem> roundItemList = controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList();
            // Searches the bill for lines of the same product. A line with an offer price is
            // merged into only when the combined quantity is a multiple of the offer quantity:
            // with offer quantity 3 and 2 on the bill, adding 1 gives 3 and merges, while adding 2
            // gives 4 and does not. The index kept belongs to the last qualifying line.
            for (int i = 0; i < roundItemList.size(); i++) {
                if (selectedTableProductDepartment.getProduct().getProductID() == roundItemList.get(i).getProductDepartment().getProductID()) {
                    if (roundItemList.get(i).getOfferPriceDetails() != null) {
                        if ((quantity.doubleValue() + roundItemList.get(i).getQuantity()) % roundItemList.get(i).getOfferPriceDetails().getQuantity() == 0) {
                            alreadyExist = true;
                            indexAlreadyExistedProductDepartment = i;
                            quantityAlreadyExisted += roundItemList.get(i).getQuantity();
                        } else {
                            alreadyExist = false;
                        }
                    } else {
                        alreadyExist = true;
                        indexAlreadyExistedProductDepartment = i;
                        quantityAlreadyExisted += roundItemList.get(i).getQuantity();
                    }
                }
            }

            // The stock test counts lines already on the bill. With 5 available and 3 already on
            // the bill, asking for 3 more gives 6 and is refused, unless the product is in
            // category 2 or the user holds the sell-without-stock role.
            if (selectedProductStock >= quantity + quantityAlreadyExisted || selectedProduct.getProductCategoryID() == 2 || controller.getUser().hasRole("sell.without.stock")) {
                sellItemApproved = true;
            }

            if (sellItemApproved) {
                // A quantity typed with the locale decimal separator is rejected for
                // non-measurable products before anything is added; the filter text is cleared
                // before the method returns, so the next code is read on its own.
                if (!selectedTableProductDepartment.getProduct().isMeasurable() && infoText.getText().contains(new DecimalFormatSymbols().getDecimalSeparator() + "")) {
                    Settings.startInfoAnimation("Artikal nije merljiv", labelBillInfo, 7, 18);
                    summaryPane.uncolorAll();
                    infoText.setText("");
                    textFofFiltering = "";
                    textAfterMultiply = "";

                    return;
                } else if (alreadyExist && controller.getSettings().isSabiranjeArtikala()) {
                    controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().get(indexAlreadyExistedProductDepartment).setQuantity(quantity + quantityAlreadyExisted);

                    controller.getCurrentBill().recalculateOfferPrices(controller);
                    summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
                    summaryPane.setColoredByIndex(indexAlreadyExistedProductDepartment);
                } else {
                    // A new line takes the product's current price as its regular price. When the
                    // product has more than one offer price, the cashier is warned and the first
                    // one is used.
                    RoundItem ri = new RoundItem();
                    ri.setProductDepartment(selectedTableProductDepartment);
                    ri.setRegularPrice(selectedTableProductDepartment.getProduct().getPrice());
                    ri.setQuantity(quantity);

                    offerPriceDetailsByProduct = OfferPriceDetailes.getByProduct(selectedTableProductDepartment.getProduct().getProductID(), controller.getSettings().getConnection());
                    if (offerPriceDetailsByProduct.size() > 1) {
                        controller.alert("Upozorenje", "Artikal ima više akcijskih cena.", rootPane.getScene().getWindow());
                    }
                    ri.setOfferPriceDetails(offerPriceDetailsByProduct.size() > 0 ? offerPriceDetailsByProduct.get(0) : null);

                    controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().add(ri);
                    ri.setDescription(description);
                    controller.getCurrentBill().recalculateOfferPrices(controller);
                    // Each active present whose bill-sum range contains the current sum sets the
                    // bill discount. A percent present sets its percent; a money present sets 100
                    // x amount / sum rounded to 2 places, so 150 off a 3000 bill gives 5.00%. A
                    // later matching present overwrites an earlier one.
                    ObservableList<Present> presentList = Present.getPresentList(controller);

                    if (presentList != null) {
                        for (Present present : presentList) {
                            if (present.isActiveDiscount()) {
                                if (present.getDiscountPercent() != 0) {

                                    if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout()
                                            && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {
                                        controller.getBillList().get(controller.getActiveBill()).setDiscount(present.getDiscountPercent());
                                    }
                                } else {
                                    if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout()
                                            && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {
                                        controller.getBillList().get(controller.getActiveBill()).setDiscount(
                                                Settings.round(100 * Settings.round(present.getDiscountMonay(), 2)
                                                        / controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout(), 2));
                                    }
                                }
                            }
                        }
                    }
                    for (FinancialDiscount financialDiscount : FinancialDiscount.getFinancialDiscountsList(controller)) {

                        if (financialDiscount.isActive()) {
                            if (controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout() >= financialDiscount.getValue()) {

                                for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {
                                    roundItem.getProductDepartment().getProduct().setDiscount(financialDiscount.getDiscount());

                                }

                            } else {
                                for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {

                                    roundItem.getProductDepartment().getProduct().setDiscount(0);

                                }
                            }
                        }

                    }

                    summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);

                    post.setDisable(false);
                    btnPopust.setDisable(false);
                }

                // discountDisplay becomes the line discounts divided by the bill sum; one line of
                // 2 x 1000 at 10% off gives 200 / sum. The displays then show sum - sum x that
                // ratio.
                Bill currentActiveBill = controller.getBillList().get(controller.getActiveBill());

                discountDisplay = getDiscountInRSD(currentActiveBill.getRoundList().get(0).getItemList()) / currentActiveBill.getSumWithDiscout();

                if ("true".equals(controller.getSettings().getLCD())) {
                    CustomerDispaly customerDispaly = new CustomerDispaly();
                    customerDispaly.setName(quantity + " X " + selectedTableProductDepartment.getProduct().getShortName());
                    customerDispaly.setPrice(String.valueOf(currentActiveBill.getSumWithDiscout() - currentActiveBill.getSumWithDiscout() * discountDisplay));
                    // The unit price field receives quantity x price, which is the line's gross
                    // amount.
                    customerDispaly.setUnitPrice(String.valueOf(quantity * selectedTableProductDepartment.getProduct().getPrice()));
                    CustomerDispaly.call(customerDispaly);
                }

                FiscalPrinter.showProductDisplay(
                        controller.getSettings().getFiscalFolder(),
                        selectedTableProductDepartment.getProduct().getShortName(),
                        currentActiveBill.getSumWithDiscout() - currentActiveBill.getSumWithDiscout() * discountDisplay);
            } else {
                // With the stock column on, the message shows the total stock (available plus
                // reserved) and the reserved part, for example 7 and 2.
                String message = "";
                if (controller.getSettings().isKolStanje()) {
                    message = "Nemate ovlašćenje za prodaju proizvoda sa količinom vecom, od stanja na lageru koje iznosi: "
                            + (selectedProductStock + selectedProduct.getStockReservation())
                            + ", rezervisano: " + selectedProduct.getStockReservation();
                } else {
                    message = "Nemate ovlašćenje za prodaju proizvoda sa količinom vecom, od stanja na lageru.";
                }
                controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
            }
        }

        // Scanned code and multiplier text are cleared on every path that reaches here; the
        // not-found return skips this.
        textFofFiltering = "";
        textAfterMultiply = "";
    }

    private boolean isEmptyinfoText() {
        if (infoText.getText().equals("")) {
            return true;
        }
        return false;
    }

	/**
	 * Shows the customer, discount and points of the active bill, or the gift card amounts.
	 */
	@FXML
	private Label labelGuest;

	/**
	 * Quick-button variant. The product comes from the button, and its department link is loaded
	 * for the department of this point of sale; a SQLException is printed and nothing is added.
	 * Stock, merge, offer price, present and financial discount rules match the other overload. No
	 * series description is attached, and the customer LCD display is not updated.
	 */
	private void insertProductItemIntoBill(Double quantity, Product selectedProduct) {
		ProductDepartment selectedTableProductDepartment = null;

		try {
			selectedTableProductDepartment = ProductDepartment.getFromDB(selectedProduct.getProductID(), Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(),
					controller);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (selectedTableProductDepartment != null) {

			double selectedProductStock = 0;
			boolean sellItemApproved = false;

			if (controller.getSettings().isSellWithoutStock() && !controller.getSettings().isKolStanje()) {
				sellItemApproved = true;
			} else {
				selectedProductStock = selectedProduct.getStock() - selectedProduct.getStockReservation();
			}
			boolean alreadyExist = false;
			int indexAlreadyExistedProductDepartment = 0;
			double quantityAlreadyExisted = 0.00d;

			// Da li artikal vec postoji
			ArrayList<RoundItem> roundItemList = controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList();
			for (int i = 0; i < roundItemList.size(); i++) {
				if (selectedTableProductDepartment.getProduct().getProductID() == roundItemList.get(i).getProductDepartment().getProductID()) {
					// PROVERA KOLICINA AKO POSTOJI AKCIJSKA CENA
					if (roundItemList.get(i).getOfferPriceDetails() != null) {
						if ((quantity + roundItemList.get(i).getQuantity()) % roundItemList.get(i).getOfferPriceDetails().getQuantity() == 0d) {
							alreadyExist = true;
							indexAlreadyExistedProductDepartment = i;
							quantityAlreadyExisted += roundItemList.get(i).getQuantity();
						} else {
							alreadyExist = false;
						}
					} else {
						alreadyExist = true;
						indexAlreadyExistedProductDepartment = i;
						quantityAlreadyExisted += roundItemList.get(i).getQuantity();
					}
				}
			}

			if (selectedProductStock >= quantity + quantityAlreadyExisted || selectedProduct.getProductCategoryID()==2 || controller.getUser().hasRole("sell.without.stock")) {
				sellItemApproved = true;
			}

			if (sellItemApproved) {
				// provera da li se nemerljiv proizvod prodaje kao merljiv
				if (!selectedTableProductDepartment.getProduct().isMeasurable() && infoText.getText().contains(new DecimalFormatSymbols().getDecimalSeparator() + "")) {
					Settings.startInfoAnimation("Artikal nije merljiv", labelBillInfo, 7, 18);
					summaryPane.uncolorAll();
					infoText.setText("");
					return;
				}

				if (alreadyExist && controller.getSettings().isSabiranjeArtikala()) {
					controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().get(indexAlreadyExistedProductDepartment)
							.setQuantity(quantity + quantityAlreadyExisted);

					controller.getCurrentBill().recalculateOfferPrices(controller);
					summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
					summaryPane.setColoredByIndex(indexAlreadyExistedProductDepartment);

				} else {
					RoundItem ri = new RoundItem();
					ri.setProductDepartment(selectedTableProductDepartment);
					ri.setRegularPrice(selectedTableProductDepartment.getProduct().getPrice());
					ri.setQuantity(quantity);
					//Akcijske Cene detalji

					offerPriceDetailsByProduct = OfferPriceDetailes.getByProduct(selectedTableProductDepartment.getProduct().getProductID(), controller.getSettings().getConnection());
					if (offerPriceDetailsByProduct.size() > 1) {
						controller.alert("Upozorenje", "Artikal ima više akcijskih cena.", rootPane.getScene().getWindow());
					}
					ri.setOfferPriceDetails(offerPriceDetailsByProduct.size() > 0 ? offerPriceDetailsByProduct.get(0) : null);
					controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().add(ri);
					controller.getCurrentBill().recalculateOfferPrices(controller);

					ObservableList<Present> presentList = Present.getPresentList(controller);

					if (presentList != null) {
						for (Present present : presentList) {
							if (present.isActiveDiscount()) {
								if (present.getDiscountPercent() != 0) {
									if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout() && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {
										controller.getBillList().get(controller.getActiveBill()).setDiscount(present.getDiscountPercent());
									}
								} else {
									if (present.getBillSumFrom() <= controller.getCurrentBill().getSumWithDiscout() && controller.getCurrentBill().getSumWithDiscout() <= present.getBillSumTo()) {
										controller.getBillList().get(controller.getActiveBill())
												.setDiscount(Settings.round(100 * Settings.round(present.getDiscountMonay(), 2) / controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout(), 2));
									}
								}
							}
						}
					}

					// PROVERA ZA FINANCIJSKI POPUST
					for (FinancialDiscount financialDiscount : FinancialDiscount.getFinancialDiscountsList(controller)) {
						if (financialDiscount.isActive()) {
							if (controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout() >= financialDiscount.getValue()) {
								for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {
									roundItem.getProductDepartment().getProduct().setDiscount(financialDiscount.getDiscount());
								}
							} else {
								for (RoundItem roundItem : controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()) {
									roundItem.getProductDepartment().getProduct().setDiscount(0d);
								}
							}
						}
					}

					summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
					post.setDisable(false);
					btnPopust.setDisable(false);
				}
				Bill currentActiveBill = controller.getBillList().get(controller.getActiveBill());
				discountDisplay = getDiscountInRSD(currentActiveBill.getRoundList().get(0).getItemList()) / currentActiveBill.getSumWithDiscout();
				// PRIKAZ NA FISKALNOM KOMPJUTERU
				FiscalPrinter.showProductDisplay(controller.getSettings().getFiscalFolder(), selectedTableProductDepartment.getProduct().getShortName(), currentActiveBill.getSumWithDiscout() -
						currentActiveBill.getSumWithDiscout() * discountDisplay);
			} else {
				String message = "";
				if (controller.getSettings().isKolStanje()) {
					message = "Nemate ovlašćenje za prodaju proizvoda sa količinom vecom, od stanja na lageru koje iznosi: " + (selectedProductStock + selectedProduct.getStockReservation())
							+ ", rezervisano: " + selectedProduct.getStockReservation();
				} else {
					message = "Nemate ovlašćenje za prodaju proizvoda sa količinom vecom, od stanja na lageru.";
				}
				controller.alert("Upozorenje", message, rootPane.getScene().getWindow());
			}
		}
		textFofFiltering = "";
		textAfterMultiply = "";
	}

	/**
	 * Opens the discount dialog when the user holds the discount role, for the selected bill line
	 * or, with index -1, for the whole bill. On OK the summary reloads the bill. In both the
	 * allowed and refused cases the bill selection is cleared afterwards.
	 */
	@FXML
	private void popustClicked() {

		if (controller.getUser().hasRole("discount")) {

			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);
			if (summaryPane.getSelectedItemIndex() != -1) {
				hm.put("billItemIndex", summaryPane.getSelectedItemIndex());
			} else {
				hm.put("billItemIndex", -1);
			}

			controller.getRoot().removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
			// The dialog receives the controller and the line index through the map.
			int result = controller.showModalDialog("Dodavanje popusta na proizvod", ScreensController.SCREEN_DISCOUNT_DETAILES, hm, rootPane.getScene().getWindow());

			if (result == ScreensController.MODAL_RESULT_OK) {
				System.out.println(controller.getBillList().get(controller.getActiveBill()).getDiscount());
				summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
			}
			gridPane.requestFocus();
			tableProducts.getSelectionModel().clearSelection();
		} else {
			controller.alert("Upozorenje", "Nemate ovlašćenje za davanje popusta", rootPane.getScene().getWindow());
			summaryPane.setSelectedItemIndex(-1);
			summaryPane.refresh(controller);
		}
		summaryPane.setSelectedItemIndex(-1);
	}

	/**
	 * With KWS on, opens the KWS dialog instead of the reservations. Otherwise the reservation's
	 * open lines, its customer and its discount are copied onto the bill.
	 */
	@FXML
	private void reservationClicked() {
		if (KWSActive) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("controller", controller);

			controller.showModalDialog("KWS Test", ScreensController.SCREEN_KWS, hm, rootPane.getScene().getWindow());

		} else {
			// Before a reservation is loaded, the current bill goes through the same cancel path
			// as the cancel button, and the selection is recorded in the auth indices.
			controller.setReservationDocument(null);
			cancelButtonClick();
			billSummaryPaneClicked();
			if (controller.getUser().hasRole("discount")) {
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("controller", controller);
				controller.getRoot().removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
				int result = controller.showModalDialog("Dodavanje popusta na proizvod", ScreensController.SCREEN_RESERVATION_DETAILES, hm, rootPane.getScene().getWindow());
				if (result == ScreensController.MODAL_RESULT_OK) {
					Document document = (Document) hm.get("selectedReservation");
					controller.setReservationDocument(document);
					Person p = Person.getById(document.getPersonID(), controller);
					p.setDiscount(document.getDiscount());
					// The customer label is written here for person category 2. Person type 1
					// shows first and last name; other types show the name.
					if (p.getPersonCategoryID() == 2) {
						if (p.getPersonTypeID() == 1) {
							labelGuest.setText(" Kupac: " + p.getFirstLastName() + "\n" + "Popust: " + Settings.getNumberFormat(2, true).format(p.getDiscount()) + "%");
						} else {
							labelGuest.setText(" Kupac: " + p.getName() + "\n" + "Popust: " + Settings.getNumberFormat(2, true).format(p.getDiscount()) + "%");
						}
					}

					// Closed reservation lines are skipped. With selling without stock off, a line
					// whose quantity exceeds the loaded stock of a product outside category 2
					// stops the copy with a notice. Lines copied before it stay on the bill.
					for (DocumentDetails ddDetails : DocumentDetails.getObeservableList(document.getDocumentID(), controller.getSettings().getConnection())) {
						if (!ddDetails.isClosed()) {
							if (!controller.getSettings().isSellWithoutStock()) {
								for (Product product : stockList) {
									if (product.getProductID() == ddDetails.getProductID() && ddDetails.getQuantity() > product.getStock() && product.getProductCategoryID() != 2) {
										controller.alert("Obavestenje", "Stanje lagera je manje od kolicine koju zelite da prodate, unesite robu na stanje ili izmenite rezervaciju",
												rootPane.getScene().getWindow());
										return;
									}
								}
							}
							RoundItem ri = new RoundItem();

							ProductDepartment selectedTableProductDepartment = ProductDepartment.getByProductAndDepartment(ddDetails.getProductID(),
									Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection()).getDepartmentID(), controller.getSettings().getConnection());

							ri.setProductDepartment(selectedTableProductDepartment);
							ri.setRegularPrice(Product.getByID(ddDetails.getProductID(), controller).getPrice());
							// A differing reservation price becomes a product discount: regular
							// 200 and reserved 150 give 100 - 100 x 150 / 200 = 25%.
							if (ddDetails.getPriceWithDiscount() != ri.getRegularPrice()) {
								selectedTableProductDepartment.getProduct().setDiscount(100 - 100 * (ddDetails.getPriceWithDiscount()) / ri.getRegularPrice());
							}

							ri.setQuantity(ddDetails.getQuantity());
							// Akcijske Cene detalji
							offerPriceDetailsByProduct = OfferPriceDetailes.getByProduct(selectedTableProductDepartment.getProduct().getProductID(), controller.getSettings().getConnection());
							if (offerPriceDetailsByProduct.size() > 1) {
								controller.alert("Upozorenje", "Artikal ima više akcijskih cena.", rootPane.getScene().getWindow());
							}
							ri.setOfferPriceDetails(offerPriceDetailsByProduct.size() > 0 ? offerPriceDetailsByProduct.get(0) : null);
							controller.getCurrentBill().recalculateOfferPrices(controller);
							controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().add(ri);
						}
					}
					// After all lines are in, offer prices are recalculated for the full bill and
					// the reservation's customer is attached.
					summaryPane.refresh(controller);
					controller.getCurrentBill().recalculateOfferPrices(controller);
					controller.getCurrentBill().setPerson(p);
					summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
					summaryPane.setLastColored();
					if (!controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().isEmpty()) {
						post.setDisable(false);
						btnPopust.setDisable(false);
					}
				}
				gridPane.requestFocus();
			} else {
				controller.alert("Upozorenje", "Nemate ovlašćenje za davanje popusta", rootPane.getScene().getWindow());
				summaryPane.setSelectedItemIndex(-1);
				summaryPane.refresh(controller);
			}
		}
	}

	/**
	 * Checks the bill before payment. The sum of price x (1 - discount/100) x quantity over the
	 * first round must not be negative, as it would be with a 120% discount on an item of 100
	 * (-20). A bill that passes moves to the payment screen, and with the stock column on,
	 * products are marked for reload.
	 */
	@FXML
	private void postClicked() {
		Bill currentActiveBill = controller.getBillList().get(controller.getActiveBill());
		ArrayList<RoundItem> items = currentActiveBill.getRoundList().get(0).getItemList();
		double sum = 0d;
		double price = 0d;
		double discount = 0d;
		for (RoundItem item : items) {
			Product p = item.getProductDepartment().getProduct();
			price = p.getPrice();
			discount = p.getDiscount();
			sum += (price * (1 - discount / 100)) * item.getQuantity();
		}
		if (sum < 0) {
			controller.alert("Upozorenje", "Iznos popusta je veci od 100%. Izmenite vaš račun", rootPane.getScene().getWindow());
			return;
		}
		gridPane.removeEventFilter(KeyEvent.KEY_PRESSED, eventHandler);
		infoText.setText("");
		if (controller.getSettings().isKolStanje()) {
			controller.setProductsAlreadyLoaded(false);
		}
		controller.getScreen(ScreensController.SCREEN_PAYMENT_TRGOVINA, controller.getRoot(), ScreensController.SCREEN_TRGOVINA);

	}

	/**
	 * Cancels the selected bill line, or the whole bill when no line is selected. Users without
	 * the "storno" role go through the authorisation dialog; users with it cancel directly. Before
	 * that, a record of each affected line (discount, regular price, quantity, product name and
	 * code) is collected for Bill.billcancellation.
	 */
	@FXML
	private void cancelButtonClick() {
		summaryPane.locateSelected();
		Bill bill = controller.getBillList().get(controller.getActiveBill());
		List<OfferPriceDetailes> offerPriceDetaileses = new ArrayList<OfferPriceDetailes>();
		OfferPriceDetailes offerPriceDetailes = null;
		// Every round is scanned. With a line selected, only the position equal to the selected
		// index is recorded, in each round where that position exists.
		for (Round r : bill.getRoundList()) {
			for (int i = 0; i < r.getItemList().size(); i++) {
				if (i == summaryPane.getSelectedItemIndex()) {
					offerPriceDetailes = new OfferPriceDetailes();
					offerPriceDetailes.setDiscount(r.getItemList().get(i).getDiscount());
					offerPriceDetailes.setPrice(r.getItemList().get(i).getRegularPrice());
					offerPriceDetailes.setQuantity(r.getItemList().get(i).getQuantity());
					Product product = new Product();
					product.setName(r.getItemList().get(i).getProductDepartment().getProduct().getName());
					product.setCode(r.getItemList().get(i).getProductDepartment().getProduct().getCode());
					offerPriceDetailes.setProduct(product);
					offerPriceDetaileses.add(offerPriceDetailes);
				} else if (summaryPane.getSelectedItemIndex() == -1) {
					offerPriceDetailes = new OfferPriceDetailes();
					offerPriceDetailes.setDiscount(r.getItemList().get(i).getDiscount());
					offerPriceDetailes.setPrice(r.getItemList().get(i).getRegularPrice());
					offerPriceDetailes.setQuantity(r.getItemList().get(i).getQuantity());
					Product product = new Product();
					product.setName(r.getItemList().get(i).getProductDepartment().getProduct().getName());
					product.setCode(r.getItemList().get(i).getProductDepartment().getProduct().getCode());
					offerPriceDetailes.setProduct(product);
					offerPriceDetaileses.add(offerPriceDetailes);
				}
			}
		}

		// Cancelling the whole bill also removes its customer and any chosen loyalty point value.
		if (summaryPane.getSelectedItemIndex() < 0) {
			controller.getBillList().get(controller.getActiveBill()).setPerson(null);
			vrednostBodova = 0;
		}

		// A number typed before cancelling becomes the quantity to cancel; unparsable text gives
		// 0.
		try {
			controller.setAuthQuantity(numberFormat.parse(infoText.getText()).doubleValue());
		} catch (ParseException e) {
			controller.setAuthQuantity(0);
		}
		controller.setAuthorizationRequest(1);
		// Without the "storno" role a modal authorisation dialog decides, and the bill is redrawn
		// on OK. With the role, the cancellation is done directly.
		if (!controller.getUser().hasRole("storno")) {
			HashMap<String, Object> hm = new HashMap<>();
			hm.put("controller", controller);
			int result = controller.showModalDialog("", ScreensController.SCREEN_AUTHORISATION_TRGOVINA, hm,
					rootPane.getScene().getWindow());
			if (result == ScreensController.MODAL_RESULT_OK) {
				summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
				infoText.setText("");
				summaryPane.setSelectedItemIndex(-1);
				controller.setAuthItem(summaryPane.getSelectedItemIndex());
			}
		} else {

			AuthorisationScreenController.stornoWithoutPass(controller, controller.getUser().getUserID());
			summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
			infoText.setText("");
			summaryPane.setSelectedItemIndex(-1);
			controller.setAuthItem(summaryPane.getSelectedItemIndex());
		}

		// An emptied bill that is the last one with a button is removed. With two buttons, both
		// buttons go and bill 0 becomes active.
		if (hBoxNewBill.getChildren().size() - 1 == controller.getActiveBill()
				&& controller.getBillList().get(controller.getActiveBill()).getLastRound().getItemList().isEmpty()) {
			if (hBoxNewBill.getChildren().size() == 2) {
				hBoxNewBill.getChildren().clear();
				controller.getBillList().remove(controller.getActiveBill());
				controller.setActiveBill(0);
			} else {
				hBoxNewBill.getChildren().remove(controller.getActiveBill());
				controller.getBillList().remove(controller.getActiveBill());
				// The removed bill was the last one, so the bill before it becomes active.
				controller.setActiveBill(controller.getActiveBill() - 1);
			}
		}

		// The log text names either the line or the whole bill; in both cases the collected
		// records go to Bill.billcancellation.
		if (summaryPane.getRoundList().get(0).hasSelectedItems()) {
			Log.writeLog(controller.getUser(),
					"Artikal: " + controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0)
							.getItemList().get(summaryPane.getSelectedItemIndex()).getProductDepartment().getProduct()
							.getShortName()
							+ controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList()
									.get(summaryPane.getSelectedItemIndex()).getQuantity()
							+ " " + summaryPane.getSelectedItemIndex(),
					controller.getSettings().getConnection());
			Bill.billcancellation(offerPriceDetaileses, controller.getSettings().getConnection());
		} else {
			Log.writeLog(controller.getUser(), "Ceo račun poništen " + controller.getPointOfSale().getName(),
					controller.getSettings().getConnection());
			Bill.billcancellation(offerPriceDetaileses, controller.getSettings().getConnection());

		}
		controller.getCurrentBill().recalculateOfferPrices(controller);
		summaryPane.refresh(controller);
		controller.setProductsAlreadyLoaded(false);
		summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);
		// Posting and discounts are disabled when a single empty bill remains.
		if ((controller.getBillList().size() == 1)
				&& controller.getBillList().get(controller.getActiveBill()).getRoundList().get(0).getItemList().isEmpty()) {
			post.setDisable(true);
			btnPopust.setDisable(true);
		}

		populateLableGuest();

	}

	/**
	 * Chooses a customer, loyalty member or gift card for bill 0, which becomes the active bill.
	 * The person is cleared first, so a cancelled dialog leaves the bill without one. Persons with
	 * a buyer offer price, buyer-category persons, loyalty members and other persons each have
	 * their own branch, and a chosen gift card is handled after the person.
	 */
	@FXML
	private void loyalityButtonClick() {
		double billSumForPeriod = 0;
		double reservationValue = 0;
		controller.getCurrentBill().setPerson(null);
		controller.setActiveBill(0);
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		hm.put("currentBill", controller.getBillList().get(controller.getActiveBill()));
		hm.put("personCategory", PersonCategory.LOYALTY);
		hm.put("saNaplate", false);
		int result = controller.showModalDialog("Izbor komitenta", ScreensController.DIALOG_SELECT_PERSON_TRGOVINA, hm,
				rootPane.getScene().getWindow());
		if (result == ScreensController.MODAL_RESULT_OK) {
			Person p = (Person) hm.get("person");
			GiftCard gCard = (GiftCard) hm.get("giftCard");

			if (p != null) {
				BuyerOfferPrice buyerOfferPrice = BuyerOfferPrice.getOfferPrice(p.getBuyerOfferPriceID(),
						controller.getSettings().getConnection());

				// With a buyer offer price, the person's own discount is set to 0, and the name
				// and discount are shown.
				if (buyerOfferPrice != null && buyerOfferPrice.getBuyerOfferPriceID() != null) {

					p.setDiscount(0);
					controller.getBillList().get(controller.getActiveBill()).setPerson(p);
					if (p.getLoyality() == null) {
						labelGuest
								.setText(
										" Kupac: "
												+ controller.getBillList().get(controller.getActiveBill()).getPerson()
														.getName()
												+ "\nPopust: "
												+ Settings.getNumberFormat(2, true)
														.format(controller.getBillList()
																.get(controller.getActiveBill()).getPerson()
																.getDiscount())
												+ "%");
					} else {
						labelGuest
								.setText(
										" Kupac: "
												+ controller.getBillList().get(controller.getActiveBill()).getPerson()
														.getFirstLastName()
												+ "\nPopust: "
												+ Settings.getNumberFormat(2, true)
														.format(controller.getBillList()
																.get(controller.getActiveBill()).getPerson()
																.getDiscount())
												+ "%");
					}

				} else {
					if (PersonCategory.BUYER.equals(PersonCategory
							.getByID(p.getPersonCategoryID(), controller.getSettings().getConnection()).getName())) {
						controller.getBillList().get(controller.getActiveBill()).setPerson(p);
						populateLableGuest();
					} else {
						Loyality l = Loyality.getByPerson(p, controller);

						if (l != null) {
							LoyaltyLimit loyaltyLimit = LoyaltyLimit.getLoyaltyLimitByLoyaltyID(l.getLoyalityID(),
									controller);
							// With an active limit, a period that ended 40 days ago with 30-day
							// periods is moved forward twice and ends 20 days from now. Each step
							// resets the spent value and saves the limit.
							if (loyaltyLimit.isActive()) {
								// The limit period is moved forward until it covers today, resetting the spent value
								while (Settings.fromLocalDate(LocalDate.now()).after(loyaltyLimit.getDateTo())) {
									loyaltyLimit.setDateTo(Settings
											.fromLocalDate(Settings.fromDate(loyaltyLimit.getDateTo())
													.plusDays(loyaltyLimit.getNumberOfDates())));
									loyaltyLimit.setCurrentValue(0);
									loyaltyLimit.update(controller);
								}
								// A spent value at or above the limit then refuses the loyalty
								// purchase and returns before the person is set on the bill.
								if (Settings.fromLocalDate(LocalDate.now()).before(loyaltyLimit.getDateTo())) {
									if (loyaltyLimit.getCurrentValue() >= loyaltyLimit.getLimitValue()) {
										controller.alert("Obavestenje", "Prekoracili ste limit za lojaliti kupovinu.",
												rootPane.getScene().getWindow());
										return;
									}
									hm.put("LoyalitiName", p.getFirstLastName());
									hm.put("LoyalityPoints", l.getPoints());
									hm.put("LoyalityPointsValue", l.getPoints() * l.getSellingPointsValue());

									// Points can be spent when "point.value.round" is "true" and
									// the member has at least 10 points; the value is picked
									// points x selling point value. Declining the points dialog
									// sets the loyalty ID to 0.
									if (controller.getLoyalitySettings().getActualByName(controller, "point.value.round")
											.equals("true")) {
										int resultPoints = controller.showModalDialog("Izbor poena",
												ScreensController.DIALOG_LOYALITY_POINTS, hm,
												rootPane.getScene().getWindow());
										if (resultPoints == ScreensController.MODAL_RESULT_YES) {
											if (l.getPoints() >= 10.00) {
												int resultPickPoints = controller.showModalDialog(
														"Izbor vrednosti bodova",
														ScreensController.DIALOG_LOYALITY_POINTS_PICK, hm,
														rootPane.getScene().getWindow());
												if (resultPickPoints == ScreensController.MODAL_RESULT_YES) {
													vrednostBodova = ((double) hm.get("vrednostBodova"))
															* l.getSellingPointsValue();
												}
											} else {
												vrednostBodova = 0;
											}
										} else {
											l.setLoyalityID(new Long(0));
										}
									}
									// When the member's bill count equals the entry count and the
									// bill-count discount is on, the entry discount replaces the
									// person's discount and no points are spent.
									if (controller.getLoyalitySettings()
											.getActualByName(controller, "bill.number.discount.active").equals("true")
											&& l.getNumberEntry() == l.getCurrentNumberEntry()) {
										p.setDiscount(l.getDiscountEntry());
										vrednostBodova = 0;
									}
									controller.getBillList().get(controller.getActiveBill()).setPerson(p);

									// Spent points become a percent: 100 - (person discount + 100
									// x (sum - points value) / sum). A 1000 bill with 100 in
									// points and no person discount gives 10%; with a 5% person
									// discount it gives 5%. The priority setting chooses between
									// setDiscount and setDiscountIfNotInOffer.
									if (vrednostBodova > 0) {
										double discountLoyalitySum = 100 - (p.getDiscount() + (100 * (controller
												.getBillList().get(controller.getActiveBill()).getSumWithDiscout()
												- vrednostBodova)
												/ controller.getBillList().get(controller.getActiveBill())
														.getSumWithDiscout()));
										if (controller.getSettings().isLoyalityPopustPrioritet())
											controller.getBillList().get(controller.getActiveBill())
													.setDiscount(discountLoyalitySum);
										else
											controller.getBillList().get(controller.getActiveBill())
													.setDiscountIfNotInOffer(discountLoyalitySum);
										labelGuest.setText(" Gost: "
												+ controller.getBillList().get(controller.getActiveBill()).getPerson()
														.getFirstLastName()
												+ "\nPopust: "
												+ Settings.getNumberFormat(2, true).format(controller.getBillList()
														.get(controller.getActiveBill()).getPerson().getDiscount())
												+ "%");
										// The member's points are set to the number of points
										// being spent, which is the value divided by the point
										// value.
										l.setPoints(vrednostBodova / l.getSellingPointsValue());
									} else {
										if (controller.getSettings().isLoyalityPopustPrioritet())
											controller.getBillList().get(controller.getActiveBill())
													.setDiscount(p.getDiscount());
										else
											controller.getBillList().get(controller.getActiveBill())
													.setDiscountIfNotInOffer(p.getDiscount());
										populateLableGuest();
										l.setPoints(vrednostBodova / l.getSellingPointsValue());

									}

									controller.getCurrentBill().getPerson().setLoyality(l);
								}
							} else {
								// With an inactive limit, the point dialogs run when
								// "loyalty.point.action" is true. Choosing to use points marks the
								// bill, and the 10-point minimum does not apply here.
								if (Boolean.parseBoolean(controller.getSettings().getActualByName("loyalty.point.action"))) {
									// Ako je true prikazuje se dialog kome se unosi koliko korisnik zeli da upotrebi bodova od ukupnog broja na racunu
									hm.put("LoyalitiName", p.getFirstLastName());
									hm.put("LoyalityPoints", l.getPoints());
									hm.put("LoyalityPointsValue", l.getPoints() * l.getSellingPointsValue());

									if (controller.getLoyalitySettings().getActualByName(controller, "point.value.round").equals("true")) {
										int resultPoints = controller.showModalDialog("Izbor poena",
												ScreensController.DIALOG_LOYALITY_POINTS, hm,
												rootPane.getScene().getWindow());
										if (resultPoints == ScreensController.MODAL_RESULT_YES) {
											controller.getCurrentBill().setUsingPoints(true);
											int resultPickPoints = controller.showModalDialog("Izbor vrednosti bodova",
													ScreensController.DIALOG_LOYALITY_POINTS_PICK, hm,
													rootPane.getScene().getWindow());
											if (resultPickPoints == ScreensController.MODAL_RESULT_YES) {
												vrednostBodova = ((double) hm.get("vrednostBodova")) * l.getSellingPointsValue();
											}
										}
									}
									if (controller.getLoyalitySettings().getActualByName(controller, "bill.number.discount.active")
											.equals("true")
											&& l.getNumberEntry() == l.getCurrentNumberEntry()) {
										p.setDiscount(l.getDiscountEntry());
										vrednostBodova = 0;
									}
									controller.getBillList().get(controller.getActiveBill()).setPerson(p);

									if (vrednostBodova > 0) {
										double discountLoyalitySum = 100 - (p.getDiscount() + (100 * (controller
												.getBillList().get(controller.getActiveBill()).getSumWithDiscout() - vrednostBodova)
												/ controller.getBillList().get(controller.getActiveBill())
														.getSumWithDiscout()));
										if (controller.getSettings().isLoyalityPopustPrioritet())
											controller.getBillList().get(controller.getActiveBill())
													.setDiscount(discountLoyalitySum);
										else
											controller.getBillList().get(controller.getActiveBill())
													.setDiscountIfNotInOffer(discountLoyalitySum);
										labelGuest.setText(" Kupac: "
												+ controller.getBillList().get(controller.getActiveBill()).getPerson()
														.getFirstLastName()
												+ "\nPopust: "
												+ Settings.getNumberFormat(2, true)
														.format(controller.getBillList()
																.get(controller.getActiveBill()).getPerson()
																.getDiscount())
												+ "%");
										l.setPoints(vrednostBodova / l.getSellingPointsValue());
									} else {
										if (controller.getSettings().isLoyalityPopustPrioritet())
											controller.getBillList().get(controller.getActiveBill())
													.setDiscount(p.getDiscount());
										else
											controller.getBillList().get(controller.getActiveBill())
													.setDiscountIfNotInOffer(p.getDiscount());
										populateLableGuest();
										l.setPoints(vrednostBodova / l.getSellingPointsValue());

									}
								}
								// The member's spending for the period and open reservations feed
								// FinancialDiscount, and a non-zero result replaces the person's
								// discount.
								p.setLoyality(l);
								billSumForPeriod = Document.getSumBillForPeriodByLoyaltyID(l, controller);
								reservationValue = Document.getActiveReservationsSumForPeriod(l, controller);
								double discount = 0.0;
								System.out.println(billSumForPeriod);
								discount = FinancialDiscount.getDiscountforFinancialDiscount(l, billSumForPeriod,
										reservationValue, controller);
								if (discount != 0.0) {
									p.setDiscount(discount);
								}
							}
							controller.getBillList().get(controller.getActiveBill()).setPerson(p);
							populateLableGuest();

							// Members then see a specification dialog; "loyalty.point.action"
							// picks the points variant or the plain one.
							if (controller.getBillList().get(controller.getActiveBill()).getPerson()
									.getLoyality() != null) {
								hm.put("person", controller.getBillList().get(controller.getActiveBill()).getPerson());

								hm.put("personValue", billSumForPeriod);
								hm.put("reservatedValue", reservationValue);
								if (Boolean.parseBoolean(controller.getSettings().getActualByName("loyalty.point.action"))) {
									// Ako je true prikazuje se dialog sa specifikacijom
									controller.showModalDialog("Specifikacija stalnog kupca",
											ScreensController.SCREEN_LOYALTY_POINTS_SPECIFICATION, hm,
											rootPane.getScene().getWindow());

								} else {
									// Ako je false prikazuje se dialog sa specifikacijom
									controller.showModalDialog("Specifikacija stalnog kupca",
											ScreensController.SCREEN_LOYALTY_SPECIFICATION, hm,
											rootPane.getScene().getWindow());
								}

							}
						} else {
							controller.getBillList().get(controller.getActiveBill()).setPerson(p);
							populateLableGuest();
						}
					}
				}
			}
			
			// An inactive card only triggers a warning. An active card is attached and its amount
			// dialog decides. On OK the label shows the used amount and either what the customer
			// still pays or what stays on the card: 500 on a 650 bill shows 150 to pay, and on a
			// 350 bill 150 left. Otherwise the card is detached.
			if(gCard != null) {
				if(!gCard.isActive()){
					controller.alert("Upozorenje", "Izabrana kartica nije aktivna",
							rootPane.getScene().getWindow());
				}else {
					controller.getBillList().get(controller.getActiveBill()).setGiftCard(gCard);
					hm.put("giftCard", gCard);
					hm.put("giftCardBill", controller.getBillList().get(controller.getActiveBill()));
					String iznos = null;
					int resultPoints = controller.showModalDialog("Pregled Kartice",
							ScreensController.DIALOG_GIFT_CARD_AMOUNT, hm,
							rootPane.getScene().getWindow());
					
					if (resultPoints == ScreensController.MODAL_RESULT_OK) {
						iznos = (String) hm.get("amountUsed");
						try {
						// A missing amount makes parseDouble throw NullPointerException, which
						// leaves the label empty.
						labelGuest.setText("Poklon kartica" + "\nVrednost: " + Double.parseDouble(iznos)
								+ (Double.parseDouble(iznos) - controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout()  < 0 ? ", Doplatiti: " + (Double.parseDouble(iznos) - controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout()) * (-1) 
										: ", Ostalo na kartici: " + (Double.parseDouble(iznos) - controller.getBillList().get(controller.getActiveBill()).getSumWithDiscout())));
						
						}catch(java.lang.NullPointerException e) {
							labelGuest.setText("");
						}
					} else {
						controller.getCurrentBill().setGiftCard(null);
						hm.remove("giftCard");
					}
				}
			}
			summaryPane.setBill(controller.getBillList().get(controller.getActiveBill()), controller);

		} else {
			// A cancelled selection dialog leaves the bill without a person.
			controller.getBillList().get(controller.getActiveBill()).setPerson(null);
		}
	}

    
    /**
     * The last bill saved at this point of sale, read when a printed bill is reported.
     */
    private Bill lastBill;
    /**
     * Fade animation created for the last-bill info in checkIfBillPrinted.
     */
    private FadeTransition billInfoAnimation;

    /**
     * Read from "tmaster.light"; adminButtonClick uses it to pick the light back office.
     */
    private boolean tMasterLight;

    /**
     * Leaves for the back office. The reservation is dropped and products are marked for reload,
     * so init rebuilds the table columns when it next runs.
     */
    @FXML
    private void adminButtonClick (){
        if(listaListi.isEmpty())listaListi.clear();
        controller.setReservationDocument(null);
        controller.setProductsAlreadyLoaded(false);
        btnDetaljnaPretraga.setVisible(false);
        summaryPane.unselectAll();
        summaryPane.locateSelected();        
        if(tMasterLight){
            controller.getScreen(ScreensController.SCREEN_BACKOFFICE_LIGHT, controller.getRoot(), ScreensController.SCREEN_TRGOVINA);
        }else controller.getScreen(ScreensController.SCREEN_BACKOFFICE, controller.getRoot(), ScreensController.SCREEN_TRGOVINA);
    }
    
    /**
     * Locates the selection in the summary and stores the bill, round and line indices on the
     * controller as the auth indices.
     */
    @FXML
    private void billSummaryPaneClicked () {
        summaryPane.locateSelected();
        controller.setAuthBill(controller.getActiveBill());
        controller.setAuthRound(summaryPane.getSelectedRoundIndex());
        controller.setAuthItem(summaryPane.getSelectedItemIndex());
    }
    
    @FXML
    private Button keyQ;
    @FXML
    private Button keyW;
    @FXML
    private Button keyE;
    @FXML
    private Button keyR;
    @FXML
    private Button keyT;
    @FXML
    private Button keyY;
    @FXML
    private Button keyU;
    @FXML
    private Button keyI;
    @FXML
    private Button keyO;
    @FXML
    private Button keyP;
    @FXML
    private Button keyA;
    @FXML
    private Button keyS;
    @FXML
    private Button keyD;
    @FXML
    private Button keyF;
    @FXML
    private Button keyG;
    @FXML
    private Button keyH;
    @FXML
    private Button keyJ;
    @FXML
    private Button keyK;
    @FXML
    private Button keyL;
    @FXML
    private Button keyZ;
    @FXML
    private Button keyX;
    @FXML
    private Button keyC;
    @FXML
    private Button keyV;
    @FXML
    private Button keyB;
    @FXML
    private Button keyN;
    @FXML
    private Button keyM;
    @FXML
    private Button keySpace;
    @FXML
    private Button keyEnter;
    @FXML
    private Button keyBackspace;
    
    @FXML
    private Button key0;
    @FXML
    private Button key1;
    @FXML
    private Button key2;
    @FXML
    private Button key3;
    @FXML
    private Button key4;
    @FXML
    private Button key5;
    @FXML
    private Button key6;
    @FXML
    private Button key7;
    @FXML
    private Button key8;
    @FXML
    private Button key9;
    
    @FXML    
    private Button btnToggleNumeric;
    
    /**
     * On-screen keyboard for the search. Keys append to tfFilter and move the caret to the end,
     * and each change reaches the filter listeners just as typing does.
     */
    @FXML
    private void keyboardButtonClick (ActionEvent event) {
        if (event.getSource() == key0) {
            tfFilter.setText(tfFilter.getText()+"0");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == key1) {
            tfFilter.setText(tfFilter.getText()+"1");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == key2) {
            tfFilter.setText(tfFilter.getText()+"2");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == key3) {
            tfFilter.setText(tfFilter.getText()+"3");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == key4) {
            tfFilter.setText(tfFilter.getText()+"4");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == key5) {
            tfFilter.setText(tfFilter.getText()+"5");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == key6) {
            tfFilter.setText(tfFilter.getText()+"6");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == key7) {
            tfFilter.setText(tfFilter.getText()+"7");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == key8) {
            tfFilter.setText(tfFilter.getText()+"8");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == key9) {
            tfFilter.setText(tfFilter.getText()+"9");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        
        if (event.getSource() == keyQ) {
            tfFilter.setText(tfFilter.getText()+"Q");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyW) {
            tfFilter.setText(tfFilter.getText()+"W");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyE) {
            tfFilter.setText(tfFilter.getText()+"E");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyR) {
            tfFilter.setText(tfFilter.getText()+"R");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyT) {
            tfFilter.setText(tfFilter.getText()+"T");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyY) {
            tfFilter.setText(tfFilter.getText()+"Y");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyU) {
            tfFilter.setText(tfFilter.getText()+"U");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyI) {
            tfFilter.setText(tfFilter.getText()+"I");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyO) {
            tfFilter.setText(tfFilter.getText()+"O");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyP) {
            tfFilter.setText(tfFilter.getText()+"P");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyA) {
            tfFilter.setText(tfFilter.getText()+"A");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyS) {
            tfFilter.setText(tfFilter.getText()+"S");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyD) {
            tfFilter.setText(tfFilter.getText()+"D");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyF) {
            tfFilter.setText(tfFilter.getText()+"F");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyG) {
            tfFilter.setText(tfFilter.getText()+"G");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyH) {
            tfFilter.setText(tfFilter.getText()+"H");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyJ) {
            tfFilter.setText(tfFilter.getText()+"J");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyK) {
            tfFilter.setText(tfFilter.getText()+"K");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyL) {
            tfFilter.setText(tfFilter.getText()+"L");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyZ) {
            tfFilter.setText(tfFilter.getText()+"Z");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyX) {
            tfFilter.setText(tfFilter.getText()+"X");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyC) {
            tfFilter.setText(tfFilter.getText()+"C");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyV) {
            tfFilter.setText(tfFilter.getText()+"V");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyB) {
            tfFilter.setText(tfFilter.getText()+"B");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyN) {
            tfFilter.setText(tfFilter.getText()+"N");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        if (event.getSource() == keyM) {
            tfFilter.setText(tfFilter.getText()+"M");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
        
        // Backspace drops the last character of a non-empty filter.
        if (event.getSource() == keyBackspace) {
            if (tfFilter.getText().length() > 0) {
                tfFilter.setText(tfFilter.getText().substring(0, tfFilter.getText().length()-1));
                tfFilter.positionCaret(tfFilter.getText().length());
            }
        }
        
        // Enter with a row selected adds it as a table pick, with quantity 1 or the typed "n*"
        // value, and closes the search. With nothing selected it runs the same search as Enter in
        // tfFilter.
        if (event.getSource() == keyEnter) {
            if (tableProducts.getSelectionModel().getSelectedItem()!=null) {
                tableDoubleClick = true;
                productItemClicked();
                btnPretraga.setVisible(true);
                tfFilter.setText("");
                event.consume();
                toggleSearchTable();
                gridPane.removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
                gridPane.addEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
                gridPane.requestFocus();
            }else{
             //nista nije selektovano, pretraga artikala po unetom filteru
             currentTableList = Product.getNewTrgovinaList(controller, "10000000", "Sve", tfFilter.getText().trim(), doStock);
             fillTable();
             loadProductsNew(tfFilter.getText().trim());
            }
        }
        
        if (event.getSource() == keySpace) {
            tfFilter.setText(tfFilter.getText()+" ");
            tfFilter.positionCaret(tfFilter.getText().length());
        }
    }
    
    /**
     * Takes the numpad, summary, search, discount and toggle controls and the input field out of
     * focus traversal, so keyboard navigation skips them and key presses keep reaching the grid.
     */
    private void setKeyboardBtnUnfocused(){        
        numpad0.setFocusTraversable(false);        
        numpad1.setFocusTraversable(false);   
        numpad2.setFocusTraversable(false);   
        numpad3.setFocusTraversable(false);   
        numpad4.setFocusTraversable(false);   
        numpad5.setFocusTraversable(false);   
        numpad6.setFocusTraversable(false);   
        numpad7.setFocusTraversable(false);   
        numpad8.setFocusTraversable(false);   
        numpad9.setFocusTraversable(false);   
        numpadDecimal.setFocusTraversable(false);   
        numpadDel.setFocusTraversable(false);   
        numpadMultiply.setFocusTraversable(false);
        billSummaryPane.setFocusTraversable(false);   
        btnPretraga.setFocusTraversable(false);
        numpadEnter.setFocusTraversable(false);
        btnPopust.setFocusTraversable(false);
        infoText.setFocusTraversable(false);      
        
        btnToggleNumeric.setFocusTraversable(false);   
        
    }

    /*
     * Upozorenje ukoliko je radni dan otvoren duze od 24h:
     */
    public void checkIfWorkDayTooLong() {
        try{
            WorkDay wd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
            Date trenutnoVreme=new Date();
            // Elapsed milliseconds are converted to days. The warning needs more than one day with
            // no end date: 30 hours gives 1.25 and shows it, while 20 hours hides the label. A
            // missing work day throws NullPointerException, which leaves the label as it was.
            double razlika = trenutnoVreme.getTime()-wd.getDateFrom().getTime();
            if ((wd.getDateTo() == null)&&((razlika / 1000 / 60 / 60 / 24)>1))  {
                warningLabel.setVisible(true);
                warningLabel.setOpacity(0.5);
                warningLabel.setText("Aktuelni dan je otvoren pre više od 24 sata!");
            } else {
                warningLabel.setText("");
                warningLabel.setVisible(false);
            }
        }catch(NullPointerException e){}

    }
    
    /*
     * Automatsko zatvaranje radnog dana ukoliko je otvoren duze od jednog dana:
     */
    public void closeWorkDayAutomaticly(){
        try{
            WorkDay wd = WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection());
            Date trenutnoVreme=new Date();
            // ChronoUnit.DAYS counts whole 24-hour periods between the instants, so a day opened
            // 23 hours ago gives 0 and one opened 25 hours ago gives 1.
            long raz= ChronoUnit.DAYS.between(wd.getDateFrom().toInstant(), trenutnoVreme.toInstant());
            
            if ((wd.getDateTo() == null)&&(raz>0))  {
                // This runs once however many full days have passed: one closing thread closes
                // the day found here, and the new-day call runs on this thread right after
                // start().
                final WorkDay openDay = wd;
                {
                    // zatvaranje radnog dana u posebnoj niti, uz zakljucavanje tabele radnih dana
                    new Thread() {

                        @Override
                        public void run() {
                            WorkDay wd = null;
                            try {
                                // The thread started here waits while the work-day table is
                                // locked, checking every 10 seconds. An interrupt only prints a
                                // stack trace and the wait goes on.
                                while (WorkDay.isTableLocked(controller.getSettings().getConnection())) {
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                wd = openDay;
                                // The lock is taken after the wait loop, and then the day is
                                // closed. Autocommit is switched off afterwards, so the recap and
                                // the levelling documents commit or roll back together.
                                wd.setLockTable(true, controller.getSettings().getConnection());//zakljucavanje tabele radnih dana
                                   wd.closeWorkDay(controller.getUser(), controller.getPointOfSale(), controller.getSettings().getConnection());
                                   controller.getSettings().getConnection().setAutoCommit(false);
                                   wd.saveRecap(controller);
                                // Levelling documents are made when the day is no longer open in a
                                // department. If createNivelation reports nothing done and more
                                // than one price list exists, levelling between price lists
                                // follows.
                                if (!wd.isOpenInDep(controller.getSettings().getConnection())) {
                                    boolean uradjena = wd.createNivelation(controller);//pravljenje nivelacionog dokumenta ukoliko je to potrebno
                                    wd.createNivelationSellingChangePrice(controller);
                                    if (!uradjena) {
                                        if (PriceList.getList(controller.getObject(), uradjena, controller.getSettings().getConnection()).size() > 1) {//ukoliko postoji vise od jednog cenovnika

                                            wd.createNewNivelationBetweenPriceList(controller);
                                        }
                                    }
                                }

                                controller.getSettings().getConnection().commit();                               
                            } catch (SQLException e) {
                                // On failure the open transaction is rolled back, and the alert is
                                // shown through Platform.runLater because controls may only be
                                // touched on the FX thread.
                                try {
                                    controller.getSettings().getConnection().rollback();
                                } catch (SQLException e1) {
                                    e1.printStackTrace();
                                }                               
                                e.printStackTrace();
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        e.printStackTrace();
                                        controller.alert("Greška prilikom upisa u bazu!",
                                                "Došlo je do greške prilikom upisa u bazu. Radni dan nije propisno zatvoren.",
                                                rootPane.getScene().getWindow());
                                    }
                                });
                                return;
                            } finally {//ova sekcija se izvrsava uvek prilikom zavrsetka try-catch bloka
                                try {
                                    // finally also runs after the return in the catch, so
                                    // autocommit is restored, the lock is released and the user is
                                    // logged out on both success and failure.
                                    controller.getSettings().getConnection().setAutoCommit(true);
                                    if (wd != null) {
                                        wd.setLockTable(false, controller.getSettings().getConnection());
                                    }
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {  
                                            logout();
                                        }
                                    });
                                } catch (SQLException e) {                                   
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            logout();
                                        }
                                    });
                                    e.printStackTrace();
                                }
                            }
                        }
                    }.start();
                    //otvaranje novog dana   
                    WorkDay.openWorkDay(controller.getPointOfSale().getPointOfSaleID(), controller.getUser().getUserID(), controller.getSettings().getConnection());
                }
            } 
        }catch(NullPointerException e){}
    }
    
    /**
     * Method checkIfBillPrinted checks if the bill was printed last, and if so, it 
     * displays a message on the screen.
     * The message is informative: it shows the actual amount of change
     */
    public void checkIfBillPrinted(){
        // The label is made visible but transparent, so it holds its place until the fade runs.
        labelBillInfo.setVisible(true);
        labelBillInfo.setOpacity(0);
        if(controller.isBillPrinted()){
            lastBill = Bill.getLastInsertedBill(controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection());
            double kusur =0;    
            double razlika=0;
            try{
                // Change is the paid amount minus the discounted sum, so 1000 paid on 850 shows
                // 150. The info shows only for a bill created less than 8 seconds ago.
                kusur = lastBill.getPaidLastBill()-lastBill.getSumWithDiscountLastBill();
                razlika = TimeUnit.SECONDS.convert(new Date().getTime()-lastBill.getDateCreatedLastBill().getTime(),TimeUnit.MILLISECONDS);
                if (razlika < 8) {
                    labelBillInfo.setText("Iznos: "
                            + Settings.getNumberFormat(2, true).format(lastBill.getSumWithDiscountLastBill()) + " Kusur: " + Settings.getNumberFormat(2, true).format(kusur));
                    // A one-second fade from 0 to 1 with auto-reverse and 8 cycles gives four
                    // fade-in and fade-out pairs, about 8 seconds in all.
                    billInfoAnimation = new FadeTransition(Duration.millis(1000), labelBillInfo);
                    billInfoAnimation.setFromValue(0);
                    billInfoAnimation.setToValue(1);
                    billInfoAnimation.setAutoReverse(true);
                    billInfoAnimation.setCycleCount(8);
                    billInfoAnimation.play();
                }
            } catch (NullPointerException e){}
        }
        // The printed flag is cleared whether or not the info was shown.
        controller.setBillPrinted(false);
    }

	private static boolean isSAPUpdateOngoing = true;

	private KWSSAPCommunicator communicator = new KWSSAPCommunicator();

	/**
	 * Additional-field filter from the detail search dialog, stored under "hashMap" and passed to
	 * Product.getFilteredDetailsListNew.
	 */
	private HashMap<Long, ObservableList<Long>> aditionalFieldFilter;

	/**
	 * fillProductTable drops the last character of these lists, so "3,5," becomes "3,5", and sends
	 * "-1" for an empty one.
	 */
	private String productCategoryIDS = "-1"; // prazna lista
	private String vatIDS = "-1"; // prazna lista
	private String popustDozvoljen = "-1"; // ne filtrira se nista
	private String merljiv = "-1";
	private String tezinski = "-1";

	/**
	 * Sums price x discount% x quantity over the lines; an item of 200 at 10% with quantity 3 adds
	 * 60. The discountDisplay field serves as the running sum, and callers then overwrite it with
	 * a ratio.
	 */
	private double getDiscountInRSD(ArrayList<RoundItem> ri) {
		discountDisplay = 0;
		for (int i = 0; i < ri.size(); i++) {
			double pPrice = ri.get(i).getProductDepartment().getProduct().getPrice();
			double pDiscount = ri.get(i).getProductDepartment().getProduct().getDiscount()/100.0;
			double pQuantity = ri.get(i).getQuantity();
			discountDisplay = discountDisplay + (pPrice * pDiscount * pQuantity);
		}
		return (discountDisplay);
	}

	@FXML
	private void quickGroupNazad() {
	}

	@FXML
	private void detaljnaPretragaAction() {

		// Opens the detail filter dialog. On OK the chosen filters replace the stored ones, and
		// the table is refilled from the database.
		HashMap<String, Object> hm = new HashMap<String, Object>();

		hm.put("controller", controller);

		int res = controller.showModalDialog("Filtriraj", ScreensController.DIALOG_FILTER_PRODUCT_NEW, hm,
				rootPane.getScene().getWindow());

		if (res == ScreensController.MODAL_RESULT_OK) {
			productCategoryIDS = (String) hm.get("productCategoryIDS");
			vatIDS = (String) hm.get("vatIDS");
			popustDozvoljen = (String) hm.get("popustDozvoljen");
			merljiv = (String) hm.get("merljiv");
			tezinski = (String) hm.get("tezinski");
			this.aditionalFieldFilter = (HashMap) hm.get("hashMap");
			fillProductTable();
		}

	}

	private void fillProductTable() {

		tableProducts.getSelectionModel().clearSelection();

		currentTableList = Product.getFilteredDetailsListNew(
				productCategoryIDS.equals("") ? "-1" : productCategoryIDS.substring(0, productCategoryIDS.length() - 1),
				vatIDS.equals("") ? "-1" : vatIDS.substring(0, vatIDS.length() - 1), popustDozvoljen, merljiv, tezinski,
				this.aditionalFieldFilter, controller);

		// populateTable runs before the items are set, because it clears the items and rebuilds
		// the columns.
		populateTable();

		tableProducts.setItems(currentTableList);

		tfFilter.requestFocus();
	}

	/**
	 * Shows the active bill's customer. Without loyalty it shows the name and discount. With
	 * loyalty it shows the name for person type 2 and the first and last name otherwise, the
	 * discount, and the points when they are above 0. A missing bill or person throws, and the
	 * label is cleared.
	 */
	private void populateLableGuest() {
		try {
			if (controller.getBillList().get(controller.getActiveBill()).getPerson()
					.getLoyality() == null)
				labelGuest.setText(" Kupac: "
						+ controller.getBillList().get(controller.getActiveBill()).getPerson()
								.getName()
						+ "\n Popust: "
						+ Settings.getNumberFormat(2, true)
								.format(controller.getBillList().get(controller.getActiveBill())
										.getPerson().getDiscount())
						+ "%");

			else {
				Person person = controller.getBillList().get(controller.getActiveBill()).getPerson();

				double points = 0;
				if (person.getLoyality() != null)
					points = person.getLoyality().getPoints();

				labelGuest.setText(" Kupac: "
						+ (person.getPersonTypeID() == 2 ? person.getName() : person.getFirstLastName()) + "\n"
						+ " Popust: "
						+ Settings.getNumberFormat(2, true).format(person.getDiscount()) + "% \n"
						+ (points > 0 ? " Bodovi :" + points : ""));
			}

		} catch (NullPointerException | IndexOutOfBoundsException e) {
			labelGuest.setText("");
		}
	}

	private void fillTable() {
		tableProducts.setItems(currentTableList);

		// Clearing tfFilter fires its listeners, but onFilterChanged ignores empty text, so the
		// new items are not wrapped here.
		tfFilter.setText("");
	}

	/**
	 * Opens the cash drawer through FiscalPrinter.
	 */
	private void openCashBox() {
		FiscalPrinter.openCassBox(controller);
	}

	@FXML
	private void getScaleWeight() {
		System.out.println("ajde da ga merimo");
		// Reads the weight from the scale on serial port COM3, the port named here.
		SerialPortComunicator communicator = new SerialPortComunicator("COM3");
		// The weight becomes the quantity of the next article, as a typed "1,25*" does.
		infoText.setText(numberFormat.format(communicator.getWeight()) + "*");
	}

	/**
	 * Pulls materials and prices from the remote communicator into the local database. New
	 * materials are those whose code matches no local product; each is updated by code or
	 * inserted, then given a department link and a barcode. Price entries equal to the stored
	 * price for their code are skipped, and the rest are written with insertProductPrice. Insert
	 * failures are logged per record, and the loop goes on.
	 */
	private void azurirajArtikleICeneSAP() {
		// uzimanje materijala iz SAP-a
		ArrayList<Product> products = new ArrayList<Product>();
		try {
			List<Product> materials = communicator.getMaterialListFromSAP();

			if (materials != null) {
				products = Product.getList(controller.getSettings().getConnection());
				HashSet<Product> setForInsert = new HashSet<>();
				// match is reset for each material, so only materials without a matching
				// product are queued for insert.
				boolean match = false;

				// Materials A1 and B2 checked against a local A1 queue only B2.
				for (Product material : materials) {
					match = false;
					for (Product product : products) {
						// Codes are compared by value, so equal codes held in different instances
						// count as a match.
						if (Objects.equals(material.getCode(), product.getCode()))
							match = true;
					}
					if (!match)
						setForInsert.add(material);
				}
				if (!setForInsert.isEmpty())
					for (Product newProduct : setForInsert) {
						Long productId = null;
						newProduct.setActive(true);

						// When updateByCode returns 0, the product is inserted and the ID from
						// insert is kept. Otherwise the ID comes from the material object itself.
						if (newProduct.updateByCode(this.controller) == 0)
							productId = newProduct.insert(this.controller.getUser(),
									this.controller.getSettings().getConnection());

						if (productId == null)
							productId = newProduct.getProductID();

						try {
							// The department link uses department 1 and sort 0, with zero for min,
							// max and the warehouse, printer and kitchen display IDs.
							ProductDepartment pd = new ProductDepartment();
							pd.setDepartmentID(1);
							pd.setProductID(productId);
							pd.setSort(0);
							pd.setActive(true);
							pd.setMax(0l);
							pd.setMin(0l);
							pd.setWarehouseID(0);
							pd.setPrinterID(0);
							pd.setKitchenDisplayID(0);
							LOGGER.info("InsertProductDepartmenta");
							pd.insert(this.controller.getSettings().getConnection());
						}

						catch (Exception e) {
							LOGGER.info("Greska prilikom inserta u productDepartment" + e.getMessage());
						}

						try {
							Barcode barcode = new Barcode();
							barcode.setBarCode(newProduct.getBarcode());
							// The barcode's product ID is the ID of the product saved above.
							barcode.setProductID(productId);
							barcode.setIsWeight(false);
							LOGGER.info("InsertBarkoda");
							barcode.insertNewBarCode(this.controller.getSettings().getConnection());
						} catch (Exception e) {
							LOGGER.info("Greska prilikom inserta u barcode" + e.getMessage());
						}
					}
			}
		} catch (Exception e) {
			LOGGER.info("Greska prilikom popunjavanja materijala");
		}

		// The product list is reloaded so that price entries can be matched to the products
		// inserted above. getPricelistDetailsFromSAP is outside any try here, so its exceptions
		// reach init, which logs them.
		products = Product.getList(controller.getSettings().getConnection());

		// uzimanje cenovnika iz SAP-a
		List<PriceListDetailes> priceLists = communicator.getPricelistDetailsFromSAP();
		LOGGER.info("bosanova");
		if (priceLists != null) {
			// cenovnik se cita iz db-ja
			ObservableList<PriceListDetailes> lastPriceLists = PriceListDetailes
					.getLastPriceList(this.controller.getSettings().getConnection());

			// pomocna za record-e za update
			HashSet<PriceListDetailes> setForUpdate = new HashSet<>();

			for (PriceListDetailes lpl : lastPriceLists) {
				LOGGER.info("\nELEMENTI stare PriceListDetails:" + lpl.toString());
			}

			for (PriceListDetailes lpl : priceLists) {
				LOGGER.info("\nELEMENTI NOVE PriceListDetails:" + lpl.toString());
			}

			// poredi se da li je uneta cena zaista razlicita
			for (PriceListDetailes newPL : priceLists) {
				// Each entry is compared by code against the last stored price list. Same code and
				// same price skips the entry; same code with another price copies the stored price
				// list and product IDs and queues the entry.
				boolean identicalAsStoredInDB = false;
				for (PriceListDetailes currentPL : lastPriceLists) {
					LOGGER.info("Da li su isti kodovi nove i stare" + newPL.getCode() + " " + currentPL.getCode());
					if (newPL.getCode().equals(currentPL.getCode())) {
						LOGGER.info("\nIsta je kao stara po kodu");
						if (newPL.getPrice().equals(currentPL.getPrice())) {
							LOGGER.info("\nIsta je i po ceni - ne insertujemo je");
							identicalAsStoredInDB = true;
							break;

						}
						LOGGER.info("\nNije ista po ceni - treba da je insertujemo");
						newPL.setPriceListID(currentPL.getPriceListID());
						newPL.setProductID(currentPL.getProductID());
						setForUpdate.add(newPL);

					}
				}
				// An entry not identical to a stored one gets the product ID of the local product
				// with the same code and is then queued. The HashSet keeps a single copy of an
				// entry queued twice.
				if (!identicalAsStoredInDB) {
					LOGGER.info("\nPRICELISTFORINSERT" + newPL.toString());

					for (Product p : products) {
						if (newPL.getCode().equals(p.getCode())) {
							LOGGER.info("\ncode: " + newPL.getCode() + " productId: " + p.getProductID());
							newPL.setProductID(new Long(p.getProductID()));
							break;
						}
					}

					setForUpdate.add(newPL);

				}

			}

			// Each queued entry is written with insertProductPrice, using only its product ID and
			// price.
			if (!setForUpdate.isEmpty())
				for (PriceListDetailes priceDetails : setForUpdate) {
					try {
						LOGGER.info("\nSETFORINSERT" + priceDetails.toString());
						PriceListDetailes.insertProductPrice(priceDetails.getProductID(), priceDetails.getPrice(),
								this.controller.getSettings().getConnection());
					} catch (Exception e) {
						LOGGER.info("Greska prilikom inserta u pricelistdetails" + e.getMessage());
					}
				}

		}

		isSAPUpdateOngoing = false;

	}

	// ----------- HELPERS
	private static void applyFilter(FilteredList<Product> filteredData, ObservableValue observable,
			String oldValue, String newValue) {
		// Matching is case-insensitive. The name or an additional field value may contain the text
		// anywhere, while the barcode and code must start with it. "mle" matches the name "Mleko",
		// and "123" matches barcode "12345" but not "99123". Empty text shows every row.
		filteredData.setPredicate(product -> {

			if (newValue == null || newValue.isEmpty()) {
				return true;
			}

			String lowerCaseFilter = newValue.toLowerCase();

			if (product.getName() != null && product.getName().toLowerCase().contains(lowerCaseFilter)) {
				return true; // Filter matches product name.
			}

			if (product.getBarcode() != null && product.getBarcode().toLowerCase().startsWith(lowerCaseFilter)) {
				return true; // Filter matches barcode.
			}
			if (product.getCode() != null && product.getCode().toLowerCase().startsWith(lowerCaseFilter)) {
				return true; // Filter matches product code.
			}

			if (product.getListAditionalFieldDetailsProduct() != null) {
				for (AditionalFieldDetailsProduct aditionalFieldDetailsProduct : product
						.getListAditionalFieldDetailsProduct()) {
					if (aditionalFieldDetailsProduct.getAditionalFieldDetails().getName() != null
							&& aditionalFieldDetailsProduct.getAditionalFieldDetails().getName().toLowerCase()
									.contains(lowerCaseFilter)) {
						return true;
					}
				}
			}

			return false;
		});
	}

	private static TableCell createCell(TableColumn afColumn, TableColumn tc) {
		// The Text graphic wraps at the column width and shows the cell item through a binding, so
		// long additional-field values wrap onto several lines.
		TableCell<Product, String> cell = new TableCell<>();
		Text textColumn = new Text();
		cell.setGraphic(textColumn);
		cell.setPrefHeight(Control.USE_COMPUTED_SIZE);
		textColumn.wrappingWidthProperty().bind(afColumn.widthProperty());
		textColumn.textProperty().bind(cell.itemProperty());
		textColumn.setStyle(
				"-fx-text-fill: #7CB72A;\r\n" + "    -fx-font-size: 15.0px;\r\n" + "    -fx-fill: #7CB72A;\r\n" + "    -fx-text-wrap: true;\r\n" + "    -fx-text-alignment:center;");

		return cell;
	}

	private TableRow createProductRow(TableView tv) {
		TableRow<Product> row = new TableRow<>();

		// Each row handles its own clicks; handleRowMouseClick acts on double clicks.
		row.setOnMouseClicked(event -> {

			handleRowMouseClick(row, event);

		});

		return row;
	}

	private void handleRowMouseClick(TableRow row, MouseEvent event) {
		// A double click on a filled row adds it as a table pick, with quantity 1 or the number
		// typed before "*". The search then closes and keys go back to the grid.
		if (event.getClickCount() == 2 && (!row.isEmpty())) {

			tableDoubleClick = true;
			productItemClicked();

			btnPretraga.setVisible(true);

			tfFilter.setText("");

			event.consume();

			toggleSearchTable();

			gridPane.removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);

			gridPane.addEventHandler(KeyEvent.KEY_PRESSED, eventHandler);

			gridPane.requestFocus();

		}
	}

	private void onFilterChanged(ObservableValue observable, String oldValue, String newValue) {

		// Wrapping waits until the table holds rows and the text is not empty, and loadProductsNew
		// returns early when the rows are already wrapped.
		if (tableProducts.getItems() != null && tableProducts.getItems().size() > 0 && !newValue.equals("")) {

			loadProductsNew(newValue);

		}
	}
}
