/*
 * Turns an incident GeoJSON feed into a map layer and into plain sets of markers, polylines and
 * polygons. The base GeoJsonLayer parses the JSON into features first. The init block then picks a
 * styling pass by layer type and colours each feature from the incident type in its Type property.
 * The three set builders each walk the same features, keep only geometries of their own kind, and
 * wrap each one with a copy of the feature's properties. They only read the features, so they can
 * be called in any order.
 */
package au.gov.sa.addinsight.model.map

import android.content.Context
import androidx.core.graphics.ColorUtils
import au.gov.sa.addinsight.R
import au.gov.sa.addinsight.model.map.servermapped.ServerMappedIncidentType
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.maps.android.data.geojson.GeoJsonLayer
import com.google.maps.android.data.geojson.GeoJsonLineStringStyle
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle
import com.google.maps.android.data.geojson.GeoJsonLineString
import com.google.maps.android.data.geojson.GeoJsonMultiLineString
import com.google.maps.android.data.geojson.GeoJsonMultiPoint
import com.google.maps.android.data.geojson.GeoJsonMultiPolygon
import com.google.maps.android.data.geojson.GeoJsonPoint
import com.google.maps.android.data.geojson.GeoJsonPolygon

class FeedGeoJsonLayer(map: GoogleMap, feedData: FeedGeoJson, context: Context?): GeoJsonLayer(map, feedData.geoJsonFile) {

    /**
     * This runs after the base constructor has parsed the JSON, so the features are already filled
     * in. With a null context no styling is applied, and point layers are never restyled here.
     */
    init {
        when (feedData.layerType) {
            FeedGeoJson.LayerType.INCIDENT_POINT -> {}
            FeedGeoJson.LayerType.INCIDENT_POLYLINE -> context?.let { styleIncidentPolylines(context) }
            FeedGeoJson.LayerType.INCIDENT_POLYGON -> context?.let { styleIncidentPolygons(context) }
        }
    }

    /**
     * Reads the feature's Type property and maps it through the UNKNOWN entry's fromString, so
     * every feature gets a non-null incident type to style by.
     */
    private fun serverMappedIncidentType(feature: GeoJsonFeature): ServerMappedIncidentType {
        val typeString = feature.getProperty(FeedGeoJsonProperties.TYPE)
        return ServerMappedIncidentType.UNKNOWN.fromString(typeString)
    }

    /**
     * Gives every feature its own line style, coloured from that feature's incident type.
     */
    private fun styleIncidentPolylines(context: Context) {
        features.forEach { feature ->
            val lineStringStyle = GeoJsonLineStringStyle()
            lineStringStyle.color = context.resources.getColor(serverMappedIncidentType(feature).colorId())
            feature.lineStringStyle = lineStringStyle
        }
    }

    /**
     * Builds a fresh polygon style for each feature. The stroke width comes from a dimension
     * resource and the stroke colour from the type's stroke colour. The fill is the type's main
     * colour with its alpha replaced, so the fill is translucent.
     */
    private fun styleIncidentPolygons(context: Context) {
        features.forEach { feature ->
            val incidentType = serverMappedIncidentType(feature)

            // Style polygon
            val strokeWidth = context.resources.getDimension(R.dimen.stroke_width__incident_polygon)
            val strokeColor = context.resources.getColor(incidentType.strokeColorId())
            val fillColor = ColorUtils.setAlphaComponent(context.resources.getColor(incidentType.colorId()), 76) // 76 == 0.3 * 255

            val polygonStyle = GeoJsonPolygonStyle()
            polygonStyle.strokeWidth = strokeWidth
            polygonStyle.strokeColor = strokeColor
            polygonStyle.fillColor = fillColor

            feature.polygonStyle = polygonStyle
        }
    }

    /**
     * Collects one marker per point. A Point feature yields one item, and a MultiPoint yields one
     * item per member point, all sharing one properties object. Features with no geometry, or with
     * any other geometry type, add nothing. For example, a three-point MultiPoint plus a Polygon
     * feature give three markers.
     */
    fun toGeoJsonIncidentMarkerSet(): Set<GeoJsonMarkerItem> {
        // This is a hash set, so items that compare equal under GeoJsonMarkerItem's equality are
        // kept only once.
        val geoJsonMarkers = HashSet<GeoJsonMarkerItem>()
        for (feature in this.features) {
            if (feature.hasGeometry()) {
                when (feature.geometry.geometryType) {
                    FeedGeoJson.TYPE_POINT -> {
                        val geometry = feature.geometry as GeoJsonPoint
                        geoJsonMarkers.add(GeoJsonMarkerItem(geometry.coordinates, FeedGeoJsonProperties(feature)))
                    }
                    FeedGeoJson.TYPE_MULTI_POINT -> {
                        val geometry = feature.geometry as GeoJsonMultiPoint
                        val properties = FeedGeoJsonProperties(feature)
                        for (point in geometry.points) {
                            geoJsonMarkers.add(GeoJsonMarkerItem(point.coordinates, properties))
                        }
                    }
                }
            } else {
                continue
            }
        }
        return geoJsonMarkers
    }

    /**
     * This follows the same walk as the marker builder but for LineString and MultiLineString.
     * Each line of a MultiLineString becomes its own polyline carrying the parent feature's
     * properties.
     */
    fun toGeoJsonIncidentPolylineSet(): Set<GeoJsonIncidentPolyline> {
        val geoJsonPolylines = HashSet<GeoJsonIncidentPolyline>()
        for (feature in this.features) {
            if (feature.hasGeometry()) {
                when (feature.geometry.geometryType) {
                    FeedGeoJson.TYPE_LINE_STRING -> {
                        val geometry = feature.geometry as GeoJsonLineString
                        geoJsonPolylines.add(GeoJsonIncidentPolyline(geometry.coordinates, FeedGeoJsonProperties(feature)))
                    }
                    FeedGeoJson.TYPE_MULTI_LINE_STRING -> {
                        val geometry = feature.geometry as GeoJsonMultiLineString
                        val geoJsonProperties = FeedGeoJsonProperties(feature)
                        for (lineString in geometry.lineStrings) {
                            geoJsonPolylines.add(GeoJsonIncidentPolyline(lineString.coordinates, geoJsonProperties))
                        }
                    }
                }
            } else {
                continue
            }
        }
        return geoJsonPolylines
    }

    /**
     * Flattens Polygon and MultiPolygon features into single polygons, keeping each polygon's
     * outer ring and inner rings together so its holes stay with their own outline. For example, a
     * MultiPolygon of two polygons, one with a hole, gives two entries, and only one of them has
     * an inner ring.
     */
    fun toGeoJsonIncidentPolygonSet(): Set<GeoJsonIncidentPolygon> {
        val geoJsonPolygons = HashSet<GeoJsonIncidentPolygon>()
        for (feature in this.features) {
            if (feature.hasGeometry()) {
                when (feature.geometry.geometryType) {
                    FeedGeoJson.TYPE_POLYGON -> {
                        val geometry = feature.geometry as GeoJsonPolygon
                        val properties = FeedGeoJsonProperties(feature)
                        geoJsonPolygons.add(
                            GeoJsonIncidentPolygon(
                                geometry.outerBoundaryCoordinates,
                                geometry.innerBoundaryCoordinates,
                                properties))
                    }
                    FeedGeoJson.TYPE_MULTI_POLYGON -> {
                        val geometry = feature.geometry as GeoJsonMultiPolygon
                        val geoJsonProperties = FeedGeoJsonProperties(feature)
                        for (polygon in geometry.polygons) {
                            geoJsonPolygons.add(
                                GeoJsonIncidentPolygon(
                                    polygon.outerBoundaryCoordinates,
                                    polygon.innerBoundaryCoordinates,
                                    geoJsonProperties))
                        }
                    }
                }
            } else {
                continue
            }
        }
        return geoJsonPolygons
    }
}
