package au.gov.sa.addinsight;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import au.gov.sa.addinsight.activities.OnboardingActivity;
import au.gov.sa.addinsight.logging.FileLogTree;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app's launcher activity, with its Application, under
 * Robolectric, saves a screenshot to target/screenshot.png and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Activity activity = Robolectric.setupActivity(OnboardingActivity.class);
        screenshot(activity, "target/screenshot.png");
        System.out.println("App log (Beacon_logs.txt):");
        System.out.println(new String(Files.readAllBytes(
                activity.getFileStreamPath(FileLogTree.CURRENT_BEACON_LOG_FILE_NAME).toPath())));
    }

    static void screenshot(Activity activity, String file) throws IOException {
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved to " + file);
    }
}
