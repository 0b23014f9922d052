/*
 * MissingBeaconDataException subtype for absent site broadcasts; every constructor delegates to
 * the parent, and format strings are expanded in BeaconMessageException.
 */
package au.gov.sa.addinsight.exceptions;

public class MissingSitesBroadcastsException extends MissingBeaconDataException {
    public MissingSitesBroadcastsException(String format, Object... args) {
        super(format, args);
    }

    public MissingSitesBroadcastsException(String message) {
        super(message);
    }

    public MissingSitesBroadcastsException(Throwable cause) {
        super(cause);
    }

    public MissingSitesBroadcastsException(String message, Throwable cause) {
        super(message, cause);
    }
}
