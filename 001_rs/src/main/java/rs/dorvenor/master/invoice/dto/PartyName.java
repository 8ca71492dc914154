package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One name of a party; a party can list several.
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class PartyName {
    /**
     * The name stays null after the no-arg constructor. A party with several names holds several
     * PartyName objects.
     */
    private String name;
}
