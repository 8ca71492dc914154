/*
 * Checked exception that only passes a caller-supplied message up to Exception, reporting that a
 * licence file could not be found.
 */
package rs.dorvenor.master.licence.exception;

public class LicenseFileNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param message String
     */
    public LicenseFileNotFoundException(String message){
        super(message);
    }
}
