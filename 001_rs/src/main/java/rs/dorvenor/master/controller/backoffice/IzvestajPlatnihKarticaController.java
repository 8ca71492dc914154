/*
 * Builds a pay-card report screen. It puts one checkbox per pay card into a tile pane. Each toggle
 * updates a shared list of checked card ids, turns it into a comma-separated string and reloads
 * the table for the picked date-time range. The table rows then become the data source for a
 * compiled Jasper report, which printAction fills and shows in a modal print preview.
 * setScreenParent must run before init, because init and every later step read settings,
 * connection and point of sale through the stored ScreensController.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.DocumentPayCard;
import rs.dorvenor.master.dal.PayCard;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.gui.PayCardCheckBox;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

import tornadofx.control.DateTimePicker;

public class IzvestajPlatnihKarticaController implements ControlledScreen {

    /**
     * Set by setScreenParent. init, printAction and the loaders all dereference it, so it must be
     * set before init runs.
     */
    private ScreensController controller;

    /**
     * Ids of the currently checked pay cards, in the order they were checked. The checkbox
     * handlers add and remove ids, and getPayCards turns this list into the filter string.
     */
    private ObservableList<Long> checkedPayCardList
            = FXCollections.observableArrayList();

    @FXML
    private BorderPane rootPane;
    @FXML
    private TilePane tilePane;
    @FXML
    private DateTimePicker dpFrom;
    @FXML
    private DateTimePicker dpTo;
    @FXML
    private TableView<DocumentPayCard> tvPayCard;
    @FXML
    private TableColumn<DocumentPayCard, String> columnName;
    @FXML
    private TableColumn<DocumentPayCard, Double> columnValue;
    @FXML
    private TableColumn<DocumentPayCard, Double> columnDocumentSum;
    @FXML
    private TableColumn<DocumentPayCard, Double> columnDifferentSum;

    /**
     * Initializes the controller class.
     */
    public void initialize() {

        /* set value to columns */
        columnName.setCellValueFactory(new PropertyValueFactory<>("payCardName"));
        // These columns, like the name column above, read the getter of the named DocumentPayCard
        // property. The strings must match that class's property names, or the cells stay empty.
        columnValue.setCellValueFactory(new PropertyValueFactory<>("value"));
        columnDocumentSum.setCellValueFactory(new PropertyValueFactory<>("documentSum"));
        columnDifferentSum.setCellValueFactory(new PropertyValueFactory<>("differentSum"));
        tvPayCard.getSelectionModel()
                .getSelectedItems()
                .addListener(new ListChangeListener<DocumentPayCard>() {
                    public void onChanged(ListChangeListener.Change<? extends DocumentPayCard> c) {
                    }
                });
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // Program types 4 and 0 replace the stylesheets with the two shown. Other types keep
        // whatever the FXML set.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");

        }
        // The range starts at the first work day's start, read through the settings connection,
        // and ends today. The table is not loaded here. It loads only when a checkbox is toggled,
        // so a date change takes effect on the next toggle.
        dpFrom.setValue(Settings.fromDate(WorkDay.getFirstStart(controller.getSettings().getConnection())));
        dpTo.setValue(LocalDate.now());
        createPayCardCheckBox();

    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    public void printAction() {
        String reportFileName = "rs/dorvenor/backoffice/jasper/blagajna/IzvestajPlatnihKartica.jasper";
        ObservableList<DocumentPayCard> dataList = FXCollections.observableArrayList();

        // Copies the rows currently shown, so the report matches the table as it was last loaded.
        for (DocumentPayCard documentPayCard : tvPayCard.getItems()) {
            dataList.add(documentPayCard);
        }

        //JRBeanCollectionDataSource implements JRDataSource Interface
        JRBeanCollectionDataSource beanColDataSource
                = new JRBeanCollectionDataSource(dataList);

        //Map to hold Jasper report Parameters
        Map<String, Object> hm = new HashMap<>();

        // The memorandum setting for this point of sale is passed as a path only when it names an
        // existing regular file. Otherwise the parameter is an empty string, so the report always
        // receives the key.
        File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        if (file.exists() && file.isFile()) {
            hm.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        } else { 
            hm.put("memorandum", "");
        }

        try {
            // The compiled report is loaded from the classpath on every print. A JRException from
            // loading or filling is only printed, and no preview opens.
            JasperReport report
                    = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            JasperPrint jprint = JasperFillManager.fillReport(report, hm, beanColDataSource);

            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            // The filled print is wrapped in a preview pane and handed to the print-preview dialog
            // under the key report. The dialog is owned by this screen's window.
            controller.showModalDialog("Povrat", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());

        } catch (JRException e) {
            e.printStackTrace();
        }
    }

    private void createPayCardCheckBox() {

        // Cards come from PayCard.getList with an empty second argument. One checkbox per card is
        // added to the tile pane in list order.
        for (PayCard payCard : PayCard.getList(controller, "")) {
            PayCardCheckBox payCardCheckBox = new PayCardCheckBox();
            payCardCheckBox.setPayCard(payCard);
            tilePane.getChildren().add(payCardCheckBox);

            payCardCheckBox.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {

                    // On check the card id is added, and on uncheck one matching Long is removed.
                    // Boxing with Long.valueOf selects remove(Object) rather than remove by index.
                    // The table is then reloaded with the new filter.
                    if (payCardCheckBox.isSelected()) {
                        checkedPayCardList.add(Long.valueOf(payCardCheckBox.getPayCard().getPayCardId()));
                    } else {
                        checkedPayCardList.remove(Long.valueOf(payCardCheckBox.getPayCard().getPayCardId()));
                    }
                    loadTable(getPayCards(checkedPayCardList));
                }
            });
        }

    }

    private void loadTable(String payCards) {
        // Uses the date-time values of both pickers and the filter string. With no card checked
        // the string is empty, and what that means is left to DocumentPayCard.getList.
        tvPayCard.setItems(DocumentPayCard.getList(controller, dpFrom.getDateTimeValue(), dpTo.getDateTimeValue(), payCards));
    }

    private String getPayCards(ObservableList<Long> list) {
        String payCards = "";
        if (!list.isEmpty()) {
            for (Long id : list) {
                payCards += id;
                payCards += ",";
            }

            // Each id is followed by a comma, so the last comma is cut: for ids 3 and 7 the loop
            // builds "3,7," and this line yields "3,7". An empty list skips this step and returns
            // an empty string.
            payCards = payCards.substring(0, payCards.length() - 1);
        }

        return payCards;
    }

}
