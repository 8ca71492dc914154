package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Country of a postal address as its code, for example "RS".
 */
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Getter
@Setter
public class Country {
    /**
     * The code is held as given. Nothing here checks its form.
     */
    private String identificationCode;
}
