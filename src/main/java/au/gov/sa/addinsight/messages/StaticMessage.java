/*
 * Decodes a static-information beacon frame whose top three bits 31..29 hold protocol id 7 and
 * whose remaining bits 28..0 all form the current id, leaving no room for other fields. parseSite
 * returns null, so no site is resolved from the frame. shouldSpeak only logs whether information
 * messages are enabled and returns false either way, and getMessage returns null, so the message
 * is parsed but never spoken.
 */
package au.gov.sa.addinsight.messages;

import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.model.beacon.BitRange;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.settings.Settings;

import timber.log.Timber;

public class StaticMessage extends SingleMessage {
    protected static final int MESSAGE_PRIORITY = 4;
    protected static final int PROTOCOL_ID = 7;

    private static final int PROTOCOL_VERSION = 3;

    private static final BitRange PROTOCOL_ID_BIT_RANGE = new BitRange(31, 29);
    /**
     * Twenty-nine bits, so the id can reach 2^29 - 1, which still fits in an int for
     * safeLongToInt.
     */
    private static final BitRange CURRENT_ID_BIT_RANGE = new BitRange(28, 0);

    protected StaticMessage(BeaconMessage.BeaconData beaconData) throws BeaconMessageException {
        super(beaconData);
    }

    @Override
    protected int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    @Override
    protected int getProtocolId() {
        return PROTOCOL_ID;
    }

    @Override
    protected int getPriority() {
        return MESSAGE_PRIORITY;
    }

    @Override
    protected int parseProtocolId() {
        return BeaconMessages.safeLongToInt(getBits(PROTOCOL_ID_BIT_RANGE));
    }

    @Override
    protected int parseCurrentId() {
        return BeaconMessages.safeLongToInt(getBits(CURRENT_ID_BIT_RANGE));
    }

    @Override
    protected Site parseSite() throws MissingBeaconDataException {
        return null;
    }

    @Override
    public boolean shouldSpeak(Site nearestSite) {
        // The setting is checked first so the log records which of the two reasons caused the
        // refusal.
        if (!Settings.isInformationMessagesEnabled()) {
            Timber.w("Cannot speak: 'Information Messages' are disabled.");
            return false;
        } else {
            Timber.i("'Information Messages' are enabled.");
        }

        //TODO: Implement 'Static Information Messages'

        Timber.e("Cannot speak: 'Static Information Messages' have not been implemented yet.");

        return false;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public String toString() {
        // Prints only the current id, since this type parses no site.
        StringBuilder result = new StringBuilder()
                .append("Static{")
                .append(" currentId:").append(currentId)
                .append(" }");
        return result.toString();
    }
}
