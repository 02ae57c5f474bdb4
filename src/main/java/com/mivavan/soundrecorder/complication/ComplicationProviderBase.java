/*
 * Keeps a separate list for each of the two subclasses: the ids of the watch-face complications
 * that currently show it. Each list is a comma-separated string in preferences under that
 * subclass's key. Activation puts an id first and deactivation drops it. Each update builds an
 * icon complication whose picture follows the watch recorder's state and whose tap starts
 * ComplicationService with the subclass's action. An instanceof check picks the key, icon and
 * action, so all three follow the concrete class.
 */
package com.mivavan.soundrecorder.complication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;

import com.mivavan.soundrecorder.core.recorder.Recorder;
import com.mivavan.soundrecorder.core.recorder.WearRecorder;
import com.mivavan.soundrecorder.util.PrefUtils;
import com.hootapps.soundrecorder.R;

/**
 * What the two complications share: the ids of the watch-face complications that show one of them,
 * kept under its key (PauseProviderService.pauseIdsKey, StopProviderService.stopIdsKey) so that
 * its updateComplications can ask for them; and their data: an icon of the watch recorder's state,
 * whose tap hands ComplicationService the provider's action (start/pause or start/stop).
 */
public abstract class ComplicationProviderBase extends ComplicationProviderService {

    /** The stored ids, comma-separated under the key; none when nothing is stored. */
    public static int[] getComplicationIds(Context context, String key) {
        String stored = PrefUtils.getString(context, key, "");
        if (stored.isEmpty()) {
            return new int[0];
        }
        String[] parts = stored.split(",");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Example: the stored string "12,7" splits into two parts and gives {12, 7}.
            ids[i] = Integer.parseInt(parts[i]);
        }
        return ids;
    }

    private boolean isPause() {
        return this instanceof PauseProviderService;
    }

    private String idsKey() {
        // Any subclass other than PauseProviderService uses the stop key.
        return isPause() ? PauseProviderService.pauseIdsKey : StopProviderService.stopIdsKey;
    }

    @Override
    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
        // The new id goes first and the loop copies the others except that id, so re-activating a
        // stored id does not duplicate it. Example: with "7,12" stored, activating 12 stores
        // "12,7".
        StringBuilder ids = new StringBuilder(String.valueOf(complicationId));
        for (int id : getComplicationIds(this, idsKey())) {
            if (id != complicationId) {
                ids.append(',').append(id);
            }
        }
        PrefUtils.setString(this, idsKey(), ids.toString());
    }

    @Override
    public void onComplicationDeactivated(int complicationId) {
        StringBuilder ids = new StringBuilder();
        for (int id : getComplicationIds(this, idsKey())) {
            if (id != complicationId) {
                // A comma goes before each kept id except the first, so the string never starts
                // with one. Dropping 7 from "12,7" stores "12". Dropping the only id stores an
                // empty string, which getComplicationIds reads as no ids.
                ids.append(ids.length() > 0 ? "," : "").append(id);
            }
        }
        PrefUtils.setString(this, idsKey(), ids.toString());
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager manager) {
        Recorder recorder = WearRecorder.getInstance(getApplicationContext());
        // When the recorder is not applying, both providers show the microphone. While it applies,
        // the pause provider shows the pause icon and the stop provider shows the done icon.
        int icon = !recorder.isApplying() ? R.drawable.ic_notification_micro
                : isPause() ? R.drawable.ic_notification_pause : R.drawable.ic_notification_done;
        Intent tap = new Intent(this, ComplicationService.class).setAction(isPause() ? "action_start_pause" : "action_start_stop");
        // Passing complicationId as the request code gives each complication its own
        // PendingIntent, since intents that differ only in that code are kept apart.
        // FLAG_IMMUTABLE stops the holder from changing the tap intent.
        manager.updateComplicationData(complicationId, new ComplicationData.Builder(ComplicationData.TYPE_ICON)
                .setIcon(Icon.createWithResource(this, icon))
                .setTapAction(PendingIntent.getService(this, complicationId, tap, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
