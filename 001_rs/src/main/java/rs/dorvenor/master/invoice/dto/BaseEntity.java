/*
 * Holds four string identifiers and a Long company id, with Lombok getters and setters only.
 */
package rs.dorvenor.master.invoice.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BaseEntity {

    private String warehouse_uuid;
    private String pm_uuid;
    private Long idCompany;
    private String pos_uuid;
    private String userId;

}
