package rs.dorvenor.master.controller.backoffice;

import java.sql.Connection;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.person.Loyality;
import rs.dorvenor.master.dal.person.Person;

/**
 * Klasa je kontroler za view PersonCategoryChange. Ovaj view se pokazuje korisniku kada kupac ima kategoriju gotovinski ili firma. 
 * Ako je kupac kategorije gotovinski moze se prebaciti u kategoriju firma ili Loyaliti.
 * Ako je kupac kategorije firma moze se prebaciti samo na Loyaliti.
 */
public class PersonCategoryChangeController implements DialogController {

	private ScreensController controller;
	private HashMap<String, Object> parameters;
	private int modalResult;
	private Person person;

	@FXML private BorderPane rootPane;

	@FXML private RadioButton rbLoyality;
	
	@FXML private RadioButton rbCompany;
	
	@FXML private Button btnConfirm;
	
	@FXML private Button btnCancel;
	
	@FXML private Label lblMessage;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameters = parameter;
		this.controller = (ScreensController) parameters.get("controller");
		this.person = (Person) parameters.get("person");
		
		if (controller.getVrstaPrograma() == 4
				|| controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		// The codes follow the class comment: 7 means cash buyer (gotovinski) and 4 means company
		// (firma). For any other category no message is set and no radio button is preselected.
		if (this.person.getPersonCategoryID() == 7) {
			lblMessage.setText("Kupac " + person.getName() + " pripada " + "kategoriji gotovinski kupac. Mo\u017eete ga prebaciti u kategoriju firma ili Loyaliti ");
			rbCompany.setSelected(true);
		} else if (person.getPersonCategoryID() == 4) {
			lblMessage.setText("Kupac " + person.getName() + " pripada " + "kategoriji firma. Mo\u017eete ga prebaciti samo u kategoriju Loyaliti ");
			// A company can move only to Loyalty, so the company option is hidden and Loyalty is
			// preselected.
			rbCompany.setVisible(false);
			rbLoyality.setSelected(true);
		}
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

	/**
	 * Gasi prozor ako je pritisnuto dugme otkazi.
	 */
	@FXML
	private void cancelCategoryChange() {
		((Stage) btnCancel.getScene().getWindow()).close();
	}

	/**
	 * Zadrzava promene koje je korisnik uradio, update-uje kupca u skladu sa novom kategorijom koji je izabrao za njega. 
	 * Ako je izabran Loyaliti u dodatni popust se unosi popust u Loyaliti
	 */
	@FXML
	private void confirmCategoryChange() {
		Connection connection = controller.getSettings().getConnection();
		User user = controller.getUser();
		
		if (rbCompany.isSelected()) {
			// Moving to a new category also resets the price list to -1, the same ID the new-buyer
			// dialog uses for its regular price list entry.
			person.setPersonCategoryID(4); // firma
			person.setBuyerOfferPriceID(-1L);
			person.update(user, connection);
		} else {
			// Code 2 means Loyalty. The person is updated before the Loyalty calls run, so they
			// see the new category.
			person.setPersonCategoryID(2); // loyaliti
			person.setBuyerOfferPriceID(-1L);
			person.update(user, connection);
			// Adding to Loyalty and then applying the Loyalty financial discount happen in that
			// order. Neither call touches modalResult, so it keeps whatever value it had.
			Loyality.addLoyaliti(person, controller);
			Loyality.doLoyalitFinancialDiscount(person, controller);
		}

		((Stage) btnConfirm.getScene().getWindow()).close();
	}

}
