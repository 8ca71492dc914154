/*
 * Holds a single actual delivery LocalDate, with Lombok getters, setters, both constructors and a
 * toString.
 */
package rs.dorvenor.master.invoice.dto;

import java.time.LocalDate;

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
public class Delivery {
    private LocalDate actualDeliveryDate;
}
