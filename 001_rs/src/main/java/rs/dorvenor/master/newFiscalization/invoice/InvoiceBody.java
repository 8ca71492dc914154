/*
 * Holds the fields of one invoice request as plain values for JSON serialization; callers fill it
 * through the setters, adding Item and Payment arrays, and the class-level NON_NULL rule drops
 * every field that is still null. Only the issue time is converted on the way in, from
 * LocalDateTime to text; every other value is stored and returned unchanged.
 */
package rs.dorvenor.master.newFiscalization.invoice;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * JSON body of a v3 invoice request to the fiscal processor. Fields left null are not sent. The
 * issue time is set as a LocalDateTime and sent (and read back for printing) as ISO-8601 text
 * without zone, e.g. 2024-03-01T10:15:30.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InvoiceBody {

    /**
     * Kept as text, so the getter hands back exactly the string that setDateAndTimeOfIssue
     * produced.
     */
    private String dateAndTimeOfIssue;
    private String cashier;
    private String buyerId;
    private String buyerCostCenterId;
    private String invoiceType;
    private String transactionType;
    private String invoiceNumber;
    private String referentDocumentNumber;
    /**
     * Sent exactly as the caller gives it; unlike the issue time, no formatting is applied here.
     */
    private String referentDocumentDT;
    /**
     * Both arrays are stored by reference and stay null until set, in which case they are left out
     * of the request.
     */
    private Item[] items;
    private Payment[] payment;

    public String getDateAndTimeOfIssue() {
        return dateAndTimeOfIssue;
    }

    public void setDateAndTimeOfIssue(LocalDateTime dateAndTimeOfIssue) {
        // ISO_LOCAL_DATE_TIME always writes seconds and adds a fraction only when the nanos are
        // non-zero: 2024-03-01T10:15 gives "2024-03-01T10:15:00", and 10:15:30.5 gives
        // "2024-03-01T10:15:30.5". Null stays null, so the field is omitted.
        this.dateAndTimeOfIssue = dateAndTimeOfIssue == null ? null : dateAndTimeOfIssue.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getBuyerCostCenterId() {
        return buyerCostCenterId;
    }

    public void setBuyerCostCenterId(String buyerCostCenterId) {
        this.buyerCostCenterId = buyerCostCenterId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getReferentDocumentNumber() {
        return referentDocumentNumber;
    }

    public void setReferentDocumentNumber(String referentDocumentNumber) {
        this.referentDocumentNumber = referentDocumentNumber;
    }

    public String getReferentDocumentDT() {
        return referentDocumentDT;
    }

    public void setReferentDocumentDT(String referentDocumentDT) {
        this.referentDocumentDT = referentDocumentDT;
    }

    public Item[] getItems() {
        return items;
    }

    public void setItems(Item[] items) {
        this.items = items;
    }

    public Payment[] getPayment() {
        return payment;
    }

    public void setPayment(Payment[] payment) {
        this.payment = payment;
    }

    @Override
    public String toString() {
        // Leaves out the issue time, the buyer cost center and the invoice number.
        return "InvoiceBody [invoiceType=" + invoiceType + ", transactionType=" + transactionType + ", cashier=" + cashier + ", buyerId=" + buyerId
                + ", referentDocumentNumber=" + referentDocumentNumber + ", referentDocumentDT=" + referentDocumentDT
                + ", items=" + Arrays.toString(items) + ", payment=" + Arrays.toString(payment) + "]";
    }
}
