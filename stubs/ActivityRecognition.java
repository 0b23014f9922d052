package stubs;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.robolectric.Robolectric;

/**
 * Stand-in for Google Play services' activity recognition, which can't run here: the result
 * intent that Play services would send for a detected activity, delivered to the app's service.
 */
public final class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static void deliver(Class<? extends IntentService> service, int activityType, int confidence) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(activityType, confidence),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }
}
