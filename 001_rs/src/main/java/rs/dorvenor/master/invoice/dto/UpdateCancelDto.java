/*
 * Carries the id of the invoice to cancel plus free-text cancel comments, with Lombok accessors,
 * builder, constructors and toString.
 */
package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class UpdateCancelDto {

    private Long invoiceId;
    private String cancelComments;
}
