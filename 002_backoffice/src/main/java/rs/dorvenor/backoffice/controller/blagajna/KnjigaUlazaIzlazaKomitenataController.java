/*
 * Shows a filterable table of documents for one client or for all clients, with running totals and
 * a printable report. Whenever the client, either date or the filter text changes,
 * loadTableDocuments reloads the rows. It then zeroes the four shared sum fields and recomputes
 * the labels from the table's items. The controller must be set through setScreenParent before
 * init, because init, the period checkbox and printing all read settings, the connection and the
 * point of sale from it.
 */
package rs.dorvenor.backoffice.controller.blagajna;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.gui.DoubleTableCellFactory;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class KnjigaUlazaIzlazaKomitenataController implements ControlledScreen {
    private ScreensController controller;
    /**
     * One factory instance is shared by both amount columns and shows values with 2 decimals.
     */
    private final DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);
    /**
     * These four fields are accumulators that the total methods add to with +=, so they are zeroed
     * before each recomputation in loadTableDocuments.
     */
    private double sum = 0;
    private double sumVanValute = 0;
    private double sumVanValutePlaceno = 0;
    private double sumUplaceno = 0;
    /**
     * English symbols give a dot decimal separator, and the bare "0" pattern adds no grouping. The
     * fraction limit starts at zero until init raises it.
     */
    private DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    @FXML
    private BorderPane rootPane;
    @FXML
    private ComboBox<Person> cbPerson;
    @FXML
    private DatePicker dpFrom;
    @FXML
    private DatePicker dpTo;
    @FXML
    private TextField tfFilter;
    @FXML
    private TableView<Document> table;
    @FXML
    private TableColumn<Document, String> columnDocumentName;
    @FXML
    private TableColumn<Document, String> columnPerson;
    @FXML
    private TableColumn<Document, Integer> columnNumber;
    @FXML
    private TableColumn<Document, Date> columnDocDate;
    @FXML
    private TableColumn<Document, Date> columnDate;
    @FXML
    private TableColumn<Document, Date> columnPaidDate;
    @FXML
    private TableColumn<Object, Double> columnValue;
    @FXML
    private TableColumn<Object, Double> columnValuePaid;
    @FXML
    private Label lblUplaceno;
    @FXML
    private Label lblAllDocValue;
    @FXML
    private Label lblDug;
    @FXML
    private Label lblAllDocValueVanValute;
    @FXML
    private CheckBox cbCeoPeriod;

    @FXML
    public void initialize() {
        // All three date columns use the same cell pattern: a null date or an empty row shows
        // blank text instead of stale content from a reused cell.
        columnDocDate.setCellValueFactory(new PropertyValueFactory<>("date"));
        columnDocDate.setCellFactory(column -> new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Settings.getDateTimeFromatter().format(item));
                }
            }
        });

        columnDate.setCellValueFactory(new PropertyValueFactory<>("currencyDate"));
        columnDate.setCellFactory(column -> new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Settings.getDateTimeFromatter().format(item));
                }
            }
        });

        columnPaidDate.setCellValueFactory(new PropertyValueFactory<>("deliveryDate"));
        columnPaidDate.setCellFactory(column -> new TableCell<Document, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Settings.getDateTimeFromatter().format(item));
                }
            }
        });

        columnDocumentName.setCellValueFactory(new PropertyValueFactory<>("nazivDokumenta"));
        columnPerson.setCellValueFactory(new PropertyValueFactory<>("personName"));
        // PropertyValueFactory looks these up by name on each row's Document, so "sum" and "paid"
        // must match its getters.
        columnValue.setCellValueFactory(new PropertyValueFactory<>("sum"));
        columnValue.setCellFactory(cellFactory);
        columnValuePaid.setCellValueFactory(new PropertyValueFactory<>("paid"));
        columnValuePaid.setCellFactory(cellFactory);

        // Rows whose document has a nonzero paid amount get this CSS pseudo-class. Checking !empty
        // first keeps getPaid from being called on the null item of an empty row.
        final PseudoClass paidPseudoClass = PseudoClass.getPseudoClass("my-condition");
        //row style for documents with payments
        table.setRowFactory(tv -> new TableRow<Document>() {
            @Override
            public void updateItem(Document item, boolean empty) {
                super.updateItem(item, empty);
                pseudoClassStateChanged(paidPseudoClass, !empty && item.getPaid() != 0);
            }
        });

        //person
        cbPerson.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Every filter control calls the same reload with the currently selected client.
                // The dates and filter text are read inside loadTableDocuments, not passed in.
                loadTableDocuments(cbPerson.getSelectionModel().getSelectedItem());
            }
        });

        dpFrom.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadTableDocuments(cbPerson.getSelectionModel().getSelectedItem());
            }
        });

        dpTo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadTableDocuments(cbPerson.getSelectionModel().getSelectedItem());
            }
        });

        // The listener fires on every text change, so each keystroke runs a fresh query.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                loadTableDocuments(cbPerson.getSelectionModel().getSelectedItem());
            }
        });

        cbCeoPeriod.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Checked means the range runs from the first work day's start to the current work
                // day's date. Unchecked narrows both ends to the current work day's date.
                if (cbCeoPeriod.isSelected()) {
                    dpFrom.setValue(Settings.fromDate(WorkDay.getFirstStart(controller.getSettings().getConnection())));
                    dpTo.setValue(Settings.fromDate(WorkDay.getFromDb(controller.getPointOfSale(),controller.getSettings().getConnection()).getDate()));
                } else {
                    dpFrom.setValue(Settings.fromDate(WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection()).getDate()));
                    dpTo.setValue(Settings.fromDate(WorkDay.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection()).getDate()));
                }
                // A DatePicker fires its action when its value changes, so the assignments above
                // can already trigger reloads. This call still ensures one reload after both ends
                // are set.
                loadTableDocuments(cbPerson.getSelectionModel().getSelectedItem());
            }
        });
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        // This must be called before init, which dereferences the controller immediately.
        this.controller = screenPage;
    }

    @Override
    public void init() {
        // The default range starts at the last open work day and ends today.
        dpFrom.setValue(Settings.fromDate(WorkDay.getLastOpenWD(controller).getDateFrom()));
        dpTo.setValue(LocalDate.now());

        // A placeholder client with ID -1 is put at the top of the list and selected by default.
        // It is passed to the query like any real client.
        Person p = new Person();
        p.setPersonID(-1l);
        p.setName("Svi komitenti");
        cbPerson.getItems().add(p);
        cbPerson.getItems().addAll(Person.getListByCategory(true, controller.getSettings().getConnection()));
        cbPerson.getSelectionModel().selectFirst();

        //decimal format
        df.setMaximumFractionDigits(340);

        // This reload runs after the format's fraction limit is raised to 340, the most
        // DecimalFormat allows. Totals therefore keep their decimals: 1234.56 prints as 1234.56
        // instead of 1235 under the bare "0" pattern.
        loadTableDocuments(cbPerson.getSelectionModel().getSelectedItem());
    }

    @Override
    public void setParameter(Object parameter) {
            //style
        if (controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6) {
            // Only program types 4, 0 and 6 swap in the trgovina stylesheets. Any other value
            // keeps the stylesheets the screen already has. The parameter argument itself is
            // ignored.
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
        }
    }

    @Override
    public Object getParameter() {
        // This screen hands nothing back to its caller.
        return null;
    }

    @FXML
    private void printAction() {
        // The compiled report is loaded as a classpath resource, not from the file system.
        String reportFileName = "rs/dorvenor/backoffice/jasper/blagajna/KarticaKomitenata.jasper";

        //Get the table items
        ObservableList<Document> dataList = table.getItems();
        // The report is filled from the rows currently shown, so it reflects the active client,
        // dates and filter text.
        JRBeanCollectionDataSource beanColDataSource = new JRBeanCollectionDataSource(dataList);
        Map<String, Object> params = new HashMap<String, Object>();

        //get memorandum
        File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        // The memorandum setting is passed only if it names an existing regular file. Otherwise
        // the report gets an empty string.
        if (file.exists() && file.isFile()) {
            params.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        } else {
            params.put("memorandum", "");
        }

        try {
            //Load report
            JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));

            //Fill report
            JasperPrint jprint = JasperFillManager.fillReport(report, params, beanColDataSource);

            //Create preview window environment
            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);

            //Show the window
            HashMap<String, Object> dialogParams = new HashMap<>();
            dialogParams.put("report", printViewPane);

            //Call controller
            controller.showModalDialog("Povrat", ScreensController.DIALOG_PRINT_PREVIEW, dialogParams, rootPane.getScene().getWindow());
        } catch (JRException e) {
            // On a report error the stack trace is printed and no preview dialog opens.
            e.printStackTrace();
        }
    }

    private void loadTableDocuments(Person person) {
        //put invoices
        ObservableList<Document> tableList = Document.getKnjigaKomitenataList(dpFrom.getValue(), dpTo.getValue(), person, tfFilter.getText(), controller);

        // An empty result clears the current item list in place instead of replacing it.
        if (!tableList.isEmpty()) {
            table.setItems(tableList);
        } else {
            table.getItems().clear();
        }
        // Order matters below: ukupanDug uses sum and sumUplaceno, so it must run after both are
        // computed. Example: documents of 100 and 50 with 60 paid give a total of 150, a paid
        // amount of 60 and a debt of 90.
        sum = 0;
        sumUplaceno = 0;
        sumVanValute = 0;
        sumVanValutePlaceno = 0;
        //ukupna vrednost
        ukupnaVrednostDokumenata();
        //uplaceno
        ukupnaVrednostUplacena();
        //dug
        ukupanDug();
        //ukupna vrednost van valute
        ukupnaVrednostDokumenataVanValute();
    }

    /**
     * This adds every row's sum into the shared field and shows it rounded to 2 decimals.
     */
    private void ukupnaVrednostDokumenata() {
        for (Document document : table.getItems()) {
            sum = sum + document.getSum();
        }

        lblAllDocValue.setText(df.format(Settings.round(sum, 2)));

    }

    /**
     * Overdue balance: the sums of documents whose currency date is before now, minus the paid
     * amounts of documents whose delivery date is before now. For example, A with sum 100 and paid
     * 30, both dates past, plus B with a future currency date and sum 50, gives 100 - 30 = 70.
     */
    private void ukupnaVrednostDokumenataVanValute() {
        for (Document document : table.getItems()) {
            try {
                // A document without a currency date throws NullPointerException here. The empty
                // catch skips that document.
                if (document.getCurrencyDate().before(new Date())) {
                    sumVanValute = sumVanValute + document.getSum();
                }
            } catch (NullPointerException e) {
            }
        }

        for (Document document : table.getItems()) {
            try {
                // Documents without a delivery date are skipped the same way. Their payments do
                // not reduce the overdue figure.
                if (document.getDeliveryDate().before(new Date())) {
                    sumVanValutePlaceno = sumVanValutePlaceno + document.getPaid();
                }
            } catch (NullPointerException e) {
            }
        }

        lblAllDocValueVanValute.setText(df.format(Settings.round(sumVanValute - sumVanValutePlaceno, 2)));

    }

    /**
     * This adds every row's paid amount into the shared field used later by ukupanDug.
     */
    private void ukupnaVrednostUplacena() {
        for (Document document : table.getItems()) {
            sumUplaceno = sumUplaceno + document.getPaid();
        }

        // Unlike the other labels, this one uses String.valueOf rather than df, so very large or
        // very small values can appear in exponent form.
        lblUplaceno.setText(String.valueOf(Settings.round(sumUplaceno, 2)));
    }

    private void ukupanDug() {
        // This relies on sum and sumUplaceno having been recomputed for the current rows just
        // before.
        lblDug.setText(df.format(Settings.round(sum - sumUplaceno, 2)));
    }
}
