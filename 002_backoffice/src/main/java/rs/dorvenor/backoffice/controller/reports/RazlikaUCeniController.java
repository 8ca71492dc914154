/*
 * A JavaFX report screen that shows, per row, quantity, purchase and sell prices and values and
 * their differences for a date range, with a separate totals table. A radio button chooses whether
 * the last or the average purchase price is used. showAction runs the query on a background Task.
 * On success the task puts the rows and totals into the tables and calls filter(), which replaces
 * the table items with a filtered and sorted view driven by the filter text. printAction sends
 * whatever the table currently shows to a Jasper report, together with the shared parameters from
 * ReportMapModel. The list field is written by the background task and read on the FX thread once
 * the task succeeds.
 */
package rs.dorvenor.backoffice.controller.reports;

import java.time.LocalDate;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.backoffice.salesreportnew.reportmodels.JasperStarter;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.RazlikaUCeni;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.summary.RazlikaUCenuSummary;

public class RazlikaUCeniController implements ControlledScreen
{

    private ScreensController controller;
    /**
     * Overwritten with the loaded rows inside each task. filter() wraps whatever this field holds
     * when it runs.
     */
    private ObservableList<RazlikaUCeni> list;

    {
        // Gives the field an empty list so it is never null before the first load.
        list = FXCollections.observableArrayList();
    }

    @FXML
    private BorderPane rootPane;
    @FXML
    private DatePicker dpDanOd;
    @FXML
    private DatePicker dpDanDo;
    @FXML
    private RadioButton rbPoslednjaNC;
    @FXML
    private RadioButton rbProsecnaNc;

    @FXML
    private TableView<RazlikaUCeni> tableRUC;
    @FXML
    private TableView<RazlikaUCenuSummary> tableRUCTot;

    @FXML
    private TableColumn<RazlikaUCeni, Product> columnProduct;
    @FXML
    private TableColumn<RazlikaUCeni, Double> columnQuantity;
    @FXML
    private TableColumn<RazlikaUCeni, Double> columnPurchacePrice;
    @FXML
    private TableColumn<RazlikaUCeni, Double> columnSellPrice;
    @FXML
    private TableColumn<RazlikaUCeni, Double> columnPurchaceValue;
    @FXML
    private TableColumn<RazlikaUCeni, Double> columnDifferencePrice;
    @FXML
    private TableColumn<RazlikaUCeni, Double> columnSellValue;
    @FXML
    private TableColumn<RazlikaUCeni, Double> columnDifferenceValue;

    @FXML
    private TableColumn<RazlikaUCenuSummary, String> columnProductTot;
    @FXML
    private TableColumn<RazlikaUCenuSummary, Double> columnPurchaceValueTot;
    @FXML
    private TableColumn<RazlikaUCenuSummary, Double> columnSellValueTot;
    @FXML
    private TableColumn<RazlikaUCenuSummary, Double> columnDifferenceValueTot;

    @FXML
    private TextField tfFilter;
    /**
     * The single text listener now attached to tfFilter. It is kept so that the next call to
     * filter() can detach it.
     */
    private ChangeListener<String> filterListener;

    @Override
    public void setScreenParent(ScreensController screenPage)
    {
        controller = screenPage;
    }

    public void initialize()
    {
    }

    @Override
    public void init()
    {
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6)
        {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        // The start picker defaults to the start date of the last open work day. The end picker
        // defaults to today.
        dpDanOd.setValue(Settings.fromDate(WorkDay.getLastOpenWD(controller).getDateFrom()));
        dpDanDo.setValue(LocalDate.now());

        // Every row is fixed at 30 pixels high. The height binding below multiplies this value.
        tableRUCTot.setFixedCellSize(30);
        // Sizes the totals table to fit its rows exactly. Height is 30 × (rows + 1.01), where the
        // extra 1.01 rows cover the header; for 2 rows that is 30 × 3.01 = 90.3. The count follows
        // whichever list is set on the table; min and max are bound to the same value, so layout
        // never stretches or shrinks it.
        ListProperty<RazlikaUCenuSummary> totItems = new SimpleListProperty<>();
        totItems.bind(tableRUCTot.itemsProperty());
        tableRUCTot.prefHeightProperty().bind(tableRUCTot.fixedCellSizeProperty().multiply((Bindings.size(totItems)).add(1.01)));
        tableRUCTot.minHeightProperty().bind(tableRUCTot.prefHeightProperty());
        tableRUCTot.maxHeightProperty().bind(tableRUCTot.prefHeightProperty());
    }

    @Override
    public void setParameter(Object parameter)
    {
    }

    @Override
    public Object getParameter()
    {
        return null;
    }

    @FXML
    private void showAction()
    {
        loadTable();
    }

    private void loadTable()
    {
        // The cell factories are installed again on every load. The product column shows only the
        // product's short name.
        columnProduct.setCellValueFactory(new PropertyValueFactory<RazlikaUCeni, Product>("product"));
        columnProduct.setCellFactory(column ->
        {
            return new TableCell<RazlikaUCeni, Product>()
            {
                @Override
                protected void updateItem(Product item, boolean empty)
                {
                    super.updateItem(item, empty);

                    // Cells are reused, so an empty or null cell must clear its text; otherwise a
                    // stale name would stay visible.
                    if (item == null || empty)
                    {
                        setText(null);
                    } else
                    {
                        setText(item.getShortName());
                    }
                }
            };
        });
        columnQuantity.setCellValueFactory(new PropertyValueFactory<RazlikaUCeni, Double>("quantity"));
        columnPurchacePrice.setCellValueFactory(new PropertyValueFactory<RazlikaUCeni, Double>("purchacePrice"));
        columnPurchaceValue.setCellValueFactory(new PropertyValueFactory<RazlikaUCeni, Double>("purchaceValue"));
        columnDifferencePrice.setCellValueFactory(new PropertyValueFactory<RazlikaUCeni, Double>("differencePrice"));
        columnSellPrice.setCellValueFactory(new PropertyValueFactory<RazlikaUCeni, Double>("sellPrice"));
        columnSellValue.setCellValueFactory(new PropertyValueFactory<RazlikaUCeni, Double>("sellValue"));
        columnDifferenceValue.setCellValueFactory(new PropertyValueFactory<RazlikaUCeni, Double>("differenceValue"));

        // These property names are looked up on RazlikaUCenuSummary by reflection. They must match
        // its getters exactly as spelled, or the column shows nothing.
        columnProductTot.setCellValueFactory(new PropertyValueFactory<RazlikaUCenuSummary, String>("total"));
        columnPurchaceValueTot.setCellValueFactory(new PropertyValueFactory<RazlikaUCenuSummary, Double>("purchaceValueTotal"));
        columnSellValueTot.setCellValueFactory(new PropertyValueFactory<RazlikaUCenuSummary, Double>("sellValueTotal"));
        columnDifferenceValueTot.setCellValueFactory(new PropertyValueFactory<RazlikaUCenuSummary, Double>("differeneceValueTotal"));

        //alert
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Učitavanje u toku...", rootPane.getScene().getWindow());

        // glavno
        RazlikaUCeni ruc = new RazlikaUCeni(controller);
        // task
        Task<ObservableList<RazlikaUCeni>> loadingTask = new Task<ObservableList<RazlikaUCeni>>()
        {
            @Override
            protected ObservableList<RazlikaUCeni> call() throws Exception
            {
                // Runs on the background thread and reads the radio button and pickers from there.
                // Only rbPoslednjaNC is checked: if it is selected the LAST query runs, and
                // anything else runs the AVG query.
                if (rbPoslednjaNC.isSelected())
                {
                    list = ruc.getRazlikaUceniListByDateLAST(dpDanOd.getValue(), dpDanDo.getValue());
                } else
                {
                    list = ruc.getRazlikaUceniListByDateAVG(dpDanOd.getValue(), dpDanDo.getValue());
                }

                return list;
            }
        };
        // Task handlers run on the FX thread. The raw list is set first, then filter() replaces it
        // with the sorted and filtered view.
        loadingTask.setOnSucceeded(event ->
        {
            taskUpdateStage.hide();

            tableRUC.setItems(list);
            tableRUCTot.setItems(ruc.getRucSummaryList());
            filter();
        });
        // On failure the tables keep whatever they showed before, and the user is alerted.
        loadingTask.setOnFailed(event ->
        {
            taskUpdateStage.hide();
            controller.alert("Obaveštenje", "Neuspešno učitavanje", rootPane.getScene().getWindow());
        });
        loadingTask.exceptionProperty().addListener((observable, oldValue, newValue) ->
        {
            if (newValue != null)
            {
                newValue.printStackTrace();
            }
        });
        // Each showAction starts its own thread for its task.
        new Thread(loadingTask).start();
    }

    @FXML
    void printAction()
    {
        String path = "rs/dorvenor/backoffice/jasper/Ruc.jasper";

        // "datas" is the table's current items, meaning the filtered and sorted view as shown, not
        // the full loaded list. The dates are passed as LocalDate picker values.
        Map<String, Object> reportParameters = ReportMapModel.getReportMap(controller);
        reportParameters.put("datas", tableRUC.getItems());
        reportParameters.put("dateFrom", dpDanOd.getValue());
        reportParameters.put("dateTo", dpDanDo.getValue());

        JasperStarter stater = new JasperStarter(reportParameters, path, rootPane);
        stater.createReportCollectionDataSource();

    }

    /**
     * Shows the list through a filtered and sorted view that follows the table's column sort. Each
     * call replaces the previous text listener, so listeners do not pile up across reloads.
     */
    private void filter()
    {
        // wrap - poddrzava filtere
        FilteredList<RazlikaUCeni> filteredData = new FilteredList<>(list, p -> true);

        // set filter kriterijuma
        if (filterListener != null) tfFilter.textProperty().removeListener(filterListener);
        filterListener = (observable, oldValue, newValue) ->
        {
            // Each text change sets a new predicate, and the FilteredList re-evaluates every row
            // against it.
            filteredData.setPredicate(razlikaUCeni -> {
                // ako filter text bude prazan, update-uj i prikazi sve opcije
                if (newValue == null || newValue.isEmpty())
                {
                    return true;
                }
                // strYlowercase
                String lowerCaseFilter = newValue.toLowerCase();

                try
                {
                    if (razlikaUCeni.getProduct().getShortName().toLowerCase().contains(lowerCaseFilter))
                    {
                        return true; // filter uslov
                    }

                    return false; // nema poklapanja
                } catch (NullPointerException e)
                {
                    return false;
                }

            });
        };
        tfFilter.textProperty().addListener(filterListener);

        // wrap FilterList u sorted list
        SortedList<RazlikaUCeni> sortedData = new SortedList<>(filteredData);

        // bind sorted rezultate kao comparator za celu tabelu
        sortedData.comparatorProperty().bind(tableRUC.comparatorProperty());

        // add sorted data to table
        tableRUC.setItems(sortedData);
    }

}
