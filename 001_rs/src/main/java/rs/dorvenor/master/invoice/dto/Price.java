/*
 * Holds five separate BigDecimal price amounts. Nothing here derives newPrice from priceAmount and
 * discount, so callers must set each value themselves.
 */
package rs.dorvenor.master.invoice.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class Price {
    private BigDecimal priceAmount;
    private BigDecimal discount;
    private BigDecimal newPrice;
    private BigDecimal unitPrice;
    private BigDecimal unitTaxAmount;

}
