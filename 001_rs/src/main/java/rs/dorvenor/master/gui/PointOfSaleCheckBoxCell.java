package rs.dorvenor.master.gui;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeCell;

import rs.dorvenor.master.dal.PointOfSale;

/**
 * Tree cell of an objects / points-of-sale tree: branch rows (objects) show their name, point of
 * sale rows a check box bound to the point of sale's selected flag. Each point of sale starts at
 * the constructor's value the first time the tree shows it; later its own flag is shown, so
 * changes made in code (check all) appear too.
 */
public class PointOfSaleCheckBoxCell extends TreeCell<PointOfSale> {

	private CheckBox checkBox = new CheckBox();
	private boolean active;
	private PointOfSale pointOfSale;

	public PointOfSaleCheckBoxCell(boolean active) {
		this.active = active;
		checkBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
			if (pointOfSale != null) {
				pointOfSale.setSelected(newValue);
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void updateItem(PointOfSale item, boolean empty) {
		super.updateItem(item, empty);
		// Cleared before the check box is set below, so the listener does not write the new item's
		// state into the point of sale shown before.
		pointOfSale = null;
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
		} else if (getTreeView().getTreeItemLevel(getTreeItem()) < 2) {
			setText(item.getName());
			setGraphic(null);
		} else {
			// The points of sale already given their start value, kept per tree (cells are
			// reused, so the cell itself can't remember).
			Set<PointOfSale> started = (Set<PointOfSale>) getTreeView().getProperties().computeIfAbsent(
					"pointOfSaleStarted", k -> Collections.newSetFromMap(new IdentityHashMap<>()));
			// An identity set kept in the TreeView's properties: add is true only the first time,
			// so the start value is applied once per point of sale per tree.
			if (started.add(item)) {
				item.setSelected(active);
			}
			checkBox.setSelected(item.isSelected());
			checkBox.setText(item.getName());
			// Set only after the check box has its value, so that setting does not echo back into
			// the point of sale.
			pointOfSale = item;
			setText(null);
			setGraphic(checkBox);
		}
	}
}
