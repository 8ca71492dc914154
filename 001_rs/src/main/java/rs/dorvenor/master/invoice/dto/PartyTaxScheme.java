/*
 * Mutable holder linking a company identifier to a nested TaxScheme, with Lombok constructors,
 * getters, setters and toString.
 */
package rs.dorvenor.master.invoice.dto;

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
public class PartyTaxScheme {
    private String companyID;
    private TaxScheme taxScheme;


}
