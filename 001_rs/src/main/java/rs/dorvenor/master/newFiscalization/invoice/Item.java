package rs.dorvenor.master.newFiscalization.invoice;

import java.util.Arrays;

/**
 * One invoice line sent to the fiscal processor: name, quantity, unit price with discount, tax
 * labels (the vat.Code values) and line total. quantity and totalAmount are also read directly by
 * the request classes of this package.
 */
public class Item {

    private String name;
    /**
     * Not private: renaming this field or making it private breaks the direct reads elsewhere in
     * this package.
     */
    double quantity;
    private double unitPrice;
    /**
     * The array is kept as passed. An item may carry several labels.
     */
    private String[] labels;
    /**
     * A primitive, so an unset total reads as 0.
     */
    double totalAmount;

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

    public double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    @Override
    public String toString() {
        return "Item [name=" + name + ", quantity=" + quantity + ", unitPrice=" + unitPrice + ", labels=" + Arrays.toString(labels) + ", totalAmount=" + totalAmount + "]";
    }
}
