/*
 * Persists a LatLng as two long entries, KEY + ".latitude" and KEY + ".longitude". Each double is
 * stored as its raw bit pattern, so the exact coordinate comes back on load. Equality is by value
 * rather than by reference.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import timber.log.Timber;

public class LocationSetting extends Setting<LatLng> {

    private static final String KEY_LATITUDE = ".latitude";
    private static final String KEY_LONGITUDE = ".longitude";

    public LocationSetting(String key, LatLng defaultValue) {
        super(key, defaultValue);
    }

    public LocationSetting(String key, LatLng defaultValue, LatLng value) {
        super(key, defaultValue, value);
    }

    @Override
    public void loadValue(SharedPreferences preferences) {
        // SharedPreferences has no double type. doubleToRawLongBits and longBitsToDouble
        // round-trip every bit, and an absent key falls back to the matching DEFAULT coordinate.
        final Double LATITUDE = Double.longBitsToDouble(preferences.getLong(KEY + KEY_LATITUDE, Double.doubleToRawLongBits(DEFAULT.latitude)));
        final Double LONGITUDE = Double.longBitsToDouble(preferences.getLong(KEY + KEY_LONGITUDE, Double.doubleToRawLongBits(DEFAULT.longitude)));
        // Assigned directly rather than through setValue, so loading never logs a change.
        value = new LatLng(LATITUDE, LONGITUDE);
    }

    @Override
    public void saveValue(SharedPreferences.Editor editor) {
        editor.putLong(KEY + KEY_LATITUDE, Double.doubleToRawLongBits(value.latitude));
        editor.putLong(KEY + KEY_LONGITUDE, Double.doubleToRawLongBits(value.longitude));
    }

    @Override
    public boolean setValue(LatLng value) {
        // Uses equals, so a new LatLng with the same coordinates counts as unchanged. The current
        // value must not be null.
        final boolean changed = !this.value.equals(value);
        this.value = value;
        if (changed) Timber.i("Setting updated (%s)", this);
        return changed;
    }
}
