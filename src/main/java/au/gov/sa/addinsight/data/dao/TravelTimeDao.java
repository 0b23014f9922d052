/*
 * TravelTime lookup keyed by String, plus a second lookup by site id and Direction.
 */
package au.gov.sa.addinsight.data.dao;

import au.gov.sa.addinsight.model.beacon.Direction;
import au.gov.sa.addinsight.model.beacon.TravelTime;

public interface TravelTimeDao extends DataDao<String, TravelTime> {

    TravelTime get(int siteId, Direction direction);

}
