/*
 * Mutable holder pairing a document ID with a paid amount and a payment method ID. All three are
 * boxed types, so any of them may be null.
 */
package rs.dorvenor.master.fical;

public class DocumentPaymentResult {
	
	private Long DocumentID;
	
	private Double paid;
	
	private Integer PaymentMethodID;

	/**
	 * Stores the three values as given, without checks.
	 */
	public DocumentPaymentResult(Long documentID, Double paid, Integer paymentMethodId) {
		super();
		DocumentID = documentID;
		this.paid = paid;
		PaymentMethodID = paymentMethodId;
	}

	public Long getDocumentID() {
		return DocumentID;
	}

	public void setDocumentID(Long documentID) {
		DocumentID = documentID;
	}

	public Double getPaid() {
		return paid;
	}

	public void setPaid(Double paid) {
		this.paid = paid;
	}

	public Integer getPaymentMethodID() {
		return PaymentMethodID;
	}

	public void setPaymentMethodID(Integer paymentMethodID) {
		PaymentMethodID = paymentMethodID;
	}

}
