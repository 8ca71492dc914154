/*
 * A JavaFX report screen that lists the customers of one person category with their bill totals,
 * discounts and discounted totals over a range of work days, and can print that list as a Jasper
 * report or export it. The screen is set up in a fixed order. FXML injection and initialize() wire
 * the date pickers, the payment-method combo and the filter box to reload the table.
 * setScreenParent supplies the controller, and init() fills the styles, the dates and the two
 * combos. setParameter then supplies the category and triggers the first load. The fields from and
 * to are written by each load and read again by printing and export.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.swing.filechooser.FileSystemView;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategoryEnum;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class LoyalityBillReportController implements ControlledScreen
{

    /**
     * Set by setScreenParent. Every connection, setting and window lookup goes through it, so init
     * and any load need it first.
     */
    ScreensController controller;
    /**
     * Replaced with a new list on each load rather than changed in place, and then handed to the
     * table.
     */
    ObservableList<Person> stalniList = FXCollections.observableArrayList();
    ObservableList<Person> list = FXCollections.observableArrayList();
    ObservableList<Document> listRacuna = FXCollections.observableArrayList();
    /**
     * Comes from the parameter map under "personCategory". Its ID goes into both the table query
     * and the export query.
     */
    PersonCategoryEnum pce;
    HashMap<String, PersonCategoryEnum> mapa;
    /**
     * Work-day bounds worked out by the most recent loadStalniList. printAction and excelAction
     * reuse them instead of reading the pickers again.
     */
    Date from;
    Date to;
    /**
     * Directory of the last chosen export file, worked out in excelAction.
     */
    String pathWithoutName = null;

    /**
     * Shows and parses picker text as dd.MM.yyyy. A null date shows as empty text, and empty or
     * null text parses to null, so a cleared picker has no value instead of throwing.
     */
    StringConverter<LocalDate> converter = new StringConverter<LocalDate>()
    {
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

        @Override
        public String toString(LocalDate date)
        {
            if (date != null)
            {
                return dateFormatter.format(date);
            } else
            {
                return "";
            }
        }

        @Override
        public LocalDate fromString(String string)
        {
            if (string != null && !string.isEmpty())
            {
                return LocalDate.parse(string, dateFormatter);
            } else
            {
                return null;
            }
        }
    };

    @FXML
    BorderPane rootPane;
    @FXML
    ComboBox<rs.dorvenor.master.dal.Object> cbObjekat;
    @FXML
    ComboBox<PaymentMethod> cbNacinPlacanja;

    @FXML
    DatePicker dpDanOd;
    @FXML
    DatePicker dpDanDo;
    @FXML
    Button btnPrint;

    @FXML
    TextField tfFilter;

    @FXML
    private TableView<Person> tvTable;
    @FXML
    private TableColumn<Person, String> tcCardNumber;
    @FXML
    private TableColumn<Person, String> tcFirstName;
    @FXML
    private TableColumn<Person, String> tcLastName;
    @FXML
    private TableColumn<Person, Double> tcBillAmount;
    @FXML
    private TableColumn<Person, Double> tcBillDiscount;
    @FXML
    private TableColumn<Person, Double> tcBillAmountWithDiscount;

    @Override
    public void setScreenParent(ScreensController screenPage)
    {
        controller = screenPage;
    }

    @Override
    public void init()
    {
        // For program types 4, 0 and 6, the default stylesheets are replaced by the trgovina
        // stylesheet.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6)
        {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        dpDanOd.setConverter(converter);
        dpDanDo.setConverter(converter);

        // The start picker defaults to the date of the first work-day start returned by
        // WorkDay.getFirstStart. The end picker defaults to today.
        dpDanOd.setValue(Settings.fromDate(WorkDay.getFirstStart(controller.getSettings().getConnection())));
        dpDanDo.setValue(LocalDate.now());

        // combo box objekti
        rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object();
        // Entry with ID -1 labelled "Svi objekti", added first as the all-objects choice.
        sviObjekti.setObjectID(-1);
        sviObjekti.setName("Svi objekti");
        cbObjekat.getItems().add(sviObjekti);
        // Objects are added until the current object is reached; that object is then selected and
        // the combo is locked. Because of the break, objects listed after it are never added. If
        // none matches, all are added, nothing is selected, and the combo stays enabled.
        for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection()))
        {
            cbObjekat.getItems().add(o);
            if (o.getObjectID() == controller.getObject().getObjectID())
            {
                cbObjekat.getSelectionModel().select(o);
                cbObjekat.setDisable(true);
                break;
            }
        }
        popuniFilterNacinPlacanja();
    }

    private void popuniFilterNacinPlacanja()
    {
        // Cleared first so that repeated calls do not add the entries twice.
        cbNacinPlacanja.getItems().clear();
        // Dodati opciju za sve nacine placanja
        PaymentMethod pm = new PaymentMethod();
        // The ID -1 entry labelled "Sva placanja" is selected by default. A selection therefore
        // always exists, and loadStalniList can read getPaymentMethodID without a null check; the
        // first load passes -1.
        pm.setPaymentMethodID(-1);
        pm.setName("Sva placanja");
        cbNacinPlacanja.getItems().add(pm);
        for (PaymentMethod pmt : PaymentMethod.getList(controller.getSettings().getConnection()))
        {
            cbNacinPlacanja.getItems().add(pmt);
        }
        // markiraj default(-1)
        cbNacinPlacanja.getSelectionModel().select(pm);
    }

    @Override
    public void setParameter(Object parameter)
    {
        // Unchecked cast: the parameter must be a map that holds a PersonCategoryEnum under
        // "personCategory". Otherwise pce stays null and the load below cannot run.
        mapa = (HashMap) parameter;
        pce = mapa.get("personCategory");
        // First load, made only once the category is known.
        loadStalniList();
    }

    @Override
    public Object getParameter()
    {
        return null;
    }

    public void initialize()
    {
        dpDanOd.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                loadStalniList();
            }

        });
        dpDanDo.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                loadStalniList();
            }

        });
        cbNacinPlacanja.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                loadStalniList();
            }

        });

        tfFilter.textProperty().addListener(new ChangeListener<String>()
        {
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                loadStalniList();
            }
        });
        tfFilter.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue)
            {
                // Gaining focus on the filter box clears the table selection; losing focus does
                // nothing.
                if (newPropertyValue)
                {
                    tvTable.getSelectionModel().clearSelection();
                }
            }
        });

        // PropertyValueFactory finds these names on Person by reflection at run time. A renamed
        // Person getter leaves the column empty instead of causing a compile error.
        tcCardNumber.setCellValueFactory(new PropertyValueFactory<Person, String>("Code"));
        tcFirstName.setCellValueFactory(new PropertyValueFactory<Person, String>("FirstName"));
        tcLastName.setCellValueFactory(new PropertyValueFactory<Person, String>("LastName"));
        tcBillAmount.setCellValueFactory(new PropertyValueFactory<Person, Double>("sumByBill"));
        tcBillDiscount.setCellValueFactory(new PropertyValueFactory<Person, Double>("discountByBill"));
        tcBillAmountWithDiscount.setCellValueFactory(new PropertyValueFactory<Person, Double>("sumByBillWithDiscount"));
        
        tvTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Person>()
        {

            @Override
            public void changed(ObservableValue<? extends Person> observable, Person oldValue, Person newValue)
            {
            }
        });

    }

    @FXML
    private void changeObjekat()
    {
    }

    @FXML
    private void commitPrint()
    {
        printAction();
    }

    /**
     * Converts the picked days to work-day start and end times, then queries loyalty bills for the
     * category, the trimmed filter text and the chosen payment method. Needs pce and both date
     * pickers set.
     */
    private void loadStalniList()
    {
        from = WorkDay.start(dpDanOd.getValue(), controller.getSettings().getConnection());
        to = WorkDay.end(dpDanDo.getValue(), controller.getSettings().getConnection());

        // The filter text is trimmed before the query, so surrounding spaces do not change the
        // result. The new list replaces the table items as a whole.
        stalniList = Person.getLoyalityBillList(controller.getSettings().getConnection(), pce.getPersonCategoryId(), from, to,tfFilter.getText().trim(), cbNacinPlacanja.getSelectionModel().getSelectedItem().getPaymentMethodID());
        tvTable.setItems(stalniList);
    }

    @FXML
    private void printAction()
    {
        // A compiled report loaded from the classpath, not from the file system.
        String reportFileName = "rs/dorvenor/backoffice/jasper/RacunStalniKupacSviNewBills.jasper";

        // HASH mapa sa parametrima
        Map<String, Object> hm = new HashMap<>();

        // The memorandum setting for this point of sale is passed only when it names an existing
        // regular file. Otherwise the parameter is an empty string, so the report always receives
        // a value.
        File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        if (file.exists() && file.isFile())
        {
            hm.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        } else
        {
            hm.put("memorandum", "");
        }

        hm.put("object", controller.getObject());
        hm.put("address", Address.getByID(controller.getObject().getAddressID(), controller.getSettings().getConnection()));
        // The printed period text comes from the picker dates, for example "01.02.2023 do:
        // 15.02.2023". The datumOd and datumDo values instead use the work-day bounds from the
        // last load.
        hm.put("period", new SimpleDateFormat("dd.MM.yyyy").format(Settings.fromLocalDate(dpDanOd.getValue())) + " do: " + new SimpleDateFormat("dd.MM.yyyy").format(Settings.fromLocalDate(dpDanDo.getValue())));

        hm.put("datumOd", new Timestamp(from.getTime()));
        try
        {
            // The end of the last loaded period; the current time if to has no value yet.
            hm.put("datumDo", new Timestamp(to.getTime()));
        } catch (NullPointerException e)
        {
            hm.put("datumDo", new Timestamp(new Date().getTime()));
        }

        try
        {

            // The report is loaded, filled against the live connection, wrapped in a preview pane
            // and shown in a modal dialog owned by this screen's window. On JRException the stack
            // trace is printed and no dialog appears.
            JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());
            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);

            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            controller.showModalDialog("Svi racuni po kupcu", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());

        } catch (JRException e)
        {
            e.printStackTrace();
        }
    }

    @FXML
    private void excelAction()
    {
        FileChooser fileChooser = new FileChooser();
        // The save dialog opens in the user's home directory, as reported by Swing's
        // FileSystemView.
        fileChooser.setInitialDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getAbsoluteFile());
        fileChooser.setTitle(controller.getBundle().getString("selectFileForExport"));

        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLS files (*.xls)", "*.xlsx"));

        File file = fileChooser.showSaveDialog(controller.getRoot().getScene().getWindow());

        // extractuj ime fajla
        if (file != null && fileChooser.getSelectedExtensionFilter() != null)
        {
            if (fileChooser.getSelectedExtensionFilter().getExtensions() != null)
            {
                List<String> selectedExtension = fileChooser.getSelectedExtensionFilter().getExtensions();

                // Number of characters cut from the end of the name and the path. It is 4 when the
                // filter patterns contain "*.PDF" or "*.CSV", 5 when they contain "*.XLSX" or
                // "*.DOCX", and 0 otherwise, in which case nothing is cut.
                int extensionLength = 0;
                if (selectedExtension.contains("*.PDF") || selectedExtension.contains("*.CSV"))
                {
                    extensionLength = 4;
                }
                if (selectedExtension.contains("*.XLSX") || selectedExtension.contains("*.DOCX"))
                {
                    extensionLength = 5;
                }

                String nameWithoutExt = file.getName().substring(0, file.getName().length() - extensionLength);
                String pathWithoutExt = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - extensionLength);
                // Cuts the path just before the last place the bare name appears, which drops the
                // separator. For example, /home/u/report.xlsx with length 5 gives the name report,
                // the path /home/u/report and the directory /home/u.
                pathWithoutName = pathWithoutExt.substring(0, pathWithoutExt.lastIndexOf(nameWithoutExt) - 1);

                String filePath = null;
                // izaberi gde da se sacuva
                if (file != null)
                {
                    filePath = file.getAbsolutePath();
                    if (!filePath.toUpperCase().endsWith(".CSV"))
                    {
                        filePath = filePath + ".xml";
                    }
                }
              
                ObservableList<Document> list = FXCollections.observableArrayList();

                // Uses the category, the from and to bounds of the last load and the trimmed
                // filter text. Unlike the table query, this one takes no payment method.
                list = Document.getByPersonID(controller.getSettings().getConnection(), pce.getPersonCategoryId(),from, to,tfFilter.getText().trim());
              
                // The export is written to the directory worked out above under the chosen file
                // name. The chosen file is then passed to printFileFromPDF.
                Document.getReceivingReportToExcel(controller, list, pathWithoutName, file.getName());
                controller.printFileFromPDF(file);

            }
        }
    }
}
