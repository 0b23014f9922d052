/*
 * Represents a point incident from GeoJSON as a map marker item, exposing its position, its
 * incident type and the HTML text for its details popup. The type is resolved from the properties'
 * type entry once, at construction. Because properties and latLng are vars while type is a val,
 * reassigning properties afterwards leaves the reported type unchanged.
 */
package au.gov.sa.addinsight.model.map

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Html

import au.com.lanlezo.htmlbuilder.HtmlBuilder
import au.gov.sa.addinsight.R
import au.gov.sa.addinsight.model.map.servermapped.ServerMappedIncidentType

import com.google.android.gms.maps.model.LatLng

class GeoJsonMarkerItem(
    var latLng: LatLng? = null,
    var properties: FeedGeoJsonProperties? = null
) : MarkerItem() {
    val type: ServerMappedIncidentType = ServerMappedIncidentType.UNKNOWN
        .fromString(properties?.get(FeedGeoJsonProperties.TYPE))

    @Suppress("RETURN_TYPE_MISMATCH_ON_OVERRIDE")
    override fun getPosition(): LatLng? {
        // May be null when the item was built without a position, for example through the parcel
        // constructor.
        return latLng
    }

    override fun getIncidentType(): IncidentType? {
        return type
    }

    override fun getId(): Long {
        return 0
    }

    override fun getHtmlText(context: Context): CharSequence {
        val html = HtmlBuilder.getInstance()
            // Title
            .addHeading(5, context.getString(type.displayNameId()))
            // Details
            .openTag(HtmlBuilder.TagType.PARAGRAPH).openTag(HtmlBuilder.TagType.SMALL)
        // With null properties, the fallback string appears under the type heading in place of the
        // description and link.
        if (properties == null) {
            // Unable to display properties
            html.addText(context.getString(R.string.map_item__info_unavailable))
        } else {
            // Details
            html.addText(properties?.get(FeedGeoJsonProperties.DESCRIPTION))
            // More info
            val url = properties?.get(FeedGeoJsonProperties.URL)
            if (!url.isNullOrBlank()) {
                // The URL is shown verbatim as its own link text, two line breaks below the
                // description. A missing or blank URL adds nothing.
                html.lineBreak().lineBreak().textHyperlink(url, url)
            }
        }

        // End Details
        html.closeTag(HtmlBuilder.TagType.SMALL).closeTag(HtmlBuilder.TagType.PARAGRAPH)

        return Html.fromHtml(html.toString())
    }

    /** Parcelable implementation */
    constructor(parcel: Parcel) : this()

    /**
     * Writes no fields. The parcel constructor reads none and delegates to the default null
     * position and properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = Unit

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GeoJsonMarkerItem> = object : Parcelable.Creator<GeoJsonMarkerItem> {
            override fun createFromParcel(parcel: Parcel) = GeoJsonMarkerItem(parcel)
            override fun newArray(size: Int) = arrayOfNulls<GeoJsonMarkerItem>(size)
        }
    }
}
