package au.gov.sa.addinsight.model.beacon;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Site (base class).
 * 
 */
public abstract class Site {
    /**
     * -1 marks a site without a real id, number or beacon index, as DeviceLocationSite returns.
     */
    protected static final int INVALID_SITE_ID = -1;
    protected static final int INVALID_SITE_NUMBER = -1;
    protected static final int INVALID_BEACON_INDEX = -1;
    
    abstract public int getSiteNumber();

    abstract public int getId();

    abstract public String getName();
    
    abstract public Utm getUtm();
    
    abstract public LatLng getLatLng();
    
    abstract public double getBearingToSite(Site site);

    abstract public double getDistanceToSite(Site site);
    
    abstract public int getBeaconIndex();

    /**
     * Returns the calculated compass direction to the other Site.
     *
     * @param other The target site to get the direction to.
     * @return The direction to the other Site.
     */
    public Direction getDirectionToSite(Site other) {
        double bearing = getBearingToSite(other);
        // This relies on Direction's declaration order. A bearing in an overlap returns the
        // diagonal, and a negative bearing matches None.
        for (Direction direction : Direction.values()) {
            if (direction.contains(bearing)) {
                return direction;
            }
        }
        // Reached when no direction matches, for example a NaN bearing.
        return Direction.None;
    }

    /**
     * Returns a list of directions from this site to the other Site.
     * 
     * @param other
     *            The other site to find all directions to.
     * @return The list of directions from this site to the other.
     */
    public List<Direction> getDirectionsToSite(Site other) {
        // May hold several entries. For example, 30 degrees gives Northeast and North.
        List<Direction> directions = new ArrayList<>();
        double bearing = getBearingToSite(other);
        for (Direction direction : Direction.values()) {
            if (direction.contains(bearing)) {
                directions.add(direction);
            }
        }

        return directions;
    }
    
    
    /** Heuristic -- to be refined */ 
    public boolean isCloser(Site last, Site target) {
        if (last == null) {
            return false;
        }

        double myRange = getDistanceToSite(target);
        double lastRange = last.getDistanceToSite(target);

        // Non-positive distances count as unknown, so a range of zero to the target gives false.
        return myRange > 0 && lastRange > 0 && myRange < lastRange;
    }

    /** Heuristic -- to be refined */
    public boolean isMovingTowards(Site last, Site target) {    
        if (last == null || target == null) {
            return false;
        }

        double myRange = getDistanceToSite(target);
        double lastRange = last.getDistanceToSite(target);
        double deltaRange = getDistanceToSite(last);

        return myRange > 0 && lastRange > 0 && deltaRange > 0
                && ((lastRange - myRange) / deltaRange > 0.3);
    }

    @Override
    public String toString() {
        return "{ number:" + getSiteNumber()  + ", name:" + getName() + " }";
    }
}
