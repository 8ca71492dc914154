/*
 * Holds one document's header data (identifiers, numbering, dates, totals, classification enums
 * and owning company) together with its detail lines; Lombok generates the getters, setters,
 * builder and both constructors.
 */
package rs.dorvenor.master.invoice.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocumentDto {

    private Long id;
    private  Long subjectId;
    private String posName;
    private String fullNumber;
    private String refNumber;
    private Long number;
    private Integer year;
    private LocalDate date;
    /**
     * Jackson reads and writes this timestamp and the two below as text in the yyyy-MM-dd HH:mm:ss
     * pattern, with a space instead of ISO's T, so input in any other shape fails to parse.
     */
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private LocalDateTime documentDate;
    private BigDecimal sum;
    private BigDecimal finalSum;
    private Boolean closed;
    private String note;
    private String pos_username;
    private String externalRefNUmber;
    private InvoiceType invoiceType;
    private InvoiceTransactionType invoiceTransactionType;
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private LocalDateTime refDateTime;
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private LocalDateTime externalDateTime;
    private String optionNumberCustomer;
    private String warehouse_uuid;
    private String pm_uui;
    private Long idCompany;
    private String pos_uuid;
    private List<DocumentDetailsDto> documentDetails;
}
