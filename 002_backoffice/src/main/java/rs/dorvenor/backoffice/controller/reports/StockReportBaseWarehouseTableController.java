/*
 * Builds a stock report screen for one chosen central warehouse. `init` fills the warehouse combo
 * and adds one checkbox per additional product field. Checking a box records the field and opens a
 * panel of detail checkboxes. `showTable` loads products on a background thread using the filter
 * text, the checked fields and the checked detail IDs. It then rebuilds one extra column per
 * checked field and wraps the result in a filtered, sortable view whose quantity and value totals
 * follow the code/barcode filter. `setScreenParent` must run before `init`, since almost every
 * method reads `controller`. The PDF and Excel exports read whatever rows the table currently
 * shows.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.Product;

public class StockReportBaseWarehouseTableController implements ControlledScreen {

    /**
     * Screen manager set by `setScreenParent`; it supplies settings, the database connection,
     * dialogs and alerts.
     */
    ScreensController controller;
    /**
     * Additional fields whose checkbox is ticked, kept in tick order; checkbox listeners add and
     * remove entries, `showTable` passes the list to the product query and `populateTable` builds
     * one column per entry.
     */
    ObservableList<AditionalField> aditionlFieldFilter = FXCollections.observableArrayList();
    /**
     * Comma-separated IDs of the ticked detail items, rebuilt from scratch on each `showTable`
     * call; it is built with a trailing comma that is cut off before the query.
     */
    String aditionlFieldDetailsFilter = "";
    /**
     * Last product list loaded by `showTable`; the background task writes it and the success
     * handler then passes it to `populateTable` and `filter`.
     */
    ObservableList<Product> list;
    /**
     * Extra per-field columns added by `populateTable`; `showTable` removes these from the table
     * before new ones are built, so repeated loads do not stack duplicate columns.
     */
    ObservableList<TableColumn<Product, String>> columnList = FXCollections.observableArrayList();
    /**
     * Panels created for ticked fields, each with its id set to the field name so unticking can
     * find its own panel.
     */
    private ObservableList<VBox> fieldBoxes = FXCollections.observableArrayList();
    /**
     * Every detail tree item currently built for a ticked field; `showTable` reads their selection
     * and unticking a field removes that field's items.
     */
    private List<CheckBoxTreeItem<AditionalFieldDetails>> listAditionalFieldDetailsCheckBox = new ArrayList<>();

    //region /** FXML param */
    @FXML
    private BorderPane rootPane;
    @FXML
    private ComboBox<WarehouseCentral> cbWarehouse;
    @FXML
    private TableView<Product> table;
    @FXML
    private TableColumn<Product, String> cKod;
    @FXML
    private TableColumn<Product, String> cBarKod;
    @FXML
    private TableColumn<Product, String> cArtikal;
    @FXML
    private TableColumn<Product, String> cJM;
    @FXML
    private TableColumn<Product, String> cCena;
    @FXML
    private TableColumn<Product, String> cStanje;
    @FXML
    private TableColumn<Product, String> cVrednost;
    @FXML
    private TextField tfFilter;
    /**
     * Held so `filter` can detach the listener from the previous load; otherwise each old listener
     * would keep filtering a stale list on every keystroke.
     */
    private ChangeListener<String> filterListener;
    @FXML
    private Label lblFinansijskaVrednost;
    @FXML
    private Label lblKolicinaSum;

    @FXML
    private HBox hBoxAditionalField;
    @FXML
    private TilePane tilePane;
    //endregion

    @Override
    public void setScreenParent(ScreensController screenPage) {
        // Must be called before `init`, which uses the controller right away.
        controller = screenPage;
    }

    /**
     * Installs a row factory so a double click on a row opens the stock card dialog for the
     * selected product. The controller is read only at click time, so it may still be unset when
     * this runs.
     */
    public void initialize() {

        table.setRowFactory(tv -> {
            TableRow<Product> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // The empty-row check stops blank filler rows below the data from opening the
                // dialog with no product.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    // The dialog receives the screen manager and the selected product under these
                    // two keys.
                    HashMap<String, Object> hm = new HashMap<>();
                    hm.put("controller", controller);
                    hm.put("product", table.getSelectionModel().getSelectedItem());

                    int yesOrNo = controller.showModalDialog("Pregled robne kartice",
                            ScreensController.DIALOG_ROBNA_KARTICA_SKLADISTA_DETALJI_ARTIKLA,
                            hm, rootPane.getScene().getWindow());

                    // The selection is cleared only when the dialog returns the OK result.
                    if (yesOrNo == ScreensController.MODAL_RESULT_OK) {
                        table.getSelectionModel().clearSelection();
                    }
                }
            });
            return row;
        });
    }

    @Override
    public void init() {
        //region  STYLE SETUP
        if (controller.getVrstaPrograma() == 4 ||
                controller.getVrstaPrograma() == 0 ||
                controller.getVrstaPrograma() == 6) {
            // Existing sheets are cleared first so only the shop stylesheet applies for these
            // program types.
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        //endregion

        //region *** WAREHOUSE INITIALIZATION ***
        for (WarehouseCentral w : WarehouseCentral.getList(controller)) {
            // After each add the first entry is selected, so the first warehouse ends up selected;
            // with no warehouses the combo stays empty.
            cbWarehouse.getItems().add(w);
            if (!cbWarehouse.getItems().isEmpty()) {
                cbWarehouse.getSelectionModel().select(0);
            }
        }
        //endregion

        createCheckBoxAditionalField();
    }

    /**
     * Parameters passed to this screen are ignored.
     */
    @Override
    public void setParameter(Object parameter) {
    }

    @Override
    public Object getParameter() {
        // The screen hands no parameter back.
        return null;
    }

    /**
     * ************************************************************************
     * <b>BEGIN PDF METHODS</b>
     * ************************************************************************
     **/
    @FXML
    private void pdfAction() {
        // The info stage stays up while the export runs; both the task body and the handlers hide
        // it.
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.", rootPane.getScene().getWindow());

        Task<Void> creatingReport = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Exports `table.getItems()`, which after a load is the sorted, filtered view, so
                // the PDF matches the visible rows.
                Product.getReceivingReportToPDF(controller, table.getItems(), controller.getSettings().getJasperToPDF(), "Lager");
                // The stage is hidden from the FX thread here as well as in the success handler.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        taskUpdateStage.hide();
                    }
                });
                return null;
            }
        };
        new Thread(creatingReport).start();
        creatingReport.setOnSucceeded(event -> {
            taskUpdateStage.hide();
        });
        // Any exception thrown by the export ends here, and the user sees an alert.
        creatingReport.setOnFailed(event -> {
            taskUpdateStage.hide();
            controller.alert("Greška prilikom upisa u bazu!", "Došlo je do greške prilikom izdavanja izveštaja. ", rootPane.getScene().getWindow());
        });
    }

    @FXML
    private void excelAction() {
        // Same flow as `pdfAction`, but it writes Excel and then offers to open the file.
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.", rootPane.getScene().getWindow());

        Task<Void> creatingReport = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Product.getReceivingReportToExcel(controller, table.getItems(), controller.getSettings().getJasperToPDF(), "Lager");
                // Dialogs and the file chooser must run on the FX thread, so the follow-up runs
                // after the export finishes, inside `runLater`.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        taskUpdateStage.hide();

                        int pitanje = controller.yesNoDialog("Pitanje", "Da li zelite da prikazete lager listu", rootPane.getScene().getWindow());
                        if (pitanje == ScreensController.MODAL_RESULT_YES) {
                            FileChooser fileChooser = new FileChooser();
                            fileChooser.setTitle("Open Lager List");
                            // Suggests the LagerLista.xlsx name inside the export directory taken
                            // from the settings.
                            fileChooser.setInitialFileName(controller.getSettings().getJasperToPDF() + File.separator + "LagerLista.xlsx");

                            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("XML files (*.xlsx)", "*.xlsx", "*.xls");
                            fileChooser.getExtensionFilters().add(extFilter);

                            File userDirectory = new File(controller.getSettings().getJasperToPDF() + File.separator);
                            // If the export directory cannot be read, the chooser starts at the C:
                            // root instead.
                            if (!userDirectory.canRead()) {
                                userDirectory = new File("c:/");
                            }
                            fileChooser.setInitialDirectory(userDirectory);
                            File chosenFile = fileChooser.showOpenDialog(null);

                            // The file the user picked in the chooser is passed on to be printed.
                            controller.printFileFromPDF(chosenFile);
                        }
                    }
                });
                return null;
            }
        };
        new Thread(creatingReport).start();
        creatingReport.setOnSucceeded(event -> {
            taskUpdateStage.hide();
        });
        creatingReport.setOnFailed(event -> {
            taskUpdateStage.hide();
            controller.alert("Greška prilikom upisa u bazu!", "Došlo je do greške prilikom izdavanja izveštaja. ", rootPane.getScene().getWindow());
        });
    }

    /**
     * ************************************************************************
     * <b>END PDF METHODS</b>
     * ************************************************************************
     **/


    /**
     * ************************************************************************
     * <b>BEGIN TABLE METHODS</b>
     * ************************************************************************
     **/
    @SuppressWarnings("unchecked")
    private void populateTable(ObservableList<Product> list) {
        // Clears the rows of the table's current items list; the columns themselves are handled by
        // `showTable`.
        table.getItems().clear();
        // `PropertyValueFactory` finds each value through a matching property or getter on
        // `Product`, for example "Stock" through a stock property or `getStock`. The value column
        // shows the price.
        cKod.setCellValueFactory(new PropertyValueFactory("Code"));
        cBarKod.setCellValueFactory(new PropertyValueFactory("barcode"));
        cArtikal.setCellValueFactory(new PropertyValueFactory("Name"));
        cJM.setCellValueFactory(new PropertyValueFactory("UnitName"));
        cCena.setCellValueFactory(new PropertyValueFactory("nabavnaCenaBezPopusta"));
        cStanje.setCellValueFactory(new PropertyValueFactory("Stock"));
        cVrednost.setCellValueFactory(new PropertyValueFactory("Price"));

        String filter = "";
        // Builds a list of IDs such as "3,7," from the ticked fields, in tick order.
        if (!aditionlFieldFilter.isEmpty()) {
            for (AditionalField aditionalField : aditionlFieldFilter) {
                filter += aditionalField.getAditionalFieldID() + ",";
            }
        }
        try {
            // Cuts off the trailing comma, so "3,7," becomes "3,7". With no ticked field the
            // string is empty, `substring(0, -1)` throws `StringIndexOutOfBoundsException`, and
            // the catch below handles it, so no extra columns are added.
            final ObservableList<AditionalField> aditionalFieldList = AditionalField.getListWithFilter(filter.substring(0, filter.length() - 1), controller.getSettings().getConnection());

            for (int j = 0; j < aditionalFieldList.size(); j++) {
                // A final copy of the loop index so the cell callback reads the field for its own
                // column.
                final int num = j;
                TableColumn<Product, String> column = new TableColumn<>(aditionalFieldList.get(j).getName());
                // Each cell queries the database for the product's detail row in this field and
                // exposes that bean's Name as a string property. The lookup repeats every time a
                // cell is filled.
                column.setCellValueFactory(new Callback<>() {

                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<Product, String> param) {
                        ObservableValue<String> observable = null;
                        try {
                            observable = JavaBeanStringPropertyBuilder.create()
                                    .bean(AditionalFieldDetails.getByProductID(param.getValue().getProductID(), aditionalFieldList.get(num).getAditionalFieldID(), controller.getSettings().getConnection()))
                                    .name("Name")
                                    .build();
                        } catch (NoSuchMethodException | NullPointerException ex) {
                        }
                        // If building the property throws either caught exception, the cell value
                        // stays null and the cell shows no text.
                        return observable;
                    }
                });
                column.setResizable(true);
                column.setMinWidth(80);
                column.setPrefWidth(80);
                column.setMaxWidth(1000);
                column.setEditable(true);
                column.setSortable(true);
                column.setSortType(TableColumn.SortType.ASCENDING);
                // Recorded so `showTable` can remove this column before the next load.
                columnList.add(column);
                table.getColumns().add(column);
            }
        } catch (IndexOutOfBoundsException ex) {
            // no additional field selected, the filter string is empty
        }
        // The raw list is set first; `filter` replaces it with the filtered, sorted view right
        // after.
        table.setItems(list);
        // Resets the search text so a new load starts unfiltered.
        tfFilter.setText("");
        // Totals are computed over the full loaded list at this point.
        sumVrednostArtikala();
        sumArtikala();
    }

    /**
     * Adds up `getPrice` over the rows the table shows; after filtering that is only the matching
     * rows. For example, prices 100.5 and 20 give 120.5 before formatting.
     */
    private void sumVrednostArtikala() {
        double vrednost = 0;
        for (Product product : table.getItems()) {
            vrednost += product.getPrice();
        }
        lblFinansijskaVrednost.setText(Settings.getNumberFormat(2, false).format(vrednost));
    }

    /**
     * Adds up `getStock` over the visible rows, the same way as the value total.
     */
    private void sumArtikala() {
        double kolicina = 0;
        for (Product product : table.getItems()) {
            kolicina += product.getStock();
        }
        lblKolicinaSum.setText(Settings.getNumberFormat(2, false).format(kolicina));
    }

    /**
     * Adds one checkbox per additional field to the top bar. Ticking a box records the field and
     * adds a panel with a tree of that field's detail values; unticking reverses both.
     */
    private void createCheckBoxAditionalField() {

        final ObservableList<AditionalField> aditionalFieldList = AditionalField.getList(controller.getSettings().getConnection());

        for (int i = 0; i < aditionalFieldList.size(); i++) {
            // The captured index selects this checkbox's field when the tree is built.
            final int index = i;
            final CheckBox checkBox = new CheckBox(aditionalFieldList.get(i).getName());
            checkBox.setPrefWidth(150);
            hBoxAditionalField.getChildren().add(checkBox);
            checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {

                public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {

                    // The field is looked up again by the checkbox label, so the field name
                    // identifies it here.
                    AditionalField aField = AditionalField.getByName(checkBox.getText(), controller.getSettings().getConnection());

                    if (new_val) {
                        aditionlFieldFilter.add(aField);

                        // The tree id is set to the field name and reused as the panel label.
                        final TreeView<AditionalFieldDetails> treeView = new TreeView<>();
                        treeView.setId(aField.getName());
                        // The custom cell shows the detail name in place of the item's default
                        // `toString` text.
                        treeView.setCellFactory(tv -> new CheckBoxTreeCell<AditionalFieldDetails>() {

                            @Override
                            public void updateItem(AditionalFieldDetails item, boolean empty) {
                                super.updateItem(item, empty);
                                if (item != null) {
                                    setText(item.getName());
                                }
                            }
                        });
                        // The root holds a placeholder detail carrying only the field name; it is
                        // hidden by `setShowRoot(false)`.
                        CheckBoxTreeItem<AditionalFieldDetails> treeItem = new CheckBoxTreeItem<>();
                        AditionalFieldDetails afd = new AditionalFieldDetails();
                        afd.setName(aField.getName());
                        treeItem.setValue(afd);
                        // Detail values come from the field at the captured index, not from
                        // `aField`.
                        for (AditionalFieldDetails aditionalFieldDetails : AditionalFieldDetails.getListByAditionalFieldID(aditionalFieldList.get(index).getAditionalFieldID(), controller.getSettings().getConnection())) {
                            CheckBoxTreeItem<AditionalFieldDetails> afdmenu = new CheckBoxTreeItem<>();
                            afdmenu.setValue(aditionalFieldDetails);
                            // Independent items do not tick their parent or siblings, so each
                            // value is chosen on its own.
                            afdmenu.setIndependent(true);
                            treeItem.getChildren().add(afdmenu);
                            // Registered in the shared list so `showTable` can collect its
                            // selection.
                            listAditionalFieldDetailsCheckBox.add(afdmenu);
                        }
                        treeView.setPrefWidth(140);
                        treeView.setRoot(treeItem);
                        treeView.setShowRoot(false);

                        Label label = new Label(treeView.getId());
                        final VBox vBox = new VBox();
                        vBox.setId(aField.getName());
                        vBox.setPadding(new Insets(0, 0, 40, 0));
                        vBox.getChildren().add(label);
                        vBox.getChildren().add(treeView);
                        // Made visible again because `showTable` hides the panel area.
                        tilePane.setVisible(true);
                        tilePane.getChildren().add(vBox);
                        fieldBoxes.add(vBox);
                    } else {
                        // Unticking removes the field from the query filter and from the extra
                        // columns of the next load.
                        aditionlFieldFilter.remove(aField);
                        if (!fieldBoxes.isEmpty()) {
                            for (VBox fieldBox : fieldBoxes) {
                                // Panels are matched by id, which holds the field name.
                                if (fieldBox.getId().equals(aField.getName())) {
                                    // The iterator's remove avoids a
                                    // `ConcurrentModificationException` while dropping entries
                                    // mid-loop.
                                    Iterator<CheckBoxTreeItem<AditionalFieldDetails>> iterator = listAditionalFieldDetailsCheckBox.iterator();
                                    while (iterator.hasNext()) {
                                        CheckBoxTreeItem<AditionalFieldDetails> value = iterator.next();
                                        // drop the detail items that belong to the tree inside this box
                                        if (fieldBox.getChildren().stream().anyMatch(node -> node instanceof TreeView
                                                && ((TreeView<?>) node).getRoot() == value.getParent())) {
                                            // An item belongs to this panel when its parent is the
                                            // root of the tree inside the box.
                                            iterator.remove();
                                        }
                                    }
                                    // Removes the panel from the screen only; `fieldBoxes` keeps
                                    // its entry.
                                    tilePane.getChildren().remove(fieldBox);
                                }
                            }
                        }
                    }
                }
            });
            // Runs once per field and sets the same padding each time.
            hBoxAditionalField.setPadding(new Insets(0, 10, 10, 10));
        }
    }

    @FXML
    private void showTable() {

        // Reset so selections from earlier loads do not carry over.
        aditionlFieldDetailsFilter = "";
        // Hides the field panels once loading starts; ticking a field shows them again.
        tilePane.setVisible(false);
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje artikala u toku.", rootPane.getScene().getWindow());

        // Collects the checked detail IDs across all panels; for example, IDs 5 and 9 give "5,9,".
        for (CheckBoxTreeItem<AditionalFieldDetails> ti : listAditionalFieldDetailsCheckBox) {
            if (ti.isSelected()) {
                aditionlFieldDetailsFilter += ti.getValue().getAditionalFieldDetailsID() + ",";
            }
        }

        Task<ObservableList<Product>> loadingTask = new Task<ObservableList<Product>>() {
            @Override
            protected ObservableList<Product> call() throws Exception {
                LocalDate today = LocalDate.now();

                try {
                    // Drops the trailing comma ("5,9," becomes "5,9"). When nothing is checked,
                    // `substring(0, -1)` throws, and the catch repeats the query with the empty
                    // string.
                    list = Product.getNewReceivingReportCentralniMagacin(tfFilter.getText(), aditionlFieldFilter, aditionlFieldDetailsFilter.substring(0, aditionlFieldDetailsFilter.length() - 1), controller, cbWarehouse.getSelectionModel().getSelectedItem().getWarehouseId());
                } catch (StringIndexOutOfBoundsException ex) {
                    list = Product.getNewReceivingReportCentralniMagacin(tfFilter.getText(), aditionlFieldFilter, aditionlFieldDetailsFilter, controller, cbWarehouse.getSelectionModel().getSelectedItem().getWarehouseId());
                }
                return list;
            }
        };
        // Runs on the FX thread after the background load, so it can safely change the table.
        loadingTask.setOnSucceeded(event -> {
            taskUpdateStage.hide();

            // Removes the previous load's extra columns before `populateTable` adds the current
            // ones.
            if (!columnList.isEmpty()) {
                for (TableColumn<Product, String> column : columnList) {
                    table.getColumns().remove(column);
                }
            }
            populateTable(list);

            table.setVisible(true);
            // Must run after `populateTable`, because it wraps the newly loaded `list`.
            filter();
        });
        loadingTask.setOnFailed(event -> {
            taskUpdateStage.hide();
            controller.alert("Obaveštenje", "Neuspešno učitavanje", rootPane.getScene().getWindow());
        });
        // The exception is also printed to the console when the task fails.
        loadingTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                newValue.printStackTrace();
            }
        });
        new Thread(loadingTask).start();
    }

    private void filter() {
        // Starts with a predicate that accepts every product, so the whole list shows until
        // something is typed.
        FilteredList<Product> filteredData = new FilteredList<>(list, p -> true);
        // Detaches the listener from the previous load before adding the new one.
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) -> {
            // Each text change installs a new predicate built from the typed value.
            filteredData.setPredicate(product -> {
                // If filter text is empty, display all products.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // Compare code and barcode of every product with filter text.
                String lowerCaseFilter = newValue.toLowerCase();

                try {
                    // A product with no code throws a `NullPointerException` here, which is
                    // caught, and the barcode is tried next.
                    if (product.getCode().toLowerCase().contains(lowerCaseFilter)) {
                        return true; // Filter matches code.
                    }
                } catch (NullPointerException e) {

                }
                try {
                    if (product.getBarcode().toLowerCase().contains(lowerCaseFilter)) {
                        return true; // Filter matches barcode.
                    }
                } catch (NullPointerException e) {

                }
                return false; // Does not match.
            });
            // Totals are recomputed after the predicate changes, because the table shows the
            // filtered rows.
            sumVrednostArtikala();
            sumArtikala();
        };
        tfFilter.textProperty().addListener(filterListener);
        // 3. Wrap the FilteredList in a SortedList.
        SortedList<Product> sortedData = new SortedList<>(filteredData);

        // 4. Bind the SortedList comparator to the TableView comparator.
        sortedData.comparatorProperty().bind(table.comparatorProperty());

        // 5. Add sorted (and filtered) data to the table.
        table.setItems(sortedData);
    }
    /**************************************************************************
     *                         <b>END TABLE METHODS</b>                       *
     **************************************************************************/
}
