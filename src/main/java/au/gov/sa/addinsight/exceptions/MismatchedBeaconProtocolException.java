/*
 * BeaconMessageException subtype for a beacon protocol mismatch; it adds no state, and
 * format-plus-argument messages are expanded by the parent's StringUtil.format call.
 */
package au.gov.sa.addinsight.exceptions;

public class MismatchedBeaconProtocolException extends BeaconMessageException {
    public MismatchedBeaconProtocolException(String format, Object... args) {
        super(format, args);
    }

    public MismatchedBeaconProtocolException(String message) {
        super(message);
    }


    public MismatchedBeaconProtocolException(Throwable cause) {
        super(cause);
    }

    public MismatchedBeaconProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
