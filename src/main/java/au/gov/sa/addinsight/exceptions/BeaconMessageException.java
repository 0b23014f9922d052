/*
 * Checked exception for beacon message errors; the varargs constructor builds its text with
 * StringUtil.format, then delegates to the plain message constructor.
 */
package au.gov.sa.addinsight.exceptions;

import au.gov.sa.addinsight.utils.StringUtil;

public class BeaconMessageException extends Exception {
    public BeaconMessageException(String format, Object... args) {
        this(StringUtil.format(format, args));
    }

    public BeaconMessageException(String message) {
        super(message);
    }

    public BeaconMessageException(Throwable cause) {
        super(cause);
    }

    public BeaconMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
