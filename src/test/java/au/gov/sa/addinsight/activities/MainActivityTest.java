/*
 * Drives MainActivity under Robolectric with Bluetooth LE reported present and on, and with
 * BeaconService answering binds, unless a test changes that before start. Each test builds the
 * activity through start, and tearDown pauses, stops and destroys it, so every test must call
 * start. The tests cover the navigation drawer, the exit prompt, the Bluetooth checks, the
 * text-to-speech check, permission results, and the service and Application wiring.
 */
package au.gov.sa.addinsight.activities;

import static au.gov.sa.addinsight.Host.app;
import static au.gov.sa.addinsight.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.fragments.BluetoothFragment;
import au.gov.sa.addinsight.fragments.LegendFragment;
import au.gov.sa.addinsight.fragments.MapFragment;
import au.gov.sa.addinsight.fragments.SettingsFragment;
import au.gov.sa.addinsight.fragments.TroubleshootingFragment;
import au.gov.sa.addinsight.services.BeaconService;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.PermissionsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start. tearDown dereferences it, so a test that never calls start fails in tearDown
     * with a NullPointerException.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        // Runs before each test body, so a test that wants another Bluetooth state calls
        // Host.bluetooth again before start.
        Host.bluetooth(true, true);
        Host.beaconService();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private MainActivity start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mController.get();
    }

    private Fragment shown() {
        // idle runs the main looper so that posted fragment transactions commit before the
        // container is read.
        idle();
        return mController.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerListsTheScreensAndShowsEach() {
        MainActivity activity = start();
        assertSame(activity.findViewById(R.id.toolbar), shadowOf(activity).getContentView().findViewById(R.id.toolbar));
        assertNotNull(activity.getSupportActionBar());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown() instanceof MapFragment);

        ListView items = activity.findViewById(R.id.lvNavItems);
        assertEquals(4, items.getAdapter().getCount());
        Class<?>[] screens = {SettingsFragment.class, TroubleshootingFragment.class, LegendFragment.class, MapFragment.class};
        for (int i = 0; i < screens.length; i++) {
            // Rows are shifted by one: screen i sits at drawer row (i + 1) % 4. Rows 1, 2, 3 and 0
            // therefore give Settings, Troubleshooting, Legend and Map, ending back on the map.
            int position = (i + 1) % 4;
            items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
            assertEquals(screens[i], shown().getClass());
        }
    }

    @Test
    public void backOnTheLastScreenAsksToExit() {
        MainActivity activity = start();
        // Popping every back-stack entry first makes the back press land on the last screen, where
        // the activity asks before exiting.
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dlg_msg__exit_app), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        tapButton(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private static void tapButton(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    @Test
    public void withoutBluetoothLeTheAppExplainsAndCloses() {
        Host.bluetooth(false, false);
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.main__ble_not_supported_body), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        tapButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksTheSystemToSwitchItOn() {
        Host.bluetooth(true, false);
        MainActivity activity = start();
        // BluetoothFragment is a framework DialogFragment, so it is found through the framework
        // fragment manager, with its class name as the tag.
        BluetoothFragment fragment = (BluetoothFragment) activity.getFragmentManager().findFragmentByTag(BluetoothFragment.class.getName());
        tapButton(fragment.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void textToSpeechCheckRecordsItsResult() {
        // Starting from false shows that handling the check result is what flips the setting to
        // true.
        Settings.setTtsAvailable(false);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        Intent check = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Registering a ResolveInfo gives the check intent a handler in Robolectric's package
        // manager.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(check, new ResolveInfo());
        MainActivity activity = start();

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, started.getAction());
        shadowOf(activity).receiveResult(started, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        idle();

        assertTrue(Settings.isTtsAvailable());
        // no Google engine on this device: the install prompt shows
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog__install_google_tts), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void deniedLocationOpensTheAppSettingsDialog() {
        MainActivity activity = start();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The result is fed in directly instead of through a system dialog. Both permissions are
        // denied, and Robolectric by default reports no rationale to show, which EasyPermissions
        // treats as permanently denied and answers with its app settings dialog.
        activity.onRequestPermissionsResult(PermissionsUtils.RequestCode.LOCATION.value, location, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});

        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void grantedActivityRecognitionSetsUpActivityRecognition() throws Exception {
        MainActivity activity = start();
        Host.settle();
        // Counts the earlier log lines first, because start may already have attempted setup. The
        // assertion then checks for exactly one more.
        int attempts = Host.logLines("Activity Recognition setup").size();

        activity.onRequestPermissionsResult(PermissionsUtils.RequestCode.ACTIVITY_RECOGNITION.value,
                new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, new int[]{PERMISSION_GRANTED});
        Host.settle();

        // Play services is missing here, so the request for activity updates fails and is logged
        assertEquals(attempts + 1, Host.logLines("Activity Recognition setup").size());
    }

    @Test
    public void startsTheBeaconService() {
        start();
        // MainActivity's start request is read from the application shadow's queue of started
        // services.
        assertEquals(BeaconService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void applicationFollowsTheResumedActivity() {
        MainActivity activity = start();
        assertSame(activity, ((Addinsight) app()).getCurrentActivity());
        mController.pause();
        // Pausing clears the current activity. Resume follows so that tearDown's pause, stop and
        // destroy run from a resumed state.
        assertEquals(null, ((Addinsight) app()).getCurrentActivity());
        mController.resume();
    }
}
