package com.mivavan.soundrecorder.util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Makes the default event bus of the watch's pages: one that neither logs nor posts a
 * NoSubscriberEvent for each event that no page listens to (the recorder's timer posts many while
 * the pages are stopped). It can be made only before its first use, so a later call keeps it.
 */
public class Initializer {
    public static void initialize() {
        try {
            EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).installDefaultEventBus();
        } catch (EventBusException alreadyMade) {
            // the default bus is made already
        }
    }
}
