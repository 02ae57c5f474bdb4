package com.google.android.gms.wearable;

import android.os.Bundle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' DataMap (play-services-wearable): the data of an item.
 */
public class DataMap {
    private final HashMap<String, Object> map;

    public DataMap() {
        map = new HashMap<>();
    }

    DataMap(DataMap other) {
        map = new HashMap<>(other.map);
    }

    Collection<Object> values() {
        return map.values();
    }

    /** The map as the data layer's folder keeps it: an asset as its bytes. */
    HashMap<String, Object> stored() {
        HashMap<String, Object> stored = new HashMap<>(map);
        for (Map.Entry<String, Object> entry : stored.entrySet()) {
            if (entry.getValue() instanceof Asset) {
                entry.setValue(((Asset) entry.getValue()).data);
            }
        }
        return stored;
    }

    /** A map read back from the data layer's folder: bytes are an asset. */
    static DataMap fromStored(Map<String, Object> stored) {
        DataMap dataMap = new DataMap();
        for (Map.Entry<String, Object> entry : stored.entrySet()) {
            Object value = entry.getValue();
            dataMap.map.put(entry.getKey(), value instanceof byte[] ? new Asset((byte[]) value) : value);
        }
        return dataMap;
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        map.put(key, value);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Asset getAsset(String key) {
        Object value = map.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    /** The map's strings and longs as a Bundle (assets are left out). */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof String) {
                bundle.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Long) {
                bundle.putLong(entry.getKey(), (Long) entry.getValue());
            }
        }
        return bundle;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataMap && map.equals(((DataMap) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
