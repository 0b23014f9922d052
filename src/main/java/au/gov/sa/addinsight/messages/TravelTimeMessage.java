/*
 * Decodes a travel-time beacon frame into a two-bit direction and three five-bit travel-time
 * codes, or builds the same fields from a site broadcast entry by converting seconds into codes.
 * Codes map to minute values through TRAVEL_TIME_CODE_RANGES, with getCode going from minutes to
 * code and getTime back. shouldSpeak checks settings, then that route data for the site and
 * direction has loaded, then the user's heading, and only then the base repeat and travelling
 * checks. getMessage looks up the same route data and joins one name-and-time part per route with
 * a known time.
 */
package au.gov.sa.addinsight.messages;

import android.text.TextUtils;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.BuildConfig;
import au.gov.sa.addinsight.data.dao.TravelTimeDao;
import au.gov.sa.addinsight.exceptions.BeaconMessageException;
import au.gov.sa.addinsight.exceptions.MissingBeaconDataException;
import au.gov.sa.addinsight.exceptions.MissingTravelTimeException;
import au.gov.sa.addinsight.model.beacon.BitRange;
import au.gov.sa.addinsight.model.beacon.Direction;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.SiteBroadcast;
import au.gov.sa.addinsight.model.beacon.TravelTime;
import au.gov.sa.addinsight.model.beacon.TravelTimeRoute;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.StringUtil;
import au.gov.sa.addinsight.utils.TextToSpeechUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class TravelTimeMessage extends SingleMessage {
    protected static final int MESSAGE_PRIORITY = 3;
    protected static final int PROTOCOL_ID = 6;
    private static final String MESSAGE_ROUTE = "%s; %s";
    private static final int PROTOCOL_VERSION = 3;
    /**
     * Decoded by getTime: code 0 gives 0 (no time), codes 1..10 give 1..10 minutes, 11..20 give
     * 12..30 in steps of 2, 21..26 give 35..60 in steps of 5, 27..30 give 70..100 in steps of 10,
     * and 31 gives 101.
     */
    private static final TravelTimeCodeRange[] TRAVEL_TIME_CODE_RANGES = {

            new TravelTimeCodeRange(0, 0, TravelTimeCodeRange.NO_DESTINATION, 1),
            new TravelTimeCodeRange(10, 1, 0, 1),
            new TravelTimeCodeRange(20, 11, 10, 2),
            new TravelTimeCodeRange(26, 21, 30, 5),
            new TravelTimeCodeRange(30, 27, 60, 10),
            new TravelTimeCodeRange(31, 31, 100, 1),
    };
    protected static final BitRange PROTOCOL_ID_BIT_RANGE = new BitRange(31, 29);
    protected static final BitRange CURRENT_ID_BIT_RANGE = new BitRange(28, 17);
    protected static final BitRange DIRECTION_CODE_BIT_RANGE = new BitRange(16, 15);
    /**
     * Three five-bit fields of 0..31, one per route, matching the code table's 0..31 span.
     */
    private static final BitRange[] TRAVEL_TIME_BIT_RANGE = {
            new BitRange(14, 10),
            new BitRange(9, 5),
            new BitRange(4, 0),
    };

    /**
     * All four values of the two-bit field are present, so a code parsed from the frame always has
     * an entry.
     */
    static final Map<Integer, Direction> DIRECTIONS = new HashMap<>();

    static {
        DIRECTIONS.put(0, Direction.North);
        DIRECTIONS.put(1, Direction.East);
        DIRECTIONS.put(2, Direction.South);
        DIRECTIONS.put(3, Direction.West);
    }

    /**
     * Any entry left unset stays 0, which getTimeString turns into no spoken time.
     */
    final int[] travelTimeCodes = {0, 0, 0};
    final int directionCode;

    protected TravelTimeMessage(BeaconData beaconData) throws BeaconMessageException {
        super(beaconData);
        this.directionCode = parseDirectionCode();
        parseTravelTimeCodes();
    }

    protected TravelTimeMessage(BeaconMessage parent, SiteBroadcast.TravelTime travelTime) throws BeaconMessageException {
        super(parent, travelTime);
        this.directionCode = travelTime.directionId;
        // Broadcast times are converted from seconds to codes here, while the beacon constructor
        // reads codes directly from bits.
        this.travelTimeCodes[0] = parseTravelTime(travelTime.route0TT);
        this.travelTimeCodes[1] = parseTravelTime(travelTime.route1TT);
        this.travelTimeCodes[2] = parseTravelTime(travelTime.route2TT);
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

    protected int parseDirectionCode() {
        return BeaconMessages.safeLongToInt(getBits(DIRECTION_CODE_BIT_RANGE));
    }

    protected void parseTravelTimeCodes() {
        for (int i = 0; i < travelTimeCodes.length; i++) {
            this.travelTimeCodes[i] = BeaconMessages.safeLongToInt(getBits(TRAVEL_TIME_BIT_RANGE[i]));
        }
    }

    protected int parseTravelTime(int travelTime) {
        // Seconds round up to whole minutes: 1500 s is 25 minutes, which falls in the 11..30 range
        // and encodes as (25 - 10) / 2 + 10 = 17.
        int minutes = (int) Math.ceil((double) travelTime / 60);

        for (TravelTimeCodeRange travelTimeCodeRange : TRAVEL_TIME_CODE_RANGES) {
            if (travelTimeCodeRange.containsTime(minutes)) {
                return travelTimeCodeRange.getCode(minutes);
            }
        }

        // Reached only for negative minutes, since the ranges together accept every time from 0
        // upward.
        return 0;
    }

    @Override
    public boolean shouldSpeak(Site nearestSite) throws MissingBeaconDataException {
        // Checks are throttled per decoded frame, keyed on toString, which holds site, direction
        // and codes.
        if (!Settings.canCheckIBeaconData(this.toString())) {
            return false;
        }
        if (!Settings.isTravelTimeMessagesEnabled()) {
            Timber.w("Cannot speak: Travel Time Messages disabled");
            // Only this refusal records the check expiry; the refusals below leave it unset.
            Settings.setIBeaconDataSpeakCheckExpiry(this.toString());
            return false;
        }

        try {
            //If travel time data is missing, abort with an exception to attempt to reload data
            if (!Addinsight.getRepo().getTravelTimeDao(getUuid()).hasData()) {
                throw new MissingTravelTimeException("Travel Time routes data hasn't loaded yet");
            }

            //If travel time routes for this direction are missing, abort with an exception to attempt to reload data
            TravelTime travelTime = Addinsight.getRepo().getTravelTimeDao(getUuid()).get(this.site.getId(), DIRECTIONS.get(this.directionCode));
            if (travelTime == null) {
                throw new MissingTravelTimeException("Travel Time routes (id: %s) not found", TravelTime.getKey(this.site.getId(), DIRECTIONS.get(this.directionCode)));
            }

            if (travelTime.routes == null) {
                throw new MissingTravelTimeException("Travel Time data (%s) contains no routes", TravelTime.getKey(this.site.getId(), DIRECTIONS.get(this.directionCode)));
            }

        } catch (MissingBeaconDataException e) {
            if (Addinsight.getRepo().getTravelTimeDao(getUuid()).canReload()) {
                throw e;
            } else {
                Timber.w(e, "Cannot speak: Missing data");
                return false;
            }
        }

        //If the direction of the car is not the same as the user's direction then don't speak.
        if (!isHeadingInDirection(getUserDirection(nearestSite), Collections.singletonList(DIRECTIONS.get(this.directionCode)))) {
            Timber.w("Cannot speak: Wrong direction.");
            return false;
        }

        // The base checks come last and call getMessage through getRepeatMessage, which queries
        // the repository again.
        return super.shouldSpeak(nearestSite);
    }

    @Override
    public String getMessage() {
        TravelTime travelTime = Addinsight.getRepo().getTravelTimeDao(getUuid()).get(site.getId(), DIRECTIONS.get(this.directionCode));
        List<String> messageParts = new ArrayList<>();

        if (travelTime != null && travelTime.routes != null) {
            messageParts = buildMessageParts(travelTime.routes);
        }

        if (!messageParts.isEmpty()) {
            // Parts are joined with the speech pause marker after the opening text, e.g. "A; 12
            // minutes" and "B; over 100 minutes".
            return BuildConfig.MESSAGE_OPENING + TextUtils.join(TextToSpeechUtil.PAUSE_INDICATOR, messageParts);
        }

        // Null when route data is missing or every code maps to no time.
        return null;
    }

    private String getTimeString(int travelTimeCode) {
        for (TravelTimeCodeRange travelTimeCodeRange : TRAVEL_TIME_CODE_RANGES) {
            if (travelTimeCodeRange.containsCode(travelTimeCode)) {
                int travelTime = travelTimeCodeRange.getTime(travelTimeCode);
                // Only code 31 decodes above MAX_TIME, to 101; code 0 decodes to 0 and returns
                // null so that route is skipped.
                if (travelTime > TravelTimeCodeRange.MAX_TIME)
                    return StringUtil.format("over %d minutes", TravelTimeCodeRange.MAX_TIME);
                else if (travelTime > 0)
                    return StringUtil.format("%d minutes", travelTime);
                else
                    return null;
            }
        }

        return null;
    }

    private List<String> buildMessageParts(TravelTimeRoute[] travelTimeRoutes) {
        List<String> messageParts = new ArrayList<>();
        // Stops at the shorter of the route list and the three codes, so extra routes are never
        // spoken.
        for (int i = 0; i < travelTimeRoutes.length && i < this.travelTimeCodes.length; i++) {
            String timeString = getTimeString(travelTimeCodes[i]);

            if (timeString != null) {
                messageParts.add(String.format(MESSAGE_ROUTE, travelTimeRoutes[i].name, timeString));
            }
        }
        return messageParts;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder()
                .append("TravelTime{")
                .append(" site:").append(site)
                .append(", direction:").append(directionCode)
                .append(", ttCodes:").append(Arrays.toString(travelTimeCodes))
                .append(" }");
        return result.toString();
    }

    public static class TravelTimeCodeRange {
        public static final int NO_DESTINATION = -1;
        public static final int MAX_TIME = 100;
        private static final int MIN = 0;
        private static final int MAX = 31;
        public final int upper;
        public final int lower;
        public final int base;
        public final int increment;

        public TravelTimeCodeRange(int upper, int lower, int base, int increment) {
            // Both bounds are clamped to 0..31 and swapped if reversed, so each range lies within
            // the five-bit code space.
            upper = Math.min(MAX, Math.max(MIN, upper));
            lower = Math.min(MAX, Math.max(MIN, lower));
            this.upper = Math.max(upper, lower);
            this.lower = Math.min(upper, lower);
            this.base = base;
            this.increment = increment;
        }

        public boolean containsCode(int code) {
            return code >= this.lower && code <= this.upper;
        }

        public boolean containsTime(int time) {
            // The span of minutes covered is the number of codes times increment. For (20, 11, 10,
            // 2) that is 10 * 2 = 20, which covers minutes 11..30. Time is capped just above
            // MAX_TIME, so any value above 100 matches the (31, 31, 100, 1) range.
            int maxDelta = this.upper - (this.lower - 1);
            int maxValue = maxDelta * increment;
            int delta = Math.min(time, MAX_TIME + 1) - this.base;
            // The strict comparison makes each range exclude its base, so 10 minutes falls in the
            // 1..10 range rather than the one based at 10.
            return time > this.base && delta <= maxValue;
        }

        private int clampCode(int code) {
            return Math.min(this.upper, Math.max(this.lower, code));
        }

        public int getCode(int time) {
            if (!containsTime(time))
                return NO_DESTINATION;

            int baseTransformedTime = time - this.base;
            int baseTransformedCode = baseTransformedTime / this.increment;
            // Example: 45 minutes in the range based at 30 gives (45 - 30) / 5 = 3, plus 20, which
            // is code 23; integer division rounds down, so 44 gives 22, which decodes to 40.
            int code = baseTransformedCode + (this.lower - 1);

            // Clamping matters for the last range: 150 minutes gives 50 + 30 = 80, clamped to 31.
            return clampCode(code);
        }

        /**
         * This is the inverse of getCode: code 23 gives (23 - 20) * 5 + 30 = 45. It returns
         * NO_DESTINATION for codes outside the range.
         */
        public int getTime(int code) {
            if (!containsCode(code))
                return NO_DESTINATION;

            int baseTransformedCode = code - (this.lower - 1);
            int baseTransformedTime = baseTransformedCode * this.increment;
            int time = baseTransformedTime + this.base;

            return time;
        }
    }
}
