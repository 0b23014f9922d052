/*
 * Lists the incident categories the server sends and maps each to its JSON name. Each category
 * also maps to the legend text, map pin, colour, stroke and fill resources the map draws it with.
 * JSON names match case-insensitively in both fromString and the nested Serializer, but the two
 * differ on a miss: fromString gives UNKNOWN while the Serializer gives INCIDENT. Several
 * categories without their own artwork share the generic incident resources. UNKNOWN shares them
 * too, except that it has its own legend text. Parcels store a constant as its ordinal, so the
 * declaration order is part of the parcel format.
 */
package au.gov.sa.addinsight.model.map.servermapped;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.model.JsonEnum;
import au.gov.sa.addinsight.model.map.IncidentType;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/* Incident types mapped from the server.
  */
public enum ServerMappedIncidentType implements IncidentType, JsonEnum<ServerMappedIncidentType>, Parcelable {
    BREAKDOWN,
    BLACKOUT,
    BURST_WATER_MAIN,
    COLLISION,
    DETOUR,
    EMERGENCY_SERVICES_INCIDENT,
    EVENT,
    FIRE,
    FLOODING,
    HAZARD,
    INCIDENT,
    INCLEMENT_WEATHER,
    LEVEL_CROSSING_FAULT,
    LONG_TERM_ROADWORKS,
    ROAD_CLOSURE,
    ROADWORKS,
    SNOW,
    TRAFFIC_SIGNAL_FAULT,
    /**
     * fromString returns this on any miss. Its JSON name "Unknown" also deserializes back to it
     * through the Serializer, but no other unmatched text does.
     */
    UNKNOWN;

    /**
     * Each name is the text the server sends, spaces included; both lookups compare against it
     * ignoring case, so "road closure" and "ROAD CLOSURE" both give ROAD_CLOSURE.
     */
    @Override
    public String jsonValue() {
        switch (this) {
            case BREAKDOWN:
                return "Breakdown";
            case BLACKOUT:
                return "Blackout";
            case BURST_WATER_MAIN:
                return "Burst Water Main";
            case COLLISION:
                return "Collision";
            case DETOUR:
                return "Detour";
            case EMERGENCY_SERVICES_INCIDENT:
                return "Emergency Services Incident";
            case EVENT:
                return "Event";
            case FIRE:
                return "Fire";
            case FLOODING:
                return "Flooding";
            case HAZARD:
                return "Hazard";
            case INCIDENT:
                return "Incident";
            case INCLEMENT_WEATHER:
                return "Inclement Weather";
            case LEVEL_CROSSING_FAULT:
                return "Level Crossing Fault";
            case LONG_TERM_ROADWORKS:
                return "Long Term Roadworks";
            case ROAD_CLOSURE:
                return "Road Closure";
            case ROADWORKS:
                return "Roadworks";
            case SNOW:
                return "Snow";
            case TRAFFIC_SIGNAL_FAULT:
                return "Traffic Signal Fault";
            default:
                return "Unknown";
        }
    }

    @Override
    public ServerMappedIncidentType fromString(String str) {
        // Walks values() in declaration order and returns the first case-insensitive match; the
        // receiver plays no part in the result, so any constant can be used to call it.
        for (ServerMappedIncidentType t : ServerMappedIncidentType.values()) {
            if (t.jsonValue().equalsIgnoreCase(str)) {
                return t;
            }
        }

        // If the passed string does not match any JsonString values for this enum, return UNKNOWN.
        // This means the unknown value serialises as 'Unknown', not null.
        return UNKNOWN;
    }

    /**
     * HAZARD, INCIDENT, INCLEMENT_WEATHER, BLACKOUT and LEVEL_CROSSING_FAULT all share
     * legend_incident, so the legend labels them alike. Only UNKNOWN reaches the default and gets
     * legend_unknown.
     */
    @Override
    public int displayNameId() {
        switch (this) {
            case EVENT:
                return R.string.legend_event;
            case DETOUR:
                return R.string.legend_detour;
            case ROAD_CLOSURE:
                return R.string.legend_road_closures;
            case HAZARD:
            case INCIDENT:
            case INCLEMENT_WEATHER:
            case BLACKOUT:
            case LEVEL_CROSSING_FAULT:
                return R.string.legend_incident;
            case BURST_WATER_MAIN:
                return R.string.legend_water_works;
            case FLOODING:
                return R.string.legend_flooding;
            case SNOW:
                return R.string.legend_alpine;
            case TRAFFIC_SIGNAL_FAULT:
                return R.string.legend_traffic_signal_faults;
            case ROADWORKS:
                return R.string.legend_roadworks;
            case LONG_TERM_ROADWORKS:
                return R.string.legend_24roadworks;
            case BREAKDOWN:
                return R.string.legend_breakdown;
            case FIRE:
                return R.string.legend_fire;
            case COLLISION:
                return R.string.legend_collision;
            case EMERGENCY_SERVICES_INCIDENT:
                return R.string.legend_emergency;
            default:
                return R.string.legend_unknown;
        }
    }

    /**
     * DETOUR and ROAD_CLOSURE share pin_roadclosed. INCIDENT, HAZARD, INCLEMENT_WEATHER, BLACKOUT,
     * LEVEL_CROSSING_FAULT and, through the default, UNKNOWN all share pin_incident.
     */
    @Override
    public int iconDrawableId() {
        switch (this) {
            case INCIDENT:
                return R.drawable.pin_incident;
            case HAZARD:
                return R.drawable.pin_incident;
            case INCLEMENT_WEATHER:
                // No dedicated icon for inclement weather.
                return R.drawable.pin_incident;
            case BREAKDOWN:
                return R.drawable.pin_breakdown;
            case BLACKOUT:
                // No dedicated icon for a blackout.
                return R.drawable.pin_incident;
            case BURST_WATER_MAIN:
                return R.drawable.pin_waterworks;
            case COLLISION:
                return R.drawable.pin_collision;
            case DETOUR:
                return R.drawable.pin_roadclosed;
            case EMERGENCY_SERVICES_INCIDENT:
                return R.drawable.pin_emergency;
            case EVENT:
                return R.drawable.pin_event;
            case FIRE:
                return R.drawable.pin_fire;
            case FLOODING:
                return R.drawable.pin_flooding;
            case LEVEL_CROSSING_FAULT:
                // No dedicated icon for a level crossing fault.
                return R.drawable.pin_incident;
            case LONG_TERM_ROADWORKS:
                return R.drawable.pin_24roadworks;
            case ROAD_CLOSURE:
                return R.drawable.pin_roadclosed;
            case ROADWORKS:
                return R.drawable.pin_roadworks;
            case SNOW:
                return R.drawable.pin_alpine;
            case TRAFFIC_SIGNAL_FAULT:
                return R.drawable.pin_signalfault;
            default:
                // Default to the generic incident icon.
                return R.drawable.pin_incident;
        }
    }

    /**
     * Groups match iconDrawableId: every category drawn with pin_incident takes
     * incident__incident, and DETOUR takes the road closure colour.
     */
    @Override
    public int colorId() {
        switch (this) {
            case INCIDENT:
                return R.color.incident__incident;
            case HAZARD:
                return R.color.incident__incident;
            case INCLEMENT_WEATHER:
                return R.color.incident__incident;
            case BREAKDOWN:
                return R.color.incident__breakdown;
            case BLACKOUT:
                return R.color.incident__incident;
            case BURST_WATER_MAIN:
                return R.color.incident__water_works;
            case COLLISION:
                return R.color.incident__collision;
            case DETOUR:
                return R.color.incident__road_closed;
            case EMERGENCY_SERVICES_INCIDENT:
                return R.color.incident__emergency;
            case EVENT:
                return R.color.incident__event;
            case FIRE:
                return R.color.incident__fire;
            case FLOODING:
                return R.color.incident__flooding;
            case LEVEL_CROSSING_FAULT:
                return R.color.incident__incident;
            case LONG_TERM_ROADWORKS:
                return R.color.incident__24roadworks;
            case ROAD_CLOSURE:
                return R.color.incident__road_closed;
            case ROADWORKS:
                return R.color.incident__roadworks;
            case SNOW:
                return R.color.incident__alpine;
            case TRAFFIC_SIGNAL_FAULT:
                return R.color.incident__signal_fault;
            default:
                // Default to the generic incident colour.
                return R.color.incident__incident;
        }
    }

    /**
     * DETOUR gets its own stroke, incident_stroke__detour, although its colour and fill stay those
     * of ROAD_CLOSURE. Every other category follows the same grouping as colorId.
     */
    @Override
    public int strokeColorId() {
        switch (this) {
            case INCIDENT:
                return R.color.incident_stroke__incident;
            case HAZARD:
                return R.color.incident_stroke__incident;
            case INCLEMENT_WEATHER:
                return R.color.incident_stroke__incident;
            case BREAKDOWN:
                return R.color.incident_stroke__breakdown;
            case BLACKOUT:
                return R.color.incident_stroke__incident;
            case BURST_WATER_MAIN:
                return R.color.incident_stroke__water_works;
            case COLLISION:
                return R.color.incident_stroke__collision;
            case DETOUR:
                return R.color.incident_stroke__detour;
            case EMERGENCY_SERVICES_INCIDENT:
                return R.color.incident_stroke__emergency;
            case EVENT:
                return R.color.incident_stroke__event;
            case FIRE:
                return R.color.incident_stroke__fire;
            case FLOODING:
                return R.color.incident_stroke__flooding;
            case LEVEL_CROSSING_FAULT:
                return R.color.incident_stroke__incident;
            case LONG_TERM_ROADWORKS:
                return R.color.incident_stroke__24roadworks;
            case ROAD_CLOSURE:
                return R.color.incident_stroke__road_closed;
            case ROADWORKS:
                return R.color.incident_stroke__roadworks;
            case SNOW:
                return R.color.incident_stroke__alpine;
            case TRAFFIC_SIGNAL_FAULT:
                return R.color.incident_stroke__signal_fault;
            default:
                // Default to the generic incident stroke colour.
                return R.color.incident_stroke__incident;
        }
    }

    /**
     * Fill groups follow colorId exactly, including DETOUR using the road closure fill and UNKNOWN
     * using the generic incident fill.
     */
    @Override
    public int fillColorId() {
        switch (this) {
            case INCIDENT:
                return R.color.incident_fill__incident;
            case HAZARD:
                return R.color.incident_fill__incident;
            case INCLEMENT_WEATHER:
                return R.color.incident_fill__incident;
            case BREAKDOWN:
                return R.color.incident_fill__breakdown;
            case BLACKOUT:
                return R.color.incident_fill__incident;
            case BURST_WATER_MAIN:
                return R.color.incident_fill__water_works;
            case COLLISION:
                return R.color.incident_fill__collision;
            case DETOUR:
                return R.color.incident_fill__road_closed;
            case EMERGENCY_SERVICES_INCIDENT:
                return R.color.incident_fill__emergency;
            case EVENT:
                return R.color.incident_fill__event;
            case FIRE:
                return R.color.incident_fill__fire;
            case FLOODING:
                return R.color.incident_fill__flooding;
            case LEVEL_CROSSING_FAULT:
                return R.color.incident_fill__incident;
            case LONG_TERM_ROADWORKS:
                return R.color.incident_fill__24roadworks;
            case ROAD_CLOSURE:
                return R.color.incident_fill__road_closed;
            case ROADWORKS:
                return R.color.incident_fill__roadworks;
            case SNOW:
                return R.color.incident_fill__alpine;
            case TRAFFIC_SIGNAL_FAULT:
                return R.color.incident_fill__signal_fault;
            default:
                // Default to the generic incident fill colour.
                return R.color.incident_fill__incident;
        }
    }

    //region Parcelable overrides

    public static final Parcelable.Creator<ServerMappedIncidentType> CREATOR = new Parcelable.Creator<ServerMappedIncidentType>() {
        public ServerMappedIncidentType createFromParcel(Parcel in) {
            // Indexes values() by the ordinal that writeToParcel wrote, so inserting or reordering
            // constants changes what each stored int means. For example, BREAKDOWN is 0 and
            // UNKNOWN is 18.
            return ServerMappedIncidentType.values()[in.readInt()];
        }

        public ServerMappedIncidentType[] newArray(int size) {
            return new ServerMappedIncidentType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    //endregion

    //region Json

    public static class Serializer implements JsonSerializer<ServerMappedIncidentType>, JsonDeserializer<ServerMappedIncidentType> {
        @Override
        public ServerMappedIncidentType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Compares the element's string value with every constant's JSON name, ignoring case.
            // Because UNKNOWN's name is "Unknown", that text still maps to UNKNOWN, while other
            // unmatched text such as "Tornado" falls through to the return below.
            final String val = json.getAsString();

            for (ServerMappedIncidentType ev : ServerMappedIncidentType.values()) {
                if (ev.jsonValue().equalsIgnoreCase(val)) {
                    return ev;
                }
            }
            // Unmatched values fall back to INCIDENT, the generic incident type.
            return ServerMappedIncidentType.INCIDENT;
        }

        @Override
        public JsonElement serialize(ServerMappedIncidentType src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the jsonValue name, so a deserialized value round-trips to the same constant;
            // an unmatched input that became INCIDENT is written back as "Incident", not as its
            // original text.
            return new JsonPrimitive(src.jsonValue());
        }
    }

    //endregion
}
