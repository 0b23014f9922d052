/*
 * Drives MainActivity's map under Robolectric, using feeds served by a DataServer from a temporary
 * folder and a map recorded by MapStandIn. setUp writes the map feeds and installs MapStandIn
 * before any activity starts. start caches the data source list, loads the repo and waits for
 * source 4 before launching the activity. tearDown destroys the activity, uninstalls MapStandIn
 * and closes the server, so every test must call start or startLoaded to set mController.
 * Assertions read the shapes shown, their colours and tags, the info panel, the camera and the
 * server's log of answers.
 */
package au.gov.sa.addinsight.fragments;

import static au.gov.sa.addinsight.Host.app;
import static au.gov.sa.addinsight.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.Feeds;
import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.MainActivity;
import au.gov.sa.addinsight.model.map.GeoJsonIncidentPolygon;
import au.gov.sa.addinsight.model.map.GeoJsonIncidentPolyline;
import au.gov.sa.addinsight.model.map.v3CongestionItem;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.settings.setting.Navigation;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.DataServer;
import stubs.MapStandIn;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private DataServer mServer;
    private MapStandIn mMap;
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = new DataServer(mFolder.getRoot().toPath());
        Feeds.writeMapFeeds(mFolder.getRoot().toPath());
        mMap = MapStandIn.install(app());
    }

    @After
    public void tearDown() throws Exception {
        mController.pause().stop().destroy();
        MapStandIn.uninstall();
        mServer.close();
    }

    private MainActivity start(boolean incidentOverlays) throws Exception {
        // The flag is written into the cached source list; with false the source offers no
        // incident overlays, which the last-but-one test relies on.
        Feeds.cacheDataSourceList(mServer.url(), incidentOverlays);
        Addinsight.getRepo().load(app());
        Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null);
        mController = Host.startMain();
        return mController.get();
    }

    /** Starts the map with its feeds loaded and drawn. */
    private MainActivity startLoaded() throws Exception {
        MainActivity activity = start(true);
        // Waits for the complete drawing: one closure polygon, a congestion line and an incident
        // line, and two markers.
        Host.await(() -> mMap.shown(Polygon.class).size() == 1 && mMap.shown(Polyline.class).size() == 2
                && mMap.shown(Marker.class).size() == 2);
        return activity;
    }

    private static int color(int id) {
        return ContextCompat.getColor(app(), id);
    }

    /**
     * Returns the first shown shape of that kind whose tag is an instance of the given model
     * class, and fails the test if none is. Tags tie each drawn shape to the item behind it.
     */
    private MapStandIn.Shape shownWithTag(Class<?> kind, Class<?> tag) {
        for (MapStandIn.Shape shape : mMap.shown(kind)) {
            if (tag.isInstance(shape.tag())) {
                return shape;
            }
        }
        throw new AssertionError("no " + tag.getSimpleName());
    }

    private String info() {
        TextView info = mController.get().findViewById(R.id.tv__map__item_info);
        // Returns null while the panel is hidden, so a test can assert that it was closed.
        return info.getVisibility() == View.VISIBLE ? info.getText().toString() : null;
    }

    @Test
    public void whenTheCameraGoesIdleOverTheRegionTheFeedsAreLoadedAndDrawn() throws Exception {
        MainActivity activity = startLoaded();

        assertEquals(13f, mMap.camera().zoom, 0);
        int[] congestionColors = activity.getResources().getIntArray(R.array.congestion_colors);
        // The congestion line is expected in the fourth entry of congestion_colors.
        assertEquals(congestionColors[3], shownWithTag(Polyline.class, v3CongestionItem.class).get("Color"));
        assertEquals(color(R.color.incident_stroke__roadworks), shownWithTag(Polyline.class, GeoJsonIncidentPolyline.class).get("Color"));
        MapStandIn.Shape closure = shownWithTag(Polygon.class, GeoJsonIncidentPolygon.class);
        assertEquals(color(R.color.incident_stroke__road_closed), closure.get("StrokeColor"));
        assertEquals(color(R.color.incident_fill__road_closed), closure.get("FillColor"));
        // the three collisions make one cluster, the breakdown stands alone
        Host.settle();
        assertEquals(2, mMap.shown(Marker.class).size());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        // the user pans away from the region and back: its loaders go and start again
        int requests = mServer.answers().size();
        mMap.moveCamera(new CameraPosition(new LatLng(-33.87, 151.21), 13, 0, 0));
        idle();
        mMap.moveCamera(new CameraPosition(new LatLng(-35.28, 149.13), 13, 0, 0));
        // Returning restarts the loaders: four new requests, including a 200 for the congestion
        // feed.
        Host.await(() -> mServer.answers().size() >= requests + 4);
        assertTrue(mServer.answers().subList(requests, requests + 4).contains("200 /links_congested_prop_stats_geo.json"));
    }

    @Test
    public void tappingAnItemShowsItsDetailsAndTappingTheMapClosesThem() throws Exception {
        startLoaded();
        Host.settle();

        // Tapping the congestion line fills the panel with its name; after idle the camera has
        // moved to within 0.002 of latitude -35.28.
        mMap.tap(shownWithTag(Polyline.class, v3CongestionItem.class));
        assertTrue(info().startsWith("Southbound Northbourne Avenue"));
        idle();
        assertEquals(-35.28, mMap.camera().target.latitude, 0.002);

        mMap.tap(shownWithTag(Polyline.class, GeoJsonIncidentPolyline.class));
        assertTrue(info().contains("Lane closed"));
        mMap.tap(shownWithTag(Polygon.class, GeoJsonIncidentPolygon.class));
        assertTrue(info().contains("Event closure"));

        // Only the lone breakdown marker lies south of latitude -35.29; tapping it shows its
        // details and centres the camera on -35.3, 149.11.
        for (MapStandIn.Shape marker : mMap.shown(Marker.class)) {
            if (((LatLng) marker.get("Position")).latitude < -35.29) {
                mMap.tap(marker);
            }
        }
        assertTrue(info().contains("Truck"));
        idle();
        assertEquals(new LatLng(-35.3, 149.11), mMap.camera().target);

        // A tap on empty map hides the panel, so info() becomes null.
        mMap.tapMap(new LatLng(-35.2, 149.2));
        assertEquals(null, info());

        // The marker north of -35.29 is the collision cluster; tapping it zooms in to 14.5 instead
        // of opening details.
        for (MapStandIn.Shape marker : mMap.shown(Marker.class)) {
            if (((LatLng) marker.get("Position")).latitude > -35.29) {
                mMap.tap(marker);
            }
        }
        idle();
        assertEquals(14.5f, mMap.camera().zoom, 0.01);
    }

    @Test
    public void theMenuHidesIncidentsMutesAlertsAndCyclesNavigation() throws Exception {
        // Permissions and high-accuracy location mode are set before the activity starts, so the
        // map turns on my-location, which is asserted further down.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Secure.putInt(app().getContentResolver(), Secure.LOCATION_MODE, Secure.LOCATION_MODE_HIGH_ACCURACY);
        MainActivity activity = startLoaded();
        Host.settle();

        // Hiding incidents leaves only the congestion polyline: no markers, no polygon, one
        // polyline. Showing them again restores the counts of 1, 2 and 2.
        shadowOf(activity).clickMenuItem(R.id.btn_show_hide);
        Host.settle();
        assertFalse(Settings.isIncidentsVisible());
        assertEquals(0, mMap.shown(Marker.class).size());
        assertEquals(0, mMap.shown(Polygon.class).size());
        assertEquals(1, mMap.shown(Polyline.class).size());
        shadowOf(activity).clickMenuItem(R.id.btn_show_hide);
        Host.settle();
        assertEquals(1, mMap.shown(Polygon.class).size());
        assertEquals(2, mMap.shown(Polyline.class).size());
        assertEquals(2, mMap.shown(Marker.class).size());

        shadowOf(activity).clickMenuItem(R.id.btn_alert_on);
        assertFalse(Settings.isSpokenAlertsEnabled());
        shadowOf(activity).clickMenuItem(R.id.btn_alert_on);
        assertTrue(Settings.isSpokenAlertsEnabled());

        assertTrue(mMap.isMyLocationEnabled());
        Location here = new Location("gps");
        here.setLatitude(-35.29);
        here.setLongitude(149.12);
        // Gives the map a fix, which the navigation modes follow; the camera ends on exactly this
        // point.
        mMap.reportLocation(here);
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Each click on the navigation button moves to the next mode in this order, and the screen
        // is kept on in every mode except OFF.
        Navigation.Mode[] cycle = {Navigation.Mode.NORMAL, Navigation.Mode.ROTATE, Navigation.Mode.OFF};
        for (Navigation.Mode mode : cycle) {
            shadowOf(activity).clickMenuItem(R.id.btn_navi_mode);
            assertEquals(mode, Settings.getNavigationMode());
            assertEquals(mode != Navigation.Mode.OFF, (activity.getWindow().getAttributes().flags & keepScreenOn) != 0);
        }
        assertEquals(new LatLng(-35.29, 149.12), mMap.camera().target);
    }

    @Test
    public void theMapRefreshesEveryMinuteAndWhenChosenAgain() throws Exception {
        MainActivity activity = startLoaded();
        int requests = mServer.answers().size();

        // Advancing the main looper by one minute triggers the timed refresh, seen as four more
        // requests.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Host.await(() -> mServer.answers().size() >= requests + 4);

        ListView drawer = activity.findViewById(R.id.lvNavItems);
        // Choosing the first drawer entry reloads again; in these eight requests the congestion
        // feed is answered 304.
        drawer.performItemClick(null, 0, 0);
        Host.await(() -> mServer.answers().size() >= requests + 8);
        assertTrue(mServer.answers().subList(requests, requests + 8).contains("304 /links_congested_prop_stats_geo.json"));

        // each reload replaces the incident lines and areas drawn before it
        Host.settle();
        assertEquals(1, mMap.shown(Polygon.class).size());
        assertEquals(2, mMap.shown(Polyline.class).size());
        // Checked without settling, so hiding takes the incident line and area off the map at
        // once.
        shadowOf(activity).clickMenuItem(R.id.btn_show_hide);
        assertEquals(0, mMap.shown(Polygon.class).size());
        assertEquals(1, mMap.shown(Polyline.class).size());
    }

    @Test
    public void aFeatureWithoutATypeIsDrawnAsUnknownBesideTheOthers() throws Exception {
        // Each pair is a feed file suffix and the Type value removed from it, so every incident
        // feed contains one feature with no type.
        String[][] feeds = {{"points", "Breakdown"}, {"polylines", "Roadworks"}, {"polygons", "Road Closure"}};
        for (String[] feed : feeds) {
            Path file = mFolder.getRoot().toPath().resolve("incident_overlays_" + feed[0] + "_geo.json");
            Feeds.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("\"Type\": \"" + feed[1] + "\", ", ""));
        }
        startLoaded();
        Host.settle();

        // Type-less features are expected in the generic incident stroke colour and with "Unknown"
        // as their title.
        int unknown = color(R.color.incident_stroke__incident);
        assertEquals(unknown, shownWithTag(Polygon.class, GeoJsonIncidentPolygon.class).get("StrokeColor"));
        mMap.tap(shownWithTag(Polyline.class, GeoJsonIncidentPolyline.class));
        assertEquals(unknown, shownWithTag(Polyline.class, GeoJsonIncidentPolyline.class).get("Color"));
        assertTrue(info().startsWith("Unknown"));
        for (MapStandIn.Shape marker : mMap.shown(Marker.class)) {
            if (((LatLng) marker.get("Position")).latitude < -35.29) {
                mMap.tap(marker);
            }
        }
        assertTrue(info().startsWith("Unknown"));
        assertTrue(info().contains("Truck"));
    }

    @Test
    public void panningAwayWhileTheFeedsLoadStopsTheProgressBar() throws Exception {
        // hold keeps the server's answers waiting until release, so the feeds are still loading
        // when the camera moves away.
        mServer.hold();
        MainActivity activity = start(true);
        // The log line confirms that loading began before the progress bar is checked.
        Host.await(() -> !Host.logLines("Loading congestion layer").isEmpty());
        View progress = activity.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());

        mMap.moveCamera(new CameraPosition(new LatLng(-33.87, 151.21), 13, 0, 0));
        idle();
        mServer.release();
        Host.settle();

        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void theNoInternetNoticeFollowsTheConnection() throws Exception {
        MainActivity activity = startLoaded();
        View notice = activity.findViewById(R.id.ll__map__internet_info);

        connection(false);
        assertEquals(View.VISIBLE, notice.getVisibility());

        int requests = mServer.answers().size();
        connection(true);
        assertEquals(View.GONE, notice.getVisibility());
        // Reconnecting reloads the feeds, seen as four new requests.
        Host.await(() -> mServer.answers().size() >= requests + 4);
    }

    /**
     * Marks Wi-Fi connected or disconnected, removes mobile network info, broadcasts the
     * connectivity change and idles so the activity has reacted before the caller asserts.
     */
    private void connection(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void withoutIncidentOverlaysNeitherTheMenuNorTheLegendOfferIncidents() throws Exception {
        MainActivity activity = start(false);
        // Without overlays, only the congestion line is drawn.
        Host.await(() -> mMap.shown(Polyline.class).size() == 1);

        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.btn_show_hide).isVisible());
        activity.showFragment(R.id.frag__legend);
        Host.shown(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.legend_incident_icons).getVisibility());
        // The incident points feed is never successfully fetched for this source.
        assertFalse(mServer.answers().contains("200 /incident_overlays_points_geo.json"));
    }

    @Test
    public void theLegendShowsTheIncidentIconsWithIncidentOverlays() throws Exception {
        MainActivity activity = start(true);
        activity.showFragment(R.id.frag__legend);
        Host.shown(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.legend_incident_icons).getVisibility());
    }
}
