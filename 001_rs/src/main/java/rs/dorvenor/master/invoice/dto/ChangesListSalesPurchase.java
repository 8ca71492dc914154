/*
 * Wraps a list of ChangesDtoSalesPurchase entries in a mutable bean that can also be built through
 * a Lombok builder.
 */
package rs.dorvenor.master.invoice.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ChangesListSalesPurchase {
	private List<ChangesDtoSalesPurchase> changesDtoSalesPurchases;
}
