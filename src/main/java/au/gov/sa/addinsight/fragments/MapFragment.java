/*
 * Shows a Google map that loads incident and congestion data for each map region in view and can
 * keep the camera following the device. When the camera settles, the cluster manager works out
 * which regions are visible. It then destroys loaders for regions that left the view and starts
 * JSON loaders for new ones. Each loader's callbacks register themselves by id, so a one-minute
 * timer, resume and regained connectivity can reload them. Finished GeoJSON feeds become
 * per-region layers, which are merged into flat marker, polyline and polygon sets and drawn or
 * hidden by the incidents-visible setting; congestion arrays get a similar per-region merge.
 * Region sets are guarded by the mRegionsInView lock and loader bookkeeping by the
 * mLoaderCallbacks lock, while a single focused item fills the info panel and is carried across
 * reloads and rotation through mSavedFocus.
 */
package au.gov.sa.addinsight.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.gov.sa.addinsight.Addinsight;
import au.gov.sa.addinsight.BuildConfig;
import au.gov.sa.addinsight.R;
import au.gov.sa.addinsight.activities.MainActivity;
import au.gov.sa.addinsight.model.ItemFactory;
import au.gov.sa.addinsight.model.map.CongestionItem;
import au.gov.sa.addinsight.model.map.FeedGeoJson;
import au.gov.sa.addinsight.model.map.FeedGeoJsonFactory;
import au.gov.sa.addinsight.model.map.FeedGeoJsonLayer;
import au.gov.sa.addinsight.model.map.GeoJsonIncidentPolygon;
import au.gov.sa.addinsight.model.map.GeoJsonIncidentPolyline;
import au.gov.sa.addinsight.model.map.MapItem;
import au.gov.sa.addinsight.model.map.MapRegion;
import au.gov.sa.addinsight.model.map.MarkerItem;
import au.gov.sa.addinsight.model.map.PolylineItem;
import au.gov.sa.addinsight.model.map.v3CongestionItem;
import au.gov.sa.addinsight.net.JSONLoader;
import au.gov.sa.addinsight.settings.Settings;
import au.gov.sa.addinsight.settings.setting.Navigation;
import au.gov.sa.addinsight.utils.FilteredBroadcastReceiver;
import au.gov.sa.addinsight.utils.MapUtil;
import au.gov.sa.addinsight.utils.PermissionsUtils;
import au.gov.sa.addinsight.views.IncidentMarkerClusterRenderer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class MapFragment extends BaseFragment implements SensorEventListener,
        GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnMapClickListener,
        OnMapReadyCallback,
        OnMapsSdkInitializedCallback,
        ClusterManager.OnClusterClickListener<MarkerItem>,
        ClusterManager.OnClusterItemClickListener<MarkerItem>,
        GoogleMap.OnPolylineClickListener,
        GoogleMap.OnPolygonClickListener {

    /**
     * Bundle key for the focused map item, saved as a Parcelable in onSaveInstanceState and read
     * back into mSavedFocus in onViewCreated.
     */
    private static final String SAVED_INSTANCE__ARG_FOCUS = "FOCUS";

    private static final int ID_INCIDENT_LOADER = 0;
    /**
     * Base passed to region.uniqueRegionCongestionLayerLoaderId to form each region's congestion
     * loader id; CongestionLoaderCallbacks turns that id back into a region with
     * MapRegion.getRegionFromUniqueId.
     */
    private static final int ID_CONGESTION_LOADER = 1;
    /**
     * Offset added to region.uniqueRegionLayerId(layerType) to form GeoJSON loader ids;
     * removeLoadersForRegion must add the same offset to find the loaders it destroys.
     */
    private static final int ID_GEOJSON_LOADER = 100;

    /**
     * Bundle keys read by BaseLoaderCallbacks.onCreateLoader. Only congestion loaders receive a
     * Bundle; GeoJSON loaders are started with null args and take their URL from their callbacks
     * object.
     */
    private static final String LOADER__ARG_URL = "URL";
    private static final String LOADER__ARG_ETAG = "ETAG-COMPATIBLE";

    public static final int ZINDEX_CONGESTION_OUTLINE = 0;
    public static final int ZINDEX_CONGESTION = 1;
    public static final int ZINDEX_ALERTS = 2;

    /**
     * Delay in milliseconds before the first scheduled refresh and between later ones; mRunnable
     * reposts itself with it.
     */
    private static final int LOADER__RELOAD_INTERVAL = 60000; //1 minute
    /**
     * Banner made visible by the connectivity receiver when neither Wi-Fi nor mobile data is
     * connected.
     */
    private View vInternetInfo;
    /**
     * Set in onCreateOptionsMenu. setNavigationMode returns early while it is null, so the
     * navigation mode cannot change before the menu exists.
     */
    private MenuItem miNavigation;
    // CONNECTIVITY_ACTION is a system broadcast, so this is registered on the context, not locally.
    private MapFragmentBroadcastReceiver mConnectivityReceiver;

    /**
     * Null until onMapReady assigns it; many methods test it before touching the map.
     */
    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * Cluster manager for incident markers; it also receives camera-idle events, which drive
     * region tracking.
     */
    private CustomMarkerClustering mClustering;

    private ProgressBar pbLoaderProgress;

    private TextView tvMapItemInfo;
    /**
     * mFocus is the item shown in the info panel. mSavedFocus is an item to focus again once
     * reloaded data holds an equal item; it is set from saved state, or when markers or congestion
     * lines are cleared while focused.
     */
    private MapItem mFocus, mSavedFocus;

    private SensorManager mSensorManager;
    private Sensor mRotationSensor;
    /**
     * Last raw orientation azimuth applied to the camera, in degrees, without declination.
     */
    private double mAngle;
    /**
     * Magnetic declination at the last location fix, added to the raw azimuth to get the camera
     * bearing.
     */
    private float mDeclination;

    /**
     * Static so a new pop-up can cancel the one still showing, even one shown by an earlier
     * instance of the fragment.
     */
    private static Toast sNotification;

    /**
     * Flat sets merged from the per-region sparse arrays by the update* methods; onCameraIdle
     * walks them to pass on zoom changes.
     */
    private Set<PolylineItem> mAlertLines = new HashSet<>();
    private Set<MarkerItem> mIncidentMarkers = new HashSet<>();
    private Set<GeoJsonIncidentPolyline> mIncidentPolyLines = new HashSet<>();
    private Set<GeoJsonIncidentPolygon> mIncidentPolygons = new HashSet<>();
    private Set<PolylineItem> mCongestionLines = new HashSet<>();
    /**
     * The list is synchronized, but iterating it still needs an explicit lock. The fragment also
     * uses this list's monitor to guard all the flat sets and per-region sparse arrays.
     */
    private final List<MapRegion> mRegionsInView = Collections.synchronizedList(new ArrayList<MapRegion>());
    /**
     * Loader id to callbacks. An entry is put when the LoaderManager calls onCreateLoader, so a
     * key means that loader has been created.
     */
    private final Map<Integer, LoaderManager.LoaderCallbacks> mLoaderCallbacks =
            Collections.synchronizedMap(new HashMap<Integer, LoaderManager.LoaderCallbacks>());
    /**
     * Ids of loaders started but not yet finished or destroyed; updateProgressBar shows the bar
     * while this is non-empty.
     */
    private final List<Integer> mCurrentlyLoadingIds =
            Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Parsed GeoJSON layers per layer type, keyed by data source id; a newer feed for the same
     * data source replaces the older layer.
     */
    private SparseArray<FeedGeoJsonLayer> mGeoJsonIncidentPointLayers = new SparseArray<>();
    private SparseArray<FeedGeoJsonLayer> mGeoJsonIncidentPolylineLayers = new SparseArray<>();
    private SparseArray<FeedGeoJsonLayer> mGeoJsonIncidentPolygonLayers = new SparseArray<>();
    /**
     * Per-region marker and line sets, keyed by data source id, that the update* methods merge
     * into the flat sets.
     */
    private SparseArray<Set<MarkerItem>> mRegionIncidentMarkers = new SparseArray<>();
    private SparseArray<Set<PolylineItem>> mRegionCongestionLines = new SparseArray<>();
    private SparseArray<Set<PolylineItem>> mRegionAlertLines = new SparseArray<>();

    /**
     * Zero marks that no camera-idle event has been seen yet, so the first onCameraIdle takes the
     * current zoom and reports a zoom change of 0.
     */
    private float mPreviousZoom = 0;
    /**
     * True until the first location fix of a fresh start has centred the camera; onCreate clears
     * it when state is being restored.
     */
    private boolean mDidMapReload = true;

    /**
     * Bound to the main looper, so the refresh task and the posted click-listener setup run on the
     * UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Periodic refresh. It stops rescheduling once the fragment is not visible; onResume starts it
     * again through startRefreshTimer.
     */
    private Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Timber.v("Map refresh task running...");
            if (MapFragment.this.isVisible())
            {
                refreshData();
                mHandler.postDelayed(this, LOADER__RELOAD_INTERVAL);
            }
            else
            {
                Timber.v("Map not visible, canceling task...");
                // Drops any other pending copy of this task, so none is left queued after it
                // stops.
                mHandler.removeCallbacks(this);
            }
        }
    };

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requests the latest map renderer; the callback onMapsSdkInitialized does nothing.
        MapsInitializer.initialize(getContext(), MapsInitializer.Renderer.LATEST, this);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor reports azimuth in degrees in values[0]. It can be null on
        // devices without it, and onResume checks for that before registering.
        mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mConnectivityReceiver = new MapFragmentBroadcastReceiver();
        // The &= keeps the flag false once cleared; a non-null bundle means the fragment is being
        // restored, so the camera is left where MapView restores it.
        mDidMapReload &= savedInstanceState == null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        tvMapItemInfo = view.findViewById(R.id.tv__map__item_info);
        vInternetInfo = view.findViewById(R.id.ll__map__internet_info);
        pbLoaderProgress = view.findViewById(R.id.progress_bar);
        tvMapItemInfo.setMovementMethod(LinkMovementMethod.getInstance());
        // mMap is still null at this point, so the bar is shown until the map is ready.
        updateProgressBar();

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(SAVED_INSTANCE__ARG_FOCUS))
                //noinspection ConstantConditions
                mSavedFocus = savedInstanceState.getParcelable(SAVED_INSTANCE__ARG_FOCUS);
        }

        // Clears the first-run flag on the first map view shown.
        if (Settings.isFirstTime())
            Settings.setFirstTime(false);

        mMapView = view.findViewById(R.id.map);
        // MapView needs its lifecycle calls forwarded; onCreate must receive the saved bundle
        // before getMapAsync so the camera state can be restored.
        mMapView.onCreate(savedInstanceState);
        if (mMapView != null)
        {
            mMapView.getMapAsync(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.maps, menu);
        miNavigation = menu.findItem(R.id.btn_navi_mode);
        MenuItem miAlerts = menu.findItem(R.id.btn_alert_on);
        MenuItem miShowHide = menu.findItem(R.id.btn_show_hide);

        // Each time the menu is built, the icon and the keep-screen-on flag are brought in line
        // with the stored navigation mode.
        switch (Settings.getNavigationMode())
        {
            case OFF:
            {
                miNavigation.setIcon(R.drawable.ico_navigation_off);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
            case NORMAL:
            {
                miNavigation.setIcon(R.drawable.ico_navigation_normal);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
            case ROTATE:
            {
                miNavigation.setIcon(R.drawable.ico_navigation_rotate);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
        }

        // The show/hide item is offered only while the repository reports the incident overlay on.
        miShowHide.setVisible(Addinsight.getRepo().getIncidentOverlayStatus());
        if (Settings.isIncidentsVisible())
        {
            miShowHide.setIcon(R.drawable.ico_incidents_on);
        }
        else
        {
            miShowHide.setIcon(R.drawable.ico_incidents_off);
        }

        // When text-to-speech is unavailable, the alerts item is disabled and shows the muted icon
        // whatever the setting.
        if (Settings.isTtsAvailable())
        {
            if (Settings.isSpokenAlertsEnabled())
            {
                miAlerts.setIcon(R.drawable.ic_action_speaker);
            }
            else
            {
                miAlerts.setIcon(R.drawable.ic_action_no_audio);
            }
        }
        else
        {
            miAlerts.setIcon(R.drawable.ic_action_no_audio);
            miAlerts.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.btn_show_hide)
        {
            // The setting is toggled first and then read back, so the branch below acts on the new
            // value.
            Settings.setIncidentsVisible(!Settings.isIncidentsVisible());
            if (Settings.isIncidentsVisible())
            {
                item.setIcon(R.drawable.ico_incidents_on);
                showPopUpMessage("INCIDENTS SHOWN");
                // Markers go through the cluster manager, while polylines and polygons are added
                // to or removed from the map directly.
                showIncidentMarkers();
                showIncidentPolylines(true);
                showIncidentPolygons(true);
            }
            else
            {
                item.setIcon(R.drawable.ico_incidents_off);
                showPopUpMessage("INCIDENTS HIDDEN");
                hideIncidentMarkers();
                showIncidentPolylines(false);
                showIncidentPolygons(false);
            }
        }
        else if (id == R.id.btn_navi_mode)
        {
            if (mMap != null)
            {
                // The location layer is on only when permission was granted and location tracking
                // is enabled in Settings (see enableMyLocationOnMap). If device location is off,
                // the user is sent to enable it instead of the mode changing.
                if (mMap.isMyLocationEnabled())
                {
                    if (Addinsight.isLocationEnabled(getActivity()))
                    {
                        Timber.v("Location enabled - allowed to enter navigation mode");
                        cycleNavigationMode();
                    }
                    else
                    {
                        Addinsight.enableLocationService(getActivity());
                    }
                }
                else
                {
                    showPopUpMessage("Location Service OFF", "Please turn it ON in App settings");
                }
            }
        }
        else if (id == R.id.btn_alert_on)
        {
            if (Settings.isSpokenAlertsEnabled())
            {
                item.setIcon(R.drawable.ic_action_no_audio);
                showPopUpMessage("AUDIO ALERTS", "OFF");
                Settings.setSpokenAlertsEnabled(false);
            }
            else
            {
                item.setIcon(R.drawable.ic_action_speaker);
                showPopUpMessage("AUDIO ALERTS", "ON");
                Settings.setSpokenAlertsEnabled(true);
            }
        }

        // Every branch falls through to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // The focused item is written before MapView adds its own state to the same bundle.
        if (mFocus != null)
            outState.putParcelable(SAVED_INSTANCE__ARG_FOCUS, mFocus);
        if (mMapView != null)
            mMapView.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        Timber.v("MapFragment: onResume");
        if (mMapView != null)
            mMapView.onResume();

        super.onResume();
        // Registered here and unregistered in onPause, so the two calls stay paired across resume
        // cycles.
        requireContext().registerReceiver(mConnectivityReceiver, mConnectivityReceiver.getIntentFilter());
        if (mSensorManager != null && mRotationSensor != null)
            mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        showActionbarIfHiding();
        updateProgressBar();
        // The timer first fires after one interval. If the map already exists, as when returning
        // from a pause, refreshData reloads at once; on the first resume onMapReady starts the
        // loaders instead.
        startRefreshTimer();
        if (mMap != null)
            refreshData();
    }

    @Override
    public void onPause()
    {
        // Navigation is switched off on every pause, so coming back never resumes following the
        // user.
        stopNavigation();
        stopRefreshTimer();
        requireContext().unregisterReceiver(mConnectivityReceiver);
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this);

        super.onPause();

        if (mMapView != null)
            mMapView.onPause();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mMapView != null)
            mMapView.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mMapView != null)
            mMapView.onDestroy();
    }

    private void setFocus(MapItem focus)
    {
        mFocus = focus;

        // Reset scroll position to top before showing new item
        tvMapItemInfo.scrollTo(0, 0);
        // With no focus the panel is hidden and its text emptied; otherwise it shows the item's
        // HTML text with clickable links.
        tvMapItemInfo.setVisibility(mFocus == null ? View.GONE : View.VISIBLE);
        tvMapItemInfo.setText(mFocus == null ? "" : mFocus.getHtmlText(getContext()));

    }

    /**
     * Toggle through the navigation modes, cycling through OFF, NORMAL, and ROTATE
     */
    private void cycleNavigationMode()
    {
        // Navigation.nextMode picks the mode that follows the stored one.
        setNavigationMode(Navigation.nextMode(Settings.getNavigationMode()));
    }

    /**
     * Switch off navigation if it is currently active.
     */
    private void stopNavigation()
    {
        if (Settings.getNavigationMode() != Navigation.Mode.OFF)
        {
            setNavigationMode(Navigation.Mode.OFF);
        }
    }

    /**
     * Set the navigation mode to the given type.
     *
     * @param mode Mode enum to set
     */
    private void setNavigationMode(Navigation.Mode mode)
    {
        // Returns before Settings is touched, so the stored mode stays unchanged while the menu is
        // not built.
        if (miNavigation == null)
            return;

        // set value in settings and check if it will actually change
        boolean valChanged = Settings.setNavigationMode(mode);

        // tell user if it changed
        switch (Settings.getNavigationMode())
        {
            case OFF:
            {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                miNavigation.setIcon(R.drawable.ico_navigation_off);
                if (valChanged)
                    showPopUpMessage("Navigation Mode OFF", "Allowing Device Sleep");
                break;
            }
            case NORMAL:
            {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                miNavigation.setIcon(R.drawable.ico_navigation_normal);
                // Both following modes jump to the user's position at once instead of waiting for
                // the next location change.
                centerMapOnUser();
                if (valChanged)
                    showPopUpMessage("Navigation Mode ON", "Map Following User", "Device Sleep Prevented");
                break;
            }
            case ROTATE:
            {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                centerMapOnUser();
                miNavigation.setIcon(R.drawable.ico_navigation_rotate);
                if (valChanged)
                    showPopUpMessage("Navigation Mode ON", "Map Following User With Heading", "Device Sleep Prevented");
                break;
            }
        }
    }

    /**
     * Joins each argument onto its own line; ("AUDIO ALERTS", "OFF") shows two lines in a centred,
     * long toast built from layout_alert.
     */
    public void showPopUpMessage(String ...arg)
    {
        String message = TextUtils.join("\n", arg);
        View layout = getLayoutInflater().inflate(R.layout.layout_alert, null);
        ((TextView) layout.findViewById(R.id.alert_text)).setText(message);

        // Cancelling the previous toast stops rapid taps from queueing a run of messages.
        if (sNotification != null)
            sNotification.cancel();

        sNotification = new Toast(getContext());
        sNotification.setGravity(Gravity.CENTER, 0, 0);
        sNotification.setDuration(Toast.LENGTH_LONG);
        sNotification.setView(layout);

        sNotification.show();
    }

    /**
     * Move the map to centre the users current location
     */
    private void centerMapOnUser()
    {
        if (mMap == null)
            return;

        // getMyLocation returns null before the first fix; the camera is then left where it is.
        Location location = mMap.getMyLocation();
        if (location != null)
        {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    /**
     * If the ActionBar is hidden, this method shows it
     */
    private void showActionbarIfHiding()
    {
        // The cast assumes the fragment is hosted by MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null && !bar.isShowing())
        {
            bar.show();
        }
    }

    /**
     * With false, only loaders that don't exist yet are created; startLoaders(true) also restarts
     * existing ones, as the connectivity receiver does.
     */
    private void startLoaders()
    {
        startLoaders(false);
    }

    private void startLoaders(boolean shouldRefreshExistingLoaders)
    {
        startGeoJsonLoaders(shouldRefreshExistingLoaders);
        startCongestionLayerLoaders(shouldRefreshExistingLoaders);
    }

    private void startGeoJsonLoaders(boolean shouldRefreshExistingLoaders)
    {
        synchronized (mRegionsInView)
        {
            for (MapRegion region : mRegionsInView)
            {
                // Regions whose incident overlay is off get no GeoJSON loaders, and
                // removeLoadersForRegion applies the same test.
                if (!Addinsight.getRepo().getIncidentOverlayStatus(region.getDataSource().id))
                    // incident overlay isn't active for this region, so shouldn't load anything
                    continue;

                // load incident points, lines and polygons together
                int loadId = ID_GEOJSON_LOADER + region.uniqueRegionLayerId(FeedGeoJson.LayerType.INCIDENT_POINT);
                Timber.i("Loading incident points:%d id=%d", region.getDataSource().id, loadId);
                startLoader(loadId, null,
                        new GeoJsonLoaderCallbacks(region, FeedGeoJson.LayerType.INCIDENT_POINT),
                        shouldRefreshExistingLoaders);

                loadId = ID_GEOJSON_LOADER + region.uniqueRegionLayerId(FeedGeoJson.LayerType.INCIDENT_POLYLINE);
                Timber.i("Loading incident lines:%d id=%d", region.getDataSource().id, loadId);
                startLoader(loadId, null,
                        new GeoJsonLoaderCallbacks(region, FeedGeoJson.LayerType.INCIDENT_POLYLINE),
                        shouldRefreshExistingLoaders);

                loadId = ID_GEOJSON_LOADER + region.uniqueRegionLayerId(FeedGeoJson.LayerType.INCIDENT_POLYGON);
                Timber.v("Loading incident polys:%d id=%d", region.getDataSource().id, loadId);
                startLoader(loadId, null,
                        new GeoJsonLoaderCallbacks(region, FeedGeoJson.LayerType.INCIDENT_POLYGON),
                        shouldRefreshExistingLoaders);
            }
        }
        updateProgressBar();
    }

    private void startCongestionLayerLoaders(boolean shouldRefreshExistingLoaders)
    {
        // clear focus item when loading a new layer
        setFocus(null);

        synchronized (mRegionsInView)
        {
            for (MapRegion region : mRegionsInView)
            {
                // The id encodes the region, so the callbacks can recover it without holding a
                // reference.
                Integer loadId = region.uniqueRegionCongestionLayerLoaderId(ID_CONGESTION_LOADER);
                Timber.i("Loading congestion layer:%d id=%d", region.getDataSource().id, loadId);
                Bundle args = new Bundle();
                // The item factory travels in the Bundle as a Parcelable, and BaseLoaderCallbacks
                // builds the loader from it together with the URL and ETag flag.
                args.putParcelable(ItemFactory.class.getName(), new v3CongestionItem.v3CongestionItemFactory());
                args.putString(LOADER__ARG_URL, region.getDataSource().url + v3CongestionItem.FILE_NAME);
                args.putBoolean(LOADER__ARG_ETAG, true);
                // When a loader already exists this new callbacks object is ignored, and a restart
                // uses the one registered in mLoaderCallbacks.
                startLoader(loadId, args, new CongestionLoaderCallbacks(), shouldRefreshExistingLoaders);
            }
            updateProgressBar();

        }
    }

    /**
     * A key in mLoaderCallbacks means the loader was already created, because callbacks register
     * themselves in onCreateLoader. Without shouldRefreshExistingLoaders an existing loader is
     * left untouched. Ids are added to mCurrentlyLoadingIds at most once and removed in
     * onLoadFinished or when the loader is destroyed, which drives the progress bar.
     */
    private void startLoader(int loaderId, Bundle args, LoaderManager.LoaderCallbacks callbacks, boolean shouldRefreshExistingLoaders)
    {
        synchronized (mLoaderCallbacks)
        {
            if (mLoaderCallbacks.containsKey(loaderId))
            {
                // Loader callbacks already exist, check if allowed to refresh the existing loader
                Timber.v("Callbacks for loader exist. shouldRefreshExistingLoaders: %b", shouldRefreshExistingLoaders);
                if (shouldRefreshExistingLoaders)
                {
                    Timber.d("Restarting loader.");
                    // Add this loader to the list of currently running ids for the refresh bar (if not already there)
                    if (!mCurrentlyLoadingIds.contains(loaderId))
                        mCurrentlyLoadingIds.add(loaderId);
                    // Loader callbacks exist. Restart the loader with the existing callbacks.
                    LoaderManager.getInstance(this).restartLoader(loaderId, args, mLoaderCallbacks.get(loaderId));
                }
            }
            else
            {
                Timber.v("Callbacks for loader don't already exist. Initiating loader.");
                // Loader callbacks don't exist for this id. Create it.
                if (!mCurrentlyLoadingIds.contains(loaderId))
                    mCurrentlyLoadingIds.add(loaderId);
                // For an id the LoaderManager does not hold, initLoader calls
                // callbacks.onCreateLoader, which puts the callbacks in mLoaderCallbacks, so later
                // calls with the same id take the branch above.
                LoaderManager.getInstance(this).initLoader(loaderId, args, callbacks);
            }
        }
    }

    /**
     * Destroys the loaders startGeoJsonLoaders and startCongestionLayerLoaders created for a
     * region and drops that region's stored layers and congestion lines, so later merges leave
     * them out.
     */
    private void removeLoadersForRegion(MapRegion region)
    {
        synchronized (mLoaderCallbacks)
        {
            Integer loadId;
            int id = region.getDataSource().id;

            // Same overlay test as in startGeoJsonLoaders, so only GeoJSON ids that could have
            // been started are destroyed.
            if (Addinsight.getRepo().getIncidentOverlayStatus(id))
            {
                // incident points
                loadId = ID_GEOJSON_LOADER + region.uniqueRegionLayerId(FeedGeoJson.LayerType.INCIDENT_POINT);
                Timber.i("Stop loading incident points:%d id:%d", region.getDataSource().id, loadId);
                destroyLoader(loadId);
                mGeoJsonIncidentPointLayers.remove(id);

                // incident lines
                loadId = ID_GEOJSON_LOADER + region.uniqueRegionLayerId(FeedGeoJson.LayerType.INCIDENT_POLYLINE);
                Timber.i("Stop loading incident lines:%d id:%d", region.getDataSource().id, loadId);
                destroyLoader(loadId);
                mGeoJsonIncidentPolylineLayers.remove(id);

                // incident polygons
                loadId = ID_GEOJSON_LOADER + region.uniqueRegionLayerId(FeedGeoJson.LayerType.INCIDENT_POLYGON);
                Timber.i("Stop loading incident polys:%d id:%d", region.getDataSource().id, loadId);
                destroyLoader(loadId);
                mGeoJsonIncidentPolygonLayers.remove(id);

            }

            // congestion layer
            loadId = region.uniqueRegionCongestionLayerLoaderId(ID_CONGESTION_LOADER);
            Timber.i("Stop loading congestion layer:%d id:%d", region.getDataSource().id, loadId);
            destroyLoader(loadId);
            // Only the per-region entry is dropped; the flat congestion set is rebuilt from the
            // remaining regions the next time setCongestion runs.
            mRegionCongestionLines.remove(id);
        }
    }

    /**
     * A destroyed loader never finishes, so its id also leaves mCurrentlyLoadingIds. The id is an
     * Integer so that List.remove removes it by value.
     */
    private void destroyLoader(Integer loadId)
    {
        LoaderManager.getInstance(this).destroyLoader(loadId);
        mLoaderCallbacks.remove(loadId);
        mCurrentlyLoadingIds.remove(loadId);
    }

    @Override
    public boolean onClusterClick(Cluster<MarkerItem> cluster)
    {
        // Each cluster tap zooms 1.5 levels closer, centred on the cluster; for example zoom 12
        // becomes 13.5.
        float zoom = mMap.getCameraPosition().zoom + 1.5f;
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), zoom));
        setFocus(null);
        // Returning true consumes the click, so the cluster manager's default handling does not
        // run.
        return true;
    }

    @Override
    public boolean onClusterItemClick(MarkerItem item)
    {
        // show item details on the info window
        setFocus(item);
        // The tapped marker is centred and its details are shown; returning true consumes the
        // click.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(item.getPosition()));
        return true;
    }

    private void updateProgressBar()
    {
        if (pbLoaderProgress != null)
            pbLoaderProgress.setVisibility(mMap != null && mCurrentlyLoadingIds.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void toggleActionBarVisibility()
    {
        // Only in landscape does a map tap hide or show the action bar; in portrait it does
        // nothing, and onResume shows a hidden bar again.
        if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            MainActivity activity = (MainActivity) getActivity();

            ActionBar bar = activity.getSupportActionBar();
            if (bar == null)
                return;

            if (bar.isShowing())
                bar.hide();
            else
                bar.show();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Heading is applied only in ROTATE mode and only from orientation sensor events.
        if (Settings.getNavigationMode() != Navigation.Mode.ROTATE || event.sensor.getType() != Sensor.TYPE_ORIENTATION)
            return;
        float angle = event.values[0];
        // Changes of 5 degrees or less are ignored to avoid constant camera animation; with mAngle
        // 100, a reading of 104 is ignored and 106 is applied.
        if (Math.abs(angle - mAngle) > 5)
        {
            // Adding declination turns the magnetic azimuth into a true bearing. A result above
            // 360 wraps, for example 358 + 5 = 363 becomes 3.
            float bearing = angle + mDeclination;
            if (bearing > 360)
                bearing -= 360;
            if (mMap != null)
            {
                CameraPosition position = CameraPosition.builder(mMap.getCameraPosition()).bearing(bearing).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            }
            // remember the raw sensor heading, without declination
            mAngle = angle;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onMapClick(LatLng latLng) {
        Timber.d("clicked: " + latLng);
        // A map tap first dismisses the info panel; only a tap with nothing focused toggles the
        // action bar.
        if (mFocus != null)
            setFocus(null);
        else
            toggleActionBarVisibility();
    }

    @Override
    public void onMyLocationChange(Location location)
    {
        // In either following mode, each fix recentres the camera on the user.
        if (Settings.getNavigationMode() != Navigation.Mode.OFF)
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        // After a fresh start the first fix centres the camera once, and the flag then stays
        // false.
        if (mDidMapReload)
        {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            mDidMapReload = false;
        }
        // Declination depends on position, altitude and time; it is stored for onSensorChanged to
        // add to the raw heading.
        GeomagneticField field = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis()
        );
        mDeclination = field.getDeclination();
        Timber.d("declination = " + mDeclination);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap)
    {
        Timber.v("MapFragment:onMapReady");
        mMap = googleMap;

        // Configure the map
        mMap.clear();

        // Built here because its constructor needs mMap to be assigned already.
        mClustering = new CustomMarkerClustering(getContext(), this, this);
        mClustering.clearItems();

        // A fresh start opens at the default position at zoom 13, while a restored map keeps the
        // camera MapView restored.
        if (mDidMapReload)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(BuildConfig.DEFAULT_LATLNG, 13f));

        mMap.setOnMyLocationChangeListener(this);
        mMap.setOnMapClickListener(this);
        // Camera-idle events go to the cluster manager, whose override updates regions, line zoom
        // and navigation before clustering.
        mMap.setOnCameraIdleListener(mClustering);
        // Posted rather than called directly; see setClickListeners for why.
        mHandler.post(this::setClickListeners);
        mClustering.setRenderer(new IncidentMarkerClusterRenderer(getContext(), mMap, mClustering));

        enableMyLocationOnMap();

        // If the menu exists, navigation is forced off when the map's location layer or the
        // device's location setting is off. Without a menu, setNavigationMode would return early
        // anyway.
        if (miNavigation != null)
        {
            Timber.d("miNavigation is not null");
            if (mMap != null)
            {
                Timber.d("mMap is not null");
                if (!mMap.isMyLocationEnabled())
                {
                    Timber.d("Location service off");
                    if (Settings.getNavigationMode() != Navigation.Mode.OFF)
                        setNavigationMode(Navigation.Mode.OFF);
                }
                else if (!Addinsight.isLocationEnabled(getActivity()))
                {
                    Timber.d("Location setting off");
                    if (Settings.getNavigationMode() != Navigation.Mode.OFF)
                        setNavigationMode(Navigation.Mode.OFF);
                }
            }
        }
        else
            Timber.d("miNavigation is null");

        // Activate with initial data
        startLoaders();

    }

    /**
     * The object managers of android-maps-utils (the cluster manager's and each GeoJSON layer's)
     * take the map's marker, polyline and polygon click listeners on the next looper turn, so they
     * are handed back after them.
     */
    private void setClickListeners()
    {
        // Marker taps go to the cluster manager, whose onMarkerClick override handles tagged
        // markers and passes others to clustering.
        mMap.setOnMarkerClickListener(mClustering);
        mMap.setOnPolylineClickListener(this);
        mMap.setOnPolygonClickListener(this);
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) { }

    @Override
    public void onPermissionsGranted(PermissionsUtils.RequestCode requestCode) {
        switch (requestCode) {
            case LOCATION:
                Timber.d("onPermissionsGranted(): RC__LOCATION");
                enableMyLocationOnMap();
                break;
        }
    }

    /**
     * The location layer is switched on only while the permission is held, and then only if
     * tracking is enabled in Settings; onPermissionsGranted calls this again after a grant.
     */
    private void enableMyLocationOnMap() {
        if (PermissionsUtils.hasPermissions(getContext(), PermissionsUtils.RequestCode.LOCATION, this, false)) {
            if (mMap != null)
                mMap.setMyLocationEnabled(Settings.isLocationTrackingEnabled());
        }
    }

    /**
     * Rebuilds the clusters from mIncidentMarkers and, if the reloaded set holds an item equal to
     * mSavedFocus, focuses it. A marker equal to mSavedFocus is focused even when isValid() kept
     * it out of the clusters.
     */
    private void showIncidentMarkers()
    {
        if (mClustering != null)
        {
            mClustering.clearItems();
            MarkerItem focus = null;
            synchronized (mRegionsInView)
            {
                for (MarkerItem marker : mIncidentMarkers)
                {
                    if (marker == null)
                        continue;
                    if (marker.isValid())
                        mClustering.addItem(marker);
                    if (marker.equals(mSavedFocus))
                    {
                        focus = marker;
                    }
                }
            }
            // Re-renders after the items were cleared and added again.
            mClustering.cluster();

            // Focus should be set outside of the clustering logic
            if (focus != null)
            {
                setFocus(focus);
                mSavedFocus = null;
            }
            else if (mSavedFocus instanceof MarkerItem)
            {
                setFocus(null);
                mSavedFocus = null;
            }
        }
    }

    private void hideIncidentMarkers()
    {
        if (mClustering != null)
        {
            mClustering.clearItems();
            mClustering.cluster();
            // A focused marker is remembered in mSavedFocus so a later showIncidentMarkers can
            // focus it again.
            if (mFocus instanceof MarkerItem)
            {
                mSavedFocus = mFocus;
                setFocus(null);
            }
        }
    }

    /**
     * Showing needs the map and a context and adds every merged polyline; hiding only removes them
     * and needs neither.
     */
    private void showIncidentPolylines(boolean show)
    {
        synchronized (mRegionsInView)
        {
            if (show)
            {
                Context context = getContext();
                if (mMap == null || context == null)
                    return;
                for (GeoJsonIncidentPolyline polyline : mIncidentPolyLines)
                    polyline.add(mMap, context);
            }
            else
            {
                for (GeoJsonIncidentPolyline polyline : mIncidentPolyLines)
                    polyline.remove();
            }
        }
    }

    /**
     * Same pattern as showIncidentPolylines, applied to the merged polygon set.
     */
    private void showIncidentPolygons(boolean show)
    {
        synchronized (mRegionsInView)
        {
            if (show)
            {
                Context context = getContext();
                if (mMap == null || context == null)
                    return;
                for (GeoJsonIncidentPolygon polygon : mIncidentPolygons)
                    polygon.add(mMap, context);
            }
            else
            {
                for (GeoJsonIncidentPolygon polygon : mIncidentPolygons)
                    polygon.remove();
            }
        }
    }

    /**
     * Turns a finished GeoJSON feed into a layer, stores it under its data source id and redraws
     * the merged shapes of that type. Null feeds and calls before the map is ready are ignored.
     */
    private void setFeedLayer(FeedGeoJson geoJsonFeed)
    {
        // No data should be set unless the map is set up
        synchronized (mRegionsInView)
        {
            if (mMap == null)
                return;

            if (geoJsonFeed == null)
                return;

            FeedGeoJsonLayer layer = new FeedGeoJsonLayer(mMap, geoJsonFeed, getContext());
            // Building the layer can take over the map's click listeners, so the fragment's own
            // listeners are posted again.
            mHandler.post(this::setClickListeners);


            Timber.v("setFeedLayer() type: %s", geoJsonFeed.getLayerType().name());
            switch (geoJsonFeed.getLayerType())
            {
                case INCIDENT_POINT:
                    // Old markers leave the clusters and the set before the region's new layer
                    // replaces its previous one; the set is then merged from every region, and
                    // shown only if incidents are visible.
                    removeMarkers();
                    mGeoJsonIncidentPointLayers.put(geoJsonFeed.getRegion().getDataSource().id, layer);
                    updateIncidentMarkers();
                    if (Settings.isIncidentsVisible())
                        showIncidentMarkers();
                    break;
                case INCIDENT_POLYLINE:
                    // All current polylines are taken off the map before the merge, so the shapes
                    // from the replaced layer do not stay drawn.
                    showIncidentPolylines(false);
                    mGeoJsonIncidentPolylineLayers.put(geoJsonFeed.getRegion().getDataSource().id, layer);
                    updateIncidentPolylines();
                    showIncidentPolylines(Settings.isIncidentsVisible());
                    break;
                case INCIDENT_POLYGON:
                    // Same order as for polylines: hide all, replace this region's layer,
                    // re-merge, then show if incidents are visible.
                    showIncidentPolygons(false);
                    mGeoJsonIncidentPolygonLayers.put(geoJsonFeed.getRegion().getDataSource().id, layer);
                    updateIncidentPolygons();
                    showIncidentPolygons(Settings.isIncidentsVisible());
                    break;
                default:
                    // show all other layers on the map regardless of region
                    layer.addLayerToMap();
                    break;
            }

        }
    }

    private void removeMarkers()
    {
        // Hiding first clears the clusters and saves a focused marker, and only then is the set
        // emptied.
        hideIncidentMarkers();
        synchronized (mRegionsInView)
        {
            mIncidentMarkers.clear();
        }
    }

    /**
     * Rebuilds the flat marker set from every region's point layer plus mRegionIncidentMarkers;
     * being a HashSet, markers that are equal collapse into one.
     */
    private void updateIncidentMarkers()
    {
        synchronized (mRegionsInView)
        {
            mIncidentMarkers.clear();
            for (int i = 0; i < mGeoJsonIncidentPointLayers.size(); i++)
            {
                mIncidentMarkers.addAll(mGeoJsonIncidentPointLayers.valueAt(i).toGeoJsonIncidentMarkerSet());
            }
            for (int i = 0; i < mRegionIncidentMarkers.size(); i++)
                mIncidentMarkers.addAll(mRegionIncidentMarkers.valueAt(i));
        }
    }

    /**
     * Rebuilds the flat polyline set from every region's polyline layer.
     */
    private void updateIncidentPolylines()
    {
        synchronized (mRegionsInView)
        {
            mIncidentPolyLines.clear();
            for (int i = 0; i < mGeoJsonIncidentPolylineLayers.size(); i++)
            {
                mIncidentPolyLines.addAll(mGeoJsonIncidentPolylineLayers.valueAt(i).toGeoJsonIncidentPolylineSet());
            }
        }
    }

    /**
     * Rebuilds the flat polygon set from every region's polygon layer.
     */
    private void updateIncidentPolygons()
    {
        synchronized (mRegionsInView)
        {
            mIncidentPolygons.clear();
            for (int i = 0; i < mGeoJsonIncidentPolygonLayers.size(); i++)
            {
                mIncidentPolygons.addAll(mGeoJsonIncidentPolygonLayers.valueAt(i).toGeoJsonIncidentPolygonSet());
            }
        }
    }

    /**
     * Rebuilds the flat congestion set from every region's stored lines.
     */
    private void updateCongestionLines()
    {
        synchronized (mRegionsInView)
        {
            mCongestionLines.clear();
            for (int i = 0; i < mRegionCongestionLines.size(); i++)
                mCongestionLines.addAll(mRegionCongestionLines.valueAt(i));
        }
    }

    /**
     * Rebuilds the flat alert-line set from every region's stored lines.
     */
    private void updateAlertLines()
    {
        synchronized (mRegionsInView)
        {
            mAlertLines.clear();
            for (int i = 0; i < mRegionAlertLines.size(); i++)
                mAlertLines.addAll(mRegionAlertLines.valueAt(i));
        }
    }

    /**
     * A null array returns early and leaves the previous lines in place. Otherwise every region's
     * lines are removed and redrawn, for example reloading region A with B loaded removes both,
     * stores A's new array and re-adds A's and B's lines.
     */
    private void setCongestion(PolylineItem[] congestion, MapRegion region)
    {
        Timber.v("setCongestion():\n" +
                "Item count: %d\n" +
                "Region: %s[%d]",
                congestion == null ? 0 : congestion.length,
                region.getDataSource().state,
                region.getDataSource().id
        );
        // No data should be set unless the map is set up
        synchronized (mRegionsInView)
        {
            if (mMap == null)
                return;

            if (congestion == null)
                return;

            Context context = getContext();
            if (context == null)
                return;

            removeCongestion();
            // Copying the array into a HashSet collapses items that are equal.
            mRegionCongestionLines.put(region.getDataSource().id, new HashSet<>(Arrays.asList(congestion)));
            updateCongestionLines();
            for (PolylineItem item : mCongestionLines)
            {
                item.add(mMap, context);
                // A saved focus equal to one of the redrawn lines is focused again and then
                // forgotten.
                if (item.equals(mSavedFocus))
                {
                    setFocus(item);
                    mSavedFocus = null;
                }
            }
        }
    }

    /**
     * Takes every merged line off the map but keeps mRegionCongestionLines, so the next merge can
     * add the lines back. A focused congestion item is moved to mSavedFocus.
     */
    private void removeCongestion()
    {
        for (PolylineItem item : mCongestionLines)
        {
            item.remove();
        }
        mCongestionLines.clear();

        if (mFocus instanceof CongestionItem)
        {
            mSavedFocus = mFocus;
            setFocus(null);
        }
    }

    @Override
    public void onPolylineClick(Polyline polyline)
    {
        // Lines tagged with a PolylineItem are focused and centred via item.getCenter; any other
        // tag, or none, clears the focus.
        if (polyline.getTag() != null && polyline.getTag() instanceof PolylineItem)
        {
            PolylineItem item = (PolylineItem) polyline.getTag();
            setFocus(item);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(item.getCenter(polyline)));
        }
        else
            setFocus(null);
    }

    @Override
    public void onPolygonClick(Polygon polygon)
    {
        // Polygons tagged with a GeoJsonIncidentPolygon are focused and centred on their bounds;
        // any other tag clears the focus.
        if (polygon.getTag() != null && polygon.getTag() instanceof GeoJsonIncidentPolygon)
        {
            GeoJsonIncidentPolygon item = (GeoJsonIncidentPolygon) polygon.getTag();
            setFocus(item);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(item.getLatLngBounds().getCenter()));
        }
        else
            setFocus(null);
    }

    /**
     * Cluster manager that also handles plain tagged markers and runs the fragment's
     * per-camera-idle work before clustering.
     */
    private class CustomMarkerClustering extends ClusterManager<MarkerItem>
    {

        public CustomMarkerClustering(Context context, OnClusterClickListener<MarkerItem> clusterClickListener, OnClusterItemClickListener<MarkerItem> clusterItemClickListener) {
            super(context, mMap);
            setOnClusterClickListener(clusterClickListener);
            setOnClusterItemClickListener(clusterItemClickListener);
        }

        /**
         * Markers tagged with a MapItem are focused here and the click is consumed; others go to
         * ClusterManager, which sends them to the cluster and item listeners.
         */
        @Override
        public boolean onMarkerClick(@NonNull Marker marker) {
            // handle click for markers that aren't in clusters
            mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            if (marker.getTag() != null && marker.getTag() instanceof MapItem)
            {
                setFocus((MapItem) marker.getTag());
                return true;
            }
            return super.onMarkerClick(marker);
        }

        @Override
        public void onCameraIdle()
        {

            if (mMap == null) return;

            LatLng target = mMap.getCameraPosition().target;
            float zoom = mMap.getCameraPosition().zoom;
            // The visible bounds give the region ids in view, and updateRegionsInView may destroy
            // or start loaders as a result.
            updateRegionsInView(MapUtil.getRegionsInLatLngBounds(mMap.getProjection().getVisibleRegion().latLngBounds));
            // With the 0 sentinel the first idle gives a change of 0; for example a previous 14
            // and a current 15 give deltaZoom 1.
            mPreviousZoom = mPreviousZoom == 0 ? zoom : mPreviousZoom;
            float deltaZoom = Math.abs(mPreviousZoom - zoom);
            mPreviousZoom = zoom;

            // Update line content on zoom change
            for (PolylineItem line : mCongestionLines) {
                line.onZoomChange(zoom);
            }
            for (PolylineItem line : mAlertLines) {
                line.onZoomChange(zoom);
            }
            for (GeoJsonIncidentPolyline line : mIncidentPolyLines) {
                line.onZoomChange(zoom);
            }

            // Check for navigation break
            if (Settings.getNavigationMode() != Navigation.Mode.OFF)
            {
                Location myLocation = mMap.getMyLocation();
                if (myLocation == null)
                    setNavigationMode(Navigation.Mode.OFF);
                else
                {
                    // Navigation is ended when the camera centre is more than 0.01 degrees from
                    // the user in latitude or longitude, or the zoom changed by more than 0.1, as
                    // after a pan or pinch. The fragment's own recentring keeps both offsets near
                    // zero.
                    double dLat = Math.abs(target.latitude - myLocation.getLatitude());
                    double dLon = Math.abs(target.longitude - myLocation.getLongitude());
                    double limit = 0.01;
                    if (dLat > limit || dLon > limit || deltaZoom > 0.1)
                        setNavigationMode(Navigation.Mode.OFF);
                }
            }
            // The superclass reclusters the markers for the new camera position.
            super.onCameraIdle();
        }

    }

    /**
     * One instance per region and layer type; it carries the region and layer type itself because
     * GeoJSON loaders are started without a Bundle.
     */
    private class GeoJsonLoaderCallbacks implements LoaderManager.LoaderCallbacks<FeedGeoJson>
    {
        private MapRegion mRegion;
        private FeedGeoJson.LayerType mLayerType;

        GeoJsonLoaderCallbacks(MapRegion region, FeedGeoJson.LayerType layerType)
        {
            this.mRegion = region;
            this.mLayerType = layerType;
        }

        @NonNull
        @Override
        public Loader<FeedGeoJson> onCreateLoader(int id, Bundle args)
        {
            synchronized (mLoaderCallbacks)
            {
                // Registering here marks the loader as created for startLoader and makes it
                // visible to refreshData.
                mLoaderCallbacks.put(id, this);
            }
            // The URL is the data source's base URL plus the layer's file name, and the layer type
            // chooses whether an ETag is used.
            return new JSONLoader<>(getContext(),
                    new FeedGeoJsonFactory(mLayerType, mRegion),
                    mRegion.getDataSource().url + mLayerType.getFileName(),
                    mLayerType.getShouldUseEtag());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<FeedGeoJson> loader, FeedGeoJson data)
        {
            synchronized (mLoaderCallbacks)
            {
                // The cast to Integer makes List.remove remove by value rather than by index.
                mCurrentlyLoadingIds.remove((Integer) loader.getId());
            }
            // setFeedLayer ignores a null feed, so a failed load leaves the current layer in
            // place.
            setFeedLayer(data);
            updateProgressBar();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<FeedGeoJson> loader) {}
    }

    /**
     * Holds no region: onLoadFinished works it out from the loader id.
     */
    private class CongestionLoaderCallbacks extends BaseLoaderCallbacks<PolylineItem[]>
    {
        private CongestionLoaderCallbacks() {

        }

        @Override
        public void onLoadFinished(@NonNull Loader<PolylineItem[]> loader, PolylineItem[] data)
        {
            // Boxed so List.remove removes the id by value rather than by index.
            Integer loaderId = loader.getId();
            synchronized (mLoaderCallbacks)
            {
                mCurrentlyLoadingIds.remove(loaderId);
            }
            updateProgressBar();
            // The progress bar is updated before the lines are drawn.
            setCongestion(data, MapRegion.getRegionFromUniqueId(loaderId));
        }

        @Override
        public void onLoaderReset(@NonNull Loader<PolylineItem[]> loader) {}
    }

    /**
     * Builds the loader only from the Bundle, so args must hold the factory, URL and ETag flag;
     * startCongestionLayerLoaders supplies all three, also on restart.
     */
    private abstract class BaseLoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<T>
    {

            @NonNull
            @Override
            public Loader<T> onCreateLoader(int id, Bundle args)
            {
                synchronized (mLoaderCallbacks)
                {
                    mLoaderCallbacks.put(id, this);
                }
                ItemFactory factory = args.getParcelable(ItemFactory.class.getName());
                String url = args.getString(LOADER__ARG_URL);
                boolean useETag = args.getBoolean(LOADER__ARG_ETAG);
                return new JSONLoader<>(getContext(), factory, url, useETag);
            }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_map;
    }

    /**
     * Forces every registered loader to reload, whatever its region, then shows a short message
     * through the hosting MainActivity.
     */
    public void refreshData()
    {
        Timber.v("MapFragment: refreshData()");
        synchronized (mLoaderCallbacks)
        {
            for (int loaderId : mLoaderCallbacks.keySet())
            {
                // The id comes from mLoaderCallbacks, and the null check skips a loader the
                // LoaderManager no longer holds.
                Loader loader = LoaderManager.getInstance(this).getLoader(loaderId);
                if (loader != null)
                    loader.forceLoad();
            }
        }
        ((MainActivity) getActivity()).showPopUpMessage(getString(R.string.map__refreshing), Toast.LENGTH_SHORT);
    }

    private void startRefreshTimer()
    {
        Timber.v("MapFragment: startRefreshTimer()");
        // Cancelling first means repeated onResume calls never leave two copies of the task
        // scheduled.
        stopRefreshTimer();
        mHandler.postDelayed(mRunnable, LOADER__RELOAD_INTERVAL);
    }

    private void stopRefreshTimer()
    {
        Timber.v("MapFragment: stopRefreshTimer()");
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Compares the tracked regions with the ids now visible. For example, with regions 2 and 3
     * tracked and ids [3, 4] visible, region 2 is removed and its loaders destroyed, region 4 is
     * added, and startLoaders(false) then creates only region 4's loaders because region 3's
     * exist.
     */
    private void updateRegionsInView(List<Integer> regionIds)
    {
        StringBuilder message = new StringBuilder();

        message.append("updateRegionsInView:\nRemoved ids:");
        boolean wasUpdate = false;

        synchronized (mRegionsInView)
        {
            // An explicit iterator lets regions be removed while the list is walked.
            Iterator<MapRegion> regionsInViewIterator = mRegionsInView.iterator();
            while(regionsInViewIterator.hasNext())
            {
                MapRegion region = regionsInViewIterator.next();
                if (!regionIds.contains(region.getDataSource().id))
                {
                    wasUpdate = true;
                    message.append(" ").append(region.getDataSource().id);
                    regionsInViewIterator.remove();
                    removeLoadersForRegion(region);
                }
            }

            message.append("\nAdded ids:");
            for (Integer id : regionIds)
            {
                // region id 1 is never added to the regions in view
                if (id != 1 && !MapRegion.isRegionInList(id, mRegionsInView))
                {
                    wasUpdate = true;
                    message.append(" ").append(id);
                    // The new region is built from the repository's data source details for that
                    // id.
                    mRegionsInView.add(new MapRegion(Addinsight.getRepo().getDataSourceDetails(id)));
                }
            }
        }
        Timber.v(message.toString());

        // Loaders are started only when the set of regions changed.
        if (wasUpdate)
            startLoaders();
    }

    /**
     * Shows or hides the offline banner on each connectivity broadcast and reloads data once
     * connected.
     */
    private class MapFragmentBroadcastReceiver extends FilteredBroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only Wi-Fi and mobile networks are checked; a connection of any other type counts as
            // offline here.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isConnectedWifi = networkInfo != null && networkInfo.isConnected();
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isConnectedMobile = networkInfo != null && networkInfo.isConnected();
            boolean isConnected = isConnectedWifi || isConnectedMobile;
            vInternetInfo.setVisibility(isConnected ? View.GONE : View.VISIBLE);
            // On connection every existing loader is restarted, not just missing ones, so all
            // regions' data is fetched again.
            if (isConnected)
                startLoaders(true);
        }

        @Override
        public IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            return filter;
        }
    }

}
