/*
 * Follows the same update path as the pause provider, but uses the ids returned for stopIdsKey.
 */
package com.mivavan.soundrecorder.complication;

import android.content.ComponentName;
import android.content.Context;
import android.support.wearable.complications.ProviderUpdateRequester;

public class StopProviderService extends ComplicationProviderBase {
    public static String stopIdsKey = "stop_complication_ids";

    public static void updateComplications(Context context) {
        int[] ids = getComplicationIds(context, stopIdsKey);
        if (ids.length > 0) {
            // The ComponentName names this class, so the update is requested from the stop
            // provider and not the pause one.
            new ProviderUpdateRequester(context, new ComponentName(context, StopProviderService.class)).requestUpdate(ids);
        }
    }
}
