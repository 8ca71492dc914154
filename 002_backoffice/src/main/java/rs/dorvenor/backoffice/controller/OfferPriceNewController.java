/*
 * A dialog that creates or edits one OfferPrice. The caller's map supplies the ScreensController
 * under "controller", and under "selectedOfferPrice" either an existing record (edit mode) or null
 * (create mode). setParameter applies the theme, fills the object combo and loads the form from
 * that record. addAction copies the form into the record and calls update, or builds a new
 * OfferPrice and calls insert; it then closes the window with MODAL_RESULT_OK. cancelAction closes
 * it with MODAL_RESULT_CANCEL, and getModalResult tells the caller which of the two happened.
 */
package rs.dorvenor.backoffice.controller;

import java.time.LocalDateTime;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.OfferPrice;
import rs.dorvenor.master.dal.Settings;

import tornadofx.control.DateTimePicker;

public class OfferPriceNewController implements DialogController {

    private ScreensController controller;

    /**
     * Null means create mode. After addAction runs in create mode, it holds the newly inserted
     * record.
     */
    private OfferPrice selectedOfferPrice;

    /**
     * Set by addAction, cancelAction or setModalResult. Otherwise it keeps the int default of 0.
     */
    private int modalResult;

    @FXML
    private BorderPane rootPane;

    @FXML
    private ComboBox<rs.dorvenor.master.dal.Object> cbObject;
    @FXML
    private TextField tfName;

    @FXML
    private DateTimePicker dpFrom;
    @FXML
    private DateTimePicker dpTo;

    @FXML
    private CheckBox cbActive;
    @FXML
    private CheckBox cbFirstPrice;
    @FXML
    private CheckBox cbRoundActive;

    /**
     * Left empty because all setup needs the controller and the record, which arrive only through
     * setParameter.
     */
    public void initialize() {

    }

    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        // The controller must be read first, because the theme check and the object list below
        // both use it.
        controller = (ScreensController) parameter.get("controller");
        selectedOfferPrice = (OfferPrice) parameter.get("selectedOfferPrice");

        // Uses the same theme rule as the list screens: the trgovina sheets apply only when
        // getVrstaPrograma returns 4, 0 or 6.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
                || controller.getVrstaPrograma() == 6) {
            rootPane.getStylesheets().clear();

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");

            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");

        }

        // The object combo starts on the record's object in edit mode, and on the first entry
        // otherwise.
        cbObject.setItems(rs.dorvenor.master.dal.Object.getList(controller.getSettings().getConnection()));

        if (!cbObject.getItems().isEmpty()) {
            cbObject.getSelectionModel().select(0);
            if (selectedOfferPrice != null) {
                for (rs.dorvenor.master.dal.Object o : cbObject.getItems()) {
                    // If no entry matches, the first entry stays selected. Example: entries with
                    // ids 3, 5 and 7 and a record with object id 5 end with the second entry
                    // selected.
                    if (o.getObjectID() == selectedOfferPrice.getObjectID()) {
                        cbObject.getSelectionModel().select(o);
                        break;
                    }
                }
            }
        }

        // Must run after selectedOfferPrice is assigned, because that field decides which branch
        // fills the form.
        fillOfferPriceDate();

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

    /**
     * Edit mode copies the name, both dates (converted through Settings.LocalDateTimefromDate) and
     * the three flags into the controls. Create mode empties the name, sets both pickers to the
     * current time and clears all three flags.
     */
    private void fillOfferPriceDate() {
        if (selectedOfferPrice != null) {
            tfName.setText(selectedOfferPrice.getName());

            dpFrom.setDateTimeValue(Settings.LocalDateTimefromDate(selectedOfferPrice.getDateFrom()));

            dpTo.setDateTimeValue(Settings.LocalDateTimefromDate(selectedOfferPrice.getDateTo()));

            cbActive.setSelected(selectedOfferPrice.isActive());

            cbFirstPrice.setSelected(selectedOfferPrice.isFirstPrice());

            cbRoundActive.setSelected(selectedOfferPrice.isRoundActive());
        } else {

            tfName.setText("");

            dpFrom.setDateTimeValue(LocalDateTime.now());

            dpTo.setDateTimeValue(LocalDateTime.now());

            cbActive.setSelected(false);
            cbFirstPrice.setSelected(false);
            cbRoundActive.setSelected(false);
        }
    }

    @FXML
    private void addAction() {
            // Both branches copy the same seven values: the object id, the trimmed name, both
            // dates converted back through Settings.DatefromLocalDateTime, and the three flags.
            // They differ only in calling update or insert.
            if (selectedOfferPrice != null) {
                selectedOfferPrice.setObjectID(cbObject.getSelectionModel().getSelectedItem().getObjectID());
                selectedOfferPrice.setName(tfName.getText().trim());
                selectedOfferPrice.setDateFrom(Settings.DatefromLocalDateTime(dpFrom.getDateTimeValue()));
                selectedOfferPrice.setDateTo(Settings.DatefromLocalDateTime(dpTo.getDateTimeValue()));
                selectedOfferPrice.setActive(cbActive.isSelected());
                selectedOfferPrice.setFirstPrice(cbFirstPrice.isSelected());
                selectedOfferPrice.setRoundActive(cbRoundActive.isSelected());
                selectedOfferPrice.update(controller.getSettings().getConnection());
            } else {
                // In create mode a fresh OfferPrice is built here and then stored through insert.
                selectedOfferPrice = new OfferPrice();

                selectedOfferPrice.setObjectID(cbObject.getSelectionModel().getSelectedItem().getObjectID());
                selectedOfferPrice.setName(tfName.getText().trim());
                selectedOfferPrice.setDateFrom(Settings.DatefromLocalDateTime(dpFrom.getDateTimeValue()));
                selectedOfferPrice.setDateTo(Settings.DatefromLocalDateTime(dpTo.getDateTimeValue()));
                selectedOfferPrice.setActive(cbActive.isSelected());
                selectedOfferPrice.setFirstPrice(cbFirstPrice.isSelected());
                selectedOfferPrice.setRoundActive(cbRoundActive.isSelected());
                selectedOfferPrice.insert(controller.getSettings().getConnection());
            }

            // Set before the window closes, so a caller that reads getModalResult once the dialog
            // returns sees OK.
            modalResult = ScreensController.MODAL_RESULT_OK;

            ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void cancelAction() {
        // Cancel closes the window without writing anything to the record or the database.
        modalResult = ScreensController.MODAL_RESULT_CANCEL;

        ((Stage) rootPane.getScene().getWindow()).close();
    }

}
