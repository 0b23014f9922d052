/*
 * Holds an incident's properties (type, url, description and two timestamps) and converts them to
 * and from JSON and Android parcels. `deserialize` reads each key on its own, logging and skipping
 * values of the wrong kind, and returns null only when none of the five fields yields a value.
 * Dates are converted through the Gson context, so their JSON format is set by whatever Date
 * handling that Gson instance has. The parcel layout is the type, two strings, then two longs in
 * which -1 marks a missing date.
 */
package au.gov.sa.addinsight.model.map.servermapped;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Date;

import timber.log.Timber;

/**
 * Properties of a Feature
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class FeatureProperties implements Parcelable {

    // Null when the key is absent or is not a string; otherwise it is whatever
    // `ServerMappedIncidentType.fromString` returns for the text.
    ServerMappedIncidentType type;
    String url;
    String description;
    Date createdAt;
    Date expiryTime;


    /*-----------------------------------
     * Construction
     *-----------------------------------*/

    public FeatureProperties() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeatureProperties that = (FeatureProperties) o;

        // All five fields are compared null-safely in a different order from their declaration;
        // `hashCode` combines the same five, keeping it consistent with `equals`.
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        if (createdAt != null ? !createdAt.equals(that.createdAt) : that.createdAt != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (expiryTime != null ? !expiryTime.equals(that.expiryTime) : that.expiryTime != null) return false;
        return description != null ? description.equals(that.description) : that.description == null;
    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (expiryTime != null ? expiryTime.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }


    /*-----------------------------------
     * Parcelable implementation
     *-----------------------------------*/

    protected FeatureProperties(Parcel in) {
        type = in.readParcelable(ServerMappedIncidentType.class.getClassLoader());
        url = in.readString();
        description = in.readString();

        // -1 is the sentinel written for a null date. A real date of exactly -1 ms, one
        // millisecond before the epoch, would therefore read back as null.
        long date = in.readLong();
        if (date != -1) {
            createdAt = new Date(date);
        }

        date = in.readLong();
        if (date != -1) {
            expiryTime = new Date(date);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in `FeatureProperties(Parcel)`: the type, `url`,
        // `description`, `createdAt`, then `expiryTime`.
        dest.writeParcelable(type, flags);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
        dest.writeLong(expiryTime == null ? -1 : expiryTime.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeatureProperties> CREATOR = new Creator<FeatureProperties>() {
        public FeatureProperties createFromParcel(Parcel in) {
            return new FeatureProperties(in);
        }
        public FeatureProperties[] newArray(int size) {
            return new FeatureProperties[size];
        }
    };


    /*-----------------------------------
     * Json serialization
     *-----------------------------------*/

    /**
     * Serialization property names
     */
    @SuppressWarnings({"WeakerAccess", "SameReturnValue", "SpellCheckingInspection"})
    @Retention(RetentionPolicy.SOURCE)
    public  @interface JsonFieldName {

        // These keys are capitalised, unlike the lowercase keys used by FeatureGeometry.
        String TYPE = "Type";
        String URL = "Url";
        String DESCRIPTION = "Description";
        String CREATED_AT = "CreatedAt";
        String EXPIRY_TIME = "ExpiryTime";
    }

    /**
     * Json serializer/deserializer for this class
     * Ok with invalid data: it will handle it and return best effort
     */
    @SuppressWarnings("unchecked")
    public static class Serializer implements JsonSerializer<FeatureProperties>, JsonDeserializer<FeatureProperties> {

        /*-----------------------------------
         * Deserialization
         *-----------------------------------*/

        @Override
        public FeatureProperties deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            //Check Json element is an Object
            if (!json.isJsonObject()) {
                Timber.w("Bad Properties data. Not an object: %s", json.toString());
                return null;
            }
            JsonObject source = json.getAsJsonObject();

            //Extract incident type
            ServerMappedIncidentType type = null;
            if (source.has(JsonFieldName.TYPE)) {
                JsonElement typeElement = source.get(JsonFieldName.TYPE);
                // A value of the wrong kind, for example `"Type": 3`, is logged and leaves `type`
                // null. The other keys are still read.
                if (!typeElement.isJsonPrimitive() || !typeElement.getAsJsonPrimitive().isString()) {
                    Timber.w("Bad Properties data. `Type` is not a String: %s", json.toString());
                }
                else {
                    type =  ServerMappedIncidentType.UNKNOWN.fromString(typeElement.getAsString());
                }
            }

            //Extract url
            String url = null;
            if (source.has(JsonFieldName.URL)) {
                JsonElement urlElement = source.get(JsonFieldName.URL);
                if (!urlElement.isJsonPrimitive() || !urlElement.getAsJsonPrimitive().isString()) {
                    Timber.w("Bad Properties data. `Url` is not a String: %s", json.toString());
                }
                else {
                    url = urlElement.getAsString();
                }
            }

            //Extract description
            String description = null;
            if (source.has(JsonFieldName.DESCRIPTION)) {
                JsonElement descriptionElement = source.get(JsonFieldName.DESCRIPTION);
                if (!descriptionElement.isJsonPrimitive() || !descriptionElement.getAsJsonPrimitive().isString()) {
                    Timber.w("Bad Properties data. `Description` is not a String: %s", json.toString());
                }
                else {
                    description = descriptionElement.getAsString();
                }
            }

            //Extract created date
            Date createdAt = null;
            if (source.has(JsonFieldName.CREATED_AT)) {
                // Unlike the string fields, no kind check is made here. A parse failure from the
                // Date conversion is not caught, so it propagates out of `deserialize`.
                createdAt = context.deserialize(source.get(JsonFieldName.CREATED_AT), Date.class);
            }

            //Extract expiry time
            Date expiryTime = null;
            if (source.has(JsonFieldName.EXPIRY_TIME)) {
                expiryTime = context.deserialize(source.get(JsonFieldName.EXPIRY_TIME), Date.class);
            }

            //Check if any useful value was found, otherwise return null
            if(type == null && url == null && description == null && createdAt == null && expiryTime == null)
                return null;

            //Head of the new object
            FeatureProperties properties = new FeatureProperties();
            // Each field is copied only when a value was found; the others keep their default of
            // null.
            if(type != null)
                properties.type = type;
            if(url != null)
                properties.url = url;
            if(description != null)
                properties.description = description;
            if(createdAt != null)
                properties.createdAt = createdAt;
            if(expiryTime != null)
                properties.expiryTime = expiryTime;

            return properties;
        }


        /*-----------------------------------
         * Serialization
         *-----------------------------------*/

        @Override
        public JsonElement serialize(FeatureProperties properties, Type typeOfSrc, JsonSerializationContext context) {

            //Output proxy object
            JsonObject jsonObject = new JsonObject();

            //Serialise - all with deserialisation counterpart
            if(properties.type != null)
                jsonObject.addProperty(JsonFieldName.TYPE, properties.type.jsonValue());
            // `addProperty` stores a null string as JSON null, so `Url` and `Description` are
            // always present, while `Type` is omitted when null.
            jsonObject.addProperty(JsonFieldName.URL, properties.url);
            jsonObject.addProperty(JsonFieldName.DESCRIPTION, properties.description);
            // `context.serialize(null, ...)` yields JSON null, so both date keys are always
            // written, even when unset.
            jsonObject.add(JsonFieldName.CREATED_AT, context.serialize(properties.createdAt, Date.class));
            jsonObject.add(JsonFieldName.EXPIRY_TIME, context.serialize(properties.expiryTime, Date.class));

            return jsonObject;
        }
    }
}
