package rs.dorvenor.master.gui.trgovina;

import rs.dorvenor.master.dal.document.PopisDetailes;
import rs.dorvenor.master.gui.DoubleTableCellFactory;

/**
 * Numeric cell of stock-taking (popis) detail tables, edited like DoubleTableCellFactory's cells.
 */
public class EditingTableCellDoublePopisDetailes extends DoubleTableCellFactory.EditingDoubleCell<PopisDetailes, Double> {

	/**
	 * Both arguments go unchanged to DoubleTableCellFactory.EditingDoubleCell.
	 */
	public EditingTableCellDoublePopisDetailes(int decimalPlaces, boolean useGrouping) {
		super(decimalPlaces, useGrouping);
	}
}
