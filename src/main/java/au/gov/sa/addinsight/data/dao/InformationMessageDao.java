package au.gov.sa.addinsight.data.dao;

import au.gov.sa.addinsight.model.beacon.InformationMessage;

public interface InformationMessageDao extends DataDao<Integer, InformationMessage> {

    /**
     * Broadcast id of the message with this id, or defaultValue for an unknown message.
     */
    int getBroadcastId(int messageId, int defaultValue);

}
