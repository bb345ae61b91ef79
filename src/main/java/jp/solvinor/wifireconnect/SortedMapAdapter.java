/*
 * Backs a list view with a TreeMap, so rows follow the comparator's key order whatever order they
 * were put in. put and clear change the map and drop the cached key list. The first position
 * lookup after a change copies the keys into a list, so later lookups are plain index reads. Keys
 * that the comparator ranks equal count as one key: put then replaces the value and the count
 * stays the same.
 */
package jp.solvinor.wifireconnect;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * List adapter whose items are kept in the order of their keys' comparator.
 */
public abstract class SortedMapAdapter<K, V> extends BaseAdapter {
    private final TreeMap<K, V> map;
    /** Keys in display order, rebuilt after a change. */
    private List<K> keys;

    public SortedMapAdapter(Comparator<K> comparator) {
        map = new TreeMap<>(comparator);
    }

    public void put(K key, V value) {
        map.put(key, value);
        keys = null;
    }

    public void clear() {
        map.clear();
        keys = null;
    }

    /**
     * A position outside 0 to getCount() - 1 throws IndexOutOfBoundsException from the list.
     */
    private K getKey(int position) {
        if (keys == null) {
            keys = new ArrayList<>(map.keySet());
        }
        return keys.get(position);
    }

    @Override
    public int getCount() {
        return map.size();
    }

    @Override
    public V getItem(int position) {
        return map.get(getKey(position));
    }

    @Override
    public long getItemId(int position) {
        return getItemId(position, getKey(position));
    }

    /**
     * By default the id is the position; an override can derive a steadier id from the key.
     */
    protected long getItemId(int position, K key) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, getKey(position), getItem(position), convertView, parent);
    }

    public abstract View getView(int position, K key, V item, View convertView, ViewGroup parent);
}
