/*
 * Turns a GeoJSON response into a FeedGeoJson tied to the layer type and map region given at
 * construction, and turns the item back into text from the JSONObject it holds. Read errors and
 * JSON errors both surface as MalformedDataException. Parcelling writes the layer type ordinal and
 * the region's data source id after the superclass state. The parcel constructor reads them in
 * that order and rebuilds the region from the app repository.
 */
package au.gov.sa.addinsight.model.map;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.model.ItemFactory;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedGeoJsonFactory extends ItemFactory<FeedGeoJson> implements Parcelable
{

	private MapRegion mMapRegion;
	private FeedGeoJson.LayerType mLayerType;

	public FeedGeoJsonFactory(FeedGeoJson.LayerType layerType, MapRegion mapRegion)
	{
		mLayerType = layerType;
		mMapRegion = mapRegion;
	}

	@Override
	public FeedGeoJson parse(BufferedReader reader) throws MalformedDataException
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			String line;
			while( ( line = reader.readLine() ) != null )
			{
				// Lines are joined with their breaks dropped, which JSON does not rely on.
				sb.append( line );
			}
			return new FeedGeoJson( mLayerType, mMapRegion, new JSONObject( sb.toString() ) );
		}
		catch( IOException e )
		{
			throw new MalformedDataException( "GeoJSON file could not be read", e );
		}
		catch( JSONException e )
		{
			throw new MalformedDataException( "GeoJSON file could not be converted to a JSONObject", e );
		}
	}

	@Override
	public String unparse(FeedGeoJson item) throws MalformedDataException
	{
		return item.getGeoJsonFile().toString();
	}

	// Parcelable interface implementation

	public static final Parcelable.Creator<FeedGeoJsonFactory> CREATOR = new Parcelable.Creator<FeedGeoJsonFactory>()
	{
		public FeedGeoJsonFactory createFromParcel(Parcel in)
		{
			return new FeedGeoJsonFactory( in );
		}

		public FeedGeoJsonFactory[] newArray(int size)
		{
			return new FeedGeoJsonFactory[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel( dest, flags );
		dest.writeInt( mLayerType.ordinal() );
		dest.writeInt( mMapRegion.getDataSource().id );
	}

	protected FeedGeoJsonFactory(Parcel in)
	{
		super( in );
		// The ordinal is only meaningful while the enum's constant order matches the one used when
		// writing.
		mLayerType = FeedGeoJson.LayerType.values()[in.readInt()];
		mMapRegion = new MapRegion( Addinsight.getRepo().getDataSourceDetails( in.readInt() ) );
	}

}
