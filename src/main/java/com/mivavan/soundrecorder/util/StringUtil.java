/*
 * Formats recording durations and timestamps as display text.
 */
package com.mivavan.soundrecorder.util;

import android.content.Context;
import android.text.format.DateUtils;

public class StringUtil {

    public static String secondToTimeString(Context context, long second) {
        long[] time = TimeUtil.secondToTime(second);
        // Hours appear only when non-zero: 3725 seconds split into 1, 2, 5 gives "1:02:05", and
        // 125 gives "2:05".
        return time[0] > 0 ? String.format("%01d:%02d:%02d", time[0], time[1], time[2])
                : String.format("%01d:%02d", time[1], time[2]);
    }

    public static CharSequence timeToString(Context context, long time) {
        // Shows a relative time at minute resolution with abbreviated names, switching to a date
        // once the time is more than a day away.
        return DateUtils.getRelativeDateTimeString(context, time,
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL);
    }
}
