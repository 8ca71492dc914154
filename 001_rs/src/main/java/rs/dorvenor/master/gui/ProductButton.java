package rs.dorvenor.master.gui;

import javafx.scene.control.Button;

import rs.dorvenor.master.dal.product.Product;

/**
 * Button carrying a Product for its click handler; shows the product's name.
 */
public class ProductButton extends Button {
	private Product product;

	public ProductButton() {
	}

	public ProductButton(Product product) {
		setProduct(product);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
		// A null product gives an empty label, and getProduct then returns null.
		setText(product == null ? "" : product.getName());
	}
}
