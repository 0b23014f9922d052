package au.gov.sa.addinsight.data.dao;

import au.gov.sa.addinsight.model.beacon.InformationMessage;

public interface InformationMessageDao extends DataDao<Integer, InformationMessage> {

    /**
     * Looks up the broadcast id from a site id and camera id pair.
     */
    int getBroadcastId(int siteId, int cameraId);

}
