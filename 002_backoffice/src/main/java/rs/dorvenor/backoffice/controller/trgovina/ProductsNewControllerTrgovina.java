/*
 * Shows a retail product list in a JavaFX table and lets the user search it, edit prices in place,
 * switch products active or inactive, open the add and edit dialog, and export two product text
 * files. Screen setup runs in init, which fills the combo boxes and calls loadTableProduct; that
 * method queries Product.getNewTrgovinaList with the chosen row limit, filter type and text, then
 * calls filter(). When the limit is "Sve", filter() wraps the rows in a FilteredList and a
 * SortedList and narrows them on each keystroke. With any other limit, only Enter in the filter
 * field reloads from the database. Choices from the filter dialog are kept in fields and used only
 * by fillProductTable, which asks Product.getNewFilteredList instead.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.controller.trgovina.GeneratePlstFile;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.EditingCell;

/**
 * The controller field must be set through setScreenParent before init or any handler runs,
 * because init, the loaders, the dialogs and the price commit all use it for the connection,
 * settings, user and windows.
 */
public class ProductsNewControllerTrgovina implements ControlledScreen {

    private ScreensController controller;
    @FXML
    private BorderPane rootPane;

    @FXML
    private TextField tfFilter;
    @FXML
    private ComboBox<String> cbFilterType;
    @FXML
    private ComboBox<String> cbLimit;
    @FXML
    private TableView<Product> productTable;
    @FXML
    private TableColumn<Product, String> codeCol;
    @FXML
    private TableColumn<Product, String> nameCol;
    @FXML
    private TableColumn<Product, String> colBarCode;
    @FXML
    private TableColumn<Product, String> jedinicaMereCol;
    @FXML
    private TableColumn<Product, Double> cenaCol;
    @FXML
    private TableColumn<Product, Boolean> tcActive;
    @FXML
    private Button btnActivate;

    /**
     * Assigned only by fillProductTable. loadTableProduct puts its result straight into the table
     * without storing it here.
     */
    private ObservableList<Product> productList = null;
    /**
     * Holds the active flag returned by the filter dialog and is passed unchanged to
     * getNewFilteredList.
     */
    private boolean active = true;
    /**
     * Holds the one text listener that filter() added, so the next call can detach it before
     * wrapping a new list. The listener added in initialize is separate and stays attached.
     */
    private ChangeListener<String> filterTextListener = null;

    /**
     * Each of these ID strings comes from the filter dialog with one trailing character.
     * fillProductTable drops that character or sends "-1" when the string is empty, so "3,7,"
     * becomes "3,7".
     */
    private String departmentIDS = "";
    private String pointOfSaleIDS = "";
    private String productTypeIDS = "";
    private String productCategoryIDS = "";
    private String aditionalFiledIDS = "";
    private String aditionalFiledDetailsIDS = "";
    private String vatIDS = "";
    /**
     * Starts at "-1" and is passed to getNewFilteredList as is, like the two fields below.
     */
    private String popustDozvoljen = "-1";
    private String merljiv = "-1";
    private String tezinski = "-1";

    public ProductsNewControllerTrgovina() {

    }

    /**
     * Only wires listeners and cell factories and loads no rows, since controller is still unset
     * here. Rows are first loaded in init.
     */
    public void initialize() {

        //--------------------- Editing cell table product -------------------------
        Callback<TableColumn<Product, Double>, TableCell<Product, Double>> cellFactory = new Callback<TableColumn<Product, Double>, TableCell<Product, Double>>() {
            public TableCell call(TableColumn<Product, Double> p) {
                // Each price cell is an EditingCell bound to this table, so a price can be typed
                // straight into the row.
                return (TableCell) new EditingCell(productTable);
            }
        };

        productTable.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Enter moves focus to the price cell of the selected row, so the next typing
                // edits that price.
                if (event.getCode().equals(KeyCode.ENTER)) {
                    productTable.getFocusModel().focus(productTable.getSelectionModel().getSelectedIndex(), cenaCol);
                }
            }
        });

        // Row factory (pop up AddUpdate screen on doubleclick
        productTable.setRowFactory(tableView -> {
            final TableRow<Product> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Two clicks on an empty filler row are ignored, so actionUpdate is never reached
                // without a row under the pointer.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    actionUpdate();
                }
            });
            return row;
        });

        //--------------------- Filter table Product ----------------------------
        tfFilter.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    // With a numeric limit, the search runs in the database query, so Enter
                    // reloads. With "Sve", the in-memory filter has already narrowed the rows and
                    // no reload happens.
                    if (!cbLimit.getSelectionModel().getSelectedItem().equals("Sve")) {
                        loadTableProduct();
                    }
                    //Set focus  and select Cena Column in productTable
                    productTable.requestFocus();

                    // When text was entered, the first row is selected and its price cell focused,
                    // so a search followed by Enter goes straight to price editing.
                    if (!tfFilter.getText().trim().equals("")) {
                        productTable.getSelectionModel().selectFirst();
                        productTable.getFocusModel().focus(productTable.getSelectionModel().getSelectedIndex(), cenaCol);
                    }
                }
            }
        });

        //---------------------Table Product----------------------------
        codeCol.setCellValueFactory(new PropertyValueFactory("code"));
        nameCol.setCellValueFactory(new PropertyValueFactory("name"));
        colBarCode.setCellValueFactory(new PropertyValueFactory("barcode"));
        jedinicaMereCol.setCellValueFactory(new PropertyValueFactory("UnitName"));
        cenaCol.setCellValueFactory(new PropertyValueFactory("price"));
        cenaCol.setCellFactory(cellFactory);
        cenaCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Product, Double>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<Product, Double> t) {
                // Compares the stored price with the new value rounded to 2 decimals. Stored 120.0
                // and entered 120.004 round to 120.0, so nothing is written or logged.
                if (t.getTableView().getItems().get(t.getTablePosition().getRow()).getPrice() != Settings.round(Double.valueOf(t.getNewValue()), 2)) { // Ne upisuje se cena u PriceListDetailse i Log za artikle koji nisu izmsnili vrednost cena
                    try {
                        Product p = t.getTableView().getItems().get((t.getTablePosition().getRow()));
                        // The new price goes into the price list active at this moment for the
                        // current object. Then a log entry records the product name and the old
                        // and new values.
                        PriceListDetailes.insertProductPriceTrgovina(
                                PriceList.getActive(LocalDateTime.now(),
                                        controller.getObject().getObjectID(),
                                        controller.getSettings().getConnection()),
                                p.getProductID(),
                                Settings.round(t.getNewValue(), 2),
                                controller.getSettings().getConnection());
                        Log.writeLog(controller.getUser(),
                                "Brza promena cene za artikal " + p.getName() + " sa " + t.getOldValue() + " na " + t.getNewValue(),
                                controller.getSettings().getConnection());
                    } catch (SQLException e) {
                        // A failed write is only printed, and the reload below still runs.
                        e.printStackTrace();
                    }

                    // Reloading swaps the edited row for what the database now holds and reruns
                    // the current limit and filter.
                    loadTableProduct();
                }
            }
        });

        // Values come from the product's Active property. init hides this column, but it still
        // renders if shown.
        tcActive.setCellValueFactory(new PropertyValueFactory("Active"));
        tcActive.setCellFactory(new Callback<TableColumn<Product, Boolean>, TableCell<Product, Boolean>>() {
            @Override
            public TableCell<Product, Boolean> call(TableColumn<Product, Boolean> column) {
                return new TableCell<Product, Boolean>() {
                    @Override
                    protected void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);

                        if (!empty) {
                            // Non-empty rows show "Ne" for false and "Da" for true. Empty rows get
                            // blank text, so recycled cells don't keep an old label.
                            if (!item) {
                                this.setText("Ne");
                            } else {
                                this.setText("Da");
                            }
                        } else {
                            this.setText("");
                        }
                    }
                };
            }
        });

        cbFilterType.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                tfFilter.setText("");
                // In init, selecting the first filter type fires this handler before cbLimit has
                // any items. The null check keeps that call from reaching loadTableProduct, which
                // reads the limit.
                if (cbLimit.getSelectionModel().getSelectedItem() != null) {
                    loadTableProduct();
                }
            }
        });

        btnActivate.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (productTable.getSelectionModel().getSelectedItem() != null) {
                    // Flips the flag on the selected Product and writes it through
                    // updateProductByActivity, then relabels the button to offer the opposite
                    // action.
                    productTable.getSelectionModel().getSelectedItem().setActive(!productTable.getSelectionModel().getSelectedItem().isActive());
                    productTable.getSelectionModel().getSelectedItem().updateProductByActivity(controller.getSettings().getConnection());
                    if (productTable.getSelectionModel().getSelectedItem().isActive()) {
                        btnActivate.setText("Deaktiviraj");
                    } else {
                        btnActivate.setText("Aktiviraj");
                    }
                }
                // A refresh makes the Da/Ne cell show the changed flag, because the table doesn't
                // observe it.
                productTable.refresh();
            }
        });

        // Keeps the button label in step with the newly selected product. With no selection, the
        // label is left as it was.
        productTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Product>() {
            @Override
            public void changed(ObservableValue<? extends Product> observable, Product before, Product after) {
                if (productTable.getSelectionModel().getSelectedItem() != null) {
                    if (productTable.getSelectionModel().getSelectedItem().isActive()) {
                        btnActivate.setText("Deaktiviraj");
                    } else {
                        btnActivate.setText("Aktiviraj");
                    }
                }
            }
        });

        cbLimit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Switching to "Sve" clears the search text first, so the full list is loaded and
                // text filtering then happens in memory.
                if (cbLimit.getSelectionModel().getSelectedItem().equals("Sve")) {
                    tfFilter.setText("");
                }
                loadTableProduct();
            }
        });

        tfFilter.textProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                // On each text change, this clears the selection and reruns filter(). The old
                // selection may no longer be among the visible rows.
                if (newValue != null || ((String)newValue).isEmpty()) {
                    productTable.getSelectionModel().clearSelection();
                    filter();
                }
            }
        });
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // For program kinds 4, 0 and 6, the default stylesheets are replaced with the retail
        // stylesheet.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        tcActive.setVisible(false);
        // Filter type is filled and selected before the limit box, so the guarded handler at the
        // filter type skips loading. The first real load below uses limit "100".
        cbFilterType.getItems().addAll(new String[]{"Sve", "Naziv", "Sifra", "Barkod"});
        cbFilterType.getSelectionModel().selectFirst();
        cbLimit.getItems().addAll(new String[]{"100", "1000", "Sve"});
        cbLimit.getSelectionModel().selectFirst();
        loadTableProduct();
    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void actionNew() {
        // A null selectedProduct opens the shared add and edit dialog with an empty product.
        HashMap<String, Object> hm = new HashMap<>();
        boolean fromInvoice = false;
        hm.put("controller", controller);
        hm.put("selectedProduct", null);
        hm.put("fromInvoice", fromInvoice);
        controller.showModalDialog("Dodavanje - Izmena artikla",
                ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT_NEW,
                hm,
                rootPane.getScene().getWindow());
        // Reloads after the dialog call returns, so a newly saved product appears.
        loadTableProduct();
    }

    @FXML
    private void actionUpdate() {
        // Without a selection, an alert is shown instead of the dialog. The table is reloaded in
        // both cases.
        if (productTable.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            hm.put("selectedProduct", productTable.getSelectionModel().getSelectedItem());
            hm.put("fromInvoice", false);
            controller.showModalDialog("Dodavanje - Izmena artikla", ScreensController.DIALOG_BACKOFFICE_ADD_PRODUCT_NEW, hm,
                    rootPane.getScene().getWindow());
        } else {
            controller.alert("Obavestenje", "Morate odabrati artikal iz tabele ako zelite da ga izmenite",
                    rootPane.getScene().getWindow());
        }
        loadTableProduct();
    }

    /**
     * "Sve" is sent as a limit of 100000000 and the search text is trimmed. The filter-dialog
     * fields are not used here, so a reload drops any dialog filter.
     */
    private void loadTableProduct() {
        productTable.setItems(Product.getNewTrgovinaList(controller,
                (cbLimit.getSelectionModel().getSelectedItem().equals("Sve") ? "100000000" : cbLimit.getSelectionModel().getSelectedItem()),
                cbFilterType.getSelectionModel().getSelectedItem(),
                tfFilter.getText().trim(),
                false));
        filter();
    }

    @FXML
    private void filterAction() {
        // The dialog writes its results back into hm. Only an OK result copies them into the
        // fields, so Cancel keeps the previous filter.
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        int res = controller.showModalDialog("Filtriraj", ScreensController.DIALOG_FILTER_PRODUCT, hm,
                rootPane.getScene().getWindow());
        if (res == ScreensController.MODAL_RESULT_OK) {
            departmentIDS = (String) hm.get("departmentIDS");
            pointOfSaleIDS = (String) hm.get("pointOfSaleIDS");
            productTypeIDS = (String) hm.get("productTypeIDS");
            productCategoryIDS = (String) hm.get("productCategoryIDS");
            aditionalFiledIDS = (String) hm.get("aditionalFiledIDS");
            aditionalFiledDetailsIDS = (String) hm.get("aditionalFiledDetailsIDS");
            vatIDS = (String) hm.get("vatIDS");
            active = (Boolean) hm.get("active");
            popustDozvoljen = (String) hm.get("popustDozvoljen");
            merljiv = (String) hm.get("merljiv");
            tezinski = (String) hm.get("tezinski");
            fillProductTable();
        }
    }

    private void fillProductTable() {
        // Clearing the text fires the text listener while the old rows are still shown. The new
        // rows are wrapped by the filter() call at the end.
        tfFilter.setText("");
        // A "-1" is sent for each empty ID list. Otherwise the trailing character is cut off
        // before the call.
        productList = Product.getNewFilteredList(
                departmentIDS.equals("") ? "-1" : departmentIDS.substring(0, departmentIDS.length() - 1),
                pointOfSaleIDS.equals("") ? "-1" : pointOfSaleIDS.substring(0, pointOfSaleIDS.length() - 1),
                productTypeIDS.equals("") ? "-1" : productTypeIDS.substring(0, productTypeIDS.length() - 1),
                productCategoryIDS.equals("") ? "-1" : productCategoryIDS.substring(0, productCategoryIDS.length() - 1),
                aditionalFiledIDS.equals("") ? "-1" : aditionalFiledIDS.substring(0, aditionalFiledIDS.length() - 1),
                aditionalFiledDetailsIDS.equals("") ? "-1" : aditionalFiledDetailsIDS.substring(0, aditionalFiledDetailsIDS.length() - 1),
                vatIDS.equals("") ? "-1" : vatIDS.substring(0, vatIDS.length() - 1),
                active,
                popustDozvoljen,
                merljiv,
                tezinski,
                controller);
        productTable.setItems(productList);
        filter();
    }

    /**
     * Does anything only when the limit is "Sve". Any other limit leaves the table on the plain
     * query result, which can't be sorted through a SortedList or filtered by keystroke.
     */
    private void filter() {
        if (cbLimit.getSelectionModel().getSelectedItem().equals("Sve")) {
            // This wraps whatever list the table currently shows. Each call replaces the previous
            // text listener on tfFilter with one for the new FilteredList.
            FilteredList<Product> filteredData = new FilteredList<>(productTable.getItems(), p -> true);
            // Detaching the previous listener stops older FilteredLists from getting predicate
            // updates once a new list is on screen.
            if (filterTextListener != null) {
                tfFilter.textProperty().removeListener(filterTextListener);
            }
            filterTextListener = (observable, oldValue, newValue) -> {
                filteredData.setPredicate(product -> {
                    // If filter text is empty, display all products.
                    if (newValue == null || newValue.isEmpty()) {
                        return true;
                    }
                    // Compare search text with all columns value.
                    String lowerCaseFilter = newValue.toLowerCase();
                    // The "all" type matches a substring in name, barcode or code. Name also
                    // matches a substring, but barcode and code must start with the text. So "12"
                    // matches code "5123" under all, but not under code.
                    if (cbFilterType.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_ALL)) {
                        if (product.getName() != null && product.getName().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        } else if (product.getBarcode() != null && product.getBarcode().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        } else if (product.getCode() != null && product.getCode().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } else if (cbFilterType.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_NAZIV)) {
                        if (product.getName() != null && product.getName().toLowerCase().contains(lowerCaseFilter)) {
                            return true;
                        }
                    } else if (cbFilterType.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_BARCODE)) {
                        if (product.getBarcode() != null && product.getBarcode().toLowerCase().startsWith(lowerCaseFilter)) {
                            return true;
                        }
                    } else if (cbFilterType.getSelectionModel().getSelectedItem().equals(ScreensController.FILTER_CODE)) {
                        if (product.getCode() != null && product.getCode().toLowerCase().startsWith(lowerCaseFilter)) {
                            return true;
                        }
                    }
                    // Rows also fail to match when the selected type equals none of the four
                    // constants.
                    return false; // Does not match.
                });
            };
            // The new FilteredList starts with a predicate that passes every row. It only narrows
            // when the text changes after this point.
            tfFilter.textProperty().addListener(filterTextListener);
            // 3. Wrap the FilteredList in a SortedList.
            SortedList<Product> sortedData = new SortedList<>(filteredData);
            // 4. Bind the SortedList comparator to the TableView comparator.
            sortedData.comparatorProperty().bind(productTable.comparatorProperty());
            // 5. Add sorted (and filtered) data to the table.
            productTable.setItems(sortedData);
        }
    }

    /**
     * Writes plst.txt into the configured plst folder in Cp1252, replacing any existing file. The
     * file is opened before its content is built.
     */
    @FXML
    public void createFile(ActionEvent actionEvent) {
        try {
            File file = new File(controller.getSettings().getPlstPath() + "/plst.txt");
            // Cp1252 cannot encode every character, and the encoder writes its replacement
            // character for those.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "Cp1252"));

            writer.write(generateFilePlst());

            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each record is the fields below joined with no separators, followed by the name padded to
     * 250 characters and CRLF. The width of each field depends on how GeneratePlstFile formats it.
     */
    private String generateFilePlst() {
        StringBuilder stringBuilder = new StringBuilder();


        for (GeneratePlstFile generatePlstFile : Barcode.getPlst(controller)) {

            stringBuilder
                    .append(generatePlstFile.getGroupDetartment())
                    .append(generatePlstFile.getCodeProduct())
                    .append(generatePlstFile.getTypeProduct())
                    .append(generatePlstFile.getNumberCountPackage())
                    .append(generatePlstFile.getPrice())
                    .append(generatePlstFile.getExpirationDate())
                    .append(generatePlstFile.getBarCode())
                    .append(genrateNameProduct(generatePlstFile.getNameProduct()));

            stringBuilder.append("\r\n");
            // Prints the length of everything built so far, not the length of this record.
            System.out.println(stringBuilder.toString().length());
        }

        return stringBuilder.toString();
    }

    /**
     * Each PLU line holds barcode, name and price, each followed by a tab, then the barcode again,
     * ending in CRLF. Nothing is padded.
     */
    private String generateFilePlu() {
        StringBuilder stringBuilder = new StringBuilder();

        for (GeneratePlstFile generatePlstFile : Barcode.getPlu(controller)) {
            stringBuilder
                    .append(generatePlstFile.getBarCode() + "\t")
                    .append(generatePlstFile.getNameProduct() + "\t")
                    .append(generatePlstFile.getPrice() + "\t")
                    .append(generatePlstFile.getBarCode());


            stringBuilder.append("\r\n");
            System.out.println(stringBuilder.toString().length());
        }

        return stringBuilder.toString();
    }


    /**
     * Returns null for null. Otherwise the text goes to UTF-8 bytes and is decoded with the
     * platform default charset. It is then encoded as ISO-8859-1 and decoded as US-ASCII, so any
     * byte above 127 becomes the replacement character.
     */
    private static String convertFromUtf8ToIso(String s) {
        if (s == null) {
            return null;
        }

        String out = new String(s.getBytes(StandardCharsets.UTF_8));
        byte[] buff = out.getBytes(StandardCharsets.ISO_8859_1);
        return new String(buff, StandardCharsets.US_ASCII);
    }

    /**
     * Right-pads the name with spaces to 250 characters, so "Hleb" (4) gets 246 spaces. Names of
     * 250 characters or more are kept whole. An empty name throws, which ends generateFilePlst,
     * and a null name fails on isEmpty.
     */
    private String genrateNameProduct(String nameProduct) {
        StringBuilder stringBuilder = new StringBuilder();
        if (nameProduct.isEmpty()) {
            throw new RuntimeException("Ime proizvoda je prazno");
        }
        stringBuilder.append(nameProduct);

        int length = nameProduct.length();

        for (int i = length; i < 250; i++) {
            stringBuilder.append(" ");
        }

        System.out.println(stringBuilder.length());

        return stringBuilder.toString();
    }

    /**
     * Writes plu.txt into the same folder as plst.txt and in the same Cp1252 encoding, using the
     * tab-separated lines from generateFilePlu.
     */
    @FXML
    public void createFileShide(ActionEvent actionEvent) {

        try {
            File file = new File(controller.getSettings().getPlstPath() + "/plu.txt");
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "Cp1252"));

            writer.write(generateFilePlu());

            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
