/*
 * MissingBeaconDataException subtype for an absent site; every constructor delegates to the
 * parent, adding no fields or behaviour of its own.
 */
package au.gov.sa.addinsight.exceptions;

public class MissingSiteException extends MissingBeaconDataException {
    public MissingSiteException(String format, Object... args) {
        super(format, args);
    }

    public MissingSiteException(String message) {
        super(message);
    }

    public MissingSiteException(Throwable cause) {
        super(cause);
    }

    public MissingSiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
