/*
 * Drives the troubleshooting screen inside a Robolectric-built MainActivity and checks what it
 * shows and which intents its views launch. Each tap goes through tap(), which clicks a view and
 * reads back the next activity intent the shadow recorded, so each assertion sees the intent that
 * one click produced. The controller field is assigned inside the test and torn down afterwards,
 * so a test must set it before any helper or tearDown runs.
 */
package au.gov.sa.addinsight.fragments;

import static au.gov.sa.addinsight.Host.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootingFragmentTest {

    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        // Runs the lifecycle back down in reverse order of startup; if the test never assigned
        // mController this throws a NullPointerException.
        mController.pause().stop().destroy();
    }

    private Intent tap(int id) {
        mController.get().findViewById(id).performClick();
        // Yields null when the click started no activity, so a caller that reads the result fails
        // at that point.
        return shadowOf(mController.get()).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) mController.get().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheVersionOpensTheLinksAndReportsABugWithTheLog() throws Exception {
        // Data source 4 must be loaded first, since the location lines below read its details.
        Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null);
        mController = Host.startMain();
        mController.get().showFragment(R.id.frag__troubleshooting);
        Host.shown(mController.get());
        // Drops any intents started while the activity and fragment came up, so the first tap()
        // sees only its own intent.
        shadowOf(mController.get()).clearNextStartedActivities();

        assertEquals("Addinsight v3.6.4-139", text(R.id.tv__troubleshooting__version));
        // Both the available and the active lists show the one default data source.
        assertEquals("Transport Canberra, ACT (Default)", text(R.id.tv__troubleshooting__available_locations));
        assertEquals("Transport Canberra, ACT (Default)", text(R.id.tv__troubleshooting__active_locations));
        int[] links = {R.id.tv__troubleshooting__homepage, R.id.tv__troubleshooting__faq,
                R.id.tv__troubleshooting__privacy, R.id.tv__troubleshooting__terms_and_conditions};
        int[] urls = {R.string.troubleshooting__url__app_homepage_link, R.string.troubleshooting__url__faq,
                R.string.privacy_policy__url, R.string.t_and_c__url};
        // links and urls are parallel arrays: index i pairs a view with the string resource its
        // ACTION_VIEW intent must carry as data.
        for (int i = 0; i < links.length; i++) {
            Intent view = tap(links[i]);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(app().getString(urls[i]), view.getDataString());
        }

        Intent email = tap(R.id.tv__troubleshooting__bug_report);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The mailto: selector lets only mail apps handle the send, while the outer ACTION_SEND
        // still carries the attachment.
        assertEquals(Uri.parse("mailto:"), email.getSelector().getData());
        assertArrayEquals(new String[]{app().getString(R.string.troubleshooting__email__address)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(email.hasExtra(Intent.EXTRA_CC));
        assertEquals("Addinsight Android 3.6.4-139 Bug Report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The log arrives as a content URI from the app's FileProvider rather than as a file path.
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("au.gov.act.addinsight.fileprovider", log.getAuthority());
        assertTrue(log.getPath().endsWith("Beacon_logs.txt"));

        // a quick right-to-left fling leaves the screen
        View screen = Host.shown(mController.get()).getView();
        View.OnTouchListener swipe = shadowOf(screen).getOnTouchListener();
        long start = SystemClock.uptimeMillis();
        // Four events ten milliseconds apart: DOWN at x=400, MOVE at 300 and 200, UP at 100, so
        // the finger moves 300 pixels leftward in 30 ms at a fixed y of 300.
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.onTouch(screen, MotionEvent.obtain(start, start + i * 10, action, 400 - i * 100, 300, 0));
        }
        // After the fling the fragment on screen is no longer the troubleshooting one.
        assertFalse(Host.shown(mController.get()) instanceof TroubleshootingFragment);
    }
}
