/*
 * Lists buyer offer price lists for a chosen object and opens the dialogs that create, edit, show
 * or delete them. initialize connects the table selection to selectedBOP and the button state.
 * init, which needs the controller from setScreenParent, sets up the columns, fills the object
 * combo with a synthetic "Svi objekti" entry plus the objects read from the database, and loads
 * the table. Each action sends ScreensController a HashMap of parameters, then reloads the table
 * and resets the buttons.
 */
package rs.dorvenor.backoffice.controller;

import java.util.Date;
import java.util.HashMap;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.BuyerOfferPrice;
import rs.dorvenor.master.dal.Object;
import rs.dorvenor.master.dal.Settings;

@SuppressWarnings("rawtypes")
public class BuyerOfferPriceListsController implements ControlledScreen {
	private ScreensController controller;
	/**
	 * Mirrors the table selection through the listener and is null when no row is selected; it is
	 * passed to the edit dialog and used by delete.
	 */
	private BuyerOfferPrice selectedBOP;
	@FXML
	private BorderPane rootPane;

	@FXML
	private TableView<BuyerOfferPrice> table;
	@FXML
	private TableColumn<BuyerOfferPrice, String> tcTitle;
	@FXML
	private TableColumn<BuyerOfferPrice, Date> tcDateFrom;
	@FXML
	private TableColumn<BuyerOfferPrice, Date> tcDateTo;
	@FXML
	private TableColumn<BuyerOfferPrice, Boolean> tcActive;

	@FXML
	private Button btnNew;
	@FXML
	private Button btnDelete;
	@FXML
	private Button btnUpdate;
	@FXML
	private Button btnDetails;
	@FXML
	private TextField tfTitle;
	@FXML
	private CheckBox cbActive;
	@FXML
	ComboBox<rs.dorvenor.master.dal.Object> cbObjekat;

	public void initialize() {
		// Every selection change refreshes selectedBOP and then the enabled state of the buttons.
		table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BuyerOfferPrice>() {

			@Override
			public void changed(ObservableValue<? extends BuyerOfferPrice> observable, BuyerOfferPrice before, BuyerOfferPrice after) {
				selectedBOP = table.getSelectionModel().getSelectedItem();
				disabelEnableBtn();

			}
		});

	}

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;

	}

	@SuppressWarnings("unchecked")
	@Override
	public void init() {
		// For program types 4, 0 and 6 the stylesheets are replaced by the four trgovina sheets.
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0
				|| controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/dialogTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/treeviewTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/tableTrgovina.css");
		}

		// PropertyValueFactory looks up the Name property of BuyerOfferPrice by reflection;
		// DateFrom, DateTo and Active below work the same way.
		tcTitle.setCellValueFactory(new PropertyValueFactory<>("Name"));
		tcDateFrom.setCellValueFactory(new PropertyValueFactory<>("DateFrom"));
		// Dates are formatted with the Settings date-time formatter, and empty rows or null dates
		// get null text so a reused cell keeps no old value.
		tcDateFrom.setCellFactory(column -> {
			return new TableCell<BuyerOfferPrice, Date>() {
				@Override
				protected void updateItem(Date item, boolean empty) {
					super.updateItem(item, empty);
					if ((item == null) || (empty)) {
						setText(null);

					} else {
					
						setText(Settings.getDateTimeFromatter().format(item));
					}

				}
			};
		});
		tcDateTo.setCellValueFactory(new PropertyValueFactory<>("DateTo"));
		tcDateTo.setCellFactory(column -> {
			return new TableCell<BuyerOfferPrice, Date>() {
				@Override
				protected void updateItem(Date item, boolean empty) {
					super.updateItem(item, empty);
					if ((item == null) || (empty)) {
						setText(null);

					} else {
						setText(Settings.getDateTimeFromatter().format(item));
					}

				}
			};
		});
		tcActive.setCellValueFactory(new PropertyValueFactory<>("Active"));
		tcActive.setCellFactory(column -> {
			return new TableCell<BuyerOfferPrice, Boolean>() {
				@Override
				protected void updateItem(Boolean item, boolean empty) {
					super.updateItem(item, empty);
					// True shows as "Da" and false as "Ne"; empty rows are blanked.
					if (!empty) {
						if (!item) {
							setText("Ne");

						} else {
							setText("Da");
						}
					} else {
						setText(null);
					}

				}
			};
		});
		// This entry is created here rather than read from the database, and its ID of -1 goes to
		// BuyerOfferPrice.getList like any other object ID.
		Object sviObjekti = new Object();
		sviObjekti.setObjectID(-1);
		sviObjekti.setName("Svi objekti");
		cbObjekat.getItems().add(sviObjekti);
		for (Object o : Object.getList(controller.getSettings().getConnection())) {
			cbObjekat.getItems().add(o);
			// Index 1 is the first database object, so when at least one object loads the table
			// starts filtered to it rather than to "Svi objekti".
			cbObjekat.getSelectionModel().select(1);
		}
		loadTable();
	}

	@Override
	public void setParameter(java.lang.Object parameter) {
	}

	@Override
	public java.lang.Object getParameter() {
		return null;
	}

	@FXML
	private void objectChange() {
		// Bound in FXML to the combo, so choosing another object reloads the table for it.
		loadTable();
	}

	private void loadTable() {
		table.refresh();
		table.getItems().clear();
		// The items are replaced by a new list from getList for the selected combo object's ID,
		// read through the settings connection.
		table.setItems(BuyerOfferPrice.getList(
				cbObjekat.getSelectionModel().getSelectedItem().getObjectID(),
				controller.getSettings().getConnection()));
	}

	@FXML
	private void showDetailes() {
		// Only a selected row opens the details dialog, and it is passed under the key
		// "buyerOfferPrice".
		if (table.getSelectionModel().getSelectedItem() != null) {
			HashMap<String, java.lang.Object> hm = new HashMap<>();
			hm.put("controller", controller);
			hm.put("buyerOfferPrice", table.getSelectionModel().getSelectedItem());
			controller.showModalDialog("Cenovnik - Detalji",
					ScreensController.DIALOG_BUYER_OFFER_PRICE_LISTS_DETAILES, hm, rootPane.getScene().getWindow());

		}
		disabelEnableBtn();
	}

	@FXML
	private void updatePricelist() {
		HashMap<String, java.lang.Object> hm = new HashMap<>();
		hm.put("controller", controller);
		// Passing the current selection makes the shared dialog take its update path; the table is
		// reloaded once showModalDialog returns.
		hm.put("selectedBOP", selectedBOP);
		controller.showModalDialog("", ScreensController.DIALOG_BACKOFFICE_BUYER_OFFER_PRICE_LIST, hm,
				rootPane.getScene().getWindow());
		loadTable();
		disabelEnableBtn();
	}

	@FXML
	private void newPricelist() {
		HashMap<String, java.lang.Object> hm = new HashMap<>();
		hm.put("controller", controller);
		// A null under "selectedBOP" makes the same dialog insert a new record instead.
		hm.put("selectedBOP", null);
		controller.showModalDialog("", ScreensController.DIALOG_BACKOFFICE_BUYER_OFFER_PRICE_LIST, hm,
				rootPane.getScene().getWindow());
		loadTable();
		disabelEnableBtn();
	}

	@FXML
	private void deletePricelist() {
		// With a row selected it is deleted at once through the connection; with none, only the
		// alert is shown. The table is reloaded either way.
		if (selectedBOP != null) {
			selectedBOP.delete(controller.getSettings().getConnection());
		} else {
			controller.alert("Pitanje", "Da li ste sigurni da zelite da obrisete cenivnik?",
					rootPane.getScene().getWindow());

		}
		loadTable();
		disabelEnableBtn();
	}

	/**
	 * With a row selected, New is disabled and Delete, Details and Update are enabled; with none
	 * it is the other way round.
	 */
	private void disabelEnableBtn() {
		if (selectedBOP != null) {
			btnNew.setDisable(true);
			btnDelete.setDisable(false);
			btnDetails.setDisable(false);
			btnUpdate.setDisable(false);
		} else {
			btnNew.setDisable(false);
			btnDelete.setDisable(true);
			btnDetails.setDisable(true);
			btnUpdate.setDisable(true);
		}
	}

}
