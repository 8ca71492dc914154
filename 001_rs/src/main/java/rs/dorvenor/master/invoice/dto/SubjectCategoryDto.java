/*
 * Pairs a numeric id with a category name. Lombok supplies a builder, both constructors, getters
 * and setters, but no toString.
 */
package rs.dorvenor.master.invoice.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Setter
@Getter
public class SubjectCategoryDto {
    private Long id;

    private String categoryName;
}
