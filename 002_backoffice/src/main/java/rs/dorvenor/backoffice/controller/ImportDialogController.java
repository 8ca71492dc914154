/*
 * Imports products from a semicolon-separated text file into the database through a JavaFX dialog.
 * The caller passes a reader whose first line holds the column headers. The user maps those
 * headers to product attributes in combo boxes or picks fixed values instead, and ticks points of
 * sale in a tree. On commit, the header selections become column indexes, and a background task
 * reads each remaining line and writes a product with its barcode, prices, additional field values
 * and department links, one transaction per line. Progress and errors are shown in two text areas
 * while the task runs.
 */
package rs.dorvenor.backoffice.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.controller.trgovina.Barcode;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.NetAmountType;
import rs.dorvenor.master.dal.NormativeItem;
import rs.dorvenor.master.dal.PointOfSale;
import rs.dorvenor.master.dal.PriceList;
import rs.dorvenor.master.dal.PriceListDetailes;
import rs.dorvenor.master.dal.Settings;
import rs.dorvenor.master.dal.Unit;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.AditionalFieldDetailsProduct;
import rs.dorvenor.master.dal.product.Product;
import rs.dorvenor.master.dal.product.ProductCategory;
import rs.dorvenor.master.dal.product.ProductDepartment;
import rs.dorvenor.master.dal.product.ProductType;
import rs.dorvenor.master.gui.ProductPointOfSaleCheckBoxCell;

/**
 * Dialog controller that is shown once per import and reads the same reader twice: the header when
 * the dialog opens, then the data lines on commit.
 */
public class ImportDialogController implements DialogController {
	ScreensController controller;
	ProductType productType = new ProductType();
	ObservableList<NormativeItem> normativeList = FXCollections.observableArrayList();
	ObservableList<ProductType> productTypeList = FXCollections.observableArrayList();
	ObservableList<ProductCategory> productCategoryList = FXCollections.observableArrayList();
	ObservableList<Vat> productVatList = FXCollections.observableArrayList();
	ObservableList<Unit> productUnitList = FXCollections.observableArrayList();
	ObservableList<String> columns;
	BufferedReader bf;
	ObservableList<AditionalField> aditionalFieldsList = FXCollections.observableArrayList();
	TreeItem<PointOfSale> treeRootD = new TreeItem<>();
	/**
	 * Each col* field is a zero-based index into a split data row; -1 means the user mapped no
	 * file column to that attribute.
	 */
	int colCode = -1;
	int colBarcode = -1;
	int colTezinskiBarcode = -1;
	int colName = -1;
	int colShortname = -1;
	int colVat = -1;
	int colPrice = -1;
	int colUnit = -1;
	int colNetAmount = -1;
	int colNetAmountType = -1;
	int colMeasurable = -1;
	int colActive = -1;
	/**
	 * Stays CANCEL unless commit is started, which sets it to OK right after launching the import
	 * thread.
	 */
	int modalResult = ScreensController.MODAL_RESULT_CANCEL;
	HashMap<String, Object> parameter;
	@FXML
	private BorderPane rootPane;
	@FXML
	private ComboBox<Vat> cbVat;
	@FXML
	private ComboBox<NetAmountType> cbNetAmountType;
	@FXML
	private ComboBox<Unit> cbUnit;
	@FXML
	private ComboBox<String> cbCode;
	@FXML
	private ComboBox<String> cbBarcode;
	@FXML
	private ComboBox<String> cbTezinskiBarcode;
	@FXML
	private ComboBox<String> cbTezinskiBarcodeFile;
	@FXML
	private ComboBox<String> cbName;
	@FXML
	private ComboBox<String> cbShortname;
	@FXML
	private ComboBox<String> cbPrice;
	@FXML
	private ComboBox<String> cbNetAmount;
	@FXML
	private ComboBox<String> cbUnitFile;
	@FXML
	private ComboBox<String> cbVatFile;
	@FXML
	private ComboBox<String> cbNetAmountTypeFile;
	@FXML
	private ComboBox<String> cbMeasurableFile;
	@FXML
	private ComboBox<String> cbActiveFile;
	@FXML
	private FlowPane hBoxAdditional;
	@FXML
	private TextArea taInfo;
	@FXML
	private TextArea taErrInfo;
	@FXML
	private Button btnCommit;
	@FXML
	private Button btnCancel;
	@FXML
	private TreeView<PointOfSale> treeDepartment;
	@FXML
	private CheckBox cbDiscoundAllowed;
	@FXML
	private CheckBox cbActive;
	@FXML
	private CheckBox cbIsMeasurable;
	@FXML
	private CheckBox cbFromUnitOfMesure;
	// adi izbor
	private HashMap<String, Integer> adiHashMap = new HashMap<>();

	/**
	 * The tree uses check-box cells so points of sale can be ticked; commit reads those ticks
	 * through PointOfSale.isSelected(). The synthetic root is hidden, so objects appear as
	 * top-level nodes.
	 */
	public void initialize() {
		treeDepartment.setCellFactory(new Callback<TreeView<PointOfSale>, TreeCell<PointOfSale>>() {

			public TreeCell<PointOfSale> call(TreeView<PointOfSale> param) {
				return new ProductPointOfSaleCheckBoxCell(true);
			}

		});
		treeDepartment.setShowRoot(false);
	}

	@SuppressWarnings("unchecked")
	public void setParameter(HashMap<String, Object> parameter) {
		this.parameter = parameter;
		controller = (ScreensController) parameter.get("controller");
		bf = (BufferedReader) parameter.get("bufferedReader");

		loadComboBoxItems();
		setColumnInitialValue();

		((Stage) rootPane.getScene().getWindow()).setMaximized(true);

		// For program kinds 4, 0 and 6 the default stylesheets are replaced with the shop-specific
		// set.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tabpaneTrgovina.css");

		}

		productTypeList = productType.getObeservableList(true, controller.getSettings().getConnection());
		cbNetAmountType.setItems(NetAmountType.getList(controller.getSettings().getConnection()));

		// Tab from the net amount type box jumps straight to the commit button, where Enter starts
		// the import through the key handler below.
		cbNetAmountType.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode().equals(KeyCode.TAB)) {
				btnCommit.requestFocus();
			}
		});

		btnCommit.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode().equals(KeyCode.ENTER)) {
					commit();
				}
			}
		});

		productVatList = Vat.getObeservableList(controller.getSettings().getConnection());
		cbVat.setItems(productVatList);

		// Offered only as the text "False"/"True" because commit turns the selection into a
		// boolean with Boolean.parseBoolean. It applies only when no weighted-barcode column is
		// mapped.
		ObservableList<String> listTezinskih = FXCollections.observableArrayList();
		listTezinskih.add("False");
		listTezinskih.add("True");
		cbTezinskiBarcode.setItems(listTezinskih);
		cbTezinskiBarcode.getSelectionModel().select(0);

		productUnitList = Unit.getList(controller.getSettings().getConnection());
		cbUnit.setItems(productUnitList);

		// Builds a two-level tree. Each object becomes a PointOfSale node that carries the
		// object's ID and name, and its points of sale are added as children. The root's ID of -1
		// only labels the hidden root.
		treeRootD = new TreeItem<>();
		treeRootD.setValue(new PointOfSale(-1, "Objekti"));

		for (rs.dorvenor.master.dal.Object o : rs.dorvenor.master.dal.Object
				.getList(controller.getSettings().getConnection())) {
			TreeItem<PointOfSale> objekatItem = new TreeItem<>();
			objekatItem.setValue(new PointOfSale(o.getObjectID(), o.getName()));
			for (PointOfSale pos : PointOfSale.getPosList(o, controller.getSettings().getConnection())) {
				TreeItem<PointOfSale> posItem = new TreeItem<>();
				posItem.setValue(pos);
				objekatItem.getChildren().add(posItem);
				objekatItem.setExpanded(true);
			}
			treeRootD.getChildren().add(objekatItem);
		}
		treeRootD.setExpanded(true);
		treeDepartment.setRoot(treeRootD);

		// When measurability is taken from the unit of measure, the manual checkbox has no effect
		// in commit, so it is disabled while that option is on.
		cbFromUnitOfMesure.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				cbIsMeasurable.setDisable(newValue);
			}
		});
	}

	public HashMap<String, Object> getParameter() {
		return parameter;
	}

	public int getModalResult() {
		return modalResult;
	}

	public void setModalResult(int modalResult) {
		this.modalResult = modalResult;
	}

	@FXML
	public void cancel(ActionEvent event) {
		modalResult = ScreensController.MODAL_RESULT_CANCEL;
		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	private void commit() {

		StringBuilder info = new StringBuilder();
		StringBuilder errInfo = new StringBuilder();
		StringBuilder sbFailedProductInsert = new StringBuilder();
		doColumnIndexing();

		Task<Void> task = new Task<Void>() {

			@Override
			protected Void call() throws Exception {

				String line = "";
				String[] rowValues;
				// Starts at 1 for the header and is incremented before each row is processed, so
				// it matches the file's line number. The first data row reports as 2.
				int lineIndex = 1;

				while ((line = bf.readLine()) != null) {
					++lineIndex;
					// A limit of -1 keeps trailing empty fields, so "A;B;" yields three values and
					// a mapped last column that is empty still gives an empty string rather than
					// an index error.
					rowValues = line.split("[;]", -1);

					try {
						// Each row runs in its own transaction. A failure that reaches the outer
						// catch rolls back what that row wrote and records the line. The finally
						// block restores auto-commit either way.
						controller.getSettings().getConnection().setAutoCommit(false);

						long productId = 0;

						// Checked for every row, but it depends only on the dialog state. If it
						// fails, the alert is raised and return ends the whole import, not just
						// this row.
						if (!validacijaComboBoxova()) {
							controller.alert("Upozorenje",
									"Morate popuniti Naziv, kratak naziv, poresku stopu, cenu i jedinicu mere.",
									rootPane.getScene().getWindow());
							return null;
						}

						// Gathers the ticked points of sale and the distinct object IDs they
						// belong to. Prices are later written once per object, and departments
						// once per point of sale.
						ArrayList<Integer> izabraniObjekti = new ArrayList<>();
						ArrayList<PointOfSale> izabraniPosovi = new ArrayList<>();
						for (TreeItem<PointOfSale> objekatItem : treeRootD.getChildren()) {
							for (TreeItem<PointOfSale> posItem : objekatItem.getChildren()) {
								if (posItem.getValue().isSelected()) {
									izabraniPosovi.add(posItem.getValue());

									boolean objectExist = false;
									for (int i = 0; i < izabraniObjekti.size(); i++) {
										if (izabraniObjekti.get(i) == posItem.getValue().getObjectID()) {
											objectExist = true;
										}
									}

									if (!objectExist)
										izabraniObjekti.add(posItem.getValue().getObjectID());

								}
							}
						}

						// With no point of sale ticked, the import stops at the first row before
						// anything is inserted.
						if (izabraniPosovi.isEmpty()) {
							controller.alert("Obavestenje", "Morate izabrati prodajno mesto",
									rootPane.getScene().getWindow());
							return null;
						}

						Product p = new Product();

						try {
							// A chosen combo value takes priority over the file. An unmapped
							// column (index -1) throws IndexOutOfBounds and falls back to type 0,
							// while a non-numeric cell throws NumberFormatException, which fails
							// the row.
							p.setNetAmountTypeID(cbNetAmountType.getSelectionModel().getSelectedItem() != null
									? cbNetAmountType.getSelectionModel().getSelectedItem().getNetAmountTypeID()
									: Integer.parseInt(rowValues[colNetAmountType]));
						} catch (NullPointerException | IndexOutOfBoundsException e) {
							p.setNetAmountTypeID(0);
						}

						// VAT and unit follow the same rule: the combo box first, otherwise the
						// mapped column parsed as an integer ID. validacijaComboBoxova ensures one
						// of the two is present.
						p.setVatID(cbVat.getSelectionModel().getSelectedItem() != null
								? cbVat.getSelectionModel().getSelectedItem().getVatID()
								: Integer.parseInt(rowValues[colVat]));
						p.setName(rowValues[colName]);
						System.out.println("p.getName() " + p.getName());
						p.setUnitID(cbUnit.getSelectionModel().getSelectedItem() != null
								? cbUnit.getSelectionModel().getSelectedItem().getUnitID()
								: Integer.parseInt(rowValues[colUnit]));
						p.setProductCategoryID(1); // fixed.
						p.setSysDTCreated(new Date());

						try {
							// With no code column mapped, the index is -1, the exception is
							// swallowed and the code is left unset.
							p.setCode(rowValues[colCode].trim());
						} catch (ArrayIndexOutOfBoundsException e) {
						}

						p.setShortName(rowValues[colShortname].trim());
						p.setSysUserAddID(controller.getUser().getUserID());

						try {
							// A missing column or unparsable text gives a net amount of 0 instead
							// of failing the row.
							p.setNetAmount(
									Settings.getNumberFormat(2, true).parse(rowValues[colNetAmount]).doubleValue());
						} catch (ParseException | ArrayIndexOutOfBoundsException e) {
							p.setNetAmount(0);
						}

						p.setDiscountAllowed(cbDiscoundAllowed.isSelected());

						// Setting bool attributes.
						if (cbMeasurableFile.getSelectionModel().getSelectedItem() != null
								&& !cbMeasurableFile.getSelectionModel().getSelectedItem().trim().equals("")) {
							p.setMeasurable(rowValues[colMeasurable].equals("1"));

						} else {
							if (cbFromUnitOfMesure.isSelected()) {
								p.setMeasurable(
										Unit.getUnitById(p.getUnitID(), controller.getSettings().getConnection())
												.isMeasurable());
							} else {
								p.setMeasurable(cbIsMeasurable.isSelected());
							}
						}

						// The active flag uses a mapped file column when present, with "1" meaning
						// true. Otherwise it uses the checkbox.
						if (cbActiveFile.getSelectionModel().getSelectedItem() != null
								&& !cbActiveFile.getSelectionModel().getSelectedItem().trim().equals("")) {

							try {
								p.setActive(rowValues[colActive].equals("1"));
							} catch (ArrayIndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						} else {
							p.setActive(cbActive.isSelected());
						}

						// The returned ID links every later insert for this row: barcode, price,
						// additional fields and departments.
						productId = p.insert(controller.getUser(), controller.getSettings().getConnection());

						// The barcode is optional. With the column unmapped no barcode row is
						// written. Only a 5-character barcode can be weighted. For example,
						// "12345" takes its flag from the file column or the True/False box, while
						// "8600123456789" is always non-weighted.
						try {
							if (colBarcode > -1) {
								Barcode b = new Barcode();

								b.setProductID(productId);
								b.setBarCode(rowValues[colBarcode].trim());
								p.setBarcode(b.getBarCode());

								if (cbTezinskiBarcodeFile.getSelectionModel().getSelectedItem() != null
										&& !cbTezinskiBarcodeFile.getSelectionModel().getSelectedItem().trim()
												.equals("")) {

									if (b.getBarCode().trim().length() == 5) {
										// Ovo iz fajla.
										b.setIsWeight(rowValues[colTezinskiBarcode].equals("1"));
									} else {
										b.setIsWeight(false);
									}

								} else {
									// Kolona nije izabrana, vrednost iz padajuce liste.

									if (b.getBarCode().trim().length() == 5) {
										b.setIsWeight(Boolean.parseBoolean(
												cbTezinskiBarcode.getSelectionModel().getSelectedItem()));
									} else {
										b.setIsWeight(false);
									}
								}

								b.insertNewBarCode(controller.getSettings().getConnection());

							}
						} catch (IndexOutOfBoundsException e) {

						}

						// Runs once per distinct ticked object. The price cell accepts a decimal
						// comma, so "12,50" becomes 12.5. Only a positive price is written to that
						// object's regular price list. Any error for one object is swallowed, so
						// the loop continues with the next object.
						try {
							for (Integer objekatID : izabraniObjekti) {
								try {
									Double price = Double.parseDouble(rowValues[colPrice].replace(",", "."));
									p.setPrice(price);
									if (price > 0) {
										PriceListDetailes.insertProductPriceTrgovinaYesterday(
												PriceList.getRegular(LocalDateTime.now(), objekatID,
														controller.getSettings().getConnection()),
												productId,
												Double.parseDouble(rowValues[colPrice].replace(",", ".")),
												controller.getSettings().getConnection());
									}
								} catch (Exception e) {
								}
							}
						} catch (NumberFormatException e) {
							controller.alert("Obaveštenje", "Nije upisana cena: " + e.getMessage(),
									rootPane.getScene().getWindow());
						}

						p.setProductID(productId);

						// adiHashMap maps each ticked additional field name to its file column.
						// The cell text is matched against that field's existing detail values. If
						// none matches, a new detail is inserted first, and then the product is
						// linked to it.
						for (String key : adiHashMap.keySet()) {
							System.out.println("kljuc " + key + ", vrednost " + adiHashMap.get(key));

							AditionalField aditionalField = AditionalField.getByName(key,
									controller.getSettings().getConnection());

							AditionalFieldDetails afd = AditionalFieldDetails.getByNameAndAfId(
									rowValues[adiHashMap.get(key)], aditionalField,
									controller.getSettings().getConnection());

							if (afd == null) {
								afd = new AditionalFieldDetails();
								afd.setAditionalFiledID(aditionalField.getAditionalFieldID());
								afd.setName(rowValues[adiHashMap.get(key)]);

								afd.insert(controller.getSettings().getConnection());
							}

							AditionalFieldDetailsProduct afdp = new AditionalFieldDetailsProduct();
							afdp.setProductID(p.getProductID());
							afdp.setAditionalFieldID(aditionalField.getAditionalFieldID());
							afdp.setAditionalFieldDetailsID(afd.getAditionalFieldDetailsID());
							afdp.insert(controller.getSettings().getConnection());
						}

						// The line shows barcode, name and the price last parsed. Barcode and
						// price stay at the product's defaults when no barcode was written or no
						// price was parsed.
						info.append(p.getBarcode()).append(" - ").append(p.getName()).append(" - ").append(p.getPrice())
								.append("\r\n");

//					INSERT U PRODAJNO MESTO STO IZABEREMO I U ZAPIS U TABELI trgovina.product_department
						 
						 ArrayList <Department> odeljenjaZaDodavanje = new ArrayList<> ();
						 
						 // Merges the departments of all ticked points of sale by department ID,
						 // so a department shared between points of sale gets one product link.
						 for (PointOfSale pos : izabraniPosovi) {
						 for (Department d : pos.getDepartmentList(controller.getSettings().getConnection())) {
							 boolean postoji = false;
							 for (Department dp : odeljenjaZaDodavanje)
								 if (dp.getDepartmentID() == d.getDepartmentID())
									 postoji = true;
							 if (!postoji)
								 odeljenjaZaDodavanje.add(d);
							 }
						 }
						 
						 ArrayList<ProductDepartment> dodatiProductDepartment = new ArrayList<>();
										 
						 // Each link starts active, not favourite, with sort 0.
						 if (!odeljenjaZaDodavanje.isEmpty()) { // AKO LISTA NIJE PRAZNA
						 // INSERT U TABELU trgovina.product_department	 
							 for (Department d : odeljenjaZaDodavanje) {
								 ProductDepartment pd = new ProductDepartment(); 
								 pd.setProductID(productId);
								 pd.setSort(0);
								 pd.setActive(true);
								 pd.setFavorite(false);
								 pd.setDepartmentID(d.getDepartmentID());
								 pd.insert(controller.getSettings().getConnection());
								 dodatiProductDepartment.add(pd);
								 }								 
						 }

						controller.getSettings().getConnection().commit();
					} catch (SQLException | IndexOutOfBoundsException | NumberFormatException e) {
						e.printStackTrace();
						errInfo.append(e.getMessage()).append("\r\n");
						sbFailedProductInsert.append(lineIndex + ", ");

						try {
							controller.getSettings().getConnection().rollback();
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
						
					} finally {
						try {
							controller.getSettings().getConnection().setAutoCommit(true);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}

					// Each row re-posts the full accumulated text, so the areas always show
					// everything so far, and the caret is moved to the end to keep the newest line
					// visible.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							taInfo.setText(info.toString());
							taInfo.selectPositionCaret(taInfo.getLength());
						}
					});

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							taErrInfo.setText(errInfo.toString());
							taErrInfo.selectPositionCaret(taErrInfo.getLength());
						}
					});
				}

				return null;
			}
		};

		// Disabled before the thread starts so a second commit cannot start another reader loop
		// over the same stream.
		btnCommit.setDisable(true);
		new Thread(task).start();

		// Runs on the FX thread once the reader is exhausted or the task returned early. It
		// reports the failed line numbers, for example "2, 5, ", or a completion notice, then
		// relabels Cancel as the way to close.
		task.setOnSucceeded(event -> {
			taInfo.selectPositionCaret(taInfo.getLength());
			taErrInfo.selectPositionCaret(taErrInfo.getLength());

			if (sbFailedProductInsert.length() > 0) {
				controller.alert("Obaveštenje",
						"Neuspešno ubacivanje proizvoda pod rednim brojem: " + sbFailedProductInsert.toString(),
						rootPane.getScene().getWindow());
			} else {
				controller.alert("Obaveštenje", "Završen import artikala. ", rootPane.getScene().getWindow());
			}

			btnCancel.setText("Zatvori");
			btnCommit.setDisable(true);
		});

		modalResult = ScreensController.MODAL_RESULT_OK;
	}

	/**
	 * Name, short name and price must come from mapped file columns. VAT and unit may come from
	 * either a mapped column or a chosen combo value.
	 */
	public boolean validacijaComboBoxova() {
		return colName > -1 && colShortname > -1 && colPrice > -1
				&& (colVat > -1 || cbVat.getSelectionModel().getSelectedItem() != null)
				&& (colUnit > -1 || cbUnit.getSelectionModel().getSelectedItem() != null);
	}

	/**
	 * Reads the header line and offers its names in every column combo. The leading "" entry lets
	 * a mapping be left blank. Each additional field from the database gets a checkbox, and
	 * ticking it adds the field to the list that doColumnIndexing matches against header names.
	 */
	private void loadComboBoxItems() {
		try {
			columns = FXCollections.observableArrayList();
			columns.add("");
			columns.addAll(bf.readLine().split(";"));

			cbCode.setItems(columns);
			cbBarcode.setItems(columns);
			cbTezinskiBarcodeFile.setItems(columns);
			cbName.setItems(columns);
			cbShortname.setItems(columns);
			cbPrice.setItems(columns);
			cbNetAmount.setItems(columns);
			cbUnitFile.setItems(columns);
			cbNetAmountTypeFile.setItems(columns);
			cbMeasurableFile.setItems(columns);
			cbActiveFile.setItems(columns);
			cbVatFile.setItems(columns);

			// A small wrap length makes the flow pane wrap the checkboxes onto rows as space runs
			// out.
			hBoxAdditional.setPadding(new Insets(5, 0, 5, 0));
			hBoxAdditional.setVgap(4);
			hBoxAdditional.setHgap(4);
			hBoxAdditional.setPrefWrapLength(100);

			for (AditionalField aditionalField : AditionalField.getList(controller.getSettings().getConnection())) {
				CheckBox adiCheckBox = new CheckBox();
				adiCheckBox.setText(aditionalField.getName());

				adiCheckBox.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						if (adiCheckBox.isSelected()) {
							aditionalFieldsList.add(AditionalField.getByName(adiCheckBox.getText().trim(),
									controller.getSettings().getConnection()));
						} else {
							aditionalFieldsList.remove(AditionalField.getByName(adiCheckBox.getText().trim(),
									controller.getSettings().getConnection()));
						}
					}
				});

				hBoxAdditional.getChildren().add(adiCheckBox);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * -1 marks every attribute as unmapped before the user makes choices.
	 */
	private void setColumnInitialValue() {
		colCode = -1;
		colBarcode = -1;
		colTezinskiBarcode = -1;
		colName = -1;
		colShortname = -1;
		colVat = -1;
		colPrice = -1;
		colUnit = -1;
		colNetAmount = -1;
		colNetAmountType = -1;
		colMeasurable = -1;
		colActive = -1;
	}

	/**
	 * Index 0 of columns is the blank choice, so header position i corresponds to row field i-1.
	 * For example, the header "Sifra;Naziv" gives ["", "Sifra", "Naziv"], and choosing "Naziv"
	 * sets colName to 1. Header names are trimmed before comparing.
	 */
	private void doColumnIndexing() {
		for (int i = 1; i < columns.size(); i++) {
			if (!columns.get(i).equals("")) {

				if (columns.get(i).trim().equals(cbCode.getSelectionModel().getSelectedItem())) {
					colCode = i - 1;
				}
				if (columns.get(i).trim().equals(cbBarcode.getSelectionModel().getSelectedItem())) {
					colBarcode = i - 1;
				}
				if (columns.get(i).trim().equals(cbTezinskiBarcodeFile.getSelectionModel().getSelectedItem())) {
					colTezinskiBarcode = i - 1;
				}
				if (columns.get(i).trim().equals(cbName.getSelectionModel().getSelectedItem())) {
					colName = i - 1;
				}
				if (columns.get(i).trim().equals(cbShortname.getSelectionModel().getSelectedItem())) {
					colShortname = i - 1;
				}
				if (columns.get(i).trim().equals(cbVatFile.getSelectionModel().getSelectedItem())) {
					colVat = i - 1;
				}
				if (columns.get(i).trim().equals(cbPrice.getSelectionModel().getSelectedItem())) {
					colPrice = i - 1;
				}
				if (columns.get(i).trim().equals(cbUnitFile.getSelectionModel().getSelectedItem())) {
					colUnit = i - 1;
				}
				if (columns.get(i).trim().equals(cbNetAmount.getSelectionModel().getSelectedItem())) {
					colNetAmount = i - 1;
				}
				if (columns.get(i).trim().equals(cbNetAmountTypeFile.getSelectionModel().getSelectedItem())) {
					colNetAmountType = i - 1;
				}
				if (columns.get(i).trim().equals(cbMeasurableFile.getSelectionModel().getSelectedItem())) {
					colMeasurable = i - 1;
				}
				if (columns.get(i).trim().equals(cbActiveFile.getSelectionModel().getSelectedItem())) {
					colActive = i - 1;
				}

				// Index za adicionalna polja
				for (int j = 0; j < aditionalFieldsList.size(); j++) {
					if ((columns.get(i).trim()).equals(aditionalFieldsList.get(j).getName())) {
						adiHashMap.put(aditionalFieldsList.get(j).getName(), i - 1);
					}
				}
			}
		}
	}
}
