/*
 * Shows log records between two dates in a three-column table. Setup happens in setParameter
 * rather than init. It builds the LogRecordModel from the controller, starts both pickers on the
 * last open work day, and reloads the table whenever either date changes. setScreenParent must
 * therefore run before setParameter.
 */
package rs.dorvenor.master.controller.backoffice;

import java.time.LocalDate;
import java.util.HashMap;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.LogRecordModel;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;

public class LogRecordController implements ControlledScreen {

    private ScreensController controller;
    private HashMap<String, Object> hMap;
    private LogRecordModel logRecord;

    @FXML
    private BorderPane rootPane;
    @FXML
    private DatePicker dpDateFrom;
    @FXML
    private DatePicker dpDateTo;
    @FXML
    private TableView<LogRecordModel> tblLogRecord;
    @FXML
    private TableColumn<LogRecordModel, String> colLogRecordDate;
    @FXML
    private TableColumn<LogRecordModel, String> colLogRecordUserName;
    @FXML
    private TableColumn<LogRecordModel, String> colLogRecordDescription;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // Program types 4, 0 and 6 use only the one stylesheet shown.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
    }

    @Override
    public void setParameter(Object parameter) {
        // The parameter is cast without a check, so any value that is not a HashMap throws
        // ClassCastException here.
        hMap = (HashMap<String, Object>) parameter;
        this.logRecord = new LogRecordModel(controller);
        // Both dates are set before the listeners are attached, so these assignments trigger no
        // loads. The explicit loadTable at the end does the first load, after logRecord exists.
        dpDateFrom.setValue(initialDateForDatePicker());
        dpDateTo.setValue(initialDateForDatePicker());
        dpDateFrom.valueProperty().addListener((observable, oldValue, newValue) -> {
            loadTable();
        });

        dpDateTo.valueProperty().addListener((observable, oldValue, newValue) -> {
            loadTable();
        });
        colLogRecordDate.setCellValueFactory(new PropertyValueFactory<>("logRecordDateTime"));
        colLogRecordUserName.setCellValueFactory(new PropertyValueFactory<>("userName"));
        colLogRecordDescription.setCellValueFactory(new PropertyValueFactory<>("description"));
        loadTable();

    }

    @Override
    public Object getParameter() {
        return null;
    }

    private LocalDate initialDateForDatePicker() {
        // Converts the date of the last open work day into a LocalDate. It is queried once for
        // each picker.
        return Settings.fromDate(WorkDay.getLastOpenWD(controller).getDate());
    }

    private void loadTable() {
        LocalDate dateFrom = dpDateFrom.getValue();
        LocalDate dateTo = dpDateTo.getValue();
        // Both picker values are passed unchanged. A from date after the to date is not checked
        // here.
        ObservableList<LogRecordModel> logRecordsList = logRecord.getLogRcordsBetweenDates(dateFrom, dateTo);
        // The previous items are cleared before the new list replaces them.
        tblLogRecord.getItems().clear();
        tblLogRecord.setItems(logRecordsList);
    }

}
