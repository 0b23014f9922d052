/*
 * Holds one data source record whose fields Gson fills from the JSON key names, and a nested
 * factory that turns a JSON array of these records into a map keyed by id and back again. The
 * factory's one Gson instance registers LatLng and LatLngBounds serializers so that bbox and
 * default_location convert to and from their map types. getDescription builds a display label from
 * owner, state and country on its first call and then reuses it.
 */
package au.gov.sa.addinsight.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import au.gov.sa.addinsight.BuildConfig;
import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.serializers.LatLngBoundsSerializer;
import au.gov.sa.addinsight.serializers.LatLngSerializer;
import au.gov.sa.addinsight.utils.StringUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data source information
 * 
 */
public class DataSource {

    @SerializedName("id") 
    public int id;
    
    /**
     * Starts as an empty map, so a record whose JSON has no beacon_uuids key still holds a usable
     * map; Gson replaces it only when the key is present.
     */
    @SerializedName("beacon_uuids") 
    public Map<String, Integer> uuids = new HashMap<String, Integer>();
      
    /**
     * Boxed Boolean, so it stays null when the JSON leaves out incident_overlays instead of
     * becoming false.
     */
    @SerializedName("incident_overlays") 
    public Boolean incidentOverlays;
    
    @SerializedName("url") 
    public String url;
    
    @SerializedName("bbox") 
    public LatLngBounds bbox;

    @SerializedName("default_location") 
    public LatLng defaultLocation;
    
    @SerializedName("continent") 
    public String continent;
    
    @SerializedName("country") 
    public String country;
    
    @SerializedName("state") 
    public String state;
    
    @SerializedName("city") 
    public String city;
    
    @SerializedName("owner") 
    public String owner;
    @SerializedName("adjacent_ids")
    public int[] adjacentIds;

    /**
     * Filled by the first getDescription call and returned as-is afterwards, so later changes to
     * owner, state, country or id do not change the label.
     */
    private String description;

    /**
     * Gets a description of the item.
     * 
     * @return The description of the item.
     */
    public String getDescription() {
        if (description == null) {
            List<String> data = new ArrayList<String>();
            // Each part is added only when StringUtil.isNotEmpty accepts it, so the join never
            // holds empty entries or stray separators.
            if (StringUtil.isNotEmpty(owner)) {
                data.add(owner);
            }
            if (StringUtil.isNotEmpty(state)) {
                data.add(state);
            }
            // Country stands in for state only when state is empty: owner "Dept", state "SA" and
            // country "Australia" give "Dept, SA", and the same record with no state gives "Dept,
            // Australia".
            if (!StringUtil.isNotEmpty(state) && StringUtil.isNotEmpty(country)) {
                data.add(country);
            }
            // Only the default data source gets the " (Default)" suffix. With no parts the result
            // is "" or " (Default)".
            description = StringUtil.format("%s%s", TextUtils.join(", ", data), id == BuildConfig.DEFAULT_DATA_SOURCE_ID ? " (Default)" : "");
        }
        return description;
    }

    @Override
    public String toString() {
        return "DataSource{" + "id:" + id + ", adjacentIds:"+ Arrays.toString(adjacentIds) + ", uuids:" + uuids + ", incidentOverlays:" + incidentOverlays + ", url:'"
                + url + '\'' + ", bbox:" + bbox + ", defaultLocation:" + defaultLocation + ", continent:'"
                + continent + '\'' + ", country:'" + country + '\'' + ", state:'" + state + '\'' + ", city:'" + city
                + '\'' + ", owner:'" + owner + '\''  + '}';
    }

    /**
     * Parser for parsing and unparsing a list of DataSources
     * 
     */
    public static class DataSourceFactory extends ItemFactory<Map<Integer, DataSource>> implements Parcelable {

        // Using Gson* for JSON parsing;
        private static final Gson gson = new GsonBuilder().registerTypeAdapter(LatLng.class, new LatLngSerializer())
                .registerTypeAdapter(LatLngBounds.class, new LatLngBoundsSerializer()).create();

        // Parcelable methods
        public static final Creator<DataSource.DataSourceFactory> CREATOR =
                new Creator<DataSource.DataSourceFactory>() {
                    @Override
                    public DataSourceFactory createFromParcel(Parcel in) {
                        // The Parcel constructor reads nothing, so the rebuilt factory is the same
                        // as a new one.
                        return new DataSourceFactory(in);
                    }

                    @Override
                    public DataSourceFactory[] newArray(int size) {
                        return new DataSourceFactory[size];
                    }
                };

        public DataSourceFactory() {
            super();
        }

        protected DataSourceFactory(Parcel in) {
            super(in);
        }

        @Override
        public Map<Integer, DataSource> parse(BufferedReader reader) throws MalformedDataException {
            try {

                // The JSON must be an array at the top level; an object or malformed text raises
                // JsonSyntaxException, which is wrapped below.
                DataSource[] dataSources = gson.fromJson(reader, DataSource[].class);
                // Convert the array into a map
                if (dataSources == null) {
                    // A null result, such as from a reader with no content, goes back to the
                    // caller as null rather than as an empty map.
                    return null;
                }
                Map<Integer, DataSource> result = new HashMap<Integer, DataSource>();
                for (DataSource dataSource : dataSources) {
                    // When two records share an id, the one later in the array replaces the
                    // earlier one.
                    result.put(dataSource.id, dataSource);
                }
                return result;
            }
            catch (JsonSyntaxException | JsonIOException e) {
                throw new MalformedDataException("Parse failed", e);
            }
        }

        @Override
        public String unparse(Map<Integer, DataSource> data) throws MalformedDataException {
            try {
                // Only the values are written, because each record carries its own id and parse
                // rebuilds the keys from it; the array follows the map's iteration order, not the
                // order of the original input.
                return gson.toJson(data.values().toArray(new DataSource[data.size()]), DataSource[].class);
            }
            catch (JsonSyntaxException | JsonIOException e) {
                throw new MalformedDataException("Unparse failed", e);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nothing, because the factory keeps state only in static fields.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

    }
}
