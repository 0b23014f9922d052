/*
 * Singleton CoordinateUtil that works in latitude and longitude. Distance is the haversine
 * great-circle length on a sphere of radius EARTH_RADIUS, in kilometres, and bearing is the
 * initial forward azimuth turned into compass degrees. A separate test checks whether two
 * LatLngBounds overlap. Both Site methods return -1 when either site or its LatLng is null, so
 * callers must read -1 as "no result" rather than as a value.
 */
package au.gov.sa.addinsight.utils;

import au.gov.sa.addinsight.model.beacon.Site;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * This class follows the Singleton design pattern
 */
public class LatLngCoordinateUtil extends CoordinateUtil
{
    /**
     * Created eagerly when the class loads, and the private constructor blocks other instances, so
     * getInstance always returns this one object.
     */
    private static final LatLngCoordinateUtil ourInstance = new LatLngCoordinateUtil();
    public static LatLngCoordinateUtil getInstance() { return ourInstance; }
    private LatLngCoordinateUtil() {}

    /** The radius of earth in kilometres */
    private static final double EARTH_RADIUS = 6378.16;


    /** @inheritDoc */
    @Override
    public double distanceBetween(Site site1, Site site2)
    {
        if (site1 == null || site1.getLatLng() == null || site2 == null || site2.getLatLng() == null)
            return -1;

        return distanceBetween(site1.getLatLng(), site2.getLatLng());
    }

    /** Returns the great-circle (haversine) distance between two points in kilometres, or -1 if either is null */
    public double distanceBetween(LatLng latlng1, LatLng latlng2)
    {
        if (latlng1 == null || latlng2 == null)
            return -1;

        double lat1 = Math.toRadians(latlng1.latitude);
        double lat2 = Math.toRadians(latlng2.latitude);
        double dLat = Math.toRadians(latlng2.latitude - latlng1.latitude);
        double lon1 = Math.toRadians(latlng1.longitude);
        double dLon = Math.toRadians(latlng2.longitude) - lon1;

        // A is the haversine term, which lies between 0 and 1, and atan2 turns it into the central
        // angle c in radians; multiplying by the radius gives kilometres. For example, two points
        // one degree of latitude apart on one meridian come out at about 111.3 km.
        double A = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2);
        double c = 2 * atan2(sqrt(A), sqrt(1 - A));
        return EARTH_RADIUS * c;
    }


    /** @inheritDoc */
    @Override
    public double getBearing(Site site1, Site site2)
    {
        if (site1 == null || site1.getLatLng() == null || site2 == null || site2.getLatLng() == null)
            return -1;

        LatLng latlng1 = site1.getLatLng();
        LatLng latlng2 = site2.getLatLng();

        double lat1 = Math.toRadians(latlng1.latitude);
        double lat2 = Math.toRadians(latlng2.latitude);
        double lon1 = Math.toRadians(latlng1.longitude);
        double lon2 = Math.toRadians(latlng2.longitude);
        double dLon = lon2 - lon1;
        double y = sin(dLon) * cos(lat2);
        double x = (cos(lat1) * sin(lat2)) - (sin(lat1) * cos(lat2) * cos(dLon));
        // Convert radians to degrees
        double bearing = Math.toDegrees(atan2(y, x));
        // Return compass bearing
        return compassBearing(bearing);
    }


    public boolean intersects(LatLngBounds current, LatLngBounds target)
    {
        // The comparisons are strict, so boxes that only share an edge or a corner do not count as
        // intersecting.
        return  (current.southwest.latitude   < target.northeast.latitude) &&
                (target.southwest.latitude      < current.northeast.latitude) &&
                (current.southwest.longitude    < target.northeast.longitude) &&
                (target.southwest.longitude     < current.northeast.longitude);
    }
}
