/*
 * Shows the documents of one type for the current object between two dates, and loads the selected
 * document's lines into the lower table. setScreenParent must run before init and setParameter,
 * because the selection listener and the loader both reach settings and the current object through
 * controller. setParameter turns the code into documentType and does the first load; after that, a
 * change to either date picker reloads the list. actionCopy takes the selected row, asks the
 * fiscal processor for a copy, and then shows an alert, hands the rejection to BadRequestHandler,
 * or prints the copy.
 */
package rs.dorvenor.backoffice.controller.document;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.PosPrint.ESCPosPrint;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.newFiscalization.badrequest.BadRequestHandler;
import rs.dorvenor.master.newFiscalization.invoice.CopyInvoiceRequest;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;

/**
 * List of the documents of one kind (SCREEN_BACKOFFICE_DOCUMENTS and
 * SCREEN_BACKOFFICE_WEB_DOCUMENTS; the menu hands the kind's code under "documentCode": "R" bills,
 * "NI" correction orders, "WR" web bills) dated from..to, with the selected document's lines. A
 * fiscalised bill's copy is asked of the fiscal processor (CopyInvoiceRequest) and printed on the
 * receipt printer.
 */
public class DocumentsController implements ControlledScreen {

    /**
     * Set by setScreenParent; every database read, alert and current-object lookup on this screen
     * goes through it.
     */
    private ScreensController controller;
    /**
     * Stays null when the code is unknown, and loadDocuments then leaves the table untouched.
     */
    private DocumentType documentType;

    @FXML
    private BorderPane rootPane;
    @FXML
    private Label lblTitle;
    @FXML
    private DatePicker dpFrom, dpTo;
    @FXML
    private TableView<Document> tableDocument;
    @FXML
    private TableColumn<Document, Integer> tcNumber;
    @FXML
    private TableColumn<Document, Date> tcDate;
    @FXML
    private TableColumn<Document, String> tcReferentNumber, tcNote;
    @FXML
    private TableColumn<Document, Double> tcValue;
    @FXML
    private TableView<DocumentDetails> tableDetails;
    @FXML
    private TableColumn<DocumentDetails, String> tcCode, tcName;
    @FXML
    private TableColumn<DocumentDetails, Double> tcQuantity, tcPrice, tcLineValue;
    @FXML
    private Button btnCopy;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        // Each column reads its value by reflection under the given property name, so a renamed
        // getter leaves the column empty instead of failing to compile; for example tcValue shows
        // the document's SumWithDiscount.
        tcNumber.setCellValueFactory(new PropertyValueFactory<>("Number"));
        tcDate.setCellValueFactory(new PropertyValueFactory<>("Date"));
        tcReferentNumber.setCellValueFactory(new PropertyValueFactory<>("ReferentNumber"));
        tcNote.setCellValueFactory(new PropertyValueFactory<>("Note"));
        tcValue.setCellValueFactory(new PropertyValueFactory<>("SumWithDiscount"));
        tcCode.setCellValueFactory(new PropertyValueFactory<>("ProductCode"));
        tcName.setCellValueFactory(new PropertyValueFactory<>("ProductName"));
        tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        tcPrice.setCellValueFactory(new PropertyValueFactory<>("PriceWithDiscount"));
        tcLineValue.setCellValueFactory(new PropertyValueFactory<>("Value"));
        // The details table gets a fresh list on every selection change; when the selection is
        // cleared, -1 is passed in place of an ID so that getDocumentID is never called on null.
        tableDocument.getSelectionModel().selectedItemProperty().addListener((obs, old, document) -> tableDetails.setItems(
                DocumentDetails.getObeservableList(document == null ? -1 : document.getDocumentID(), controller.getSettings().getConnection())));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setParameter(Object parameter) {
        // The parameter must be a HashMap whose "documentCode" is a String, otherwise the casts
        // throw; a missing key gives a null code.
        String code = (String) ((HashMap<String, Object>) parameter).get("documentCode");
        documentType = DocumentType.getByCode(code, controller.getSettings().getConnection());
        // An unknown code still gives a title, the raw code itself.
        lblTitle.setText(documentType == null ? code : documentType.getName());
        // Only a fiscalised sale has a copy at the fiscal processor.
        btnCopy.setVisible(!"NI".equals(code));
        // Both dates are set to today before the listeners are attached, so these two assignments
        // load nothing and the single loadDocuments below shows today's documents.
        dpFrom.setValue(LocalDate.now());
        dpTo.setValue(LocalDate.now());
        // Each date change reloads the list; the dates are passed as picked, with no check that
        // from is before to.
        dpFrom.valueProperty().addListener((obs, old, value) -> loadDocuments());
        dpTo.valueProperty().addListener((obs, old, value) -> loadDocuments());
        loadDocuments();
    }

    @Override
    public Object getParameter() {
        return null;
    }

    private void loadDocuments() {
        // A cleared date picker or an unknown type skips the query and keeps the previous list.
        if (documentType == null || dpFrom.getValue() == null || dpTo.getValue() == null) {
            return;
        }
        tableDocument.setItems(Document.getObeservableList(documentType.getDocumentTypeID(), controller.getObject().getObjectID(),
                Settings.fromLocalDate(dpFrom.getValue()), Settings.fromLocalDate(dpTo.getValue()), controller.getSettings().getConnection()));
    }

    @FXML
    private void actionCopy(ActionEvent event) {
        Document document = tableDocument.getSelectionModel().getSelectedItem();
        // A document without a referent number counts as not fiscalised and gets an alert instead
        // of a copy.
        if (document == null || document.getReferentNumber() == null || document.getReferentNumber().isEmpty()) {
            controller.alert("Obaveštenje", "Izaberite fiskalizovan račun iz tabele.", rootPane.getScene().getWindow());
            return;
        }
        CopyInvoiceRequest request = new CopyInvoiceRequest(document, controller);
        // A null response means the processor did not answer, and a non-null model state means it
        // rejected the request; only the third case prints.
        InvoiceResponse response = request.getInvoiceResponse();
        if (response == null) {
            controller.alert("Greška", "Fiskalni procesor nije odgovorio.", rootPane.getScene().getWindow());
        } else if (response.getModelState() != null) {
            new BadRequestHandler(controller, response.getModelState(), rootPane.getScene().getWindow()).handleBadRequest();
        } else {
            // The print is given both the request body and the response so that the copy is laid
            // out from what was sent and what came back.
            new ESCPosPrint(request.getBody(), response, document, controller).printFiscalBill(InvoiceType.SALE_COPY, null);
        }
    }
}
