package au.gov.sa.addinsight;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.gov.sa.addinsight.activities.MainActivity;
import au.gov.sa.addinsight.logging.FileLogTree;
import au.gov.sa.addinsight.services.BeaconService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the device's and the system's part for the tests: Bluetooth LE present and on, and
 * BeaconService created and handed to the clients that bind to it.
 */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets background work and what it hands back to the main looper finish. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** Waits, running the main looper, until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void bluetooth(boolean supported, boolean on) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** Creates BeaconService as the system would on a start or bind, and hands its binder to binders. */
    public static ServiceController<BeaconService> beaconService() {
        ServiceController<BeaconService> controller = Robolectric.buildService(BeaconService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), BeaconService.class),
                new ComponentName(app(), BeaconService.class), controller.get().onBind(new Intent()));
        return controller;
    }

    /** Starts the main screen on a device with Bluetooth LE on, BeaconService answering its bind. */
    public static ActivityController<MainActivity> startMain() {
        bluetooth(true, true);
        beaconService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The screen shown in the activity's container. */
    public static Fragment shown(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The lines of the app's log (Beacon_logs.txt) that contain the given text. */
    public static List<String> logLines(String text) {
        List<String> lines = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(app().getFileStreamPath(FileLogTree.CURRENT_BEACON_LOG_FILE_NAME).toPath())) {
                if (line.contains(text)) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return lines;
    }
}
