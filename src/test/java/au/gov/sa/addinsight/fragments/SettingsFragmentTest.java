/*
 * Opens MainActivity's settings fragment under Robolectric and checks that its toggles, pickers
 * and buttons write Settings, stop and start BeaconService, speak test alerts and open system
 * settings screens. showSettings waits for source 4 and its delay codes before starting the
 * activity; it also sets mController, which tearDown destroys, so every test must reach it. tap
 * clicks a view and idles; pick opens a picker and clicks an entry in the latest AlertDialog's
 * list. Several tests prepare system state through Robolectric shadows, such as running services,
 * location mode, text-to-speech and notification channels.
 */
package au.gov.sa.addinsight.fragments;

import static au.gov.sa.addinsight.Host.app;
import static au.gov.sa.addinsight.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings.Secure;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.Feeds;
import au.gov.sa.addinsight.FreshProcess;
import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.MainActivity;
import au.gov.sa.addinsight.services.BeaconService;
import au.gov.sa.addinsight.settings.Settings;

import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private ActivityController<MainActivity> mController;
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private MainActivity showSettings() throws Exception {
        Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null && Addinsight.getRepo().getDelayCodeDao(null).hasData());
        mController = Host.startMain();
        mController.get().showFragment(R.id.frag__settings);
        Host.shown(mController.get());
        // Clears activities started while the fragment was shown, so later getNextStartedActivity
        // calls see only those started by taps.
        shadowOf(mController.get()).clearNextStartedActivities();
        return mController.get();
    }

    private void tap(int id) {
        mController.get().findViewById(id).performClick();
        idle();
    }

    private ToggleButton toggle(int id) {
        return mController.get().findViewById(id);
    }

    private String label(int id) {
        return ((TextView) mController.get().findViewById(id)).getText().toString();
    }

    /**
     * position is the index in the dialog's list; the latest dialog must be an androidx
     * AlertDialog, or the cast fails.
     */
    private void pick(int select, int position) {
        tap(select);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void togglesAndPickersStoreTheirSettingsAndShowThemOnReturn() throws Exception {
        MainActivity activity = showSettings();
        // Each toggle is tapped once; the assertions that follow imply the phone-call toggle
        // starts off and the other four start on.
        int[] toggles = {R.id.toggle_alerts_while_on_phone_call_enabled, R.id.toggle_location_tracking_enabled,
                R.id.toggle_incident_messages_enabled, R.id.toggle_travel_time_messages_enabled, R.id.toggle_information_messages_enabled};
        for (int id : toggles) {
            tap(id);
        }
        assertTrue(Settings.isAlertsWhileOnPhoneCallEnabled());
        assertFalse(Settings.isLocationTrackingEnabled() || Settings.isIncidentMessagesEnabled()
                || Settings.isTravelTimeMessagesEnabled() || Settings.isInformationMessagesEnabled());

        pick(R.id.select_spoken_alert_on_silent, 1);
        assertEquals(Settings.AlertOnSilentOption.YES, Settings.getSpokenAlertOnSilent());
        pick(R.id.select_spoken_alert_repeats, 2);
        assertEquals(Settings.getSpokenAlertRepeatOptionValues()[2].intValue(), Settings.getSpokenAlertRepeats());
        // Entry 2 stores 600, which the label later shows as "10 minutes".
        pick(R.id.select_minimum_congestion_delay, 2);
        assertEquals(600, Settings.getMinimumCongestionDelay());

        // Pausing and resuming makes the fragment show its views again from the stored settings.
        mController.pause().resume();
        for (int id : toggles) {
            assertEquals(id == R.id.toggle_alerts_while_on_phone_call_enabled, toggle(id).isChecked());
        }
        assertEquals("Yes", label(R.id.label_spoken_alert_on_silent));
        assertEquals(String.valueOf(Settings.getSpokenAlertRepeats()), label(R.id.label_spoken_alert_repeats));
        assertEquals("10 minutes", label(R.id.label_minimum_congestion_delay));

        // and after the app's process is started again
        new FreshProcess().onSetupApplicationState();
        // Reloading after the fresh-process setup proves the picks were stored, not just held in
        // memory.
        Settings.loadSettings(app(), (Addinsight) app());
        assertEquals(Settings.AlertOnSilentOption.YES, Settings.getSpokenAlertOnSilent());
        assertEquals(600, Settings.getMinimumCongestionDelay());
    }

    @Test
    public void spokenAlertsStopAndStartTheBeaconService() throws Exception {
        showSettings();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), BeaconService.class);
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Reports BeaconService as running, so switching spoken alerts off stops it; the later
        // empty list lets switching on start it.
        shadowOf(manager).setServices(Collections.singletonList(running));
        shadowOf(app()).clearStartedServices();

        tap(R.id.toggle_spoken_alerts_enabled);
        assertFalse(Settings.isSpokenAlertsEnabled());
        assertEquals(BeaconService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        shadowOf(manager).setServices(Collections.emptyList());
        tap(R.id.toggle_spoken_alerts_enabled);
        assertTrue(Settings.isSpokenAlertsEnabled());
        assertEquals(BeaconService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void testAlertSpeaksAndShowsATestMessage() throws Exception {
        showSettings();
        // Text-to-speech reports a successful start by hand, so the test alert can be spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        tap(R.id.btn_test_alert);

        String text = ShadowToast.getTextOfLatestToast();
        assertTrue(text, text.startsWith("Traffic Alert; "));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains(text));
    }

    @Test
    public void withOneSiteTheTestAlertFailsAndSpeaksNothing() throws Exception {
        Feeds.write(mFolder.getRoot().toPath().resolve("sites_prop_geo.json"), "{\"type\": \"FeatureCollection\", \"features\": [{\"type\": \"Feature\","
                + " \"geometry\": {\"type\": \"Point\", \"coordinates\": [149.133, -35.25]},"
                + " \"properties\": {\"Id\": 101, \"AndroidName\": \"Northbourne Avenue\", \"BeaconIndex\": 1, \"Number\": 1}}]}");
        // The server is closed once showSettings returns; by then the single-site data has already
        // been loaded.
        try (DataServer server = new DataServer(mFolder.getRoot().toPath())) {
            Feeds.cacheDataSourceList(server.url());
            Addinsight.getRepo().load(app());
            // With exactly one site there is no other site to pick as the alert target, so the
            // test message cannot be built.
            Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null && Addinsight.getRepo().getSiteDao(null).getAll().size() == 1);
            showSettings();
        }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        tap(R.id.btn_test_alert);

        String text = ShadowToast.getTextOfLatestToast();
        assertTrue(text, text.startsWith("Alert test failed: unable to create test message (Could not find valid random target site"));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
    }

    @Test
    public void locationAndNotificationControlsOpenTheSystemSettings() throws Exception {
        Host.beaconService();
        // With location mode off, the second tap turns tracking back on and opens the location
        // source settings.
        Secure.putInt(app().getContentResolver(), Secure.LOCATION_MODE, Secure.LOCATION_MODE_OFF);
        MainActivity activity = showSettings();
        assertTrue(toggle(R.id.toggle_beacon_service_notifications).isChecked());

        tap(R.id.toggle_location_tracking_enabled);
        tap(R.id.toggle_location_tracking_enabled);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Both the button and the toggle open the notification settings of the
        // beacon_service_channel.
        for (int id : new int[]{R.id.btn__notification_settings, R.id.toggle_beacon_service_notifications}) {
            tap(id);
            Intent channel = shadowOf(app()).getNextStartedActivity();
            assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
            assertEquals("beacon_service_channel", channel.getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));
        }

        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Replacing the channel with importance NONE makes the toggle show unchecked once the
        // fragment resumes.
        notifications.createNotificationChannel(new NotificationChannel("beacon_service_channel", "x", NotificationManager.IMPORTANCE_NONE));
        mController.pause().resume();
        assertFalse(toggle(R.id.toggle_beacon_service_notifications).isChecked());
    }

    @Test
    public void withoutTextToSpeechTheSpeechControlsAreOff() throws Exception {
        // The speech controls are disabled and spoken alerts shown off, yet the stored setting
        // stays true; location tracking stays usable.
        Settings.setTtsAvailable(false);
        showSettings();
        for (int id : new int[]{R.id.toggle_spoken_alerts_enabled, R.id.toggle_incident_messages_enabled, R.id.btn_test_alert}) {
            assertFalse(mController.get().findViewById(id).isEnabled());
        }
        assertFalse(toggle(R.id.toggle_spoken_alerts_enabled).isChecked());
        assertTrue(Settings.isSpokenAlertsEnabled());
        assertTrue(toggle(R.id.toggle_location_tracking_enabled).isEnabled());
    }
}
