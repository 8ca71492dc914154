/*
 * Button showing a Group's name (empty for null), with wrapped text and two style classes, that
 * stores the group for its handlers.
 */
package rs.dorvenor.master.gui;

import javafx.scene.control.Button;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

import rs.dorvenor.master.dal.Group;

public class GroupButton extends Button {
	private Group group;
	
	/**
	 * Needs at least four column constraints and one row constraint in gridPane: width copies
	 * column 3's preferred width, height copies row 0's max height.
	 */
	public GroupButton(Group group, GridPane gridPane){
		this.group = group;
		if (group!=null){
			this.setText(group.getName());
		}
		else{
			this.setText("");
		}
		this.wrapTextProperty().setValue(true);
		this.getStyleClass().add("groupButton");
		this.getStyleClass().add("borderTopBottomLeftRight");
		
		//Buttons in colona
		this.setPrefSize(gridPane.getColumnConstraints().get(3).getPrefWidth(), gridPane.getRowConstraints().get(0).getMaxHeight());
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	
}
