package rs.dorvenor.master.newFiscalization.tax;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.newFiscalization.status.StatusRequest;

/**
 * Reads the tax rates currently valid in the fiscal processor. They are part of its status answer
 * (currentTaxRates of GET /api/v3/status), so the status call is reused and read as a
 * TaxRateResponse.
 */
public class TaxRateRequest {

    private ScreensController controller;
    private ObjectMapper mapper;

    public TaxRateRequest(ScreensController controller) {
        this.controller = controller;
        this.mapper = new ObjectMapper();
        // The status answer holds much more than the rates, so unknown fields must be ignored or
        // reading fails.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * The rates, or null when the processor gave no readable answer.
     */
    public TaxRateResponse getTaxRates() {
        try {
            // A new StatusRequest is made on each call, so the V-PFR/L-PFR choice and the
            // addresses follow the current settings. Any failure gives null.
            TaxRateResponse response = mapper.readValue(new StatusRequest(controller).getResponseLine(), TaxRateResponse.class);
            System.out.println(response);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
