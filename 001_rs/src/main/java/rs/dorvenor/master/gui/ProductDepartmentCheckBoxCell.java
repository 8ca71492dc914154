package rs.dorvenor.master.gui;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.layout.HBox;

import rs.dorvenor.master.dal.Department;
import rs.dorvenor.master.dal.User;

/**
 * Tree cell that shows a check box only on leaf departments, with every leaf starting at the
 * constructor's active value the first time the tree shows it.
 */
public class ProductDepartmentCheckBoxCell extends TreeCell<Department> {

	HBox cellBox = new HBox();
	CheckBox checkBox = new CheckBox();
	Label label = new Label("");


	ObservableList<User> listUserID = FXCollections.observableArrayList();
		
	
	boolean act;
	Department department;

	public ProductDepartmentCheckBoxCell(Boolean active) {
		act=active;
		label.prefHeightProperty().bind(checkBox.heightProperty());
		checkBox.setSelected(active);
		cellBox.getChildren().addAll(checkBox, label);

		// Writes each toggle through to the department currently in this cell, so the flag follows
		// cell reuse.
		checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
				department.setSelected(newValue);
			}
		});
	}

	@Override
	protected void updateItem(Department item, boolean empty) {
		super.updateItem(item, empty);
	    // Must be set before setSelected below, since the listener writes to this department.
	    department = item;
		if (isEmpty()) {
			setGraphic(null);
			setText(null);
		} else {
			if (getTreeItem().isLeaf()) {
				label.setText(department.getName());
				// A leaf starts at act the first time the tree shows it; later its own flag is
				// shown, so a selection survives cell reuse (kept per tree, as cells are reused).
				@SuppressWarnings("unchecked")
				Set<Department> started = (Set<Department>) getTreeView().getProperties().computeIfAbsent(
						"departmentStarted", k -> Collections.newSetFromMap(new IdentityHashMap<>()));
				if (started.add(item)) {
					item.setSelected(act);
				}
				checkBox.setSelected(item.isSelected());
				setGraphic(cellBox);
			} else {
				setGraphic(null);
				setText(department.getName());
				// Branch rows hide the box, but this still fires the listener and clears the
				// branch department's flag.
				checkBox.setSelected(false);
			}

		}
	}
}
