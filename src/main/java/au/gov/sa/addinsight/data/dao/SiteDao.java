package au.gov.sa.addinsight.data.dao;

import au.gov.sa.addinsight.model.beacon.Site;

public interface SiteDao extends DataDao<Integer, Site> {

    /**
     * Beacon index for a site id and camera id pair, returned as an int.
     */
    int getBeaconIndex(int siteId, int cameraId);

}
