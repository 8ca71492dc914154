/*
 * Turns the validation errors held by an array of ModelState objects into feedback for the user.
 * The constructor stores the controller, the states and the owner window. handleBadRequest
 * flattens the error strings of every state into one list. For each string that contains one of
 * four known codes, it shows an alert or opens the PIN entry dialog through the controller.
 */
package rs.dorvenor.master.newFiscalization.badrequest;

import java.util.HashMap;

import javafx.stage.Window;

import rs.dorvenor.master.ScreensController;

public class BadRequestHandler {
    ScreensController controller;
    ModelState[] modelStates;
    Window owner;

    public BadRequestHandler(ScreensController controller, ModelState[] modelStates, Window owner){
        this.controller = controller;
        this.modelStates = modelStates;
        this.owner = owner;
    }

    public void handleBadRequest() {
        String[] errors = getAllErrors();
        for(String error: errors){
            // The checks are independent ifs using contains, so one error string that holds
            // several codes triggers each matching dialog in turn.
            if(error.contains("2310")){
                controller.alert("Greska", "Poslata pogre\u0161na poreska stopa. Pozovite tehni\u010dku podr\u0161ku", owner);
            }
            if(error.contains("1300")){
                controller.alert("Obavestenje", "Kartica se ne nalazi u \u010dita\u010du. Proverite Va\u0161u karticu ili se obratite tehni\u010dkoj podr\u0161ci.", owner);
            }
            if(error.contains("1500")){
                HashMap<String, Object> hm = new HashMap<>();
                hm.put("controller", controller);
                hm.put("headLine", "Unesite va\u0161 LPFR pin");
                controller.showModalDialog("Unos PIN-a", ScreensController.SCREEN_BACKOFFICE_PIN_INSERT, hm, owner);
            }
            if(error.contains("1400")){
                controller.alert("Obavestenje", "Audit requred. Obratite se tehni\u010dkoj podr\u0161ci", owner);
            }
        }
    }

    private String[] getAllErrors(){
        // Errors are joined with commas and then split on commas, so an error text that itself
        // contains a comma becomes separate entries.
        return getErrorsInString().split(",");
    }
    private String getErrorsInString(){
        String result = "";
        StringBuilder sb = new StringBuilder();
        for(ModelState ms: modelStates){
            for(String error: getErrors(ms)){
                sb.append(error);
                sb.append(",");
            }
        }
        result = sb.toString();
        // Removes the comma appended after the last error, e.g. "1300,1500," becomes "1300,1500".
        return result.substring(0, result.length() - 1);
    }

    private String[] getErrors(ModelState modelState){
        return modelState.getErrors();
    }
}
