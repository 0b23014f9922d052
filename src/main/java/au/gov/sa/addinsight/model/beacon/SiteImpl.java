/*
 * Represents a site read from a GeoJSON-style feature: a properties object, also accepted under
 * the key attributes, and a geometry whose coordinates go through LatLngSerializer. When
 * properties are missing, the accessors fall back to an empty name or to the INVALID_ constants.
 * Bearing and distance are delegated to the shared CoordinateUtil LatLng instance. The nested
 * factory reads a feature collection into a map keyed by beacon index and writes the map values
 * back as a features array.
 */
package au.gov.sa.addinsight.model.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.model.ItemFactory;
import au.gov.sa.addinsight.serializers.LatLngSerializer;
import au.gov.sa.addinsight.utils.CoordinateUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

public class SiteImpl extends Site
{

  /**
   * The alternate name applies only when reading; Gson always writes this field as properties.
   */
  @SerializedName(value = "properties", alternate = "attributes")
  public SiteProperties properties;
  @SerializedName("geometry")
  public Geometry       geometry;

  public SiteImpl()
  {

  }

  @Override
  public String getName()
  {
    if(properties != null && properties.name != null)
      return properties.name;

    return "";
  }

  @Override
  public int getBeaconIndex()
  {
    // Invalid when properties are absent. getId and getSiteNumber follow the same rule.
    return properties != null ? properties.beaconIndex : INVALID_BEACON_INDEX;
  }

  @Override
  public int getId()
  {
    return properties != null ? properties.id : INVALID_SITE_ID;
  }

  @Override
  public int getSiteNumber()
  {
    return properties != null ? properties.number : INVALID_SITE_NUMBER;
  }

  @Override
  public LatLng getLatLng()
  {
    return geometry.coordinates;
  }

  @Override
  public double getBearingToSite(Site site)
  {
    return CoordinateUtil.getLatLngInstance().getBearing(this, site);
  }

  @Override
  public double getDistanceToSite(Site other)
  {
    return CoordinateUtil.getLatLngInstance().distanceBetween(this, other);
  }

  @Override
  public Utm getUtm()
  {
    // This kind of site keeps no UTM position, so callers always get null here.
    return null;
  }

  public static class Geometry
  {
    @SerializedName("coordinates")
    public LatLng coordinates;

    protected Geometry(LatLng coordinates)
    {
      this.coordinates = coordinates;
    }
  }

  public static class SiteProperties
  {
    @SerializedName(value = "Id", alternate = "id")
    public int    id;
    /**
     * Four spellings are accepted on read, so feeds that use Name or android_name fill the same
     * field; output always uses AndroidName.
     */
    @SerializedName(value = "AndroidName", alternate = {"android_name", "Name", "name"})
    public String name;
    @SerializedName(value = "BeaconIndex", alternate = "beacon_index")
    public int    beaconIndex;
    @SerializedName(value = "Number", alternate = "number")
    public int    number;

    /**
     * Note the argument order is id, name, beaconIndex, number, which differs from the field
     * order.
     */
    public SiteProperties(int id, String name, int beaconIndex, int number)
    {
      this.id = id;
      this.name = name;
      this.number = number;
      this.beaconIndex = beaconIndex;
    }
  }

  /**
   * Top-level JSON object whose features array holds the sites; used for both parsing and writing.
   */
  public static class SiteCollection
  {
    @SerializedName("features")
    public SiteImpl[] features;
  }

  public static class SiteFactory extends ItemFactory<Map<Integer, SiteImpl>> implements Parcelable
  {
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(LatLng.class, new LatLngSerializer()).create();

    @Override
    public Map<Integer, SiteImpl> parse(BufferedReader in) throws MalformedDataException
    {
      try
      {
        SiteCollection sites = gson.fromJson(in, SiteCollection.class);

        // An empty body or a collection without a features array returns null instead of an empty
        // map.
        if(sites == null || sites.features == null)
          return null;

        Map<Integer, SiteImpl> map = new HashMap<Integer, SiteImpl>();

        // Sites are keyed by beacon index
        for (SiteImpl site : sites.features)
        {
          // A repeated beacon index keeps only the later feature. With two features at index 7,
          // the map holds the second one.
          map.put(site.properties.beaconIndex, site);
        }

        return map;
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
    public String unparse(Map<Integer, SiteImpl> data) throws MalformedDataException
    {
      try
      {
        SiteCollection collection = new SiteCollection();

        // The map values are wrapped back into a collection so the output has the same shape that
        // parse reads.
        collection.features = data.values().toArray(new SiteImpl[data.size()]);

        return gson.toJson(collection, SiteCollection.class);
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

    public static final Creator<SiteFactory> CREATOR = new Creator<SiteFactory>()
    {
      @Override
      public SiteFactory createFromParcel(Parcel in)
      {
        return new SiteFactory(in);
      }

      @Override
      public SiteFactory[] newArray(int size)
      {
        return new SiteFactory[size];
      }
    };

    public SiteFactory()
    {

    }

    /**
     * Any parcelled state belongs to ItemFactory, so the Parcel is handed to the superclass.
     */
    public SiteFactory(Parcel in)
    {
      super(in);
    }
  }
}
