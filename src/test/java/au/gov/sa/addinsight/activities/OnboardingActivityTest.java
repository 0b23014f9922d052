/*
 * Walks OnboardingActivity's screens under Robolectric, playing the user's part. Taps are
 * performed on views, and permission prompts are answered by feeding results into
 * onRequestPermissionsResult. Web pages are finished by calling the WebView client, and
 * text-to-speech is driven through its shadow. Each test starts the activity with start and
 * tearDown destroys it, so every test must call start.
 */
package au.gov.sa.addinsight.activities;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.fragments.FeatureSummaryFragment;
import au.gov.sa.addinsight.fragments.OnBoardingNotificationsFragment;
import au.gov.sa.addinsight.fragments.OnBoardingPermissionsFragment;
import au.gov.sa.addinsight.fragments.PrivacyPolicyFragment;
import au.gov.sa.addinsight.fragments.TermsAndConditionsFragment;
import au.gov.sa.addinsight.fragments.TextToSpeechTestFragment;
import au.gov.sa.addinsight.settings.Settings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.RationaleDialogFragmentCompat;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    /**
     * The test's Application. answer grants permissions on its shadow, and the expected strings
     * are read from it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ActivityController<OnboardingActivity> mController;

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private OnboardingActivity start() {
        mController = Robolectric.buildActivity(OnboardingActivity.class).setup();
        return mController.get();
    }

    private Fragment shown() {
        shadowOf(getMainLooper()).idle();
        return mController.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void click(int id) {
        mController.get().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Plays the user's answer to the last permission request. */
    private String[] answer(int result) {
        // Only the last request is answered, so a step that asks twice needs two calls to answer.
        ShadowActivity.PermissionsRequest request = shadowOf(mController.get()).getLastRequestedPermission();
        if (result == PERMISSION_GRANTED) {
            // Granting at package level as well makes later permission checks agree with the
            // result fed to the activity. A denial grants nothing.
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer, so both storage permissions come
        // back GRANTED together. Mixed answers cannot be played this way.
        Arrays.fill(results, result);
        mController.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(getMainLooper()).idle();
        return request.requestedPermissions;
    }

    private void tapDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void finishPageLoad(int webViewId, int urlId) {
        WebView webView = mController.get().findViewById(webViewId);
        // The progress dialog must be the latest dialog while the page loads. onPageFinished is
        // called by hand, and the dialog must be hidden afterwards.
        assertEquals(mApp.getString(urlId), shadowOf(webView).getLastLoadedUrl());
        AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, mApp.getString(urlId));
        assertFalse(progress.isShowing());
    }

    @Test
    public void firstRunGoesThroughEveryStepToTheMainScreen() {
        OnboardingActivity activity = start();
        assertTrue(activity.getApplication() instanceof Addinsight);
        assertTrue(shown() instanceof OnBoardingPermissionsFragment);

        click(R.id.tv__next);
        // The first next requests storage. Granting it leaves the permissions screen in place for
        // the activity recognition step.
        assertTrue(Arrays.asList(answer(PERMISSION_GRANTED)).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(shown() instanceof OnBoardingPermissionsFragment);
        click(R.id.tv__next);
        // The second request carries only the activity recognition permission.
        assertEquals(Arrays.asList(Manifest.permission.ACTIVITY_RECOGNITION), Arrays.asList(answer(PERMISSION_GRANTED)));

        assertTrue(shown() instanceof PrivacyPolicyFragment);
        finishPageLoad(R.id.wv__privacy__body, R.string.privacy_policy__url);
        click(R.id.tv__next);

        assertTrue(shown() instanceof FeatureSummaryFragment);
        ImageView badge = activity.findViewById(R.id.tv__feature_summary__delay);
        // A positive width shows the delay badge was drawn into a real bitmap.
        assertTrue(((BitmapDrawable) badge.getDrawable()).getBitmap().getWidth() > 0);
        click(R.id.tv__feature_summary__next);

        assertTrue(shown() instanceof TextToSpeechTestFragment);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine's start-up is completed by calling its init listener with SUCCESS before the
        // test alert is tapped.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(R.id.iv__tts_test__test_alert);
        assertEquals(mApp.getString(R.string.onboarding__test_alert), tts.getLastSpokenText());
        click(R.id.tv__tts_test__watch_video);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(mApp.getString(R.string.onboarding__video_url), video.getDataString());
        click(R.id.tv__tts_test__next);

        assertTrue(shown() instanceof OnBoardingNotificationsFragment);
        click(R.id.tv__next);

        assertTrue(shown() instanceof TermsAndConditionsFragment);
        finishPageLoad(R.id.wv__terms_cond__body, R.string.t_and_c__url);
        click(R.id.tv__terms_cond__agree);
        // Confirming the agreement dialog finishes onboarding and starts MainActivity.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declinedTermsCloseTheApp() {
        OnboardingActivity activity = start();
        // Jumps straight to the terms screen. shown then idles so the transaction commits before
        // the agree button is looked up.
        activity.showFragment(R.id.frag__terms_cond);
        shown();
        click(R.id.tv__terms_cond__agree);
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        // null means no activity was started after declining.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deniedPermissionIsAskedAgainUntilPermanentlyDenied() {
        start();
        click(R.id.tv__next);
        // With the rationale flag on, a denial leads EasyPermissions to ask again behind its
        // rationale dialog. With the flag off, the same denial counts as permanent.
        showRationale(true);
        answer(PERMISSION_DENIED);
        // asked again, behind the rationale
        assertNotNull(mController.get().getSupportFragmentManager().findFragmentByTag(RationaleDialogFragmentCompat.TAG));

        showRationale(false);
        answer(PERMISSION_DENIED);
        // A permanent denial ends in a toast and leaves the user on the permissions screen instead
        // of advancing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Files and Media permission is required"));
        assertTrue(shown() instanceof OnBoardingPermissionsFragment);
    }

    private void showRationale(boolean show) {
        // Both storage permissions are set together because the storage request code asks for
        // both.
        for (String permission : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
        }
    }

    @Test
    public void returningUserGoesStraightToTheMainScreen() {
        // Holding storage and clearing the first-time flag make up the returning-user state this
        // test starts from.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.setFirstTime(false);

        OnboardingActivity activity = start();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
