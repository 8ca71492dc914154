/*
 * Back-office screen that lists gift cards in a table with a live text filter, plus actions that
 * open the add/edit dialog or delete the selected card. initialize binds the columns and tracks
 * the selection. init needs the ScreensController from setScreenParent; it installs the filter
 * listener and the styles and does the first load. The field list holds the last full load, while
 * the table may show a filtered copy. After each dialog or delete the filter is cleared and the
 * list is reloaded through GiftCard.getList.
 */
package rs.dorvenor.master.controller.backoffice;

import java.math.BigDecimal;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.GiftCard;

public class GiftCardSettingsController implements ControlledScreen {

    ScreensController controller;
    /**
     * Kept in step with the table selection by the listener added in initialize; the edit and
     * delete actions read it.
     */
    GiftCard selectedGiftCard;
    /**
     * Full result of the last load. The filter replaces the table items with a subset but leaves
     * this list as loaded.
     */
    ObservableList<GiftCard> list;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfFilter;
    @FXML
    private TableView<GiftCard> tvGiftCard;
    @FXML
    private TableColumn<GiftCard, String> tcCode;
    @FXML
    private TableColumn<GiftCard, String> tcName;
    @FXML
    private TableColumn<GiftCard, BigDecimal> tcAmount;
    @FXML
    private TableColumn<GiftCard, Boolean> tcActive;
    @FXML
    private CheckBox cbActive;


    @Override
    public void setScreenParent(ScreensController screenPage) {
        this.controller = screenPage;
    }

    @Override
    public void init() {
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                // When the text gets shorter, the full list is reloaded first, because the rows on
                // screen were already narrowed by the longer text. When it gets longer, only the
                // rows on screen are narrowed.
                if (oldValue != null && (newValue.length() < oldValue.length())) {
                    loadGiftCardList();
                }
                String value = newValue.toLowerCase();
                ObservableList<GiftCard> subentries = FXCollections.observableArrayList();
                // Every column takes part, so a match in the code, name, amount or active flag
                // keeps a row.
                long count = tvGiftCard.getColumns().stream().count();

                for (int i = 0; i < tvGiftCard.getItems().size(); i++) {
                    for (int j = 0; j < count; j++) {
                        // getCellData reads row i of the current items, and the concatenation
                        // turns each value into text. An empty filter keeps every row, because
                        // every string contains "".
                        String entry = "" + tvGiftCard.getColumns().get(j).getCellData(i);
                        if (entry.toLowerCase().contains(value)) {
                            subentries.add(tvGiftCard.getItems().get(i));
                            // Stops at the first matching column so a row is added only once, even
                            // when several columns match.
                            break;
                        }
                    }
                }

                tvGiftCard.setItems(subentries);
            }
        });

        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        loadGiftCardList();
    }

    @Override
    public void setParameter(Object parameter) {

    }

    @Override
    public Object getParameter() {
        return null;
    }

    /**
     * FXMLLoader calls this after injecting the fields and before setScreenParent, so it uses no
     * controller state.
     */
    public void initialize() {

        tcCode.setCellValueFactory(new PropertyValueFactory<>("code"));
        tcName.setCellValueFactory(new PropertyValueFactory<>("name"));
        tcAmount.setCellValueFactory(new PropertyValueFactory<>("amount"));
        tcActive.setCellValueFactory(new PropertyValueFactory<>("active"));

        tcActive.setCellFactory(column -> {
            return new TableCell<GiftCard, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);

                    // Shows "Da" for true and "Ne" for false. Empty rows get blank text so reused
                    // cells drop old values.
                    if (!empty) {
                        if (!item)
                            setText("Ne");
                        else
                            setText("Da");
                    } else {
                        setText("");
                    }
                }
            };
        });

        tvGiftCard.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<GiftCard>() {
            @Override
            public void changed(ObservableValue<? extends GiftCard> observable, GiftCard oldValue, GiftCard newValue) {
                selectedGiftCard = newValue;
            }
        });
    }

    @FXML
    public void giftCardNew() {
        HashMap<String, Object> hm = new HashMap<>();

        hm.put("controller", controller);
        // The dialog result is ignored; the list is reloaded either way.
        controller.showModalDialog("Dodavanje poklon kartice", ScreensController.DIALOG_ADD_GIFT_CARD, hm, rootPane.getScene().getWindow());
        // Clearing the filter fires the filter listener, which reloads because the text got
        // shorter and then keeps all rows for the empty filter.
        tfFilter.setText("");
        loadGiftCardList();
    }

    @FXML
    private void giftCardChange() {
        if (selectedGiftCard != null) {
            HashMap<String, Object> hm = new HashMap<>();

            hm.put("controller", controller);
            hm.put("giftCard", selectedGiftCard);

            int result = controller.showModalDialog("Dodavanje poklon kartice", ScreensController.DIALOG_ADD_GIFT_CARD, hm, rootPane.getScene().getWindow());
            if (result == ScreensController.MODAL_RESULT_OK) {

            }
            tfFilter.setText("");
            // Empties the previous full list before a fresh one is loaded into the field and the
            // table.
            list.removeAll(list);
            loadGiftCardList();
            return;
        } else {
            controller.alert("Obavestenje", "Morate selektovati poklon karticu iz tabele kako bi izvrsili izmenu", rootPane.getScene().getWindow());
        }
    }

    @FXML
    private void giftCardDelete() {
        if (selectedGiftCard != null) {
            // Deletes by ID through the settings connection, then reloads so the removed card
            // disappears from the table.
            selectedGiftCard.delete(selectedGiftCard.getGiftCardID(), controller.getSettings().getConnection());
            loadGiftCardList();
        } else {
            controller.alert("Obavestenje", "Morate selektovati poklon karticu iz tabele kako bi mogli da je obrisete", rootPane.getScene().getWindow());
        }
        tfFilter.setText("");
    }

    private void loadGiftCardList() {
        list = GiftCard.getList(controller);
        tvGiftCard.setItems(list);
    }


}
