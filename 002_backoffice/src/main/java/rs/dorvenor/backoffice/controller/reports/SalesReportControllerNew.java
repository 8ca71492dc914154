/*
 * Drives a back-office sales-report screen. init fills the object, operator and price-list boxes
 * and builds three filter trees: categories, groups and additional-field details. setParameter
 * locks the object box and adds the two time spinners. Choosing an object reloads the
 * point-of-sale box through ucitajPOS. showSales turns the tree and checkbox choices into
 * comma-separated ID strings and a parameter map. A background Task then builds a query-driven
 * table or fills a compiled .jasper file, and opens the preview dialog on the FX thread.
 * setScreenParent must run first, because every other method reads the controller it stores.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.Columns;
import net.sf.dynamicreports.report.builder.component.Components;
import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.constant.HorizontalAlignment;
import net.sf.dynamicreports.report.constant.PageOrientation;
import net.sf.dynamicreports.report.constant.PageType;
import net.sf.dynamicreports.report.exception.DRException;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductCategory;
import rs.dorvenor.master.dal.product.ProductGroup;
import rs.dorvenor.master.gui.TreeProductGroupCell;
import rs.dorvenor.master.gui.trgovina.TimeSpinner;
import rs.dorvenor.print.JRPrintPreviewPane;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

/**
 * Implements ControlledScreen so the ScreensController can hand itself in through setScreenParent
 * and pass data through setParameter. getParameter returns nothing back.
 */
public class SalesReportControllerNew implements ControlledScreen {
    ScreensController controller;
    /**
     * Built in setParameter, not injected by FXML, so both stay null until it runs. Every report
     * action reads their editor text, so setParameter must run before any report button is used.
     */
    TimeSpinner timeSpinnerFrom;
    TimeSpinner timeSpinnerTo;
    /**
     * The children of this root are plain TreeItems, not check items. showSales reads each child's
     * ProductGroup.isSelected() rather than a tree check state.
     */
    TreeItem<ProductGroup> treeRootGroups;
    TreeItem<AditionalFieldDetails> treeRootAF;
    TreeItem<ProductCategory> treeRootPC;
    /**
     * Reset at the start of each showSales call. grupe holds selected group IDs joined by commas,
     * e.g. "3,7". grupeNazivi holds the matching names joined by ", ".
     */
    String grupe = "";
    String grupeNazivi = "";
    /**
     * Reused buffers, emptied with setLength(0) at the start of showSales so IDs from an earlier
     * run never carry over.
     */
    StringBuilder sbDodatnaPolja = new StringBuilder();
    StringBuilder sbProductCategory = new StringBuilder();
    /**
     * aditionalFildList holds the top-level field items. aditionalFildDetailsList holds the detail
     * leaves that showSales reads. productCategoryList holds the category items in tree order, and
     * that index order decides where commas go in the ID strings.
     */
    ArrayList<CheckBoxTreeItem<AditionalFieldDetails>> aditionalFildList = new ArrayList<>();
    ArrayList<CheckBoxTreeItem<AditionalFieldDetails>> aditionalFildDetailsList = new ArrayList<>();
    ArrayList<CheckBoxTreeItem<ProductCategory>> productCategoryList = new ArrayList<>();
    /**
     * Assigned only in the products-button branch of showSales and never cleared. Once it is set,
     * the preview pane receives it on later runs as well.
     */
    ObservableList<Product> list;

    /**
     * Shows dates as two-digit day, two-digit month and four-digit year separated by dots, for
     * both date pickers and the uslovi text. A null date becomes "" and an empty or null string
     * becomes null.
     */
    StringConverter<LocalDate> converter = new StringConverter<LocalDate>() {
        DateTimeFormatter dateFormatter =
                DateTimeFormatter.ofPattern("dd.MM.yyyy");

        @Override
        public String toString(LocalDate date) {
            if (date != null) {
                return dateFormatter.format(date);
            } else {
                return "";
            }
        }

        @Override
        public LocalDate fromString(String string) {
            // LocalDate.parse throws DateTimeParseException when typed text does not follow the
            // dots pattern.
            if (string != null && !string.isEmpty()) {
                return LocalDate.parse(string, dateFormatter);
            } else {
                return null;
            }
        }
    };

    StringConverter<LocalTime> converterTime = new StringConverter<LocalTime>() {
        DateTimeFormatter dateFormatter =
                DateTimeFormatter.ofPattern("hh:MM:ss");

        @Override
        public String toString(LocalTime time) {
            if (time != null) {
                return dateFormatter.format(time);
            } else {
                return "";
            }
        }

        @Override
        public LocalTime fromString(String string) {
            if (string != null && !string.isEmpty()) {
                return LocalTime.parse(string, dateFormatter);
            } else {
                return null;
            }
        }
    };

    /**
     * Injected by FXMLLoader by matching field names before initialize runs.
     */
    @FXML
    private BorderPane rootPane;
    @FXML
    private DatePicker dateFrom;
    @FXML
    private DatePicker dateTo;
    @FXML
    private BorderPane reportPane;
    @FXML
    private ComboBox<PointOfSale> cbPos;
    @FXML
    private ComboBox<rs.dorvenor.master.dal.Object> cbObject;
    @FXML
    private ComboBox<User> cbOperator;
    @FXML
    private ComboBox<PriceList> cbPriceList;
    @FXML
    private TextField tfFilter;
    @FXML
    private TreeView<ProductGroup> treeGroup;
    @FXML
    private TreeView<AditionalFieldDetails> treeAditionalFieldDetails;
    @FXML
    private TreeView<ProductCategory> treeProductCategory;
    /**
     * When one of these three checkboxes is checked it means "all": its tree is disabled, no ID
     * list is built, and the report receives the negated flag, so true means the filter applies.
     */
    @FXML
    private CheckBox cbIzborGrupa;
    @FXML
    private CheckBox cbIzborDodatnihPolja;
    @FXML
    private CheckBox cbIzborKategorija;
    /**
     * These three are kept mutually exclusive by the handlers in initialize. Together they pick
     * which compiled products report file is used.
     */
    @FXML
    private CheckBox cbOrderBy;
    @FXML
    private CheckBox cbOrderByName;
    @FXML
    private CheckBox cbOrderByValue;
    @FXML
    private GridPane gridPane;
    /**
     * showSales compares event.getSource() against these buttons by identity to decide which
     * report to produce.
     */
    @FXML
    private Button btnSalesProducts;
    @FXML
    private Button btnSalesProductsByVat;
    @FXML
    private Button btnSalesAllOperators;
    @FXML
    private Button btnSalesOperator;
    @FXML
    private Button btnSalesProductsByBarCode;
    @FXML
    private Button btnSalesProductsByPriceList;
    /**
     * Stores the controller that setParameter, init and every report action read. It also gives
     * the group tree its custom cell and hides the synthetic root.
     */
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
        treeGroup.setCellFactory((TreeView<ProductGroup> g) -> new TreeProductGroupCell());
        treeGroup.setShowRoot(false);
    }

    /**
     * Called by FXMLLoader after injection. It only wires listeners, so no data has to be loaded
     * yet.
     */
    public void initialize() {

        // Any change of the selected object reloads the point-of-sale list. This includes the
        // programmatic selections in init and setParameter, so cbPos always has its "all" entry
        // (ID -1) after an object is chosen.
        cbObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<rs.dorvenor.master.dal.Object>() {
            @Override
            public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> observable,
                    rs.dorvenor.master.dal.Object oldValue, rs.dorvenor.master.dal.Object newValue) {
                ucitajPOS();
            }
        });
        // Checking one ordering box disables the other two, and unchecking it enables them again.
        // For example, checking cbOrderByName disables cbOrderBy and cbOrderByValue, so at most
        // one can be selected.
        cbOrderBy.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cbOrderByName.setDisable(cbOrderBy.isSelected());
                cbOrderByValue.setDisable(cbOrderBy.isSelected());
            }
        });
        cbOrderByName.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cbOrderBy.setDisable(cbOrderByName.isSelected());
                cbOrderByValue.setDisable(cbOrderByName.isSelected());
            }
        });
        cbOrderByValue.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cbOrderBy.setDisable(cbOrderByValue.isSelected());
                cbOrderByName.setDisable(cbOrderByValue.isSelected());
            }
        });
    }

    /**
     * The parameter argument is ignored. The method unlocks the object box and then locks it again
     * to the object that matches the current context, if any.
     */
    @Override
    public void setParameter(Object parameter) {
        cbObject.setDisable(false);

        // With a point of sale in context, selects the object whose ID equals that point of sale's
        // ObjectID and disables the box so the report cannot leave that object.
        if (controller.getPointOfSale() != null) {
            for (rs.dorvenor.master.dal.Object o : cbObject.getItems()) {
                if (o.getObjectID() == controller.getPointOfSale().getObjectID()) {
                    cbObject.getSelectionModel().select(o);
                    cbObject.setDisable(true);
                    break;
                }
            }
        }
        // Runs after the point-of-sale block, so when both match, the object from getObject() is
        // the one left selected. The box stays disabled either way.
        if (controller.getVrstaPrograma() == 0) {

            if (controller.getObject() != null) {
                for (rs.dorvenor.master.dal.Object o : cbObject.getItems()) {
                    if (o.getObjectID() == controller.getObject().getObjectID()) {
                        cbObject.getSelectionModel().select(o);
                        cbObject.setDisable(true);
                        break;
                    }
                }

            }
        }
        // Only users with the "manager" role may pick an operator. Other users are held on the
        // entry already selected, which after init is the -1 "all operators" entry.
        if (controller.getUser().hasRole("manager")) {
            cbOperator.setDisable(false);
        } else {
            cbOperator.setDisable(true);
        }
        // GridPane.add takes column then row, so the spinners go to column 2 and column 5 of row
        // 5. Each call adds a new pair, and the fields then point to the newest pair.
        timeSpinnerFrom = new TimeSpinner();
        gridPane.add(timeSpinnerFrom, 2, 5);
        timeSpinnerTo = new TimeSpinner();
        gridPane.add(timeSpinnerTo, 5, 5);
    }

    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * Loads all lookup data and builds the filter trees. Selecting the first object here fires the
     * listener, which fills cbPos.
     */
    public void init() {

        // For these program-type values the default stylesheets are replaced by the trgovina
        // stylesheet.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

        }
        for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection())) {
            cbObject.getItems().add(o);
        }
        // Selecting index 0 only when items exist avoids an out-of-range selection when no objects
        // are returned.
        if (cbObject.getItems().size() > 0) {
            cbObject.getSelectionModel().select(0);

        }

        dateFrom.setConverter(converter);
        dateTo.setConverter(converter);

        // The default range runs from the start date of the last open work day to today.
        // lastWorkDay is captured once, so it does not advance if the screen stays open past
        // midnight.
        LocalDate firstWorkDay = Settings.fromDate(WorkDay.getLastOpenWD(controller).getDateFrom());
        LocalDate lastWorkDay = LocalDate.now();

        dateFrom.setDayCellFactory((DatePicker picker) -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);

                // Each pass overwrites the disabled flag, so the last work day returned decides:
                // any date after that day's start date is disabled.
                for (WorkDay workDay : WorkDay.getWorkDays(controller)) {
                    setDisable(date.compareTo(Settings.fromDate(workDay.getDateFrom())) > 0);
                }
            }
        });

        dateTo.setDayCellFactory((DatePicker picker) -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                // Dates after the day captured in init cannot be picked as the end of the range.
                setDisable(item.isAfter(lastWorkDay));
            }
        });

        dateFrom.setValue(firstWorkDay);
        dateTo.setValue(lastWorkDay);

        // A synthetic operator with ID -1 is added first and selected by index 0. The summary
        // reports pass its ID as the "user" parameter.
        User allOperators = new User();
        allOperators.setUserID(-1);
        allOperators.setUserName("Svi operateri");
        cbOperator.getItems().add(allOperators);

        for (User u : User.getUserList(controller.getSettings().getConnection())) {
            cbOperator.getItems().add(u);
        }
        cbOperator.getSelectionModel().select(0);

        // Loads price lists for the controller's object, then selects the one active now. When
        // getActive returns null, nothing is selected.
        cbPriceList.setItems(PriceList.getObeservableList(true, controller.getObject(), controller.getSettings().getConnection()));

        if (cbPriceList.getItems().size() > 0) {
            PriceList priceList = PriceList.getActive(
                    Settings.LocalDateTimefromDate(
                            Settings.fromLocalDate(LocalDate.now())),
                    controller.getObject().getObjectID(),
                    controller.getSettings().getConnection());
            // The loop does not break, but IDs are compared against a single active list, so at
            // most the matching entries get selected and the last one wins.
            for (PriceList pList : cbPriceList.getItems()) {
                if (priceList != null && pList.getPriceListID() == priceList.getPriceListID()) {
                    cbPriceList.getSelectionModel().select(pList);
                }
            }
        }
        // Replaces the default check cell text with the category name, so the tree shows names
        // instead of toString output.
        treeProductCategory.setCellFactory((TreeView<ProductCategory> v) -> new CheckBoxTreeCell<ProductCategory>() {
            @Override
            public void updateItem(ProductCategory item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getName());
                }
            }
        });
        treeProductCategory.setShowRoot(false);
        // The hidden root carries a -1 sentinel category. Every category starts checked and is
        // also recorded in productCategoryList, which showSales scans by index.
        treeRootPC = new CheckBoxTreeItem<>();
        treeRootPC.setValue(new ProductCategory(-1, "Sve kategorije"));
        for (ProductCategory productCategory : ProductCategory.getObeservableList(controller.getSettings().getConnection())) {
            CheckBoxTreeItem<ProductCategory> cbTreeItem = new CheckBoxTreeItem<>();
            cbTreeItem.setValue(productCategory);
            cbTreeItem.setSelected(true);
            cbTreeItem.setExpanded(true);
            treeRootPC.getChildren().add(cbTreeItem);
            productCategoryList.add(cbTreeItem);

        }
        treeRootPC.setExpanded(true);
        treeProductCategory.setRoot(treeRootPC);
        // Group items are plain TreeItems under the check-item root. Their check state comes from
        // the ProductGroup value, which showSales reads through isSelected().
        treeRootGroups = new CheckBoxTreeItem<>();
        treeRootGroups.setValue(new ProductGroup(-1, "Grupe", 1));
        for (ProductGroup g : ProductGroup.getList(1, controller.getSettings().getConnection())) {

            TreeItem<ProductGroup> groupItem = new TreeItem<>();
            groupItem.setValue(g);
            treeRootGroups.getChildren().add(groupItem);
            groupItem.setExpanded(true);
        }
        treeRootGroups.setExpanded(true);
        treeGroup.setRoot(treeRootGroups);
        // Same name-only cell rendering as the category tree, used here for both additional fields
        // and their details.
        treeAditionalFieldDetails.setCellFactory((TreeView<AditionalFieldDetails> v) -> new CheckBoxTreeCell<AditionalFieldDetails>() {
            @Override
            public void updateItem(AditionalFieldDetails item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getName());
                }
            }
        });
        treeAditionalFieldDetails.setShowRoot(false);
        // The root is a plain hidden TreeItem. Each field becomes a CheckBoxTreeItem whose value
        // is an AditionalFieldDetails built from the field's own ID and name, with its detail
        // values as checked children.
        treeRootAF = new TreeItem<>();
      
        for (AditionalField af : AditionalField.getList(controller.getSettings().getConnection())) {
            CheckBoxTreeItem<AditionalFieldDetails> cbTreeItem = new CheckBoxTreeItem<>();
            cbTreeItem.setValue(new AditionalFieldDetails(af.getAditionalFieldID(), af.getName()));
            for (AditionalFieldDetails afd : AditionalFieldDetails.getListByAditionalFieldID(af.getAditionalFieldID(),
                    controller.getSettings().getConnection())) {
                CheckBoxTreeItem<AditionalFieldDetails> cbTreeSubItem = new CheckBoxTreeItem<>(afd);
                cbTreeSubItem.setSelected(true);
                cbTreeItem.getChildren().add(cbTreeSubItem);
                aditionalFildDetailsList.add(cbTreeSubItem);
            }
            // CheckBoxTreeItem is not independent by default, so checking or unchecking a field
            // item cascades to all its detail children, and their states roll back up into the
            // parent.
            cbTreeItem.setSelected(true);
            cbTreeItem.setExpanded(true);
            treeRootAF.getChildren().add(cbTreeItem);
            aditionalFildList.add(cbTreeItem);
        }
        treeRootAF.setExpanded(false);
        treeAditionalFieldDetails.setRoot(treeRootAF);

    }

    /**
     * Handles all six report buttons. It collects filters on the FX thread, then builds and fills
     * the report on a background Task. The preview opens through Platform.runLater.
     */
    @FXML
    private void showSales(ActionEvent event) {
        // Clearing first keeps IDs and group names from the previous click out of this run.
        sbDodatnaPolja.setLength(0);
        sbProductCategory.setLength(0);
        grupe = "";
        grupeNazivi = "";
        // uslovi is the three-line condition text shown on the report: the group label, then the
        // date range, then the time range.
        String uslovi = converter.toString(dateFrom.getValue()) + " - " + converter.toString(dateTo.getValue())
                + "\n" + timeSpinnerFrom.getEditor().getText() + " - " + timeSpinnerTo.getEditor().getText();
        if (cbIzborGrupa.isSelected()) {
            uslovi = "Sve grupe \n" + converter.toString(dateFrom.getValue()) + " - " + converter.toString(dateTo.getValue())
                    + "\n" + timeSpinnerFrom.getEditor().getText() + " - " + timeSpinnerTo.getEditor().getText();
        } else {

            // For example, if groups with IDs 3 and 7 are selected, grupe becomes "3,7" and
            // grupeNazivi "Name3, Name7". With none selected, both stay empty and uslovi starts
            // with a blank line.
            for (TreeItem<ProductGroup> g : treeRootGroups.getChildren()) {
                if (g.getValue().isSelected()) {
                    if (!grupe.equals("")) {
                        grupe += ",";
                        grupeNazivi += ", ";
                    }
                    grupe += String.valueOf((g.getValue()).getProductGroupID());
                    grupeNazivi += String.valueOf((g.getValue()).getName());
                }
            }

            uslovi = grupeNazivi + "\n" + converter.toString(dateFrom.getValue()) + " - " + converter.toString(dateTo.getValue())
                    + "\n" + timeSpinnerFrom.getEditor().getText() + " - " + timeSpinnerTo.getEditor().getText();
        }
        // Copies each detail item's check state into its value object. The list keeps every detail
        // in tree order, checked or not, so indexes line up with aditionalFildDetailsList.
        List<AditionalFieldDetails> selectedFieldDetails = new ArrayList<>();
        for (CheckBoxTreeItem<AditionalFieldDetails> detailItem : this.aditionalFildDetailsList) {
            if (detailItem.isSelected()) {
                detailItem.getValue().setSelected(true);
            } else {
                detailItem.getValue().setSelected(false);
            }
            selectedFieldDetails.add(detailItem.getValue());
        }
        if (!cbIzborDodatnihPolja.isSelected()) {
            // A comma follows every checked ID except the one at the last index overall. With four
            // details holding IDs 11 to 14, checking indexes 0 and 2 gives "11,13,", while
            // checking 1 and 3 gives "12,14".
            for (int i = 0; i < selectedFieldDetails.size(); i++) {

                if (selectedFieldDetails.get(i).isSelected()) {
                    sbDodatnaPolja.append(i < selectedFieldDetails.size() - 1 ? selectedFieldDetails.get(i).getAditionalFieldDetailsID() + "," : selectedFieldDetails.get(i).getAditionalFieldDetailsID());
                }
            }
        }
        // Builds the category ID string with the same index-based comma rule as the
        // additional-field details above.
        if (!cbIzborKategorija.isSelected()) {
            for (int i = 0; i < productCategoryList.size(); i++) {
                if (productCategoryList.get(i).isSelected()) {
                    sbProductCategory.append(i < productCategoryList.size() - 1 ? productCategoryList.get(i).getValue().getProductCategoryID() + "," : productCategoryList.get(i).getValue().getProductCategoryID());
                }
            }

        }
        // The products button picks its file from the ordering checkboxes and also loads the
        // product list for the preview. The other buttons only set a file name and leave list as
        // it was.
        String reportFileName = "";
        if (event.getSource() == btnSalesProducts) {
            if (cbOrderBy.isSelected()) {
                reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesProductsAFQuantity.jasper";
            } else if (cbOrderByName.isSelected()) {
                reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesProductsAFName.jasper";
            } else if (cbOrderByValue.isSelected()){
                reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesProductsAFValue.jasper";
            } else {
                System.out.println("ovde izlazi");
                reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesProductsAF.jasper";
            }
            list = Product.getReceivingReportSalesProducts(controller,
                    cbPos.getSelectionModel().getSelectedItem(),
                    timeSpinnerFrom, timeSpinnerTo, dateFrom, dateTo,
                    cbIzborGrupa, grupe, cbIzborDodatnihPolja, sbDodatnaPolja, cbIzborKategorija, sbProductCategory,
                    tfFilter.getText().trim(), cbOrderBy.isSelected(), cbOrderByName.isSelected());
        } else if (event.getSource() == btnSalesProductsByVat) {
            reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesProductsByVatAndExcise.jasper";
        } else if (event.getSource() == btnSalesAllOperators) {
            reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesReportAllOperators.jasper";
        } else if (event.getSource() == btnSalesOperator) {
            reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesReportOperator.jasper";
        } else if (event.getSource() == btnSalesProductsByBarCode) {
            reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesReportByBarCode.jasper";
        } else if (event.getSource() == btnSalesProductsByPriceList) {
            reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesReportByBarCode.jasper";
        }
        // Parameters for the compiled .jasper files. The products button shows the DynamicReports
        // table instead and does not use this map.
        Map<String, Object> hm = new HashMap<>();
        // If a work day exists for the start date, its start moment is used. Otherwise the start
        // comes from the department-based lookup for the selected object's department.
        hm.put("datumOd", WorkDay.getFromDbByDate(dateFrom.getValue(),
                controller.getSettings().getConnection()) != null ? WorkDay.getFromDbByDate(dateFrom.getValue(),
                        controller.getSettings().getConnection()).getDateFrom() :
                WorkDay.getDateFromForDep(dateFrom.getValue(), Department.getDepartmentID(cbObject.getSelectionModel().getSelectedItem().getObjectID(), controller.getSettings().getConnection()), controller.getSettings().getConnection()).getDateFrom());
        // If a work day exists for the end date, its end moment is used. Otherwise the current
        // moment is used.
        hm.put("datumDo", WorkDay.getFromDbByDate(dateTo.getValue(),
                controller.getSettings().getConnection()) != null ? WorkDay.getFromDbByDate(dateTo.getValue(),
                controller.getSettings().getConnection()).getDateTo() : new Date());
        // Time.valueOf accepts only hh:mm:ss text and throws IllegalArgumentException otherwise.
        // This happens on the FX thread, before the task starts.
        hm.put("vremeOd", Time.valueOf(timeSpinnerFrom.getEditor().getText()));
        // An end time of "00:00:00" is widened to 23:59:59, so leaving the end spinner at midnight
        // covers the whole day.
        hm.put("vremeDo", timeSpinnerTo.getEditor().getText().equals("00:00:00") ? Time.valueOf("23:59:59") : Time.valueOf(timeSpinnerTo.getEditor().getText()));
        // A -1 point of sale or object passes through unchanged. The report treats it as "all", as
        // the generated query does below.
        hm.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hm.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hm.put("uslovi", uslovi);
        // Flags are negated so that true means "apply this filter", because a checked "all" box
        // means no filtering.
        hm.put("izborGrupa", !cbIzborGrupa.isSelected());
        hm.put("izborDodatnihPolja", !cbIzborDodatnihPolja.isSelected());
        hm.put("izborKategorije", !cbIzborKategorija.isSelected());
        hm.put("dodatnaPolja", sbDodatnaPolja.toString());
        hm.put("grupe",
                grupe);
        hm.put("kategorije", sbProductCategory.toString());
        // The compiled reports get only a trailing wildcard, which is a prefix match: "AB" becomes
        // "AB%". The generated query's filter parameter wraps both sides, which is a substring
        // match.
        hm.put("tfFilter", tfFilter.getText().trim() + "%");
        // An info window is obtained before the task starts. It is hidden in runLater, onSucceeded
        // or onFailed.
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.", rootPane.getScene().getWindow());
        // reportFileName is reassigned above, so it is not effectively final. The anonymous Task
        // needs this final copy to capture it.
        String reportFile = reportFileName;
        Task<Void> creatingReport = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Each column's second argument is a field name that must equal a column label in
                // the generated query, e.g. "VALUE" matches the sum alias.
                JasperReportBuilder report = DynamicReports.report();
                String dodatnaPolja = "";
                report.columns(
                        Columns.column("Artikal", "Name", DataTypes.stringType()).setWidth(200));
                report.columns(
                        Columns.column("Kod", "Code", DataTypes.stringType()).setWidth(100));
                report.columns(
                        Columns.column("Bar kod", "BarCode", DataTypes.stringType()).setWidth(100));
                report.columns(
                        Columns.column("Kolicina", "Quantity", DataTypes.doubleType()).setWidth(40));
                report.columns(
                        Columns.column("Cena", "Price", DataTypes.doubleType()).setWidth(40));
                report.columns(
                        Columns.column("Popust", "Discount", DataTypes.doubleType()).setWidth(40));
                report.columns(
                        Columns.column("Cena sa popustom", "PriceWithDiscount", DataTypes.doubleType()).setWidth(80));
                report.columns(
                        Columns.column("Vrednost", "VALUE", DataTypes.doubleType()).setWidth(40));
                report.columns(
                        Columns.column("Kategorija", "Kategorija", DataTypes.stringType()).setWidth(60));
                // For each additional field, adds a correlated subquery column aliased to the
                // field's name and a report column with the same name, so the two match by name.
                // COALESCE yields '' for products without a value.
                for (AditionalField aditionalField : AditionalField.getList(controller.getSettings().getConnection())) {
                    dodatnaPolja += ", COALESCE((SELECT afd.Name FROM "
                            + "aditionalfielddetails afd RIGHT JOIN aditionalfielddetailsproduct afdp "
                            + "ON afdp.AditionalFieldDetailsID = afd.AditionalFieldDetailsID "
                            + "WHERE afdp.ProductID = p.ProductID AND afdp.AditionalFieldID = "
                            + aditionalField.getAditionalFieldID()
                            + "),'') AS '" + aditionalField.getName() + "'";
                    report.columns(
                            Columns.column(aditionalField.getName(), aditionalField.getName(), DataTypes.stringType()).setWidth(70));
                }
                // Sums quantity and discounted value per name, code, price and discount, using
                // documents in the chosen time window on work days between the two dates.
                // Sentinels are spliced in as text, so "(-1 = -1)" disables the object or
                // point-of-sale test. Java booleans render as true or false literals for the two
                // FIND_IN_SET filters.
                String quString = "SELECT\r\n"
                        + "p.Name, \r\n"
                        + "p.Code, \r\n"
                        + "(select bc.BarCode from barcode bc where bc.ProductID = dd.ProductID limit 1) AS BarCode, \r\n"
                        + "sum(dd.Quantity) as Quantity, \r\n"
                        + "dd.Price, dd.Discount, dd.PriceWithDiscount,\r\n"
                        + "sum(dd.PriceWithDiscount * dd.Quantity) as VALUE, \r\n"
                        + "pc.Name as Kategorija"
                        + dodatnaPolja
                        + "\r\n"
                        + "from documentdetails dd \r\n"
                        + "left join document d on d.DocumentID = dd.DocumentID and d.DocumentTypeID = 3  and d.DocumentID not in (select dr.DocumentParentID from documentrelationship dr where dr.RelationshipTypeID = 2) \r\n"
                        + "and time(d.Date) >=  '" + Time.valueOf(timeSpinnerFrom.getEditor().getText()) + "' "
                        + "  and time(d.Date) <=  '" + (timeSpinnerTo.getEditor().getText().equals("00:00:00") ? Time.valueOf("23:59:59") : Time.valueOf(timeSpinnerTo.getEditor().getText())) + "'"
                        + "inner join workday w on w.WorkDayID = d.WorkDayID  and (w.Date >=  '"
                        + dateFrom.getValue() + "'  and w.Date <= '"
                        + dateTo.getValue() + "' ) \r\n"
                        + "left join product p on p.ProductID = dd.ProductID  \r\n"
                        + "left join productcategory pc on pc.ProductCategoryID = p.ProductCategoryID\r\n"
                        + "left join productgroupdetails pgd on pgd.ProductID = dd.ProductID \r\n"
                        + "left join productgroup pg on pg.ProductGroupID = pgd.ProductGroupID \r\n"
                        + "WHERE ((" + cbObject.getSelectionModel().getSelectedItem().getObjectID() + " = -1 ) or ((SELECT ps.ObjectID from pointofsale ps where ps.PointOfSaleID = d.PointOfSaleID) = " + cbObject.getSelectionModel().getSelectedItem().getObjectID() + " )) \r\n"
                        + "AND ((  " + cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID() + "  = -1 ) or (d.PointOfSaleID =  " + cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID() + "   )) \r\n"
                        + "and ((  " + !cbIzborDodatnihPolja.isSelected() + " = false) or (   " + !cbIzborDodatnihPolja.isSelected() + " = true and dd.ProductID in (select afdp1.ProductID from aditionalfielddetailsproduct afdp1  where FIND_IN_SET(afdp1.AditionalFieldDetailsID, '" + sbDodatnaPolja.toString() + "'  ) > 0  ) ) ) \r\n"
                        + " and ((  " + !cbIzborKategorija.isSelected() + "  = false) or (  " + !cbIzborKategorija.isSelected() + "  = true and pc.ProductCategoryID in (select pc1.ProductCategoryID from productcategory pc1 where FIND_IN_SET(pc.ProductCategoryID,  '" + sbProductCategory.toString() + "' ) > 0))) and (p.Code LIKE $P{filter} OR p.Code IS null)\r\n"
                        +"and d.DocumentStatusID NOT IN (SELECT ds.DocumentStatusID from documentstatus ds where ds.Name = 'Storniran')\r\n"
                        + "group by p.Name, p.Code, dd.Price, dd.Discount\r\n"
                        + "order by  p.ProductID ASC";
                // Binds the $P{filter} placeholder in the query with wildcards on both sides.
                // Products with a null code also pass that condition.
                report.addParameter("filter", "%" + tfFilter.getText().trim() + "%");

                System.out.println(quString);
                // Sets a centered title, a page X of Y footer and A4 landscape, and runs the query
                // over the controller's connection when filled.
                report.title(
                        //shows report title
                        Components.text("Pregled prodaje").setHorizontalAlignment(HorizontalAlignment.CENTER))
                        .pageFooter(Components.pageXofY()) //shows number of page at page footer
                        .setPageFormat(PageType.A4, PageOrientation.LANDSCAPE)
                        .setDataSource(quString, controller.getSettings().getConnection());
                // Only DRException is caught here: it is printed, and the task still succeeds
                // without showing a dialog. A JRException from fillReport leaves call() and fails
                // the task, which triggers the onFailed alert.
                try {
                    // The products button shows the report built above, the others their report file filled with hm.
                    JasperPrint jprint = event.getSource() == btnSalesProducts ? report.toJasperPrint()
                            : JasperFillManager.fillReport((JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFile)), hm, controller.getSettings().getConnection());
                    JRPrintPreviewPane printViewPane;
                    // The three-argument pane gets the controller and the product list whenever
                    // list has been set by any products run.
                    if (list != null) {
                        printViewPane = new JRPrintPreviewPane(jprint, controller, list);
                    } else {
                        printViewPane = new JRPrintPreviewPane(jprint);
                    }

                    // The print-preview dialog reads the pane under the key "report".
                    HashMap<String, Object> hm2 = new HashMap<>();
                    hm2.put("report", printViewPane);
                    // The window and dialog must be handled on the FX thread, so they are posted
                    // with runLater from the worker thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            taskUpdateStage.hide();
                            controller.showModalDialog("Pregled prodaje", ScreensController.DIALOG_PRINT_PREVIEW,
                                    hm2, rootPane.getScene().getWindow());
                        }
                    });
                } catch (DRException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        // The handler runs on the FX thread. It also hides the window on the path where
        // DRException was caught and no dialog opened.
        creatingReport.setOnSucceeded(e -> {
            taskUpdateStage.hide();
        });
        // Any exception escaping call(), including fill errors, ends here. The info window is
        // hidden and the user sees an alert.
        creatingReport.setOnFailed(e -> {
            taskUpdateStage.hide();
            controller.alert("Greška prilikom prikaza pregleda prometa!",
                    "Proverite da li ste danas imali neki promet. Verovatno je promet 0",
                    rootPane.getScene().getWindow());
        });

        // Prints the stack trace of whatever exception the task records.
        creatingReport.exceptionProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null)
                newValue.printStackTrace();
        });
        // A plain new thread runs the task, so the FX thread stays responsive while the report
        // fills.
        new Thread(creatingReport).start();
    }

    /**
     * Fills the compiled summary report synchronously on the FX thread, with date, point-of-sale,
     * operator and object parameters. A JRException is only printed, and no dialog opens.
     */
    @FXML
    private void showReportOtpremnice() {
        String reportFileName = "rs/dorvenor/backoffice/jasper/SumarySalesReportOtpremica.jasper";

        // The condition text is built from the bundle's dateFrom and dateTo labels followed by the
        // formatted dates.
        String uslovi = controller.getBundle().getString("dateFrom") + converter.toString(dateFrom.getValue()) + " - "
                + controller.getBundle().getString("dateTo") + converter.toString(dateTo.getValue());

        Map<String, Object> hm = new HashMap<>();

        // The LocalDate is converted through Settings.fromLocalDate to a java.util.Date and then
        // to java.sql.Date, the type the report parameter receives.
        hm.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hm.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hm.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hm.put("user", cbOperator.getSelectionModel().getSelectedItem().getUserID());
        hm.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hm.put("uslovi", uslovi);

        try {
            JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));

            JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());

            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            controller.showModalDialog("Pregled prodaje", ScreensController.DIALOG_PRINT_PREVIEW,
                    hm2, rootPane.getScene().getWindow());
            printViewPane = null;
        } catch (JRException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fills the summary report synchronously. The main map also carries three nested parameter
     * maps and two loaded subreport objects for the report to pass on.
     */
    @FXML
    private void showReport2() {
        String reportFileName = "rs/dorvenor/backoffice/jasper/SumarySalesReport.jasper";
        String unutrasnjiFI = "rs/dorvenor/backoffice/jasper/unutrasnjiFI.jasper";
        String unutrasnjiNI = "rs/dorvenor/backoffice/jasper/unutrasnjiNI.jasper";
        String uslovi = controller.getBundle().getString("dateFrom") + converter.toString(dateFrom.getValue()) + " - "
                + controller.getBundle().getString("dateTo") + converter.toString(dateTo.getValue());

        Map<String, Object> hm = new HashMap<>();

        hm.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hm.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hm.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hm.put("user", cbOperator.getSelectionModel().getSelectedItem().getUserID());
        hm.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hm.put("uslovi", uslovi);

        //FI
        Map<String, Object> hmFI = new HashMap<>();
        hmFI.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hmFI.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hmFI.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hmFI.put("user", cbOperator.getSelectionModel().getSelectedItem().getUserID());
        hmFI.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hmFI.put("uslovi", uslovi);

        //NI
        Map<String, Object> hmNI = new HashMap<>();
        hmNI.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hmNI.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hmNI.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hmNI.put("user", cbOperator.getSelectionModel().getSelectedItem().getUserID());
        hmNI.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hmNI.put("uslovi", uslovi);

        //RR
        Map<String, Object> hmRR = new HashMap<>();
        hmRR.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hmRR.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hmRR.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hmRR.put("user", cbOperator.getSelectionModel().getSelectedItem().getUserID());
        hmRR.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hmRR.put("uslovi", uslovi);

        hm.put("params1", hmFI);
        hm.put("params2", hmNI);
        hm.put("params3", hmRR);

        try {
            // The three .jasper resources are loaded before filling. Any load or fill failure
            // throws JRException, which is printed, and no dialog opens.
            JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            JasperReport subreport1 = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(unutrasnjiFI));
            JasperReport subreport2 = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(unutrasnjiNI));

            hm.put("subreport1", subreport1);
            hm.put("subreport2", subreport2);

            JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());

            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            controller.showModalDialog("Pregled prodaje", ScreensController.DIALOG_PRINT_PREVIEW,
                    hm2, rootPane.getScene().getWindow());
            printViewPane = null;
        } catch (JRException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Checking the "all groups" box disables the group tree, and showSales then skips building the
     * group ID list.
     */
    @FXML
    private void izborGrupaAction() {
        treeGroup.setDisable(cbIzborGrupa.isSelected());
    }

    /**
     * Checking the "all fields" box disables the additional-field tree, and showSales then leaves
     * sbDodatnaPolja empty.
     */
    @FXML
    private void izborDodatnihAction() {
        treeAditionalFieldDetails.setDisable(cbIzborDodatnihPolja.isSelected());
    }

    /**
     * Checking the "all categories" box disables the category tree, and showSales then leaves
     * sbProductCategory empty.
     */
    @FXML
    private void izborKategorijaAction() {
        treeProductCategory.setDisable(cbIzborKategorija.isSelected());
    }

    /**
     * Rebuilds cbPos for the selected object. The synthetic -1 "all points of sale" entry is
     * always first and is reselected, so cbPos always has a selection after an object change.
     */
    private void ucitajPOS() {
        cbPos.getItems().clear();
        PointOfSale svaProdajnaMesta = new PointOfSale();
        svaProdajnaMesta.setPointOfSaleID(-1);
        svaProdajnaMesta.setName("Sva prodajna mesta");
        cbPos.getItems().add(svaProdajnaMesta);
        for (PointOfSale pos : PointOfSale.getPosList(cbObject.getSelectionModel().getSelectedItem(), controller.getSettings().getConnection())) {
            cbPos.getItems().add(pos);
        }
        cbPos.getSelectionModel().select(svaProdajnaMesta);
    }

        
}
