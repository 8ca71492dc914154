/*
 * Prepares a refund of a fiscalised bill's lines and carries it out. setParameter fills the table
 * from the offered lines, reads the bill through the first line's document ID, and preselects the
 * bill's payment method and buyer. The user can remove lines with actionRemove; actionRefund then
 * sends the remaining lines to the fiscal processor. After acceptance it stores the refund, closes
 * either the whole bill or only the refunded lines, logs the refund and prints it. modalResult
 * becomes OK once the processor has accepted the refund, even if storing it then fails.
 */
package rs.dorvenor.backoffice.controller.document;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.PosPrint.ESCPosPrint;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.PaymentMethod;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.NalogZaIspravku;
import rs.dorvenor.master.newFiscalization.badrequest.BadRequestHandler;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.newFiscalization.invoice.RefundInvoiceRequest;

/**
 * Refund of a fiscalised bill (SCREEN_BACKOFFICE_REFUND_DETAILS), opened by
 * NalogZaIspravkuControllerLpfr with the map SearchParamInsertController filled: "controller",
 * "referentNumber" and "refundDetails" (the bill's lines not yet refunded). The lines left in the
 * table are sent to the fiscal processor as a refund (RefundInvoiceRequest), stored as a refund
 * document (NalogZaIspravku.insertRefund), closed on the bill and printed on the receipt printer.
 */
public class RefundDetailsController implements DialogController {

    private ScreensController controller;
    /**
     * Remains CANCEL when the dialog is closed by actionCancel or the window, or when the
     * processor does not accept the refund.
     */
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;
    private String referentNumber;
    /**
     * Number of lines first offered; actionRefund compares it with the number sent to decide
     * whether to close the whole bill.
     */
    private int offered;

    @FXML
    private BorderPane rootPane;
    @FXML
    private Label lblTitle;
    @FXML
    private TableView<DocumentDetails> table;
    @FXML
    private TableColumn<DocumentDetails, String> tcCode, tcName;
    @FXML
    private TableColumn<DocumentDetails, Double> tcQuantity, tcPrice, tcValue;
    @FXML
    private ComboBox<PaymentMethod> cbPayment;
    @FXML
    private TextField tfBuyer;

    @Override
    @SuppressWarnings("unchecked")
    public void setParameter(HashMap<String, Object> parameter) {
        controller = (ScreensController) parameter.get("controller");
        referentNumber = (String) parameter.get("referentNumber");
        // The list must hold at least one line, because lines.get(0) supplies the bill; every line
        // is taken to belong to that one bill.
        ObservableList<DocumentDetails> lines = (ObservableList<DocumentDetails>) parameter.get("refundDetails");
        offered = lines.size();
        Document bill = Document.getByID(lines.get(0).getDocumentID(), controller.getSettings().getConnection());

        lblTitle.setText("Refundacija računa " + referentNumber);
        tcCode.setCellValueFactory(new PropertyValueFactory<>("ProductCode"));
        tcName.setCellValueFactory(new PropertyValueFactory<>("ProductName"));
        tcQuantity.setCellValueFactory(new PropertyValueFactory<>("Quantity"));
        tcPrice.setCellValueFactory(new PropertyValueFactory<>("PriceWithDiscount"));
        tcValue.setCellValueFactory(new PropertyValueFactory<>("Value"));
        // The table gets its own copy, so removing rows leaves the caller's list unchanged.
        table.setItems(FXCollections.observableArrayList(lines));

        cbPayment.setItems(PaymentMethod.getList(controller));
        // The bill's payment method is matched by ID; if no method matches, the first one is
        // selected, and with an empty list nothing is selected and actionRefund refuses.
        PaymentMethod paid = PaymentMethod.getByID(bill.getPaymentMethodID(), controller.getSettings().getConnection());
        for (PaymentMethod pm : cbPayment.getItems()) {
            if (paid != null && pm.getPaymentMethodID() == paid.getPaymentMethodID()) {
                cbPayment.getSelectionModel().select(pm);
            }
        }
        if (cbPayment.getSelectionModel().isEmpty()) {
            cbPayment.getSelectionModel().selectFirst();
        }
        // The buyer field starts with the bill's buyer identification; a blank field is later sent
        // as null.
        tfBuyer.setText(bill.getBuyerIdentification() == null ? "" : bill.getBuyerIdentification());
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
    private void actionRemove(ActionEvent event) {
        // With no row selected this removes null, which leaves the list unchanged.
        table.getItems().remove(table.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void actionCancel(ActionEvent event) {
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void actionRefund(ActionEvent event) {
        ObservableList<DocumentDetails> lines = table.getItems();
        PaymentMethod payment = cbPayment.getSelectionModel().getSelectedItem();
        if (lines.isEmpty() || payment == null) {
            controller.alert("Obaveštenje", "Izaberite stavke i način plaćanja refundacije.", rootPane.getScene().getWindow());
            return;
        }
        // The bill ID and the line IDs are taken before anything is stored, because they are
        // needed afterwards to close the bill or its lines.
        long billID = lines.get(0).getDocumentID();
        List<Long> lineIDs = new ArrayList<>();
        for (DocumentDetails line : lines) {
            lineIDs.add(line.getDocumentDetailsID());
        }
        String buyer = tfBuyer.getText().trim().isEmpty() ? null : tfBuyer.getText().trim();
        // In training mode the refund is sent as REFUND_TRAINING; otherwise it is REFUND_NORMAL.
        InvoiceType invoiceType = controller.getSettings().isTrainingMode() ? InvoiceType.REFUND_TRAINING : InvoiceType.REFUND_NORMAL;

        RefundInvoiceRequest request = new RefundInvoiceRequest(controller, lines, buyer, payment, null);
        InvoiceResponse response = request.getInvoiceResponse(invoiceType);
        // On no answer or a rejection nothing is stored and the dialog stays open, so the user can
        // retry.
        if (response == null) {
            controller.alert("Greška", "Fiskalni procesor nije odgovorio, refundacija nije izvršena.", rootPane.getScene().getWindow());
            return;
        }
        if (response.getModelState() != null) {
            new BadRequestHandler(controller, response.getModelState(), rootPane.getScene().getWindow()).handleBadRequest();
            return;
        }

        NalogZaIspravku refund = new NalogZaIspravku();
        refund.setDate(new Date());
        try {
            // insertRefund returns the new refund document's ID, which is used below to reload
            // that document for printing.
            long refundID = refund.insertRefund(controller, request.getBody(), response, lines, payment, invoiceType);
            // The refunded lines of the bill are closed, so they are not offered for refund again.
            if (lineIDs.size() == offered) {
                refund.updateDocument(controller, billID);
            } else {
                for (Long id : lineIDs) {
                    DocumentDetails line = DocumentDetails.getByID(id, controller.getSettings().getConnection());
                    line.setClosed(true);
                    line.update(controller);
                }
            }
            Log.writeLog(controller.getUser(), "Refundacija računa " + referentNumber, controller.getSettings().getConnection());
            Document refundDocument = Document.getByID(refundID, controller.getSettings().getConnection());
            new ESCPosPrint(request.getBody(), response, refundDocument, controller).printFiscalRefund(invoiceType, refundDocument);
        } catch (SQLException e) {
            e.printStackTrace();
            controller.alert("Greška pri snimanju u bazu!", "Refundacija je fiskalizovana, ali nije snimljena:\n" + e.getMessage(), rootPane.getScene().getWindow());
        }
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }
}
