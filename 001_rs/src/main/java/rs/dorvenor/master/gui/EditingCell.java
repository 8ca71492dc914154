package rs.dorvenor.master.gui;

import javafx.scene.control.TableView;

import rs.dorvenor.master.dal.product.Product;

/**
 * Price cell of product tables: two decimals with grouping, editing as DoubleTableCellFactory's
 * cells do; after an edit the focus goes back to the table, so the keyboard keeps working there.
 */
public class EditingCell extends DoubleTableCellFactory.EditingDoubleCell<Product, Double> {

	private TableView<Product> table;

	public EditingCell(TableView<Product> table) {
		super(2, true);
		this.table = table;
	}

	@Override
	protected void afterEdit() {
		table.requestFocus();
	}
}
