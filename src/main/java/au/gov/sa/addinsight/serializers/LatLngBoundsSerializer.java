/*
 * Reads and writes map LatLngBounds as a four-number bounding-box array in longitude-first order,
 * the layout the field comment describes. Reading rejects any array whose length is not four with
 * a JsonParseException. Writing emits the same order, so a written box reads back into the same
 * corners.
 */
package au.gov.sa.addinsight.serializers;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;

public class LatLngBoundsSerializer implements JsonSerializer<LatLngBounds>, JsonDeserializer<LatLngBounds> {

    // m[0] = southwest corner longitude
    // m[1] = southwest corner latitude
    // m[2] = northeast corner longitude
    // m[3] = northeast corner latitude
    private static final int BBOX_ARRAY_LENGTH = 4;

    @Override
    public LatLngBounds deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonArray geoJsonArray = json.getAsJsonArray();

        // The length is checked before indexing, so a short array gives a clear message instead of
        // an index error. For example, [138.5, -35.0] reports expected 4, actual 2.
        if (geoJsonArray.size() != BBOX_ARRAY_LENGTH) {
            throw new JsonParseException(String.format(Locale.ENGLISH, "Invalid array length, expected %d, actual %d", BBOX_ARRAY_LENGTH, geoJsonArray.size()));
        }

        final JsonElement swCornerLng = geoJsonArray.get(0);
        final JsonElement swCornerLat = geoJsonArray.get(1);
        final JsonElement neCornerLng = geoJsonArray.get(2);
        final JsonElement neCornerLat = geoJsonArray.get(3);

        // LatLng takes latitude first, so each corner swaps the array's pair. [138.5, -35.0,
        // 138.7, -34.8] becomes southwest (-35.0, 138.5) and northeast (-34.8, 138.7).
        final LatLng sw = new LatLng(swCornerLat.getAsDouble(), swCornerLng.getAsDouble());
        final LatLng ne = new LatLng(neCornerLat.getAsDouble(), neCornerLng.getAsDouble());

        return new LatLngBounds(sw, ne);
    }

    @Override
    public JsonElement serialize(LatLngBounds src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonArray jsonArray = new JsonArray();

        // Each corner is read longitude then latitude, the reverse of LatLng's constructor, to
        // match the array order that deserialize expects.
        final double minLon = src.southwest.longitude;
        final double minLat = src.southwest.latitude;
        final double maxLon = src.northeast.longitude;
        final double maxLat = src.northeast.latitude;

        jsonArray.add(minLon);
        jsonArray.add(minLat);
        jsonArray.add(maxLon);
        jsonArray.add(maxLat);

        return jsonArray;
    }
}
