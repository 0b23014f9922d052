/*
 * Persists a Boolean setting in SharedPreferences under KEY. loadValue reads it back through
 * setValue, so a change is logged, and returns DEFAULT when the key is absent; saveValue only
 * writes to the caller's editor and leaves committing to the caller.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

public class BooleanSetting extends Setting<Boolean> {

    public BooleanSetting(final String KEY, final Boolean DEFAULT) {
        super(KEY, DEFAULT);
    }

    public BooleanSetting(final String KEY, final Boolean DEFAULT, final Boolean VALUE) {
        super(KEY, DEFAULT, VALUE);
    }

    @Override
    public void loadValue(final SharedPreferences preferences) {
        // DEFAULT is unboxed for getBoolean, so it must not be null.
        setValue(preferences.getBoolean(KEY, DEFAULT));
    }

    @Override
    public void saveValue(final SharedPreferences.Editor editor) {
        editor.putBoolean(KEY, value);
    }
}
