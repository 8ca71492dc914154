/*
 * Lists the offer price lists of the object chosen in cbObjekat and lets the user view, create,
 * change or delete them. init fills the object combo, selects its first entry and calls loadTable,
 * which installs the cell factories and then calls fillTableData. Every later reload goes through
 * fillTableData, which queries OfferPrice.getList for the selected object's id. Each action opens
 * a modal dialog or deletes through the settings connection, then reloads the table.
 * setScreenParent must run before init, because init and every action read controller.
 */
package rs.dorvenor.backoffice.controller;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.OfferPrice;
import rs.dorvenor.master.dal.Settings;

public class OfferPriceListsController implements ControlledScreen {

    /**
     * Screen manager set by setScreenParent. It supplies the program kind, the settings connection
     * and the dialogs, so it must be set before init or any action.
     */
    private ScreensController controller;

    @FXML
    private BorderPane rootPane;

    @FXML
    private TableView<OfferPrice> table;
    @FXML
    private TableColumn<OfferPrice, String> tcTitle;
    @FXML
    private TableColumn<OfferPrice, Date> tcDateFrom;
    @FXML
    private TableColumn<OfferPrice, Date> tcDateTo;
    @FXML
    private TableColumn<OfferPrice, Boolean> tcActive;

    @FXML
    private Button btnShowDetails;

    @FXML
    ComboBox<rs.dorvenor.master.dal.Object> cbObjekat;

    public void initialize() {
        // Keeps btnShowDetails disabled whenever the table has no selected row and enabled
        // whenever it has one.
        table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<OfferPrice>() {
            @Override
            public void changed(ObservableValue<? extends OfferPrice> observable, OfferPrice before, OfferPrice after) {
                btnShowDetails.setDisable(table.getSelectionModel().getSelectedItem() == null);
            }
        });
    }

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    public void init() {
        // The default stylesheets are replaced by the five trgovina sheets only when
        // getVrstaPrograma returns 4, 0 or 6. For any other value the pane keeps its current
        // stylesheets.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");

        }
        // The object list comes from the settings connection. Selecting the first entry gives
        // fillTableData an object whose id it can query.
        cbObjekat.setItems(rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection()));
        if (!cbObjekat.getItems().isEmpty()) {
            cbObjekat.getSelectionModel().select(0);
        }
        loadTable();
    }

    @Override
    public void setParameter(Object parameter) {
        // Ignores its argument and only brings the button state in line with the current
        // selection.
        if (table.getSelectionModel().getSelectedItem() != null) {
            btnShowDetails.setDisable(false);
        } else {
            btnShowDetails.setDisable(true);
        }
    }

    @Override
    public Object getParameter() {
        return null;
    }

    @FXML
    private void objectChange() {
        // The combo's selected object has changed, so the table is rebuilt for it through
        // loadTable.
        loadTable();
    }

    private void loadTable() {
        table.refresh();
        table.getItems().clear();
        // PropertyValueFactory resolves each column's value by reflection from the OfferPrice
        // property with the given name.
        tcTitle.setCellValueFactory(new PropertyValueFactory<>("Name"));

        tcDateFrom.setCellValueFactory(new PropertyValueFactory<>("DateFrom"));

        // Dates are rendered through Settings.getDateTimeFromatter. Empty rows and null dates get
        // no text, so a recycled cell does not keep the text of a previous row.
        tcDateFrom.setCellFactory(column -> new TableCell<OfferPrice, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Settings.getDateTimeFromatter().format(item));
                }
            }
        });

        tcDateTo.setCellValueFactory(new PropertyValueFactory<>("DateTo"));

        tcDateTo.setCellFactory(column -> new TableCell<OfferPrice, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Settings.getDateTimeFromatter().format(item));
                }
            }
        });

        tcActive.setCellValueFactory(new PropertyValueFactory<>("Active"));

        tcActive.setCellFactory(column -> new TableCell<OfferPrice, Boolean>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // A non-empty row shows "Da" when Active is true and "Ne" when it is false. Empty
                // rows get an empty string.
                if (!empty) {
                    if (!item) {
                        setText("Ne");
                    } else {
                        setText("Da");
                    }
                } else {
                    setText("");
                }
            }
        });

        fillTableData();
    }

    @FXML
    private void showDetailes() {
        // Passes the controller, plus the selected row under "offerPrice", to the details dialog.
        // The table is reloaded afterward even when no row was selected.
        if (table.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            hm.put("offerPrice", table.getSelectionModel().getSelectedItem());
            controller.showModalDialog("Cenovnik - Detalji", ScreensController.DIALOG_OFFER_PRICE_LISTS_DETAILES, hm, rootPane.getScene().getWindow());
        }
        fillTableData();
    }

    @FXML
    private void newAction() {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("controller", controller);
        // A null "selectedOfferPrice" follows the convention OfferPriceNewController uses for
        // create mode.
        hm.put("selectedOfferPrice", null);
        controller.showModalDialog("Akcijski Cenovnik - Detalji", ScreensController.DIALOG_OFFER_PRICE_NEW, hm, rootPane.getScene().getWindow());

        fillTableData();
    }

    @FXML
    private void changeAction() {
        if (table.getSelectionModel().getSelectedItem() != null) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("controller", controller);
            // Opens the same dialog as newAction, but with the selected row under
            // "selectedOfferPrice", so the dialog opens in edit mode for that record.
            hm.put("selectedOfferPrice", table.getSelectionModel().getSelectedItem());
            controller.showModalDialog("Akcijski Cenovnik - Detalji", ScreensController.DIALOG_OFFER_PRICE_NEW, hm, rootPane.getScene().getWindow());

        }
        fillTableData();
    }

    @FXML
    private void deleteAction() {
        if (table.getSelectionModel().getSelectedItem() != null) {
            try {
                // Deletes the selected row with no confirmation. An SQLException is only printed,
                // and the table is reloaded either way.
                table.getSelectionModel().getSelectedItem().delete(controller.getSettings().getConnection());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        fillTableData();
    }

    private void fillTableData() {
        // Replaces the table's item list with a fresh query for the selected object's id. Every
        // action and object change ends here.
        table.setItems(OfferPrice.getList(cbObjekat.getSelectionModel().getSelectedItem().getObjectID(), controller.getSettings().getConnection()));
    }
}
