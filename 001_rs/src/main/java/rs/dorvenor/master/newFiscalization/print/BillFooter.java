/*
 * Carries footer data for a printed bill: the referent number and time, a BigDecimal total, a
 * boxed Double tax total and payment text, together with a list and a keyed map of BillPrint
 * entries. The constructor sets only the first five values. The map starts as an empty HashMap,
 * while the list stays null until setBillPrints is called.
 */
package rs.dorvenor.master.newFiscalization.print;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.ObservableList;

public class BillFooter {

    private String ReferentNumber;
    private String ReferentDateTime;
    /**
     * sum is exact BigDecimal, while sumTax is a boxed Double and may be null.
     */
    private BigDecimal sum;
    private Double sumTax;
    private String payment;
    private ObservableList<BillPrint> billPrints;
    private Map<String, BillPrint> billPrintMap = new HashMap<>();

    public BillFooter(String referentNumber, String referentDateTime, BigDecimal sum, Double sumTax, String payment) {
        ReferentNumber = referentNumber;
        ReferentDateTime = referentDateTime;
        this.sum = sum;
        this.sumTax = sumTax;
        this.payment = payment;
    }

    /**
     * Returns the live map rather than a copy, so entries the caller adds or removes change this
     * footer's contents.
     */
    public Map<String, BillPrint> getBillPrintMap() {
        return billPrintMap;
    }

    public void setBillPrintMap(Map<String, BillPrint> billPrintMap) {
        this.billPrintMap = billPrintMap;
    }

    public ObservableList<BillPrint> getBillPrints() {
        return billPrints;
    }

    /**
     * Stores the given list by reference; until this is called, getBillPrints returns null.
     */
    public void setBillPrints(ObservableList<BillPrint> billPrints) {
        this.billPrints = billPrints;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public Double getSumTax() {
        return sumTax;
    }

    public void setSumTax(Double sumTax) {
        this.sumTax = sumTax;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getReferentNumber() {
        return ReferentNumber;
    }

    public void setReferentNumber(String referentNumber) {
        ReferentNumber = referentNumber;
    }

    public String getReferentDateTime() {
        return ReferentDateTime;
    }

    public void setReferentDateTime(String referentDateTime) {
        ReferentDateTime = referentDateTime;
    }


}
