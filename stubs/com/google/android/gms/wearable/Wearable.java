package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Wearable (play-services-wearable): the data layer, here one
 * kept in a folder that the phone's and the watch's app share (see {@link DataApi}).
 */
public class Wearable {
    public static final Api<Void> API = new Api<>("Wearable.API");
    public static final DataApi DataApi = new DataApi();

    private Wearable() {
    }
}
