/*
 * Describes one invoice search result row: document number and type, status, client name, final
 * sum, and the issue, due and delivery dates.
 */
package rs.dorvenor.master.invoice.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class InvoiceSerachReponseDto {

    private String numberDocument;
    private String typeDocument;
    private String crfInvoiceId;
    private InvoiceStatus invoiceStatus;
    private String clientName;
    private BigDecimal finalSum;
    private LocalDate dateIssue;
    private LocalDate dueDate;
    private LocalDate deliveryDate;
    /**
     * Four separate id fields are kept here; any the builder does not set stays null.
     */
    private Long invoiceId;
    private Long purchaseInvoiceId;
    private Long salesInvoiceId;
    private Long id;

}
