/*
 * Turns an AltBeacon advertisement into a spoken-message object by packing its Major and Minor
 * identifiers into one 32-bit broadcast value and offering it to each message protocol in turn.
 * Protocol constructors read fields back out of that value through getBits. The first constructor
 * that does not reject the data wins. Helpers also pack fields with setBits, build child messages
 * from a multi-message broadcast, and build a random test message from the loaded site, incident
 * category and delay code data.
 */
package au.gov.sa.addinsight.messages;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.InvalidBeaconException;
import au.gov.sa.addinsight.exceptions.MismatchedBeaconProtocolException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.exceptions.MissingSiteException;
import au.gov.sa.addinsight.model.beacon.BitRange;
import au.gov.sa.addinsight.model.beacon.DelayCode;
import au.gov.sa.addinsight.model.beacon.IncidentCategory;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.SiteBroadcast;
import au.gov.sa.addinsight.utils.RandomUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;

import timber.log.Timber;

/*
    Beacon identifiers:
      ID 1 is a UUID
      ID 2 is "Major" (upper 16 bits of the broadcast data)
      ID 3 is "Minor" (lower 16 bits of the broadcast data)

    Users of this class should only be interested in creating messages (to be spoken)
 */
public class BeaconMessages {

    /**
     * Order matters: create tries these front to back and returns the first that accepts the data,
     * so a protocol listed earlier wins whenever two would both accept the same bits.
     */
    private static final List<Class<? extends BeaconMessage>> PROTOCOLS = Arrays.asList(
            SiteIdentifierMessage.class,
            IncidentDelayMessage.class,
            MultipleIncidentDelayMessage.class,
            DynamicInformationMessage.class,
            MultipleDynamicInformationMessage.class,
            TravelTimeMessage.class,
            StaticMessage.class
    );

    /**
     * Major fills the upper 16 bits and Minor the lower 16. For example, Major 1 and Minor 2 give
     * (1 << 16) + 2 = 65538.
     */
    protected static long getBroadcastData(Beacon beacon) {
        if(beacon == null) {
            return 0;
        }

        return ((long) Integer.parseInt(beacon.getId2().toString()) << 16)
            + Integer.parseInt(beacon.getId3().toString());
    }

    protected static String getUUID(Beacon beacon) {
        if(beacon == null) {
            return "";
        }

        return beacon.getId1().toString();
    }

    /**
     * A negative distance is replaced by Double.MAX_VALUE, so an unknown range reads as "as far
     * away as possible".
     */
    protected static Double getDistance(Beacon beacon) {
        if(beacon == null || beacon.getDistance() < 0) {
            return Double.MAX_VALUE;
        }

        return beacon.getDistance();
    }

    /**
     * The caller's broadcastData keeps every bit outside the range. data is shifted to
     * bitRange.lower and is not masked to the range's width.
     */
    protected static long setBits(BitRange bitRange, long data, long broadcastData) {
        // clear target bits
        // Then shift data left
        // and combine with existing broadcastData (| OR)
        for(int i = bitRange.lower; i <= bitRange.upper; i++) {
            broadcastData &= ~(1 << i);
        }
        return (data << bitRange.lower) | broadcastData;
    }

    /**
     * Keeps bits lower..upper and returns them shifted down to start at bit 0. For range (28, 17)
     * the mask keeps the low 29 bits and the shift by 17 leaves a 12-bit value.
     */
    protected static long getBits(BitRange bitRange, long broadcastData) {
        long remaining = broadcastData;

        // mask specified bits
        // then shift result right
        long bitMask = (1L << (bitRange.upper + 1L) ) - 1L;  // lowest upper+1 bits, all set to 1
        remaining = (remaining & bitMask) >>> bitRange.lower;

        return remaining;
    }


    /**
     * Returns null for a null beacon and passes no other checks.
     */
    public static BeaconMessage.BeaconData parseBeaconData(Beacon beacon) {
        if(beacon == null) {
            return null;
        }

        return new BeaconMessage.BeaconData(
                getBroadcastData(beacon),
                getDistance(beacon),
                getUUID(beacon)
            );
    }

    public static BeaconMessage create(Beacon beacon) throws BeaconMessageException {
        return create(parseBeaconData(beacon));
    }

    /**
     * Each candidate is built through its (BeaconData) constructor by reflection, so every class
     * in PROTOCOLS must declare one.
     */
    public static BeaconMessage create(BeaconMessage.BeaconData beaconData) throws BeaconMessageException {
        // try each protocol in turn until one accepts the data
        for(Class<? extends BeaconMessage> messageType : PROTOCOLS) {
            try {
                return messageType.getDeclaredConstructor(BeaconMessage.BeaconData.class)
                        .newInstance(beaconData);
            } catch(InvocationTargetException ex) {
                // A protocol mismatch only means "try the next class". Any other
                // BeaconMessageException from a constructor is real bad data and stops the search.
                if(ex.getCause() instanceof MismatchedBeaconProtocolException) {
                    Timber.d("Beacon message is not of protocol %s", messageType.getSimpleName());
                } else if (ex.getCause() instanceof BeaconMessageException) {
                    throw (BeaconMessageException) ex.getCause();
                } else {
                    throw new BeaconMessageException(ex);
                }
            } catch(Exception ex) {
                Timber.d(ex, "Exception thrown due to reflection? Continuing BeaconMessage create attempt");
            }
        }

        // Reached only when every protocol rejected the data or could not be instantiated.
        throw new InvalidBeaconException("Failed to instantiate beacon message (%s)", beaconData);
    }

    /**
     * Picks the child message class from the runtime type of the broadcast item. Any other item
     * type is rejected with InvalidBeaconException.
     */
    public static SingleMessage createChild(MultipleMessage beaconMessage, SiteBroadcast.Message item) throws BeaconMessageException {
        if(item instanceof SiteBroadcast.Incident) {
            return new IncidentDelayMessage(beaconMessage, (SiteBroadcast.Incident) item);
        } else if(item instanceof SiteBroadcast.Info) {
            return new DynamicInformationMessage(beaconMessage, (SiteBroadcast.Info) item);
        } else if(item instanceof SiteBroadcast.TravelTime) {
            return new TravelTimeMessage(beaconMessage, (SiteBroadcast.TravelTime) item);
        }

        throw new InvalidBeaconException("Failed to instantiate child beacon messageData (%s) for parent (%s)", item, beaconMessage);
    }

    /**
     * The three loaded-data checks run before any random pick, so an empty repository fails with a
     * specific message instead of a null from RandomUtil.
     */
    public static BeaconMessage createTestMessage() throws BeaconMessageException {
        if(!Addinsight.getRepo().getSiteDao(null).hasData()) {
            throw new MissingSiteException("Necessary message data has not loaded yet (sites)");
        }
        if(!Addinsight.getRepo().getIncidentCategoryDao(null).hasData()) {
            throw new MissingBeaconDataException("Necessary message data has not loaded yet (incident categories)");
        }
        if(!Addinsight.getRepo().getDelayCodeDao(null).hasData()) {
            throw new MissingBeaconDataException("Necessary message data has not loaded yet (delay codes)");
        }

        Site site = RandomUtil.getRandomFrom(Addinsight.getRepo().getSiteDao(null).getAll());
        if(site == null) {
            throw new MissingSiteException("Could not find valid random site");
        }

        // The target is drawn from all sites except the one with the current site's beacon index,
        // so current and target differ.
        Site targetSite = RandomUtil.getRandomExcluding(site.getBeaconIndex(), Addinsight.getRepo().getSiteDao(null).getAll());
        if(targetSite == null) {
            throw new MissingSiteException("Could not find valid random target site for current site (%s)", site);
        }

        IncidentCategory incidentCat = RandomUtil.getRandomFrom(Addinsight.getRepo().getIncidentCategoryDao(null).getAll());
        if(incidentCat == null) {
            throw new MissingBeaconDataException("Could not find valid random incident category");
        }

        DelayCode delayCode = RandomUtil.getRandomFrom(Addinsight.getRepo().getDelayCodeDao(null).getAll());
        if(delayCode == null) {
            throw new MissingBeaconDataException("Could not find valid random delay code");
        }

        return new TestMessage(site.getBeaconIndex(), targetSite.getBeaconIndex(), incidentCat.id, delayCode.id);
    }

    /**
     * Clamps instead of truncating. For example, 5,000,000,000 becomes 2,147,483,647 rather than
     * wrapping to a negative int.
     */
    public static int safeLongToInt(long l) {
        return (int) Math.max(Math.min(Integer.MAX_VALUE, l), Integer.MIN_VALUE);
    }

    // Incident delay message built from random site, category and delay code data
    static class TestMessage extends IncidentDelayMessage {
        static final int MESSAGE_PRIORITY = 5;

        /**
         * Each field is packed into its own zeroed value and the results are added. Adding matches
         * OR-ing only while the bit ranges do not overlap. The distance is 0.0 and the UUID is
         * "test-beacon".
         */
        TestMessage(int site, int targetSite, int incidentTypeId, int delayCodeId) throws BeaconMessageException {
            super(new BeaconMessage.BeaconData(
                    BeaconMessages.setBits(PROTOCOL_ID_BIT_RANGE, PROTOCOL_ID, 0)
                            + BeaconMessages.setBits(CURRENT_ID_BIT_RANGE, site, 0)
                            + BeaconMessages.setBits(TARGET_ID_BIT_RANGE, targetSite, 0)
                            + BeaconMessages.setBits(INCIDENT_TYPE_ID_BIT_RANGE, incidentTypeId, 0)
                            + BeaconMessages.setBits(DELAY_CODE_ID_BIT_RANGE, delayCodeId, 0)
                    , 0.0, "test-beacon"));
        }

        @Override
        public String toString() {
            return "Test:{ " +
                    ", site:" + site +
                    ", target:" + targetSite +
                    ", delay:" + delayCodeId +
                    ", advert:" + beaconData +
                            " }";
        }

        @Override
        protected int getPriority() {
            return MESSAGE_PRIORITY;
        }

        /**
         * Reports the incident protocol regardless of the encoded bits.
         */
        @Override
        protected int parseProtocol() throws BeaconMessageException {
            return PROTOCOL_ID;
        }
    }
}
