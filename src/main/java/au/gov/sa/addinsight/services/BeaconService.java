/*
 * Runs a foreground service that scans for Bluetooth beacons while the user is travelling and
 * announces the nearest relevant beacon message by text-to-speech. The service starts activity
 * recognition and listens for local travelling-status broadcasts; these call bindBeaconManager or
 * unbindBeaconManager, which start or stop ranging in one wildcard region. Each ranging result
 * goes through processBeaconsInRange, which keeps the current closest message and the previously
 * visited site. shouldSpeakClosestBeacon then decides whether to speak, and asks the repository to
 * download any data files that turn out to be missing. These fields are reset whenever monitoring
 * is stopped.
 */
package au.gov.sa.addinsight.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.BuildConfig;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.MainActivity;
import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.exceptions.MissingBeaconMessageException;
import au.gov.sa.addinsight.exceptions.MissingSiteException;
import au.gov.sa.addinsight.exceptions.MissingSitesBroadcastsException;
import au.gov.sa.addinsight.exceptions.MissingTravelTimeException;
import au.gov.sa.addinsight.exceptions.TextToSpeechException;
import au.gov.sa.addinsight.messages.BeaconMessage;
import au.gov.sa.addinsight.messages.BeaconMessages;
import au.gov.sa.addinsight.messages.SiteIdentifierMessage;
import au.gov.sa.addinsight.model.beacon.DeviceLocationSite;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.FilteredBroadcastReceiver;
import au.gov.sa.addinsight.utils.NotificationUtil;
import au.gov.sa.addinsight.utils.TextToSpeechUtil;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Logger;
import org.altbeacon.beacon.logging.Loggers;

import timber.log.Timber;

/**
 * Implements BeaconConsumer so that the beacon library calls onBeaconServiceConnect after bind,
 * which is where ranging actually begins.
 */
public class BeaconService extends LifecycleService implements BeaconConsumer {

    /**
     * Local binder returned from onBind, so in-process clients receive this service instance
     * directly.
     */
    private final IBinder mBinder = new BeaconBinder();
    private final TextToSpeechUtil mTextToSpeechUtil = new TextToSpeechUtil();
    /**
     * Written only by the activity recognition task listeners, so it stays false until the
     * asynchronous request succeeds.
     */
    private boolean mIsActivityRecognitionSetup = false;
    /**
     * The message currently treated as nearest; it is kept while fresh and replaced only after it
     * goes stale.
     */
    private BeaconMessage mCurrentClosestBeacon;
    /**
     * The site the user was at before the current closest beacon's site; it is passed to
     * shouldSpeak so a message can depend on where the user came from.
     */
    private Site mPreviousClosestSite;
    /**
     * Device position captured on a travelling broadcast; it becomes the previous site once
     * ranging finds no closest beacon and no previous site is known.
     */
    private Site mLastKnownDeviceLocation;
    private BeaconManager mBeaconManager;
    /**
     * All three identifiers are null, which AltBeacon treats as wildcards, so every parsed beacon
     * is ranged and filtering happens in processBeaconsInRange.
     */
    private Region mRegion = new Region(BuildConfig.APPLICATION_ID, null, null, null);

    private FilteredBroadcastReceiver mBroadcastReceiver;

    /**
     * Reports only the outcome of the most recent setupActivityRecognition call, and stays false
     * until its task completes successfully.
     */
    public boolean isActivityRecognitionSetup() {
        return mIsActivityRecognitionSetup;
    }

    /**
     * Called by the beacon library on each ranging cycle with every beacon heard in mRegion.
     */
    private RangeNotifier mRangeNotifier = new RangeNotifier() {
        @Override public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

            // Speaks only when processing found a closest message; shouldSpeakClosestBeacon adds
            // the settings, message-type and TTS checks.
            if(processBeaconsInRange(beacons) && mCurrentClosestBeacon != null && shouldSpeakClosestBeacon()) {
                mTextToSpeechUtil.speak(BeaconService.this, mCurrentClosestBeacon);
            }

            // Hands the stored device location over to mPreviousClosestSite a single time and
            // clears it, so it is never reused after a real site has been seen.
            if(mCurrentClosestBeacon == null && mPreviousClosestSite == null && mLastKnownDeviceLocation != null) {
                Timber.i("Saving last known user location as previous site (%s)", mLastKnownDeviceLocation);
                mPreviousClosestSite = mLastKnownDeviceLocation;
                mLastKnownDeviceLocation = null;
            }

        }
    };

    @Override public void onCreate() {
        super.onCreate();

        // The channel must exist before startForeground posts a notification on that channel on
        // Android O and later.
        createNotificationChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NotificationUtil.NotificationId.BACKGROUND_ACTIVITY_MONITORING.getValue(), buildProcessingServiceNotification());
        }

        Timber.d("onCreate BeaconService");
        // Beacon library logging stays silent until bindBeaconManager installs BeaconTimberLogger.
        LogManager.setLogger(Loggers.empty());
        // May bind immediately if Settings already reports that the user is travelling.
        setUpBeaconManager();
        setupActivityRecognition();

        mBroadcastReceiver = new SettingsReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mBroadcastReceiver.getIntentFilter());
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy BeaconService");
        // Stops ranging and clears the beacon state before the receiver is unregistered and
        // settings are saved.
        unbindBeaconManager();

        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }

        Settings.saveSettings(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Timber.d("onStartCommand BeaconService");

        // Sticky only while spoken alerts are enabled, so the system recreates the service after
        // killing it only when announcements are wanted.
        return Settings.isSpokenAlertsEnabled() ? START_STICKY : START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return mBinder;
    }

    /**
     * Routes activity updates to ActivityRecognitionIntentService; an interval of 0 requests
     * updates as often as the platform allows.
     */
    public void setupActivityRecognition() {
        ActivityRecognitionClient client = new ActivityRecognitionClient(this);
        Intent intent = new Intent(this, ActivityRecognitionIntentService.class);
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same service and request
        // code 0, so repeated calls replace the earlier registration.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Task<Void> task = client.requestActivityUpdates(0, pendingIntent);
        task.addOnSuccessListener(result -> {
            mIsActivityRecognitionSetup = true;
            Timber.i("Activity Recognition setup successful.");
        });
        task.addOnFailureListener(exception -> {
            mIsActivityRecognitionSetup = false;
            Timber.e(exception, "Activity Recognition setup failed.");
        });
    }

    /**
     * Starts monitoring: TTS is initialised first so that the first ranging result can be spoken,
     * and binding leads to onBeaconServiceConnect.
     */
    public void bindBeaconManager() {
        mTextToSpeechUtil.init(this);
        if(mBeaconManager != null) {
            // Guards against a second bind; the device and version info are logged only when a new
            // bind happens.
            if (!mBeaconManager.isBound(this)) {
                Timber.i("Starting beacon monitoring");
                mBeaconManager.bind(this);
                Addinsight.logDeviceInfo();
                Addinsight.logVersionFlavourInfo();
            }
        }
        else {
            // setUpBeaconManager may itself call back into this method when travelling, because
            // the manager then exists and is bound through the branch above.
            setUpBeaconManager();
            mBeaconManager.bind(this);
        }

        // Routes beacon library errors to Timber only while monitoring is active.
        LogManager.setLogger(new BeaconTimberLogger());
    }

    /**
     * Stops ranging, unbinds, and clears the closest beacon, previous site and stored device
     * location, so the next session starts with no history.
     */
    public void unbindBeaconManager() {
        if(mBeaconManager != null) {
            try {
                mBeaconManager.stopRangingBeaconsInRegion(mRegion);
            }
            catch(RemoteException ex) {
                Timber.e(ex, "Error stopping beacon ranging");
            }
            Timber.i("Stopping beacon monitoring");
            mBeaconManager.unbind(this);
        }
        else {
            // When no manager exists yet, one is created so that unbind always has a target.
            setUpBeaconManager();
            mBeaconManager.unbind(this);
        }
        mCurrentClosestBeacon = null;
        mPreviousClosestSite = null;
        mLastKnownDeviceLocation = null;
        LogManager.setLogger(Loggers.empty());
        mTextToSpeechUtil.deinit(this);
    }

    private void setUpBeaconManager() {
        // Before Android M, models listed in the exclusion_list__android_l_scanning resource have
        // Android L style scanning disabled, matched exactly against Build.MODEL.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String[] models = getResources().getStringArray(R.array.exclusion_list__android_l_scanning);
            for(String model : models)
                if(Build.MODEL.equals(model))
                    BeaconManager.setAndroidLScanningDisabled(true);
        }
        if(mBeaconManager == null) {
            mBeaconManager = BeaconManager.getInstanceForApplication(this);
        }

        try {
            // checkAvailability throws BleNotAvailableException when the device lacks Bluetooth
            // LE; the parser and scan settings are then skipped and only an error is logged.
            if (mBeaconManager.checkAvailability()) {
                BeaconParser parser = new BeaconParser();
                // Adds the beacon layout this app decodes; beacons that do not match it are never
                // reported to the range notifier.
                parser.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
                mBeaconManager.getBeaconParsers().add(parser);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android O and later, scanning runs in a library foreground service with
                    // the scanning notification instead of scheduled jobs. Background scans then
                    // last 1500 ms with a 0 ms gap, so scanning is effectively continuous.
                    mBeaconManager.enableForegroundServiceScanning(buildScanningServiceNotification(), NotificationUtil.NotificationId.BEACON_DETECTION.getValue());
                    mBeaconManager.setEnableScheduledScanJobs(false);
                    mBeaconManager.setBackgroundBetweenScanPeriod(0);
                    mBeaconManager.setBackgroundScanPeriod(1_500L);
                }
                if(Settings.isTravelling()) {
                    bindBeaconManager();
                }
            }

        } catch(BleNotAvailableException ex) {
            Timber.e(ex, "Bluetooth LE is not available");
        }

    }

    /**
     * Runs once the library service is connected after bind; ranging cannot start earlier.
     */
    @Override
    public void onBeaconServiceConnect() {
        mBeaconManager.setRangeNotifier(mRangeNotifier);

        //Don't set a background between scan period for OS v8+
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android O, background scans pause for 15000 ms between cycles to reduce
            // scanning.
            mBeaconManager.setBackgroundBetweenScanPeriod(15_000);
        }

        try {
            mBeaconManager.startRangingBeaconsInRegion(mRegion);
        }
        catch(RemoteException ex) {
            Timber.e(ex, "Error starting beacon ranging");
        }
    }

    /**
     * Turns raw beacons into messages and updates mCurrentClosestBeacon, returning true when a
     * closest message exists for this cycle. For example, if the current message is stale and the
     * cycle yields messages A and B with A lowest by BeaconMessage ordering, the old message's
     * site becomes the previous site and A becomes current.
     */
    private boolean processBeaconsInRange(Collection<Beacon> beacons) {
        List<BeaconMessage> messages = new ArrayList<>();
        for(Beacon beacon : beacons) {
            BeaconMessage.BeaconData data = BeaconMessages.parseBeaconData(beacon);
            // Ignores beacons whose data field is 0 or whose uuid is not among the repository's
            // known uuids.
            if(data.data != 0 && Addinsight.getRepo().getUuids().contains(data.uuid)) {
                BeaconMessage message;
                // Marks this uuid's data source as active before the message is parsed from its
                // files.
                Addinsight.getRepo().activateDataSource(data.uuid);

                try {
                    message = BeaconMessages.create(data);
                    messages.add(message);

                    //Logging
                    if(message.equals(mCurrentClosestBeacon)) {
                        if(!mCurrentClosestBeacon.isBeaconStale()) {
                            mCurrentClosestBeacon = message;
                        }
                        continue;
                    }
                    else if(mCurrentClosestBeacon != null && !mCurrentClosestBeacon.isBeaconStale()) {
                        Timber.i("Secondary Advert: %s", data);
                        continue;
                    }
                    Timber.i("Advert: %s", data);
                    Timber.i("%s", message);

                } catch(BeaconMessageException ex) {

                    // Missing-data exceptions trigger a download of just the file type that was
                    // missing, and only when that DAO allows a reload. Any other exception only
                    // skips this beacon.
                    if (ex instanceof MissingBeaconDataException) {

                        if(ex instanceof MissingSitesBroadcastsException) {
                            if(Addinsight.getRepo().getSiteBroadcastDao(data.uuid).canReload()) {
                                Timber.e(ex, "Sites broadcast file out of date, reattempting download");
                                Addinsight.getRepo().getSiteBroadcastDao(data.uuid).load(this);
                            }
                        }
                        else if(ex instanceof MissingSiteException) {
                            if(Addinsight.getRepo().getSiteDao(data.uuid).canReload()) {
                                Timber.e(ex, "Site definition file out of date or missing definition, reattempting download");
                                Addinsight.getRepo().getSiteDao(data.uuid).load(this);
                            }
                        }
                        else if(ex instanceof MissingBeaconMessageException) {
                            if(Addinsight.getRepo().getInformationMessageDao(data.uuid).canReload()) {
                                Timber.e(ex, "Beacon message file out of date, reattempting download");
                                Addinsight.getRepo().getInformationMessageDao(data.uuid).load(this);
                            }
                        }
                        else if(ex instanceof MissingTravelTimeException) {
                            if(Addinsight.getRepo().getTravelTimeDao(data.uuid).canReload()) {
                                Timber.e(ex, "Travel time definition file out of date, reattempting download");
                                Addinsight.getRepo().getTravelTimeDao(data.uuid).load(this);
                            }
                        }
                        else {
                            // A missing-data case not matched above reloads every data source for
                            // this uuid.
                            Timber.e(ex, "Beacon parsing failed as data source files not cached, attempting download");
                            Addinsight.getRepo().reload(this, data.uuid);
                        }
                    } else {
                        Timber.w(ex, "Ranged Beacon Error - Skipping Beacon");
                        if (ex.getCause() != null) {
                            Timber.w(ex.getCause(), "Caused By: ");
                        }
                    }
                }
            }
        }

        // Decision order: nothing current and nothing heard gives false; a fresh current is kept
        // as it is; a stale current with nothing new gives false. Otherwise the minimum message is
        // chosen.
        if(mCurrentClosestBeacon == null && messages.isEmpty()) {
            return false;
        }
        else if(mCurrentClosestBeacon != null && !mCurrentClosestBeacon.isBeaconStale()) {
            return true;
        }
        else if(messages.isEmpty()) {
            return false;
        }

        // Collections.min uses BeaconMessage's natural ordering; messages is non-empty here
        // because of the checks above.
        BeaconMessage closest = Collections.min(messages);

        if(closest.equals(mCurrentClosestBeacon)) {
            mCurrentClosestBeacon = closest;
        }
        else {
            // Sites are compared by reference; the outgoing beacon's site becomes the previous
            // site only when it differs from the stored one.
            if(mCurrentClosestBeacon != null && mPreviousClosestSite != mCurrentClosestBeacon.getSite()) {
                mPreviousClosestSite = mCurrentClosestBeacon.getSite();
            }
            mCurrentClosestBeacon = closest;
            if(mCurrentClosestBeacon.getSite() != null) {
                // Saves the new closest site's position as the last known location, but only when
                // the message has a site.
                Settings.setLastKnownLocation(mCurrentClosestBeacon.getSite().getLatLng());
            }
        }
        return true;
    }

    /**
     * Checks run in order, and each one can veto speech: a null beacon, the settings gate for this
     * beacon's string, site identifier messages, TTS availability, and finally the message's own
     * rule given the previous site.
     */
    private boolean shouldSpeakClosestBeacon() {
        if(mCurrentClosestBeacon == null) {
            Timber.w("Cannot speak: beacon is null.");
            return false;
        }
        if(!Settings.canCheckIBeaconData(mCurrentClosestBeacon.toString())) {
            return false;
        }

        if(mCurrentClosestBeacon instanceof SiteIdentifierMessage) {
            return false;
        }

        try {
            mTextToSpeechUtil.checkCanSpeak(this);
        } catch(TextToSpeechException ex) {
            Timber.e(ex, "Cannot speak: TTS");
            // A TTS failure sets an expiry under the same beacon string key that
            // canCheckIBeaconData is asked about.
            Settings.setIBeaconDataSpeakCheckExpiry(mCurrentClosestBeacon.toString());
            return false;
        }

        try {
            // Missing data in shouldSpeak is handled the same way as during parsing, keyed by the
            // current beacon's uuid, and speech is always declined.
            return mCurrentClosestBeacon.shouldSpeak(mPreviousClosestSite);
        } catch(MissingBeaconDataException ex) {
            if(ex instanceof MissingSitesBroadcastsException) {
                if(Addinsight.getRepo().getSiteBroadcastDao(mCurrentClosestBeacon.getUuid()).canReload()) {
                    Timber.e(ex, "Sites broadcast file out of date, reattempting download");
                    Addinsight.getRepo().getSiteBroadcastDao(mCurrentClosestBeacon.getUuid()).load(this);
                }
            }
            else if(ex instanceof MissingSiteException) {
                if(Addinsight.getRepo().getSiteDao(mCurrentClosestBeacon.getUuid()).canReload()) {
                    Timber.e(ex, "Site definition file out of date or missing definition, reattempting download");
                    Addinsight.getRepo().getSiteDao(mCurrentClosestBeacon.getUuid()).load(this);
                }
            }
            else if(ex instanceof MissingBeaconMessageException) {
                if(Addinsight.getRepo().getInformationMessageDao(mCurrentClosestBeacon.getUuid()).canReload()) {
                    Timber.e(ex, "Beacon message file out of date, reattempting download");
                    Addinsight.getRepo().getInformationMessageDao(mCurrentClosestBeacon.getUuid()).load(this);
                }
            }
            else if(ex instanceof MissingTravelTimeException) {
                if(Addinsight.getRepo().getTravelTimeDao(mCurrentClosestBeacon.getUuid()).canReload()) {
                    Timber.e(ex, "Travel time definition file out of date, reattempting download");
                    Addinsight.getRepo().getTravelTimeDao(mCurrentClosestBeacon.getUuid()).load(this);
                }
            }
            else {
                Timber.e(ex, "Beacon parsing failed as data source files not cached, attempting download");
                Addinsight.getRepo().reload(this, mCurrentClosestBeacon.getUuid());
            }
            return false;
        }
    }

    /**
     * Reacts only to the travelling-status action; it records the device location first and then
     * starts or stops monitoring.
     */
    private class SettingsReceiver extends FilteredBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(Settings.getIsTravellingBroadcastKey().equals(action)) {
                Timber.i("BeaconService: Received travelling status change");
                LatLng userLocation = ((Addinsight)getApplication()).getLastKnownDeviceLatLng();
                if(userLocation != null) {
                    Timber.i("Current location: [%1$,.6f, %2$,.6f]", userLocation.latitude, userLocation.longitude);
                    // The same DeviceLocationSite object becomes both the stored location and the
                    // previous site, so the first announcement can refer to where the trip
                    // started.
                    mLastKnownDeviceLocation = new DeviceLocationSite(userLocation);
                    mPreviousClosestSite = mLastKnownDeviceLocation;
                    Settings.setLastKnownLocation(userLocation);
                }
                else {
                    Timber.w("Failed to get current location");
                }

                // On the stop path unbindBeaconManager clears both fields just set, so the
                // recorded location survives only when travelling starts.
                if(Settings.isTravelling()) {
                    Timber.i("Trying to bind beacon service");
                    bindBeaconManager();
                }
                else {
                    Timber.i("Trying to unbind beacon service");
                    unbindBeaconManager();
                }

            }
        }

        @Override
        public IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Settings.getIsTravellingBroadcastKey());
            return intentFilter;
        }
    }

    /**
     * Forwards only error-level beacon library logs to Timber, prefixed with the tag; all debug,
     * info, verbose and warning calls are dropped.
     */
    private static class BeaconTimberLogger implements Logger {

        @Override public void d(String tag, String message, Object... args) {
        }

        @Override public void d(Throwable t, String tag, String message, Object... args) {
        }

        @Override public void e(String tag, String message, Object... args) {
            Timber.e(tag + ": " + message, args);
        }

        @Override public void e(Throwable t, String tag, String message, Object... args) {
            Timber.e(t, tag + ": " + message, args);
        }

        @Override public void i(String tag, String message, Object... args) {
        }

        @Override public void i(Throwable t, String tag, String message, Object... args) {
        }

        @Override public void v(String tag, String message, Object... args) {
        }

        @Override public void v(Throwable t, String tag, String message, Object... args) {
        }

        @Override public void w(String tag, String message, Object... args) {
        }

        @Override public void w(Throwable t, String tag, String message, Object... args) {
        }

    }

    /**
     * Valid only for in-process binding, because getService returns the service object itself.
     */
    public class BeaconBinder extends Binder {
        public BeaconService getService() {
            return BeaconService.this;
        }
    }

    /**
     * Notification used for the service's own startForeground call; its channel id must match the
     * one created in createNotificationChannel.
     */
    private Notification buildProcessingServiceNotification() {
        String notificationChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only on Android O and later, so the id is set only there.
            notificationChannelId = "beacon_service_channel";
        }

        return new NotificationCompat.Builder(this, notificationChannelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.status)
                .setContentTitle(getString(R.string.notification_title__monitor_activity))
                .setContentText(getString(R.string.notification_text__swipe_for_notification_settings))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(appPendingIntent())
                .addAction(R.drawable.ic_settings_black_24dp, "Hide Beacon Notifications", notificationSettingsPendingIntent())
                .build();
    }

    /**
     * Notification handed to the beacon library for its foreground scanning service; it differs
     * from the processing notification only in icon and title.
     */
    private Notification buildScanningServiceNotification() {
        String notificationChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = "beacon_service_channel";
        }

        return new NotificationCompat.Builder(this, notificationChannelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_bluetooth_searching_24dp)
                .setContentTitle(getString(R.string.notification_title__scanning_traffic_alerts))
                .setContentText(getString(R.string.notification_text__swipe_for_notification_settings))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(appPendingIntent())
                .addAction(R.drawable.ic_settings_black_24dp, "Hide Beacon Notifications", notificationSettingsPendingIntent())
                .build();
    }

    /**
     * Opens MainActivity in a fresh task, replacing any existing task for the app.
     */
    private PendingIntent appPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    /**
     * Opens the system settings page for the beacon_service_channel channel so the user can hide
     * these notifications. The package and channel extras must match the channel that
     * createNotificationChannel creates.
     */
    private PendingIntent notificationSettingsPendingIntent() {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "beacon_service_channel");

        return PendingIntent.getActivity(this, 0, settingsIntent, 0);
    }

    /**
     * Must run before any notification on beacon_service_channel is posted; low importance keeps
     * the ongoing service notifications quiet.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name__background_monitoring);
            String id = "beacon_service_channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);

            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
