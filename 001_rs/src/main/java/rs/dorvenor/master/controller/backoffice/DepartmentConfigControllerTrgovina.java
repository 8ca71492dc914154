/*
 * Drives a back-office list of Department rows, with create, edit on double click and xlsx export.
 * loadTable refills the table from Department.getList, using controller.getObject() and the
 * settings connection, on init and again after each dialog. The new and change actions open the
 * same add-department dialog with the map received in setParameter; they differ in whether
 * selectedDepartment is null in that map. setParameter has to run before either action, because
 * both write into that map.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;

public class DepartmentConfigControllerTrgovina implements ControlledScreen{

    private ScreensController controller;
    private Department selectedDepartment;
    /**
     * Set only by setParameter and reused for every dialog, so an entry put for one dialog is
     * still there for the next; this is why actionNew stores an explicit null under
     * selectedDepartment.
     */
    private HashMap<String, Object> hMap;
    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<Department> tableObject;
    @FXML
    private TableColumn<Department, String> columnName;
    @Override
    public void setScreenParent(ScreensController screenPage) {
        this.controller = screenPage;
    }

    @Override
    public void init() {
        // When getVrstaPrograma() returns 4 or 0, the FXML stylesheets are swapped for the two
        // trgovina sheets before the table is first loaded.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        loadTable();
    }

    public void initialize(){

        tableObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Department>() {
            @Override
            public void changed(ObservableValue<? extends Department> observable, Department oldValue, Department newValue) {
                selectedDepartment = newValue;
            }
        });

        // Each row gets its own click handler, and a double click on a non-empty row opens the
        // edit dialog. The press that starts the click has already selected the row, so
        // selectedDepartment holds that row when actionChange runs.
        tableObject.setRowFactory(tv -> {
            TableRow<Department> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty()))
                    actionChange();
            });
            return row;
        });

    }

    @Override
    public void setParameter(Object parameter) {
        hMap = (HashMap<String, Object>) parameter;
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void actionNew(ActionEvent event){
        hMap.put("controller", controller);
        hMap.put("selectedDepartment", null);
        controller.showModalDialog("Kreiranje novog odeljenja", ScreensController.DIALOG_ADD_DEPARTMENT, hMap, (Stage)((Node)event.getSource()).getScene().getWindow());
        tableObject.getSelectionModel().clearSelection();
        loadTable();
    }

    /**
     * With nothing selected, only a warning alert is shown. The table is reloaded in either case,
     * and that reload also clears the selection.
     */
    @FXML
    private void actionChange(){
        if(selectedDepartment != null){
            hMap.put("selectedDepartment", selectedDepartment);
            hMap.put("controller", controller);
            controller.showModalDialog("Izmena odeljenja", ScreensController.DIALOG_ADD_DEPARTMENT, hMap, rootPane.getScene().getWindow());
        } else {
            controller.alert("Obavestenje", "Morate odabrati odeljenje iz tabele!", rootPane.getScene().getWindow());
        }
        loadTable();
    }

    /**
     * Runs on the FX thread: row 0 holds the single header, then one department name per row from
     * row 1. An IOException is printed and reported in an alert instead of being passed on.
     */
    @FXML
    private void actionExcel(){
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("Lista odeljenja");
        XSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("Naziv");

        int index = 1;
        for (Department department : tableObject.getItems()) {
            XSSFRow row = sheet.createRow(index);
            row.createCell(0).setCellValue(department.getName());
            index++;
        }
        try {
            // As the other lists' exports: Odeljenja/Odeljenja.xlsx under the report path.
            File theDir = new File(controller.getSettings().getJasperToPDF() + "Odeljenja");
            theDir.mkdir();
            FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + "Odeljenja.xlsx");
            wb.write(fileOutputStream);
            wb.close();
            fileOutputStream.close();
            controller.alert("Obaveštenje", "Uspešno ste kreirali izveštaj.", rootPane.getScene().getWindow());
        } catch (IOException e) {
            e.printStackTrace();
            controller.alert("Greška!", "Došlo je do greške prilikom izdavanja izveštaja.", rootPane.getScene().getWindow());
        }
    }

    private void loadTable(){

        // Clearing the selection also sets selectedDepartment to null through the listener, so a
        // later actionChange without a new click shows the warning instead of editing the previous
        // row.
        tableObject.getSelectionModel().clearSelection();

        columnName.setCellValueFactory(new PropertyValueFactory<Department, String>("Name"));

        tableObject.setItems(Department.getList(controller.getObject(), controller.getSettings().getConnection()));
    }
}
