/*
 * Abstract base for measuring distance and bearing between two sites. Its static factories return
 * shared instances of the lat/lng or UTM implementation, and the lat/lng one is the default.
 */
package au.gov.sa.addinsight.utils;

import au.gov.sa.addinsight.model.beacon.Site;

public abstract class CoordinateUtil
{
    public static CoordinateUtil getDefault()
    {
        return LatLngCoordinateUtil.getInstance();
    }

    public static CoordinateUtil getLatLngInstance()
    {
        return LatLngCoordinateUtil.getInstance();
    }

    public static CoordinateUtil getUtmInstance()
    {
        return UtmCoordinateUtil.getInstance();
    }

    /** Returns the distance between two sites */
    abstract public double distanceBetween(Site start, Site end);

    abstract public double getBearing(Site one, Site two);

    public static double compassBearing(double degrees)
    {
        // Maps degrees into the compass range: -90 becomes 270 and 450 becomes 90; an input below
        // -360 stays negative because Java's % keeps the dividend's sign.
        return (degrees + 360) % 360;
    }
}
