/*
 * Holds one site's broadcast feed entry as read by Gson: a site id plus optional arrays of
 * incident, information and travel-time messages, each with a log time. A broadcast is stale when
 * any single message in any group is at least one minute old. The nested factory turns a JSON
 * array of broadcasts into a map keyed by site id, and writes the map's values back out as a JSON
 * array. Gson syntax and I/O errors in both directions are rethrown as MalformedDataException.
 */
package au.gov.sa.addinsight.model.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.model.ItemFactory;
import au.gov.sa.addinsight.serializers.ISO8601DateSerializer;
import au.gov.sa.addinsight.utils.DateUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SiteBroadcast
{

  @SerializedName("SiteId")
  public int               id;
  @SerializedName("Incident")
  public Incident[]        incidentMessages;
  @SerializedName("Info")
  public Info[]            informationMessages;
  @SerializedName("TravelTime")
  public TravelTime[]      travelTimeMessages;

  /**
   * One minute in milliseconds (60,000), the message age at which a broadcast counts as stale.
   */
  private static final long LOG_TIME__EXPIRY_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

  public SiteBroadcast()
  {
  }

  /**
   * Common base for the three message kinds; only the log time is shared, and it drives staleness.
   */
  public static class Message
  {
    @SerializedName("LogTime")
    public Date logTime;

    public boolean isStale()
    {
      // The comparison is inclusive, so a message logged exactly 60,000 ms ago is already stale.
      return DateUtil.getMillisecondsSince(logTime) >= LOG_TIME__EXPIRY_MS;
    }
  }

  public static class Incident extends Message
  {
    @SerializedName("TargetSiteId")
    public int targetId;
    @SerializedName("IncidentType")
    public int incidentTypeId;
    @SerializedName("ExcessDelay")
    public int excessDelay;

    @Override
    public String toString()
    {
      return "Incident{" +
          "logTime:" + logTime +
          ", targetId:" + targetId +
          ", incidentTypeId:" + incidentTypeId +
          ", excessDelay:" + excessDelay +
          '}';
    }

  }

  public static class Info extends Message
  {
    @SerializedName("DirectionType")
    public int directionType;
    @SerializedName("BroadcastId")
    public int broadcastId;
    @SerializedName("MsgId")
    public int msgId;

    @Override
    public String toString()
    {
      return "Info{" +
          "logTime:" + logTime +
          ", direction:" + directionType +
          ", broadcastId:" + broadcastId +
          ", msgId:" + msgId +
          '}';
    }
  }

  public static class TravelTime extends Message
  {
    @SerializedName("BroadcastTTDirectionId")
    public int directionId;
    @SerializedName("Route0TT")
    public int route0TT;
    @SerializedName("Route1TT")
    public int route1TT;
    @SerializedName("Route2TT")
    public int route2TT;

    @Override
    public String toString()
    {
      return "TravelTime{" +
          "logTime:" + logTime +
          ", direction:" + directionId +
          ", route0TT:" + route0TT +
          ", route1TT:" + route1TT +
          ", route2TT:" + route2TT +
          '}';
    }
  }

  /**
   * Groups are checked in the order incidents, information, travel times, and the method returns
   * at the first stale message found. A broadcast whose groups are all null or empty is never
   * stale.
   */
  public boolean isStale()
  {
    if(hasIncidents())
    {
      for (Incident message : incidentMessages)
      {
        if(message.isStale())
          return true;
      }
    }

    if(hasInformation())
    {
      for (Info message : informationMessages)
      {
        if(message.isStale())
          return true;
      }
    }

    if(hasTravelTimes())
    {
      for (TravelTime message : travelTimeMessages)
      {
        if(message.isStale())
          return true;
      }
    }

    return false;
  }

  /**
   * The result is a new list in the order incidents, information, travel times, and it is empty
   * rather than null when every group is missing.
   */
  public List<Message> getAll()
  {
    List<Message> list = new ArrayList<Message>();

    // Any message group may be absent from the feed
    if(incidentMessages != null)
      Collections.addAll(list, incidentMessages);
    if(informationMessages != null)
      Collections.addAll(list, informationMessages);
    if(travelTimeMessages != null)
      Collections.addAll(list, travelTimeMessages);

    return list;
  }

  /**
   * A group counts as present only when its array is both non-null and non-empty; see the three
   * methods below.
   */
  public boolean hasMessages()
  {
    return hasIncidents() || hasInformation() || hasTravelTimes();
  }


  public boolean hasIncidents()
  {
    return incidentMessages != null && incidentMessages.length > 0;
  }

  public boolean hasInformation()
  {
    return informationMessages != null && informationMessages.length > 0;
  }

  public boolean hasTravelTimes()
  {
    return travelTimeMessages != null && travelTimeMessages.length > 0;
  }

  @Override
  public String toString()
  {
    // Arrays.toString prints null for an absent group, so the output stays readable for partial
    // feeds.
    return "SiteBroadcast:{" +
        "SiteId:" + id +
        ", Incident:" + Arrays.toString(incidentMessages) +
        ", Info:" + Arrays.toString(informationMessages) +
        ", TravelTime:" + Arrays.toString(travelTimeMessages) +
        '}';
  }

  /**
   * Converts between the JSON feed, which is a plain array of broadcasts, and the site-id-keyed
   * map used in memory.
   */
  public static class SiteBroadcastFactory extends ItemFactory<Map<Integer, SiteBroadcast>> implements Parcelable
  {
    /**
     * Shared by parse and unparse so that dates are read and written with the same ISO 8601
     * adapter.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new ISO8601DateSerializer()).create();

    @Override
    public Map<Integer, SiteBroadcast> parse(BufferedReader in) throws MalformedDataException
    {
      try
      {
        SiteBroadcast[] all = gson.fromJson(in, SiteBroadcast[].class);

        // When Gson yields no value, the caller receives null rather than an empty map.
        if (all == null)
          return null;

        Map<Integer, SiteBroadcast> broadcasts = new HashMap<Integer, SiteBroadcast>();

        // A later broadcast with the same site id replaces an earlier one. For ids 3, 3, 5 the map
        // holds two entries, and key 3 maps to the second broadcast.
        for (SiteBroadcast broadcast : all)
          broadcasts.put(broadcast.id, broadcast);

        return broadcasts;
      }
      catch (JsonSyntaxException e)
      {
        throw new MalformedDataException("Parse failed", e);
      }
      catch (JsonIOException e)
      {
        throw new MalformedDataException("Parse failed", e);
      }
    }

    @Override
    public String unparse(Map<Integer, SiteBroadcast> data) throws MalformedDataException
    {
      try
      {
        // Only the values are written. Parse rebuilds each key from the broadcast's id, so a key
        // that differs from its value's id does not survive a round trip.
        return gson.toJson(data.values().toArray(new SiteBroadcast[data.size()]), SiteBroadcast[].class);
      }
      catch (JsonSyntaxException e)
      {
        throw new MalformedDataException("Unparse failed", e);
      }
      catch (JsonIOException e)
      {
        throw new MalformedDataException("Unparse failed", e);
      }
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    public static final Creator<SiteBroadcastFactory> CREATOR = new Creator<SiteBroadcastFactory>()
    {
      @Override
      public SiteBroadcastFactory createFromParcel(Parcel in)
      {
        return new SiteBroadcastFactory(in);
      }

      @Override
      public SiteBroadcastFactory[] newArray(int size)
      {
        return new SiteBroadcastFactory[size];
      }
    };

    public SiteBroadcastFactory()
    {

    }

    /**
     * Any parcelled state belongs to ItemFactory, so the Parcel is handed to the superclass.
     */
    public SiteBroadcastFactory(Parcel in)
    {
      super(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
      // Writes only what ItemFactory writes, matching the Parcel constructor above.
      super.writeToParcel(out, flags);
    }
  }
}
