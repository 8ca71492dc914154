/*
 * Mutable address holder with city name, street name and a nested Country. The no-argument
 * constructor leaves every field null.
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
public class PostalAddress {
    private String cityName;

    private Country country;

    private String streetName;
}
