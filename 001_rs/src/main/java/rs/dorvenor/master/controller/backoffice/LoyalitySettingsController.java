/*
 * Backs a loyalty-settings form with three switches, each of which enables its own tab of values,
 * and stores everything as name/value rows through LoyalitySettings. init reads the current values
 * by name into the check boxes and text fields. The listeners registered in initialize keep each
 * tab's disabled state in step with its check box. commitAction writes everything back by name: a
 * switch is stored as the text "true" or "false", and the values on its tab are stored only while
 * that switch is ticked. setScreenParent must run before init or commitAction, because both read
 * through the ScreensController it stores.
 */
package rs.dorvenor.master.controller.backoffice;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.LoyalitySettings;

/**
 * FXML Controller class
 *
 */

public class LoyalitySettingsController implements ControlledScreen {

    //This controller does not implement Initializable

    ScreensController controller;
    long ParentLoyalitySettingsID;
    /**
     * Holds every settings row read in init. commitAction iterates over it, so init must have
     * filled it before a commit, and an empty list means a commit writes nothing.
     */
    ObservableList<LoyalitySettings> list;

    @FXML
    private BorderPane rootPane;
    @FXML
    private Tab tabAkcijaBodovi;
    @FXML
    private Tab tabAkcijaKupovina;
    @FXML
    private Tab tabLimit;
    @FXML
    private CheckBox cbAkcijaBodovi;
    @FXML
    private CheckBox cbAkcijaKupovina;
    @FXML
    private CheckBox cbLimit;
    @FXML
    private TextField tfVrednostKupovnogBoda;
    @FXML
    private TextField tfVrednostProdajnogBoda;
    @FXML
    private TextField tfBrojKupovina;
    @FXML
    private TextField tfPopustNaBrojKupovina;
    @FXML
    private TextField tfMinimumVrednost;
    @FXML
    private TextField tfMaksimumVrednost;
    @FXML
    private TextField tfLimit;

    @Override
    public void setScreenParent(ScreensController screenPage) {
        controller = screenPage;
    }

    @Override
    public void init() {

        // Only program types 4 and 0 replace the stylesheets with these two sheets; any other type
        // leaves the root pane's sheets as they are.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            // PROMENA STILA IN RUN TIME
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        list = LoyalitySettings.getList(controller);

        // The whole load sits in one try block. If getLoyalitySettings() or a flag lookup yields
        // null, the resulting NullPointerException is caught and ignored, and every control after
        // that point keeps its previous contents.
        try {
            // A box is ticked only when the stored text is exactly "true". Values such as "TRUE",
            // "1" or an empty string leave it cleared.
            cbAkcijaBodovi.setSelected(controller.getLoyalitySettings().getActualByName(controller, "point.value.round").equals("true") );
            cbAkcijaKupovina.setSelected(controller.getLoyalitySettings().getActualByName(controller, "bill.number.discount.active").equals("true") );
            cbLimit.setSelected(controller.getLoyalitySettings().getActualByName(controller, "loyalty.limit").equals("true") );

            tfVrednostKupovnogBoda.setText(controller.getLoyalitySettings().getActualByName(controller, "value.loyality.buying.point"));
            tfVrednostProdajnogBoda.setText(controller.getLoyalitySettings().getActualByName(controller, "value.loyality.sales.point"));
            tfMinimumVrednost.setText(controller.getLoyalitySettings().getActualByName(controller, "minimum.value.buying") );
            tfMaksimumVrednost.setText(controller.getLoyalitySettings().getActualByName(controller, "maximum.value.buying") );
            tfBrojKupovina.setText(controller.getLoyalitySettings().getActualByName(controller, "bill.no.discount.numbers"));
            tfPopustNaBrojKupovina.setText(controller.getLoyalitySettings().getActualByName(controller, "bill.no.discount.percent"));
            tfLimit.setText(controller.getLoyalitySettings().getActualByName(controller, "loyalty.limit.value"));
        } catch (NullPointerException e) {}

        // A change listener fires only when the value changes, so a box that was already ticked
        // gets no event from setSelected(true). These lines enable its tab directly. Nothing here
        // disables a tab, so a cleared box leaves its tab as it was.
        if(cbAkcijaBodovi.isSelected()) { tabAkcijaBodovi.setDisable(false); }
        if(cbAkcijaKupovina.isSelected()) { tabAkcijaKupovina.setDisable(false); }
        if(cbLimit.isSelected()) {  tabLimit.setDisable(false); }
    }

    @Override
    public void setParameter(Object parameter) {}

    @Override
    public Object getParameter() { return null; }

    public void initialize() {

        /*   LISTENERS   */

        cbAkcijaBodovi.selectedProperty().addListener(new ChangeListener<Boolean>(){
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // newValue is the box's new state, so the two branches amount to
                // setDisable(!newValue).
                if (newValue) { tabAkcijaBodovi.setDisable(false); }
                else { tabAkcijaBodovi.setDisable(true); }
            }
        });

        cbAkcijaKupovina.selectedProperty().addListener(new ChangeListener<Boolean>(){
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) { tabAkcijaKupovina.setDisable(false); }
                else { tabAkcijaKupovina.setDisable(true); }
            }
        });

        cbLimit.selectedProperty().addListener(new ChangeListener<Boolean>(){
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) { tabLimit.setDisable(false); }
                else { tabLimit.setDisable(true); }
            }
        });
    }

    @FXML
    private void commitAction() {
        // The body runs once per row in list. Every pass rewrites all three flags, so with 10 rows
        // each flag is stored 10 times with the same value. A value field is written only on the
        // pass whose row carries the matching name, so it is stored once per occurrence of that
        // name in list.
        for (LoyalitySettings loyalitySettings : list) {

            // One object is reused for all writes in a pass. Each write sets the name, the value
            // and the ID afresh before updateActualByName, so nothing carries over from the
            // previous write.
            LoyalitySettings lSettings = new LoyalitySettings();

            if (cbAkcijaBodovi.isSelected()) {
                lSettings.setLoyalitySettingsName("point.value.round");
                lSettings.setLoyalitySettingsActual("true");
                // The ID is fetched by name for every write, which means two database calls per
                // stored setting.
                lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "point.value.round"));
                lSettings.updateActualByName(controller);

                // The sales, buying, minimum and maximum fields are saved only while this box is
                // ticked. With it cleared, their text is not written and the stored values stay
                // unchanged.
                if (loyalitySettings.getLoyalitySettingsName().equals("value.loyality.sales.point")) {
                    lSettings.setLoyalitySettingsName("value.loyality.sales.point");
                    // The text is stored exactly as typed, with no numeric check, so an empty
                    // field stores an empty string.
                    lSettings.setLoyalitySettingsActual(tfVrednostProdajnogBoda.getText());
                    lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "value.loyality.sales.point"));
                    lSettings.updateActualByName(controller);
                }

                if (loyalitySettings.getLoyalitySettingsName().equals("value.loyality.buying.point")) {
                    lSettings.setLoyalitySettingsName("value.loyality.buying.point");
                    lSettings.setLoyalitySettingsActual(tfVrednostKupovnogBoda.getText());
                    lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "value.loyality.buying.point"));
                    lSettings.updateActualByName(controller);
                }

                if (loyalitySettings.getLoyalitySettingsName().equals("minimum.value.buying")) {
                    lSettings.setLoyalitySettingsName("minimum.value.buying");
                    lSettings.setLoyalitySettingsActual(tfMinimumVrednost.getText());
                    lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "minimum.value.buying"));
                    lSettings.updateActualByName(controller);
                }

                if (loyalitySettings.getLoyalitySettingsName().equals("maximum.value.buying")) {
                    lSettings.setLoyalitySettingsName("maximum.value.buying");
                    lSettings.setLoyalitySettingsActual(tfMaksimumVrednost.getText());
                    lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "maximum.value.buying"));
                    lSettings.updateActualByName(controller);
                }
            } else {
                // Clearing the switch stores "false" but leaves its four values in place, so they
                // still appear in init when the box is ticked again.
                lSettings.setLoyalitySettingsName("point.value.round");
                lSettings.setLoyalitySettingsActual("false");
                lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "point.value.round"));
                lSettings.updateActualByName(controller);
            }

            if (cbAkcijaKupovina.isSelected()) {
                lSettings.setLoyalitySettingsName("bill.number.discount.active");
                lSettings.setLoyalitySettingsActual("true");
                lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "bill.number.discount.active"));
                lSettings.updateActualByName(controller);

                // The purchase-count and percent fields belong to the purchase tab and are written
                // only under its ticked switch.
                if (loyalitySettings.getLoyalitySettingsName().equals("bill.no.discount.numbers")) {
                    lSettings.setLoyalitySettingsName("bill.no.discount.numbers");
                    lSettings.setLoyalitySettingsActual(tfBrojKupovina.getText());
                    lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "bill.no.discount.numbers"));
                    lSettings.updateActualByName(controller);
                }

                if (loyalitySettings.getLoyalitySettingsName().equals("bill.no.discount.percent")) {
                    lSettings.setLoyalitySettingsName("bill.no.discount.percent");
                    lSettings.setLoyalitySettingsActual(tfPopustNaBrojKupovina.getText());
                    lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "bill.no.discount.percent"));
                    lSettings.updateActualByName(controller);
                }

            } else {
                // Storing "false" here also leaves the count and percent values as they were.
                lSettings.setLoyalitySettingsName("bill.number.discount.active");
                lSettings.setLoyalitySettingsActual("false");
                lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "bill.number.discount.active"));
                lSettings.updateActualByName(controller);
            }

            if (cbLimit.isSelected()) {
                lSettings.setLoyalitySettingsName("loyalty.limit");
                lSettings.setLoyalitySettingsActual("true");
                lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "loyalty.limit"));
                lSettings.updateActualByName(controller);

                // loyalty.limit.value is the only value on the limit tab, written from tfLimit.
                if (loyalitySettings.getLoyalitySettingsName().equals("loyalty.limit.value")) {
                    lSettings.setLoyalitySettingsName("loyalty.limit.value");
                    lSettings.setLoyalitySettingsActual(tfLimit.getText());
                    lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "loyalty.limit.value"));
                    lSettings.updateActualByName(controller);
                }

            } else {
                // With the limit box cleared, only the flag changes and the stored limit value is
                // kept.
                lSettings.setLoyalitySettingsName("loyalty.limit");
                lSettings.setLoyalitySettingsActual("false");
                lSettings.setLoyalitySettingsID(lSettings.getIDByName(controller, "loyalty.limit"));
                lSettings.updateActualByName(controller);
            }

        }
    }
}
