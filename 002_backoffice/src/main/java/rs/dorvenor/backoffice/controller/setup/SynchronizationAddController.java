/*
 * Creates or edits one Synchronization record, which holds a database name, an address and an
 * active flag. The caller passes the ScreensController and either an existing record or null
 * through setParameter. setParameter styles the pane, fills the fields and then watches the
 * address and database fields. Saving depends on a connection test: testAction sets the test
 * button's id to "1" on success and "-1" on failure, and saveAction writes the record only when
 * the id is "1". getModalResult reports OK or CANCEL once the window has closed.
 */
package rs.dorvenor.backoffice.controller.setup;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Synchronization;

public class SynchronizationAddController implements DialogController
{
    private ScreensController controller;
    /**
     * Set to ScreensController.MODAL_RESULT_OK or MODAL_RESULT_CANCEL just before the window
     * closes, and read back through getModalResult.
     */
    private int modalResult;
    /**
     * Null means the dialog is creating a new record; otherwise fillData loads this record and
     * saveAction updates it in place.
     */
    private Synchronization selectedSynchronization;
    boolean colorAnimation;
    
    @FXML private BorderPane rootPane;
    @FXML private TextField tfAddress;
    @FXML private TextField tfDatabase;
    @FXML private CheckBox cbActive;
    @FXML private Button btnTest;
    @FXML private Button btnSave;
    

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // Both values come from the caller's map under the keys "controller" and
        // "synchronisation"; a missing "synchronisation" entry reads as null, which puts the
        // dialog in create mode.
        controller = (ScreensController) parameter.get("controller");
        selectedSynchronization = (Synchronization) parameter.get("synchronisation");
        // Program types that use the store stylesheet
        if (
                controller.getVrstaPrograma() == 4 ||
                controller.getVrstaPrograma() == 0 ||
                controller.getVrstaPrograma() == 6
                ) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        
        // fillData runs before the listeners are attached, so loading an existing record's text
        // does not mark it untested.
        fillData();
        // Changing the address or the database after a test asks for a new test before saving.
        ChangeListener<String> untested = (observable, oldValue, newValue) -> {
            // The button id doubles as the test-state flag that saveAction checks.
            btnTest.setId("-1");
            btnSave.setDisable(true);
        };
        tfAddress.textProperty().addListener(untested);
        tfDatabase.textProperty().addListener(untested);
    }

    @Override
    public HashMap<String, Object> getParameter() {
        // Nothing is handed back to the caller; the list screen reloads its table instead.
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
    public void saveAction(ActionEvent event)
    {
        // Only saves after a successful connection test
        if (btnTest.getId().equals("1"))
        {
            // An existing record is changed and written with update; otherwise a new
            // Synchronization is built from the same fields and written with insert.
            if (selectedSynchronization != null)
            {
                selectedSynchronization.setDatabaseName(tfDatabase.getText());
                selectedSynchronization.setIpAddress(tfAddress.getText().trim());
                selectedSynchronization.setActive(cbActive.isSelected());
                
                selectedSynchronization.update(controller);
            } else
            {
                selectedSynchronization = new Synchronization();
                selectedSynchronization.setDatabaseName(tfDatabase.getText());
                selectedSynchronization.setIpAddress(tfAddress.getText().trim());
                selectedSynchronization.setActive(cbActive.isSelected());
                
                selectedSynchronization.insert(controller);
            }
        }
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) (rootPane.getScene().getWindow())).close();
    }
    
    @FXML
    public void closeAction(ActionEvent event)
    {
        // Closing this way reports CANCEL and writes nothing.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) (rootPane.getScene().getWindow())).close();
    }

    @FXML
    public void testAction(ActionEvent event)
    {
        // A non-null connection from Settings.getNewConnection counts as a passed test, built from
        // the same trimmed address that saveAction stores.
        if (Settings.getNewConnection(tfAddress.getText().trim(), tfDatabase.getText().trim()) != null)
        {
                // Green with an id of "1" enables saving; red with "-1" keeps saving disabled
                // until a later test passes.
                btnTest.setStyle("-fx-background-color: green");
                btnSave.setDisable(false);
                btnTest.setId("1");
        } else
        {
                btnTest.setStyle("-fx-background-color: red");
                btnTest.setId("-1");
                btnSave.setDisable(true);
        }
        
        // Reset the test button color after a few seconds
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The executor is single-threaded and created on each test, so every press schedules its
        // own reset after 5 seconds; shut down at once, its thread ends after that one reset.
        executor.schedule(() -> Platform.runLater(() -> {
            // The reset runs on the executor's thread, so it goes through Platform.runLater,
            // because JavaFX controls may only be changed on the application thread.
            btnTest.setStyle("-fx-background-color: black");
        }), 5, TimeUnit.SECONDS);
        executor.shutdown();
    }
    
    private void fillData()
    {
        // Edit mode labels the save button "Izmeni" and copies the record's fields; create mode
        // labels it "Sačuvaj novi" and clears every field.
        if (this.selectedSynchronization != null)
        {
            btnSave.setText("Izmeni");
            tfDatabase.setText(selectedSynchronization.getDatabaseName());
            tfAddress.setText(selectedSynchronization.getIpAddress());
            cbActive.setSelected(selectedSynchronization.isActive());
        } else
        {
            btnSave.setText("Sačuvaj novi");
            tfDatabase.setText("");
            tfAddress.setText("");
            cbActive.setSelected(false);
        }
    }
}
