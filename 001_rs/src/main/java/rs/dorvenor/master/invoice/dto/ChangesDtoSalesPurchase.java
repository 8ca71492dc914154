/*
 * Carries one invoice change event, read from or written to JSON by Jackson under the capitalised
 * keys fixed by @JsonProperty. Lombok adds a builder, both constructors, accessors and toString.
 */
package rs.dorvenor.master.invoice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class ChangesDtoSalesPurchase {
    @JsonProperty("EventId")
    private Long	EventId;
    @JsonProperty("Date")
    private String Date;
    @JsonProperty("NewInvoiceStatus")
    private InvoiceStatus NewInvoiceStatus;
    @JsonProperty("PurchaseInvoiceId")
    private Long PurchaseInvoiceId;
    @JsonProperty("SalesInvoiceId")
    private Long SalesInvoiceId;
    /**
     * The JSON key is Comment, in the singular, even though the field is named Comments.
     */
    @JsonProperty("Comment")
    private String Comments;
    /**
     * Because the field is typed Object, Jackson fills it with whatever JSON value arrives, such
     * as a number, text or map.
     */
    @JsonProperty("CirInvoiceId")
    private Object CirInvoiceId;
    @JsonProperty("SubscriptionKey")
    private String SubscriptionKey;
    @JsonProperty("StornoNumber")
    private String StornoNumber;
    @JsonProperty("CirAssignmentChange")
    private String CirAssignmentChange;
    @JsonProperty("IsSigned")
    private String IsSigned;
    private Boolean iteration;
}
