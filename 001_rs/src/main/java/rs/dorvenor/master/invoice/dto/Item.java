/*
 * Describes an invoiced item by product id, name, seller item identification and tax category; it
 * has no builder, so it is built by constructor or setters.
 */
package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Item {
    private Long idProduct;
    private String name;
    private SellersItemIdentification sellersItemIdentification;
    private ClassifiedTaxCategory classifiedTaxCategory;
}
