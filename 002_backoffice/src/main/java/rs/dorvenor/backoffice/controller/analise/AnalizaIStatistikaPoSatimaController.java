/*
 * JavaFX screen controller for an hourly sales analysis: the user picks an object, point of sale,
 * operator, date and time range, product groups and additional-field details, then one of four
 * buttons fills a JasperReports report with those filters and opens it in a preview dialog.
 * setScreenParent must run first because every other method reads settings, the connection, the
 * user and the point of sale through the stored controller. init loads the combo boxes and trees,
 * and setParameter expects those items to be present when it selects entries, bounds the date
 * pickers and adds the time spinners. Selecting an object fires a listener that rebuilds the
 * point-of-sale list. showSales builds the report parameters on the FX thread and fills the report
 * on a background thread.
 */
package rs.dorvenor.backoffice.controller.analise;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TreeCell;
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
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.ProductGroup;
import rs.dorvenor.master.gui.TreeProductGroupCell;
import rs.dorvenor.master.gui.trgovina.TimeSpinner;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class AnalizaIStatistikaPoSatimaController implements ControlledScreen {

    /**
     * Screen navigator, set in setScreenParent and read by every other method for settings, the
     * database connection, the current user and the current point of sale.
     */
    ScreensController controller;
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
    private TreeView<ProductGroup> treeGroup;
    @FXML
    private TreeView<AditionalFieldDetails> treeAditionalFieldDetails;
    @FXML
    private CheckBox cbIzborGrupa;
    @FXML
    private CheckBox cbIzborDodatnihPolja;
    @FXML
    private GridPane gridPane;
    /**
     * showSales reads only the direct children of this root, and takes each child's selection from
     * its ProductGroup value's isSelected rather than from the tree item.
     */
    TreeItem<ProductGroup> treeRootGroups;
    TreeItem<AditionalFieldDetails> treeRootAF;
    ArrayList<CheckBoxTreeItem<AditionalFieldDetails>> aditionalFildList = new ArrayList<>();
    /**
     * Flat list of every detail leaf, kept so showSales can collect selected IDs without walking
     * the tree; parent field items are not in it.
     */
    ArrayList<CheckBoxTreeItem<AditionalFieldDetails>> aditionalFildDetailsList = new ArrayList<>();
    /**
     * Created and placed in the grid by setParameter, so showSales needs setParameter to have run
     * before any report button is used.
     */
    TimeSpinner timeSpinnerFrom, timeSpinnerTo;
    @FXML
    private Button btnSalesProducts;
    @FXML
    private Button btnSalesByHoursVrednost;
    @FXML
    private Button btnSalesByHoursZbirRacuna;
    @FXML
    private Button btnSalesByHoursKolicina;
    
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
        // Program kinds 4, 0 and 6 get the trade stylesheets; clearing first drops any stylesheets
        // already on the root so the two sets do not mix.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
        }
        treeGroup.setCellFactory((TreeView<ProductGroup> view) -> {
            return new TreeProductGroupCell();
        });
        treeGroup.setShowRoot(false);
    }

    /**
     * FXML hook. The listener runs on every object change, including the select(0) in init and the
     * selections in setParameter, and each run resets the point-of-sale box to its "all" entry.
     */
    public void initialize() {
        cbObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<rs.dorvenor.master.dal.Object>() {
            @Override
            public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> observable, rs.dorvenor.master.dal.Object oldValue, rs.dorvenor.master.dal.Object newValue) {
                ucitajPOS();
            }
        });
    }

    @Override
    public void setParameter(Object parameter) {

        // Re-enabled first so a lock from an earlier call does not stay on when no matching object
        // is found below.
        cbObject.setDisable(false);

        // With a current point of sale, the object box is fixed to that point of sale's object;
        // the kind-0 branch below can then override the selection with the controller's object.
        if (controller.getPointOfSale() != null) {
            for (rs.dorvenor.master.dal.Object o : cbObject.getItems()) {
                if (o.getObjectID() == controller.getPointOfSale().getObjectID()) {
                    cbObject.getSelectionModel().select(o);
                    cbObject.setDisable(true);
                    break;
                }
            }
        }

        if (controller.getVrstaPrograma() == 0 && controller.getObject() != null) {
            for (rs.dorvenor.master.dal.Object o : cbObject.getItems()) {
                if (o.getObjectID() == controller.getObject().getObjectID()) {
                    cbObject.getSelectionModel().select(o);
                    cbObject.setDisable(true);
                    break;
                }
            }
        }

        // Only a manager may pick another operator; the disabled state also decides the "user"
        // report parameter in showSales.
        if (controller.getUser().hasRole("manager")) {
            cbOperator.setDisable(false);
        } else {
            cbOperator.setDisable(true);
        }

        // Selects the logged-in user; there is no break, so if the list held the same ID twice the
        // last match would stay selected.
        for (User u : cbOperator.getItems()) {
            if (u.getUserID() == controller.getUser().getUserID()) {
                cbOperator.getSelectionModel().select(u);
            }
        }

        dateFrom.setConverter(converter);
        dateTo.setConverter(converter);

        // Both pickers are limited to days from the first work day ever recorded up to the last
        // work-day start of the current point of sale; any day outside that span is drawn
        // disabled.
        LocalDate firstWorkDay = Settings.fromDate(WorkDay.getFistWarkDayEver(controller.getSettings().getConnection()).getDateFrom());
        LocalDate lastWorkDay = Settings.fromDate(WorkDay.getLastStartForPos(controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection()).getDateFrom());

        dateFrom.setDayCellFactory((final DatePicker picker) -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                setDisable(item.isBefore(firstWorkDay) || item.isAfter(lastWorkDay));
            }
        });
        dateTo.setDayCellFactory((final DatePicker picker) -> new DateCell() {
            @Override
            public void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                setDisable(item.isBefore(firstWorkDay) || item.isAfter(lastWorkDay));
            }
        });

        // The default range covers the whole allowed span.
        dateFrom.setValue(firstWorkDay);
        dateTo.setValue(lastWorkDay);

        // Each spinner starts at the time of day of the same work-day start used for its date
        // bound; the two queries are run again here for that.
        timeSpinnerFrom = new TimeSpinner();
        timeSpinnerFrom.getValueFactory().setValue(Settings.LocalDateTimefromDate(WorkDay.getFistWarkDayEver(controller.getSettings().getConnection()).getDateFrom()).toLocalTime());
        gridPane.add(timeSpinnerFrom, 2, 5);

        timeSpinnerTo = new TimeSpinner();
        timeSpinnerTo.getValueFactory().setValue(Settings.LocalDateTimefromDate(WorkDay.getLastStartForPos(controller.getPointOfSale().getPointOfSaleID(), controller.getSettings().getConnection()).getDateFrom()).toLocalTime());
        gridPane.add(timeSpinnerTo, 5, 5);
    }

    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * Fills the object and operator boxes, the group tree and the additional-field tree; the items
     * must exist before setParameter searches them.
     */
    @Override
    public void init() {
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
        }
        // Selecting index 0 below triggers the listener from initialize, so the point-of-sale list
        // is filled here as a side effect.
        for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection())) {
            cbObject.getItems().add(o);
        }
        if (cbObject.getItems().size() > 0) {
            cbObject.getSelectionModel().select(0);
        }

        cbOperator.setItems(User.getUserList(controller.getSettings().getConnection()));
        if (cbOperator.getItems().size() > 0) {
            cbOperator.getSelectionModel().select(0);
        }

        // The root value is a placeholder group with ID -1 and is hidden because
        // setShowRoot(false) is called in setScreenParent.
        treeRootGroups = new CheckBoxTreeItem<>();
        treeRootGroups.setValue(new ProductGroup(-1, "Grupe", 1));
        for (ProductGroup g : ProductGroup.getList(1, controller.getSettings().getConnection())) {
            TreeItem groupItem = new TreeItem<>();
            groupItem.setValue(g);
            treeRootGroups.getChildren().add(groupItem);
            groupItem.setExpanded(true);
        }
        treeRootGroups.setExpanded(true);

        treeGroup.setRoot(treeRootGroups);

        // CheckBoxTreeCell binds each check box to its CheckBoxTreeItem; only the text is replaced
        // with the detail's name.
        treeAditionalFieldDetails.setCellFactory((TreeView<AditionalFieldDetails> view) -> {
            return new CheckBoxTreeCell<AditionalFieldDetails>() {
                @Override
                public void updateItem(AditionalFieldDetails item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null) {
                        setText(item.getName());
                    }
                }
            };
        });

        treeAditionalFieldDetails.setShowRoot(false);

        treeRootAF = new TreeItem<>();

        // Each field becomes a parent item whose value is an AditionalFieldDetails built from the
        // field's ID and name, so parents and leaves share one type; every parent and leaf starts
        // selected, meaning all details count until the user clears some.
        for (AditionalField af : AditionalField.getList(controller.getSettings().getConnection())) {
            CheckBoxTreeItem<AditionalFieldDetails> cbTreeItem = new CheckBoxTreeItem<>();
            cbTreeItem.setValue(new AditionalFieldDetails(af.getAditionalFieldID(), af.getName()));
            for (AditionalFieldDetails afd : AditionalFieldDetails.getListByAditionalFieldID(af.getAditionalFieldID(), controller.getSettings().getConnection())) {
                CheckBoxTreeItem<AditionalFieldDetails> cbTreeSubItem = new CheckBoxTreeItem<>(afd);
                cbTreeSubItem.setSelected(true);
                cbTreeItem.getChildren().add(cbTreeSubItem);
                aditionalFildDetailsList.add(cbTreeSubItem);
            }
            cbTreeItem.setSelected(true);
            cbTreeItem.setExpanded(true);
            treeRootAF.getChildren().add(cbTreeItem);
            aditionalFildList.add(cbTreeItem);

        }
        treeRootAF.setExpanded(false);
        treeAditionalFieldDetails.setRoot(treeRootAF);
    }

    /**
     * The clicked button decides which compiled report is filled; all four share the same
     * parameter map.
     */
    @FXML
     private void showSales(ActionEvent event) {
        
        String reportFileName = "";
        
        if (event.getSource() == btnSalesProducts) {
            reportFileName = "rs/dorvenor/backoffice/jasper/analiza/AnalizaIStatistikaArtiklaPoSatima.jasper";
        } else if (event.getSource() == btnSalesByHoursVrednost) {
            reportFileName = "rs/dorvenor/backoffice/jasper/analiza/AnalizaIStatistikaPoSatimaVrednost.jasper";
        } else if (event.getSource() == btnSalesByHoursZbirRacuna) {
            reportFileName = "rs/dorvenor/backoffice/jasper/analiza/AnalizaIStatistikaPoSatimaZbirRacuna.jasper";
        } else if (event.getSource() == btnSalesByHoursKolicina) {
            reportFileName = "rs/dorvenor/backoffice/jasper/analiza/AnalizaIStatistikaPoSatimaKolicina.jasper";
        }
        
        // Human-readable summary printed on the report as three lines: group names or "Sve grupe",
        // then the date range, then the time range.
        String uslovi = converter.toString(dateFrom.getValue()) + " - " + converter.toString(dateTo.getValue()) + "\n" + timeSpinnerFrom.getEditor().getText() + " - " + timeSpinnerTo.getEditor().getText();
        String grupe = "";
        String grupeNazivi = "";

        StringBuilder sbDodatnaPolja = new StringBuilder();

        // With "all groups" checked, grupe stays empty and the izborGrupa parameter becomes false,
        // so no group list is sent.
        if (cbIzborGrupa.isSelected()) {
            uslovi = "Sve grupe " + "\n" + converter.toString(dateFrom.getValue()) + " - " + converter.toString(dateTo.getValue()) + "\n" + timeSpinnerFrom.getEditor().getText() + " - " + timeSpinnerTo.getEditor().getText();
        } else {
            // Builds matching comma lists: selected groups with IDs 3 and 7 named A and B give
            // grupe "3,7" and grupeNazivi "A, B"; with none selected both stay empty.
            for (TreeItem<ProductGroup> g : treeRootGroups.getChildren()) {
                if (g.getValue().isSelected()) {
                    if (!grupe.equals("")) {
                        grupe = grupe + ",";
                        grupeNazivi = grupeNazivi + ", ";
                    }
                    grupe = grupe + String.valueOf(g.getValue().getProductGroupID());
                    grupeNazivi = grupeNazivi + String.valueOf(g.getValue().getName());
                }
            }
            uslovi = grupeNazivi + "\n" + converter.toString(dateFrom.getValue()) + " - " + converter.toString(dateTo.getValue()) + "\n" + timeSpinnerFrom.getEditor().getText() + " - " + timeSpinnerTo.getEditor().getText();
        }

        // Only when "all details" is unchecked; selected leaves with IDs 12 and 15 give "12,15",
        // and field IDs from parent items never enter the list.
        if (!cbIzborDodatnihPolja.isSelected()) {
            for (int i = 0; i < aditionalFildDetailsList.size(); i++) {
                if (aditionalFildDetailsList.get(i).isSelected()) {
                    if (sbDodatnaPolja.length() > 0) {
                        sbDodatnaPolja.append(",");
                    }
                    sbDodatnaPolja.append(aditionalFildDetailsList.get(i).getValue().getAditionalFieldDetailsID());
                }
            }
        }

        // Keys must match the parameter names declared in the compiled reports.
        Map<String, Object> hm = new HashMap<>();
        hm.put("datumOd", new Date(Settings.fromLocalDate(dateFrom.getValue()).getTime()));
        hm.put("datumDo", new Date(Settings.fromLocalDate(dateTo.getValue()).getTime()));
        // Time.valueOf needs the editor text in HH:mm:ss form; any other text throws
        // IllegalArgumentException here, before the task is created.
        hm.put("vremeOd", Time.valueOf(timeSpinnerFrom.getEditor().getText()));
        // an end time of midnight is taken as the end of the day
        hm.put("vremeDo",timeSpinnerTo.getEditor().getText().equals("00:00:00")? Time.valueOf("23:59:59"):Time.valueOf(timeSpinnerTo.getEditor().getText()));
        // The synthetic "Sva prodajna mesta" entry sends -1 as its ID.
        hm.put("pos", cbPos.getSelectionModel().getSelectedItem().getPointOfSaleID());
        hm.put("objekat", cbObject.getSelectionModel().getSelectedItem().getObjectID());
        hm.put("uslovi", uslovi);
        // Both flags are inverted from their check boxes: true means the report should filter by
        // the list sent alongside.
        hm.put("izborGrupa", !cbIzborGrupa.isSelected());
        hm.put("grupe", grupe);
        hm.put("izborDodatnihPolja", !cbIzborDodatnihPolja.isSelected());
        hm.put("dodatnaPolja", sbDodatnaPolja.toString());
        // One who is not a manager is held to his own sales; -1 leaves every operator in.
        hm.put("user", cbOperator.isDisabled() ? cbOperator.getSelectionModel().getSelectedItem().getUserID() : -1L);

        // Info window kept up while the report fills and hidden by whichever handler or callback
        // ends the task.
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.", rootPane.getScene().getWindow());
            
        // reportFileName is reassigned above, so the anonymous task needs this effectively final
        // copy.
        String reportFileName2 = reportFileName;
        Task<Void> creatingReport = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    // Loads the compiled report from the classpath, fills it through the shared
                    // connection and wraps the result in a preview pane.
                    JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName2));
                    JasperPrint jprint;
                    jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
                    JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
                    // This map shadows the outer parameter map and carries only the preview pane
                    // to the dialog.
                    HashMap<String, Object> hm = new HashMap<>();
                    hm.put("report", printViewPane);
                    // call runs on the background thread, so the dialog has to be opened on the FX
                    // thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            taskUpdateStage.hide();
                            controller.showModalDialog("Pregled prodaje", ScreensController.DIALOG_PRINT_PREVIEW, hm, rootPane.getScene().getWindow());
                        }
                    });
                } catch (JRException e) {

                    e.printStackTrace();
                }
                
                
                return null;
            }
        };
        creatingReport.setOnSucceeded((WorkerStateEvent event1) -> {
            taskUpdateStage.hide();
        });
        // Any other exception fails the task, which hides the info window and shows an error
        // alert.
        creatingReport.setOnFailed((WorkerStateEvent event1) -> {
            taskUpdateStage.hide();
            controller.alert("Greška prilikom upisa u bazu!", "Došlo je do greške prilikom izdavanja izveštaja. ", rootPane.getScene().getWindow());
        });

        // Prints the stack trace of whatever exception the task records.
        creatingReport.exceptionProperty().addListener((ObservableValue<? extends Throwable> observable, Throwable oldValue, Throwable newValue) -> {
            if (newValue != null) {
                newValue.printStackTrace();
            }
        });
        // Runs on a plain new thread rather than an executor.
        new Thread(creatingReport).start();
    }

        /**
         * While "all groups" is checked the tree is disabled; showSales ignores its selection in
         * that case anyway.
         */
        @FXML
        private void izborGrupaAction
        
        () {
        treeGroup.setDisable(cbIzborGrupa.isSelected());
    }

        /**
         * Same pattern for the additional-field tree and the "all details" check box.
         */
        @FXML
        private void izborDodatnihAction
        
        () {
        treeAditionalFieldDetails.setDisable(cbIzborDodatnihPolja.isSelected());
    }

    /**
     * Rebuilds the list for the selected object, puts a synthetic "all points of sale" entry with
     * ID -1 first and selects it.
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

    /**
     * Formats and parses dates as dd.MM.yyyy for both pickers and the summary text; a null date
     * becomes an empty string, and an empty or null string becomes null.
     */
    StringConverter<LocalDate> converter = new StringConverter<LocalDate>() {
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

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
    
    StringConverter<LocalTime> converterTime = new StringConverter<LocalTime>() {
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("hh:MM:ss");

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

}
