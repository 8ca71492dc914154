/*
 * Shows the stock card of one product in a dialog. For the warehouse chosen in the combo box, it
 * fetches the product's documents for a period and lists each document's in, out and balance
 * quantities with its purchase and sale prices and values. The period runs from the date returned
 * by Document.Poslednji_popis_department_pre_datuma_v4 up to today. The caller passes a parameter
 * map holding the screens controller and the product, and setParameter fills the warehouse list,
 * loads the table and then listens for warehouse changes. fillTable stores the period in dateOd
 * and dateDo, and printJasper reuses them to fill a compiled Jasper report for the same product,
 * warehouse and period and show it in a modal print preview.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WarehouseCentral;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class RobnaKarticaWarehouseDetaljiArtiklaController implements DialogController {
    /**
     * Taken from the "controller" entry of the parameter map; it supplies the database connection
     * for every query and opens the preview dialog.
     */
    ScreensController controller;
    HashMap<String, Object> parameter;
    WarehouseCentral selectedWarehouse;
    /**
     * Written only by cancel.
     */
    int modalResult;
    /**
     * Product whose card is shown, from the "product" entry; fillTable and printJasper both read
     * it.
     */
    Product product;
    /**
     * Period of the card, set again by every fillTable call; printJasper reads them, so a table
     * fill must have run before printing.
     */
    Date dateOd, dateDo;

    @FXML
    BorderPane rootPane;

    @FXML
    private TableView<Document> robnaKarticaTable;
    @FXML
    private TableColumn<Document, String> datumColumnRK;
    @FXML
    private TableColumn<Document, String> nazivDokumentaColumnRK;
    @FXML
    private TableColumn<Document, Double> ulazColumnRK;
    @FXML
    private TableColumn<Document, Double> izlazColumnRK;
    @FXML
    private TableColumn<Document, Double> stanjeColumnRK;
    @FXML
    private TableColumn<Document, Double> nabavnaCenaColumnRK;
    @FXML
    private TableColumn<Document, Double> nabavnaVrednostColumnRK;
    @FXML
    private TableColumn<Document, Double> prodajnaCenaColumnRK;
    @FXML
    private TableColumn<Document, Double> prodajnaVrednostColumnRK;

    @FXML
    private ComboBox<WarehouseCentral> cbWarehouse;

    @FXML
    private void cancel(ActionEvent actionEvent) {
        // Records a cancel result, then closes the window that owns the clicked control, which is
        // this dialog's stage.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        Node source = (Node) actionEvent.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void print(ActionEvent actionEvent) {
        printJasper();
    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        controller = ((ScreensController) parameter.get("controller"));
        this.product = (Product) parameter.get("product");

        // Rebuilds the warehouse list from WarehouseCentral.getList and leaves the first entry
        // selected, so with at least one warehouse the card opens on the first one; with none,
        // selectedWarehouse stays null.
        cbWarehouse.getItems().clear();
        for (WarehouseCentral warehouseCentral : WarehouseCentral.getList(controller)) {
            cbWarehouse.getItems().add(warehouseCentral);
            if (!cbWarehouse.getItems().isEmpty()) {
                cbWarehouse.getSelectionModel().select(0);
            }
        }
        if (cbWarehouse.getItems().size() > 0) {
            cbWarehouse.getSelectionModel().selectFirst();
        }
        selectedWarehouse = cbWarehouse.getSelectionModel().getSelectedItem();
        // The first fill runs only when a product was passed in.
        if (product != null) {
            fillTable();
        }
        // The listener is attached after the first selection and fill, so setting up the first
        // warehouse does not query twice; every later change reloads the table for the new
        // warehouse.
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<WarehouseCentral>() {
            @Override
            public void changed(ObservableValue<? extends WarehouseCentral> observable, WarehouseCentral oldValue, WarehouseCentral newValue) {
                selectedWarehouse = newValue;
                fillTable();

            }
        });

    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
        return 0;
    }

    @Override
    public void setModalResult(int modalResult) {
    }

    private void fillTable() {
        try {
            // The period starts at the date this call returns and ends today; both ends are turned
            // into java.sql.Date for the stored call below.
            dateOd = Document.Poslednji_popis_department_pre_datuma_v4(1, new Date(), controller.getSettings().getConnection());
            dateDo = Settings.fromLocalDate(Settings.fromDate(new Date()));

            // Replaces the rows with the stored-call result for this product, period and
            // warehouse.
            robnaKarticaTable.setItems(Document.CALL_productCard_getWarehouse(product.getProductID(), new java.sql.Date(dateOd.getTime()), new java.sql.Date(dateDo.getTime()), selectedWarehouse.getWarehouseId(), controller.getSettings().getConnection()));

            // kolone
            datumColumnRK.setCellValueFactory(new PropertyValueFactory<Document, String>("Date"));
            makeHeaderWrappable(datumColumnRK);

            ulazColumnRK.setCellValueFactory(new PropertyValueFactory<Document, Double>("Ulaz"));
            makeHeaderWrappable(ulazColumnRK);

            izlazColumnRK.setCellValueFactory(new PropertyValueFactory<Document, Double>("Izlaz"));
            makeHeaderWrappable(izlazColumnRK);

            stanjeColumnRK.setCellValueFactory(new PropertyValueFactory<Document, Double>("Stanje"));
            makeHeaderWrappable(stanjeColumnRK);

            nabavnaCenaColumnRK.setCellValueFactory(new PropertyValueFactory<Document, Double>("NabavnaCena"));
            makeHeaderWrappable(nabavnaCenaColumnRK);

            nabavnaVrednostColumnRK.setCellValueFactory(new PropertyValueFactory<Document, Double>("NabavnaVrednost"));
            makeHeaderWrappable(nabavnaVrednostColumnRK);

            prodajnaCenaColumnRK.setCellValueFactory(new PropertyValueFactory<Document, Double>("ProdajnaCena"));
            makeHeaderWrappable(prodajnaCenaColumnRK);

            prodajnaVrednostColumnRK.setCellValueFactory(new PropertyValueFactory<Document, Double>("ProdajnaVrednost"));
            makeHeaderWrappable(prodajnaVrednostColumnRK);

            nazivDokumentaColumnRK.setCellValueFactory(new PropertyValueFactory<Document, String>("NazivDokumenta"));
            makeHeaderWrappable(nazivDokumentaColumnRK);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void printJasper() {
        // Compiled report loaded as a classpath resource, not from a file path.
        String reportFileName = "rs/dorvenor/backoffice/jasper/RobnaKaricaDetaljiArtikla.jasper";
        Map<String, Object> hm = new HashMap<String, Object>();

        hm.put("productName", product.getName());
        hm.put("productID", product.getProductID());
        // Warehouse is read from the combo box at print time; it matches the shown table because
        // every selection change refills it.
        hm.put("warehouse", cbWarehouse.getSelectionModel().getSelectedItem().getWarehouseId());
        hm.put("dateOd", new java.sql.Date(dateOd.getTime()));
        hm.put("dateDo", new java.sql.Date(dateDo.getTime()));

        try {
            JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            // The report runs its own query over the settings connection with these parameters
            // rather than reusing the table rows.
            JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());

            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
            HashMap<String, Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            controller.showModalDialog("Robna kartica artikla", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
        } catch (JRException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a wrapping label into the column header so long titles break onto several lines. The
     * stack pane's preferred width follows the column width minus 1, and the label follows the
     * stack, so a column resized to 90 px gives an 89 px label and the text wraps at that width.
     */
    private void makeHeaderWrappable(TableColumn<Document, ?> col) {
        Label label = new Label(col.getText());
        label.setWrapText(true);
        label.setAlignment(Pos.TOP_LEFT);
        label.setTextAlignment(TextAlignment.LEFT);
        StackPane stack = new StackPane();
        stack.getChildren().add(label);
        stack.prefWidthProperty().bind(col.widthProperty().subtract(1));
        label.prefWidthProperty().bind(stack.prefWidthProperty());
        col.setGraphic(stack);
    }
}
