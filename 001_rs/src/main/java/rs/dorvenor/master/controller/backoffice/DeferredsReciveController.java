/*
 * Backs a back-office screen that lists Deferred entries (name, surname, current amount, recorded
 * amount), filtered by the text field, and shows the DeferredRecord rows of whichever entry is
 * selected. Both tables are refilled from the static list loaders of those classes, which receive
 * the screen controller. The filter listener, setParameter and the new-payment action reload the
 * upper list, while the selection listener reloads the lower one. A payment is entered in a modal
 * dialog, after which the selection is cleared and the list is fetched again. The export writes
 * the rows currently shown to an xlsx file on a background task while an info stage is open.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Deferred;
import rs.dorvenor.master.dal.DeferredRecord;
import rs.dorvenor.master.dal.Settings;

public class DeferredsReciveController implements ControlledScreen {

    private ScreensController controller;
    /**
     * Each reload replaces this list instead of updating it in place, and the new list is then
     * handed to the table, so after every loadDeferredsList call it is the list tvDeferred shows.
     */
    private ObservableList<Deferred> defferedsList = FXCollections.observableArrayList();
    private ObservableList<DeferredRecord> defferedsRecordList = FXCollections.observableArrayList();

    /**
     * Mirrors the table selection through the listener in initialize and is the key
     * loadDeferredsRecordList queries by; clearing the selection sets it back to null.
     */
    private Deferred selectedDeferred;
    @FXML
    private BorderPane rootPane;
    @FXML
    private Label title;
    @FXML
    private TextField tfFilter;
    @FXML
    private TableView<Deferred> tvDeferred;
    @FXML
    private TableView<DeferredRecord> tvDeferredRecord;
    @FXML
    private TableColumn<DeferredRecord, Double> tcAmountDr;
    @FXML
    private TableColumn<DeferredRecord, Date> tcDateDr;
    @FXML
    private TableColumn<Deferred, String> tcName;
    @FXML
    private TableColumn<Deferred, String> tcSurname;
    @FXML
    private TableColumn<Deferred, Double> tcCurrentAmount;
    @FXML
    private TableColumn<Deferred, Double> tcAmount;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        this.controller = screenPage;
    }

    @Override
    public void init() {

        // Every change of the text, including each keystroke, runs a new query with the current
        // filter.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                loadDeferredsList();
            }
        });

        // Only when getVrstaPrograma() returns 4 are the FXML stylesheets cleared and replaced by
        // the two trgovina sheets; clearing first keeps the new sheets from being layered over the
        // defaults.
        if (controller.getVrstaPrograma() == 4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
    }

    /**
     * The parameter is ignored; showing the screen only refreshes the list with whatever filter
     * text is present.
     */
    @Override
    public void setParameter(Object parameter) {
        loadDeferredsList();
    }

    @Override
    public Object getParameter() {
        return null;
    }

    public void initialize() {

        tcName.setCellValueFactory(new PropertyValueFactory<Deferred, String>("name"));
        tcSurname.setCellValueFactory(new PropertyValueFactory<Deferred, String>("surname"));
        tcCurrentAmount.setCellValueFactory(new PropertyValueFactory<Deferred, Double>("currentAmount"));
        tcAmount.setCellValueFactory(new PropertyValueFactory<Deferred, Double>("amountRecord"));

        // Clearing the selection fires this listener with null; the null check then skips the
        // reload, so the record table keeps the rows it already had.
        tvDeferred.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            selectedDeferred = newValue;
            if (tvDeferred.getSelectionModel().getSelectedItem() != null)
                loadDeferredsRecordList();
        });

        tcAmountDr.setCellValueFactory(new PropertyValueFactory<DeferredRecord, Double>("amount"));

        tcDateDr.setCellValueFactory(new PropertyValueFactory<DeferredRecord, Date>("dateRecive"));
        // Custom cells format dates with the shared formatter from Settings; empty rows and null
        // dates get null text, because reused cells would otherwise keep the text of an earlier
        // row.
        tcDateDr.setCellFactory(column -> {
            return new TableCell<DeferredRecord, Date>() {
                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setText(Settings.getDateTimeFromatter().format(item));
                    }
                }
            };
        });
    }

    /**
     * Nothing happens unless a row is selected. The controller and the selected Deferred go into
     * the map under the keys controller and selectedDeferred, and once showModalDialog returns the
     * selection is cleared and the list fetched again so the amounts can reflect the new payment.
     */
    @FXML
    public void newPaymentAction() {

        if (tvDeferred.getSelectionModel().getSelectedItem() != null){
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            hm.put("selectedDeferred", tvDeferred.getSelectionModel().getSelectedItem());

            controller.showModalDialog("Kreiranje kupca", ScreensController.DIALOG_ADD_DEFERRED_PAYMENT, hm, rootPane.getScene().getWindow());

            tvDeferred.getSelectionModel().clearSelection();
            loadDeferredsList();
        }
    }

    /**
     * Runs writeToExcel on a new thread while the info stage is shown. The stage is hidden from
     * inside the task through runLater, and again by the success and failure handlers, which also
     * report the outcome in an alert. An IOException thrown while writing puts the task in the
     * failed state and so leads to the failure handler.
     */
    @FXML
    private void getExcel() {
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.", rootPane.getScene().getWindow());
        Task<Void> creatingReport = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                writeToExcel();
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
            controller.alert("Obaveštenje", "Uspešno ste kreirali izveštaj.", rootPane.getScene().getWindow());
        });
        creatingReport.setOnFailed(event -> {
            taskUpdateStage.hide();
            controller.alert("Greška!", "Došlo je do greške prilikom izdavanja izveštaja.", rootPane.getScene().getWindow());
        });
    }

    /**
     * Row 0 holds four headers, and the items of tvDeferred follow from row 1 in table order; with
     * three entries, rows 1 to 3 are filled straight from the getters.
     */
    private void writeToExcel() throws IOException {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("Uplate kupaca na odlozeno");
        XSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("Ime");
        header.createCell(1).setCellValue("Prezime");
        header.createCell(2).setCellValue("Trenutni iznos");
        header.createCell(3).setCellValue("Uplaćeno");

        int index = 1;
        for (Deferred deferred : tvDeferred.getItems()) {
            XSSFRow row = sheet.createRow(index);
            row.createCell(0).setCellValue(deferred.getName());
            row.createCell(1).setCellValue(deferred.getSurname());
            row.createCell(2).setCellValue(deferred.getCurrentAmount());
            row.createCell(3).setCellValue(deferred.getAmountRecord());
            index++;
        }
        // As the other lists' exports: Uplate_na_odlozeno/Uplate_na_odlozeno.xlsx under the report path.
        File theDir = new File(controller.getSettings().getJasperToPDF() + "Uplate_na_odlozeno");
        // mkdir creates only the last directory level and its result is not checked; if the folder
        // already exists, writing simply goes into it.
        theDir.mkdir();
        // Every export writes to the same file name, replacing the previous file. The workbook is
        // written and closed before the stream is closed.
        FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + "Uplate_na_odlozeno.xlsx");
        wb.write(fileOutputStream);
        wb.close();
        fileOutputStream.close();
    }

    /**
     * The filter is trimmed before the query, so "  abc " is sent as "abc" and a filter made only
     * of spaces is sent as an empty string.
     */
    private void loadDeferredsList(){
        defferedsList = Deferred.getDeferredsReciveList(controller, tfFilter.getText().trim());
        tvDeferred.setItems(defferedsList);
    }

    /**
     * Queries by selectedDeferred, so it is only meaningful after the selection listener has set
     * that field.
     */
    private void loadDeferredsRecordList(){
        defferedsRecordList = DeferredRecord.getDeferredsRecordList(controller, selectedDeferred);
        tvDeferredRecord.setItems(defferedsRecordList);
    }
}
