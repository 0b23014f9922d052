/*
 * DelayCode lookup by Integer key, plus an array accessor via getAllArray.
 */
package au.gov.sa.addinsight.data.dao;

import au.gov.sa.addinsight.model.beacon.DelayCode;

public interface DelayCodeDao extends DataDao<Integer, DelayCode> {
    DelayCode[] getAllArray();
}
