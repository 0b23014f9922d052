/*
 * IncidentCategory lookup by Integer key, using only the inherited DataDao operations.
 */
package au.gov.sa.addinsight.data.dao;

import au.gov.sa.addinsight.model.beacon.IncidentCategory;

public interface IncidentCategoryDao extends DataDao<Integer, IncidentCategory> {

}
