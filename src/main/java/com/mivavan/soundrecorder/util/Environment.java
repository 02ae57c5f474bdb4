package com.mivavan.soundrecorder.util;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

/**
 * The watch app's environment for the code it shares with the phone's: its locale, and the events
 * that the recorder, the services and the recordings list post through EventBusUtil, which go to
 * the watch's pages on the default bus (the phone's App installs PhoneEventBusUtil, which also
 * drives its notifications and widgets; the watch has neither).
 */
public class Environment {
    public static void init(Context context) {
        LocaleUtil.setLocale(context);
        EventBusUtil.init(new EventBusUtil() {
            @Override
            public void post(Object bus, Context context) {
                EventBus.getDefault().post(bus);
            }
        });
    }
}
