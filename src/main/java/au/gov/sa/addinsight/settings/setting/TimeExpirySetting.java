/*
 * Holds an expiry time as an absolute number of seconds and compares it with DateUtil's current
 * time in seconds. The default of 0 means a new entry with no time given is already expired.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

import au.gov.sa.addinsight.utils.DateUtil;
import au.gov.sa.addinsight.utils.StringUtil;

public class TimeExpirySetting extends Setting<Long> {

    private static final Long S_DEFAULT = 0L;

    public TimeExpirySetting(final String KEY) {
        super(KEY, S_DEFAULT);
    }

    public TimeExpirySetting(final String KEY, final Long VALUE) {
        super(KEY, S_DEFAULT, VALUE);
    }

    @Override
    public void loadValue(final SharedPreferences preferences) {
        // Assigned directly, so loading never logs a change.
        this.value = preferences.getLong(KEY, DEFAULT);
    }

    @Override
    public void saveValue(final SharedPreferences.Editor editor) {
        editor.putLong(KEY, value);
    }

    public boolean isExpired() {
        // A time equal to the current second already counts as expired.
        return value <= DateUtil.getCurrentTimeInSeconds();
    }

    public Long getExpiresIn() {
        // Turns negative once the time has passed; for example, a value 30 below the current time
        // gives -30.
        return value - DateUtil.getCurrentTimeInSeconds();
    }

    public void setExpiresIn(int seconds) {
        // Assigned directly, so this never logs a change.
        value = DateUtil.getFutureDateInSeconds(seconds);
    }

    public String toString() {
        return StringUtil.format("Key: %s, Expires In: %d seconds", KEY, getExpiresIn());
    }
}
