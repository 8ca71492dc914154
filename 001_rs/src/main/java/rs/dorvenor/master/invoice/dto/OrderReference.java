package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Order reference of the invoice; the id carries the fiscal (L-PFR) invoice number.
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class OrderReference {
    /**
     * The fiscal number is kept as text and is not parsed or checked here.
     */
    private String id;
}
