/*
 * Modal dialog for choosing an additional field and one of its detail values for a product.
 * setParameter must run first. It reads the product and ScreensController from the caller's map,
 * loads all additional fields from the database, keeps those the product does not already have,
 * then selects the first and loads its details. Selecting a field reloads the detail table.
 * Confirm, or a double click, writes the chosen pair into the same map under "AditionalField" and
 * "AditionalFieldDetails" and closes with MODAL_RESULT_OK; cancel closes with MODAL_RESULT_CANCEL.
 */
package rs.dorvenor.master.controller.backoffice;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.AditionalFieldDetailsProduct;
import rs.dorvenor.master.dal.product.Product;

/**
 * Klasa koja implementira kontroler za formu za odabir dopunskih polja za artikle.
 * Implementira interfejs DialogController.
 * U rezultatu vraca dopunsko polje i detalj.
 *
 */
public class AditionalFieldSelectDialogController implements	DialogController {

	/**
	 * Stays MODAL_RESULT_CANCEL when the window is closed without a button.
	 */
	int							modalResult	= ScreensController.MODAL_RESULT_CANCEL;
	HashMap<String, Object>		parameters;
	ScreensController controller;
	Product product;

	/**
	 * Copies of the current table selections, kept up to date by the listeners set in setParameter
	 * and by populateTable. confirm uses them to check that both selections exist.
	 */
	AditionalField selectedAditionalField;
	AditionalFieldDetails selectedAditionalFieldDetails;
	
	@FXML
	BorderPane						rootPane;
	@FXML
	TableView<AditionalField> tableAditionalFields;
	@FXML
	TableColumn<AditionalField, String> tcNameAditionalField;
	@FXML
	TableView<AditionalFieldDetails> tableAditionalFieldDetails;
	@FXML
	TableColumn<AditionalFieldDetails, String> tcNameAditionalFieldDetails;
	@FXML
	TextField tfFilter;

	@Override
	public void setParameter(HashMap<String, Object> parameter) {

		parameters = parameter;
		// Must be non-null, because populateTable reads its list of attached field details.
		product = (Product) parameter.get("product");
		controller = (ScreensController) parameter.get("controller");
		// For program types 4, 0 or 6, the default stylesheets are replaced with the listed sheet.
		if (controller.getVrstaPrograma()==4||controller.getVrstaPrograma()==0||controller.getVrstaPrograma()==6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}		
		populateTable();
		tfFilter.setText("");
		// PropertyValueFactory reads each row's Name value through the row class's accessor for
		// that property.
		tcNameAditionalField.setCellValueFactory(new PropertyValueFactory<AditionalField, String>("Name"));
		tcNameAditionalFieldDetails.setCellValueFactory(new PropertyValueFactory<AditionalFieldDetails, String>("Name"));
		// Added after populateTable, so the initial select(0) there never reaches this listener.
		// That is why populateTable sets selectedAditionalField and loads the details itself.
		tableAditionalFields.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AditionalField>() {

			@Override
			public void changed(ObservableValue<? extends AditionalField> observable, AditionalField before, AditionalField after) {
				selectedAditionalField = tableAditionalFields.getSelectionModel().getSelectedItem();
				// Replaces the detail table's items with the details of the newly selected field.
				loadAditionalFieldDetails();
			}
		});
		
		tableAditionalFieldDetails.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AditionalFieldDetails>() {

			@Override
			public void changed(ObservableValue<? extends AditionalFieldDetails> observable, AditionalFieldDetails before, AditionalFieldDetails after) {
				selectedAditionalFieldDetails = tableAditionalFieldDetails.getSelectionModel().getSelectedItem();
			}
		});
	}

	public HashMap<String, Object> getParameters() {
		return parameters;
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
	 * Odustanak od rada na selektovanje dopunskih oznaka
	 * @param actionEvent
	 */
	@FXML
	private void cancel(ActionEvent actionEvent) {
		
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage)((Node) actionEvent.getSource()).getScene().getWindow()).close();
	}
	
	/**
	 * Potvrdjivanje selektovanog dopunskog polja i detalja.
	 * Potrebno je da budu oba selektovana
	 * @param actionEvent
	 */
	@FXML
	private void confirm(ActionEvent actionEvent) {
		
		
		// Both tables need a selection. Otherwise an alert is shown, and the dialog stays open
		// with the result unchanged.
		if(selectedAditionalField!=null && selectedAditionalFieldDetails!=null)
		{
			modalResult = ScreensController.MODAL_RESULT_OK;
			parameters.put("AditionalField",tableAditionalFields.getSelectionModel().getSelectedItem());
			parameters.put("AditionalFieldDetails",tableAditionalFieldDetails.getSelectionModel().getSelectedItem());
			((Stage)((Node) actionEvent.getSource()).getScene().getWindow()).close();
		}
		else
		{
			controller.alert("Obaveštenje","Morate selektovati dodatno polje kao i naziv detalja",rootPane.getScene().getWindow());
		}
	}
	
	/**
	 * Popunajava tabelu dopunskih polja onim poljima koja artikal do sada nije da,
	 * kako nebi bila mogucnost da se dva puta dobavljaju ista polja.
	 */
	private void populateTable()
	{
		// Each field is compared by ID against every detail entry the product already holds. For
		// example, if the product has entries for field IDs 3 and 7, fields 3 and 7 are left out
		// of the table. The work grows with fields times entries.
		ObservableList<AditionalField> listAditionalFields = AditionalField.getList(controller.getSettings().getConnection());
		boolean exist = false;
		for(AditionalField aditionalField : listAditionalFields)
		{
			exist = false;
			for(int i = 0; i < product.getListAditionalFieldDetailsProduct().size(); i++)
			{
				if(product.getListAditionalFieldDetailsProduct().get(i).getAditionalFieldID()==aditionalField.getAditionalFieldID())
				{
					exist = true;
				}
			}
			if(!exist)
			{
				tableAditionalFields.getItems().add(aditionalField);
			}
		}
		// With no fields left, nothing is selected and the detail table stays empty, so confirm
		// can only show its alert.
		if(tableAditionalFields.getItems().size()>0)
		{
			tableAditionalFields.getSelectionModel().select(0);
			selectedAditionalField = tableAditionalFields.getSelectionModel().getSelectedItem();
			loadAditionalFieldDetails();
		}
	}
		
	/**
	 * Metoda koja poziva dobavljanje mogucih detalja dopunskog polja. 
	 * Poziv se salje ka bazi
	 */
	private void loadAditionalFieldDetails()
	{
		try{
			// With no field selected, the getter chain throws NullPointerException. It is caught
			// and printed, and the detail table keeps its current items.
			tableAditionalFieldDetails.setItems(AditionalFieldDetails.getListByAditionalFieldID(tableAditionalFields.getSelectionModel().getSelectedItem().getAditionalFieldID(), controller.getSettings().getConnection()));
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Dupli klik na neki od detalja za dodavanje dopunskog polja
	 * @param event
	 */
	@FXML
	private void mouseClick(MouseEvent event){
		// Stores the tables' current selections directly, without the null check that confirm
		// makes.
		if (event.getClickCount()==2) {
			modalResult = ScreensController.MODAL_RESULT_OK;
			parameters.put("AditionalField",tableAditionalFields.getSelectionModel().getSelectedItem());
			parameters.put("AditionalFieldDetails",tableAditionalFieldDetails.getSelectionModel().getSelectedItem());
			((Stage) rootPane.getScene().getWindow()).close();
		}
	}
}
