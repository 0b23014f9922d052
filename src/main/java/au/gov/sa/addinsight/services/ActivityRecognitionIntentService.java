/*
 * Receives activity-recognition results and feeds a boolean in-car signal into Settings. Only a
 * most-probable activity of IN_VEHICLE with confidence above the threshold counts as driving. The
 * full activity list is logged only when that signal arrives while Settings still reports not in
 * car.
 */
package au.gov.sa.addinsight.services;

import android.app.IntentService;
import android.content.Intent;

import au.gov.sa.addinsight.settings.Settings;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import timber.log.Timber;

public class ActivityRecognitionIntentService extends IntentService {

    private static final int MINIMUM_IN_VEHICLE_CONFIDENCE = 50;

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on a worker thread, one intent at a time.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            DetectedActivity mostProbable = result.getMostProbableActivity();
            final boolean isInVehicle = mostProbable.getType() == DetectedActivity.IN_VEHICLE;
            // The test is strictly greater than, so a confidence of exactly 50 counts as not
            // confident and 51 counts as confident.
            final boolean isConfident = mostProbable.getConfidence() > MINIMUM_IN_VEHICLE_CONFIDENCE;

            if (!Settings.isInCar() && isInVehicle && isConfident) {
                Timber.i("Detected activities: %s", result.getProbableActivities());
            }

            // A confident in-vehicle result restarts the in-car grace period. Any other result
            // leaves the period to run out.
            Settings.updateInCar(isInVehicle && isConfident);

        } else {
            Timber.d("Intent had no data returned");
        }
    }
}
