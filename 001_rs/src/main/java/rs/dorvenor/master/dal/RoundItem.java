package rs.dorvenor.master.dal;

import java.util.ArrayList;

import rs.dorvenor.master.dal.product.Description;
import rs.dorvenor.master.dal.product.ProductDepartment;

/**
 * One line of a bill's round: the article (product in its department), quantity, the regular unit
 * price at the moment it was rung up and the offer (action) price that may apply to it. The line
 * discount in percent is kept on the line's product, the way the till and the discount dialog set it.
 */
public class RoundItem {
	private ProductDepartment productDepartment;
	private double quantity;
	private double regularPrice;
	private OfferPriceDetailes offerPriceDetails;
	private Description description;
	/**
	 * Lines attached to this one. The sum and price methods here cover this line only.
	 */
	private ArrayList<RoundItem> additionalList = new ArrayList<RoundItem>();

	/** Line discount in percent, the discount of the line's product (0 without a product). */
	public double getDiscount() {
		if (productDepartment == null || productDepartment.getProduct() == null) {
			return 0;
		}
		return productDepartment.getProduct().getDiscount();
	}

	/** Unit price used for the line: the regular price, or the product's price when none was kept. */
	public double getUnitPrice() {
		// A regularPrice of exactly 0 counts as not kept. The product's current price is used
		// then, or 0 when there is no product.
		if (regularPrice != 0 || productDepartment == null || productDepartment.getProduct() == null) {
			return regularPrice;
		}
		return productDepartment.getProduct().getPrice();
	}

	/** Unit price less the line discount, rounded to 2 decimals as on the fiscal receipt. */
	public double getPriceWithDiscount() {
		// The discounted unit price is rounded before it is multiplied by quantity. For example, 3
		// x 33.33 at 10 % gives 30.00 x 3 = 90.00, not 89.99.
		return Settings.round(getUnitPrice() - getUnitPrice() * getDiscount() / 100.0, 2);
	}

	/** Line total before discount. */
	public double getSum() {
		return Settings.round(getUnitPrice() * quantity, 2);
	}

	/** Line total after the line discount: 3 x 100.00 at 10 % gives 270.00. */
	public double getSumWithDiscount() {
		return Settings.round(getPriceWithDiscount() * quantity, 2);
	}

	public ProductDepartment getProductDepartment() {
		return productDepartment;
	}

	public void setProductDepartment(ProductDepartment productDepartment) {
		this.productDepartment = productDepartment;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public double getRegularPrice() {
		return regularPrice;
	}

	public void setRegularPrice(double regularPrice) {
		this.regularPrice = regularPrice;
	}

	public OfferPriceDetailes getOfferPriceDetails() {
		return offerPriceDetails;
	}

	public void setOfferPriceDetails(OfferPriceDetailes offerPriceDetails) {
		this.offerPriceDetails = offerPriceDetails;
	}

	public Description getDescription() {
		return description;
	}

	public void setDescription(Description description) {
		this.description = description;
	}

	public ArrayList<RoundItem> getAdditionalList() {
		return additionalList;
	}

	public void setAdditionalList(ArrayList<RoundItem> additionalList) {
		this.additionalList = additionalList;
	}
}
