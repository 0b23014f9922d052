/*
 * Persists a Navigation.Mode under KEY as the enum constant's name and turns that name back into a
 * mode on load.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

public class NavigationSetting extends Setting<Navigation.Mode> {

    public NavigationSetting(final String KEY, final Navigation.Mode DEFAULT) {
        super(KEY, DEFAULT);
    }

    public NavigationSetting(final String KEY, final Navigation.Mode DEFAULT, final Navigation.Mode VALUE) {
        super(KEY, DEFAULT, VALUE);
    }

    @Override
    public void loadValue(final SharedPreferences preferences) {
        // Assigns directly, so loading never logs a change. An absent key yields DEFAULT, but an
        // unrecognised stored name yields OFF rather than DEFAULT.
        value = Navigation.modeForString(preferences.getString(KEY, Navigation.stringForMode(DEFAULT)));
    }

    @Override
    public void saveValue(final SharedPreferences.Editor editor) {
        editor.putString(KEY, Navigation.stringForMode(value));
    }
}
