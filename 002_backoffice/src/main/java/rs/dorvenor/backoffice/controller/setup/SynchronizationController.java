/*
 * Lists the Synchronization records in a table with database, address and active columns, and
 * opens the add/edit dialog to create or change one. initialize, which FXML loading runs, tracks
 * the table selection. init, called after setScreenParent has supplied the ScreensController,
 * styles the pane and loads the rows. After each dialog closes, the table is reloaded from
 * Synchronization.getList, and the reload also clears the stored selection.
 */
package rs.dorvenor.backoffice.controller.setup;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Synchronization;

public class SynchronizationController implements ControlledScreen {
    private ScreensController controller;
    /**
     * Kept equal to the table's selected row by the listener in initialize and reset to null on
     * every reload; editAction does nothing while it is null.
     */
    private Synchronization selectedSynchronisation;
    
    @FXML private BorderPane rootPane;
    @FXML private TableView<Synchronization> tvSynchronization;
    @FXML private TableColumn<Synchronization, String> tcDatabase;
    @FXML private TableColumn<Synchronization, String> tcIpAddress;
    @FXML private TableColumn<Synchronization, Boolean> tcActive;
    
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }
    
    @FXML 
    public void initialize()
    {
        tvSynchronization.getSelectionModel().selectedItemProperty().addListener(new ChangeListener <Synchronization>() {
            @Override
            public void changed(ObservableValue<? extends Synchronization> observable, Synchronization before, Synchronization after) {
                selectedSynchronisation = tvSynchronization.getSelectionModel().getSelectedItem();
            }
        });
    }

    @Override
    public void init() {
        // Program types that use the store stylesheets
        if (
                controller.getVrstaPrograma() == 4 ||
                controller.getVrstaPrograma() == 0 ||
                controller.getVrstaPrograma() == 6
                ) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
        }
        
        loadSynchronizationTable();
    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void addAction() {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        // A null record under "synchronisation" makes the dialog start empty and insert on save;
        // this key must match the one the dialog reads.
        hm.put("synchronisation", null);
        
        controller.showModalDialog("Podesavanje poklona i popusta - kreiranje",
                ScreensController.SCREEN_BACKOFFICE_DODAVANJE_SINHRONIZACIJE, hm,
                rootPane.getScene().getWindow());
        
        // The table is reloaded whatever the dialog's result, so a saved change shows up at once.
        loadSynchronizationTable();
    }

    @FXML
    private void editAction() {
        if(selectedSynchronisation != null)        {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            // The selected row object itself is passed, so the dialog's update changes that same
            // instance.
            hm.put("synchronisation", selectedSynchronisation);

            controller.showModalDialog("Podesavanje poklona i popusta - kreiranje",
                    ScreensController.SCREEN_BACKOFFICE_DODAVANJE_SINHRONIZACIJE, hm,
                    rootPane.getScene().getWindow());

            loadSynchronizationTable();
        }
    }

    @FXML
    private void deleteAction() {

    }

    private void loadSynchronizationTable()
    {
        // The cell factories are set again on every reload; PropertyValueFactory resolves
        // "databaseName", "ipAddress" and "active" to the matching property or getter methods on
        // Synchronization.
        tcDatabase.setCellValueFactory(new PropertyValueFactory<>("databaseName"));
        tcIpAddress.setCellValueFactory(new PropertyValueFactory<>("ipAddress"));
        tcActive.setCellValueFactory(new PropertyValueFactory<>("active"));
        tcActive.setCellFactory(column -> {
            return new TableCell<Synchronization, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    // Active rows read "Da", inactive ones "Ne", and empty filler rows show no
                    // text.
                    if (!(empty)) {
                        if(!item) {
                            this.setText("Ne");
                        } else {
                            this.setText("Da");
                        }
                    } else {
                        this.setText("");
                    }
                }
            };
        });

        tvSynchronization.setItems(Synchronization.getList(controller));
        // Cleared because the previously selected object is no longer among the reloaded items.
        selectedSynchronisation = null;
    }
}
