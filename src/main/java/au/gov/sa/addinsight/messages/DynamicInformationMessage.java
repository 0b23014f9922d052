/*
 * Decodes the information-message protocol (id 0x05) from a beacon's broadcast bits: protocol id
 * in bits 31-29, current site in 28-17, a four-bit direction code in 16-13 and a message id in
 * 12-0. A second constructor builds the same message as a child of a multi-message broadcast,
 * taking its direction and message id from a SiteBroadcast.Info instead of from bits. shouldSpeak
 * gates speaking on the information-message setting, the user's heading against the direction
 * code, and the presence of loaded message text. It then defers to the superclass. Message text
 * and repeat interval are looked up in the repository by the beacon UUID each time they are
 * needed.
 */
package au.gov.sa.addinsight.messages;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MismatchedBeaconProtocolException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.exceptions.MissingBeaconMessageException;
import au.gov.sa.addinsight.model.beacon.BitRange;
import au.gov.sa.addinsight.model.beacon.Direction;
import au.gov.sa.addinsight.model.beacon.InformationMessage;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.SiteBroadcast;
import au.gov.sa.addinsight.settings.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DynamicInformationMessage extends SingleMessage {

    private static final int PROTOCOL_VERSION = 3;
    private static final int PROTOCOL_ID = 0x05;

    private static final int INVALID_MESSAGE_ID = -1;
    protected static final int MESSAGE_PRIORITY = 2;

    private static final BitRange PROTOCOL_ID_BIT_RANGE  = new BitRange(31, 29);
    private static final BitRange CURRENT_ID_BIT_RANGE   = new BitRange(28, 17);
    private static final BitRange DIRECTION_CODE_BIT_RANGE  = new BitRange(16, 13);
    private static final BitRange MESSAGE_ID_BIT_RANGE  = new BitRange(12, 0);

    /**
     * Direction code 0 accepts every direction, 1-8 are single compass points and 9-12 are
     * opposite pairs. Codes 13-15 fit in four bits but have no entry.
     */
    private static final Map<Integer, List<Direction>> DIRECTION_CODES = new HashMap<>();

    protected final int directionCode;
    protected final int broadcastMessageId;
    protected final int messageId;

    static {
        DIRECTION_CODES.put(0, Arrays.asList(Direction.values()));
        DIRECTION_CODES.put(1, Collections.singletonList(Direction.North));
        DIRECTION_CODES.put(2, Collections.singletonList(Direction.Northeast));
        DIRECTION_CODES.put(3, Collections.singletonList(Direction.East));
        DIRECTION_CODES.put(4, Collections.singletonList(Direction.Southeast));
        DIRECTION_CODES.put(5, Collections.singletonList(Direction.South));
        DIRECTION_CODES.put(6, Collections.singletonList(Direction.Southwest));
        DIRECTION_CODES.put(7, Collections.singletonList(Direction.West));
        DIRECTION_CODES.put(8, Collections.singletonList(Direction.Northwest));
        DIRECTION_CODES.put(9, Arrays.asList(Direction.North, Direction.South));
        DIRECTION_CODES.put(10, Arrays.asList(Direction.Northeast, Direction.Southwest));
        DIRECTION_CODES.put(11, Arrays.asList(Direction.East, Direction.West));
        DIRECTION_CODES.put(12, Arrays.asList(Direction.Southeast, Direction.Northwest));
    }

    @Override
    protected int getProtocolId() {
        return PROTOCOL_ID;
    }

    @Override
    protected int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    /**
     * Only this broadcast path reads the id from bits, so messageId stays at -1 here, while the
     * child constructor leaves broadcastMessageId at -1.
     */
    protected DynamicInformationMessage(BeaconData beaconData) throws BeaconMessageException {
        super(beaconData);

        // This could throw an exception if it isn't of the correct protocol version or id
        directionCode = parseDirection();
        broadcastMessageId = parseMessageId();
        messageId = INVALID_MESSAGE_ID;
    }

    protected DynamicInformationMessage(BeaconMessage beaconMessage, SiteBroadcast.Info protocolInfo) throws BeaconMessageException {
        super(beaconMessage, protocolInfo);

        directionCode = protocolInfo.directionType;
        broadcastMessageId = INVALID_MESSAGE_ID;
        messageId = protocolInfo.msgId;
    }

    @Override
    protected int parseProtocolId() {
        return BeaconMessages.safeLongToInt(getBits(PROTOCOL_ID_BIT_RANGE));
    }

    @Override
    protected int parseCurrentId() {
        return BeaconMessages.safeLongToInt(getBits(CURRENT_ID_BIT_RANGE));
    }

    // These attributes relate to driver behaviour, and will affect whether we speak a message
    protected int parseDirection() throws MismatchedBeaconProtocolException {
        int directionCode = parseDirectionCode();
        if(!DIRECTION_CODES.containsKey(directionCode)) {
            throw new MismatchedBeaconProtocolException("Beacon format does not match this protocol: mismatched direction code (%s)", beaconData);
        }

        return directionCode;
    }

    protected int parseDirectionCode() {
        return BeaconMessages.safeLongToInt(getBits(DIRECTION_CODE_BIT_RANGE));
    }

    protected int parseMessageId() {
        return BeaconMessages.safeLongToInt(getBits(MESSAGE_ID_BIT_RANGE));
    }


    @Override
    public boolean shouldSpeak(Site prevSite) throws MissingBeaconDataException {
        // The gate is keyed by toString(), so site, direction and both ids together identify one
        // message's check window.
        boolean canCheckIBeaconData = Settings.canCheckIBeaconData(this.toString());
        if(!canCheckIBeaconData) {
            return false;
        }

        // Stage 1: Are information messages enabled?
        if(!Settings.isInformationMessagesEnabled()) {
            Timber.w("Cannot speak: Information Messages disabled");
            Settings.setIBeaconDataSpeakCheckExpiry(this.toString());
            return false;
        }

        // Stage 2: Is it in the correct direction(s)?
        if(!isHeadingInDirection(getUserDirection(prevSite), DIRECTION_CODES.get(directionCode))) {
            Timber.w("Cannot speak: Wrong direction.");
            Settings.setIBeaconDataSpeakCheckExpiry(this.toString());
            return false;
        }

        // Stage 3: This message should be ready to speak (data loaded, etc)
        try {
            if (!Addinsight.getRepo().getInformationMessageDao(getUuid()).hasData()) {
                throw new MissingBeaconMessageException("Information Message data hasn't loaded yet");
            }
            if(getInformationMessage() == null) {
                throw new MissingBeaconMessageException("Information message not found (broadcast Id: %d, message Id: %d)", broadcastMessageId, messageId);
            }
        } catch(MissingBeaconDataException ex) {
            // rethrow while the data can still be reloaded
            if(Addinsight.getRepo().getInformationMessageDao(getUuid()).canReload()) {
                throw ex;
            }
            Timber.w(ex, "Cannot speak: Missing data");
            return false;
        }


        Settings.setIBeaconDataSpeakCheckExpiry(this.toString());
        return super.shouldSpeak(prevSite);
    }

    /**
     * Both ids are passed on. Which one holds a real value depends on the constructor used, and
     * the other is -1.
     */
    private InformationMessage getInformationMessage() {
        // look up the broadcast id, then fetch the message for it
        int messageTypeId = Addinsight.getRepo().getInformationMessageDao(getUuid()).getBroadcastId(messageId, broadcastMessageId);
        return Addinsight.getRepo().getInformationMessageDao(getUuid()).get(messageTypeId);
    }


    @Override
    public String getMessage() {
        InformationMessage informationMessage = getInformationMessage();
        // An empty string is returned when the text is not found.
        return informationMessage == null ? "" : informationMessage.text;
    }

    @Override
    protected int getRepeatInterval() {
        InformationMessage informationMessage = getInformationMessage();
        // Falls back to the superclass interval when no message record is found.
        return informationMessage == null ? super.getRepeatInterval() : informationMessage.repeatInterval;
    }


    @Override
    public String toString() {
        return "Info:{ " +
                "site:" + site +
                ", direction:" + directionCode +
                ", broadcastId:" + broadcastMessageId +
                ", messageId:" + messageId +
                " }";
    }


    @Override
    protected int getPriority() {
        return MESSAGE_PRIORITY;
    }

}
