package au.gov.sa.addinsight.model.map

import au.gov.sa.addinsight.Addinsight
import au.gov.sa.addinsight.model.DataSource

/**
 * The class defines what data on the map can be loaded. All MapRegion elements have an associated
 * [DataSource] and are currently 'flags' determining what geo data can be loaded from the api.
 *
 * This class also contains static utility methods to generate unique loader IDs etc
 */
data class MapRegion @JvmOverloads constructor(
    val dataSource: DataSource,
    var pointDataLoaded: DataState = DataState.NOT_LOADED,
    var lineDataLoaded: DataState = DataState.NOT_LOADED,
    var polyLineDataLoaded: DataState = DataState.NOT_LOADED
) {

    enum class DataState {
        NOT_LOADED,
        LOADING,
        LOADED
    }

    /**
     * To allow for a single call initialising a loader for multiple layers for a given region
     */
    fun uniqueRegionLayerId(layerType: FeedGeoJson.LayerType): Int {
        // Packs the layer ordinal into the low 8 bits and the data source id above them, e.g. id
        // 3, ordinal 2 gives 3 * 256 + 2 = 770.
        return layerType.ordinal or (dataSource.id shl 8)
    }

    /**
     * To allow for a single call initialising a loader for congestion cell loaders for multiple
     * layers for a given region
     */
    fun uniqueRegionCongestionLayerLoaderId(loaderId: Int): Int {
        // Offset past every layer ordinal so these ids never collide with uniqueRegionLayerId for
        // the same region.
        val updatedLoaderId = loaderId + FeedGeoJson.LayerType.values().size
        // Anything from 256 up would spill into the data source id bits.
        if (updatedLoaderId >= (1 shl 8)) {
            throw Exception("loaderId too large! Resulting modified loaderId exceeds 8 bits!")
        }
        return updatedLoaderId or (dataSource.id shl 8)
    }

    companion object {

        /**
         * Value is 127, keeping the low 7 bits.
         */
        private const val RIGHT_7_BITS_MASK = (1 shl 7) - 1

        @JvmStatic
        fun isRegionInList(regionId: Int, regionList: List<MapRegion>): Boolean {
            return getRegionByIdFromList(regionId, regionList) != null
        }

        @JvmStatic
        fun getRegionByIdFromList(regionId: Int, regionList: List<MapRegion>): MapRegion? {
            for (region in regionList) {
                if (region.dataSource.id == regionId)
                    return region
            }
            return null
        }

        @JvmStatic
        fun getLayerTypeFromUniqueRegionLayerId(id: Int): FeedGeoJson.LayerType {
            // Decodes the ordinal, e.g. 770 and 127 gives 2. Throws if the low bits exceed the
            // last ordinal.
            return FeedGeoJson.LayerType.values()[id.and(RIGHT_7_BITS_MASK)]
        }

        @JvmStatic
        fun getRegionFromUniqueId(id: Int): MapRegion {
            // Unsigned shift recovers the data source id. The returned region starts with every
            // layer NOT_LOADED.
            val dataSourceDetails = Addinsight.getRepo().getDataSourceDetails((id ushr 8))
            return MapRegion(dataSourceDetails)
        }
    }
}
