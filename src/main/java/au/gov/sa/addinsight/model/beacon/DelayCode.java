/*
 * Models a delay code with an id and a minimum delay that getDelayInMinutes reads as seconds,
 * ordered by that delay and then by id. The nested factory reads a JSON array of codes into a map
 * keyed by id and writes the map's values back as an array, wrapping Gson syntax and I/O failures
 * in MalformedDataException. The factory keeps no instance state, so parceling carries nothing.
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
 * Represents a delay code received from the mobile HTTP (mHTTP) Adcon server.
 * 
 */
public class DelayCode implements Comparable<DelayCode> {

    @SerializedName("Id")
    public int id;

    @SerializedName("MinDelay")
    public int minDelay;

    /**
     * Returns delay in minutes.
     * 
     * @param delay
     *            The delay in seconds.
     * @return The delay in minutes.
     */
    public static int getDelayInMinutes(int delay) {
        // Integer division truncates toward zero: 119 gives 1, 59 gives 0 and -90 gives -1.
        return (delay / 60);
    }

    /**
     * Returns delay in minutes.
     * 
     * @return The delay in minutes
     */
    public int getDelayInMinutes() {

        return getDelayInMinutes(minDelay);
    }

    public static class DelayCodeFactory extends ItemFactory<Map<Integer, DelayCode>> implements Parcelable {

        // Using Gson* for JSON parsing;
        private static final Gson gson = new GsonBuilder().create();

        // Parcelable methods
        public static final Creator<DelayCodeFactory> CREATOR = new Creator<DelayCodeFactory>() {
            @Override
            public DelayCodeFactory createFromParcel(Parcel in) {
                return new DelayCodeFactory(in);
            }

            @Override
            public DelayCodeFactory[] newArray(int size) {
                return new DelayCodeFactory[size];
            }
        };

        public DelayCodeFactory() {
            super();
        }

        protected DelayCodeFactory(Parcel in) {
            super(in);
        }

        @Override
        public Map<Integer, DelayCode> parse(BufferedReader reader) throws MalformedDataException {
            try {

                // Needs an array at the top level; each element binds through the Id and MinDelay
                // key names.
                DelayCode[] delayCodes = gson.fromJson(reader, DelayCode[].class);
                // Convert the array into a map
                if (delayCodes == null) {
                    // Null, such as from empty input, is passed on as null rather than as an empty
                    // map.
                    return null;
                }
                Map<Integer, DelayCode> result = new HashMap<Integer, DelayCode>();
                for (DelayCode delayCode : delayCodes) {
                    // A repeated id keeps only the last code in array order.
                    result.put(delayCode.id, delayCode);
                }
                return result;
            }
            catch (JsonSyntaxException | JsonIOException e) {
                throw new MalformedDataException("Parse failed", e);
            }
        }

        @Override
        public String unparse(Map<Integer, DelayCode> data) throws MalformedDataException {
            try {
                // Keys are dropped because each code's id restores them on the next parse.
                return gson.toJson(data.values().toArray(new DelayCode[data.size()]), DelayCode[].class);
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

    @Override
    public String toString() {
        return "DelayCode{" +
                "id:" + id +
                ", minDelay:" + minDelay +
                '}';
    }    
    @Override
    public int compareTo(DelayCode another) {
        // Sorts by minDelay ascending and breaks ties by id: for (id 2, 60) against (id 1, 60) the
        // delay difference is 0, then 2 - 1 = 1, so id 1 sorts first.
        int delta = minDelay - another.minDelay;
        if (delta == 0) {
            delta = id - another.id;
        }
        return delta;
    }    
}
