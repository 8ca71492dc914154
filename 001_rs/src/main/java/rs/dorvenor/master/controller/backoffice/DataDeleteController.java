/*
 * Deletes stored records for the work day found by the date picked, either all documents or just
 * bills, in a background JavaFX Task. Both actions look up the WorkDay for the chosen date, then
 * call a delete method on payments, details, relationships, payment records and finally documents,
 * in that order. When the task ends, success or failure is reported with an alert, and the info
 * stage is hidden. init sets the date to today and must run after setScreenParent.
 */
package rs.dorvenor.master.controller.backoffice;

import java.time.LocalDate;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentRecord;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentPayment;
import rs.dorvenor.master.dal.document.DocumentRelationship;

public class DataDeleteController implements ControlledScreen {
    private ScreensController controller;
    @FXML
    private BorderPane rootPane;
    @FXML
    private DatePicker dpTo;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    public void init() {
        // The stylesheets are replaced for program kinds 4, 0 and 6; any other kind keeps the FXML
        // styles.
        if(controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        // The picker starts at today's date, so a delete without changing it targets the current
        // day's WorkDay.
        dpTo.setValue(LocalDate.now());
    }

    @Override
    public void setParameter(Object object) {

    }

    @Override
    public Object getParameter(){
        return null;
    }

    /**
     * Runs the full delete for the chosen day off the UI thread, so the window stays responsive
     * while the rows are removed.
     */
    @FXML
    private void actionDeleteAll() {
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Brisanje detalja u toku.", rootPane.getScene().getWindow());

        Task<Void> deleteTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // The date is resolved to one WorkDay first, and every delete call below is scoped
                // to that object.
                WorkDay wDay = WorkDay.getFromDbByDate(dpTo.getValue(), controller.getSettings().getConnection());
                DocumentPayment.deleteAll(wDay, controller);
                DocumentDetails.deleteAll(wDay, controller);
                DocumentRelationship.deleteAll(wDay, controller);
                PaymentRecord.deleteAll(wDay, controller);
                // Documents are removed last, after the four record kinds deleted before them for
                // the same work day.
                Document.deleteAll(wDay, controller);
                return null;
            }
        };

        // Succeeded and failed handlers run on the JavaFX application thread, so they can hide the
        // stage and show alerts. Exactly one of them runs per task.
        deleteTask.setOnSucceeded(event -> {
            taskUpdateStage.hide();
            controller.alert("Obave\u0161tenje", "Brisanje u bazi zavrseno", rootPane.getScene().getWindow());
        });

        deleteTask.setOnFailed(event -> {
            taskUpdateStage.hide();
            controller.alert("Obave\u0161tenje", "Neuspe\u0161no brisanje", rootPane.getScene().getWindow());
        });

        // The failure alert carries no detail, so the exception is also printed here to keep the
        // stack trace.
        deleteTask.exceptionProperty().addListener((obs, old, newValue) -> {
            if (newValue != null) {
                newValue.printStackTrace();
            }
        });

        // A plain new thread is started for each click; repeated clicks start overlapping delete
        // tasks.
        new Thread(deleteTask).start();
    }

    /**
     * Same flow as actionDeleteAll, but it calls the deleteAllBills variants of each record kind,
     * in the same order.
     */
    @FXML
    private void actionDeleteBills() {
        Stage taskUpdateStage = controller.getSettings().getInfoStage("Brisanje detalja u toku.", rootPane.getScene().getWindow());

        Task<Void> deleteTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                WorkDay wDay = WorkDay.getFromDbByDate(dpTo.getValue(), controller.getSettings().getConnection());
                DocumentPayment.deleteAllBills(wDay, controller);
                DocumentDetails.deleteAllBills(wDay, controller);
                DocumentRelationship.deleteAllBills(wDay, controller);
                PaymentRecord.deleteAllBills(wDay, controller);
                Document.deleteAllBills(wDay, controller);
                return null;
            }
        };

        deleteTask.setOnSucceeded(event -> {
            taskUpdateStage.hide();
            controller.alert("Obave\u0161tenje", "Brisanje u bazi zavrseno", rootPane.getScene().getWindow());
        });

        deleteTask.setOnFailed(event -> {
            taskUpdateStage.hide();
            controller.alert("Obave\u0161tenje", "Neuspe\u0161no brisanje", rootPane.getScene().getWindow());
        });

        deleteTask.exceptionProperty().addListener((obs, old, newValue) -> {
            if (newValue != null) {
                newValue.printStackTrace();
            }
        });

        new Thread(deleteTask).start();
    }
}
