/*
 * Holds a tax category: a string identifier, its TaxScheme and a BigDecimal percent, with Lombok
 * accessors, constructors and toString.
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
public class ClassifiedTaxCategory {
    private String id;
    private TaxScheme taxScheme;
    private BigDecimal percent;
}
