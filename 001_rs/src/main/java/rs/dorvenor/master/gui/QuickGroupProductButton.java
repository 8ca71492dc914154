/*
 * Button that carries a QuickGroupProduct for event handlers to read; its text, style and size are
 * left to whoever creates it.
 */
package rs.dorvenor.master.gui;

import javafx.scene.control.Button;

import rs.dorvenor.master.dal.product.QuickGroupProduct;

public class QuickGroupProductButton extends Button {
	private QuickGroupProduct quickGroupProduct;

	public QuickGroupProduct getQuickGroupProduct() {
		return quickGroupProduct;
	}

	public void setQuickGroupProduct(QuickGroupProduct quickGroupProduct) {
		this.quickGroupProduct = quickGroupProduct;
	}
	
}
