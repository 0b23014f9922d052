/*
 * BeaconMessageException subtype that the missing-site, travel-time, message and broadcast
 * exceptions extend, so one catch of this type covers them all.
 */
package au.gov.sa.addinsight.exceptions;

public class MissingBeaconDataException extends BeaconMessageException {
    public MissingBeaconDataException(String format, Object... args) {
        super(format, args);
    }

    public MissingBeaconDataException(String message) {
        super(message);
    }

    public MissingBeaconDataException(Throwable cause) {
        super(cause);
    }

    public MissingBeaconDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
