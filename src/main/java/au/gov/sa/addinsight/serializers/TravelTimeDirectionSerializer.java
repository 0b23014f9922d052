/*
 * Translates the beacon Direction enum to and from the snake-case travel-time strings. Matching is
 * case-sensitive and lenient on input: any string other than the four bound values, including the
 * explicit none value, reads as Direction.None. Each of the five constants written out reads back
 * as itself.
 */
package au.gov.sa.addinsight.serializers;

import au.gov.sa.addinsight.model.beacon.Direction;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class TravelTimeDirectionSerializer implements JsonSerializer<Direction>, JsonDeserializer<Direction> {

    private static final String NORTH_STR = "north_bound";
    private static final String EAST_STR = "east_bound";
    private static final String SOUTH_STR = "south_bound";
    private static final String WEST_STR = "west_bound";
    private static final String NONE_STR = "none";

    @Override
    public Direction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String directionStr = json.getAsString();

        // A string switch compares with equals, so "North_Bound" or any unknown text falls to
        // default and yields None rather than an error.
        switch (directionStr) {
            case NORTH_STR:
                return Direction.North;
            case EAST_STR:
                return Direction.East;
            case SOUTH_STR:
                return Direction.South;
            case WEST_STR:
                return Direction.West;
            case NONE_STR:
            default:
                return Direction.None;
        }
    }

    @Override
    public JsonElement serialize(Direction src, Type typeOfSrc, JsonSerializationContext context) {
        // The default branch sends any constant not listed above to "none", so output stays within
        // the five known strings.
        switch (src) {
            case North:
                return new JsonPrimitive(NORTH_STR);
            case East:
                return new JsonPrimitive(EAST_STR);
            case South:
                return new JsonPrimitive(SOUTH_STR);
            case West:
                return new JsonPrimitive(WEST_STR);
            case None:
            default:
                return new JsonPrimitive(NONE_STR);
        }
    }
}
