/*
 * Decodes a protocol-5 beacon that carries only the current site id and an instruction code, and
 * takes its spoken content from the site's downloaded broadcasts. Construction fails with
 * MismatchedBeaconProtocolException unless the instruction code is 13 or 15. Each broadcast entry
 * is turned into a single child message and kept only if that child's own shouldSpeak agrees;
 * MultipleMessage then sorts and trims the kept list.
 */
package au.gov.sa.addinsight.messages;

import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MismatchedBeaconProtocolException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.model.beacon.BitRange;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.SiteBroadcast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class MultipleDynamicInformationMessage extends MultipleMessage {

    private static final int PROTOCOL_ID = 5;
    private static final int PROTOCOL_VERSION = 3;
    private static final int LOCATION_MARKER_ONLY = 13;
    private static final int DOWNLOAD_MESSAGE = 15;

    /**
     * The protocol id takes 3 bits, the current id 12 bits (0 to 4095) and the instruction code 4
     * bits; bits 12 to 0 are not read here.
     */
    private static final BitRange PROTOCOL_ID_BIT_RANGE = new BitRange(31, 29);
    private static final BitRange CURRENT_ID_BIT_RANGE = new BitRange(28, 17);
    private static final BitRange INSTRUCTION_CODE_BIT_RANGE = new BitRange(16, 13);

    private static final Set<Integer> INSTRUCTION_CODES = new HashSet<>();
    static {
        Collections.addAll(INSTRUCTION_CODES,
                LOCATION_MARKER_ONLY,
                DOWNLOAD_MESSAGE);
    }

    private final int broadcastInstructionCode;

    @SuppressWarnings("WeakerAccess")
    protected MultipleDynamicInformationMessage(BeaconData data) throws BeaconMessageException {
        super(data);
        broadcastInstructionCode = parseInstructionCode();
    }

    @Override
    protected int parseProtocolId() {
        return BeaconMessages.safeLongToInt(getBits(PROTOCOL_ID_BIT_RANGE));
    }

    @Override
    protected int parseCurrentId() {
        return BeaconMessages.safeLongToInt(getBits(CURRENT_ID_BIT_RANGE));
    }

    @SuppressWarnings("SameParameterValue")
    protected int parseInstructionCode() throws MismatchedBeaconProtocolException {
        int instructionCode = BeaconMessages.safeLongToInt(getBits(INSTRUCTION_CODE_BIT_RANGE));
        if (!INSTRUCTION_CODES.contains(instructionCode)) {
            throw new MismatchedBeaconProtocolException("Beacon format does not match this protocol: mismatched instruction code (%s)", beaconData);
        }
        return instructionCode;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected List<BeaconMessage> getRelevantChildMessages(SiteBroadcast broadcasts, Site oldSite) throws MissingBeaconDataException {
        List<BeaconMessage> relevantMessages = new ArrayList<>();
        if (broadcasts == null) {
            return relevantMessages;
        }
        for (SiteBroadcast.Message message: broadcasts.getAll()) {
            SingleMessage childMessage;
            try {
                childMessage = BeaconMessages.createChild(this, message);
            } catch (BeaconMessageException e) {
                Timber.e(e, "Failed to create message from site broadcast data, skipping message (%s)", message);
                continue;
            }

            if (childMessage.shouldSpeak(oldSite)) {
                relevantMessages.add(childMessage);
            }
        }
        return relevantMessages;
    }

    @Override
    public String toString() {
        // This string is the throttle key in MultipleMessage.shouldSpeak; the field shown as
        // direction is the instruction code.
        return "MultiInfo:{site:" + this.site + ", direction:" + this.broadcastInstructionCode + "}";
    }

    @Override
    protected int getProtocolId() {
        return PROTOCOL_ID;
    }

    @Override
    protected int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }
}
