/*
 * Backs a screen that lists cash buyers in a table filtered by a text field, with actions to add,
 * edit, delete and export them to an Excel file. Each action ends by reloading the list from the
 * database through CashBuyer.getCashBuyerList with the current filter text. The table's selection
 * listener keeps selectedBuyer in step with the picked row, and delete and update depend on it. An
 * edit opens the general person dialog when a person with the same PIB exists, and otherwise opens
 * the cash-buyer dialog. The export runs on a background Task and writes the list that was last
 * loaded.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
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
import rs.dorvenor.master.dal.person.CashBuyer;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.person.PersonCategory;

public class CashBuyerController implements ControlledScreen {
    private ScreensController controller;
    /**
     * Replaced on every reload, and it is the same list handed to the table, so writeToExcel
     * exports exactly the rows matching the last filter.
     */
    private ObservableList<CashBuyer> cashBuyerList = FXCollections.observableArrayList();
    /**
     * Set only by the selection listener in initialize; it is null while no row is selected, which
     * delete and update check before use.
     */
    private CashBuyer selectedBuyer;
    @FXML
    private BorderPane rootPane;
    @FXML
    private Label title;
    @FXML
    private TextField tfFilter;
    @FXML
    private TableView<CashBuyer> tvCashBuyer;
    @FXML
    private TableColumn<CashBuyer, String> tcNaziv;
    @FXML
    private TableColumn<CashBuyer, String> tcPib;
    @FXML
    private TableColumn<CashBuyer, String> tcMB;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        this.controller = screenPage;
    }

    @Override
    public void init() {
        // The unfiltered list loaded here is replaced at once by loadPersonsList, which applies
        // the current filter text.
        cashBuyerList = CashBuyer.getCashBuyerList(controller.getSettings().getConnection());
        loadPersonsList();
        // Every change of the filter text runs a new database query and swaps in a fresh list.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                loadPersonsList();
            }
        });
        // When getVrstaPrograma returns 4, rootPane's stylesheets are cleared first, so only the
        // two added below apply to it.
        if(controller.getVrstaPrograma() == 4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
    }

    @Override
    public void setParameter(Object parameter) {
    }

    @Override
    public Object getParameter() {
        return null;
    }

    private void loadPersonsList() {
        cashBuyerList = CashBuyer.getCashBuyerList(tfFilter.getText(), controller.getSettings().getConnection());
        tvCashBuyer.setItems(cashBuyerList);
    }

    public void initialize() {
        tcNaziv.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcPib.setCellValueFactory(new PropertyValueFactory<>("PIB"));
        tcMB.setCellValueFactory(new PropertyValueFactory<>("MB"));

        // Clearing the selection fires this listener with null, which resets selectedBuyer.
        tvCashBuyer.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            this.selectedBuyer = newValue;
        });
    }

    @FXML
    public void insertCashBuyer(ActionEvent event) {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        hm.put("title", "Kreiranje novog gotovinskog kupca");
        controller.showModalDialog("Kreiranje novog gotovinskog kupca", ScreensController.DIALOG_ADD_CASH_BUYER, hm,
                (Stage) ((Node) event.getSource()).getScene().getWindow());
        // Clearing the selection before the reload sets selectedBuyer to null, so no row object
        // from the old list stays selected.
        tvCashBuyer.getSelectionModel().clearSelection();
        loadPersonsList();
    }

    @FXML
    public void deleteCashBuyer(ActionEvent event) {
        if (selectedBuyer == null) {
            controller.alert("Greska!", "Morate izabrati gotovinskog kupca koga zelite da obrisete", rootPane.getScene().getWindow());
            return;
        }
        // delete is called on the selected object and passed that object's own ID.
        selectedBuyer.delete(selectedBuyer.getCashBuyerID(), controller.getSettings().getConnection());
        tvCashBuyer.getSelectionModel().clearSelection();
        loadPersonsList();
    }

    @FXML
    public void updateCashBuyer(ActionEvent evt) {
        if (selectedBuyer == null) {
            controller.alert("Greska!", "Morate izabrati gotovinskog kupca kome zelite da izmenite podatke", rootPane.getScene().getWindow());
            return;
        }
        // The PIB lookup picks the dialog: a matching person record is edited in the person dialog
        // with the buyer category, otherwise the cash buyer itself is passed as selectedBuyer,
        // which puts the cash-buyer dialog into edit mode.
        Person person = Person.getByPIB(selectedBuyer.getPIB(), controller.getSettings().getConnection());
        if (person != null) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            // Only the category's name string is passed, not the category object.
            hm.put("personCategory", PersonCategory.getByName(PersonCategory.BUYER, controller.getSettings().getConnection()).getName());
            hm.put("selectedPerson", person);
            controller.showModalDialog("Izmena podataka", ScreensController.DIALOG_ADD_PERSON, hm,
                    (Stage) ((Node) evt.getSource()).getScene().getWindow());
        } else {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            hm.put("title", "Izmena podataka gotovinskog kupca");
            hm.put("selectedBuyer", selectedBuyer);
            controller.showModalDialog("Izmena podataka gotovinskog kupca", ScreensController.DIALOG_ADD_CASH_BUYER, hm,
                    (Stage) ((Node) evt.getSource()).getScene().getWindow());
            // The selection is cleared only in this branch; in the person branch selectedBuyer
            // keeps pointing at the old row after the reload.
            tvCashBuyer.getSelectionModel().clearSelection();
        }

        loadPersonsList();
    }

    @FXML
    public void getExcel() {
        // The info stage is hidden both from call through Platform.runLater and in the succeeded
        // and failed handlers.
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Kreiranje izveštaja u toku.", rootPane.getScene().getWindow());
        Task<Void> creatingReport = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Runs off the FX thread; if it throws, the runLater hide is skipped and the task
                // fails, so the failed handler hides the stage and shows the error alert.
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
        // Task posts its state changes to the FX thread with Platform.runLater, and getExcel
        // itself runs on that thread, so the handlers set below are in place before those changes
        // are processed.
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

    private void writeToExcel() {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("Lista gotovinskih kupaca");
        XSSFRow header = sheet.createRow(0);
        header.createCell(0).setCellValue("Naziv");
        header.createCell(1).setCellValue("PIB");
        header.createCell(2).setCellValue("MB");
        header.createCell(3).setCellValue("Adresa");
        header.createCell(4).setCellValue("Grad");
        header.createCell(5).setCellValue("Postanski broj");
        // POI widths are in 1/256 of a character, so 4100 is about 16 characters and the address
        // column's 9600 about 37.
        sheet.setColumnWidth(0, 4100);
        sheet.setColumnWidth(1, 4100);
        sheet.setColumnWidth(2, 4100);
        sheet.setColumnWidth(3, 9600);
        sheet.setColumnWidth(4, 4100);
        sheet.setColumnWidth(5, 4100);
        // Row 0 holds the header, so n buyers fill rows 1 to n.
        int index = 1;
        for (CashBuyer cashBuyer : cashBuyerList) {
            XSSFRow row = sheet.createRow(index);
            row.createCell(0).setCellValue(cashBuyer.getName());
            row.createCell(1).setCellValue(cashBuyer.getPIB());
            row.createCell(2).setCellValue(cashBuyer.getMB());
            row.createCell(3).setCellValue(cashBuyer.getAddress());
            row.createCell(4).setCellValue(cashBuyer.getCity());
            row.createCell(5).setCellValue(cashBuyer.getZIP());
            index++;
        }
        // An IOException is printed and rethrown unchecked here, so the task fails and the error
        // alert shows when no file was written.
        try {
            // The setting is joined to the folder name with no separator, so its value must
            // already end with one.
            File theDir = new File(controller.getSettings().getJasperToPDF() + "Gotovinski_kupci");
            // if the directory does not exist, create it
            if (!theDir.exists()) {
                try {
                    // mkdir creates only the last folder and its result is ignored; if the folder
                    // still does not exist, the FileOutputStream below throws
                    // FileNotFoundException, an IOException.
                    theDir.mkdir();
                } catch (SecurityException se) {
                    se.printStackTrace();
                }
            }
            // Every export overwrites the same file name in that folder.
            FileOutputStream fileOutputStream = new FileOutputStream(theDir + File.separator + "Gotovinski_kupci.xlsx");
            wb.write(fileOutputStream);
            wb.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
    }
}
