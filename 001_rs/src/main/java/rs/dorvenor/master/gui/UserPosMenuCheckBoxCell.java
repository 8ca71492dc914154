package rs.dorvenor.master.gui;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.layout.HBox;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PosMenu;

/**
 * Tree cell that ticks a menu when its id is among the user's menus loaded once in the
 * constructor.
 */
public class UserPosMenuCheckBoxCell extends TreeCell<PosMenu> {

	HBox cellBox = new HBox();
	CheckBox checkBox = new CheckBox();
	Label label = new Label("");

	ObservableList<PosMenu> list = FXCollections
			.emptyObservableList();

	PosMenu pm;

	public UserPosMenuCheckBoxCell(long UserID, ScreensController controller) {
		label.prefHeightProperty().bind(checkBox.heightProperty());
		checkBox.setSelected(false);
		cellBox.getChildren().addAll(checkBox, label);

		// One query per cell instance, not per update; changes after creation are not seen.
		list = PosMenu.getFullListID(UserID, controller.getSettings()
				.getConnection());

		checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
				// Writes toggles to the menu now in the cell, so setSelected in updateItem also
				// updates it.
				pm.setSelected(newValue);
			}
		});

	}

	@Override
	public void updateItem(PosMenu item, boolean empty) {
		super.updateItem(item, empty);
		pm = item;
		if (isEmpty()) {
			setGraphic(null);
			setText(null);
		} else {
			boolean select = false;
			// Only leaves are matched, so branch rows always show an unticked box.
			if (getTreeItem().isLeaf() && !list.isEmpty()) {
				for (PosMenu pMenu : list) {
					// Ids are compared as primitives with ==; a match anywhere in the list ticks
					// the box.
					if (pMenu.getPosMenuID() == pm.getPosMenuID())
						select = true;
				}

				label.setText(pm.getTitle());
				checkBox.setSelected(select);
				setGraphic(cellBox);
			} else {
				label.setText(pm.getTitle());
				checkBox.setSelected(select);
				setGraphic(cellBox);
			}

		}
	}
}
