/*
 * Copies every property of a GeoJSON feature into a string map, which stays empty when no feature
 * is given; the companion names the keys that are looked up.
 */
package au.gov.sa.addinsight.model.map

import com.google.maps.android.data.geojson.GeoJsonFeature

class FeedGeoJsonProperties(feature: GeoJsonFeature? = null): HashMap<String, String>() {
    companion object {
        val DESCRIPTION = "Description"
        val TYPE = "Type"
        val URL = "Url"
    }

    init {
        feature?.let { geoJsonFeature ->
            for (key in geoJsonFeature.propertyKeys) {
                put(key, geoJsonFeature.getProperty(key))
            }
        }
    }
}
