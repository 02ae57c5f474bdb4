package com.mivavan.soundrecorder.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * What the device offers the app.
 */
public class Availability {
    public static class PlayServices {
        /** True when Google Play services (the data layer to the phone) cannot be used. */
        public static boolean isMissing(Context context) {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS;
        }
    }
}
