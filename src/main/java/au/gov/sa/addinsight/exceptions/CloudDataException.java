/*
 * Checked exception for cloud data errors; a format string and its arguments are merged by
 * StringUtil.format, while other constructors pass straight to Exception.
 */
package au.gov.sa.addinsight.exceptions;

import au.gov.sa.addinsight.utils.StringUtil;

public class CloudDataException extends Exception {
    public CloudDataException(String format, Object... args) {
        this(StringUtil.format(format, args));
    }

    public CloudDataException(String message) {
        super(message);
    }

    public CloudDataException(Throwable cause) {
        super(cause);
    }

    public CloudDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
