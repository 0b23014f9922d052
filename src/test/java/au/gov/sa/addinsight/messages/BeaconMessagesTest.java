/*
 * Checks how raw beacon values become BeaconMessage subclasses, how messages order when several
 * are seen, and when each one may speak. The static helpers pack site, target, type, delay and
 * similar fields into a long at fixed bit offsets, and message() hands that value, a distance and
 * the shared UUID to BeaconMessages.create. Every test relies on the app-wide repository having
 * loaded site, delay code, incident category, information message and travel time data, which
 * setUp waits for. Settings are changed partway through tests and left as set, so the order of
 * steps within a test matters.
 */
package au.gov.sa.addinsight.messages;

import static au.gov.sa.addinsight.Feeds.UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.Feeds;
import au.gov.sa.addinsight.Host;
import au.gov.sa.addinsight.data.BeaconDataRepo;
import au.gov.sa.addinsight.exceptions.MissingSiteException;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.settings.setting.Navigation;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DataServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconMessagesTest {

    /**
     * The repository is shared across the app, so the data setUp waits for is the data create()
     * decodes against.
     */
    private final BeaconDataRepo mRepo = Addinsight.getRepo();
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Each decode below looks up sites and codes, so all five DAOs must hold data before any
        // test runs.
        Host.await(() -> mRepo.getDataSourceDetails(4) != null && mRepo.getSiteDao(UUID).hasData()
                && mRepo.getDelayCodeDao(UUID).hasData() && mRepo.getIncidentCategoryDao(UUID).hasData()
                && mRepo.getInformationMessageDao(UUID).hasData() && mRepo.getTravelTimeDao(UUID).hasData());
    }

    static BeaconMessage message(long data, double distance) throws Exception {
        return BeaconMessages.create(new BeaconMessage.BeaconData(data, distance, UUID));
    }

    /**
     * The site number sits from bit 19 up with every lower bit zero; siteIdentifier(1) is 1 << 19
     * = 524288.
     */
    public static long siteIdentifier(int site) {
        return (long) site << 19;
    }

    /**
     * Fields stay apart while target is under 4096, type under 16 and delay under 8; incident(2,
     * 3, 2, 1) is 1048576 + 384 + 16 + 1 = 1048977.
     */
    public static long incident(int site, int target, int type, int delay) {
        return (long) site << 19 | target << 7 | type << 3 | delay;
    }

    static long information(int site, int direction, int broadcastId) {
        // Puts 5 from bit 29, the site from bit 17, the direction from bit 13 and the broadcast id
        // in the low 13 bits; information(2, 5, 1) is 2684354560 + 262144 + 40960 + 1 =
        // 2684657665.
        return 5L << 29 | (long) site << 17 | direction << 13 | broadcastId;
    }

    static long travelTime(int site, int direction, int... codes) {
        // Reads exactly three codes, five bits each, under a two-bit direction at bit 15; passing
        // fewer than three codes throws ArrayIndexOutOfBoundsException.
        return 6L << 29 | (long) site << 17 | direction << 15 | codes[0] << 10 | codes[1] << 5 | codes[2];
    }

    @Test
    public void eachProtocolDecodesToItsMessageAndText() throws Exception {
        BeaconMessage site = message(siteIdentifier(1), 1);
        assertEquals(SiteIdentifierMessage.class, site.getClass());
        assertEquals("Northbourne Avenue", site.getSite().getName());

        BeaconMessage crash = message(incident(2, 3, 2, 1), 1);
        assertEquals(IncidentDelayMessage.class, crash.getClass());
        assertEquals("Traffic Alert; Crash; 3 km Southwest of your current location; approaching Adelaide Avenue;"
                + " expect 5 to 10 minutes extra delay", crash.getMessage());
        // Delay code 7 gives the open-ended top band instead of a range.
        assertTrue(message(incident(2, 3, 2, 7), 1).getMessage().endsWith("; expect more than 60 minutes extra delay"));

        // The value with 4 from bit 29 and 3 in bits 5 upward decodes to the multiple-incident
        // kind.
        assertEquals(MultipleIncidentDelayMessage.class, message(4L << 29 | 2L << 17 | 3 << 5 | 1, 1).getClass());

        BeaconMessage info = message(information(2, 5, 1), 1);
        assertEquals(DynamicInformationMessage.class, info.getClass());
        assertEquals("Roadworks ahead\u2014expect lane closures", info.getMessage());
        // Direction 15 with broadcast 0 gives the multiple form of the information message.
        assertEquals(MultipleDynamicInformationMessage.class, message(information(2, 15, 0), 1).getClass());

        BeaconMessage times = message(travelTime(1, 2, 8, 12, 0), 1);
        assertEquals(TravelTimeMessage.class, times.getClass());
        // Codes 8 and 12 are spoken as 8 and 14 minutes, so the spoken time is not always the raw
        // code.
        assertEquals("Addinsight Travel Times; City; 8 minutes\u2014Parliament House; 14 minutes", times.getMessage());

        BeaconMessage fixed = message(7L << 29 | 9, 1);
        assertEquals(StaticMessage.class, fixed.getClass());
        // A static message decodes to a type but carries no text.
        assertNull(fixed.getMessage());

        // An unknown site number fails inside create() itself, before any text is built.
        assertThrows(MissingSiteException.class, () -> message(incident(99, 3, 2, 1), 1));
    }

    @Test
    public void theClosestBeaconIsTheNearestThenTheMostImportant() throws Exception {
        BeaconMessage near = message(information(2, 5, 1), 2);
        BeaconMessage far = message(incident(2, 3, 2, 1), 10);
        // Distance is compared first: the information message at 2 comes before the incident at
        // 10.
        assertSame(near, Collections.min(Arrays.asList(far, near)));

        BeaconMessage crash = message(incident(2, 3, 2, 1), 2);
        BeaconMessage site = message(siteIdentifier(1), 2);
        // At equal distance the incident comes before both the site identifier and the information
        // message.
        assertSame(crash, Collections.min(Arrays.asList(site, near, crash)));
    }

    @Test
    public void anAlertIsSpokenOnlyWhenItsRulesAllow() throws Exception {
        Site from = message(siteIdentifier(1), 1).getSite();
        // Under the default settings, before navigation mode is set to NORMAL, this incident is
        // not spoken.
        assertFalse(message(incident(2, 3, 1, 1), 1).shouldSpeak(from));

        Settings.setNavigationMode(Navigation.Mode.NORMAL);
        assertTrue(message(incident(2, 3, 2, 1), 1).shouldSpeak(from));
        // With a null origin site the message stays silent.
        assertFalse(message(incident(2, 3, 3, 1), 1).shouldSpeak(null));
        // heading away from the target, and information for the other direction
        assertFalse(message(incident(2, 1, 4, 1), 1).shouldSpeak(from));
        assertFalse(message(information(2, 1, 1), 1).shouldSpeak(from));
        assertTrue(message(information(2, 5, 1), 1).shouldSpeak(from));

        // A freshly created message with the same value is silenced after this, so expiry is kept
        // outside the single message object.
        message(incident(2, 3, 5, 1), 1).setExpiry();
        assertFalse(message(incident(2, 3, 5, 1), 1).shouldSpeak(from));

        Settings.setIncidentMessagesEnabled(false);
        assertFalse(message(incident(2, 3, 6, 1), 1).shouldSpeak(from));
        Settings.setIncidentMessagesEnabled(true);
        // With a 900-second floor, delay code 2 falls short and code 3 is spoken.
        Settings.setMinimumCongestionDelay(900);
        assertFalse(message(incident(2, 3, 2, 2), 1).shouldSpeak(from));
        assertTrue(message(incident(2, 3, 2, 3), 1).shouldSpeak(from));
    }

    @Test
    public void aTestMessageNamesATargetOtherThanItsSite() throws Exception {
        // Run twenty times because each call may build a different message, and every one must
        // name a target other than its own site.
        for (int i = 0; i < 20; i++) {
            IncidentDelayMessage test = (IncidentDelayMessage) BeaconMessages.createTestMessage();
            assertTrue(test.getMessage(), test.getSite() != test.targetSite && test.getMessage().contains("your current location"));
        }
    }

    @Test
    public void aMultipleMessageSpeaksItsSitesBroadcasts() throws Exception {
        // Log times are set to now, cut to whole seconds, so the broadcasts count as current.
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        // Site 102 gets one incident and one information broadcast, served from the temporary
        // folder.
        Feeds.write(mFolder.getRoot().toPath().resolve("sites_broadcasts.json"), "[{\"SiteId\": 102,"
                + " \"Incident\": [{\"LogTime\": \"" + now + "\", \"TargetSiteId\": 103, \"IncidentType\": 5, \"ExcessDelay\": 700}],"
                + " \"Info\": [{\"LogTime\": \"" + now + "\", \"DirectionType\": 0, \"MsgId\": 2}]}]");
        try (DataServer server = new DataServer(mFolder.getRoot().toPath())) {
            // Points the data source list at the local DataServer and reloads the repository so
            // site broadcasts come from it.
            Feeds.cacheDataSourceList(server.url());
            mRepo.load(Host.app());
            Host.await(() -> mRepo.getDataSourceDetails(4) != null && mRepo.getSiteBroadcastDao(UUID).hasData()
                    && mRepo.getSiteDao(UUID).hasData() && mRepo.getInformationMessageDao(UUID).hasData());
            Site from = message(siteIdentifier(1), 1).getSite();
            Settings.setNavigationMode(Navigation.Mode.NORMAL);

            // The same multiple-incident value as in the decode test; its text joins the incident
            // text and the information text with a tilde.
            BeaconMessage multiple = message(4L << 29 | 2L << 17 | 3 << 5 | 1, 1);
            assertTrue(multiple.shouldSpeak(from));
            assertEquals("Traffic Alert; Road closure; 3 km Southwest of your current location; approaching Adelaide Avenue;"
                    + " expect 10 to 15 minutes extra delay~Major event in the city; expect heavy traffic", multiple.getMessage());
            // the same beacon seen again soon after is not checked again
            int checks = Host.logLines("Downloaded Broadcasts").size();
            assertFalse(message(4L << 29 | 2L << 17 | 3 << 5 | 1, 1).shouldSpeak(from));
            assertEquals(checks, Host.logLines("Downloaded Broadcasts").size());
        }
    }
}
