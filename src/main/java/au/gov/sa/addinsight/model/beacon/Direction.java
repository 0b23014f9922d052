package au.gov.sa.addinsight.model.beacon;

import au.gov.sa.addinsight.utils.CoordinateUtil;

/**
 * A compass direction.
 * 
 */
public enum Direction {
    /**
     * Declaration order matters. values() returns diagonals first, so getDirectionToSite prefers a
     * diagonal where arcs overlap.
     */
    Northeast(8, 45.0), Southeast(8, 135.0), Southwest(8, 225.0), Northwest(8, 315.0), 
    North(4, 0.0), East(4, 90.0), South(4, 180.0), West(4, 270.0), 
    /**
     * The granularity is never used for None, because contains returns before the arc is computed.
     */
    None(Integer.MAX_VALUE, -1.0);

    final int granularity;
    final double bearing;

    Direction(int granularity, double bearing) {
        this.granularity = granularity;
        this.bearing = bearing;
    }
    
    /**
     * Returns true when the bearing is contained within the direction.
     * None contains only negative (invalid) bearings.
     *
     * @param bearing The bearing to test (in degrees).
     */
    public boolean contains(double bearing) {
        if (this == None) {
            return bearing < 0.0;
        }

        if (bearing < 0.0) {
            return false;
        }
        
        // Integer division: granularity 8 gives 360/8/2 = 22 rather than 22.5, and 4 gives 45.
        // Cardinal arcs are wider and overlap the diagonals, so 30 degrees lies in both Northeast
        // and North.
        final int arc = 360 / this.granularity / 2;
        double max = CoordinateUtil.compassBearing(this.bearing + arc);
        double min = CoordinateUtil.compassBearing(this.bearing - arc);
        
        if (max > min) {
            return (min <= bearing && bearing <= max);
        }
        
        // The arc wraps around north
        return (min <= bearing && bearing < 360.0) || (0.0 <= bearing && bearing <= max);
    }

    /**
     * Returns a string representation of the object.
     *
     * @return A string representation of the object.
     */
    @Override
    public String toString() {
        return this.name();
    }

}
