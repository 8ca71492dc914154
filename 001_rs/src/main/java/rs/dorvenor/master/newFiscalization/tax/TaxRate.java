package rs.dorvenor.master.newFiscalization.tax;

/**
 * One tax rate: its label (e.g. "Đ", "E", "A"), rate in percent, and, in an invoice answer, the
 * category name and the tax amount charged at this label.
 */
public class TaxRate {

    private String label;
    /**
     * Null outside invoice answers.
     */
    private String categoryName;
    /**
     * In percent, e.g. 20 for 20 %, not the fraction 0.20.
     */
    private double rate;
    /**
     * Set only in invoice answers. In the status rate list it stays 0.
     */
    private double amount;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "TaxRate [label=" + label + ", categoryName=" + categoryName + ", rate=" + rate + ", amount=" + amount + "]";
    }
}
