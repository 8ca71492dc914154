/*
 * Plain data holder for one subject's name, company, identification, address, contact, discount,
 * VAT and category/type fields; Lombok generates getters, setters, a builder and both
 * constructors, and the builder leaves any field it is not given null.
 */
package rs.dorvenor.master.invoice.dto;

import java.math.BigDecimal;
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
public class SubjectDto {

    private Long id;
    private String firstName;
    private String lastName;
    private String companyName;
    private String identificationNumber;
    private String pib;
    private String mb;
    private String userId;
    private Long companyId;
    private String address;
    private String city;
    private String zip;
    private BigDecimal discount;
    private String phone;
    private String email;
    private String jbkjs;
    private Long idVat;
    private String vatName;
    private Long subjectIdCategory;
    private Long subjectIdType;
    /**
     * Nested list of payee financial account records; it stays null, not an empty list, unless it
     * is set.
     */
    private List<PayeeFinancialAccountDto> payeeFinancialAccountDto;
}
