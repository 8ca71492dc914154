/*
 * Dialog that shows one product's document rows for a single department, from a computed start
 * date up to a stock date, with Ulaz, Izlaz, Stanje and price columns and totals underneath.
 * setParameter reads the controller, product, department and stock date from the map, fills the
 * department box and loads the table; picking another department reloads it. fillTable computes
 * the start date, fetches the rows through the controller's connection and then recomputes the
 * total labels. Print fills a compiled Jasper report with the same product, department and dates
 * and opens it in a print preview dialog.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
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
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class RobnaKarticaDetaljiArtiklaController implements DialogController {
    ScreensController controller;
    HashMap<String, Object> parameter;
    /**
     * Must be non-null when setParameter runs, because its ID is compared with each department.
     * After that, every selection in the combo box replaces it.
     */
    Department selectedDepartment;
    /**
     * Set to MODAL_RESULT_CANCEL by cancel. getModalResult does not read it and returns 0.
     */
    int modalResult;
    Product product;
    /**
     * Start of the period. Every fillTable call recomputes it and printJasper reuses it, so
     * printing needs an earlier fillTable.
     */
    Date dateOd;
    /**
     * End of the period. It is taken once from the "dateLagera" parameter and kept across
     * department changes.
     */
    Date dateDo;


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
    private ComboBox<Department> cbDepartment;

    @FXML
    private Label lblUlaz;

    @FXML
    private Label lblIzlaz;

    @FXML
    private Label lblStanje;


    @FXML
    private void cancel(ActionEvent actionEvent) {
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        // The window is found through the clicked node, so any control in this dialog's scene
        // closes it.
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

        controller = (ScreensController) parameter.get("controller");

        if (controller.getVrstaPrograma() == 4
                || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        product =(Product) parameter.get("product");
        selectedDepartment = (Department) parameter.get("department");
        dateDo = (Date) parameter.get("dateLagera");


        // Departments for controller.getObject(). The one whose ID equals the passed department's
        // ID is preselected. If none matches, the box starts with no selection, while
        // selectedDepartment still holds the passed object.
        List<Department> departmentList = Department.getList(controller.getObject(), controller.getSettings().getConnection());
        for (Department department : departmentList) {

            cbDepartment.getItems().add(department);

            if (selectedDepartment.getDepartmentID() == department.getDepartmentID()) {
                cbDepartment.getSelectionModel().select(department);
            }
        }

        // Without a product the table stays empty and the total labels keep their FXML text.
        if (product != null) {
            fillTable();
        }

        // The listener is attached after the initial selection, so preselecting the department
        // does not trigger a second fillTable.
        cbDepartment.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Department>() {
            @Override
            public void changed(ObservableValue<? extends Department> observable, Department oldValue, Department newValue) {
                selectedDepartment = newValue;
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


    /**
     * Loads rows for the current product, department and dateDo, then updates the totals. A
     * NullPointerException in the block, e.g. from a null product or start date, is printed and
     * the old rows stay. The totals are still recalculated from whatever the table holds.
     */
    private void fillTable() {

        try {
            ObservableList<Document> documentList;
            // The period start is the last inventory found for the selected department before the
            // stock date.
            dateOd = Document.Poslednji_popis_department_pre_datuma_v5(selectedDepartment.getDepartmentID(), dateDo, controller.getSettings().getConnection());
            // The start date is converted to java.sql.Date, while dateDo is passed as it came in.
            documentList = Document.CALL_productCard_get(product.getProductID(),
                    new java.sql.Date(dateOd.getTime()),
                    dateDo,
                    selectedDepartment.getDepartmentID(),
                    controller.getSettings().getConnection());

            robnaKarticaTable.setItems(documentList);

            // Factories and header graphics are set again on every call. PropertyValueFactory
            // resolves "Date" to dateProperty or getDate on Document, and each other column the
            // same way.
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
        ulazIzlazStanje();
    }


    private void printJasper() {

        final String reportFileName = "rs/dorvenor/backoffice/jasper/RobnaKaricaDetaljiArtikla.jasper";

        Map<String, Object> hm = new HashMap<>();
        hm.put("productName", product.getName());
        hm.put("productID", product.getProductID());
        // The department ID is read from the combo box's current selection rather than from
        // selectedDepartment. The listener keeps the two equal after any change.
        hm.put("department", cbDepartment.getSelectionModel().getSelectedItem().getDepartmentID());
        hm.put("dateOd", new java.sql.Date(dateOd.getTime()));
        hm.put("dateDo", new java.sql.Date(dateDo.getTime()));

        JasperReport report;
        try {
            // Loads an already compiled report from the classpath, so no report compilation
            // happens at runtime. It is filled through the same connection as the table.
            report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());

            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);

            HashMap<String, Object> hm2 = new HashMap<String, Object>();
            hm2.put("report", printViewPane);
            controller.showModalDialog("Robna kartica artikla", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
        } catch (JRException e) {
            // On a report error the stack trace is printed and no preview opens.
            e.printStackTrace();
        }

    }

    /**
     * Replaces the header with a wrapping label. The StackPane width follows the column width
     * minus 1 pixel, so a 120-pixel column gives a 119-pixel label and long titles break onto
     * several lines. The label copies the column text once, when this is called.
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


    /**
     * Sums Ulaz and Izlaz over all shown rows and shows Stanje as their difference. For example,
     * rows with Ulaz 10 and 5 and Izlaz 3 and 0 give 15.0, 3.0 and 12.0, since String.valueOf
     * prints doubles with a decimal point. With no rows all three labels show 0.0.
     */
    private void ulazIzlazStanje() {

        double ulaz = 0;
        double izlaz = 0;
        double stanje = 0;

        for (Document document : robnaKarticaTable.getItems()) {
            ulaz += document.getUlaz();
            izlaz += document.getIzlaz();
        }

        stanje = ulaz - izlaz;

        lblUlaz.setText(String.valueOf(ulaz));
        lblIzlaz.setText(String.valueOf(izlaz));
        lblStanje.setText(String.valueOf(stanje));

    }


}
