/*
 * Holds one tax subtotal: a currency id, the taxable amount, the tax amount, and the TaxCategory
 * it applies to; TaxTotal keeps a list of these.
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
public class TaxSubtotal {

    private String currencyId;
    private BigDecimal taxableAmount;
    private BigDecimal taxAmount;
    private TaxCategory taxCategory;
}
