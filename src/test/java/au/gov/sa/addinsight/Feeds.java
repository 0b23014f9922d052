package au.gov.sa.addinsight;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Writes the data files a run serves through the stand-in data server: the data source list that
 * the app keeps in its cache, naming the server, and fresh map feeds for data source 4.
 */
public final class Feeds {

    /** The iBeacon UUID of data source 4, as in the bundled data source list. */
    public static final String UUID = "a1b2c3d4-0000-4000-8000-000000000004";

    private Feeds() {
    }

    public static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The data source list the app last fetched, naming the server as the source's url. */
    public static void cacheDataSourceList(String url) throws IOException {
        cacheDataSourceList(url, true);
    }

    public static void cacheDataSourceList(String url, boolean incidentOverlays) throws IOException {
        write(new File(Host.app().getCacheDir(), "data_sources.json").toPath(), "[{\"id\": 4, \"url\": \"" + url + "\","
                + " \"beacon_uuids\": {\"" + UUID + "\": 3}, \"incident_overlays\": " + incidentOverlays + ","
                + " \"bbox\": [148.76, -35.92, 149.40, -35.12], \"owner\": \"Test\", \"state\": \"ACT\"}]");
    }

    private static String feature(String geometry, String coordinates, String properties) {
        return "{\"type\": \"Feature\", \"geometry\": {\"type\": \"" + geometry + "\", \"coordinates\": " + coordinates
                + "}, \"properties\": {" + properties + "}}";
    }

    private static String collection(String... features) {
        return "{\"type\": \"FeatureCollection\", \"features\": [" + String.join(", ", features) + "]}";
    }

    /**
     * One congested link, three collisions within a kilometre with one breakdown apart from them,
     * roadworks along a line and a closed area, all in the middle of Canberra.
     */
    public static void writeMapFeeds(Path folder) throws IOException {
        String now = Instant.now().minus(1, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();
        write(folder.resolve("links_congested_prop_stats_geo.json"), collection(feature("LineString",
                "[[149.1300, -35.2700], [149.1300, -35.2800], [149.1310, -35.2900]]",
                "\"Id\": 7, \"Score\": 3, \"Closed\": false, \"Name\": \"Northbourne Avenue\", \"Direction\": \"Southbound\","
                        + " \"Congestion\": 80, \"IntervalStart\": \"" + now + "\", \"ExcessDelay\": 300, \"TT\": 720")));
        String collision = "\"Type\": \"Collision\", \"Description\": \"Two cars\"";
        write(folder.resolve("incident_overlays_points_geo.json"), collection(
                feature("Point", "[149.1280, -35.2810]", collision),
                feature("Point", "[149.1330, -35.2840]", collision),
                feature("Point", "[149.1300, -35.2860]", collision),
                feature("Point", "[149.1100, -35.3000]", "\"Type\": \"Breakdown\", \"Description\": \"Truck\"")));
        write(folder.resolve("incident_overlays_polylines_geo.json"), collection(feature("LineString",
                "[[149.1200, -35.2750], [149.1250, -35.2750]]", "\"Type\": \"Roadworks\", \"Description\": \"Lane closed\"")));
        write(folder.resolve("incident_overlays_polygons_geo.json"), collection(feature("Polygon",
                "[[[149.1350, -35.2850], [149.1400, -35.2850], [149.1400, -35.2900], [149.1350, -35.2850]]]",
                "\"Type\": \"Road Closure\", \"Description\": \"Event closure\"")));
    }
}
