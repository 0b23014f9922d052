package au.gov.sa.addinsight.data.dao;

import au.gov.sa.addinsight.model.beacon.Site;

public interface SiteDao extends DataDao<Integer, Site> {

    /**
     * Beacon index of the site with this id, or defaultValue for an unknown site.
     */
    int getBeaconIndex(int siteId, int defaultValue);

}
