/*
 * Holds a message read from JSON with its id, category name, repeat interval, broadcast id and
 * text. A nested factory maps a JSON array of messages by broadcast id, not by message id, and
 * writes them back as an array. Unparse passes the values through a set first, so one message
 * stored under several keys is written once. Gson failures in either direction become
 * MalformedDataException.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a information message received from the mobile HTTP (mHTTP) Adcon
 * server.
 * 
 */
public class InformationMessage {

    /**
     * ID of the message.
     */
    @SerializedName("Id")
    public int messageId;

    /**
     * Name of the message category.
     */
    @SerializedName("CategoryName")
    public String category;

    /**
     * Time between repetitions/transmissions of the message
     */
    @SerializedName("RepeatInterval")
    public int repeatInterval;

    /**
     * ID of the broadcast; parsed messages are keyed by this value.
     */
    @SerializedName("BroadcastId")
    public int broadcastId;

    /**
     * Actual message text.
     */
    @SerializedName("MsgText")
    public String text;

    public static class InformationMessageFactory extends ItemFactory<Map<Integer, InformationMessage>> implements
            Parcelable {

        // Using Gson* for JSON parsing;
        private static final Gson gson = new GsonBuilder().create();

        // Parcelable methods
        public static final Creator<InformationMessageFactory> CREATOR = new Creator<InformationMessageFactory>() {
            @Override
            public InformationMessageFactory createFromParcel(Parcel in) {
                return new InformationMessageFactory(in);
            }

            @Override
            public InformationMessageFactory[] newArray(int size) {
                return new InformationMessageFactory[size];
            }
        };

        public InformationMessageFactory() {
            super();
        }

        protected InformationMessageFactory(Parcel in) {
            super(in);
        }

        @Override
        public Map<Integer, InformationMessage> parse(BufferedReader reader) throws MalformedDataException {
            try {

                // The input must be a top-level array; each element binds through the Id,
                // CategoryName, RepeatInterval, BroadcastId and MsgText keys.
                InformationMessage[] messages = gson.fromJson(reader, InformationMessage[].class);
                // Convert the array into a map
                if (messages == null) {
                    // Null, such as from empty input, is passed back as null rather than as an
                    // empty map.
                    return null;
                }
                Map<Integer, InformationMessage> result = new HashMap<Integer, InformationMessage>();
                for (InformationMessage message : messages) {
                    // Keyed by broadcastId, so messages that share a broadcast id leave only the
                    // last one in the map even when their messageId values differ.
                    result.put(message.broadcastId, message);
                }
                return result;
            }
            catch (JsonSyntaxException | JsonIOException e) {
                throw new MalformedDataException("Parse failed", e);
            }
        }

        @Override
        public String unparse(Map<Integer, InformationMessage> data) throws MalformedDataException {
            try {
                // HashSet here uses identity equality, since this class does not override equals
                // or hashCode: the same object under two keys is written once, while separate
                // objects with equal fields are both kept. The order of the output array is not
                // defined.
                Set<InformationMessage> set = new HashSet<InformationMessage>(data.values());
                return gson.toJson(set.toArray(new InformationMessage[set.size()]), InformationMessage[].class);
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
