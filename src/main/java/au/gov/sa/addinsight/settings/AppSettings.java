/*
 * Holds the app's internal state flags, timestamps and last location as static Setting objects,
 * and syncs some of them with a private SharedPreferences file. loadSettings reads each entry of
 * persistentSettings into its object, and saveSettings writes them back through one editor. The
 * shared hasLoaded flag makes each of the two call the other first when needed. asString dumps
 * allSettings.
 */
package au.gov.sa.addinsight.settings;

import android.content.Context;
import android.content.SharedPreferences;

import au.gov.sa.addinsight.BuildConfig;
import au.gov.sa.addinsight.settings.setting.BooleanSetting;
import au.gov.sa.addinsight.settings.setting.LocationSetting;
import au.gov.sa.addinsight.settings.setting.ObjectExpirySetting;
import au.gov.sa.addinsight.settings.setting.Setting;
import au.gov.sa.addinsight.settings.setting.SettingsSet;
import au.gov.sa.addinsight.settings.setting.TimeExpirySetting;
import au.gov.sa.addinsight.utils.StringUtil;

/** Communicates with SharedPreferences for the application settings.
 *  Only the settings in persistentSettings are loaded and saved.
 */

class AppSettings {

    /**
     * Name of the SharedPreferences file that load and save both open in private mode.
     */
    private static final String PREF_KEY = "au.gov.act.addinsight.app_settings";

    /**
     * Becomes true only after loadSettings has read the stored values; until then the static
     * objects hold their constructor defaults.
     */
    static boolean hasLoaded = false;

    static final BooleanSetting isFirstTime = new BooleanSetting("isFirstTime", true);
    static final BooleanSetting userLearnedDrawer = new BooleanSetting("userLearnedDrawer", false);
    static final BooleanSetting incidentsVisible = new BooleanSetting("incidentsVisible", true);

    //Travel detection
    static final BooleanSetting isTravelling = new BooleanSetting("isTravelling", false);
    static final TimeExpirySetting lastInCar = new TimeExpirySetting("lastInCar");
    static final BooleanSetting isInCar = new BooleanSetting("isInCar", false);

    //Misc states
    static final BooleanSetting ttsAvailable = new BooleanSetting("ttsAvailable", true);
    static final LocationSetting lastKnownLocation = new LocationSetting("lastKnownLocation", BuildConfig.DEFAULT_LATLNG);

    static final SettingsSet<TimeExpirySetting> lastDetectedDataSources = new ObjectExpirySetting("lastDetectedDataSources");
    static final SettingsSet<TimeExpirySetting> messageRepeats = new ObjectExpirySetting("messageRepeats");
    static final SettingsSet<TimeExpirySetting> iBeaconDataLastSpeakCheckTime = new ObjectExpirySetting("iBeaconDataLastSpeakCheckTime");

    /**
     * Only asString uses this list, so the dump covers more fields than are stored.
     */
    private static final Setting[] allSettings =
            new Setting[] {
                    isFirstTime, userLearnedDrawer, incidentsVisible,
                    lastInCar, ttsAvailable, lastKnownLocation,
                    lastDetectedDataSources, messageRepeats, iBeaconDataLastSpeakCheckTime
            };

    /**
     * Fields left out of this list, such as ttsAvailable and incidentsVisible, are never read from
     * or written to storage, so they start at their defaults in each new process.
     */
    private static final Setting[] persistentSettings =
            new Setting[] {
                    isFirstTime, userLearnedDrawer,
                    lastInCar, lastKnownLocation,
                    lastDetectedDataSources, messageRepeats
            };

    /**
     * A second load first saves the in-memory values, so a reload does not throw away changes made
     * since the last save. The nested save sees hasLoaded already true and does not call back
     * here.
     */
    static void loadSettings(Context context){
        if(AppSettings.hasLoaded){
            AppSettings.saveSettings(context);
        }

        SharedPreferences preferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        for(Setting setting : persistentSettings){
            setting.loadValue(preferences);
        }

        hasLoaded = true;
    }

    /**
     * Saving before any load would write constructor defaults over the stored values, so the first
     * save loads first. That nested load sees hasLoaded false and does not recurse.
     */
    static void saveSettings(Context context){
        if(!AppSettings.hasLoaded){
            AppSettings.loadSettings(context);
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
        for(Setting setting : persistentSettings){
            setting.saveValue(editor);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no write failure is reported here.
        editor.apply();
    }

    static String asString(){
        StringBuilder allSettingsStringBuffer = new StringBuilder();
        for(Setting setting : allSettings){
            allSettingsStringBuffer.append(StringUtil.format("\n%s", setting));
        }

        return StringUtil.format("\nAppSettings (%s) {%s\n}", PREF_KEY,
                StringUtil.indentAll(allSettingsStringBuffer.toString()));
    }

}
