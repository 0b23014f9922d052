/*
 * MissingBeaconDataException subtype for an absent travel time; constructors only delegate, with
 * format strings expanded in BeaconMessageException.
 */
package au.gov.sa.addinsight.exceptions;

public class MissingTravelTimeException extends MissingBeaconDataException {
    public MissingTravelTimeException(String format, Object... args) {
        super(format, args);
    }

    public MissingTravelTimeException(String message) {
        super(message);
    }

    public MissingTravelTimeException(Throwable cause) {
        super(cause);
    }

    public MissingTravelTimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
