/*
 * Carries one e-mail address string in a bean with Lombok-generated accessors, constructors and
 * toString.
 */
package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class Contact {
    private String electronicMail;
}
