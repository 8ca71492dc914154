package rs.dorvenor.master.dal;

/**
 * A kitchen display of a point of sale, to which a product's orders are shown; (-1, -1, "") is
 * the "no display" choice. toString returns the name.
 */
public class KitchenDisplay {
	private int kitchenDisplayID;
	private int pointOfSaleID;
	private String name;

	/**
	 * The fields are set only here; the class has no setters.
	 */
	public KitchenDisplay(int kitchenDisplayID, int pointOfSaleID, String name) {
		this.kitchenDisplayID = kitchenDisplayID;
		this.pointOfSaleID = pointOfSaleID;
		this.name = name;
	}

	public int getKitchenDisplayID() {
		return kitchenDisplayID;
	}

	public int getPointOfSaleID() {
		return pointOfSaleID;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
