/*
 * Base for map items drawn as polylines that appear and disappear as the camera moves.
 * onCameraPositionChange removes the item when none of its bounding boxes meets the new view, and
 * adds it when one does and it is not already drawn. Subclasses supply the boxes and the drawing.
 * getCenter gives the centre of the first box holding the polyline's first point, or null.
 */
package au.gov.sa.addinsight.model.map;

import android.content.Context;

import au.gov.sa.addinsight.utils.LatLngCoordinateUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;

import java.util.Arrays;

public abstract class PolylineItem implements MapItem
{

	static final float STROKE_WIDTH = 5F;
	static final float OUTLINE_WIDTH = 2F;

	public LatLng getCenter(Polyline polyline) {
		LatLngBounds[] latLngBounds = getBoundaries();
		if(polyline.getPoints() != null && polyline.getPoints().size() >= 1) {
			LatLng point = polyline.getPoints().get(0);
			for(LatLngBounds bounds: latLngBounds) {
				if(bounds.contains(point)) {
					return bounds.getCenter();
				}
			}
		}
		return null;
	}

	public void onCameraPositionChange(LatLngBounds newBounds, GoogleMap googleMap, Context context)
	{
		LatLngBounds[] latLngBounds = getBoundaries();
		boolean intersects = false;
		for(LatLngBounds bounds: latLngBounds) {
			intersects = LatLngCoordinateUtil.getInstance().intersects(bounds, newBounds);
			if(intersects) {
				break;
			}
		}
		if(!intersects)
		{
			remove();
		}
		else
		{
			if(!isVisible())
			{
				add(googleMap, context);
			}
		}
	}

	public void onZoomChange(float zoom) {}

	protected abstract boolean isVisible();

	public abstract PolylineItem add(GoogleMap googleMap, Context context);

	public abstract void remove();

	protected abstract LatLngBounds[] getBoundaries();

	// Returns the point lying the given fraction of the total path length along the path
	static LatLng calculateLatLng(LatLng[] points, double locationPercent) {
		double distance = SphericalUtil.computeLength(Arrays.asList(points));
		double marker = 0;
		for(int i = 1; i < points.length; i++) {
			double currentDistance = SphericalUtil.computeDistanceBetween(points[i - 1], points[i]);
			if(marker + currentDistance > distance * locationPercent) {
				return SphericalUtil.interpolate(points[i - 1], points[i], (distance * locationPercent - marker) / currentDistance);
			} else {
				marker += currentDistance;
			}
		}
		// Reached when the target distance is never passed, as with a single point or coincident
		// points; an empty path gives null. Example: segments of 300 m and 700 m at 0.35 give a
		// target of 350 m, so the point lies 50/700 of the way along the second segment.
		return points.length > 0 ? points[0] : null;
	}

}
