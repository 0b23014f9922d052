/*
 * Checks CachedDataLoader against a local DataServer serving from a temporary folder: conditional
 * requests with ETags, a restart after stop, and falling back to the disk cache when the body
 * fails to parse. Each result the listener gets is appended to mResults, and load(count) waits
 * until that many results have arrived, so callers pass running totals. The loader's cache file
 * lives in the app cache directory at 4/incident_types.json.
 */
package au.gov.sa.addinsight.net;

import static au.gov.sa.addinsight.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.model.beacon.IncidentCategory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class CachedDataLoaderTest {

    private static final String FILE = "incident_types.json";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private DataServer mServer;
    private final List<Map<Integer, IncidentCategory>> mResults = new ArrayList<>();
    private CachedDataLoader<Map<Integer, IncidentCategory>> mLoader;

    @Before
    public void setUp() throws Exception {
        mServer = new DataServer(mFolder.getRoot().toPath());
        // The URL fetches the file from the server root, while the cached copy sits under a 4/
        // subfolder.
        mLoader = new CachedDataLoader<>(FILE, new IncidentCategory.IncidentCategoryFactory(), FILE, mServer.url() + FILE, "4/" + FILE);
        mLoader.setListener(mResults::add);
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /**
     * count is the total expected so far, not the number this call adds; a second load passes 2.
     */
    private void load(int count) throws InterruptedException {
        mLoader.start(app());
        Host.await(() -> mResults.size() == count);
    }

    private static void write(Path file, String text) throws Exception {
        // Creates the parent first so the nested cache path can be written.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aSecondLoadSendsTheETagAndKeepsItsDataOnNotModified() throws Exception {
        write(mFolder.getRoot().toPath().resolve(FILE), "[{\"Id\": 1, \"Name\": \"Served\"}]");

        load(1);
        load(2);

        // The server records each answer, so the second request must have been conditional and got
        // 304.
        assertEquals(Arrays.asList("200 /" + FILE, "304 /" + FILE), mServer.answers());
        assertEquals("Served", mResults.get(0).get(1).name);
        // On 304 the loader hands back the same map object rather than parsing again.
        assertSame(mResults.get(0), mResults.get(1));
    }

    @Test
    public void aLoadStartedAgainRightAfterAStopSavesItsData() throws Exception {
        write(mFolder.getRoot().toPath().resolve(FILE), "[{\"Id\": 1, \"Name\": \"Served\"}]");

        mLoader.start(app());
        // Stopping straight after start must not keep a new start from finishing and writing its
        // cache file.
        mLoader.stop();
        load(1);

        assertEquals("Served", mResults.get(0).get(1).name);
        assertTrue(new File(app().getCacheDir(), "4/" + FILE).exists());
    }

    @Test
    public void aMalformedBodyFallsBackToTheCacheAndLeavesIt() throws Exception {
        // The served body stops midway through an object, so parsing fails.
        write(mFolder.getRoot().toPath().resolve(FILE), "[{\"Id\": 1, \"Name\": ");
        Path cache = new File(app().getCacheDir(), "4/" + FILE).toPath();
        write(cache, "[{\"Id\": 1, \"Name\": \"Cached\"}]");

        load(1);

        assertEquals("Cached", mResults.get(0).get(1).name);
        // The cache file is left exactly as written, so a bad download does not replace it.
        assertEquals("[{\"Id\": 1, \"Name\": \"Cached\"}]", new String(Files.readAllBytes(cache), StandardCharsets.UTF_8));
    }
}
