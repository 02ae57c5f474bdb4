/*
 * Reads the display size in pixels from the context's resources, so the values follow that
 * context's current configuration.
 */
package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    /**
     * Index 0: width, index 1: height, in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
