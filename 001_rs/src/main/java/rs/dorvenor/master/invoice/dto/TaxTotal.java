/*
 * Groups a currency id and an overall tax amount with a list of TaxSubtotal entries; nothing here
 * checks that taxAmount matches the subtotals.
 */
package rs.dorvenor.master.invoice.dto;

import java.math.BigDecimal;
import java.util.List;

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
public class TaxTotal {
    private String currencyId;
    private BigDecimal taxAmount;
    private List<TaxSubtotal> taxSubtotal;
}
