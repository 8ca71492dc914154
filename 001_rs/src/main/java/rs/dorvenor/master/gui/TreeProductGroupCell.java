package rs.dorvenor.master.gui;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeCell;

import rs.dorvenor.master.dal.product.ProductGroup;

/**
 * Tree cell with a check box per product group; the check state lives on the group's selected
 * flag, which the report screens read.
 */
public class TreeProductGroupCell extends TreeCell<ProductGroup> {

	private CheckBox checkBox = new CheckBox();
	private ProductGroup productGroup;

	public TreeProductGroupCell() {
		checkBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
			if (productGroup != null) {
				productGroup.setSelected(newValue);
			}
		});
	}

	@Override
	protected void updateItem(ProductGroup item, boolean empty) {
		super.updateItem(item, empty);
		// Cleared before the check box is set, so the listener does not write the new group's
		// state into the group shown before.
		productGroup = null;
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
		} else {
			checkBox.setSelected(item.isSelected());
			checkBox.setText(item.getName());
			// Set only after the check box has its value, so that setting is not echoed back.
			productGroup = item;
			setText(null);
			setGraphic(checkBox);
		}
	}
}
