package rs.dorvenor.master.newFiscalization.print;

import java.math.BigDecimal;

/**
 * One row of the A4 fiscal bill data: either an item row (name, quantity, unit price, tax label,
 * tax amount as rateValue, base as basicPrice and gross as totalAmount) or, in the footer map, the
 * sum of those amounts per tax label with the label's rate.
 */
public class BillPrint {

    private String name;
    /**
     * BigDecimal keeps the printed amounts exact, so the footer sums per label add up without
     * double rounding errors.
     */
    private BigDecimal quantity;
    private BigDecimal unitPrice;
    private String label;
    private BigDecimal rate;
    private BigDecimal rateValue;
    private BigDecimal basicPrice;
    private BigDecimal totalAmount;

    /**
     * Leaves every field null until it is set.
     */
    public BillPrint() {
    }

    /**
     * After rate, the three amounts come in the order tax, base, gross. They share one type, so
     * swapping them still compiles.
     */
    public BillPrint(String name, BigDecimal quantity, BigDecimal unitPrice, String label, BigDecimal rate,
            BigDecimal rateValue, BigDecimal basicPrice, BigDecimal totalAmount) {
        this.name = name;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.label = label;
        this.rate = rate;
        this.rateValue = rateValue;
        this.basicPrice = basicPrice;
        this.totalAmount = totalAmount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getRateValue() {
        return rateValue;
    }

    public void setRateValue(BigDecimal rateValue) {
        this.rateValue = rateValue;
    }

    public BigDecimal getBasicPrice() {
        return basicPrice;
    }

    public void setBasicPrice(BigDecimal basicPrice) {
        this.basicPrice = basicPrice;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
