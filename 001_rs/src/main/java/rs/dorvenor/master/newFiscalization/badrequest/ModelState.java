package rs.dorvenor.master.newFiscalization.badrequest;

import java.util.Arrays;

/**
 * One entry of the "modelState" array of a rejected fiscal request: the property it refers to and
 * its error codes (e.g. "2310" unknown tax label, "1500" PIN required).
 */
public class ModelState {

    private String property;
    private String[] errors;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String[] getErrors() {
        // Never null: an answer without errors gives an empty array, so callers can loop without a
        // check.
        return errors == null ? new String[0] : errors;
    }

    public void setErrors(String[] errors) {
        this.errors = errors;
    }

    @Override
    public String toString() {
        // This prints the raw field, so missing errors show as null here.
        return "ModelState [property=" + property + ", errors=" + Arrays.toString(errors) + "]";
    }
}
