/*
 * Keeps the list of data sources read from data_sources.json, maps beacon uuids to source ids, and
 * holds one SingleSourceData per active source in mData. load clears everything and starts the
 * source loader. The loader's listener installs the details and calls reload. reload marks sources
 * detected from the last known location, then uses the detected list kept in Settings to add and
 * load entries for detected sources and drop all others. Lookups by uuid send unknown uuids to the
 * default source, and the per-source DAOs are reached through getData.
 */
package au.gov.sa.addinsight.data;

import android.content.Context;

import au.gov.sa.addinsight.BuildConfig;
import au.gov.sa.addinsight.data.dao.DelayCodeDao;
import au.gov.sa.addinsight.data.dao.IncidentCategoryDao;
import au.gov.sa.addinsight.data.dao.InformationMessageDao;
import au.gov.sa.addinsight.data.dao.SiteBroadcastDao;
import au.gov.sa.addinsight.data.dao.SiteDao;
import au.gov.sa.addinsight.data.dao.TravelTimeDao;
import au.gov.sa.addinsight.model.DataSource;
import au.gov.sa.addinsight.net.CachedDataLoader;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.utils.DefaultableHashMap;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class BeaconDataRepo {

    private static final String FILE_NAME__DATA_SOURCES = "data_sources.json";

    /**
     * Key is the data source id. Having an entry here is what makes a source active, and
     * getActiveDataSourceDescriptions reports exactly these keys.
     */
    private final DefaultableHashMap<Integer, SingleSourceData> mData = new DefaultableHashMap<>();

    /**
     * Only source ids in this array are kept when details arrive, so other sources never get
     * uuids, entries or bounding boxes.
     */
    final int[] mIdFilter = BuildConfig.DATA_SOURCE_ID_FILTER;

    //information about each data source. Initially loaded from data_sources.json
    private final DefaultableHashMap<Integer, DataSource> mDataSourceDetails = new DefaultableHashMap<>();

    //key: uuid, value: DataSource id
    private final DefaultableHashMap<String, Integer> mUuidsToDataSourceIds = new DefaultableHashMap<>();
    /**
     * Holds every uuid of every kept source in visiting order and is rebuilt together with the
     * uuid map; getUuids hands out this live list.
     */
    private final List<String> mUuids = new ArrayList<>();

    /**
     * Built once and reused across calls; clear stops and drops it, so the next load makes a fresh
     * one.
     */
    private CachedDataLoader mLoader = null;

    public void load(Context context) {
        // Clearing first leaves the source list, uuid maps and active entries empty until the new
        // loader's listener fills them.
        clear();

        loadDataSources(context);
    }

    public void clear() {
        if (mLoader != null) {
            mLoader.stop();
            mLoader = null;
        }

        mDataSourceDetails.clear();
        mUuidsToDataSourceIds.clear();
        mUuids.clear();
        mData.clear();
    }

    public void reload(final Context context) {
        // Does nothing until source details exist, so an early call changes no state, not even the
        // detected times in Settings.
        if (!mDataSourceDetails.isEmpty()) {

            LatLng userLocation = Settings.getLastKnownLocation();
            if (userLocation != null) {
                // Each source whose bounding box contains the location gets its detected time
                // refreshed; overlapping boxes can mark several sources in one pass.
                for(DataSource dataSource : mDataSourceDetails.values()) {
                    if (dataSource.bbox.contains(userLocation)) {
                        Settings.updateDataSourceLastDetectedTime(dataSource.id);
                    }
                }
            } else {
                Timber.i("BeaconDataRepo reload no location");
            }

            // With nothing detected, the default source is marked, so at least one source becomes active.
            if (Settings.getAllDataSourcesDetected().length == 0) {
                Timber.i("No active locations found. Adding the default location (%s)", BuildConfig.DEFAULT_DATA_SOURCE_ID);
                Settings.updateDataSourceLastDetectedTime(BuildConfig.DEFAULT_DATA_SOURCE_ID);
            } else {
                Timber.i("%s locations found based on last known location.", Settings.getAllDataSourcesDetected().length);
            }

            // Read after the marking above, so sources detected in this pass already count as
            // detected.
            Integer[] allDetectedDataSources = Settings.getAllDataSourcesDetected();

            for (DataSource dataSource : mDataSourceDetails.values()) {
                // Example: detected ids [2, 5], details for 1, 2 and 5, and an existing entry for
                // 1. Sources 2 and 5 get new loaded entries, and the entry for 1 is removed.
                if (Arrays.asList(allDetectedDataSources).contains(dataSource.id)) {
                    //Active
                    if (!mData.containsKey(dataSource.id)) {
                        Timber.i("Location %d became active (%s)", dataSource.id, dataSource.getDescription());
                        // Only new entries are loaded here; entries that already exist are left as
                        // they are and are not refreshed.
                        mData.put(dataSource.id, new v3SingleSourceData(dataSource).load(context));
                    }
                } else {
                    //Inactive
                    if (mData.remove(dataSource.id) != null) {
                        Timber.i("Location %d became inactive (%s)", dataSource.id, dataSource.getDescription());
                    }
                }
            }
        }
    }

    /**
     * Unknown uuids fall back to the default source, as in getData.
     */
    public void reload(Context context, String uuid) {
        // Loads the resolved entry on every call. A missing entry is created first, which also
        // makes the source active in mData.
        getData(uuid).load(context);
    }

    private void loadDataSources(final Context context) {
        if (mLoader == null) {
            mLoader = new CachedDataLoader<Map<Integer, DataSource>>(
                        FILE_NAME__DATA_SOURCES, new DataSource.DataSourceFactory(),
                        FILE_NAME__DATA_SOURCES, BuildConfig.COMMON_URL + FILE_NAME__DATA_SOURCES,
                        FILE_NAME__DATA_SOURCES
                    )
                    .setListener(
                            new CachedDataLoader.OnDataLoadFinishedListener<Map<Integer, DataSource>>() {
                                @Override
                                public void onFinishedLoading(Map<Integer, DataSource> data) {
                                    // A null result keeps the details already held, and reload
                                    // still runs over them.
                                    if (data != null) {
                                        setDataSourceDetails(data);
                                    }

                                    // Sources are only activated after this listener has fired,
                                    // since reload needs details to act on.
                                    reload(context);
                                }
                            }
                    );
        }

        // Starts the loader on every call, including when it already existed.
        mLoader.start(context);
    }

    private void setDataSourceDetails(Map<Integer, DataSource> data) {
        mDataSourceDetails.clear();
        for(Integer id : data.keySet()) {
            // Details of sources whose ids are not in mIdFilter are dropped here.
            if (ArrayUtils.contains(mIdFilter, id)) {
                mDataSourceDetails.put(id, data.get(id));
            }
        }

        mUuidsToDataSourceIds.clear();
        mUuids.clear();

        // If two sources list the same uuid, the map keeps the source visited last, while mUuids
        // holds that uuid twice.
        for (DataSource ds : mDataSourceDetails.values()) {
            for(String uuid : ds.uuids.keySet()) {
                mUuidsToDataSourceIds.put(uuid, ds.id);
                mUuids.add(uuid);
            }
        }

    }

    public List<String> getUuids() {
        return mUuids;
    }

    public DataSource getDataSourceDetails(String uuid) {
        // Unknown uuids resolve to the default data source.
        return mDataSourceDetails.get(mUuidsToDataSourceIds.getOrDefault(uuid, BuildConfig.DEFAULT_DATA_SOURCE_ID));
    }

    public DataSource getDataSourceDetails(int id) {
        return mDataSourceDetails.get(id);
    }

    private SingleSourceData getData(String uuid) {
        return getData(mUuidsToDataSourceIds.getOrDefault(uuid, BuildConfig.DEFAULT_DATA_SOURCE_ID));
    }

    /**
     * Creates the entry without loading it, unlike reload(). The caller must load it, as
     * reload(context, uuid) does. Creating it also makes the source count as active. A source
     * without details yet gets an empty entry that is not kept.
     */
    private SingleSourceData getData(int dataSourceId) {
        if (!mData.containsKey(dataSourceId)) {
            DataSource details = mDataSourceDetails.get(dataSourceId);
            if (details == null)
                return new v3SingleSourceData(null);
            mData.put(dataSourceId, new v3SingleSourceData(details));
        }
        return mData.get(dataSourceId);
    }

    /**
     * Marks the source as detected now and gives it an entry without loading it. A later
     * reload(context) skips the source because the entry exists, so reload(context, uuid) has to
     * do the loading.
     */
    public void activateDataSource(String uuid) {
        // Unlike getData, an unknown uuid is ignored here instead of being mapped to the default source.
        Integer id = mUuidsToDataSourceIds.getOrDefault(uuid, null);
        if (id != null) {
            Settings.updateDataSourceLastDetectedTime(id);

            if (!mData.containsKey(id)) {
                DataSource details = mDataSourceDetails.get(id);
                mData.put(id, new v3SingleSourceData(details));
            }
        }
    }
    /**
     * Walks the detected ids in the order Settings gives them and returns the overlay flag of the
     * first id that has details and a non-null flag. Returns false when no id qualifies or nothing
     * is detected.
     */
    public Boolean getIncidentOverlayStatus() {
        if (Settings.getAllDataSourcesDetected().length > 0) {
            for (Integer id : Settings.getAllDataSourcesDetected()) {
                if (mDataSourceDetails.get(id) == null || mDataSourceDetails.get(id).incidentOverlays == null)
                    continue;
                return mDataSourceDetails.get(id).incidentOverlays;
            }
        }
        return false;
    }
    public Boolean getIncidentOverlayStatus(int id) {
            // Returns false both for an id without details and for an unset flag.
            if (mDataSourceDetails.get(id) == null || mDataSourceDetails.get(id).incidentOverlays == null)
                return false;
            return mDataSourceDetails.get(id).incidentOverlays;
    }

    /**
     * Gives one description per active entry, in mData's key order, looked up in the details map.
     */
    public String[] getActiveDataSourceDescriptions() {
        List<String> activeDescriptions = new ArrayList<>();
        for(Integer id : mData.keySet()) {
            activeDescriptions.add(mDataSourceDetails.get(id).getDescription());
        }

        return activeDescriptions.toArray(new String[0]);
    }

    /**
     * Covers every kept source, active or not.
     */
    public String[] getDataSourceDescriptions() {
        List<String> allDescriptions = new ArrayList<>();
        for (DataSource ds : mDataSourceDetails.values()) {
            allDescriptions.add(ds.getDescription());
        }

        return allDescriptions.toArray(new String[0]);
    }

    /**
     * All six DAO getters resolve the uuid as getData does, so they can create an unloaded entry
     * for a source that was not yet active.
     */
    public DelayCodeDao getDelayCodeDao(String uuid) {
        return getData(uuid).getDelayCodeDao();
    }

    public IncidentCategoryDao getIncidentCategoryDao(String uuid) {
        return getData(uuid).getIncidentCategoryDao();
    }

    public InformationMessageDao getInformationMessageDao(String uuid) {
        return getData(uuid).getInformationMessageDao();
    }

    public SiteBroadcastDao getSiteBroadcastDao(String uuid) {
        return getData(uuid).getSiteBroadcastDao();
    }

    public SiteDao getSiteDao(String uuid) {
        return getData(uuid).getSiteDao();
    }

    public TravelTimeDao getTravelTimeDao(String uuid) {
        return getData(uuid).getTravelTimeDao();
    }

    /**
     * Builds a new map on each call, holding one bounding box per kept source id.
     */
    public Map<Integer, LatLngBounds> getBBoxMap() {
        Map<Integer, LatLngBounds> map = new HashMap<>();

        for(Map.Entry<Integer, DataSource> ds : mDataSourceDetails.entrySet()) {
            if (!ArrayUtils.contains(mIdFilter, ds.getKey()))
                continue;

            map.put(ds.getKey(), ds.getValue().bbox);
        }

        return map;
    }
}
