package com.mivavan.soundrecorder.util;

import android.content.Context;

/**
 * Process-wide event poster; App installs the implementation with init.
 */
public abstract class EventBusUtil {
    private static EventBusUtil instance;

    public static void init(EventBusUtil eventBusUtil) {
        instance = eventBusUtil;
    }

    public static EventBusUtil get() {
        return instance;
    }

    public abstract void post(Object bus, Context context);
}
