package au.gov.sa.addinsight.utils;

import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.Utm;

/**
 * A stateless singleton that measures on UTM grid coordinates.
 */
public class UtmCoordinateUtil extends CoordinateUtil {

  private static final UtmCoordinateUtil ourInstance = new UtmCoordinateUtil();

  public static UtmCoordinateUtil getInstance() {
    return ourInstance;
  }

  private UtmCoordinateUtil() {
  }

  /**
   * Get a distance in kilometers between two given sites
   *
   * @param site   Site for origin of the distance
   * @param target Site for destination of the distance
   * @return Distance in kilometers
   */
  @Override
  public double distanceBetween(Site site, Site target) {
    if (site == null
        || site.getUtm() == null
        || target == null
        || target.getUtm() == null) {
      // -1 marks missing data, so callers must check for it before using the result as a distance.
      return -1;
    } else {
      final Utm utm = site.getUtm();
      final Utm t = target.getUtm();
      // Plain Euclidean distance in metres, divided by 1000. This assumes both sites share one UTM
      // grid. For example, 3000 m east and 4000 m north gives 5.0 km.
      return Math.sqrt(Math.pow((utm.easting - t.easting), 2d) + Math.pow((utm.northing - t.northing), 2d)) / 1e3d;
    }
  }

  /**
   * Get a bearing between two given sites in degrees
   *
   * @param site   Site for origin of the bearing
   * @param target Site for destination of the bearing
   * @return Compass bearing in degrees
   */
  @Override
  public double getBearing(Site site, Site target) {
    if (site == null
        || site.getUtm() == null
        || target == null
        || target.getUtm() == null) {
      return -1;
    } else {
      // The "my" values come from the target and the "your" values from the origin, so the result
      // is the bearing from site to target. For example, due north gives 90 - 90 = 0, and due west
      // gives 90 - 180 = -90 before compassBearing.
      double myEasting = target.getUtm().easting;
      double myNorthing = target.getUtm().northing;
      double yourEasting = site.getUtm().easting;
      double yourNorthing = site.getUtm().northing;
      // An origin at (0, 0) is treated as having no coordinates.
      if (yourEasting == 0 && yourNorthing == 0) {
        return -1;
      }
      // Identical points have no defined bearing.
      if ((myEasting == yourEasting && myNorthing == yourNorthing)) {
        return -1;
      }

      // Convert the math angle (counter-clockwise from east) to a bearing clockwise from north
      return compassBearing(90d - Math.toDegrees(Math.atan2(myNorthing - yourNorthing, myEasting - yourEasting)));
    }
  }
}
