/*
 * Base for one data source's set of six DAOs, whose getters subclasses supply. load asks each DAO
 * to load in a fixed order and returns this, so creation and loading can be chained.
 */
package au.gov.sa.addinsight.data;

import android.content.Context;

import au.gov.sa.addinsight.data.dao.DelayCodeDao;
import au.gov.sa.addinsight.data.dao.IncidentCategoryDao;
import au.gov.sa.addinsight.data.dao.InformationMessageDao;
import au.gov.sa.addinsight.data.dao.SiteBroadcastDao;
import au.gov.sa.addinsight.data.dao.SiteDao;
import au.gov.sa.addinsight.data.dao.TravelTimeDao;

public abstract class SingleSourceData {

    /**
     * Each DAO's load may return before its data is stored, because the v3 DAOs fill their maps
     * from loader callbacks.
     */
    SingleSourceData load(Context context) {
        getDelayCodeDao().load(context);
        getIncidentCategoryDao().load(context);
        getInformationMessageDao().load(context);
        getSiteBroadcastDao().load(context);
        getSiteDao().load(context);
        getTravelTimeDao().load(context);

        return this;
    }

    abstract DelayCodeDao getDelayCodeDao();
    abstract IncidentCategoryDao getIncidentCategoryDao();
    abstract InformationMessageDao getInformationMessageDao();
    abstract SiteBroadcastDao getSiteBroadcastDao();
    abstract SiteDao getSiteDao();
    abstract TravelTimeDao getTravelTimeDao();
}
