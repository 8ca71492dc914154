/*
 * Describes one document line: product, unit and VAT ids with their names, a quantity, prices, a
 * price change rate, ordering numbers, a note and identifier strings.
 */
package rs.dorvenor.master.invoice.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DocumentDetailsDto {
    /**
     * Lombok's all-args constructor takes these fields in declaration order, so reordering them
     * changes its parameter order.
     */
    private Long id;
    private Long productId;
    private String productName;
    private Long unitId;
    private String unitName;
    private Long vatId;
    private String vatName;
    private Double quantity;
    private BigDecimal unitPrice;
    private BigDecimal changePriceRate;
    private BigDecimal finalPrice;
    private Integer orderNumber;
    private Integer guestNumber;
    private String note;
    private String warehouse_uuid;
    private String pm_uui;
    private Long idCompany;
    private String pos_uuid;
}
