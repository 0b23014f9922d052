/*
 * Base type for one decoded beacon reading: the real-beacon constructor checks the protocol
 * against the data source for the beacon's uuid, then reads the id and looks up its site. It
 * throws a BeaconMessageException subtype when the source, protocol or site is not found.
 * Subclasses supply the protocol numbers, id decoding, text, priority and speak rules. The base
 * supplies bit extraction, staleness, travel-direction matching and an ordering by distance, then
 * priority, then recency. A second constructor builds beacons without raw data from a given id and
 * detection time.
 */
package au.gov.sa.addinsight.messages;

import android.text.TextUtils;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.InvalidBeaconException;
import au.gov.sa.addinsight.exceptions.MismatchedBeaconProtocolException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.exceptions.MissingSiteException;
import au.gov.sa.addinsight.model.DataSource;
import au.gov.sa.addinsight.model.beacon.BitRange;
import au.gov.sa.addinsight.model.beacon.Direction;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.utils.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public abstract class BeaconMessage implements Comparable<BeaconMessage> {

    protected static final int DEFAULT_REPEAT_EXPIRY = 120;
    /**
     * Seconds, compared against DateUtil.getCurrentTimeInSeconds in isBeaconStale.
     */
    protected static final long TIME_UNTIL_STALE = 5;

    protected final BeaconData beaconData;
    protected final int protocolId;
    protected final int currentId;
    protected final Site site;

    private long timeOfLastDetection;

    /**
     * Splits the packed 32-bit value into the upper 16 bits (major) and lower 16 bits (minor),
     * keeping the raw value for bit-range parsing.
     */
    public static class BeaconData {
        public final int major;
        public final int minor;
        public final long data;
        public final double distance;
        public final String uuid;

        public BeaconData(long data, double distance, String uuid) {
            // For example data 0x12345 (74565) gives major 1 and minor 0x12345 - 0x10000 = 0x2345
            // (9029).
            major = (int) (data >> 16);
            minor = (int) (data - (major << 16));
            this.data = data;
            this.distance = distance;
            this.uuid = uuid;
        }

        @Override
        public String toString() {
            return "{mjr:" + major + ", mnr:" + minor + ", dist:" + (int) distance + ", uuid:'" + uuid + "'}";
        }
    }

    protected BeaconMessage(BeaconData beaconData) throws BeaconMessageException {
        this.beaconData = beaconData;
        // The order matters: the protocol is checked first so an unmatched beacon fails before any
        // id decoding, and currentId must be set before parseSite, which reads that field.
        protocolId = parseProtocol();
        currentId = parseCurrentId();
        site = parseSite();
        // Detection time starts at construction, so a fresh message is never stale until
        // TIME_UNTIL_STALE seconds pass.
        timeOfLastDetection = DateUtil.getCurrentTimeInSeconds();
    }

    protected BeaconMessage(int currentId, long timeOfLastDetection) throws BeaconMessageException {
        // Used for fake beacons, which have no beacon data.
        beaconData = null;
        // With no raw data, the protocol cannot be read from bits, so the subclass's expected ID
        // is taken as is.
        protocolId = getProtocolId();
        this.currentId = currentId;
        site = parseSite();
        this.timeOfLastDetection = timeOfLastDetection;
    }

    protected abstract int parseCurrentId();
    protected abstract int getProtocolId();
    protected abstract int getProtocolVersion();
    protected abstract int parseProtocolId();
    public abstract String getMessage();
    /**
     * @return The priority of this message type; lower values sort first.
     */
    protected abstract int getPriority();

    public abstract boolean shouldSpeak(Site previousSite) throws MissingBeaconDataException;
    public abstract void setExpiry();

    /**
     * Reads from beaconData.data, so it is only usable for messages built from real beacon data.
     */
    protected int getBits(BitRange bitRange) {
        return BeaconMessages.safeLongToInt(BeaconMessages.getBits(bitRange, beaconData.data));
    }

    protected int parseProtocol() throws BeaconMessageException {
        DataSource dataSource = Addinsight.getRepo().getDataSourceDetails(beaconData.uuid);
        if (dataSource == null) {
            throw new InvalidBeaconException("Cannot find valid data source details for beacon's uuid (%s)", beaconData);
        }

        // The data source maps each uuid to the protocol version it carries; a subclass for
        // another version is rejected here so another subclass can be tried.
        if (dataSource.uuids.get(beaconData.uuid) != getProtocolVersion()) {
            throw new MismatchedBeaconProtocolException("Beacon format does not match this protocol: mismatched protocol version numbers (%s)", beaconData);
        }
        if (parseProtocolId() != getProtocolId()) {
            throw new MismatchedBeaconProtocolException("Beacon format does not match this protocol: mismatched protocol ID numbers (%s)", beaconData);
        }
        return getProtocolId();
    }

    protected Site parseSite() throws MissingBeaconDataException {
        // A site table that has not loaded yet raises MissingBeaconDataException, kept apart from
        // MissingSiteException, which means loaded data has no site for this id.
        if (!Addinsight.getRepo().getSiteDao(getUuid()).hasData()) {
            throw new MissingBeaconDataException("Cannot determine site for beacon id (%d) because data has not loaded (%s)", currentId, beaconData);
        }

        Site site = Addinsight.getRepo().getSiteDao(getUuid()).get(currentId);
        if (site == null) {
            throw new MissingSiteException("Could not find site for beacon id (%d), (%s).", currentId, beaconData);
        }
        return site;
    }

    public String getUuid() {
        return beaconData != null ? beaconData.uuid : null;
    }

    public Site getSite() {
        return site;
    }

    public BeaconData getBeaconData() {
        return beaconData;
    }

    public long getTimeSinceLastDetection() {
        return DateUtil.getCurrentTimeInSeconds() - timeOfLastDetection;
    }

    public boolean isBeaconStale() {
        // For example, detected at second 100, the message becomes stale at second 105 (105 - 100
        // >= 5).
        return (DateUtil.getCurrentTimeInSeconds() - timeOfLastDetection >= TIME_UNTIL_STALE);
    }

    /**
     * @return A list of directions (normally a single direction but could be multiple in the event of A<>B direction)
     *         which the user is currently travelling to reach this site from the previous site. If no previous site
     *         was provided, a list containing only none is returned.
     */
    protected List<Direction> getUserDirection(Site previousSite) {
        // Without a previous site no path can be worked out, so None is returned, which only
        // messages that list None as applicable will match.
        if (previousSite == null) {
            Timber.d("Cannot determine user travel direction: previous site is null");
            return Collections.singletonList(Direction.None);
        }
        List<Direction> directionsToSite = previousSite.getDirectionsToSite(site);
        Timber.v("Currently travelling %s", TextUtils.join(" > ", directionsToSite));
        return directionsToSite;
    }

    /**
     * @return True if the user's direction matches one of the provided directions; false otherwise.
     */
    protected boolean isHeadingInDirection(List<Direction> userDirections, List<Direction> applicableDirections) {
        if (applicableDirections == null || applicableDirections.isEmpty()) {
            Timber.d("Not heading in direction: no applicable directions provided?");
            return false;
        }

        // An empty direction list is treated as None, the same as when no previous site is known.
        if (userDirections.isEmpty()) {
            userDirections = Collections.singletonList(Direction.None);
        }
        // The intersection is taken on a copy because the input may be an immutable singleton list
        // and must not be changed for the caller.
        List<Direction> commonDirections = new ArrayList<>(userDirections);
        commonDirections.retainAll(applicableDirections);
        Timber.d("Travelling in applicable direction: %s (user direction: %s, applicable directions: %s)", !commonDirections.isEmpty() ? "YES" : "NO",
                TextUtils.join(", ", userDirections), TextUtils.join(", ", applicableDirections));
        return !commonDirections.isEmpty();
    }

    @Override
    public int compareTo(BeaconMessage other) {
        // Compare distance
        int compared = 0;
        // Fake beacons have no distance, so for them ordering falls through to priority and then
        // recency.
        if (this.beaconData != null && other.beaconData != null) {
            // note that the fake discovered beacons have no data at all, so make this safe
            compared = Double.valueOf(beaconData.distance).compareTo(other.beaconData.distance);
        }

        // Compare priority
        if (compared == 0) {
            compared = Integer.valueOf(getPriority()).compareTo(other.getPriority());
        }

        // Compare time
        if (compared == 0) {
            // A smaller time since last detection sorts first, so at equal distance and priority
            // the more recently seen beacon comes first.
            compared = Long.valueOf(getTimeSinceLastDetection()).compareTo(other.getTimeSinceLastDetection());
        }
        return compared;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        // Any BeaconMessage subclass can compare equal, so two protocol types with the same id are
        // treated as the same message.
        if (!BeaconMessage.class.isAssignableFrom(other.getClass())) {
            return false;
        }
        final BeaconMessage otherBeaconMessage = (BeaconMessage) other;
        boolean thisSiteNull = this.site == null;
        boolean thatSiteNull = otherBeaconMessage.site == null;
        boolean sameIds = this.currentId == otherBeaconMessage.currentId;
        // Site identity is not compared, only whether both sites are null or both are non-null;
        // equality thus rests mainly on currentId.
        boolean sameSite = (thisSiteNull && thatSiteNull) || (!thisSiteNull && !thatSiteNull);
        return sameIds && sameSite;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Hashes currentId alone, which agrees with equals because equal messages always share
        // currentId.
        hash = 37 * hash + this.currentId;
        return hash;
    }
}
