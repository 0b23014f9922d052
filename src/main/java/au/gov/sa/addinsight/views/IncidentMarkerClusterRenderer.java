/*
 * Draws incident markers on a Google Map through the maps-utils clustering renderer. A single item
 * gets a bitmap chosen by its incident type. A cluster gets a generated icon: a bucketed count
 * label over a two-layer circle whose inner color depends on the bucket. The constructor builds
 * one shared IconGenerator with a padded, bold, white square text view, and each cluster render
 * swaps that generator's background before making the icon. shouldRenderAsCluster decides grouping
 * from both the item count and the geographic spread of the items.
 */
package au.gov.sa.addinsight.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.model.map.MarkerItem;
import au.gov.sa.addinsight.utils.LatLngCoordinateUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

public class IncidentMarkerClusterRenderer extends DefaultClusterRenderer<MarkerItem> {
    private Context context;

    private static final float CLUSTER_STROKE_WIDTH_DP = 3;
    private static final int CLUSTER_PADDING_DP = 8;
    private static final int MIN_CLUSTER_SIZE = 3;
    private static final double MIN_CLUSTER_DISTANCE_KM = 0.5;

    /**
     * Screen density factor used to turn the dp constants into pixel sizes.
     */
    private final float mDensity;

    /**
     * Shared by every cluster icon, so its background is replaced on each call to
     * onBeforeClusterRendered.
     */
    private IconGenerator mIconClusterGenerator;

    public IncidentMarkerClusterRenderer(Context pContext, GoogleMap pMap, ClusterManager<MarkerItem> pClusterManager) {
        super(pContext, pMap, pClusterManager);
        context = pContext;
        mDensity = pContext.getResources().getDisplayMetrics().density;

        // Setup icon for cluster markers.
        mIconClusterGenerator = new IconGenerator(pContext);
        // Clusters display count of items inside.
        mIconClusterGenerator.setContentView(makeSquareTextView(pContext, CLUSTER_PADDING_DP));

    }

    @Override
    protected void onBeforeClusterItemRendered(final MarkerItem item, final MarkerOptions markerOptions) {
        // Decodes the type's drawable resource into a bitmap on every item render, so
        // iconDrawableId must name a resource that BitmapFactory can decode.
        final BitmapDescriptor markerDescriptor =
                BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                        context.getResources(), item.getIncidentType().iconDrawableId()));
        markerOptions.icon(markerDescriptor);
    }

    @Override
    protected void onBeforeClusterRendered(final Cluster<MarkerItem> cluster, final MarkerOptions markerOptions) {
        // getBucket, getColor and getClusterText are inherited from DefaultClusterRenderer, so the
        // color and label follow the bucketed size rather than the exact item count.
        final int bucket = getBucket(cluster);
        // The background must be set before makeIcon, because the generator is shared and would
        // otherwise keep the previous cluster's color.
        mIconClusterGenerator.setBackground(makeClusterBackground(getColor(bucket)));
        final BitmapDescriptor descriptor = BitmapDescriptorFactory
                .fromBitmap(mIconClusterGenerator.makeIcon(getClusterText(bucket)));
        markerOptions.icon(descriptor);
    }

    @Override
    protected boolean shouldRenderAsCluster(final Cluster<MarkerItem> cluster) {
        // Groups of one or two items are always drawn as separate markers.
        if (cluster.getSize() < MIN_CLUSTER_SIZE)
            return false;
        // builder.build needs at least one point, which the size check above guarantees.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (final MarkerItem item : cluster.getItems())
            builder.include(item.getPosition());
        final LatLngBounds bounds = builder.build();
        // Measures the diagonal between the bounds' corners rather than a true width.
        final double width = LatLngCoordinateUtil.getInstance()
                .distanceBetween(bounds.northeast, bounds.southwest);
        // Only groups spread wider than the threshold are merged, so three incidents within a few
        // hundred metres of each other are shown individually.
        return width > MIN_CLUSTER_DISTANCE_KM;
    }

    /**
     * Creates a new drawable with the cluster markers background. The background
     * consists of a circle in two layers: a below and an above circle with different
     * color and size.
     *
     * @param pClusterColor Color of the above circle
     * @return Drawable for the cluster markers background
     */
    private LayerDrawable makeClusterBackground(final int pClusterColor) {
        final ShapeDrawable coloredCircleBackground = new ShapeDrawable(new OvalShape());
        coloredCircleBackground.getPaint().setColor(pClusterColor);
        // Outline
        final ShapeDrawable outlineBackground = new ShapeDrawable(new OvalShape());
        outlineBackground.getPaint().setColor(
                ContextCompat.getColor(context, R.color.marker__cluster_outline));
        final LayerDrawable background = new LayerDrawable(
                new Drawable[]{outlineBackground, coloredCircleBackground});
        // Sets the layer of color to float within the outline
        final int strokeWidth = (int) (mDensity * CLUSTER_STROKE_WIDTH_DP);
        // Layer 1 is the colored circle; insetting it by the stroke on every side leaves an
        // outline ring of that width. At density 2 this gives a 6 px ring.
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return background;
    }

    /**
     * Creates an instance of a styled SquareTextView and adds padding to it.
     *
     * @param pContext A Context instance
     * @param pPadding Number of DPs for each padding side
     * @return A configured SquareTextView instance
     */
    private SquareTextView makeSquareTextView(final Context pContext, final int pPadding) {
        SquareTextView squareTextView = new SquareTextView(pContext);
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        squareTextView.setLayoutParams(layoutParams);
        // IconGenerator looks up this id in its content view to find the text view that makeIcon
        // fills with the label.
        squareTextView.setId(R.id.amu_text);
        squareTextView.setTextColor(Color.WHITE);
        squareTextView.setTypeface(null, Typeface.BOLD);
        // Converts dp to pixels, truncating any fraction; at density 2.625, 8 dp becomes 21 px.
        final int padding = (int) (pPadding * mDensity);
        squareTextView.setPadding(padding, padding, padding, padding);
        return squareTextView;
    }
}
