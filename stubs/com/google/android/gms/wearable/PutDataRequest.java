package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' PutDataRequest (play-services-wearable): an item's path and
 * data; the data layer gives it the URI wear://NODE/PATH (see {@link DataApi}). Urgency has no
 * meaning here: delivery is at once.
 */
public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        return this;
    }
}
