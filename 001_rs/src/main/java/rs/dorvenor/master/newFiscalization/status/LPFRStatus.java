/*
 * Checks the fiscal device status read once when the object is built, and turns the first failing
 * check into an alert plus a short result string. When the primary-address setting is "true", only
 * the no-response check applies; card, PIN and audit checks are skipped. An empty string means
 * every check passed.
 */
package rs.dorvenor.master.newFiscalization.status;

import java.util.HashMap;

import javafx.stage.Window;

import rs.dorvenor.master.ScreensController;

public class LPFRStatus {

	ScreensController controller;
	StatusRequest statusRequest;
	StatusResponse statusResponse;

	public LPFRStatus(ScreensController controller) {
		this.controller = controller;
		statusRequest = new StatusRequest(controller);
		// The response is read once here, and every later checkStatus call reuses it.
		statusResponse = statusRequest.getResponse();
	}
 
	public String checkStatus(Window owner) {
 
		System.out.println();
		// Both null-response branches come first, so the helper checks below only run with a
		// non-null response.
		if(statusResponse == null && !"true".equals(controller.getSettings().getPrimaryAdressVprf()))
		{	 
			controller.alert("Obaveštenje","Nema odgovora od LPFR-a.  Obratite se  tehničkoj podršci.",owner);
			return "Bad LPFR address";
		}
		else if(statusResponse == null && "true".equals(controller.getSettings().getPrimaryAdressVprf())){
	 
			controller.alert("Obaveštenje","Nema odgovora od VPFR-a.  Obratite se  tehničkoj podršci.",owner);
			return "Bad LPFR address";
		}
		else if(!"true".equals(controller.getSettings().getPrimaryAdressVprf()) && !isCardInReader())
		{ 
		controller.alert("Obaveštenje","Kartica se ne nalazi u čitaču."
								 + " Proverite Vašu karticu ili se obratite tehničkoj podršci.",owner);						
		return "Card is not in reader";}
		else if(isPinRequired() && !"true".equals(controller.getSettings().getPrimaryAdressVprf()))
		{
			HashMap<String, Object> hm = new HashMap<>();
			hm.put("controller", controller);	
			hm.put("headLine","Unesite vaš LPFR pin");
			controller.showModalDialog("Unos PIN-a", 
					ScreensController.SCREEN_BACKOFFICE_PIN_INSERT,hm,owner);
			
			return "Pin Required:" + isPinRequired();
		}
		else if(isAuditRequred() && !"true".equals(controller.getSettings().getPrimaryAdressVprf()))
		{controller.alert("Obaveštenje","Audit requred. Obratite se tehničkoj podršci",owner);						
		return "Audit Required:" + isAuditRequred();}
		else return "";

	}

	/**
	 * Returns false as soon as any gsc entry contains the substring "1300", and true otherwise,
	 * including for an empty array.
	 */
	private boolean isCardInReader() {
		
		for(String gsc: statusResponse.getGsc()) {
			if(gsc.contains("1300"))
				return false;
		}
	 return true;
	}

	private boolean isAuditRequred() {
		
		return statusResponse.isAuditRequired();
	}

	private boolean isPinRequired() {
		return statusResponse.isPinRequired();
	}
	  
}
