/*
 * Holds one invoice line: product and VAT names, a rate, quantity, discount, tax and three prices,
 * all amounts kept as BigDecimal.
 */
package rs.dorvenor.master.invoice.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor takes the fields in declaration order, so reordering them silently
 * changes which argument lands where.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class InvoiceLineDto {
    private String productName;
    private String vatName;
    private BigDecimal percent;
    private BigDecimal finalPrice;
    private BigDecimal newPrice;
    private BigDecimal oldPrice;
    private BigDecimal tax;
    private BigDecimal quantity;
    private BigDecimal discount;

}
