/*
 * Builds sales reports for a back-office screen. The user picks an object, point of sale,
 * operator, price list, date and time range, product groups and additional-field details, and
 * those choices become parameters for compiled JasperReports templates. The templates are filled
 * over the settings database connection and shown in a print-preview dialog. The code needs
 * setScreenParent before init, which loads the combo boxes and trees, and setParameter before
 * showSales, because setParameter creates the time spinners that showSales reads. A listener
 * registered in initialize reloads the point-of-sale list whenever the selected object changes;
 * showSales fills its report on a worker thread, while showReport2 fills on the calling thread.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductGroup;
import rs.dorvenor.master.gui.TreeProductGroupCell;
import rs.dorvenor.master.gui.trgovina.TimeSpinner;
import rs.dorvenor.print.JRPrintPreviewPane;

public class SalesReportServiceController implements ControlledScreen {

    /**
     * Screens controller supplied in setScreenParent. Every database call here goes through its
     * settings connection, and it also supplies the current user, object, point of sale and
     * program type, so it must be set before init runs.
     */
    ScreensController controller;
    /**
     * Created and placed in the grid by setParameter, so they are null until then. showSales hands
     * their editor text to java.sql.Time.valueOf, which accepts only hh:mm:ss text and throws
     * IllegalArgumentException otherwise.
     */
    TimeSpinner timeSpinnerFrom;
    TimeSpinner timeSpinnerTo;
    /**
     * Root of the product-group tree. Its children are plain TreeItem objects, and showSales
     * decides whether a group is chosen from the ProductGroup value's isSelected flag, not from
     * the tree item.
     */
    TreeItem<ProductGroup> treeRootGroups;
    TreeItem<AditionalFieldDetails> treeRootAF;
    /**
     * Comma-separated IDs of the chosen groups, rebuilt by showSales; with groups 3 and 7 selected
     * it becomes "3,7". grupeNazivi holds the matching names joined by ", " for the printed
     * conditions text.
     */
    String grupe = "";
    String grupeNazivi ="";

    /**
     * Comma-separated IDs of the chosen additional-field details, cleared with setLength(0) and
     * refilled on each showSales call, then passed as dodatnaPolja.
     */
    StringBuilder sbDodatnaPolja = new StringBuilder();

    /**
     * Parent items, one per additional field, in the order init loaded them.
     */
    ArrayList<CheckBoxTreeItem<AditionalFieldDetails>> aditionalFildList = new ArrayList<>();
    /**
     * Every detail item of every additional field, flattened in load order; showSales walks this
     * list by index, so its order sets the order of IDs in sbDodatnaPolja.
     */
    ArrayList<CheckBoxTreeItem<AditionalFieldDetails>> aditionalFildDetailsList = new ArrayList<>();

    /**
     * Products fetched for the products report; when non-null it is handed to the preview pane
     * together with the filled report.
     */
    ObservableList<Product> list;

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
    private ComboBox< User> cbOperator;
    @FXML
    private ComboBox< PriceList> cbPriceList;
    @FXML
    private TreeView<ProductGroup> treeGroup;
    @FXML
    private TreeView<AditionalFieldDetails> treeAditionalFieldDetails;
    @FXML
    private CheckBox cbIzborGrupa;
    @FXML
    private CheckBox cbIzborDodatnihPolja;
    @FXML
    private GridPane gridPane;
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
     * Formats dates as two-digit day, two-digit month and four-digit year separated by dots, for
     * both date pickers and the conditions text. Null dates become an empty string and null or
     * empty text becomes null, while text in any other layout makes LocalDate.parse throw
     * DateTimeParseException.
     */
    StringConverter<LocalDate> converter = new StringConverter<LocalDate>() {
        DateTimeFormatter dateFormatter
                = DateTimeFormatter.ofPattern("dd.MM.yyyy");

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
            if (string != null && !string.isEmpty()) {
                return LocalDate.parse(string, dateFormatter);
            } else {
                return null;
            }
        }
    };

    /**
     * Time counterpart of converter with the same null handling: a null time formats to an empty
     * string, and null or empty text parses to null.
     */
    StringConverter<LocalTime> converterTime = new StringConverter<LocalTime>() {
        DateTimeFormatter dateFormatter
                = DateTimeFormatter.ofPattern("hh:MM:ss");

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
     * Stores the screens controller and sets the group tree's cell rendering and hidden root. This
     * must run before init, whose first object selection triggers ucitajPOS and so needs the
     * controller's connection.
     */
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
        treeGroup.setCellFactory(view -> new TreeProductGroupCell());
        treeGroup.setShowRoot(false);
    }

    public void initialize() {
        cbObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<rs.dorvenor.master.dal.Object>(){
            @Override
            public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> observable, rs.dorvenor.master.dal.Object oldValue, rs.dorvenor.master.dal.Object newValue) {
                ucitajPOS();
            }
        });
        
    }

    /**
     * Locks the object combo to the current context, restricts the operator choice to managers,
     * and creates the two time spinners. A labeled break leaves its if block as soon as a match is
     * found. If both blocks match, the second selection replaces the first; if neither matches,
     * the combo stays enabled with init's choice.
     */
    @Override
    public void setParameter(Object parameter) {
        cbObject.setDisable(false);
        // Point-of-sale context: select the object that owns the controller's current point of
        // sale, comparing object IDs.
        search : if (controller.getPointOfSale() != null) {
            for (rs.dorvenor.master.dal.Object o : cbObject.getItems()) {
                if (o.getObjectID() == controller.getPointOfSale().getObjectID()) {
                    cbObject.getSelectionModel().select(o);
                    cbObject.setDisable(true);
                    break search;
                }
            }

        }
        // Only for program type 0 with a current object: select that object.
        search : if (controller.getVrstaPrograma() == 0 && controller.getObject() != null) {
            for (rs.dorvenor.master.dal.Object o : cbObject.getItems()) {
                if (o.getObjectID()== controller.getObject().getObjectID()) {
                    cbObject.getSelectionModel().select(o);
                    cbObject.setDisable(true);
                    break search;
                }
            }
        }

        // Only users with the manager role may report on another operator; for everyone else the
        // combo is disabled.
        if(controller.getUser().hasRole("manager")){
            cbOperator.setDisable(false);
        }else{
            cbOperator.setDisable(true);
        }

        // Preselects the logged-in user by ID. The loop does not break, so if two entries share
        // the ID the later one stays selected; if none matches, init's first-item choice remains.
        for (User u : cbOperator.getItems()) {
            if (u.getUserID() == controller.getUser().getUserID()) {
                cbOperator.getSelectionModel().select(u);
            }
        }

        // The spinners go into grid row 5, columns 2 and 5.
        timeSpinnerFrom = new TimeSpinner();
        gridPane.add(timeSpinnerFrom, 2, 5);
        timeSpinnerTo = new TimeSpinner();
        gridPane.add(timeSpinnerTo, 5, 5);

    }

    /**
     * This screen passes nothing back to the screens controller.
     */
    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * Loads everything the screen shows from the database: objects, operators, price lists,
     * product groups and additional fields. It also sets both date pickers to today.
     */
    @Override
    public void init() {

        // Program types 4, 0 and 6 replace every stylesheet on the root pane with the shop
        // stylesheet.
        if (controller.getVrstaPrograma() == 4
                || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {

            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add(
                    "rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

        }
        for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection())) {
            cbObject.getItems().add(o);
        }
        
        // Selecting the first object fires the listener from initialize, which fills cbPos through
        // ucitajPOS.
        if (cbObject.getItems().size() > 0) {
            cbObject.getSelectionModel().select(0);
        }

        dateFrom.setConverter(converter);
        dateTo.setConverter(converter);

        dateFrom.setValue(LocalDate.now());
        dateTo.setValue(LocalDate.now());
        
        cbOperator.setItems(User.getUserList(controller.getSettings().getConnection()));

        if (cbOperator.getItems().size() > 0) {
            cbOperator.getSelectionModel().select(0);
        }

        // Price lists are loaded for controller.getObject(). When any exist, the list active today
        // for that object is looked up and selected by ID; if none is active, nothing is selected.
        // This path calls controller.getObject().getObjectID(), so the controller needs a current
        // object whenever the list is non-empty.
        cbPriceList.setItems(PriceList.getObeservableList(true,
                controller.getObject(), controller.getSettings().getConnection()));

        if (cbPriceList.getItems().size() > 0) {
            PriceList priceList = PriceList.getActive(
                    Settings.LocalDateTimefromDate(Settings.fromLocalDate(LocalDate.now())),
                    controller.getObject().getObjectID(),
                    controller.getSettings().getConnection());
            for (PriceList pList : cbPriceList.getItems()) {

                if (priceList != null && pList.getPriceListID() == priceList.getPriceListID()) {
                    cbPriceList.getSelectionModel().select(pList);
                }

            }
        }

        // The root is a CheckBoxTreeItem holding a group with ID -1 named Grupe.
        // setShowRoot(false) in setScreenParent hides it.
        treeRootGroups = new CheckBoxTreeItem<>();
        treeRootGroups.setValue(new ProductGroup(-1, "Grupe", 1));

        // Groups are loaded with argument 1, and each is added expanded as a direct child of the
        // root; no deeper levels are built here.
        for (ProductGroup g : ProductGroup.getList(1, controller.getSettings().getConnection())) {
            TreeItem<ProductGroup> groupItem = new TreeItem<>();
            groupItem.setValue(g);
            treeRootGroups.getChildren().add(groupItem);
            
            groupItem.setExpanded(true);
        }

        treeRootGroups.setExpanded(true);
        treeGroup.setRoot(treeRootGroups);

        // Each cell shows a checkbox plus the detail's name; the null check keeps empty rows from
        // calling getName.
        treeAditionalFieldDetails.setCellFactory(view -> new CheckBoxTreeCell<AditionalFieldDetails>() {
            @Override
            public void updateItem(AditionalFieldDetails item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getName());
                }
            }
        });
        treeAditionalFieldDetails.setShowRoot(false);

        treeRootAF = new TreeItem<>();

        // Each additional field becomes a checkbox parent whose value is an AditionalFieldDetails
        // built from the field's own ID and name, with one child per detail of that field.
        for (AditionalField af : AditionalField.getList(controller.getSettings().getConnection())) {
            CheckBoxTreeItem<AditionalFieldDetails> cbTreeItem = new CheckBoxTreeItem<>();
            cbTreeItem.setValue(new AditionalFieldDetails(af.getAditionalFieldID(), af.getName()));
            for (AditionalFieldDetails afd : AditionalFieldDetails.getListByAditionalFieldID(af.getAditionalFieldID(), controller.getSettings().getConnection())) {
                CheckBoxTreeItem<AditionalFieldDetails> cbTreeSubItem = new CheckBoxTreeItem<>(afd);
                // Every detail starts checked, so with no user changes showSales sends all detail
                // IDs.
                cbTreeSubItem.setSelected(true);
                cbTreeItem.getChildren().add(cbTreeSubItem);

                aditionalFildDetailsList.add(cbTreeSubItem);
            }
            // The parent starts checked as well. In CheckBoxTreeItem's default dependent mode,
            // toggling a parent toggles all its children.
            cbTreeItem.setSelected(true);
            cbTreeItem.setExpanded(true);
            treeRootAF.getChildren().add(cbTreeItem);

            aditionalFildList.add(cbTreeItem);

        }

        treeRootAF.setExpanded(false);
        treeAditionalFieldDetails.setRoot(treeRootAF);
    }

    /**
     * Shared handler for the six sales buttons; the clicked button chooses the template, and if no
     * button matches, reportFileName stays empty. The report is filled on a worker thread so the
     * window stays responsive.
     */
    @FXML
    private void showSales(ActionEvent event) {
        String reportFileName = "";

        // filters are rebuilt on every request
        grupe = "";
        grupeNazivi = "";
        sbDodatnaPolja.setLength(0);

        if (event.getSource() == btnSalesProducts) {
            reportFileName
                    = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesProductsAF.jasper";

        } else if (event.getSource() == btnSalesProductsByVat) {
            reportFileName
                    = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesProductsByVat.jasper";
        } else if (event.getSource() == btnSalesAllOperators) {
            reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesReportAllOperators.jasper";
        } else if (event.getSource() == btnSalesOperator) {
            reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesReportOperator.jasper";
        } else if (event.getSource() == btnSalesProductsByBarCode) {
            reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesReportByBarCode.jasper";
        } else if (event.getSource() == btnSalesProductsByPriceList) {
            reportFileName = "rs/dorvenor/backoffice/jasper/pregled_prometa/SalesReportByBarCode.jasper";
        }

        // Conditions text printed on the report: the date range on one line and the time range on
        // the next. Both branches below replace it with a version that adds a group line on top.
        String uslovi = converter.toString(dateFrom.getValue()) + " - "
                + converter.toString(dateTo.getValue()) + "\n"
                + timeSpinnerFrom.getEditor().getText() + " - " + timeSpinnerTo.getEditor().getText();

        // Checked means all groups, so the group line reads "Sve grupe" and grupe stays empty.
        if (cbIzborGrupa.isSelected()) {
            uslovi = "Sve grupe \n" + converter.toString(dateFrom.getValue()) + " - "
                    + converter.toString(dateTo.getValue()) + "\n"
                    + timeSpinnerFrom.getEditor().getText() + " - " + timeSpinnerTo.getEditor().getText();
        }else{
            // Joins the chosen groups in tree order; a separator is added only once grupe is
            // non-empty, so the first ID gets none. With no group chosen, both strings stay empty
            // and the group line is blank.
            for (TreeItem<ProductGroup> g : treeRootGroups.getChildren()) {
                if (g.getValue().isSelected()) {
                    if(!"".equals(grupe)){
                        grupe += ",";
                        grupeNazivi += ", ";
                    }
                    grupe += String.valueOf(g.getValue().getProductGroupID());
                    grupeNazivi += String.valueOf(g.getValue().getName());
                }
                
            }
            uslovi = grupeNazivi + "\n" + converter.toString(dateFrom.getValue()) + " - "
                    + converter.toString(dateTo.getValue()) + "\n"
                    + timeSpinnerFrom.getEditor().getText() + " - " + timeSpinnerTo.getEditor().getText();
        }

        // Unchecked means specific details are chosen; checked skips collection and leaves
        // dodatnaPolja empty. The comma depends on an item's position in the full list, so with
        // details 10, 11 and 12 all checked the result is "10,11,12".
        if (!cbIzborDodatnihPolja.isSelected()) {
            for (int i = 0; i < aditionalFildDetailsList.size(); i++) {

                if (aditionalFildDetailsList.get(i).isSelected()) {
                    sbDodatnaPolja.append(i < aditionalFildDetailsList.size() - 1
                            ? aditionalFildDetailsList.get(i).getValue().getAditionalFieldDetailsID() + ","
                            : aditionalFildDetailsList.get(i).getValue().getAditionalFieldDetailsID());
                }

            }
        }

        // Only the products button refreshes list. The product query receives the same filters as
        // the report, plus a fresh CheckBox, an empty builder, an empty string and two false flags
        // for its remaining parameters.
        if (event.getSource() == btnSalesProducts) {
            list = Product.getReceivingReportSalesProducts(
                    controller,
                    cbPos.getSelectionModel().getSelectedItem(),
                    timeSpinnerFrom,
                    timeSpinnerTo,
                    dateFrom,
                    dateTo,
                    cbIzborGrupa,
                    grupe,
                    cbIzborDodatnihPolja,
                    sbDodatnaPolja,
                    new CheckBox(),
                    new StringBuilder(),
                    "",
                    false, false);
        }

        // Dates become java.sql.Date through Settings.fromLocalDate, and times are parsed from the
        // spinner text. A pos of -1 is the "Sva prodajna mesta" entry added by ucitajPOS.
        Map<String, Object> hm = new HashMap<>();
        hm.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hm.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hm.put("vremeOd", java.sql.Time.valueOf(timeSpinnerFrom.getEditor().getText()));
        // midnight as end time means the whole day
        hm.put("vremeDo", timeSpinnerTo.getEditor().getText().equals("00:00:00") ? java.sql.Time.valueOf("23:59:59")
                : java.sql.Time.valueOf(timeSpinnerTo.getEditor().getText()));
        // cbPos and cbObject need selections here; otherwise getSelectedItem returns null and the
        // call throws NullPointerException.
        hm.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hm.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hm.put("uslovi", uslovi);
        // These flags are the inverse of the checkboxes: true tells the report to filter by grupe
        // or dodatnaPolja, and false means all.
        hm.put("izborGrupa",!cbIzborGrupa.isSelected());
        hm.put("izborDodatnihPolja",!cbIzborDodatnihPolja.isSelected());
        hm.put("dodatnaPolja", sbDodatnaPolja.toString());
        hm.put("grupe", grupe);

        // Progress window tied to this screen's window. It is hidden on success, on failure, and
        // just before the preview dialog opens.
        Stage taskUpdateStage = controller.getSettings()
                .getInfoStage("Kreiranje izveštaja u toku.", rootPane.getScene().getWindow());

        // An anonymous Task can capture only effectively final locals, and reportFileName is
        // reassigned above, so this copy is needed.
        String reportFileName2 = reportFileName;
        Task<Void> creatingReport = new Task<Void>() {

            // Runs on the worker thread: it loads the compiled template from the classpath, fills
            // it with hm over the settings connection, and builds the preview pane. A JRException
            // is caught and printed here, so the task ends normally, onSucceeded hides the window
            // and no alert appears. Any other exception fails the task and reaches onFailed.
            @Override
            protected Void call() throws Exception {
                JasperPrint jprint;
                try {
                    JasperReport report = (JasperReport) JRLoader
                            .loadObject(JRLoader.getResourceInputStream(reportFileName2));
                    jprint = JasperFillManager.fillReport(report, hm,
                            controller.getSettings().getConnection());
                    JRPrintPreviewPane printViewPane;
                    if (list != null) {
                        printViewPane = new JRPrintPreviewPane(jprint, controller, list);
                    } else {
                        printViewPane = new JRPrintPreviewPane(jprint);
                    }
                    HashMap<String, Object> hm2 = new HashMap<>();
                    hm2.put("report", printViewPane);
                    // Hiding the window and opening the dialog touch the scene graph, so they are
                    // posted to the JavaFX application thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            taskUpdateStage.hide();
                            controller.showModalDialog(
                                    "Pregled prodaje",
                                    ScreensController.DIALOG_PRINT_PREVIEW,
                                    hm2, rootPane.getScene().getWindow());
                        }
                    });
                } catch (JRException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        // Worker state handlers run on the JavaFX application thread.
        creatingReport.setOnSucceeded((workerEvent) -> {
            taskUpdateStage.hide();
        });

        // Shows the alert for failures other than a caught JRException.
        creatingReport.setOnFailed((workerEvent) -> {
            taskUpdateStage.hide();
            controller.alert("Greška prilikom upisa u bazu!",
                    "Došlo je do greške prilikom izdavanja izveštaja. ",
                    rootPane.getScene().getWindow());
        });

        // Prints the failure cause as soon as the task records an exception.
        creatingReport.exceptionProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                newValue.printStackTrace();
            }
        });

        // Starts the fill on a new thread; showSales returns right after this.
        new Thread(creatingReport).start();

    }

    /**
     * Fills a summary report with three compiled subreports directly on the calling thread, so the
     * UI waits until the dialog opens. It uses only the dates, point of sale and object; the time
     * spinners and the group and field filters play no part. The conditions labels come from the
     * controller's resource bundle under the keys dateFrom and dateTo.
     */
    @FXML
    private void showReport2() {
        String reportFileName
                = "rs/dorvenor/backoffice/jasper/SumarySalesReport.jasper";
           
        String unutrasnjiFI
                = "rs/dorvenor/backoffice/jasper/unutrasnjiFI.jasper";
        String unutrasnjiNI
                = "rs/dorvenor/backoffice/jasper/unutrasnjiNI.jasper";
        String unutrasnjiRR
                = "rs/dorvenor/backoffice/jasper/unutrasnjiRucRacuni.jasper";

        String uslovi = controller.getBundle().getString("dateFrom") + converter.toString(dateFrom.getValue()) + " - "
                + controller.getBundle().getString("dateTo") + converter.toString(dateTo.getValue());

        Map<String, Object> hm = new HashMap<>();
        hm.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hm.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hm.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hm.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hm.put("uslovi", uslovi);

        // Each subreport gets its own map with the same five values as the main report; these maps
        // are passed in hm as params1, params2 and params3.
        Map<String, Object> hmFI = new HashMap<>();
        hmFI.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hmFI.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hmFI.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hmFI.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hmFI.put("uslovi", uslovi);

        Map<String, Object> hmNI = new HashMap<>();
        hmNI.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hmNI.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hmNI.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hmNI.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hmNI.put("uslovi", uslovi);
        
        Map<String, Object> hmRR = new HashMap<>();
        hmRR.put("datumOd", new java.sql.Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hmRR.put("datumDo", new java.sql.Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        hmRR.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hmRR.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hmRR.put("uslovi", uslovi);

        JasperPrint jprint;
        hm.put("params1", hmFI);
        hm.put("params2", hmNI);
        hm.put("params3", hmRR);

        try {
            // If any template cannot be loaded, JRException is thrown before filling. The catch
            // only prints the stack trace, so no dialog appears.
            JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            JasperReport subreport1 = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(unutrasnjiFI));
            JasperReport subreport2 = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(unutrasnjiNI));
            JasperReport subreport3 = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(unutrasnjiRR));

            // The compiled subreports are passed as parameters subreport1 to subreport3, next to
            // their parameter maps.
            hm.put("subreport1", subreport1);
            hm.put("subreport2", subreport2);
            hm.put("subreport3", subreport3);
            jprint = JasperFillManager.fillReport(report, hm,
                    controller.getSettings().getConnection());

            JRPrintPreviewPane printViewPane = new JRPrintPreviewPane(jprint);
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            controller.showModalDialog(
                    "Pregeld prodaje",
                    ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
            printViewPane = null;
        } catch (JRException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checked means all groups, so the tree is disabled while the box is checked.
     */
    @FXML
    private void izborGrupaAction() {
        treeGroup.setDisable(cbIzborGrupa.isSelected());
    }

    /**
     * Same rule for the additional-field tree: checked means all details, so the tree is disabled.
     */
    @FXML
    private void izborDodatnihAction() {
        treeAditionalFieldDetails.setDisable(cbIzborDodatnihPolja.isSelected());
    }
    
    /**
     * Rebuilds the point-of-sale list for the selected object; the listener from initialize calls
     * it after each object change. An entry with ID -1 named "Sva prodajna mesta" comes first and
     * is selected, so reports cover all points of sale until the user picks one.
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
