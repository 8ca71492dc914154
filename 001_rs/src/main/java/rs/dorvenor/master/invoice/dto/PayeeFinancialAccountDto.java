/*
 * Wraps a single account value string. Lombok adds a builder alongside constructors and accessors,
 * but no toString.
 */
package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Setter
@Getter
public class PayeeFinancialAccountDto {
    private String payeeFinancialAccountValue;
}
