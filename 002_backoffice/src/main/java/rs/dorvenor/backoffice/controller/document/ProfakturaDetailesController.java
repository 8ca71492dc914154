/*
 * Edits a pro-forma document (type code "PROF") in a modal dialog. The header holds a number, a
 * date, a buyer and two notes, and a table holds the product lines. setParameter must run first,
 * because every handler and cell factory reads the controller it stores; it loads the given
 * document's lines or reserves the next number for a new document. actionAdd and the table's
 * edit-commit handlers change lines only in memory and refresh the running total through
 * fillLabelValue. Nothing is written until actionCommit, which either inserts a new document with
 * its lines or rewrites an existing one's lines, and then closes with an OK modal result.
 */
package rs.dorvenor.backoffice.controller.document;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import rs.dorvenor.backoffice.gui.AutoCompleteCBWithoutProducts;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentStatus;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

public class ProfakturaDetailesController implements DialogController {

	private ScreensController controller;
	private int modalResult;
	/**
	 * Null until setParameter passes a document; actionCommit treats null as "create new" and
	 * afterwards holds the newly built document.
	 */
	private Document selectedDocument;
	/**
	 * Rows taken out of the table by actionRemove are collected here.
	 */
	private ObservableList<DocumentDetails> deleteFromTableList = FXCollections.observableArrayList();
	/**
	 * Buyer of the document, loaded from the stored document when editing and replaced by
	 * actionBuyer.
	 */
	private Person selectedPerson;

	/**
	 * Quantity cells show and edit four decimals; price cells use two.
	 */
	private DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(4,
			true);
	private DoubleTableCellFactory cellFactoryPrice = new DoubleTableCellFactory(2, true);

	@FXML
	private BorderPane rootPane;
	@FXML
	private TextField tfNumber;
	@FXML
	private TextField tfQuantity;
	@FXML
	private TextField tfPrice;
	@FXML
	private Label lblValue;
	@FXML
	private Label lblSelectedPerson;
	@FXML
	private ComboBox<Product> cbProduct;
	@FXML
	private TableView<DocumentDetails> tableDocument;
	@FXML
	private TableColumn<DocumentDetails, Long> columnProduct;
	@FXML
	private TableColumn<Object, Double> columnQuantity;
	@FXML
	private TableColumn<Object, Double> columnPrice;
	@FXML
	private TableColumn<Object, Double> columnValue;
	@FXML
	private TableColumn<DocumentDetails, Boolean> columnStatus;
	@FXML
	private TextArea taNote;
	@FXML
	private TextArea taNote2;
	@FXML
	DatePicker dpDateOf;

	@FXML
	private void initialize() {
		// The product column holds only the ProductID and looks up the product name for each shown
		// cell through Product.getByID, so the controller must already be set when rows render.
		columnProduct.setCellValueFactory(new PropertyValueFactory<DocumentDetails, Long>("ProductID"));
		columnProduct.setCellFactory(column -> new TableCell<DocumentDetails, Long>() {
			@Override
			protected void updateItem(Long item, boolean empty) {
				super.updateItem(item, empty);

				if (item == null || empty) {
					setText("");
				} else {
					setText(Product.getByID(item, controller).getName());
				}

			}
		});

		columnQuantity.setCellValueFactory(new PropertyValueFactory<Object, Double>("Quantity"));
		columnQuantity.setCellFactory(cellFactory);
		// After a quantity edit the row's value becomes quantity times discounted price, rounded
		// to two decimals (3 × 1.25 gives 3.75). The table and the total label are then redrawn.
		columnQuantity.setOnEditCommit(
				(EventHandler<TableColumn.CellEditEvent<Object, Double>>) cellEditEvent -> {
					DocumentDetails selectedTablePrij = (DocumentDetails) cellEditEvent.getTableView().getItems()
							.get(cellEditEvent.getTablePosition().getRow());

					selectedTablePrij.setQuantity(cellEditEvent.getNewValue());
					selectedTablePrij.setValue(Settings.round(
							selectedTablePrij.getQuantity() * selectedTablePrij.getPriceWithDiscount(), 2));
					cellEditEvent.getTableColumn().getTableView().refresh();

					fillLabelValue();
				});

		columnPrice.setCellValueFactory(new PropertyValueFactory<Object, Double>("PriceWithDiscount"));
		columnPrice.setCellFactory(cellFactoryPrice);
		// A price edit does the same recalculation; the edited column is the discounted price, and
		// the row's Price field is not touched here.
		columnPrice.setOnEditCommit(
				(EventHandler<TableColumn.CellEditEvent<Object, Double>>) cellEditEvent -> {
					DocumentDetails selectedTablePrij = (DocumentDetails) cellEditEvent.getTableView().getItems()
							.get(cellEditEvent.getTablePosition().getRow());

					selectedTablePrij.setPriceWithDiscount(cellEditEvent.getNewValue());
					selectedTablePrij.setValue(Settings.round(
							selectedTablePrij.getQuantity() * selectedTablePrij.getPriceWithDiscount(), 2));
					cellEditEvent.getTableColumn().getTableView().refresh();

					fillLabelValue();
				});

		columnValue.setCellValueFactory(new PropertyValueFactory<Object, Double>("Value"));

		// Enter or Tab in quantity moves focus to price, and Enter or Tab in price adds the line,
		// so a line can be entered from the keyboard alone.
		tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.ENTER) || event.getCode().equals(KeyCode.TAB)) {
					tfPrice.requestFocus();
				}
			};
		});

		tfPrice.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.ENTER) || event.getCode().equals(KeyCode.TAB)) {
					actionAdd();
				}
			};
		});

		// Choosing a product prefills the price field with that product's current price from the
		// database; clearing the selection leaves the field as it is.
		cbProduct.valueProperty().addListener((ov, oldValue, newValue) -> {
			if (cbProduct.getSelectionModel().getSelectedItem() != null) {
				tfPrice.setText(String.valueOf(
						Product.getCurrentPrice(cbProduct.getSelectionModel().getSelectedItem().getProductID(),
								1L, false, controller.getSettings().getConnection())));
			}
		});

		// Selecting a row moves focus to quantity so the row can be overwritten through actionAdd.
		tableDocument.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<DocumentDetails>() {
					@Override
					public void changed(
							ObservableValue<? extends DocumentDetails> observable,
							DocumentDetails oldValue, DocumentDetails newValue) {
						if (tableDocument.getSelectionModel().getSelectedItem() != null) {
							tfQuantity.requestFocus();
						}
					}

				});

		tableDocument.setRowFactory(table -> {
			return new TableRow<DocumentDetails>() {
				@Override
				protected void updateItem(DocumentDetails item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty) {
						// closed items cannot be edited
						this.disableProperty().bind(new BooleanBinding() {
							@Override
							protected boolean computeValue() {
								return item.isClosed();
							}
						});
					}
				}

			};
		});
	}

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		controller = (ScreensController) parameter.get("controller");
		selectedDocument = (Document) parameter.get("profaktura");

		// For these three program kinds, the trade stylesheet replaces the default one.
		if (controller.getVrstaPrograma() == 4
			|| controller.getVrstaPrograma() == 0
			|| controller.getVrstaPrograma() == 6) {
	            rootPane.getStylesheets().clear();  
	            rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		// The user never types the number; it is either the stored number or the reserved next
		// one.
		tfNumber.setDisable(true);

		if (selectedDocument != null) {
			tfNumber.setText(String.valueOf(selectedDocument.getNumber()));
			// Lines are loaded from the database into the table and edited there in memory until
			// commit.
			tableDocument.setItems(DocumentDetails.getObeservableList(selectedDocument.getDocumentID(),
					controller.getSettings().getConnection()));
			taNote.setText(selectedDocument.getNote());
			taNote2.setText(selectedDocument.getNote2());

			selectedPerson = Person.getById(selectedDocument.getPersonID(), controller);
			// Shows the person's name, or the first and last name when the name is empty.
			lblSelectedPerson.setText(
					!selectedPerson.getName().equals("") ? selectedPerson.getName() : selectedPerson.getFirstLastName());
			dpDateOf.setValue(Settings.fromDate(selectedDocument.getDate()));

			fillLabelValue();
		} else {
			// For a new document, the next PROF number at the current point of sale is shown here
			// and parsed back in actionCommit.
			tfNumber.setText(
					String.valueOf(Document.getNextNumber(
							DocumentType.getByCode("PROF",
									controller.getSettings().getConnection()).getDocumentTypeID(),
							controller.getPointOfSale().getPointOfSaleID(), controller)));
			dpDateOf.setValue(LocalDate.now());
		}

		// Attaches product autocomplete to the combo, limited to the department of the current
		// point of sale; tfQuantity is passed in as well.
		new AutoCompleteCBWithoutProducts<Product>(cbProduct, controller,
				Department.getByPOS(controller.getPointOfSale(), controller.getSettings().getConnection())
						.getDepartmentID(),
				ScreensController.FILTER_ALL, tfQuantity);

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
	 * Adds a new line when a product is chosen; otherwise it overwrites the selected row. Quantity
	 * and price must parse as numbers, because Double.parseDouble throws NumberFormatException on
	 * empty or non-numeric text. A new line gets zero discount and a Price equal to its discounted
	 * price.
	 */
	@FXML
	private void actionAdd() {
		if (cbProduct.getSelectionModel().getSelectedItem() != null) {
			DocumentDetails ddDetails = new DocumentDetails();
			ddDetails.setDocumentDetailsID(-1L);
			ddDetails.setProductID(cbProduct.getSelectionModel().getSelectedItem().getProductID());
			ddDetails.setQuantity(Double.parseDouble(tfQuantity.getText().trim()));
			ddDetails.setPriceWithDiscount(Double.parseDouble(tfPrice.getText().trim()));
			ddDetails.setDiscount(0.0);
			ddDetails.setPrice(ddDetails.getPriceWithDiscount());
			ddDetails.setUnitID(cbProduct.getSelectionModel().getSelectedItem().getUnitID());
			ddDetails.setVatID(cbProduct.getSelectionModel().getSelectedItem().getVatID());
			ddDetails.setSysDTCreated(new Date());
			ddDetails.setSysUserAddID(controller.getUser().getUserID());
			ddDetails.setValue(ddDetails.getQuantity() * ddDetails.getPriceWithDiscount());
			tableDocument.getItems().add(ddDetails);
		} else if (tableDocument.getSelectionModel().getSelectedItem() != null) {
			// With a table row selected and no product chosen, the same fields overwrite that row
			// instead, and its value is recalculated.
			if (!tfQuantity.getText().trim().equals(""))
				tableDocument.getSelectionModel().getSelectedItem()
						.setQuantity(Double.parseDouble(tfQuantity.getText().trim()));
			// An empty quantity keeps the row's old quantity, but the price field must still hold
			// a number.
			tableDocument.getSelectionModel().getSelectedItem()
					.setPriceWithDiscount(Double.parseDouble(tfPrice.getText().trim()));
			tableDocument.getSelectionModel().getSelectedItem()
					.setPrice(tableDocument.getSelectionModel().getSelectedItem().getPriceWithDiscount());
			tableDocument.getSelectionModel().getSelectedItem().setValue(Settings.round(
					tableDocument.getSelectionModel().getSelectedItem().getQuantity()
							* tableDocument.getSelectionModel().getSelectedItem().getPriceWithDiscount(), 2));
			// Clearing the selection ends overwrite mode, so the next add creates a new line.
			tableDocument.getSelectionModel().clearSelection();
		}

		tableDocument.refresh();
		fillLabelValue();

		// The fields are reset and focus returns to the product combo for the next entry.
		cbProduct.getSelectionModel().clearSelection();
		tfQuantity.setText("");
		tfPrice.setText("");
		cbProduct.requestFocus();
	}

	@FXML
	private void actionRemove() {
		// Removal goes by selected index. actionCommit later deletes all stored lines and
		// reinserts only the remaining rows, which is when the removed line leaves the database.
		if (tableDocument.getSelectionModel().getSelectedItem() != null) {
			deleteFromTableList.add(tableDocument.getSelectionModel().getSelectedItem());
			tableDocument.getItems().remove(tableDocument.getSelectionModel().getSelectedIndex());
			tableDocument.refresh();
		}
	}

	@FXML
	private void actionCommit() {
		// When editing, the header fields are updated and the date is taken from the picker.
		if (selectedDocument != null) {
			selectedDocument.setSysDTEdit(new Date());
			selectedDocument.setNote(taNote.getText().trim());
			selectedDocument.setNote2(taNote2.getText().trim());
			if (selectedPerson != null) {
				selectedDocument.setPersonID(selectedPerson.getPersonID());
			}
			selectedDocument.setSysUserEditID(controller.getUser().getUserID());
			selectedDocument.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());
			selectedDocument.setDate(Settings.fromLocalDate(dpDateOf.getValue()));
			// The sum is the unrounded total of quantity × discounted price, and both the sum and
			// the sum with discount receive it.
			double sum = 0;

			try {
				// Edit path: all stored lines are deleted and the current table rows are
				// reinserted. A failure part way leaves the lines partly written, and the dialog
				// stays open.
				DocumentDetails.deleteDetailes(selectedDocument, controller.getSettings().getConnection());

				// Each row gets the document's ID before it is inserted, including rows that were
				// already stored, since the old copies were just deleted.
				for (DocumentDetails documentDetails : tableDocument.getItems()) {
					documentDetails.setDocumentID(selectedDocument.getDocumentID());
					documentDetails.insert(controller.getSettings().getConnection());
					sum += documentDetails.getQuantity() * documentDetails.getPriceWithDiscount();
				}

				selectedDocument.setSum(sum);
				selectedDocument.setSumWithDiscount(sum);
				selectedDocument.update(controller);
			} catch (SQLException e) {
				// On failure the modal result is left unchanged and the dialog stays open.
				e.printStackTrace();
				controller.alert("Obavestenje",
						"Greska pri snimanju profakture", rootPane.getScene().getWindow());
				return;
			}
		} else {
			// A new document needs a buyer. Editing keeps the loaded person unless another is chosen.
			if (selectedPerson == null) {
				controller.alert("Obavestenje",
						"Morate odabrati kupca pre kreiranja profakture", rootPane.getScene().getWindow());
				return;
			} else {
				// A new document starts in status "U izradi" and is stamped with the current date
				// and year.
				selectedDocument = new Document();
				selectedDocument.setPersonID(selectedPerson.getPersonID());
				selectedDocument.setSysDTCreated(new Date());
				selectedDocument.setNote(taNote.getText().trim());
				selectedDocument.setNote2(taNote2.getText().trim());
				selectedDocument.setNumber(Integer.parseInt(tfNumber.getText().trim()));
				selectedDocument.setDocumentStatusID(DocumentStatus
						.getStatusByName(controller, "U izradi").getDocumentStatusID());
				selectedDocument.setDocumentTypeID(
						DocumentType.getByCode("PROF", controller.getSettings()
								.getConnection()).getDocumentTypeID());
				selectedDocument.setSysUserAddID(controller.getUser().getUserID());
				selectedDocument.setDate(new Date());
				selectedDocument.setYear(Calendar.getInstance().get(Calendar.YEAR));
				selectedDocument.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());

				double sum = 0;
				for (DocumentDetails documentDetails : tableDocument.getItems()) {
					sum += documentDetails.getQuantity() * documentDetails.getPriceWithDiscount();
				}
				selectedDocument.setSum(sum);
				selectedDocument.setSumWithDiscount(sum);

				// insert returns the new document's ID, which links each line inserted below.
				long id = selectedDocument.insert(controller);

				for (DocumentDetails documentDetails : tableDocument.getItems()) {
					documentDetails.setDocumentID(id);
					documentDetails.insert(controller.getSettings().getConnection());
				}
			}

		}

		// Both paths reach this point only after saving; the OK result reports that to the caller.
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	private void actionBuyer() {
		// The selection dialog writes its choice into this same map under "selectedPerson", which
		// is read after the modal dialog returns.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("controller", controller);
		controller.showModalDialog("Izbor komitenta", ScreensController.DIALOG_SELECT_RESERVE_PERSON_TRGOVINA, hm,
				rootPane.getScene().getWindow());
		// If the dialog returns no person, the earlier choice is cleared as well, while the label
		// keeps showing the old name.
		selectedPerson = (Person) hm.get("selectedPerson");

		if (selectedPerson != null) {
			lblSelectedPerson
					.setText(!selectedPerson.getName().equals("") ? selectedPerson.getName() : selectedPerson.getFirstLastName());
		}
	}

	@FXML
	private void actionClose() {
		// Cancel closes without saving, and in-memory changes to loaded rows are dropped with the
		// dialog.
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	/**
	 * The total is recomputed from quantity × discounted price, not from each row's Value, then
	 * rounded to two decimals and shown after a tab. For example, 2 × 3.50 plus 1 × 1.25 gives
	 * 8.25, and an empty table shows zero.
	 */
	private void fillLabelValue() {
		double sum = 0;
		for (DocumentDetails dd : tableDocument.getItems()) {
			sum += dd.getQuantity() * dd.getPriceWithDiscount();
		}

		lblValue.setText("\t" + String.valueOf(Settings.round(sum, 2)));
	}

}
