/*
 * A Site placed at a given LatLng and named with the time it was created. It has no site number,
 * id, beacon index or UTM position, so each of these returns the Site sentinel or null. Bearings
 * and distances to other sites are worked out from lat-lng through CoordinateUtil.
 */
package au.gov.sa.addinsight.model.beacon;

import au.gov.sa.addinsight.utils.CoordinateUtil;
import au.gov.sa.addinsight.utils.DateUtil;
import au.gov.sa.addinsight.utils.StringUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * Represents a Site @ the user's device's last known location.
 * 
 */
public class DeviceLocationSite extends Site {
    private static final String NAME = "User's Last Known Location (%s)";
    private final String name;
    private final LatLng userLocation;
    private final Date dateRecorded;

    public DeviceLocationSite(LatLng userLocation) {
        super();
        this.userLocation = userLocation;
        // Taken once at construction, so the name keeps that time for as long as the object
        // exists.
        this.dateRecorded = new Date();

        this.name = StringUtil.format(NAME, DateUtil.getDateString(dateRecorded));
    }

    @Override
    public int getSiteNumber() {
        return INVALID_SITE_NUMBER;
    }
    
    @Override
    public int getId() {
        return INVALID_SITE_ID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Utm getUtm() {
        // Null, so this site's position is available only through getLatLng.
        return null;
    }

    @Override
    public LatLng getLatLng() {
        return userLocation;
    }

    @Override
    public double getBearingToSite(Site site) {
        return CoordinateUtil.getLatLngInstance().getBearing(this, site);
    }

    @Override
    public double getDistanceToSite(Site site) {
        return CoordinateUtil.getLatLngInstance().distanceBetween(this, site);
    }

    @Override
    public int getBeaconIndex() {
        return INVALID_BEACON_INDEX;
    }
}
