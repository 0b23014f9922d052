/*
 * Decodes a site-identifier beacon frame: bit 31 holds protocol id 0, bits 30..19 the current id
 * and bits 18..7 a target id. The constructor rejects any frame whose target id is non-zero, so
 * only frames with an empty target field become this type. It never speaks, and its message and
 * repeat key are both empty strings; its toString labels it a locator and shows only the site.
 */
package au.gov.sa.addinsight.messages;

import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MismatchedBeaconProtocolException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.model.beacon.BitRange;
import au.gov.sa.addinsight.model.beacon.Site;

public class SiteIdentifierMessage extends SingleMessage {
    protected static final int MESSAGE_PRIORITY = 4;
    protected static final int PROTOCOL_ID = 0;

    private static final int PROTOCOL_VERSION = 3;

    protected static final BitRange PROTOCOL_ID_BIT_RANGE = new BitRange(31, 31);
    /**
     * Twelve bits, so the current id ranges over 0..4095.
     */
    protected static final BitRange CURRENT_ID_BIT_RANGE = new BitRange(30, 19);
    protected static final BitRange TARGET_ID_BIT_RANGE = new BitRange(18, 7);

    SiteIdentifierMessage(BeaconMessage.BeaconData beaconData) throws BeaconMessageException {
        super(beaconData);

        // A non-zero target id makes construction fail with MismatchedBeaconProtocolException,
        // carrying an empty message.
        if (parseTargetId() != 0)
            throw new MismatchedBeaconProtocolException("");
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

    protected int parseTargetId() {
        return BeaconMessages.safeLongToInt(getBits(TARGET_ID_BIT_RANGE));
    }

    @Override
    public boolean shouldSpeak(Site nearestSite) throws MissingBeaconDataException {
        // Always false, whatever the nearest site or settings, so the base repeat and travelling
        // checks are never reached.
        return false;
    }

    @Override
    public String getMessage() {
        return "";
    }

    @Override
    public String toString() {
        return "Locator:{ site:" + site + " }";
    }

    @Override
    public String getRepeatMessage() {
        return "";
    }


}
