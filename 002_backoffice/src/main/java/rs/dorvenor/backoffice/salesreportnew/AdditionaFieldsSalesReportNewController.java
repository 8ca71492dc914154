/*
 * Drives a sales report grouped by additional field. The user picks a field from a filterable
 * table, and its details load into a second table with a checkbox per row. The checked detail
 * names and the two dates feed a summary query, whose rows fill tblAfdSumary while their total
 * goes to lblSum. All wiring happens in setParameter, which must run after the FXML fields are
 * injected. Three actions send data to a Jasper report or to an Excel file: the article report,
 * the financial report and the Excel export.
 */
package rs.dorvenor.backoffice.salesreportnew;

import java.io.File;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.backoffice.controller.reports.ReportMapModel;
import rs.dorvenor.backoffice.reports.exports.AditionalFieldSalesReportExcelExport;
import rs.dorvenor.backoffice.reports.models.AditionalFieldSalesReportModel;
import rs.dorvenor.backoffice.salesreportnew.reportmodels.ExcelStarter;
import rs.dorvenor.backoffice.salesreportnew.reportmodels.JasperStarter;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;

public class AdditionaFieldsSalesReportNewController implements ControlledScreen{
    
    private ScreensController controller;
    /**
     * Map handed in through setParameter; only its "controller" entry is read here.
     */
    private Map<String, Object> parameter;
    private Connection connection;
    private TreeItem<Object> root;
    private String rootString;
    /**
     * Classpath locations of the compiled Jasper reports; the first is used by confirmArticles and
     * the second by confirmFinancial.
     */
    private final String reportArticlesPath="rs/dorvenor/backoffice/jasper/salesreportnew/AditionalFieldSalesReportNew.jasper";
    private final String reportFinancialPath="rs/dorvenor/backoffice/jasper/salesreportnew/AditionalFieldSalesReportNewFinancial.jasper";
    /**
     * One model instance serves both the summary query and the article report query for the life
     * of the screen.
     */
    private AditionalFieldSalesReportModel model;
    
    @FXML private DatePicker dpDateFrom;
    @FXML private DatePicker dpDateTo;
    @FXML private TextField aditionalFieldFilter;
    @FXML private TextField aditionalFieldDetailsFilter;
    /**
     * Kept so aditionalFieldDetailsFilter can remove the listener it added for the previous
     * details list before adding one for the new list.
     */
    private ChangeListener<String> detailsFilterListener;
    @FXML private BorderPane rootPane;
    @FXML private TableView<AditionalField> tblAdtionalField;
    @FXML private TableColumn<AditionalField, String> colAditionalField;
    @FXML private TableView<AditionalFieldDetails> tblAditionalFieldDetails;
    /**
     * The cell value is the CheckBox object held by each detail's ddCheckBox property, so the
     * checkbox node itself appears in the cell.
     */
    @FXML private TableColumn<AditionalFieldDetails, CheckBox> colAditionalFieldDetailsChecked;
    @FXML private TableColumn<AditionalFieldDetails, String> colAditionalFieldDetailsName;
    @FXML private Label title;
    @FXML private Label lblSum;
    @FXML private Button btnConfirm;
    @FXML private Button btnCancel;
    @FXML private CheckBox cbSelectAll;
    @FXML private TableView<AditionalFieldSalesReportModel> tblAfdSumary;
    @FXML private TableColumn<AditionalFieldSalesReportModel, String> colAfdName;
    @FXML private TableColumn<AditionalFieldSalesReportModel, Double> colValuePerAfd;

    /**
     * Left empty; the screens controller arrives through the parameter map in setParameter
     * instead.
     */
    @Override
    public void setScreenParent(ScreensController screenPage) {
    }

    @Override
    public void init() {
    }

    @Override
    public void setParameter(Object parameter) {
        // The argument must be a Map whose "controller" entry is a ScreensController; any other
        // type fails at these casts, and a missing entry fails when getSettings is called.
        this.parameter = (Map<String, Object>) parameter;
        this.controller = (ScreensController) this.parameter.get("controller");
        this.connection = this.controller.getSettings().getConnection();
            tblAditionalFieldDetails.setEditable(true);
            
            rootString = "Dodatna polja";
            root = new TreeItem();
            root.setValue(rootString);
            model=new AditionalFieldSalesReportModel();

            // For getVrstaPrograma values 4, 0 and 6, the pane's stylesheets are replaced by the
            // single trgovina stylesheet; other values keep whatever the FXML loaded.
            if(this.controller.getVrstaPrograma()==4||this.controller.getVrstaPrograma ()==0||controller.getVrstaPrograma()==6){
               rootPane.getStylesheets().clear();
               rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
           }

            // Table Aditional Fields
            colAditionalField.setCellValueFactory(new PropertyValueFactory<>("Name"));
            // Table Aditional Fields Details
            colAditionalFieldDetailsName.setCellValueFactory(new PropertyValueFactory<>("Name"));
            colAditionalFieldDetailsChecked.setCellValueFactory(new PropertyValueFactory<>("ddCheckBox"));
            
            // Fields load before the selection listener below is attached, so it is selectFirst
            // further down that loads the first field's details.
            populateAditionalFields();
            
            //tblAfdSumary
            colAfdName.setCellValueFactory(new PropertyValueFactory<>("aditionalFieldDetailName"));
            colValuePerAfd.setCellValueFactory(new PropertyValueFactory<>("valuePerAditionalFieldDetail"));
        
            // Both dates start at today. The listeners are attached afterwards, so these first
            // assignments do not trigger a query.
            dpDateFrom.setValue(LocalDate.now());
            dpDateTo.setValue(LocalDate.now());
                    
            // Any date change reruns the summary with the current field and checked details.
            dpDateFrom.valueProperty().addListener((observable, oldValue, newValue) ->  
                populateAfdSumary()
            );
            dpDateTo.valueProperty().addListener((observable, oldValue, newValue) ->  
                populateAfdSumary()
            );
            
            // On a new selection the details load first, then all are checked, then the select-all
            // box is set, then the summary runs. Checking each row fires that row's own listener,
            // so the summary query also runs once per row whose box changes.
            tblAdtionalField.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends AditionalField> observable, AditionalField oldSelection, AditionalField newSelection) -> {
                    if (newSelection != null) 
                    {
                        populateAditionalFieldsDetails(newSelection);
                        this.selectAllAditionalFieldDetails(true);
                        cbSelectAll.setSelected(true);
                        populateAfdSumary();
                    }
                });
            
            
            // Checks or unchecks every row in the details table's current items. After
            // aditionalFieldDetailsFilter those items are the sorted, filtered view, so only rows
            // visible at that moment are acted on.
            cbSelectAll.selectedProperty().addListener(
                (ObservableValue<? extends Boolean> observable, Boolean oldSelection, Boolean newSelection) -> {
                    if (cbSelectAll.isSelected()) {
                        selectAllAditionalFieldDetails(true);
                    } else{
                        selectAllAditionalFieldDetails(false);
                    }
                    populateAfdSumary();
                });
            
            // Firing the selection listener here loads the first field's details. With an empty
            // field list nothing is selected, and the summary call below does nothing because no
            // field name is found.
            tblAdtionalField.getSelectionModel().selectFirst();
            populateAfdSumary();
            // Must run after populateAditionalFields, since the filtered list wraps whatever list
            // the field table holds at this point.
            afFilter();
    }

    @Override
    public Object getParameter() {
        // Nothing is passed back to the caller of this screen.
        return null;
    }

    private void populateAditionalFields(){
        ObservableList<AditionalField> adFieldsList = AditionalField.getList(connection);
        tblAdtionalField.setItems(adFieldsList);
    }
    
    private void populateAditionalFieldsDetails(AditionalField field){
        // Row listeners are attached before the list goes into the table, and the filter wrapping
        // that follows replaces the table's items with a sorted, filtered view of this list.
        ObservableList<AditionalFieldDetails> adFieldDetailsList = AditionalFieldDetails.getListByAditionalFieldID(field.getAditionalFieldID(),connection);
        addRowListener(adFieldDetailsList);
        tblAditionalFieldDetails.setItems(adFieldDetailsList);
        aditionalFieldDetailsFilter();
    }
    
    private void aditionalFieldDetailsFilter(){
        // The filtered list wraps whatever the table holds at this moment. Each call replaces the
        // previous listener on the filter text field with one for the new list.
        FilteredList<AditionalFieldDetails> filteredData = new FilteredList<>(tblAditionalFieldDetails.getItems(), d -> true);
        if (detailsFilterListener != null) aditionalFieldDetailsFilter.textProperty().removeListener(detailsFilterListener);
        detailsFilterListener = (observable, oldValue, newValue) -> {
            filteredData.setPredicate(afDetail -> {
                // If filter text is empty, display all details.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // A case-insensitive substring test; for example, "ab" matches a detail named
                // "Cabin", and a detail with a null name never matches non-empty text.
                String lowerCaseFilter = newValue.toLowerCase();
                if(afDetail.getName() != null && afDetail.getName().toLowerCase().contains(lowerCaseFilter))
                    return true;
                return false; 
            });
        };
        aditionalFieldDetailsFilter.textProperty().addListener(detailsFilterListener);
        SortedList<AditionalFieldDetails> sortedData = new SortedList<>(filteredData);
        // Binding to the table's comparator lets column-header clicks sort the filtered view.
        // Later getItems calls return this sorted view, not the raw list.
        sortedData.comparatorProperty().bind(tblAditionalFieldDetails.comparatorProperty());
        tblAditionalFieldDetails.setItems(sortedData);
    }
    
    private void afFilter(){
        // Unlike the details filter, this listener is never removed; setParameter is the only
        // caller here, so it is added once.
        FilteredList<AditionalField> filteredData = new FilteredList<>(tblAdtionalField.getItems(), f -> true);
        aditionalFieldFilter.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(aditionField -> {
                // If filter text is empty, display all fields.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                String lowerCaseFilter = newValue.toLowerCase();
                if(aditionField.getName() != null && aditionField.getName().toLowerCase().contains(lowerCaseFilter))
                    return true;
                return false; 
            });
        });
        SortedList<AditionalField> sortedData = new SortedList<>(filteredData);
        sortedData.comparatorProperty().bind(tblAdtionalField.comparatorProperty());
        tblAdtionalField.setItems(sortedData);
    }
    
    @FXML
    private void confirmArticles(ActionEvent event){
        // Emptiness is judged on the summary table, but the report receives the separate article
        // query from getArticleReportDatas.
        ObservableList<AditionalFieldSalesReportModel> list = tblAfdSumary.getItems();
        if(isListEmpty(list))
            return;
        // Starts from the shared report map and adds the controller, both dates as SQL dates, and
        // the row collection the report reads as its data source.
        Map<String, Object> reportParameters = ReportMapModel.getReportMap(this.controller);
	reportParameters.put("controller", controller);
	reportParameters.put("dateFrom", Settings.sqlDateFromLocalDate(dpDateFrom.getValue()));
	reportParameters.put("dateTo", Settings.sqlDateFromLocalDate(dpDateTo.getValue()));
        reportParameters.put("datas", this.getArticleReportDatas());
        JasperStarter jStarter = new JasperStarter(reportParameters, reportArticlesPath,rootPane);
        jStarter.createReportCollectionDataSource();
    }
        
    @FXML
    private void articlesToExcel(){
        // Here the article query itself is checked; a null result (no field selected) or an empty
        // one shows the notice and stops.
        ObservableList<AditionalFieldSalesReportModel> list = this.getArticleReportDatas();
        if(isListEmpty(list))
            return;
        AditionalFieldSalesReportExcelExport export = new AditionalFieldSalesReportExcelExport();
        // When getFileForExport returns null, the task below writes nothing and only hides the
        // info stage on success.
        File file = ExcelStarter.getFileForExport(controller);
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izve\u0161taja u toku.",rootPane.getScene().getWindow());
        // call runs on the background thread started below, so it touches only the captured file,
        // list and export object, never UI controls.
        Task<Void> creatingReport = new Task<Void>() {
            @Override 
            protected Void call() throws Exception {
                if(file!=null)
                    export.articleReportToExcel(file, list);
                return null;
            }
        };
        // Task success and failure handlers run on the JavaFX application thread, which is why
        // they may hide the stage and show an alert.
        creatingReport.setOnSucceeded(event -> {
            taskUpdateStage.hide();
        });
        creatingReport.setOnFailed(event -> {
            taskUpdateStage.hide();
            controller.alert("Greska prilikom Export-a", "Export nije uspeo", rootPane.getScene().getWindow());
        });
        // Prints the stack trace of any exception the task ends with, alongside the alert from the
        // failure handler.
        creatingReport.exceptionProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue!=null)
                newValue.printStackTrace();
        });
        // The export runs off the UI thread, so the window stays responsive while the info stage
        // is shown.
        new Thread(creatingReport).start();
        
        
    }
        
    @FXML
    private void confirmFinancial(){
        // The financial report takes the summary rows already shown, plus the selected field's
        // name as afName.
        ObservableList<AditionalFieldSalesReportModel> list = tblAfdSumary.getItems();
        if(this.isListEmpty(list))
            return;
        // The field filter can clear the selection while summary rows remain, so with no field
        // selected there is nothing to report.
        AditionalField selectedField = tblAdtionalField.getSelectionModel().getSelectedItem();
        if(selectedField == null)
            return;
        String afName = selectedField.getName();
        
        Map<String, Object> reportParameters = ReportMapModel.getReportMap(this.controller);
	reportParameters.put("controller", controller);
	reportParameters.put("dateFrom", Settings.sqlDateFromLocalDate(dpDateFrom.getValue()));
	reportParameters.put("dateTo", Settings.sqlDateFromLocalDate(dpDateTo.getValue()));
        reportParameters.put("datas", list);
        reportParameters.put("afName", afName);
        JasperStarter jStarter = new JasperStarter(reportParameters, reportFinancialPath,rootPane);
        jStarter.createReportCollectionDataSource();
    }
    
  
    // The checked detail names, each bound to the summary query as its own parameter
    private List<String> getAditionalFieldDetailsParamters(){
        List<String> names = new ArrayList<>();
        for (AditionalFieldDetails detail : tblAditionalFieldDetails.getItems()) {
            if(detail.getDdCheckBox().isSelected()){
                names.add(detail.getName());
            }
        }
        
        // With no detail checked the list holds one empty name, so the summary query gets an
        // empty value instead of an empty list.
        if (names.isEmpty()) names.add("");
        return names;
    }
    
    private void populateAfdSumary(){
        // The total is accumulated from the table's rows after they are refilled. For example,
        // rows of 10.5 and 4.5 put "15.0" in lblSum.
        double sum = 0;
        AditionalField selectedField = tblAdtionalField.getSelectionModel().getSelectedItem();
        String afName = selectedField == null ? null : selectedField.getName();
        List<String> afdNames = getAditionalFieldDetailsParamters();
        // With no field selected, nothing changes: the earlier rows and total stay on screen.
        if(afName!=null){
        // The detail names go in as the list built by getAditionalFieldDetailsParamters.
        ObservableList<AditionalFieldSalesReportModel> sumary = model.getAfdSumary(connection,Settings.fromLocalDate(dpDateFrom.getValue()), Settings.fromLocalDate(dpDateTo.getValue()), afName, afdNames);
        // The existing items list is cleared and refilled rather than replaced, and a null query
        // result leaves the table empty.
        tblAfdSumary.getItems().clear();
        if(sumary!=null)
            tblAfdSumary.getItems().addAll(sumary);
        
        for (AditionalFieldSalesReportModel afd : tblAfdSumary.getItems()) {
            sum += afd.getValuePerAditionalFieldDetail();
        }
        lblSum.setText(String.valueOf(sum));
        }
    }
    
    /**
     * Shared by confirmArticles and articlesToExcel; its null result is caught by isListEmpty in
     * both.
     */
    private ObservableList<AditionalFieldSalesReportModel> getArticleReportDatas(){
        // With no field selected there is no data, and null is returned.
        AditionalField selectedField = tblAdtionalField.getSelectionModel().getSelectedItem();
        if(selectedField == null)
            return null;
        String afName = selectedField.getName();
        return model.getAfdReportData(connection,Settings.fromLocalDate(dpDateFrom.getValue()), Settings.fromLocalDate(dpDateTo.getValue()), afName);
    }
    
    private void selectAllAditionalFieldDetails(boolean selection){
            // The list read here is set straight back into the table, so the table keeps the same
            // items, including any sorted, filtered view.
            ObservableList<AditionalFieldDetails> adFieldDetailsList = tblAditionalFieldDetails.getItems();
            setSeletion(adFieldDetailsList, selection);
            tblAditionalFieldDetails.setItems(adFieldDetailsList);
    }
    
    private void setSeletion(ObservableList<AditionalFieldDetails> details, boolean selection){
        for (AditionalFieldDetails detail : details) {
            detail.getDdCheckBox().setSelected(selection);
        }
    }
    
    /**
     * One listener per detail checkbox. Any toggle clears the details filter text, which makes the
     * filter show every row again, and then reruns the summary.
     */
    private void addRowListener(ObservableList<AditionalFieldDetails> afDetails){
        for (AditionalFieldDetails detail : afDetails) {
            detail.getDdCheckBox().selectedProperty().addListener(
                (ObservableValue<? extends Boolean> observable, Boolean oldSelection, Boolean newSelection) -> {
                    aditionalFieldDetailsFilter.setText("");
                    populateAfdSumary();
            });
        }
    }
    
    private boolean isListEmpty(ObservableList<AditionalFieldSalesReportModel> list){
        // A null list or one with no rows shows the notice and returns true, so each caller
        // returns before building a report.
        if(list!=null&&list.size()>=1)
            return false;
        else{
            controller.alert("Obave\u0161tenje", "Za izabrani period nema podataka", rootPane.getScene().getWindow());
            return true;
        }
    }
}
