/*
 * Implements the six DAOs of one data source, each holding its items in an insertion-ordered map
 * that a CachedDataLoader fills. A DAO's load passes its file name and a flag for whether the data
 * is static to loadFile. loadFile derives the bundled file name, the download URL and the cache
 * path from the source. loadFiles then reuses or creates a loader keyed by the file name and
 * starts it. A non-null result replaces a map's contents wholesale, while a null result keeps the
 * old contents. canReload lets callers skip a load while that file's loader is running or
 * throttled.
 */
package au.gov.sa.addinsight.data;

import android.content.Context;
import android.util.SparseIntArray;

import au.gov.sa.addinsight.data.dao.DelayCodeDao;
import au.gov.sa.addinsight.data.dao.IncidentCategoryDao;
import au.gov.sa.addinsight.data.dao.InformationMessageDao;
import au.gov.sa.addinsight.data.dao.SiteBroadcastDao;
import au.gov.sa.addinsight.data.dao.SiteDao;
import au.gov.sa.addinsight.data.dao.TravelTimeDao;
import au.gov.sa.addinsight.model.DataSource;
import au.gov.sa.addinsight.model.ItemFactory;
import au.gov.sa.addinsight.model.beacon.DelayCode;
import au.gov.sa.addinsight.model.beacon.Direction;
import au.gov.sa.addinsight.model.beacon.IncidentCategory;
import au.gov.sa.addinsight.model.beacon.InformationMessage;
import au.gov.sa.addinsight.model.beacon.Site;
import au.gov.sa.addinsight.model.beacon.SiteBroadcast;
import au.gov.sa.addinsight.model.beacon.SiteImpl;
import au.gov.sa.addinsight.model.beacon.TravelTime;
import au.gov.sa.addinsight.net.CachedDataLoader;
import au.gov.sa.addinsight.utils.DefaultableHashMap;
import au.gov.sa.addinsight.utils.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class v3SingleSourceData extends SingleSourceData {

    /**
     * Static files, meaning every file except sites_broadcasts.json, are refetched at most once
     * every 60000 ms.
     */
    static final long STATIC_UPDATE_THROTTLE_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    /**
     * Dynamic data, which is only the site broadcasts, may refresh every 15000 ms.
     */
    static final long DYNAMIC_UPDATE_THROTTLE_MS = TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS);

    /**
     * Key is the file name. Holds the loader last started for that file, so later loads and
     * canAttemptReload reuse its state.
     */
    DefaultableHashMap<String, CachedDataLoader> mLoaders = new DefaultableHashMap<>();

    /**
     * Loading needs a non-null source, since loadFile reads its url and id.
     */
    v3SingleSourceData(DataSource loadedDataSource) {
        mLoadedDataSource = loadedDataSource;
    }

    private DelayCodeDao delayCodeDao = new DelayCodeDao() {

        private static final String FILE_NAME__DELAY_CODES = "incident_delay_codes.json";

        // Keeps the order in which the loaded map yields its entries. getAll returns this live
        // map, while getAllArray copies it into a fresh array on each call.
        private final Map<Integer, DelayCode> delayCodes = new LinkedHashMap<>();

        @Override
        public DelayCode[] getAllArray() {
            return delayCodes.values().toArray(new DelayCode[delayCodes.size()]);
        }

        @Override
        public Map<Integer, DelayCode> getAll() {
            return delayCodes;
        }

        @Override
        public DelayCode get(Integer id) {
            return delayCodes.get(id);
        }

        @Override
        public void load(Context context) {
            loadFile(context, FILE_NAME__DELAY_CODES, true, new DelayCode.DelayCodeFactory(),
                    new CachedDataLoader.OnDataLoadFinishedListener<Map<Integer, DelayCode>>() {
                        @Override
                        public void onFinishedLoading(Map<Integer, DelayCode> data) {
                            // Replacing instead of merging means codes absent from the new data
                            // disappear.
                            if (data != null) {
                                delayCodes.clear();
                                delayCodes.putAll(data);
                            }
                        }
                    });
        }

        @Override
        public boolean hasData() {
            return !delayCodes.isEmpty();
        }

        @Override
        public boolean canReload() {
            return canAttemptReload(FILE_NAME__DELAY_CODES);
        }
    };

    private IncidentCategoryDao incidentCategoryDao = new IncidentCategoryDao() {

        private static final String FILE_NAME__INCIDENT_CATEGORIES = "incident_types.json";

        private final Map<Integer, IncidentCategory> incidentCategories = new LinkedHashMap<>();

        @Override
        public Map<Integer, IncidentCategory> getAll() {
            return incidentCategories;
        }

        @Override
        public IncidentCategory get(Integer id) {
            return incidentCategories.get(id);
        }

        @Override
        public void load(Context context) {
            loadFile(context, FILE_NAME__INCIDENT_CATEGORIES, true, new IncidentCategory.IncidentCategoryFactory(),
                    new CachedDataLoader.OnDataLoadFinishedListener<Map<Integer, IncidentCategory>>() {
                        @Override
                        public void onFinishedLoading(Map<Integer, IncidentCategory> data) {
                            if (data != null) {
                                incidentCategories.clear();
                                incidentCategories.putAll(data);
                            }
                        }
                    });
        }

        @Override
        public boolean hasData() {
            return !incidentCategories.isEmpty();
        }

        @Override
        public boolean canReload() {
            return canAttemptReload(FILE_NAME__INCIDENT_CATEGORIES);
        }
    };

    private InformationMessageDao informationMessageDao = new InformationMessageDao() {

        private static final String FILE_NAME__INFORMATION_MESSAGES = "beacon_messages.json";

        private final Map<Integer, InformationMessage> informationMessages = new LinkedHashMap<>();
        // Maps message id to broadcast id and is rebuilt from the messages after each non-null
        // load.
        private final SparseIntArray informationMessageIds = new SparseIntArray();

        @Override
        public int getBroadcastId(int messageId, int defaultValue) {
            // Returns defaultValue when messageId is not in the last loaded data.
            return informationMessageIds.get(messageId, defaultValue);
        }

        @Override
        public Map<Integer, InformationMessage> getAll() {
            return informationMessages;
        }

        @Override
        public InformationMessage get(Integer id) {
            return informationMessages.get(id);
        }

        @Override
        public void load(Context context) {
            loadFile(context, FILE_NAME__INFORMATION_MESSAGES, true, new InformationMessage.InformationMessageFactory(),
                    new CachedDataLoader.OnDataLoadFinishedListener<Map<Integer, InformationMessage>>() {
                        @Override
                        public void onFinishedLoading(Map<Integer, InformationMessage> data) {
                            if (data != null) {
                                informationMessages.clear();
                                informationMessages.putAll(data);

                                informationMessageIds.clear();
                                for (InformationMessage im : informationMessages.values()) {
                                    // If two messages share a message id, the one met last wins.
                                    informationMessageIds.put(im.messageId, im.broadcastId);
                                }
                            }
                        }
                    });
        }

        @Override
        public boolean hasData() {
            return !informationMessages.isEmpty();
        }

        @Override
        public boolean canReload() {
            return canAttemptReload(FILE_NAME__INFORMATION_MESSAGES);
        }
    };

    private SiteBroadcastDao siteBroadcastDao = new SiteBroadcastDao() {

        private static final String FILE_NAME__SITES_BROADCASTS = "sites_broadcasts.json";

        private final Map<Integer, SiteBroadcast> sitesBroadcasts = new LinkedHashMap<>();

        @Override
        public Map<Integer, SiteBroadcast> getAll() {
            return sitesBroadcasts;
        }

        @Override
        public SiteBroadcast get(Integer id) {
            return sitesBroadcasts.get(id);
        }

        @Override
        public void load(Context context) {
            // Passing false marks site broadcasts as dynamic, so they get no bundled file, no
            // cache file and the 15 s throttle.
            loadFile(context, FILE_NAME__SITES_BROADCASTS, false, new SiteBroadcast.SiteBroadcastFactory(),
                    new CachedDataLoader.OnDataLoadFinishedListener<Map<Integer, SiteBroadcast>>() {
                        @Override
                        public void onFinishedLoading(Map<Integer, SiteBroadcast> data) {
                            if (data != null) {
                                sitesBroadcasts.clear();
                                sitesBroadcasts.putAll(data);
                            }
                        }
                    });
        }

        @Override
        public boolean hasData() {
            return !sitesBroadcasts.isEmpty();
        }

        @Override
        public boolean canReload() {
            return canAttemptReload(FILE_NAME__SITES_BROADCASTS);
        }
    };

    private SiteDao siteDao = new SiteDao() {

        private static final String FILE_NAME__SITES = "sites_prop_geo.json";

        private final Map<Integer, Site> sites = new LinkedHashMap<>();

        // Maps site id to beacon index and is rebuilt after each non-null load.
        private final SparseIntArray siteIds = new SparseIntArray();


        @Override
        public int getBeaconIndex(int siteId, int defaultValue) {
            // Returns defaultValue for a site id missing from the last loaded data.
            return siteIds.get(siteId, defaultValue);
        }

        @Override
        public Map<Integer, Site> getAll() {
            return sites;
        }

        @Override
        public Site get(Integer id) {
            return sites.get(id);
        }

        @Override
        public void load(Context context) {
            loadFile(context, FILE_NAME__SITES, true, new SiteImpl.SiteFactory(),
                    new CachedDataLoader.OnDataLoadFinishedListener<Map<Integer, SiteImpl>>() {
                        @Override
                        public void onFinishedLoading(Map<Integer, SiteImpl> data) {
                            if (data != null) {
                                sites.clear();
                                sites.putAll(data);

                                siteIds.clear();
                                for (Site site : sites.values()) {
                                    siteIds.put(site.getId(), site.getBeaconIndex());
                                }
                            }
                        }
                    });
        }

        @Override
        public boolean hasData() {
            return !sites.isEmpty();
        }

        @Override
        public boolean canReload() {
            return canAttemptReload(FILE_NAME__SITES);
        }
    };

    private TravelTimeDao travelTimeDao = new TravelTimeDao() {

        private static final String FILE_NAME__TRAVEL_TIMES = "broadcast_travel_time_directions.json";

        // Keyed by the string from TravelTime.getKey, so get(siteId, direction) and get(key) find
        // the same entries.
        private final Map<String, TravelTime> travelTimes = new LinkedHashMap<>();

        @Override
        public Map<String, TravelTime> getAll() {
            return travelTimes;
        }

        @Override
        public TravelTime get(int siteId, Direction direction) {
            return get(TravelTime.getKey(siteId, direction));
        }

        @Override
        public TravelTime get(String key) {
            return travelTimes.get(key);
        }

        @Override
        public void load(Context context) {
            loadFile(context, FILE_NAME__TRAVEL_TIMES, true, new TravelTime.TravelTimeFactory(),
                    new CachedDataLoader.OnDataLoadFinishedListener<Map<String, TravelTime>>() {
                        @Override
                        public void onFinishedLoading(Map<String, TravelTime> data) {
                            if (data != null) {
                                travelTimes.clear();
                                travelTimes.putAll(data);
                            }
                        }
                    });
        }

        @Override
        public boolean hasData() {
            return !travelTimes.isEmpty();
        }

        @Override
        public boolean canReload() {
            return canAttemptReload(FILE_NAME__TRAVEL_TIMES);
        }
    };

    @Override
    DelayCodeDao getDelayCodeDao() {
        return delayCodeDao;
    }

    @Override
    IncidentCategoryDao getIncidentCategoryDao() {
        return incidentCategoryDao;
    }

    @Override
    InformationMessageDao getInformationMessageDao() {
        return informationMessageDao;
    }

    @Override
    SiteBroadcastDao getSiteBroadcastDao() {
        return siteBroadcastDao;
    }

    @Override
    SiteDao getSiteDao() {
        return siteDao;
    }

    @Override
    TravelTimeDao getTravelTimeDao() {
        return travelTimeDao;
    }

    final DataSource mLoadedDataSource;

    /**
     * Example: a source with id 3 and a non-empty url U loading the static file
     * sites_prop_geo.json gets the local name sites_prop_geo.json, the URL U + sites_prop_geo.json
     * and the cache path 3/sites_prop_geo.json. With an empty url, both the URL and the cache path
     * become null. Dynamic files get a null local name and a null cache path.
     */
    protected void loadFile(Context context, String fileName, boolean isStaticData, ItemFactory itemFactory, CachedDataLoader.OnDataLoadFinishedListener listener) {
        loadFiles(context, fileName,
                (isStaticData) ? fileName : null,
                StringUtil.isNotEmpty(mLoadedDataSource.url) ? mLoadedDataSource.url + fileName : null,
                (isStaticData && StringUtil.isNotEmpty(mLoadedDataSource.url)) ? StringUtil.format("%d/%s", mLoadedDataSource.id, fileName) : null,
                isStaticData, itemFactory, listener);
    }

    protected void loadFiles(Context context, String mapKey, String fileNameLocal, String url, String cacheFilename, boolean isStaticData, ItemFactory itemFactory, CachedDataLoader.OnDataLoadFinishedListener listener) {
        // A new loader is built on every call, even when one is already stored. A stored loader
        // keeps its first factory, listener and throttle, and the newly built loader is discarded.
        CachedDataLoader loader = mLoaders.getOrDefault(mapKey,
                new CachedDataLoader(mapKey, itemFactory, fileNameLocal, url, cacheFilename).setListener(listener)
                        .setUpdateThrottle(isStaticData ? STATIC_UPDATE_THROTTLE_MS : DYNAMIC_UPDATE_THROTTLE_MS));
        if (isStaticData) {
            // cacheFilename can be null here when the source has no url.
            Timber.i("Downloading to cache %s", cacheFilename);
        } else {
            Timber.i("Downloading %d/%s", mLoadedDataSource.id, mapKey);
        }
        // Starts the loader and stores whatever start returns under the file name, replacing any
        // earlier entry.
        mLoaders.put(mapKey, loader.start(context));
    }


    protected boolean canAttemptReload(String fileName) {
        // A file with no loader yet can always load; otherwise its loader must be idle and past
        // its throttle.
        return !mLoaders.containsKey(fileName) || (!mLoaders.get(fileName).isLoading() && !mLoaders.get(fileName).isUpdateThrottled());
    }
}
