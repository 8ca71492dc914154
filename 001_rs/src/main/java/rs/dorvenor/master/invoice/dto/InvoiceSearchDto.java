/*
 * Carries invoice search criteria: lists of document types and statuses, subject and company ids,
 * a date criterion and two further filters.
 */
package rs.dorvenor.master.invoice.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class InvoiceSearchDto {
    private InputAndOutputDocuments inputAndOutputDocuments;
    private String sendToCir;
    private List<String> typeDocument;
    private List<InvoiceStatus> invoiceStatus;
    /**
     * Boxed Long ids may be null, so callers must check before unboxing.
     */
    private Long subjectId;
    private Long companyId;
    private DateSearch date;

}
