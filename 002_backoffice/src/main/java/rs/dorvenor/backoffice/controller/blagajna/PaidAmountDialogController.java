/*
 * Dialog that records one payment against a document. setParameter takes the screens controller
 * and the document from the parameter map, looks up the document's client, and fills the labels
 * and amount field with the outstanding balance. commit reads the amount already paid, inserts a
 * new payment record, and marks the document realized once the payments reach its discounted
 * total. The caller reads the result through getModalResult after the window closes, so
 * setParameter must run before commit.
 */
package rs.dorvenor.backoffice.controller.blagajna;

import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentRecord;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.person.Person;

public class PaidAmountDialogController implements DialogController {
    private ScreensController controller;
    private int modalResult;
    private HashMap<String, Object> parameter;

    //Variables
    private Document document;
    private Person person;
    private double uplata;
    private double vecUplaceno;

    @FXML
    private BorderPane rootPane;

    //Labels
    @FXML
    private Label lblNumber;
    @FXML
    private Label lblDobavljac;
    @FXML
    private Label lblDug;
    //TextField
    @FXML
    private TextField tfUplati;
    //TextArea
    @FXML
    private TextArea taNote;

    public PaidAmountDialogController() {
        // The result defaults to cancel, so closing the window any other way than commit reports
        // cancel.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        // The map must contain a "controller" and a "document" entry. The person lookup below
        // dereferences both.
        this.controller = (ScreensController) parameter.get("controller");
        this.document = (Document) parameter.get("document");

        //set person
        this.person = Person.getById(document.getPersonID(), controller);

        //style
        if (controller.getVrstaPrograma()==4 || controller.getVrstaPrograma()==0 || controller.getVrstaPrograma()==6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");
        }

        //set controls
        lblNumber.setText(String.valueOf(document.getNumber()));
        lblDobavljac.setText(person.getName());
        // Outstanding balance = discounted total minus the amount already paid, rounded to 4
        // decimals. For example, 120 - 20 shows 100.0.
        lblDug.setText(String.valueOf(Settings.round(document.getSumWithDiscount() - document.getPaid(), 4)));
        // The amount field is prefilled with the full outstanding balance, so committing unchanged
        // pays off the document.
        tfUplati.setText(String.valueOf(Settings.round(document.getSumWithDiscount() - document.getPaid(), 4)));
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return parameter;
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
    private void commit() {
        // The prior payment total is read before the new record is inserted, so the new amount is
        // not counted twice in the comparison below.
        vecUplaceno = PaymentRecord.getPaidAmountSum(document.getDocumentID(), controller);
        // Non-numeric text makes parseDouble throw NumberFormatException before anything is
        // inserted. The dialog then stays open.
        uplata = Double.parseDouble(tfUplati.getText());

        //Insert paid amount
        PaymentRecord paymentRecord = new PaymentRecord();
        paymentRecord.setDocumentID(document.getDocumentID());
        paymentRecord.setNote(taNote.getText());
        paymentRecord.setPaidAmount(Settings.round(uplata,4));
        paymentRecord.insert(controller);

        // Comparing after rounding both sides to 4 decimals avoids floating-point noise, e.g. 100
        // vs 60 + 40.0000001. Overpaying past the total also marks the document realized.
        if (Settings.round(document.getSumWithDiscount(), 4) <= Settings.round(paymentRecord.getPaidAmount() + vecUplaceno, 4)) {
            document.setRealized(true);
            document.updateRealized(controller);
        }
        // OK is set only after the record is saved and any realized update is done.
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    public void cancel(ActionEvent event) {
        // Cancel writes nothing. The result tells the caller no payment was recorded.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }
}
