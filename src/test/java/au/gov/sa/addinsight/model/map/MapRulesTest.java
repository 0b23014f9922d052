/*
 * Checks map-layer rules: when a congestion item is drawn, how a feed factory survives parcelling,
 * how region loader ids are formed and traced back, which data sources lie in a view, and how
 * incident type names map to resources. Drawing tests install MapStandIn before initialising Maps
 * and uninstall it in finally, so a failed assertion cannot leave it installed for later tests.
 * Region tests wait for data source 4 in the shared repository before building a MapRegion from
 * it.
 */
package au.gov.sa.addinsight.model.map;

import static au.gov.sa.addinsight.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.model.map.servermapped.ServerMappedIncidentType;
import au.gov.sa.addinsight.utils.MapUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MapStandIn;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /**
     * Builds a one-feature GeoJSON document whose interval began minutesOld minutes ago and parses
     * it with the real factory, so each field goes through the server parsing path; path is
     * spliced in raw and must be a JSON array of longitude, latitude pairs.
     */
    private static v3CongestionItem congestion(int minutesOld, int score, boolean closed, int delaySeconds, String path) throws Exception {
        // Cut to whole seconds so the instant prints in ISO-8601 form without a fraction.
        String start = Instant.now().minus(minutesOld, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();
        String json = "{\"features\": [{\"geometry\": {\"coordinates\": " + path + "}, \"properties\": {\"Id\": 1,"
                + " \"Score\": " + score + ", \"Closed\": " + closed + ", \"Name\": \"A\", \"Direction\": \"B\","
                + " \"IntervalStart\": \"" + start + "\", \"ExcessDelay\": " + delaySeconds + ", \"TT\": 600}}]}";
        // Returns the first parsed item; an empty result array would throw here.
        return new v3CongestionItem.v3CongestionItemFactory().parse(new BufferedReader(new StringReader(json)))[0];
    }

    @Test
    public void congestionIsDrawnOnlyWhenFreshCongestedOrClosedDelayedAndWithAPath() throws Exception {
        MapStandIn standIn = MapStandIn.install(app());
        try {
            MapsInitializer.initialize(app());
            GoogleMap map = standIn.map();
            String path = "[[149.13, -35.27], [149.13, -35.28]]";

            // Baseline: one minute old, score 2, open, 120 s of delay and a two-point path is
            // drawn.
            assertNotNull(congestion(1, 2, false, 120, path).add(map, app()));
            // Each following line changes one field from the baseline: ten minutes old, score 0,
            // zero delay or an empty path is not drawn, while score 0 with the road closed is.
            assertNull(congestion(10, 2, false, 120, path).add(map, app()));
            assertNull(congestion(1, 0, false, 120, path).add(map, app()));
            assertNotNull(congestion(1, 0, true, 120, path).add(map, app()));
            assertNull(congestion(1, 2, false, 0, path).add(map, app()));
            assertNull(congestion(1, 2, false, 120, "[]").add(map, app()));
            // delays round up to whole minutes
            assertEquals(2, congestion(1, 2, false, 61, path).getDelay());
        } finally {
            MapStandIn.uninstall();
        }
    }

    @Test
    public void aPanOverADrawnSegmentKeepsItAndOneWithoutAPathStaysOff() throws Exception {
        MapStandIn standIn = MapStandIn.install(app());
        try {
            MapsInitializer.initialize(app());
            GoogleMap map = standIn.map();
            LatLngBounds view = new LatLngBounds(new LatLng(-35.3, 149.1), new LatLng(-35.25, 149.15));
            // closed, so drawn dark with neither outline nor label
            v3CongestionItem closed = congestion(1, 0, true, 120, "[[149.13, -35.27], [149.13, -35.28]]");
            closed.add(map, app());
            // Snapshot of the polylines after the first draw, compared once the camera has moved.
            List<MapStandIn.Shape> shown = standIn.shown(Polyline.class);

            // A camera change over a view holding the segment must neither add nor remove
            // polylines, and the item with no path must not draw one.
            closed.onCameraPositionChange(view, map, app());
            congestion(1, 2, false, 120, "[]").onCameraPositionChange(view, map, app());

            assertEquals(shown, standIn.shown(Polyline.class));
        } finally {
            MapStandIn.uninstall();
        }
    }

    @Test
    public void aParcelledFeedFactoryKeepsItsLayerAndRegion() throws Exception {
        Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null);
        // Writing and then rewinding to position 0 is needed because createFromParcel reads from
        // the current position.
        Parcel parcel = Parcel.obtain();
        new FeedGeoJsonFactory(FeedGeoJson.LayerType.INCIDENT_POLYGON,
                new MapRegion(Addinsight.getRepo().getDataSourceDetails(4))).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        FeedGeoJson feed = FeedGeoJsonFactory.CREATOR.createFromParcel(parcel)
                .parse(new BufferedReader(new StringReader("{\"type\": \"FeatureCollection\", \"features\": []}")));

        assertEquals(FeedGeoJson.LayerType.INCIDENT_POLYGON, feed.getLayerType());
        assertEquals(4, feed.getRegion().getDataSource().id);
    }

    @Test
    public void loaderIdsAreDistinctPerLayerAndLeadBackToTheRegion() throws Exception {
        Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null);
        MapRegion region = new MapRegion(Addinsight.getRepo().getDataSourceDetails(4));

        HashSet<Integer> ids = new HashSet<>();
        for (FeedGeoJson.LayerType type : FeedGeoJson.LayerType.values()) {
            // One id per layer type plus one congestion loader id; the set size proves that none
            // of them collide.
            ids.add(region.uniqueRegionLayerId(type));
        }
        int congestionId = region.uniqueRegionCongestionLayerLoaderId(1);
        ids.add(congestionId);
        assertEquals(FeedGeoJson.LayerType.values().length + 1, ids.size());
        // getRegionFromUniqueId recovers data source 4 from the congestion id alone.
        assertEquals(4, MapRegion.getRegionFromUniqueId(congestionId).getDataSource().id);
        // An index of 255 must be rejected; any exception type satisfies this.
        assertThrows(Exception.class, () -> region.uniqueRegionCongestionLayerLoaderId(255));
    }

    @Test
    public void theRegionsInViewAreTheDataSourcesWhoseBoxesMeetTheView() throws Exception {
        Host.await(() -> Addinsight.getRepo().getDataSourceDetails(4) != null);

        LatLngBounds city = new LatLngBounds(new LatLng(-35.3, 149.1), new LatLng(-35.25, 149.15));
        LatLngBounds acrossTheEdge = new LatLngBounds(new LatLng(-36.0, 149.3), new LatLng(-35.8, 149.5));
        LatLngBounds sydney = new LatLngBounds(new LatLng(-33.9, 151.1), new LatLng(-33.8, 151.3));
        assertEquals(Collections.singletonList(4), MapUtil.getRegionsInLatLngBounds(city));
        // A view away from the city centre still meets data source 4's box, while the Sydney view
        // meets none.
        assertEquals(Collections.singletonList(4), MapUtil.getRegionsInLatLngBounds(acrossTheEdge));
        assertEquals(Collections.emptyList(), MapUtil.getRegionsInLatLngBounds(sydney));
    }

    @Test
    public void feedTypesMapToTheirIncidentTypesAndColours() {
        ServerMappedIncidentType unknown = ServerMappedIncidentType.UNKNOWN;
        // Matching ignores case, and both an unknown name and null give UNKNOWN.
        assertEquals(ServerMappedIncidentType.ROAD_CLOSURE, unknown.fromString("road CLOSURE"));
        assertEquals(ServerMappedIncidentType.UNKNOWN, unknown.fromString("Meteor"));
        assertEquals(ServerMappedIncidentType.UNKNOWN, unknown.fromString(null));

        ServerMappedIncidentType roadworks = ServerMappedIncidentType.ROADWORKS;
        assertEquals(Arrays.asList(R.string.legend_roadworks, R.drawable.pin_roadworks, R.color.incident__roadworks,
                        R.color.incident_stroke__roadworks, R.color.incident_fill__roadworks),
                Arrays.asList(roadworks.displayNameId(), roadworks.iconDrawableId(), roadworks.colorId(),
                        roadworks.strokeColorId(), roadworks.fillColorId()));
        assertEquals(R.color.incident_stroke__detour, ServerMappedIncidentType.DETOUR.strokeColorId());
        // Detour has its own stroke colour but shares the road-closed pin.
        assertEquals(R.drawable.pin_roadclosed, ServerMappedIncidentType.DETOUR.iconDrawableId());
    }
}
