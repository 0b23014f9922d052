/*
 * Holds an incident category's id and name as read from JSON. A nested factory parses a JSON array
 * of categories into a map keyed by id and writes the map's values back out as an array. Gson
 * syntax and I/O failures in either direction are rethrown as MalformedDataException. The factory
 * keeps only a static Gson, so its Parcelable support writes nothing and the Parcel constructor
 * reads nothing.
 */
package au.gov.sa.addinsight.model.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.model.ItemFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an incident severity category received from the
 * Application server.
 * 
 */
public class IncidentCategory {

    /**
     * ID of the incident severity category.
     */
    @SerializedName("Id")
    public int id;

    /**
     * Name of the severity/category.
     */
    @SerializedName("Name")
    public String name;

    public static class IncidentCategoryFactory extends ItemFactory<Map<Integer, IncidentCategory>> implements
            Parcelable {

        // Using Gson* for JSON parsing;
        private static final Gson gson = new GsonBuilder().create();

        // Parcelable methods
        public static final Creator<IncidentCategoryFactory> CREATOR = new Creator<IncidentCategoryFactory>() {
            @Override
            public IncidentCategoryFactory createFromParcel(Parcel in) {
                // Goes through the Parcel constructor, which reads nothing, so the result matches
                // a new factory.
                return new IncidentCategoryFactory(in);
            }

            @Override
            public IncidentCategoryFactory[] newArray(int size) {
                return new IncidentCategoryFactory[size];
            }
        };

        public IncidentCategoryFactory() {
            super();
        }

        protected IncidentCategoryFactory(Parcel in) {
            super(in);
        }

        @Override
        public Map<Integer, IncidentCategory> parse(BufferedReader reader) throws MalformedDataException {
            try {

                // The input must be a top-level array whose elements use the Id and Name keys.
                IncidentCategory[] categories = gson.fromJson(reader, IncidentCategory[].class);
                // Convert the array into a map
                if (categories == null) {
                    // Null, such as from a reader with no content, is returned as null and not as
                    // an empty map.
                    return null;
                }
                Map<Integer, IncidentCategory> result = new HashMap<Integer, IncidentCategory>();
                for (IncidentCategory category : categories) {
                    // A repeated id keeps the category that comes last in the array.
                    result.put(category.id, category);
                }
                return result;
            }
            catch (JsonSyntaxException | JsonIOException e) {
                throw new MalformedDataException("Parse failed", e);
            }
        }

        @Override
        public String unparse(Map<Integer, IncidentCategory> data) throws MalformedDataException {
            try {
                // Only the values are written; each category's id rebuilds the key when the string
                // is parsed again, and the array follows map iteration order.
                return gson.toJson(data.values().toArray(new IncidentCategory[data.size()]), IncidentCategory[].class);
            }
            catch (JsonSyntaxException | JsonIOException e) {
                throw new MalformedDataException("Unparse failed", e);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
