/*
 * Base for clustered map markers tied to an incident type, with no title or snippet. isValid logs
 * and rejects an item without a position, and toString prints such a position as null instead of
 * failing.
 */
package au.gov.sa.addinsight.model.map;

import com.google.maps.android.clustering.ClusterItem;

import timber.log.Timber;

public abstract class MarkerItem implements MapItem, ClusterItem
{

	public abstract IncidentType getIncidentType();

	@Override
	public String getSnippet()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	public boolean isValid()
	{
		if( getPosition() == null )
		{
			Timber.e( "Invalid Marker Item. LatLng is null.\n%s", this.toString() );
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "MarkerItem{" +
				"id:" + String.valueOf( getId() ) +
				", position:" + ( getPosition() != null ? getPosition().toString() : "null" ) +
				", title:" + getTitle() +
				", snippet:" + getSnippet() +
				"}";
	}
}
