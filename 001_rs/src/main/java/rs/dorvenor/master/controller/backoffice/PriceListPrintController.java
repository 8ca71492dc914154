/*
 * Loads products with their prices into a table, narrowed by tax rate, product category and text,
 * then prints the shown rows through a JasperReports preview or exports them to a spreadsheet
 * file. setParameter shows the title of the price list active now for the current object and fills
 * both combo boxes, each headed by an id -1 entry, and showAction loads the table from the
 * database. Typing in the filter field narrows the loaded rows in memory by wrapping them once in
 * a filtered and sorted list; a new load drops that wrapper. Printing and export both work on
 * whatever rows the table currently shows.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

import javax.swing.filechooser.FileSystemView;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductCategory;
import rs.dorvenor.print.JRPrintPreviewPane;

public class PriceListPrintController implements ControlledScreen {

    private ScreensController controller;
    /**
     * Folder part of the last exported file's path, set by excelAction.
     */
    String pathWithoutName = null;
    /**
     * Null until the first text filter after a load; it then wraps the loaded list and is reused
     * on every later keystroke.
     */
    private FilteredList<Product> filteredData;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfFilter;
    @FXML
    private Label lblPriceList;
    @FXML
    private ComboBox<ProductCategory> cbProductCategory;
    @FXML
    private ComboBox<Vat> cbVat;
    @FXML
    private TableView<Product> tableProduct;
    @FXML
    private TableColumn<Product, String> columnProduct;
    @FXML
    private TableColumn<Product, String> columnPdv;
    @FXML
    private TableColumn<Product, String> columnCode;
    @FXML
    private TableColumn<Product, String> columnBarCode;
    @FXML
    private TableColumn<Product, String> columnType;
    @FXML
    private TableColumn<Product, Double> columnPrice;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // Program types 4 and 0 replace the default stylesheets with the two trgovina sheets.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
    }

    @Override
    public void setParameter(Object parameter) {
        // Takes the price list active at the current date and time for the current object and
        // shows its title.
        lblPriceList.setText(PriceList.getActive(Settings.LocalDateTimefromDate(new Date()), controller.getObject().getObjectID(), controller.getSettings().getConnection()).getTitle());

        loadProductTypeComboBox();
        loadVatComboBox();
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void initialize() {
        // Every change of the filter text reruns filter, which shows an alert while the table is
        // still empty.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                filter();
            }
        });
    }

    @FXML
    private void showAction() {
        loadProductTable();
    }

    @FXML
    private void printAction() {
        String reportFileName = "rs/dorvenor/backoffice/jasper/blagajna/PriceListPrint.jasper";

        ObservableList<Product> printingList = FXCollections.observableArrayList();
        // Collects the rows as currently shown, so the print follows the active filter and sort.
        for (Product product : tableProduct.getItems()) {
            // A missing barcode is replaced with Nema barkod on the product object itself, so the
            // table's product keeps that text after printing.
            if (product.getBarcode() == null) {
                product.setBarcode("Nema barkod");
            }

            printingList.add(product);
        }

        JRBeanCollectionDataSource beanColDataSource = new JRBeanCollectionDataSource(printingList);

        /**
         * Put here all parameters that you want to pass to report.
         */
        Map<String, Object> hm = new HashMap<>();
        // The memorandum path is a setting for the current point of sale; the report gets the path
        // only if it names an existing regular file, otherwise an empty string.
        File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        if (file.exists() && file.isFile()) {
            hm.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        } else {
            hm.put("memorandum", "");
        }

        try {
            // The compiled report is read from the classpath and filled with the parameter map and
            // the product beans; the result goes to a preview dialog under the key report.
            JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            JasperPrint jprint = JasperFillManager.fillReport(report, hm, beanColDataSource);

            JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(jprint);
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);

            controller.showModalDialog("Povrat", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
        } catch (JRException e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void excelAction() {
        FileChooser fileChooser = new FileChooser();
        // The save dialog starts in the home directory reported by Swing's FileSystemView and
        // offers a single extension filter.
        fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getAbsoluteFile());
        fileChooser.setTitle(controller.getBundle().getString("selectFileForExport"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xlsx"));

        File file = fileChooser.showSaveDialog(controller.getRoot().getScene().getWindow());

        // Nothing happens when the dialog is cancelled or no extension filter is selected.
        if (file != null && fileChooser.getSelectedExtensionFilter() != null && fileChooser.getSelectedExtensionFilter().getExtensions() != null) {
            List<String> selectedExtension = fileChooser.getSelectedExtensionFilter().getExtensions();
            // extensionLength becomes 4 or 5 only when the chosen filter lists one of these
            // upper-case patterns; otherwise it stays 0 and nothing is cut from the name.
            int extensionLength = 0;
            if (selectedExtension.contains("*.PDF") || selectedExtension.contains("*.CSV")) {
                extensionLength = 4;
            }
            if (selectedExtension.contains("*.XLSX") || selectedExtension.contains("*.DOCX")) {
                extensionLength = 5;
            }

            String nameWithoutExt = file.getName().substring(0, file.getName().length() - extensionLength);
            String pathWithoutExt = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - extensionLength);
            // Cuts the file name and its separator off the path: name list.xlsx and path
            // C:\x\list.xlsx with extensionLength 0 give lastIndexOf 5, so substring(0, 4) yields
            // C:\x.
            pathWithoutName = pathWithoutExt.substring(0, pathWithoutExt.lastIndexOf(nameWithoutExt) - 1);

            if (file != null) {
                String filePath = file.getAbsolutePath();
                if (!filePath.toUpperCase().endsWith(".CSV")) {
                    filePath += ".xml";
                }
            }

            // Writes the rows currently shown into that folder under the chosen file name, then
            // hands the same file to printFileFromPDF.
            Product.getPriceListToExcel(controller, tableProduct.getItems(), pathWithoutName, file.getName());
            controller.printFileFromPDF(file);
        }
    }

    private void loadProductTypeComboBox() {
        // An entry with id -1, not read from the database, heads the list and is selected; its id
        // goes into the product query as is.
        ProductCategory productCategory = new ProductCategory();
        productCategory.setProductCategoryID(-1);
        productCategory.setName("Sve kategorije");
        cbProductCategory.getItems().add(productCategory);
        cbProductCategory.getSelectionModel().select(0);

        for (ProductCategory pc : ProductCategory.getObeservableList(controller.getSettings().getConnection())) {
            cbProductCategory.getItems().add(pc);
        }
    }

    private void loadVatComboBox() {
        // Same pattern as the categories: an id -1 entry first and selected, then every tax rate
        // the query returns.
        Vat vat = new Vat();
        vat.setVatID(-1);
        vat.setName("Svi porezi");
        cbVat.getItems().add(vat);
        cbVat.getSelectionModel().select(0);

        for (Vat v : Vat.getObeservableList(controller.getSettings().getConnection())) {
            cbVat.getItems().add(v);
        }
    }

    private void loadProductTable() {
        tableProduct.getSelectionModel().clearSelection();
        // After a text filter the table holds a sorted view, which can't be cleared: it gets a new list.
        tableProduct.setItems(FXCollections.observableArrayList());
        // Dropping the wrapper makes the next filter call wrap the freshly loaded list instead of
        // the old one.
        filteredData = null;

        columnProduct.setCellValueFactory(new PropertyValueFactory<>("Name"));
        // PropertyValueFactory looks for a priceProperty() method first and falls back to a
        // getPrice() getter; the other columns resolve their names the same way.
        columnPrice.setCellValueFactory(new PropertyValueFactory<>("price"));
        columnPdv.setCellValueFactory(new PropertyValueFactory<>("VatName"));
        columnCode.setCellValueFactory(new PropertyValueFactory<>("Code"));
        columnBarCode.setCellValueFactory(new PropertyValueFactory<>("barcode"));
        columnType.setCellValueFactory(new PropertyValueFactory<>("categoryName"));

        // The query gets the trimmed filter text and the selected tax and category ids, which are
        // -1 for the leading entries; setParameter must have filled both combo boxes first.
        tableProduct.setItems(Product.getProductPriceList(controller, tfFilter.getText().trim(), cbVat.getSelectionModel().getSelectedItem().getVatID(), cbProductCategory.getSelectionModel().getSelectedItem().getProductCategoryID()));
    }

    private void filter() {
        // Runs when a wrapper already exists or the table has rows; otherwise the user is told to
        // load the table first.
        if (filteredData != null || !tableProduct.getItems().isEmpty()) {
            // The list is wrapped once in a filtered and then a sorted list so that column sorting
            // still works after filtering.
            if (filteredData == null) {
                filteredData = new FilteredList(tableProduct.getItems(), p -> true);

                SortedList<Product> sortedData = new SortedList<>(filteredData);
                // Binding to the table's comparator keeps header clicks sorting the filtered view.
                sortedData.comparatorProperty().bind(tableProduct.comparatorProperty());
                tableProduct.setItems(sortedData);
            }

            // The predicate is set from the current text each time filter runs.
            String newValue = tfFilter.getText();
            // An empty filter lets every row through; otherwise a row passes when any of the four
            // fields contains the text, so filter ab matches code AB-12.
            filteredData.setPredicate(product -> {
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                String lowerCaseFilter = newValue.toLowerCase();
                // Code, barcode, name and short name are all compared in lower case.
                if (product.getCode().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (product.getBarcode() != null && product.getBarcode().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (product.getName().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                } else if (product.getShortName().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }

                return false;
            });
        } else {
            controller.alert("Obavestenje", "Prvo popunite tabelu da biste mogli da vrsite pretragu.", rootPane.getScene().getWindow());
        }
    }
}
