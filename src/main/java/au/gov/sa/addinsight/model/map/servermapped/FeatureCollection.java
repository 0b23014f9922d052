package au.gov.sa.addinsight.model.map.servermapped;

import android.os.Parcel;
import android.os.Parcelable;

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
 * FeatureCollection JSON array, with deserializer and serializer.
 * Deserializer instantiates a collection of the valid features
 * Serializer converts each feature to JSON using the Feature serializer
 *
 */
public class FeatureCollection implements Parcelable {

    //<editor-fold desc="properties">
    Feature[] features;
    //</editor-fold>

    public FeatureCollection() { }

    /**
     * The array is stored as given.
     */
    public FeatureCollection(Feature[] features) {
        this.features = features;
    }

    /**
     * Every slot starts null.
     */
    public FeatureCollection(int size) {
        this.features = new Feature[size];
    }

    //<editor-fold desc="helper methods">
    public int count() { return features == null ? 0 : features.length; }
    //</editor-fold>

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

        FeatureCollection that = (FeatureCollection) o;

        // Order-sensitive, element by element through Feature.equals. A null array equals only
        // another null array.
        return Arrays.equals(features, that.features);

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
        // Consistent with equals: the same elements in the same order give the same hash.
        return Arrays.hashCode(features);
    }

    //</editor-fold>

    //<editor-fold desc="parcelable">
    protected FeatureCollection(Parcel in) {
        // Pairs with writeTypedArray below. Each element is rebuilt through Feature.CREATOR, and a
        // null array comes back as null.
        features = in.createTypedArray(Feature.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(features, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeatureCollection> CREATOR = new Creator<FeatureCollection>() {
        @Override
        public FeatureCollection createFromParcel(Parcel in) {
            return new FeatureCollection(in);
        }

        @Override
        public FeatureCollection[] newArray(int size) {
            return new FeatureCollection[size];
        }
    };
    //</editor-fold>

    //<editor-fold desc="inner classes">
    /**
     * Serializer and deserializer
     */
    public static class Serializer implements JsonSerializer<FeatureCollection>,
                                              JsonDeserializer<FeatureCollection> {
        /**
         * Gson invokes this call-back method during deserialization when it encounters a field of the
         * specified type.
         * <p>In the implementation of this call-back method, you should consider invoking
         * {@link JsonDeserializationContext#deserialize(JsonElement, Type)} method to create objects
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
        public FeatureCollection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            FeatureCollection featureCollection;
            List<Feature> features = new ArrayList<>();

            Feature.Serializer featureSerializer = new Feature.Serializer();

            // confirm json is an array
            if (!json.isJsonArray()) {
                // Input that is not an array yields an empty collection rather than null, so
                // count() is 0.
                Timber.w( "Bad FeatureCollection featureCollection data. Not an array: %s", json.toString());
            } else {
                // iterate through the array, generating Feature items for valid data
                for (JsonElement jsonElement : json.getAsJsonArray()) {
                    // Invalid elements come back null and are skipped. The result may be shorter
                    // than the JSON array and never holds null entries.
                    Feature feature = featureSerializer.deserialize(jsonElement, Feature.class, context);
                    if (feature == null) {
                        Timber.w("Element ignored: %s", jsonElement.toString());
                        continue;
                    }

                    features.add(feature);
                }
            }
            // The list is copied into an exact-size array, so an empty input gives a zero-length
            // array.
            featureCollection = new FeatureCollection(features.toArray(new Feature[features.size()]));

            return featureCollection;
        }

        /**
         * Gson invokes this call-back method during serialization when it encounters a field of the
         * specified type.
         * <p>In the implementation of this call-back method, you should consider invoking
         * {@link JsonSerializationContext#serialize(Object, Type)} method to create JsonElements for any
         * non-trivial field of the {@code src} object. However, you should never invoke it on the
         * the {@code src} object itself since that will cause an infinite loop (Gson will call your
         * call-back method again).</p>
         *
         * @param src       the object that needs to be converted to Json.
         * @param typeOfSrc the actual type (fully generified version) of the source object.
         * @param context
         * @return a JsonElement corresponding to the specified object.
         */
        @Override
        public JsonElement serialize(FeatureCollection src, Type typeOfSrc, JsonSerializationContext context) {
            // Produces a bare JSON array, the same shape deserialize expects, so the output can be
            // read back.
            JsonArray jsonArray = new JsonArray();
            Feature.Serializer featureSerializer = new Feature.Serializer();
            // features must be non-null here.
            for (Feature feature : src.features) {
                JsonElement featureJsonElement = featureSerializer.serialize(feature, Feature.class, context);
                // Null results are skipped, so the array never contains JSON null.
                if (featureJsonElement == null) {
                    continue;
                }
                jsonArray.add(featureJsonElement);
            }
            return jsonArray;
        }
    }
    //</editor-fold>
}
