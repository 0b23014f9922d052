/*
 * Tests PermissionsUtils for location permissions against a Robolectric OnboardingActivity. It
 * covers when hasPermissions asks the system and when it only reports, and how an answer reaches
 * listeners. Answers travel two ways, both tested here. One is to callbacks registered through the
 * static addPermissionsCallback, which get granted and denied permissions in separate lists. The
 * other is to the BaseFragment passed with the request, once the activity's
 * onRequestPermissionsResult sees the answer.
 */
package au.gov.sa.addinsight.utils;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static au.gov.sa.addinsight.Host.app;
import static au.gov.sa.addinsight.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.OnboardingActivity;
import au.gov.sa.addinsight.fragments.BaseFragment;
import au.gov.sa.addinsight.utils.PermissionsUtils.RequestCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilsTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity;
     * tearDown winds it down through pause, stop and destroy.
     */
    private final ActivityController<OnboardingActivity> mController = Robolectric.buildActivity(OnboardingActivity.class).setup();
    private final OnboardingActivity mActivity = mController.get();

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void missingPermissionsAreAskedForOnlyWhenAllowedAndPossible() {
        // Neither call leaves a request on the activity: the first passes true as its last
        // argument, the second passes only the application context.
        assertFalse(PermissionsUtils.hasPermissions(mActivity, RequestCode.LOCATION, null, true));
        assertFalse(PermissionsUtils.hasPermissions(app(), RequestCode.LOCATION, null, false));
        assertNull(shadowOf(mActivity).getLastRequestedPermission());

        // With false and an activity, the missing pair is requested under LOCATION's code, fine
        // before coarse.
        assertFalse(PermissionsUtils.hasPermissions(mActivity, RequestCode.LOCATION, null, false));
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(RequestCode.LOCATION.value, request.requestCode);
        assertEquals(Arrays.asList(FINE, COARSE), Arrays.asList(request.requestedPermissions));

        // Once the shadow application grants both, the same call reports true.
        shadowOf(app()).grantPermissions(FINE, COARSE);
        assertTrue(PermissionsUtils.hasPermissions(mActivity, RequestCode.LOCATION, null, false));
    }

    @Test
    public void resultsReachTheRegisteredCallbacksSplitIntoGrantedAndDenied() {
        List<String> heard = new ArrayList<>();
        PermissionsUtils.PermissionsCallback callback = new PermissionsUtils.PermissionsCallback() {
            @Override
            public void onPermissionsGranted(RequestCode requestCode, List<String> perms) {
                heard.add("granted " + requestCode + " " + perms);
            }

            @Override
            public void onPermissionsDenied(RequestCode requestCode, List<String> perms) {
                heard.add("denied " + requestCode + " " + perms);
            }
        };
        PermissionsUtils.addPermissionsCallback(callback);

        // Fine is denied and coarse granted: the expected list has granted heard before denied,
        // each naming only its own permission.
        PermissionsUtils.forwardRequestPermissionsResult(RequestCode.LOCATION.value,
                new String[]{FINE, COARSE}, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        // a request code that is not the app's is no result for it
        PermissionsUtils.forwardRequestPermissionsResult(0x12345, new String[]{FINE}, new int[]{PERMISSION_GRANTED});
        // Once unregistered, the callback hears nothing of the next LOCATION result, so only the
        // first forward's two entries are expected.
        PermissionsUtils.removePermissionsCallback(callback);
        PermissionsUtils.forwardRequestPermissionsResult(RequestCode.LOCATION.value, new String[]{FINE}, new int[]{PERMISSION_GRANTED});

        assertEquals(Arrays.asList("granted LOCATION [" + COARSE + "]", "denied LOCATION [" + FINE + "]"), heard);
    }

    /**
     * Records the request code it is told was granted, so a test can see which fragment was
     * answered; getLayoutId returns an existing layout that nothing here checks.
     */
    public static class AskingFragment extends BaseFragment {
        RequestCode mGranted;

        @Override
        protected int getLayoutId() {
            return R.layout.item__log_file;
        }

        @Override
        public void onPermissionsGranted(RequestCode requestCode) {
            mGranted = requestCode;
        }
    }

    @Test
    public void aFragmentsRequestIsAnsweredToThatFragment() {
        AskingFragment fragment = new AskingFragment();
        // commitNow adds the fragment at once, so it is attached before the request that names it.
        mActivity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();

        assertFalse(PermissionsUtils.hasPermissions(mActivity, RequestCode.LOCATION, fragment, false));
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(FINE, COARSE);
        // The shadow only records requests, so the test grants the pair itself and hands the
        // recorded code and permissions to the activity's handler with both results granted.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        idle();

        assertEquals(RequestCode.LOCATION, fragment.mGranted);
    }
}
