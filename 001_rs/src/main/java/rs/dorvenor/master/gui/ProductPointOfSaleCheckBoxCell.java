package rs.dorvenor.master.gui;

/**
 * Points-of-sale check tree of the product import: the points of sale the imported products and
 * prices go to, all checked at start when built with true.
 */
public class ProductPointOfSaleCheckBoxCell extends PointOfSaleCheckBoxCell {

	public ProductPointOfSaleCheckBoxCell(boolean active) {
		// Behaves exactly like the parent; active is the start value given to every point of sale.
		super(active);
	}
}
