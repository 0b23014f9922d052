/*
 * DelayCode lookup by Integer key, adding nothing beyond DataDao.
 */
package au.gov.sa.addinsight.data.dao;

import au.gov.sa.addinsight.model.beacon.DelayCode;

public interface DataSourceDao extends DataDao<Integer, DelayCode> {

}
