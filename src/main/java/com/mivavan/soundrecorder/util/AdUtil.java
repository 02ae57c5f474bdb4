package com.mivavan.soundrecorder.util;

import android.content.Context;

import com.mivavan.soundrecorder.Settings;

public class AdUtil {

    /**
     * Pro is what Settings keeps of the purchase.
     */
    public static boolean isProUser(Context context) {
        return Settings.isPremium(context);
    }

    /**
     * Marks a user who installed a version from before the database upgrade to 7.
     */
    public static void setEarlyUser(Context context, boolean earlyUser) {
        PrefUtils.setBoolean(context, "EARLY_USER", earlyUser);
    }
}
