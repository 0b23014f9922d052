/*
 * Static facade over three persisted setting groups (global, app and debug) that the rest of the
 * app reads and writes through typed getters and setters. loadSettings must run before any setter,
 * because it loads each group from the Context and stores the single listener those setters
 * notify; saveSettings writes the groups back. Each setter hands the value to its Setting and
 * broadcasts a key of the form SettingUpdated_<KEY> only when setValue returns true. Travelling
 * state is derived from an expiring in-car time, a debug override and the navigation mode, and is
 * recomputed whenever one of those inputs is set. Per-identifier expiry maps throttle repeated
 * spoken messages and beacon checks, and remember detected data sources.
 */
package au.gov.sa.addinsight.settings;

import android.content.Context;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.BuildConfig;
import au.gov.sa.addinsight.settings.setting.Navigation;
import au.gov.sa.addinsight.settings.setting.Setting;
import au.gov.sa.addinsight.settings.setting.TimeExpirySetting;
import au.gov.sa.addinsight.utils.DateUtil;
import au.gov.sa.addinsight.utils.StringUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class Settings {
	/**
	 * Single shared listener, replaced on every loadSettings call; it is null until the first
	 * load, and isTravelling is the only method here that checks for that.
	 */
	private static SettingsListener settingsListener;

	/**
	 * The listener is stored only after all three groups have loaded, so no change broadcast can
	 * reach it from within the loads.
	 */
	public static void loadSettings(Context context, SettingsListener listener) {
		GlobalSettings.loadSettings(context);
		AppSettings.loadSettings(context);
		DebugAppSettings.loadSettings(context);
		settingsListener = listener;
	}

	public static void saveSettings(Context context) {
		GlobalSettings.saveSettings(context);
		AppSettings.saveSettings(context);
		DebugAppSettings.saveSettings(context);
	}

	/**
	 * True only once every one of the three groups has set its hasLoaded flag; a partial load
	 * reports false.
	 */
	public static boolean isLoaded() {
		return GlobalSettings.hasLoaded && AppSettings.hasLoaded && DebugAppSettings.hasLoaded;
	}

	/**
	 * The three group strings are joined with commas and indented as one block before being
	 * wrapped in the outer brackets.
	 */
	public static String asString() {
		return StringUtil.format("Settings [%s\n]",
				StringUtil.indentAll(StringUtil.format("%s, %s, %s", GlobalSettings.asString(),
						AppSettings.asString(), DebugAppSettings.asString())));
	}

	/**
	 * Builds the change key from the setting's KEY, so a setting with KEY abc broadcasts
	 * SettingUpdated_abc; receivers must use the same prefix to match.
	 */
	private static String getUpdatedBroadcastKey(Setting setting) {
		return StringUtil.format("SettingUpdated_%s", setting.KEY);
	}

	public static boolean isIncidentMessagesEnabled() {
		return GlobalSettings.incidentMessagesEnabled.getValue();
	}

	public static void setIncidentMessagesEnabled(boolean enabled) {
		if (GlobalSettings.incidentMessagesEnabled.setValue(enabled)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.incidentMessagesEnabled));
		}
	}

	public static boolean isTravelTimeMessagesEnabled() {
		return GlobalSettings.travelTimeMessagesEnabled.getValue();
	}

	public static void setTravelTimeMessagesEnabled(boolean enabled) {
		if (GlobalSettings.travelTimeMessagesEnabled.setValue(enabled)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.travelTimeMessagesEnabled));
		}
	}

	public static boolean isInformationMessagesEnabled() {
		return GlobalSettings.informationMessagesEnabled.getValue();
	}

	public static void setInformationMessagesEnabled(boolean enabled) {
		if (GlobalSettings.informationMessagesEnabled.setValue(enabled)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.informationMessagesEnabled));
		}
	}

	public static boolean isSpokenAlertsEnabled() {
		return GlobalSettings.spokenAlertsEnabled.getValue();
	}

	public static void setSpokenAlertsEnabled(boolean enabled) {
		if (GlobalSettings.spokenAlertsEnabled.setValue(enabled)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.spokenAlertsEnabled));
		}
	}

	public static int getSpokenAlertRepeats() {
		return GlobalSettings.spokenAlertRepeats.getValue();
	}

	public static void setSpokenAlertRepeats(int repeats) {
		if (GlobalSettings.spokenAlertRepeats.setValue(repeats)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.spokenAlertRepeats));
		}
	}

	/**
	 * Takes an AlertOnSilentOption id such as 102 rather than the enum itself, because the stored
	 * setting holds the id.
	 */
	public static void setSpokenAlertOnSilent(Integer id) {
		if (GlobalSettings.alertsWhileOnSilent.setValue(id)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.alertsWhileOnSilent));
		}
	}

	public static String getSpokenAlertOnSilentLabel() {
		return AlertOnSilentOption.valueFromId(GlobalSettings.alertsWhileOnSilent.getValue()).label();
	}

	public static AlertOnSilentOption getSpokenAlertOnSilent() {
		return AlertOnSilentOption.valueFromId(GlobalSettings.alertsWhileOnSilent.getValue());
	}


	/**
	 * Labels come out in enum declaration order, so index i in this array corresponds to
	 * AlertOnSilentOption.values()[i].
	 */
	public static String[] getSpokenAlertOnSilentOptionLabels() {
		List<String> labels = new ArrayList<>();
		for (AlertOnSilentOption option : AlertOnSilentOption.values()) {
			labels.add(option.label());
		}
		return labels.toArray(new String[0]);
	}

	/**
	 * Text and numeric forms of the same range; callers can pair them by index.
	 */
	public static String[] getSpokenAlertRepeatOptions() {
		return GlobalSettings.spokenAlertRepeats.stringValuesInRange();
	}

	public static Integer[] getSpokenAlertRepeatOptionValues() {
		return GlobalSettings.spokenAlertRepeats.valuesInRange();
	}

	public static boolean isAlertsWhileOnPhoneCallEnabled() {
		return GlobalSettings.alertsWhileOnPhoneCallEnabled.getValue();
	}

	public static void setAlertsWhileOnPhoneCallEnabled(boolean enabled) {
		if (GlobalSettings.alertsWhileOnPhoneCallEnabled.setValue(enabled)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.alertsWhileOnPhoneCallEnabled));
		}
	}

	public static boolean isLocationTrackingEnabled() {
		return GlobalSettings.locationTrackingEnabled.getValue();
	}

	public static void setLocationTrackingEnabled(boolean enabled) {
		if (GlobalSettings.locationTrackingEnabled.setValue(enabled)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.locationTrackingEnabled));
		}
	}

	public static Navigation.Mode getNavigationMode() {
		return GlobalSettings.navigationMode.getValue();
	}

	/**
	 * The change key is sent only when the mode changes, but isTravelling runs on every call,
	 * since travelling is true whenever the mode is anything other than OFF.
	 */
	public static boolean setNavigationMode(Navigation.Mode mode) {
		boolean result = GlobalSettings.navigationMode.setValue(mode);

		if(result) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.navigationMode));
		}

		isTravelling(); //Update travelling state

		return result;
	}

	public static int getMinimumCongestionDelay() {
		return GlobalSettings.minimumCongestionDelay.getValue();
	}

	public static void setMinimumCongestionDelay(int minimumCongestionDelay) {
		if (GlobalSettings.minimumCongestionDelay.setValue(minimumCongestionDelay)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(GlobalSettings.minimumCongestionDelay));
		}
	}

	public static boolean isFirstTime() {
		return AppSettings.isFirstTime.getValue();
	}

	public static void setFirstTime(boolean firstTime) {
		if (AppSettings.isFirstTime.setValue(firstTime)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(AppSettings.isFirstTime));
		}
	}

	public static boolean hasUserLearnedDrawer() {
		return AppSettings.userLearnedDrawer.getValue();
	}

	public static void setUserLearnedDrawer(boolean userLearned) {
		if (AppSettings.userLearnedDrawer.setValue(userLearned)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(AppSettings.userLearnedDrawer));
		}
	}

	public static boolean isIncidentsVisible() {
		return AppSettings.incidentsVisible.getValue();
	}

	public static void setIncidentsVisible(boolean visible) {
		if (AppSettings.incidentsVisible.setValue(visible)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(AppSettings.incidentsVisible));
		}
	}

	/**
	 * inCar here is read from the lastInCar expiry and the debug override directly rather than
	 * through isInCar(), so calling this does not update AppSettings.isInCar. For example, an
	 * expired grace period, no override and mode OFF give false.
	 */
	public static boolean isTravelling() {
		boolean inCar = !AppSettings.lastInCar.isExpired() || isForcedInCar();
		boolean navigationModeIsOn = GlobalSettings.navigationMode.getValue() != Navigation.Mode.OFF;
		boolean isTravelling = inCar || navigationModeIsOn;

		// setValue runs first, so the stored value is updated even when no listener has been
		// registered yet.
		if (AppSettings.isTravelling.setValue(isTravelling)
				&& settingsListener != null) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(AppSettings.isTravelling));
		}

		return isTravelling;
	}

	public static String getIsTravellingBroadcastKey() {
		return getUpdatedBroadcastKey(AppSettings.isTravelling);
	}

	/**
	 * Only a true reading pushes the grace-period expiry forward; a false reading leaves it
	 * untouched, so travelling stays true until that period runs out.
	 */
	public static boolean updateInCar(boolean isInCar) {
		if (isInCar) {
			AppSettings.lastInCar.setExpiresIn(Addinsight.IN_VEHICLE_GRACE_PERIOD);
		}
		return isTravelling();
	}

	/**
	 * Refreshes the stored isInCar flag when the derived value differs and logs the transition,
	 * but sends no listener broadcast.
	 */
	public static boolean isInCar() {
		boolean realInCar = AppSettings.isInCar.getValue();
		boolean inCarGracePeriodExpired = AppSettings.lastInCar.isExpired();
		boolean forceIsInCar = isForcedInCar();
		boolean inCar = (!inCarGracePeriodExpired || forceIsInCar);


		if (realInCar != inCar) {
			AppSettings.isInCar.setValue(inCar);
			Timber.i("Driving Mode %s", inCar ? "Activated" : "Deactivated");
		}
		return inCar;
	}

	/**
	 * The override counts only while the debug master switch is also on; forceIsInCar alone has no
	 * effect.
	 */
	public static boolean isForcedInCar() {
		return (DebugAppSettings.useDebugSettings.getValue()
				&& DebugAppSettings.forceIsInCar.getValue());
	}

	/**
	 * Returns the recomputed travelling state, since forcing in-car can switch travelling on or
	 * off.
	 */
	public static boolean setForceIsInCar(boolean forceIsInCar) {
		if (DebugAppSettings.forceIsInCar.setValue(forceIsInCar)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(DebugAppSettings.forceIsInCar));
		}
		return isTravelling();
	}

	public static boolean isTtsAvailable() {
		return AppSettings.ttsAvailable.getValue();
	}

	public static void setTtsAvailable(boolean available) {
		if (AppSettings.ttsAvailable.setValue(available)) {
			settingsListener.onSettingChanged(getUpdatedBroadcastKey(AppSettings.ttsAvailable));
		}
	}

	public static String getTtsAvailableChangedBroadcastKey() {
		return getUpdatedBroadcastKey(AppSettings.ttsAvailable);
	}

	public static LatLng getLastKnownLocation() {
		return AppSettings.lastKnownLocation.getValue();
	}

	/**
	 * The broadcast uses the same key that getLocationChangedBroadcastKey returns, so receivers
	 * can register with that method.
	 */
	public static void setLastKnownLocation(LatLng latLng) {
		if (AppSettings.lastKnownLocation.setValue(latLng)) {
			settingsListener.onSettingChanged(getLocationChangedBroadcastKey());
		}
	}

	public static String getLocationChangedBroadcastKey() {
		return getUpdatedBroadcastKey(AppSettings.lastKnownLocation);
	}

	/**
	 * Each detection resets that source's expiry; the day count is converted to seconds (days *
	 * 86,400), so 30 days gives 2,592,000 seconds.
	 */
	public static void updateDataSourceLastDetectedTime(int dataSourceId) {
		AppSettings.lastDetectedDataSources.set(new TimeExpirySetting(Integer.toString(dataSourceId),
				DateUtil.getFutureDateInSeconds(BuildConfig.DATA_SOURCE_MAX_CACHE_DURATION_DAYS * 24 * 60 * 60))); //Only remember data sources for 30 days
	}

	/**
	 * Keys were written with Integer.toString in updateDataSourceLastDetectedTime, so parsing them
	 * back yields the original ids.
	 */
	public static Integer[] getAllDataSourcesDetected() {
		String[] keys = AppSettings.lastDetectedDataSources.getAllKeys();
		Integer[] ids = new Integer[keys.length];
		for (int i = 0; i < keys.length; i++) {
			ids[i] = Integer.parseInt(keys[i]);
		}
		return ids;
	}

	public static boolean messageHasBeenSpoken(String messageIdentifier) {
		return AppSettings.messageRepeats.containsKey(messageIdentifier);
	}

	/**
	 * An identifier never recorded may always be spoken; a recorded one may be spoken again only
	 * after its stored expiry has passed.
	 */
	public static boolean canRepeatMessage(String messageIdentifier) {
		return !messageHasBeenSpoken(messageIdentifier) || AppSettings.messageRepeats.getValue().get(messageIdentifier).isExpired();
	}

	/**
	 * Returns 0 for an identifier with no recorded entry, and otherwise the stored entry's
	 * getExpiresIn value.
	 */
	public static long getMessageRepeatExpiry(String messageIdentifier) {
		return messageHasBeenSpoken(messageIdentifier) ? AppSettings.messageRepeats.getValue().get(messageIdentifier).getExpiresIn() : 0;
	}

	/**
	 * Overwrites any earlier expiry for the same identifier, restarting its lifespan from now.
	 */
	public static void setMessageRepeatExpiry(String messageIdentifier, int lifespanInSeconds) {
		AppSettings.messageRepeats.set(new TimeExpirySetting(messageIdentifier,
				DateUtil.getFutureDateInSeconds(lifespanInSeconds)));
	}

	/**
	 * A null identifier is treated as never checked.
	 */
	public static boolean iBeaconDataHasBeenChecked(String beaconDataIdentifier) {
		if (beaconDataIdentifier == null) return false;
		return AppSettings.iBeaconDataLastSpeakCheckTime.containsKey(beaconDataIdentifier);
	}

	/**
	 * A null identifier is always allowed to be checked; otherwise the rule matches
	 * canRepeatMessage, with unseen or expired entries allowed.
	 */
	public static boolean canCheckIBeaconData(String beaconDataIdentifier) {
		if (beaconDataIdentifier == null) return true;
		return !iBeaconDataHasBeenChecked(beaconDataIdentifier) || AppSettings.iBeaconDataLastSpeakCheckTime.getValue().get(beaconDataIdentifier).isExpired();
	}

	/**
	 * Null identifiers are never recorded, which keeps canCheckIBeaconData returning true for
	 * them.
	 */
	public static void setIBeaconDataSpeakCheckExpiry(String beaconDataIdentifier) {
		if (beaconDataIdentifier == null) return;
		AppSettings.iBeaconDataLastSpeakCheckTime.set(new TimeExpirySetting(beaconDataIdentifier,
				DateUtil.getFutureDateInSeconds(BuildConfig.IBEACON_SPEAK_CHECK_INTERVAL_DURATION_SECONDS)));
	}

	/**
	 * Each option has a fixed id (101, 102 or 103) that is the value persisted in
	 * alertsWhileOnSilent, so the ids must stay unchanged when options are added or reordered.
	 */
	public enum AlertOnSilentOption {
		NO(101, "No"), YES(102, "Yes"), HANDS_FREE_ONLY(103, "Via hands-free only");

		private final String label;
		private final Integer id;

		AlertOnSilentOption(Integer id, String label) {
			this.label = label;
			this.id = id;
		}

		public String label() {
			return label;
		}

		public Integer id() {
			return id;
		}

		/**
		 * Scans every option and returns the one whose id matches, or null when none does, such as
		 * for an id of 104.
		 */
		public static AlertOnSilentOption valueFromId(Integer id) {
			for (AlertOnSilentOption option : AlertOnSilentOption.values()) {
				if (option.id == id) return option;
			}
			return null;
		}
	}

	/**
	 * Receives the SettingUpdated_<KEY> string for each change that a setter reports.
	 */
	public interface SettingsListener {
		void onSettingChanged(String key);
	}
}
