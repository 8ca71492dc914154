/*
 * Runs a dialog for entering or editing one inventory count (popis) for a single department,
 * keeping the rows in an in-memory list and mirroring them into a temporary database table.
 * setParameter must run first: it takes the document, screen controller, department and any
 * earlier rows, loads the department's products into an autocomplete combo, creates the temp table
 * and fills the list either from the earlier rows or from the saved document. The user adds rows
 * by product plus quantity (Enter in the quantity field) or by a whole product group, and edits
 * the counted quantity in the table, which recomputes the differences. Saving writes the header
 * and all rows, then empties the temp table; closing, by button or window, empties it without
 * saving. listPopisDetailes is the one list behind the table, and refreshTable renumbers it and
 * clears the input fields after every change.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import rs.dorvenor.backoffice.gui.AutoCompleteComboBoxListenerPopis;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.document.Popis;
import rs.dorvenor.master.dal.document.PopisDetailes;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductGroup;
import rs.dorvenor.master.dal.product.ProductGroupDetaile;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

import tornadofx.control.DateTimePicker;

public class PopisRadniDetailesControllerTrgovina implements DialogController {
	/**
	 * Set in setParameter; every database call takes its connection from this controller's
	 * settings, so no handler may run before setParameter.
	 */
	ScreensController controller;

	rs.dorvenor.master.dal.Object sviObjekti = new rs.dorvenor.master.dal.Object(-1,
			"Svi objekti");
	Department svaOdeljenja = new Department(-1, "Sva odeljenja");
	/**
	 * Stays 0 until actionSave or actionClose sets OK or CANCEL; the caller reads it through
	 * getModalResult.
	 */
	int modalResult;
	/**
	 * Document header; a documentID above zero means it already exists in the database, which
	 * decides between the update and insert paths on save.
	 */
	Popis p;
	/**
	 * Kept in step with the table selection by the listener set in initialize; actionDelete uses
	 * its Broj to find the row.
	 */
	PopisDetailes selectedPopisDetailes;
	Department department;
	AutoCompleteComboBoxListenerPopis<Product> cbProductAutoComplete;
	/**
	 * Backing list shown by the table; setParameter may replace it with the saved rows of an
	 * existing document.
	 */
	ObservableList<PopisDetailes> listPopisDetailes = FXCollections
			.observableArrayList();
	/**
	 * Earlier rows passed in by the caller; may be null or empty, and then nothing is copied.
	 */
	ObservableList<PopisDetailes> listaPrethodnihPopisa;
	/**
	 * Same order as the cbProduct items, so the index returned by the autocomplete listener
	 * indexes straight into this list.
	 */
	ArrayList<Product> productList;
	/**
	 * Rows removed from the table, held until save deletes the ones that already have a database
	 * ID.
	 */
	ArrayList<PopisDetailes> deletePopisDetailes = new ArrayList<PopisDetailes>();
	/**
	 * Static row counter, so it is shared by all instances; refreshTable resets it to 1 before
	 * numbering.
	 */
	static int BROJ;

	@FXML
	private BorderPane rootPane;
	@FXML
	private GridPane gridPaneTop;
	@FXML
	private TextField tfQuantity;
	@FXML
	private DateTimePicker dpDateFrom;
	@FXML
	private ComboBox<rs.dorvenor.master.dal.Object> cbObject;
	@FXML
	private ComboBox<Department> cbDepartment;
	@FXML
	private ComboBox<Product> cbProduct;
	@FXML
	private ComboBox<String> cbSabiranjeArtikla;
	@FXML
	private ComboBox<ProductGroup> cbVrstaSravnjenja;

	/***** Centar aplikacije *****/
	@FXML
	private TableView<PopisDetailes> table;
	@FXML
	private TableColumn<PopisDetailes, LocalDateTime> tcDate;
	@FXML
	private TableColumn<PopisDetailes, Long> tcBroj;
	@FXML
	private TableColumn<PopisDetailes, String> tcBarcode;
	@FXML
	private TableColumn<PopisDetailes, String> tcProductName;
	@FXML
	private TableColumn<PopisDetailes, Double> tcPocetnoStanje;
	@FXML
	private TableColumn<PopisDetailes, Double> tcUlazi;
	@FXML
	private TableColumn<PopisDetailes, Double> tcIzlazi;
	@FXML
	private TableColumn<PopisDetailes, Double> tcProdaja;
	@FXML
	private TableColumn<PopisDetailes, Double> tcStanje;
	@FXML
	private TableColumn<Object, Double> tcPopisanaKolicina;
	@FXML
	private TableColumn<PopisDetailes, Double> tcCena;
	@FXML
	private TableColumn<PopisDetailes, Double> tcRazlikaKol;
	@FXML
	private TableColumn<PopisDetailes, Double> tcRazlikaFin;
	@FXML
	private TableColumn<PopisDetailes, String> tcUser;

	/********************* Dugme ************************/
	@FXML
	private Button btnSave, btnClose, btnDelete, btnAddInventory;

	/********************
	 * Pozivanje parametra
	 ***************************/
	@Override
	public void setParameter(HashMap<String, Object> parameter) {

		// Expected keys: "popis", "controller", "department" and "listaPrethodnihPopisa"; a
		// missing controller or department fails on first use below.
		p = (Popis) parameter.get("popis");
		controller = (ScreensController) parameter.get("controller");
		// VrstaPrograma
		if (controller.getVrstaPrograma() == 4
				|| controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add(
					"rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}
		department = (Department) parameter.get("department");
		listaPrethodnihPopisa = (ObservableList<PopisDetailes>) parameter
				.get("listaPrethodnihPopisa");
		dpDateFrom.setValue(LocalDate.now());

		// Ucitavanje artikala u cbProduct
		productList = Product.getListByDepartment(
				department.getDepartmentID(), controller.getSettings()
						.getConnection());
		cbProduct.setItems(FXCollections.observableArrayList(productList));
		// The listener links the product combo to tfQuantity; actionAddInventory asks it for the
		// selected index.
		cbProductAutoComplete = new AutoCompleteComboBoxListenerPopis<Product>(
				cbProduct, tfQuantity,
				ScreensController.COMBOBOX_PRODUCT_CODE_BARCODE);

		// Kreiranje TEMP_PopisDetailes
		PopisDetailes.createTempTable(controller.getSettings().getConnection());
		((Stage) rootPane.getScene().getWindow()).setOnCloseRequest(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent event) {
				PopisDetailes.emptyTempTable(department.getDepartmentID(), PopisRadniControllerTrgovina.TYPE,
						controller.getSettings().getConnection());

			}
		});

		// Ubacivanje prethodnih popisa u listu
		if (listaPrethodnihPopisa != null && listaPrethodnihPopisa.size() > 0) {
			try {
				for (PopisDetailes popisDetailes : listaPrethodnihPopisa) {
					popisDetailes.refreshPopis(department, controller);
					listPopisDetailes.add(popisDetailes);
				}
			} catch (SQLException | NullPointerException e) {
				controller.alert("Obaveštenje",
						"Neuspešno čitanje iz baze " + e.getMessage(),
						rootPane.getScene().getWindow());
			}
			refreshTable();
		}

		// For a saved document the list is replaced by its stored rows, and each is copied into
		// the temp table; a failed copy is only printed and loading continues.
		if (p.getDocumentID() > 0) {
			listPopisDetailes = PopisDetailes.getlist(p, controller);
			for (int i = 0; i < listPopisDetailes.size(); i++) {
				try {
					listPopisDetailes.get(i).insertIntoTemp(PopisRadniControllerTrgovina.TYPE,
							controller.getSettings().getConnection());
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			refreshTable();
		}
		// Index 0 means rows are not summed and 1 means they are; with nothing selected the index
		// is -1, which the add logic treats like index 0.
		cbSabiranjeArtikla.setItems(FXCollections.observableArrayList(
				"Sabiranje artikla: Ne", "Sabiranje artikla: Da"));
		cbVrstaSravnjenja.setItems(ProductGroup.getList(2, controller
				.getSettings().getConnection()));
		// Leaves only the product combo and quantity field in the Tab order, for fast keyboard
		// entry.
		setFalseFocusTraversable();

		cbProduct.requestFocus();

	}

	/****************** Inicijalizacija ***********************/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void initialize() {
		// The delete button is enabled only while a row is selected.
		table.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<PopisDetailes>() {
					@Override
					public void changed(
							ObservableValue<? extends PopisDetailes> observable,
							PopisDetailes oldValue, PopisDetailes newValue) {
						if (newValue == null)
							btnDelete.setDisable(true);
						else
							btnDelete.setDisable(false);

						selectedPopisDetailes = (table
								.getSelectionModel().getSelectedItem());
					}
				});
		// Kreiranje cellFactory-a za DOUBLE sa fokusom
		DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);
		/********** Kolone koje su VIDLJIVE *************************/
		tcBroj.setCellValueFactory(new PropertyValueFactory("Broj"));
		// Shows the row number with a trailing dot, e.g. 3 as "3.".
		tcBroj.setCellFactory(column -> {
			return new TableCell<PopisDetailes, Long>() {
				@Override
				protected void updateItem(Long item, boolean empty) {
					super.updateItem(item, empty);
					if (item == null || empty) {
						setText(null);
					} else {
						setText(item + ".");
					}
				}
			};
		});

		tcDate.setCellValueFactory(new PropertyValueFactory("dateTime"));
		Settings.makeHeaderWrappable(tcDate);
		tcDate.setCellFactory(column -> {
			return new TableCell<PopisDetailes, LocalDateTime>() {
				@Override
				protected void updateItem(LocalDateTime item, boolean empty) {
					super.updateItem(item, empty);
					if (item == null || empty) {
						setText(null);
					} else {
						setText(item
								.format(Settings.getLocalDateTimeFromatter()));
					}
				}
			};
		});

		tcBarcode.setCellValueFactory(new PropertyValueFactory("Barcode"));
		Settings.makeHeaderWrappable(tcBarcode);
		tcProductName.setCellValueFactory(new PropertyValueFactory(
				"ProductName"));
		tcPocetnoStanje.setCellValueFactory(new PropertyValueFactory(
				"PocetnoStanje"));
		Settings.makeHeaderWrappable(tcPocetnoStanje);
		// Quantity columns format with three decimals; price and money difference columns use two.
		tcPocetnoStanje.setCellFactory(getCallBack(3));

		tcUlazi.setCellValueFactory(new PropertyValueFactory("Ulazi"));
		tcUlazi.setCellFactory(getCallBack(3));

		tcIzlazi.setCellValueFactory(new PropertyValueFactory("Izlazi"));
		tcIzlazi.setCellFactory(getCallBack(3));

		tcProdaja.setCellValueFactory(new PropertyValueFactory("Prodaja"));
		tcProdaja.setCellFactory(getCallBack(3));

		tcStanje.setCellValueFactory(new PropertyValueFactory("Stanje"));
		tcStanje.setCellFactory(getCallBack(3));

		tcPopisanaKolicina.setCellValueFactory(new PropertyValueFactory(
				"PopisanaKolicina"));
		tcPopisanaKolicina.setCellFactory(cellFactory);
		Settings.makeHeaderWrappable(tcPopisanaKolicina);
		// After an edit, the difference is counted minus expected stock and its value is that
		// difference times price; e.g. counted 8, stock 10, price 150 gives -2 and -300. The row
		// is written to the temp table and the table redrawn.
		tcPopisanaKolicina.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Object, Double>>() {
							@Override
							public void handle(
									TableColumn.CellEditEvent<Object, Double> t) {
								PopisDetailes pd = (PopisDetailes) t
										.getTableView().getItems()
										.get(t.getTablePosition().getRow());
								// The new value goes through a string before parsing, so a null
								// value would give the text "null" and a NumberFormatException.
								pd.setPopisanaKolicina(Double.parseDouble(t
										.getNewValue() + ""));
								pd.setRazlikaKolicina(pd.getPopisanaKolicina()
										- pd.getStanje());
								pd.setRazlikaFinansije(pd.getRazlikaKolicina()
										* pd.getCena());
								pd.updateTemp(controller.getSettings()
										.getConnection());
								
								t.getTableColumn().getTableView().refresh();
							}
						});

		tcCena.setCellValueFactory(new PropertyValueFactory("Cena"));
		tcCena.setCellFactory(getCallBack(2));

		tcRazlikaKol.setCellValueFactory(new PropertyValueFactory(
				"RazlikaKolicina"));
		tcRazlikaKol.setCellFactory(getCallBack(3));
		Settings.makeHeaderWrappable(tcRazlikaKol);

		tcRazlikaFin.setCellValueFactory(new PropertyValueFactory(
				"RazlikaFinansije"));
		tcRazlikaFin.setCellFactory(getCallBack(2));
		Settings.makeHeaderWrappable(tcRazlikaFin);
		// Enter adds the row and sends focus back to the product combo; consuming the event stops
		// further handling of the key.
		tfQuantity.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.ENTER)) {
					event.consume();
					actionAddInventory();
					cbProduct.requestFocus();
				}

			}
		});

		tcUser.setCellValueFactory(new PropertyValueFactory("UserName"));
		Settings.makeHeaderWrappable(tcUser);

	}

	@FXML
	public void productGroupChange() {
		// Needs a selected group; a cleared selection makes getSelectedItem return null here.
		addProductGroup(cbVrstaSravnjenja.getSelectionModel()
				.getSelectedItem().getProductGroupID());

	}

	/************* Snimanje popisa ***************/
	@FXML
	public void actionSave(ActionEvent event) {
		try {
			// Existing document: update the header, delete removed rows that have a database ID,
			// update rows that have one and insert the rest under this document's ID.
			if (p.getDocumentID() > 0) {
				p.update(PopisRadniControllerTrgovina.TYPE,controller);
				for (int j = 0; j < deletePopisDetailes.size(); j++) {
					// Rows added and removed in this session have no positive ID, so they are
					// simply dropped.
					if (deletePopisDetailes.get(j).getPopisDetailesID() > 0) {
						deletePopisDetailes.get(j).delete(
								controller.getSettings().getConnection());
					}
				}
				for (int i = 0; i < listPopisDetailes.size(); i++) {
					if (listPopisDetailes.get(i).getPopisDetailesID() > 0) {
						listPopisDetailes.get(i).update(controller);
					} else {
						listPopisDetailes.get(i).setDocumentID(
								p.getDocumentID());
						listPopisDetailes.get(i).insert(controller);
					}
				}
			} else {
				// New document: the header is inserted first so p carries the new documentID that
				// each row is then stamped with.
				p.insert(PopisRadniControllerTrgovina.TYPE,controller);
				for (PopisDetailes popisDetailes : listPopisDetailes) {
					popisDetailes.setDocumentID(p.getDocumentID());
					popisDetailes.insert(controller);
				}
			}

			// The temp table is emptied only after every write succeeds; on an SQLException the
			// dialog stays open and the temp rows remain.
			PopisDetailes.emptyTempTable(department.getDepartmentID(), PopisRadniControllerTrgovina.TYPE,
					controller.getSettings().getConnection());

			modalResult = ScreensController.MODAL_RESULT_OK;
			((Stage) rootPane.getScene().getWindow()).close();

		} catch (SQLException e) {
			controller.alert("Obavestenje",
					"Neuspešno dodavanje/ažuriranje popisa", rootPane.getScene()
							.getWindow());

		}
	}

	/************* Dugme ZA ODABRANE ARTIKLE! ***************/

	@FXML
	public void actionAddInventory() {

		Product selectedProduct = null;
		// A negative index means no product is chosen, which leads to the alert below.
		int selectedProductIndexCB = cbProductAutoComplete.isItemSelected();
		if (selectedProductIndexCB >= 0) {
			selectedProduct = productList.get(selectedProductIndexCB);
			try {
				selectedProduct.getCurrentPrice(1L,
						controller.getSettings().getConnection());
				PopisDetailes popisDetailes = new PopisDetailes();
				popisDetailes.setUserID(controller.getUser().getUserID());
				popisDetailes.setDateTime(LocalDateTime.now());
				popisDetailes.setDepartmentID(department.getDepartmentID());
				popisDetailes.setProductID(selectedProduct.getProductID());
				// Empty or non-numeric text throws NumberFormatException, caught below, so no row
				// is added.
				popisDetailes.setPopisanaKolicina(Double.parseDouble(tfQuantity
						.getText()));
				// Fills the expected stock figures for this department before the row is listed or
				// merged.
				popisDetailes.refreshPopis(department, controller);
				// Without summing, a product already in the list gets a second, separate row.
				if (cbSabiranjeArtikla.getSelectionModel().getSelectedIndex() <= 0) {
					listPopisDetailes.add(popisDetailes);
				} else if (cbSabiranjeArtikla.getSelectionModel()
						.getSelectedIndex() == 1) {
					// With summing, the last row holding the same product is found, since the loop
					// does not stop at the first match.
					int index = -1;
					for (int i = 0; i < listPopisDetailes.size(); i++) {
						if (listPopisDetailes.get(i).getProductID() == selectedProduct
								.getProductID()) {
							index = i;
						}
					}
					if (index < 0) {
						listPopisDetailes.add(popisDetailes);
						popisDetailes.insertIntoTemp(PopisRadniControllerTrgovina.TYPE, controller
								.getSettings().getConnection());
					} else {
						// Merge example: existing row counted 5, new entry 3, so the new row
						// carries 8, gets a fresh time and figures, replaces the old row at that
						// index and updates the temp row.
						popisDetailes.setPopisanaKolicina(popisDetailes
								.getPopisanaKolicina()
								+ listPopisDetailes.get(index)
										.getPopisanaKolicina());
						popisDetailes.setDateTime(LocalDateTime.now());
						popisDetailes.refreshPopis(department, controller);
						listPopisDetailes.set(index, popisDetailes);
						popisDetailes.updateTemp(controller.getSettings()
								.getConnection());
					}
				}
			} catch (SQLException | NumberFormatException e) {
				controller.alert("Obaveštenje", "Neuspešno dodavanje: "
						+ e.getMessage(), rootPane.getScene().getWindow());

			}
		} else {
			controller.alert("Obaveštenje", "Morate odabrati artikal.",
					rootPane.getScene().getWindow());
		}
		// Runs even after an error, so the quantity field and product choice are cleared every
		// time.
		refreshTable();
	}

	/************** BRISANJE ARTIKLA FRON-TABELE  *******************/
	@FXML
	public void actionDelete(ActionEvent event) {
		if (table.getSelectionModel().getSelectedItem() != null) {
			for (int i = 0; i < listPopisDetailes.size(); i++) {
				// refreshTable numbers rows 1..n, so Broj is unique and at most one row matches.
				if (listPopisDetailes.get(i).getBroj() == selectedPopisDetailes
						.getBroj()) {
					selectedPopisDetailes.deleteFromTemp(controller
							.getSettings().getConnection());
					// Kept so actionSave can delete it from the database if it was already stored.
					deletePopisDetailes.add(selectedPopisDetailes);
					listPopisDetailes.remove(i);
				}
			}
		}
		refreshTable();
	}

	/*************** Zatvaranje prozora - Exit **********************/
	@FXML
	public void actionClose(ActionEvent event) {
		// Discards this session's temp rows; nothing entered is saved.
		PopisDetailes.emptyTempTable(department.getDepartmentID(), PopisRadniControllerTrgovina.TYPE,
				controller.getSettings().getConnection());
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	/**************** METODE KOJE SU PRIVATNE **********************/
	/*************************************************************
	 * SAMO OVA METODA SETUJE GLAVNU TABELU *
	 *************************************************************/

	private void refreshTable() {
		// Clearing the inputs here readies the form for the next product after every add, delete
		// or load.
		tfQuantity.setText("");
		cbProduct.getSelectionModel().clearSelection();
		cbProduct.getEditor().setText("");
		BROJ = 1;
		for (int i = 0; i < listPopisDetailes.size(); i++) {
			listPopisDetailes.get(i).setBroj(BROJ++);
		}
		// The table gets the list object itself, so later changes to it show in the table.
		table.setItems(listPopisDetailes);
	}

	
	@FXML
	private void loadDocumentList() {
		// Once refreshTable has run, the table items are listPopisDetailes itself, so this removes
		// the rows without touching the temp table or deletePopisDetailes.
		table.getItems().clear();
		int departmentID;
		try {
			departmentID = cbDepartment.getSelectionModel().getSelectedItem()
					.getDepartmentID();
			if (departmentID > 0)
				;
		} catch (NullPointerException e) {
			return;
		}
	}

	/**
	 * Adds every product of the group with counted quantity 0; in summing mode a product already
	 * listed keeps its earlier count, since 0 plus the existing quantity is that quantity.
	 */
	private void addProductGroup(int productGroupID) {
		ArrayList<Product> productsList = ProductGroupDetaile.getProductList(
				productGroupID, controller.getSettings().getConnection());
		for (Product product : productsList) {
			try {
				product.getCurrentPrice(1L,
						controller.getSettings().getConnection());
				PopisDetailes popisDetailes = new PopisDetailes();
				popisDetailes.setUserID(controller.getUser().getUserID());
				popisDetailes.setDateTime(LocalDateTime.now());
				popisDetailes.setDepartmentID(department.getDepartmentID());
				popisDetailes.setProductID(product.getProductID());
				popisDetailes.setPopisanaKolicina(0.0);
				popisDetailes.refreshPopis(department, controller);
				if (cbSabiranjeArtikla.getSelectionModel().getSelectedIndex() <= 0) {
					listPopisDetailes.add(popisDetailes);
				} else if (cbSabiranjeArtikla.getSelectionModel()
						.getSelectedIndex() == 1) {
					int index = -1;
					for (int i = 0; i < listPopisDetailes.size(); i++) {
						if (listPopisDetailes.get(i).getProductID() == product
								.getProductID()) {
							index = i;
						}
					}
					if (index < 0) {
						listPopisDetailes.add(popisDetailes);
					} else {
						popisDetailes.setPopisanaKolicina(popisDetailes
								.getPopisanaKolicina()
								+ listPopisDetailes.get(index)
										.getPopisanaKolicina());
						popisDetailes.setDateTime(LocalDateTime.now());
						popisDetailes.refreshPopis(department, controller);
						listPopisDetailes.set(index, popisDetailes);
					}

				}
				// Every row built here, merged or not, is inserted into the temp table.
				popisDetailes.insertIntoTemp(PopisRadniControllerTrgovina.TYPE, controller.getSettings()
						.getConnection());
			} catch (SQLException | NumberFormatException e) {
				// A failure skips only that product; the loop goes on with the next one and the
				// table is refreshed at the end.
				controller.alert("Obavestenje",
						"Neuspesno dodavanje: " + e.getMessage(), rootPane
								.getScene().getWindow());
			}
		}
		refreshTable();
	}

	/**Callback koji prima broj decimala koliko racuna iznos**/
	public Callback<TableColumn<PopisDetailes, Double>, TableCell<PopisDetailes, Double>> getCallBack(
			final int numberOfDigits) {

		// Returns a factory of read-only cells that format numbers to the given decimals; empty
		// rows have a null item and show no text.
		return new Callback<TableColumn<PopisDetailes, Double>, TableCell<PopisDetailes, Double>>() {

			@Override
			public TableCell<PopisDetailes, Double> call(
					TableColumn<PopisDetailes, Double> param) {
				return new TableCell<PopisDetailes, Double>() {

					@Override
					protected void updateItem(Double item, boolean empty) {
						super.updateItem(item, empty);
						if (item == null) {
							setText(null);
						} else {
							setText(Settings.getNumberFormat(numberOfDigits,
									true).format(item));
						}
					}
				};
			}
		};
	}

	@Override
	public HashMap<String, Object> getParameter() {
		// The dialog returns nothing through parameters; the caller reads only the modal result.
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
	 * Postavlja focus traversable = negativno svakom elementu koji je dole
	 * navedjen
	 **/
	public void setFalseFocusTraversable() {
		// Removes the date picker, table and all four buttons from the Tab order.
		dpDateFrom.setFocusTraversable(false);
		table.setFocusTraversable(false);
		btnDelete.setFocusTraversable(false);
		btnSave.setFocusTraversable(false);
		btnClose.setFocusTraversable(false);
		btnAddInventory.setFocusTraversable(false);
	}
}
