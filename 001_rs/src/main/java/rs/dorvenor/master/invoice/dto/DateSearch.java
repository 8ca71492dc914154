/*
 * Holds a from/to pair of LocalDate values, created through Lombok's builder or constructors and
 * read through getters.
 */
package rs.dorvenor.master.invoice.dto;

import java.time.LocalDate;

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
public class DateSearch {
    private LocalDate from;
    private LocalDate to;
}
