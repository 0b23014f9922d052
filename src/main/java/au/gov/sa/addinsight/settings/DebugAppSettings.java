/*
 * Keeps debug flags as static Setting objects that exist only in memory. persistentSettings is
 * empty, so loadSettings and saveSettings open a private SharedPreferences file but read and write
 * nothing, and the flags go back to their defaults in each new process. The load and save pair
 * still follows the same hasLoaded handshake as the other settings classes, and asString dumps
 * both flags.
 */
package au.gov.sa.addinsight.settings;

import android.content.Context;
import android.content.SharedPreferences;

import au.gov.sa.addinsight.settings.setting.BooleanSetting;
import au.gov.sa.addinsight.settings.setting.Setting;
import au.gov.sa.addinsight.utils.StringUtil;

/* Communicates with SharedPreferences for the debug settings.
 * None of them are persisted.
 */

class DebugAppSettings {

    private static final String PREF_KEY = "au.gov.act.addinsight.debug_app_settings";

    static boolean hasLoaded = false;

    static final BooleanSetting useDebugSettings = new BooleanSetting("useDebugSettings", false);
    static final BooleanSetting forceIsInCar = new BooleanSetting("forceIsInCar", false);

    private static final Setting[] allSettings =
            new Setting[] {
                    useDebugSettings, forceIsInCar
            };

    /**
     * This list is empty, so both loops below run zero times. A setting added here would start
     * being stored under PREF_KEY.
     */
    private static final Setting[] persistentSettings =
            new Setting[] {
            };

    static void loadSettings(Context context){
        if(DebugAppSettings.hasLoaded){
            DebugAppSettings.saveSettings(context);
        }

        SharedPreferences preferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        for(Setting setting : persistentSettings){
            setting.loadValue(preferences);
        }

        hasLoaded = true;
    }

    static void saveSettings(Context context){
        if(!DebugAppSettings.hasLoaded){
            DebugAppSettings.loadSettings(context);
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
        for(Setting setting : persistentSettings){
            setting.saveValue(editor);
        }

        // Applies an editor that holds no changes, so the stored file stays as it was.
        editor.apply();
    }

    static String asString(){
        StringBuilder allSettingsStringBuffer = new StringBuilder();
        for(Setting setting : allSettings){
            allSettingsStringBuffer.append(StringUtil.format("\n%s", setting));
        }

        return StringUtil.format("\nDebugAppSettings (%s) {%s\n}", PREF_KEY,
                StringUtil.indentAll(allSettingsStringBuffer.toString()));
    }

}
