/*
 * Keyed data lookup: load from a Context, check reload and availability, then get one entry or
 * all.
 */
package au.gov.sa.addinsight.data.dao;

import android.content.Context;

import java.util.Map;

public interface DataDao<K, V> {

    void load(Context context);

    boolean canReload();

    boolean hasData();

    V get(K key);

    Map<K, V> getAll();

}
