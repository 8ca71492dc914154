package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Tax scheme a tax category or party tax number belongs to, for example "VAT".
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class TaxScheme {
    /**
     * Any text is accepted. The scheme is not checked against known ones.
     */
    private String id;
}
