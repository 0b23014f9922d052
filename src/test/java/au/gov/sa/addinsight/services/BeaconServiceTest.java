/*
 * Exercises BeaconService under Robolectric: foreground start, binding and ranging with AltBeacon
 * as navigation mode changes, activity recognition moving the user into a car, and speech of
 * ranged beacons. BeaconRadio is installed before and removed after each test, and a service
 * started through start() is destroyed in tearDown. Tests that speak wait for the shared
 * repository's site and code data, set a location fix with travelFrom, then feed beacons through
 * BeaconRadio.range and read the spoken text from the TextToSpeech shadow. Settings changed here
 * stay set for the rest of a test.
 */
package au.gov.sa.addinsight.services;

import static au.gov.sa.addinsight.Feeds.UUID;
import static au.gov.sa.addinsight.Host.app;
import static au.gov.sa.addinsight.Host.idle;
import static au.gov.sa.addinsight.messages.BeaconMessagesTest.incident;
import static au.gov.sa.addinsight.messages.BeaconMessagesTest.siteIdentifier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.settings.setting.Navigation;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.ActivityRecognition;
import stubs.BeaconRadio;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    private ServiceController<BeaconService> mController;

    @Before
    public void setUp() {
        BeaconRadio.install(app());
    }

    @After
    public void tearDown() throws Exception {
        // Some tests never start the service, which leaves the controller null.
        if (mController != null) {
            mController.destroy();
        }
        BeaconRadio.uninstall();
    }

    private BeaconService start() {
        // Builds the service, runs onCreate, then onStartCommand with flags 0 and start id 1.
        mController = Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);
        return mController.get();
    }

    private BeaconManager beacons() {
        return BeaconManager.getInstanceForApplication(app());
    }

    /** Starts travelling, with the device last located at the given place, and lets speech start. */
    private ShadowTextToSpeech travelFrom(LatLng where) throws InterruptedException {
        // Both location permissions are granted before the fix is simulated, so the location can
        // be read.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(where.latitude);
        location.setLongitude(where.longitude);
        // Stamped with the current time so the fix counts as recent.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Settings.setNavigationMode(Navigation.Mode.NORMAL);
        Host.settle();
        // The service's engine is the last TextToSpeech instance made; reporting SUCCESS to its
        // init listener lets speech go ahead.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static List<String> spoken(ShadowTextToSpeech tts) {
        // Copied so that later speech does not change a list the test already holds.
        return new ArrayList<>(tts.getSpokenTextList());
    }

    @Test
    public void startsInTheForegroundAndRangesOnlyWhileTravelling() throws Exception {
        BeaconService service = start();

        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("beacon_service_channel"));
        assertEquals(app().getString(R.string.notification_title__monitor_activity),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        // Before navigation starts, no region is ranged.
        assertTrue(beacons().getRangedRegions().isEmpty());

        Settings.setNavigationMode(Navigation.Mode.NORMAL);
        Host.settle();
        // Turning navigation on binds the service and ranges exactly one region; turning it off
        // undoes both.
        assertTrue(beacons().isBound(service));
        assertEquals(1, beacons().getRangedRegions().size());

        Settings.setNavigationMode(Navigation.Mode.OFF);
        Host.settle();
        assertFalse(beacons().isBound(service));
        assertTrue(beacons().getRangedRegions().isEmpty());
    }

    @Test
    public void aServiceCreatedWhileTravellingRanges() throws Exception {
        Settings.setNavigationMode(Navigation.Mode.NORMAL);
        Host.settle();

        // A service created after navigation is already on binds and ranges straight away.
        BeaconService service = start();
        assertTrue(beacons().isBound(service));
        assertEquals(1, beacons().getRangedRegions().size());
    }

    @Test
    public void theApplicationStartsItForAReturningUserWithSpokenAlerts() {
        // Settings are saved before the application's onCreate runs again, so it sees a returning
        // user.
        Settings.setFirstTime(false);
        Settings.saveSettings(app());

        ((Addinsight) app()).onCreate();

        assertEquals(BeaconService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aVehicleResultMarksTheUserInACarAndStartsRanging() throws Exception {
        BeaconService service = start();
        // Results are delivered only after the log shows activity recognition was set up.
        Host.await(() -> !Host.logLines("Activity Recognition setup").isEmpty());

        // Confidence 50 does not move the user into a car; 75 does.
        ActivityRecognition.deliver(ActivityRecognitionIntentService.class, DetectedActivity.IN_VEHICLE, 50);
        assertFalse(Settings.isInCar());
        ActivityRecognition.deliver(ActivityRecognitionIntentService.class, DetectedActivity.IN_VEHICLE, 75);
        // idle() lets the main looper run the work the result started.
        idle();
        assertTrue(Settings.isInCar());
        assertTrue(Settings.isTravelling());
        assertEquals(1, beacons().getRangedRegions().size());

        // a later walking result leaves the user in the car until the grace period ends
        ActivityRecognition.deliver(ActivityRecognitionIntentService.class, DetectedActivity.ON_FOOT, 90);
        assertTrue(Settings.isInCar());
        assertTrue(beacons().isBound(service));
    }

    @Test
    public void theClosestBeaconAheadIsSpokenOnce() throws Exception {
        // Speech needs sites, delay codes and incident categories loaded for the shared UUID.
        Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null && Addinsight.getRepo().getSiteDao(UUID).hasData()
                && Addinsight.getRepo().getDelayCodeDao(UUID).hasData() && Addinsight.getRepo().getIncidentCategoryDao(UUID).hasData());
        start();
        ShadowTextToSpeech tts = travelFrom(new LatLng(-35.2500, 149.1330));

        // a crash ahead, heard loud, and a site identifier further away
        BeaconRadio.range(app(), BeaconRadio.beacon(UUID, incident(2, 3, 2, 1), -55), BeaconRadio.beacon(UUID, siteIdentifier(3), -90));
        String alert = "Traffic Alert; Crash; 3 km Southwest of your current location; approaching Adelaide Avenue;"
                + " expect 5 to 10 minutes extra delay";
        assertTrue(spoken(tts).toString(), spoken(tts).contains(alert));

        // A second sighting of the same crash beacon adds nothing to the spoken list.
        int count = spoken(tts).size();
        BeaconRadio.range(app(), BeaconRadio.beacon(UUID, incident(2, 3, 2, 1), -55));
        assertEquals(count, spoken(tts).size());
    }

    @Test
    public void strangersAndSiteIdentifiersSpeakNothing() throws Exception {
        Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null && Addinsight.getRepo().getSiteDao(UUID).hasData());
        start();
        ShadowTextToSpeech tts = travelFrom(new LatLng(-35.2500, 149.1330));

        // A beacon with another UUID and one carrying value 0 under the shared UUID both produce
        // no speech.
        BeaconRadio.range(app(), BeaconRadio.beacon("0f0f0f0f-0000-4000-8000-000000000000", incident(2, 3, 2, 1), -55),
                BeaconRadio.beacon(UUID, 0, -50));
        assertEquals(0, spoken(tts).size());

        BeaconRadio.range(app(), BeaconRadio.beacon(UUID, siteIdentifier(2), -55));
        assertEquals(0, spoken(tts).size());
        // After site 2's identifier is ranged, the last known location moves from the travelFrom
        // fix to this point.
        assertEquals(new LatLng(-35.29, 149.128), Settings.getLastKnownLocation());
    }

    @Test
    public void aBeaconOfASourceWithoutDataReloadsIt() throws Exception {
        // last seen far away, in another data source's area
        Settings.setLastKnownLocation(new LatLng(-33.87, 151.21));
        Settings.updateDataSourceLastDetectedTime(7);
        Addinsight.getRepo().load(app());
        Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null);
        Host.settle();
        // With the last location far from data source 4, no data source is active.
        assertEquals(0, Addinsight.getRepo().getActiveDataSourceDescriptions().length);
        start();
        Settings.setNavigationMode(Navigation.Mode.NORMAL);
        Host.settle();

        // Ranging a beacon under the shared UUID should lead to its site data being loaded, which
        // the wait below checks.
        BeaconRadio.range(app(), BeaconRadio.beacon(UUID, siteIdentifier(2), -55));

        Host.await(() -> Addinsight.getRepo().getSiteDao(UUID).hasData());
    }
}
