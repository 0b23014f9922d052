package au.gov.sa.addinsight.model.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.model.ItemFactory;
import au.gov.sa.addinsight.serializers.ISO8601DateSerializer;
import au.gov.sa.addinsight.serializers.LatLngSerializer;
import au.gov.sa.addinsight.utils.DateUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Congestion link read from a GeoJSON-style feature: "geometry" holds the path and "properties"
 * the link attributes. Every getter except getId tolerates missing parts and falls back to "", -1,
 * an empty path or transparent.
 */
public class v3CongestionItem extends CongestionItem implements Parcelable {
    /**
     * Age limit used by isStale: 10 minutes, i.e. 600,000 ms.
     */
    private static final long INTERVAL__MAX_DURATION_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
    public static final String FILE_NAME = "links_congested_prop_stats_geo.json";

    //<editor-fold desc="gson attributes">
    @SerializedName("geometry")
    Geometry geometry;

    @SerializedName("properties")
    Attributes properties;
    //</editor-fold>

    private LatLngBounds mLatLngBounds;

    //<editor-fold desc="base methods">
    @Override
    public long getId() {
        // There is no null check here, unlike the other getters, so properties must be present.
        return properties.id;
    }

    @Override
    protected LatLngBounds[] getBoundaries() {
        //If the feature has no geometry or coordinates, return no bounds
        if (getPath().length == 0)
            return new LatLngBounds[0];
        // Bounds are built once and cached, so later changes to geometry are not reflected.
        if (mLatLngBounds == null) {
            LatLngBounds.Builder builder = LatLngBounds.builder();

            for (LatLng latLng : getPath())
                builder.include(latLng);

            mLatLngBounds = builder.build();
        }
        // A new one-element array is returned on each call, but it always wraps the same cached
        // bounds.
        return new LatLngBounds[]{mLatLngBounds};
    }

    @Override
    int getScore() {
        // -1 marks "no data", and getColor turns any negative score into transparent.
        return properties != null ? properties.score : -1;
    }

    @Override
    LatLng[] getPath() {
        //If the feature has no geometry or coordinates, return an empty path.
        //Geometry is checked first, since Coordinates would come from Geometry.
        if (geometry != null && geometry.coordinates != null)
            return geometry.coordinates;
        else
            return new LatLng[0];
    }

    @Override
    String getDirection() {
        return properties != null && properties.direction != null ? properties.direction : "";
    }

    @Override
    String getName() {
        return properties != null && properties.name != null ? properties.name : "";
    }

    @Override
    int getDelay() {
        return properties != null ? getRoundedTime(properties.excessDelay) : -1;
    }

    @Override
    int getTravelTime() {
        return properties != null ? getRoundedTime(properties.travelTime) : -1;
    }

    @Override
    int getColor(Context context) {
        // The score is also the index into R.array.congestion_colors, so score values and that
        // array's order must line up. Transparent is the fallback both for a negative score and
        // for an entry that has no color.
        if (getScore() < 0)
            return ContextCompat.getColor(context, android.R.color.transparent);
        TypedArray colors = context.getResources().obtainTypedArray(R.array.congestion_colors);
        int color = colors.getColor(getScore(), ContextCompat.getColor(context, android.R.color.transparent));
        colors.recycle();
        return color;
    }

    @Override
    boolean isClosed() {
        return properties != null && properties.isClosed;
    }

    @Override
    boolean isStale() {
        // An item is stale when there is no timestamp or its interval began 10 minutes or more
        // ago. Started 9 minutes ago is fresh; started exactly 10 minutes ago is stale.
        return properties == null
                || properties.intervalStart == null
                || DateUtil.getMillisecondsSince(properties.intervalStart) >= INTERVAL__MAX_DURATION_MS;
    }
    //</editor-fold>

    //<editor-fold desc="parcelable">
    protected v3CongestionItem() { }

    protected v3CongestionItem(Parcel in) { }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation. For example, if the object will include
     * file descriptors in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the {@link Parcelable#CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link android.os.Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Parcelable.Creator<v3CongestionItem> CREATOR = new Parcelable.Creator<v3CongestionItem>() {
        public v3CongestionItem createFromParcel(Parcel in) {return new v3CongestionItem(in);}

        public v3CongestionItem[] newArray(int size) {return new v3CongestionItem[size];}
    };
    //</editor-fold>

    //<editor-fold desc="inner classes">
    public static class Attributes {
        /**
         * Gson fills these fields through the keys given. IntervalStart parses only because the
         * factory's Gson registers a Date adapter.
         */
        @SerializedName("Id")
        long id;

        @SerializedName("Score")
        int score;

        @SerializedName("Closed")
        boolean isClosed;

        @SerializedName("Name")
        String name;

        @SerializedName("Direction")
        String direction;

        @SerializedName("Congestion")
        int congestion;

        @SerializedName("IntervalStart")
        Date intervalStart;

        @SerializedName("ExcessDelay")
        int excessDelay;

        @SerializedName("TT")
        int travelTime;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Attributes that = (Attributes) o;

            // Identity is the id alone, so two records for the same link with different scores or
            // times compare equal.
            return id == that.id;

        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits, which keeps it consistent with equals on id only.
            // For example, id 0x100000002 gives 1 ^ 2 = 3.
            return (int) (id ^ (id >>> 32));
        }
    }

    public static class Geometry {
        @SerializedName("coordinates")
        LatLng[] coordinates;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Geometry geometry = (Geometry) o;

            // Comparison is element by element, so two geometries are equal only with the same
            // points in the same order.
            return Arrays.equals(coordinates, geometry.coordinates);

        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(coordinates);
        }
    }

    public static class v3CongestionItemCollection {
        /**
         * Mirrors the top-level JSON object, whose "features" array holds the items.
         */
        @SerializedName("features")
        v3CongestionItem[] features;
    }

    public static class v3CongestionItemFactory extends ItemFactory<v3CongestionItem[]> implements Parcelable {
        /**
         * One Gson instance is shared by all factories, and Gson is thread-safe once built. The
         * adapters are required for LatLng coordinates and IntervalStart dates.
         */
        private static final Gson gson = new GsonBuilder()
                .registerTypeAdapter(LatLng.class, new LatLngSerializer())
                .registerTypeAdapter(Date.class, new ISO8601DateSerializer())
                .create();

        public v3CongestionItemFactory() {}

        /**
         * Loads congestion items from a reader.
         *
         * @param reader The reader
         * @return The congestion items, or null if there is no data
         * @throws MalformedDataException Occurs when the read data is malformed and unable to be parsed or is the wrong format
         */
        @Override
        public v3CongestionItem[] parse(BufferedReader reader) throws MalformedDataException {
            try {
                v3CongestionItemCollection collection = gson.fromJson(reader, v3CongestionItemCollection.class);
                // Gson returns null for an empty stream, and features is null when the key is
                // absent. Callers must therefore handle null as well as an empty array.
                return collection != null ? collection.features : null;
            } catch (JsonSyntaxException | JsonIOException e) {
                // Both syntax and I/O failures surface as MalformedDataException, so callers catch
                // a single type.
                throw new MalformedDataException("Parse failed", e);
            }
        }

        /**
         * Converts congestion items to a JSON String.
         *  @param object The collection as an array
         * @return The JSON String
         * @throws MalformedDataException Occurs when the items cannot be serialized
         */
        @Override
        public String unparse(v3CongestionItem[] object) throws MalformedDataException {
            try {
                v3CongestionItemCollection collection = new v3CongestionItemCollection();
                // A null array leaves features null, and Gson omits null fields by default, so the
                // output is "{}".
                collection.features = object;
                return gson.toJson(collection, v3CongestionItemCollection.class);
            } catch (JsonSyntaxException | JsonIOException e) {
                throw new MalformedDataException("Unparse failed", e);
            }
        }

        //<editor-fold desc="parcelable">
        protected v3CongestionItemFactory(Parcel in) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<v3CongestionItemFactory> CREATOR = new Creator<v3CongestionItemFactory>() {
            @Override
            public v3CongestionItemFactory createFromParcel(Parcel in) {
                return new v3CongestionItemFactory(in);
            }

            @Override
            public v3CongestionItemFactory[] newArray(int size) {
                return new v3CongestionItemFactory[size];
            }
        };
        //</editor-fold>
    }
    //</editor-fold>
}
