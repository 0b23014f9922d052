/*
 * Runs the main screen. On creation it sets up the toolbar and navigation drawer, checks for
 * Bluetooth LE support and whether Bluetooth is on, starts a TTS check when needed, and logs the
 * result of PermissionsUtils checks for location and activity recognition. Between onStart and
 * onStop it may start BeaconService and binds to it. The ServiceConnection stores the service
 * instance and a bound flag, which onPermissionsGranted reads before setting up activity
 * recognition. Drawer selections are turned into showFragment calls, and a traffic selection made
 * outside the drawer refreshes the existing map fragment instead.
 */
package au.gov.sa.addinsight.activities;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.fragments.BluetoothFragment;
import au.gov.sa.addinsight.fragments.MapFragment;
import au.gov.sa.addinsight.fragments.NavigationDrawerFragment;
import au.gov.sa.addinsight.services.BeaconService;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.PermissionsUtils;

import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;

import pub.devrel.easypermissions.AppSettingsDialog;

import timber.log.Timber;

public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Looked up in setUpNavigationDrawer during onCreate; onPostCreate and both showToolbarBackBtn
     * overloads dereference it, so they depend on that lookup having found the fragment.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    // Bound BeaconService instance, valid while mIsBeaconServiceBound is true.
    private BeaconService mBeaconService;
    // Reset when the Activity stops, but not onPause.
    private boolean mIsBeaconServiceBound = false;
    // Code to manage Service lifecycle.
    private ServiceConnection mBeaconServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to BeaconService, cast the IBinder and get BeaconService instance
            BeaconService.BeaconBinder binder = (BeaconService.BeaconBinder) service;
            // The binder hands back the live service object, so its methods such as
            // isActivityRecognitionSetup can be called directly.
            mBeaconService = binder.getService();
            // The flag is set only after mBeaconService is assigned, so code that checks the flag
            // first never reaches a null service.
            mIsBeaconServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection is lost unexpectedly, not on unbindService.
            // The stale mBeaconService reference is kept, so callers must check the flag rather
            // than the reference.
            mIsBeaconServiceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here because a toolbar was just installed as the action
        // bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Must follow setContentView, because the drawer fragment and DrawerLayout come from the
        // inflated layout.
        setUpNavigationDrawer();
        removeActionbarShadow();

        // Check if a Bluetooth Low Energy radio exists on this device.
        if (!isBleSupported()) {
            // Without BLE, the Bluetooth and TTS checks are skipped; the dialog's OK button then
            // finishes the activity.
            showBleNotSupportedDialog();
        } else {
            checkBluetooth();
            // startTtsCheck is inherited and runs only while Settings reports TTS as unavailable.
            if (!Settings.isTtsAvailable()) startTtsCheck();
        }

        // Both permission blocks run only on API 23 and above, where runtime permissions exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The boolean result is only logged; nothing else in onCreate branches on it.
            if (PermissionsUtils.hasPermissions(
                    this,
                    PermissionsUtils.RequestCode.LOCATION,
                    null,
                    false)) {

                Timber.i("Has LOCATION permission.");
            } else {
                Timber.i("No LOCATION permission.");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionsUtils.hasPermissions(
                    this,
                    PermissionsUtils.RequestCode.ACTIVITY_RECOGNITION,
                    null,
                    false)) {

                Timber.i("Has ACTIVITY RECOGNITION permission.");
            } else {
                Timber.i("No ACTIVITY RECOGNITION permission.");
            }
        }
    }

    @Override
    public void onPermissionsGranted(PermissionsUtils.RequestCode requestCode, List<String> perms) {
        switch (requestCode) {
            // Only ACTIVITY_RECOGNITION grants are acted on; any other request code does nothing
            // here.
            case ACTIVITY_RECOGNITION:
                Timber.v("Permission Granted: LOCATION");
                try {
                    // If the service is not yet bound, setup is not attempted at this point; the
                    // flag check also guards the mBeaconService dereference.
                    if (mIsBeaconServiceBound && !mBeaconService.isActivityRecognitionSetup()) {
                        Timber.i("Physical activity permission not set up. Attempting now");
                        mBeaconService.setupActivityRecognition();
                    }
                } catch (Exception ex) {
                    Timber.e(ex, "Setting up activity recognition failed");
                }
                break;
        }
    }

    @Override
    public void onPermissionsDenied(PermissionsUtils.RequestCode requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        Timber.d("onPermissionsDenied: MainActivity");
        switch (requestCode) {
            // Only a LOCATION denial opens the AppSettingsDialog, which shows the
            // background-location rationale and offers to open the system app settings.
            case LOCATION:
                new AppSettingsDialog.Builder(this)
                        .setRationale(R.string.perm_rational__background_location)
                        .build()
                        .show();
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The drawer toggle is synced here rather than in onCreate, so it reflects the drawer
        // state restored from the saved instance.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mNavigationDrawerFragment.syncDrawerToggleState();
    }

    /**
     * Check if this device has Bluetooth Low Energy capability.
     *
     * @return True if BLE is suported, otherwise false.
     */
    private boolean isBleSupported() {
        // checkAvailability throws BleNotAvailableException when the device has no BLE, so
        // returning normally means BLE is present.
        BeaconManager btm = BeaconManager.getInstanceForApplication(this);
        try {
            btm.checkAvailability();

            return true;
        } catch (BleNotAvailableException e) {
            Timber.w(e, "Bluetooth LE is not available");
            return false;
        }
    }

    /**
     * Remove the shadow below the action bar.
     */
    private void removeActionbarShadow() {
        // Remove shadow under action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // An elevation of zero draws no shadow under the bar.
            actionBar.setElevation(0);
        }
    }

    /**
     * Start {@link BeaconService}, the services that monitors
     * beacons.
     */
    private void startBeaconService() {
        // The service is started only when spoken alerts are enabled and TTS is available. onStart
        // still binds either way, but the binding only connects once the service is running.
        if (Settings.isSpokenAlertsEnabled() && Settings.isTtsAvailable()) {
            // Skipping the start when the service already runs avoids delivering a redundant start
            // command.
            if (!isMyServiceRunning(BeaconService.class)) {
                Timber.d("service is not running, will start service");
                // Start beacon detection service.
                Intent beaconService = new Intent(this, BeaconService.class);
                startService(beaconService);
            } else {
                Timber.d("service is already running, won't do anything");
            }
        }
    }

    /**
     * Create and display "BLE Not Supported" alert dialog.
     */
    private void showBleNotSupportedDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.main__ble_error_title)
                .setMessage(R.string.main__ble_not_supported_body)
                .setPositiveButton(R.string.all__ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        // A touch outside does not dismiss the dialog, so the user is pushed to press OK, which
        // closes the activity.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Set up the navigation drawer.
     */
    private void setUpNavigationDrawer() {
        // The fragment is declared in the layout, so it exists only after setContentView has run.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    /**
     * Add a back button to the toolbar.
     *
     * @param show Whether to show back button.
     */
    public void showToolbarBackBtn(Boolean show) {
        // Passes a null listener; what the fragment does with a null listener is up to
        // NavigationDrawerFragment.
        showToolbarBackBtn(show, null);
    }

    /**
     * Add a back button to the toolbar.
     *
     * @param show     Whether to show back button.
     * @param listener Listener for back button clicks.
     */
    public void showToolbarBackBtn(Boolean show, View.OnClickListener listener) {
        mNavigationDrawerFragment.showToolbarBackBtn(show, listener);
    }

    /**
     * Check if bluetooth is on
     */
    private void checkBluetooth() {
        // Check if Bluetooth is enabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // A null default adapter means the device has no Bluetooth at all; only a long toast
            // is shown and the activity carries on.
            showPopUpMessage("Bluetooth not available in this device", Toast.LENGTH_LONG);
        } else if (!bluetoothAdapter.isEnabled()) {
            // When Bluetooth is off, BluetoothFragment is shown through the platform fragment
            // manager, tagged with its class name.
            BluetoothFragment dialogFragment = BluetoothFragment.newInstance();
            dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getName());
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the app-wide last known position each time the activity returns to the
        // foreground.
        super.onResume();
        ((Addinsight) getApplication()).updateLastKnownLatLng();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting before binding lets the bind below connect straight away when the start
        // conditions are met. The flags omit BIND_AUTO_CREATE, so binding alone never creates the
        // service.
        startBeaconService();
        // Bind to BeaconService
        bindService(new Intent(this, BeaconService.class), mBeaconServiceConnection, BIND_ABOVE_CLIENT);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds on every stop, matching the bind in every onStart. The flag is cleared by hand
        // because onServiceDisconnected is not called for an explicit unbind.
        unbindService(mBeaconServiceConnection);
        mIsBeaconServiceBound = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onNavigationDrawerItemSelected(int pos, boolean fromNavDrawer) {

        // Drawer taps map positions to fragments; any position without its own case, traffic
        // included, shows the map.
        if (fromNavDrawer) {

            switch (pos) {
                case NavigationDrawerFragment.POSITION_SETTINGS:
                    showFragment(R.id.frag__settings, null, true, true);
                    break;
                case NavigationDrawerFragment.POSITION_INFORMATION:
                    showFragment(R.id.frag__troubleshooting, null, true, true);
                    break;
                case NavigationDrawerFragment.POSITION_MAP_LEGEND:
                    showFragment(R.id.frag__legend, null, true, true);
                    break;
                default:
                    showFragment(R.id.frag__map, null, true, true);
            }
        } else if (pos == NavigationDrawerFragment.POSITION_TRAFFIC) {

            // A non-empty back stack is taken to mean the map is already present, so it is looked
            // up by its class-name tag and refreshed in place. If it is not found, nothing
            // happens. With an empty back stack the map is shown fresh.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                MapFragment frag = (MapFragment) getSupportFragmentManager().
                        findFragmentByTag(MapFragment.class.getName());
                if (frag != null) {
                    frag.refreshData();
                }
            } else {
                showFragment(R.id.frag__map, null, true, true);
            }
        }
    }

    /**
     * Check if our service is running
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // Integer.MAX_VALUE places no cap on the list. Since Android O, getRunningServices returns
        // only the caller's own services, which is sufficient for this check.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names, so only the exact service class matches.
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }

        return false;
    }
}
