/*
 * Receives three invoice identifiers from JSON. Because the fields start with capitals,
 * @JsonProperty fixes the JSON names, while Lombok still generates getInvoiceId and similar
 * accessors.
 */
package rs.dorvenor.master.invoice.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class ResponseEInvoice {

  @JsonProperty("InvoiceId")
  private Long InvoiceId;
  @JsonProperty("PurchaseInvoiceId")
  private Long PurchaseInvoiceId;
  @JsonProperty("SalesInvoiceId")
  private Long SalesInvoiceId;
}
