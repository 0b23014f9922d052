/*
 * Models a geometry whose JSON form is a `type` string plus a `coordinates` value, holding the
 * coordinates in one of three holders chosen by the type. `Serializer.deserialize` validates and
 * maps the type string first, then hands `coordinates` to the point, multi-point or line-string
 * serializer for that type; `serialize` makes the same choice in reverse. Instances are also
 * Parcelable, writing the type and all three holders in a fixed order that the Parcel constructor
 * reads back in the same order. `equals` and `hashCode` cover all four fields, including the
 * holders that do not match the type.
 */
package au.gov.sa.addinsight.model.map.servermapped;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.model.JsonEnum;
import au.gov.sa.addinsight.serializers.LatLngSerializer;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import timber.log.Timber;

/**
 * Class holding the Geometry of a Feature
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class FeatureGeometry implements Parcelable {

    // Decides which coordinate holder is meaningful. Deserialization never leaves it UNKNOWN or
    // null; it is null only after the no-arg constructor or when a null was parcelled, and
    // `serialize` then emits an empty object.
    Type type;

    /**
     * Coordinates of the Feature:
     * - Only the one matching the type field is serialized
     */
    LatLng singlePointCoordinate;
    // Deserialization fills only the holder that matches `type` and leaves the other two null.
    MultiPointCoordinates multiPointCoordinates;
    LineStringCoordinates lineStringCoordinates;


    /*-----------------------------------
     * Construction
     *-----------------------------------*/

    public FeatureGeometry() {
    }

    public FeatureGeometry(Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeatureGeometry that = (FeatureGeometry) o;

        // Each field is compared null-safely: two nulls count as equal, and one null against a
        // value counts as different.
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (singlePointCoordinate != null ? !singlePointCoordinate.equals(that.singlePointCoordinate) : that.singlePointCoordinate != null)
            return false;
        if (multiPointCoordinates != null ? !multiPointCoordinates.equals(that.multiPointCoordinates) : that.multiPointCoordinates != null)
            return false;
        return !(lineStringCoordinates != null ? !lineStringCoordinates.equals(that.lineStringCoordinates) : that.lineStringCoordinates != null);
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (singlePointCoordinate != null ? singlePointCoordinate.hashCode() : 0);
        result = 31 * result + (multiPointCoordinates != null ? multiPointCoordinates.hashCode() : 0);
        result = 31 * result + (lineStringCoordinates != null ? lineStringCoordinates.hashCode() : 0);
        return result;
    }


    /*-----------------------------------
     * Parcelable implementation
     *-----------------------------------*/

    protected FeatureGeometry(Parcel in) {
        // The read order must match the write order in `writeToParcel`, because parcel values are
        // positional. A holder that was written as null is read back as null.
        type = in.readParcelable(Type.class.getClassLoader());
        singlePointCoordinate = in.readParcelable(LatLng.class.getClassLoader());
        multiPointCoordinates = in.readParcelable(MultiPointCoordinates.class.getClassLoader());
        lineStringCoordinates = in.readParcelable(LineStringCoordinates.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the parcel layout that `FeatureGeometry(Parcel)`
        // reads. All three holders are written even when unused.
        dest.writeParcelable(type, flags);
        dest.writeParcelable(singlePointCoordinate, flags);
        dest.writeParcelable(multiPointCoordinates, flags);
        dest.writeParcelable(lineStringCoordinates, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeatureGeometry> CREATOR = new Creator<FeatureGeometry>() {
        public FeatureGeometry createFromParcel(Parcel in) {
            return new FeatureGeometry(in);
        }
        public FeatureGeometry[] newArray(int size) {
            return new FeatureGeometry[size];
        }
    };


    /*-----------------------------------
     * Geometry types
     *-----------------------------------*/

    public enum Type implements JsonEnum<Type>, Parcelable {

        POINT,
        MULTI_POINT,
        LINE_STRING,
        UNKNOWN;


        /*-----------------------------------
         * JsonEnum implementation
         *-----------------------------------*/

        /**
         * Gets the serialized value of the enum element
         * Invalid values may be called too: they may result in default value behaviour
         * @return String used for serialization
         */
        @Override
        public String jsonValue(){
            // The `default` branch covers UNKNOWN, so UNKNOWN serializes as "Unknown".
            switch (this){
                case POINT:
                    return "Point";
                case MULTI_POINT:
                    return "MultiPoint";
                case LINE_STRING:
                    return "LineString";
                default:
                    return "Unknown";
            }
        }

        /**
         * Creates a new instance from serialized value
         * @param value Serialized representation of an enum entry
         * @return Enum instance (or unknown value) for given string
         */
        @Override
        public Type fromString(String value){
            // Matching ignores case against each constant's `jsonValue`, so "point" and "POINT"
            // both give POINT. A value that matches nothing, including null, returns UNKNOWN,
            // since `equalsIgnoreCase(null)` is false. "unknown" also gives UNKNOWN. This is an
            // instance method, so callers go through any constant, e.g.
            // `Type.UNKNOWN.fromString(...)`.
            for(Type mode : values()){
                if(mode.jsonValue().equalsIgnoreCase(value))
                    return mode;
            }
            return UNKNOWN;
        }


        /*-----------------------------------
         * Parcelable implementation
         *-----------------------------------*/

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The constant's position is stored rather than its name, so reordering or inserting
            // constants changes how parcels already written are read.
            dest.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Type> CREATOR = new Creator<Type>() {
            public Type createFromParcel(Parcel in) {
                // The stored ordinal indexes `values()` directly; an int outside 0..3 throws
                // ArrayIndexOutOfBoundsException.
                return Type.values()[in.readInt()];
            }
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };
    }


    /*-----------------------------------
     * Json serialization
     *-----------------------------------*/

    /**
     * Serialization property names
     */
    @SuppressWarnings({"WeakerAccess", "SameReturnValue", "SpellCheckingInspection"})
    @Retention(RetentionPolicy.SOURCE)
    public @interface JsonFieldName {

        // These keys are lowercase, unlike the capitalised keys used by FeatureProperties.
        String TYPE = "type";
        String COORDINATES = "coordinates";
    }

    /**
     * Json serializer/deserializer for this class
     * Ok with invalid data: it will handle it and return best effort
     */
    @SuppressWarnings("unchecked")
    public static class Serializer implements JsonSerializer<FeatureGeometry>, JsonDeserializer<FeatureGeometry> {

        /*-----------------------------------
         * Deserialization
         *-----------------------------------*/

        @Override
        public FeatureGeometry deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            //Check Json element is an Object
            if (!json.isJsonObject()) {
                // Invalid input returns null instead of throwing, so the enclosing object gets a
                // null geometry.
                Timber.w("Bad Geometry data. Not an object: %s", json.toString());
                return null;
            }
            JsonObject source = json.getAsJsonObject();

            //Extract the type
            if (!source.has(JsonFieldName.TYPE)) {
                Timber.w("Bad Geometry data. Missing `type`: %s", json.toString());
                return null;
            }
            JsonElement typeElement = source.get(JsonFieldName.TYPE);
            if (!typeElement.isJsonPrimitive() || !typeElement.getAsJsonPrimitive().isString()) {
                Timber.w("Bad Geometry data. `type` is not a String: %s", json.toString());
                return null;
            }
            // For example, "multipoint" maps to MULTI_POINT, while an unlisted type such as
            // "Polygon" maps to UNKNOWN and is rejected by the next check.
            Type geometryType = Type.UNKNOWN.fromString(typeElement.getAsString());
            if (geometryType == Type.UNKNOWN) {
                Timber.w("Bad Geometry data. Unknown `type`: %s", json.toString());
                return null;
            }

            //Head of the new object
            FeatureGeometry geometry = new FeatureGeometry(geometryType);

            //Extract the coordinates... depending on the type
            if (!source.has(JsonFieldName.COORDINATES)) {
                Timber.w("Bad Geometry data. Missing `coordinates`: %s", json.toString());
                // A missing `coordinates` value still returns a geometry with its type set and
                // every holder null, not null itself.
                return geometry;
            }
            JsonElement coordinatesElement = source.get(JsonFieldName.COORDINATES);
            // No `default` branch is needed because UNKNOWN has already returned above.
            switch (geometryType) {
                case POINT:
                    // The nested serializers are constructed and called directly instead of going
                    // through `context`, so they run whether or not they are registered with Gson.
                    geometry.singlePointCoordinate = new LatLngSerializer().deserialize(coordinatesElement, LatLng.class, context);
                    break;
                case MULTI_POINT:
                    geometry.multiPointCoordinates = new MultiPointCoordinates.Serializer().deserialize(coordinatesElement, MultiPointCoordinates.class, context);
                    break;
                case LINE_STRING:
                    geometry.lineStringCoordinates = new LineStringCoordinates.Serializer().deserialize(coordinatesElement, LineStringCoordinates.class, context);
                    break;
            }

            return geometry;
        }


        /*-----------------------------------
         * Serialization
         *-----------------------------------*/

        @Override
        public JsonElement serialize(FeatureGeometry geometry, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {

            JsonObject jsonObject = new JsonObject();
            // A geometry without a type serializes as `{}`, with neither `type` nor `coordinates`.
            if(geometry.type == null)
                return jsonObject;

            //Output type
            jsonObject.addProperty(JsonFieldName.TYPE, geometry.type.jsonValue());

            //Output coordinates, depending on type
            JsonElement coordinates = null;
            // The holder matching the type is passed as is. For LINE_STRING it must be non-null,
            // because its serializer iterates the point array.
            switch (geometry.type) {
                case POINT:
                    coordinates = new LatLngSerializer().serialize(geometry.singlePointCoordinate, LatLng.class, context);
                    break;
                case MULTI_POINT:
                    coordinates = new MultiPointCoordinates.Serializer().serialize(geometry.multiPointCoordinates, MultiPointCoordinates.class, context);
                    break;
                case LINE_STRING:
                    coordinates = new LineStringCoordinates.Serializer().serialize(geometry.lineStringCoordinates, LineStringCoordinates.class, context);
                    break;
            }
            // UNKNOWN writes only `"type": "Unknown"`. For the other types `coordinates` is always
            // added, and a null element from a nested serializer is stored by `JsonObject.add` as
            // JSON null.
            if(geometry.type != Type.UNKNOWN)
                jsonObject.add(JsonFieldName.COORDINATES, coordinates);

            return jsonObject;
        }
    }

}
