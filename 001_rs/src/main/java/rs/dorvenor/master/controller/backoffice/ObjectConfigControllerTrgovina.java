/*
 * Lists business objects in a table showing name, address, city, API key and company ID, and opens
 * a shared dialog to create or edit one. Both actions pass the dialog the parameter map from
 * setParameter, holding the ScreensController and the object to edit, and reload the table after
 * the dialog call. A double click on a filled row does the same as the change action. actionExcel
 * writes the loaded list to an .xlsx file. Address and city are not read from the object for the
 * table: each cell fetches the Address record by the object's address ID.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.Address;

public class ObjectConfigControllerTrgovina implements ControlledScreen {

    //This controller does not implement Initializable

    ScreensController controller;

    /**
     * Filled by loadTable. actionExcel exports this list, so the file matches the table as of the
     * last reload.
     */
    ObservableList<rs.dorvenor.master.dal.Object> objectList;
    rs.dorvenor.master.dal.Object selectedObject;
    /**
     * The parameter map comes from setParameter. actionNew and actionChange put entries into it,
     * so it must be set before either of them runs, and the dialog can hand back an object under
     * "selectedObject".
     */
    HashMap<String, Object> hMap;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<rs.dorvenor.master.dal.Object> tableObject;
    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, String> columnName;
    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, String> columnAddress;
    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, String> columnCity;
    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, String> columnApiKey;
    @FXML
    private TableColumn<rs.dorvenor.master.dal.Object, String> columnIdCompany;


    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }


    @Override
    public void init() {
        // Program types 4, 0 and 6 replace the stylesheets with the trade back-office sheet.
        if (controller.getVrstaPrograma() == 4
                || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            // PROMENA STILA IN RUN TIME
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        loadTable();
    }


    public void initialize() {
        tableObject.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<rs.dorvenor.master.dal.Object>() {
            @Override
            public void changed(ObservableValue<? extends rs.dorvenor.master.dal.Object> observable,
                    rs.dorvenor.master.dal.Object oldValue, rs.dorvenor.master.dal.Object newValue) {
                // Tracks the selected row. It becomes null whenever the selection is cleared,
                // which loadTable does on every reload.
                selectedObject = newValue;
            }
        });

        tableObject.setRowFactory(table -> {
            TableRow<rs.dorvenor.master.dal.Object> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Two clicks on a row with an item open the edit dialog, and isEmpty skips the
                // blank filler rows below the data. The first click has already selected the row,
                // so selectedObject is set by the time actionChange runs.
                if(event.getClickCount() == 2 && (!row.isEmpty())) {
                    actionChange();
                }
            });
            return row;
        });
    }


    @Override
    public void setParameter(Object parameter) {
        // This is an unchecked cast, so the caller must pass a HashMap<String, Object>. Any other
        // map type fails later on use, another object type fails here with a ClassCastException,
        // and null leaves hMap null.
        hMap = (HashMap<String, Object>)parameter;
    }


    @Override
    public Object getParameter() {return null;}


    @FXML
    private void actionNew(ActionEvent event) {
        hMap.put("controller", controller);
        // The entry is set to null so that no object from an earlier edit remains in the shared
        // map.
        hMap.put("selectedObject",null);

        // The dialog's owner window is taken from the control that raised the event.
        controller.showModalDialog("Kreiranje novog objekta", ScreensController.DIALOG_ADD_OBJECT, hMap, (Stage)((Node)event.getSource()).getScene().getWindow());

        tableObject.getSelectionModel().clearSelection();

        loadTable();
    }

    @FXML
    private void actionChange() {
        if (selectedObject != null) {
            hMap.put("selectedObject", selectedObject);
            hMap.put("controller", controller);

            // This path uses rootPane's window because it also runs from a double click, where
            // there is no ActionEvent.
            controller.showModalDialog("Izmena objekta", ScreensController.DIALOG_ADD_OBJECT, hMap, rootPane.getScene().getWindow());

            // Reads the map entry back so that an object stored there by the dialog becomes
            // selectedObject. The loadTable call below then clears the selection, and the listener
            // resets selectedObject to null.
            selectedObject = (rs.dorvenor.master.dal.Object)hMap.get("selectedObject");

        } else {
            controller.alert("Obavestenje", "Morate odabrati objekat iz tabele!", rootPane.getScene().getWindow());
        }

        // The table is reloaded in both branches, including after the warning.
        loadTable();
    }

    @FXML
    private void actionExcel(){
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("Lista objekata");
        // Row 0 holds the five headers in the same order as the table columns, so data rows start
        // at index 1.
        XSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("Naziv");
        header.createCell(1).setCellValue("Adresa");
        header.createCell(2).setCellValue("Mesto");
        header.createCell(3).setCellValue("API ključ");
        header.createCell(4).setCellValue("ID firme");

        int index = 1;
        for (rs.dorvenor.master.dal.Object object : objectList) {
            XSSFRow row = sheet.createRow(index);
            row.createCell(0).setCellValue(object.getName());
            // Each object's getAddress() must return an address, or the export stops with a
            // NullPointerException. The table columns, by contrast, look the Address up by ID.
            row.createCell(1).setCellValue(object.getAddress().getAddress());
            row.createCell(2).setCellValue(object.getAddress().getCity());
            row.createCell(3).setCellValue(object.getApiKey());
            row.createCell(4).setCellValue(object.getIdCompany());
            index++;
        }
        try {
            // As the other lists' exports: Objekti/Objekti.xlsx under the report path.
            File theDir = new File(controller.getSettings().getJasperToPDF() + "Objekti");
            // The base path is concatenated directly, so it needs its own trailing separator: a
            // base of "reports/" gives reports/Objekti/Objekti.xlsx. mkdir creates only the last
            // level and its result is ignored, so an existing folder is reused and the file is
            // overwritten on each export.
            theDir.mkdir();
            FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + "Objekti.xlsx");
            wb.write(fileOutputStream);
            wb.close();
            fileOutputStream.close();
            controller.alert("Obaveštenje", "Uspešno ste kreirali izveštaj.", rootPane.getScene().getWindow());
        } catch (IOException e) {
            e.printStackTrace();
            controller.alert("Greška!", "Došlo je do greške prilikom izdavanja izveštaja.", rootPane.getScene().getWindow());
        }
    }


    private void loadTable() {
        // Clearing first makes the selection listener set selectedObject to null, so a change
        // after a reload needs a fresh selection.
        tableObject.getSelectionModel().clearSelection();
        objectList = rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection());
        // The cell factories are reassigned on every reload. "apiKey" and "idCompany" are read
        // through the object's matching property methods or getters.
        columnName.setCellValueFactory(new PropertyValueFactory<>("Name"));
        columnApiKey.setCellValueFactory(new PropertyValueFactory<>("apiKey"));
        columnIdCompany.setCellValueFactory(new PropertyValueFactory<>("idCompany"));

        columnAddress.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<rs.dorvenor.master.dal.Object, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<rs.dorvenor.master.dal.Object, String> param) {
                try {
                    // Each address cell does its own Address.getByID query, and the city column
                    // repeats it, so every row costs two queries each time its cells are
                    // refreshed. The bean adapter reads the record's "Address" property through
                    // its accessors.
                    return JavaBeanStringPropertyBuilder.create().bean(Address.getByID(param.getValue().getAddressID(), controller.getSettings().getConnection())).name("Address").build();
                } catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                    // If the Address lacks the accessor, the error is printed and the cell gets no
                    // value, so it shows blank.
                    return null;
                }
            }
        });

        columnCity.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<rs.dorvenor.master.dal.Object, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<rs.dorvenor.master.dal.Object, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Address.getByID(param.getValue().getAddressID(), controller.getSettings().getConnection())).name("City").build();
                } catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        });

        // The items are set last, once all cell factories are in place.
        tableObject.setItems(objectList);
    }
}
