/*
 * BeaconMessageException subtype for an invalid beacon; each constructor hands its arguments to
 * the matching parent constructor, so formatting happens there.
 */
package au.gov.sa.addinsight.exceptions;

public class InvalidBeaconException extends BeaconMessageException {
    public InvalidBeaconException(String format, Object... args) {
        super(format, args);
    }


    public InvalidBeaconException(String message) {
        super(message);
    }


    public InvalidBeaconException(Throwable cause) {
        super(cause);
    }

    public InvalidBeaconException(String message, Throwable cause) {
        super(message, cause);
    }
}
