/*
 * Persists an Integer setting under KEY. loadValue falls back to DEFAULT when the key is absent,
 * and saveValue stages the value on the caller's editor.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

public class IntegerSetting extends Setting<Integer> {

    public IntegerSetting(final String KEY, final Integer DEFAULT) {
        super(KEY, DEFAULT);
    }

    public IntegerSetting(final String KEY, final Integer DEFAULT, final Integer VALUE) {
        super(KEY, DEFAULT, VALUE);
    }

    @Override
    public void loadValue(final SharedPreferences preferences) {
        // Goes through setValue, so a subclass override also applies to loaded values;
        // RangedSetting clamps them this way.
        setValue(preferences.getInt(KEY, DEFAULT));
    }

    @Override
    public void saveValue(final SharedPreferences.Editor editor) {
        editor.putInt(KEY, value);
    }
}
