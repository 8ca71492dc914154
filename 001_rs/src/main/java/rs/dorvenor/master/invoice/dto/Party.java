/*
 * Mutable holder for a party: a scheme identifier, an endpoint identifier, a list of names and one
 * identification string, with Lombok accessors.
 */
package rs.dorvenor.master.invoice.dto;

import java.util.List;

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
public class Party {
    private String schemeID;

    private String endpointID;

    private List<PartyName> partyName;

    private String partyIdentification;
}
