package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Reference to the originator document, identified only by its id.
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class OriginatorDocumentReference {
    /**
     * The id stays null after the no-arg constructor until it is set.
     */
    private String id;
}
