/*
 * Turns a beacon payload into a spoken traffic incident alert, or builds the same alert from a
 * downloaded site broadcast entry when it is a child of a multiple message. Both constructors fill
 * targetId, incidentTypeId and delayCodeId first and resolve targetSite last, because
 * parseTargetSite reads targetId. shouldSpeak checks the throttle and settings, then checks that
 * the incident-type and delay-code tables are loaded, that the delay meets the user's minimum and
 * that the user is heading toward the target, and finally defers to the superclass. getMessage and
 * getRepeatMessage build the spoken sentence from the incident name, the relative location, the
 * target name and the delay range.
 */
package au.gov.sa.addinsight.messages;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.exceptions.MissingSiteException;
import au.gov.sa.addinsight.model.beacon.BitRange;
import au.gov.sa.addinsight.model.beacon.DelayCode;
import au.gov.sa.addinsight.model.beacon.Direction;
import au.gov.sa.addinsight.model.beacon.IncidentCategory;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.SiteBroadcast;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.StringUtil;

import timber.log.Timber;

public class IncidentDelayMessage extends SingleMessage {

    protected static final int PROTOCOL_ID = 0;

    protected static final int MESSAGE_PRIORITY = 1;
    private static final int PROTOCOL_VERSION = 3;
    /**
     * The five ranges cover bits 31 down to 0 with no gaps: 1 protocol bit, then 12-bit current
     * and target ids (0 to 4095), a 4-bit incident type (0 to 15) and a 3-bit delay code (0 to 7).
     */
    protected static final BitRange PROTOCOL_ID_BIT_RANGE = new BitRange(31, 31);
    protected static final BitRange CURRENT_ID_BIT_RANGE = new BitRange(30, 19);
    protected static final BitRange TARGET_ID_BIT_RANGE = new BitRange(18, 7);
    protected static final BitRange INCIDENT_TYPE_ID_BIT_RANGE = new BitRange(6, 3);
    protected static final BitRange DELAY_CODE_ID_BIT_RANGE = new BitRange(2, 0);

    final int targetId;
    final int incidentTypeId;
    final int delayCodeId;
    final Site targetSite;

    @Override
    protected int getPriority() {
        return MESSAGE_PRIORITY;
    }

    /**
     * Subclasses can override the parse methods, and the overrides run here during construction,
     * so they may use only static data.
     */
    IncidentDelayMessage(BeaconData beaconData) throws BeaconMessageException {
        super(beaconData);
        targetId = parseTargetId();
        incidentTypeId = parseIncidentTypeId();
        delayCodeId = parseDelayCodeId();
        targetSite = parseTargetSite();
    }

    /**
     * The broadcast gives a site id, which is mapped to a beacon index with -1 as the fallback; if
     * the index is non-zero and has no site, parseTargetSite throws. The raw excess delay is
     * turned into a code id by parseDelay.
     */
    protected IncidentDelayMessage(BeaconMessage multipleMessage, SiteBroadcast.Incident defaultData) throws BeaconMessageException {
        super(multipleMessage, defaultData);
        targetId = Addinsight.getRepo().getSiteDao(getUuid()).getBeaconIndex(defaultData.targetId, -1);
        incidentTypeId = defaultData.incidentTypeId;
        delayCodeId = parseDelay(defaultData.excessDelay);
        targetSite = parseTargetSite();
    }

    @Override
    protected int parseCurrentId() {
        return BeaconMessages.safeLongToInt(getBits(CURRENT_ID_BIT_RANGE));
    }

    @Override
    protected int parseProtocolId() {
        return BeaconMessages.safeLongToInt(getBits(PROTOCOL_ID_BIT_RANGE));
    }

    @Override
    protected int getProtocolId() {
        return PROTOCOL_ID;
    }

    @Override
    protected int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    @SuppressWarnings("SameParameterValue")
    protected int parseTargetId() {
        return BeaconMessages.safeLongToInt(getBits(TARGET_ID_BIT_RANGE));
    }

    @SuppressWarnings("SameParameterValue")
    protected int parseIncidentTypeId() {
        return BeaconMessages.safeLongToInt(getBits(INCIDENT_TYPE_ID_BIT_RANGE));
    }

    @SuppressWarnings("SameParameterValue")
    protected int parseDelayCodeId() {
        return BeaconMessages.safeLongToInt(getBits(DELAY_CODE_ID_BIT_RANGE));
    }

    /**
     * Keeps the id of the last code whose minDelay is at most delay and stops at the first larger
     * one, so the result brackets delay only when codes come in ascending minDelay order. For
     * codes (id 1, min 0), (id 2, min 300), (id 3, min 600) and delay 450 it returns 2; for an
     * empty table or a delay below every minimum it returns 0.
     */
    protected int parseDelay(int delay) {
        int delayID = 0;
        DelayCode[] delays = Addinsight.getRepo().getDelayCodeDao(getUuid()).getAllArray();
        for (DelayCode code : delays) {
            if (code.minDelay > delay) break;
            delayID = code.id;
        }
        return delayID;
    }

    /**
     * If the site table has not loaded, this throws even for target 0. Otherwise target 0 is
     * allowed and gives a null site, meaning no target, while any other id with no matching site
     * throws MissingSiteException.
     */
    protected Site parseTargetSite() throws MissingBeaconDataException {
        if (!Addinsight.getRepo().getSiteDao(getUuid()).hasData()) {
            throw new MissingBeaconDataException("Cannot determine target site (%d) for beacon id (%d) because data has not loaded (%s)", targetId, currentId, beaconData);
        }
        Site targetSite = Addinsight.getRepo().getSiteDao(getUuid()).get(targetId);
        if (targetId != 0 && targetSite == null) {
            throw new MissingSiteException("Could not find target site (%d) for beacon id (%d), (%s).", targetId, currentId, beaconData);
        }
        return targetSite;
    }

    @Override
    public boolean shouldSpeak(Site oldSite) throws MissingBeaconDataException {
        // The check is throttled per toString() value until an expiry is recorded by
        // Settings.setIBeaconDataSpeakCheckExpiry.
        if (!Settings.canCheckIBeaconData(this.toString())) {
            return false;
        }
        if (!Settings.isIncidentMessagesEnabled()) {
            Timber.w("Cannot speak: Incident Messages disabled.");
            // The expiry is recorded so that this message is not checked again until it lapses.
            Settings.setIBeaconDataSpeakCheckExpiry(this.toString());
            return false;
        }
        // A missing or unknown incident type is rethrown while the table can still reload, so the
        // caller can retry with fresh data; once no reload is possible, the message is dropped
        // quietly.
        try {
            if (!Addinsight.getRepo().getIncidentCategoryDao(getUuid()).hasData()) {
                throw new MissingBeaconDataException("Incident Types data not loaded yet");
            }
            if (Addinsight.getRepo().getIncidentCategoryDao(getUuid()).get(incidentTypeId) == null) {
                throw new MissingBeaconDataException("Incident Type (id: %d) not found", incidentTypeId);
            }
        } catch (MissingBeaconDataException e) {
            if (Addinsight.getRepo().getIncidentCategoryDao(getUuid()).canReload()) {
                throw e;
            } else {
                Timber.w(e, "Cannot speak: Missing incident types");
                return false;
            }
        }
        // The delay-code table is handled the same way as incident types: rethrow while it can
        // reload, otherwise return false.
        try {
            if (!Addinsight.getRepo().getDelayCodeDao(getUuid()).hasData()) {
                throw new MissingBeaconDataException("Delay Code data not loaded yet");
            }
            if (Addinsight.getRepo().getDelayCodeDao(getUuid()).get(delayCodeId) == null) {
                throw new MissingBeaconDataException("Delay Code (id: %d) not found", delayCodeId);
            }
        } catch (MissingBeaconDataException e) {
            if (Addinsight.getRepo().getDelayCodeDao(getUuid()).canReload()) {
                throw e;
            } else {
                Timber.w(e, "Cannot speak: Missing delay codes");
                return false;
            }
        }
        DelayCode delayCode = Addinsight.getRepo().getDelayCodeDao(getUuid()).get(delayCodeId);
        if (delayCode == null) {
            // since we verified above that missing delay codes will always be because the data hasn't loaded yet, this
            // can't be the case. Just check the ID we received is valid
            Timber.w("Cannot speak: The detected delay ID (%d) isn't valid.", delayCodeId);
            return false;
        } else if (delayCode.minDelay < Settings.getMinimumCongestionDelay()) {
            Timber.w("Cannot speak: The detected delay (%d) is less than the set minimum (%d)", delayCode.minDelay, Settings.getMinimumCongestionDelay());
            Settings.setIBeaconDataSpeakCheckExpiry(this.toString());
            return false;
        } else {
            Settings.setIBeaconDataSpeakCheckExpiry(this.toString());
        }
        // Target 0 means the beacon names no target, so nothing is spoken and no warning is
        // logged.
        if (targetId == 0) {
            return false;
        } else if (this.targetSite == null) {
            Timber.w("Cannot speak: Target ID is not valid. (%d)", targetId);
            return false;
        } else if (oldSite == null) {
            Timber.w("Cannot speak: Direction unknown as no previous location");
            return false;
        }
        // The user must be both closer to the target than at oldSite and heading toward it; the
        // final decision is left to SingleMessage.
        if (site.isCloser(oldSite, targetSite) && site.isMovingTowards(oldSite, targetSite)) {
            return super.shouldSpeak(oldSite);
        } else {
            Timber.w("Cannot speak: Not moving closer to the target site (previous: %s, current: %s, target: %s)", oldSite.getId(), site.getId(), targetId);
            return false;
        }

    }

    @Override
    public String getMessage() {
        // Returns an empty string when either table is unloaded or there is no target. Otherwise
        // it gives, for example, "Traffic Alert; <incident>; 2 km <direction> of your current
        // location; approaching <name>; expect 5 to 10 minutes extra delay".
        if (!Addinsight.getRepo().getIncidentCategoryDao(getUuid()).hasData() ||
                !Addinsight.getRepo().getDelayCodeDao(getUuid()).hasData() || targetId == 0) {
            return "";
        } else {
            return "Traffic Alert; " + getIncidentString() + getLocationString() + getTargetMessage() + getDelayMessage();
        }
    }

    @Override
    public String getRepeatMessage() {
        if (!Addinsight.getRepo().getIncidentCategoryDao(getUuid()).hasData() ||
                !Addinsight.getRepo().getDelayCodeDao(getUuid()).hasData() || targetId == 0) {
            return "";
        } else {
            // This is the same as getMessage but without the location part.
            return "Traffic Alert; " + getIncidentString() + getTargetMessage() + getDelayMessage();
        }
    }

    protected String getIncidentString() {
        IncidentCategory incidentCategory = Addinsight.getRepo().getIncidentCategoryDao(getUuid()).get(incidentTypeId);
        // An unknown type gives an empty name, so the sentence goes straight on to the next part.
        return incidentCategory != null ? incidentCategory.name : "";
    }

    /**
     * Distances of 1 or more are rounded to whole km. Shorter ones are rounded to the nearest 100
     * m: 0.46 gives round(4.6)*100 = 500 m, while 0.12 gives 100, which is not above 100 and so
     * reads "less than 100 m".
     */
    protected String getLocationString() {
        double distance = site.getDistanceToSite(targetSite);
        Direction dir = site.getDirectionToSite(targetSite);

        // Distances under 0.001 count as no distance, as when the target is the current site.
        boolean hasDistance = distance >= .001;
        boolean hasDirection = dir != null && dir != Direction.None;

        if (!hasDistance && !hasDirection) {
            return "";
        }

        String distanceStr = "";
        String direction = "from";

        if (hasDistance) {
            if (distance >= 1.0) {
                distanceStr = StringUtil.format("%.0f km", distance);
            } else {
                long roundedDistance = Math.round(distance * 10) * 100;
                distanceStr = roundedDistance > 100 ? StringUtil.format("%d m", roundedDistance) : "less than 100 m";
            }
        }

        if (hasDirection) {
            direction = StringUtil.format("%s of", dir);
        }

        // Set the combo message

        if (hasDistance) {
            // When there is a distance, it always comes first, followed by the direction phrase or
            // the plain "from".
            return StringUtil.format("; %s %s your current location", distanceStr, direction);
        }

        if (hasDirection) {
            return StringUtil.format("; %s your current location", direction);
        }

        return "";

    }

    private String getDelayMessage() {
        // The upper bound of the range is taken from the code with the next id, so this relies on
        // ids being consecutive. If code 2 is 5 minutes and code 3 is 10 minutes, it reads "expect
        // 5 to 10 minutes extra delay"; if there is no next code, it reads "more than 5 minutes".
        DelayCode dcode = Addinsight.getRepo().getDelayCodeDao(getUuid()).get(delayCodeId);
        DelayCode next = Addinsight.getRepo().getDelayCodeDao(getUuid()).get(delayCodeId + 1);
        if (dcode == null) {
            return "";
        } else if (next == null) {
            return StringUtil.format("; expect more than %d minutes extra delay", dcode.getDelayInMinutes());
        } else {
            return StringUtil.format("; expect %d to %d minutes extra delay", dcode.getDelayInMinutes(), next.getDelayInMinutes());
        }
    }

    private String getTargetMessage() {
        // Callers reach this only when targetId is non-zero, and construction throws for a
        // non-zero id with no site, so targetSite is set here.
        return StringUtil.format("; approaching %s", targetSite.getName());
    }

    @Override
    public String toString() {
        // This string is the throttle key used by shouldSpeak, so changing its fields changes
        // which checks share an expiry.
        return "Incident:{ site:" + this.site + ", target:" + this.targetSite + ", type:" + this.incidentTypeId + ", delay:" + this.delayCodeId + " }";
    }

}
