/*
 * Persists a Long setting under KEY. loadValue goes through setValue and falls back to DEFAULT
 * when the key is absent, and saveValue stages the value on the caller's editor.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

public class LongSetting extends Setting<Long> {

    public LongSetting(final String KEY, final Long DEFAULT) {
        super(KEY, DEFAULT);
    }

    public LongSetting(final String KEY, final Long DEFAULT, final Long VALUE) {
        super(KEY, DEFAULT, VALUE);
    }

    @Override
    public void loadValue(final SharedPreferences preferences) {
        setValue(preferences.getLong(KEY, DEFAULT));
    }

    @Override
    public void saveValue(final SharedPreferences.Editor editor) {
        editor.putLong(KEY, value);
    }
}
