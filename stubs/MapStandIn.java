/*
 * Hands the maps library a GoogleMap that draws nothing, wired in by reflection on the library's
 * statics. It records what the app sets so a run can read back shapes, camera and listeners, and
 * it lets a run drive taps, camera moves and location reports.
 */
package stubs;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the map renderer (Google Play services), which can't run here: no map is drawn.
 * Installed as the maps library's service creator, it makes MapView deliver a real GoogleMap over
 * delegates that record what the app puts on it (camera, markers, polylines, polygons with their
 * options and tags, the listeners it sets) and let a run play the user's part: tap a shape or the
 * map, move the camera (it goes idle afterwards, as after every move), report a location.
 * The shapes' delegates are obfuscated interfaces: calling each public method of the library's
 * Marker, Polyline and Polygon once on a probe names their delegate methods at run time.
 */
public final class MapStandIn {

    /** A marker, polyline or polygon as the app left it, by the library's property names. */
    public static final class Shape {
        public final Map<String, Object> properties = new LinkedHashMap<>();
        final Class<?> mKind;
        Object mDelegate;

        Shape(Class<?> kind) {
            mKind = kind;
        }

        public Object get(String property) {
            return properties.get(property);
        }

        public Object tag() {
            Object tag = properties.get("Tag");
            return tag instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) tag) : null;
        }

        boolean isShown() {
            return !properties.containsKey("Removed") && !Boolean.FALSE.equals(properties.get("Visible"));
        }
    }

    private static final Class<?>[] WRAPPERS = {Marker.class, Polyline.class, Polygon.class};

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Map<Class<?>, List<Shape>> mShapes = new HashMap<>();
    private final Map<String, Object> mListeners = new HashMap<>();
    private final IGoogleMapDelegate mMap;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean mMyLocationEnabled;
    private Location mMyLocation;

    private MapStandIn(Context context) {
        mContext = context;
        mMap = proxy(IGoogleMapDelegate.class, this::onMapCall);
    }

    /** Puts the stand-in where MapView and MapsInitializer look for the map service. */
    public static MapStandIn install(Context context) throws ReflectiveOperationException {
        MapStandIn standIn = new MapStandIn(context);
        Field creator = creatorField();
        creator.set(null, standIn.proxy(creator.getType(), standIn::onCreatorCall));
        return standIn;
    }

    /** Undoes what install and the app's MapsInitializer call left in the library's statics. */
    public static void uninstall() throws ReflectiveOperationException {
        creatorField().set(null, null);
        for (Class<?> type : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class, MapsInitializer.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : null);
                }
            }
        }
    }

    private static Field creatorField() throws ReflectiveOperationException {
        for (Field field : Class.forName("com.google.android.gms.maps.internal.zzcc").getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType().isInterface()) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException("map service creator");
    }

    // ---- what a run reads and does --------------------------------------------------------

    /** A GoogleMap over the stand-in, as MapView hands it out. */
    public GoogleMap map() {
        return new GoogleMap(mMap);
    }

    public CameraPosition camera() {
        return mCamera;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** The shapes of a kind (Marker, Polyline or Polygon) on the map and visible now. */
    public List<Shape> shown(Class<?> kind) {
        List<Shape> shown = new ArrayList<>();
        for (Shape shape : mShapes.getOrDefault(kind, new ArrayList<>())) {
            if (shape.isShown()) {
                shown.add(shape);
            }
        }
        return shown;
    }

    public Object tap(Shape shape) {
        return fire("setOn" + shape.mKind.getSimpleName() + "ClickListener", shape.mDelegate);
    }

    public void tapMap(LatLng point) {
        fire("setOnMapClickListener", point);
    }

    /** The user moves the map; it goes idle afterwards. */
    public void moveCamera(CameraPosition camera) {
        mCamera = camera;
        mMain.post(() -> fire("setOnCameraIdleListener"));
    }

    public void reportLocation(Location location) {
        mMyLocation = location;
        fire("setOnMyLocationChangeListener", ObjectWrapper.wrap(location));
    }

    /** A line for each marker, polyline and polygon shown, with its main properties. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        for (Class<?> kind : WRAPPERS) {
            for (Shape shape : shown(kind)) {
                text.append(kind.getSimpleName());
                for (String property : new String[]{"Position", "Points", "Color", "FillColor", "StrokeColor", "Width", "ZIndex"}) {
                    Object value = shape.get(property);
                    if (value instanceof Integer && property.contains("Color")) {
                        value = String.format("#%08X", value);
                    } else if (value instanceof List) {
                        value = ((List<?>) value).size() + " points";
                    }
                    if (value != null) {
                        text.append(' ').append(property).append('=').append(value);
                    }
                }
                Object tag = shape.tag();
                text.append(tag == null ? "" : " tag=" + tag.getClass().getSimpleName()).append('\n');
            }
        }
        return text.toString();
    }

    private Object fire(String setter, Object... args) {
        Object listener = mListeners.get(setter);
        if (listener == null) {
            return null;
        }
        try {
            Class<?> type = (Class<?>) mListeners.get(setter + ".type");
            Method callback = Arrays.stream(type.getDeclaredMethods())
                    .min(Comparator.comparing(Method::getName)).orElseThrow();
            return callback.invoke(listener, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the delegates --------------------------------------------------------------------

    private interface Handling {
        Object handle(Object proxy, Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, Handling handling) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            Object result = handling.handle(proxy, method, args == null ? new Object[0] : args);
            return result != null ? result : defaultOf(method.getReturnType());
        });
    }

    private static Object defaultOf(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        if (type == IObjectWrapper.class) return ObjectWrapper.wrap(null);
        return null;
    }

    private Object onCreatorCall(Object proxy, Method method, Object[] args) {
        Class<?> type = method.getReturnType();
        if (type == ICameraUpdateFactoryDelegate.class) {
            return proxy(type, (p, m, a) -> ObjectWrapper.wrap(cameraUpdate(m.getName(), a)));
        }
        if (type == IMapViewDelegate.class) {
            View view = new View(mContext);
            view.setBackgroundColor(0xFFE8E4D8);
            return proxy(type, (p, m, a) -> {
                switch (m.getName()) {
                    case "getView": return ObjectWrapper.wrap(view);
                    case "getMap": return mMap;
                    case "getMapAsync":
                        mMain.post(() -> invoke(a[0], m.getParameterTypes()[0], mMap));
                        return null;
                    default: return null;
                }
            });
        }
        for (Method setter : BitmapDescriptorFactory.class.getDeclaredMethods()) {
            if (Modifier.isStatic(setter.getModifiers()) && setter.getReturnType() == void.class
                    && Arrays.asList(setter.getParameterTypes()).contains(type)) {
                // the bitmap descriptor factory: each descriptor wraps what it was made from
                return proxy(type, (p, m, a) -> ObjectWrapper.wrap(a.length > 0 ? a[0] : m.getName()));
            }
        }
        return null;
    }

    private static void invoke(Object callback, Class<?> type, Object argument) {
        for (Method method : type.getDeclaredMethods()) {
            try {
                method.invoke(callback, argument);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static UnaryOperator<CameraPosition> cameraUpdate(String name, Object[] a) {
        switch (name) {
            case "newCameraPosition": return c -> (CameraPosition) a[0];
            case "newLatLng": return c -> new CameraPosition((LatLng) a[0], c.zoom, c.tilt, c.bearing);
            case "newLatLngZoom": return c -> new CameraPosition((LatLng) a[0], (float) a[1], c.tilt, c.bearing);
            case "newLatLngBounds":
            // The real factory picks the zoom that fits the bounds in the view with the padding;
            // here a bounds update only centres on the bounds and keeps the current zoom.
            case "newLatLngBoundsWithSize": return c -> new CameraPosition(((LatLngBounds) a[0]).getCenter(), c.zoom, c.tilt, c.bearing);
            // Zoom steps are not clamped here, so zoom can leave the 2 to 21 range the getters
            // report, whereas the real map keeps zoom within its limits.
            case "zoomIn": return c -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing);
            case "zoomOut": return c -> new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing);
            case "zoomTo": return c -> new CameraPosition(c.target, (float) a[0], c.tilt, c.bearing);
            case "zoomBy":
            case "zoomByWithFocus": return c -> new CameraPosition(c.target, c.zoom + (float) a[0], c.tilt, c.bearing);
            default: return c -> c;
        }
    }

    @SuppressWarnings("unchecked")
    private Object onMapCall(Object proxy, Method method, Object[] args) throws Exception {
        String name = method.getName();
        if (name.startsWith("setOn")) {
            mListeners.put(name, args[0]);
            mListeners.put(name + ".type", method.getParameterTypes()[0]);
            return null;
        }
        if (name.startsWith("add") && args.length == 1) {
            for (Class<?> wrapper : WRAPPERS) {
                if (name.equals("add" + wrapper.getSimpleName())) {
                    return addShape(wrapper, method.getReturnType(), args[0]);
                }
            }
            return null;
        }
        switch (name) {
            case "getCameraPosition": return mCamera;
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                // The real map animates over time and calls a given CancelableCallback when it
                // finishes; here every update applies at once and any callback argument is
                // ignored, though the idle listener still fires on the main looper.
                mCamera = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) args[0])).apply(mCamera);
                mMain.post(() -> fire("setOnCameraIdleListener"));
                return null;
            case "getProjection": return proxy(IProjectionDelegate.class, this::onProjectionCall);
            // Every UiSettings call is swallowed: setters change nothing and getters give false or
            // zero, whereas the real settings keep and report what was set.
            case "getUiSettings": return proxy(method.getReturnType(), (p, m, a) -> null);
            case "clear":
                mShapes.values().forEach(list -> list.forEach(shape -> shape.properties.put("Removed", true)));
                return null;
            case "setMyLocationEnabled":
                mMyLocationEnabled = (boolean) args[0];
                return null;
            case "isMyLocationEnabled": return mMyLocationEnabled;
            case "getMyLocation": return mMyLocationEnabled ? mMyLocation : null;
            // These are fixed values here, whereas the real map's maximum zoom depends on the
            // place and the map type.
            case "getMaxZoomLevel": return 21f;
            case "getMinZoomLevel": return 2f;
            default: return null;
        }
    }

    /** Degrees of longitude and latitude that a portrait phone screen shows at the camera's zoom. */
    private double[] span() {
        double longitude = 360 * 1.6 / Math.pow(2, mCamera.zoom);
        return new double[]{longitude, longitude * 1.6};
    }

    /**
     * The real projection uses Web Mercator over the view's actual size; this one maps a fixed
     * 1080 by 1920 screen linearly around the camera target, with the latitude span always 1.6
     * times the longitude span whatever the latitude.
     */
    private Object onProjectionCall(Object proxy, Method method, Object[] args) {
        double[] span = span();
        LatLng c = mCamera.target;
        switch (method.getName()) {
            case "getVisibleRegion":
                LatLng nearLeft = new LatLng(c.latitude - span[1] / 2, c.longitude - span[0] / 2);
                LatLng farRight = new LatLng(c.latitude + span[1] / 2, c.longitude + span[0] / 2);
                LatLng nearRight = new LatLng(nearLeft.latitude, farRight.longitude);
                LatLng farLeft = new LatLng(farRight.latitude, nearLeft.longitude);
                return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
            case "toScreenLocation":
                LatLng point = (LatLng) args[0];
                return ObjectWrapper.wrap(new Point((int) ((point.longitude - c.longitude) / span[0] * 1080 + 540),
                        (int) ((c.latitude - point.latitude) / span[1] * 1920 + 960)));
            case "fromScreenLocation":
                Point screen = (Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                return new LatLng(c.latitude - (screen.y - 960) / 1920.0 * span[1], c.longitude + (screen.x - 540) / 1080.0 * span[0]);
            default:
                return null;
        }
    }

    private Object addShape(Class<?> wrapper, Class<?> delegateType, Object options) throws ReflectiveOperationException {
        Map<String, String> names = probe(wrapper, delegateType);
        Shape shape = new Shape(wrapper);
        Object delegate = shape.mDelegate = proxy(delegateType, (p, m, a) -> onShapeCall(shape, names.get(m.getName()), a));
        // start from the options the app gave
        for (String call : names.values()) {
            String property = property(call);
            if (property == null) {
                continue;
            }
            for (String getter : new String[]{"get" + property, "is" + property}) {
                try {
                    shape.properties.put(property, options.getClass().getMethod(getter).invoke(options));
                } catch (NoSuchMethodException ignored) {
                    // the options have no such property
                }
            }
        }
        try {
            Object icon = options.getClass().getMethod("getIcon").invoke(options);
            shape.properties.put("Icon", icon == null ? null : ObjectWrapper.unwrap(((BitmapDescriptor) icon).zza()));
        } catch (NoSuchMethodException ignored) {
            // only markers have icons
        }
        mShapes.computeIfAbsent(wrapper, k -> new ArrayList<>()).add(shape);
        return delegate;
    }

    private static String property(String call) {
        if (call.startsWith("get") || call.startsWith("set")) return call.substring(3);
        if (call.startsWith("is")) return call.substring(2);
        return null;
    }

    private static Object onShapeCall(Shape shape, String call, Object[] args) {
        if (call == null) {
            return null;
        }
        switch (call) {
            case "equals": return args[0] == shape.mDelegate;
            case "hashCode": return System.identityHashCode(shape.mDelegate);
            case "getId": return "shape" + System.identityHashCode(shape.mDelegate);
            case "remove":
                shape.properties.put("Removed", true);
                return null;
            default:
                if (call.startsWith("set") && args.length == 1) {
                    shape.properties.put(property(call), args[0]);
                    return null;
                }
                String property = property(call);
                return property == null ? null : shape.properties.get(property);
        }
    }

    private static final Map<Class<?>, Map<String, String>> PROBED = new HashMap<>();

    /** Names each delegate method after the public wrapper method that calls it. */
    private Map<String, String> probe(Class<?> wrapper, Class<?> delegateType) throws ReflectiveOperationException {
        Map<String, String> names = PROBED.get(wrapper);
        if (names != null) {
            return names;
        }
        names = new HashMap<>();
        String[] called = new String[1];
        Object recorder = proxy(delegateType, (p, m, a) -> {
            if (called[0] == null) {
                called[0] = m.getName();
            }
            return null;
        });
        Object probe = wrapper.getConstructor(delegateType).newInstance(recorder);
        for (Method method : wrapper.getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            called[0] = null;
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                args[i] = method.getName().equals("equals") ? probe : dummy(method.getParameterTypes()[i]);
            }
            try {
                method.invoke(probe, args);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // the delegate call, if any, came first
            }
            if (called[0] != null) {
                names.putIfAbsent(called[0], method.getName());
            }
        }
        PROBED.put(wrapper, names);
        return names;
    }

    private static Object dummy(Class<?> type) {
        if (type.isPrimitive()) return type == boolean.class ? false : type == float.class ? 0f : type == int.class ? 0 : null;
        if (type == LatLng.class) return new LatLng(0, 0);
        if (type == String.class) return "";
        if (type == List.class) return new ArrayList<>();
        if (type == BitmapDescriptor.class) return new BitmapDescriptor(ObjectWrapper.wrap(null));
        if (type == Object.class) return new Object();
        return null;
    }
}
