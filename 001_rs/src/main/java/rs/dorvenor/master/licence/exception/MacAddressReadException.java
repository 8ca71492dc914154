/*
 * Checked exception with two constructors: one always uses a fixed default message, the other
 * passes a caller-supplied message up to Exception.
 */
package rs.dorvenor.master.licence.exception;

public class MacAddressReadException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with default message.
     */
    public MacAddressReadException(){
        super("Error reading mac address");
    }

    /**
     * Constructor
     * @param message String
     */
    public MacAddressReadException(String message){
        super(message);
    }
}
