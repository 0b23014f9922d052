/*
 * Holds a parsed GeoJSON feed together with its layer type and region, and names the geometry type
 * strings that the layer code matches against.
 */
package au.gov.sa.addinsight.model.map

import org.json.JSONObject

class FeedGeoJson(var layerType: LayerType, var region: MapRegion, var geoJsonFile: JSONObject) {

    companion object {
        val TYPE_POINT = "Point"
        val TYPE_MULTI_POINT = "MultiPoint"

        val TYPE_LINE_STRING = "LineString"
        val TYPE_MULTI_LINE_STRING = "MultiLineString"

        val TYPE_POLYGON = "Polygon"
        val TYPE_MULTI_POLYGON = "MultiPolygon"
    }

    /**
     * Each entry pairs a feed file name with a flag for whether an ETag is used for that file.
     */
    enum class LayerType(val fileName: String, val shouldUseEtag: Boolean) {
        INCIDENT_POINT("incident_overlays_points_geo.json", false),
        INCIDENT_POLYLINE("incident_overlays_polylines_geo.json", true),
        INCIDENT_POLYGON("incident_overlays_polygons_geo.json", true),
    }
}
