/*
 * Backoffice screen that lists printers in a table and opens one shared insert/edit dialog for a
 * new printer or the selected one. The ScreensController passed to setScreenParent must be set
 * before init runs. init styles the pane, binds the columns and loads the list through the
 * controller's settings connection. After each dialog call the list is reloaded from the database,
 * so the table shows whatever the dialog saved.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.PosPrint.PosPrint;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Printer;

public class PrinterController implements ControlledScreen {

    /**
     * Set by setScreenParent. init and every handler use it to open dialogs and to reach the
     * settings and the connection.
     */
    ScreensController controller;

    /**
     * Replaced on each reload by the list from Printer.getAllActivePrinter, which then becomes the
     * table's items.
     */
    ObservableList<Printer> printerList;
    Printer selectedPrinter;

    @FXML
    private TableView<Printer> tablePrinter;
    @FXML
    private TableColumn<Printer, String> tcPrinterName;

    @FXML
    private TableColumn<Printer, String> tcWinPrinterName;

    @FXML
    private TableColumn<Printer, Integer> tcPaperWidth;

    @FXML
    private TableColumn<Printer, Integer> tcNumOfCharacters;

    @FXML
    private TableColumn<Printer, Integer> tcNumOfCopies;

    @FXML
    private Label title;

    @FXML
    private BorderPane rootPane;

    @FXML
    void actionNewPrinter(ActionEvent event) {

        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("controller", controller);
        // No printer is passed, so the dialog inserts a new one.
        controller.showModalDialog("Novi štampač", ScreensController.SCREEN_BACKOFFICE_PRINTER_INSERT_EDIT, hm, rootPane.getScene().getWindow());
        // The list is reloaded after the dialog call returns, so a printer inserted there appears
        // in the table.
        loadPrinterList();
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // Only program kind 4 swaps the stylesheets for the alternative one; any other value keeps
        // the FXML styling.
        if (controller.getVrstaPrograma() == 4) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
        }
        setColumnsDatas();
        loadPrinterList();
    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    public void initialize() {

    }

    @FXML
    public void printerCommit(ActionEvent event) {

    }


    @FXML
    void actionEditPrinter(ActionEvent event) {

        Printer printer;
        // This is null when no row is selected. In that case no dialog opens, but the list is
        // still reloaded below.
        printer = tablePrinter.getSelectionModel().getSelectedItem();

        if (printer != null) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("controller", controller);
            // Passing the selected row under "printer" makes the dialog update that object instead
            // of inserting a new one.
            hm.put("printer", printer);
            controller.showModalDialog("Izmena štampača", ScreensController.SCREEN_BACKOFFICE_PRINTER_INSERT_EDIT, hm, rootPane.getScene().getWindow());
        }

        loadPrinterList();
    }

    @FXML
    void actionTestPrint(ActionEvent event) {

        PosPrint posPrint = new PosPrint(controller, null);
        posPrint.printNarrowTestToPos();

    }

    private void loadPrinterList() {

        // The old rows are cleared before the fresh list from the database replaces them.
        tablePrinter.getItems().clear();
        printerList = Printer.getAllActivePrinter(controller.getSettings().getConnection());
        tablePrinter.setItems(printerList);

    }

    private void setColumnsDatas() {

        // PropertyValueFactory resolves each name to a property or getter on Printer, e.g. "Name"
        // to nameProperty or getName.
        tcPrinterName.setCellValueFactory(new PropertyValueFactory("Name"));
        tcWinPrinterName.setCellValueFactory(new PropertyValueFactory("ServerName"));
        tcNumOfCharacters.setCellValueFactory(new PropertyValueFactory("numOfCharacters"));
        tcNumOfCopies.setCellValueFactory(new PropertyValueFactory("Copies"));
        tcPaperWidth.setCellValueFactory(new PropertyValueFactory("Paperwidth"));
        // Shows the width with a unit, e.g. 80 becomes "80 mm". A null item, as in empty rows,
        // shows blank text.
        tcPaperWidth.setCellFactory(col -> new TableCell<Printer, Integer>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                String text = "";
                if (item != null) {
                    text = item + " mm";
                }
                setText(text);
            }
        });

    }


}
