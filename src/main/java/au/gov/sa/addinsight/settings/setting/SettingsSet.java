/*
 * A setting whose value is a map of child settings keyed by name. Subclasses supply the lookup and
 * storage operations.
 */
package au.gov.sa.addinsight.settings.setting;

import au.gov.sa.addinsight.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class SettingsSet<T extends Setting> extends Setting<Map<String, T>> {

    public SettingsSet(final String KEY) {
        // The new empty map becomes both DEFAULT and the current value, so the two share one
        // object.
        super(KEY, new HashMap<String, T>());
    }

    public abstract boolean containsKey(String key);

    public abstract T get(String key);

    public abstract void set(T setting);

    public abstract String[] getAllKeys();

    public String toString() {
        // Builds one line per child and indents them all. It wraps the result in braces, or gives
        // "{ }" when the map is empty.
        String result = "";
        for (T setting : value.values())
            result += StringUtil.format("\n%s", setting);
        result = StringUtil.indentAll(result);
        result = (result.isEmpty()) ? "{ }" : StringUtil.format("{%s\n}", result);
        return StringUtil.format("Key: %s, Value: %s", KEY, result);
    }
}
