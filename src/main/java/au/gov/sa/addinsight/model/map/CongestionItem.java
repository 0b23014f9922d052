/*
 * Draws one congestion segment on a Google map: a coloured polyline, a black outline line beneath
 * it when the colour is light, and for open segments an arrow end cap and a delay label marker
 * placed 35% of the way along the path. add clears anything drawn before, so calling it again
 * redraws instead of duplicating. remove drops all three map objects and nulls their handles.
 * Subclasses supply the data through the abstract getters.
 */
package au.gov.sa.addinsight.model.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcelable;
import android.text.Html;

import androidx.core.content.ContextCompat;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.fragments.MapFragment;
import au.gov.sa.addinsight.utils.ColorUtilKt;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class CongestionItem extends PolylineItem implements Parcelable {

	/**
	 * Tinted arrow bitmaps, keyed only by colour and shared by all instances; entries are never
	 * removed.
	 */
	private static final Map<Integer, Bitmap> cachedBitmaps = new HashMap<>();
	/**
	 * The delay label is shown only while the camera zoom is above this level.
	 */
	private static final float ZOOM_INDEX = 13.1f;
	private static final double DELAY_MARKER_POS_PERCENT = 0.35;
	private Polyline mPolyline;
	private Polyline mPolylineOutline;
	private Marker mMarkerDelay;


	private LatLng getDelayMarkerPos() {
		return calculateLatLng(getPath(), DELAY_MARKER_POS_PERCENT);
	}

	@Override
	public void onZoomChange(float zoom) {
		if(mMarkerDelay != null)
			mMarkerDelay.setVisible(zoom > ZOOM_INDEX);
	}

	@Override
	protected boolean isVisible() {
		// The line is drawn whenever the item is; the outline and the label only for some items.
		return mPolyline != null;
	}

	@Override
	public CharSequence getHtmlText(Context context) {
		return Html.fromHtml(context.getString(R.string.congestion_item__description,
				getDirection(),
				getName(),
				context.getResources()
						.getQuantityString(R.plurals.congestion_item__description__delay, getDelay(), getDelay()),
				context.getResources()
						.getQuantityString(R.plurals.congestion_item__description__travel_time, getTravelTime(), getTravelTime())
		));
	}

	@Override
	public PolylineItem add(GoogleMap googleMap, Context context) {
		remove();
		if(!canShow()) {
			return null;
		}

		int color = getColor(context);
		int outlineColor = ContextCompat.getColor(context, android.R.color.black);
		// Widths are density-independent units scaled to pixels; at density 2.0 the line is 10 px
		// and the outline margin 4 px.
		float strokeWidth = STROKE_WIDTH * context.getResources().getDisplayMetrics().density;
		float outlineWidth = OUTLINE_WIDTH * context.getResources().getDisplayMetrics().density;

		if(ColorUtilKt.isLightColor(color)) {
			mPolylineOutline = googleMap.addPolyline(new PolylineOptions().width(strokeWidth)
					.color(outlineColor)
					.addAll(Arrays.asList(getPath()))
					.zIndex(MapFragment.ZINDEX_CONGESTION_OUTLINE));
			mPolylineOutline.setTag(this);
			// Closed segments are drawn but do not respond to clicks; the tag links the map object
			// back to this item.
			mPolylineOutline.setClickable(!isClosed());
			// The coloured line is narrowed so the black line shows around it: with the numbers
			// above, a 6 px coloured line sits on a 10 px black one, leaving 2 px of black on each
			// side.
			strokeWidth -= outlineWidth;
		}

		final PolylineOptions options = new PolylineOptions().width(strokeWidth)
				.color(color)
				.addAll(Arrays.asList(getPath()))
				.zIndex(MapFragment.ZINDEX_CONGESTION);

		if(!isClosed()) {
			if(!cachedBitmaps.containsKey(color)) {
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow);
				Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				Canvas canvas = new Canvas(tempBitmap);
				Paint paint = new Paint();

				if(ColorUtilKt.isLightColor(color)) {
					// The black copy is enlarged by the outline width on each side and drawn
					// shifted up and left by that width, so it sits centred behind the arrow; with
					// a 4 px outline it grows by 8 px.
					Bitmap outlineBitmap = Bitmap.createScaledBitmap(bitmap,
							bitmap.getWidth() + (int)outlineWidth * 2,
							bitmap.getHeight() + (int)outlineWidth * 2,
							false);
					// SRC_ATOP keeps the arrow's alpha and replaces its colour, so only the arrow
					// shape is tinted.
					paint.setColorFilter(new PorterDuffColorFilter(outlineColor, PorterDuff.Mode.SRC_ATOP));
					canvas.drawBitmap(outlineBitmap, 0 - outlineWidth, 0 - outlineWidth, paint);
				}

				paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
				canvas.drawBitmap(bitmap, 0, 0, paint);
				cachedBitmaps.put(color, tempBitmap);
			}

			Bitmap bitmap = cachedBitmaps.get(color);
			// The cap bitmap is drawn at its natural size when the line is strokeWidth wide, which
			// for light colours is the already narrowed width.
			options.endCap(new CustomCap(BitmapDescriptorFactory.fromBitmap(bitmap), strokeWidth));
			IconGenerator polyIconGenerator = new IconGenerator(context);
			polyIconGenerator.setColor(color);
			polyIconGenerator.setTextAppearance(getStyleForBackground(color));
			polyIconGenerator.setContentPadding(1, 1, 1, 1);

			Bitmap iconBitmap = polyIconGenerator.makeIcon(
					context.getString(R.string.congestion_item__label, getDelay()));

			mMarkerDelay = googleMap.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
					.position(getDelayMarkerPos()));
			// Starts hidden when the current zoom is below the threshold; later changes are
			// applied by onZoomChange.
			if(googleMap.getCameraPosition().zoom < ZOOM_INDEX) {
				mMarkerDelay.setVisible(false);
			}
			mMarkerDelay.setTag(this);
		}

		mPolyline = googleMap.addPolyline(options);
		mPolyline.setTag(this);
		mPolyline.setClickable(!isClosed());
		return this;
	}

	@Override
	public void remove() {
		if(mPolyline != null)
			mPolyline.remove();
		if(mPolylineOutline != null)
			mPolylineOutline.remove();
		if(mMarkerDelay != null)
			mMarkerDelay.remove();
		mPolyline = null;
		mPolylineOutline = null;
		mMarkerDelay = null;
	}

	/**
	 * Shown only if not stale, with a non-empty path, a positive delay, and either a positive
	 * score or a zero score while closed; a closed segment with score 0 and delay 3 is shown, an
	 * open one with score 0 is not.
	 */
	private boolean canShow() {
		return !isStale() && (getScore() > 0 || (getScore() == 0 && isClosed()))
				&& getPath().length > 0
				&& getDelay() > 0
				&& getDelayMarkerPos() != null;
	}

	private int getStyleForBackground(int color) {
		if(ColorUtilKt.isLightColor(color)) {
			return R.style.polyIconLight;
		} else {
			return R.style.polyIconDark;
		}
	}

	/**
	 * Divides by 60 and rounds up through the double overload: 90 gives 1.5 and then 2, and 120
	 * gives exactly 2.
	 */
	int getRoundedTime(int travelTimeMinutes) {
		return getRoundedTime(travelTimeMinutes / 60d);
	}

	int getRoundedTime(double travelTimeMinutes) {
		return (int) Math.ceil(travelTimeMinutes);
	}

	abstract String getDirection();

	abstract int getDelay();

	abstract String getName();

	abstract int getScore();

	abstract boolean isStale();

	abstract int getColor(Context context);

	abstract int getTravelTime();

	abstract LatLng[] getPath();

	abstract boolean isClosed();

}
