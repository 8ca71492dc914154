package rs.dorvenor.master.utility;

/**
 * An "Immutable Utility Object" design class for converting purposes.
 */
public class TaxRateValuesUtility {
	
	/**
	 * Converts vat in percent to the multiplier 1 + vat/100.
	 * @param vat - percent to convert
	 * @return double relative digit of tax rate
	 */
	public static double getVatValue(double vat) {
		// Example: vat 20 gives 1.2.
		return 1+(vat/100);
	}
	
	/**
	 * Converts vat in percent to the multiplier 1 - vat/100.
	 * @param vat - percent to convert
	 * @return double relative digit of tax rate
	 */
	public static double getVatValue2(double vat) {
		// Example: vat 20 gives 0.8.
		return 1-(vat/100);
	}
	
	/**
	 * Converts vat in percent to the share of tax in a price
	 * that already includes it: vat/(100+vat).
	 * @param vat - percent to convert
	 * @return double relative digit of tax rate
	 */
	public static double getVatValue3(double vat) {
		// Example: vat 20 gives 20/120 ≈ 0.1667, the tax share of a gross price. vat −100 divides
		// by zero.
		return (100*vat/(100+vat))/100;
	}
	

}
