/*
 * Checked exception for text-to-speech failures, outside the beacon and cloud hierarchies; the
 * varargs constructor formats via StringUtil.format, then reuses the String constructor.
 */
package au.gov.sa.addinsight.exceptions;

import au.gov.sa.addinsight.utils.StringUtil;

public class TextToSpeechException extends Exception {
    public TextToSpeechException(String format, Object... args) {
        this(StringUtil.format(format, args));
    }

    public TextToSpeechException(String message) {
        super(message);
    }

    public TextToSpeechException(Throwable cause) {
        super(cause);
    }

    public TextToSpeechException(String message, Throwable cause) {
        super(message, cause);
    }
}
