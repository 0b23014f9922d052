/*
 * Data is made ready before any UI starts. Feeds are written, and the data source list is loaded
 * and awaited, before the launcher runs. The map is inspected only after its polygon has appeared.
 */
package au.gov.sa.addinsight;

import static au.gov.sa.addinsight.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import au.gov.sa.addinsight.activities.MainActivity;
import au.gov.sa.addinsight.activities.OnboardingActivity;
import au.gov.sa.addinsight.logging.FileLogTree;
import au.gov.sa.addinsight.settings.Settings;

import com.google.android.gms.maps.model.Polygon;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.DataServer;
import stubs.MapStandIn;

/**
 * The README's start command: runs the app's launcher activity, with its Application, under
 * Robolectric, for a returning user on a device with Bluetooth LE, handing the app the stand-in
 * data server (with sample feeds written here) and the stand-in map renderer. It follows the
 * launcher to the map screen, saves a screenshot to target/screenshot.png, and prints what the app
 * put on the map and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Path folder = Files.createTempDirectory("feeds");
        Feeds.writeMapFeeds(folder);
        // try-with-resources closes the server after the map has been inspected. The log is
        // printed afterwards because reading it does not need the server.
        try (DataServer server = new DataServer(folder)) {
            Feeds.cacheDataSourceList(server.url());
            Addinsight.getRepo().load(app());
            // Loading runs in the background, so the test waits until data source 4, the id Feeds
            // writes, is known before starting any screen.
            Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null);
            MapStandIn map = MapStandIn.install(app());
            shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Marking the user as returning makes the launcher skip onboarding and start
            // MainActivity.
            Settings.setFirstTime(false);
            Settings.setUserLearnedDrawer(true);
            Host.bluetooth(true, true);
            Host.beaconService();

            Activity launcher = Robolectric.setupActivity(OnboardingActivity.class);
            // The launcher's started intent is replayed by hand, because Robolectric records
            // started activities rather than launching them.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            Activity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Waits until the single polygon from the feeds, the road closure, is on the map.
            // settle then gives the remaining feed work time to finish.
            Host.await(() -> map.shown(Polygon.class).size() == 1);
            Host.settle();

            screenshot(activity, "target/screenshot.png");
            System.out.println("On the map:");
            System.out.println(map.describe());
            MapStandIn.uninstall();
        }
        System.out.println("App log (Beacon_logs.txt):");
        System.out.println(new String(Files.readAllBytes(app().getFileStreamPath(FileLogTree.CURRENT_BEACON_LOG_FILE_NAME).toPath())));
    }

    static void screenshot(Activity activity, String file) throws IOException {
        View view = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 1080 by 1920, the bitmap's size, so
        // the drawing fills the whole image.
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
