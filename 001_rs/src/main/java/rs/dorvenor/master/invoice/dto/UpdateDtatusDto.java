/*
 * Carries an invoice id, an accepted flag and a comment; accepted is a boxed Boolean, so it may be
 * null as well as true or false.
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
public class UpdateDtatusDto {

    private Long invoiceId;
    private Boolean accepted;
    private String comment;
}
