/*
 * Builds a stock report screen: a table of products for one department as of a chosen date, loaded
 * on a background thread, with extra columns taken from "additional fields" the user ticks. init
 * fills the department list and a row of additional-field checkboxes. Ticking a field shows a tree
 * of its details. showTable and showTableFilter gather the ticked detail IDs into a
 * comma-separated string and query Product.getNewReceivingReport. On success, populateTable adds
 * one column per ticked field and filter wraps the list in a FilteredList/SortedList driven by
 * tfFilter. Totals, printing and both exports read table.getItems(), so they cover only the rows
 * the text filter currently shows.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.swing.filechooser.FileSystemView;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

/**
 * FXML Controller class
 */
public class StockReportBaseTableController implements ControlledScreen {

    /**
     * Set by setScreenParent and read by nearly every method for settings, the database
     * connection, dialogs and alerts, so it must be set before init or any action runs.
     */
    ScreensController controller;
    /**
     * Additional fields whose checkbox is ticked. populateTable turns them into extra columns, and
     * the load tasks pass the list to the report query.
     */
    ObservableList<AditionalField> aditionlFieldFilter = FXCollections.observableArrayList();
    /**
     * Rebuilt at each load from the ticked detail tree items as IDs each followed by a comma, e.g.
     * ticking details 3 and 7 gives "3,7,". The trailing comma is cut off before the query.
     */
    String aditionlFieldDetailsFilter = "";
    /**
     * Last loaded product list. It is assigned on the worker thread, read by the success handler,
     * and is the source that filter() wraps.
     */
    ObservableList<Product> list;
    /**
     * Columns added at runtime for additional fields. They are removed from the table before each
     * repopulation so that repeated loads do not stack duplicate columns.
     */
    ObservableList<TableColumn<Product, String>> columnList = FXCollections.observableArrayList();
    /**
     * One VBox per ticked additional field, with its id set to the field name. The uncheck branch
     * uses that id to find which box to take off the tile pane.
     */
    private ObservableList<VBox> fieldBoxes = FXCollections.observableArrayList();
    /**
     * Detail tree items from every tree that is shown. The load methods scan it for ticked items,
     * and unchecking a field removes that field's items from it.
     */
    private List<CheckBoxTreeItem<AditionalFieldDetails>> listAditionalFieldDetailsCheckBox = new ArrayList<>();
    /**
     * Directory part of the chosen export path. It is computed by pdfAction and excelAction and
     * handed to the Product export methods together with the bare file name.
     */
    String pathWithoutName = null;
    /**
     * Makes the three radio buttons mutually exclusive once init attaches them.
     */
    ToggleGroup rbGroup = new ToggleGroup();
    
    @FXML
    private BorderPane rootPane;
    @FXML
    private ComboBox<Department> cbDepartment;
    @FXML
    private TableView<Product> table;
    @FXML
    private TableColumn<Product, String> cKod,cBarKod,cArtikal,cJM;
    @FXML
    private TableColumn<Product, Double> cStanje, cReserve,cSrednjaCena,cSrednjaVrednost,cPoslednjaNCena, cPoslednjaNValue, cCena, cVrednost;

    @FXML
    private TextField tfFilter;
    /**
     * Listener installed by the latest filter() call. It is kept so the next call can detach it
     * first; otherwise each load would leave another listener filtering an older list.
     */
    private ChangeListener<String> filterListener;
    @FXML
    private Label lblFinansijskaVrednost;
    @FXML
    private Label lblAveragePurchaseValue;
    @FXML
    private Label lblRazlika;
    @FXML
    private HBox hBoxAditionalField;
    @FXML
    private TilePane tilePane;
    @FXML
    private CheckBox withoutZero,
            srednjaNcena,srednjaNvrednost,prodajnaNcena,prodajnaNvrednost,
            prodajnaCena,prodajnaVrednost;
    @FXML
    private RadioButton rbKod,rbBarkod,rbArtikal;
    
    @FXML
    private DatePicker dpTo;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    /**
     * Initializes the controller class.
     */
    public void initialize() {
        // PropertyValueFactory resolves each name to a Product property or getter.
        // makeHeaderWrappable then swaps each header for a wrapping label sized to the column.
        cKod.setCellValueFactory(new PropertyValueFactory<>("Code"));
        makeHeaderWrappable(cKod);
        cBarKod.setCellValueFactory(new PropertyValueFactory<>("barcode"));
        makeHeaderWrappable(cBarKod);
        cArtikal.setCellValueFactory(new PropertyValueFactory<>("Name"));
        makeHeaderWrappable(cArtikal);
        cJM.setCellValueFactory(new PropertyValueFactory<>("UnitName"));
        makeHeaderWrappable(cJM);
        cStanje.setCellValueFactory(new PropertyValueFactory<>("Stock"));
        makeHeaderWrappable(cStanje);
        cReserve.setCellValueFactory(new PropertyValueFactory<>("stockReservation"));
        makeHeaderWrappable(cReserve);
        cPoslednjaNCena.setCellValueFactory(new PropertyValueFactory<>("nabavnaCena"));
        makeHeaderWrappable(cPoslednjaNCena);
        cPoslednjaNValue.setCellValueFactory(new PropertyValueFactory<>("nabavnaCenaValue"));
        makeHeaderWrappable(cPoslednjaNValue);
        cSrednjaCena.setCellValueFactory(new PropertyValueFactory<>("srednjaNabavnaCena"));
        makeHeaderWrappable(cSrednjaCena);
        cSrednjaVrednost.setCellValueFactory(new PropertyValueFactory<>("srednjaNabavnaValue"));
        makeHeaderWrappable(cSrednjaVrednost);
        cCena.setCellValueFactory(new PropertyValueFactory<>("Price"));
        makeHeaderWrappable(cCena);
        cVrednost.setCellValueFactory(new PropertyValueFactory<>("valueLager"));
        makeHeaderWrappable(cVrednost);
        
        // Each price checkbox governs its value checkbox. Unticking the price also unticks and
        // disables the value box and hides both columns. Ticking it shows the price column and
        // only re-enables the value box, leaving it unticked.
        srednjaNcena.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                cSrednjaCena.setVisible(srednjaNcena.isSelected());
                if(!srednjaNcena.isSelected()){
                    srednjaNvrednost.setSelected(srednjaNcena.isSelected());
                    cSrednjaVrednost.setVisible(srednjaNvrednost.isSelected());
                }
                srednjaNvrednost.setDisable(!srednjaNcena.isSelected());
            }
        });
        
        // A value checkbox toggles only its own column, and it can only be clicked while its price
        // box is ticked.
        srednjaNvrednost.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                cSrednjaVrednost.setVisible(srednjaNvrednost.isSelected());
            }
        });
        
        // Same price/value coupling as above, for the columns bound to nabavnaCena and
        // nabavnaCenaValue.
        prodajnaNcena.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                cPoslednjaNCena.setVisible(prodajnaNcena.isSelected());
                if(!prodajnaNcena.isSelected()){
                    prodajnaNvrednost.setSelected(prodajnaNcena.isSelected());
                    cPoslednjaNValue.setVisible(prodajnaNvrednost.isSelected());
                }
                prodajnaNvrednost.setDisable(!prodajnaNcena.isSelected());
            }
        });
        
        prodajnaNvrednost.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                cPoslednjaNValue.setVisible(prodajnaNvrednost.isSelected());
            }
        });
        
        // Same coupling again, for the Price and valueLager columns.
        prodajnaCena.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                cCena.setVisible(prodajnaCena.isSelected());
                if(!prodajnaCena.isSelected()){
                    prodajnaVrednost.setSelected(prodajnaCena.isSelected());
                    cVrednost.setVisible(prodajnaVrednost.isSelected());
                }
                prodajnaVrednost.setDisable(!prodajnaCena.isSelected());
            }
        });
        
        prodajnaVrednost.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                cVrednost.setVisible(prodajnaVrednost.isSelected());
            }
        });
        
        // Every row gets a click handler. A double-click on a row that holds a product opens the
        // product card dialog for the selected product, department and date.
        table.setRowFactory(tv -> {
            TableRow<Product> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    HashMap<String, Object> hm = new HashMap<>();
                    hm.put("controller", controller);
                    hm.put("product", table.getSelectionModel().getSelectedItem());
                    hm.put("dateTo", dpTo.getValue());
                    hm.put("department", cbDepartment.getSelectionModel().getSelectedItem());
                    // The date is sent twice, as the raw LocalDate under "dateTo" and converted by
                    // Settings.fromLocalDate under "dateLagera".
                    hm.put("dateLagera", Settings.fromLocalDate(dpTo.getValue()));
                    int yesOrNo = controller.showModalDialog("Pregled robne kartice", ScreensController.DIALOG_ROBNA_KARTICA_DETALJI_ARTIKLA, hm, rootPane.getScene().getWindow());
                    // The selection is cleared only when the dialog returns MODAL_RESULT_OK; any
                    // other result leaves the row selected.
                    if (yesOrNo == ScreensController.MODAL_RESULT_OK) {
                       table.getSelectionModel().clearSelection();
                    }
                }
            });
            return row;
        });

    }

    /**
     * Method which is execute when controller is open
     */
    public void init() {
        // For program kinds 4, 0 and 6 the existing stylesheets are dropped and replaced by the
        // one stylesheet at this path.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        // select(0) runs on each pass, so the first department ends up selected. With no
        // departments the combo stays empty and has no selection.
        for (Department department : Department.getList(controller.getObject(), controller.getSettings().getConnection())) {
            cbDepartment.getItems().add(department);
            cbDepartment.getSelectionModel().select(0);
        }
        createCheckBoxAditionalField();
        // The report date starts at today, converted from java.util.Date through
        // Settings.fromDate.
        dpTo.setValue(Settings.fromDate(new Date()));
        
        rbKod.setToggleGroup(rbGroup);
        rbBarkod.setToggleGroup(rbGroup);
        rbArtikal.setToggleGroup(rbGroup);
    }

    @Override
    @SuppressWarnings("empty-statement")
    public void setParameter(Object parameter) {
    }

    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * Method which export report on pdf file.
     */
    @FXML
    private void pdfAction() {
        // Exports the shown rows to PDF. The path handling strips the extension and then the name:
        // for ".../reports/lager.pdf" with the *.PDF filter, extensionLength is 4, the name
        // becomes "lager", the path becomes ".../reports/lager", and cutting at lastIndexOf(name)
        // - 1 drops the separator to leave ".../reports".
        FileChooser fileChooser = new FileChooser();

        fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getAbsoluteFile());
        fileChooser.setTitle(
                controller.getBundle().getString(
                        "selectFileForExport"
                )
        );
        //Set extension filter
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("PDF files (*.pdf)", "*.PDF")
        );
        //Show save file dialog
        File file = fileChooser.showSaveDialog(controller.getRoot().getScene().getWindow());

        // A null file means the dialog was cancelled; nothing is written then.
        if (file != null
                && fileChooser.getSelectedExtensionFilter() != null
                && fileChooser.getSelectedExtensionFilter().getExtensions() != null) {
            List<String> selectedExtension = fileChooser.getSelectedExtensionFilter().getExtensions();
            int extensionLength = 0;
            if (selectedExtension.contains("*.PDF")
                    || selectedExtension.contains("*.CSV")) {
                extensionLength = 4;
            }
            if (selectedExtension.contains("*.XLSX")
                    || selectedExtension.contains("*.DOCX")) {
                extensionLength = 5;
            }
            String nameWithoutExt = file.getName().substring(0, file.getName().length() - extensionLength);
            String pathWithoutExt = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - extensionLength);
            pathWithoutName = pathWithoutExt.substring(0, pathWithoutExt.lastIndexOf(nameWithoutExt) - 1);
            
            // The PDF export always keeps only products with nonzero stock, taken from the
            // currently filtered and sorted rows, whatever the withoutZero checkbox says.
            ObservableList<Product> newList = FXCollections.observableArrayList();
            for (Product product : table.getItems()) {
                if (product.getStock() != 0) {
                    newList.add(product);
                }
                
            }
            
            // The export writes into pathWithoutName under the chosen file name, and the same File
            // is then handed to controller.printFileFromPDF.
            Product.getReceivingReportToPDF(controller, newList, pathWithoutName, file.getName());
            controller.printFileFromPDF(file);

        }
    }

    /**
     * Method which export report on excel file.
     */
    @FXML
    private void excelAction() {
        
        // Exports the shown rows to an Excel file. The only filter lists "*.xlsx" in lower case,
        // and List.contains is case-sensitive, so extensionLength stays 0. The name is kept whole,
        // and the directory is still found the same way: ".../reports/lager.xlsx" gives
        // ".../reports".
        FileChooser fileChooser = new FileChooser();

        fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getAbsoluteFile());
        fileChooser.setTitle(
                controller.getBundle().getString(
                        "selectFileForExport"
                )
        );
        //Set extension filter
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xlsx")
        );
        //Show save file dialog
        File file = fileChooser.showSaveDialog(controller.getRoot().getScene().getWindow());

        if (file != null
                && fileChooser.getSelectedExtensionFilter() != null
                && fileChooser.getSelectedExtensionFilter().getExtensions() != null) {
            List<String> selectedExtension = fileChooser.getSelectedExtensionFilter().getExtensions();
            int extensionLength = 0;
            if (selectedExtension.contains("*.PDF")
                    || selectedExtension.contains("*.CSV")) {
                extensionLength = 4;
            }
            if (selectedExtension.contains("*.XLSX")
                    || selectedExtension.contains("*.DOCX")) {
                extensionLength = 5;
            }
            String nameWithoutExt = file.getName().substring(0, file.getName().length() - extensionLength);
            String pathWithoutExt = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - extensionLength);
            pathWithoutName = pathWithoutExt.substring(0, pathWithoutExt.lastIndexOf(nameWithoutExt) - 1);
            
            ObservableList<Product> newList = FXCollections.observableArrayList();
            for (Product product : table.getItems()) {
                if (product.getStock() != 0) {
                    newList.add(product);
                }
                
            }
            
            if (file != null) {

                String filePath = file.getAbsolutePath();

                if (!filePath.toUpperCase().endsWith(".CSV")) {
                    filePath = filePath + ".xml";
                }

            }
            // When withoutZero is ticked, only rows with nonzero stock are exported; otherwise
            // every row the table currently shows is exported.
            if (withoutZero.isSelected()) {
                Product.getReceivingReportToExcel(controller, newList, pathWithoutName, file.getName());
                
            } else {
                Product.getReceivingReportToExcel(controller, table.getItems(), pathWithoutName, file.getName());
            }
            // After writing, the file goes to controller.printFileFromPDF, as in the PDF export.
            controller.printFileFromPDF(file);

        }
    }

    /**
     * Method which poplate table with data.
     *
     * @param list data, that is set in table
     */
    private void populateTable(ObservableList<Product> list) {
        // Builds "id," per ticked field, e.g. fields 2 and 5 give "2,5,", and cuts the last comma
        // for getListWithFilter. With nothing ticked the string is empty and substring(0, -1)
        // throws. That exception is a subclass of IndexOutOfBoundsException, so the catch below
        // skips all extra columns.
        String filter = "";
        if (!aditionlFieldFilter.isEmpty()) {
            for (AditionalField field : aditionlFieldFilter) {
                filter = filter + field.getAditionalFieldID() + ",";
            }
        }
        try {
            ObservableList<AditionalField> aditionalFieldList = AditionalField.getListWithFilter(filter.substring(0, filter.length() - 1), controller.getSettings().getConnection());

            for (int i = 0; i < aditionalFieldList.size(); i++) {
                // A final copy of i is needed because the anonymous cell factory captures it to
                // pick this column's field later.
                final int num = i;
                TableColumn<Product, String> column = new TableColumn<>(aditionalFieldList.get(i).getName());
                // The factory runs each time a cell needs a value. It fetches the product's detail
                // for this field from the database and exposes its Name as a JavaBean string
                // property. A missing detail (NullPointerException) or a missing getter gives an
                // empty cell instead of an error.
                column.setCellValueFactory(
                        new Callback<TableColumn.CellDataFeatures<Product, String>, ObservableValue<String>>() {
                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<Product, String> param) {
                        try {
                            return JavaBeanStringPropertyBuilder.create().bean(AditionalFieldDetails.getByProductID(param.getValue().getProductID(), aditionalFieldList.get(num).getAditionalFieldID(), controller.getSettings().getConnection())).name("Name").build();
                        } catch (NoSuchMethodException | NullPointerException ex) {
                            return null;
                        }
                    }
                }
                );
                column.setResizable(true);
                column.setMinWidth(80);
                column.setPrefWidth(80);
                column.setMaxWidth(1000);
                column.setEditable(true);
                column.setSortable(true);
                column.setSortType(TableColumn.SortType.ASCENDING);
                // Recorded in columnList so the next successful load removes this column before
                // adding fresh ones.
                columnList.add(column);
                table.getColumns().add(column);
            }
        } catch (IndexOutOfBoundsException ex) {
        }

        // The raw list is shown first; filter() later replaces it with a sorted, filtered view.
        // Clearing tfFilter resets the local text filter, though showTableFilter has already sent
        // that text to the query.
        table.setItems(list);
        tfFilter.setText("");
        // Totals are computed here over the whole loaded list; the filter listener recomputes them
        // over the visible rows.
        sumVrednostArtikala();
    }

    /**
     * Calculate total value in inventory
     */
    private void sumVrednostArtikala() {
        // Sums stock times Price and stock times NabavnaCena over the shown rows, then shows their
        // difference. Example: a product with stock 3, price 120 and nabavnaCena 100 adds 360 and
        // 300, giving a difference of 60.
        double vrednost = 0;
        double purchaseValue = 0;
        for (Product product : table.getItems()) {
            vrednost += (product.getPrice() * product.getStock());
            purchaseValue += (product.getNabavnaCena() * product.getStock());
        }
        // All three labels use Settings.getNumberFormat(2, false), i.e. two decimals.
        lblFinansijskaVrednost.setText(Settings.getNumberFormat(2, false).format(vrednost));
        lblAveragePurchaseValue.setText(Settings.getNumberFormat(2, false).format(purchaseValue));
        lblRazlika.setText(Settings.getNumberFormat(2, false).format(vrednost - purchaseValue));

    }

    /**
     * Method which create checkbox for each additional field
     */
    private void createCheckBoxAditionalField() {
        // Only fields flagged isBackoffice get a checkbox. Each checkbox is 150 wide in
        // hBoxAditionalField, and its listener shows or removes that field's detail tree.
        ObservableList<AditionalField> aditionalFieldList = AditionalField.getList(controller.getSettings().getConnection());

        for (int i = 0; i < aditionalFieldList.size(); i++) {
            final int index = i;
            if (aditionalFieldList.get(i).isBackoffice()) {
                CheckBox checkBox = new CheckBox(aditionalFieldList.get(i).getName());
                checkBox.setPrefWidth(150);
                hBoxAditionalField.getChildren().add(checkBox);
                // Ticking first unticks every other field checkbox, which runs their own listeners
                // and removes their filters and trees, so only one field is active at a time. The
                // field is then added to the filter and its tree is shown.
                checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable,
                            Boolean oldValue, Boolean newValue) {
                        System.out.println(checkBox.getText());
                        // The field is looked up by the checkbox's text, so the match depends on
                        // that display name.
                        AditionalField aField = AditionalField.getByName(checkBox.getText(), controller.getSettings().getConnection());

                        if (newValue) {
                            deselctAllCb(checkBox, hBoxAditionalField);
                            aditionlFieldFilter.add(aField);
                            TreeView<AditionalFieldDetails> treeView = new TreeView<>();
                            treeView.setId(aField.getName());
                            // Cells show the detail's name and get a checkbox from
                            // CheckBoxTreeCell; empty cells keep no text.
                            treeView.setCellFactory(tree -> new CheckBoxTreeCell<AditionalFieldDetails>() {
                        @Override
                        public void updateItem(AditionalFieldDetails item, boolean empty) {
                            super.updateItem(item, empty);
                            if (item != null) {
                                setText(item.getName());
                            }
                        }
                    });

                            // The hidden root holds a placeholder detail carrying only the field
                            // name. The real details are its children.
                            CheckBoxTreeItem<AditionalFieldDetails> treeItem = new CheckBoxTreeItem<>();
                            AditionalFieldDetails afd = new AditionalFieldDetails();
                            afd.setName(aField.getName());
                            treeItem.setValue(afd);
                            // The details come from the field at the captured index, not from the
                            // name lookup above.
                            for (AditionalFieldDetails aditionalFieldDetails : AditionalFieldDetails.getListByAditionalFieldID(aditionalFieldList.get(index).getAditionalFieldID(), controller.getSettings().getConnection())) {
                                CheckBoxTreeItem<AditionalFieldDetails> afdmenu = new CheckBoxTreeItem<>();
                                afdmenu.setValue(aditionalFieldDetails);
                                // Independent items do not propagate their checked state to the
                                // parent or siblings, so each detail is ticked on its own.
                                afdmenu.setIndependent(true);
                                treeItem.getChildren().add(afdmenu);
                                // Registering the item lets showTable and showTableFilter see
                                // whether it is ticked.
                                listAditionalFieldDetailsCheckBox.add(afdmenu);
                            }
                            treeView.setPrefWidth(250);
                            treeView.setRoot(treeItem);
                            treeView.setShowRoot(false);
                            Label label = new Label(treeView.getId());
                            VBox vBox = new VBox();
                            vBox.setId(aField.getName());
                            vBox.setPadding(new Insets(0, 0, 40, 0));
                            vBox.getChildren().add(label);
                            vBox.getChildren().add(treeView);
                            // Tree boxes appear in tilePane, and loading a report hides the pane
                            // again.
                            tilePane.setVisible(true);
                            tilePane.getChildren().add(vBox);
                            fieldBoxes.add(vBox);

                        } else {
                            // On untick the field leaves the filter. Its VBox is found by id, and
                            // its tree's items are pruned from listAditionalFieldDetailsCheckBox.
                            // Child 1 of the VBox is the TreeView because the label was added
                            // first.
                            aditionlFieldFilter.remove(aField);
                            if (!fieldBoxes.isEmpty()) {
                                for (VBox fieldBox : fieldBoxes) {
                                    if (fieldBox.getId().equals(aField.getName())) {
                                        Iterator<CheckBoxTreeItem<AditionalFieldDetails>> iterator = listAditionalFieldDetailsCheckBox.iterator();
                                        while (iterator.hasNext()) {
                                            if (((TreeView<?>) fieldBox.getChildren().get(1)).getRoot().getChildren().contains(iterator.next())) {
                                                iterator.remove();
                                            }
                                        }

                                        tilePane.getChildren().remove(fieldBox);
                                    }
                                }
                            }

                        }
                    }
                }
                );
                hBoxAditionalField.setPadding(new Insets(0, 10, 10, 10));
            }
        }
    }

    /**
     * Method which show table with report
     */
    @FXML
    private void showTable() {
        // Loads the report with every ticked detail. The query runs on a new thread behind an info
        // stage; success and failure handlers run on the FX thread.
        aditionlFieldDetailsFilter = "";
        tilePane.setVisible(false);
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje artikala u toku.", rootPane.getScene().getWindow());
        for (CheckBoxTreeItem<AditionalFieldDetails> ti : listAditionalFieldDetailsCheckBox) {
            if (ti.isSelected()) {
                aditionlFieldDetailsFilter = aditionlFieldDetailsFilter + ti.getValue().getAditionalFieldDetailsID() + ",";
            }
        }
        
        Task<ObservableList<Product>> loadingTask = new Task<ObservableList<Product>>() {
            @Override
            protected ObservableList<Product> call() throws Exception {
                LocalDate now = LocalDate.now();
                try {
                        
                        // The trailing comma is cut from the detail IDs. With no detail ticked the
                        // string is empty, substring(0, -1) throws, and the catch repeats the call
                        // with the empty string. In this call the four middle flags are fixed to
                        // true. In the fallback, the second and fourth come from srednjaNvrednost
                        // and prodajnaNvrednost.
                        list = Product.getNewReceivingReport(
                            tfFilter.getText(),
                            aditionlFieldFilter,
                            aditionlFieldDetailsFilter.substring(0, aditionlFieldDetailsFilter.length() - 1), controller,
                            cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(),
                            dpTo.getValue(),
                            rbKod.isSelected(),
                            rbBarkod.isSelected(),
                            rbArtikal.isSelected(),
                            true,
                            true,
                            true,
                            true,
                            prodajnaCena.isSelected(),
                            prodajnaVrednost.isSelected());
                } catch (StringIndexOutOfBoundsException ex) {
                    list = Product.getNewReceivingReport(
                            tfFilter.getText(),
                            aditionlFieldFilter,
                            aditionlFieldDetailsFilter, controller,
                            cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(),
                            dpTo.getValue(),
                             rbKod.isSelected(),
                            rbBarkod.isSelected(),
                            rbArtikal.isSelected(),
                            true,
                            srednjaNvrednost.isSelected(),
                            true,
                            prodajnaNvrednost.isSelected(),
                            prodajnaCena.isSelected(),
                            prodajnaVrednost.isSelected());
                }

                return list;
            }
        };
        // The previous run's additional-field columns are removed before populateTable adds the
        // new set. filter() then installs the text filter and sorted view over the new list.
        loadingTask.setOnSucceeded(event -> {
            taskUpdateStage.hide();
            if (!columnList.isEmpty()) {
                for (TableColumn<Product, String> column : columnList) {
                    table.getColumns().remove(column);
                }
            }
            populateTable(list);
            table.setVisible(true);
            filter();

        });
        // On failure the info stage is closed and an alert shown; the listener below prints the
        // exception's stack trace.
        loadingTask.setOnFailed(event -> {
            taskUpdateStage.hide();
            controller.alert("Obaveštenje", "Neuspešno učitavanje", rootPane.getScene().getWindow());
        });
        loadingTask.exceptionProperty().addListener((obs, old, newValue) -> {
            if (newValue != null) {
                newValue.printStackTrace();
            }
        });
        new Thread(loadingTask).start();
    }
    
    /**
     * Method which show table with article which match filter from table
     */
    @FXML
    private void showTableFilter() {
        // Same load as showTable, but it requires search text: tfFilter goes into the query, and
        // all six column flags come from their checkboxes. With empty text only an alert is shown.
        if (!tfFilter.getText().equals("")) {
            aditionlFieldDetailsFilter = "";
            tilePane.setVisible(false);
            Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje artikala u toku.", rootPane.getScene().getWindow());
            for (CheckBoxTreeItem<AditionalFieldDetails> ti : listAditionalFieldDetailsCheckBox) {
                if (ti.isSelected()) {
                    aditionlFieldDetailsFilter = aditionlFieldDetailsFilter + ti.getValue().getAditionalFieldDetailsID() + ",";
                }
            }
            
            Task<ObservableList<Product>> loadingTask = new Task<ObservableList<Product>>() {
                @Override
                protected ObservableList<Product> call() throws Exception {
                    LocalDate now = LocalDate.now();
                    try {
                       
                        // The same comma trimming and empty-string fallback apply as in showTable;
                        // here both calls pass identical flags.
                        list = Product.getNewReceivingReport(
                            tfFilter.getText(),
                            aditionlFieldFilter,
                            aditionlFieldDetailsFilter.substring(0, aditionlFieldDetailsFilter.length() - 1), controller,
                            cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(),
                            dpTo.getValue(),
                            rbKod.isSelected(),
                            rbBarkod.isSelected(),
                            rbArtikal.isSelected(),
                            srednjaNcena.isSelected(),
                            srednjaNvrednost.isSelected(),
                            prodajnaNcena.isSelected(),
                            prodajnaNvrednost.isSelected(),
                            prodajnaCena.isSelected(),
                            prodajnaVrednost.isSelected());
                    } catch (StringIndexOutOfBoundsException ex) {
                        list = Product.getNewReceivingReport(
                            tfFilter.getText(),
                            aditionlFieldFilter,
                            aditionlFieldDetailsFilter, controller,
                            cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID(),
                            dpTo.getValue(),
                            rbKod.isSelected(),
                            rbBarkod.isSelected(),
                            rbArtikal.isSelected(), 
                            srednjaNcena.isSelected(), 
                            srednjaNvrednost.isSelected(),
                            prodajnaNcena.isSelected(),
                            prodajnaNvrednost.isSelected(),
                            prodajnaCena.isSelected(),
                            prodajnaVrednost.isSelected());
                    }
                    
                    return list;
                }
            };
            // This success path matches showTable: old dynamic columns out, repopulate, then
            // reinstall the filtered, sorted view.
            loadingTask.setOnSucceeded(event -> {
                taskUpdateStage.hide();
                if (!columnList.isEmpty()) {
                    for (TableColumn<Product, String> column : columnList) {
                        table.getColumns().remove(column);
                    }
                }
                populateTable(list);
                table.setVisible(true);
                filter();
                
            });
            loadingTask.setOnFailed(event -> {
                taskUpdateStage.hide();
                controller.alert("Obaveštenje", "Neuspešno učitavanje", rootPane.getScene().getWindow());
            });
            loadingTask.exceptionProperty().addListener((obs, old, newValue) -> {
                if (newValue != null) {
                    newValue.printStackTrace();
                }
            });
            new Thread(loadingTask).start();
        } else {
            controller.alert("Obavestenje", "Morate uneti podatak koji zelite da pretrazite, polje ne moze piti prazno", rootPane.getScene().getWindow());
        }
    }

    /**
     * Method for search database or objects by parameters
     */
    private void filter() {
        // 1. Wrap the ObservableList in a FilteredList (initially display all data).
        FilteredList<Product> filteredData = new FilteredList<>(list, p -> true);

        // 2. Set the filter Predicate whenever the filter changes.
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        // The predicate is rebuilt on every keystroke. A product matches when its name, short
        // name, code or barcode contains the text, case-insensitively. Example: "ab" matches code
        // "XAB1".
        filterListener = (observable, oldValue, newValue) -> {
            filteredData.setPredicate(product -> {
                // If filter text is empty, display all products.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Compare name, short name, code and barcode of every product with filter text.
                String lowerCaseFilter = newValue.toLowerCase();

                // Each field check sits in its own try block, so a null field only skips that
                // comparison; the remaining fields are still tried.
                try {
                    if (product.getName().toLowerCase().contains(lowerCaseFilter)) {
                        return true; // Filter matches name.
                    }
                } catch (NullPointerException ex) {
                }
                try {
                    if (product.getShortName().toLowerCase().contains(lowerCaseFilter)) {
                        return true; // Filter matches short name.
                    }
                } catch (NullPointerException ex) {
                } try {
                    if (product.getCode().toLowerCase().contains(lowerCaseFilter)) {
                        return true; // Filter matches code.
                    }
                } catch (NullPointerException ex) {
                }
                try {
                    if(product.getBarcode().toLowerCase().contains(lowerCaseFilter)){
                        return true;
                    }
                } catch (NullPointerException ex) {
                }

                return false; // No match found.
            });
            // Runs after the predicate changes, so the totals cover only the rows still visible,
            // because table.getItems() is the sorted view at that point.
            sumVrednostArtikala();
        };
        tfFilter.textProperty().addListener(filterListener);

        // 3. Wrap the FilteredList in a SortedList. 
        SortedList<Product> sortedData = new SortedList<>(filteredData);

        // 4. Bind the SortedList comparator to the TableView comparator.
        sortedData.comparatorProperty().bind(table.comparatorProperty());

        // 5. Add sorted (and filtered) data to the table.
        table.setItems(sortedData);
    }

    /**
     * Method which print table
     */
    @FXML
    private void printAction() {
        // Prints the shown rows through a compiled report loaded from the classpath. With
        // withoutZero ticked, rows with zero stock are left out.
        String reportFileName = "rs/dorvenor/backoffice/jasper/blagajna/LagerLista.jasper";
        JRBeanCollectionDataSource beanColDataSource;
        ObservableList<Product> dataList = FXCollections.observableArrayList(); 
        for (Product product : table.getItems()) {
            if (product.getStock() != 0) {
                dataList.add(product);
            }
        }
        if (withoutZero.isSelected()) {
            beanColDataSource = new JRBeanCollectionDataSource(dataList);
        } else {
            beanColDataSource = new JRBeanCollectionDataSource(table.getItems());
        }

        Map<String, Object> hm = new HashMap<>();

        // The memorandum parameter carries the configured path only when it names an existing
        // regular file; otherwise the report gets an empty string.
        File file = new File(
                controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale())
        );
        if (file.exists() && file.isFile()) {
            hm.put(
                    "memorandum",
                    controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale())
            );
        } else {
            hm.put("memorandum", "");
        }
        JasperReport report;
        try {
            // JRLoader reads the compiled report and JasperFillManager fills it with the bean
            // collection. The result is shown in a print-preview dialog; a JRException only prints
            // its stack trace and nothing is shown.
            report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            JasperPrint jprint = JasperFillManager.fillReport(report, hm, beanColDataSource);
            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            controller.showModalDialog("Povrat", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());

        } catch (JRException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method which makes the table column header text wrappable
     *
     * @param col table column
     */
    private void makeHeaderWrappable(TableColumn<?, ?> col) {
        // The header becomes a wrapping label inside a StackPane whose width follows the column
        // width minus 1. As the column is resized, the label rewraps within it.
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
     * Deselects every check box in the given box except the one with the same text as cb
     */
    public void deselctAllCb(CheckBox cb, HBox hb) {
        // Each child is cast to CheckBox, so the box must hold only checkboxes. Boxes are compared
        // by text, so one with the same text as cb stays ticked. Unticking a box runs its
        // selection listener, which removes that field's filter and tree.
        ObservableList<Node> list = hb.getChildren();
        for (int i = 0; i < list.size(); i++) {
            CheckBox child = (CheckBox) list.get(i);
            if (!cb.getText().equals(child.getText())) {
                child.setSelected(false);
            }

        }
    }

}
