/*
 * Builds an outgoing invoice DTO from the controller's current bill. createInvoice first fills the
 * header totals and fixed codes through getGeneralPart, then adds supplier, customer, order
 * reference, period, payment means, delivery and lines. Only the first bill is read, and for lines
 * only its first round, so an empty bill or round list throws. Each line's tax category, price and
 * allowance come from the product and from a VAT record fetched per item through the settings
 * connection. One AtomicInteger, starting at 1, is shared by invoiceLine and item so that each
 * line id matches its seller item id.
 */
package rs.dorvenor.master.invoice.dto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.RoundItem;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.dal.person.Person;
import rs.dorvenor.master.dal.product.Product;

public class Invoice {
    /**
     * lprfNumber is stored unchanged as the order reference id, and the single invoice period and
     * payment means are each wrapped in a one-element list.
     */
    public InvoiceDto createInvoice(ScreensController sc, Person person, String lprfNumber ) {
        InvoiceDto invoiceDto=getGeneralPart(sc);
        // The period is the current year and month and the suffix is a random UUID, so ids are not
        // sequential.
        invoiceDto.setId("TM-"+LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM"))+"-"+UUID.randomUUID().toString());
        AccountingSupplierParty accountingSupplierParty=AccountingSupplierParty.getSupplier(sc.getObject());
        AccountingCustomerParty accountingCustomerParty=AccountingCustomerParty.getCustomer(person);
        // sendToCir becomes "Yes" only when the customer party carries an identification;
        // otherwise it keeps whatever a new InvoiceDto holds.
        if(accountingCustomerParty.getParty().getPartyIdentification()!=null){
            invoiceDto.setSendToCir("Yes");
        }
        InvoicePeriod invoicePeriod=createInvoicePeriod();
        OrderReference orderReference=new OrderReference();
        System.out.println(lprfNumber);
        orderReference.setId(lprfNumber);
        invoiceDto.setOrderReference(orderReference);
        PaymentMeans paymentMeans=createPaymentMeans(sc.getObject());
        Delivery delivery=getDelivery();
        List<InvoiceLine> invoiceLine=invoiceLine(sc);
        invoiceDto.setAccountingCustomerParty(accountingCustomerParty);
        invoiceDto.setAccountingSupplierParty(accountingSupplierParty);
        List<InvoicePeriod> invoicePeriods=new ArrayList<>();
        invoicePeriods.add(invoicePeriod);
        invoiceDto.setInvoicePeriod(invoicePeriods);
        List<PaymentMeans> paymentMeansList=new ArrayList<>();
        paymentMeansList.add(paymentMeans);
        invoiceDto.setPaymentMeans(paymentMeansList);
        invoiceDto.setDelivery(delivery);
        invoiceDto.setInvoiceLine(invoiceLine);
        return invoiceDto;
    }
    /**
     * Fills the fields that do not depend on the customer: issue and due date are both today,
     * currency is RSD, and the document is marked as an output sale of normal type for the
     * object's company and the logged-in user.
     */
    private InvoiceDto getGeneralPart(ScreensController sc){
        InvoiceDto invoiceDto=new InvoiceDto();
        invoiceDto.setFinalSum(BigDecimal.valueOf(sc.getBillList().get(0).getFinalSumWithDiscout()));
        BigDecimal sumWitohoutDiscount=BigDecimal.valueOf(sc.getBillList().get(0).getSumWithDiscout()); ///  sum without discount
        sumWitohoutDiscount=sumWitohoutDiscount.setScale(2, RoundingMode.HALF_UP);


        invoiceDto.setSumWithDiscount(sumWitohoutDiscount);
        // finalSum is kept unrounded while the other sum is rounded to two places, and the
        // discount is their difference; for example 1250.004 and 1125.5 give 1250.00 and a
        // discount of 124.50.
        invoiceDto.setDiscount(sumWitohoutDiscount.subtract(invoiceDto.getFinalSum()));  /// discaount
        invoiceDto.setIssueDate(LocalDate.now());
        invoiceDto.setDueDate(LocalDate.now());
        invoiceDto.setChanel("Tmaster");
        invoiceDto.setDocumentCurrencyCode("RSD");
        invoiceDto.setInvoiceTypeCode("380");
        invoiceDto.setDocumentTypeId(1L);
        invoiceDto.setInvoiceTransactionType(InvoiceTransactionType.Sale);
        invoiceDto.setInvoiceType(InvoiceType.Normal);
        invoiceDto.setInputAndOutputDocuments(InputAndOutputDocuments.Output);
        invoiceDto.setIdCompany(Long.valueOf(sc.getObject().getIdCompany()));
        invoiceDto.setUserId(sc.getSettings().getUsername());
        return invoiceDto;
    }

    private InvoicePeriod createInvoicePeriod(){
        InvoicePeriod invoicePeriod=new InvoicePeriod();
        invoicePeriod.setDescriptionCode("3");
        return invoicePeriod;

    }
    /**
     * The payee account id is the part of the object's bank account text before the first colon,
     * so "A:B" gives "A" and text without a colon is used whole; a null account throws
     * NullPointerException.
     */
    private PaymentMeans createPaymentMeans(rs.dorvenor.master.dal.Object object){
        PaymentMeans paymentMeans=new PaymentMeans();
        paymentMeans.setPaymentID("(mod29) 289");
        paymentMeans.setPaymentMeansCode("30"); //treba dict sifre placanja
        PayeeFinancialAccount payeeFinancialAccount=new PayeeFinancialAccount();
        String[] accountParts=object.getBankAccount().split(":");
        payeeFinancialAccount.setId(accountParts[0]);
        paymentMeans.setPayeeFinancialAccount(payeeFinancialAccount);
        return paymentMeans;

    }
    private Delivery getDelivery(){
        Delivery delivery=new Delivery();
        delivery.setActualDeliveryDate(LocalDate.now());
        return delivery;

    }
    /**
     * Builds one line per item of the first round, in list order; each line reuses the item's
     * product for its unit, VAT ids and names.
     */
    private List<InvoiceLine> invoiceLine(ScreensController sc){
        List<InvoiceLine> invoiceLines=new ArrayList<>();
        AtomicInteger atomicInteger=new AtomicInteger(1);
        sc.getBillList().get(0).getRoundList().get(0).getItemList().forEach(roundItem->{
            InvoiceLine invoiceLine=new InvoiceLine();
            Product product=roundItem.getProductDepartment().getProduct();
            invoiceLine.setIdUnit((long)product.getUnitID());
            invoiceLine.setIdVat((long)product.getVatID());
            invoiceLine.setUnitCode(product.getUnitName());
            invoiceLine.setVatName(product.getVatName());
            invoiceLine.setCurrencyID("RSD");
            // The VAT record is looked up once per item, and that same record feeds both the tax
            // category percent and the row tax in price.
            Vat vat=Vat.getById(roundItem.getProductDepartment().getProduct().getVatID(),sc.getSettings().getConnection());
            invoiceLine.setItem(item(sc,roundItem,atomicInteger,vat));
            invoiceLine.setPrice(price(product,roundItem,vat));
            // getAndAdd runs after item has read the counter with get, so the first line and its
            // seller item id are both 1, and the next line gets 2.
            invoiceLine.setId(String.valueOf(atomicInteger.getAndAdd(1)));
            invoiceLine.setInvoicedQuantity(BigDecimal.valueOf(roundItem.getQuantity()));
            invoiceLine.setAllowanceCharge(allowanceCharge(roundItem,product));
            invoiceLines.add(invoiceLine);
        });
        return invoiceLines;

    }
    private Item item(ScreensController sc, RoundItem roundItem, AtomicInteger atomicInteger,Vat vatValueData ){
        Item item=new Item();
        Product product=roundItem.getProductDepartment().getProduct();
        item.setIdProduct(product.getProductID());
        item.setName(product.getName());
        SellersItemIdentification sellersItemIdentification=new SellersItemIdentification();
        sellersItemIdentification.setId(String.valueOf(atomicInteger.get()));
        ClassifiedTaxCategory classifiedTaxCategory=new ClassifiedTaxCategory();
        classifiedTaxCategory.setId(vatValueData.getCode());
        System.out.println("vat value data "+vatValueData.getCode());
        TaxScheme taxScheme=new TaxScheme();
        taxScheme.setId("VAT");
        classifiedTaxCategory.setTaxScheme(taxScheme);
        BigDecimal vatValue=BigDecimal.valueOf(vatValueData.getValue());
        // VAT is stored as a multiplier (e.g. 1.2); convert it to a percentage
        classifiedTaxCategory.setPercent(vatValue.subtract(BigDecimal.valueOf(1)));
        // For example, a factor of 1.2 becomes 0.2 and then 20.00, because the product's scale is
        // the sum of both operands' scales.
        classifiedTaxCategory.setPercent(classifiedTaxCategory.getPercent().multiply(BigDecimal.valueOf(100.0)));
        item.setSellersItemIdentification(sellersItemIdentification);
        item.setClassifiedTaxCategory(classifiedTaxCategory);
        return item;
    }
    /**
     * Carries the product discount unrounded as the multiplier factor, whereas price rounds it to
     * two places; the charge indicator is false.
     */
    private AllowanceCharge allowanceCharge(RoundItem roundItem, Product product){
        AllowanceCharge allowanceCharge=new AllowanceCharge();
        allowanceCharge.setMultiplierFactorNumeric(BigDecimal.valueOf(product.getDiscount()));
        allowanceCharge.setChargeIndicator(false);
        allowanceCharge.setCurrencyId("RSD");
        return allowanceCharge;

    }
    /**
     * Treats the product price as VAT-inclusive: it applies the percent discount to get a per-unit
     * price, then splits the VAT out of the row total.
     */
    private Price price(Product product,RoundItem roundItem,Vat vat){
        Price price=new Price();
        price.setPriceAmount(BigDecimal.valueOf(product.getPrice()));
        BigDecimal discount=BigDecimal.valueOf(product.getDiscount());
        discount=discount.setScale(2, RoundingMode.HALF_UP);
        price.setDiscount(discount);
        price.setUnitPrice(BigDecimal.valueOf(product.getPrice()));
        // compareTo ignores scale, so 0.00 counts as no discount here, where equals would not
        // match it against ZERO.
        if(price.getDiscount().compareTo(BigDecimal.ZERO)==0){
            price.setNewPrice(price.getPriceAmount());
        }
        else {
            // For example, price 100, quantity 3 and discount 10.00 give 300 × 0.1 = 30, then 300
            // − 30 = 270, then 270 / 3 = 90.00; a zero quantity with a nonzero discount throws
            // ArithmeticException on that division.
            BigDecimal newPrice = price.getPriceAmount().multiply(BigDecimal.valueOf(roundItem.getQuantity())).multiply(price.getDiscount().setScale(2, RoundingMode.HALF_UP).divide(BigDecimal.valueOf(100).setScale(2, RoundingMode.HALF_UP)));
            newPrice = price.getPriceAmount().multiply(BigDecimal.valueOf(roundItem.getQuantity())).subtract(newPrice);
            newPrice = newPrice.divide(BigDecimal.valueOf(roundItem.getQuantity()), 2, RoundingMode.HALF_UP);
            newPrice = newPrice.setScale(2, RoundingMode.HALF_UP);
            price.setNewPrice(newPrice);
        }
        BigDecimal finalPriceRow=price.getNewPrice().multiply(BigDecimal.valueOf(roundItem.getQuantity()));
        finalPriceRow=finalPriceRow.setScale(2, RoundingMode.HALF_UP);
        BigDecimal vatFactor=BigDecimal.valueOf(vat.getValue());
        // Continuing the example, the row total 270.00 divided by a factor of 1.2 gives 225.00
        // net, so unitTaxAmount receives 45.00, the tax for the whole row rather than for one
        // unit.
        BigDecimal netRowAmount=finalPriceRow.divide(vatFactor,2,RoundingMode.HALF_UP);
        BigDecimal tax=finalPriceRow.subtract(netRowAmount);
        tax=tax.setScale(2, RoundingMode.HALF_UP);
        price.setUnitTaxAmount(tax);
        return price;

    }
}
