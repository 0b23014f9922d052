/*
 * HashMap whose getOrDefault returns the stored value, even a null one, whenever the key is
 * present.
 */
package au.gov.sa.addinsight.utils;

import java.util.HashMap;

public class DefaultableHashMap<K, V> extends HashMap<K, V>
{
    @Override
    public V getOrDefault(Object key, V defaultValue)
    { return (this.containsKey(key)) ? this.get(key) : defaultValue; }
}
