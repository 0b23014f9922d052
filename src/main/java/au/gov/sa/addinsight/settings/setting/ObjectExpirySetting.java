/*
 * Tracks expiry times for a set of keys. The key names are stored as a string set under KEY, and
 * each expiry time as a long under its own key. Loading and saving both drop entries that have
 * already expired, and loading also deletes them from preferences at once. get hands back a
 * zero-valued entry for an unknown key, and that entry counts as expired.
 */
package au.gov.sa.addinsight.settings.setting;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ObjectExpirySetting extends SettingsSet<TimeExpirySetting> {

    public ObjectExpirySetting(String SETTING_KEY) {
        super(SETTING_KEY);
    }

    public void loadValue(SharedPreferences preferences) {
        final Set<String> KEYS = preferences.getStringSet(KEY, null);
        
        // With no stored set, the map is left as it was.
        if (KEYS == null) {
            return;
        }

        final Set<String> EXPIRED_OBJECTS = new HashSet<>();

        // Loaded entries are added to the existing map, which is never cleared first. Each entry
        // reads its time from the preference named by its own key.
        for (String key : KEYS) {
            TimeExpirySetting object = new TimeExpirySetting(key);
            object.loadValue(preferences);
            if (object.isExpired())
                EXPIRED_OBJECTS.add(object.KEY);
            else
                value.put(object.KEY, object);
        }

        // Uses a separate editor and applies it here, apart from any editor the caller holds.
        SharedPreferences.Editor editor = preferences.edit();

        for (String EXPIRED_OBJECT : EXPIRED_OBJECTS)
            editor.remove(EXPIRED_OBJECT);

        // Rewrites the key set so that it lists only the entries that survived.
        editor.putStringSet(KEY, value.keySet());
        editor.apply();
    }

    public void saveValue(SharedPreferences.Editor editor) {

        // Removes entries through the iterator, so the map can shrink during the loop without a
        // ConcurrentModificationException.
        final Iterator<String> KEY_ITERATOR = value.keySet().iterator();
        while (KEY_ITERATOR.hasNext()) {
            final String key = KEY_ITERATOR.next();
            if (get(key).isExpired()) {
                editor.remove(key);
                KEY_ITERATOR.remove();
            } else {
                // Writes the long directly instead of calling the entry's saveValue; both store
                // value under the entry's key.
                editor.putLong(key, get(key).value);
            }
        }

        editor.putStringSet(KEY, value.keySet());
    }

    public boolean containsKey(String key) {
        return value.containsKey(key);
    }

    public TimeExpirySetting get(String key) {
        TimeExpirySetting setting = value.get(key);
        // An unknown key gives a new entry with value 0, which is expired by any current time, and
        // that entry is not added to the map.
        return (setting == null) ? new TimeExpirySetting(key) : setting;
    }

    public void set(TimeExpirySetting setting) {
        value.put(setting.KEY, setting);
    }

    public String[] getAllKeys() {
        return value.keySet().toArray(new String[value.keySet().size()]);
    }
}
