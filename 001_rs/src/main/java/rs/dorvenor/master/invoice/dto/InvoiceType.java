/*
 * Gives each invoice type a fixed integer code, from 0 for Normal to 4 for Advance, returned by
 * getValue.
 */
package rs.dorvenor.master.invoice.dto;

public enum InvoiceType {

    Normal(0),
    Proforma(1),
    Copy(2),
    Training(3),
    Advance(4);

    private final int valueType;

    InvoiceType(int value) {
        valueType= value;
    }

    public int getValue(){
        return valueType;
    }
}
