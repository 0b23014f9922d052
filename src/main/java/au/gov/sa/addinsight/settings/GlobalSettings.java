/*
 * Holds the user's message, spoken-alert and navigation preferences as static Setting objects and
 * syncs them with a private SharedPreferences file. loadSettings reads each persistent setting
 * into its object, and saveSettings writes them back through one editor. The shared hasLoaded flag
 * makes a repeat load save first and a first save load first, so stored values are neither lost
 * nor overwritten by defaults. Every setting in allSettings is also persisted, so asString shows
 * the current values of the stored set.
 */
package au.gov.sa.addinsight.settings;

import android.content.Context;
import android.content.SharedPreferences;

import au.gov.sa.addinsight.settings.setting.BooleanSetting;
import au.gov.sa.addinsight.settings.setting.IntegerSetting;
import au.gov.sa.addinsight.settings.setting.Navigation;
import au.gov.sa.addinsight.settings.setting.NavigationSetting;
import au.gov.sa.addinsight.settings.setting.RangedSetting;
import au.gov.sa.addinsight.settings.setting.Setting;
import au.gov.sa.addinsight.utils.StringUtil;

/** Communicates with SharedPreferences for the global user settings.
 *  Only the settings in persistentSettings are loaded and saved.
 */

class GlobalSettings {

    private static final String PREF_KEY = "au.gov.act.addinsight.global_user_settings";

    static boolean hasLoaded = false;

    //Message types
    static final BooleanSetting incidentMessagesEnabled = new BooleanSetting("incidentMessagesEnabled", true);
    static final BooleanSetting travelTimeMessagesEnabled = new BooleanSetting("travelTimeMessagesEnabled", true);
    static final BooleanSetting informationMessagesEnabled = new BooleanSetting("informationMessagesEnabled", true);

    //Spoken alerts
    static final BooleanSetting spokenAlertsEnabled = new BooleanSetting("spokenAlertsEnabled", true);
    static final BooleanSetting alertsWhileOnPhoneCallEnabled = new BooleanSetting("alertsWhileOnPhoneCallEnabled", false);
    static final RangedSetting spokenAlertRepeats = new RangedSetting("spokenAlertRepeats", 0, 0, 2);
    /**
     * This is stored as the option's integer id rather than the enum value.
     */
    static final IntegerSetting alertsWhileOnSilent = new IntegerSetting("alertsWhileOnSilent", Settings.AlertOnSilentOption.HANDS_FREE_ONLY.id());

    static final IntegerSetting minimumCongestionDelay = new IntegerSetting("minimumCongestionDelay", 0);

    //Navigation
    static final BooleanSetting locationTrackingEnabled = new BooleanSetting("locationTrackingEnabled", true);
    static final NavigationSetting navigationMode = new NavigationSetting("navigationMode", Navigation.Mode.OFF);

    private static final Setting[] allSettings =
            new Setting[] {
                    incidentMessagesEnabled, travelTimeMessagesEnabled, informationMessagesEnabled,
                    spokenAlertsEnabled, alertsWhileOnPhoneCallEnabled, spokenAlertRepeats,
                    alertsWhileOnSilent, minimumCongestionDelay,
                    locationTrackingEnabled, navigationMode
            };

    /**
     * Holds the same ten settings as allSettings, in a different order. A setting added only to
     * allSettings would appear in asString but return to its default each time the process starts.
     */
    private static final Setting[] persistentSettings =
            new Setting[] {
                    incidentMessagesEnabled, travelTimeMessagesEnabled, informationMessagesEnabled,
                    spokenAlertsEnabled, spokenAlertRepeats,
                    alertsWhileOnSilent, minimumCongestionDelay,
                    alertsWhileOnPhoneCallEnabled,
                    locationTrackingEnabled, navigationMode
            };

    /**
     * When the settings are already loaded, this saves the in-memory values before reading them
     * again, so unsaved changes survive a reload. The nested save does not call back because
     * hasLoaded is already true.
     */
    static void loadSettings(Context context){
        if(GlobalSettings.hasLoaded){
            GlobalSettings.saveSettings(context);
        }

        SharedPreferences preferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        for(Setting setting : persistentSettings){
            setting.loadValue(preferences);
        }

        hasLoaded = true;
    }

    /**
     * If nothing has been loaded yet, this loads first so that constructor defaults are not
     * written over the user's stored choices.
     */
    static void saveSettings(Context context){
        if(!GlobalSettings.hasLoaded){
            GlobalSettings.loadSettings(context);
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).edit();
        for(Setting setting : persistentSettings){
            setting.saveValue(editor);
        }

        editor.apply();
    }

    /**
     * Builds one line per setting from its toString and indents the block with
     * StringUtil.indentAll. It then wraps the block with the class name and the file key.
     */
    static String asString(){
        StringBuilder allSettingsStringBuffer = new StringBuilder();
        for(Setting setting : allSettings){
            allSettingsStringBuffer.append(StringUtil.format("\n%s", setting));
        }

        return StringUtil.format("\nGlobalSettings (%s) {%s\n}", PREF_KEY,
                StringUtil.indentAll(allSettingsStringBuffer.toString()));
    }

}
