package com.mivavan.soundrecorder.util;

public class TimeUtil {

    /**
     * @param second total second from start of recording
     * @return index 0: hour; index 1: minute; index 2: second
     */
    public static long[] secondToTime(long second) {
        long hour = 0;
        long minute = 0;
        if (second < 60) {// less than 1 minute
            return new long[]{hour, minute, second};
        }

        minute = second / 60;
        second = second - minute * 60;

        // Below 60 minutes the split would give hour 0 anyway.
        if (minute >= 60) { // greater than 1 hour
            hour = minute / 60;
            minute = minute - hour * 60;
        }

        return new long[]{hour, minute, second};
    }
}
