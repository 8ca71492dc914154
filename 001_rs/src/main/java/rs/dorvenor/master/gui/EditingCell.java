package rs.dorvenor.master.gui;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TableView;

import rs.dorvenor.master.dal.product.Product;

/**
 * Price cell of product tables: two decimals with grouping, editing as DoubleTableCellFactory's
 * cells do; after an edit the focus goes back to the table, so the keyboard keeps working there,
 * unless the focus has already moved to another control outside the table.
 */
public class EditingCell extends DoubleTableCellFactory.EditingDoubleCell<Product, Double> {

	private TableView<Product> table;

	public EditingCell(TableView<Product> table) {
		super(2, true);
		this.table = table;
	}

	@Override
	protected void afterEdit() {
		Scene scene = table.getScene();
		Node owner = scene == null ? null : scene.getFocusOwner();
		// A focus owner in the same scene but outside the table means the user clicked another
		// control; taking the focus back would pull it away from them.
		if (owner != null && owner.getScene() == scene && !isInTable(owner)) {
			return;
		}
		// With no focus owner, or one inside the table such as the closing edit field, the table
		// takes the focus so the arrow keys work.
		table.requestFocus();
	}

	private boolean isInTable(Node node) {
		for (Node n = node; n != null; n = n.getParent()) {
			if (n == table) {
				return true;
			}
		}
		return false;
	}
}
