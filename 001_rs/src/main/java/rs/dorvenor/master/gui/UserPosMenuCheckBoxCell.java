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

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.PosMenu;

/**
 * Tree cell that ticks a menu when its id is among the user's menus loaded once in the
 * constructor; that start value is given to each menu the first time the tree shows it, and
 * after that the menu's own flag is shown, so the user's toggles stay.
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
				// Writes toggles to the menu now in the cell; updateItem shows the menu's own flag,
				// so writing it back changes nothing.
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
				// The menus already given their start value, kept per tree (cells are reused).
				@SuppressWarnings("unchecked")
				Set<PosMenu> started = (Set<PosMenu>) getTreeView().getProperties().computeIfAbsent(
						"posMenuStarted", k -> Collections.newSetFromMap(new IdentityHashMap<>()));
				if (started.add(pm))
					pm.setSelected(select);

				label.setText(pm.getTitle());
				checkBox.setSelected(pm.isSelected());
				setGraphic(cellBox);
			} else {
				label.setText(pm.getTitle());
				checkBox.setSelected(select);
				setGraphic(cellBox);
			}

		}
	}
}
