/*
 * MissingBeaconDataException subtype for an absent beacon message; constructors pass straight
 * through, and format strings are expanded higher up in BeaconMessageException.
 */
package au.gov.sa.addinsight.exceptions;

public class MissingBeaconMessageException extends MissingBeaconDataException {
    public MissingBeaconMessageException(String format, Object... args) {
        super(format, args);
    }

    public MissingBeaconMessageException(String message) {
        super(message);
    }

    public MissingBeaconMessageException(Throwable cause) {
        super(cause);
    }

    public MissingBeaconMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
