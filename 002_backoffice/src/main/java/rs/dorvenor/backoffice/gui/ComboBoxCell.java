/*
 * Provides an editable table cell that lets the user pick a Product from a shared list through a
 * combo box with auto-complete. The combo box is built on the first startEdit and then reused for
 * every later edit of this cell; updateItem and cancelEdit switch between showing the combo box
 * and showing text. Enter commits the combo's selected item and Escape cancels. The controller,
 * department and filter type must be set through the setters before the first edit, because
 * createComboBox reads all three.
 */
package rs.dorvenor.backoffice.gui;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.product.Product;

public class ComboBoxCell extends TableCell<Object, Product> {
	/**
	 * Stays null until the first startEdit, and after that the same instance is reused.
	 */
	private ComboBox<Product> comboBox;
	/**
	 * Holds the products offered in the combo box; the list passed in is stored as is, so changes
	 * to it show up in the combo box.
	 */
	ObservableList<Product> itemsList;
	private ScreensController controller;
	private Department department;
	private String filterType;
	
	public ComboBoxCell(ObservableList<Product> itemsList) {
		this.itemsList = itemsList;
	}

	@Override public void startEdit() {
		// super.startEdit() runs first so isEditing() is already true when updateItem is next
		// called.
		super.startEdit();
		if(comboBox == null) {
			createComboBox();
		}
		setGraphic(comboBox);
		// GRAPHIC_ONLY hides the cell text while the combo box is shown.
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
	}


	@Override public void commitEdit(Product newValue) {
		super.commitEdit(newValue);
	}

	@Override public void cancelEdit() {
		super.cancelEdit();
		// String.valueOf(getItem()) gives the text "null" when the cell holds no product.
		setText(String.valueOf(getItem()));
		setContentDisplay(ContentDisplay.TEXT_ONLY);
	}

	@Override public void updateItem(Product item, boolean empty){
		super.updateItem(item, empty);


		if(empty){
			setText(null);
			setGraphic(null);
		}
		else {
			if(isEditing()){
				if(comboBox != null) {
					// getProduct puts a new empty Product in the combo box when the cell item is
					// null.
					comboBox.setValue(getProduct());
				}
				setText(getString());
				setGraphic(comboBox);
				setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			} else {
				setText(getString());
				setContentDisplay(ContentDisplay.TEXT_ONLY);
			}
		}

	}

	private void createComboBox() {
		comboBox = new ComboBox<>(itemsList);
		// The width is read once, at creation: for example, a 200 px cell with a 4 px graphic-text
		// gap gives 200 - 4*2 = 192 px.
		comboBox.setMinWidth(this.getWidth() - this.getGraphicTextGap()*2);
		comboBox.setEditable(true);
		comboBox.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ENTER) {
					// The committed value is whatever the selection model holds when Enter is
					// pressed, which may be null.
					commitEdit(comboBox.getSelectionModel().getSelectedItem());
				} else if (event.getCode() == KeyCode.ESCAPE) {
					cancelEdit();
				}
			}
		});
		// attaches auto-complete behaviour to the combo box
		new AutoCompleteCBWithoutProducts<Product>(comboBox, controller, department.getDepartmentID(), filterType, null);
	}

	private Product getProduct(){
		return getItem() == null ? new Product() : getItem();
	}

	/**
	 * The display text joins code, name and last barcode with single spaces; an empty cell gives
	 * "".
	 */
	private String getString(){
		return getItem() == null ? "" : getItem().getCode() + " " + getItem().getName() + " " + getItem().getBarcodeLast();
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public void setController(ScreensController controller) {
		this.controller = controller;
	}
	
	public ScreensController getController() {
		return controller;
	}

	public Department getDepartment() {
		return department;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getFilterType() {
		return filterType;
	}
	
}
