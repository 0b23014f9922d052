/*
 * Holds one server map feed, a Type tag plus an optional FeatureCollection, and converts it to and
 * from JSON and Android parcels. The nested Serializer reads the `type` key first and turns it
 * into a Type by case-insensitive matching. Only after that does it read `features`, passing them
 * to FeatureCollection's own Serializer when the type is FEATURE_COLLECTION. Malformed input is
 * logged and yields null rather than an exception. The one exception is a valid type with no
 * `features`, which still yields an object whose featureCollection is null. Parcels carry both
 * fields in a fixed order, with Type written as its ordinal.
 */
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

/* FeatureCollection Feed type object that may be fetched from the server.
 */
public class MapFeedData implements Parcelable{
    /**
     * The deserializer never returns an object with this null or UNKNOWN; serialize writes an
     * empty JSON object when it is null.
     */
    Type type;
    /**
     * Stays null when the JSON has no `features` key or the type is not FEATURE_COLLECTION.
     */
    FeatureCollection featureCollection;

    public MapFeedData() {
        // Nothing to do here.
    }

    /**
     * Leaves featureCollection null; deserialize fills it afterwards when the JSON carries
     * features for this type.
     */
    public MapFeedData(Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapFeedData that = (MapFeedData) o;

        // Either field may be null, so each is compared null-safely; two instances with both
        // fields null are equal.
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        return featureCollection != null ? featureCollection.equals(that.featureCollection) : that.featureCollection == null;

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with 0 standing in for null, so equal objects hash
        // alike.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (featureCollection != null ? featureCollection.hashCode() : 0);
        return result;
    }

    //region Parcelable overrides

    protected MapFeedData(Parcel in) {
        // Reads in the order writeToParcel wrote, type before featureCollection; changing the
        // order on one side only would hand each field the other's bytes.
        type = in.readParcelable(Type.class.getClassLoader());
        featureCollection = in.readParcelable(FeatureCollection.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(type, flags);
        dest.writeParcelable(featureCollection, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MapFeedData> CREATOR = new Creator<MapFeedData>() {
        @Override
        public MapFeedData createFromParcel(Parcel in) {
            return new MapFeedData(in);
        }

        @Override
        public MapFeedData[] newArray(int size) {
            return new MapFeedData[size];
        }
    };

    //endregion

    public static class Serializer implements JsonSerializer<MapFeedData>, JsonDeserializer<MapFeedData> {
        @Override
        public MapFeedData deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            if (!json.isJsonObject()) {
                Timber.w("Bad MapFeedData data. Not an object: %s", json.toString());
                return null;
            }

            JsonObject jObj = json.getAsJsonObject();

            if (!jObj.has(JsonFieldName.TYPE)) {
                Timber.w("Bad MapFeedData data. Missing `type`: %s", json.toString());
                return null;
            }

            JsonElement typeElement = jObj.get(JsonFieldName.TYPE);

            // A number, object or array under `type` is rejected here, before any name lookup.
            if (!typeElement.isJsonPrimitive() || !typeElement.getAsJsonPrimitive().isString()) {
                Timber.w("Bad MapFeedData data. `type` is not a String: %s", json.toString());
                return null;
            }

            // fromString ignores its receiver, so UNKNOWN is only a handle on the lookup. Matching
            // ignores case, so "featurecollection" gives FEATURE_COLLECTION, while "Unknown" or
            // any unlisted string gives UNKNOWN.
            Type type = Type.UNKNOWN.fromString(typeElement.getAsString());

            if (type == Type.UNKNOWN) {
                Timber.w("Bad MapFeedData data. Unknown `type`: %s", json.toString());
                return null;
            }

            MapFeedData item = new MapFeedData(type);

            // A missing `features` key is logged but not fatal: the caller still gets the typed
            // item, with featureCollection left null.
            if (!jObj.has(JsonFieldName.FEATURES)) {
                Timber.w("Bad MapFeedData data. Missing `features`: %s", json.toString());
                return item;
            }

            JsonElement features = jObj.get(JsonFieldName.FEATURES);

            // UNKNOWN was rejected above, so FEATURE_COLLECTION is the only type that reaches this
            // switch.
            switch (type) {
                case FEATURE_COLLECTION:
                    item.featureCollection = new FeatureCollection.Serializer().deserialize(features, FeatureCollection.class, context);
                    break;
            }

            return item;
        }

        @Override
        public JsonElement serialize(MapFeedData src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jObj = new JsonObject();

            // A null type yields {} with neither key, which deserialize would reject for the
            // missing `type`.
            if (src.type == null) {
                return jObj;
            }

            jObj.addProperty(JsonFieldName.TYPE, src.type.jsonValue());

            JsonElement features = null;

            switch (src.type) {
                case FEATURE_COLLECTION:
                    features = new FeatureCollection.Serializer().serialize(src.featureCollection, FeatureCollection.class, context);
                    break;
            }

            // UNKNOWN has no switch case, so features stays null for it and the key is left out;
            // for FEATURE_COLLECTION the key is added only when the nested serializer returns
            // non-null.
            if (src.type != Type.UNKNOWN && features != null) {
                jObj.add(JsonFieldName.FEATURES, features);
            }

            return jObj;
        }
    }

    /**
     * Source-retained annotation used only as a namespace for the JSON key names shared by
     * serialize and deserialize.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface JsonFieldName {
        String TYPE = "type";
        String FEATURES = "features";
    }


    public enum Type implements JsonEnum<Type>, Parcelable {
        FEATURE_COLLECTION,
        UNKNOWN;

        @Override
        public String jsonValue() {
            switch (this) {
                case FEATURE_COLLECTION:
                    return "FeatureCollection";
                default:
                    return "Unknown";
            }
        }

        @Override
        public Type fromString(String str) {
            // Returns the first constant whose JSON name matches ignoring case; a miss gives
            // UNKNOWN, which MapFeedData's deserializer then rejects.
            for (Type t : Type.values()) {
                if (t.jsonValue().equalsIgnoreCase(str)) {
                    return t;
                }
            }

            // If the passed string does not match any JsonString values for this enum, return UNKNOWN.
            // This means the unknown value serialises as 'Unknown', not null.
            return Type.UNKNOWN;
        }

        //region Parcelable overrides

        public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
            public Type createFromParcel(Parcel in) {
                // Decodes the ordinal written by writeToParcel, so declaration order is the parcel
                // encoding: FEATURE_COLLECTION is 0 and UNKNOWN is 1.
                return Type.values()[in.readInt()];
            }

            public Type[] newArray(int size) {
                return new Type[size];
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
    }
}
