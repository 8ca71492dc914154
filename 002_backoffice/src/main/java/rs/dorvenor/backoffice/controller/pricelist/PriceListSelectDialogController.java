/*
 * Lists the object's price lists, omitting the one being edited, so the user can choose another.
 * The table is filled in two passes, active lists first and then inactive ones. confirm stores the
 * selected list in the same map the caller passed in, and the caller reads it back through
 * getParameter after an OK result. With nothing selected, confirm shows an alert and keeps the
 * dialog open.
 */
package rs.dorvenor.backoffice.controller.pricelist;

import java.sql.Connection;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PriceList;

/**
 * Price list choice for DIALOG_SELECT_PRICELIST: the object's regular price lists, active ones
 * first, other than the one being edited ("pricelist"); on OK the chosen list goes back under
 * "pricelistID".
 */
public class PriceListSelectDialogController implements DialogController {

    private ScreensController controller;
    /**
     * The caller's own map; confirm writes the result into it.
     */
    private HashMap<String, Object> parameters;
    private int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<PriceList> table;
    @FXML
    private TableColumn<PriceList, String> tcTitle;

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        parameters = parameter;
        controller = (ScreensController) parameter.get("controller");
        PriceList own = (PriceList) parameter.get("pricelist");
        Connection connection = controller.getSettings().getConnection();
        // For program kinds 4, 0 and 6, the dialog's stylesheets are replaced by
        // backofficeTrgovina.css.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }
        tcTitle.setCellValueFactory(new PropertyValueFactory<>("Title"));
        // Two passes put the active lists first; within each pass the order is the order getList
        // returns.
        for (boolean active : new boolean[] {true, false}) {
            for (PriceList pl : PriceList.getList(controller.getObject(), active, connection)) {
                // The list is left out by comparing IDs; when no "pricelist" is passed, every list
                // is shown.
                if (own == null || own.getPriceListID() != pl.getPriceListID()) {
                    table.getItems().add(pl);
                }
            }
        }
    }

    @FXML
    private void confirm() {
        if (table.getSelectionModel().getSelectedItem() == null) {
            controller.alert("Obaveštenje", "Izaberite cenovnik iz tabele", rootPane.getScene().getWindow());
            return;
        }
        // Despite the key name, the stored value is the PriceList object itself, not its ID.
        parameters.put("pricelistID", table.getSelectionModel().getSelectedItem());
        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void cancel() {
        // Closing on cancel leaves "pricelistID" unset in the map.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @Override
    public HashMap<String, Object> getParameter() {
        return parameters;
    }

    @Override
    public int getModalResult() {
        return modalResult;
    }

    @Override
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }
}
