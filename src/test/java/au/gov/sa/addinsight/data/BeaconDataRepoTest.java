/*
 * Exercises the shared BeaconDataRepo under Robolectric. Each test points the cached data source
 * list at a DataServer that serves files from a temporary folder, calls load, then polls until the
 * wanted DAOs report data. The first test checks what is fetched, answered and written to the
 * cache directory for source 4. The second checks that, with the server closed, sites come from
 * the cache while delay codes and travel times still load. The third checks that a new last known
 * location causes exactly one more reload.
 */
package au.gov.sa.addinsight.data;

import static au.gov.sa.addinsight.Host.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.Feeds;
import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.settings.Settings;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconDataRepoTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Taken from Addinsight.getRepo() when the test object is built, so every test acts on that
     * one repository instance.
     */
    private final BeaconDataRepo mRepo = Addinsight.getRepo();
    private DataServer mServer;

    /**
     * Closes the server only if the test opened one; the third test never does.
     */
    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.close();
        }
    }

    /**
     * Builds a one-feature sites document with the given AndroidName, site Id 101 and BeaconIndex
     * 1, at coordinates [149.13, -35.265] (GeoJSON order: longitude, then latitude).
     */
    static String sites(String name) {
        return "{\"features\": [{\"geometry\": {\"coordinates\": [149.13, -35.265]},"
                + " \"properties\": {\"Id\": 101, \"AndroidName\": \"" + name + "\", \"BeaconIndex\": 1, \"Number\": 1}}]}";
    }

    /** Asks for data only once the data source list has arrived: asking earlier finds no source yet. */
    private void awaitData(BooleanSupplier loaded) throws InterruptedException {
        Host.await(() -> mRepo.getDataSourceDetails(4) != null && loaded.getAsBoolean());
    }

    /**
     * The temporary folder is the DataServer's root, so a file written here is served at "/" plus
     * its name.
     */
    private Path served(String file, String text) throws IOException {
        Path path = mFolder.getRoot().toPath().resolve(file);
        Feeds.write(path, text);
        return path;
    }

    @Test
    public void loadsTheDetectedSourceFromTheServerAndCachesItsStaticFiles() throws Exception {
        mServer = new DataServer(mFolder.getRoot().toPath());
        served("sites_prop_geo.json", sites("Served Avenue"));
        served("sites_broadcasts.json", "[{\"SiteId\": 101}]");
        // Points the cached source list at this server, so load finds source 4 and fetches its
        // files from here.
        Feeds.cacheDataSourceList(mServer.url());

        mRepo.load(app());
        // asked for before the list arrives, the source is not yet there and is not spoilt
        assertFalse(mRepo.getSiteDao(null).hasData());
        awaitData(() -> mRepo.getSiteDao(null).hasData() && mRepo.getSiteBroadcastDao(null).hasData());

        assertArrayEquals(new Integer[]{4}, Settings.getAllDataSourcesDetected());
        assertEquals("Served Avenue", mRepo.getSiteDao(null).get(1).getName());
        assertEquals("Test, ACT (Default)", mRepo.getActiveDataSourceDescriptions()[0]);
        // The served file is answered 200, and incident_types.json, never written, is answered 404
        // without stopping the load.
        assertTrue(mServer.answers().contains("200 /sites_broadcasts.json"));
        assertTrue(mServer.answers().contains("404 /incident_types.json"));
        // The cache directory is named after the source id; only the sites file is written there,
        // not the broadcasts file even though it was served.
        File cache = new File(app().getCacheDir(), "4");
        assertTrue(new File(cache, "sites_prop_geo.json").exists());
        assertFalse(new File(cache, "sites_broadcasts.json").exists());
    }

    @Test
    public void withoutTheServerUsesTheCacheThenTheBundledCopies() throws Exception {
        mServer = new DataServer(mFolder.getRoot().toPath());
        // Closing the server at once leaves a URL that nothing answers, so load cannot fetch from
        // it.
        mServer.close();
        Feeds.cacheDataSourceList(mServer.url());
        // Seeds the cache at the same path the first test shows the repo writing to.
        Feeds.write(new File(app().getCacheDir(), "4/sites_prop_geo.json").toPath(), sites("Cached Avenue"));

        mRepo.load(app());
        awaitData(() -> mRepo.getSiteDao(null).hasData() && mRepo.getDelayCodeDao(null).hasData()
                && mRepo.getTravelTimeDao(null).hasData());

        assertEquals("Cached Avenue", mRepo.getSiteDao(null).get(1).getName());
        // These 8 delay codes arrive with neither the server nor a cached file for them.
        assertEquals(8, mRepo.getDelayCodeDao(null).getAll().size());
        assertFalse(mRepo.getSiteBroadcastDao(null).hasData());
    }

    @Test
    public void aChangedLocationReloadsTheRepository() throws Exception {
        awaitData(() -> mRepo.getSiteDao(null).hasData());
        awaitData(() -> mRepo.getSiteDao(null).hasData());
        // Counts the reload log lines already written, so the assertion measures only the reload
        // caused by the new location.
        int reloads = Host.logLines("locations found").size();

        Settings.setLastKnownLocation(new LatLng(-35.3, 149.1));
        // Runs the pending work so the reload triggered by the location change has happened before
        // the count.
        Host.idle();

        assertEquals(reloads + 1, Host.logLines("locations found").size());
    }
}
