/*
 * Plain data holder for a referenced document: a text id, an issue date as LocalDate, and an issue
 * time and type code kept as text.
 */
package rs.dorvenor.master.invoice.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class AdditionalDocumentReference {
    private String id;

    private LocalDate issueDate;

    private String issueTime;
    private String documentTypeCode;

}
