/*
 * Shows the Present records (gift and discount rules keyed by a bill-sum range) in a table, with
 * add, edit and delete actions. initialize keeps selectedPresent in step with the table selection
 * and adds a tooltip on each row showing its message. init runs after setScreenParent, applies the
 * stylesheets and loads the table. Add and edit open the same modal dialog through
 * showModalDialog, passing a map with the controller and either null or the selected record. Every
 * action then reloads the table from Present.getPresentList, whatever the dialog returned.
 */
package rs.dorvenor.backoffice.controller.setup;

import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;

import rs.dorvenor.master.ControlledScreen;
import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Present;
import rs.dorvenor.master.gui.DoubleTableCellFactory;
import rs.dorvenor.master.gui.trgovina.TooltipTableRow;

/*
 * Poklon i Popust
 */
public class PresentController implements ControlledScreen {
	private ScreensController controller;
	/**
	 * Set by the selection listener and cleared after edit; edit and delete act on it.
	 */
	private Present selectedPresent;
	/**
	 * One factory instance formats all four numeric columns.
	 */
	private DoubleTableCellFactory cellFactory = new DoubleTableCellFactory(2, true);

	@FXML
	private BorderPane rootPane;

	@FXML
	private TextArea taFilter;

	@FXML
	private TableView<Present> tvPresent;
	@FXML
	private TableColumn<Object, Double> tcBillSumFrom;
	@FXML
	private TableColumn<Object, Double> tcBillSumTo;
	@FXML
	private TableColumn<Object, Double> tcDiscountPercent;
	@FXML
	private TableColumn<Object, Double> tcDiscountMonay;
	@FXML
	private TableColumn<Present, String> tcMessage;
	@FXML
	private TableColumn<Present, Boolean> tcActivePresent;
	@FXML
	private TableColumn<Present, Boolean> tcActiveDiscount;

	public void initialize() {
		tvPresent.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Present>() {
			@Override
			public void changed(ObservableValue<? extends Present> observable, Present before, Present after) {
				selectedPresent = tvPresent.getSelectionModel().getSelectedItem();
			}
		});
		// Each row's tooltip text comes from that record's message.
		tvPresent.setRowFactory(tv -> new TooltipTableRow<Present>(present -> present.getMessage()));
	}

	@Override
	public void setScreenParent(ScreensController screenPage) {
		controller = screenPage;
	}

	public void init() {
		if (controller.getVrstaPrograma() == 4 || controller.getVrstaPrograma() == 0 || controller.getVrstaPrograma() == 6) {
			rootPane.getStylesheets().clear();
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/backofficeTrgovina.css");
			rootPane.getStylesheets().add("rs/dorvenor/master/css/trgovina/tableTrgovina.css");
		}
		loadPresentTable();
	}

	@Override
	public void setParameter(Object parameter) {
	}

	@Override
	public Object getParameter() {
		return null;
	}

	@FXML
	private void addAction() {
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("controller", controller);
		// A null present makes the dialog open in create mode.
		hm.put("present", null);

		int result = controller.showModalDialog("Podesavanje poklona i popusta - kreiranje",
				ScreensController.SCREEN_BACKOFFICE_DODAVANJE_POKLONA_POPUSTA, hm, rootPane.getScene().getWindow());
		// The result is not acted on; the table is reloaded in every case so that inserted rows
		// appear.
		if (result == ScreensController.MODAL_RESULT_OK) {
		}
		loadPresentTable();
	}

	@FXML
	private void editAction() {
		if (selectedPresent != null) {
			HashMap<String, Object> hm = new HashMap<>();
			hm.put("controller", controller);
			hm.put("present", selectedPresent);

			int result = controller.showModalDialog("Podesavanje poklona i popusta - izmena",
					ScreensController.SCREEN_BACKOFFICE_DODAVANJE_POKLONA_POPUSTA, hm, rootPane.getScene().getWindow());
			if (result == ScreensController.MODAL_RESULT_OK) {
			}
		}
		// Cleared even when nothing was selected, so a later edit or delete needs a new selection.
		selectedPresent = null;
		loadPresentTable();
	}

	@FXML
	private void deleteAction() {
		if (selectedPresent != null) {
			// Deletes at once without confirmation, then the reload below drops the row.
			selectedPresent.delete(controller);
		} else {
			controller.alert("Obavestenje", "Ne postoji poklon za brisanje, morate ga prvo kreirati", rootPane.getScene().getWindow());
		}
		loadPresentTable();
	}

	/**
	 * Runs on every reload, reinstalling the cell factories and header graphics each time before
	 * fetching a fresh list.
	 */
	private void loadPresentTable() {
		// PropertyValueFactory finds the getter by name through reflection, so each string must
		// match a Present getter, including the "discountMonay" spelling.
		tcBillSumFrom.setCellValueFactory(new PropertyValueFactory("billSumFrom"));
		tcBillSumFrom.setCellFactory(cellFactory);
		makeHeaderWrappable(tcBillSumFrom);

		tcBillSumTo.setCellValueFactory(new PropertyValueFactory("billSumTo"));
		tcBillSumTo.setCellFactory(cellFactory);
		makeHeaderWrappable(tcBillSumTo);

		tcDiscountPercent.setCellValueFactory(new PropertyValueFactory("discountPercent"));
		tcDiscountPercent.setCellFactory(cellFactory);
		makeHeaderWrappable(tcDiscountPercent);

		tcDiscountMonay.setCellValueFactory(new PropertyValueFactory("discountMonay"));
		tcDiscountMonay.setCellFactory(cellFactory);
		makeHeaderWrappable(tcDiscountMonay);

		tcMessage.setCellValueFactory(new PropertyValueFactory("message"));

		tcActivePresent.setCellValueFactory(new PropertyValueFactory("activePresent"));
		tcActivePresent.setCellFactory(column -> {
			return new TableCell<Present, Boolean>() {
				@Override
				protected void updateItem(Boolean item, boolean empty) {
					super.updateItem(item, empty);

					// Non-empty rows show "Da" for true and "Ne" for false, and empty rows show
					// blank text so recycled cells do not keep old values.
					if (!empty) {
						if (!item)
							this.setText("Ne");
						else
							this.setText("Da");
					} else {
						this.setText("");
					}
				}
			};
		});
		makeHeaderWrappable(tcActivePresent);

		tcActiveDiscount.setCellValueFactory(new PropertyValueFactory("activeDiscount"));
		tcActiveDiscount.setCellFactory(column -> {
			return new TableCell<Present, Boolean>() {
				@Override
				protected void updateItem(Boolean item, boolean empty) {
					super.updateItem(item, empty);

					if (!empty) {
						if (!item)
							this.setText("Ne");
						else
							this.setText("Da");
					} else {
						this.setText("");
					}
				}
			};
		});
		makeHeaderWrappable(tcActiveDiscount);

		tvPresent.setItems(Present.getPresentList(controller));
	}

	/**
	 * Puts a wrapping label in the header graphic so long titles break onto new lines instead of
	 * being cut off.
	 */
	private void makeHeaderWrappable(TableColumn<?, ?> col) {
		Label label = new Label(col.getText());
		label.setWrapText(true);
		label.setAlignment(Pos.TOP_LEFT);
		label.setTextAlignment(TextAlignment.LEFT);

		StackPane stack = new StackPane();
		stack.getChildren().add(label);
		// The label width follows the column width minus one pixel, so a 120-pixel column gives a
		// 119-pixel label that re-wraps whenever the column is resized.
		stack.prefWidthProperty().bind(col.widthProperty().subtract(1));
		label.prefWidthProperty().bind(stack.prefWidthProperty());
		col.setGraphic(stack);
	}
}
