/*
 * An alert read by Gson from one GeoJSON feature and drawn as a single clickable polyline coloured
 * by its incident type. add removes any earlier line, then draws nothing and returns null when the
 * type is missing or UNKNOWN. The coordinates' bounding box is built once and reused by the camera
 * checks in PolylineItem. getHtmlText builds the popup from the type name, description and an
 * optional link. The nested factory reads a feature collection into an array of items and writes
 * an array back in the same shape.
 */
package au.gov.sa.addinsight.model.map;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import androidx.core.content.ContextCompat;

import au.com.lanlezo.htmlbuilder.HtmlBuilder;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.exceptions.MalformedDataException;
import au.gov.sa.addinsight.fragments.MapFragment;
import au.gov.sa.addinsight.model.ItemFactory;
import au.gov.sa.addinsight.model.map.servermapped.ServerMappedIncidentType;
import au.gov.sa.addinsight.serializers.LatLngSerializer;
import au.gov.sa.addinsight.utils.StringUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerMappedAlertItem extends IncidentPolyLineItem implements Parcelable
{

	/**
	 * These three fields are bound to the feature's GeoJSON keys and filled by Gson through
	 * reflection, so each is null when its key is absent.
	 */
	@SerializedName("geometry")
	Geometry geometry;
	@SerializedName("properties")
	Properties properties;
	@SerializedName("type")
	String type;

	/**
	 * Handles of the lines currently on the map; null means nothing is drawn, which is what
	 * isVisible reports.
	 */
	private Polyline[] mPolylines;

	/**
	 * Built on the first call to getBoundaries and reused afterwards.
	 */
	private LatLngBounds[] mLatLngBounds;

	@Override
	public
	IncidentType getIncidentType()
	{
		// A missing type falls back to INCIDENT for colours and text, though add still draws
		// nothing in that case.
		if( properties != null && properties.type != null )
		{
			return properties.type;
		}
		else
		{
			return ServerMappedIncidentType.INCIDENT;
		}
	}

	@Override
	public PolylineItem add(GoogleMap googleMap, Context context)
	{
		remove();
		if(properties == null || properties.type == null || properties.type == ServerMappedIncidentType.UNKNOWN) {
			return null;
		}

		// Only one line is added here; it is kept as an array so remove can clear it.
		List<Polyline> polylines = new ArrayList<>();
		// The line takes the incident type's stroke colour, at the same density-scaled width as
		// congestion lines.
		int color = ContextCompat.getColor(context, getIncidentType().strokeColorId());
		float strokeWidth = STROKE_WIDTH * context.getResources().getDisplayMetrics().density;
		// Alerts are drawn above the congestion lines and their outlines.
		PolylineOptions polylineOptions = new PolylineOptions().width(strokeWidth)
				.color(color)
				.zIndex(MapFragment.ZINDEX_ALERTS);

		polylineOptions.addAll(Arrays.asList(geometry.coordinates));
		Polyline polyline = googleMap.addPolyline(polylineOptions);
		polylines.add(polyline);
		polyline.setTag(this);
		// Unlike closed congestion segments, alert lines are always clickable; the tag links the
		// map line back to this item.
		polyline.setClickable(true);

		mPolylines = polylines.toArray(new Polyline[polylines.size()]);
		return this;
	}

	@Override
	public void remove()
	{
		if( mPolylines != null )
		{
			for( Polyline polyline : mPolylines )
			{
				polyline.remove();
			}
		}
		mPolylines = null;
	}

	@Override
	protected LatLngBounds[] getBoundaries() {
		if(mLatLngBounds == null) {
			List<LatLngBounds> latLngBounds = new ArrayList<>();
			// Without geometry or coordinates the array stays empty, so the camera check never
			// finds an intersection and the item is removed.
			if(geometry != null && geometry.coordinates != null && geometry.coordinates.length > 0) {
				// One box covers every coordinate of the line.
				LatLngBounds.Builder builder = LatLngBounds.builder();
				for (LatLng point : geometry.coordinates) {
					builder.include(point);
				}
				latLngBounds.add(builder.build());
			}
			mLatLngBounds = latLngBounds.toArray(new LatLngBounds[latLngBounds.size()]);
		}
		return mLatLngBounds;
	}

	@Override
	protected boolean isVisible() {
		return mPolylines != null;
	}

	public CharSequence getHtmlText(Context context)
	{

		// Layout: a level 5 heading with the type's display name, then a small-text paragraph.
		HtmlBuilder htmlBuilder = HtmlBuilder.getInstance()
				.addHeading( 5, context.getString( getIncidentType().displayNameId() ) )
				.openTag( HtmlBuilder.TagType.PARAGRAPH )
				.openTag( HtmlBuilder.TagType.SMALL );
		// UNKNOWN is returned only when the stored type is UNKNOWN, since a missing type becomes
		// INCIDENT; it shows a fixed unavailable message instead of the description.
		if( getIncidentType() == ServerMappedIncidentType.UNKNOWN )
		{
			htmlBuilder.addText( context.getString( R.string.map_item__info_unavailable ) );
		}
		else
		{
			htmlBuilder.addText( properties.description );

			if( StringUtil.isNotEmpty( properties.url ) )
			{
				// The link text is the URL itself, placed two line breaks below the description.
				htmlBuilder.lineBreak().lineBreak().textHyperlink( properties.url, properties.url );
			}
		}
		htmlBuilder.closeTag( HtmlBuilder.TagType.SMALL ).closeTag( HtmlBuilder.TagType.PARAGRAPH );

		return Html.fromHtml( htmlBuilder.toString() );
	}

	@Override
	public long getId()
	{
		return 0;
	}


	// Parcelable interface implementation

	public static final Parcelable.Creator<ServerMappedAlertItem> CREATOR = new Parcelable.Creator<ServerMappedAlertItem>()
	{
		public ServerMappedAlertItem createFromParcel(Parcel in)
		{
			return new ServerMappedAlertItem( in );
		}

		public ServerMappedAlertItem[] newArray(int size)
		{
			return new ServerMappedAlertItem[size];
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
	}

	protected ServerMappedAlertItem(Parcel in)
	{
	}

	/**
	 * Objects we need to parse from the feed geoJSON
	 */

	public static class Properties
	{
		@SerializedName("Type")
		ServerMappedIncidentType type;
		@SerializedName("Description")
		String description;
		@SerializedName("Url")
		String url;
		@SerializedName("CreatedAt")
		String createdAt;
		@SerializedName("ExpiryTime")
		String expiryTime;

		/**
		 * Two Properties are equal when all five fields match, each compared null-safely.
		 */
		@Override
		public boolean equals(Object o)
		{
			if( this == o ) return true;
			if( o == null || getClass() != o.getClass() ) return false;

			Properties that = (Properties) o;

			if( url != null ? !url.equals( that.url ) : that.url != null ) return false;
			if( createdAt != null ? !createdAt.equals( that.createdAt ) : that.createdAt != null ) return false;
			if( type != null ? !type.equals( that.type ) : that.type != null ) return false;
			if( expiryTime != null ? !expiryTime.equals( that.expiryTime ) : that.expiryTime != null ) return false;
			return description != null ? description.equals( that.description ) : that.description == null;

		}

		@Override
		public int hashCode()
		{
			// Combines the same five fields with the usual multiply-by-31 scheme, so equal objects
			// hash alike.
			int result = url != null ? url.hashCode() : 0;
			result = 31 * result + ( createdAt != null ? createdAt.hashCode() : 0 );
			result = 31 * result + ( type != null ? type.hashCode() : 0 );
			result = 31 * result + ( expiryTime != null ? expiryTime.hashCode() : 0 );
			result = 31 * result + ( description != null ? description.hashCode() : 0 );
			return result;
		}
	}

	public static class Geometry
	{
		@SerializedName("coordinates")
		LatLng[] coordinates;
		@SerializedName("type")
		String type;

		@Override
		public boolean equals(Object o)
		{
			if( this == o ) return true;
			if( o == null || getClass() != o.getClass() ) return false;

			Geometry geometry = (Geometry) o;

			if( type != null ? !type.equals( geometry.type ) : geometry.type != null ) return false;
			// Coordinates are compared element by element, not by array identity.
			return Arrays.equals( coordinates, geometry.coordinates );

		}

		@Override
		public int hashCode()
		{
			int result = type != null ? type.hashCode() : 0;
			result = 31 * result + Arrays.hashCode( coordinates );
			return result;
		}
	}


	/**
	 * Wrapper matching the top-level feature collection; only its features array is read or
	 * written.
	 */
	public static class ServerMappedAlertItemCollection
	{
		@SerializedName("features")
		ServerMappedAlertItem[] features;
	}

	public static class ServerMappedAlertItemFactory extends ItemFactory<ServerMappedAlertItem[]> implements Parcelable
	{

		/**
		 * One Gson instance shared by all factories, with adapters that convert LatLng coordinates
		 * and incident types.
		 */
		private static final Gson gson = new GsonBuilder()
				.registerTypeAdapter(LatLng.class, new LatLngSerializer())
				.registerTypeAdapter(ServerMappedIncidentType.class, new ServerMappedIncidentType.Serializer())
				.create();

		public ServerMappedAlertItemFactory() {}

		@Override
		public ServerMappedAlertItem[] parse(BufferedReader reader) throws MalformedDataException
		{
			try
			{
				// Gson returns null for empty input, and features is null when the key is missing;
				// both cases yield null rather than an empty array.
				ServerMappedAlertItemCollection collection = gson.fromJson(reader, ServerMappedAlertItemCollection.class);
				return collection != null ? collection.features : null;
			}
			catch(JsonSyntaxException | JsonIOException e)
			{
				throw new MalformedDataException( "ServerMappedAlertItem Parse failed", e );
			}
		}

		@Override
		public String unparse(ServerMappedAlertItem[] items) throws MalformedDataException
		{
			try {
				// Items are wrapped in a collection so the output has the shape parse reads.
				ServerMappedAlertItemCollection collection = new ServerMappedAlertItemCollection();
				collection.features = items;
				return gson.toJson(collection, ServerMappedAlertItemCollection.class);
			} catch (JsonSyntaxException | JsonIOException e) {
				throw new MalformedDataException( "ServerMappedAlertItem Unparse failed", e );
			}
		}

		// Parcelable interface implementation

		public static final Parcelable.Creator<ServerMappedAlertItemFactory> CREATOR = new Parcelable.Creator<ServerMappedAlertItemFactory>()
		{
			public ServerMappedAlertItemFactory createFromParcel(Parcel in)
			{
				return new ServerMappedAlertItemFactory( in );
			}

			public ServerMappedAlertItemFactory[] newArray(int size)
			{
				return new ServerMappedAlertItemFactory[size];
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
		}

		protected ServerMappedAlertItemFactory(Parcel in)
		{
		}

	}
}
