/*
 * Maps a single LatLng to and from a two-number array in longitude-then-latitude order. Malformed
 * input is logged as a warning and read as null instead of raising an error. A bad point therefore
 * leaves the target field null and does not fail the whole parse.
 */
package au.gov.sa.addinsight.serializers;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import timber.log.Timber;

public class LatLngSerializer implements JsonSerializer<LatLng>, JsonDeserializer<LatLng> {

    @Override
    public LatLng deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonArray()) {
            Timber.w("Bad LatLng point data. Not an array: %s", json.toString());
            return null;
        }

        JsonArray pointData = json.getAsJsonArray();
        if (pointData.size() != 2) {
            Timber.w("Bad LatLng point data. Wrong array size: %s", pointData.toString());
            return null;
        }

        // Index 0 holds longitude and index 1 holds latitude, so [138.6, -34.9] gives
        // LatLng(-34.9, 138.6).
        JsonElement latData = pointData.get(1);
        JsonElement lngData = pointData.get(0);

        // Strings and nested values are turned away here, before getAsDouble. For a numeric
        // string, getAsDouble would otherwise parse the text.
        if (!latData.isJsonPrimitive() || !latData.getAsJsonPrimitive().isNumber() ||
                !lngData.isJsonPrimitive() || !lngData.getAsJsonPrimitive().isNumber()) {
            Timber.w("Bad LatLng point data. Element not a number: %s", pointData.toString());
            return null;
        }

        double lat = latData.getAsDouble();
        double lng = lngData.getAsDouble();

        return new LatLng(lat, lng);
    }

    @Override
    public JsonElement serialize(LatLng src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray pointArray = new JsonArray();

        // A null source yields an empty array, which reading maps back to null through the size
        // check.
        if (src != null) {
            pointArray.add(src.longitude);
            pointArray.add(src.latitude);
        }

        return pointArray;
    }
}
