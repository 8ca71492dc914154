/*
 * Fixed person categories, each linking a database category id to a display name and to buyer and
 * supplier flags. Only SUPPLIER sets the supplier flag. Both lookups scan the values in order and
 * return null when nothing matches.
 */
package rs.dorvenor.master.dal.person;

public enum PersonCategoryEnum {
	FIZICKO_LICE(7, "Kupac", true, false), 
	INTERNAL_BUYER(6, "Interna-firma",true, false), 
	BUYER(4, "Firma",true, false), 
	SUPPLIER(3, "Dobavljač",true, true), 
	LOYALITY(2, "Stalni kupac",true, false);	

	private int personCategoryId;
	private String name;
	private boolean buyerCol;
	private boolean supplierCol;

	private PersonCategoryEnum(int personCategoryId, String name, boolean buyerCol, boolean supplierCol) {
		this.personCategoryId = personCategoryId;
		this.name = name;
		this.buyerCol = buyerCol;
		this.supplierCol = supplierCol;
	}

	public int getPersonCategoryId() {
		return personCategoryId;
	}

	public String getName() {
		return name;
	}

	public boolean isBuyerCol() {
		return buyerCol;
	}

	public boolean isSupplierCol() {
		return supplierCol;
	}

	/**
	 * Matches the display name exactly and with case: "Firma" gives BUYER, but "firma" gives null.
	 */
	public static PersonCategoryEnum getByName(String name) {
		for (PersonCategoryEnum pce : PersonCategoryEnum.values()) {
			if (pce.name.equals(name))
				return pce;
		}
		return null;
	}

	/**
	 * The ids are 2, 3, 4, 6 and 7, so 4 gives BUYER while 1 or 5 give null.
	 */
	public static PersonCategoryEnum getById(int id) {
		for (PersonCategoryEnum pce : PersonCategoryEnum.values()) {
			if (pce.personCategoryId == id)
				return pce;
		}
		return null;
	}

}
