package rs.dorvenor.master.newFiscalization.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import rs.dorvenor.master.newFiscalization.tax.AllTaxRates;

/**
 *LPFR response in JSON format that contains information about VAT rates
 */
public class StatusResponse {

    private boolean isPinRequired;
    private boolean auditRequired;
    private AllTaxRates currentTaxRates;
	private String[] gsc;
    
    public boolean isPinRequired() {
        return isPinRequired;
    }

    /**
     * @param isPinRequired the isPinRequired to set
     */
    @JsonProperty("isPinRequired")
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
    @JsonProperty("auditRequired")
    public void setAuditRequired(boolean auditRequired) {
        this.auditRequired = auditRequired;
    }

    /**
     * @return the gsc
     */
    public String[] getGsc() {
        return gsc;
    }

    /**
     * @param gsc the gsc to set
     */
    public void setGsc(String[] gsc) {
        this.gsc = gsc;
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
    
	/**
	 * The text is labelled TaxRateResponse and leaves out gsc, so log lines cannot tell the two
	 * response types apart.
	 */
	@Override
	public String toString() {
		return "TaxRateResponse [isPinRequired=" + isPinRequired + ", auditRequired=" + auditRequired + ", currentTaxRates=" + currentTaxRates + "]";
	}

 
}
