/*
 * Static helpers that turn a sent InvoiceBody and the returned InvoiceResponse into printable text
 * and JavaFX lists for an A4 bill. The two header methods build CRLF-separated text blocks, and
 * the three list methods copy arrays from the body or response into new observable lists in their
 * original order.
 */
package rs.dorvenor.master.newFiscalization.print;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.enums.InvoiceType;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceBody;
import rs.dorvenor.master.newFiscalization.invoice.InvoiceResponse;
import rs.dorvenor.master.newFiscalization.invoice.Item;
import rs.dorvenor.master.newFiscalization.invoice.Payment;
import rs.dorvenor.master.newFiscalization.tax.TaxRate;
import rs.dorvenor.master.utility.NPrintUtil;

public class A4PrintUtils {

    /**
     * Gives five lines, each ending in CRLF: TIN, business name, location, address and the
     * district passed through NPrintUtil.transliterate. A null field is written as the text
     * "null".
     */
    public static String a4PrintHeader(InvoiceResponse response) {
        String district = NPrintUtil.transliterate(response.getDistrict());
        StringBuilder header = new StringBuilder();

        header.append(response.getTin());
        header.append("\r\n");
        header.append(response.getBusinessName());
        header.append("\r\n");
        header.append(response.getLocationName());
        header.append("\r\n");
        header.append(response.getAddress());
        header.append("\r\n");
        header.append(district);
        header.append("\r\n");

        return header.toString();
    }

    /**
     * Cashier, buyer ID and buyer cost-center lines appear only when their value is non-null and
     * non-empty. The ESIR number, PFR time and invoice counter lines always appear. Every line
     * starts with a space, and the counter line has no trailing CRLF.
     */
    public static String a4PrintHeaderAditional(InvoiceResponse response, InvoiceBody body, InvoiceType invoiceType) {
        StringBuilder aditional = new StringBuilder();
        String cashier;
        String buyerId;
        String buyerCostCenterId;
        String referentDocumentDT;

        cashier = body.getCashier();
        if (cashier != null && !cashier.isEmpty()) {
            aditional.append(" Kasir: ");
            aditional.append(cashier);
            aditional.append("\r\n");
        }

        buyerId = body.getBuyerId();
        if (buyerId != null && !buyerId.isEmpty()) {
            aditional.append(" ID kupca: ");
            aditional.append(buyerId);
            aditional.append("\r\n");
        }

        buyerCostCenterId = body.getBuyerCostCenterId();
        if (buyerCostCenterId != null && !buyerCostCenterId.isEmpty()) {
            aditional.append(" Opciono polje kupca: ");
            aditional.append(buyerCostCenterId);
            aditional.append("\r\n");
        }

        aditional.append(" Esir Broj: ");
        aditional.append(body.getInvoiceNumber());
        aditional.append("\r\n");

        // Reference number and time are printed only for sale copies and for the three refund
        // types; for example, a normal sale skips both lines.
        if (invoiceType == InvoiceType.SALE_COPY ||
                invoiceType == InvoiceType.REFUND_COPY ||
                invoiceType == InvoiceType.REFUND_NORMAL ||
                invoiceType == InvoiceType.REFUND_PROFORMA) {
            referentDocumentDT = NPrintUtil.textDatefromISO8601(body.getReferentDocumentDT());

            aditional.append(" RefBroj: ");
            aditional.append(body.getReferentDocumentNumber());
            aditional.append("\r\n");

            aditional.append(" Ref vreme: ");
            aditional.append(referentDocumentDT);
            aditional.append("\r\n");
        }

        aditional.append(" Pfr vreme: ");
        aditional.append(NPrintUtil.textDatefromISO8601(response.getSdcDateTime()));
        aditional.append("\r\n");

        aditional.append(" Brojac racuna: ");
        aditional.append(response.getInvoiceCounter());

        return aditional.toString();
    }

    /**
     * A null items array throws NullPointerException in the for-each loop; an empty array gives an
     * empty list.
     */
    public static ObservableList<Item> getItemsList(InvoiceBody body) {
        ObservableList<Item> itemsList = FXCollections.observableArrayList();
        Item[] items = body.getItems();

        for (Item item : items) {
            itemsList.add(item);
        }

        return itemsList;
    }

    /**
     * Copies the response's tax items in order, and like the other list helpers it fails on a null
     * array.
     */
    public static ObservableList<TaxRate> getRatesList(InvoiceResponse response) {
        ObservableList<TaxRate> ratesList = FXCollections.observableArrayList();
        TaxRate[] rates = response.getTaxItems();

        for (TaxRate rate : rates) {
            ratesList.add(rate);
        }

        return ratesList;
    }

    /**
     * Copies the body's payments in order into a new list, so later changes to the list leave the
     * body's array unchanged.
     */
    public static ObservableList<Payment> getPaymentsList(InvoiceBody body) {
        ObservableList<Payment> paymentsList = FXCollections.observableArrayList();
        Payment[] payments = body.getPayment();

        for (Payment payment : payments) {
            paymentsList.add(payment);
        }

        return paymentsList;
    }
}
