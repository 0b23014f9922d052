/*
 * CloudDataException subtype for malformed data; its four constructors delegate unchanged, so a
 * format string is expanded by the parent.
 */
package au.gov.sa.addinsight.exceptions;

public class MalformedDataException extends CloudDataException {
    public MalformedDataException(String s) {
        super(s);
    }

    public MalformedDataException(String format, Object... args) {
        super(format, args);
    }

    public MalformedDataException(Throwable cause) {
        super(cause);
    }

    public MalformedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
