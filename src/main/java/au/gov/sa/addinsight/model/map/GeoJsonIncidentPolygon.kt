/*
 * Draws an incident area from GeoJSON rings on a Google Map as a clickable filled polygon, and
 * builds the HTML text for its details popup. The incident type is resolved once, at construction,
 * from the type entry in the properties. It supplies the stroke colour, the fill colour and the
 * popup heading. add() first clears any polygon it drew earlier, then keeps the new map Polygon in
 * private state that remove() clears, so add() can be repeated and remove() takes the shape away.
 */
package au.gov.sa.addinsight.model.map

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Html

import au.com.lanlezo.htmlbuilder.HtmlBuilder
import au.gov.sa.addinsight.R
import au.gov.sa.addinsight.model.map.servermapped.ServerMappedIncidentType

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions

class GeoJsonIncidentPolygon(
    val outerBoundary: ArrayList<LatLng> = arrayListOf(),
    val innerBoundary: ArrayList<ArrayList<LatLng>> = arrayListOf(),
    val properties: FeedGeoJsonProperties? = null
) : MapItem {
    /**
     * Null until add() runs and again after remove(). It is the only handle this item keeps for
     * taking the shape off the map.
     */
    private var polygon: Polygon? = null
    val type: ServerMappedIncidentType =
        ServerMappedIncidentType.UNKNOWN.fromString(properties?.get(FeedGeoJsonProperties.TYPE))

    /**
     * Rebuilt on every read from the outer ring alone, so inner rings play no part. An empty
     * outerBoundary leaves the builder with no points, and build() then throws, so callers need at
     * least one point.
     */
    val latLngBounds: LatLngBounds
        get() {
            val outerBounds = LatLngBounds.builder()
            outerBoundary.forEach {
                outerBounds.include(it)
            }

            return outerBounds.build()
        }

    fun add(map: GoogleMap, context: Context): GeoJsonIncidentPolygon {
        // Clears a polygon left by an earlier add(), so repeated calls leave one shape on the map
        // rather than stacking copies.
        remove()

        // Add polygon to map
        val strokeColor = context.resources.getColor(type.strokeColorId())
        val strokeWidth = context.resources.getDimension(R.dimen.stroke_width__incident_polygon)
        val fillColor = context.resources.getColor(type.fillColorId())

        val polygonOptions = PolygonOptions()
            .strokeColor(strokeColor)
            .strokeWidth(strokeWidth)
            .fillColor(fillColor)
            .addAll(outerBoundary)

        // Each inner ring is cut out of the fill as a hole, in list order.
        for (hole in innerBoundary) {
            polygonOptions.addHole(hole)
        }

        polygon = map.addPolygon(polygonOptions)

        // Set polygon to be clickable to show details
        polygon?.tag = this
        // Tagging the shape with this item lets a click handler that receives the Polygon get back
        // to the item and its popup text.
        polygon?.isClickable = true

        return this
    }

    fun remove() {
        polygon?.remove()
        polygon = null
    }

    override fun getHtmlText(context: Context): CharSequence {
        val html = HtmlBuilder.getInstance()
            // Title
            .addHeading(5, context.getString(type.displayNameId()))
            // Details
            .openTag(HtmlBuilder.TagType.PARAGRAPH).openTag(HtmlBuilder.TagType.SMALL)
        // With no properties, the popup still shows the type heading, followed by the fallback
        // string instead of the description and link.
        if (properties == null) {
            // Unable to display properties
            html.addText(context.getString(R.string.map_item__info_unavailable))
        } else {
            // Details
            html.addText(properties[FeedGeoJsonProperties.DESCRIPTION])
            // More info
            val url = properties[FeedGeoJsonProperties.URL]
            if (!url.isNullOrBlank()) {
                // The URL serves as both the link target and its visible text, placed two line
                // breaks below the description. A null or blank URL adds neither the link nor the
                // breaks.
                html.lineBreak().lineBreak().textHyperlink(url, url)
            }
        }

        // End Details
        html.closeTag(HtmlBuilder.TagType.SMALL).closeTag(HtmlBuilder.TagType.PARAGRAPH)

        // The single-argument fromHtml is deprecated on newer Android versions but still returns
        // the styled Spanned text.
        @Suppress("DEPRECATION")
        return Html.fromHtml(html.toString())
    }

    override fun getId(): Long {
        return 0
    }

    /** Parcelable implementation */
    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel, flags: Int) = Unit
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GeoJsonIncidentPolygon> = object : Parcelable.Creator<GeoJsonIncidentPolygon> {
            override fun createFromParcel(parcel: Parcel) = GeoJsonIncidentPolygon(parcel)
            override fun newArray(size: Int) = arrayOfNulls<GeoJsonIncidentPolygon>(size)
        }
    }
}
