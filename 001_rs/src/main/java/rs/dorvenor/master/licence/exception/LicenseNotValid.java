/*
 * Checked exception that only passes a caller-supplied message up to Exception.
 */
package rs.dorvenor.master.licence.exception;

public class LicenseNotValid extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseNotValid(String message){
        super(message);
    }
}
