/*
 * Carries an API key alongside a company id and name; the Lombok-generated toString prints every
 * field, apiKey included.
 */
package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class SubsribeDto {
    private Long id;
    private String apiKey;
    private Long companyId;
    private String companyName;
}
