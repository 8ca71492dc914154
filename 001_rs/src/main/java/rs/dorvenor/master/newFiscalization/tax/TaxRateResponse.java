package rs.dorvenor.master.newFiscalization.tax;

/**
 *LPFR response in JSON format that contains information about VAT rates
 */
public class TaxRateResponse {

    private boolean isPinRequired;
    private boolean auditRequired;
    /**
     * Read without a null check by TaxRateSynchronization.getTaxRates, so a reply missing it fails
     * there.
     */
    private AllTaxRates currentTaxRates;

    public boolean isPinRequired() {
        return isPinRequired;
    }

    /**
     * @param isPinRequired the isPinRequired to set
     */
    public void setPinRequired(boolean isPinRequired) {
        this.isPinRequired = isPinRequired;
    }

    /**
     * @return the auditRequired
     */
    public boolean isAuditRequired() {
        return auditRequired;
    }

    /**
     * @param auditRequired the auditRequired to set
     */
    public void setAuditRequired(boolean auditRequired) {
        this.auditRequired = auditRequired;
    }

    /**
	 * @return the currentTaxRates
	 */
	public AllTaxRates getCurrentTaxRates() {
		return currentTaxRates;
	}

	/**
	 * @param currentTaxRates the currentTaxRates to set
	 */
	public void setCurrentTaxRates(AllTaxRates currentTaxRates) {
		this.currentTaxRates = currentTaxRates;
	}
    
	@Override
	public String toString() {
		return "TaxRateResponse [isPinRequired=" + isPinRequired + ", auditRequired=" + auditRequired + ", currentTaxRates=" + currentTaxRates + "]";
	}

 
}
