/*
 * Builds a modal product-filter dialog and writes the user's choices into the parameter map it was
 * given. setParameter must run first: it stores that map and the ScreensController, then fills
 * every control from the controller's database connection. Each additional field gets a row with
 * an auto-complete combo box; picking an item turns it into a removable label chip and records its
 * detail ID in aditionalFieldFilter. showProductAction copies the checked categories, VAT rates,
 * flags and that per-field map into the parameters, marks the result OK and closes the window.
 */
package rs.dorvenor.backoffice.controller.trgovina;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PropertySheet;

import rs.dorvenor.backoffice.gui.CustomPropertyEditorFactory;
import rs.dorvenor.backoffice.gui.FxUtil;
import rs.dorvenor.master.DialogController;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.SviArtikli;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.product.AditionalField;
import rs.dorvenor.master.dal.product.AditionalFieldDetails;
import rs.dorvenor.master.dal.product.ProductCategory;
import rs.dorvenor.master.gui.AditionalFieldDetailsLabel;

public class FilterProductNewController implements DialogController {

	private ScreensController controller;
	private int modalResult;
	private HashMap<String, Object> parameters;
	/**
	 * Maps each additional-field ID to the detail IDs currently chosen as chips; one empty list is
	 * created per field in fillAditionalField, and chips add to or remove from it.
	 */
	private HashMap<Long, ObservableList<Long>> aditionalFieldFilter = new HashMap<Long, ObservableList<Long>>();

	@FXML
	private BorderPane rootPane;
	@FXML
	private VBox vBox;
	@FXML
	private CheckComboBox<ProductCategory> cbProductCategory;
	@FXML
	private CheckComboBox<Vat> cbVat;
	@FXML
	private ComboBox<SviArtikli> cbIsWeight;
	@FXML
	private ComboBox<SviArtikli> cbMeasurable;
	@FXML
	private ComboBox<SviArtikli> cbDiscountAllowed;
	@FXML
	private CheckBox cbActive;

	@FXML
	public void initialize() {

	}

	@Override
	public void setParameter(HashMap<String, Object> parameter) {
		parameters = parameter;
		// The controller must be stored before the fill methods below, because each one reads the
		// database connection through it.
		controller = (ScreensController) parameter.get("controller");

		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/backoffice/css/trgovina/backofficeTrgovina.css");
		}

		fillAditionalField();
		fillComboBox();
		fillComboBoxProductCategory();
		fillComboBoxVat();
	}

	/**
	 * Results are not returned here; showProductAction writes them into the same map passed to
	 * setParameter, so the caller reads that map after the dialog closes.
	 */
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

	private void fillAditionalField() {
		ArrayList<AditionalField> list = AditionalField.getFrontBack(true, controller.getSettings().getConnection());
		for (AditionalField aditionalField : list) {
			// The empty list is registered before any chip can exist, so createButtonDetails and
			// remove can look it up without a null check.
			aditionalFieldFilter.put(aditionalField.getAditionalFieldID(), FXCollections.observableArrayList());
			FlowPane flowPaneDetails = new FlowPane();
			flowPaneDetails.getStyleClass().addAll("flowPane");
			flowPaneDetails.setPadding(new Insets(6.0, 6.0, 6.0, 6.0));
			flowPaneDetails.setHgap(6);
			flowPaneDetails.setVgap(6);
			
			Label label = new Label();
			label.setPrefWidth(80.0);
			label.setText(aditionalField.getName() + ": ");
			flowPaneDetails.getChildren().add(label);
			
			ComboBox<AditionalFieldDetails> comboBoxAFD = new ComboBox<>();
			// Only the details belonging to this field are offered; the list is then changed in
			// place as chips are added and removed.
			comboBoxAFD.setItems(AditionalFieldDetails.getListByAditionalFieldID(aditionalField.getAditionalFieldID() ,controller.getSettings().getConnection()));
			comboBoxAFD.setPrefWidth(120.0);

			// Dodavanje funkcionalnosti automatskog kompletiranja unosa u komboboksu
			FxUtil.autoCompleteComboBoxPlus(comboBoxAFD, (typedText, itemToCompare) -> {
				// Vraća 'true' ako tekst koji je unet počinje istim slovima kao tekst stavke na listi
				return itemToCompare.getName().toLowerCase().startsWith(typedText.toLowerCase());
			});

			FxUtil.getComboBoxValue(comboBoxAFD);
			
			// Pressing Enter adds a chip for the currently selected item, if there is one.
			comboBoxAFD.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
				if (event.getCode() == KeyCode.ENTER && comboBoxAFD.getSelectionModel().getSelectedIndex() >= 0) {
					createButtonDetails(aditionalField, comboBoxAFD, flowPaneDetails);
				}
			});

			comboBoxAFD.setCellFactory(listView -> {
				ListCell<AditionalFieldDetails> cell = new ListCell<AditionalFieldDetails>() {
					@Override
					protected void updateItem(AditionalFieldDetails item, boolean empty) {
						super.updateItem(item, empty);
						if (empty) {
							setText(null);
						} else {
							setText(item.getName());
						}
					}
				};
				// A mouse press on a non-empty list cell adds a chip just like Enter, using the
				// combo box's selected index rather than the cell's item.
				cell.setOnMousePressed(e -> {
					if (!cell.isEmpty()) {
						System.out.println("Click on " + cell.getItem().getName());
						createButtonDetails(aditionalField, comboBoxAFD, flowPaneDetails);
					}
				});

				return cell;
			});

			flowPaneDetails.getChildren().add(comboBoxAFD);
			vBox.getChildren().add(flowPaneDetails);
			vBox.heightProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					if (newValue != null) {
						// Splits the VBox height evenly across all field rows; for example, a
						// height of 300 with 3 fields gives each row 100. list.size() is at least
						// 1 here, because the listener is only added inside the loop.
						flowPaneDetails.setPrefHeight(newValue.doubleValue() / list.size());
					}
				}
			});
		}
	}

	private void fillComboBoxProductCategory() {
		PropertySheet propertySheet = new PropertySheet();
		CustomPropertyEditorFactory customPropertyEditorFactory = new CustomPropertyEditorFactory();
		customPropertyEditorFactory.setContriller(controller);
		propertySheet.setPropertyEditorFactory(customPropertyEditorFactory);

		ObservableList<ProductCategory> list = ProductCategory
				.getObeservableList(controller.getSettings().getConnection());
		// An extra first entry with ID -1 is added ahead of the database categories and checked by
		// default, so with no other change the filter sends "-1,".
		ProductCategory pCategory = new ProductCategory(-1, "Sve kategorije");
		cbProductCategory.getItems().add(pCategory);
		for (ProductCategory productCategory : list) {
			cbProductCategory.getItems().add(productCategory);
		}
		// Size is always at least 1 after the placeholder is added, so index 0 is always checked.
		if (cbProductCategory.getItems().size() > 0) {
			cbProductCategory.getCheckModel().check(0);
		}
	}

	private void fillComboBoxVat() {
		PropertySheet propertySheet = new PropertySheet();
		CustomPropertyEditorFactory customPropertyEditorFactory = new CustomPropertyEditorFactory();
		customPropertyEditorFactory.setContriller(controller);
		propertySheet.setPropertyEditorFactory(customPropertyEditorFactory);

		// Same scheme as the category list: an extra entry with ID -1 comes first and is checked
		// by default.
		Vat vatSvi = new Vat();
		vatSvi.setVatID(-1);
		vatSvi.setName("Svi porezi");
		cbVat.getItems().add(vatSvi);

		ObservableList<Vat> list = Vat.getObeservableList(controller.getSettings().getConnection());
		for (Vat vat : list) {
			cbVat.getItems().add(vat);
		}
		if (cbVat.getItems().size() > 0) {
			cbVat.getCheckModel().check(0);
		}
	}

	@FXML
	private void showProductAction() {
		String productCategoryIDS = "";
		for (ProductCategory productCategory : cbProductCategory.getCheckModel().getCheckedItems()) {
			// Builds a comma-terminated ID list; checking IDs -1 and 5 gives "-1,5,", and checking
			// nothing gives an empty string.
			productCategoryIDS += productCategory.getProductCategoryID() + ",";
		}

		String vatIDS = "";
		for (Vat vat : cbVat.getCheckModel().getCheckedItems()) {
			vatIDS += vat.getVatID() + ",";
		}

		// Product type is always set to "1,"; active is what the cbActive box shows.
		parameters.put("productTypeIDS", "1,");
		parameters.put("productCategoryIDS", productCategoryIDS);
		parameters.put("vatIDS", vatIDS);
		parameters.put("active", cbActive.isSelected());
		// These three combo boxes hold the string IDs "-1", "0" or "1"; fillComboBox selects the
		// first entry, so a selection exists unless it was cleared.
		parameters.put("popustDozvoljen", cbDiscountAllowed.getSelectionModel().getSelectedItem().getId());
		parameters.put("merljiv", cbMeasurable.getSelectionModel().getSelectedItem().getId());
		parameters.put("tezinski", cbIsWeight.getSelectionModel().getSelectedItem().getId());
		// The live map is passed, so the caller sees exactly the detail IDs that were shown as
		// chips when OK was pressed.
		parameters.put("hashMap", aditionalFieldFilter);
		// Only this action sets OK; closeAction leaves modalResult as it was.
		modalResult = ScreensController.MODAL_RESULT_OK;
		for (Map.Entry<Long, ObservableList<Long>> entry : aditionalFieldFilter.entrySet()) {
			Long key = entry.getKey();
			System.out.println(key);
			ObservableList<Long> value = entry.getValue();
			for (Long l : value) {
				System.out.println(l);

			}
		}

		((Stage) rootPane.getScene().getWindow()).close();
	}

	@FXML
	private void closeAction() {
		((Stage) rootPane.getScene().getWindow()).close();
	}

	private void fillComboBox() {
		// The same three objects are shared by all three combo boxes; they are plain data items,
		// not scene nodes, so sharing them is allowed.
		SviArtikli sviArtikli = new SviArtikli();
		sviArtikli.setId("-1");
		sviArtikli.setName("SviArtikli");
		SviArtikli ne = new SviArtikli();
		ne.setId("0");
		ne.setName("Ne");
		SviArtikli da = new SviArtikli();
		da.setId("1");
		da.setName("Da");

		cbIsWeight.getItems().addAll(sviArtikli, ne, da);
		cbMeasurable.getItems().addAll(sviArtikli, ne, da);
		cbDiscountAllowed.getItems().addAll(sviArtikli, ne, da);

		cbIsWeight.getSelectionModel().selectFirst();
		cbMeasurable.getSelectionModel().selectFirst();
		cbDiscountAllowed.getSelectionModel().selectFirst();
	}

	private void createButtonDetails(AditionalField aditionalField, ComboBox<AditionalFieldDetails> comboBox, FlowPane flowPaneDetails) {
		Button closeButton = new Button("X");
		closeButton.setStyle("-fx-base: #f2f2f2;\r\n" + "	-fx-font-size: 10px;\r\n" + "	-fx-text-fill: #21252e;\r\n"
				+ "	-fx-border-width: 0.0px;\r\n" + "	-fx-font-weight: normal;\r\n" + "	-fx-background-radius: 5.0px;\r\n");

		// Takes the item at the combo box's selected index, so it relies on a selection existing
		// when called.
		AditionalFieldDetailsLabel label = new AditionalFieldDetailsLabel(
				comboBox.getItems().get(comboBox.getSelectionModel().getSelectedIndex()));
		label.setPrefHeight(30);
		label.setStyle("-fx-border-color: #7CB72A;\r\n" + "	-fx-border-width: 1.0px;\r\n"
				+ "	-fx-border-style: solid;\r\n" + "	-fx-text-fill: #21252e;\r\n"
				+ "	-fx-border-radius: 5.0px;\r\n" + "	-fx-background-radius: 5.0px; -fx-padding: 4.0;");
		label.setGraphic(closeButton);
		label.setContentDisplay(ContentDisplay.RIGHT);
		flowPaneDetails.getChildren().add(label);

		// Records the detail ID under the owning field's list, matching the key used when the list
		// was created.
		aditionalFieldFilter.get(aditionalField.getAditionalFieldID()).add(Long.valueOf(label.getAditionalFieldDetails().getAditionalFieldDetailsID()));
		
		closeButton.setOnAction(event -> {
			remove(label, flowPaneDetails, comboBox);
		});

		// Removing the chosen item from the combo box stops the same detail from being added
		// twice; remove puts it back. Clearing the editor resets the auto-complete text.
		comboBox.getItems().remove(label.getAditionalFieldDetails());
		comboBox.getEditor().setText("");
	}
	
	/**
	 * Undoes createButtonDetails for one chip: it drops the label, removes its detail ID from the
	 * filter map and returns the item to the combo box, where it is added at the end of the list.
	 */
	private void remove (AditionalFieldDetailsLabel label, FlowPane flowPaneDetails, ComboBox<AditionalFieldDetails> comboBox) {
		flowPaneDetails.getChildren().remove(label);
		// The list is looked up by the detail's own field ID rather than the AditionalField passed
		// at creation, so the two IDs must match for the key to be found.
		aditionalFieldFilter.get(label.getAditionalFieldDetails().getAditionalFiledID()).remove(Long.valueOf(label.getAditionalFieldDetails().getAditionalFieldDetailsID()));
		comboBox.getItems().add(label.getAditionalFieldDetails());
	}
}
