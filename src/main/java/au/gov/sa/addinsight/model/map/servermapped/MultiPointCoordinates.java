/*
 * Holds an ordered array of LatLng points and converts it to and from a JSON array, using
 * LatLngSerializer to read and write each element. Deserializing keeps the elements that parse and
 * drops the rest, so the result is never null, though its array may be empty. Parcels carry the
 * points as a typed LatLng array.
 */
package au.gov.sa.addinsight.model.map.servermapped;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.serializers.LatLngSerializer;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/* Arbitrary number of coordinates
 */
public class MultiPointCoordinates implements Parcelable{
    /**
     * Order follows the JSON array; equals and hashCode compare element by element, so the same
     * points in another order are unequal.
     */
    LatLng[] points;

    public MultiPointCoordinates() {
        // Nothing to do here
    }

    public MultiPointCoordinates(LatLng[] points) {
        this.points = points;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MultiPointCoordinates that = (MultiPointCoordinates) o;

        return Arrays.equals(points, that.points);

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(points);
    }

    //region Parcelable overrides

    protected MultiPointCoordinates(Parcel in) {
        // Rebuilds through LatLng.CREATOR the array that writeTypedArray wrote, keeping its length
        // and order.
        points = in.createTypedArray(LatLng.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(points, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MultiPointCoordinates> CREATOR = new Creator<MultiPointCoordinates>() {
        @Override
        public MultiPointCoordinates createFromParcel(Parcel in) {
            return new MultiPointCoordinates(in);
        }

        @Override
        public MultiPointCoordinates[] newArray(int size) {
            return new MultiPointCoordinates[size];
        }
    };

    //endregion

    public static class Serializer implements JsonSerializer<MultiPointCoordinates>, JsonDeserializer<MultiPointCoordinates> {
        @Override
        public MultiPointCoordinates deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            List<LatLng> points = new ArrayList<>();

            LatLngSerializer latLngSerializer = new LatLngSerializer();

            // A non-array is logged and falls through to the still-empty list, so the caller gets
            // zero points instead of null.
            if (!json.isJsonArray()) {
                Timber.w("Bad MultiPoint coordinates data. Not an array: %s", json.toString());
            }
            else {
                JsonArray jArrayLatLngs = json.getAsJsonArray();

                for (JsonElement e : jArrayLatLngs) {
                    LatLng latLng = latLngSerializer.deserialize(e, LatLng.class, context);

                    // Elements for which LatLngSerializer returns null are skipped, so [a, bad, c]
                    // gives the two-point array [a, c].
                    if (latLng == null) {
                        Timber.w("Element ignored: %s", e.toString());
                    }
                    else {
                        points.add(latLng);
                    }
                }
            }

            return new MultiPointCoordinates(points.toArray(new LatLng[points.size()]));
        }

        @Override
        public JsonElement serialize(MultiPointCoordinates src, Type typeOfSrc, JsonSerializationContext context) {
            LatLngSerializer latLngSerializer = new LatLngSerializer();

            JsonArray jArrayLatLngs = new JsonArray();

            // Walks points directly, in order; the deserializer always sets a non-null array, so
            // objects it built serialize back with the same points in the same order.
            for (LatLng latLng : src.points) {
                JsonElement e = latLngSerializer.serialize(latLng, LatLng.class, context);
                jArrayLatLngs.add(e);
            }

            return jArrayLatLngs;
        }
    }

}
