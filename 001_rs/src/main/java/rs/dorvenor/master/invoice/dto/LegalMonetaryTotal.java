/*
 * Holds an invoice's monetary totals as BigDecimal amounts with one currency id string; Lombok
 * adds accessors, constructors and toString but no builder.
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
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class LegalMonetaryTotal {
    /**
     * The all-args constructor takes all seven fields in this declaration order.
     */
    private String currencyId;
    private BigDecimal lineExtensionAmount;
    private BigDecimal taxExclusiveAmount;
    private BigDecimal taxInclusiveAmount;
    private BigDecimal allowanceTotalAmount;
    private BigDecimal prepaidAmount;
    private BigDecimal payableAmount;

}
