/*
 * Persists a Float setting under KEY. loadValue goes through setValue and falls back to DEFAULT
 * when the key is absent; saveValue only stages the value on the caller's editor.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

public class FloatSetting extends Setting<Float> {

    public FloatSetting(final String KEY, final Float DEFAULT) {
        super(KEY, DEFAULT);
    }

    public FloatSetting(final String KEY, final Float DEFAULT, final Float VALUE) {
        super(KEY, DEFAULT, VALUE);
    }

    @Override
    public void loadValue(final SharedPreferences preferences) {
        // DEFAULT and, on save, value are unboxed, so neither may be null.
        setValue(preferences.getFloat(KEY, DEFAULT));
    }

    @Override
    public void saveValue(final SharedPreferences.Editor editor) {
        editor.putFloat(KEY, value);
    }
}
