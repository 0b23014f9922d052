/*
 * Decides at launch whether to go straight to MainActivity or to run the permission onboarding.
 * The permission callbacks move the user to the privacy policy once both the external storage and
 * activity recognition permissions are held. Denials either show a toast pointing to system
 * settings, when permanently denied, or check the permission again through PermissionsUtils.
 */
package au.gov.sa.addinsight.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.PermissionsUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class OnboardingActivity extends BaseActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both conditions are needed to skip onboarding: the storage permission check must pass
        // and Settings must report that this is not the first run.
        if (PermissionsUtils.hasPermissions(
                this,
                PermissionsUtils.RequestCode.EXTERNAL_STORAGE,
                null,
                true
        ) && !Settings.isFirstTime()) {
            // startApp calls finish(), but onCreate still continues below, so the layout and
            // permissions fragment are set up on the finishing activity.
            startApp();
        }
        setContentView(R.layout.activity_onboarding);
        showFragment(R.id.frag__on_board__permissions);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    // Keeps the saved state bundle from being empty.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPermissionsGranted(PermissionsUtils.RequestCode requestCode, List<String> perms) {
            // Each grant checks the other permission, so the privacy policy appears once both are
            // held, in either order. For example, storage granted without activity recognition
            // shows nothing; a later activity recognition grant finds storage held and shows the
            // policy.
            switch (requestCode) {
                case EXTERNAL_STORAGE:
                    Timber.v("Permission Granted: EXTERNAL_STORAGE\n isFirstTime: %b", Settings.isFirstTime());
                    if (PermissionsUtils.hasPermissions(
                            this,
                            PermissionsUtils.RequestCode.ACTIVITY_RECOGNITION,
                            null,
                            true
                    ))
                    {
                        showFragment(R.id.frag__privacy_policy, null, true, true);
                    }
                    break;
                case ACTIVITY_RECOGNITION:
                    Timber.v("Permission Granted: ACTIVITY_RECOGNITION\n isFirstTime: %b", Settings.isFirstTime());
                    if (PermissionsUtils.hasPermissions(
                            this,
                            PermissionsUtils.RequestCode.EXTERNAL_STORAGE,
                            null,
                            true))
                    {
                        showFragment(R.id.frag__privacy_policy, null, true, true);
                    }
                    break;
            }
    }

    @Override
    public void onPermissionsDenied(PermissionsUtils.RequestCode requestCode, List<String> perms) {
        switch(requestCode) {
            case EXTERNAL_STORAGE:
                Timber.v("Permission Denied: EXTERNAL_STORAGE\n isFirstTime: %b", Settings.isFirstTime());
                // A permanent denial ("don't ask again") cannot be requested again in-app, so the
                // user is only told to use the system settings.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    showPopUpMessage("Files and Media permission is required by the app. " +
                            "You will need to go to the system app settings page to update this permission.",
                            Toast.LENGTH_LONG);
                } else {
                    // For an ordinary denial, the storage check runs again with false as the last
                    // argument; its result is ignored.
                    PermissionsUtils.hasPermissions(this, PermissionsUtils.RequestCode.EXTERNAL_STORAGE, null, false);
                }
                break;
            case ACTIVITY_RECOGNITION:
                Timber.v("Permission Denied: ACTIVITY_RECOGNITION\n isFirstTime: %b", Settings.isFirstTime());
                // Same handling as storage: a permanent denial gets a toast, and otherwise the
                // check is repeated.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    showPopUpMessage("Physical activity permission is required by the app to activate key functionality. " +
                            "You will need to go to the system app settings page to update this permission.",
                            Toast.LENGTH_LONG);
                } else {
                    PermissionsUtils.hasPermissions(this, PermissionsUtils.RequestCode.ACTIVITY_RECOGNITION, null, false);
                }

                break;
            }
    }



    public void startApp() {
        // finish() removes onboarding from the task, so pressing Back in MainActivity does not
        // return here.
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

}
