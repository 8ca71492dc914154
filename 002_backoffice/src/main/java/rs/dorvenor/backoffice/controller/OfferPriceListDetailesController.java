/*
 * Provides the dialog for editing the detail rows of one offer price list. Each row holds a
 * product, price, discount and quantity. setParameter receives the screens controller and the
 * OfferPrice, loads the saved rows into insertItems and shows them through a filtered, sorted
 * view. The barcode column needs the controller that setParameter sets. Rows come from the product
 * combo, from a CSV import run on a worker thread, or from edits in the table cells, and removed
 * saved rows wait in deletedItems. save then inserts new rows, updates existing ones and deletes
 * the queued ones on a worker thread before closing with an OK result.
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
import java.util.List;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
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

import javax.swing.filechooser.FileSystemView;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.CsvImport;
import rs.dorvenor.master.dal.CsvImportType;
import rs.dorvenor.master.dal.OfferPrice;
import rs.dorvenor.master.dal.OfferPriceDetailes;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class OfferPriceListDetailesController implements DialogController {

    //Controller properties
    ScreensController controller;
    /**
     * The price list being edited. Its ID selects the rows loaded in setParameter and is stamped
     * on every new row.
     */
    OfferPrice offerPrice;
    /**
     * close sets this to MODAL_RESULT_CANCEL and a successful save sets it to MODAL_RESULT_OK. The
     * caller reads it through getModalResult.
     */
    int modalResult;
    /**
     * filter() points this at the same list instance as insertItems, so removing from data also
     * removes from insertItems. It is null until filter() runs.
     */
    ObservableList<OfferPriceDetailes> data;
    /**
     * Directory part of the last export target, derived in saveToExcelAction.
     */
    String pathWithoutName = null;
    
    /**
     * Rows that already had a database ID when they were removed from the table. save deletes them
     * after it has handled inserts and updates.
     */
    ArrayList<OfferPriceDetailes> deletedItems = new ArrayList<>();
    /**
     * Backing list of every row, new or saved. setParameter replaces this initial empty list with
     * the rows loaded for the offer price.
     */
    ObservableList<OfferPriceDetailes> insertItems = FXCollections.observableArrayList();

    //New auto complete combo box
    AutoCompleteCBWithoutProducts<Product> cbProductAutoComplete;

    //FXML properties
    @FXML private BorderPane rootPane;
    @FXML private TableView<OfferPriceDetailes> table;
    @FXML private TableColumn<OfferPriceDetailes, String> tcCode;
    @FXML private TableColumn<OfferPriceDetailes, String> tcName;
    @FXML private TableColumn<OfferPriceDetailes, String> tcBarCode;
    @FXML private TableColumn<Object, Double> tcPrice;
    @FXML private TableColumn<Object, Double> tcDiscount;
    @FXML private TableColumn<Object, Double> tcQuantity;
    @FXML private TextField tfFilter;
    @FXML private TextField tfPrice;
    @FXML private TextField tfDiscount;
    @FXML private TextField tfQuantity;
    @FXML private ComboBox<Product> cbProduct;
    @FXML private ComboBox<String> cbFilterType;
    @FXML private Button btnAddPrice;
    @FXML private Button btnImportCsv;
    @FXML private DateTimePicker dpDate;

    public void initialize()
    {

        // A single cell factory instance is shared by the price, discount and quantity columns.
        DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);
        EventHandler<KeyEvent> eventHandler = new EventHandler<KeyEvent>() 
        {
            @Override
            public void handle(KeyEvent event) 
            {
                switch (event.getCode()) 
                {
                    default: 
                        break;
                }
            }
        };

        dpDate.setDateTimeValue(LocalDateTime.now());

        // The filter's switch has only a default branch, so every key press passes through
        // unchanged.
        rootPane.addEventFilter(KeyEvent.KEY_PRESSED, eventHandler);

        // Code and name are read from the row's Product through a JavaBean adapter. If the bean
        // lacks the named getter and setter, build throws NoSuchMethodException and the cell gets
        // null, which shows as empty.
        tcCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<OfferPriceDetailes,String>,ObservableValue<String>>(){

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<OfferPriceDetailes, String> param) 
            {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(param.getValue().getProduct()).name("Code").build();
                } catch (NoSuchMethodException e) {
                    return null;
                }
            }
            
        });

        tcName.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<OfferPriceDetailes,String>,ObservableValue<String>>(){

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<OfferPriceDetailes, String> param) 
            {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(param.getValue().getProduct()).name("ShortName").build();
                } catch (NoSuchMethodException e) {
                    return null;
                }
            }
            
        });

        // Looks up a barcode object from the row's product ID and the settings connection each
        // time the cell value is requested. It depends on controller, which is only set in
        // setParameter, but the table has no rows to render before that.
        tcBarCode.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<OfferPriceDetailes,String>,ObservableValue<String>>(){

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<OfferPriceDetailes, String> param) 
            {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Barcode.getBarCodeObject(param.getValue().getProductID(),controller.getSettings().getConnection())).name("BarCode").build();
                } catch (NoSuchMethodException e) {
                    return null;
                }
            }
            
        });

       // PropertyValueFactory reads the Price property reflectively. The commit handler below
       // writes the edited value back to the row object.
       tcPrice.setCellValueFactory(new PropertyValueFactory<Object, Double>("Price"));
       tcPrice.setCellFactory(cellFactory);

       // call on EditCommit
       tcPrice.setOnEditCommit(
       new EventHandler<TableColumn.CellEditEvent<Object, Double>>()
       {
           // The row index comes from the table's own items, which are the sorted, filtered view
           // after filter(). So it addresses the edited row even while a sort or filter is active.
           @Override
           public void handle(TableColumn.CellEditEvent<Object, Double> t) 
           {
               ((OfferPriceDetailes) t.getTableView().getItems().get(
                       t.getTablePosition().getRow())
                       ).setPrice(t.getNewValue());
           }
       }
       );

       tcDiscount.setCellValueFactory(new PropertyValueFactory<Object, Double>("Discount"));
       tcDiscount.setCellFactory(cellFactory);

       // call on EditCommit
       tcDiscount.setOnEditCommit(
       new EventHandler<TableColumn.CellEditEvent<Object, Double>>()
       {
           @Override
           public void handle(TableColumn.CellEditEvent<Object, Double> t) 
           {
               ((OfferPriceDetailes) t.getTableView().getItems().get(
                       t.getTablePosition().getRow())
                       ).setDiscount(t.getNewValue());
           }
       }
       );

       tcQuantity.setCellValueFactory(new PropertyValueFactory<Object, Double>("quantity"));
       tcQuantity.setCellFactory(cellFactory);

       tcQuantity.setOnEditCommit(
       new EventHandler<TableColumn.CellEditEvent<Object, Double>>()
       {
           @Override
           public void handle(TableColumn.CellEditEvent<Object, Double> t) 
           {
              ((OfferPriceDetailes) t.getTableView().getItems().get(
                     t.getTablePosition().getRow())
                     ).setQuantity(t.getNewValue());
           }
       }
       );
    
    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) 
    {
        // Expects the keys controller and offerPrice. If either is missing, the first use below
        // throws NullPointerException.
        this.controller = (ScreensController)parameter.get("controller");
        this.offerPrice = (OfferPrice)parameter.get("offerPrice");
        tfQuantity.setText("1.00");
        
        // For program types 4, 0 and 6 the root's stylesheets are replaced by the five trgovina
        // sheets. Other types keep the sheets set by the FXML.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
        }
        // Enter in the price field adds or updates the row, then returns focus to the product
        // combo for the next entry.
        tfPrice.setOnKeyPressed(new  EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    event.consume();
                    actionAddPrice(new ActionEvent());
                    cbProduct.requestFocus();
                }
            }
        });
        // An event filter is used here, so Enter is consumed before the text field handles it.
        // Besides adding the row, this handler also empties the combo editor and selection.
        tfDiscount.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                actionAddPrice(new ActionEvent());
                cbProduct.getEditor().setText("");
                cbProduct.getSelectionModel().clearSelection();
                cbProduct.requestFocus();
            }
        });
        
        // Loads the saved rows for this offer price. The following setItems is superseded by
        // filter(), which installs the sorted, filtered view.
        insertItems = OfferPriceDetailes.getListByOfferPriceID(offerPrice.getOfferPriceID(), controller.getSettings().getConnection());
        table.setItems(insertItems);
        filter();
        
        cbFilterType.getItems().addAll(
                ScreensController.FILTER_ALL,
                ScreensController.FILTER_CODE,
                ScreensController.FILTER_BARCODE);
        // selectFirst runs before the action handler is attached, so it does not reach
        // cbProductAutoComplete, which is only created further down.
        cbFilterType.getSelectionModel().selectFirst();
        cbFilterType.setOnAction(
                (e) -> {
            cbProductAutoComplete.setFilterType(cbFilterType.getSelectionModel().getSelectedItem());
        });
        
        // Created after filter() so that data already refers to insertItems when it is passed in.
        cbProductAutoComplete = new AutoCompleteCBWithoutProducts<>(cbProduct, controller, -1, ScreensController.FILTER_ALL, tfPrice,data); 
        cbProductAutoComplete.setLoadAllProduct(true);
        
        // Each opening starts with no pending deletions.
        deletedItems.clear();
        table.setFocusTraversable(false);
    }

    @Override
    public HashMap<String, Object> getParameter() {
        // The dialog returns nothing here. Callers learn the outcome only from getModalResult.
        return null;
    }

    @Override
    public int getModalResult() {
        return this.modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    @FXML
    public void productAdd(ActionEvent event)
    {
        Product selectedProduct = cbProduct.getSelectionModel().getSelectedItem();
        if(selectedProduct != null)
        {
            try
            {
                int existIndex;
                // For a product already in the table, price and discount are overwritten and
                // quantity is left as is. An unparsable price jumps to the catch below, while an
                // unparsable discount becomes 0.
                if((existIndex = checkIfProductExist(selectedProduct.getProductID())) >= 0)
                {
                    table.getItems().get(existIndex).setPrice(Double.parseDouble(tfPrice.getText()));
                    
                    try {
                        table.getItems().get(existIndex).setDiscount(Double.parseDouble(tfDiscount.getText()));
                        } catch (NumberFormatException e) {
                            table.getItems().get(existIndex).setDiscount(0.0);
                        }
                    
                    table.getSelectionModel().select(existIndex);
                    table.scrollTo(existIndex);
                    table.refresh();
                }
                else
                {
                    OfferPriceDetailes opd = new OfferPriceDetailes();

                    // -1 marks the row as unsaved. save inserts rows with a negative ID, and
                    // productRemove drops such rows without queueing a delete.
                    opd.setOfferPriceDetailsID(new Long(-1L));
                    opd.setProduct(selectedProduct);
                    opd.setProductID(selectedProduct.getProductID());

                    // A blank price becomes 0.0. Any other unparsable text throws into the
                    // price-format alert.
                    if (!tfPrice.getText().trim().equals("") && tfPrice.getText().trim() != "") 
                    {
                        opd.setPrice(Double.parseDouble(tfPrice.getText()));
                    }
                    else
                    {
                        opd.setPrice(0.0);
                    }
                    
                    // A comma decimal is accepted, so "2,5" is stored as 2.5.
                    opd.setQuantity(Double.parseDouble(tfQuantity.getText().trim().replace(",", ".")));
                    // Discount is read only when the price is zero. Price 120 stores discount 0,
                    // while price 0 with discount field "10" stores 10. An unparsable discount
                    // also ends in the price-format alert.
                    if (opd.getPrice() != 0) {
                        opd.setDiscount(0.0);
                    }
                    else {
                    opd.setDiscount(Double.parseDouble(tfDiscount.getText()));
                    }
                    opd.setOfferPriceID(offerPrice.getOfferPriceID());

                    insertItems.add(opd);
                    table.setItems(insertItems);
                    table.getSelectionModel().select(opd);
                    table.scrollTo(opd);
                    table.requestFocus();
                }
                // Runs only when no parse error occurred, so on an error the typed values stay for
                // correction.
                clearFields();
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
                controller.alert("Upozorenje", "Nepravilan format cene: ", rootPane.getScene().getWindow());
            }
        }
        else
        {
            controller.alert("Upozorenje", "Morate odabrati artikal ", rootPane.getScene().getWindow());
        }
    }
    
    @FXML
    private void saveToExcelAction() {

            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getAbsoluteFile());
            fileChooser.setTitle(controller.getBundle().getString("selectFileForExport"));
            fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xlsx")
            );

            File file = fileChooser.showSaveDialog(controller.getRoot().getScene().getWindow());

            if (file != null && fileChooser.getSelectedExtensionFilter() != null && fileChooser.getSelectedExtensionFilter().getExtensions() != null) {
                List<String> selectedExtension = fileChooser.getSelectedExtensionFilter().getExtensions();
                // Number of trailing characters to strip for the chosen extension: 4 for the .pdf
                // and .csv patterns, 5 for .xlsx and .docx. Matching is on the exact strings in
                // the filter's list, and otherwise the length stays 0.
                int extensionLength = 0;
                if (selectedExtension.contains("*.PDF") || selectedExtension.contains("*.CSV")) {
                    extensionLength = 4;
                }
                if (selectedExtension.contains("*.XLSX") || selectedExtension.contains("*.DOCX")) {
                    extensionLength = 5;
                }
                
                String nameWithoutExt = file.getName().substring(0, file.getName().length()-extensionLength);
                String pathWithoutExt = file.getAbsolutePath().substring(0, file.getAbsolutePath().length()-extensionLength);
            
                // Example with length 5: "/home/u/report.xlsx" gives name "report" and path
                // "/home/u/report". lastIndexOf("report") is 8, so substring(0, 7) yields the
                // directory "/home/u". With length 0 the same directory results.
                pathWithoutName = pathWithoutExt.substring(0, pathWithoutExt.lastIndexOf(nameWithoutExt)-1);

                if (file != null) {
                    String filePath = file.getAbsolutePath();
                    if (!filePath.toUpperCase().endsWith(".CSV")) {
                        filePath += ".xml";
                    }
                }
                
                // Exports table.getItems(), meaning only the rows visible under the current filter
                // and in the current sort order. The chosen file is then passed to
                // printFileFromPDF.
                OfferPriceDetailes.getReceivingReportToExcel(controller, table.getItems(), pathWithoutName, file.getName());
                controller.printFileFromPDF(file); 
            }
    }
    
    /**
     * Follows the same flow as productAdd and is triggered by Enter in the price and discount
     * fields. It differs in three ways: a blank price is not defaulted and raises the price-format
     * alert, tfQuantity is not read, and the table's items are left as the filtered view.
     */
    @FXML
    public void actionAddPrice(ActionEvent event)
    {
        Product selectedProduct = cbProduct.getSelectionModel().getSelectedItem();
        if(selectedProduct != null)
        {
            try
            {
                int existIndex;
                if((existIndex = checkIfProductExist(selectedProduct.getProductID())) >= 0)
                {
                    table.getItems().get(existIndex).setPrice(Double.parseDouble(tfPrice.getText()));
                    
                    try {
                        table.getItems().get(existIndex).setDiscount(Double.parseDouble(tfDiscount.getText()));
                        } catch (NumberFormatException e) {
                            table.getItems().get(existIndex).setDiscount(0.0);
                        }
                    
                    table.getSelectionModel().select(existIndex);
                    table.scrollTo(existIndex);
                    table.refresh();
                }
                else
                {
                    OfferPriceDetailes opd = new OfferPriceDetailes();

                    opd.setOfferPriceDetailsID(new Long(-1L));
                    opd.setProduct(selectedProduct);
                    opd.setProductID(selectedProduct.getProductID());

                    // After clearFields the price field holds "0.00", so pressing Enter without
                    // typing a price yields price 0. The discount field then decides the discount.
                    opd.setPrice(Double.parseDouble(tfPrice.getText()));
                    if (opd.getPrice() != 0) {
                        opd.setDiscount(0.0);
                    }
                    else {
                        opd.setDiscount(Double.parseDouble(tfDiscount.getText()));
                    }
                    opd.setOfferPriceID(offerPrice.getOfferPriceID());

                    insertItems.add(opd);
                    table.getSelectionModel().select(opd);
                    table.scrollTo(opd);
                    table.requestFocus();
                }
                clearFields();
            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
                controller.alert("Upozorenje", "Nepravilan format cene: ", rootPane.getScene().getWindow());
            }
        }
        else
        {
            controller.alert("Upozorenje", "Morate odabrati artikal ", rootPane.getScene().getWindow());
        }
    }

    @FXML
    public void actionImport(ActionEvent e) {

        // The map is filled but not used below.
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("title", "Unesite datum od kog će važiti cene.");

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import cenovnika");

        FileChooser.ExtensionFilter extFilter
                = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
        fileChooser.getExtensionFilters().add(extFilter);

        File file = fileChooser.showOpenDialog(rootPane.getScene().getWindow());

        if (file != null) {
            Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje stavki u toku.", rootPane.getScene().getWindow());
            // Filled on the worker thread and read in onSucceeded. That handler runs only after
            // call() has returned.
            ArrayList<String> unexistedProducts = new ArrayList<>();
            Task<ArrayList<OfferPriceDetailes>> loadingCsvTask = new Task<ArrayList<OfferPriceDetailes>>() {
                @Override
                protected ArrayList<OfferPriceDetailes> call() throws Exception {
                    String line = "";
                    String[] colNames = null;
                    int colBarcode = -1;
                    int colOfferPrice = -1;
                    int colDiscount = -1;
                    int colQuantity = -1;
                    int counterRow = 0;
                    ArrayList<OfferPriceDetailes> importedList = new ArrayList<>();
                    try {
                        BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                        while ((line = bf.readLine()) != null) {

                            // Fields are split on ';' with no quoting, so a value that contains
                            // ';' shifts every later column.
                            colNames = line.split(";");
                            // The first line is the header. Each trimmed, lower-cased column name
                            // is compared with the configured CsvImport values of type "Cenovnik
                            // Akcija". The mappings Akcijska Cena, Bar Kod, Popust and Kolicina
                            // select the price, barcode, discount and quantity columns. An
                            // unmatched mapping leaves its index at -1, and when two columns
                            // match, the later one wins.
                            if (counterRow == 0) {
                                for (int i = 0; i < colNames.length; i++) {
                                    for (CsvImport csvImport : CsvImport.getList(controller, CsvImportType.getByName(controller, "Cenovnik Akcija").getImportCsvTypeId())) {
                                        if (csvImport.getCsvName().equals("Akcijska Cena") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue().toLowerCase())) {
                                            colOfferPrice = i;
                                        }
                                        if (csvImport.getCsvName().equals("Bar Kod") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue().toLowerCase())) {
                                            colBarcode = i;
                                        }
                                        if (csvImport.getCsvName().equals("Popust") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue().toLowerCase())) {
                                            colDiscount = i;
                                        }
                                        if (csvImport.getCsvName().equals("Kolicina") && colNames[i].trim().toLowerCase().equals(csvImport.getCsvValue().toLowerCase())) {
                                            colQuantity = i;
                                        }
                                    }
                                }
                            } else {
                                // Without a barcode column the index is -1, and
                                // ArrayIndexOutOfBoundsException escapes the catches below. The
                                // task then fails and onFailed shows its alert.
                                Product p = Product.getByBarcode(colNames[colBarcode],controller.getSettings().getConnection());
                                
                                if (p != null) {
                                    OfferPriceDetailes opd = new OfferPriceDetailes();
                                    opd.setProduct(p);
                                    opd.setOfferPriceDetailsID(new Long(-1L));
                                    opd.setProductID(p.getProductID());
                                    // The price column is optional; without it the price is 0.0.
                                    opd.setPrice(colOfferPrice > -1 ? (Double.parseDouble(colNames[colOfferPrice].replace(",", "."))) : 0.0 );
                                    // A missing quantity column (index -1), or a row too short to
                                    // reach it, throws here and defaults the quantity to 1.0.
                                    try {
                                        opd.setQuantity( Double.parseDouble(colNames[colQuantity].replace(",", ".")) );
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        opd.setQuantity(1.0);
                                    }
                                    // Only zero-price rows read the discount. For them the
                                    // discount column must exist and parse, or the whole task
                                    // fails.
                                    if (opd.getPrice() != 0) {
                                        opd.setDiscount(0.0);
                                    } else {
                                        opd.setDiscount(Double.parseDouble(colNames[colDiscount].replace(",", ".")));
                                    }
                                    opd.setOfferPriceID(offerPrice.getOfferPriceID());
                                    importedList.add(opd);
                                } else {
                                    // Rows with an unknown barcode are skipped and their barcodes
                                    // are collected for the alert shown after loading.
                                    unexistedProducts.add(colNames[colBarcode]);
                                }
                            }
                            counterRow++;
                        }
                        bf.close();

                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    return importedList;

                }

            };

            // Runs on the JavaFX thread. Products already in the table are updated in place with
            // discount 0. Only new products go into lista, which is then added to insertItems.
            loadingCsvTask.setOnSucceeded(event -> {
                taskUpdateStage.hide();
                ObservableList<OfferPriceDetailes> lista = FXCollections.observableArrayList();
                for(OfferPriceDetailes pld:loadingCsvTask.getValue())
                {
                    int existIndex;
                    // checkIfProductExist searches only the table, and lista is added after the
                    // loop. So a barcode repeated within the CSV produces one new row per
                    // occurrence.
                    if((existIndex = checkIfProductExist(pld.getProductID())) >= 0)
                    {
                        table.getItems().get(existIndex).setPrice(pld.getPrice());
                        table.getItems().get(existIndex).setQuantity(pld.getQuantity());
                        table.getItems().get(existIndex).setDiscount(0.00);
                        table.refresh();
                    }
                    else
                    {
                        lista.add(pld);
                    }
                    
                }
                insertItems.addAll(lista);
                table.refresh();
                // Scrolls to the last row of the visible view, where newly appended rows appear
                // unless a sort places them elsewhere.
                table.scrollTo(table.getItems().size()-1);

                if (unexistedProducts.size() > 0) {
                    // Unknown barcodes appear in a single alert in the list's toString form, for
                    // example "[111, 222]".
                    controller.alert("Nepostojeći artikli", unexistedProducts.toString(), rootPane.getScene().getWindow());
                }
            });

            // Any exception thrown from call() ends here, and nothing from the file is added to
            // the table.
            loadingCsvTask.setOnFailed(event -> {

                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno učitavanje iz csv fajla", rootPane.getScene().getWindow());

            });

            loadingCsvTask.exceptionProperty().addListener((observable, oldValue, newValue) ->
            {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });

            // The task runs on a plain thread, and its success and failure handlers run back on
            // the JavaFX thread.
            new Thread(loadingCsvTask).start();

        }

    }

    @FXML
    public void productRemove(ActionEvent event)
    {
        // A row must be selected; with none, getSelectedItem() is null and this call throws. A row
        // with a saved ID is queued for deletion on save. Both branches remove it from data, which
        // is the same list as insertItems.
        if(table.getSelectionModel().getSelectedItem().getOfferPriceDetailsID() != -1)
            {
            deletedItems.add(table.getSelectionModel().getSelectedItem());
            data.remove(table.getSelectionModel().getSelectedItem());
            } else
            {
            data.remove(table.getSelectionModel().getSelectedItem());
            } 
    }

    @FXML
    public void close(ActionEvent event)
    {
        // Closing leaves unsaved additions and queued deletions unapplied.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage)rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void save(ActionEvent event)
    {

        // Refers to insertItems itself, so the worker iterates over every row, including those
        // hidden by the filter.
        ObservableList<OfferPriceDetailes> opdList = insertItems;

        Stage taskUpdateStage = controller.getSettings().getInfoStage("Upis detalja je u toku...", rootPane.getScene().getWindow());
        Task<Void> savingTask = new Task<Void>() 
        {
            @Override
            protected Void call() throws Exception 
            {
                for(int i = 0; i<opdList.size(); i++)
                {
                    // A new row is inserted and receives the returned ID. If that ID is positive,
                    // the next check updates the same row in this pass as well. A row with ID 0 is
                    // neither inserted nor updated.
                    if(opdList.get(i).getOfferPriceDetailsID() < 0)
                    {
                        Long id = opdList.get(i).insert(controller.getSettings().getConnection());
                        opdList.get(i).setOfferPriceDetailsID(id);
                    }
                    if(opdList.get(i).getOfferPriceDetailsID() > 0)
                    {
                        opdList.get(i).update(controller );
                    }

                }
                // Deletions run after all inserts and updates. If an earlier step throws, none of
                // them happen.
                if( !deletedItems.isEmpty())
                {
                    for(OfferPriceDetailes OfferPriceDetailes:deletedItems)
                    {
                        OfferPriceDetailes.delete(controller);
                    }
                }
                return null;
            }
        };

        // The window closes only after the whole task has completed without an exception.
        savingTask.setOnSucceeded((workerEvent) ->
        {
            taskUpdateStage.hide();
            modalResult = ScreensController.MODAL_RESULT_OK;
            ((Stage)rootPane.getScene().getWindow()).close();
        });

        // The dialog stays open after a failure. Rows whose insert finished already hold their new
        // ID, so a later save updates them instead of inserting them again.
        savingTask.setOnFailed(workerEvent -> 
        {
            taskUpdateStage.hide();
            controller.alert("Obaveštenje","Neuspešno upisivanje u bazu.", rootPane.getScene().getWindow());
        });

        // Also hides the info stage, so it disappears as soon as an exception is recorded,
        // independently of onFailed.
        savingTask.exceptionProperty().addListener((observable, oldValue, newValue) ->
        {
            taskUpdateStage.hide();
            if (newValue != null) {
                newValue.printStackTrace();
            }
        });

        new Thread(savingTask).start();
    }

    /**
     * Returns the index of the first row in the current table items with this product ID, or -1 if
     * there is none. The filter text is cleared first, so every row is searched.
     */
    public int checkIfProductExist(long productID)
    {
        tfFilter.setText("");
        for(int i = 0; i < table.getItems().size(); i++)
        {
            if(table.getItems().get(i).getProductID() == productID)
            {
                // The index points into table.getItems(), the sorted view, so callers must use it
                // with table.getItems() and not with insertItems.
                return i;
            }
        }
        return -1;
    }

    /**
     * Discount is not reset, so the next entry reuses whatever was last typed there.
     */
    public void clearFields()
    {
        cbProduct.getSelectionModel().clearSelection();
        cbProduct.getEditor().setText("");
        tfPrice.setText("0.00");
        tfFilter.setText("");
        tfQuantity.setText("1.00");
    }

    private void filter() {

        // From here on, data and insertItems name the same list. Rows added to insertItems later
        // show up through the filtered view without another setItems call.
        data = insertItems;

        // Wrap the ObservableList in a FilteredList (initially display all data).
        FilteredList<OfferPriceDetailes> filteredData = new FilteredList<>(data, p -> true);

        // Set the filter Predicate whenever the filter changes.
        tfFilter.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each change of the filter text installs a new predicate, which reevaluates every row
            // against the new text.
            filteredData.setPredicate(opd -> {
                // If filter text is empty, display all items.

                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Compare product code, barcode and short name with filter text.
                String lowerCaseFilter = newValue.toLowerCase();

                // Matching is case-insensitive substring search, so the filter "ab" matches the
                // code "XAB1". Code is tested first, then barcode, then short name.
                if (opd.getProduct().getCode().toLowerCase().contains(lowerCaseFilter)) {
                    return true; // Filter matches code.
                } else if (opd.getProduct().getBarcode().toLowerCase().contains(lowerCaseFilter)) {
                    return true; // Filter matches barcode.
                }
                else if(opd.getProduct().getShortName().toLowerCase().contains(lowerCaseFilter))
                {
                    return true;
                }
                else {
                    return false; // Does not match.
                }
            });
        });

        // 3. Wrap the FilteredList in a SortedList. 
        SortedList<OfferPriceDetailes> sortedData = new SortedList<>(filteredData);

        // 4. Bind the SortedList comparator to the TableView comparator.
        sortedData.comparatorProperty().bind(table.comparatorProperty());

        // 5. Add sorted (and filtered) data to the table.
        table.setItems(sortedData);

    }
}
