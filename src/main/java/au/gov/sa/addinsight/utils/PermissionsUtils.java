/*
 * Maps each permission group the app asks for to a request code and a rationale string, and checks
 * or requests that group through EasyPermissions. It then fans the system's answer out to
 * listeners. A request made with a fragment remembers that fragment weakly, so it is told of the
 * next result once and then forgotten. Registered callbacks stay until removed and hear every
 * result.
 */
package au.gov.sa.addinsight.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.fragments.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Checks and requests the app's runtime permissions. Results come back through the host's
 * onRequestPermissionsResult, which hands them to forwardRequestPermissionsResult.
 */
public class PermissionsUtils {

    /**
     * value is the int request code handed to the system and matched again in
     * forwardRequestPermissionsResult. mPermissions lists everything that must be held for the
     * group to count as granted.
     */
    public enum RequestCode {
        LOCATION(1, R.string.perm_rational__background_location,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        /**
         * Before Android Q, activity recognition is guarded by the Play services permission name
         * instead of the platform one. The choice is made once, when the enum is initialised.
         */
        ACTIVITY_RECOGNITION(2, R.string.perm_rational__activity_recognition,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? Manifest.permission.ACTIVITY_RECOGNITION
                        : "com.google.android.gms.permission.ACTIVITY_RECOGNITION"),
        EXTERNAL_STORAGE(3, R.string.perm_rational__storage,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        public final int value;
        private final int mRationale;
        private final String[] mPermissions;

        RequestCode(int value, int rationale, String... permissions) {
            this.value = value;
            mRationale = rationale;
            mPermissions = permissions;
        }
    }

    public interface PermissionsCallback {
        void onPermissionsGranted(RequestCode requestCode, List<String> perms);

        void onPermissionsDenied(RequestCode requestCode, List<String> perms);
    }

    /**
     * Copy-on-write, so a callback may add or remove callbacks while the loop in
     * forwardRequestPermissionsResult is running without a ConcurrentModificationException. That
     * loop sees the list as it was when iteration began.
     */
    private static final List<PermissionsCallback> sCallbacks = new CopyOnWriteArrayList<>();
    // The fragment whose request is pending, told of the result as well.
    private static WeakReference<BaseFragment> sRequestingFragment = new WeakReference<>(null);

    /**
     * @param checkOnly false requests what is missing, from the fragment when one is given, else
     *                  from the context when it is an activity
     * @return whether every permission of the request code is held now
     */
    public static boolean hasPermissions(Context context, RequestCode requestCode, BaseFragment fragment, boolean checkOnly) {
        if (EasyPermissions.hasPermissions(context, requestCode.mPermissions)) {
            return true;
        }
        if (!checkOnly) {
            String rationale = context.getString(requestCode.mRationale);
            if (fragment != null) {
                // Only fragment requests are remembered. An activity-level request leaves any
                // earlier fragment reference in place until the next result clears it.
                sRequestingFragment = new WeakReference<>(fragment);
                EasyPermissions.requestPermissions(fragment, rationale, requestCode.value, requestCode.mPermissions);
            } else if (context instanceof Activity) {
                EasyPermissions.requestPermissions((Activity) context, rationale, requestCode.value, requestCode.mPermissions);
            }
        }
        // Returns false even when a request was just sent, because the answer arrives later
        // through forwardRequestPermissionsResult.
        return false;
    }

    public static void addPermissionsCallback(PermissionsCallback callback) {
        if (!sCallbacks.contains(callback)) {
            sCallbacks.add(callback);
        }
    }

    public static void removePermissionsCallback(PermissionsCallback callback) {
        sCallbacks.remove(callback);
    }

    public static void forwardRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RequestCode code = null;
        for (RequestCode candidate : RequestCode.values()) {
            if (candidate.value == requestCode) {
                code = candidate;
            }
        }
        // An empty result is a cancelled request, which tells nothing.
        if (code == null || permissions.length == 0) {
            Timber.w("Permission result for unknown or cancelled request %d", requestCode);
            return;
        }

        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // grantResults is read in step with permissions. For example, location answered GRANTED,
        // DENIED puts fine location in granted and coarse location in denied.
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }

        for (PermissionsCallback callback : sCallbacks) {
            if (!granted.isEmpty()) {
                callback.onPermissionsGranted(code, granted);
            }
            if (!denied.isEmpty()) {
                callback.onPermissionsDenied(code, denied);
            }
        }

        BaseFragment fragment = sRequestingFragment.get();
        // Cleared before the fragment is called, so a fragment that requests again from inside its
        // handler sets a new reference that survives.
        sRequestingFragment = new WeakReference<>(null);
        if (fragment != null) {
            // The fragment sees a single outcome: granted only if nothing at all was denied, so a
            // partial grant counts as denied.
            if (denied.isEmpty()) {
                fragment.onPermissionsGranted(code);
            } else {
                fragment.onPermissionsDenied(code);
            }
        }
    }
}
