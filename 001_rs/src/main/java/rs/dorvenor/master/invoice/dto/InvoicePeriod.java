/*
 * Wraps a single description code string, with Lombok adding a builder, accessors, constructors
 * and toString.
 */
package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class InvoicePeriod {
    private String descriptionCode;
}
