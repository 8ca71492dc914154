/*
 * A plain bean read and written through its accessors; its only logic is the empty-array default
 * for the rates and a short toString.
 */
package rs.dorvenor.master.newFiscalization.tax;

import java.util.Arrays;

/**
 * One tax category of the processor's current rate set (name, category type, order id) with the
 * rates that belong to it.
 */
public class TaxCategories {

    private String name;
    /**
     * These are primitive ints, so a missing categoryType or orderId reads as 0.
     */
    private int categoryType;
    private int orderId;
    private TaxRate[] taxRates;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public TaxRate[] getTaxRates() {
        // A null array comes back as a new empty array, so callers can loop without a null check.
        return taxRates == null ? new TaxRate[0] : taxRates;
    }

    public void setTaxRates(TaxRate[] taxRates) {
        this.taxRates = taxRates;
    }

    @Override
    public String toString() {
        // Leaves out orderId.
        return "TaxCategories [name=" + name + ", categoryType=" + categoryType + ", taxRates=" + Arrays.toString(taxRates) + "]";
    }
}
