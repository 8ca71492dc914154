package rs.dorvenor.master.dal;

/**
 * Link of a product description to a point of sale: which description the point of sale shows
 * for the product.
 */
public class PointOfSaleProductDescription {
	/**
	 * Plain bean with no database access. Every id starts at 0 until it is set; the point of sale
	 * id is an int, while the other ids are longs.
	 */
	private long pointOfSaleProductDescriptionID;
	private int pointOfSaleID;
	private long productID;
	private long descriptionID;

	public long getPointOfSaleProductDescriptionID() {
		return pointOfSaleProductDescriptionID;
	}

	public void setPointOfSaleProductDescriptionID(long pointOfSaleProductDescriptionID) {
		this.pointOfSaleProductDescriptionID = pointOfSaleProductDescriptionID;
	}

	public int getPointOfSaleID() {
		return pointOfSaleID;
	}

	public void setPointOfSaleID(int pointOfSaleID) {
		this.pointOfSaleID = pointOfSaleID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getDescriptionID() {
		return descriptionID;
	}

	public void setDescriptionID(long descriptionID) {
		this.descriptionID = descriptionID;
	}
}
