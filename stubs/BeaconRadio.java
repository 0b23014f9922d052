package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.BeaconService;

/**
 * Stand-in for the Bluetooth LE radio and the roadside beacons around it, which can't be had here:
 * a device with Bluetooth LE, switched on; the beacon library's own scanning service answered by a
 * plain binder, so that binding reaches the app's onBeaconServiceConnect; and ranged beacons
 * handed to the range notifiers the app registered, for each region it ranges, as the library
 * delivers them.
 */
public final class BeaconRadio {

    private BeaconRadio() {
    }

    public static void install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BeaconService.class),
                new ComponentName(app, BeaconService.class), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // a common fit of distance to signal strength for phones
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    }

    /** Forgets the beacon library's state, which it keeps in a process-wide singleton. */
    public static void uninstall() throws ReflectiveOperationException {
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** An iBeacon advert: the data source's UUID and 32 bits of data as major and minor. */
    public static Beacon beacon(String uuid, long data, int rssi) {
        return new Beacon.Builder().setId1(uuid).setId2(Long.toString(data >> 16)).setId3(Long.toString(data & 0xFFFF))
                .setRssi(rssi).setTxPower(-59).build();
    }

    /** One ranging cycle that hears the given beacons. */
    public static void range(Application app, Beacon... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(app);
        for (Region region : manager.getRangedRegions()) {
            List<Beacon> heard = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) {
                    heard.add(beacon);
                }
            }
            for (RangeNotifier notifier : manager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(heard, region);
            }
        }
    }
}
