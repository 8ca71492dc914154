package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Bank account the payment is to be made to; the id is the account number.
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class PayeeFinancialAccount {
    /**
     * The account number is held as text, so leading zeros and dashes are kept.
     */
    private String id;
}
