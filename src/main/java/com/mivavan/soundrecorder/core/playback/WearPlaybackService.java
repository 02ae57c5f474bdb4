/*
 * Builds explicit intents that target this playback service and starts the service with them. Each
 * command is an action string plus optional extras. createActionIntent is the one builder: the
 * create*Intent methods return an intent for callers that need one, and startPlayback and the
 * send* methods pass it straight to startService.
 */
package com.mivavan.soundrecorder.core.playback;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WearPlaybackService extends PlaybackService {

    public static void startPlayback(Context context, String file, int position) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_FILE_PATH", file);
        bundle.putInt("EXTRA_POSITION", position);
        sendAction(context, "ACTION_PLAYBACK_START", bundle);
    }

    public static Intent createPauseIntent(Context context) {
        return createActionIntent(context, "ACTION_PLAYBACK_PAUSE", null);
    }

    public static void sendPause(Context context) {
        context.startService(createPauseIntent(context));
    }

    public static Intent createResumeIntent(Context context, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_POSITION", position);
        return createActionIntent(context, "ACTION_PLAYBACK_RESUME", bundle);
    }

    public static void sendResume(Context context, int position) {
        context.startService(createResumeIntent(context, position));
    }

    public static void sendAction(Context context, String action, Bundle extras) {
        context.startService(createActionIntent(context, action, extras));
    }

    /**
     * Null extras leave the intent with only its component and action. Otherwise every key in the
     * bundle is copied in, so EXTRA_FILE_PATH and EXTRA_POSITION arrive under the names the static
     * helpers used.
     */
    public static Intent createActionIntent(Context context, String action, Bundle extras) {
        Intent intent = new Intent(context, WearPlaybackService.class);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static Intent createStopIntent(Context context) {
        return WearPlaybackService.createActionIntent(context, "ACTION_PLAYBACK_STOP", null);
    }

    public static void sendStop(Context context) {
        context.startService(WearPlaybackService.createStopIntent(context));
    }

    @Override
    protected Notification buildNotification() {
        return null;
    }
}
