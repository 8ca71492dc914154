/*
 * Jackson maps this change-event record to PascalCase JSON property names. Lombok adds the
 * builder, constructors, accessors and toString.
 */
package rs.dorvenor.master.invoice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Setter
@Getter
@ToString
public class PurchaseInvoiceChangeDto {
 @JsonProperty("EventId")
 private Long eventId;
 @JsonProperty("Date")
 private String date;
 @JsonProperty("NewInvoiceStatus")
 private InvoiceStatus newInvoiceStatus;
 @JsonProperty("PurchaseInvoiceId")
 private Long purchaseInvoiceId;
 @JsonProperty("SalesInvoiceId")
 private Long salesInvoiceId;
 /**
  * The Java field comments maps to the singular JSON property Comment.
  */
 @JsonProperty("Comment")
 private String comments;
 /**
  * Declared as Object, so Jackson accepts any JSON value type here.
  */
 @JsonProperty("CirInvoiceId")
 private Object cirInvoiceId;
 @JsonProperty("SubscriptionKey")
 private String subscriptionKey;
}
