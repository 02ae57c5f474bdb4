package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Google Play services' PutDataRequest (play-services-wearable). Items get the URI
 * wear://local/PATH: one node, this process. Urgency has no meaning here: delivery is at once.
 */
public class PutDataRequest {
    final Uri uri;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.uri = new Uri.Builder().scheme("wear").authority("local").path(path).build();
        this.dataMap = dataMap;
    }

    public PutDataRequest setUrgent() {
        return this;
    }
}
