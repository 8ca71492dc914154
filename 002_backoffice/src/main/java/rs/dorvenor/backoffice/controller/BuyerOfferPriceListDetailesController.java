/*
 * Edits the detail rows of one buyer offer price list in a dialog, where each row pairs a product
 * with a price. setParameter loads the saved rows from the database into insertItems, which the
 * table shows either directly or through the filtered, sorted view that filter() builds. Rows are
 * added by hand from the product combo box and price fields, or imported in bulk from a
 * semicolon-separated CSV file, and removed saved rows are queued in deletedItems. save() runs on
 * a background thread: it inserts new rows (ID -1), updates saved ones and deletes removed ones,
 * then closes the dialog with an OK result.
 */
package rs.dorvenor.backoffice.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProductsBuyers;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.BuyerOfferPriceDetailes;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

/**
 * Reports its outcome through getModalResult, which holds MODAL_RESULT_OK after a successful save
 * and MODAL_RESULT_CANCEL after close().
 */
public class BuyerOfferPriceListDetailesController implements DialogController {

    /**
     * Assigned in setParameter; it supplies the database connection, alerts, info stages and the
     * program kind used for styling.
     */
    ScreensController controller;
    /**
     * Price list header whose ID is used to load the existing rows and is stamped on every new
     * row.
     */
    BuyerOfferPrice buyerofferPrice;
    /**
     * Stays at its default 0 unless close() or a successful save sets it.
     */
    int modalResult;
    /**
     * Assigned only by filter(), which points it at insertItems.
     */
    ObservableList<BuyerOfferPriceDetailes> data;
    /**
     * Saved rows the user removed; each gets delete() at the end of save(). Rows with ID -1 never
     * enter it, since they exist only in memory.
     */
    ArrayList<BuyerOfferPriceDetailes> deletedItems = new ArrayList<>();
    /**
     * Master list of all rows, saved and new. setParameter replaces it with the list loaded from
     * the database, and every add, remove, import and save works on it, whatever view the table is
     * showing.
     */
    ObservableList<BuyerOfferPriceDetailes> insertItems = FXCollections.observableArrayList();

    /**
     * Created at the end of setParameter; the filter-type combo forwards its choice to it.
     */
    AutoCompleteCBWithoutProductsBuyers<Product> cbProductAutoComplete;

    @FXML
    private BorderPane rootPane;

    @FXML
    private TableView<BuyerOfferPriceDetailes> table;
    @FXML
    private TableColumn<BuyerOfferPriceDetailes, String> tcCode;
    @FXML
    private TableColumn<BuyerOfferPriceDetailes, String>  tcName;
    @FXML
    private TableColumn<BuyerOfferPriceDetailes, String>  tcBarCode;
    @FXML
    private TableColumn <Object, Double>tcPrice;
    @FXML
    private TextField tfFilter;
    /**
     * Kept so that filter() can detach the previous listener before it adds a new one.
     */
    private ChangeListener<String> filterListener;
    @FXML
    private TextField tfPrice;
    @FXML
    private TextField tfPriceWithoutVat;
    @FXML
    private ComboBox<Product>cbProduct;
    @FXML
    private ComboBox<String> cbFilterType;
    @FXML
    private DateTimePicker dpDate;

    /**
     * Sets up columns and listeners; the callbacks read controller only when they run, because
     * controller is assigned later in setParameter.
     */
    public void initialize() {


        DoubleTableCellFactory cellFactory = new DoubleTableCellFactory<BuyerOfferPriceDetailes,Double>(2, true);

        // Registered below as a key-press event filter on rootPane, so it runs before the focused
        // control handles the key; only PAGE_UP has a case, and that case does nothing.
        EventHandler eventHandler = new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                switch (event.getCode()){

                    case PAGE_UP:
                        break;

                }
            }
        };

        tfPriceWithoutVat.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Accepts empty text, a lone sign, digits with an optional trailing dot, or
                // digits, dot, digits: "12.", "-3" and "12.5" pass, while "1e3" or "12,5" are
                // rejected.
                if (!newValue.matches("|[-\\+]?|[-\\+]?\\d+\\.?|[-\\+]?\\d+\\.?\\d+")) {
                    // Rejected input is undone by restoring the previous text, which fires this
                    // listener again with a value that already passed the check.
                    tfPriceWithoutVat.setText(oldValue);
                }else{

                    // The VAT-inclusive price is computed only once a product is chosen, because
                    // the rate comes from that product's VatID; for example, a Vat value of 1.2
                    // turns 100 into 120.0 in tfPrice.
                    if( cbProduct.getSelectionModel().getSelectedItem()!=null) {
                        Vat vat = Vat.getById(cbProduct.getSelectionModel().getSelectedItem().getVatID(), controller.getSettings().getConnection());
                        tfPrice.setText(String.valueOf(Double.parseDouble(tfPriceWithoutVat.getText()) * vat.getValue()));
                    }
                }
            }
        });

        // Defaults the date picker to the current moment.
        dpDate.setDateTimeValue(LocalDateTime.now());

        rootPane.addEventFilter(KeyEvent.KEY_PRESSED, eventHandler);

        tcCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<BuyerOfferPriceDetailes, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<BuyerOfferPriceDetailes, String> param) {

                try {
                    // Wraps the Code bean property of the row's product (read through getCode) as
                    // a string property; if there is no such accessor, the stack trace is printed
                    // and the cell stays empty.
                    return JavaBeanStringPropertyBuilder.create().bean(param.getValue().getProduct()).name("Code").build();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }

                return null;
            }
        });

        tcName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<BuyerOfferPriceDetailes, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<BuyerOfferPriceDetailes, String> param) {
                try {
                    // Same binding for ShortName; a missing accessor leaves the cell empty without
                    // logging anything.
                    return JavaBeanStringPropertyBuilder.create().bean(param.getValue().getProduct()).name("ShortName").build();
                } catch (NoSuchMethodException e) {
                    return null;
                }
            }
        });



        tcBarCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<BuyerOfferPriceDetailes, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<BuyerOfferPriceDetailes, String> param) {
                try {
                    // Runs a database lookup for the barcode object each time a cell value is
                    // requested, then binds that object's BarCode property.
                    return JavaBeanStringPropertyBuilder.create().bean(Barcode.getBarCodeObject(param.getValue().getProductID(), controller.getSettings().getConnection())).name("BarCode").build();
                } catch (NoSuchMethodException e) {
                    return null;
                }
            }
        });

        // Reads the row's Price property by reflection; the shared cell factory formats and edits
        // the value.
        tcPrice.setCellValueFactory(new PropertyValueFactory("Price"));
        tcPrice.setCellFactory(cellFactory);

        // The edited row is taken from the table's current item list, which may be the sorted,
        // filtered view, so the row index matches the displayed row; the price is written into
        // that row object, which is also the one held in insertItems.
        tcPrice.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<Object, Double>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<Object, Double> t) {
                        ((BuyerOfferPriceDetailes) t.getTableView().getItems().get(
                                t.getTablePosition().getRow())
                        ).setPrice(t.getNewValue());
                    }
                }
        );
    }

    /**
     * Expects the keys controller and buyerOfferPrice in the map; both are cast without checks and
     * every later step uses them.
     */
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController)parameter.get("controller");
        buyerofferPrice = (BuyerOfferPrice)parameter.get("buyerOfferPrice");

        // Program kinds 0, 4 and 6 get the trgovina stylesheets, which replace any sheets already
        // on the root pane.
        if(controller.getVrstaPrograma() == 4 ||
                controller.getVrstaPrograma() == 0 ||
                controller.getVrstaPrograma() == 6
                ) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
        }


        // Enter in the price field is consumed and acts as the add button, then focus returns to
        // the product combo so the next product can be typed.
        tfPrice.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if(event.getCode().equals(KeyCode.ENTER)){
                    event.consume();
                    actionAddPrice(new ActionEvent());
                    cbProduct.requestFocus();
                }
            }
        });


        // Rows loaded here carry their saved IDs, which keeps them out of the insert branch of
        // save().
        insertItems = BuyerOfferPriceDetailes.getListByOfferPriceID(buyerofferPrice.getBuyerOfferPriceID(), controller.getSettings().getConnection());
        table.setItems(insertItems);

        cbFilterType.getItems().addAll(
                ScreensController.FILTER_ALL,
                ScreensController.FILTER_CODE,
                ScreensController.FILTER_BARCODE
        );

        cbFilterType.getSelectionModel().selectFirst();

        // The lambda reads cbProductAutoComplete only when an item is chosen, so it is fine that
        // the auto-complete is created afterwards.
        cbFilterType.setOnAction(actionEvent -> cbProductAutoComplete.setFilterType(cbFilterType.getSelectionModel().getSelectedItem()));

        // Receives the product combo, controller, tfPrice and data as they stand at this moment;
        // data is assigned only later, by filter().
        cbProductAutoComplete = new AutoCompleteCBWithoutProductsBuyers<>(cbProduct, controller, -1, ScreensController.FILTER_ALL, tfPrice, data);
        cbProductAutoComplete.setLoadAllProduct(true);

        // Starts each opening with no queued deletions.
        deletedItems.clear();

        // Keeps Tab from landing on the table, so keyboard entry moves between the combo and the
        // price fields.
        table.setFocusTraversable(false);
    }

    /**
     * Returns no values; the outcome is read through getModalResult instead.
     */
    public HashMap<String, Object> getParameter() {
        return null;
    }

    public int getModalResult() {

        return modalResult;
    }

    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    /**
     * Adds the chosen product at the price in tfPrice, or overwrites the price if the product is
     * already listed.
     */
    @FXML
    public void productAdd(){
        Product selectedProduct = cbProduct.getSelectionModel().getSelectedItem();

        if(selectedProduct != null) {

            try {
                int existIndex;

                // checkIfProductExist clears the filter before it searches, so the returned index
                // points into the full list the table then shows.
                if( (existIndex = checkIfProductExist(selectedProduct.getProductID()))>=0){
                    // parseDouble throws NumberFormatException for an empty or malformed price
                    // such as 12,5; the catch turns that into a warning, and no row is changed or
                    // added.
                    table.getItems().get(existIndex).setPrice(Double.parseDouble(tfPrice.getText()));

                    table.getSelectionModel().select(existIndex);
                    table.scrollTo(existIndex);
                    table.refresh();

                }else {

                    // New rows get ID -1, which marks them for insert() on save and keeps them out
                    // of deletedItems if they are removed.
                    BuyerOfferPriceDetailes opd = new BuyerOfferPriceDetailes();
                    opd.setBuyerOfferPriceDetailsID(new Long(-1));
                    opd.setProduct(selectedProduct);
                    opd.setProductID(selectedProduct.getProductID());
                    opd.setPrice(Double.parseDouble(tfPrice.getText()));
                    opd.setBuyerOfferPriceID(buyerofferPrice.getBuyerOfferPriceID());

                    insertItems.add(opd);
                    // Setting insertItems directly replaces any sorted or filtered view that
                    // filter() may have installed.
                    table.setItems(insertItems);
                    table.getSelectionModel().select(opd);
                    table.scrollTo(opd);
                    table.requestFocus();
                }

                // Runs only after a successful add, so a bad price leaves the entered values in
                // place for correction.
                clearFields();
            } catch (NumberFormatException e1){
                controller.alert("Upozorenje", "Nepravilan format cene: ", rootPane.getScene().getWindow());
            }

        }else{

            controller.alert("Upozorenje", "Morate odabrati artikal ", rootPane.getScene().getWindow());
        }
    }


    /**
     * Same add-or-update logic as productAdd, and also triggered by Enter in tfPrice; after a new
     * row is added it rebuilds the filtered, sorted view through filter(), so the table ends up
     * showing a SortedList rather than insertItems.
     */
    @FXML
    public void actionAddPrice(ActionEvent event) {
        Product selectedProduct = cbProduct.getSelectionModel().getSelectedItem();

        if(selectedProduct != null) {

            try {
                int existIndex;

                if( (existIndex = checkIfProductExist(selectedProduct.getProductID()))>=0){


                    table.getItems().get(existIndex).setPrice(Double.parseDouble(tfPrice.getText()));

                    table.getSelectionModel().select(existIndex);
                    table.scrollTo(existIndex);
                    table.refresh();

                }else {

                    BuyerOfferPriceDetailes opd = new BuyerOfferPriceDetailes();
                    opd.setBuyerOfferPriceDetailsID(new Long(-1));
                    opd.setProduct(selectedProduct);
                    opd.setProductID(selectedProduct.getProductID());
                    opd.setPrice(Double.parseDouble(tfPrice.getText()));
                    opd.setBuyerOfferPriceID(buyerofferPrice.getBuyerOfferPriceID());

                    insertItems.add(opd);
                    table.setItems(insertItems);
                    table.getSelectionModel().select(opd);
                    table.scrollTo(opd);
                    table.requestFocus();
                    filter();
                }

                clearFields();
            } catch (NumberFormatException e1){
                e1.printStackTrace();
                controller.alert("Upozorenje", "Nepravilan format cene: ", rootPane.getScene().getWindow());
            }

        }else{

            controller.alert("Upozorenje", "Morate odabrati artikal ", rootPane.getScene().getWindow());
        }

    }

    @FXML
    public void actionImport(ActionEvent e){


        FileChooser fileChooser;
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("controller", controller);
        hm.put("title", "Unesite datum od kog će važiti cene.");

        fileChooser = new FileChooser();
        fileChooser.setTitle("Import cenovnika");


        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");

        fileChooser.getExtensionFilters().add(extFilter);

        File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());


        if(file != null)
        {
            Stage taskUpdateStage = controller.getSettings().getInfoStage(
                    "Učitavanje stavki u toku.", rootPane.getScene().getWindow());


            // Filled from the worker thread and read in onSucceeded, which runs on the FX thread
            // after the task has finished.
            ArrayList<String> unexistedProducts = new ArrayList<>();

            Task<ArrayList<BuyerOfferPriceDetailes>> loadingCsvTask = new Task<ArrayList<BuyerOfferPriceDetailes>>() {
                @Override
                protected ArrayList<BuyerOfferPriceDetailes> call() throws Exception {
                    String line = "";
                    String[] colNames = null;
                    int colBarcode=-1, colOfferPrice=-1;
                    int counterRow = 0;

                    ArrayList<BuyerOfferPriceDetailes> importedList = new ArrayList<>();

                    try {
                        // Reads the file as UTF-8 and splits each line on semicolons.
                        BufferedReader bf = new BufferedReader(new InputStreamReader (new FileInputStream(file), "UTF-8"));
                        while ((line = bf.readLine()) != null) {

                            colNames = line.split(";");

                            // The first line is the header. A column named substitutecode or
                            // barkod (any case, surrounding spaces ignored) becomes the barcode
                            // column, and discount or akcijska_cena becomes the price column; if
                            // several columns match, the last one wins.
                            if (counterRow == 0) {

                                for (int i = 0; i < colNames.length; i++) {
                                    if (colNames[i].trim().toLowerCase().equals("substitutecode") ||
                                            colNames[i].trim().toLowerCase().toLowerCase().equals("barkod")) {
                                        colBarcode = i;
                                    }
                                    if (colNames[i].trim().toLowerCase().equals("discount") ||
                                            colNames[i].trim().toLowerCase().toLowerCase().equals("akcijska_cena")) {
                                        colOfferPrice = i;
                                    }
                                }

                            }else{


                                // Each data row looks up its product by the barcode cell with a
                                // database query.
                                Product p = Product.getByBarcode(colNames[colBarcode],
                                        controller.getSettings().getConnection());

                                    if(p != null) {

                                        BuyerOfferPriceDetailes opd = new BuyerOfferPriceDetailes();
                                        opd.setProduct(p);
                                        opd.setBuyerOfferPriceDetailsID(new Long(-1));
                                        opd.setProductID(p.getProductID());
                                        // Commas become dots before parsing, so 12,50 gives 12.5;
                                        // with no price column the price is 0. A
                                        // NumberFormatException here is not one of the caught
                                        // exceptions, so it fails the task and onFailed shows its
                                        // alert.
                                        opd.setPrice(colOfferPrice > -1 ? Double.parseDouble(colNames[colOfferPrice].replace(",", ".")) : 0);
                                        opd.setBuyerOfferPriceID(buyerofferPrice.getBuyerOfferPriceID());

                                        importedList.add(opd);

                                    }else{
                                        // Unknown barcodes are collected and reported together
                                        // once the import is done.
                                        unexistedProducts.add(colNames[colBarcode]);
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

                    return importedList;
                }
            };

            // Runs on the FX thread. A product already in the list gets the imported price and any
            // other is appended; checkIfProductExist clears the filter on each call, so the whole
            // list is searched.
            loadingCsvTask.setOnSucceeded(event -> {

                taskUpdateStage.hide();


                for(BuyerOfferPriceDetailes pld : loadingCsvTask.getValue()) {


                    int existIndex;

                    if((existIndex = checkIfProductExist(pld.getProductID())) >= 0){
                        table.getItems().get(existIndex).setPrice(pld.getPrice());
                        table.refresh();
                    }else{
                        // This adds to insertItems, which backs the table both before and after
                        // filter() has run.
                        insertItems.add(pld);
                    }
                }
                table.refresh();
                // Scrolls to the last row, which is where appended rows land unless a column sort
                // is active.
                table.scrollTo(table.getItems().size()-1);

                if(unexistedProducts.size()>0){
                    // The message is the list's toString, for example [123, 456].
                    controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
                }
            });

            loadingCsvTask.setOnFailed(event -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());

            });

            // Prints whatever exception the task ends with, alongside the alert from onFailed.
            loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
                if(newValue != null){
                    newValue.printStackTrace();
                }
            });

            new Thread(loadingCsvTask).start();
        }
    }

    @FXML
    public void productRemove(ActionEvent event){
        // Only rows already saved, with an ID other than -1, are queued for deletion. Any selected
        // row is removed from insertItems, which backs the table.
        BuyerOfferPriceDetailes selected = table.getSelectionModel().getSelectedItem();
        if(selected != null) {
            if(selected.getBuyerOfferPriceDetailsID()!=-1) {
                deletedItems.add(selected);
            }
            insertItems.remove(selected);
        }

    }

    /**
     * Sets the cancel result and closes the window; additions, price edits and removals made since
     * opening are not written.
     */
    @FXML
    public void close(ActionEvent event){
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Writes all rows and then the deletions on a background thread, behind an info stage.
     */
    @FXML
    public void save(ActionEvent event){
        // Uses insertItems rather than the table's items, so rows hidden by the filter are saved
        // too.
        ObservableList<BuyerOfferPriceDetailes> opdList = insertItems;
        Stage taskUpdateStage = controller.getSettings().getInfoStage(
                "Upis detalja je u toku...", rootPane.getScene().getWindow());

        // The full item list is read from this background thread while the UI stays live. The
        // dialog closes only after the task succeeds, so editing the table during a save is not
        // synchronized with the loop.
        Task savingTask = new Task<Void>() {

            @Override
            protected Void call() throws Exception {

                for(int i=0;i<opdList.size();i++){
                    // A row with a negative ID is inserted and takes the returned ID; if that ID
                    // is positive, the next check updates the same row at once, just as it updates
                    // every saved row.
                    if (opdList.get(i).getBuyerOfferPriceDetailsID() < 0 ) {
                        Long id = opdList.get(i).insert(controller.getSettings().getConnection());
                        opdList.get(i).setBuyerOfferPriceDetailsID(id);
                    }

                    if (opdList.get(i).getBuyerOfferPriceDetailsID() > 0) {
                        opdList.get(i).update(controller);
                    }
                }

                // Deletions run only after all inserts and updates have finished.
                if(!deletedItems.isEmpty()){

                    for(final BuyerOfferPriceDetailes  buyerOfferPriceDetailes: deletedItems ){
                        buyerOfferPriceDetailes.delete(controller);
                    }

                }

                return null; // nista nije vratio
            }
        };

        // The dialog closes with the OK result only on success; on failure it stays open, and rows
        // inserted before the failure keep their new IDs.
        savingTask.setOnSucceeded(event1 -> {
            taskUpdateStage.hide();
            modalResult=ScreensController.MODAL_RESULT_OK;
            ((Stage) rootPane.getScene().getWindow()).close();

        });

        savingTask.setOnFailed(event1 -> {
            taskUpdateStage.hide();
            controller.alert("Obaveštenje", "Neuspešno upisivanje u bazu.", rootPane.getScene().getWindow());

        });

        // This listener also hides the info stage, so on failure both it and onFailed hide it.
        savingTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
            taskUpdateStage.hide();
            if(newValue != null){
                Exception ex = (Exception)newValue;
                ex.printStackTrace();
            }
        });

        new Thread(savingTask).start();
    }

    /**
     * Returns the index in table.getItems() of the first row whose product ID matches, or -1. The
     * filter text is cleared first, so the current view holds every row and none is missed. The
     * result is used only against table.getItems().
     */
    public int checkIfProductExist(long productID){
        tfFilter.setText("");
        for(int i=0;i<table.getItems().size();i++){
            // Only the first match is returned; later rows with the same product are not checked.
            if(table.getItems().get(i).getProductID()==productID){
                return i;
            }
        }
        return -1;
    }

    /**
     * Resets the entry fields after an add; clearing tfFilter also shows every row again if a
     * filter is active.
     */
    public void clearFields(){
        // The selection is cleared first, so emptying tfPriceWithoutVat below passes validation
        // without running the VAT calculation on an empty value.
        cbProduct.getSelectionModel().clearSelection();
        cbProduct.getEditor().setText("");
        tfPrice.setText("");
        tfPriceWithoutVat.setText("");
        tfFilter.setText("");
    }


    /**
     * Rebuilds the table's view as a SortedList over a FilteredList of insertItems; rows later
     * added to or removed from insertItems flow through both wrappers.
     */
    private void filter(){

        data = insertItems;

        // Starts with every row visible; the current filter text is not applied until it next
        // changes.
        FilteredList<BuyerOfferPriceDetailes> filteredData = new FilteredList<>(data, p -> true);

        // Each call to filter() replaces the previous tfFilter listener with one that targets the
        // new FilteredList.
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) -> filteredData.setPredicate(opd -> {
            // If filter text is empty, display all items.
            if (newValue == null || newValue.isEmpty()) {
                return true;
            }

            // Compare code, barcode and short name of every product with filter text.
            String lowerCaseFilter = newValue.toLowerCase();

            // Each test is a case-insensitive substring match, tried on code, then barcode, then
            // short name; for example, the filter ab matches a code of XAB1.
            if (opd.getProduct().getCode().toLowerCase().contains(lowerCaseFilter)) {
                return true;
            } else if (opd.getProduct().getBarcode().toLowerCase().contains(lowerCaseFilter)) {
                return true;
            }else if(opd.getProduct().getShortName().toLowerCase().contains(lowerCaseFilter)){
                return true;
            }
            return false; // Does not match.
        });
        tfFilter.textProperty().addListener(filterListener);

        // Wrap the FilteredList in a SortedList.
        SortedList<BuyerOfferPriceDetailes> sortedData = new SortedList<>(filteredData);

        // Bind the SortedList comparator to the TableView comparator.
        // 	  Otherwise, sorting the TableView would have no effect.
        sortedData.comparatorProperty().bind(table.comparatorProperty());

        // Add sorted (and filtered) data to the table.
        table.setItems(sortedData);
    }


}
