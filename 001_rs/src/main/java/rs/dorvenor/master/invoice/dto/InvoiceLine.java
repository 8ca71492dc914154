/*
 * Holds one invoice line: quantity, line amount, unit and VAT identifiers, and nested
 * allowance/charge, item and price objects, with Lombok-generated accessors.
 */
package rs.dorvenor.master.invoice.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class InvoiceLine {

    private String id;
    private Long idUnit;
    private Long idVat;
    private String vatName;
    private String unitCode;
    private String currencyID;
    private BigDecimal invoicedQuantity;
    private BigDecimal lineExtensionAmount;

    private AllowanceCharge allowanceCharge;
    private Item item;

    private Price price;
}
