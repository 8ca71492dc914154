/*
 * Mutable holder that pairs a registration name with a company identifier, with Lombok
 * constructors, accessors and toString.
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
public class PartyLegalEntity {
    private String registrationName;
    private String companyID;
}
