/*
 * Drives a modal dialog that creates or edits a linked pair of internal documents, prijemnica and
 * otpremnica, which share one set of product rows. setParameter either loads an existing
 * prijemnica and its rows into the table or starts two blank documents with ID -1, then wires up
 * the filter field, the department combos and the quantity keys. Typing in tfFilter shows a
 * product list; picking a product reads its stock and price for the cbOtpremnoOdeljenje department
 * and adds it to the table. actionSave writes both headers first, then applies queued deletions
 * and mirrors each row's update or insert onto both documents before closing with an OK result.
 */
package rs.dorvenor.backoffice.controller.document;

import java.sql.SQLException;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.WorkDay;
import rs.dorvenor.master.dal.document.Document;
import rs.dorvenor.master.dal.document.DocumentDetails;
import rs.dorvenor.master.dal.document.DocumentRelationship;
import rs.dorvenor.master.dal.document.DocumentType;
import rs.dorvenor.master.dal.person.Address;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

/**
 * The host passes its inputs through setParameter and reads the outcome through getModalResult
 * after the stage closes.
 */
public class InternaPrijemnicaDetailesWarehouseController implements DialogController
{

	private ScreensController controller;
	/**
	 * While an existing prijemnica is being edited, this stays null until actionSave finds it
	 * through DocumentRelationship; for a new pair, setParameter creates it with ID -1.
	 */
	private Document otpremnica;
	private Document prijemnica;
	private int modalResult;
	/**
	 * Holds rows that are already stored (document ID above zero) and that the user removed;
	 * actionSave deletes them only after both headers are saved.
	 */
	private ArrayList<DocumentDetails> deletedItems = new ArrayList<DocumentDetails>();
	/**
	 * populateFilterList rebuilds this on every filter change; it is null before the first
	 * keystroke, which the DOWN handler checks.
	 */
	private ListView<DocumentDetails> list;
	/**
	 * Keeps the departments read for the first combo so loadPrijemniDepartmentComboBox can rebuild
	 * the second combo without another query.
	 */
	private ObservableList<Department> departmentList = FXCollections.observableArrayList();
	private ObservableList<DocumentDetails> prijemnicaList;
	/**
	 * The last row picked from the filter list; the key and mouse handlers set its price before
	 * adding it to the table.
	 */
	private DocumentDetails psd;

	// @formatter:off
	@FXML
	private BorderPane							rootPane;
	@FXML
	private DateTimePicker 						dtpDate;
	@FXML
	private Button								btnRemove;
	@FXML
	private TableView<DocumentDetails>			table;
	@FXML
	private TableColumn<DocumentDetails,String>	tcCode;
	@FXML
	private TableColumn<DocumentDetails,String>	tcName;
	@FXML
	private TableColumn<DocumentDetails,String>	tcBarCode;
	@FXML
	private TableColumn<Object,Double>			tcQuantity;
	@FXML
	private GridPane							gpContainer;
	@FXML
	private TextField							tfFilter;
	@FXML
	private TextField							tfQuantityForTable;
	@FXML
	private TextField							tfNapomena;
	@FXML
	private TextField							tfQuantity;
	@FXML
	private ComboBox<Department>				cbOtpremnoOdeljenje;
	@FXML
	private ComboBox<Department>				cbPrijemnoOdeljenje;
	// @formatter:on

	@Override
	public void setParameter(HashMap<String,Object> parameter)
	{
		// Read first because both branches below and every handler use it for the connection and
		// for alerts.
		controller = (ScreensController) parameter.get("controller");

		// Edit mode: if the prijemnica parameter is missing, dereferencing it throws
		// NullPointerException and control drops into the new-document branch.
		try
		{
			prijemnica = (Document) parameter.get("prijemnica");
			dtpDate.setValue(Settings.fromDate(prijemnica.getDate()));
			tfNapomena.setText(prijemnica.getNote());

			// This passes the combo's current selection, read before
			// loadOtpremniDepartmentComboBox fills the combos further down.
			prijemnicaList = DocumentDetails.getFilteredList("", prijemnica,
					cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem(), controller);

			loadTable();
		}
		catch (NullPointerException e)
		{
			// New pair: both documents get ID -1, and actionSave treats that as not yet stored, so
			// it takes the insert branch.
			otpremnica = new Document();
			otpremnica.setDocumentID(new Long(-1));
			dtpDate.setValue(Settings.fromDate(new Date()));
			tfNapomena.setText("");

			prijemnica = new Document();
			prijemnica.setDocumentID(new Long(-1));
			dtpDate.setValue(Settings.fromDate(new Date()));
			tfNapomena.setText("");

		}

		// Each keystroke replaces the product list in gpContainer; populateFilterList also clears
		// the pane's children itself.
		tfFilter.textProperty().addListener((observable,oldValue,newValue) -> {
			if (gpContainer.getChildren().size() > 1)
			{
				gpContainer.getChildren().remove(1);
			}

			gpContainer.add(populateFilterList(newValue),0,0);
		});

		// Runs before the listener below is attached, so the placeholder selection made while
		// loading does not trigger loadPrijemniDepartmentComboBox.
		loadOtpremniDepartmentComboBox();

		// Whenever the sending department changes, the receiving combo is rebuilt without that
		// department.
		cbOtpremnoOdeljenje.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<Department>()
				{
					@Override
					public void changed(ObservableValue<? extends Department> observable,
							Department oldValue, Department newValue)
					{
						loadPrijemniDepartmentComboBox(newValue);
					}
				});

		// DOWN moves focus from the filter into the product list and selects its first entry, but
		// only when a non-empty list exists.
		tfFilter.addEventHandler(KeyEvent.KEY_PRESSED,new EventHandler<KeyEvent>()
		{
			@Override
			public void handle(KeyEvent event)
			{
				if (event.getCode() == KeyCode.DOWN & list != null
						&& !list.getItems().isEmpty())
				{
					list.requestFocus();
					list.getSelectionModel().select(0);
				}
			}
		});

		// Each parameter set starts with no pending deletions.
		deletedItems.clear();

		tfFilter.requestFocus();

		// Quantity entry for a freshly picked row: UP and DOWN step the number by 1.0, so 4.0
		// becomes 5.0 or 3.0; ENTER commits it to the selected row and returns focus to an emptied
		// filter.
		tfQuantity.setOnKeyPressed(keyValue -> {
			switch (keyValue.getCode())
			{
				case UP:
					tfQuantity.setText(
							String.valueOf(Double.parseDouble(tfQuantity.getText()) + 1.0));
					break;
				case DOWN:
					tfQuantity.setText(
							String.valueOf(Double.parseDouble(tfQuantity.getText()) - 1.0));
					break;
				case ENTER:
					if (table.getSelectionModel().getSelectedItem() != null)
					{
						editQuantity(tfQuantity.getText());
						tfQuantity.setText("");
						tfFilter.setText("");
						tfFilter.requestFocus();
						// editQuantity has already moved the selection to the next row; clearing
						// it here means the next pick starts with no selection.
						table.getSelectionModel().clearSelection();
						keyValue.consume();
					}
					break;
				default:
					break;
			}
		});

		// ENTER on a selected row swaps tfQuantity for tfQuantityForTable so the quantity of an
		// existing row can be changed.
		table.setOnKeyPressed(new EventHandler<KeyEvent>()
		{
			@Override
			public void handle(KeyEvent t)
			{
				if (t.getCode() == KeyCode.ENTER
						& table.getSelectionModel().getSelectedItem() != null)
				{
					tfQuantity.setVisible(false);
					tfQuantityForTable.setVisible(true);
					tfQuantityForTable.requestFocus();
				}
			}
		});

		// ENTER commits to the selected row and editQuantity advances the selection, so quantities
		// can be typed row after row; UP or DOWN hands focus back to the table.
		tfQuantityForTable.setOnKeyPressed(new EventHandler<KeyEvent>()
		{
			@Override
			public void handle(KeyEvent t)
			{
				if (t.getCode() == KeyCode.ENTER
						& table.getSelectionModel().getSelectedItem() != null)
				{
					editQuantity(tfQuantityForTable.getText());
					tfQuantityForTable.setText("");
				}

				if (t.getCode() == KeyCode.UP || t.getCode() == KeyCode.DOWN)
				{
					table.requestFocus();
				}
			}
		});

		// For program kinds 4, 0 and 6, the default stylesheets are replaced by the trgovina set.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {

			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");

		}
	}

	@Override
	public HashMap<String,Object> getParameter()
	{
		return null;
	}

	@Override
	public int getModalResult()
	{
		return modalResult;
	}

	@Override
	public void setModalResult(int modalResult)
	{
		this.modalResult = modalResult;
	}

	@SuppressWarnings("unchecked")
	public void initialize()
	{
		// One factory instance formats and edits every cell of tcQuantity.
		DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2,true);

		tcCode.setCellValueFactory(new PropertyValueFactory<DocumentDetails,String>("ProductCode"));
		tcName.setCellValueFactory(new PropertyValueFactory<DocumentDetails,String>("ProductName"));
		// Each barcode cell looks up its value in the database by product ID and exposes the
		// bean's BarCode property; a NoSuchMethodException leaves the cell empty.
		tcBarCode.setCellValueFactory(
				new Callback<CellDataFeatures<DocumentDetails,String>,ObservableValue<String>>()
				{
					@Override
					public ObservableValue<String> call(
							CellDataFeatures<DocumentDetails,String> param)
					{
						try
						{
							return JavaBeanStringPropertyBuilder.create().bean(Barcode.getBarCodeObject(
									param.getValue().getProductID(),
									controller.getSettings().getConnection())).name("BarCode")
											.build();
						} catch (NoSuchMethodException e)
						{
							return null;
						}
					}
				});
		tcQuantity.setCellValueFactory(new PropertyValueFactory<Object,Double>("Quantity"));
		tcQuantity.setCellFactory((Callback) cellFactory);
		// Writes an edited value straight into the row at the edited position; the value reaches
		// the database only in actionSave.
		tcQuantity.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Object,Double>>()
		{
			@Override
			public void handle(TableColumn.CellEditEvent<Object,Double> t)
			{
				((DocumentDetails) t.getTableView().getItems().get(t.getTablePosition().getRow()))
						.setQuantity(t.getNewValue());
			}
		});
	}

	@FXML
	public void actionClose(ActionEvent event)
	{
		// The cancel result tells the caller that nothing was saved; this path writes nothing to
		// the database.
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	public void actionSave(ActionEvent event)
	{
		try
		{
			// A positive ID marks an existing pair: only the headers are updated, and the
			// otpremnica is found as the parent of the prijemnica.
			if (prijemnica.getDocumentID() > 0)
			{
				// The total is quantity times price summed over all rows, so 2 x 10 plus 3 x 5
				// gives 35, and it stays 0 with no rows; the same value is stored as both sum and
				// discounted sum.
				double sum = 0;
				for (DocumentDetails documentDetails : table.getItems())
				{
					sum += documentDetails.getQuantity() * documentDetails.getPrice();
				}

				prijemnica.setSysDTEdit(new Date());
				prijemnica.setNote(tfNapomena.getText());
				prijemnica.setSum(sum);
				prijemnica.setSumWithDiscount(sum);
				prijemnica.update(controller);

				// Loading the parent here also makes otpremnica non-null, so the detail loops
				// below mirror changes into it.
				otpremnica = Document.getByID(
						DocumentRelationship.getParentID(prijemnica.getDocumentID(), controller),
						controller.getSettings().getConnection());
				otpremnica.setNote(tfNapomena.getText());
				otpremnica.setSum(sum);
				otpremnica.setSumWithDiscount(sum);
				otpremnica.update(controller);
			}
			else
			{
				// za prijemnicu
				prijemnica.setDocumentTypeID(DocumentType.getByCode("IP", controller.getSettings().getConnection()).getDocumentTypeID());
				prijemnica.setDocumentStatusID(1);
				prijemnica.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());

				// Placeholder ID -1 means no department was chosen; returning here leaves nothing
				// written.
				if ((cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem()).getDepartmentID() == -1)
				{
					controller.alert("Obavestenje","Morate odabrati odeljenje",
							rootPane.getScene().getWindow());
					return;
				}

				// The receipt takes its department from cbPrijemnoOdeljenje, while the shipment
				// below takes it from cbOtpremnoOdeljenje.
				prijemnica.setDepartmentID(cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID());

				// The number is drawn per document type and point of sale before anything is
				// inserted.
				prijemnica.setNumber(Document.getNextNumber(prijemnica.getDocumentTypeID(),
						prijemnica.getPointOfSaleID(), controller));

				double sum = 0;
				for (DocumentDetails documentDetails : table.getItems())
				{
					sum += documentDetails.getQuantity() * documentDetails.getPrice();
				}
				prijemnica.setSum(sum);
				prijemnica.setSumWithDiscount(sum);
				prijemnica.setYear(Year.now().getValue());
				prijemnica.setDate(new Date());
				prijemnica.setDeliveryDate(new Date());
				prijemnica.setCurrencyDate(new Date());
				prijemnica.setNote(tfNapomena.getText());
				// The place comes from the city of the controller object's address; both documents
				// get the same place and work day.
				prijemnica.setPlace(Address.getByID(controller.getObject().getAddressID(),
						controller.getSettings().getConnection()).getCity());
				prijemnica.setWorkDayID(WorkDay
						.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection())
						.getWorkDayID());
				prijemnica.setSysDTCreated(new Date());
				prijemnica.setSysUserAddID(controller.getUser().getUserID());

				// za otpremnicu
				otpremnica.setDocumentTypeID(DocumentType.getByCode("IO", controller.getSettings().getConnection()).getDocumentTypeID());
				otpremnica.setDocumentStatusID(1);
				otpremnica.setPointOfSaleID(controller.getPointOfSale().getPointOfSaleID());

				// This second check covers the other combo, so both combos must hold a real
				// department before any insert.
				if ((cbPrijemnoOdeljenje.getSelectionModel().getSelectedItem()).getDepartmentID() == -1)
				{
					controller.alert("Obavestenje","Morate odabrati odeljenje",
							rootPane.getScene().getWindow());
					return;
				}

				otpremnica.setDepartmentID(cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID());

				otpremnica.setNumber(Document.getNextNumber(otpremnica.getDocumentTypeID(),
						otpremnica.getPointOfSaleID(), controller));
				otpremnica.setSum(sum);
				otpremnica.setSumWithDiscount(sum);
				otpremnica.setYear(Year.now().getValue());
				otpremnica.setDate(new Date());
				otpremnica.setDeliveryDate(new Date());
				otpremnica.setCurrencyDate(new Date());
				otpremnica.setNote(tfNapomena.getText());
				otpremnica.setPlace(Address.getByID(controller.getObject().getAddressID(),
						controller.getSettings().getConnection()).getCity());
				otpremnica.setWorkDayID(WorkDay
						.getFromDb(controller.getPointOfSale(), controller.getSettings().getConnection())
						.getWorkDayID());
				otpremnica.setSysDTCreated(new Date());
				otpremnica.setSysUserAddID(controller.getUser().getUserID());

				// otpremnica is inserted first so its ID can become the parent; a negative ID from
				// either insert is raised as an SQLException and handled below.
				long otp = otpremnica.insert(controller);
				long pri = prijemnica.insert(controller);
				if (otp < 0 || pri < 0)
				{
					throw new SQLException("Dokument nije upisan");
				}

				// Links the pair with otpremnica as parent and prijemnica as child; the edit
				// branch relies on this link through DocumentRelationship.getParentID.
				DocumentRelationship documentRelationship = new DocumentRelationship();
				documentRelationship.setDocumentParentID(otp);
				documentRelationship.setDocumentChildID(pri);
				documentRelationship.setActive(true);
				documentRelationship.setRelationshipTypeID(4);

				documentRelationship.setSysDTCreated(new Date());
				documentRelationship.setSysUserAddID(controller.getUser().getUserID());

				documentRelationship.insert(controller.getSettings().getConnection());
			}
		} catch (SQLException e)
		{
			// Any SQL failure in the header block shows an alert and leaves the dialog open with
			// its result unchanged.
			e.printStackTrace();
			controller.alert("Greska", "Dokument nije sacuvan", rootPane.getScene().getWindow());
			return;
		}

		// Queued deletions and all detail writes run after the header block; a failed header save
		// returns before them.
		for (int i = 0; i < deletedItems.size(); i++)
		{
			// Each removed row is deleted, together with every otpremnica row for the same product
			// ID, so the rows of both documents stay in step.
			deletedItems.get(i).delete(controller.getSettings().getConnection());
			if (otpremnica != null)
			{
				for (DocumentDetails dd : DocumentDetails.getObeservableList(
						otpremnica.getDocumentID(),controller.getSettings().getConnection()))
				{
					if (deletedItems.get(i).getProductID() == dd.getProductID())
					{
						dd.delete(controller.getSettings().getConnection());
					}
				}
			}
		}

		// Rows with a positive document ID already exist: they are updated, and their quantity is
		// copied to otpremnica rows for the same product.
		for (DocumentDetails documentDetails : table.getItems())
		{
			if (documentDetails.getDocumentID() > 0)
			{
				documentDetails.update(controller);

				if (otpremnica != null)
				{
					for (DocumentDetails dd : DocumentDetails.getObeservableList(
							otpremnica.getDocumentID(),controller.getSettings().getConnection()))
					{
						if (documentDetails.getProductID() == dd.getProductID())
						{
							dd.setQuantity(documentDetails.getQuantity());
							dd.update(controller);
						}
					}
				}
			}
			else
			{
				// New rows are inserted twice from the same object, first under otpremnica and
				// then retargeted to prijemnica, so each document gets its own copy; unit and VAT
				// are both set to ID 1.
				if (otpremnica != null)
				{
					documentDetails.setDocumentID(otpremnica.getDocumentID());
					documentDetails.setPriceWithDiscount(documentDetails.getPrice());
					documentDetails.setPrice(documentDetails.getPrice());
					documentDetails.setSysDTCreated(new Date());
					documentDetails.setSysUserAddID(otpremnica.getSysUserAddID());
					documentDetails.setUnitID(1);
					documentDetails.setVatID(1);
					documentDetails.insert(controller.getSettings().getConnection());
				}

				if (prijemnica != null)
				{
					documentDetails.setDocumentID(prijemnica.getDocumentID());
					documentDetails.setPriceWithDiscount(documentDetails.getPrice());
					documentDetails.setPrice(documentDetails.getPrice());
					documentDetails.setSysDTCreated(new Date());
					documentDetails.setSysUserAddID(prijemnica.getSysUserAddID());
					documentDetails.setUnitID(1);
					documentDetails.setVatID(1);
					documentDetails.insert(controller.getSettings().getConnection());
				}
			}
		}

		// The OK result is set only after every header and detail write has run.
		modalResult = ScreensController.MODAL_RESULT_OK;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	public void actionRemove(ActionEvent event)
	{
		// Only stored rows are queued for deletion; a row added in this session is simply dropped
		// from the table.
		if (table.getSelectionModel().getSelectedItem() != null)
		{
			if (table.getSelectionModel().getSelectedItem().getDocumentID() > 0)
			{
				deletedItems.add(table.getSelectionModel().getSelectedItem());
			}
			table.getItems().remove(table.getSelectionModel().getSelectedItem());
		}
	}

	/**
	 * Builds the product list for the filter text and leaves out any product whose code is already
	 * a table row: with code A12 in the table, results A12 and A13 show only A13. An empty result
	 * hides the container and returns an empty list.
	 */
	private ListView<DocumentDetails> populateFilterList(String filterText)
	{
		gpContainer.getChildren().clear();
		list = new ListView<DocumentDetails>();

		ObservableList<DocumentDetails> listFromDb = DocumentDetails.getFilteredListInternaOtpremnica(
				filterText,prijemnica,controller);

		if (!table.getItems().isEmpty())
		{
			for (DocumentDetails ddTable : table.getItems())
			{
				Iterator<DocumentDetails> iter = listFromDb.listIterator();
				while (iter.hasNext())
				{
					DocumentDetails candidate = iter.next();
					if (ddTable.getProductCode().equals(candidate.getProductCode()))
					{
						iter.remove();
					}
				}
			}
		}

		if (listFromDb.isEmpty())
		{
			gpContainer.setVisible(false);
			return list;
		}

		list.getItems().addAll(listFromDb);
		gpContainer.setVisible(true);

		list.setOnKeyPressed(new EventHandler<KeyEvent>()
		{
			// Captured when the handler is created; it belongs to this list, which is replaced on
			// the next filter change.
			MultipleSelectionModel<DocumentDetails> selected = list.getSelectionModel();

			public void handle(KeyEvent event)
			{
				if (event.getCode() == KeyCode.ENTER)
				{
					// A pick needs a real sending department because stock and price are read for
					// it.
					if (cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem()
							.getDepartmentID() == -1)
					{
						controller.alert("Obavestenje","Morate odabrati odeljenje",
								rootPane.getScene().getWindow());
						tfFilter.setText("");
						gpContainer.setVisible(false);
						return;
					}

					psd = list.getSelectionModel().getSelectedItem();

					// Shows the sending department's current stock as the suggested quantity; the
					// row's quantity is set only when ENTER is pressed in tfQuantity.
					tfQuantity.setText("" + Product.getCurrentStock(psd.getProductID(),
							cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID(),
							controller.getSettings().getConnection()));

					psd.setPrice(
							Product.getCurrentPrice(
									psd.getProductID(),cbOtpremnoOdeljenje.getSelectionModel()
											.getSelectedItem().getDepartmentID(),
									false,controller.getSettings().getConnection()));

					psd.setPriceWithDiscount(psd.getPrice());

					// The contains check keeps a product that is picked again from being added
					// twice; the existing row is selected instead.
					if (!table.getItems().contains(psd))
					{
						table.getItems().add(psd);
					}

					table.getSelectionModel().select(psd);
					int index = table.getItems().indexOf(psd);
					table.getFocusModel().focus(index);

					// Removing from listFromDb does not change the ListView, which received its
					// own copy of the items through addAll.
					listFromDb.remove(psd);

					tfQuantityForTable.setVisible(false);
					tfQuantity.setVisible(true);
					tfQuantity.requestFocus();
					gpContainer.setVisible(false);
					tfFilter.setText("");
				}

				// UP on the first entry returns focus to the filter field.
				if (event.getCode() == KeyCode.UP
						& selected.getSelectedIndex() == 0)
				{
					tfFilter.requestFocus();
				}
			}
		});
		// A double-click repeats the ENTER path, except that it does not trim listFromDb.
		list.setOnMouseClicked(new EventHandler<MouseEvent>()
		{
			@Override
			public void handle(MouseEvent event)
			{
				if (event.getClickCount() == 2)
				{
					if (cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem()
							.getDepartmentID() == -1)
					{
						controller.alert("Obavestenje","Morate odabrati odeljenje",
								rootPane.getScene().getWindow());
						tfFilter.setText("");
						gpContainer.setVisible(false);
						return;
					}
					psd = list.getSelectionModel().getSelectedItem();

					tfQuantity.setText("" + Product.getCurrentStock(psd.getProductID(),
							cbOtpremnoOdeljenje.getSelectionModel().getSelectedItem().getDepartmentID(),
							controller.getSettings().getConnection()));

					psd.setPrice(
							Product.getCurrentPrice(
									psd.getProductID(),cbOtpremnoOdeljenje.getSelectionModel()
											.getSelectedItem().getDepartmentID(),
									false,controller.getSettings().getConnection()));

					psd.setPriceWithDiscount(psd.getPrice());

					if (!table.getItems().contains(psd))
					{
						table.getItems().add(psd);
					}

					table.getSelectionModel().select(psd);
					int index = table.getItems().indexOf(psd);
					table.getFocusModel().focus(index);

					tfQuantityForTable.setVisible(false);
					tfQuantity.setVisible(true);
					tfQuantity.requestFocus();
					gpContainer.setVisible(false);
					tfFilter.setText("");
				}
			}
		});
		return list;
	}

	/**
	 * Parses the text into the selected row's quantity and moves the selection one row down; text
	 * that cannot be parsed, such as "" or "abc", sets 0.0 and keeps the selection. The table is
	 * refreshed in both cases.
	 */
	private void editQuantity(String number)
	{
		try
		{
			table.getSelectionModel().getSelectedItem().setQuantity(Double.parseDouble(number));
			table.getSelectionModel()
					.select(table.getSelectionModel().getSelectedIndex() + 1);
		} catch (NumberFormatException e)
		{
			table.getSelectionModel().getSelectedItem().setQuantity(0.0);
		}
		table.refresh();
	}

	/**
	 * Fills both combos with one shared placeholder of ID -1 followed by the object's departments,
	 * and selects the placeholder in each; saving and picking treat -1 as no choice.
	 */
	private void loadOtpremniDepartmentComboBox()
	{
		cbOtpremnoOdeljenje.getItems().clear();
		cbPrijemnoOdeljenje.getItems().clear();

		Department department = new Department();
		department.setDepartmentID(-1);
		department.setName("Sva odeljenja");

		cbOtpremnoOdeljenje.getItems().add(department);
		cbPrijemnoOdeljenje.getItems().add(department);
		departmentList = Department.getList(controller.getObject(),
				controller.getSettings().getConnection());

		for (Department depart : departmentList)
		{
			cbOtpremnoOdeljenje.getItems().add(depart);
			cbPrijemnoOdeljenje.getItems().add(depart);
		}

		cbOtpremnoOdeljenje.getSelectionModel().select(department);
		cbPrijemnoOdeljenje.getSelectionModel().select(department);
	}

	/**
	 * Rebuilds cbPrijemnoOdeljenje from departmentList without the sending department: with
	 * departments 3, 5 and 7 and sender 5, it holds the placeholder, 3 and 7. A placeholder sender
	 * keeps all of them, and the placeholder is selected when the list is non-empty.
	 */
	private void loadPrijemniDepartmentComboBox(Department dep)
	{
		cbPrijemnoOdeljenje.getItems().clear();

		Department department = new Department();
		department.setDepartmentID(-1);
		department.setName("Sva odeljenja");

		cbPrijemnoOdeljenje.getItems().add(department);

		for (Department depart : departmentList)
		{
			if (dep.getDepartmentID() == -1)
				cbPrijemnoOdeljenje.getItems().add(depart);
			else if (dep.getDepartmentID() != depart.getDepartmentID())
			{
				cbPrijemnoOdeljenje.getItems().add(depart);
			}

			cbPrijemnoOdeljenje.getSelectionModel().select(department);
		}
	}

	/**
	 * Clears the previous item list, then installs prijemnicaList itself as the table's items, so
	 * adding and removing rows acts on that list.
	 */
	private void loadTable()
	{
		table.getItems().clear();
		table.setItems(prijemnicaList);
	}
}
