/*
 * Describes one tax category as an id, a percent, a nested TaxScheme, and an exemption reason code
 * and text; it has no builder, so instances come from the constructors and setters.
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
public class TaxCategory {

    private String id;
    private BigDecimal percent;
    private TaxScheme taxScheme;
    private String taxExemptionReasonCode;
    private String taxExemptionReason;
}
