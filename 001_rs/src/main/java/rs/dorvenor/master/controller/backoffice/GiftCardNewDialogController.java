/*
 * Dialog that creates a gift card when no "giftCard" entry is passed, or rewrites an existing one
 * under its ID, then sends the amount to the fiscal printer twice and closes. setParameter must
 * run first: it reads the ScreensController and the optional card, applies the trade stylesheets
 * and fills the fields. The saved card is put back into the shared parameter map under "giftCard".
 * modalResult becomes OK only after a successful save.
 */
package rs.dorvenor.master.controller.backoffice;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.person.GiftCard;
import rs.dorvenor.master.fical.FiscalPrinter;

public class GiftCardNewDialogController implements DialogController {

    ScreensController controller;
    HashMap<String, Object> parameter;
    /**
     * Stays CANCEL when the window is closed through cancelAction or when the insert fails.
     */
    int modalResult = ScreensController.MODAL_RESULT_CANCEL;

    GiftCard selectedGiftCard;

    @FXML
    private BorderPane rootPane;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfAmount;
    @FXML
    private TextField tfName;

    @FXML
    private CheckBox cbActive;


    @Override
    public void setParameter(HashMap<String, Object> parameter) {
        this.parameter = parameter;
        // Null means addAction inserts a new card; non-null selects the update branch.
        selectedGiftCard = (GiftCard) parameter.get("giftCard");
        controller = (ScreensController) parameter.get("controller");

        // Program types 4 and 0 swap in the trade stylesheets; other types keep the FXML styling.
        if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0) {
            rootPane.getStylesheets().clear();
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
        }

        loadData();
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
    private void addAction() {
        GiftCard gCard = new GiftCard();
        if (selectedGiftCard == null) {
            gCard.setCode(tfCode.getText());
            // A non-numeric amount makes the BigDecimal constructor throw NumberFormatException,
            // which is not caught here, so nothing is saved or printed.
            gCard.setAmount(new BigDecimal(tfAmount.getText()));
            gCard.setActive(cbActive.isSelected());
            gCard.setName(tfName.getText().trim());
            try {
                // A failed insert is reported as a duplicate code. The early return leaves the
                // dialog open with modalResult still CANCEL, so the user can enter another code.
                gCard.insert(controller);
            } catch (SQLException e) {
                e.printStackTrace();
                controller.alert("Obavestenje", "Kod kartice: "+ tfCode.getText() + " vec postoji u bazi podataka, molim Vas da pokusate sa drugim kodom ili drugom karticom", rootPane.getScene().getWindow());
                return;
            }

            parameter.put("giftCard", gCard);
        } else {
            gCard.setCode(tfCode.getText());
            gCard.setAmount(new BigDecimal(tfAmount.getText()));
            gCard.setActive(cbActive.isSelected());
            // Reusing the selected card's ID makes update target the existing row instead of
            // creating a new one.
            gCard.setGiftCardID(selectedGiftCard.getGiftCardID());
            gCard.setName(tfName.getText().trim());
            gCard.update(controller);
            parameter.put("giftCard", gCard);
        }

        String[] amountTexts = new String[1];

        for (int i = 0; i < 1; i++) {
            // Both branches format the same way. "%2.0f" rounds half-up to whole units with a
            // minimum width of two, so 1500.50 prints as "1501" and 5 as " 5".
            if(gCard.getCode().length()>15)
                amountTexts[i] = String.format("%2.0f", gCard.getAmount());
            else
                amountTexts[i] = String.format("%2.0f", gCard.getAmount());
        }

        // poziv fiskalnog stampaca za stampanje poklon kartice
        for (int i = 0; i < 2; i++) {
            // Runs twice, printing the same amount text on two non-fiscal slips.
            FiscalPrinter.printNonFiscalGiftCard(controller,amountTexts);

        }

        modalResult = ScreensController.MODAL_RESULT_OK;
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    @FXML
    private void cancelAction() {
        ((Stage) rootPane.getScene().getWindow()).close();
    }

    private void loadData() {
        if (selectedGiftCard != null) {
            tfCode.setText(selectedGiftCard.getCode());
            tfName.setText(selectedGiftCard.getName());
            // doubleValue renders 1500 as "1500.0", which new BigDecimal in addAction parses back
            // to the same value.
            tfAmount.setText("" + selectedGiftCard.getAmount().doubleValue());
            cbActive.setSelected(selectedGiftCard.isActive());
        }
    }


}
