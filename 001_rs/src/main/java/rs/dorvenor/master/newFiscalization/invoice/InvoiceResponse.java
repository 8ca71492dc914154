/*
 * Carries the fiscal processor's reply to one invoice request as a plain bean, filled through its
 * setters and read afterwards by callers. Seller data (tin, business and location name, address,
 * district) sits next to the signature fields, tax amounts come as TaxRate entries, and errors
 * come as ModelState entries.
 */
package rs.dorvenor.master.newFiscalization.invoice;

import java.util.Arrays;

import rs.dorvenor.master.newFiscalization.badrequest.ModelState;
import rs.dorvenor.master.newFiscalization.tax.TaxRate;

/**
 * Answer of the fiscal processor to an invoice request. A signed invoice carries its number,
 * processor time, counter, totals per tax label and the verification URL; a rejected one carries
 * only modelState (null otherwise). invoiceNumber null means there was no usable answer.
 */
public class InvoiceResponse {

    private String invoiceNumber;
    /**
     * The processor time is kept as the raw text of the reply; NPrintUtil.textDatefromISO8601
     * turns such text into the printed form, e.g. "01.03.2024. 10:15:30".
     */
    private String sdcDateTime;
    /**
     * Kept as text, so the counter is shown exactly as received.
     */
    private String invoiceCounter;
    /**
     * This is a primitive, so a reply without a total, such as a rejection, reads as 0 rather than
     * null; tell the cases apart by invoiceNumber and modelState.
     */
    private double totalAmount;
    private String verificationUrl;
    private TaxRate[] taxItems;
    private String tin;
    private String businessName;
    private String locationName;
    private String address;
    private String district;
    private String message;
    private ModelState[] modelState;

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getSdcDateTime() {
        return sdcDateTime;
    }

    public void setSdcDateTime(String sdcDateTime) {
        this.sdcDateTime = sdcDateTime;
    }

    public String getInvoiceCounter() {
        return invoiceCounter;
    }

    public void setInvoiceCounter(String invoiceCounter) {
        this.invoiceCounter = invoiceCounter;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public void setVerificationUrl(String verificationUrl) {
        this.verificationUrl = verificationUrl;
    }

    /**
     * Returns the stored array, which may be null; unlike TaxCategories.getTaxRates, no
     * empty-array default is applied here.
     */
    public TaxRate[] getTaxItems() {
        return taxItems;
    }

    public void setTaxItems(TaxRate[] taxItems) {
        this.taxItems = taxItems;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String tin) {
        this.tin = tin;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Null for a signed invoice; check for null before looping, since no empty array is
     * substituted.
     */
    public ModelState[] getModelState() {
        return modelState;
    }

    public void setModelState(ModelState[] modelState) {
        this.modelState = modelState;
    }

    @Override
    public String toString() {
        // Leaves out the verification URL and the seller fields tin, businessName, locationName,
        // address and district.
        return "InvoiceResponse [invoiceNumber=" + invoiceNumber + ", sdcDateTime=" + sdcDateTime + ", invoiceCounter=" + invoiceCounter
                + ", totalAmount=" + totalAmount + ", taxItems=" + Arrays.toString(taxItems) + ", message=" + message
                + ", modelState=" + Arrays.toString(modelState) + "]";
    }
}
