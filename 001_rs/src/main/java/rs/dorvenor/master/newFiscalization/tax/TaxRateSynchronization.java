/*
 * The constructor fetches the device's tax categories and flattens them into one list. It also
 * loads the stored Vat rows and picks the user to log as. synchronizeRates compares the two sets.
 * On any difference, deleteInsertRates deletes every stored row, writes one row per device rate
 * plus a fixed GRUPA_P row, then alerts the user and logs the change.
 */
package rs.dorvenor.master.newFiscalization.tax;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.stage.Window;

import rs.dorvenor.master.ScreensController;
import rs.dorvenor.master.dal.Log;
import rs.dorvenor.master.dal.User;
import rs.dorvenor.master.dal.Vat;
import rs.dorvenor.master.utility.TaxRateValuesUtility;

/**
 * Compares the VAT rates stored in the database with the tax rates reported
 * by the LPFR and replaces the stored rates when they differ.
 */
public class TaxRateSynchronization {

	ScreensController controller;
	Connection connection;
	List<TaxRate> rates;
	ObservableList<Vat> vatList;
	User user;

	public TaxRateSynchronization(ScreensController controller, User logUser) {
		this.controller = controller;
		this.connection = controller.getSettings().getConnection();
		this.rates = getTaxRates();
		this.vatList = Vat.getAllRates(connection);
		// A null user, or one with ID 0, falls back to the user with ID 1 loaded from the
		// database.
		if (logUser != null && logUser.getUserID() != 0) {
			this.user = logUser;
		} else {
			this.user = User.getUserByID(1L, connection);
		}
	}

	public void synchronizeRates(Window owner) {

		 
			// A count mismatch alone triggers a full rewrite. Otherwise every LPFR label must
			// match some stored code with the same rate value.
			if (!isSameNumberOfRates()) {
				deleteInsertRates(owner);
				return;
			}

			for (TaxRate rate : rates) {

				if (!rateExsistsInDb(rate)) {
					deleteInsertRates(owner);
					return;
				}
			}
		 
		 
		Log.writeLog(user, "Proverene poreske stope sa LPFR - sve u redu", connection);

	}

	private void deleteInsertRates(Window owner) {
		String label = "";
		double rate = 0, value = 0;

		// Every stored row is deleted before any insert, so the table holds only the rows written
		// below.
		Vat.deleteAllFromVat(connection);
		System.out.println("Brisem sve stope");
		// The fixed group row is built first but inserted after the loop, through insertVatWithId
		// instead of insertVat. Its values are 1.08, 1 - 0.08 = 0.92, and 0.08 / 1.08 ≈
		// 0.07407407.
		Vat groupVat = new Vat();
		groupVat.setActive(true);
		groupVat.setVatID(11);
		groupVat.setCode("GRUPA_P");
		groupVat.setName("8%");
		groupVat.setValue(1.08);
		groupVat.setValue2(0.92);
		groupVat.setValue3(0.07407407);
		
		for (TaxRate taxRate : rates) {
			label = taxRate.getLabel();
			rate = taxRate.getRate(); 
			Vat vat = new Vat();
			vat.setActive(true);
			// The cast drops any fraction, so a rate of 20.0 gives the name "20%".
			int percent = (int) rate;
			vat.setName(percent+"%");  
			vat.setCode(label);
			vat.setActive(true);
			vat.setValue(TaxRateValuesUtility.getVatValue(rate));  
			vat.setValue2(TaxRateValuesUtility.getVatValue2(rate));  
			vat.setValue3(TaxRateValuesUtility.getVatValue3(rate));  
			vat.insertVat(connection);
			
		}	
		groupVat.insertVatWithId(connection);
 

		controller.alert("Obaveštenje",
				"Došlo je do sinhronizacije poreskih stopa sa LPFR."
						+ "Proverite poreske stope vaših artikala.",
				owner);

		System.out.println("Insertujem stope iz LPFR");
		Log.writeLog(user, "Došlo je do sinhronizacije poreskih stopa sa LPFR", connection);
	}

	private List<TaxRate> getTaxRates() {

		List<TaxRate> taxRates = new ArrayList<>();
		TaxRateRequest request = new TaxRateRequest(controller);
		TaxRateResponse response = request.getTaxRates();
		AllTaxRates allTaxRates = response.getCurrentTaxRates();
		TaxCategories[] taxCategories = allTaxRates.getTaxCategories();

		for (TaxCategories category : taxCategories) {
			TaxRate[] rates = category.getTaxRates();
			for (TaxRate rate : rates) {
				taxRates.add(rate);
			}
		}

		return taxRates;

	}

	private boolean isSameNumberOfRates() {

		// GRUPA_P is not counted because deleteInsertRates adds it itself, not from the device.
		// For example, 4 device rates match 5 stored rows when one of them is GRUPA_P.
		long storedRates = vatList.stream().filter(vat -> !"GRUPA_P".equals(vat.getCode())).count();
		return rates.size() == storedRates;

	}

	/**
	 * A match needs the same code and an exactly equal value. The value is recomputed with the
	 * same getVatValue used on insert, so rows written by deleteInsertRates compare equal. Stored
	 * rows with no matching device label are caught only by the count check.
	 */
	private boolean rateExsistsInDb(TaxRate rate) {

		for (Vat vat : vatList) {
			if (vat.getCode().equals(rate.getLabel())
					&& Double.compare(vat.getValue(), TaxRateValuesUtility.getVatValue(rate.getRate())) == 0) {
				return true;
			}
		}

		return false;
	}

}
