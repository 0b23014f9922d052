package au.gov.sa.addinsight.utils

import android.graphics.RectF

import au.gov.sa.addinsight.Addinsight
import au.gov.sa.addinsight.model.map.MapRegion

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil

import timber.log.Timber

object MapUtil {

    /**
     * Method to get the smallest [MapRegion] that contains a given [LatLng]
     */
    @JvmStatic
    fun getRegionAtLatLng(latLng: LatLng): MapRegion? {
        // Stays null when no box contains the point, so the method returns null.
        var smallest: MutableMap.MutableEntry<Int, LatLngBounds>? = null
        for (entry in Addinsight.getRepo().getBBoxMap().entries) {
            val value = entry.value
            if (value.contains(latLng)) {
                // Strict less-than keeps the earliest entry when two boxes have equal area.
                if (smallest == null || computeArea(value) < computeArea(smallest.value))
                    smallest = entry
            }
        }
        val key = smallest?.key
        return key?.let {
            MapRegion(Addinsight.getRepo().getDataSourceDetails(it))
        }
    }

    /**
     * @return a list of path vertices to describe the given bounds area
     */
    fun latLngBoundsToPath(bounds: LatLngBounds?): List<LatLng> {
        val path = mutableListOf<LatLng>()
        bounds?.let {
            path.add(it.northeast)
            // The ring runs NE, SE, SW, NW and repeats NE so the polygon is closed.
            path.add(LatLng(it.southwest.latitude, it.northeast.longitude))
            path.add(it.southwest)
            path.add(LatLng(it.northeast.latitude, it.southwest.longitude))
            path.add(it.northeast)
        }
        return path
    }

    /**
     * @return a [RectF] representation of the given bounds
     */
    fun latLngBoundsToRectF(bounds: LatLngBounds?): RectF {
        val rectF = RectF()
        bounds?.let {
            rectF.left = it.southwest.longitude.toFloat()
            // South goes in top and north in bottom, so top is less than bottom as
            // RectF.intersects expects.
            rectF.bottom = it.northeast.latitude.toFloat()
            rectF.right = it.northeast.longitude.toFloat()
            rectF.top = it.southwest.latitude.toFloat()
        }
        return rectF
    }

    /**
     * @return the area contained within a given [LatLngBounds] area
     */
    fun computeArea(bounds: LatLngBounds): Double {
        return SphericalUtil.computeArea(latLngBoundsToPath(bounds))
    }

    /**
     * Check if a and b intersect, uses the [RectF.intersects] method with the correction for
     * handling the edge case where the eastern side of the LatLng area is less than the western side,
     * e.g. may occur when area crosses the International Dateline:
     *
     * eastern (right) point east longitude less than western (left) point west longitude
     * East longitude is positive likewise south is negative
     */
    fun latLngBoundsIntersect(a: LatLngBounds, b: LatLngBounds) : Boolean {
        val rect1 = latLngBoundsToRectF(a)
        val rect2 = latLngBoundsToRectF(b)
        // West edge greater than east edge means the box crosses the 180th meridian.
        val rect1CrossDateLine = rect1.left > rect1.right
        val rect2CrossDateLine = rect2.left > rect2.right
        if(rect1CrossDateLine && rect2CrossDateLine) {
            // Both boxes now extend past 180, e.g. 170..-170 becomes 170..190, so they share a
            // frame.
            rect1.right += 360.0f
            rect2.right += 360.0f
        } else if(rect1CrossDateLine) {
            // The other box lies in the wrapped part. Shifting -175..-172 to 185..188 lets it meet
            // 170..190.
            if(rect2.left < rect1.right) {
                rect2.left += 360.0f
                rect2.right += 360.0f
            }
            rect1.right += 360.0f
        } else if(rect2CrossDateLine) {
            if(rect1.left < rect2.right) {
                rect1.left += 360.0f
                rect1.right += 360.0f
            }
            rect2.right += 360.0f
        }

        // The comparisons are strict, so boxes that only touch at an edge do not count.
        return RectF.intersects(rect1, rect2)
    }

    @JvmStatic
    fun getRegionsInLatLngBounds(bounds: LatLngBounds): List<Int> {
        val list = mutableListOf<Int>()
        val bBoxMap =  Addinsight.getRepo().getBBoxMap()
        val log = StringBuilder("getRegionsInLatLngBounds(): [")
        for (entry in bBoxMap) {
            val bBoxArea = entry.value
            if (latLngBoundsIntersect(bounds, bBoxArea)) {
                list.add(entry.key)
                log.append(entry.key).append(", ")
            }
        }
        Timber.v(log.append("]").toString())
        return list
    }
}
