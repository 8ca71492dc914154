package rs.dorvenor.master.dal;

/**
 * One line of a product's normative (recipe): the component product and the quantity of it that
 * goes into one unit of the product, as kept in productcomponent.
 */
public class NormativeItem {
	/**
	 * productID is the product that owns the recipe; componentID is the product used in it.
	 */
	private long productID;
	private long componentID;
	private String code;
	private String name;
	/**
	 * Quantity per single unit of the product. For example, 0.5 per unit means 1.5 for 3 units.
	 */
	private double quantity;

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getComponentID() {
		return componentID;
	}

	public void setComponentID(long componentID) {
		this.componentID = componentID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
}
