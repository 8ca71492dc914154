/*
 * Dialog that shows pro-formas for a period and returns the chosen one through its shared
 * parameter map. setParameter must come first: it reads the controller and the optional buyer,
 * sets the dates and fills the table. Later date changes refill the table.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Person;

/**
 * Pro-forma picker of the reservation dialog (SCREEN_BACKOFFICE_PROFAKTURA_SELECT_DIALOG): lists
 * the pro-formas dated in the chosen period that are neither realized nor reserved yet, only those
 * of "aktivniKupac" when a buyer is given, and puts the one picked under "selectedProfaktura".
 */
public class ProfakturaSelectDialogController implements DialogController {

	private ScreensController controller;
	private HashMap<String, Object> parameter;
	private Person person;
	/**
	 * Stays CANCEL unless a row is picked, so closing the window any other way reports cancel.
	 */
	private int modalResult = ScreensController.MODAL_RESULT_CANCEL;

	@FXML private BorderPane rootPane;
	@FXML private DatePicker dpFrom;
	@FXML private DatePicker dpTo;
	@FXML private TableView<Document> tableProfaktura;
	@FXML private TableColumn<Document, Integer> columnNumber;
	@FXML private TableColumn<Document, Date> columnDate;
	@FXML private TableColumn<Document, String> columnNote;
	@FXML private TableColumn<Document, Double> columnSum;

	@FXML
	private void initialize() {
		columnNumber.setCellValueFactory(new PropertyValueFactory<>("number"));
		columnDate.setCellValueFactory(new PropertyValueFactory<>("date"));
		columnNote.setCellValueFactory(new PropertyValueFactory<>("note"));
		columnSum.setCellValueFactory(new PropertyValueFactory<>("sumWithDiscount"));
		tableProfaktura.setOnMouseClicked(event -> {
			// A double click picks the selected row, the same as the select button.
			if (event.getClickCount() == 2) {
				actionSelect();
			}
		});
	}

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		person = (Person) parameter.get("aktivniKupac");
		// The default period runs from the first day of the current year to today.
		dpFrom.setValue(LocalDate.now().withDayOfYear(1));
		dpTo.setValue(LocalDate.now());
		dpFrom.setOnAction(e -> fillTable());
		dpTo.setOnAction(e -> fillTable());
		fillTable();
	}

	private void fillTable() {
		// The PROF type is looked up on every refill.
		int type = DocumentType.getByCode("PROF", controller.getSettings().getConnection()).getDocumentTypeID();
		// Dates are passed as ISO text (yyyy-MM-dd from LocalDate.toString). The buyer filter is
		// applied to the returned list, so with no buyer every pro-forma stays.
		tableProfaktura.setItems(Document.getProfakturaList(type, dpFrom.getValue().toString(), dpTo.getValue().toString(), false, false, controller)
				.filtered(d -> person == null || d.getPersonID() == person.getPersonID()));
	}

	@FXML
	private void actionSelect() {
		if (tableProfaktura.getSelectionModel().getSelectedItem() != null) {
			// Written into the caller's own map, which getParameter hands back.
			parameter.put("selectedProfaktura", tableProfaktura.getSelectionModel().getSelectedItem());
			// Set before closing, so the caller reads OK once the window is gone.
			modalResult = ScreensController.MODAL_RESULT_OK;
			((Stage) rootPane.getScene().getWindow()).close();
		}
	}

	@FXML
	private void actionClose() {
		((Stage) rootPane.getScene().getWindow()).close();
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
}
