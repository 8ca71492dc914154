/*
 * Plain data holder with a Boolean indicator, a BigDecimal multiplier and amount, and a currency
 * id, plus Lombok constructors and accessors.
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
public class AllowanceCharge {
    private Boolean chargeIndicator;
    private BigDecimal multiplierFactorNumeric;
    private BigDecimal amount;
    private String currencyId;
}
