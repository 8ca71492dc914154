package rs.dorvenor.trgovina.controller;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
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

public class TrgovinaController implements ControlledScreen {
    
    private final SimpleDateFormat formatClock = new SimpleDateFormat(
        "HH:mm:ss"
    );

    private Timeline timerSat;

    private BillSummaryPaneTrgovina summaryPane;

    private ScreensController controller;

    private ArrayList<ProductButton> additionalButtonList = new ArrayList<>();

    private double vrednostBodova = 0.00d;

    private NumberFormat nf = NumberFormat.getNumberInstance();

    private static boolean isSAPUpdateAlreadyMade = false;

    private static final Logger LOGGER = Logger.getLogger("global");

    @FXML
    private TableView<Product> tableProducts;

    @FXML
    private TableColumn<Product, Double> colStock;

    @FXML
    private ImageView ivLogo;

    private boolean codeClicked;

    private boolean weightCode;

    private double weight;

    private int billId = 1;

    private int itemId = 0;

    private boolean doStock;

    private boolean KWSActive;

    private ObservableList<Product> currentTableList = FXCollections
        .observableArrayList();

    @FXML
    private BorderPane rootPane;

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

    @FXML
    private Label warningLabel;

    @FXML
    private TextField infoText;

    @FXML
    private TextField tfFilter;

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

    private ObservableList<Product> stockList = FXCollections
        .observableArrayList();

    public void initialize() {
        ArrayList<Round> roundList = new ArrayList<>();
        // Daemon threads keep this pool from blocking the JVM from exiting.
        Executor exec = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable);
            t.setDaemon(true);
            return t;
        });
        warningLabel.setVisible(true);
        // The warning label stays visible but fully transparent, so it can be shown by animating
        // its opacity.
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
        // A cycle count of -1 is Timeline.INDEFINITE, so the clock label updates every second for
        // as long as the screen exists.
        timerSat.setCycleCount(-1);
        timerSat.play();

        Timeline timeLabel = new Timeline();
        tfFilter.textProperty().addListener(
            (observable, oldValue, newValue) -> onFilterChanged(
                observable,
                oldValue,
                newValue
            )
        );
        tfFilter.setOnKeyPressed(
            new EventHandler<KeyEvent>() {

                @Override
                public void handle(KeyEvent ke) {
                    if (ke.getCode().equals(KeyCode.ENTER)) {
                        // Pressing Enter queries products matching the trimmed filter text under
                        // the "Sve" group, taking stock into account only when doStock is set.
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
                    if (ke.getCode().equals(KeyCode.UP)) {
                        selectUpperProduct();
                        tableProducts.requestFocus();
                    }
                    if (ke.getCode().equals(KeyCode.DOWN)) {
                        selectDownProduct();
                        tableProducts.requestFocus();
                    }
                    // Backspace on an already empty filter closes the search table and drops its
                    // items rather than deleting a character.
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
                        // On gaining focus the filter is emptied; a pending quantity such as "3*"
                        // is cut back to everything up to and including the '*'.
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
                                // This branch also runs when the text holds only '+'; then
                                // indexOf("*") is -1 and the substring is empty.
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
                        if (oldValue) {
                            // The same remove-then-add pairing is used here so the grid gets its
                            // key handling back after the filter loses focus without stacking
                            // duplicate handlers.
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
        // The info field never keeps focus; focus moves to the grid so the grid's key handler
        // receives the typed keys.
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

        tableProducts.setRowFactory(tv -> createProductRow(tv));
        tableProducts.setOnKeyPressed(
            new EventHandler<KeyEvent>() {

                @Override
                public void handle(KeyEvent event) {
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
                    // Left arrow moves selection out of the product table and onto the first item
                    // of the bill summary.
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

    public void init() {
        if (
            controller.getVrstaPrograma() == 4 ||
            controller.getVrstaPrograma() == 0
        ) {
            String css = "";
            rootPane.getStylesheets().clear();
            rootPane
                .getStylesheets()
                .add("rs/dorvenor/trgovina/css/trgovina" + css + ".css");
            // css is always empty here, so the light logo is always the one loaded.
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

        // Stock is left out of product queries only when selling without stock is allowed and
        // stock quantities are not shown.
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
        // This runs after doStock is set above, so the value just read from "sell.without.stock"
        // only takes effect on the next call to init.
        controller
            .getSettings()
            .setSellWithoutStock(
                Boolean.parseBoolean(
                    controller
                        .getSettings()
                        .getSetting("sell.without.stock", null)
                )
            );
        // The stock list is reloaded only when stock quantities are shown and a refresh has been
        // requested, and the request is then cleared.
        if (
            controller.getSettings().isKolStanje() &&
            controller.isStockRefresh()
        ) {
            stockList = Product.getNewProductStockList(controller);
            controller.setStockRefresh(false);
        }
        infoText.requestFocus();
        gridPaneTableSearch.setVisible(false);
        gridPaneKeyboard.setVisible(true);
        borderPaneKeyboard.setVisible(false);
        if (!QuickGroup.getList(controller).isEmpty()) {
            quickButton0.setVisible(true);
            quickButton7.setVisible(true);
            quickButton14.setVisible(true);
        }
        tfFilter.setVisible(false);
        setNumericVisibility(controller.getSettings().isNumerikUkljucen());
        // The bill summary spans 6 grid rows when the numeric keypad is shown and 9 when it is
        // hidden.
        GridPane.setRowSpan(
            billSummaryPane,
            controller.getSettings().isNumerikUkljucen() ? 6 : 9
        );
        billSummaryPane.setVisible(true);
        infoText.setVisible(true);
        vrednostBodova = 0.00d;
        if (controller.getBillList().isEmpty()) {
            post.setDisable(true);
            btnPopust.setDisable(true);
        }
        // Amounts show exactly two decimals with grouping separators, e.g. 1234.5 is shown as
        // 1,234.50 in an English locale.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        nf.setGroupingUsed(true);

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
        Bill bill = new Bill(controller.getUser());
        Round round = new Round();
        bill.getRoundList().add(round);
        // A fresh bill with one empty round is always built, but it is added only when no bill
        // exists yet, so open bills survive a return to this screen.
        if (controller.getBillList().isEmpty()) {
            controller.getBillList().add(bill);
        }
        controller.setActiveBill(itemId);
        try {
            summaryPane.setBill(
                ((Bill) controller.getBillList().get(
                        controller.getActiveBill()
                    )),
                controller
            );
        } catch (IndexOutOfBoundsException e) {
            // A stored active index can point one past the end of the bill list once a bill has
            // been removed; stepping back one index shows the last remaining bill instead.
            controller.setActiveBill(controller.getActiveBill() - 1);
            summaryPane.setBill(
                ((Bill) controller.getBillList().get(
                        controller.getActiveBill()
                    )),
                controller
            );
            // With at most one bill left the new-bill tab strip is emptied and the index pinned to
            // 0; otherwise the button for the bill that went away is removed by its position,
            // billId - 1.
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
        // The default quantity is written and then cleared at once, so the field ends up empty
        // while the text listener still fires and resets the filter and selection.
        infoText.setText(
            String.format("%d", (controller.getSettings().getDefaultQuantity()))
        );
        infoText.setText("");
        adminButton.setVisible(controller.getUser().hasRole("posadmin"));
        loyalityButton.setDisable(false);
        // Products are loaded into the table only on the first entry to this screen; the
        // controller flag keeps later visits from reloading them.
        if (!controller.isProductsAlreadyLoaded()) {
            populateTable();
            controller.setProductsAlreadyLoaded(true);
        }
        // Removing before adding keeps exactly one copy of the key handler on the grid, because
        // init may run many times for the same controller.
        gridPane.removeEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
        gridPane.addEventHandler(KeyEvent.KEY_PRESSED, eventHandler);
        BillSummaryPaneTrgovina.getBss().getlBillDiscountValue();
        // The flag is static, so the SAP article and price update runs at most once per
        // application run, even when this screen is opened again; a failure is logged and still
        // counts as done.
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
     * Resets weightCode on every call, so the result of an earlier scan never carries over to a
     * new one.
     */
    private boolean checkIfWeightCode(String text) {
        weightCode = false;

        // A weight barcode must be exactly 13 characters, contain no quantity '*', and start with
        // the two-digit prefix configured as the weight barcode prefix; any other text leaves
        // weightCode false and weight unchanged.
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
            // Characters from index 7 up to but not including the last one are read as grams and
            // turned into kilograms, e.g. "2112345001500" with prefix 21 gives "00150", so weight
            // is 150 / 1000 = 0.15.
            weight =
                Double.parseDouble(text.substring(7, text.length() - 1)) /
                1000.0d;
            weightCode = true;
        }
        return weightCode;
    }

    public boolean numAndMyltiplyClicked(String text) {
        if (text.contains("*")) {
            // The last character is dropped before the check, so "3*" is tested as "3"; this
            // assumes the '*' is the final character typed.
            return checkIfNumber(text.substring(0, text.length() - 1));
        }
        return false;
    }

    public boolean codeClicked(String text) {
        // Text holding a '*' is a quantity entry in progress and is never treated as a product
        // code.
        if (text.contains("*")) {
            return false;
        }
        return checkIfInteger(text);
    }
}
