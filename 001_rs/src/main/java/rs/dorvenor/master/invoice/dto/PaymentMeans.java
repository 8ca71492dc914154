/*
 * Mutable holder for a payment means code, a payment identifier and the payee's financial account,
 * with Lombok accessors.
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
public class PaymentMeans {
    private String paymentMeansCode;
    private String paymentID;
    private PayeeFinancialAccount payeeFinancialAccount;
}
