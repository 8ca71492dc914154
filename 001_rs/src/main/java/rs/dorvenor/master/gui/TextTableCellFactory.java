/*
 * Cell factory for String table columns: every call creates a fresh EditingTableCellText, so each
 * cell gets its own editor, all sharing the prompt text and grouping flag given once to the
 * constructor.
 */
package rs.dorvenor.master.gui;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class TextTableCellFactory implements Callback<TableColumn<Object, String>, TableCell<Object, String>>{

	private String promptText;
	private boolean useGrouping;
	
	public TextTableCellFactory(String promptText, boolean useGroupint){
		this.promptText = promptText; 
		this.useGrouping = useGroupint;
	}
	
	@Override
	public TableCell<Object, String> call(TableColumn<Object, String> param) {
		return new EditingTableCellText(promptText, useGrouping);
	}
	

}
