package rs.dorvenor.master.newFiscalization.invoice;

/**
 * One payment of an invoice: the processor's payment type name (Cash, Card, Check, WireTransfer,
 * Voucher, MobileMoney, Other) and the amount paid with it.
 */
public class Payment {

    /**
     * Free text. Nothing here checks it against the type names listed above.
     */
    private String paymentType;
    /**
     * A primitive, so an unset amount reads as 0.
     */
    private double amount;

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "Payment [paymentType=" + paymentType + ", amount=" + amount + "]";
    }
}
