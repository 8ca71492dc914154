/*
 * Carries an invoice id with a storno number and storno comment, with Lombok accessors, builder,
 * constructors and toString.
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
public class UpdateStornoDto {
    private Long invoiceId;
    private String stornoNumber;
    private String stornoComment;
}
