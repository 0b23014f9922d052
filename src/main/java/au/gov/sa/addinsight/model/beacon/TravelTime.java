/*
 * Describes one travel-time entry for a site and direction, with its routes, read by Gson with
 * Direction handled by TravelTimeDirectionSerializer. Each entry is identified by a string key
 * built from the site id and the direction's constant name. The nested factory indexes a parsed
 * JSON array by that key and writes the map values back as an array. Gson errors in both
 * directions are rethrown as MalformedDataException.
 */
package au.gov.sa.addinsight.model.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.model.ItemFactory;
import au.gov.sa.addinsight.serializers.TravelTimeDirectionSerializer;
import au.gov.sa.addinsight.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

public class TravelTime
{
  @SerializedName("SiteId")
  public int    id;
  @SerializedName("Direction")
  public Direction direction;
  @SerializedName("Routes")
  public TravelTimeRoute[]      routes;

  public TravelTime()
  {

  }

  public String getKey()
  {
    return getKey(id, direction);
  }

  /**
   * The key is the site id, a hyphen and the direction's enum constant name; site 12 gives 12-
   * followed by that name. The direction must be non-null because name() is called on it.
   */
  public static String getKey(int siteId, Direction direction)
  {
    return StringUtil.format("%d-%s", siteId, direction.name());
  }

  public static class TravelTimeFactory extends ItemFactory<Map<String, TravelTime>> implements Parcelable
  {
    /**
     * One instance serves both parse and unparse, so directions are read and written the same way.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(Direction.class, new TravelTimeDirectionSerializer()).create();

    @Override
    public Map<String, TravelTime> parse(BufferedReader in) throws MalformedDataException
    {
      try
      {
        TravelTime[] allTimes = gson.fromJson(in, TravelTime[].class);

        // When Gson yields no value, the caller receives null rather than an empty map.
        if(allTimes == null)
          return null;

        Map<String, TravelTime> travelTimeStrings = new HashMap<String, TravelTime>();

        // Entries that share a site and direction collapse to one key, and the later entry wins.
        for (TravelTime travelTime : allTimes)
        {
          travelTimeStrings.put(travelTime.getKey(), travelTime);
        }

        return travelTimeStrings;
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
    public String unparse(Map<String, TravelTime> data) throws MalformedDataException
    {
      try
      {
        // Only the values are written; parse rebuilds the keys through getKey.
        return gson.toJson(data.values().toArray(new TravelTime[data.size()]), TravelTime[].class);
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

    /**
     * Writes nothing, and the Parcel constructor reads nothing, so this factory carries no state
     * through a parcel.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {

    }

    public static final Creator<TravelTimeFactory> CREATOR = new Creator<TravelTimeFactory>()
    {
      @Override
      public TravelTimeFactory createFromParcel(Parcel in)
      {
        return new TravelTimeFactory(in);
      }

      @Override
      public TravelTimeFactory[] newArray(int size)
      {
        return new TravelTimeFactory[size];
      }
    };

    public TravelTimeFactory()
    {

    }

    protected TravelTimeFactory(Parcel in)
    {

    }
  }

}
