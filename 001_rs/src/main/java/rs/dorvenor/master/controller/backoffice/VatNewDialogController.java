/*
 * Dialog for VAT rates with two modes, chosen by the "title" entry of the caller's map. The first
 * mode picks one rate from up to five radio buttons and, after a yes/no prompt, applies it to all
 * products. The second mode creates or edits one Vat record from text fields. setParameter must
 * run first: it reads the controller, title, selectedVat and vatLista entries and either fills the
 * fields or hides them. confirm branches on the same title; in edit mode validate() gates the
 * save, and the saved Vat is put back into the caller's map under "vat".
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.Product;

public class VatNewDialogController implements DialogController
{

	private ScreensController controller;
	private int modalResult = 0;
	/**
	 * The caller's map is kept so confirm can check the title again and write the saved rate back
	 * into it.
	 */
	private HashMap<String, Object> parameter;
	private Vat selectedVat;
	/**
	 * Holds only the radio buttons that are shown, so checking one unchecks the others; confirm
	 * reads the checked button from this group.
	 */
	private ToggleGroup group = new ToggleGroup();
	/**
	 * Filled only in selection mode; confirm matches the checked button's text against these
	 * names.
	 */
	private List<Vat> vatLista;
	@FXML
	private BorderPane rootPane;
	@FXML
	private Label title;
	@FXML
	private TextField tfName;
	@FXML
	private TextField tfValue1;
	@FXML
	private TextField tfValue2;
	@FXML
	private TextField tfValue3;
	@FXML
	private TextField tfCode;
	@FXML
	private CheckBox cbActive;
	@FXML
	private RadioButton rbFirst;
	@FXML
	private RadioButton rbSecond;
	@FXML
	private RadioButton rbThird;
	@FXML
	private RadioButton rbFourth;
	@FXML
	private RadioButton rbFifth;
	@FXML
	private Label lblNaziv;
	@FXML
	private Label lblVrednost1;
	@FXML
	private Label lblVrednost2;
	@FXML
	private Label lblVrednost3;
	@FXML
	private Label lblKod;

	@Override
	public void setParameter(HashMap<String, Object> parameter)
	{
		rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		title.setText((String) parameter.get("title"));
		// A null value means a new rate is being created; otherwise the fields are prefilled and
		// confirm updates the record with this rate's ID.
		selectedVat = (Vat) parameter.get("selectedVat");
		if (selectedVat != null)
		{
			tfName.setText(selectedVat.getName());
			tfValue1.setText(String.valueOf(selectedVat.getValue()));
			tfValue2.setText(String.valueOf(selectedVat.getValue2()));
			tfValue3.setText(String.valueOf(selectedVat.getValue3()));
			tfCode.setText(selectedVat.getCode());
			cbActive.setSelected(selectedVat.isActive());
		}
		// The map must contain a "title" entry. With the rate-picking title, the edit fields and
		// their labels are hidden and the radio buttons take their place.
		if (this.parameter.get("title").equals("Izaberite poresku stopu"))
		{
			tfName.setVisible(false);
			tfValue1.setVisible(false);
			tfValue2.setVisible(false);
			tfValue3.setVisible(false);
			tfCode.setVisible(false);
			cbActive.setVisible(false);

			lblNaziv.setVisible(false);
			lblVrednost1.setVisible(false);
			lblVrednost2.setVisible(false);
			lblVrednost3.setVisible(false);
			lblKod.setVisible(false);

			// Five fixed radio buttons, so at most five rates are offered; entries past the fifth
			// are not shown.
			RadioButton[] radioButtonArray = new RadioButton[] { rbFirst, rbSecond, rbThird, rbFourth, rbFifth };
			// Unchecked cast; in this mode the map must hold a list under "vatLista".
			vatLista = (List<Vat>) parameter.get("vatLista");
			// The loop stops at the smaller count: with seven rates only the first five get a
			// button, and with three rates the fourth and fifth buttons keep their FXML state.
			for (int i = 0; i < Math.min(vatLista.size(), radioButtonArray.length); i++)
			{
				// Buttons join the toggle group only here, so buttons that are not shown stay
				// outside it.
				radioButtonArray[i].setToggleGroup(group);
				radioButtonArray[i].setVisible(true);
				radioButtonArray[i].setText(vatLista.get(i).getName());
			}
			// The first button is preselected, so with a non-empty list confirm finds a checked
			// toggle without user action.
			radioButtonArray[0].setSelected(true);
		}
	}

	@Override
	public HashMap<String, Object> getParameter()
	{
		return null;
	}

	@Override
	public int getModalResult()
	{
		return 0;
	}

	@Override
	public void setModalResult(int modalResult)
	{

	}

	@FXML
	public void cancel(ActionEvent event)
	{
		// Nothing is written to the caller's map, so after a cancel it holds no new "vat" entry.
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
	}

	@FXML
	public void confirm(ActionEvent event)
	{
		// Selection mode finds the rate whose name matches the checked button and asks for
		// confirmation. Only on yes does it change the VAT of all products; the window closes
		// either way.
		if (parameter.get("title").equals("Izaberite poresku stopu"))
		{
			RadioButton selectedRB = (RadioButton) group.getSelectedToggle();
			Vat vat = null;
			// There is no break, so if two rates share a name, the last one in the list is used.
			for (Vat v : vatLista)
			{
				if (v.getName().equals(selectedRB.getText()))
				{
					vat = v;
				}
			}
			HashMap<String, Object> hashMap = new HashMap<>();
			hashMap.put("title", "Promena PDV-a za sve artikle");
			hashMap.put("text", "Da li ste sigurni da želite da izmenite PDV za sve artikle?");
			// The value returned by the yes/no dialog decides whether the bulk change runs.
			int result = controller.showModalDialog("Promena PDV-a za sve artikle", ScreensController.DIALOG_YES_NO, hashMap, rootPane.getScene().getWindow());

			if (result == ScreensController.MODAL_RESULT_YES)
			{
				// Only the chosen rate's ID and the settings' connection are passed on.
				Product.changePDV(vat.getVatID(), controller.getSettings().getConnection());
			}
			((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
			return;
		}
		// Edit mode: nothing is saved unless every field passes validate.
		if (!validate())
			return;

		Vat vat = new Vat();

		vat.setName(tfName.getText().trim());
		// Parsing cannot fail here because validate already parsed the same text;
		// Double.parseDouble also ignores surrounding whitespace.
		vat.setValue(Double.parseDouble(tfValue1.getText()));
		vat.setValue2(Double.parseDouble(tfValue2.getText()));
		vat.setValue3(Double.parseDouble(tfValue3.getText()));
		vat.setCode(tfCode.getText().trim());
		vat.setActive(cbActive.isSelected());

		// A new Vat object is built in both branches; a new rate is inserted, while an edited one
		// is updated under the original rate's ID.
		if (selectedVat == null)
		{
			vat.insertVat(controller.getSettings().getConnection());
			// The saved rate is handed back to the caller through the shared map.
			parameter.put("vat", vat);
			((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
		}
		else
		{
			vat.updateVat(selectedVat.getVatID(), controller.getSettings().getConnection());
			parameter.put("vat", vat);
			((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
		}
	}

	/**
	 * Fields are checked in this order: name, values 1 to 3, then code. The check stops at the
	 * first problem and shows an alert. A value that does not parse is also cleared; for example,
	 * "12,5" fails parseDouble, so value 1 is emptied and false is returned.
	 */
	private boolean validate()
	{
		if (tfName.getText().trim().isEmpty())
		{
			controller.alert("Upozorenje", "Popunite polje: naziv", rootPane.getScene().getWindow());
			return false;
		}
		if (tfValue1.getText().trim().isEmpty())
		{
			controller.alert("Upozorenje", "Popunite polje: vrednost 1", rootPane.getScene().getWindow());
			return false;
		}
		else
		{
			try
			{
				Double.parseDouble(tfValue1.getText().trim());
			}
			catch (NumberFormatException ex)
			{
				controller.alert("Upozorenje", "Neispravan unos za polje: vrednost 1!", rootPane.getScene().getWindow());
				tfValue1.setText("");
				return false;
			}
		}
		if (tfValue2.getText().trim().isEmpty())
		{
			controller.alert("Upozorenje", "Popunite polje: vrednost 2", rootPane.getScene().getWindow());
			return false;
		}
		else
		{
			try
			{
				Double.parseDouble(tfValue2.getText().trim());
			}
			catch (NumberFormatException ex)
			{
				controller.alert("Upozorenje", "Neispravan unos za polje: vrednost 2!", rootPane.getScene().getWindow());
				tfValue2.setText("");
				return false;
			}
		}
		if (tfValue3.getText().trim().isEmpty())
		{
			controller.alert("Upozorenje", "Popunite polje: vrednost 3", rootPane.getScene().getWindow());
			return false;
		}
		else
		{
			try
			{
				Double.parseDouble(tfValue3.getText().trim());
			}
			catch (NumberFormatException ex)
			{
				controller.alert("Upozorenje", "Neispravan unos za polje: vrednost 3!", rootPane.getScene().getWindow());
				tfValue3.setText("");
				return false;
			}
		}
		if (tfCode.getText().trim().isEmpty())
		{
			controller.alert("Upozorenje", "Popunite polje: kod", rootPane.getScene().getWindow());
			return false;
		}

		return true;
	}
}
