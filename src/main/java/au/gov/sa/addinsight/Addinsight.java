/*
 * Application subclass that sets up the process at startup. It plants file logging, logs device
 * and version details, initializes Joda-Time, loads persisted settings with itself as listener,
 * stores the last known location, and loads the shared beacon data repo. Each settings change is
 * re-broadcast locally, using the category as the intent action, and saved. A private receiver
 * listens for the location-changed action and reloads the repo. Activity lifecycle callbacks keep
 * track of the resumed activity, and the beacon service is started only when TTS is available and
 * this is not the first run.
 */
package au.gov.sa.addinsight;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.gov.sa.addinsight.data.BeaconDataRepo;
import au.gov.sa.addinsight.logging.FileLogTree;
import au.gov.sa.addinsight.services.BeaconService;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.FilteredBroadcastReceiver;
import au.gov.sa.addinsight.utils.PermissionsUtils;
import au.gov.sa.addinsight.utils.StringUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

import timber.log.Timber;

/**
 * Main Application class
 */
public class Addinsight extends Application
        implements Settings.SettingsListener, Application.ActivityLifecycleCallbacks {

    /**
     * Created once at class load and shared by every caller of getRepo. onCreate loads it, and
     * SettingsReceiver reloads it when the location changes.
     */
    private static BeaconDataRepo sBeaconDataRepo = new BeaconDataRepo();
    // in-vehicle grace period, in seconds
    public final static int IN_VEHICLE_GRACE_PERIOD = (int) TimeUnit.SECONDS.convert(5, TimeUnit.MINUTES);

    /**
     * Kept as a field so the power saver lives as long as the application does.
     */
    private BackgroundPowerSaver mBackgroundPowerSaver;
    private FilteredBroadcastReceiver mBroadcastReceiver;
    /**
     * Set when an activity resumes and cleared when it pauses, so it is null between a pause and
     * the next resume.
     */
    private Activity mCurrentActivity;
    /**
     * Only stored and read through its accessors; nothing in this class sets it.
     */
    private boolean mIsBackingUpLogFile;
    public List<String> tempLogFileBuffer = new ArrayList<>();

    public static BeaconDataRepo getRepo() {
        return sBeaconDataRepo;
    }

    /**
     Is location enabled
     */
    public static boolean isLocationEnabled(Context context) {
        // Starts at 0, which equals LOCATION_MODE_OFF, so a missing setting makes the method
        // report location as disabled.
        int locationMode = 0;

        try {
            locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(),
                    android.provider.Settings.Secure.LOCATION_MODE);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // Any nonzero mode, such as sensors only, battery saving or high accuracy, counts as
        // enabled.
        return locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF;
    }

    public static void enableLocationService(Context context) {
        // Opens the system location settings screen for the user to change.
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    public static String getVersion() {
        // With the shown build values, this yields "3.6.4-139".
        return StringUtil.format("%s-%s", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
    }

    public boolean isBackingUpLogFile() {
        return mIsBackingUpLogFile;
    }

    public void setBackingUpLogFile(boolean backingUpLogFile) {
        mIsBackingUpLogFile = backingUpLogFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Planted first so that the device, version and settings log lines below are also written
        // to the file.
        Timber.plant(new FileLogTree(this));
        logDeviceInfo();
        logVersionFlavourInfo();
        JodaTimeAndroid.init(this);

        // load persisted settings
        Settings.loadSettings(this, this);
        // Logged after loading, so it shows the persisted values.
        Timber.i(Settings.asString());

        // Runs after settings are loaded, so a fresh fix is written into the loaded settings
        // rather than into defaults.
        updateLastKnownLatLng();

        // prepare beacon data repo
        sBeaconDataRepo.load(this);

        // receiver for settings change notices (e.g. location change)
        mBroadcastReceiver = new SettingsReceiver();
        // Local registration means only in-process broadcasts sent through LocalBroadcastManager,
        // such as those from onSettingChanged, reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mBroadcastReceiver.getIntentFilter());
        // Lets onActivityResumed and onActivityPaused keep mCurrentActivity up to date.
        registerActivityLifecycleCallbacks(this);

        // track when app is in foreground/background for power saving aware beacon scanning
        mBackgroundPowerSaver = new BackgroundPowerSaver(this);

        // start beacon service
        if(Settings.isTtsAvailable() && !Settings.isFirstTime())
        {
            // startBeaconService also requires spoken alerts to be enabled, so the service may
            // still not start here.
            Timber.v("Not the first time use, will check the beacon service");

            startBeaconService();
        }

    }

    @Override
    public void onTerminate() {
        // Unregisters the receiver registered in onCreate and saves settings before the superclass
        // teardown.
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }
        Settings.saveSettings(this);
        super.onTerminate();
    }

    /**
     * A running service is stopped and started again so it restarts. API 26 and above uses
     * startForegroundService, and older versions use startService. When alerts are enabled but TTS
     * is unavailable, nothing happens and nothing is logged.
     */
    private void startBeaconService(){
        // start the speaker service, restarting it if it is already running
        if (Settings.isSpokenAlertsEnabled() && Settings.isTtsAvailable()) {
            if (!isMyServiceRunning(BeaconService.class)) {
                Timber.d("sevice is not running after copy, will start service");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(new Intent(this,BeaconService.class));

                }else{
                    startService(new Intent(this, BeaconService.class));
                }
            }else{
                Timber.d("service is running after copy, will stop and then start the service");
                stopService(new Intent(this, BeaconService.class));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(new Intent(this,BeaconService.class));

                }else{
                    startService(new Intent(this, BeaconService.class));
                }
            }
        }else if(!Settings.isSpokenAlertsEnabled()){
            Timber.w("SpokenAlerts setting is disabled - Beacon service will not start.");
        }
    }

    /**
     * Matches by fully qualified class name against the services ActivityManager reports. Since
     * API 26 this list is limited to the caller's own services, which is enough for checking this
     * app's service.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // persist user location in settings
    public void updateLastKnownLatLng() {
        // Null when location permission is missing or no provider has a fix; in that case the
        // stored location is left unchanged.
        LatLng latlng = getLastKnownDeviceLatLng();
        if (latlng != null) {
            Settings.setLastKnownLocation(latlng);
        }
    }

    public LatLng getLastKnownDeviceLatLng() {
        Timber.d("getLastKnownDeviceLatLng");

        Location location = null;

        if (PermissionsUtils.hasPermissions(this, PermissionsUtils.RequestCode.LOCATION, null, false)) {

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (lm != null) {
                // Keeps the newest fix across all providers. For example, a gps fix at time 1000
                // and a network fix at 2000 yield the network fix. Null fixes never replace a
                // non-null one.
                List<String> providers = lm.getAllProviders();

                for (String provider : providers) {
                    Location loc = lm.getLastKnownLocation(provider);
                    if (location == null) {
                        location = loc;
                    } else {
                        if (loc != null) {
                            // The strict less-than keeps the earlier provider's fix when two times
                            // are equal.
                            if (location.getTime() < loc.getTime()) {
                                location = loc;
                            }
                        }
                    }
                }
            }
        }

        LatLng result = null;
        if (location != null) {
            result = new LatLng(location.getLatitude(), location.getLongitude());
        }

        return result;
    }

    public static void logDeviceInfo() {
        // The brand is added only when it differs from the manufacturer, so matching values print
        // the manufacturer once.
        Timber.i("Device { v%s Release %s, %s%s %s }",
                Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                !Build.BRAND.equals(Build.MANUFACTURER) ? " " + Build.BRAND : "",
                Build.MODEL);
    }

    public static void logVersionFlavourInfo() {
        Timber.i("App info { v%s-%s, %s, %s }",
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                BuildConfig.BUILD_TYPE,
                BuildConfig.FLAVOR
                );
    }

    /**
     * The category string becomes the intent action, so SettingsReceiver acts only when the
     * category equals the location-changed key. Settings are saved on every change.
     */
    @Override
    public void onSettingChanged(String category) {
        Timber.d("Broadcasting setting changed (%s)", category);
        Intent resultIntent = new Intent(category);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // save settings whenever they are changed via broadcast message
        Settings.saveSettings(getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mCurrentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Receives locally broadcast messages regarding settings being adjusted (e.g.
     * when location is changed, this Broadcast Receiver fires and reloads the repo).
     */
    private class SettingsReceiver extends FilteredBroadcastReceiver {
        /**
         * Objects.equals also handles a null action, and any action other than location-changed is
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // location changed: reload the beacon data repo
            if (Objects.equals(intent.getAction(), Settings.getLocationChangedBroadcastKey())) {
                Timber.i("Received location update");
                sBeaconDataRepo.reload(Addinsight.this);
            }
        }

        @Override
        public IntentFilter getIntentFilter() {
            // The filter admits only the location-changed action, which is the one case onReceive
            // handles.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Settings.getLocationChangedBroadcastKey());
            return filter;
        }
    }
}
