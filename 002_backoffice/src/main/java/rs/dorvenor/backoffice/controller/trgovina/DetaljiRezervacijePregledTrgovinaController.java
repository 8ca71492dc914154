/*
 * Shows one document read-only: its number, delivery date, note, the getNote2 value in the advance
 * field, the linked person, and a table of its detail rows with a computed total. The caller
 * passes the ScreensController and an optional Document through setParameter. This happens after
 * FXML loading has run initialize, and the cell factories set up there read the controller field
 * only when rows render. Without a document, the dialog instead shows the next number for document
 * type "RE" and today's date.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.time.LocalDate;
import java.util.HashMap;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;

public class DetaljiRezervacijePregledTrgovinaController implements DialogController {

    private ScreensController controller;
    /**
     * Value reported by getModalResult; it stays 0 until actionClose or setModalResult assigns it.
     */
    private int modalResult;

    private Document selectedDocument;
    private Person selectedPerson;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfNumber;
    @FXML
    private TextField tfAvans;
    @FXML
    private Label lblValue;
    @FXML
    private Label lblSelectedPerson;
    @FXML
    private TableView<DocumentDetails> tableDocument;
    @FXML
    private TableColumn<DocumentDetails, String> columnProduct;
    @FXML
    private TableColumn<Object, Double> columnQuantity;
    @FXML
    private TableColumn<Object, Double> columnPrice;
    @FXML
    private TableColumn<Object, Double> columnValue;
    @FXML
    private TableColumn<DocumentDetails, Boolean> columnStatus;
    @FXML
    private TableColumn<DocumentDetails, String> columnBarcode;
    @FXML
    private DatePicker dpDeliveryDate;
    @FXML
    private TextArea taNote;

    @FXML
    private void initialize() {
        // Input to the advance field passes through the filter supplied by Settings before it
        // reaches the text.
        tfAvans.setTextFormatter(new TextFormatter(Settings.getDoubleFilterWithDecimal()));

        columnProduct.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DocumentDetails, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DocumentDetails, String> param) {
                // Each cell value looks up its Product by the row's product ID through the
                // controller and wraps that bean's ShortName getter as a string property, so every
                // rendered row triggers its own lookup.
                try {
                    return JavaBeanStringPropertyBuilder.create().bean(Product.getByID(param.getValue().getProductID(), controller)).name("ShortName").build();
                } catch (NoSuchMethodException | NullPointerException e) {
                    return null;
                }
            }
        });

        columnQuantity.setCellValueFactory(new PropertyValueFactory("Quantity"));
        columnPrice.setCellValueFactory(new PropertyValueFactory("PriceWithDiscount"));
        columnValue.setCellValueFactory(new PropertyValueFactory("Value"));
        columnBarcode.setCellValueFactory(new PropertyValueFactory("Barcode"));

        // Closed is read as a Boolean: false renders as "Aktivna" and true as "Realizovana".
        columnStatus.setCellValueFactory(new PropertyValueFactory("Closed"));
        columnStatus.setCellFactory(column -> {
            return new TableCell<DocumentDetails, Boolean>(){
                @Override
                protected void updateItem(Boolean item, boolean empty){
                    super.updateItem(item, empty);

                    if(!empty){
                        if(!item){
                            setText("Aktivna");
                        }
                        else {
                            setText("Realizovana");
                        }
                    }
                }
            };
        });
    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.controller = (ScreensController) parameter.get("controller");
        this.selectedDocument = (Document) parameter.get("selectedDocument");

        // Program kinds 4, 0 and 6 replace every stylesheet on the root with the trgovina
        // stylesheet; other kinds keep the styles from the FXML.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // The number is display-only in both branches below.
        tfNumber.setDisable(true);

        if(selectedDocument != null){
            tfNumber.setText(String.valueOf(selectedDocument.getNumber()));
            // Rows are loaded by document ID, and fillLabelValue sums these same table items, so
            // it must run after this line.
            tableDocument.setItems(DocumentDetails.getObeservableList(selectedDocument.getDocumentID(), controller.getSettings().getConnection()));
            dpDeliveryDate.setValue(Settings.fromDate(selectedDocument.getDeliveryDate()));
            dpDeliveryDate.setDisable(true);
            taNote.setText(selectedDocument.getNote());
            // The advance field displays the document's getNote2 value converted with
            // String.valueOf.
            tfAvans.setText(String.valueOf(selectedDocument.getNote2()));
            selectedPerson = Person.getById(selectedDocument.getPersonID(), controller);
            lblSelectedPerson.setText("");
            // A non-empty Name wins; otherwise the first-and-last-name form is shown.
            lblSelectedPerson.setText(!selectedPerson.getName().equals("") ? selectedPerson.getName() : selectedPerson.getFirstLastName());
            fillLabelValue();
        }
        else {
            // For a new entry the number is the next one for type "RE" at the controller's current
            // point of sale, and the delivery date defaults to today and stays editable.
            tfNumber.setText(String.valueOf(Document.getNextNumber(DocumentType.getByCode("RE", controller.getSettings().getConnection()).getDocumentTypeID(), controller.getPointOfSale().getPointOfSaleID(), controller)));
            dpDeliveryDate.setValue(LocalDate.now());
        }
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return null;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    @FXML
    private void actionClose() {
        // Sets the cancel result before closing, so a caller reading getModalResult sees
        // MODAL_RESULT_CANCEL.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    /**
     * Totals quantity times discounted price over the table rows and shows the sum after a tab.
     * For example, rows 2 × 1.50 and 3 × 0.25 give 3.75, which goes through Settings.round at 2
     * places and is shown as "\t3.75".
     */
    private void fillLabelValue(){
        double sum = 0;
        for(DocumentDetails documentDetails : tableDocument.getItems()){
            sum = sum + (documentDetails.getQuantity() * documentDetails.getPriceWithDiscount());
        }

        lblValue.setText("\t" + String.valueOf(Settings.round(sum, 2)));
    }
}
