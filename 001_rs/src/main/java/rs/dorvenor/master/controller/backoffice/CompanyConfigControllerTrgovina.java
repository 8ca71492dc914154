/*
 * Back-office screen that lists company configurations with their address and city, opens a shared
 * dialog to add or edit one, and exports the list to an Excel file. init uses controller, so
 * setScreenParent must have run first. actionNew and actionChange write into hMap, so setParameter
 * must have supplied a map. A selection listener keeps selectedCompany in step with the table.
 * actionChange passes selectedCompany to the dialog under "selectedCompany" and removes that key
 * afterwards. Both actions reload the table from the database when the dialog returns.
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
import rs.dorvenor.master.company.CompanyConfig;
import rs.dorvenor.master.dal.person.Address;

public class CompanyConfigControllerTrgovina implements ControlledScreen {
    ScreensController controller;
    /**
     * Holds the list from the last loadTable; actionExcel exports this list, not the table's
     * sorted view.
     */
    ObservableList<CompanyConfig> companyList;

    /**
     * Set only by the selection listener, so it becomes null whenever loadTable clears a non-empty
     * selection.
     */
    CompanyConfig selectedCompany;

    /**
     * This map comes from setParameter and is reused for every dialog, so keys put here remain
     * between calls unless removed.
     */
    HashMap<String, Object> hMap;

    @FXML
    private BorderPane rootPane;

    @FXML
    private TableView<CompanyConfig> tableCompany;

    @FXML
    private TableColumn<CompanyConfig, String> columnName;
    @FXML
    private TableColumn<CompanyConfig, String> columnAddress;
    @FXML
    private TableColumn<CompanyConfig, String> columnCity;


    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {

        if(controller.getVrstaPrograma()==4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        loadTable();
    }

    /**
     * FXMLLoader calls this after injection, before init, so the listener and row factory exist
     * before any rows load.
     */
    public void initialize() {
        tableCompany.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<CompanyConfig>() {
                    @Override
                    public void changed(ObservableValue<? extends CompanyConfig> observable, CompanyConfig oldValue, CompanyConfig newValue) {
                        selectedCompany=newValue;
                    }
                }
        );

        // double click on a non-empty row opens the edit dialog
        tableCompany.setRowFactory( tv -> {
            TableRow<CompanyConfig> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // The isEmpty check keeps clicks on filler rows below the data from opening the
                // dialog.
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    actionChange();
                }
            });
            return row ;
        });
    }

    @Override
    public void setParameter(Object parameter) {
        // The dialogs opened here share this map with the caller.
        hMap=(HashMap)parameter;
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void actionNew(ActionEvent event) {
        // No "selectedCompany" key is left here after actionChange removes it, so the dialog opens
        // in create mode.
        hMap.put("controller", controller);
        // The dialog's result is ignored; the table is reloaded whether the user saved or
        // cancelled.
        controller.showModalDialog("Kreiranje novog objekta", ScreensController.DIALOG_ADD_COMPANY, hMap, (Stage)((Node)event.getSource()).getScene().getWindow());
        tableCompany.getSelectionModel().clearSelection();
        loadTable();
    }

    @FXML
    private void actionChange() {
        if(selectedCompany!=null){
            hMap.put("selectedCompany", selectedCompany);
            hMap.put("controller", controller);
            controller.showModalDialog("Izmena objekta", ScreensController.DIALOG_ADD_COMPANY, hMap, rootPane.getScene().getWindow());
            // selectedCompany becomes whatever the map holds under "selectedObject", which may be
            // null.
            selectedCompany=(CompanyConfig) hMap.get("selectedObject");
        }else{
            controller.alert("Obavestenje", "Morate odabrati objekat iz tabele!", rootPane.getScene().getWindow());
        }
        // Runs in both branches, so the table reloads even after the "select a row" alert.
        loadTable();
        // Removing the key lets a later actionNew open an empty form rather than the last edited
        // company.
        hMap.remove("selectedCompany");
    }

    @FXML
    private void actionExcel() {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("Lista firmi");
        // Row 0 holds the headers, so data rows start at index 1.
        XSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("Naziv");
        header.createCell(1).setCellValue("Adresa");
        header.createCell(2).setCellValue("Mesto");

        int index = 1;
        for (CompanyConfig company : companyList) {
            XSSFRow row = sheet.createRow(index);
            // Each row fetches its Address by ID with its own query, the same lookup the table's
            // address and city columns use.
            Address address = Address.getByID(company.getAddressID(), controller.getSettings().getConnection());
            row.createCell(0).setCellValue(company.getName());
            row.createCell(1).setCellValue(address.getAddress());
            row.createCell(2).setCellValue(address.getCity());
            index++;
        }
        try {
            // As the other lists' exports: Firme/Firme.xlsx under the report path.
            File theDir = new File(controller.getSettings().getJasperToPDF() + "Firme");
            // mkdir's result is ignored, so an existing folder is reused and any earlier
            // Firme.xlsx in it is overwritten.
            theDir.mkdir();
            FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + "Firme.xlsx");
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
        // Clearing first makes the listener reset selectedCompany before the list is replaced.
        tableCompany.getSelectionModel().clearSelection();
        companyList = CompanyConfig.getList(controller);

        // This also sets the column factories, so they are reinstalled on every reload.
        columnName.setCellValueFactory(new PropertyValueFactory<CompanyConfig, String>("Name"));
        // Each call runs a database lookup by addressID and wraps the Address bean's "Address"
        // property. On NoSuchMethodException it returns null, which leaves the cell blank.
        columnAddress.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CompanyConfig, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<CompanyConfig, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Address.getByID(param.getValue().getAddressID(), controller.getSettings().getConnection())).name("Address").build();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        // Same per-cell lookup as the address column, this time reading the "City" property of the
        // Address.
        columnCity.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<CompanyConfig, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<CompanyConfig, String> param) {
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Address.getByID(param.getValue().getAddressID(), controller.getSettings().getConnection())).name("City").build();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
        tableCompany.setItems(companyList);
    }
}
