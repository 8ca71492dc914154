package rs.dorvenor.master.controller;

import java.util.HashMap;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Bill;
import rs.dorvenor.master.dal.Round;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.User;

/**
 * Authorisation dialog (SCREEN_AUTHORISATION and SCREEN_AUTHORISATION_TRGOVINA): a user with the
 * right to the requested action types his password. The request is the controller's
 * authorizationRequest: 1 storno of the selected bill item (role "storno", done here), 6 closing a
 * day whose fiscal and database totals differ and 9 closing a day without the daily report (role
 * "manager"). On success the authorising user is put under "user" and the result is OK.
 */
public class AuthorisationScreenController implements DialogController {

	private static final Logger LOGGER = Logger.getLogger(AuthorisationScreenController.class.getName());

	private ScreensController controller;
	private HashMap<String, Object> parameter;
	/**
	 * Starts as cancel, so closing the window by any way other than OK reports cancel.
	 */
	private int modalResult = ScreensController.MODAL_RESULT_CANCEL;

	@FXML
	private BorderPane rootPane;
	@FXML
	private Label lblTitle;
	@FXML
	private PasswordField pfPassword;
	@FXML
	private Label lblMessage;
	@FXML
	private Button btnOk;
	@FXML
	private Button btnCancel;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		lblTitle.setText(controller.getAuthorizationRequest() == 1 ? "Storno - potrebna je autorizacija"
				: "Zatvaranje dana - potrebna je autorizacija");
		lblMessage.setText("");
		// Deferred with runLater so focus is requested after the current setup call has returned,
		// not while the dialog is still being set up.
		Platform.runLater(() -> pfPassword.requestFocus());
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

	/** Role a user needs to authorise the request. */
	public static String getRequiredRole(int authorizationRequest) {
		// Only request 1 needs "storno"; 6, 9 and any other value need "manager".
		return authorizationRequest == 1 ? "storno" : "manager";
	}

	@FXML
	private void okAction() {
		User user = User.getFromDb(pfPassword.getText(), controller.getSettings().getConnection());
		// Cleared on every attempt, so a wrong password is never left in the field for the next
		// try.
		pfPassword.clear();
		if (user == null) {
			lblMessage.setText("Pogrešna lozinka.");
			pfPassword.requestFocus();
			return;
		}
		int request = controller.getAuthorizationRequest();
		if (!user.hasRole(getRequiredRole(request))) {
			lblMessage.setText("Korisnik " + user.getUserName() + " nema ovlašćenje za ovu akciju.");
			pfPassword.requestFocus();
			return;
		}
		// Only storno is carried out here, before OK is set; for other requests the caller acts on
		// the "user" stored below.
		if (request == 1) {
			stornoWithoutPass(controller, user.getUserID());
		}
		parameter.put("user", user);
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	private void cancelAction() {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	/**
	 * Storno on the controller's authorised bill, round and item: with no item (-1) every item of
	 * the bill is removed; otherwise the item's quantity goes down by the authorised quantity, and
	 * the item is removed when no quantity (0) or at least its whole quantity is given.
	 */
	public static void stornoWithoutPass(ScreensController controller, long userID) {
		int billIndex = controller.getAuthBill();
		// An authorised bill index outside the list falls back to the active bill.
		if (billIndex < 0 || billIndex >= controller.getBillList().size()) {
			billIndex = controller.getActiveBill();
		}
		Bill bill = controller.getBillList().get(billIndex);
		int itemIndex = controller.getAuthItem();
		// No item means storno of the whole bill: the rounds stay, only their items are emptied.
		if (itemIndex < 0) {
			for (Round round : bill.getRoundList()) {
				round.getItemList().clear();
			}
			LOGGER.info("Storno celog računa, korisnik " + userID);
			return;
		}
		// A negative round index is taken as the first round.
		Round round = bill.getRoundList().get(Math.max(0, controller.getAuthRound()));
		RoundItem item = round.getItemList().get(itemIndex);
		double quantity = controller.getAuthQuantity();
		// Item of 3: authorised 1 leaves 2; authorised 0, 3 or 5 removes the item.
		if (quantity > 0 && quantity < item.getQuantity()) {
			item.setQuantity(item.getQuantity() - quantity);
		} else {
			round.getItemList().remove(itemIndex);
		}
		// The removed item is still held in the local variable, so its product can be logged.
		LOGGER.info("Storno stavke " + item.getProductDepartment().getProductID() + " (" + quantity + "), korisnik " + userID);
	}
}
