/*
 * Wraps an ordered array of LatLng points forming a line. `deserialize` builds the array from a
 * JSON array using LatLngSerializer, dropping any element that comes back null. `serialize` writes
 * each point back into a JSON array in the same order. Equality and hashing compare the array
 * contents, and the parcel form is a typed LatLng array.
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

/**
 * Line string with its points
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class LineStringCoordinates implements Parcelable {

    // Null only after the no-arg constructor or when a null array was parcelled. `serialize`
    // iterates it, so it must be non-null by then.
    LatLng[] lineString;


    /*-----------------------------------
     * Construction
     *-----------------------------------*/

    public LineStringCoordinates() {
    }

    public LineStringCoordinates(LatLng[] lineString) {
        this.lineString = lineString;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LineStringCoordinates that = (LineStringCoordinates) o;

        // `Arrays.equals` compares element by element, so point order matters; two null arrays
        // count as equal.
        return Arrays.equals(lineString, that.lineString);

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(lineString);
    }


    /*-----------------------------------
     * Parcelable implementation
     *-----------------------------------*/

    protected LineStringCoordinates(Parcel in) {
        // `createTypedArray` returns null when `writeTypedArray` was given null, so a null array
        // survives the round trip.
        lineString = in.createTypedArray(LatLng.CREATOR);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(lineString, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LineStringCoordinates> CREATOR = new Creator<LineStringCoordinates>() {
        @Override
        public LineStringCoordinates createFromParcel(Parcel source) {
            return new LineStringCoordinates(source);
        }

        @Override
        public LineStringCoordinates[] newArray(int size) {
            return new LineStringCoordinates[size];
        }
    };


    /*-----------------------------------
     * Json serialization
     * Ok with invalid data: it will handle it and return best effort
     *-----------------------------------*/

    @SuppressWarnings("unchecked")
    public static class Serializer implements JsonSerializer<LineStringCoordinates>,  JsonDeserializer<LineStringCoordinates> {

        /*-----------------------------------
         * Deserialization
         *-----------------------------------*/

        @Override
        public LineStringCoordinates deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // The result is never null: non-array input, such as a string, yields a line with zero
            // points.
            List<LatLng> points = new ArrayList<>();

            //Create an internal deserializer for points
            LatLngSerializer latLngSerializer = new LatLngSerializer();

            //Check Json element is an array of point coordinates
            if (json.isJsonArray()){
                for (JsonElement pointElement : json.getAsJsonArray()) {
                    // Points that deserialize to null are skipped instead of failing the line. For
                    // example, a three-element array whose middle element is bad yields two
                    // points.
                    LatLng point = latLngSerializer.deserialize(pointElement, LatLng.class, context);
                    if(point == null) {
                        Timber.w("Element ignored: %s", pointElement.toString());
                        continue;
                    }
                    points.add(point);
                }
            }
            else {
                Timber.w("Bad LineString coordinates data. Not an array: %s", json.toString());
            }

            // Passing a correctly sized array lets `toArray` fill it in place; an empty list gives
            // an empty array.
            return new LineStringCoordinates(points.toArray(new LatLng[points.size()]));
        }


        /*-----------------------------------
         * Serialization
         *-----------------------------------*/

        @Override
        public JsonElement serialize(LineStringCoordinates src, Type typeOfSrc, JsonSerializationContext context) {

            //Create an internal serializer for points
            LatLngSerializer latLngSerializer = new LatLngSerializer();

            //Serialize all points
            JsonArray jsonArray = new JsonArray();
            // Points are written in array order, so the output round-trips through `deserialize`
            // with the same sequence.
            for (LatLng pointLatLng : src.lineString) {
                JsonElement pointElement = latLngSerializer.serialize(pointLatLng, LatLng.class, context);
                jsonArray.add(pointElement);
            }

            return jsonArray;
        }
    }
}
