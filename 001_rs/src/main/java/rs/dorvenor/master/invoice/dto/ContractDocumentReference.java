package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Reference to the contract the invoice is issued under, identified only by its id.
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class ContractDocumentReference {
    /**
     * Lombok generates the getter, setter, toString and both constructors. The id is not checked.
     */
    private String id;
}
