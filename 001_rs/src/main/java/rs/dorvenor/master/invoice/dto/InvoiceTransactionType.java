/*
 * Pairs each transaction type with a fixed integer code, Sale 0 and Refund 1, returned by
 * getValue.
 */
package rs.dorvenor.master.invoice.dto;

public enum InvoiceTransactionType {

    Sale(0),
    Refund(1);

    private final int valueTransactionType;

    InvoiceTransactionType(int value) {
        valueTransactionType=value;
    }

    public int getValue(){
        return  valueTransactionType;
    }

}
