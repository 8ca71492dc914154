/*
 * Shows the line items of one Document in a read-only modal table and can print them as a Jasper
 * report. setParameter takes the screen controller, the Document and the Person from the map,
 * applies the trgovina stylesheets when getVrstaPrograma() returns 4 or 0, and then fills the
 * table by document ID. Printing fills a compiled report from the classpath over the same settings
 * connection and opens it in the print-preview dialog. cancel closes the window, getModalResult
 * returns 0 and setModalResult has an empty body.
 */
package rs.dorvenor.master.controller.backoffice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.print.JRPrintPreviewPaneOld;

public class DocumentDetailsStalniKupacController implements DialogController {

    ScreensController controller;
    /**
     * Holds the map given to setParameter; it is read only inside that method.
     */
    HashMap<String, Object> parameter;

    DocumentDetails documentDetails;
    Document document;
    Person person;
    int modalResult;

    @FXML
    BorderPane rootPane;
    @FXML
    TableView<DocumentDetails> table;

    @FXML
    TableColumn<DocumentDetails, String> tcName;
    @FXML
    TableColumn<DocumentDetails, Double> tcKolicina;
    @FXML
    TableColumn<DocumentDetails, Double> tcCena;
    @FXML
    TableColumn<DocumentDetails, Double> tcPopust;
    @FXML
    TableColumn<DocumentDetails, Double> tcCenaSaPopustom;
    @FXML
    TableColumn<DocumentDetails, String> tcVreme;

    /**
     * Records a cancel result and closes the stage that owns the clicked button.
     */
    @FXML
    private void cancel(ActionEvent actionEvent){
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        Node source = (Node)  actionEvent.getSource();
        Stage stage  = (Stage) source.getScene().getWindow();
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

        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");

        }

        document = (Document) parameter.get("document");
        person = (Person) parameter.get("person");

        fillTable();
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
        // The property names start with capitals; PropertyValueFactory builds the getter name from
        // them, for example getProductName, to read each cell.
        tcName.setCellValueFactory(new PropertyValueFactory<DocumentDetails, String>("ProductName"));
        tcKolicina.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Double>("Quantity"));
        tcCena.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Double>("Price"));
        tcPopust.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Double>("Discount"));
        tcCenaSaPopustom.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Double>("PriceWithDiscount"));
        tcVreme.setCellValueFactory(new PropertyValueFactory<DocumentDetails, String>("sysDTCreated"));
        // Shows only the time part of the creation timestamp
        tcVreme.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DocumentDetails, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DocumentDetails, String> param) {
                // Only the time of day is shown: a creation timestamp taken at 14:05:09 on any
                // date displays as 14:05:09. The millisecond count is passed as a Long, which
                // format accepts as a Number.
                SimpleStringProperty property = new SimpleStringProperty();
                SimpleDateFormat localDateFormat = new SimpleDateFormat("HH:mm:ss");
                property.setValue(localDateFormat.format(Long.valueOf(param.getValue().getSysDTCreated().getTime())));
                return property;
            }
        });
        // Rows are fetched over the settings connection by document ID only; person plays no part
        // in this query.
        table.setItems(DocumentDetails.getObeservableListStalniKupac(document.getDocumentID(), controller.getSettings().getConnection()));
    }

    /**
     * memorandum receives the configured path only when it names an existing regular file and an
     * empty string otherwise, so the report never gets a path to a missing file.
     */
    private void printJasper () {
        String reportFileName = "rs/dorvenor/backoffice/jasper/RacunStalniKupac.jasper";
        Map<String, Object> hm = new HashMap<>();
        File file = new File(controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        if (file.exists() && file.isFile())
            hm.put("memorandum", controller.getSettings().getSetting("company.memorandum", controller.getPointOfSale()));
        else
            hm.put("memorandum", "");

        // controller.getObject() is passed as objekatIme, together with the document ID, person,
        // date and full number under the names the report uses; the report runs its own query over
        // the connection passed to fillReport.
        hm.put("objekatIme", controller.getObject());
        hm.put("documentID", document.getDocumentID());
        hm.put("person", person);
        hm.put("date", document.getDate());
        hm.put("brojFR", document.getFullNumber());

        try {
            // The .jasper file is loaded from the classpath. A JRException from loading or filling
            // is only printed, so no preview opens and no alert is shown.
            JasperReport report = (JasperReport) JRLoader.loadObject(JRLoader.getResourceInputStream(reportFileName));
            JasperPrint jprint = JasperFillManager.fillReport(report, hm, controller.getSettings().getConnection());

            // The filled print is wrapped in a preview pane and passed under the key report to the
            // print-preview dialog.
            JRPrintPreviewPaneOld printViewPane = new JRPrintPreviewPaneOld(jprint);
            HashMap<String,Object> hm2 = new HashMap<>();
            hm2.put("report", printViewPane);
            controller.showModalDialog("Racun stalnog kupca", ScreensController.DIALOG_PRINT_PREVIEW, hm2, rootPane.getScene().getWindow());
        } catch (JRException e) {
            e.printStackTrace();
        }
    }
}
