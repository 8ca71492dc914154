/*
 * Lists VAT rates from the database and lets the user switch each rate's active flag, delete the
 * selected rate, or run a tax rate synchronization. Every toggle of an active check box writes the
 * flag to the database at once, while delete and synchronization reload the whole table
 * afterwards. setScreenParent must run before init, because loading the table and every database
 * call use the screens controller's connection.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.newFiscalization.status.LPFRStatus;
import rs.dorvenor.master.newFiscalization.tax.TaxRateSynchronization;
import rs.dorvenor.renameconnection.ChangeConnection;

public class VatConfigController implements ControlledScreen {

    private ScreensController controller;
    private Vat selectedVat;
    /**
     * Holds the check box most recently built by the active column; each row gets its own new box.
     */
    private CheckBox checkBox;
    /**
     * Vats ticked on this screen, with unticked ones removed again.
     */
    private ObservableList<Vat> selectedVatList = FXCollections.observableArrayList();
    @FXML
    private BorderPane rootPane;
    @FXML
    private Label title;
    @FXML
    private TableView<Vat> tblVatTable;
    @FXML
    private TableColumn<Vat, String> tcName;
    @FXML
    private TableColumn<Vat, String> tcValue1;
    @FXML
    private TableColumn<Vat, String> tcValue2;
    @FXML
    private TableColumn<Vat, String> tcValue3;
    @FXML
    private TableColumn<Vat, String> tcCode;
    @FXML
    private TableColumn<Vat, CheckBox> tcActive;

    private List<Vat> vats=new ArrayList<>();
    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {
        loadTable();
        // Only program kind 4 switches to the trade stylesheets, and this happens after the table
        // is loaded.
        if (controller.getVrstaPrograma() == 4){
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
        }
    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    public void initialize() {
        // PropertyValueFactory looks up the named property on Vat, for example "Value2" reads
        // getValue2() or value2Property().
        tcName.setCellValueFactory(new PropertyValueFactory<Vat, String>("Name"));
        tcValue1.setCellValueFactory(new PropertyValueFactory<Vat, String>("Value"));
        tcValue2.setCellValueFactory(new PropertyValueFactory<Vat, String>("Value2"));
        tcValue3.setCellValueFactory(new PropertyValueFactory<Vat, String>("Value3"));
        tcCode.setCellValueFactory(new PropertyValueFactory<Vat, String>("Code"));
        // The active column yields a new CheckBox each time the table requests a cell value, so
        // the box shows the Vat's current flag.
        tcActive.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Vat, CheckBox>, ObservableValue<CheckBox>>() {

            @Override
            public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<Vat, CheckBox> cellData) {
                checkBox = new CheckBox();
                Vat vat = cellData.getValue();
                if (vat == null) return null;
                // The starting value is set before the listener is attached, so displaying a row
                // does not trigger a database update.
                checkBox.selectedProperty().setValue(vat.isActive());
                checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    // Copies the screen's controller when the listener is built, which happens as
                    // rows are displayed, after setScreenParent.
                    private ScreensController controller = VatConfigController.this.controller;

                    public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                        // Ticking or unticking sets the flag on the Vat and writes it through
                        // updateVat by its id; there is no separate save step.
                        if (new_val) {
                            selectedVatList.add(vat);
                            vat.setActive(true);
                            vat.updateVat(vat.getVatID(),controller.getSettings().getConnection());
                        } else {
                            selectedVatList.remove(vat);
                            vat.setActive(false);
                            vat.updateVat(vat.getVatID(),controller.getSettings().getConnection());
                        }
                    }
                });

                return new SimpleObjectProperty<>(checkBox);
            }
        });

        // Tracks the selected row for deleteVat; a cleared selection sets it back to null.
        tblVatTable.getSelectionModel().
                selectedItemProperty().
                addListener((observableValue, oldValue, newValue) -> {
                    selectedVat = newValue;
                });
    }

    @FXML
    private void deleteVat() {
        // Without a selected rate the user is warned and nothing is deleted.
        if (selectedVat == null) {
            final String message = "Izaberite poresku stopu koju želite da obrišete";
            controller.alert("Upozorenje",
                    message, rootPane.getScene().getWindow());
            return;
        }

        // Deletes by id, then reloads so the removed rate leaves the table.
        selectedVat.delete(selectedVat.getVatID(), controller.getSettings().getConnection());

        loadTable();
    }

    private void loadTable() {
        tblVatTable.setItems(Vat.getVatList(controller.getSettings().getConnection()));
    }
    @FXML
    void VatSynchronization(ActionEvent event) {
        // Checks the LPFR status first, then runs the synchronization over the admin connection.
        // It switches the settings back to the user connection before reloading, so later database
        // calls on this screen use the user connection again.
        LPFRStatus lpfrStatus = new LPFRStatus(controller);
        lpfrStatus.checkStatus(rootPane.getScene().getWindow());
        controller.getSettings().setConnection(ChangeConnection.getConnectionAdmin(controller));

        TaxRateSynchronization synchronization = new TaxRateSynchronization(controller,controller.getUser());
        synchronization.synchronizeRates(rootPane.getScene().getWindow());

        controller.getSettings().setConnection(ChangeConnection.getConnectionUser(controller));
        loadTable();
    }

    @FXML
    public void Update(ActionEvent actionEvent) {
        // Only writes a fixed line to standard output.
        System.out.println("jfjkfjk");
    }
}
