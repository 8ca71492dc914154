package rs.dorvenor.master.controller.trgovina;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PaymentMethod;

/**
 * Izbor nacina placanja: the payment screen opens it when the method the cashier chose has child
 * methods (PaymentMethod.isComplex). It lists the active children of the bill's method; the one
 * confirmed is put into the map as "paymentMethod". The bill keeps the chosen top-level method,
 * the one the payment screen posts (it posts only methods without a parent).
 */
public class PaymentMethodSelectionTrgovinaController implements DialogController {

	private ScreensController controller;
	private HashMap<String, Object> parameter;
	/**
	 * Starts as cancel, so closing the window any other way counts as cancel.
	 */
	private int modalResult = ScreensController.MODAL_RESULT_CANCEL;

	@FXML
	private BorderPane rootPane;
	@FXML
	private ListView<PaymentMethod> listPaymentMethod;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		// The bill must already carry the method the cashier chose; its children are matched by
		// that method's ID.
		PaymentMethod chosen = controller.getCurrentBill().getPaymentMethod();
		for (PaymentMethod pm : PaymentMethod.getList(controller)) {
			// Only active children of the bill's method are listed; an inactive child never shows,
			// even if it was used on earlier bills.
			if (pm.isActive() && pm.getParentPaymentMethodID() == chosen.getPaymentMethodID()) {
				listPaymentMethod.getItems().add(pm);
			}
		}
		// The first child is preselected so confirm works at once. With no children nothing gets
		// selected and confirm does nothing.
		listPaymentMethod.getSelectionModel().select(0);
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
	private void confirm() {
		PaymentMethod pm = listPaymentMethod.getSelectionModel().getSelectedItem();
		// With no selection the dialog stays open and the result stays cancel.
		if (pm == null) {
			return;
		}
		parameter.put("paymentMethod", pm);
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	private void cancel() {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}
}
