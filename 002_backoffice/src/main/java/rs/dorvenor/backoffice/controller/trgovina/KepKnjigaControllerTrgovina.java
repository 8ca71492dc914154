/*
 * Backs a back-office screen for browsing and printing a KEP book in the trade layout. The user
 * picks a date range, which lists the matching work days, and selecting a day fills a detail table
 * with that day's KEP entries. Two print actions fill compiled Jasper reports and show them in a
 * modal preview dialog. The details print uses the detail table's rows as its data source, while
 * the main print queries the database using the start date and the chosen department.
 * setScreenParent must run before init, because init and every loader read settings, the
 * connection and the current object through the screens controller.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Images;
import rs.dorvenor.master.dal.KepKnjiga;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class KepKnjigaControllerTrgovina implements ControlledScreen {

    /**
     * Supplies settings, the database connection, the current object, and the alert and dialog
     * helpers; it stays null until setScreenParent is called.
     */
    ScreensController controller;
    /**
     * Holds only the pane built by actionPrint, because printDetailsAction keeps its pane in a
     * local variable of the same name.
     */
    JRPrintPreviewPaneOld printViewPane;
    rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object(-1, "Svi objekti");
    Department svaOdeljenja = new Department(-1, "Sva odeljenja");

    // ====================================================================
    // FXML variable
    @FXML
    private BorderPane rootPane;
    @FXML
    private DatePicker dpDateFrom;
    @FXML
    private DatePicker dpDateTo;
    @FXML
    private ComboBox<Department> cbDepartment;
    @FXML
    private TableView<WorkDay> tableWD;
    @FXML
    private TableColumn<WorkDay, Date> columnDate;
    @FXML
    private TableView<KepKnjiga> tableKK;
    @FXML
    private TableColumn<KepKnjiga, String> columnKK_naziv;
    @FXML
    private TableColumn<KepKnjiga, String> columnKK_dobavljac;
    @FXML
    private TableColumn<KepKnjiga, Date> columnKK_datum;
    @FXML
    private TableColumn<KepKnjiga, Double> columnKK_vrednost;
    @FXML
    private TableColumn<KepKnjiga, Double> columnKK_donosZaduzenje;
    @FXML
    private TableColumn<KepKnjiga, Double> columnKK_donosRazduzenje;
    @FXML
    private TableColumn<KepKnjiga, Double> columnKK_donosSum;
    @FXML
    private TableColumn<KepKnjiga, Double> columnKK_zaduzenje;
    @FXML
    private TableColumn<KepKnjiga, Double> columnKK_razduzenje;
    @FXML
    private TableColumn<KepKnjiga, Double> columnKK_prenos;

    // ====================================================================
    // metode
    public void initialize() {

         // Runs on every selection change, including a change to no selection, which
         // loadTableKKDetails ignores so the detail rows stay as they were.
         tableWD.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<WorkDay>() {
            @Override
            public void changed(ObservableValue<? extends WorkDay> observable, WorkDay oldValue, WorkDay newValue) {
                loadTableKKDetails();
            }
        });

        // PropertyValueFactory finds the WorkDay date accessor by reflection from this property
        // name.
        columnDate.setCellValueFactory(new PropertyValueFactory("Date"));
        // Formats the date with the shared Settings formatter and clears the text for empty or
        // null cells, because JavaFX reuses cells while scrolling.
        columnDate.setCellFactory((TableColumn<WorkDay, java.util.Date> param) -> new TableCell<WorkDay, java.util.Date>() {
            @Override
            protected void updateItem(java.util.Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Settings.getDateFromatter().format(item));
                }
            }
        });

        // Uses the same formatting rule as the work-day column, applied to the entry's document
        // date.
        columnKK_datum.setCellValueFactory(new PropertyValueFactory("datumDokumenta"));
        columnKK_datum.setCellFactory((TableColumn<KepKnjiga, java.util.Date> param) -> new TableCell<KepKnjiga, java.util.Date>() {
            @Override
            protected void updateItem(java.util.Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Settings.getDateFromatter().format(item));
                }
            }
        });

        // Each property name has to match a KepKnjiga accessor; a name that matches none leaves
        // the column blank instead of throwing.
        columnKK_naziv.setCellValueFactory(new PropertyValueFactory("nazivDokumenta"));
        columnKK_dobavljac.setCellValueFactory(new PropertyValueFactory("dobavljac"));
        columnKK_vrednost.setCellValueFactory(new PropertyValueFactory("vrednostPoDokumentu"));
        columnKK_donosZaduzenje.setCellValueFactory(new PropertyValueFactory("donosZaduzenja"));
        columnKK_donosRazduzenje.setCellValueFactory(new PropertyValueFactory("donosRazduzenja"));
        columnKK_donosSum.setCellValueFactory(new PropertyValueFactory("donosSum"));
        columnKK_zaduzenje.setCellValueFactory(new PropertyValueFactory("sumZaduzenje"));
        columnKK_razduzenje.setCellValueFactory(new PropertyValueFactory("sumRazduzenje"));
        columnKK_prenos.setCellValueFactory(new PropertyValueFactory("sumPrenos"));
        
        // A change to either date picker rebuilds the work-day list from both picker values.
        dpDateFrom.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadTableWD();
            }
        });
        
        dpDateTo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadTableWD();
            }
        });
        
    }

    @Override
    public void setScreenParent(final ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // For program kinds 4, 0 and 6, the stylesheets set in FXML are replaced by the trade
        // stylesheet; other kinds keep their existing styles.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // Departments load first so the combo box already has a selection when the user prints.
        loadDepartment();
        // The range starts by default at the earliest work day on record and ends today, so the
        // first list covers the whole history.
        dpDateFrom.setValue(Settings.fromDate(WorkDay.getFistWarkDayEver(controller.getSettings().getConnection()).getDate()));
        dpDateTo.setValue(LocalDate.now());
        loadTableWD();

    }

    /**
     * The screen exchanges no parameters: this setter ignores its argument and the getter below
     * returns null.
     */
    @Override
    public void setParameter(Object parameter) {
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void printDetailsAction() {
        String reportFileName = "rs/dorvenor/backoffice/jasper/KepKnjigaTrgovina.jasper";

        // Wraps the rows currently shown in the detail table, so the report prints whatever day
        // was loaded last.
        JRBeanCollectionDataSource beanColDataSource
                = new JRBeanCollectionDataSource(tableKK.getItems());

        // Holds the company configuration of the current object, needed here only for the company
        // address.
        CompanyConfig companyConfig = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);

        Map<String, Object> hm = new HashMap<>();

        List<Images> imagesList = Images.getImagesList(controller);

        // With the memorandum setting off, memorandum is set to null and logo is read from an
        // image named "logo". With it on, the loop stops at the first image named "memorandum",
        // stores it and clears logo. A failed read is printed and the loop continues.
        for (Images images : imagesList) {
            if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {

                hm.put("memorandum", null);

                if (images.getName().equals("logo")) {
                    try {
                        hm.put("logo", ImageIO.read(images.getImage()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    hm.put("logo", null);
                }
            } else {
                if (!(images.getName().equals("memorandum"))) {
                    hm.put("memorandum", null);
                } else {
                    try {
                        hm.put("memorandum", ImageIO.read(images.getImage()));
                        hm.put("logo", null);
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        hm.put("objekat", controller.getObject());

        // If the first lookup throws IndexOutOfBoundsException, addressCompany is never set. The
        // exception is printed and filling goes on without these parameters.
        try {
            hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
            hm.put("addressCompany", Address.getByID(companyConfig.getAddressID(), controller.getSettings().getConnection()));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // Needs a selected work day; with no row selected a notice is shown and nothing is
        // printed.
        if (tableWD.getSelectionModel().getSelectedItem() == null) {
            controller.alert("Obavestenje", "Morate odabrati radni dan.", rootPane.getScene().getWindow());
            return;
        }
        // The report receives the selected day as a java.sql.Date built from its epoch
        // milliseconds.
        hm.put("danOd", new java.sql.Date(tableWD.getSelectionModel().getSelectedItem().getDate().getTime()));

        try {
            JasperReport report
                    = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            // The report is filled from the bean collection and makes no database connection.
            JasperPrint jprint = JasperFillManager.fillReport(report, hm, beanColDataSource);

            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
            HashMap<String, Object> hm2 = new HashMap<>();

            hm2.put("report", printViewPane);

            // The preview dialog expects the pane under the key "report".
            controller.showModalDialog("Povrat", ScreensController.DIALOG_PRINT_PREVIEW, hm2,
                    rootPane.getScene().getWindow());
        } catch (JRException e) {
            e.printStackTrace();
        }
    }

    @FXML
    public void actionPrint(ActionEvent event) {

        for (KepKnjiga kepKnjiga : KepKnjiga.createKepKnjigas(Settings.fromLocalDate(dpDateFrom.getValue()), controller)) {
            System.out.println(kepKnjiga);
        }
        
        // This report is filled against the live connection below, so it runs its own query from
        // the parameters rather than using table rows.
        String reportFileName = "rs/dorvenor/backoffice/jasper/KepKnjigaNew.jasper";

        Map<String, Object> hm = new HashMap<>();

        List<Images> imagesList = Images.getImagesList(controller);

        for (Images images : imagesList) {
            if (!Boolean.parseBoolean(controller.getSettings().getActualByName("company.memorandum.boolean"))) {

                hm.put("memorandum", null);

                if (images.getName().equals("logo")) {
                    try {
                        hm.put("logo", ImageIO.read(images.getImage()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // As in the details print, this branch stores a null value for "logo".
                    hm.put("logo", null);
                }
            } else {
                if (!(images.getName().equals("memorandum"))) {
                    hm.put("memorandum", null);
                } else {
                    try {
                        hm.put("memorandum", ImageIO.read(images.getImage()));
                        hm.put("logo", null);
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // get Object (address, config)
        hm.put("objekat", rs.dorvenor.master.dal.Object.get(controller.getSettings().getConnection()));
        try {
            hm.put("address",
                    Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // The company is looked up once here and looked up again when the parameter is stored.
        CompanyConfig company = CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller);

        // Any NullPointerException in this block, such as one from an empty department selection,
        // becomes a notice to choose an object and department, and nothing is printed.
        try {
            hm.put("objekat", controller.getObject());
            hm.put("company", company);
            hm.put("company", CompanyConfig.getByID(controller.getObject().getCompanyConfigID(), controller));
            // When the combo box has no selection, getSelectedItem returns null and this call
            // throws, which leads to the notice below.
            hm.put("departmentId", cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID());

            // Unlike the details print, the start date comes from the start-date picker rather
            // than a selected work day, and the end date is not passed.
            hm.put("danOd", new java.sql.Date(Settings.fromLocalDate(dpDateFrom.getValue()).getTime()));

            try {
                JasperReport report
                        = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
                JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());

                // The pane is kept in the field, replacing the one from any earlier print.
                printViewPane = new JRPrintPreviewPaneOld(jprint);
                HashMap<String, Object> hm2 = new HashMap<>();

                hm2.put("report", printViewPane);

                controller.showModalDialog("KEP knjiga", ScreensController.DIALOG_PRINT_PREVIEW, hm2,
                        rootPane.getScene().getWindow());
            } catch (JRException e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            controller.alert("Obavestenje", "Morate odabrati objekat i odeljenje: " + e.getMessage(), rootPane.getScene().getWindow());
        }
    }

    /**
     * Refills the combo box with the current object's departments and selects the first one. With
     * no departments the box is left without a selection, so actionPrint shows its notice.
     */
    private void loadDepartment() {
        cbDepartment.getItems().clear();

        for (Department d : Department.getList(controller.getObject(), controller.getSettings().getConnection())) {
            cbDepartment.getItems().add(d);
        }
        if (!cbDepartment.getItems().isEmpty()) {
            cbDepartment.getSelectionModel().selectFirst();
        }
    }

    /**
     * Clearing the items also clears the selection, and the listener set up in initialize then
     * fires with null, which leaves the detail table unchanged.
     */
    private void loadTableWD() {
        tableWD.getItems().clear();

        // Passes both picker dates to getListByKepKnjiga exactly as they are, with no check on
        // their order.
        for (WorkDay workDay : WorkDay.getListByKepKnjiga(dpDateFrom.getValue(), dpDateTo.getValue(), controller.getSettings().getConnection())) {
            tableWD.getItems().add(workDay);
        }

    }

    /**
     * Builds KEP entries for the selected work day's date. An empty result leaves the previous
     * rows in place, because setItems is called only when entries exist.
     */
    private void loadTableKKDetails() {

        if (tableWD.getSelectionModel().getSelectedItem() != null) {
            ObservableList<KepKnjiga> listaKepKnjigas = KepKnjiga.createKepKnjigas(tableWD.getSelectionModel().getSelectedItem().getDate(), controller);
            if (!listaKepKnjigas.isEmpty()) {
                // The table shows the returned list itself, so later changes to that list appear
                // in the table.
                tableKK.setItems(listaKepKnjigas);
            }
        }

    }

}
