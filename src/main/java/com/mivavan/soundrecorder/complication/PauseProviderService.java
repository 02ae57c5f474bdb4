/*
 * Asks the system to refresh the pause complications whose ids getComplicationIds returns for
 * pauseIdsKey.
 */
package com.mivavan.soundrecorder.complication;

import android.content.ComponentName;
import android.content.Context;
import android.support.wearable.complications.ProviderUpdateRequester;

import com.mivavan.soundrecorder.util.LogUtil;

public class PauseProviderService extends ComplicationProviderBase {
    public static String pauseIdsKey = "pause_complication_ids";

    public static void updateComplications(Context context) {
        int[] ids = getComplicationIds(context, pauseIdsKey);
        // An empty id array ends the call before a ProviderUpdateRequester is built, so nothing is
        // logged either.
        if (ids.length > 0) {
            new ProviderUpdateRequester(context, new ComponentName(context, PauseProviderService.class)).requestUpdate(ids);
            LogUtil.d("  update: ids= %s", ids);
        }
    }
}
