/*
 * Persists a String setting under KEY. loadValue goes through setValue and falls back to DEFAULT
 * when the key is absent.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

public class StringSetting extends Setting<String> {

    public StringSetting(final String KEY, final String DEFAULT) {
        super(KEY, DEFAULT);
    }

    public StringSetting(final String KEY, final String DEFAULT, final String VALUE) {
        super(KEY, DEFAULT, VALUE);
    }

    @Override
    public void loadValue(final SharedPreferences preferences) {
        setValue(preferences.getString(KEY, DEFAULT));
    }

    @Override
    public void saveValue(final SharedPreferences.Editor editor) {
        editor.putString(KEY, value);
    }
}
