package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Seller's identification of an item; the id is the line number of the item.
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class SellersItemIdentification {
    /**
     * The line number is stored as text, e.g. "1" for the first line.
     */
    private String id;
}
