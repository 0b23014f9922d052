/*
 * Draws an incident route from a GeoJSON line on a Google Map and builds the HTML text for its
 * details popup. The type is resolved once, at construction, from the properties. It sets the
 * stroke colour, the popup heading and the incident type reported to callers. Reassigning
 * properties later does not change it. For a light colour, add() first lays a full-width black
 * line underneath, then draws a narrower coloured line on top. Both map lines live in private
 * fields that remove() clears, and add() calls remove() first, so repeated adds leave a single
 * route drawn.
 */
package au.gov.sa.addinsight.model.map

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Html

import au.com.lanlezo.htmlbuilder.HtmlBuilder
import au.gov.sa.addinsight.R
import au.gov.sa.addinsight.model.map.servermapped.ServerMappedIncidentType
import au.gov.sa.addinsight.utils.isLightColor

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GeoJsonIncidentPolyline(
    var path: List<LatLng> = arrayListOf(),
    var properties: FeedGeoJsonProperties? = null
) : IncidentPolyLineItem() {
    /**
     * The coloured line, which carries the click tag. It is null before add() and after remove().
     */
    private var polyline: Polyline? = null
    /**
     * Black underlay, set only when the stroke colour counts as light.
     */
    private var outline: Polyline? = null

    val type: ServerMappedIncidentType = ServerMappedIncidentType.UNKNOWN
        .fromString(properties?.get(FeedGeoJsonProperties.TYPE))

    override fun getIncidentType(): IncidentType = type

    /**
     * One box around every path point, or none for an empty path.
     */
    override fun getBoundaries(): Array<LatLngBounds?> {
        // Returning early avoids calling build() with no points, which the bounds builder rejects.
        if (path.isEmpty()) return arrayOf()
        val bounds = LatLngBounds.builder()
        path.forEach { bounds.include(it) }
        return arrayOf(bounds.build())
    }

    override fun add(map: GoogleMap, context: Context): PolylineItem {
        remove()

        // Add polyline to map
        val color = context.resources.getColor(type.strokeColorId())
        // Declared as a var because the light-colour branch narrows it for the coloured line.
        var width = context.resources.getDimension(R.dimen.stroke_width__incident_polyline)

        // Add black outline for light colors
        if (color.isLightColor()) {
            val outlineWidth =
                context.resources.getDimension(R.dimen.stroke_width__incident_polyline__outline)

            // Add black (outline) polyline
            outline = map.addPolyline(
                PolylineOptions()
                    .color(context.resources.getColor(android.R.color.black))
                    .width(width)
                    .addAll(path)
                    .zIndex(0.0f)
            )

            width -= outlineWidth
        }

        // Add colored fill polyline
        polyline = map.addPolyline(
            PolylineOptions()
                .color(color)
                .width(width)
                .addAll(path)
                .zIndex(1.0f)
        )

        // Set polyline to be clickable to show details
        polyline?.tag = this
        // Only the coloured line is tagged and clickable. The black outline gets neither, so a tap
        // on it finds no item.
        polyline?.isClickable = true

        return this
    }

    override fun remove() {
        // Both lines are removed and nulled, so isVisible() turns false and a later add() starts
        // from an empty map.
        polyline?.remove()
        polyline = null
        outline?.remove()
        outline = null
    }

    /**
     * True only between add() and the next remove().
     */
    override fun isVisible(): Boolean {
        // The outline only exists for light colors
        return polyline != null
    }

    override fun getHtmlText(context: Context): CharSequence {
        val html = HtmlBuilder.getInstance()
            // Title
            .addHeading(5, context.getString(type.displayNameId()))
            // Details
            .openTag(HtmlBuilder.TagType.PARAGRAPH).openTag(HtmlBuilder.TagType.SMALL)
        // Uses the same layout as the polygon popup: type heading, then the description or the
        // fallback text in small print, then an optional link.
        if (properties == null) {
            // Unable to display properties
            html.addText(context.getString(R.string.map_item__info_unavailable))
        } else {
            // Details
            html.addText(properties?.get(FeedGeoJsonProperties.DESCRIPTION))
            // More info
            val url = properties?.get(FeedGeoJsonProperties.URL)
            // The raw URL is shown as its own link text. A null or blank URL skips the link and
            // its two line breaks.
            if (!url.isNullOrBlank()) {
                html.lineBreak().lineBreak().textHyperlink(url, url)
            }
        }

        // End Details
        html.closeTag(HtmlBuilder.TagType.SMALL).closeTag(HtmlBuilder.TagType.PARAGRAPH)

        return Html.fromHtml(html.toString())
    }

    override fun getId(): Long {
        return 0
    }

    /** Parcelable implementation */
    constructor(parcel: Parcel) : this()

    /**
     * Writes no fields. The parcel constructor likewise reads none and delegates to the default
     * path and properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = Unit

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GeoJsonIncidentPolyline> = object : Parcelable.Creator<GeoJsonIncidentPolyline> {
            override fun createFromParcel(parcel: Parcel) = GeoJsonIncidentPolyline(parcel)
            override fun newArray(size: Int) = arrayOfNulls<GeoJsonIncidentPolyline>(size)
        }
    }
}
