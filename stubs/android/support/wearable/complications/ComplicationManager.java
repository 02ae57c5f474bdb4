package android.support.wearable.complications;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Android Wear support library's ComplicationManager
 * (com.google.android.support:wearable, which no registry serves): what a provider hands the
 * watch face; the data each complication id shows is kept here, as the watch face shows it.
 */
public class ComplicationManager {
    /** What the watch face shows, by complication id. */
    public static final Map<Integer, ComplicationData> shown = new ConcurrentHashMap<>();
    static final Map<Integer, Integer> types = new ConcurrentHashMap<>();

    ComplicationManager() {
    }

    public void updateComplicationData(int complicationId, ComplicationData data) {
        shown.put(complicationId, data);
    }
}
