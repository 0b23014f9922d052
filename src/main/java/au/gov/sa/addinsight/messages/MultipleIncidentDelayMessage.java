/*
 * Decodes a protocol-4 beacon carrying the current site id, a target site id and a delay code, and
 * prefers the site's downloaded incident broadcasts for its content. Broadcast entries become
 * child messages, as in the other multiple protocol. If no entry can be built, it falls back to
 * DefaultMessage, an IncidentDelayMessage read straight from the beacon bits with a fixed incident
 * type. The fallback is spoken only if its own shouldSpeak agrees.
 */
package au.gov.sa.addinsight.messages;

import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.model.beacon.BitRange;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.SiteBroadcast;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MultipleIncidentDelayMessage extends MultipleMessage {

    /**
     * This is the incident type given to the fallback message; if it is missing from the
     * incident-type table, the fallback is not spoken, or the call throws while the table can
     * still reload.
     */
    private static final int DEFAULT_INCIDENT_ID = 1;

    protected static final int PROTOCOL_ID = 4;
    protected static final int MESSAGE_PRIORITY = 0;

    private static final int PROTOCOL_VERSION = 3;
    private static final BitRange PROTOCOL_ID_BIT_RANGE = new BitRange(31, 29);
    private static final BitRange CURRENT_ID_BIT_RANGE = new BitRange(28, 17);
    /**
     * The target range is 12 bits (16 to 5) and the delay code 3 bits (2 to 0); bits 4 and 3 are
     * not read.
     */
    private static final BitRange TARGET_ID_BIT_RANGE = new BitRange(16, 5);
    private static final BitRange DELAY_CODE_ID_BIT_RANGE = new BitRange(2, 0);


    @SuppressWarnings("WeakerAccess")
    protected MultipleIncidentDelayMessage(BeaconData beaconData) throws BeaconMessageException {
        super(beaconData);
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

    @SuppressWarnings("ConstantConditions")
    @Override
    protected List<BeaconMessage> getRelevantChildMessages(SiteBroadcast broadcasts, Site oldSite) throws MissingBeaconDataException {

        List<BeaconMessage> relevantMessages = new ArrayList<>();
        // Set as soon as one child is built, whether or not it should speak, so a built but silent
        // broadcast entry still stops the fallback.
        boolean relevantBroadcastFound = false;

        if (broadcasts != null) {
            for (SiteBroadcast.Message message : broadcasts.getAll()) {
                SingleMessage childMessage;
                try {
                    childMessage = BeaconMessages.createChild(this, message);
                } catch (BeaconMessageException e) {
                    Timber.e(e, "Failed to create message from site broadcast data, skipping message (%s)", message);
                    continue;
                }
                relevantBroadcastFound = true;
                if (childMessage.shouldSpeak(oldSite)) {
                    relevantMessages.add(childMessage);
                }
            }
        }

        // The fallback runs when broadcasts are null, empty, or every entry failed to build.
        if (!relevantBroadcastFound) {
            Timber.i("No relevant messages found, checking default message from beacon data");
            DefaultMessage defaultMessage = null;
            try {
                // If construction fails, for example because the site table has not loaded, the
                // fallback is logged and skipped.
                defaultMessage = new DefaultMessage(beaconData);
            } catch (BeaconMessageException e) {
                Timber.w(e, "Failed to create default message from beacon broadcast data");
            }
            if (defaultMessage != null) {
                // A MissingBeaconDataException from this check propagates out of the method for a
                // retry.
                if (defaultMessage.shouldSpeak(oldSite)) {
                    Timber.i("SHOULD speak default message, adding to list (%s)", defaultMessage);
                    relevantMessages.add(defaultMessage);
                } else {
                    Timber.i("Should NOT speak default message, discarding (%s)", defaultMessage);
                }
            }
        }

        return relevantMessages;
    }

    @Override
    public String toString() {
        return "MultiIncident:{, site:" + this.site + "}";
    }

    @Override
    protected int getPriority() {
        return MESSAGE_PRIORITY;
    }


    ////////////
    ///// Default Message
    ////////////

    private static class DefaultMessage extends IncidentDelayMessage {

        @Override
        protected int getProtocolId() {
            return MultipleIncidentDelayMessage.PROTOCOL_ID;
        }

        @Override
        protected int getProtocolVersion() {
            return PROTOCOL_VERSION;
        }

        DefaultMessage(BeaconData beaconData) throws BeaconMessageException {
            super(beaconData);
        }


        @Override
        protected int parseCurrentId() {
            return BeaconMessages.safeLongToInt(getBits(MultipleIncidentDelayMessage.CURRENT_ID_BIT_RANGE));
        }

        @Override
        protected int parseProtocolId() {
            return BeaconMessages.safeLongToInt(getBits(MultipleIncidentDelayMessage.PROTOCOL_ID_BIT_RANGE));
        }

        @Override
        protected int parseTargetId() {
            return BeaconMessages.safeLongToInt(getBits(MultipleIncidentDelayMessage.TARGET_ID_BIT_RANGE));
        }

        @SuppressWarnings("SameParameterValue")
        @Override
        protected int parseIncidentTypeId() {
            // The beacon has no incident type field, so a fixed type is used.
            return DEFAULT_INCIDENT_ID;
        }

        @Override
        protected int parseDelayCodeId() {
            return BeaconMessages.safeLongToInt(getBits(MultipleIncidentDelayMessage.DELAY_CODE_ID_BIT_RANGE));
        }

        @Override
        public String toString() {
            // The type is left out of this throttle key because it is always the same.
            return "MultiIncident:{ site:" + this.site + ", target:" + this.targetSite + ", delay:" + this.delayCodeId + " }";
        }

    }
}
