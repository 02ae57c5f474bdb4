/*
 * asPutDataRequest copies the map; later puts miss that request.
 */
package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' PutDataMapRequest (play-services-wearable).
 */
public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, new DataMap(dataMap));
    }
}
