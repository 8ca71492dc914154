/*
 * Holds one invoice as a mutable data object. It combines header values (dates, codes and
 * BigDecimal amounts) with nested party, reference, delivery, payment, tax and line objects.
 * Lombok generates a getter and setter for each field, an empty constructor, a toString and a
 * builder that feeds the all-field constructor. Nothing here validates or computes values.
 * discount, finalSum and sumWithDiscount are stored exactly as given, with no check that they
 * agree.
 */
package rs.dorvenor.master.invoice.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated toString prints only fields declared in this class, not those inherited from
 * BaseEntity, because callSuper is not set.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class InvoiceDto extends BaseEntity {
    private String customizationID;
    private String chanel;
    private String id;
    private LocalDate issueDate;
    private String sendToCir;
    /**
     * Amounts keep whatever scale and precision the caller supplies; nothing here rounds them or
     * derives one from another.
     */
    private BigDecimal discount;
    private BigDecimal finalSum;
    private BigDecimal sumWithDiscount;

    private Long documentTypeId;
    private InvoiceTransactionType invoiceTransactionType;
    private InvoiceType invoiceType;
    private InputAndOutputDocuments inputAndOutputDocuments;

    private LocalDate dueDate;
    private String invoiceTypeCode;
    private String documentCurrencyCode;
    private String buyerReference;

    /**
     * Multi-valued parts are lists. An instance made with the empty constructor, or a builder call
     * that skips a list, leaves it null rather than empty.
     */
    private List<InvoicePeriod> invoicePeriod;
    private OrderReference orderReference;
    private List<OriginatorDocumentReference> originatorDocumentReference;
    private List<ContractDocumentReference> contractDocumentReference;
    private List<AdditionalDocumentReference> additionalDocumentReference;

    private AccountingSupplierParty accountingSupplierParty;
    private AccountingCustomerParty accountingCustomerParty;
    private Delivery delivery;
    private List<PaymentMeans> paymentMeans;
    private List<TaxTotal> taxTotal;
    private LegalMonetaryTotal legalMonetaryTotal;
    private List<InvoiceLine> invoiceLine;

    /**
     * The builder sets only the fields listed in this constructor, and any argument not given
     * stays null. Inherited BaseEntity state is left as BaseEntity's no-arg constructor sets it,
     * through the implicit super call.
     */
    @Builder
    public InvoiceDto(String customizationID, String chanel, String id, LocalDate issueDate, String sendToCir, BigDecimal discount, BigDecimal finalSum, BigDecimal sumWithDiscount, Long documentTypeId, InvoiceTransactionType invoiceTransactionType, InvoiceType invoiceType, InputAndOutputDocuments inputAndOutputDocuments, LocalDate dueDate, String invoiceTypeCode, String documentCurrencyCode, String buyerReference, List<InvoicePeriod> invoicePeriod, OrderReference orderReference, List<OriginatorDocumentReference> originatorDocumentReference, List<ContractDocumentReference> contractDocumentReference, List<AdditionalDocumentReference> additionalDocumentReference, AccountingSupplierParty accountingSupplierParty, AccountingCustomerParty accountingCustomerParty, Delivery delivery, List<PaymentMeans> paymentMeans, List<TaxTotal> taxTotal, LegalMonetaryTotal legalMonetaryTotal, List<InvoiceLine> invoiceLine) {
        // Each argument is assigned directly without copying, so lists passed in stay shared with
        // the caller, and later changes to them show through the getters.
        this.customizationID = customizationID;
        this.chanel = chanel;
        this.id = id;
        this.issueDate = issueDate;
        this.sendToCir = sendToCir;
        this.discount = discount;
        this.finalSum = finalSum;
        this.sumWithDiscount = sumWithDiscount;
        this.documentTypeId = documentTypeId;
        this.invoiceTransactionType = invoiceTransactionType;
        this.invoiceType = invoiceType;
        this.inputAndOutputDocuments = inputAndOutputDocuments;
        this.dueDate = dueDate;
        this.invoiceTypeCode = invoiceTypeCode;
        this.documentCurrencyCode = documentCurrencyCode;
        this.buyerReference = buyerReference;
        this.invoicePeriod = invoicePeriod;
        this.orderReference = orderReference;
        this.originatorDocumentReference = originatorDocumentReference;
        this.contractDocumentReference = contractDocumentReference;
        this.additionalDocumentReference = additionalDocumentReference;
        this.accountingSupplierParty = accountingSupplierParty;
        this.accountingCustomerParty = accountingCustomerParty;
        this.delivery = delivery;
        this.paymentMeans = paymentMeans;
        this.taxTotal = taxTotal;
        this.legalMonetaryTotal = legalMonetaryTotal;
        this.invoiceLine = invoiceLine;
    }
}
