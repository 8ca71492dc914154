package rs.dorvenor.master.newFiscalization.tax;

import java.util.Arrays;

/**
 * Current tax rate set reported by the LPFR; taxCategories is flattened into single rates by
 * TaxRateSynchronization.
 */
public class AllTaxRates {

	private String validFrom;

	/**
	 * Stored as a primitive, so a missing value reads as 0 rather than null.
	 */
	private int groupId;

	private TaxCategories[] taxCategories;

	/**
	 * @return the validFrom
	 */
	public String getValidFrom() {
		return validFrom;
	}

	/**
	 * @param validFrom the validFrom to set
	 */
	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	/**
	 * @return the groupId
	 */
	public int getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId the groupId to set
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	/**
	 * @return the taxCategories
	 */
	public TaxCategories[] getTaxCategories() {
		return taxCategories;
	}

	/**
	 * @param taxCategories the taxCategories to set
	 */
	public void setTaxCategories(TaxCategories[] taxCategories) {
		this.taxCategories = taxCategories;
	}

	/**
	 * Arrays.toString prints the contents of the categories rather than the array identity.
	 */
	@Override
	public String toString() {
		return "AllTaxRates [validFrom=" + validFrom + ", groupId=" + groupId + ", taxCategories=" + Arrays.toString(taxCategories) + "]";
	}
	
	
}
