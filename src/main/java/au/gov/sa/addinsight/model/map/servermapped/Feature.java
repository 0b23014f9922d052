package au.gov.sa.addinsight.model.map.servermapped;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.model.JsonEnum;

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
 * Feature JSON object, with deserializer and serializer.
 * Deserializer instantiates a fully initialized feature
 * Serializer converts feature to JSON, based on type, using the specific serialization methods for that type
 *
 */
public class Feature implements Parcelable {

    //<editor-fold desc="properties">
    Type type;
    FeatureGeometry geometry;
    FeatureProperties properties;
    //</editor-fold>

    public Feature() { }

    /**
     * Geometry and properties start null; the deserializer fills them only for FEATURE.
     */
    public Feature(Type type) {
        this.type = type;
    }

    //<editor-fold desc="json methods">
    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param o the reference object with which to compare.
     * @return {@code true} if this object is the same as the obj
     * argument; {@code false} otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Feature feature = (Feature) o;

        // Type is an enum, so == is exact. Geometry and properties are compared null-safely, so
        // two features missing the same parts are equal.
        return type == feature.type
                && (geometry == null ? feature.geometry == null : geometry.equals(feature.geometry))
                && (properties == null ? feature.properties == null : properties.equals(feature.properties));

    }

    /**
     * Returns a hash code value for the object. This method is
     * supported for the benefit of hash tables such as those provided by
     * {@link java.util.HashMap}.
     * <p>
     * The general contract of {@code hashCode} is:
     * <ul>
     * <li>Whenever it is invoked on the same object more than once during
     * an execution of a Java application, the {@code hashCode} method
     * must consistently return the same integer, provided no information
     * used in {@code equals} comparisons on the object is modified.
     * This integer need not remain consistent from one execution of an
     * application to another execution of the same application.
     * <li>If two objects are equal according to the {@code equals(Object)}
     * method, then calling the {@code hashCode} method on each of
     * the two objects must produce the same integer result.
     * <li>It is <em>not</em> required that if two objects are unequal
     * according to the {@link Object#equals(Object)}
     * method, then calling the {@code hashCode} method on each of the
     * two objects must produce distinct integer results.  However, the
     * programmer should be aware that producing distinct integer results
     * for unequal objects may improve the performance of hash tables.
     * </ul>
     * <p>
     * As much as is reasonably practical, the hashCode method defined by
     * class {@code Object} does return distinct integers for distinct
     * objects. (This is typically implemented by converting the internal
     * address of the object into an integer, but this implementation
     * technique is not required by the
     * Java programming language.)
     *
     * @return a hash code value for this object.
     * @see Object#equals(Object)
     * @see System#identityHashCode
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, using the usual 31 multiplier, so
        // equal features hash equally.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (geometry != null ? geometry.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        return result;
    }
    //</editor-fold>

    //<editor-fold desc="parcelable">
    protected Feature(Parcel in) {
        // Read order must match writeToParcel exactly: type, geometry, properties.
        type = in.readParcelable(Type.class.getClassLoader());
        geometry = in.readParcelable(FeatureGeometry.class.getClassLoader());
        properties = in.readParcelable(FeatureProperties.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(type, flags);
        dest.writeParcelable(geometry, flags);
        dest.writeParcelable(properties, flags);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) { return new Feature(in);  }

        @Override
        public Feature[] newArray(int size) { return new Feature[size]; }
    };
    //</editor-fold>

    //<editor-fold desc="inner classes">
    @Retention(RetentionPolicy.SOURCE)
    public @interface JsonFieldName {
        String TYPE = "type";
        String GEOMETRY = "geometry";
        String PROPERTIES = "properties";
    }

    /**
     * Serializer and deserializer
     */
    public static class Serializer implements JsonSerializer<Feature>,
                                              JsonDeserializer<Feature> {
        /**
         * Gson invokes this call-back method during deserialization when it encounters a field of the
         * specified type.
         * <p>In the implementation of this call-back method, you should consider invoking
         * {@link JsonDeserializationContext#deserialize(JsonElement, java.lang.reflect.Type)} method to create objects
         * for any non-trivial field of the returned object. However, you should never invoke it on the
         * the same type passing {@code json} since that will cause an infinite loop (Gson will call your
         * call-back method again).
         *
         * @param json The Json data being deserialized
         * @param typeOfT The type of the Object to deserialize to
         * @param context
         * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
         * @throws JsonParseException if json is not in the expected format of {@code typeofT}
         */
        @Override
        public Feature deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Feature feature;
            JsonElement jsonElement;
            JsonObject jsonObject;

            // make sure it's an object
            if (!json.isJsonObject()) {
                // Returning null instead of throwing lets FeatureCollection drop this element and
                // keep the rest.
                Timber.w("Bad Feature data. Not an object: %s", json.toString());
                return null;
            }

            // get the JsonObject
            jsonObject = json.getAsJsonObject();

            // make sure we have a type field
            if (!jsonObject.has(JsonFieldName.TYPE)) {
                Timber.w("Bad Feature data. Missing `type`: %s", json.toString());
                return null;
            }
            // get the type element, make sure it's a string
            jsonElement = jsonObject.get(JsonFieldName.TYPE);
            // Only a JSON string is accepted. A number, null, object or array as the type rejects
            // the feature.
            if (!(jsonElement.isJsonPrimitive()
                    && jsonElement.getAsJsonPrimitive().isString())) {
                Timber.w("Bad Feature data. `type` is not a String: %s", json.toString());
                return null;
            }

            // parse the type string into something we can use
            Type typeFromJson = Type.UNKNOWN.fromString(jsonElement.getAsString());
            // UNKNOWN doubles as "no match", so a literal "Unknown" type in the data is rejected
            // the same way.
            if (typeFromJson == Type.UNKNOWN) {
                Timber.w("Bad Feature data. Unknown `type`: %s", json.toString());
                return null;
            }

            // create a Feature based on the type information associated with this Feature
            feature = new Feature(typeFromJson);

            // deserialize geometry
            if (!jsonObject.has(JsonFieldName.GEOMETRY)) {
                // A missing geometry only logs; the feature is still returned, with geometry null.
                Timber.w( "Bad Feature data. Missing `geometry`: %s", json.toString());
            } else {
                jsonElement = jsonObject.get(JsonFieldName.GEOMETRY);
                // Only FEATURE has a geometry parser. A new Type constant needs its own case here,
                // in the properties switch and in serialize, or its parts stay null.
                switch (typeFromJson) {
                    case FEATURE:
                        feature.geometry = new FeatureGeometry.Serializer().deserialize(jsonElement, FeatureGeometry.class, context);
                        break;
                }
            }

            // deserialize properties
            if (!jsonObject.has(JsonFieldName.PROPERTIES)) {
                // As with geometry, missing properties leave the field null rather than rejecting
                // the feature.
                Timber.w( "Bad Feature data. Missing `properties`: %s", json.toString());
            } else {
                jsonElement = jsonObject.get(JsonFieldName.PROPERTIES);
                switch (typeFromJson) {
                    case FEATURE:
                        feature.properties = new FeatureProperties.Serializer().deserialize(jsonElement, FeatureProperties.class, context);
                        break;
                }
            }

            return feature;
        }

        /**
         * Gson invokes this call-back method during serialization when it encounters a field of the
         * specified type.
         * <p>In the implementation of this call-back method, you should consider invoking
         * {@link JsonSerializationContext#serialize(Object, java.lang.reflect.Type)} method to create JsonElements for any
         * non-trivial field of the {@code src} object. However, you should never invoke it on the
         * the {@code src} object itself since that will cause an infinite loop (Gson will call your
         * call-back method again).</p>
         *
         * @param src       the object that needs to be converted to Json.
         * @param typeOfSrc the actual type (fully genericized version) of the source object.
         * @param context
         * @return a JsonElment corresponding to the specified object.
         */
        @Override
        public JsonElement serialize(Feature src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();

            JsonElement geometryJsonElement = null;
            JsonElement propertiesJsonElement = null;

            // A feature without a type serializes to an empty object with no type key.
            if (src.type == null) {
                return jsonObject;
            }

            // The type is written first, so even an UNKNOWN feature carries its type string.
            jsonObject.addProperty(JsonFieldName.TYPE, src.type.jsonValue());
            switch (src.type) {
                case FEATURE:
                    geometryJsonElement = new FeatureGeometry.Serializer().serialize(src.geometry, FeatureGeometry.class, context);
                    propertiesJsonElement = new FeatureProperties.Serializer().serialize(src.properties, FeatureProperties.class, context);
                    break;
            }

            // An UNKNOWN feature is written as {"type":"Unknown"} only.
            if (src.type == Type.UNKNOWN) {
                return jsonObject;
            }

            // Null parts are omitted rather than written as JSON null.
            if (geometryJsonElement != null) {
                jsonObject.add(JsonFieldName.GEOMETRY, geometryJsonElement);
            }
            if (propertiesJsonElement != null) {
                jsonObject.add(JsonFieldName.PROPERTIES, propertiesJsonElement);
            }

            return jsonObject;
        }
    }

    public enum Type implements JsonEnum<Type>, Parcelable {
        /**
         * Constant order is part of the parcel format, because writeToParcel stores ordinal().
         * Reordering or inserting constants changes what existing parcels decode to.
         */
        FEATURE, UNKNOWN;

        public static final Creator<Type> CREATOR = new Creator<Type>() {
            @Override
            public Type createFromParcel(Parcel in) {
                // Reads back the ordinal written by writeToParcel. An out-of-range value throws
                // ArrayIndexOutOfBoundsException.
                return Type.values()[in.readInt()];
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };

        @Override
        public String jsonValue() {
            // These strings are the JSON values, and fromString relies on each being distinct
            // apart from case.
            switch (this) {
                case FEATURE:
                    return "Feature";
                default:
                    return "Unknown";
            }
        }

        @Override
        public Type fromString(String name) {
            for (Type type : Type.values()) {
                if (!type.jsonValue().equalsIgnoreCase(name))
                    continue;

                return type;
            }
            // Also reached for a null name, since equalsIgnoreCase returns false for null.
            return UNKNOWN;
        }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) { dest.writeInt(ordinal()); }
    }
    //</editor-fold>
}
