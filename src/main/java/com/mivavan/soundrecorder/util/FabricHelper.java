package com.mivavan.soundrecorder.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Crash reporting: handled errors go to the crash log with where they happened.
 */
public class FabricHelper {
    private static FabricHelper instance;

    public static FabricHelper get(Context context) {
        if (instance == null) {
            instance = new FabricHelper();
        }
        return instance;
    }

    public static void report(Object source, String where, Throwable e) {
        Crashlytics.log(source.getClass().getSimpleName() + "." + where);
        Crashlytics.logException(e);
    }
}
